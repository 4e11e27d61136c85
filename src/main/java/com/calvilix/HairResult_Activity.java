/*
 * Shows the stored hair and scalp measurements of the selected customer and turns them into a
 * printable report. onCreate loads up to four records per category from TCS_DB into five arrays.
 * onClick switches the category (mSelMode 0 to 4) or the slot; setHistImages then fills the
 * thumbnails and graph, and setHairImage shows the chosen slot at full size. The report runs
 * through several steps in order: sendResultData starts MakePreviewThread, which draws PNG pages
 * with maekPreviewPage; the handler then opens the preview dialog; MakePDFThread builds a PDF; and
 * the handler finally emails or prints it. The MSS service, bound in onResume, sends its network
 * messages to the same handler.
 */
package com.calvilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles the category buttons, thumbnails, radio buttons and image-view toggle through onClick;
 * the other buttons get their own anonymous listeners.
 */
public class HairResult_Activity extends Activity implements OnClickListener {
	TextView mText1, mText2;
	SkinView mHairView;
	SkinView mSampleView;
	GraphView mGraphView;
	ConnectFailAd mConnectFailAd;
	/**
	 * Comes from the intent extra in onCreate. When true, the first slot is shown instead of the
	 * last filled one, the title reads as history, and a PAGE_MAIN request finishes this screen
	 * instead of returning to Main_Activity.
	 */
	boolean mViewDataMode;
	Rect memo_rc;
	
	/**
	 * Message codes that the worker threads post to handler. They share its switch with the
	 * packetCommand codes.
	 */
	private final int SHOW_DOCUMENT_DIALOG = 200;
	private final int SEND_EMAIL		   = 201;
	private final int	PRINT			   = 202;
	
	/**
	 * Replaced by a fresh instance in onCreate. It is opened there and in onResume and closed in
	 * onPause, so queries are only valid while the activity is resumed.
	 */
	TCS_DB mTCSDB = new TCS_DB();
	
	/**
	 * Each array holds up to four records filled from index 0 by setResultDatas. Every loop over
	 * them stops at the first null, so the filled part must stay a contiguous prefix.
	 */
	ScalpTypeData[] 		mScalpTypeResults;
	ThicknessData[]			mThicknessResults;
	HairPoreData[] 			mHairPoreResults;
	HairCountData[]			mHairCountResults;
	HairAreaData[]			mHairAreaResults;
	
	/**
	 * The position of a button in this array is the mode number used everywhere: 0 scalp type, 1
	 * thickness, 2 pore, 3 count, 4 area.
	 */
	final int[] mItemBtnIds = 
	{R.id.btnScalpType, R.id.btnThickness, R.id.btnPore, R.id.btnCount, R.id.btnArea};
	/**
	 * Thumbnail view ids and their date labels, matched by index to mHairViews and mDateViews.
	 */
	final int[] mImageIds = 
	{R.id.Img, R.id.Img2, R.id.Img3, R.id.Img4};
	final int[] mDateIds = 
	{R.id.btnCheck, R.id.btnCheck2, R.id.btnCheck3, R.id.btnCheck4};
	
	int mSelMode;
	/**
	 * Slot whose thumbnail currently has focus, or -1 before the first selection; setHairImage
	 * uses it to clear the old focus.
	 */
	int mPrevSelImageIndex = -1;
	
	/**
	 * Thumbnails shown in the result layout; mFullHairViews are the four large views of the
	 * image-view layout that showImageView fills from them.
	 */
	SkinView[] mHairViews;
	SkinView[] mFullHairViews;
	TextView[] mDateViews;

    TextView mSelDateView;
    /**
     * A 120x90 black bitmap with "No Image" drawn on it, built in onCreate and recycled in
     * onDestroy.
     */
    Bitmap mNoImg;	
	
    /**
     * Tracks whether the full image-view layout is showing; onClick and onBackPressed toggle it.
     */
    boolean mImgViewShow;
    
    /**
     * Passed to the on-screen GraphView and to every graph drawn for the report.
     */
    final int[] GRAPH_BAR_COLORS = {0xFF49016B, 0xFF792D97, 0xFFB96BD4, 0xFFE896FF};
    
    /**
     * Shown by sendResultData while preview pages are drawn, and cancelled by MakePreviewThread
     * when it finishes.
     */
    MyProgressDialog mMyProDlg;
    
    Toast mToast;
    
	/**
	 * mMSSService is set only between onServiceConnected and onServiceDisconnected, so every use
	 * checks it for null.
	 */
	MSSServiceConnection mMSSConnection;
	MSS_Service mMSSService;
	NetworkReceiver mNetRcv = new NetworkReceiver();
	MSSSearchPrgsDlg mProDlg;
	/**
	 * Records whether a service link existed when the Wi-Fi settings were opened; the preview
	 * dialog's third button reconnects only if it was true.
	 */
	boolean prev_connect;

