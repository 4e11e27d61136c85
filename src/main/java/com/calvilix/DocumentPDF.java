/*
 * Builds the pages of a skin measurement report with iText and handles related image files.
 * createPage1 and createPage2 each start a new page on a Document the caller has already opened.
 * Each page gets the same title and customer header, then images read from a root folder or from
 * external storage, plus a memo box. createPdf places image files one per landscape A4 page,
 * copyPage copies chosen pages into a new PDF, and saveBitmap writes an Android bitmap as PNG or
 * JPEG. The only shared state is the static fonts and COLUMNS, and most methods print exceptions
 * instead of passing them on.
 */
package com.calvilix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DocumentPDF {

    /**
     * Shared static fonts. The 6-point one is used only for a thin spacer paragraph.
     */
    private static Font ft_18_bold = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
    private static Font ft_15_bold = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD);
    private static Font ft_12      = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL);
    private static Font ft_12_bold = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);
    private static Font ft_6       = new Font(Font.FontFamily.TIMES_ROMAN, 6,  Font.NORMAL);

    /**
     * The header table goes through the document flow. The body is queued in a ColumnText that
     * draws on the writer's direct content, so COLUMNS sets its position instead of the document
     * margins. radar_chart.png, skin_type.png, graph.png and date.png must exist under root, or
     * getInstance throws and the rest of the page is skipped.
     */
    private void createPage1(Document doc, PdfWriter writer, String root, SkinResultData obj, String[] mNames, String memo) {
        try {
            doc.newPage();

            // All Table
            PdfPTable all_table = new PdfPTable(2);
            // The title goes on the left. The customer and date are aligned right and to the
            // bottom, so both sit on the same baseline.
            all_table.setWidthPercentage(100);

            // Title
            PdfPCell cell = new PdfPCell(new Phrase("FF Skin Measurement Result", ft_18_bold));
            cell.setBorder(Rectangle.NO_BORDER);
            all_table.addCell(cell);

            // Name & Measure Date
            String text = String.format("%s    Measurement date : %s", CustomerInfo.SEL_CUSTOMER_INFO, TCS_DB.formDate(obj.mMeasureDate));
            // The customer text comes from static CustomerInfo state, not from obj.
            cell = new PdfPCell(new Phrase(text, ft_12));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setBorder(Rectangle.NO_BORDER);
            all_table.addCell(cell);
            doc.add(all_table);

            // Column
            ColumnText ct = new ColumnText(writer.getDirectContent());
            // Two empty lines leave space at the top of the first column.
            ct.addElement(Chunk.NEWLINE);
            ct.addElement(Chunk.NEWLINE);

            // Radar Chart
            com.itextpdf.text.Image img = com.itextpdf.text.Image.getInstance(String.format("%s/radar_chart.png", root));
            img.scalePercent(45);
            // The chunk has offset 0,0 and changeLeading true, so the line height follows the
            // image height and the image is not overlapped by the line above.
            Paragraph para = new Paragraph(new Chunk(img, 0, 0, true));
            para.setAlignment(Element.ALIGN_RIGHT);
            ct.addElement(para);
            ct.addElement(Chunk.NEWLINE);

            // Skin Type
            ct.addElement(new Phrase("Skin Type", ft_15_bold));
            // A blank 6-point paragraph gives a gap smaller than Chunk.NEWLINE.
            ct.addElement(new Paragraph(" ",ft_6));
            img = com.itextpdf.text.Image.getInstance(String.format("%s/skin_type.png", root));
            para = new Paragraph(new Chunk(img, 0, 0, true));
            para.setAlignment(Element.ALIGN_CENTER);
            ct.addElement(para);

            // Measurement Results
            img = com.itextpdf.text.Image.getInstance(String.format("%s/graph.png", root));
            img.scalePercent(45);
            para = new Paragraph(new Chunk(img, 0, 0, true));
            para.setAlignment(Element.ALIGN_CENTER);
            ct.addElement(para);
            ct.addElement(Chunk.NEWLINE);

            // Memo
            PdfPTable table = new PdfPTable(1);
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingLeft(10);
            cell1.setPaddingRight(10);
            cell1.addElement(new Phrase("Memo.", ft_15_bold));
            if (memo != null)
                cell1.addElement(new Phrase(memo));
            // The memo box keeps this height however long the memo text is.
            cell1.setFixedHeight(140);
            table.setWidthPercentage(90);
            table.addCell(cell1);
            ct.addElement(table);

            // Draw Column
            ct.setSimpleColumn(COLUMNS[0][0], COLUMNS[0][1], COLUMNS[0][2], COLUMNS[0][3]);
            ct.setYLine(COLUMNS[0][3]);
            ct.go();
            ct.setSimpleColumn(COLUMNS[1][0], COLUMNS[1][1], COLUMNS[1][2], COLUMNS[1][3]);
            ct.setYLine(COLUMNS[1][3]);
            ct.go();

            // Footer
            img = com.itextpdf.text.Image.getInstance(String.format("%s/date.png", root));
            img.scalePercent(45);
            // iText measures from the bottom-left corner, so this places the image 480 points up,
            // level with the left column's left edge.
            img.setAbsolutePosition(20,480);
            doc.add(img);

        } catch(Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Uses the same header as page one. A three-column table follows: titles for items 0–2, their
     * photos, titles for 3–5, their photos, then the title for item 6 with two blanks, then photo
     * 6 beside a memo that spans two columns. Every row fills exactly three columns.
     */
    public void createPage2(Document doc, String root, SkinResultData cSkinResultData, String[] mNames, String memo) {
        try {
            // Cell layout
            int pt = 15;  // padding top
            int h  = 125; // image height

            doc.newPage();

            // All Table
            PdfPTable all_table = new PdfPTable(2);
            all_table.setWidthPercentage(100);

            // Title
            PdfPCell cell = new PdfPCell(new Phrase("FF Skin Measurement Result", ft_18_bold));
            cell.setBorder(Rectangle.NO_BORDER);
            all_table.addCell(cell);

            // Name & Measure Date
            String text = String.format("%s    Measurement date : %s", CustomerInfo.SEL_CUSTOMER_INFO, TCS_DB.formDate(cSkinResultData.mMeasureDate));
            cell = new PdfPCell(new Phrase(text, ft_12));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setBorder(Rectangle.NO_BORDER);
            all_table.addCell(cell);
            doc.add(all_table);

            PdfPTable image_table = new PdfPTable(3);
            // The placeholder image is loaded once and reused for every missing photo. If it
            // cannot be read, the whole table is skipped.
            String temp_root = String.format("%s/no_img.jpg", root);
            com.itextpdf.text.Image no_img = com.itextpdf.text.Image.getInstance(temp_root);
            // Photos are named "<mId>_<MeasureInfo.name[i]>.jpg" in this external-storage folder.
            // For example, mId 12 gives ".../skin_image/12_" followed by the item's name and
            // ".jpg".
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/skin_image/";

            for (int i = 0; i < 3; i++) {
                text = mNames[i];
                int val = cSkinResultData.getValue(i);
                // A negative value means the item was not measured. The title shows dashes, and
                // the photo cell below gets the placeholder.
                if (val < 0) {
                    text = String.format("%s    -  -", mNames[i]);
                } else {
                    int g = Measure_Activity.getGrade(val, i, CustomerInfo.SEL_CUSTOMER_AGE);
                    // The grade is an offset from 'A', and %c takes the int code point. For
                    // example, a value of 57 with grade 1 prints "<name>    57 B".
                    text = String.format("%s    %d %c", mNames[i], val, g + 'A');
                }
                insertTitleCell(image_table, text, 50);
            }

            for (int i = 0; i < 3; i++) {
                String temp_path = null;
                if (cSkinResultData.getValue(i) >= 0) {
                    temp_path = String.format("%s%d_%s.jpg", path, cSkinResultData.mId, MeasureInfo.name[i]);
                }
                // A null path makes insertImageCell use the placeholder without touching the file
                // system.
                insertImageCell(image_table, temp_path, no_img, h);
            }

            for (int i = 3; i < 6; i++) {
                text = mNames[i];
                int val = cSkinResultData.getValue(i);
                if (val < 0) {
                    text = String.format("%s    -  -", mNames[i]);
                } else {
                    int g = Measure_Activity.getGrade(val, i, CustomerInfo.SEL_CUSTOMER_AGE);
                    text = String.format("%s    %d %c", mNames[i], val, g + 'A');
                }
                insertTitleCell(image_table, text, pt);
            }

            for (int i = 3; i < 6; i++) {
                String temp_path = null;
                if (cSkinResultData.getValue(i) >= 0) {
                    temp_path = String.format("%s%d_%s.jpg", path, cSkinResultData.mId, MeasureInfo.name[i]);
                }
                insertImageCell(image_table, temp_path, no_img, h);
            }

            text = mNames[6];
            int val = cSkinResultData.getValue(6);
            if (val < 0) {
                text = String.format("%s    -  -", mNames[6]);
            } else {
                int g = Measure_Activity.getGrade(val, 6, CustomerInfo.SEL_CUSTOMER_AGE);
                text = String.format("%s    %d  %c", mNames[6], val, g + 'A');
            }
            insertTitleCell(image_table, text, pt);

            // Two blank cells complete the row so the next row starts at the first column.
            insertTitleCell(image_table, " ", pt);
            insertTitleCell(image_table, " ", pt);

            {
                String temp_path = null;
                if (cSkinResultData.getValue(6) >= 0) {
                    temp_path = String.format("%s%d_%s.jpg", path, cSkinResultData.mId, MeasureInfo.name[6]);
                }
                insertImageCell(image_table, temp_path, no_img, h);
            }

            // Memo
            PdfPTable memo_table = new PdfPTable(1);
            PdfPCell  cell1      = new PdfPCell();
            cell1.setPaddingLeft(10);
            cell1.setPaddingRight(10);
            cell1.addElement(new Phrase("Memo.", ft_15_bold));
            if (memo != null)
                cell1.addElement(new Phrase(memo));
            memo_table.addCell(cell1);

            {
                // The memo table is wrapped in a cell spanning two columns, which together with
                // photo 6 fills the last row. The fixed height h matches the photo rows.
                PdfPCell memo_cell = new PdfPCell(memo_table);
                memo_cell.setFixedHeight(h);
                memo_cell.setColspan(2);
                memo_cell.setPaddingLeft(23);
                memo_cell.setPaddingRight(23);
                memo_cell.setBorder(Rectangle.NO_BORDER);
                image_table.addCell(memo_cell);
            }

            doc.add(image_table);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Adds one page per non-null path, with the image at 65% and centred. Null entries are
     * skipped.
     */
    public void createPdf(String fileName, String[] files) {
        try {
            Document doc = new Document(PageSize.A4.rotate());
            PdfWriter.getInstance(doc, new FileOutputStream(fileName));
            doc.open();
            // These margins are set after open, so they take effect from the page started by the
            // first newPage in the loop.
            doc.setMargins(0, 0, 0, 0);
            doc.setMarginMirroring(true);


            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    doc.newPage();
                    Image image = Image.getInstance(files[i]);
                    image.scalePercent(65);
                    image.setAlignment(Image.MIDDLE);
                    doc.add(image);
                }
            }

            // If an exception occurs earlier, close is skipped and the output file is left
            // unfinished.
            doc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * selectPages takes iText range syntax such as "1-3,5". After it runs, the reader renumbers
     * the kept pages from 1 to n. For example, "2,4" gives n = 2, and the original pages 2 and 4
     * are copied as pages 1 and 2.
     */
    public void copyPage(String strInputFile, String strOutputFile, String strPages) {
        try {
            Document document = null;
            PdfReader reader = new PdfReader(strInputFile);
            reader.selectPages(strPages);
            int n = reader.getNumberOfPages();
            document = new Document();
            PdfCopy copy = new PdfCopy(document, new FileOutputStream(strOutputFile));
            document.open();
            int i = 0;
            while (i < n) {
                // Incrementing before use gives the 1-based page indexes 1..n that getImportedPage
                // expects.
                i++;
                copy.addPage(copy.getImportedPage(reader, i));
            }
            document.close();
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a centred bold title cell with no border. pt sets the top padding, which controls the
     * vertical spacing between row groups.
     */
    private void insertTitleCell(PdfPTable table, String text, int pt) {
        PdfPCell  c1 = new PdfPCell(new Phrase(text, ft_12_bold));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        c1.setPaddingBottom(5);
        c1.setPaddingTop(pt);
        c1.setBorder(Rectangle.NO_BORDER);
        table.addCell(c1);
    }

    /**
     * Uses the placeholder when the path is null or the file cannot be loaded, so one bad photo
     * does not abort the page. The fixed height h keeps the photo rows even.
     */
    private void insertImageCell(PdfPTable table, String temp_root, com.itextpdf.text.Image no_img, int h) {
        PdfPCell c;
        if (temp_root == null) {
            c = new PdfPCell(no_img);

        } else {
            try {
                com.itextpdf.text.Image tmp_img = com.itextpdf.text.Image.getInstance(temp_root);
                c = new PdfPCell(tmp_img);
            } catch (Exception e) {
                c = new PdfPCell(no_img);
            }
        }

        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setBorder(Rectangle.NO_BORDER);
        c.setFixedHeight(h);
        table.addCell(c);

    }

    /**
     * The Android Canvas version of the image cell. It stretches the decoded file, or no_img, into
     * the rectangle (x, y, w, h). For example, x=10, y=20, w=100, h=50 fills (10,20)-(110,70). The
     * decoded bitmap is recycled after drawing, but no_img is not, since it is reused.
     */
    private void drawImage(Canvas canvas, Bitmap no_img, String temp_root, int x, int y, int w, int h) {
        Bitmap temp_img;
        if (temp_root == null) {
            temp_img = no_img;
        } else {
            temp_img = BitmapFactory.decodeFile(temp_root);
            if (temp_img == null)
                temp_img = no_img;
        }

        if (temp_img != null) {
            Rect rs = new Rect(0, 0, temp_img.getWidth(), temp_img.getHeight());
            Rect rd = new Rect(x, y, x+w, y+h);
            canvas.drawBitmap(temp_img, rs, rd, null);
            if (temp_img != no_img)
                temp_img.recycle();
        }

    }

    /**
     * Each row is {llx, lly, urx, ury} in points for the left and right columns, with a 20-point
     * gap between 411 and 431. On an 842-point-wide landscape A4 page, 822 leaves a 20-point right
     * margin.
     */
    public static final float[][] COLUMNS = {
            {20, 20,  411, 540},
            {431, 20, 822, 540}
    };

    /**
     * The format comes from the text after the last dot, compared case-insensitively. Only PNG and
     * JPG are accepted. For example, "a.b.png" gives "PNG", while "x.jpeg" gives "JPEG" and
     * returns false. With no dot, lastIndexOf returns -1 and the whole name is compared.
     */
    public static boolean saveBitmap(Bitmap bitmap, String strFileName, int width, int height) {
        boolean ok = true;
        try {
            // The file is created or truncated before the extension check, so a rejected extension
            // still leaves an empty file.
            FileOutputStream out = new FileOutputStream(new File(strFileName));
            Bitmap.CompressFormat format;
            int x = strFileName.lastIndexOf('.');
            String ext = strFileName.substring(x + 1, strFileName.length());
            ext = ext.toUpperCase();
            if(ext.equals("PNG")) {
                format = Bitmap.CompressFormat.PNG;
            } else if(ext.equals("JPG")) {
                format = Bitmap.CompressFormat.JPEG;
            } else {
                ok = false;
                out.close();
                return ok;

            }
            // Both zero keeps the original size. Otherwise the bitmap is scaled to exactly width x
            // height. A JPEG is written at full quality; PNG takes no quality.
            if (width == 0 && height == 0) {
                bitmap.compress(format, 100, out);
            } else {
                Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                scaled_bitmap.compress(format, 100, out);
                // Only the scaled copy is recycled. The bitmap passed in is left to the caller.
                scaled_bitmap.recycle();
            }
            out.close();
        } catch (FileNotFoundException e) {
            ok = false;
            e.printStackTrace();
        } catch (IOException e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;

    }

}
