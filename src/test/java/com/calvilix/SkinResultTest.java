/*
 * Drives the skin-result screen, one item's history view, and the report's preview, mail and print
 * paths under Robolectric. customerWithResults writes results and their images straight into the
 * app's database and image folder. viewResults then builds each activity from the intent the app
 * recorded as started, going from the customer list through the part chooser to
 * SkinResult_Activity, and the tests drive that screen with clicks. openPreview takes a result
 * screen through the Wi-Fi prompt to a Preview_Dialog whose pages are all laid out. State is
 * shared through AppHost, which tearDown stops after every test.
 */
package com.calvilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: skin results, an item's history, and the report. */
@RunWith(RobolectricTestRunner.class)
public class SkinResultTest {
	GreenMail mail;

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
		// JUnit makes a new instance for each test and only the mail test assigns this field, so
		// in every other test it is null and no server is stopped.
		if (mail != null)
			mail.stop();
	}

	/** A new customer, selected, with the given results (values 0..4 of each row), oldest first, images for each. */
	static SelectCustomer_Activity customerWithResults(int[][] rows) throws Exception {
		SelectCustomer_Activity list = CustomerTest.openCustomers(AppHost.startMain());
		CustomerTest.saveForm(list, R.id.buttonNew, "Ann Lee", "ann@example.org", "1980");
		// The customer just saved is taken as the list's last row: with two customers before it,
		// count becomes 3 and the new one is index 2.
		int last = CustomerTest.count(list) - 1;
		// Results go straight into the database file the app itself opens, so no measurement
		// screen is needed to create them.
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		// Image files are named by the inserted result's row id plus the item name, which is how
		// the history view pairs each result with its images.
		String dir = Environment.getExternalStorageDirectory() + Main_Activity.APP_PATH + "/skin_image/";
		// The path is relative to the project directory, and the same sample JPEG serves as the
		// image for all five items.
		byte[] jpeg = Files.readAllBytes(Paths.get("src/main/assets/skin_sample/skintexture.jpg"));
		for (int[] values : rows) {
			SkinResultData r = new SkinResultData(null);
			r.mCustID = CustomerTest.item(list, last).mId;
			// Column i of a row becomes item i, so in a row of five values the last one is item 4.
			for (int i = 0; i < values.length; i++)
				r.setValue(i, values[i]);
			long id = db.insertSkinResult(r);
			for (String name : new String[] { "texture", "pigmentation", "color", "pore", "wrinkle" })
				Files.write(Paths.get(dir + id + "_" + name + ".jpg"), jpeg);
			// This pause costs one second per row, so the five-row test spends at least five
			// seconds here.
			Thread.sleep(1000); // measure dates differ by the second
		}
		db.close();
		// The customer is selected only after the rows are written, so the list's View Data button
		// acts on a customer that already has results.
		CustomerTest.select(list, last);
		return list;
	}

	static SkinResult_Activity viewResults(SelectCustomer_Activity list) throws Exception {
		list.findViewById(R.id.buttonViewData).performClick();
		// The part chooser is built from its recorded intent before SkinResult_Activity's intent
		// is looked up and built.
		SelectPart_Activity part = Robolectric.buildActivity(SelectPart_Activity.class, AppHost.started(SelectPart_Activity.class)).setup().get();
		// the window gets focus once shown, as on the tablet
		return Robolectric.buildActivity(SkinResult_Activity.class, AppHost.started(SkinResult_Activity.class)).setup()
				.windowFocusChanged(true).get();
	}

	static boolean shown(SkinResult_Activity r, int id) {
		// Only VISIBLE counts, so both INVISIBLE and GONE views are reported as hidden.
		return r.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void newestFourOnTheRadarWithDatesAndTheChartSwitch() throws Exception {
		SkinResult_Activity r = viewResults(customerWithResults(new int[][] { { 10, 20, 30, 40, 50 }, { 11, 21, 31, 41, 51 } }));
		assertEquals(r.getString(R.string.data_history), ((TextView) r.findViewById(R.id.title)).getText().toString());
		assertTrue(shown(r, R.id.buttonData2));
		assertFalse(shown(r, R.id.buttonData3));
		assertTrue(shown(r, R.id.item2));
		assertFalse(shown(r, R.id.item3));
		// The second row is the newest, so slot 0 item 0 holds 11, while slot 1 holds the older
		// row, whose item 4 is 50.
		assertEquals(11, r.mRadarChart.mValue[0][0]); // slot 0 is the newest
		assertEquals(50, r.mRadarChart.mValue[1][4]);
		assertTrue(r.mRadarChart.mShow[0]);

		assertTrue(shown(r, R.id.layout_radar_chart));
		assertFalse(shown(r, R.id.layout_bar_graph));
		r.findViewById(R.id.radioBarGraph).performClick();
		assertTrue(shown(r, R.id.layout_bar_graph));
		assertFalse(shown(r, R.id.layout_radar_chart));
		r.findViewById(R.id.radioRadarChart).performClick();
		assertTrue(shown(r, R.id.layout_radar_chart));

		// Each data button toggles its slot. Data2 turns slot 1 on, Data1 and Data2 then leave no
		// slot shown so Send is disabled, and turning slot 1 back on enables it again.
		r.findViewById(R.id.buttonData2).performClick();
		assertTrue(r.mRadarChart.mShow[1]);
		r.findViewById(R.id.buttonData1).performClick();
		r.findViewById(R.id.buttonData2).performClick();
		assertFalse(r.findViewById(R.id.btnSend).isEnabled());
		r.findViewById(R.id.buttonData2).performClick();
		assertTrue(r.findViewById(R.id.btnSend).isEnabled());

		// view mode: home leaves without asking
		r.findViewById(R.id.buttonHome).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void fourOfFiveResultsAndNoResultAtAll() throws Exception {
		SkinResult_Activity r = viewResults(customerWithResults(new int[][] { { 1, 1, 1, 1, 1 }, { 2, 2, 2, 2, 2 },
				{ 3, 3, 3, 3, 3 }, { 4, 4, 4, 4, 4 }, { 5, 5, 5, 5, 5 } }));
		assertTrue(shown(r, R.id.buttonData4));
		// Only four slots exist, so of five rows the newest four appear: slot 0 holds 5, slot 3
		// holds 2, and the oldest row, 1, is dropped.
		assertEquals(5, r.mRadarChart.mValue[0][0]);
		assertEquals(2, r.mRadarChart.mValue[3][0]);

		// With no results the screen finishes at once and reports result code 1 to its caller.
		r = viewResults(customerWithResults(new int[0][]));
		assertTrue(r.isFinishing());
		assertEquals(1, shadowOf(r).getResultCode());
	}

	@Test
	public void anItemsHistoryWithImagesAndFullView() throws Exception {
		SkinResult_Activity r = viewResults(customerWithResults(new int[][] { { 10, 20, 30, 40, 50 }, { 70, 21, 31, 41, 51 } }));
		r.findViewById(R.id.buttonTexture).performClick();
		Intent intent = AppHost.started(DataView_Activity.class);
		// RESULT_COUNT passes how many results exist, so the history view fills slots 1 and 2 and
		// leaves slot 3's image empty.
		assertEquals(2, intent.getIntExtra(SkinResult_Activity.RESULT_COUNT, 0));
		DataView_Activity view = Robolectric.buildActivity(DataView_Activity.class, intent).setup().get();
		assertEquals(r.getString(R.string.title_data_view) + " - " + r.getString(R.string.texture),
				((TextView) view.findViewById(R.id.title)).getText().toString());
		// Scores run newest first: 70 from the second row, then 10 from the first.
		assertEquals("70", ((TextView) view.findViewById(R.id.textScore1)).getText().toString());
		assertEquals("10", ((TextView) view.findViewById(R.id.textScore2)).getText().toString());
		// The grade is shown as a letter offset from 'A' by Measure_Activity.getGrade for the
		// score, item 0 and the selected customer's age.
		assertEquals(String.valueOf((char) ('A' + Measure_Activity.getGrade(70, 0, CustomerInfo.SEL_CUSTOMER_AGE))),
				((TextView) view.findViewById(R.id.textGrade1)).getText().toString());
		assertEquals(10, ((TextView) view.findViewById(R.id.textDate1)).getText().length());
		assertNotNull(((SkinView) view.findViewById(R.id.SkinImage1)).getImage());
		assertNull(((SkinView) view.findViewById(R.id.SkinImage3)).getImage());

		view.findViewById(R.id.checkFullScreen).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.layoutFull).getVisibility());
		assertNotNull(((SkinView) view.findViewById(R.id.SkinFullImage1)).getImage());
		// The first Exit closes the full-screen layout and only the second finishes the activity.
		view.findViewById(R.id.buttonExit).performClick();
		assertEquals(View.GONE, view.findViewById(R.id.layoutFull).getVisibility());
		view.findViewById(R.id.buttonExit).performClick();
		assertTrue(view.isFinishing());
	}

	static Preview_Dialog openPreview(android.app.Activity r, int sendButton) throws InterruptedException {
		r.findViewById(sendButton).performClick();
		// The send button first asks whether to reset Wi-Fi. Answering yes opens the system Wi-Fi
		// settings, and idling the main looper runs the work that click posted.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(r.getString(R.string.reset_wifi), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(r).getNextStartedActivity().getAction());
		// The dialog appears later, so the test polls for it instead of reading it right away.
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Preview_Dialog));
		Preview_Dialog dlg = (Preview_Dialog) ShadowDialog.getLatestDialog();
		AppHost.waitFor(() -> dlg.preview_lst.getChildCount() == dlg.previews.size());
		for (int i = 0; i < dlg.previews.size(); i++) { // each page is seen whole, with its image
			View page = dlg.preview_lst.getChildAt(i);
			assertTrue(page.isShown() && page.getWidth() > 0);
			assertNotNull(((ImageView) page.findViewById(R.id.preview)).getDrawable());
		}
		return dlg;
	}

	/** A finger's tap on the middle of the page. */
	static void tap(MyGallery pages, int page) {
		View v = pages.getChildAt(page);
		// Child left and top are relative to the gallery, so the middle point is given in the
		// gallery's own coordinates.
		HairMeasureTest.tap(pages, v.getLeft() + v.getWidth() / 2f, v.getTop() + v.getHeight() / 2f);
	}

	static String title(Preview_Dialog dlg) {
		return ((TextView) dlg.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void reportPagesMemoAndMailWithThePdf() throws Exception {
		mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		mail.setUser("result@mail.example", "result@mail.example", "YOUR_MAIL_PASSWORD"); // the app's sender account
		// These properties send the app's SMTP traffic to the local GreenMail server on its test
		// port, which is where the received messages are read from.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		SkinResult_Activity r = viewResults(customerWithResults(new int[][] { { 10, 20, 30, 40, 50 }, { 70, 21, 31, 41, 51 } }));
		Preview_Dialog dlg = openPreview(r, R.id.btnSend);
		MyGallery pages = dlg.preview_lst;
		assertEquals(2, pages.getCount());
		assertEquals(2, pages.getChildCount());
		// The title is formatted with the page number and the total, so it shows page 1 of 2 here
		// and page 2 of 2 after Next.
		assertEquals(String.format(r.getString(R.string.preview), 1, 2), title(dlg));
		dlg.findViewById(R.id.btnNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pages.getSelectedItemPosition());
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.btnPrev).getVisibility());
		assertEquals(2, pages.getChildCount());
		assertEquals(String.format(r.getString(R.string.preview), 2, 2), title(dlg));

		// Tapping a page leaves it out of the report: its memo is disabled and getPrintData gives
		// null for it, while page 1 keeps its typed memo.
		tap(pages, 1);
		assertFalse(pages.getChildAt(1).findViewById(R.id.memo).isEnabled());
		((EditText) pages.getChildAt(0).findViewById(R.id.memo)).setText("Drink more water");
		assertArrayEquals(new String[] { "Drink more water", null }, dlg.getPrintData());
		dlg.findViewById(R.id.btnPrev).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pages.getSelectedItemPosition());
		// Once both pages are left out, Mail is disabled; a second tap brings page 1 back and
		// enables it.
		tap(pages, 0);
		assertFalse(dlg.findViewById(R.id.btnMail).isEnabled());
		tap(pages, 0);
		assertTrue(dlg.findViewById(R.id.btnMail).isEnabled());

		dlg.findViewById(R.id.btnMail).performClick();
		InputEmail_Dialog input = (InputEmail_Dialog) ShadowDialog.getLatestDialog();
		// The address field starts with the selected customer's address.
		assertEquals("ann@example.org", ((EditText) input.findViewById(R.id.editMail)).getText().toString());
		((EditText) input.findViewById(R.id.editMail)).setText("ann@example");
		// An address without a dot in its domain is rejected with a toast and nothing is sent.
		input.findViewById(R.id.btnSend).performClick();
		assertEquals(r.getString(R.string.msg_invalid_email), ShadowToast.getTextOfLatestToast());
		((EditText) input.findViewById(R.id.editMail)).setText("ann@example.org");
		input.findViewById(R.id.btnSend).performClick();
		// Sending happens off the main thread, so the test polls until the success toast appears.
		assertTrue(AppHost.waitFor(() -> r.getString(R.string.msg_send_mail_success).equals(ShadowToast.getTextOfLatestToast())));

		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(r.getString(R.string.skin_print_title), received[0].getSubject());
		assertEquals("ann@example.org", received[0].getAllRecipients()[0].toString());
		Multipart parts = (Multipart) received[0].getContent();
		assertEquals("FF_skin_result.pdf", parts.getBodyPart(1).getFileName());
		java.io.ByteArrayOutputStream pdf = new java.io.ByteArrayOutputStream();
		parts.getBodyPart(1).getDataHandler().writeTo(pdf);
		// Only page 1 was kept, so the attached PDF has a single page.
		assertEquals(1, new com.itextpdf.text.pdf.PdfReader(pdf.toByteArray()).getNumberOfPages()); // page 2 left out
		android.graphics.Bitmap page1 = android.graphics.BitmapFactory.decodeFile(
				Environment.getExternalStorageDirectory() + "/FF/print_temp/skin_preview_1.png");
		boolean memo = false; // the memo's text is drawn in the page's memo box
		// The row at y 690 from x 200 to 1062 crosses the memo box, and any pixel there that is
		// not white means the memo text was drawn.
		for (int x = 200; x < 1063; x++)
			memo |= page1.getPixel(x, 690) != android.graphics.Color.WHITE;
		assertTrue(memo);
		File file = new File(Environment.getExternalStorageDirectory() + Main_Activity.APP_PATH + "/FF_skin_result.pdf");
		// The attachment has the same length as the PDF left in the app folder.
		assertEquals(file.length(), pdf.size());
	}

	@Test
	public void mailFailureIsShown() throws Exception {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "1"); // nothing listens there
		SkinResult_Activity r = viewResults(customerWithResults(new int[][] { { 10, 20, 30, 40, 50 } }));
		Preview_Dialog dlg = openPreview(r, R.id.btnSend);
		dlg.findViewById(R.id.btnMail).performClick();
		// The address dialog is sent with its prefilled address, and the refused connection leads
		// to the failure toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
		assertTrue(AppHost.waitFor(() -> r.getString(R.string.msg_send_mail_fail).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void printHandsThePdfToThePrintFramework() throws Exception {
		SkinResult_Activity r = viewResults(customerWithResults(new int[][] { { 10, 20, 30, 40, 50 } }));
		// The bar graph is chosen first, so the report is built with the bar graph view showing
		// instead of the radar chart.
		r.findViewById(R.id.radioBarGraph).performClick();
		Preview_Dialog dlg = openPreview(r, R.id.btnSend2);
		dlg.findViewById(R.id.btnPrint).performClick();
		Intent print = AppHost.started(PrintDialogActivity.class);
		assertNotNull(print);
		assertEquals("application/pdf", print.getType());
		assertEquals(r.getString(R.string.skin_print_title), print.getStringExtra("title"));
		File pdf = new File(print.getData().getPath());
		assertTrue(pdf.getName().equals("FF_skin_result.pdf") && pdf.length() > 0);

		PrintDialogActivity activity = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
		// The print framework is not run here; the adapter's onWrite is called directly with a
		// file descriptor for a cache file.
		PrintDialogActivity.PdfDocumentAdapter adapter = activity.new PdfDocumentAdapter(pdf.getPath(), "t");
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed.pdf");
		boolean[] done = new boolean[1];
		try (android.os.ParcelFileDescriptor fd = android.os.ParcelFileDescriptor.open(out,
				android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_WRITE_ONLY)) {
			adapter.onWrite(new android.print.PageRange[] { android.print.PageRange.ALL_PAGES }, fd,
					new android.os.CancellationSignal(), new android.print.PrintDocumentAdapter.WriteResultCallback() {
						@Override
						public void onWriteFinished(android.print.PageRange[] pages) {
							done[0] = true;
						}
					});
		}
		// The callback has to have fired by the time onWrite returns, and the written bytes must
		// match the report PDF exactly.
		assertTrue(done[0]);
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));
	}
}