	public HairResult_Activity() {}
	
	
	/**
	 * Shows the record in slot index of the given mode in the large view: its date, image and, for
	 * thickness, pore and count, the labels read from its data file. For scalp type it shows a
	 * sample asset image instead of labels.
	 */
	private void setHairImage(int mode, int index) {
		String measure_date = null;
		String hair_data_filename = null;
		int hair_index = -1;
		int scalp_type_index = -1;
		boolean cal_len = false;
		
		// A count of 0 from setHistImages yields index -1 here; clamping it to 0 lets the empty
		// case fall through to the "no data" branch.
		if(index < 0) index = 0;
		
		mHairViews[index].setFocus(true);
		
		// Moves focus from the previously selected thumbnail to this one, and remembers the new
		// slot for the next call.
		if(mPrevSelImageIndex >= 0 && mPrevSelImageIndex != index) {
			mHairViews[mPrevSelImageIndex].setFocus(false);
		}
			
		mPrevSelImageIndex = index;
		
		// Keeps the highlighted bar in step with the selected thumbnail; the graph is hidden in
		// scalp type mode.
		if(mGraphView.getVisibility() == View.VISIBLE) {
			mGraphView.setSel(index);
			mGraphView.postInvalidate();
		}
		
		switch(mode) {
		case 0:
			// With no record, the scalp type text becomes "--" and hair_index stays -1, so the
			// no-data branch below runs.
			if(mScalpTypeResults[index] == null) {
				mText2.setText("--");
				break;
			}
			hair_index = index;
			scalp_type_index = mScalpTypeResults[index].mScalpType;
			measure_date = mScalpTypeResults[index].mDate;
			break;
			
		case 1:
			if(mThicknessResults[index] == null) break;
			hair_index = index;
			measure_date = mThicknessResults[index].mDate;
			
			// A negative id selects the unsuffixed file t.dat; otherwise the id is appended. For
			// example, id 7 gives t_7.dat. The other data files follow the same naming.
			if(mThicknessResults[index].mId < 0) {
				hair_data_filename = String.format("t.dat");
			} else {
				hair_data_filename = String.format("t_%d.dat", mThicknessResults[index].mId);
			}
			// Only thickness and pore compute lengths; count uses only the number of records, and
			// area has no data file.
			cal_len = true;
			break;
			
		case 2:
			if(mHairPoreResults[index] == null) break;
			hair_index = index;
			measure_date = mHairPoreResults[index].mDate;
			
			if(mHairPoreResults[index].mId < 0) {
				hair_data_filename = String.format("p.dat");
			} else {
				hair_data_filename = String.format("p_%d.dat", mHairPoreResults[index].mId);
			}
			cal_len = true;
			break;
			
		case 3:
			if(mHairCountResults[index] == null) break;
			hair_index = index;
			measure_date = mHairCountResults[index].mDate;
			
			if(mHairCountResults[index].mId < 0) {
				hair_data_filename = String.format("c.dat");
			} else {
				hair_data_filename = String.format("c_%d.dat", mHairCountResults[index].mId);
			}
			break;
			
		// Area sets no file name, so after the image is shown the method returns at the null
		// hair_data_ary check.
		case 4:
			if(mHairAreaResults[index] == null) break;
			hair_index = index;
			measure_date = mHairAreaResults[index].mDate;
			
			break;
		}
		
		// Reached when the chosen slot has no record: the date shows the no-data text and both
		// large views are cleared.
		if(hair_index < 0) {
			mSelDateView.setText(getResources().getString(R.string.measure_date_no_data));
			mHairView.setImage(null, true);
			mSampleView.setImage(null, true);
			
			return;
		}
		
		mSelDateView.setText(getResources().getString(R.string.measure_date) + " " + 
								TCS_DB.formDate(measure_date));
		
		// The large view gets its own mutable ARGB_8888 copy instead of the thumbnail's bitmap.
		if(mHairViews[hair_index].isEmpty()) mHairView.setImage(null, true);
		else mHairView.setImage(mHairViews[hair_index].getImage().copy(Bitmap.Config.ARGB_8888, true), true);
		
		// Only mode 0 sets scalp_type_index. It indexes both string arrays, so they must be the
		// same length and cover every stored type.
		if(scalp_type_index >= 0) {
			String[] scalp_types = getResources().getStringArray(R.array.scalp_type);
			String[] scalp_type_file = getResources().getStringArray(R.array.scalp_type_file);
			
			mText2.setText(scalp_types[scalp_type_index]);
			AssetManager am = getResources().getAssets();
			InputStream is;
			
			try {
				// Loads the sample picture for the type from the app assets, for example
				// scalp_type/<name>.bmp. A missing asset is only logged, and the sample view keeps
				// its old image.
				String strTypeFile = String.format("scalp_type/%s.bmp", scalp_type_file[scalp_type_index]);
					
				is = am.open(strTypeFile);
				mSampleView.setImageFile(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return;
		}
		
		// Measurement data files live under FF/hair_data on external storage; images live under
		// FF/hair_image.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_data/";

		ArrayList<HairData> hair_data_ary = null;
		
		if(hair_data_filename != null) {
			hair_data_ary = getHairData(path + hair_data_filename, cal_len);
		}
		
		if(hair_data_ary == null) return;

		// Labels from the previous slot are cleared before the new ones are added; setSelLabel(-1)
		// afterwards leaves none selected.
		mHairView.initHairLabels();
		
		Iterator<HairData> it = hair_data_ary.iterator();
		HairData hair_data;
		
		while(it.hasNext()) {
			hair_data = (HairData) it.next();
		
			if(hair_data == null) break;
				
			mHairView.addLabel(hair_data);
		}
		
		mHairView.setSelLabel(-1);
	}
	
	/**
	 * Sets the titles, scale bar, length type, graph format and unit for a mode, and shows the
	 * average/deviation radio buttons only for thickness and pore.
	 */
	void setResultLayout(int mode) {
		int graph_view = View.VISIBLE;
		mHairView.showCirCle(false);
		
		MyRadioButton radioAvg		= (MyRadioButton)findViewById(R.id.radioAvg);
		MyRadioButton radioSd		= (MyRadioButton)findViewById(R.id.radioSd);
		// The micro sign followed by m, used as the graph unit for thickness and pore.
		String strUnit				= "\u03bcm";
		
		switch(mode) {
		case 0:
			// Scalp type and area pass -1 to setScaleBar while the measured modes pass 14; mode 0
			// also hides the graph.
			mHairView.setScaleBar(-1);
			mText1.setText(getResources().getString(R.string.my_scalp));
			graph_view = View.GONE;
			radioAvg.setVisibility(View.GONE);
			radioSd.setVisibility(View.GONE);
			break;
			
		case 1:
			mText1.setText(getResources().getString(R.string.my_hair));
			mText2.setText(getResources().getString(R.string.graph));
			mHairView.setScaleBar(14);
			mHairView.setLenType(0);
			mGraphView.setFormat("%.2f");
			mGraphView.setUnit(strUnit);
			radioAvg.setVisibility(View.VISIBLE);
			radioSd.setVisibility(View.VISIBLE);
			break;
			
		case 2:
			mText1.setText(getResources().getString(R.string.my_hair));
			mText2.setText(getResources().getString(R.string.graph));
			mHairView.setLenType(1);
			mHairView.setScaleBar(14);
			mGraphView.setFormat("%.2f");
			mGraphView.setUnit(strUnit);
			radioAvg.setVisibility(View.VISIBLE);
			radioSd.setVisibility(View.VISIBLE);
			break;
			
		case 3:
			mText1.setText(getResources().getString(R.string.my_hair));
			mText2.setText(getResources().getString(R.string.graph));
			mHairView.setScaleBar(14);
			mHairView.setLenType(0);
			mGraphView.setFormat("%.0f");
			mGraphView.setUnit("count");
			radioAvg.setVisibility(View.GONE);
			radioSd.setVisibility(View.GONE);
			break;
			
		case 4:
			mText1.setText(getResources().getString(R.string.my_hair));
			mText2.setText(getResources().getString(R.string.graph));
			mHairView.setScaleBar(-1);
			mGraphView.setUnit("%");
			mGraphView.setFormat("%.2f");
			mHairView.showCirCle(true);
			radioAvg.setVisibility(View.GONE);
			radioSd.setVisibility(View.GONE);
			
			break;
		}
		
		// Each switch into a mode with the radio buttons resets the choice to average, matching
		// the setGraph(mode, false) call in setHistImages.
		if(radioAvg.getVisibility() == View.VISIBLE) {
			radioAvg.setSelected(true);
			radioSd.setSelected(false);
		}
		
		// View.VISIBLE is 0 and View.GONE is 8, so XOR with 0x08 swaps them: the sample view is
		// shown exactly when the graph is gone, and the reverse.
		mGraphView.setVisibility(graph_view);
		mSampleView.setVisibility(graph_view ^ 0x08);
	}

	/**
	 * Fills the on-screen graph for a mode with one value per slot. Thickness and pore plot the
	 * average or standard deviation of lengths, count plots record counts, and area plots
	 * percentages. It also sets the Y maximum.
	 */
	void setGraph(int mode, boolean sd) {
		double max = 0;
		double graph_max;
		double avg_len, tmp;
		// One series of four bars; -1 marks a slot with no value.
		double[][] values = {{-1, -1, -1, -1}};
		// -2 marks an unused slot, which stops the reading loop; -1 is a real record whose data
		// file has no id suffix.
		int[] ids = {-2, -2, -2, -2};
		char label = 0;
		boolean cal_len = false;
		int i;
		
		switch(mode) {
		case 1:
			for(i = 0; i < 4; i++) {
				if(mThicknessResults[i] == null) break;
				ids[i] = mThicknessResults[i].mId;
			}
			
			label = 't';
			cal_len = true;
			break;
			
		case 2:
			for(i = 0; i < 4; i++) {
				if(mHairPoreResults[i] == null) break;
				ids[i] = mHairPoreResults[i].mId;
			}
			
			label = 'p';
			cal_len = true;
			break;

		case 3:
			for(i = 0; i < 4; i++) {
				if(mHairCountResults[i] == null) break;
				ids[i] = mHairCountResults[i].mId;
			}
			
			label = 'c';
			break;
		}
		
		if(label != 0) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/FF/hair_data/";
			String hair_data_filename;
			ArrayList<HairData> hair_data_ary;
			
			for(i = 0; i < 4; i++) {
				if(ids[i] <= -2) break;
				
				if(ids[i] == -1) {
					hair_data_filename = String.format("%c.dat", label, ids[i]);
				} else {
					hair_data_filename = String.format("%c_%d.dat", label, ids[i]);
				}
				
				hair_data_ary = getHairData(path + hair_data_filename, cal_len); 
				// A missing or unreadable data file leaves that bar at -1 and does not stop the
				// remaining slots.
				if(hair_data_ary == null) continue;
					
				if(cal_len) {
					avg_len = getAverage(hair_data_ary);
					
					if(sd) {
						tmp = getStandardDeviation(hair_data_ary, avg_len);
						values[0][i] = tmp;
					} else {
						tmp = avg_len;
						values[0][i] = avg_len;
					}
				} else {
					// For count, the value is the number of records in the file, for example 37
					// points giving a bar of 37.
					tmp = hair_data_ary.size();
					values[0][i] = tmp;
				}
				
				if(max < tmp) max = tmp;
			}
			
			// The Y axis is at least 10; larger maxima are rounded up by getGraphMax, for example
			// 237 becomes 250.
			if(max < 10) {
				graph_max = 10;
			} else {
				graph_max = getGraphMax((int)max);
			}
		} else {
			// Mode 4 and any other mode without a label reach here and read mHairAreaResults. Area
			// needs no file, and its axis is fixed at 100 percent.
			for(i = 0; i < 4; i++) {
				if(mHairAreaResults[i] == null) break;
				// The area is divided by 181872.0 and scaled to a percentage; for example, an
				// mArea of 90936 gives 50.0.
				values[0][i] = mHairAreaResults[i].mArea/181872.0*100;
			}
			
			graph_max = 100;
		}
		
		mGraphView.setMaxY(graph_max);
		mGraphView.setValues(values);
		mGraphView.postInvalidate();
	}
	
	/**
	 * Splits a 14-character string into groups of 4, 2 and 2 joined by hyphens, then CRLF, then 2,
	 * 2 and 2 joined by colons; "abcdefghijklmn" gives "abcd-ef-gh\r\nij:kl:mn". Shorter input
	 * throws StringIndexOutOfBoundsException. The two-line result is used for graph X labels.
	 */
	String formDate(String strDate) {
		String strRet = String.format("%s-%s-%s\r\n%s:%s:%s", 
				strDate.substring(0, 4), strDate.substring(4, 6), strDate.substring(6, 8),
				strDate.substring(8, 10), strDate.substring(10, 12), strDate.substring(12, 14));
		
		return strRet;
	}
	
	/**
	 * Lays out a mode, loads its thumbnails and dates, refreshes the graph, and returns how many
	 * thumbnail slots got a record. Callers pass that count minus one to setHairImage to select
	 * the last filled slot.
	 */
	int setHistImages(int mode) {
		setResultLayout(mode);
		
		// Labels from the previous mode are removed before thumbnails change.
		mHairView.deleteHairLabels();
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/FF/hair_image/";
		String strImageFile, strDates[];
		// Slots left at -1 with a null date mean no record.
		int[] ids = {-1, -1, -1, -1};
		int i, cnt;
		
		strDates = new String[4];
		
		switch(mode) {
		case 0:
			for(i = 0; i < 4; i++) {
				if(mScalpTypeResults[i] == null) break;
				
				ids[i] = mScalpTypeResults[i].mId;
				strDates[i] = mScalpTypeResults[i].mDate;
			}
			
			break;
			
		case 1:
			for(i = 0; i < 4; i++) {
				if(mThicknessResults[i] == null) break;
				
				ids[i] = mThicknessResults[i].mId;
				strDates[i] = mThicknessResults[i].mDate;
			}
			
			break;
			
		case 2:
			for(i = 0; i < 4; i++) {
				if(mHairPoreResults[i] == null) break;
				
				ids[i] = mHairPoreResults[i].mId;
				strDates[i] = mHairPoreResults[i].mDate;
			}
			
			break;
			
		case 3:
			for(i = 0; i < 4; i++) {
				if(mHairCountResults[i] == null) break;
				
				ids[i] = mHairCountResults[i].mId;
				strDates[i] = mHairCountResults[i].mDate;
			}
			
			break;
			
		case 4:
			for(i = 0; i < 4; i++) {
				if(mHairAreaResults[i] == null) break;
				
				ids[i] = mHairAreaResults[i].mId;
				strDates[i] = mHairAreaResults[i].mDate;
			}
			
			break;
		}

		// Empty strings are the X labels for slots without a record.
		String date2[] = {"", "", "", ""};
		
		i = 0;
		// Only slot 0 may hold a record with a negative id; its image has no id prefix, for
		// example <hair_name>.jpg instead of 5_<hair_name>.jpg. The null date check tells it apart
		// from an empty slot.
		if(ids[0] < 0 && strDates[0] != null) {
			strImageFile = String.format("%s%s.jpg", path, MeasureInfo.hair_name[mode]);
			mHairViews[0].setImageFile(strImageFile);
			mDateViews[0].setText(TCS_DB.formDate(strDates[0]));
			
			date2[0] = formDate(strDates[0]);
			i = 1;
		}
		
		for(; i < 4; i++) {
			// Stops at the first negative id, so a negative id after slot 0 ends the list the same
			// way a null record does.
			if(ids[i] < 0) break;
			
			strImageFile = String.format("%s%d_%s.jpg", path, ids[i], MeasureInfo.hair_name[mode]);
			mHairViews[i].setImageFile(strImageFile);
			mDateViews[i].setText(TCS_DB.formDate(strDates[i]));
			
			date2[i] = formDate(strDates[i]);
		}
		// For example, three records with ids 4, 5 and 6 fill slots 0 to 2 and give cnt 3; the
		// loop below clears slot 3.
		cnt = i;
		
		for(; i < 4; i++) {
			mHairViews[i].setImage(null, true);
			mDateViews[i].setText("--");
		}
		
		// The graph is hidden in scalp type mode, so only the other modes compute values and
		// labels.
		if(mGraphView.getVisibility() == View.VISIBLE) {
			setGraph(mode, false);
			mGraphView.setXlabels(date2);
		}

		return cnt;
	}

	/**
	 * Rounds a positive maximum up to a graph bound: it divides by 5, strips digits until one
	 * digit d is left with p removed digits, and returns (d+1)*10^p*5. For example, 237 gives 47,
	 * then 4 with p 1, so 5*10*5 = 250; 1234 gives 246, then 2 with p 2, so 3*100*5 = 1500. Zero
	 * or negative input returns 0.
	 */
	int getGraphMax(int n) {
		int p = 0;
		
		if(n <= 0) return 0;
		
		for(n = n/5; n >= 10; n/=10, p++);
		
		p = (int)((n + 1)*Math.pow(10, p)*5);
		return p;
	}
	
	/**
	 * Arithmetic mean of len over the list. An empty list gives 0.0/0, which is NaN for doubles
	 * rather than an exception.
	 */
	double getAverage(ArrayList<HairData> ary) {
		HairData hair_data;
		double sum = 0;
		int cnt, j;
		
		cnt = ary.size();
		Iterator<HairData> it = ary.iterator();
		
		for(j = 0; j < cnt; j++) {
			hair_data = (HairData) it.next();
			sum += hair_data.len;
		}
		
		return sum/cnt;
	}
	
	/**
	 * Population standard deviation around the given mean, dividing by cnt and not cnt-1. For
	 * example, lengths 2 and 4 with mean 3 give squares 1 and 1, then sqrt(2/2) = 1.
	 */
	double getStandardDeviation(ArrayList<HairData> ary, double avg) {
		HairData hair_data;
		double sub, sum = 0;
		int cnt, j;

		cnt = ary.size();
		Iterator<HairData> it = ary.iterator();
		
		for(j = 0; j < cnt; j++) {
			hair_data = (HairData) it.next();
			sub = (avg - hair_data.len);
			sum += (sub * sub);
		}

		return (double) Math.sqrt((double)(1.f/cnt)*(sum));
	}
	
	/**
	 * Reads a binary data file of records with six 4-byte big-endian ints each: p1.x, p1.y, p2.x,
	 * p2.y, center.x and center.y. It returns the records as HairData, with len filled only when
	 * cal_len is true. A missing file returns null; an empty file returns an empty list.
	 */
	private ArrayList<HairData> getHairData(String filename, boolean cal_len) {
		FileInputStream hair_data_file;
		ArrayList<HairData> hair_data_ary = null;

		if(filename == null) return hair_data_ary;
		
		try {
			// The list is created only after the file opens, so FileNotFoundException leaves the
			// null that callers test for.
			hair_data_file = new FileInputStream(filename);
			HairData hair_data;
			hair_data_ary = new ArrayList<HairData>();
			byte[] buf = new byte[4];
			
			do {
				hair_data = new HairData();
				
				// ByteBuffer.wrap reads big-endian by default. End of file at any field ends the
				// loop and drops the incomplete record; for example, a 48-byte file gives exactly
				// two records.
				if(hair_data_file.read(buf) < 0) break;
				hair_data.p1.x = ByteBuffer.wrap(buf).getInt();
				if(hair_data_file.read(buf) < 0) break;
				hair_data.p1.y = ByteBuffer.wrap(buf).getInt();
				if(hair_data_file.read(buf) < 0) break;
				hair_data.p2.x = ByteBuffer.wrap(buf).getInt();
				if(hair_data_file.read(buf) < 0) break;
				hair_data.p2.y = ByteBuffer.wrap(buf).getInt();
				if(hair_data_file.read(buf) < 0) break;
				hair_data.center.x = ByteBuffer.wrap(buf).getInt();
				if(hair_data_file.read(buf) < 0) break;
				hair_data.center.y = ByteBuffer.wrap(buf).getInt();
				
				if(cal_len) {
					// The length comes from the two end points through
					// HairMeasure_Activity.getLength; count files skip this and keep the default
					// len.
					hair_data.len = HairMeasure_Activity.getLength(hair_data.p1, hair_data.p2);
				}
				
				hair_data_ary.add(hair_data);
			} while(true);
			
			hair_data_file.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return hair_data_ary;
	}
	
	/**
	 * Loads up to four rows of each of the five result tables into the arrays, starting at slot 0,
	 * and returns true if any table had a row. cst_id only guards against negatives; the queries
	 * use CustomerInfo.SEL_CUSTOMER_ID. onCreate finishes the screen when this returns false.
	 */
	boolean setResultDatas(int cst_id) {
		if(cst_id < 0) return false;
	
		Cursor cur;
		int i;
		boolean no_data = true;
		
		cur = mTCSDB.searchScalpTypeResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
		if(cur != null && cur.moveToFirst() == true) {
			// At most four rows are copied even if the cursor has more; a shorter cursor leaves
			// the later slots null.
			for(i = 0; i < 4; i++) {
				mScalpTypeResults[i] = new ScalpTypeData(cur);
				if(cur.moveToNext() == false) break;
			}
			
			cur.close();
			no_data = false;
		} else if(cur != null) cur.close();
		
		cur = mTCSDB.searchThicknessResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
		if(cur != null && cur.moveToFirst() == true) {
			for(i = 0; i < 4; i++) {
				mThicknessResults[i] = new ThicknessData(cur);
				if(cur.moveToNext() == false) break;
			}
			
			cur.close();
			no_data = false;
		} else if(cur != null) cur.close();
		
		cur = mTCSDB.searchHairPoreResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
		if(cur != null && cur.moveToFirst() == true) {
			for(i = 0; i < 4; i++) {
				mHairPoreResults[i] = new HairPoreData(cur);
				if(cur.moveToNext() == false) break;
			}
			
			cur.close();
			no_data = false;
		} else if(cur != null) cur.close();
		
		cur = mTCSDB.searchHairCountResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
		if(cur != null && cur.moveToFirst() == true) {
			for(i = 0; i < 4; i++) {
				mHairCountResults[i] = new HairCountData(cur);
				if(cur.moveToNext() == false) break;
			}
			
			cur.close();
			no_data = false;
		} else if(cur != null) cur.close();
		
		cur = mTCSDB.searchHairAreaResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
		if(cur != null && cur.moveToFirst() == true) {
			for(i = 0; i < 4; i++) {
				mHairAreaResults[i] = new HairAreaData(cur);
				if(cur.moveToNext() == false) break;
			}
			
			cur.close();
			no_data = false;
		} else if(cur != null) cur.close();
		
		return (no_data ? false:true);
	}
	
	/**
	 * Removes the three preview pages and the PDF from earlier runs. MakePreviewThread skips
	 * drawing when the first page exists, so onCreate calls this to make the first report of each
	 * visit draw fresh pages. A missing file is ignored.
	 */
	private void deleteResultFile() {
		String file_names[] = {"/print_temp/hair_scalp_preview_1.png", 
								"/print_temp/hair_scalp_preview_2.png", 
								"/print_temp/hair_scalp_preview_3.png",
								"/FF_hair_scalp_result.pdf"};
		int i;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/FF";
		
		for(i = 0; i < file_names.length; i++) {
			File file = new File(path + file_names[i]);
			
			file.delete();
		}
	}
	
	/**
	 * Opens a send chooser with the selected customer's mail address as recipient, if one is set,
	 * a fixed subject and body, and the PDF attached if it exists. If no app handles the intent,
	 * nothing happens.
	 */
	private void sendEmail() {
		// Runs on the handler after MakePDFThread, so the dialog's progress indicator is closed
		// before another app takes over.
		preview_dlg.cancelPrgsDlg();
	
		String pdf_file = Environment.getExternalStorageDirectory().getAbsolutePath()+"/FF/FF_hair_scalp_result.pdf";
		
		try {
			File file = new File(pdf_file);
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("plain/text");
			
			if(CustomerInfo.SEL_CUSTOMER_MAIL != null && CustomerInfo.SEL_CUSTOMER_MAIL.length() > 0) {
				String[] tos = {CustomerInfo.SEL_CUSTOMER_MAIL};
				it.putExtra(Intent.EXTRA_EMAIL, tos);
			}
			
			it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hair_scalp_print_title));
			it.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.hair_scalp_print_title));
			
