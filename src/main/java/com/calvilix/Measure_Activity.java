/*
 * Runs one measurement session for the selected customer, stepping mMode through the checked
 * measurements in order and showing each on a shared skin image view next to today's and the
 * previous score. Page, camera and result changes either go as request packets to the bound
 * MSS_Service, whose replies come back through the handler, or, when MSSConnect.CONNECT is false,
 * go straight to pageChanged, cameraChanged and the handler using bundled sample images. Analysis
 * runs on a worker thread: it saves the frame, scores it through imageProcess and normalization,
 * and posts back to the handler, which stores the value in mResult. After the last step,
 * pageChanged writes the result to the database, renames the saved images with the new row id and
 * opens the result screen.
 */
package com.calvilix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Measure_Activity	extends Activity implements TextWatcher{
	public static final String IMAGE_PATH = "ImagePath";
	public static final String KERATIN_MODE = "KeratinMode";
	/**
	 * Database helper opened in onCreate and again in each onResume, and closed in each onPause.
	 */
	TCS_DB mTCSDB = new TCS_DB();
	/**
	 * Collects the session result. A per-mode value counts as measured when it is non-negative,
	 * and retry writes -1 to clear it, so nextMeasure and setScoreMeasure treat a negative value
	 * as not yet analysed.
	 */
	SkinResultData mResult = new SkinResultData((Cursor)null);
	// Camera data
	boolean live = false;

	// Handler
	public final int MSG_ANALYSIS_SUCCEED = 0x20;
	/**
	 * Codes the handler checks alongside the packet categories. The analysis thread posts SUCCEED
	 * or FAILED, and CONNECT_FAILED returns without any action.
	 */
	public final int MSG_CONNECT_FAILED = 0x21;
	public final int MSG_ANALYSIS_FAILED = 0x22;
	
	// Analysis
	ProgressDialog mProDlg;
	
	// Application resource
	Resources res;
	Toast toast;
	
	// MSS
	MSSServiceConnection mMSSConnection;
	/**
	 * Set by MSSServiceConnection when the service binds and cleared on disconnect; every send
	 * checks it for null together with MSSConnect.CONNECT.
	 */
	MSS_Service mMSSService;
	
	// Layout
	LinearLayout mLayout1;
	RelativeLayout mLayout2;
	LinearLayout mLayout3;
	
	// View
	int mMode;
	TextView[] mViewMeasure;
	TextView[] mViewLine;
	SkinView skin_img;
	SkinType mSkinTypeView;
	/**
	 * Position drawables by index: pageChanged uses 0 for most pages, 1 for the wrinkle page and 2
	 * for the pores page.
	 */
	int[] mPosImg;
	/**
	 * Previous session scores indexed by mode. The array may be absent, and a negative entry means
	 * there is no previous score for that mode.
	 */
	int[] prev_values;
	Button m3DBtn;
	TextView mTextMeasure;
	ImageView mViewPosition;
	ImageButton mNextBtn;
	Button mAnaBtn;
	TextView mConnectState;
	TextView mTextScore;
	TextView mTextGrade;
	ProgressBar mScorePrg;
	EditText[] mSensor = new EditText[3];
	ProgressBar[] mSensorPrg = new ProgressBar[3];
	TextView[] mSensorGrade = new TextView[3];
	
	// Toast
	Toast mToast;
	
	// Measure
	boolean[] mCheckMeasure;
	/**
	 * True while the current mode shows a stored result. cameraChanged ignores every command while
	 * it is set, and an image click then toggles the view instead of the camera.
	 */
	boolean mExistMeasureData = false;
	
	// Result data
	int value;
	/**
	 * Set by analysis on the worker thread, then read on the main thread by completeAnalysis and
	 * the handler's result case after the success message. grade already holds a character code, 0
	 * to 2 plus 65.
	 */
	int grade;
	
	//TEST
	int skin_lens;
	
	// Temporal skin image
	String[] mSkinImagePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		
		super.onCreate(savedInstanceState);
		// With no measurements to run, only Main_Activity is started and nothing below is set up,
		// so onResume and onDestroy check their view and connection fields for null.
		if(MeasureInfo.measure_count == 0){
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}else{
			mPosImg = new int[3];
			
			setContentView(R.layout.measure);
			
			if(CustomerInfo.SEL_CUSTOMER_FEMALE){
				mPosImg[0] = R.drawable.view_cheek;
				mPosImg[1] = R.drawable.view_eye;
				mPosImg[2] = R.drawable.view_nose;
			}else{
				mPosImg[0] = R.drawable.view_cheek_male;
				mPosImg[1] = R.drawable.view_eye_male;
				mPosImg[2] = R.drawable.view_nose_male;
			}
			
			// Resource
			res = getResources();
	
			// Toast
			mToast = Toast.makeText(this, "msg", Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			
			// Connect
			mConnectState = (TextView) findViewById(R.id.viewConnectState);
			// The connection object exists only when the device link is on at creation, and
			// onResume binds the service only if it exists.
			if(MSSConnect.CONNECT){
				mMSSConnection = new MSSServiceConnection();
				
			}
			
			// Customer
			TextView t = (TextView) findViewById(R.id.customer);
			t.setText(CustomerInfo.SEL_CUSTOMER_INFO);
			
			// Previous Data
			Intent intent = getIntent();

			String strDate = intent.getStringExtra(SelectCustomer_Activity.PREV_DATE);
			// Keeps the first ten characters of the previous date string for the two labels.
			if(strDate != null && !strDate.isEmpty())
				strDate = strDate.substring(0, 10);
			
			String strPre = res.getString(R.string.previous);
			if(strDate != null){
				((TextView)findViewById(R.id.textPrevDate1)).setText(strPre + " (" + strDate + ")");
				((TextView)findViewById(R.id.textPrevDate2)).setText(strPre + " (" + strDate + ")");
			}
			
			prev_values = intent.getIntArrayExtra(SelectCustomer_Activity.PREV_DATA);
			
			// Bundled sample images, indexed by mode, used in place of device frames whenever
			// MSSConnect.CONNECT is false.
			mSkinImagePath = new String[]{"skin_sample/skintexture.jpg",
										  "skin_sample/pigmentation.jpg",
										  "skin_sample/skincolor.jpg",
										  "skin_sample/pores.jpg",
										  "skin_sample/wrinkle.jpg"};
			
			// Get Database
			mTCSDB.open(Main_Activity.mDBFilePath);		
			// The customer id ties the result row to the selected customer when pageChanged
			// inserts it.
			mResult.mCustID = CustomerInfo.SEL_CUSTOMER_ID;
			
			// Get Checked measurement
			mCheckMeasure = intent.getBooleanArrayExtra(SelectCourse_Activity.CHECKED_MEASUREMENT);
			
			// Both arrays are sized by measure_count but filled from six-entry id tables, so
			// measure_count must be at most six.
			mViewMeasure = new TextView[MeasureInfo.measure_count];
			int[] btn_ids = new int[]{	R.id.viewTexture,
										R.id.viewPigmentation,
										R.id.viewSkinTone,
										R.id.viewPores,
										R.id.viewWrinkle,
										R.id.viewSensor};
			
			// Get Line
			mViewLine = new TextView[MeasureInfo.measure_count];
			int[] line_ids = new int[]{	R.id.viewTextureline,
										R.id.viewPigmentationline,
										R.id.viewSkinToneline,
										R.id.viewPoresline,
										R.id.viewWrinkleline,
										R.id.viewSensorline};
			
			// Text Size
			res.getInteger(R.integer.measure7_text_size);
			res.getInteger(R.integer.measure8_text_size);
			
			for(int i = 0; i < MeasureInfo.measure_count; i++){
				mViewMeasure[i] = (TextView) findViewById(btn_ids[i]);
				mViewLine[i] = (TextView) findViewById(line_ids[i]);
			
			}
			
			// Get Measure info
			mTextMeasure = (TextView) findViewById(R.id.textMeasure);
			mViewPosition = (ImageView) findViewById(R.id.viewPosition);
			mTextScore = (TextView) findViewById(R.id.textTodayScore);
			mTextGrade = (TextView) findViewById(R.id.textTodayGrade);
			mScorePrg = (ProgressBar) findViewById(R.id.prgToday);

			// Button
			mAnaBtn = (Button) findViewById(R.id.buttonAnalysis);
			mAnaBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(skin_img.getImageData() != null){
						// Retry path: the flag is cleared before the live command because
						// cameraChanged ignores commands while a result exists, and the stored
						// value is reset to -1 so the step counts as unanalysed again. Without a
						// result, the click starts analysis instead.
						if(mExistMeasureData){
							mExistMeasureData = false;
							
							setCamera(packetCommand.CAMERA_LIVE);
							
							mAnaBtn.setText(R.string.btn_analysis);
							
							mResult.setValue(mMode, -1);
							
							// Show skin image
							skin_img.showSkinImg(true);
						}else
							setCamera(packetCommand.CAMERA_ANALYSIS);
					}
				}
			});
			
			toast = Toast.makeText(this, "text", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			ImageButton btnBack;
			btnBack = (ImageButton) findViewById(R.id.buttonBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					backMeasure(true);
				}
			});
			mNextBtn = (ImageButton) findViewById(R.id.buttonNext);
			mNextBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					nextMeasure(true);
				}
			});
			ImageButton btnHome = (ImageButton) findViewById(R.id.buttonHome);
			btnHome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					MyAlertDialog ad = new MyAlertDialog(Measure_Activity.this);
					ad.setTitle(res.getString(R.string.confirm));
					ad.setMessage(res.getString(R.string.home_msg));
					ad.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							changePage(packetCommand.PAGE_MAIN);
						}
					});
					ad.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					ad.show();
				}
			});
	
			skin_img = (SkinView)findViewById(R.id.SkinImage);
			skin_img.setLiveMode(true);
			skin_img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With a result shown, a click toggles between the capture and the result
					// image; otherwise it switches between live and frozen capture.
					if(mExistMeasureData){
						skin_img.toggleSkinView();
					}else{
						if(live){
							setCamera(packetCommand.CAMERA_FREEZE);
						}else{
							setCamera(packetCommand.CAMERA_LIVE);
						}
					}
				}
			});
			// MSS_Service.mLive is a static flag shared with the service, and the local live field
			// is kept in step with it wherever either changes.
			MSS_Service.mLive = true;
			live = true;
			
			// Skin 3D
			m3DBtn = (Button)findViewById(R.id.button3D);
			m3DBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// The frame is frozen and the service handler removed before Skin3D_Activity
					// opens, so device packets stop reaching this screen while it runs; the next
					// onServiceConnected or completeAnalysis installs the handler again.
					if(skin_img.getImageData() != null){
						setCamera(packetCommand.CAMERA_FREEZE);
						
						if(mMSSService != null)
							mMSSService.setHandler(null);
						
						// The image goes to temp.jpg in the app's private image_temp directory.
						// With no device link it is copied from the current mode's sample asset;
						// otherwise saveSkinImage writes the service's latest frame buffer.
						File dir = getDir("image_temp", MODE_PRIVATE);
						String path = dir.getAbsolutePath() + "/temp.jpg";
						
						InputStream is = null;
						
						if(!MSSConnect.CONNECT){
							AssetManager am = getResources().getAssets();
							try {
								is = am.open(mSkinImagePath[mMode]);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						saveSkinImage(path, is);
						boolean bKeratinMode = false;
						
						Intent intent = new Intent(Measure_Activity.this, Skin3D_Activity.class);
						intent.putExtra(IMAGE_PATH, path);
						intent.putExtra(KERATIN_MODE, bKeratinMode);
						startActivity(intent);
					}
				}
			});
			
			// Get Sensor
			int[] sensor_id = new int[]{R.id.editSebum,
										R.id.editMoist,
										R.id.editElast};
			
			int[] prg_id = new int[]{	R.id.prgSebum,
										R.id.prgMoist,
										R.id.prgElast};
			
			int[] grade_id = new int[]{	R.id.txtSebumGrade,
										R.id.txtMoistGrade,
										R.id.txtElastGrade};
			
			for(int i = 0; i < 3; i++){
				mSensor[i] = (EditText) findViewById(sensor_id[i]);
				mSensorPrg[i] = (ProgressBar) findViewById(prg_id[i]);
				mSensorGrade[i] = (TextView) findViewById(grade_id[i]);
			}
	
			// All three fields share this activity as their watcher, and onTextChanged tells them
			// apart by the focused view.
			mSensor[0].addTextChangedListener(this);
			mSensor[1].addTextChangedListener(this);
			mSensor[2].addTextChangedListener(this);
			

			// mMode starts at the first checked measurement, and pageChanged then shows the page
			// for that entry's packet code.
			mMode = 0;
			while(mMode < mCheckMeasure.length && !mCheckMeasure[mMode]){
				mMode++;
			}
			
			int[] img_pt_ids = new int[]{	R.drawable.pt_red};
			mSkinTypeView = (SkinType) findViewById(R.id.skin_type);
			mSkinTypeView.init(1, img_pt_ids);
			
			Log.d("test", (SelectCourse_Activity.PACKET_SEQ == null) ? "null":"not null");
			Log.d("tset", String.valueOf(mMode));
			
			// Set preference test
			getSharedPreferences(Main_Activity.PREF_NAME, Context.MODE_PRIVATE);
			
			// skin_lens ends as 1 on either branch; onServiceConnected sends it to the device as
			// the lens byte.
			skin_lens = 1;
			if(skin_lens == 1){
				skin_lens = 1;
			}else{
				skin_lens = 2;
			}
			skin_img.setFreezeBorder(0);
			skin_img.setFocus(false);
			skin_img.setBorder(0, 0);
			

			// Set layouts
			mLayout1 = (LinearLayout)findViewById(R.id.layout_1);
			mLayout2 = (RelativeLayout)findViewById(R.id.layout_2);
			mLayout3 = (LinearLayout)findViewById(R.id.layout_measure);
			
			pageChanged(SelectCourse_Activity.PACKET_SEQ[mMode]);
		}
	}

	private void setSensorMeasure(){
		
	}

	/**
	 * Prepares the image-scoring view for mMode: it hides the keyboard and the sensor panels and
	 * shows the previous score and grade. It then either resets to live capture, when mResult has
	 * no value for this mode, or loads the saved capture and its _res image and switches the
	 * button to retry.
	 */
	private void setScoreMeasure(){
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSensor[0].getWindowToken(),0);
		
		((LinearLayout)findViewById(R.id.sensor_measure)).setVisibility(View.GONE);
		 
		((LinearLayout)findViewById(R.id.sensor_result)).setVisibility(View.GONE);
		
		skin_img.setVisibility(View.VISIBLE);
		mAnaBtn.setEnabled(true);
		((Button)findViewById(R.id.button3D)).setEnabled(true);
		
		String strValue = " ";
		String strGrade = " ";
		
		int value = 0;
		int result_index = mMode;
		if(prev_values != null && prev_values[result_index] >= 0){
			value = prev_values[result_index];
			strValue = String.valueOf(prev_values[result_index]);
			// A grade of 0, 1 or 2 plus 65 formats with %c as A, B or C.
			strGrade = String.format("%c", getGrade(prev_values[result_index], result_index, CustomerInfo.SEL_CUSTOMER_AGE) + 65);
		}
		
		((ProgressBar)findViewById(R.id.prgPrev)).setProgress(value);
		((TextView)findViewById(R.id.textPrevScore)).setText(strValue);
		((TextView)findViewById(R.id.textPrevGrade)).setText(strGrade);

		value = mResult.getValue(result_index);
		
		// A negative stored value means not analysed: the camera flags go live and, when offline,
		// the view gets the mode's sample asset.
		if(value < 0){
			mExistMeasureData = false;
			
			MSS_Service.mLive = true;
			live = true;
			
			strValue = " ";
			strGrade = " ";
			value = 0;
			
			// Set skin image
			if(!MSSConnect.CONNECT){
				AssetManager am = getResources().getAssets();
				try {
					InputStream is = am.open(mSkinImagePath[mMode]);
					skin_img.setImageFile(is);
					
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			mAnaBtn.setText(R.string.btn_analysis);
		}else{
			// Saved captures are kept under FF/skin_image on external storage as name.jpg and
			// name_res.jpg, written by analysis from MeasureInfo.name[mMode].
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/skin_image/";
			
			mExistMeasureData = true;
			
			MSS_Service.mLive = false;
			live = false;
			
			strValue = String.valueOf(value);
			strGrade = String.format("%c", getGrade(value, mMode, CustomerInfo.SEL_CUSTOMER_AGE) + 65);
			
			String strImageFile = String.format("%s%s.jpg", path,  MeasureInfo.name[mMode]);
			skin_img.setImageFile(strImageFile);
			
			strImageFile = String.format("%s%s_res.jpg", path,  MeasureInfo.name[mMode]);
			skin_img.setResImageFile(strImageFile);
			
			skin_img.showSkinImg(true);
			
			mAnaBtn.setText(R.string.btn_retry);
		}
		
		mTextScore.setText(strValue);
		mTextGrade.setText(strGrade);
		
		mScorePrg.setProgress(value);
		
		mAnaBtn.setEnabled(true);
		m3DBtn.setEnabled(true);
		
		skin_img.postInvalidate();
		mLayout1.postInvalidate();
		mLayout2.postInvalidate();
		mLayout3.postInvalidate();
	}


	/**
	 * Media Scanner Notification
	 */
	public static void scanFile(String path , Context context){
		
		// Hands the new file path to the media scanner so it gets indexed; the completion callback
		// does nothing.
		MediaScannerConnection.scanFile(context, new String[]{path},null,
				new MediaScannerConnection.OnScanCompletedListener(){
		      	public void onScanCompleted(String path , Uri uri){
		      	}
		});
	}		

	
	/**
	 * Applies a page code. PAGE_MAIN returns to Main_Activity, and PAGE_CUSTOMER leaves or
	 * completes the session depending on mMode. Each measurement page picks a position image,
	 * highlights tab mMode and fills the matching panel. Returns false only for an unknown code,
	 * which leaves the screen unchanged.
	 */
	private boolean pageChanged(byte type){
		
		boolean ret = true;
		
		int resid = -1;
		
		switch(type){
		case packetCommand.PAGE_MAIN:// Main
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return true;
			
		case packetCommand.PAGE_CUSTOMER:// Result
			// mMode below zero comes from onBackPressed or from backMeasure past the first step,
			// and mMode at or past the array length comes from nextMeasure after the last step.
			// Any other value means PAGE_CUSTOMER was sent for a sensor step, as nextMeasure does.
			if(mMode < 0){
				finish();
				return true;
			}else if(mMode >= mCheckMeasure.length){
				// Insert skin result
				mResult.mId = (int) mTCSDB.insertSkinResult(mResult);
				
				// Change file name
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/skin_image/";
				// Each image pair is renamed with the new row id in front. For example, with id 12
				// a name entry N turns N.jpg into 12_N.jpg and N_res.jpg into 12_N_res.jpg, and
				// each new path goes to the media scanner. Null name entries are skipped.
				for(int i = 0; i < MeasureInfo.name.length; i++){
					if(MeasureInfo.name[i] == null)
						continue;
					
					// Origin file
					String strImageFile = String.format("%s%s.jpg", path,  MeasureInfo.name[i]);
					String strNewImageFile = String.format("%s%d_%s.jpg", path, mResult.mId, MeasureInfo.name[i]);
					
					File file = new File(strImageFile);
					File fileNew = new File(strNewImageFile);
					file.renameTo(fileNew);
					scanFile(strNewImageFile, getApplicationContext());
					
					strImageFile = String.format("%s%s_res.jpg", path,  MeasureInfo.name[i]);
					strNewImageFile = String.format("%s%d_%s_res.jpg", path, mResult.mId, MeasureInfo.name[i]);
					
					File resfile = new File(strImageFile);
					File resfileNew = new File(strNewImageFile);
					resfile.renameTo(resfileNew);
					scanFile(strNewImageFile, getApplicationContext());
				}
				
				// Update customer
				CustomerInfo customer = new CustomerInfo((Cursor)null);
				customer.mId = mResult.mCustID;
				customer.mLastVisitedTime = mResult.mMeasureDate;
				mTCSDB.updateCustomer(customer);

				Cursor cur = mTCSDB.searchSkinResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
				// With more than four stored results for the customer, the row the cursor lists
				// first is deleted; only one row is removed per saved session.
				if(cur != null && cur.getCount() > 4){
					cur.moveToFirst();
					SkinResultData ress = new SkinResultData(cur);
					mTCSDB.deleteSkinResult(ress.mId);
					
					cur.close();
				} else if(cur != null) cur.close();
				
				intent = new Intent(this, SkinResult_Activity.class);
				// Forwards this screen's extras, including the previous date and data, to the
				// result screen.
				intent.putExtras(getIntent());
				startActivityForResult(intent, 0);
				
				return true;
			}else{
				// For an in-range mode, PAGE_CUSTOMER is shown as the sensor page.
				type = packetCommand.PAGE_SENSOR;
			}		
			
			resid = mPosImg[0];
			break;
		case packetCommand.PAGE_TEXTURE:// Roughness
		case packetCommand.PAGE_PIGMENTATION:// Pigmentation
		case packetCommand.PAGE_SEBUM:// Sebum
		case packetCommand.PAGE_SKINCOLOR:// Skin tone
		case packetCommand.PAGE_KERATIN:// Squama
		case packetCommand.PAGE_SENSOR://Sensor
			resid = mPosImg[0];
			break;
		case packetCommand.PAGE_WRINKLE:// Wrinkle
			resid = mPosImg[1];
			break;
		case packetCommand.PAGE_PORES:// Pores
			resid = mPosImg[2];
			break;
		default:
			ret = false;
			break;
			
		}
		
		if(ret){
			// Set measure name
			String[] measure = res.getStringArray(R.array.measurement);
			mTextMeasure.setText(measure[mMode]);
			
			// Set Position Image
			mViewPosition.setBackgroundResource(resid);

			// Set measure mode		
			for(int i = 0; i < mViewMeasure.length; i++){
				if(mMode == i){
					mViewMeasure[i].setSelected(true);
					mViewLine[i].setBackgroundColor(0xFFFFFFFF);
				}else{
					mViewMeasure[i].setSelected(false);
					mViewLine[i].setBackgroundColor(0xFF555555);
				}
			}
			
			// Code 14 goes to setSensorMeasure, and every other accepted code goes to
			// setScoreMeasure.
			if(type == (byte)14){
				setSensorMeasure();
			}else{
				setScoreMeasure();
			}
		}
		
		return ret;
	}
	
	/**
	 * With a bound service and a device link, the page change is only requested; the screen
	 * changes when the device's CATEGORY_PAGE packet reaches the handler, which calls pageChanged.
	 * Otherwise pageChanged runs at once.
	 */
	private void changePage(byte type){
		if(MSSConnect.CONNECT && mMSSService != null){
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
			pageChanged(type);
		}
	}
	
	public void showProgressDialog(){
		mProDlg = new ProgressDialog(this);
		mProDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProDlg.setCancelable(false);
		mProDlg.setMessage(getResources().getString(R.string.analyzing));
		
		mProDlg.show();
	}
	
	/**
	 * Shows the score; grade is already a character code, so it is formatted without adding 65.
	 * Online, it reinstalls the handler removed at analysis start and sends a two-byte body of
	 * value and grade tagged mMode + 1. Offline, it posts CATEGORY_RESULT itself, so both paths
	 * store the value through the handler's result case.
	 */
	private void completeAnalysis(){
		mTextScore.setText(String.valueOf(value));
		String str = String.format("%c", grade);
		mTextGrade.setText(str);
		mScorePrg.setProgress(value);
		
		// Send MSS
		if(MSSConnect.CONNECT && mMSSService != null){
			try {
				byte[] body = new byte[2];
				body[0] = (byte) value;
				body[1] = (byte) grade;
				mMSSService.setHandler(handler);
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_RESULT, (byte)(mMode + 1), body, (byte) 2);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
			handler.sendEmptyMessage(packetCommand.CATEGORY_RESULT);
		}
	}	
	
	/**
	 * Same request-or-apply pattern as changePage, with cameraChanged applying the command.
	 */
	private void setCamera(byte type){
		if(MSSConnect.CONNECT && mMSSService != null){
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_CAMERA, type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else
			cameraChanged(type);
	}
	
	/**
	 * Sends only with a device link; offline the lens byte has no local effect.
	 */
	private void setLens(byte type){
		if(MSSConnect.CONNECT && mMSSService != null){
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_LENS, type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies a camera command only while no result is shown for this mode.
	 */
	private void cameraChanged(byte type){
		
		if(!mExistMeasureData){
			switch(type){
			case packetCommand.CAMERA_LIVE:// Live
				MSS_Service.mLive = true;
				live = true;
				
				mAnaBtn.setEnabled(true);
				
				AssetManager am = getResources().getAssets();
				
				if(!MSSConnect.CONNECT){
					try {
						InputStream is = am.open(mSkinImagePath[mMode]);
						skin_img.setImageFile(is);
						
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				skin_img.postInvalidate();
				mLayout1.postInvalidate();
				mLayout2.postInvalidate();
				mLayout3.postInvalidate();
				break;
			case packetCommand.CAMERA_FREEZE://Freeze
				MSS_Service.mLive = false;
				live = false;
				
				skin_img.postInvalidate();
				mLayout1.postInvalidate();
				mLayout2.postInvalidate();
				mLayout3.postInvalidate();
				break;
			case packetCommand.CAMERA_ANALYSIS://Analysis
				// Remove MSS handler
				if(MSSConnect.CONNECT && mMSSService != null){
					mMSSService.setHandler(null);
				}
				
				MSS_Service.mLive = false;
				live = false;
				
				mAnaBtn.setEnabled(false);
				
				// Analysis
				new Thread(){
					public void run() {
						
						long s = System.currentTimeMillis();
						boolean retV = analysis();
						// The run is padded to at least 500 ms: an analysis taking 120 ms sleeps
						// 380 ms, and one taking 700 ms gives a negative wait that is clamped to
						// 0. The result message goes to the handler, which was created with this
						// activity on the main thread.
						long t = 500 - (System.currentTimeMillis() - s);
						if(t < 0) t = 0;
						
						try {
							sleep(t);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(retV)
							handler.sendEmptyMessage(MSG_ANALYSIS_SUCCEED);
						else
							handler.sendEmptyMessage(MSG_ANALYSIS_FAILED);
					};
				}.start();
				
				showProgressDialog();
				
				break;
			}
		}
	}
	
	/**
	 * Moves on only when the current mode has a non-negative result; otherwise a toast names the
	 * measurement. Past the last checked entry, with page true, mMode is set beyond the array so
	 * PAGE_CUSTOMER saves the session. A next entry whose code is PAGE_SENSOR is sent as
	 * PAGE_CUSTOMER, which pageChanged turns back into the sensor page because mMode is then in
	 * range.
	 */
	public void nextMeasure(boolean page){
		boolean bAna = (mResult.getValue(mMode) >= 0);
		
		if(bAna){
			int tmp_mode = mMode + 1;
			while(tmp_mode < mCheckMeasure.length && !mCheckMeasure[tmp_mode]){
				tmp_mode++;
			}
			
			if(tmp_mode >= mCheckMeasure.length){
				if(page){
					mMode = mCheckMeasure.length + 1;
					changePage(packetCommand.PAGE_CUSTOMER);
				}
			}else{
				mMode = tmp_mode;
				byte type = (SelectCourse_Activity.PACKET_SEQ[mMode] == packetCommand.PAGE_SENSOR) ? packetCommand.PAGE_CUSTOMER : SelectCourse_Activity.PACKET_SEQ[mMode];
				changePage(type);
			}
		}else{
			String[] measure = res.getStringArray(R.array.measurement);
			String msg = String.format(res.getString(R.string.nor_analysis_msg), measure[mMode]);
			mToast.setText(msg);
			mToast.show();
		}
	}
	
	/**
	 * Steps back to the previous checked measurement. Before the first one, page true sends
	 * PAGE_CUSTOMER with a negative mMode, which ends the session; page false moves mMode from -1
	 * back up to 0.
	 */
	public void backMeasure(boolean page){
		
		mMode--;
		while(mMode >= 0 && !mCheckMeasure[mMode]){
			mMode--;
		}
		
		if(mMode < 0){
			if(page)
				changePage(packetCommand.PAGE_CUSTOMER);
			else{
				mMode++;
			}
		}else{
			changePage(SelectCourse_Activity.PACKET_SEQ[mMode]);
		}
	}
	
	/**
	 * Runs on the worker thread. It writes the frame to name.jpg under FF/skin_image (the sample
	 * asset offline, the service buffer online), decodes it and dispatches on the mode's packet
	 * code to imageProcess. Returns false only when decoding yields nothing, which leaves value
	 * and grade unchanged.
	 */
	private boolean analysis(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/skin_image/";
		String strImageFile = String.format("%s%s.jpg", path,  MeasureInfo.name[mMode]);
		
		InputStream is = null;
		
		if(!MSSConnect.CONNECT){
			AssetManager am = getResources().getAssets();
			try {
				is = am.open(mSkinImagePath[mMode]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		saveSkinImage(strImageFile, is);
		
		boolean ok = true;
		
		int w = skin_img.getW();
		int h = skin_img.getH();
		
		byte[] src = jpegProcess.jpegDecode(strImageFile);
		if(src == null){
			ok = false;
		}else{
			// CX and CY are passed only to the pores analysis.
			final int CX = 500;
			final int CY = 340;
			int retV = 0;
			
			byte[] dst = null;
			
			int packet = SelectCourse_Activity.PACKET_SEQ[mMode];
			switch(packet){
			case packetCommand.PAGE_TEXTURE:// Roughness
				dst = new byte[w*h];
				retV = imageProcess.anayzeRoughness(src, dst, w, h);
				break;
				
			case packetCommand.PAGE_SEBUM:	// Sebum
				dst = new byte[w*h];
				retV = imageProcess.anayzeSebum(src, dst, w, h);
				break;
				
			case packetCommand.PAGE_PORES:// Pores					
				dst = new byte[w*h];
				retV = 70;
				retV = imageProcess.anayzePores(src, dst, w, h, 70, retV, CX, CY);
				break;
					
			case packetCommand.PAGE_WRINKLE:// Wrinkle					
				dst = new byte[w*h];
				retV = 0;
				retV = imageProcess.anayzeWrinkle(src, dst, w, h, 0, retV, w, h);
				break;
				
			case packetCommand.PAGE_PIGMENTATION:// Pigmented					
				dst = new byte[w*h];
				retV = imageProcess.anayzePigmentation(src, dst, w, h);
				break;

			case packetCommand.PAGE_KERATIN:// Squama Erythema						
				dst = new byte[w*h];
				retV = imageProcess.anayzeSquama(src, dst, w, h);
				break;
			
			case packetCommand.PAGE_SKINCOLOR:// Skin tone					
				// Skin tone yields only a number and no result image, so no _res file is written
				// for it.
				retV = imageProcess.anayzeSkinColor(src, w, h);
				break;
				
			case 3:// Sebum/moisture/elasticity
				break;
				
			}
			Log.d("Low Data",String.valueOf(retV));
			
			// Save measure image
			if(dst != null){
				strImageFile = String.format("%s%s_res.jpg", path,  MeasureInfo.name[mMode]);
				// saveMeasurImage reads 640 * 480 bytes, so dst, which holds w * h bytes, must be
				// at least that large.
				saveMeasurImage(strImageFile, 640, 480, dst);
			}
			
			// Codes 10 and 11 use fixed four-breakpoint scales and invert them, so a larger raw
			// number gives a lower score. For example, code 10 with raw 1000 lies in 200..1800,
			// giving (800 / 1600) * 33 = 16, so value = 99 - 16 = 83. Code 5 uses its scale
			// without inversion, and the rest use the per-mode table.
			if(packet == 10){
				int nTemp = 0;
				nTemp = normalizeValue_4(retV, 200, 1800, 4100, 17000);
				value = 99 - nTemp;
			}else if(packet == 11){
				int nTemp = 0;
				nTemp = normalizeValue_4(retV, 30000, 50000, 70000, 105000);
				value = 99 - nTemp;
			}else if(packet == 5){
				value = normalizeValue_4(retV, 5, 190, 380, 620);
			}else{
				value = normalizeValue(retV, mMode);
			}
			grade = getGrade(value, mMode, CustomerInfo.SEL_CUSTOMER_AGE) + 65;
			
			// Garbage Collector
			System.gc();
		}	
		
		return ok;
	}

	/**
	 * A null stream means the frame comes from MSS_Service.image_data, of which image_size bytes
	 * are written. Otherwise the stream is copied in 1 KB chunks and then closed. Failures opening
	 * or writing the file end the method without a report, and the finally block's own catch also
	 * covers an output that was never opened.
	 */
	public static void saveSkinImage(String saveName, InputStream is){
		File file = new File(saveName);
		FileOutputStream out = null;
		try{
			out = new FileOutputStream(file);
			
			if(is == null)
				out.write(MSS_Service.image_data, 0, MSS_Service.image_size);
			else{
				try{
					byte[] buffer = new byte[1024];
					
					while(true){
						int bytesRead = is.read(buffer, 0, buffer.length);
						if(bytesRead == -1)
							break;
						
						out.write(buffer, 0, bytesRead);
					}
					
					is.close();
					
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
		}finally{
			try{
				out.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Writes a gray byte image as a JPEG at quality 100; failures are only logged.
	 */
	private void saveMeasurImage(String file_name, int width, int height, byte[] gray_img){
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int size = width * height;
		int[] pixels = new int[size];
		for(int i = 0; i < size; i++){
			// Each gray byte, read unsigned, is copied into red, green and blue, with full alpha.
			int gray = gray_img[i] & 0xFF;
			pixels[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
		}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		
		try{
			FileOutputStream out = new FileOutputStream(file_name);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps nValue onto 0..99 piecewise through four ascending breakpoints after clamping to
	 * X1..X4, with each segment spanning 33 points: X1 gives 0, X2 gives 33, X3 gives 66 and X4
	 * gives 99. For example, 285 with 5, 190, 380 and 620 gives (95 / 190) * 33 + 33 = 49.5,
	 * truncated to 49.
	 */
	int normalizeValue_4(int nValue, int X1, int X2, int X3, int X4){
		int nReturn = 0;
		
		int V = nValue;
		if(V < X1){
			V = X1;
		}
		if(V > X4){
			V = X4;
		}
		
		if(V <= X2){
			nReturn = (int)((float)(V - X1) / (X2 - X1) *33.0f);
		}else if (V <= X3){
			nReturn = (int)((float)(V - X2) / (X3 - X2) *33.0f + 33.0f);
		}else if(V <= X4){
			nReturn = (int)((float)(V - X3) / (X4 - X3) *33.0f + 66.0f);
		}
		return nReturn;
	}
	
	/**
	 * Uses the mode's three breakpoints from Normalize_Value: it clamps v to x1..x3, then maps
	 * x1..x2 onto 0..50 and x2..x3 onto 50..99. For example, with breakpoints 0, 100 and 200, v =
	 * 150 gives (50 / 100) * 49 + 50 = 74.5, truncated to 74.
	 */
	private int normalizeValue(double v, int mode){
		double x1 = Normalize_Value.normal_value[mode][0];
		double x2 = Normalize_Value.normal_value[mode][1];
		double x3 = Normalize_Value.normal_value[mode][2];
		int result = 0;
		
		if(v < x1) v = x1;
		if(v > x3) v = x3;
		
		if(v <= x2){
			result = (int) ((float)(v - x1) / (float)(x2 - x1) * 50.0f);
		}else if(v <= x3){
			result = (int) ((float)(v - x2) / (float)(x3 - x2) * 49.0f + 50.0f);
		}
		
		return result;
	}

	
	/**
	 * Returns 2 below the age table's low bound, 1 from low to high inclusive, and 0 above high;
	 * callers add 65 to print A, B or C. mode_index and age index the table directly, so both must
	 * be within its range.
	 */
	public static int getGrade(int v, int mode_index, int age){
		
		int hi, lo;
		
		SkinResultData.MeasureMode mode = SkinResultData.MeasureMode.values()[mode_index];
		
		lo = Age_Value.age_value[mode_index][age][1];
		hi = Age_Value.age_value[mode_index][age][0];
		
		int gr = 0;
		
		if(v < lo)
			gr = 2;
		else if(v <= hi)
			gr = 1;
		
		return gr;
	}
	
	/**
	 * Reopens the database closed in onPause, shows the link state and rebinds the service that
	 * onPause unbound.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Database
		if(mTCSDB != null){
			mTCSDB.open(Main_Activity.mDBFilePath);
		}
		
		// Connect		
		if(mConnectState != null){
			if(!MSSConnect.CONNECT)
				mConnectState.setBackgroundResource(R.drawable.disconnect);
			else
				mConnectState.setBackgroundResource(R.drawable.connect);
		}
		
		// MSS Service
		if(mMSSConnection != null)
			bindService(new Intent(this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Close Database
		if(mTCSDB != null){
			mTCSDB.close();
		}
		
		// Unbind MSS Service
		if(mMSSConnection != null){

			if(mMSSService != null)
				mMSSService.setHandler(null);
			
			// The handler is cleared before unbinding, and onServiceConnected installs it again
			// after the next bind.
			unbindService(mMSSConnection);
		}
	}
	
	@Override
	public void onDestroy() {
		if(skin_img != null){
			// Releases the skin view's resources only if onCreate got as far as creating it.
			skin_img.release();
		}
		
		super.onDestroy();
	}
	
	class MSSServiceConnection implements ServiceConnection{
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the service's local binder, so the cast gives the running service
			// instance.
			mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
			if(mMSSService != null){
				mMSSService.setHandler(handler);
				
				// Send current lens
				setLens((byte)skin_lens);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
	}
	
	/**
	 * Receives device packets, live frame updates and the analysis thread's messages on the main
	 * thread. Camera, page and result packets fall through to the ack at the end, which is sent
	 * only when the packet status is 0x01 or 0x02; every other case returns early.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			byte[] packet = (byte[]) msg.obj;
			byte status = 0;
			byte type = 0;
			
			if(packet != null){
				// Status and type are read only when the message carries a packet; local messages
				// leave both at 0, which also skips the ack.
				status = packetProc.parsingStatus(packet);
				type = packetProc.parsingType(packet);
			}
			
			switch(msg.what){
			case packetCommand.UPDATE_IMAGE:// Next Image
				// Frames redraw only while live, and this case returns, so frame updates are never
				// acked.
				if(live)
					skin_img.updateImage();
				return;
			
			case packetCommand.CATEGORY_CAMERA:// Camera
				cameraChanged(type);
				break;
				
			case packetCommand.CATEGORY_PAGE:// Screen
				pageChanged(type);
				break;
				
			case packetCommand.CATEGORY_RESULT:// Analysis
				// Stores the analysed value under mMode. Skin tone has no result image, so the
				// view changes only for the other modes.
				mResult.setValue(mMode, value);
				
				if(SelectCourse_Activity.PACKET_SEQ[mMode] == packetCommand.PAGE_SKINCOLOR){
				}else{
					String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/skin_image/";
					String strImageFile = String.format("%s%s_res.jpg", path,  MeasureInfo.name[mMode]);
					skin_img.setImageFile(strImageFile);
				}
				
				break;
				
			case packetCommand.SOCKET_ERROR:// Disconnection
				// A lost link marks the state as disconnected and shows a dialog; nothing else is
				// reset.
				mConnectState.setBackgroundResource(R.drawable.disconnect);
				MyAlertDialog ad = new MyAlertDialog(Measure_Activity.this);
				ad.setTitle(R.string.discon_title);
				ad.setMessage(res.getString(R.string.discon_msg));
				ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				ad.show();
				
				return;
				
			case MSG_ANALYSIS_SUCCEED:// Analysis Succeed
				if(mProDlg != null && mProDlg.isShowing()){
					try{
						mProDlg.dismiss();
					}catch(IllegalArgumentException e){}
				}
				
				toast.setText(getResources().getString(R.string.analysis_com));
				toast.show();
				completeAnalysis();
				return;
				
			case MSG_ANALYSIS_FAILED:// Analysis failed
				if(mProDlg != null && mProDlg.isShowing()){
					try{
						mProDlg.dismiss();
					}catch(IllegalArgumentException e){}
				}
				
				toast.setText("Analysis Failed!!");
				toast.show();
				return;
				
			case MSG_CONNECT_FAILED:// Connect Failed
				return;
				
			default:
				return;
			}
		
			// Packet ACK
			if((mMSSService != null) && ((status == (byte)0x01) || (status == (byte)0x02)))
				mMSSService.sendAckPacket(packet);
		}
	};

	/**
	 * 
	 * Text Watcher
	 * 
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// -2 marks a focused view that is not one of the three sensor fields, so nothing is
		// updated.
		int index = -2;
		
		View v = getCurrentFocus();
		if(v != null){
			switch(v.getId()){
			case R.id.editSebum:
				index = 0;
				break;
			case R.id.editMoist:
				index = 1;
				break;
			case R.id.editElast:
				index = 2;
				break;
			}
			
			if(index >= 0){
				if(s.length() > 0){
					
					try{
						// Get value
						int value = Integer.parseInt(s.toString());
					
						// Get Grade
						String strGrade = String.format("%c", getGrade(value, index, CustomerInfo.SEL_CUSTOMER_AGE) + 65);
						
						// Set sebum progress bar
						mSensorPrg[index].setProgress(value);
						mSensorGrade[index].setText(strGrade);
						
						// The skin type chart is redrawn from the moisture and sebum bars once the
						// sebum field has text.
						if(!mSensor[0].getText().toString().isEmpty()){
							int moist = mSensorPrg[1].getProgress();
							int sebum = mSensorPrg[0].getProgress();

							mSkinTypeView.setValue(0, moist, sebum);
						}
						
						// Each valid entry is stored as the current mode's result, so the field
						// edited last sets that value.
						mResult.setValue(mMode, value);
					}catch(NumberFormatException e){
						// Undoes a non-numeric edit by keeping only the text before the edit
						// point. For example, typing x after 12 (start 2) restores 12 and puts the
						// cursor at its end.
						EditText txt = (EditText)getCurrentFocus();
						String strText = s.subSequence(0, start).toString();
						txt.setText(strText);
						txt.setSelection(strText.length());
					}
				}else{
					mSensorPrg[index].setProgress(0);
					mSensorGrade[index].setText(" ");
					
					// An emptied field clears its bar and grade, and the chart is redrawn with the
					// remaining values.
					int moist = mSensorPrg[1].getProgress();
					int sebum = mSensorPrg[0].getProgress();
					
					mSkinTypeView.setValue(0, moist, sebum);
					
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// A mode of -1 makes PAGE_CUSTOMER end the session without saving when pageChanged runs,
		// whether directly or after the device's reply.
		mMode = -1;
		changePage(packetCommand.PAGE_CUSTOMER);
	}
}
