/*
 * Shows the selected customer's latest skin measurements, up to four of them, as a radar chart or
 * as two stacked horizontal bar graphs. It also renders them into preview page images and a PDF
 * that can be printed or mailed. onCreate fills mResult from the database and loads the same
 * numbers into the on-screen charts. onClick switches views, toggles data sets and opens a
 * per-measurement detail screen; the send button opens Wi-Fi settings and starts
 * MakePreviewThread. Worker threads report back by posting codes to handler, which also handles
 * connection and page packets from the bound MSS_Service.
 */
package com.calvilix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SkinResult_Activity extends Activity implements OnClickListener {
	/**
	 * Measurement-name buttons of whichever view reset() set up last. The array index is the
	 * measurement column passed to getValue and sent as the DataView mode.
	 */
	Button [] mMeasureBtn;
	Button mSendBtn;
	/**
	 * One toggle per result slot. Its selected state decides which data sets the radar chart shows
	 * and which rows drawCategory lists, so index i always pairs with mResult[i].
	 */
	MyRadioButton [] mDataBtn;
	MyRadioButton mRadarBtn;
	MyRadioButton mBarBtn;
	RadarChartView mRadarChart;
	ImageButton mHomeBtn;
	/**
	 * Filled newest-first by onCreate from the cursor's last row backwards. Slots with no matching
	 * row stay null, and every loop over it skips or stops at null.
	 */
	SkinResultData[] mResult;
	/**
	 * Read from the intent extra. When true, the screen is history browsing: the title and home
	 * icon change, the back key works, and PAGE_MAIN finishes this activity instead of restarting
	 * the main one.
	 */
	boolean mViewDataMode;
	MSS_Service mMSSService;
	TCS_DB mTCSDB = new TCS_DB();
	NetworkReceiver mNetRcv = new NetworkReceiver();
	MSSSearchPrgsDlg mProDlg;
	Toast mToast;
	/**
	 * Lets onWindowFocusChanged lay out the radar labels on the first focus only, once the views
	 * have real sizes.
	 */
	boolean mFirst=true;
	boolean mCancelConnection=false;
	MSSServiceConnection mMSSConnection;
	MyProgressDialog mMyProDlg;
	int doc_what;
	/**
	 * These codes share the handler's switch with packetCommand codes, so their values must stay
	 * distinct from those constants.
	 */
	private final int SHOW_DOCUMENT_DIALOG = 200;
	private final int SEND_EMAIL = 201;
	private final int PRINT = 202;
	private final int SEND_MAIL_FAIL = 203;
	private final int SEND_MAIL_SUCCESS = 204;

	/**
	 * Copy of MSSConnect.CONNECT taken when the user confirms sending. Closing the preview dialog
	 * uses it to decide whether to search for the access point again.
	 */
	boolean prev_connect;
	
	/**
	 * Maps a 0..99 reading onto another scale using the age thresholds for this measurement: index
	 * 1 is the lower value c and index 0 the upper value b. Readings up to b become 99-b+value and
	 * readings above b become 99-value. For example, with c=30 and b=60, 20 gives 59, 60 gives 99
	 * and 70 gives 29. Values outside 0..99 fall through and return 0.
	 */
	int convertBAC2CBA(int type, int value, int age)
	{
		int c_value = 0;
		int b_value = 0;
		int CBA = 0;

			c_value = Age_Value.age_value[type][age][1];
			b_value = Age_Value.age_value[type][age][0];
	
			if(value>=0 && value<c_value)
			{
				CBA = 99-b_value+value;
			}
			else if(value>=c_value && value<=b_value)
			{
				CBA = 99-b_value+value;
			}
			else if(value>b_value && value<=99)
			{
				CBA = 99-value;
			}

		return CBA;
	}

	/**
	 * Same thresholds as convertBAC2CBA but a different mapping. Below c the value is kept, from c
	 * to b it becomes 99-b+value, and above b it becomes c+(99-value). With c=30 and b=60: 20
	 * stays 20, 40 gives 79, and 80 gives 49. Values outside 0..99 return 0.
	 */
	int convertCAB2CBA(int type, int value, int age)
	{
		int c_value = 0;
		int b_value = 0;
		int CBA = 0;

			c_value = Age_Value.age_value[type][age][1];
			b_value = Age_Value.age_value[type][age][0];
	
			if(value>=0 && value<c_value)
			{
				CBA = value;
			}
			else if(value>=c_value && value<=b_value)
			{
				CBA = 99-b_value+value;
			}
			else if(value>b_value && value<=99)
			{
				CBA = c_value+(99-value);
			}

		return CBA;
	}
	
	/**
	 * Extra keys that onClick fills when it opens DataView_Activity for one measurement.
	 */
	public static final String RESULT_COUNT="ResultCount";
	public static final String RESULT_DATA="ResultData";
	public static final String RESULT_DATE="ResultDate";
	public static final String RESULT_ID="ResultID";
	public static final String RESULT_MOIST="ResultMoist";
	public static final String RESULT_SEBUM="ResultSebum";
	
	/**
	 * Removes the preview images and the PDF from the FF folder on external storage. File.delete
	 * only returns false for a file that does not exist, so this also runs cleanly on first use.
	 * onCreate calls it before any new preview is rendered.
	 */
	private void deleteResultFile() {
		String [] file_names = {
			"/print_temp/date.png",
			"/print_temp/graph.png",
			"/print_temp/radar_chart.png",
			"/print_temp/skin_type.png",
			"/print_temp/skin_result.pdf",
			"/print_temp/skin_preview_1.png",
			"/print_temp/skin_preview_2.png",
			"/FF_skin_result.pdf"
		};
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF";
		
		for (int i=0; i<file_names.length; i++) {
			File file = new File(path + file_names[i]);
			file.delete();
		}
		
		
	}
	
	/**
	 * Draws the legend for the preview page. Each non-null result whose toggle is selected gets a
	 * 20px swatch in its data colour with a black outline, and its date (the first 10 characters
	 * of formDate) 5px to the right. The rectangle moves down 25px only after an entry is drawn,
	 * so deselected results leave no gap.
	 */
	private void drawCategory(Canvas canvas, int sx, int sy) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		
		paint.setTextSize(15);
		paint.setTextAlign(Align.LEFT);
		
		// Same colour order as the chart and bar colours set in onCreate, so a swatch matches its
		// line or bar.
		int [] date_clr = {R.color.data1, R.color.data2, R.color.data3, R.color.data4};
		Resources res = getResources();
		Rect r = new Rect(sx, sy, sx+20, sy+20);

		for (int i=0; i<mResult.length; i++) {
			if (mResult[i] != null) {
				if (mDataBtn[i].isSelected()) {
					int color = res.getColor(date_clr[i]);

					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRect(r,  paint);
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(r, paint);
					
					paint.setStyle(Paint.Style.FILL);
					String strDate = TCS_DB.formDate(mResult[i].mMeasureDate).substring(0, 10);
					canvas.drawText(strDate, r.right + 5, r.bottom - 5, paint);
	
					r.offset(0, 25);
				}
			}
		}
	}
	
	/**
	 * Builds a bitmap the size of layoutRadarChart from the live views: the chart's background,
	 * its C and B bands, its data, and the text of the five label buttons at their layout
	 * positions. The result is then scaled into the w×h rectangle at (sx, sy). The views must
	 * already be measured, because Bitmap.createBitmap throws IllegalArgumentException for a zero
	 * width or height.
	 */
	private void drawRadarChart(Canvas canvas, int sx, int sy, int w, int h) {
		AbsoluteLayout layout = (AbsoluteLayout)findViewById(R.id.layoutRadarChart);
		Bitmap total_bmp = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Config.ARGB_8888);
		Canvas total_canvas = new Canvas(total_bmp);

		Bitmap radar_bmp = Bitmap.createBitmap(mRadarChart.getWidth(), mRadarChart.getHeight(), Config.ARGB_8888);
		Canvas radar_canvas = new Canvas(radar_bmp);
		mRadarChart.getBackground().draw(radar_canvas);
		// The C band is drawn first and the B band over it, then the data lines, so the lines sit
		// on top of both bands.
		mRadarChart.drawGrade(radar_canvas, mRadarChart.getCValue(), 0x31000000);
		mRadarChart.drawGrade(radar_canvas, mRadarChart.getBValue(), 0x16ffffff);
		mRadarChart.drawData(radar_canvas);
		// Syncs the chart's visible data sets with the toggle buttons. drawData above used
		// whatever state the chart already held.
		for (int i=0; i<mDataBtn.length; i++) {
			mRadarChart.showData(mDataBtn[i].isSelected(), i);
		}
		
		// The chart bitmap goes at the chart's own offset inside the layout, so the labels, placed
		// from their own layout params, line up around it.
		AbsoluteLayout.LayoutParams ap = (android.widget.AbsoluteLayout.LayoutParams)mRadarChart.getLayoutParams();
		total_canvas.drawBitmap(radar_bmp, ap.x, ap.y, null);
		radar_bmp.recycle();
		radar_bmp = null;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTextSize(20f);
		paint.setFilterBitmap(true);
		int btn_ids[] = {
				R.id.buttonTexture, 
				R.id.buttonPigmentation, 
				R.id.buttonSkinTone, 
				R.id.buttonPores, 
				R.id.buttonWrinkle
		};
		
		getResources();
		for (int i=0; i<btn_ids.length; i++) {
			Button btn = (Button)findViewById(btn_ids[i]);
			
			int text_w = btn.getWidth();
			int text_h = btn.getHeight();

			AbsoluteLayout.LayoutParams ap1 = (android.widget.AbsoluteLayout.LayoutParams)btn.getLayoutParams();
			float x = ap1.x + (text_w/2);
			String text = btn.getText().toString();
			// A label with a newline is split in two. The first line's baseline is at half the
			// button height and the second at the full height, both centred on the button.
			int pos = text.indexOf('\n');
			if (pos >= 0) {
				float y = ap1.y;
				total_canvas.drawText(text, 0, pos, x, y+text_h/2, paint);
				total_canvas.drawText(text, pos+1, text.length(), x, y+text_h, paint);
			} else {
				float y = ap1.y + (text_h/2);
				total_canvas.drawText(text, x, y, paint);
			}
		}

		// The whole composite is stretched into dst. makePreviewPage1 passes 608×460 for the
		// layout it uses.
		Rect src = new Rect(0, 0, total_bmp.getWidth(), total_bmp.getHeight());
		Rect dst = new Rect(sx, sy, sx+w, sy+h);
		canvas.drawBitmap(total_bmp, src, dst, paint);
		total_bmp.recycle();
	}
	
	/**
	 * Renders a fresh GraphView offscreen with every result in its own colour and the age ranges
	 * as bands, then writes the measurement names to the left and copies the result into dst.
	 * Resolution.scaledDensity is set to 1 for the duration and put back at the end.
	 */
	private void drawGraph(Canvas canvas, int sx, int sy, int w, int h) {
		float old_scaled_density = Resolution.scaledDensity;
		Resolution.scaledDensity = 1f;
		
		GraphView graph = new GraphView(this);
		graph.setGraph(GraphView.GraphType.Horizontal);
		graph.setLeftSpace(170);
		graph.setMaxY(100);
		graph.setFormat("%.0f");

		int clrs[] = new int[4];
		clrs[0] = getResources().getColor(R.color.data1);
		clrs[1] = getResources().getColor(R.color.data2);
		clrs[2] = getResources().getColor(R.color.data3);
		clrs[3] = getResources().getColor(R.color.data4);
		graph.setBarColor(clrs);
		graph.setBackColor(0);
		graph.showLine(false);
		graph.showValue(false);
		
		
		// Indexed [measurement][result slot]. Columns of null slots keep 0.
		double [][] data = new double[MeasureInfo.measure_count][4];
		for (int row=0; row<mResult.length; row++) {
			if (mResult[row] != null) {
				for (int col=0; col<MeasureInfo.measure_count; col++) {
					data[col][row] = mResult[row].getValue(col);
				}
			}
		}

		graph.setValues(data);

		// Per measurement, [0] is the lower age threshold (index 1) and [1] the upper one (index
		// 0).
		double [][] std_value = new double[MeasureInfo.measure_count][2];
		for (int i=0; i<MeasureInfo.measure_count; i++) {
			std_value[i][0] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][1];
			std_value[i][1] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][0];
		}

		graph.setStdRange(std_value);
		
		int top = graph.getTopSpace();
		int bottom = graph.getBottomSpace();

		Paint paint = new Paint();
		Bitmap graph_bmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas graph_canvas = new Canvas(graph_bmp);
		graph.drawGraph(graph_canvas, w, h, 15f);
		
		// Names are right-aligned 30px left of where the plot starts. With a left space of 170
		// they end at x=140.
		int x = graph.getLeftSpace()-30;
		// The plot height is split evenly between measurements. With h=540, five measurements and
		// top plus bottom of 40, each row would be 100px.
		int text_h = (h-top-bottom)/MeasureInfo.measure_count;
		int half_text_h = text_h/2;
		
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setColor(Color.BLACK);
		paint.setTextSize(15);
		float text_size = paint.getTextSize();
		



		String [] strMeasureNames = getResources().getStringArray(R.array.measurement2);
		for (int i=0; i<MeasureInfo.measure_count; i++) {
			String text = strMeasureNames[i];
			int pos = text.indexOf('\n');
			if (pos >= 0) {
				// Both branches put the first baseline one text size below the top of the row; a
				// two-line name puts its second line one text size lower.
				float y = top + (text_h * i) + text_size; 
				graph_canvas.drawText(text, 0, pos, x, y, paint);
				graph_canvas.drawText(text, pos+1, text.length(), x, y+text_size, paint);
			} else {
				float y = top + (text_h * i) + text_size;
				graph_canvas.drawText(text, x, y, paint);
			}
		}
		
		Rect src = new Rect(0, 0, w, h);
		Rect dst = new Rect(sx, sy, sx+w, sy+h);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(graph_bmp, src, dst, paint);
		graph_bmp.recycle();
		graph_bmp = null;

		Resolution.scaledDensity = old_scaled_density;
	}
	
	/**
	 * The printed skin-type background is drawn into a new ARGB bitmap because Canvas needs a
	 * mutable bitmap and a decoded resource is normally immutable. SkinType then plots one marker
	 * per non-null result at (moist, sebum), coloured red, orange, green and blue by slot, and the
	 * picture is scaled into dst.
	 */
	private void drawSkinType(Canvas canvas, int sx, int sy, int w, int h) {
		Bitmap skintype_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.skin_type_print);
		int ow = skintype_bmp.getWidth();
		int oh = skintype_bmp.getHeight();
		Bitmap type_bmp = Bitmap.createBitmap(skintype_bmp.getWidth(), skintype_bmp.getHeight(), Config.ARGB_8888);
		Canvas type_canvas = new Canvas(type_bmp);
		type_canvas.drawBitmap(skintype_bmp, 0, 0, null);
		skintype_bmp.recycle();
		skintype_bmp = null;
		
		SkinType skin_type = new SkinType(this);
		skin_type.init(4, new int [] {R.drawable.pt_red, R.drawable.pt_orange, R.drawable.pt_green, R.drawable.pt_blue});
		for (int i=0; i<mResult.length; i++) {
			if (mResult[i] != null) {
				skin_type.setValue(i, mResult[i].mMoist, mResult[i].mSebum);
			}
		}
		
		skin_type.drawSkinType(type_canvas, type_canvas.getWidth(), type_canvas.getHeight());
		Rect src = new Rect(0, 0, type_bmp.getWidth(), type_bmp.getHeight());
		Rect dst = new Rect(sx, sy, sx+w, sy+h);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(type_bmp, src, dst, paint);
		type_bmp.recycle();
		type_bmp = null;
	}
	
	/**
	 * Burns a memo into a saved page image. It loads the file, blanks rect in white, writes the
	 * memo wrapped inside it, and saves the result back to the same path. image_name must decode
	 * to a bitmap, because decodeFile returns null otherwise.
	 */
	private void applyMemo(String image_name, String memo, Rect rect) {
		Bitmap org_bmp = BitmapFactory.decodeFile(image_name);
		int width = org_bmp.getWidth();
		int height = org_bmp.getHeight();

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(org_bmp, 0, 0, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
		org_bmp.recycle();
		org_bmp = null;
		

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setTextSize(18);
		paint.setTextAlign(Paint.Align.LEFT);
		float text_size = paint.getTextSize();

		// Lines count from 1, and line n has its baseline at rect.top + n×text_size. With a text
		// size of 18 and the 133px-tall memo rectangle used by MakePDFThread, 7 lines fit (126 ≤
		// 133) and an eighth (144) stops the loop.
		int len = memo.length();
		int start = 0; 
		int line = 1;
		
		// Wrap the memo text into the rectangle, breaking on newlines or when a line gets too wide
		Rect bounds = new Rect();
		for (int i=0; i<len; i++) {
			if ((line*text_size) > rect.height()) break;
			
			// Measures the text from start up to, but not including, the current character, so the
			// width check sees the line as built so far.
			paint.getTextBounds(memo, start, i, bounds);
			char c = memo.charAt(i);
			// Newlines end a line even when it is short. An empty line only advances the line
			// counter.
			if (c == '\n') {
				if (start < i) {
					canvas.drawText(memo, start, i, rect.left, rect.top + (line*text_size), paint);
				}
				
				start = i+1;
				line++;
			} else if (bounds.width() > rect.width()) {
				canvas.drawText(memo, start, i-1, rect.left, rect.top + (line*text_size), paint);
				start = i-1;
				line++;
			}
		}

		// Draws the tail left after the loop, up to the next newline or the end, if its line still
		// fits in the rectangle. An empty memo draws nothing, but the rectangle is still blanked.
		if (len > start && (line*text_size) <= rect.height()) {
			int i = start;
			for (i=start; i<len; i++) {
				if (memo.charAt(i) == '\n') break;
			}

			canvas.drawText(memo, start, i, rect.left, rect.top + (line*text_size), paint);
		}

		// Overwrites the source image, so the PDF built afterwards from the same path contains the
		// memo.
		DocumentPDF.saveBitmap(bmp, image_name, 0, 0);
		bmp.recycle();
		bmp = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // window being created.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		super.onCreate(savedInstanceState);

		// With no measurement count configured, control goes back to the main activity using
		// CLEAR_TOP|SINGLE_TOP. This activity is not finished here and none of its views or
		// results are set up.
		if (MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
		} else {
			
		
			setContentView(R.layout.result);
			TextView customer = (TextView)findViewById(R.id.customer);
			customer.setText(CustomerInfo.SEL_CUSTOMER_INFO);
			
			// Opened here and again in onResume; onPause and onDestroy close it.
			mTCSDB.open(Main_Activity.mDBFilePath);
			
	
			// The first three measurements go to bar_graph and the rest to bar_graph2. These fixed
			// sizes, and the index 4 used below, require exactly five measurements.
			double [][] data = new double[3][4];
			double [][] data2 = new double[2][4];
			
			mRadarBtn = (MyRadioButton)findViewById(R.id.radioRadarChart);
			mBarBtn = (MyRadioButton)findViewById(R.id.radioBarGraph);
			mRadarChart = (RadarChartView)findViewById(R.id.radar_chart);
			mRadarChart.showData(true, 0);
	
	
			// By default the C value is the lower age threshold minus 1 and the B value is the
			// upper threshold.
			int [] c_value = new int[MeasureInfo.measure_count];
			int [] b_value = new int[MeasureInfo.measure_count];

			for(int i = 0; i < MeasureInfo.measure_count; i++)
			{
				c_value[i] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][1]-1;
				b_value[i] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][0];
			}
			
			// Measurements 2 and 4 use derived bands instead. With high=60 and low=30, measurement
			// 2 gets c=99-60-1=38 and b=99-60+30-1=68. Measurement 4 gets c=29 and b=68.
			int high = Age_Value.age_value[2][CustomerInfo.SEL_CUSTOMER_AGE][0];
			int low= Age_Value.age_value[2][CustomerInfo.SEL_CUSTOMER_AGE][1];
			c_value[2] = 99-high-1;
			b_value[2] = 99-high+low-1;

			high = Age_Value.age_value[4][CustomerInfo.SEL_CUSTOMER_AGE][0];
			low= Age_Value.age_value[4][CustomerInfo.SEL_CUSTOMER_AGE][1];
			c_value[4] = low-1;
			b_value[4] = 99-high+low-1;
	
			mRadarChart.setGrade(c_value, b_value);
	
			int radar_color[] = new int[4];
			radar_color[0] = getResources().getColor(R.color.data1);
			radar_color[1] = getResources().getColor(R.color.data2);
			radar_color[2] = getResources().getColor(R.color.data3);
			radar_color[3] = getResources().getColor(R.color.data4);
			mRadarChart.setLineColor(radar_color);
	
			mDataBtn = new MyRadioButton[4];
			mDataBtn[0] = (MyRadioButton)findViewById(R.id.buttonData1); 
			mDataBtn[1] = (MyRadioButton)findViewById(R.id.buttonData2);
			mDataBtn[2] = (MyRadioButton)findViewById(R.id.buttonData3);
			mDataBtn[3] = (MyRadioButton)findViewById(R.id.buttonData4);

			int [] txt_date = {R.id.txtData1, R.id.txtData2, R.id.txtData3, R.id.txtData4};
			int [] item_id = {R.id.item1, R.id.item2, R.id.item3, R.id.item4};
	
			GraphView graph = (GraphView)findViewById(R.id.bar_graph);
			graph.setGraph(GraphView.GraphType.Horizontal);
			graph.setLeftSpace(130);
			graph.setMaxY(100);
			graph.setFormat("%.0f");
			graph.setBarColor(radar_color);
			graph.setBackColor(0);
			graph.showLine(false);
			graph.showValue(false);
			graph.setTextColor(Color.WHITE);
			
			GraphView graph2 = (GraphView)findViewById(R.id.bar_graph2);
			graph2.setGraph(GraphView.GraphType.Horizontal);
			graph2.setLeftSpace(130);
			graph2.setMaxY(100);
			graph2.setFormat("%.0f");
			graph2.setBackColor(0);
			graph2.showLine(false);
			graph2.showValue(false);
			graph2.setBarColor(radar_color);
			graph2.setTextColor(Color.WHITE);
	
			// A negative id means no customer is selected, and mResult is then left null.
			if (CustomerInfo.SEL_CUSTOMER_ID >= 0) {
				mResult = new SkinResultData[4];
				Cursor cur = mTCSDB.searchSkinResultByCustId(CustomerInfo.SEL_CUSTOMER_ID); 
				// Reads backwards from the last row, so slot 0 holds the cursor's last row. At
				// most four slots are filled, and the loop stops early when moveToPrevious runs
				// out of rows.
				if (cur != null && cur.moveToLast()) {
					for (int row=0; row<4; row++) {
						mResult[row] = new SkinResultData(cur);
						// Only the first 10 characters of the formatted date are shown, on both
						// the toggle button and the table row.
						String strDate = TCS_DB.formDate(mResult[row].mMeasureDate).substring(0, 10).toString();
						mDataBtn[row].setText(strDate);
						mDataBtn[row].setVisibility(View.VISIBLE);
						mDataBtn[row].setOnClickListener(this);
			
						TextView txt = (TextView)findViewById(txt_date[row]);
						txt.setText(strDate);
						TableRow item = (TableRow)findViewById(item_id[row]);
						item.setVisibility(View.VISIBLE);
			
						int col=0;
						for (col=0; col<MeasureInfo.measure_count; col++) {
							int value = mResult[row].getValue(col);
							mRadarChart.setValue(row, col, value);
						}
			
						// col is reused. The first loop fills columns 0..2 into data, and the next
						// one continues from 3 into data2 at col-3.
						for (col=0; col<data.length; col++) {
							data[col][row] = mResult[row].getValue(col);
						}
	
						for (; col<MeasureInfo.measure_count; col++) {
							data2[col-data.length][row] = mResult[row].getValue(col);
						}
						
						if (!cur.moveToPrevious()) break;
					}
			
					cur.close();
				} else {
					if (cur != null) cur.close();
					setResult(1);
					finish();
				}
			}
	
	        double [][] std_value = new double [3][2];
	        for (int i=0; i<std_value.length; i++) {
						std_value[i][0] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][1];
						std_value[i][1] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][0];

	        }
			graph.setStdRange(std_value);
			
			double [][] std_value2 = new double [2][2];
	        // Bands for measurements 3 onward, which bar_graph2 shows.
	        for (int i=std_value.length; i<MeasureInfo.measure_count; i++) {
						std_value2[i-std_value.length][0] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][1];
						std_value2[i-std_value.length][1] = Age_Value.age_value[i][CustomerInfo.SEL_CUSTOMER_AGE][0];

	        }
	        graph2.setStdRange(std_value2);
			
	
			graph.setValues(data);
			graph2.setValues(data2);
	
			TextView title = (TextView)findViewById(R.id.title);
	
			mViewDataMode = getIntent().getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false);
			
			mHomeBtn = (ImageButton)findViewById(R.id.buttonHome);
			mHomeBtn.setOnClickListener(this);
			if (mViewDataMode) {
				title.setText(this.getResources().getString(R.string.data_history));
				mHomeBtn.setImageResource(R.drawable.exit_selector);
			} else {
				title.setText(this.getResources().getString(R.string.result));
			}
	
			// The service connection exists only when MSSConnect.CONNECT is set. onResume and
			// onPause bind and unbind only when it is non-null.
			if (MSSConnect.CONNECT) {
				mMSSConnection = new MSSServiceConnection();
			}
	
			// The newest data set starts selected. reset then shows the radar view and wires its
			// buttons and btnSend.
			mDataBtn[0].setSelected(true);
			mRadarBtn = (MyRadioButton)findViewById(R.id.radioRadarChart);
			mRadarBtn.setSelected(true);
			deleteResultFile();
			reset(mRadarBtn);
	
			mToast = Toast.makeText(this, this.getResources().getString(R.string.connect_msg), Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
	
			mConnectFailAd = new ConnectFailAd(this);
	
	        // Not cancelable; MakePreviewThread dismisses it after both preview pages are written.
	        mMyProDlg = MyProgressDialog.createPrgsDlg(this, false);
	        mMyProDlg.setCancelable(false);
		}
	}

	/**
	 * Writes a 225×130 white legend image with a 25px colour swatch and the full date for each
	 * non-null result, one row every 35px. Four rows end exactly at the bottom: the last swatch
	 * spans 105..130. Returns whatever saveBitmap reports.
	 */
	private boolean saveDate(String fn) {
		int tw = 225;
		int th = 130;
		Bitmap bmp = Bitmap.createBitmap(tw, th, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		canvas.drawRect(0, 0, tw, th, paint);
				
		paint.setTextSize(20);
		paint.setTextAlign(Align.LEFT);
		
		int [] date_clr = {R.color.data1, R.color.data2, R.color.data3, R.color.data4};
		Resources res = getResources();
		Rect r = new Rect(0, 0, 25, 25);

		for (int i=0; i<mResult.length; i++) {
			if (mResult[i] != null) {
				int color = res.getColor(date_clr[i]);

				paint.setColor(color);
				canvas.drawRect(r,  paint);
				paint.setColor(Color.BLACK);
				String strDate = TCS_DB.formDate(mResult[i].mMeasureDate);
				canvas.drawText(strDate, r.right + 5, r.bottom - 5, paint);

				r.offset(0, 35);
			}
		}
		
		boolean retV = DocumentPDF.saveBitmap(bmp, fn, 159, 92); 
		bmp.recycle();
		bmp = null;
		
		return retV;
	}
	
	/**
	 * Like drawRadarChart, but all four data sets are turned on while the data is drawn and the
	 * toggles' state is restored afterwards. The bands use darker black alphas. The finished image
	 * is saved at its layout size with the label text around it.
	 */
	private boolean saveRadarChart(String fn) {
		AbsoluteLayout layout = (AbsoluteLayout) findViewById(R.id.layoutRadarChart);
		int w = layout.getWidth();
		int h = layout.getHeight();
		Bitmap bmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		Bitmap radar_bmp = Bitmap.createBitmap(mRadarChart.getWidth(), mRadarChart.getHeight(), Config.ARGB_8888);
		Canvas radar_canvas = new Canvas(radar_bmp);
		mRadarChart.getBackground().draw(radar_canvas);
		int i = 0;
		for (; i < mDataBtn.length; i++) {
			mRadarChart.showData(true, i);
		}

		mRadarChart.drawGrade(radar_canvas, mRadarChart.getCValue(), 0x3c000000);
		mRadarChart.drawGrade(radar_canvas, mRadarChart.getBValue(), 0x32000000);
		mRadarChart.drawData(radar_canvas);

		for (i = 0; i < mDataBtn.length; i++) {
			mRadarChart.showData(mDataBtn[i].isSelected(), i);
		}

		AbsoluteLayout.LayoutParams ap = (android.widget.AbsoluteLayout.LayoutParams) mRadarChart.getLayoutParams();
		canvas.drawBitmap(radar_bmp, ap.x, ap.y, null);

		radar_bmp.recycle();
		radar_bmp = null;

		// All labels are centred using the size of the texture button, not each button's own size.
		int text_w = ((Button)findViewById(R.id.buttonTexture)).getWidth();
		int text_h = ((Button)findViewById(R.id.buttonTexture)).getHeight();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTextSize(20f);
		int btn_ids[] = { R.id.buttonTexture, R.id.buttonPigmentation, R.id.buttonSkinTone, R.id.buttonPores,
				R.id.buttonWrinkle };
		// Only five label ids exist, so this loop needs measure_count to be at most five.
		for (i = 0; i < MeasureInfo.measure_count; i++) {
			Button btn = (Button) findViewById(btn_ids[i]);
			android.widget.AbsoluteLayout.LayoutParams ap1 = (android.widget.AbsoluteLayout.LayoutParams) btn
					.getLayoutParams();
			float x = ap1.x + (text_w / 2);

			String text = btn.getText().toString();
			int pos = text.indexOf('\n');
			if (pos >= 0) {
				float y = ap1.y;
				canvas.drawText(text, 0, pos, x, y + text_h / 2, paint);
				canvas.drawText(text, pos + 1, text.length(), x, y + text_h, paint);
			} else {
				float y = ap1.y + (text_h / 2);
				canvas.drawText(text, x, y, paint);
			}
		}

		boolean retV = DocumentPDF.saveBitmap(bmp, fn, 546, 388);
		bmp.recycle();
		bmp = null;

		return retV;
	}

	/**
	 * Stacks both bar graphs into one 588-wide image: 1166 tall for seven measurements, 789
	 * otherwise. Each graph is drawn at height h, which is half the plot area plus both margins.
	 * The first is copied without its bottom margin. The second is copied without its top margin
	 * and stretched into the rest of the image, starting one pixel above where the first ended.
	 * Names are then centred in the left space.
	 */
	private boolean saveGraph(String fn) {
		
		GraphView graph = (GraphView)findViewById(R.id.bar_graph);
		GraphView graph2 = (GraphView)findViewById(R.id.bar_graph2);
		
		int tw = 588, th;
		if (MeasureInfo.measure_count == 7)
			th = 1166;
		else
			th =789;
		Bitmap bmp = Bitmap.createBitmap(tw, th, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		
		
		int top = graph.getTopSpace();
		int bottom = graph.getBottomSpace();
		
		Paint paint = new Paint();
		
		
		// Each graph covers half of the measurements; the two are stacked into one image
		int h = (th-top-bottom)/2+top+bottom;
		Bitmap graph_bmp = Bitmap.createBitmap(tw, h, Config.ARGB_8888);
		Canvas graph_canvas = new Canvas(graph_bmp);




		graph.drawGraph(graph_canvas, tw, h, 15f);
		Rect src = new Rect(0, 0, tw, h-bottom);
		Rect dst = new Rect(0, 0, tw, h-bottom);
		canvas.drawBitmap(graph_bmp, src, dst, null);
		graph_bmp.recycle();
		graph_bmp = null;

		graph_bmp = Bitmap.createBitmap(tw, h, Config.ARGB_8888);
		Canvas graph_canvas1 = new Canvas(graph_bmp);
		graph2.drawGraph(graph_canvas1, tw, h, 15f);
		Rect src1 = new Rect(0, top, tw, h);
		Rect dst1 = new Rect(0, h-bottom-1, tw, th);
		canvas.drawBitmap(graph_bmp, src1, dst1, null);
		graph_bmp.recycle();
		graph_bmp = null;

		int x = graph.getLeftSpace()/2;
		// Row height comes from the full combined plot, so the names line up across both halves.
		int text_h = (th-top-bottom)/MeasureInfo.measure_count;
		int half_text_h = text_h/2;
		
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTextSize(20);
		float text_size = paint.getTextSize();
		// Five ids, so measure_count above five would index past the end.
		int GraphItemNameID[] = { R.id.buttonTexture2, R.id.buttonPigmentation2, R.id.buttonSkinTone2, R.id.buttonPores2,
														R.id.buttonWrinkle2 };
		for (int i=0; i<MeasureInfo.measure_count; i++) {
			Button btn = (Button)findViewById(GraphItemNameID[i]);
			String text = btn.getText().toString();
			int pos = text.indexOf('\n');
			if (pos >= 0) {
				float y = top + (text_h * i) + half_text_h; 
				canvas.drawText(text, 0, pos, x, y, paint);
				canvas.drawText(text, pos+1, text.length(), x, y+text_size, paint);
			} else {
				float y = top + (text_h*i) + half_text_h + (text_size/2); 
				canvas.drawText(text, x, y, paint);
			}
		}
		// Passes 68% of the height: 789 gives 536 and 1166 gives 792, each truncated by the int
		// cast.
		boolean retV = DocumentPDF.saveBitmap(bmp, fn, 402, (int)(0.68*th));
		bmp.recycle();
		bmp = null;
		
		return retV;
	}
	
	/**
	 * Same picture as drawSkinType, but saved at the background image's own size instead of being
	 * scaled onto a page; 490×274 is handed to saveBitmap.
	 */
	private boolean saveSkinType(String fn) {
		int img_w = 490;
		int img_h = 274;
		Bitmap skintype_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.skin_type_print);
		int w = skintype_bmp.getWidth();
		int h = skintype_bmp.getHeight();
		
		Bitmap bmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(skintype_bmp, 0, 0, null);
		skintype_bmp.recycle();
		skintype_bmp = null;
		
		SkinType skin_type = new SkinType(this);
		skin_type.init(4, new int [] {R.drawable.pt_red, R.drawable.pt_orange, R.drawable.pt_green, R.drawable.pt_blue});
		for (int i=0; i<mResult.length; i++) {
			if (mResult[i] != null) {
				skin_type.setValue(i, mResult[i].mMoist, mResult[i].mSebum);
			}
		}
		
		skin_type.drawSkinType(canvas, canvas.getWidth(), canvas.getHeight());
		boolean retV = DocumentPDF.saveBitmap(bmp, fn, img_w, img_h);
		bmp.recycle();
		bmp = null;
		
		return retV;
	}
	
	/**
	 * Hold the most recently started worker threads; nothing joins or cancels them.
	 */
	MakePDFThread pdf_thread;
	MakePreviewThread preview_thread;
	/**
	 * Renders both preview pages into print_temp, dismisses the progress dialog, and then posts
	 * what to the handler when it is positive. what starts at -1, so setWhat must be called before
	 * start or no message is sent.
	 */
	class MakePreviewThread extends Thread {
		int what=-1;
		
		public MakePreviewThread() {
			
		}
		
		public void setWhat(int what) {
			this.what = what;
		}
		
		@Override
		public void run() {
			
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF";
			
			String temp_path = path + "/print_temp";
			
			// false makes makePreviewPage1 use the layout with only the radar chart and the wide
			// memo box.
			boolean moist = false;
			
			makePreviewPage1(temp_path + "/skin_preview_1.png", moist);
			makePreviewPage2(temp_path + "/skin_preview_2.png");
			mMyProDlg.cancel();

			if (what > 0) handler.sendEmptyMessage(what);
		}
		
	}
	
	/**
	 * Builds the PDF from the two preview pages. Each page with a non-null memo from the preview
	 * dialog first gets that memo drawn in by applyMemo. A page whose memo is null keeps a null
	 * entry in image_name. After the file is written and scanned, what is posted to the handler
	 * when it is positive.
	 */
	class MakePDFThread extends Thread {
		int what=-1;
		
		public MakePDFThread() {
			
		}
		
		public void setWhat(int what) {
			this.what = what;
		}
		
		@Override
		public void run() {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF";
			
			String [] memos = preview_dlg.getPrintData();
			
			String [] image_name = { null, null };
			// Text area 863×133px starting at (200, 680). It sits inside the grey 185..1094 ×
			// 635..827 memo frame that both preview pages draw, and below the memo heading whose
			// baseline is at y=665.
			Rect memo_rc = new Rect(200, 680, 1063, 813);
			if (memos[0] != null) {
				image_name[0] = path + "/print_temp/skin_preview_1.png";
				applyMemo(image_name[0], memos[0], memo_rc);
			}
			
			memo_rc = new Rect(200, 680, 1063, 813);
			if (memos[1] != null) {
				image_name[1] = path + "/print_temp/skin_preview_2.png";
				applyMemo(image_name[1], memos[1], memo_rc);
			}
			
			
			
			DocumentPDF pdf = new DocumentPDF();
			pdf.createPdf(path + "/FF_skin_result.pdf", image_name);
			Measure_Activity.scanFile(path + "/FF_skin_result.pdf", getApplicationContext());

			if (what > 0) handler.sendEmptyMessage(what);
		}
		
		
		
	} 
	/**
	 * Draws a black outline of the image's size where a measurement picture is missing.
	 */
	private void drawNoImage(Canvas canvas, int sx, int sy, int w, int h) {
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(sx, sy, sx+w, sy+h, paint);
		paint.setStyle(Paint.Style.FILL);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setTextSize(18);
		
	}

	/**
	 * Renders the second 1280×900 page: the title, customer info and date right-aligned at x=1246,
	 * the memo frame, and a grid of measurement photos for mResult[0] only. mResult[0] must be
	 * non-null.
	 */
	public void makePreviewPage2(String file_name) {
		Resources res = getResources();
		int title_text_size = 25;
		int sub_title_text_size = 22;
		int text_size = 18;
		int tw = 1280;
		int th = 900;
		
		Paint paint = new Paint();
		Bitmap bmp = Bitmap.createBitmap(tw, th, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, tw, th, paint);

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, tw, th, paint);
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(title_text_size);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		canvas.drawText(res.getString(R.string.skin_print_title), 30, 43, paint);

		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(text_size);
		
		String customer_info = String.format("%s    %s%s", CustomerInfo.SEL_CUSTOMER_INFO,
				res.getString(R.string.measure_date),
				TCS_DB.formDate(mResult[0].mMeasureDate).substring(0, 10));
		canvas.drawText(customer_info, 1246, 43, paint);
		

		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(sub_title_text_size);

		canvas.drawText(res.getString(R.string.memo), 185+15, 635+30, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(185, 635, 1094, 827, paint);
		
		paint.setTextSize(sub_title_text_size);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		
		String skin_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/skin_image/";
		String [] measure_names = res.getStringArray(R.array.measurement);
		paint.setFilterBitmap(true);
		// Measurement images laid out in a 3x3 grid with name, value and grade letter above each
		for (int i=0; i<3; i++) {
			for (int j=0; j<3; j++) {
				// Cells are filled row by row. With five measurements, row 0 gets three cells and
				// row 1 two; at i=2 the index is 6 and the row breaks at once.
				int index = i*3+j;
				if (index >= MeasureInfo.measure_count) break;
				
				String s = measure_names[index];
				
				int value = mResult[0].getValue(index);
				String text;
				String skin_file = null;
				// Cells are 327px apart horizontally and 240px vertically, and each image is
				// 255×192. For example, cell (1,1) starts at (512, 395), and its label is centred
				// at x+127, 10px above the image.
				int x = 185+j*327;
				int y = 155+i*240;
				paint.setStyle(Paint.Style.FILL);
				// A negative value means the measurement was not taken. It shows dashes and has no
				// file, so the cell gets an empty frame.
				if (value < 0) {
					text = String.format("%s    -  -", measure_names[index]);
				} else {
					text = String.format("%s    %d  %c", 
						measure_names[index], 
						value, 
						65+Measure_Activity.getGrade(value, index, CustomerInfo.SEL_CUSTOMER_AGE));
					// Photos are looked up as skin_image/<result id>_<measurement name>.jpg.
					skin_file = String.format("%s%d_%s.jpg", skin_path, mResult[0].mId, MeasureInfo.name[index]);
				}

				canvas.drawText(text, x + 127, y-10, paint);

				// A missing or unreadable file decodes to null and falls through to drawNoImage.
				Bitmap skin_bmp = BitmapFactory.decodeFile(skin_file);
				if (skin_bmp != null) {
					Rect src = new Rect(0, 0, skin_bmp.getWidth(), skin_bmp.getHeight());
					Rect dst = new Rect(x, y, x+255 , y+192);
					canvas.drawBitmap(skin_bmp, src, dst, paint);
					skin_bmp.recycle();
					skin_bmp = null;
				} else {
					drawNoImage(canvas, x, y, 255, 192);
				}
			}
		}
		
		DocumentPDF.saveBitmap(bmp, file_name, 0, 0);
		bmp.recycle();
		bmp = null;
	}
	
	/**
	 * Must run only after MakePDFThread has written the PDF; the SEND_EMAIL message from that
	 * thread brings the call here.
	 */
	private void sendEmail() {
		MailThread thr = new MailThread();
		thr.start();
	}
	
	/**
	 * Mails the PDF to mail_address and posts SEND_MAIL_SUCCESS or SEND_MAIL_FAIL. Any exception
	 * from the sender leaves the failure code in place.
	 */
	class MailThread extends Thread {

		@Override
		public void run() {
			String file_name = "FF_skin_result.pdf";
			String pdf_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/" + file_name;
			String title, body;

			title = getResources().getString(R.string.skin_print_title);
			body = title;

			String gmailID = "result@mail.example";
			String gmailPWD = "YOUR_MAIL_PASSWORD";

        	GMailSender sender = new GMailSender(gmailID, gmailPWD);
        	// Starts as failure so that the catch path still reports a result and closes the
        	// progress dialog.
        	int what = SEND_MAIL_FAIL;
    		try {

				if (sender.sendMail(title, body, "result@mail.example", "Skin Result", mail_address, pdf_file, file_name)) {
					what = SEND_MAIL_SUCCESS;
				} else {
					what = SEND_MAIL_FAIL;
				}
    		} catch (Exception e) {

    		}
    		
    		handler.sendEmptyMessage(what);
		}
	};
	
	private void print() {
		preview_dlg.cancelPrgsDlg();
		
		
		
		String pdf_file = "file://"+Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/FF_skin_result.pdf";
        Intent printIntent = new Intent(this, PrintDialogActivity.class);
        Uri docUri = Uri.parse(pdf_file);
        printIntent.setDataAndType(docUri, "application/pdf");
        printIntent.putExtra("title", getResources().getString(R.string.skin_print_title));
        startActivity(printIntent);
	}
	
	InputEmail_Dialog input_mail_dlg;
	/**
	 * Set when the email dialog confirms, and read later by MailThread on its own thread.
	 */
	String mail_address;
	private void showInputEmail() {
		input_mail_dlg = new InputEmail_Dialog
			(
				this,
				
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mail_address = input_mail_dlg.getEmail();
						// A null address counts as invalid: a toast is shown and the dialog stays
						// open.
						if (mail_address != null) {
							input_mail_dlg.dismiss();
							preview_dlg.showPrgsDlg();
							// The PDF is built first; its SEND_EMAIL message then starts the mail
							// thread from the handler.
							pdf_thread = new MakePDFThread();
							pdf_thread.setWhat(SEND_EMAIL);
							pdf_thread.start();
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_invalid_email), Toast.LENGTH_SHORT).show();
						}
					}
					
				},


				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						input_mail_dlg.dismiss();
					}
				}
			);
		
		input_mail_dlg.show();
	}
	
	Preview_Dialog preview_dlg;
	/**
	 * Opens the dialog with the two preview images. Its first button asks for an email address,
	 * its second builds the PDF and prints, and its third closes the preview. Closing first
	 * searches for the saved access point again if the service was connected when sending began.
	 */
	private void showPreviewDialog() {
		preview_dlg = new Preview_Dialog
			(
				this,

				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showInputEmail();
					}
					
				},
				
				new OnClickListener() {
					public void onClick(View v) {
						preview_dlg.showPrgsDlg();
						pdf_thread = new MakePDFThread();
						pdf_thread.setWhat(PRINT);
						pdf_thread.start();
						
					}

				}, 
				
				new OnClickListener() {
					public void onClick(View v) {
						
						if (prev_connect) {
							 mProDlg = new MSSSearchPrgsDlg(SkinResult_Activity.this);
					            mProDlg.setCancelMessage(handler);
					            mProDlg.show();
					            
					            SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, Context.MODE_PRIVATE);
					            // The access point name saved under "AP" in the main preferences;
					            // an empty default is passed on as is.
					            String mss_ap = pref.getString("AP", "");
					            mNetRcv.registerRcv(SkinResult_Activity.this, handler, mss_ap);
						}
						preview_dlg.dismiss();
					}

				}
				
			);
		
		String temp_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/print_temp";
		String [] img_path = {
			temp_path + "/skin_preview_1.png",
			temp_path + "/skin_preview_2.png"
		};
		
		preview_dlg.setImagePath(img_path);
		preview_dlg.setListViewId(R.layout.print_item);
		preview_dlg.show();
	}
	
	/**
	 * Renders the first 1280×900 page with the title, customer info and date, the legend, and the
	 * memo frame. sensor_print picks the layout. MakePreviewThread passes false, which gives a
	 * large radar chart and the same 185..1094 × 635..827 memo frame that MakePDFThread writes
	 * into. true adds the skin type chart and the bar graph with a smaller memo box. mResult[0]
	 * must be non-null.
	 */
	public void makePreviewPage1 (String file_name, boolean sensor_print) {
		int tw;
		int th;
		Resources res = getResources();
		int title_text_size = 25;
		int sub_title_text_size = 22;
		int text_size = 18;
		tw = 1280;
		th = 900;
		Paint paint = new Paint();
		Bitmap bmp = Bitmap.createBitmap(tw, th, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, tw, th, paint);
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(title_text_size);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		canvas.drawText(res.getString(R.string.skin_print_title), 30, 43, paint);
		
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(text_size);
		
		String customer_info = String.format("%s    %s%s", CustomerInfo.SEL_CUSTOMER_INFO,
				res.getString(R.string.measure_date),
				TCS_DB.formDate(mResult[0].mMeasureDate).substring(0, 10));
		canvas.drawText(customer_info, 1246, 43, paint);

		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(sub_title_text_size);
		
		Rect memo_rc;
		
		if (sensor_print) {
			drawRadarChart(canvas, 75, 122, 555, 420);
			drawSkinType(canvas, 75+ 8, 610-9, 490, 274);
			drawGraph(canvas, 752, 84, 402, 540);
			memo_rc = new Rect(685, 654, 1221, 875);
			canvas.drawText(res.getString(R.string.skin_type), 30, 573, paint);
		} else {
			drawRadarChart(canvas, 336, 130, 608, 460);
			memo_rc = new Rect(185, 635, 1094, 827);
		}
		
		// The legend is drawn in both layouts at the same place, to the left of the large radar
		// chart.
		drawCategory(canvas, 185, 130);
		canvas.drawText(res.getString(R.string.memo), memo_rc.left + 15, memo_rc.top + 30, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(memo_rc, paint);
		
		DocumentPDF.saveBitmap(bmp, file_name, 0, 0);
		bmp.recycle();
		bmp = null;
	}
	
	/**
	 * Dispatches on view identity. The fixed buttons are checked first, then the data toggles,
	 * then the measurement buttons of the current view.
	 */
	@Override
	public void onClick(View v) {

		final Resources res = getResources();
		
		if (mHomeBtn == v) {
			// History mode leaves at once; otherwise the user must confirm first.
			if (mViewDataMode) {
				changePage(packetCommand.PAGE_MAIN);
			} else {
				MyAlertDialog ad = new MyAlertDialog(this);
				ad.setTitle(res.getString(R.string.confirm));
				ad.setMessage(res.getString(R.string.home_msg));
				ad.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						changePage(packetCommand.PAGE_MAIN);
					}
				});
				
				ad.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				ad.show();
			}
		} else if (mRadarBtn == v) {
			reset(mRadarBtn);
		} else if (mBarBtn == v) {
			reset(mBarBtn);
		} else if (mSendBtn == v) {
			MyAlertDialog ad = new MyAlertDialog(this);
			ad.setTitle(res.getString(R.string.confirm));
			ad.setMessage(res.getString(R.string.reset_wifi));
			ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
					// Remembers whether the service was connected, closes it, opens Wi-Fi
					// settings, and starts rendering the previews. The preview thread's
					// SHOW_DOCUMENT_DIALOG message then opens the preview dialog.
					prev_connect = MSSConnect.CONNECT;
						if (MSSConnect.CONNECT && mMSSService != null) {
					
							mMSSService.close();
						}
					
					Intent intentConfirm = new Intent();
		            intentConfirm.setAction("android.settings.WIFI_SETTINGS");
		            startActivity(intentConfirm);
			
		            mMyProDlg.show();
		            preview_thread = new MakePreviewThread();
		            preview_thread.setWhat(SHOW_DOCUMENT_DIALOG);
		            preview_thread.start();
				}
			});
			
			ad.setNegativeButton(res.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			ad.show();
		} else {
			for (int i=0; i<mDataBtn.length; i++) {
				if (mDataBtn[i] == v) {
					mDataBtn[i].toggleSelect();
					mRadarChart.showData(mDataBtn[i].isSelected(), i);
					// The send button stays enabled only while at least one data set is selected.
					mSendBtn.setEnabled(false);
					for (int j=0; j<mDataBtn.length; j++) {
						if (mDataBtn[j].isSelected()) {
							mSendBtn.setEnabled(true);
							break;
						}
					}
					
					
					
					
					return;
				}
			}
			
			for (int mode=0; mode<mMeasureBtn.length; mode++) {
				if (mMeasureBtn[mode] == v) {
					// The button's index is the mode. Slots are copied until the first null, and
					// RESULT_COUNT is how many were copied. With two results it is 2, the values
					// are {v0, v1, -1, -1} and the last two dates are null.
					Intent intent = new Intent(this, DataView_Activity.class);
					intent.putExtra(Extra_Name.MODE, mode);
					int [] values = { -1, -1, -1, -1 };
					int [] ids = { -1, -1, -1, -1 };
					String [] dates = new String[4];
					
					int i =0;
					for (i=0; i<4; i++) {
						if (mResult[i] == null) break;
						values[i] = mResult[i].getValue(mode);
						ids[i] = mResult[i].mId;
						dates[i] = mResult[i].mMeasureDate;
					}
					intent.putExtra(RESULT_COUNT, i);
					intent.putExtra(RESULT_DATE, dates);
					intent.putExtra(RESULT_DATA, values);
					intent.putExtra(RESULT_ID, ids);
					startActivity(intent);
					return;
				}
			}
		}
	}

	/**
	 * Switches between the radar and bar views. Each view has its own send button and measurement
	 * buttons, so mSendBtn and mMeasureBtn are pointed at the visible ones and given listeners.
	 * btn must be one of the two radio buttons; otherwise measure_id stays null.
	 */
	public void reset(MyRadioButton btn) {
		int [] measure_id = null;
		// Looked up again so that the identity comparisons below and in onClick use the current
		// view objects.
		mRadarBtn = (MyRadioButton)findViewById(R.id.radioRadarChart);
		mBarBtn = (MyRadioButton)findViewById(R.id.radioBarGraph);
		if (btn == mRadarBtn) {
			mRadarBtn.setSelected(true);
			mBarBtn.setSelected(false);
			measure_id = new int[] { R.id.buttonTexture, R.id.buttonPigmentation, R.id.buttonSkinTone, R.id.buttonPores,
					R.id.buttonWrinkle };
			mSendBtn = (Button)findViewById(R.id.btnSend);
			findViewById(R.id.layout_radar_chart).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_bar_graph).setVisibility(View.GONE);
		} else if (btn == mBarBtn) {
			mBarBtn.setSelected(true);
			mRadarBtn.setSelected(false);
			measure_id = new int[] { R.id.buttonTexture2, R.id.buttonPigmentation2, R.id.buttonSkinTone2,
					R.id.buttonPores2, R.id.buttonWrinkle2 };
			mSendBtn = (Button)findViewById(R.id.btnSend2);
			findViewById(R.id.layout_bar_graph).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_radar_chart).setVisibility(View.GONE);
		}
		mRadarBtn.setOnClickListener(this);
		mBarBtn.setOnClickListener(this);

		mMeasureBtn = new Button[MeasureInfo.measure_count];
		for (int i=0; i<mMeasureBtn.length; i++) {
			mMeasureBtn[i] = (Button)findViewById(measure_id[i]);
			mMeasureBtn[i].setOnClickListener(this);
		}
		mSendBtn.setOnClickListener(this);
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message, whatever its code, first unregisters the network receiver.
			mNetRcv.unregisterRcv(SkinResult_Activity.this);
			Resources res;
			
			switch(msg.what) {
            case packetCommand.CATEGORY_PAGE:
            	byte [] packet = (byte []) msg.obj;
            	if (packet != null) {
                    int status = packetProc.parsingStatus(packet);
                    byte type = packetProc.parsingType(packet);
                    // The ack is sent only for a page this screen acted on, and only for get or
                    // set requests.
                    if (mMSSService != null && pageChanged(type) && 
                    		(status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ)) 
                    {
                        mMSSService.sendAckPacket(packet);
                    }
            	}
            	break;

            case MSSSearchPrgsDlg.CONNECT_CANCEL:
            	// Drops the pending timeout so it cannot show the failure dialog later, then
            	// closes the connection and detaches the handler.
            	handler.removeMessages(packetCommand.TIME_OUT);
            	if (mMSSService != null) {
                    Log.d("CONNECTION", "CANCEL");
                	mMSSService.close();
                	mMSSService.setHandler(null);
                }

            	break;

            case packetCommand.CONNECT:
            	Log.d("network", "CONNECT");
            	mToast.show();
            	handler.removeMessages(packetCommand.TIME_OUT);
            	
            	// IllegalArgumentException from dismiss is ignored, as it is in the failure case.
            	if (mProDlg != null && mProDlg.isShowing()) {
            		try {
            			mProDlg.dismiss();
            		} catch (IllegalArgumentException e) {
            		}
            	}
            	
            	// Waits 200ms on this thread before asking for the customer page.
            	try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	// Locally only PAGE_MAIN is handled, so without a live service this request has no
            	// effect.
            	changePage(packetCommand.PAGE_CUSTOMER);
            	break;

			case packetCommand.TRY_CONNECT:
				if (mMSSService != null) {
					mMSSService.connect();
				} else {
					// With no service to connect through, the attempt is turned straight into a
					// DISCONNECT.
					handler.removeMessages(packetCommand.TIME_OUT);
					handler.sendEmptyMessage(packetCommand.DISCONNECT);
				}
				break;
				
            case packetCommand.DISCONNECT:
            case packetCommand.TIME_OUT:
            	Log.d("network", "DISCONNECT");
            	handler.removeMessages(packetCommand.TIME_OUT);
                mConnectFailAd.setTitle(getResources().getString(R.string.confirm));
                mConnectFailAd.setMessage(getResources().getString(R.string.connect_fail_msg));
                mConnectFailAd.show();

                if (mProDlg != null && mProDlg.isShowing()) {
            		try {
            			mProDlg.dismiss();
            		} catch (IllegalArgumentException e) {
            		}
            	}
            	break;

            case packetCommand.SOCKET_ERROR:
            	String disconnect_msg = "Disconnect";
            	if (disconnect_msg != null) {
                    MyAlertDialog ad = new MyAlertDialog(SkinResult_Activity.this);
                    res = getResources();
                    ad.setTitle(res.getString(R.string.confirm));
                    ad.setMessage(disconnect_msg);
					ad.setPositiveButton(res.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					ad.show();
            	}
             
            	break;

            case SEND_EMAIL:
            	sendEmail();
            	break;

            case PRINT:
            	print();
            	break;
            	
            case SHOW_DOCUMENT_DIALOG:
            	showPreviewDialog();
            	break;
            	
            case SEND_MAIL_FAIL:
            	preview_dlg.cancelPrgsDlg();
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_send_mail_fail), Toast.LENGTH_SHORT).show();
            	break;
            	
            case SEND_MAIL_SUCCESS:
            	preview_dlg.cancelPrgsDlg();
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_send_mail_success), Toast.LENGTH_SHORT).show();
            	break;

			}
		}
	};
	
	/**
	 * Reopens the database and binds the service. The service reference arrives later in
	 * onServiceConnected, which attaches the handler.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mTCSDB != null) mTCSDB.open(Main_Activity.mDBFilePath);
		if (mMSSConnection != null) {
			bindService(new Intent(this, MSS_Service.class), mMSSConnection, 
					Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mTCSDB != null) mTCSDB.close();
		if (mMSSConnection != null) {
			// The handler is detached before unbinding so the service has no handler of this
			// activity left while it is paused.
			if (mMSSService != null) {
	    		mMSSService.setHandler(null);
	    	}
			
			unbindService(mMSSConnection);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A receiver still waiting for the access point must not outlive the screen.
		mNetRcv.unregisterRcv(this);
		mTCSDB.close();
	}

	/**
	 * When connected, and the service has a handler set, the page change is sent as a request and
	 * applied only when a CATEGORY_PAGE packet comes back. Otherwise it is applied here directly.
	 */
	private void changePage(byte page)
	{
		Log.d("CONNECTION", String.valueOf(MSSConnect.CONNECT));
		if (MSSConnect.CONNECT && mMSSService != null && mMSSService.isHandlerNull() == false) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, page, null, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else { 
			pageChanged(page);
		}
	}
	
	/**
	 * Only PAGE_MAIN is handled, and only it returns true. In history mode it finishes this
	 * activity; otherwise it brings the main activity forward with CLEAR_TOP|SINGLE_TOP.
	 */
	private boolean pageChanged(byte page) {

		boolean retV = true;
		
		switch(page) {
			case packetCommand.PAGE_MAIN:
				if (!mViewDataMode) {
					Intent intent = new Intent(this, Main_Activity.class);
				    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    startActivity(intent);
				} else {
					finish();
				}
				
	        	break;
    	
			default:
				retV = false;
				break;
		}
		
		return retV;
	}

	/**
	 * The back key does nothing unless the screen was opened in history mode.
	 */
	@Override
	public void onBackPressed() {
		if (mViewDataMode) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Stores the bound service and attaches handler to it. onServiceDisconnected only clears the
	 * reference.
	 */
	class MSSServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
			if (mMSSService != null) {
				mMSSService.setHandler(handler);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
		
	}
	
	/**
	 * Created in onCreate and reused by the DISCONNECT and TIME_OUT cases.
	 */
	ConnectFailAd mConnectFailAd;

	// Positions the measurement labels around the radar chart once its size is known
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (mFirst) {
			mFirst = false;
			
			int [] btn_ids =
					{ R.id.buttonTexture,
					  R.id.buttonPigmentation, 
					  R.id.buttonSkinTone, 
					  R.id.buttonPores, 
					  R.id.buttonWrinkle };

			Resources res = getResources();
			int [] x = res.getIntArray(R.array.res_btn1_pos5_x);
			int [] y = res.getIntArray(R.array.res_btn1_pos5_y);
			int [] pos_x = res.getIntArray(R.array.btn1_x_pos);
			int [] pos_y = res.getIntArray(R.array.btn1_y_pos);
			
			// The position arrays are laid out for a chart 950px wide. With a chart 760px wide r
			// is 0.8, so an x of 500 becomes 400.
			float r = mRadarChart.getWidth() / (float)950;
			mRadarChart.setRatio(r);
			for (int i=0; i<MeasureInfo.measure_count; i++) {
				Button btn = (Button)findViewById(btn_ids[i]);
				
				android.widget.AbsoluteLayout.LayoutParams ap = (android.widget.AbsoluteLayout.LayoutParams)btn.getLayoutParams();
				int w = btn.getWidth();
				int h = btn.getHeight();
				
				x[i] = (int)(r * x[i]);
				y[i] = (int)(r * y[i]);
				
				ap.x = x[i];
				// pos_x 0 centres the label on the point and 2 right-aligns it; pos_y 0 centres it
				// vertically and 4 puts its bottom on the point. Any other value leaves the
				// top-left corner on the point.
				if (pos_x[i] == 0) {
					ap.x -= (w/2);
				} else if (pos_x[i] == 2) {
					ap.x -= w;
				}
				ap.y = y[i];
				
				if (pos_y[i] == 0) {
					ap.y -= (h/2);
				} else if (pos_y[i] == 4) {
					ap.y -= h;
				}
				
				btn.setLayoutParams(ap);
			}
		}
	}

}