			if(file.exists()) {
				Uri file_uri = Uri.fromFile(file);
				it.putExtra(Intent.EXTRA_STREAM, file_uri);
			}
			
			startActivity(it);
		} catch(ActivityNotFoundException e) {
			
		}	
	}
	
	private void print() {
		preview_dlg.cancelPrgsDlg();
	
		String pdf_file = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath()+"/FF/FF_hair_scalp_result.pdf";
	    Intent printIntent = new Intent(HairResult_Activity.this, PrintDialogActivity.class);
	    
	    Uri docUri = Uri.parse(pdf_file);
	    
	    printIntent.setDataAndType(docUri, "application/pdf");
	    printIntent.putExtra("title", getResources().getString(R.string.hair_scalp_print_title));
	    
	    startActivity(printIntent);
	}
	
	/**
	 * Creates the preview dialog with three buttons: email and print each show progress and start
	 * a MakePDFThread that posts SEND_EMAIL or PRINT, and the third closes the dialog. It then
	 * lists the page images that the preview thread produced.
	 */
	private void showPreviewDialog() {
		preview_dlg = new Preview_Dialog(this,
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						preview_dlg.showPrgsDlg();
							
						pdf_thread = new MakePDFThread();
						pdf_thread.setWhat(SEND_EMAIL);
						pdf_thread.start();
					}
				},
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						preview_dlg.showPrgsDlg();
						
						pdf_thread = new MakePDFThread();
						pdf_thread.setWhat(PRINT);
						pdf_thread.start();
					}
				},
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// After closing, a link that existed before the Wi-Fi settings were opened
						// is searched for again: a progress dialog is shown and the network
						// receiver is registered with the access point saved under "AP" in
						// Main_Activity's preferences.
						preview_dlg.dismiss();
						
						if(prev_connect) {
							mProDlg = new MSSSearchPrgsDlg(HairResult_Activity.this);
							mProDlg.setCancelMessage(handler);
							mProDlg.show();
									
							String mss_ap = getSharedPreferences(Main_Activity.PREF_NAME, 0).getString("AP", "");
							mNetRcv.registerRcv(HairResult_Activity.this, handler, mss_ap);
						}
					}
				});
		
		String temp_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/print_temp";
		String[] img_path;

		// preview_thread must already have run; its image_cnt decides how many page paths are
		// listed, for example 3 pages giving hair_scalp_preview_1.png to _3.png.
		img_path = new String[preview_thread.image_cnt];
			
		for(int i = 0; i < img_path.length; i++) {
			img_path[i] = String.format("%s/hair_scalp_preview_%d.png", temp_path, i + 1);
		}
		
		preview_dlg.setImagePath(img_path);
		preview_dlg.setListViewId(R.layout.hair_scalp_print_item);
		preview_dlg.show();
	}

    /**
     * Background worker that draws the report pages as PNGs in FF/print_temp, then posts its what
     * code, SHOW_DOCUMENT_DIALOG from sendResultData, to the handler.
     */
    class MakePreviewThread extends Thread {
		int what = -1;
		/**
		 * Number of pages available. It is preset from the previous thread so the count stays
		 * right when drawing is skipped.
		 */
		int image_cnt = 0;
		
    	public void setImageCnt(int cnt) {
    		image_cnt = cnt;
    	}
    	
		public void setWhat(int what) {
			this.what = what;
		}
		@Override
    	public void run() {
    		String temp_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/print_temp";
    		String memo_page_name = temp_path + "/hair_scalp_preview_1.png" ;
    		File file = new File(memo_page_name);
    		
    		// If page 1 already exists, the pages from an earlier run in this activity are reused
    		// and image_cnt keeps the preset value.
    		if(!file.exists()) {
    			image_cnt = maekPreviewPage(temp_path+"/hair_scalp_preview");
    		}
    		
    		mMyProDlg.cancel();
    		
    		// Codes of 0 or below post nothing; the default -1 is used when setWhat is never
    		// called.
    		if(what > 0) handler.sendEmptyMessage(what);
    	}
    }
    
    /**
     * Background worker that collects print data from the preview dialog, combines the preview
     * PNGs into FF/FF_hair_scalp_result.pdf, and posts SEND_EMAIL or PRINT so the handler can hand
     * the file on.
     */
    class MakePDFThread extends Thread {
		int what = -1;

		public void setWhat(int what) {
			this.what = what;
		}
		
    	@Override
    	public void run() {
    		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF";
    		
    		// Called before the PDF is built.
    		preview_dlg.getPrintData();
    		
    		// Page count comes from the preview thread, so a PDF can only be made after
    		// MakePreviewThread has run.
    		int img_cnt = preview_thread.image_cnt;
    		String[] img_path = new String[img_cnt];
    		
    		for(int i = 0; i < img_cnt; i++) {
    			img_path[i] = String.format("%s/print_temp/hair_scalp_preview_%d.png", path, i + 1);
    		}
    		
    		DocumentPDF pdf = new DocumentPDF();
    		pdf.createPdf(path + "/FF_hair_scalp_result.pdf", img_path);
    		
    		preview_dlg.cancelPrgsDlg();
    		
    		if(what > 0) handler.sendEmptyMessage(what);
    	}   	
    }
    
    MakePDFThread pdf_thread;
    MakePreviewThread preview_thread;
    
    Preview_Dialog preview_dlg;
    /**
     * Runs on the main thread and receives both the report steps and the MSS service messages,
     * since the service connection gives this handler to the service.
     */
    Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		byte[] packet;

    		// Every message, whatever its code, first unregisters the network receiver that the
    		// preview dialog's third button may have registered.
    		mNetRcv.unregisterRcv(HairResult_Activity.this);
    		
    		switch(msg.what) {
    		case SHOW_DOCUMENT_DIALOG:
    			showPreviewDialog();
    			break;
    			
    		case SEND_EMAIL:
    			sendEmail();
    			break;
    			
    		case PRINT:
    			print();
    			break;
    			
		    // The user cancelled the search: pending time-outs are dropped and the service stops
		    // delivering to this handler.
		    case MSSSearchPrgsDlg.CONNECT_CANCEL:
    			handler.removeMessages(packetCommand.TIME_OUT);
    			if(mMSSService != null) mMSSService.setHandler(null);
    			
    			break;
		    	
		    // With no bound service, a connect attempt turns straight into DISCONNECT, which shows
		    // the failure dialog.
		    case packetCommand.TRY_CONNECT:
		    	if(mMSSService != null ) {
		    		mMSSService.connect();
		    	} else {
		    		handler.removeMessages(packetCommand.TIME_OUT);
		    		handler.sendEmptyMessage(packetCommand.DISCONNECT);
		    	}
		    	break;
		    
		    // On success the toast is shown, the time-out is cancelled and the search dialog is
		    // closed. IllegalArgumentException from dismiss is ignored. Then the PAGE_CUSTOMER
		    // page change is requested.
		    case packetCommand.CONNECT:
		    	Log.d("network", "CONNECT");
		    	mToast.show();
		    	handler.removeMessages(packetCommand.TIME_OUT);
		    	
		    	if(mProDlg!= null && mProDlg.isShowing()) {
		    		try {
		    			mProDlg.dismiss();
		    		} catch(IllegalArgumentException e) {}
		       	}
		    	
		    	// Sleeps 200 ms on the main thread before the page request is sent.
		    	try {
		    		Thread.sleep(200);
		    	} catch (InterruptedException e) {
		    		e.printStackTrace();
		    	}
		    	
		    	changePage(packetCommand.PAGE_CUSTOMER);
		    	break;
		    	
		    // Failure and time-out share one path: the time-out is cancelled, the connect-failure
		    // dialog is shown, and the search dialog is closed.
		    case packetCommand.DISCONNECT:
		    case packetCommand.TIME_OUT:
		    	Log.d("network", "DISCONNECT");
		    	handler.removeMessages(packetCommand.TIME_OUT);
		    	
		    	mConnectFailAd.setTitle(getResources().getString(R.string.confirm));
		    	mConnectFailAd.setMessage(getResources().getString(R.string.connect_fail_msg));
		    	mConnectFailAd.show();
		    	
		    	if(mProDlg!= null && mProDlg.isShowing()) {
		    		try {
		    			mProDlg.dismiss();
		    		} catch(IllegalArgumentException e) {}
		    	}
		    	
		    	break;
		    	
    		case packetCommand.SOCKET_ERROR:
    			String str = "Disconnect";
		
    			if(str != null) {
    				AlertDialog.Builder ad = new AlertDialog.Builder(HairResult_Activity.this);
    				Resources res = getResources();
    				ad.setTitle(res.getString(R.string.confirm));
    				ad.setMessage(str);
    				ad.setPositiveButton(res.getString(R.string.ok), 
    						new DialogInterface.OnClickListener() {
    							@Override
				                public void onClick(DialogInterface dialog, int which) {
				                    dialog.dismiss();
				                }
				             });
    				ad.show();
    			}
    			break;

    		// A page packet from the service: the status and type bytes are parsed, and a get or
    		// set request is acknowledged only when the service is bound and pageChanged handled
    		// the type, which only PAGE_MAIN does.
    		case packetCommand.CATEGORY_PAGE:
    			packet = (byte[])msg.obj;
    			
    			if(packet != null) {
    				byte status = packetProc.parsingStatus(packet);
    				byte type = packetProc.parsingType(packet);
    				
    				if(mMSSService != null && pageChanged(type)) {
    					if(status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ) {
							mMSSService.sendAckPacket(packet);
						}
    				}
    			}
    			
    			break;
    		}
    	}
    };
        
	/**
	 * Builds the screen and loads the customer's results. With no measurements it sends the user
	 * to Main_Activity without setting a layout. If the database has no rows it finishes with
	 * result 1. Otherwise it shows scalp type mode and selects a slot.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	    super.onCreate(savedInstanceState);
	    
	    // Clear-top and single-top bring back an existing Main_Activity instead of stacking a new
	    // one.
	    if(MeasureInfo.measure_count == 0) {
	    	Intent intent = new Intent(this, Main_Activity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(intent);
	    } else {
		    setContentView(R.layout.hair_result);
		    
		    mTCSDB 					= new TCS_DB();
			mScalpTypeResults 		= new ScalpTypeData[4];
			mThicknessResults 		= new ThicknessData[4];
			mHairPoreResults 		= new HairPoreData[4];
			mHairCountResults		= new HairCountData[4];
			mHairAreaResults		= new HairAreaData[4];
			
			mHairViews 				= new SkinView[4]; 
			mDateViews 				= new TextView[4]; 
			mFullHairViews			= new SkinView[4];
			
			mPrevSelImageIndex		= -1;
			
			// The database must be open before setResultDatas queries it below.
			mTCSDB.open(Main_Activity.mDBFilePath);
			
			prev_connect = false;
			
			mViewDataMode = getIntent().getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false);
			
			((TextView)findViewById(R.id.customer)).setText(CustomerInfo.SEL_CUSTOMER_INFO);
			mGraphView = (GraphView)findViewById(R.id.Graph);
			mGraphView.setBarColor(GRAPH_BAR_COLORS);
			
			int i;
			for(i = 0; i < mItemBtnIds.length; i++) {
				((Button)findViewById(mItemBtnIds[i])).setOnClickListener(this);
			}
			
			mSelDateView = (TextView)findViewById(R.id.txtDate);
			mText1 = (TextView)findViewById(R.id.txt1);
			mText2 = (TextView)findViewById(R.id.txt2);
			
			// Draws "No Image" centred at x 60 on the 90-pixel-high black bitmap, with baseline
			// 45.
			mNoImg = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(mNoImg);
			canvas.drawColor(0xFF000000);
			
			Paint paint = new Paint();
			paint.setColor(0xFFFFFFFF);
			paint.setTextAlign(Align.CENTER);
			
			canvas.drawText("No Image", 60, 45, paint);
			
			mHairView 	= (SkinView)findViewById(R.id.SkinImage);
			mSampleView = (SkinView)findViewById(R.id.SkinImage2);
			
			mHairView.setLiveMode(false);
			mHairView.setBorder(0xFF000000, 1);
			mHairView.setTouchAction(true);
			
			mSampleView.setLiveMode(false);
			mSampleView.setBorder(0xFF000000, 1);
			mSampleView.setTouchAction(true);
			
			// Full-size view ids in the same slot order as mImageIds, so showImageView can copy
			// index by index.
			int full_img_ids[] = {R.id.SkinFullImage1, R.id.SkinFullImage2, R.id.SkinFullImage3, R.id.SkinFullImage4};
			
			for(i = 0; i < 4; i++) {
				mHairViews[i] = (SkinView)findViewById(mImageIds[i]);
				mHairViews[i].setLiveMode(false);
				mHairViews[i].setBorder(0xFF000000, 2);
				mHairViews[i].setOnClickListener(this);
				mDateViews[i] = (TextView)findViewById(mDateIds[i]);
				mDateViews[i].setText("--");
				
				mFullHairViews[i] = (SkinView)findViewById(full_img_ids[i]);
				mFullHairViews[i].setLiveMode(false);
				mFullHairViews[i].setTouchAction(true);
			}
			
			((Button)findViewById(R.id.btnScalpType)).setSelected(true);
			
			// Returns early before the other listeners and state are set, so no later code in
			// onCreate runs for a customer without results.
			if(setResultDatas(CustomerInfo.SEL_CUSTOMER_ID) == false) {
				setResult(1);
				finish();
				return;
			}
			
			((MyRadioButton)findViewById(R.id.radioAvg)).setOnClickListener(this);
			((MyRadioButton)findViewById(R.id.radioSd)).setOnClickListener(this);
			
			ImageButton btnExit = (ImageButton)findViewById(R.id.buttonExit);
			btnExit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			((Button)findViewById(R.id.btnImageView)).setOnClickListener(this);
			
			mSelMode = 0;
			mImgViewShow = false;
			
			// Starts in scalp type mode with the scalp type button already selected.
			int cnt = setHistImages(mSelMode);
			
			TextView title = (TextView)findViewById(R.id.title);
			
			// History mode selects the first slot; result mode selects the last filled slot, cnt -
			// 1, which becomes 0 after clamping when there are no records.
			if(mViewDataMode) {
				title.setText(getResources().getString(R.string.data_history));
				setHairImage(mSelMode, 0);
			} else {
				title.setText(getResources().getString(R.string.result));
				setHairImage(mSelMode, cnt - 1);
				
				if(MSSConnect.CONNECT) mMSSConnection = new MSSServiceConnection();
			}
			
			// Graph text is scaled by the longer screen side relative to 1280; for example, a
			// 1920x1080 screen gives r 1.5.
			DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
			int w = displaymetrics.widthPixels;
			int h = displaymetrics.heightPixels;
			float r;
			
			if(w > h) r = w/(float)1280;
			else r = h/(float)1280;
			
			mGraphView.setTextSize(getResources().getInteger(R.integer.hair_reslut_graph_text_size)*r);
			
			Button btnSend = (Button)findViewById(R.id.btnSend);
			btnSend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendResultData();
				}
			});
			
			if(MSSConnect.CONNECT) mMSSConnection = new MSSServiceConnection();
			
			// Old preview pages and PDF are deleted so the first report in this visit draws fresh
			// pages.
			deleteResultFile();
			
			mToast = Toast.makeText(this, getResources().getString(R.string.connect_msg), Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mConnectFailAd = new ConnectFailAd(this);
			mMyProDlg = MyProgressDialog.createPrgsDlg(this, false);
			mMyProDlg.setCancelable(false);
	    }
	}
	
	/**
	 * Reopens the database closed in onPause and binds the MSS service; onServiceConnected then
	 * gives the handler to the service.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mTCSDB != null) mTCSDB.open(Main_Activity.mDBFilePath);
		
		if(mMSSConnection != null) {
			Intent intent = new Intent(this, MSS_Service.class);
			
			bindService(intent, mMSSConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Clears the service handler before unbinding, so no service message reaches this activity
	 * while it is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mTCSDB != null) mTCSDB.close();
		
		if(mMSSConnection != null) {
			if(mMSSService != null) mMSSService.setHandler(null);
			unbindService(mMSSConnection);
		}
	}
	
	/**
	 * Checked in order: image-view toggle, thumbnails, radio buttons, then category buttons. Each
	 * branch returns, so a view id matches at most one branch.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId(); 
		int i;
		
		if(id == R.id.btnImageView) {
			mImgViewShow = !mImgViewShow;
			
			if(mImgViewShow) showImageView(View.VISIBLE);
			else showImageView(View.GONE);
			
			return;
		}
		
		// A thumbnail click selects that slot in the current mode.
		for(i = 0 ; i < mImageIds.length ; i++) {
			if(mImageIds[i] == id) {
				mHairViews[i].setFocus(true);
				setHairImage(mSelMode, i);
				
				return;
			}
		}
		
		// Average and deviation behave as a pair: selecting one deselects the other and redraws
		// the graph with sd false or true.
		if(id == R.id.radioAvg) {
			((MyRadioButton)v).setSelected(true);
			((MyRadioButton)findViewById(R.id.radioSd)).setSelected(false);
			
			setGraph(mSelMode, false);
			
			return;
		} else if(id == R.id.radioSd) {
			((MyRadioButton)v).setSelected(true);
			((MyRadioButton)findViewById(R.id.radioAvg)).setSelected(false);
			
			setGraph(mSelMode, true);
			
			return;
		}
		
		for(i = 0; i < mItemBtnIds.length; i++) {
			// Clicking the category already shown does nothing; otherwise the selection moves to
			// the new button and the mode is rebuilt.
			if(mItemBtnIds[i] != id || mSelMode == i) continue;
			
			((Button)findViewById(mItemBtnIds[mSelMode])).setSelected(false);
			((Button)v).setSelected(true);
			mSelMode = i;
			
			int cnt = setHistImages(mSelMode);
			
			// Matches onCreate: history mode shows the first slot, result mode the last filled
			// one.
			if(mViewDataMode) {
				setHairImage(mSelMode, 0);
				break;
			}
			
			setHairImage(mSelMode, cnt - 1);
			
			break;
		}
		
	}

	/**
	 * Swaps the result layout and the full image layout with the same XOR trick as
	 * setResultLayout. On show, each full view gets its thumbnail's bitmap.
	 */
	void showImageView(int view) {
		((RelativeLayout)findViewById(R.id.layout)).setVisibility(view ^ 0x08);
		((LinearLayout)findViewById(R.id.layoutImageView)).setVisibility(view);
		
		if(view == View.VISIBLE) {
			for(int i = 0; i < mFullHairViews.length; i++) {
				mFullHairViews[i].setImage(mHairViews[i].getImage(), false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the full image view first; only a second press leaves the activity.
		if(mImgViewShow) {
			mImgViewShow = false;
			showImageView(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A receiver still waiting for the access point must not outlive the screen.
		mNetRcv.unregisterRcv(this);
		
		// The placeholder bitmap is freed here; the null check covers the early path in onCreate
		// that never creates it.
		if(mNoImg != null) {
			mNoImg.recycle();
			mNoImg = null;
		}
	}
	
	/**
	 * Draws an img_w x img_h outline with "No Image" centred; the baseline is lowered by half the
	 * text size so the text sits near the middle.
	 */
	private void drawNoImage(Canvas canvas, int sx, int sy) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
		paint.setAntiAlias(true);
		
		canvas.drawRect(sx, sy, img_w + sx, img_h + sy, paint);
		
		paint.setTextSize(text_size);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("No Image", img_w/2 + sx, img_h/2 + sy + text_size/2, paint);
	}
	
	/**
	 * Draws one measurement image scaled into img_w x img_h at sx, sy, then overlays the labels
	 * from its data file using an off-screen SkinView. It returns the mean len of the records, or
	 * 0 when there is no data or no image. A missing image draws the no-image box instead.
	 */
	private double drawHairData(Canvas canvas, int sx, int sy, SkinView hair_view,
								String img_name, String data_name, boolean cal_len) {
		double retV = 0;
		double sum;
		Canvas data_canvas;
		
		Bitmap hair_bmp = BitmapFactory.decodeFile(img_name);
		if(hair_bmp != null) {
			Rect src = new Rect(0, 0, hair_bmp.getWidth(), hair_bmp.getHeight());
			Rect dst = new Rect(sx, sy, img_w + sx, img_h + sy);
			
			canvas.drawBitmap(hair_bmp, src, dst, null);
			hair_bmp.recycle();
			
			// Without a data file, hair_data_ary stays null; only the labels are cleared and 0 is
			// returned.
			ArrayList<HairData> hair_data_ary = null;
			
			if(data_name != null) {
				hair_data_ary = getHairData(data_name, cal_len);
			}
			
			// Without a data file the image is drawn with no labels.
			hair_view.initHairLabels();
			
			if(hair_data_ary != null) {
				Iterator<HairData> it = hair_data_ary.iterator();
				int cnt, i;
				HairData hair_data;
				
				cnt = hair_data_ary.size();
				
				sum = 0;
				
				// Labels are added and their lengths summed in one pass; for example, lengths 50,
				// 60 and 70 give 60.0.
				for(i = 0; i < cnt; i++) {
					hair_data = (HairData) it.next();
					hair_view.addLabel(hair_data);
					sum += hair_data.len;
				}
				
				if(cnt > 0) retV = (sum/cnt);
				
				hair_view.setSelLabel(-1);
			}
			
			// Labels are drawn on a separate transparent bitmap of the image size, then put over
			// the photo.
			Bitmap data_bmp = Bitmap.createBitmap(img_w, img_h, Bitmap.Config.ARGB_8888);
			
			data_canvas = new Canvas(data_bmp);
			// The shared Resolution.scaledDensity is set to 1.0 only for this drawing and restored
			// afterwards, so on-screen views keep their value. drawAllLen gets the fixed factor
			// 0.59375.
			float temp = Resolution.scaledDensity;
			Resolution.scaledDensity = 1.0f;
			hair_view.drawAllLen(data_canvas, 0.59375f);
			Resolution.scaledDensity = temp;
			
			canvas.drawBitmap(data_bmp, sx, sy, null);
			data_bmp.recycle();
		} else {
			drawNoImage(canvas, sx, sy);
		}
		
		return retV;
	}
	
	/**
	 * Draws the report graph of average thickness for the filled slots into a 420 x img_h bitmap
	 * at sx, sy. It uses the same floor of 10 and getGraphMax bound as setGraph.
	 */
	private void drawHairThicknessGraph(Canvas canvas, int sx, int sy, String unit) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_data/";
		String data_name;
		int i;
		double avg_len, avg_max = 0;
		double[][] avg_values = {{-1, -1, -1, -1}};
		String dates[] = {"", "", "", ""};
		
		// Stops at the first null record; a slot whose file cannot be read keeps -1 and an empty
		// date label.
		for(i = 0; i < mThicknessResults.length; i++) {
			if(mThicknessResults[i] == null) break;
			
			if(mThicknessResults[i].mId < 0) {
				data_name = path + "t.dat";
			} else {
				data_name = path + String.format("t_%d.dat", mThicknessResults[i].mId);
			}
			ArrayList<HairData> hair_data_ary = getHairData(data_name, true);
			
			if(hair_data_ary != null) {
				avg_len = getAverage(hair_data_ary);
				avg_values[0][i] = avg_len;
				dates[i] = formDate(mThicknessResults[i].mDate);
			}
	
			if(avg_max < avg_values[0][i]) avg_max = avg_values[0][i];
		}

		double graph_max;
		
		if(avg_max < 10) {
			graph_max = 10;
		} else {
			graph_max = getGraphMax((int)avg_max);
		}
		
		GraphView graph = new GraphView(this);
		graph.setBarColor(GRAPH_BAR_COLORS);
		graph.setGraph(GraphView.GraphType.Vertical);
		graph.setMaxY(graph_max);
		graph.setValues(avg_values);
		graph.setXlabels(dates);
		graph.setRightSpace(0);
		graph.setUnit(unit);
		// i ends at the number of filled slots, for example 3, so bar i-1 = 2, the last record, is
		// the selected one.
		graph.setSel(i - 1);
		
		float scaled_density = Resolution.scaledDensity;
		// Graph text is drawn at density 1.0 and the shared value is restored afterwards.
		Resolution.scaledDensity = 1.0f;
		
		Bitmap graph_bmp = Bitmap.createBitmap(420, img_h, Bitmap.Config.ARGB_8888);
		
		Canvas graph_canvas = new Canvas(graph_bmp);
		graph.drawGraph(graph_canvas, 420, img_h, 15);
		
		Resolution.scaledDensity = scaled_density;
		
		canvas.drawBitmap(graph_bmp, sx, sy, null);
		graph_bmp.recycle();
	}
	
	/**
	 * Same steps as drawHairThicknessGraph but for the pore files p.dat and p_<id>.dat.
	 */
	private void drawHairPoreGraph(Canvas canvas, int sx, int sy, String unit) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_data/";
		String data_name;
		int i;
		double avg_len, avg_max = 0;
		double[][] avg_values = {{-1, -1, -1, -1}};
		String dates[] = {"", "", "", ""};
		
		for(i = 0; i < mHairPoreResults.length; i++) {
			if(mHairPoreResults[i] == null) break;
			
			if(mHairPoreResults[i].mId < 0) {
				data_name = path + "p.dat";
			} else {
				data_name = path + String.format("p_%d.dat", mHairPoreResults[i].mId);
			}
			ArrayList<HairData> hair_data_ary = getHairData(data_name, true);
			
			if(hair_data_ary != null) {
				avg_len = getAverage(hair_data_ary);
				avg_values[0][i] = avg_len;
				dates[i] = formDate(mHairPoreResults[i].mDate);
			}
	
			if(avg_max < avg_values[0][i]) avg_max = avg_values[0][i];
		}

		double graph_max;
		
		if(avg_max < 10) {
			graph_max = 10;
		} else {
			graph_max = getGraphMax((int)avg_max);
		}
		
		GraphView graph = new GraphView(this);
		graph.setBarColor(GRAPH_BAR_COLORS);
		graph.setGraph(GraphView.GraphType.Vertical);
		graph.setMaxY(graph_max);
		graph.setValues(avg_values);
		graph.setXlabels(dates);
		graph.setRightSpace(0);
		graph.setUnit(unit);
		graph.setSel(i - 1);
		
		float scaled_density = Resolution.scaledDensity;
		Resolution.scaledDensity = 1.0f;
		
		Bitmap graph_bmp = Bitmap.createBitmap(420, img_h, Bitmap.Config.ARGB_8888);
		
		Canvas graph_canvas = new Canvas(graph_bmp);
		graph.drawGraph(graph_canvas, 420, img_h, 15);
		
		Resolution.scaledDensity = scaled_density;
		
		canvas.drawBitmap(graph_bmp, sx, sy, null);
		graph_bmp.recycle();
	}

	/**
	 * Graph of record counts per slot from the count files; the lengths are not computed, and the
	 * values are printed with no decimals.
	 */
	private void drawHairCountGraph(Canvas canvas, int sx, int sy, String unit) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_data/";
		String data_name;
		int i;
		double count_max = 0;
		double[][] count_valus = {{-1, -1, -1, -1}};
		String dates[] = {"", "", "", ""};
		
		for(i = 0; i < mHairCountResults.length; i++) {
			if(mHairCountResults[i] == null) break;
			
			if(mHairCountResults[i].mId < 0) {
				data_name = path + "c.dat";
			} else {
				data_name = path + String.format("c_%d.dat", mHairCountResults[i].mId);
			}
			ArrayList<HairData> hair_data_ary = getHairData(data_name, false);
			
			if(hair_data_ary != null) {
				count_valus[0][i] = hair_data_ary.size();
				dates[i] = formDate(mHairCountResults[i].mDate);
			}
	
			if(count_max < count_valus[0][i]) count_max = count_valus[0][i];
		}

		double graph_max;
		
		if(count_max < 10) {
			graph_max = 10;
		} else {
			graph_max = getGraphMax((int)count_max);
		}
		
		GraphView graph = new GraphView(this);
		graph.setBarColor(GRAPH_BAR_COLORS);
		graph.setGraph(GraphView.GraphType.Vertical);
		graph.setMaxY(graph_max);
		graph.setValues(count_valus);
		graph.setXlabels(dates);
		graph.setRightSpace(0);
		graph.setUnit(unit);
		graph.setFormat("%.0f");
		graph.setSel(i - 1);
		
		float scaled_density = Resolution.scaledDensity;
		Resolution.scaledDensity = 1.0f;
		
		Bitmap graph_bmp = Bitmap.createBitmap(420, img_h, Bitmap.Config.ARGB_8888);
		
		Canvas graph_canvas = new Canvas(graph_bmp);
		graph.drawGraph(graph_canvas, 420, img_h, 15);
		
		Resolution.scaledDensity = scaled_density;
		
		canvas.drawBitmap(graph_bmp, sx, sy, null);
		graph_bmp.recycle();
	}

	/**
	 * Area graph from the stored areas as percentages with a fixed 100 maximum; no files are read.
	 */
	private void drawHairAreaGraph(Canvas canvas, int sx, int sy, String unit) {
		int i;
		double[][] values = {{-1, -1, -1, -1}};
		String dates[] = {"", "", "", ""};
		
		for(i = 0; i < mHairAreaResults.length; i++) {
			if(mHairAreaResults[i] == null) break;
			
			values[0][i] = mHairAreaResults[i].mArea/181872.0*100;
			
			dates[i] = formDate(mHairAreaResults[i].mDate);
		}
		
		GraphView graph = new GraphView(this);
		graph.setBarColor(GRAPH_BAR_COLORS);
		graph.setGraph(GraphView.GraphType.Vertical);
		graph.setMaxY(100);
		graph.setValues(values);
		graph.setXlabels(dates);
		graph.setRightSpace(0);
		graph.setUnit(unit);
		graph.setSel(i - 1);
		
		float scaled_density = Resolution.scaledDensity;
		Resolution.scaledDensity = 1.0f;
		
		Bitmap graph_bmp = Bitmap.createBitmap(420, img_h, Bitmap.Config.ARGB_8888);
		
		Canvas graph_canvas = new Canvas(graph_bmp);
		graph.drawGraph(graph_canvas, 420, img_h, 15);
		
		Resolution.scaledDensity = scaled_density;
		
		canvas.drawBitmap(graph_bmp, sx, sy, null);
		graph_bmp.recycle();
	}
	
	/**
	 * Draws a 420x285 table at x, y: a grey header row (No., Measurement Date, Scalp Type) and
	 * rows numbered from 1 with the date and type name of each scalp type record.
	 */
	public void drawScalpTypeChart(Canvas canvas, int x, int y) {
		int w = 420, h = 285, i, j, y2, x2, index, row = 5, col = 3;
		// Column widths add up to 420, the table width; the five rows are h/row = 57 pixels each.
		int[] widths = {50, 220, 150};
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
		
		paint.setTextSize(text_size);
		
		paint.setColor(0xFFE5E5E5);
		canvas.drawRect(x, y, x + w, y + (h/row), paint);
		
		paint.setColor(0xFF000000);
		
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + w, y + h, paint);
		
		for(x2 = 0, i = 0; i < col - 1; i++) {
			x2 += widths[i];
			canvas.drawLine(x + x2, y, x + x2, y + h, paint);
		}
	
		for(y2 = 0, i = 0; i < row - 1; i++) {
			y2 += (h/row);
			canvas.drawLine(x, y + y2, x + w, y + y2, paint);
		}

		String text[][] = new String[row + 1][];
		
		text[0] = new String[col];
		
		text[0][0] = "No."; text[0][1] = "Measurement Date"; text[0][2] = "Scalp Type"; 
		text[1] = new String[col];text[1][0] = "1"; text[1][1] = ""; text[1][2] = "";
		text[2] = new String[col];text[2][0] = "2"; text[2][1] = ""; text[2][2] = "";
		text[3] = new String[col];text[3][0] = "3"; text[3][1] = ""; text[3][2] = "";
		text[4] = new String[col];text[4][0] = "4"; text[4][1] = ""; text[4][2] = "";
		text[5] = new String[col];text[5][0] = "5"; text[5][1] = ""; text[5][2] = "";
		
		// Finds the last filled slot; rows 1 to index+1 get data, and -1 (no records) leaves all
		// rows blank.
		for(index = mScalpTypeResults.length - 1; index >= 0; index--) {
			if(mScalpTypeResults[index] != null) break;
		}
		
		String[] scalp_types = getResources().getStringArray(R.array.scalp_type);
		
		for(i = 0; i <= index; i++) {
			text[i + 1][1] = TCS_DB.formDate(mScalpTypeResults[i].mDate);
			text[i + 1][2] = scalp_types[mScalpTypeResults[i].mScalpType];
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		
		int text_y;
		// Baseline offset inside a row: with text size 18 it is 28 + 9 = 37, so row i is drawn at
		// 57*i + 37.
		text_y = (int) (28+(paint.getTextSize()/2));
		
		y2 = text_y;
		x2 = 0;
		
		for(i = 0; i < col; i++) {
			x2 += (widths[i]/2);
			canvas.drawText(text[0][i], x + x2, y + y2, paint);
			x2 += (widths[i]/2);
		}
		
		Paint.Align aligns[] = {Paint.Align.CENTER, Paint.Align.CENTER, Paint.Align.CENTER};
		
		// Centred text in each column: x2 advances by half a width, draws, then advances by the
		// other half, giving centres 25, 160 and 345.
		for(i = 1, x2 = y2 = 0; i < row; i++) {
			for(j = 0; j < col; j++) {
				paint.setTextAlign(aligns[j]);
				
				if(aligns[j] == Paint.Align.CENTER) {
					x2 += (widths[j]/2);
				} else {
					x2 += 10;
				}
				
				y2 = (int) ((h/row)*i + text_y);
				canvas.drawText(text[i][j], x + x2, y + y2, paint);
				x2 += (widths[j]/2);
			}
			
			x2 = 0;
		}
	}
	
	/**
	 * Draws one thickness record for the report: average length at top left, date right-aligned at
	 * sx + img_w, and below them the image with labels. A negative index or empty slot draws only
	 * the no-image box.
	 */
	public void drawHairThickness(Canvas canvas, int sx, int sy, int index) {
		if(index < 0 || mThicknessResults[index] == null) {
			drawNoImage(canvas, sx, text_size + sy + 5);
			return;
		}
		
		int x = sx, y; 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);
		paint.setTextSize(text_size);
		String img_name, data_name;
		
		String img_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
		String data_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_data/";
		
		// The image starts one text line plus 5 pixels below sy, the header baseline.
		y = text_size + sy + 5;
		
		if(mThicknessResults[index].mId < 0) {
			img_name = String.format("%s%s.jpg", img_path, MeasureInfo.hair_name[1]);
		} else {
			img_name = String.format("%s%d_%s.jpg", img_path, mThicknessResults[index].mId, MeasureInfo.hair_name[1]);
		}
		
		if(mThicknessResults[index].mId < 0) {
			data_name = data_path + "t.dat";
		} else {
			data_name = data_path + String.format("t_%d.dat", mThicknessResults[index].mId);
		}

		SkinView hair_view = new SkinView(this);
		hair_view.setScaleBar(14);
		hair_view.setLenType(0);
		
		// The average returned by drawHairData is drawn afterwards in the header line above the
		// image.
		double avg = drawHairData(canvas, x, y, hair_view, img_name, data_name, true);

		y = sy;
		
		paint.setTextAlign(Align.LEFT);
		canvas.drawText(String.format("AVG : %.2f\u03bcm", avg), x, y, paint);
		x += img_w;
		
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(TCS_DB.formDate(mThicknessResults[index].mDate), x, y, paint);
	}
	
	/**
	 * Same layout as drawHairThickness for pore records, with length type 1 and the p data files.
	 */
	public void drawHairPore(Canvas canvas, int sx, int sy, int index) {
		if(index < 0 || mHairPoreResults[index] == null) {
			drawNoImage(canvas, sx, text_size + sy + 5);
			return;
		}
		
		int x = sx, y; 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);
		paint.setTextSize(text_size);
		String img_name, data_name;
		
		String img_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
		String data_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_data/";
		
		y = text_size + sy + 5;
		
		if(mHairPoreResults[index].mId < 0) {
			img_name = String.format("%s%s.jpg", img_path, MeasureInfo.hair_name[2]);
		} else {
			img_name = String.format("%s%d_%s.jpg", img_path, mHairPoreResults[index].mId, MeasureInfo.hair_name[2]);
		}
		
		if(mHairPoreResults[index].mId < 0) {
			data_name = data_path + "p.dat";
		} else {
			data_name = data_path + String.format("p_%d.dat", mHairPoreResults[index].mId);
		}

		SkinView hair_view = new SkinView(this);
		hair_view.setScaleBar(14);
		hair_view.setLenType(1);
		
		double avg = drawHairData(canvas, x, y, hair_view, img_name, data_name, true);

		y = sy;
		
		paint.setTextAlign(Align.LEFT);
		canvas.drawText(String.format("AVG : %.2f\u03bcm", avg), x, y, paint);
		x += img_w;
		
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(TCS_DB.formDate(mHairPoreResults[index].mDate), x, y, paint);
	}
	
	/**
	 * Count records use the same layout; the header shows the number of labels loaded instead of
	 * an average.
	 */
	public void drawHairCount(Canvas canvas, int sx, int sy, int index) {
		if(index < 0 || mHairCountResults[index] == null) {
			drawNoImage(canvas, sx, text_size + sy + 5);
			return;
		}
		
		int x = sx, y; 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);
		paint.setTextSize(text_size);
		String img_name, data_name;
		
		String img_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
		String data_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_data/";
		
		y = text_size + sy + 5;
		
		if(mHairCountResults[index].mId < 0) {
			img_name = String.format("%s%s.jpg", img_path, MeasureInfo.hair_name[3]);
		} else {
			img_name = String.format("%s%d_%s.jpg", img_path, mHairCountResults[index].mId, MeasureInfo.hair_name[3]);
		}
		
		if(mHairCountResults[index].mId < 0) {
			data_name = data_path + "c.dat";
		} else {
			data_name = data_path + String.format("c_%d.dat", mHairCountResults[index].mId);
		}
		
		SkinView hair_view = new SkinView(this);
		hair_view.setScaleBar(14);
		hair_view.setLenType(1);
		
		drawHairData(canvas, x, y, hair_view, img_name, data_name, false);

		// drawHairData has just loaded the file's records into hair_view, so its label data size
		// is the count; a missing image leaves the labels cleared.
		int count = hair_view.getLenDataSize();
		y = sy;
		
		paint.setTextAlign(Align.LEFT);
		canvas.drawText(String.format("Count : %d", count), x, y, paint);
		x += img_w;
		
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(TCS_DB.formDate(mHairCountResults[index].mDate), x, y, paint);
	}
	
	/**
	 * Draws a scalp type record: type name at top left, date at top right and the photo below; no
	 * data file is involved.
	 */
	public void drawScalpType(Canvas canvas, int sx, int sy, int index) {
		if(index < 0 || mScalpTypeResults[index] == null) {
			drawNoImage(canvas, sx, text_size + sy + 5);
			return;
		}
		
		int x = sx, y = sy; 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);
		paint.setTextSize(text_size);
		String img_name;
		Rect src, dst;
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
		String[] types = getResources().getStringArray(R.array.scalp_type);
		
		paint.setTextAlign(Align.LEFT);
		canvas.drawText(types[mScalpTypeResults[index].mScalpType], x, y, paint);
		y += text_size + 5;
		
		if(mScalpTypeResults[index].mId < 0) {
			img_name = String.format("%s%s.jpg", path, MeasureInfo.hair_name[0]);
		} else {
			img_name = String.format("%s%d_%s.jpg", path, mScalpTypeResults[index].mId, MeasureInfo.hair_name[0]);
		}
		
		Bitmap hair_img = BitmapFactory.decodeFile(img_name);
		if(hair_img != null) {
			src = new Rect(0, 0, hair_img.getWidth(), hair_img.getHeight());
			dst = new Rect(x, y, img_w + x, img_h + y);
			
			canvas.drawBitmap(hair_img, src, dst, null);
			hair_img.recycle();
		} else {
			drawNoImage(canvas, sx, text_size + sy + 5);
		}
		
		x += img_w;
		y = sy;
		
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(TCS_DB.formDate(mScalpTypeResults[index].mDate), x, y, paint);
	}
	
	/**
	 * Draws an area record: percentage at top left, date at top right, and the photo with a green
	 * circle of radius img_h/2 centred on it.
	 */
	public void drawHairArea(Canvas canvas, int sx, int sy, int index) {
		if(index < 0 || mHairAreaResults[index] == null) {
			drawNoImage(canvas, sx, text_size + sy + 5);
			return;
		}
		
		int x = sx, y = sy; 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);
		paint.setTextSize(text_size);
		String img_name;
		Rect src, dst;
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
		paint.setTextAlign(Align.LEFT);
		
		String area_text = String.format("Area : %.2f %%", 
				mHairAreaResults[index].mArea/181872.0*100);
		canvas.drawText(area_text, x, y, paint);
		y += text_size + 5;
		
		if(mHairAreaResults[index].mId < 0) {
			img_name = String.format("%s%s.jpg", path, MeasureInfo.hair_name[4]);
		} else {
			img_name = String.format("%s%d_%s.jpg", path, mHairAreaResults[index].mId, MeasureInfo.hair_name[4]);
		}
		
		Bitmap hair_img = BitmapFactory.decodeFile(img_name);
		if(hair_img != null) {
			src = new Rect(0, 0, hair_img.getWidth(), hair_img.getHeight());
			dst = new Rect(x, y, img_w + x, img_h + y);
			
			canvas.drawBitmap(hair_img, src, dst, null);
			
			paint.setColor(0xFF00FF00);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.f);
			
			canvas.drawCircle(img_w/2 + x, img_h/2 + y, img_h/2, paint);
			
			hair_img.recycle();
		} else {
			drawNoImage(canvas, sx, text_size + sy + 5);
		}
		
		x += img_w;
		y = sy;
		
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF000000);
		
		canvas.drawText(TCS_DB.formDate(mHairAreaResults[index].mDate), x, y, paint);
	}
	
	/**
	 * Report layout sizes in page pixels, shared by maekPreviewPage and all the report drawing
	 * helpers.
	 */
	int title_text_size = 25;
	int sub_title_text_size = 22;
	int text_size = 18;
	int img_w = 380, img_h = 285;
	/**
	 * Draws the report onto 1280x900 bitmaps and saves them as <file_name>_1.png, _2.png and so
	 * on, returning how many pages were saved. Each category with records gets a section with its
	 * two latest slots and a chart or graph on the right. A page is saved and cleared when the
	 * next section would not fit.
	 */
	public int maekPreviewPage(String file_name) {
		Resources res = getResources();
		Paint paint = new Paint();
		int w, h, x, y, index, item_h, img_index=0;
		boolean save_page = true;
		
		w = 1280;
		h = 900;
		
		// Height one section needs: 22+10+18+5+285 = 340, so a new page starts once y reaches
		// 900-340 = 560.
		item_h = sub_title_text_size+10+text_size+5+img_h;
		
		String strImgName;
		
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(0xFF000000);
		paint.setTextSize(title_text_size);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		canvas.drawText(res.getString(R.string.hair_scalp_print_title), 30, 43, paint);
		
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		paint.setTextAlign(Align.RIGHT);
		paint.setTextSize(text_size);
		String customer_info = CustomerInfo.SEL_CUSTOMER_INFO;
		// Customer info is right-aligned to x 1246 on the title line.
		canvas.drawText(customer_info, 1246, 43, paint);
		
		x = 30;
		y = 120;
		
		// Finds the last filled slot; -1 means the category has no records and its section is
		// skipped.
		for(index = mScalpTypeResults.length - 1; index >= 0; index--) {
			if(mScalpTypeResults[index] != null) break;
		}
		
		if(index >= 0) {
			paint.setTextSize(sub_title_text_size);
			paint.setTextAlign(Align.LEFT); 
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			String sub_title = getResources().getString(R.string.title_scalptype);
			canvas.drawText(sub_title, 30, y, paint);
			
			y += sub_title_text_size + 10;
			
			// Draws the last and the one before it; with a single record the second call gets -1
			// and draws the no-image box. x then moves to 30 + 2*400 = 830 for the chart, which
			// ends at 1250.
			drawScalpType(canvas, x, y, index); index--; x += img_w + 20;
			drawScalpType(canvas, x, y, index); x += img_w + 20;
			y += text_size + 5;
			drawScalpTypeChart(canvas, x, y); 
			
			// Each section moves y by 32 + 355 = 387; starting at 120, two sections reach 894 on
			// the header line and 940 after the second.
			y += img_h + 70;
			save_page = false;
		}
		
		for(index = mThicknessResults.length - 1; index >= 0; index--) {
			if(mThicknessResults[index] != null) break;
		}
		
		if(index >= 0) {
			paint.setTextSize(sub_title_text_size);
			paint.setTextAlign(Align.LEFT); 
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			String sub_title = getResources().getString(R.string.title_hairthickness);
			canvas.drawText(sub_title, 30, y, paint);
			
			x = 30;
			y += sub_title_text_size + 10;
			
			drawHairThickness(canvas, x, y, index); index--; x += img_w + 20;
			drawHairThickness(canvas, x, y, index); x += img_w + 20;
			y += text_size + 5;
			drawHairThicknessGraph(canvas, x, y, "\u03bcm"); 
			
			y += img_h + 70;
			save_page = false;
		}
		
		// Example with all five categories: scalp type and thickness reach 940, so page 1 is
		// saved; pore and count reach 940 again, so page 2 is saved; area goes on page 3, saved at
		// the end, and 3 is returned.
		if(y >= h - item_h) {
			strImgName = String.format("%s_%d.png", file_name, ++img_index);
			DocumentPDF.saveBitmap(bmp, strImgName, w, h);
			save_page = true;
			
			paint.setColor(0xFFFFFFFF);
			// Only the area from y 100 down is cleared, so the title and customer info stay on
			// every page.
			canvas.drawRect(0, 100, w, h, paint);
			y = 120;
			paint.setColor(0xFF000000);
		}
		
		for(index = mHairPoreResults.length - 1; index >= 0; index--) {
			if(mHairPoreResults[index] != null) break;
		}
		
		if(index >= 0) {
			paint.setTextSize(sub_title_text_size);
			paint.setTextAlign(Align.LEFT); 
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			String sub_title = getResources().getString(R.string.title_hairpore);
			canvas.drawText(sub_title, 30, y, paint);
			
			x = 30;
			y += sub_title_text_size + 10;
			
			drawHairPore(canvas, x, y, index); index--; x += img_w + 20;
			drawHairPore(canvas, x, y, index); x += img_w + 20;
			y += text_size + 5;
			drawHairPoreGraph(canvas, x, y, "\u03bcm"); 
			
			y += img_h + 70;
			save_page = false;
		}
		
		if(y >= h - item_h) {
			strImgName = String.format("%s_%d.png", file_name, ++img_index);
			DocumentPDF.saveBitmap(bmp, strImgName, w, h);
			save_page = true;
			
			paint.setColor(0xFFFFFFFF);
			canvas.drawRect(0, 100, w, h, paint);
			y = 120;
			paint.setColor(0xFF000000);
		}
		
		for(index = mHairCountResults.length - 1; index >= 0; index--) {
			if(mHairCountResults[index] != null) break;
		}
		
		if(index >= 0) {
			paint.setTextSize(sub_title_text_size);
			paint.setTextAlign(Align.LEFT); 
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			String sub_title = getResources().getString(R.string.title_haircount);
			canvas.drawText(sub_title, 30, y, paint);
			
			x = 30;
			y += sub_title_text_size + 10;
			
			drawHairCount(canvas, x, y, index); index--; x += img_w + 20;
			drawHairCount(canvas, x, y, index); x += img_w + 20;
			y += text_size + 5;
			drawHairCountGraph(canvas, x, y, "count"); 
			
			y += img_h + 70;
			save_page = false;
		}
		
		if(y >= h - item_h) {
			strImgName = String.format("%s_%d.png", file_name, ++img_index);
			DocumentPDF.saveBitmap(bmp, strImgName, w, h);
			save_page = true;
			
			paint.setColor(0xFFFFFFFF);
			canvas.drawRect(0, 100, w, h, paint);
			y = 120;
			paint.setColor(0xFF000000);
		}
		
		for(index = mHairAreaResults.length - 1; index >= 0; index--) {
			if(mHairAreaResults[index] != null) break;
		}
		
		if(index >= 0) {
			paint.setTextSize(sub_title_text_size);
			paint.setTextAlign(Align.LEFT); 
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			String sub_title = getResources().getString(R.string.title_hairarea);
			canvas.drawText(sub_title, 30, y, paint);
			
			x = 30;
			y += sub_title_text_size + 10;
			
			drawHairArea(canvas, x, y, index); index--; x += img_w + 20;
			drawHairArea(canvas, x, y, index); x += img_w + 20;
			y += text_size + 5;
			drawHairAreaGraph(canvas, x, y, "%"); 
			
			save_page = false;
		}
		
		// save_page is false only when a section was drawn since the last save, so a trailing
		// blank page is not written.
		if(!save_page) {
			strImgName = String.format("%s_%d.png", file_name, ++img_index);
			DocumentPDF.saveBitmap(bmp, strImgName, w, h);
		}
		
		bmp.recycle();
		
		return img_index;
	}
	
	/**
	 * Redraws a saved image into a mutable bitmap, blanks rect with 3 pixels of margin, and, if
	 * memo is not empty, draws a bordered box with the heading "Memo." and the memo text wrapped
	 * inside. The result is written back to the same file.
	 */
	private void applyMemo(String image_name, String memo, Rect rect) {
		int width, height, x, y;
		
		Bitmap org_bmp = BitmapFactory.decodeFile(image_name);
		
		width = org_bmp.getWidth();
		height = org_bmp.getHeight();
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(org_bmp, 0, 0, null);

		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		
		canvas.drawRect(rect.left - 3, rect.top - 3, rect.right + 3, rect.bottom + 3, paint);
		
		if(memo.length() > 0) {
			x = 30;
			y = rect.top;
			
			paint.setColor(0xFF000000);
			paint.setStyle(Paint.Style.STROKE);
			
			canvas.drawRect(rect, paint);
			
			paint.setStyle(Paint.Style.FILL);
			
			// The heading sits 20 pixels right of x 30 and a sub-title height plus 20 below the
			// box top; the text starts 10 pixels lower.
			x += 20; y += sub_title_text_size + 20;
			
			paint.setTextSize(sub_title_text_size);
			paint.setTextAlign(Align.LEFT); 
			canvas.drawText("Memo.", x, y, paint);
			
			y += 10;
			
			org_bmp.recycle();
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF000000);
			paint.setTextSize(text_size);
			paint.setAntiAlias(true);
			paint.setTextAlign(Align.LEFT);
			
			Rect temp_rc = new Rect(x, y, rect.right - 20, rect.bottom - 20);
    		int len = memo.length(), start = 0, line = 1, i;
    		Rect bounds = new Rect();
    		char c;
    		
    		// wrap the memo at line breaks and at the width of the memo box
    		for(i = 0; i < len && text_size*line <= temp_rc.height(); i++) {
    			// Measures the text from start to i; once it is wider than the box, the text up to
    			// i-1 is drawn and the next line starts at i-1. Lines stop when text_size*line
    			// passes the box height, for example 10 lines in a 180-pixel box.
    			paint.getTextBounds(memo, start, i, bounds);
    			c = memo.charAt(i);

    			if(c == '\n') {
    				canvas.drawText(memo,  start, i, temp_rc.left, temp_rc.top + text_size*line, paint);
    				
    				i++;
    				start = i;
    				line++;
    			} else if(bounds.width() > temp_rc.width()) {
    				canvas.drawText(memo,  start, i - 1, temp_rc.left, temp_rc.top + text_size*line, paint);
    				start = i - 1;
    				line++;
    			}
    		}
		}
		
		// The file is overwritten in place with the memo version.
		DocumentPDF.saveBitmap(bmp, image_name, 0, 0);
		bmp.recycle();
	}
	
	/**
	 * With a live link and bound service, the page change is sent to the other end as a set
	 * request and not applied here; otherwise pageChanged applies it here.
	 */
	private void changePage(byte type) {
		if(MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, type ,null, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			return;
		}
		
		pageChanged(type);
	}
	
	/**
	 * Applies a page change and returns true only for PAGE_MAIN, which either goes back to
	 * Main_Activity or, in history mode, finishes this screen. The handler acknowledges a request
	 * only when this returns true.
	 */
	private boolean pageChanged(byte type) {
		boolean ret = false;
		
		switch(type) {
		case packetCommand.PAGE_MAIN:
			if(mViewDataMode == false) {
				Intent intent = new Intent(this, Main_Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else {
				finish();
			}
			
			ret = true;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Asks for confirmation, then records the link state, closes any service connection, opens the
	 * Wi-Fi settings and starts drawing the preview pages in the background. The handler shows the
	 * preview dialog when the pages are ready.
	 */
	private void sendResultData() {
		Resources res = getResources();
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(res.getString(R.string.confirm));
		ad.setMessage(res.getString(R.string.reset_wifi));
		ad.setPositiveButton(res.getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.cancel();
                    	
                    	// Saved before the service is closed, so the preview dialog can later
                    	// decide whether to search for the access point again.
                    	prev_connect = MSSConnect.CONNECT;
                    	
            			if(mMSSService != null && MSSConnect.CONNECT == true) {
                    		mMSSService.close();
                    	}
                    	
                    	Intent intentConfirm = new Intent();
                    	intentConfirm.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intentConfirm);
						
						mMyProDlg.show();
						
						// Passes on the previous thread's page count so reused pages keep the
						// right count when drawing is skipped.
						int img_cnt = 0;
						if(preview_thread != null) img_cnt = preview_thread.image_cnt;
						
						preview_thread = new MakePreviewThread();
						preview_thread.setImageCnt(img_cnt);
						preview_thread.setWhat(SHOW_DOCUMENT_DIALOG);
						preview_thread.start();
                    }
				});
		ad.setNegativeButton(res.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            }
		});
		ad.show();
	}
	
	/**
	 * Service binding callbacks: on connect the service gets this activity's handler, so its
	 * network messages come through handleMessage; on disconnect the reference is dropped.
	 */
	class MSSServiceConnection implements ServiceConnection {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
    		
    		if(mMSSService != null) mMSSService.setHandler(handler);
    	}

    	public void onServiceDisconnected(ComponentName arg0) {
    		mMSSService = null;
    	}
    }
}
