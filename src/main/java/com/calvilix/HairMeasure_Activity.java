/*
 * Drives a screen that shows a live camera image, freezes a frame, and lets the user place labels
 * on it to measure hair thickness or pore size, or to count hairs, then stores the results. Camera
 * and page changes go to a bound service when a device connection exists and are applied directly
 * otherwise. Messages from the service, and the measure, select and edit messages from the two
 * custom views, all arrive at one Handler. Analysis first calls capture, which saves the frame and
 * decodes it into mBmp for measureHairThickness to read. The static measure-box sizes set in
 * onCreate are shared by the crop and coordinate-shift code, so onCreate must run before any
 * measurement.
 */
package com.calvilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class HairMeasure_Activity extends Activity {

	public static final String HAIR_PORE_ID = "HairPoreID";
	public static final String HAIR_RESULT = "HairResult";
	public static final String HAIR_COUNT_ID = "HairCountID";
	public static final String HAIR_THICKNESS_ID = "ThicknessID";

	/**
	 * Message codes for the Handler, which treats them alongside the packet categories in the same
	 * switch.
	 */
	public static final int SEL_THICKNESS = 50;
	public static final int COM_EDIT = 51;

	public static final int MEASURE = 48;
	public static final int CAPTURE_HAIR_IMAGE = 49;

	/**
	 * Values of mMeasureMode; they also index MeasureInfo.hair_name when image file names are
	 * built.
	 */
	public static final byte HAIR_THICKNESS_MODE = 1;
	public static final byte HAIR_PORE_MODE = 2;
	public static final byte HAIR_COUNT_MODE = 3;
	
	/**
	 * Divisor in getLength: a pixel distance is multiplied by 1000 and divided by this, so a
	 * 282-pixel distance gives 1000.
	 */
	public final static double ONE_MM = 282;

	TextView mConnectState;
	TextView mViewResult;
	ImageButton mBtnNext;
	Button mBtnDelete;
	Button mBtnEdit;
	Button mBtnAnalysis;
	CheckBox mBtnViewSample;
	LinearLayout mResultLayout;

	SkinView skin_img;
	HairLenView mLenView;
	byte mMeasureMode;

	/**
	 * Crop-box sizes in pixels; onCreate copies one pair into MEASURE_WIDTH and MEASURE_HEIGHT,
	 * using the pore pair only in pore mode.
	 */
	public static int MEASURE_PORE_WIDTH = 120;
	public static int MEASURE_PORE_HEIGHT = 120;
	public static int MEASURE_OTHER_WIDTH = 80;
	public static int MEASURE_OTHER_HEIGHT = 80;

	/**
	 * Half of the active box size, computed once in onCreate; for example 80 gives 40 and 120
	 * gives 60.
	 */
	public static int MEASURE_W2;
	public static int MEASURE_H2;
	public static int MEASURE_WIDTH;
	public static int MEASURE_HEIGHT;
	/**
	 * Database row id of the result being edited; -1 means it has not been saved yet, so Next
	 * inserts rather than updates.
	 */
	int mDBId;
	InputStream mTestImageIS;

	/**
	 * Frame decoded by capture, read as 3 bytes per pixel in row order by measureHairThickness.
	 */
	byte[] mBmp;
	int mViewIndex = 0;

	/**
	 * live tracks whether the view follows the camera; mAnalyzing is true from the analysis
	 * request until the Analysis button is pressed again.
	 */
	boolean live = false;
	boolean mAnalyzing = false;

	public static final String MEASURE_MODE = "MEASURE_MODE";

	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;
	System_Activity.HairUnit mUnit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		// With no measurement count, the main screen is started on top of the stack, but setup
		// below still runs.
		if (MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		setContentView(R.layout.hair_measure);

		TextView title = (TextView) findViewById(R.id.customer);
		title.setText(CustomerInfo.SEL_CUSTOMER_INFO);

		mConnectState = (TextView) findViewById(R.id.viewConnectState);

		skin_img = (SkinView) findViewById(R.id.SkinImage);
		skin_img.setLiveMode(true);
		// Tapping the image toggles between freeze and live, going through setCamera so a
		// connected device stays in step.
		skin_img.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (live) {
					setCamera(packetCommand.CAMERA_FREEZE);
				} else {
					setCamera(packetCommand.CAMERA_LIVE);
				}
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A confirmation is asked for only when labels exist, since leaving drops unsaved
				// labels; the same check is made in onBackPressed.
				if (skin_img.getLenDataSize() > 0) {
					Resources res = getResources();
					AlertDialog.Builder ad = new AlertDialog.Builder(
							HairMeasure_Activity.this);
					ad.setTitle(res.getString(R.string.confirm));
					ad.setMessage(res.getString(R.string.msg_back));
					ad.setPositiveButton(res.getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									changePage(packetCommand.PAGE_CUSTOMER);
								}
							});
					ad.setNegativeButton(res.getString(R.string.no),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					ad.show();
				} else {
					changePage(packetCommand.PAGE_CUSTOMER);
				}
			}
		});

		mBtnNext = (ImageButton) findViewById(R.id.buttonNext);
		mBtnNext.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Nothing is saved when there are no labels or the database fails to open; either
				// way the screen goes back to the customer page.
				int size = skin_img.getLenDataSize();
				String date = null;
				TCS_DB db = new TCS_DB();
				final Iterator<HairData> it = skin_img.getLenData();

				if (size > 0) {
					if (db.open(Main_Activity.mDBFilePath)) {
						switch (mMeasureMode) {
						case HAIR_THICKNESS_MODE:
						{
							final ThicknessData data = new ThicknessData();
							data.mId = mDBId;
							data.mUserId = CustomerInfo.SEL_CUSTOMER_ID;
							// A negative id means a new record: the id returned by the insert is
							// kept, so a second press updates that row instead of adding another.
							if (data.mId < 0) {
								mDBId = (int) db.insertThicknessResult(data,
										it);
							} else {
								db.updateThicknessResult(data, it);
							}
							// The id is put into the launching intent, which is passed back
							// through setResult below.
							getIntent().putExtra(HAIR_THICKNESS_ID, mDBId);
							date = data.mDate;
						}
							break;
						case HAIR_PORE_MODE: {
							HairPoreData data = new HairPoreData();
							data.mId = mDBId;
							data.mUserId = CustomerInfo.SEL_CUSTOMER_ID;
							if (data.mId < 0) {
								mDBId = (int) db.insertHairPoreResult(data, it);
							} else {
								db.updateHairPoreResult(data, it);
							}
							getIntent().putExtra(HAIR_PORE_ID, mDBId);
							date = data.mDate;
						}
							break;
						case HAIR_COUNT_MODE: {
							HairCountData data = new HairCountData();
							data.mId = mDBId;
							data.mUserId = CustomerInfo.SEL_CUSTOMER_ID;
							if (data.mId < 0) {
								mDBId = (int) db.insertHairCountResult(data, it);
							} else {
								db.updateHairCountResult(data, it);
							}
							getIntent().putExtra(HAIR_COUNT_ID, mDBId);
							date = data.mDate;
						}
							break;
						}

						// The capture step saved the frame as <hair_name>.jpg under FF/hair_image
						// on external storage; after saving, it is renamed to
						// <id>_<hair_name>.jpg, e.g. 12_<hair_name>.jpg for id 12.
						String path = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						path += "/FF";
						if (mDBId >= 0) {
							String image_path = path + "/hair_image/";
							String strImageFile = String.format("%s%s.jpg",
									image_path,
									MeasureInfo.hair_name[mMeasureMode]);
							String strNewImageFile = String.format(
									"%s%d_%s.jpg", image_path, mDBId,
									MeasureInfo.hair_name[mMeasureMode]);
							File file = new File(strImageFile);
							File fileNew = new File(strNewImageFile);
							file.renameTo(fileNew);

							setResult(5, getIntent());
						}
						// The customer's last visit time is set from the date the data object
						// holds after the database call; date stays null if mMeasureMode matched
						// no case.
						CustomerInfo customer = new CustomerInfo(null);
						customer.mId = CustomerInfo.SEL_CUSTOMER_ID;
						customer.mLastVisitedTime = date;
						db.updateCustomer(customer);

						db.close();
					}
				}

				changePage(packetCommand.PAGE_CUSTOMER);
			}
		});
		// Next stays disabled until analysis starts or a label is measured, counted or edited.
		mBtnNext.setEnabled(false);

		mBtnAnalysis = (Button) findViewById(R.id.buttonAnalysis);
		mBtnAnalysis.setOnClickListener(new OnClickListener() {

			// Acts only when the view already holds an image. While analyzing, it clears all
			// labels and overlays, detaches the handler from the image view and returns to live
			// mode; otherwise it asks for the analysis camera state, handled in cameraChanged.
			public void onClick(View v) {
				if (skin_img.getImageData() != null) {
					if (mAnalyzing) {
						skin_img.resetLabel();
						mLenView.reset();
						setResultText();
						skin_img.setTouchAction(false);
						mAnalyzing = false;
						if (mMeasureMode == HAIR_COUNT_MODE) {
							mBtnAnalysis.setText(getResources().getString(
									R.string.btn_counting));
						} else {
							mBtnAnalysis.setText(getResources().getString(
									R.string.btn_measure));
						}
						skin_img.setScaleBar(0);
						skin_img.showRect(false);
						skin_img.setHandler(null);
						skin_img.resetMeasureBox();
						setCamera(packetCommand.CAMERA_LIVE);
						skin_img.postInvalidate();
					} else {
						setCamera(packetCommand.CAMERA_ANALYSIS);
					}
				}
			}
		});

		mBtnEdit = (Button) findViewById(R.id.btnEdit);
		mBtnEdit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Editing needs a selected label; a negative index means none is selected.
				if (skin_img.getSelLabel() >= 0) {
					mLenView.editLabel();
					mLenView.setTouchAction(true);
				}
			}
		});

		mBtnDelete = (Button) findViewById(R.id.btnDelete);
		mBtnDelete.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				skin_img.deleteSelLabel();
				mLenView.deleteLabel();
				setResultText();
				if (skin_img.getLenDataSize() <= 0) {
					mBtnNext.setEnabled(false);
				}
			}
		});

		Button btnReset = (Button) findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new OnClickListener() {

			// Clears every label, so there is nothing to save and Next is disabled.
			public void onClick(View v) {
				skin_img.resetLabel();
				mLenView.deleteLabel();
				setResultText();
				mBtnNext.setEnabled(false);
			}
		});

		mViewResult = (TextView) findViewById(R.id.textResult);

		mLenView = (HairLenView) findViewById(R.id.measure_img);
		// The length view posts its edit messages to the same handler as the service.
		mLenView.setHandler(handler);

		mResultLayout = (LinearLayout) findViewById(R.id.layoutResult);

		SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, 0);
		// The stored index picks a HairUnit constant; 0, the default, is the first constant.
		int unit_index = pref.getInt("HairUnit", 0);

		mUnit = System_Activity.HairUnit.values()[unit_index];

		Resources res = getResources();
		String strTitle = "";
		int len_type = 0;
		// A missing mode extra falls back to thickness mode. Each branch loads its own stored id,
		// title, zeroed result text and measure-box size.
		mMeasureMode = getIntent().getByteExtra(MEASURE_MODE,
				HAIR_THICKNESS_MODE);
		if (mMeasureMode == HAIR_THICKNESS_MODE) {
			mDBId = getIntent().getIntExtra(HAIR_THICKNESS_ID, -1);
			strTitle = res.getString(R.string.title_hairthickness);
			String strResult = "";
			if (mUnit == System_Activity.HairUnit.MicroM) {
				strResult = String.format(
						res.getString(R.string.thickness_result_micro), 0,
						0.0, 0.0);
			} else {
				strResult = String.format(
						res.getString(R.string.thickness_result_mm), 0, 0.0,
						0.0);
			}
			mViewResult.setText(strResult);
			MEASURE_WIDTH = MEASURE_OTHER_WIDTH;
			MEASURE_HEIGHT = MEASURE_OTHER_HEIGHT;
		} else if (mMeasureMode == HAIR_PORE_MODE) {
			mDBId = getIntent().getIntExtra(HAIR_PORE_ID, -1);
			strTitle = res.getString(R.string.title_hairpore);
			// Only pore mode uses length type 1; thickness and count keep 0, and both views
			// receive the same value below.
			len_type = 1;
			String strResult = "";
			if (mUnit == System_Activity.HairUnit.MicroM) {
				strResult = String.format(
						res.getString(R.string.thickness_result_micro), 0,
						0.0, 0.0);
			} else {
				strResult = String.format(
						res.getString(R.string.thickness_result_mm), 0, 0.0,
						0.0);
			}
			mViewResult.setText(strResult);
			MEASURE_WIDTH = MEASURE_PORE_WIDTH;
			MEASURE_HEIGHT = MEASURE_PORE_HEIGHT;
		} else if (mMeasureMode == HAIR_COUNT_MODE) {
			mDBId = getIntent().getIntExtra(HAIR_COUNT_ID, -1);
			strTitle = res.getString(R.string.title_haircount);
			skin_img.setNumberLabel(true);
			mBtnAnalysis.setText(res.getString(R.string.btn_counting));
			// Count labels have no length to edit, so the Edit button is hidden in this mode.
			mBtnEdit.setVisibility(View.GONE);
			String strResult = String.format(
					res.getString(R.string.count_result), 0);
			mViewResult.setText(strResult);
			MEASURE_WIDTH = MEASURE_OTHER_WIDTH;
			MEASURE_HEIGHT = MEASURE_OTHER_HEIGHT;
		}

		MEASURE_W2 = MEASURE_WIDTH / 2;
		MEASURE_H2 = MEASURE_HEIGHT / 2;

		mLenView.setLenType(len_type);
		skin_img.setLenType(len_type);

		TextView title_textview = (TextView) findViewById(R.id.title);
		title_textview.setText(strTitle);

		MSS_Service.mLive = true;
		live = true;

		// Without a device connection, a sample image from the assets is shown in demo mode and no
		// service connection is made, so onResume and onPause skip binding.
		if (!MSSConnect.CONNECT) {
			AssetManager assets = getResources().getAssets();
			try {
				InputStream is = assets.open("hair_sample/hair.jpg");
				skin_img.setImageFile(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			findViewById(R.id.demo_view).setVisibility(View.VISIBLE);
		} else {
			mMSSConnection = new MSSServiceConnection();
			findViewById(R.id.demo_view).setVisibility(View.GONE);
		}
	}

	/**
	 * Registers the activity's handler with the service once bound, so service messages are
	 * dispatched in handleMessage.
	 */
	class MSSServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			mMSSService = ((MSS_Service.MSS_ServiceBinder) service)
					.getService();
			if (mMSSService != null) {
				mMSSService.setHandler(handler);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
	}

	/**
	 * Returns true for the main and customer pages, both of which close this activity; other page
	 * codes are left as they are and return false.
	 */
	private boolean pageChanged(byte page_index) {
		boolean ret = true;

		switch (page_index) {
		case packetCommand.PAGE_MAIN:
			finish();
			break;

		case packetCommand.PAGE_CUSTOMER:
			finish();
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * When connected with a bound service, the request is sent as a packet and the page changes
	 * when the handler later receives a CATEGORY_PAGE message; otherwise it changes at once.
	 */
	private void changePage(byte page_index) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE,
						page_index, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pageChanged(page_index);
		}
	}

	/**
	 * Same routing as changePage: a camera packet when connected, a direct call to cameraChanged
	 * when not.
	 */
	private void setCamera(byte camera_type) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_CAMERA,
						camera_type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			cameraChanged(camera_type);
		}
	}

	/**
	 * Applies a camera state. Live is ignored while analyzing, so the frozen frame stays until the
	 * Analysis button resets. Analysis also runs only once per cycle: it freezes, captures the
	 * frame, turns on touch labeling and the measure rectangle, and hands the handler to the image
	 * view so taps post MEASURE messages.
	 */
	private void cameraChanged(byte camera_type) {
		switch (camera_type) {
		case packetCommand.CAMERA_LIVE:
			if (!mAnalyzing) {
				MSS_Service.mLive = true;
				live = true;

				if (!MSSConnect.CONNECT) {
					if (mTestImageIS != null) {
						skin_img.setImageFile(mTestImageIS);
					}
				}
				skin_img.postInvalidate();
			}
			break;
		case packetCommand.CAMERA_FREEZE:
			MSS_Service.mLive = false;
			live = false;
			skin_img.postInvalidate();
			break;
		case packetCommand.CAMERA_ANALYSIS:
			if (!mAnalyzing) {
				MSS_Service.mLive = false;
				live = false;
				skin_img.setTouchAction(true);
				mAnalyzing = true;
				capture();
				mBtnAnalysis.setText(getResources()
						.getString(R.string.btn_retry));
				skin_img.setScaleBar(28);
				skin_img.showRect(true);
				skin_img.setHandler(handler);
				skin_img.initHairLabels();
				skin_img.postInvalidate();

				ImageButton btnNext = (ImageButton) findViewById(R.id.buttonNext);
				btnNext.setEnabled(true);
			}
			break;
		}
	}

	private void setLEDMode(byte led_param) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_LEDMODE, led_param,
						null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cases that break fall through to the acknowledgement at the end; cases that return skip it.
	 * Only LED-mode, camera and page messages reach that step, and only when the packet's status
	 * is a get or set request.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			byte[] packet = (byte[]) msg.obj;
			byte device_type = 0;
			byte status = 0;

			if (packet != null) {
				// Status and device type come from the packet; without a packet both stay 0.
				status = packetProc.parsingStatus(packet);
				device_type = packetProc.parsingType(packet);
			}

			switch (msg.what) {
			case packetCommand.CATEGORY_LEDMODE:
				break;

			// LED 컨트롤
			case packetCommand.SET_LED_MODE:
				setLEDMode(packetCommand.LEDMODE_PL);
				return;

			// 카메라 관련
			case packetCommand.CATEGORY_CAMERA:
				cameraChanged(device_type);
				break;

			case packetCommand.CATEGORY_PAGE:
				pageChanged(device_type);
				break;

			case packetCommand.SOCKET_ERROR: {
				mConnectState.setBackgroundResource(R.drawable.disconnect);
				AlertDialog.Builder ad = new AlertDialog.Builder(
						HairMeasure_Activity.this);
				Resources res = getResources();
				ad.setTitle(R.string.discon_title);
				ad.setMessage(res.getString(R.string.discon_msg));
				ad.setPositiveButton(res.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ad.show();
				return;
			}
			case packetCommand.UPDATE_IMAGE:
				if (live) {
					skin_img.updateImage();
				}
				return;
			
			case MEASURE:
			{
				switch (mMeasureMode) {
				case HAIR_THICKNESS_MODE:
					measureHairThickness();
					mBtnNext.setEnabled(true);
					break;
				case HAIR_PORE_MODE:
					measureHairPore();
					break;
				case HAIR_COUNT_MODE:
					countHair();
					mBtnNext.setEnabled(true);
					break;
				}
			}
				return;

			case SEL_THICKNESS:
				// Shows the selected label's crop and length in the length view.
				HairData data = skin_img.getSelData();
				viewHair(data);
				return;

			case COM_EDIT:
				// Writes the edited label back into the image view before the totals are
				// recomputed.
				editLabel();
				setResultText();
				mBtnNext.setEnabled(true);
				return;

			default:
				return;
			}

			if (mMSSService != null && (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ)) {
				mMSSService.sendAckPacket(packet);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (mConnectState != null) {
			if (!MSSConnect.CONNECT) {
				mConnectState.setBackgroundResource(R.drawable.disconnect);
			} else {
				mConnectState.setBackgroundResource(R.drawable.connect);
			}
		}

		// The connection exists only when a device was connected during onCreate.
		if (mMSSConnection != null) {
			bindService(new Intent(this, MSS_Service.class), mMSSConnection,
					BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMSSConnection != null) {
			// The handler set in onServiceConnected is cleared before unbinding.
			if (mMSSService != null) {
				mMSSService.setHandler(null);
			}
			unbindService(mMSSConnection);
		}
	}

	public void onDestroy() {
		if (skin_img != null) {
			skin_img.release();
		}
		// Clears the shared live flag so the service stops treating the camera as live after this
		// screen is gone.
		MSS_Service.mLive = false;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (skin_img.getLenDataSize() > 0) {
			Resources res = getResources();
			AlertDialog.Builder ad = new AlertDialog.Builder(
					HairMeasure_Activity.this);
			ad.setTitle(res.getString(R.string.confirm));
			ad.setMessage(res.getString(R.string.msg_back));
			ad.setPositiveButton(res.getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							changePage(packetCommand.PAGE_CUSTOMER);
						}
					});
			ad.setNegativeButton(res.getString(R.string.no),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			ad.show();
		} else {
			changePage(packetCommand.PAGE_CUSTOMER);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// 모발케어 관련 함수
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	private void capture() {
		// The target is FF/hair_image/<hair_name>.jpg on external storage. Without a connection,
		// the asset sample is passed as the source; when connected, the stream stays null. The
		// saved file is then decoded into mBmp.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		path += "/FF/hair_image/";

		String strImageFile = String.format("%s%s.jpg", path,
				MeasureInfo.hair_name[mMeasureMode]);

		InputStream is = null;

		if (!MSSConnect.CONNECT) {
			AssetManager assets = getResources().getAssets();

			try {
				is = assets.open("hair_sample/hair.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Measure_Activity.saveSkinImage(strImageFile, is);
		if (mBmp != null) {
			mBmp = null;
		}
		mBmp = jpegProcess.jpegDecode(strImageFile);
	}

	private void viewHair(HairData data) {
		// 이미지에서 측정 영역 잘라내기
		final int l = data.center.x - MEASURE_W2;
		final int t = data.center.y - MEASURE_H2;

		Bitmap img = skin_img.getImage();

		Bitmap sub_img = Bitmap.createBitmap(img, l, t, MEASURE_WIDTH,
				MEASURE_HEIGHT);

		mLenView.setBitmap(sub_img);

		int index = skin_img.getSelLabel();
		mLenView.setHairLen(index, data);

		// The crop is recycled right after being handed to setBitmap.
		sub_img.recycle();
	}

	private void countHair() {
		HairData data = new HairData();
		data.center = new Point(skin_img.getPoint());
		// A counted hair is stored as a point label with length -1.
		data.len = -1;

		int index = skin_img.addLabel(data);

		int sub_w = MEASURE_WIDTH;
		int sub_h = MEASURE_HEIGHT;
		int sub_w2 = sub_w / 2;
		int sub_h2 = sub_h / 2;

		// 이미지에서 측정 영역 잘라내기
		final int l = data.center.x - sub_w2;
		final int t = data.center.y - sub_h2;

		Bitmap img = skin_img.getImage();
		Bitmap sub_img = Bitmap.createBitmap(img, l, t, sub_w, sub_h);

		mLenView.setNumber(index);
		mLenView.setBitmap(sub_img);

		if (!mBtnDelete.isShown()) {
			mBtnDelete.setVisibility(View.VISIBLE);
		}
		setResultText();

		sub_img.recycle();
	}

	private void measureHairPore() {
		int sub_w = MEASURE_WIDTH;
		int sub_h = MEASURE_HEIGHT;
		int sub_w2 = sub_w / 2;
		int sub_h2 = sub_h / 2;

		Point pt_center = skin_img.getPoint();

		// 이미지에서 측정 영역 잘라내기
		final int l = pt_center.x - sub_w2;
		final int t = pt_center.y - sub_h2;

		Bitmap img = skin_img.getImage();
		Bitmap sub_img = Bitmap.createBitmap(img, l, t, sub_w, sub_h);

		mLenView.setBitmap(sub_img);
		mLenView.setCenter(pt_center);

		mLenView.editLabel();
		mLenView.setNumber(-1);
		mLenView.setTouchAction(true);
		if (!mBtnEdit.isShown()) {
			mBtnEdit.setVisibility(View.VISIBLE);
		}
		if (!mBtnDelete.isShown()) {
			mBtnDelete.setVisibility(View.VISIBLE);
		}

		sub_img.recycle();
	}

	private boolean measureHairThickness() {
		// Returns false when no frame has been captured yet.
		if (mBmp == null) {
			return false;
		}

		final int w = skin_img.getW();

		int sub_w = MEASURE_WIDTH;
		int sub_h = MEASURE_HEIGHT;
		int sub_w2 = sub_w / 2;
		int sub_h2 = sub_h / 2;

		Point pt_center = skin_img.getPoint();

		// 이미지에서 측정 영역 잘라내기
		final int l = pt_center.x - sub_w2;
		final int t = pt_center.y - sub_h2;
		final int r = pt_center.x + sub_w2;
		final int b = pt_center.y + sub_h2;

		// Copies the box out of the RGB frame, 3 bytes per pixel. With w = 640, an 80-pixel box
		// and origin (260, 160), frame pixel (160, 260) starts at byte (160*640+260)*3 = 307980
		// and lands at sub[0]; the box takes 80*80*3 = 19200 bytes.
		byte[] sub = new byte[sub_w * sub_h * 3];

		for (int i = t; i < b; i++) {
			for (int j = l; j < r; j++) {
				int index = ((i - t) * sub_w + (j - l)) * 3;
				int index2 = (i * w + j) * 3;
				sub[index] = mBmp[index2];
				sub[index + 1] = mBmp[index2 + 1];
				sub[index + 2] = mBmp[index2 + 2];
			}
		}

		// 모발 직경 측정
		int[] pts = imageProcess.anayzeHairThickness(sub, sub_w, sub_h);

		Bitmap img = skin_img.getImage();
		Bitmap sub_img = Bitmap.createBitmap(img, l, t, sub_w, sub_h);

		mLenView.setBitmap(sub_img);
		// A non-null result holds two endpoints in box coordinates; they are shifted by the box
		// origin into image coordinates before the label is stored.
		if (pts != null) {
			Point p1 = new Point(pts[0], pts[1]);
			Point p2 = new Point(pts[2], pts[3]);

			double len = getLength(p1, p2);

			HairData data = new HairData(p1, p2, pt_center, len);
			data.p1.x += l;
			data.p1.y += t;
			data.p2.x += l;
			data.p2.y += t;

			int num = skin_img.addLabel(data);

			mLenView.setHairLen(num, data);

			if (!mBtnEdit.isShown()) {
				mBtnEdit.setVisibility(View.VISIBLE);
			}
			if (!mBtnDelete.isShown()) {
				mBtnDelete.setVisibility(View.VISIBLE);
			}
			setResultText();
		}

		sub_img.recycle();

		System.gc();

		return true;
	}

	/**
	 * Euclidean pixel distance scaled by 1000 / ONE_MM. Points (0,0) and (141,0) give 141*1000/282
	 * = 500. setResultText shows this unchanged in the MicroM format and divided by 1000 in the
	 * other.
	 */
	public static double getLength(Point p1, Point p2) {
		double len = Math
				.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y)
						* (p2.y - p1.y));

		len = len * 1000 / ONE_MM;
		return len;
	}

	/**
	 * The length view holds endpoints relative to its crop, so they are shifted back by center
	 * minus the half-box. In thickness mode the selected label is replaced; in pore mode it is
	 * replaced when one is selected, otherwise the data is added as a new label and numbered.
	 */
	public void editLabel() {
		HairData len_data = new HairData(mLenView.getLabelData());
		final int sel = skin_img.getSelLabel();

		final int x = len_data.center.x - MEASURE_W2;
		final int y = len_data.center.y - MEASURE_H2;

		len_data.p1.x += x;
		len_data.p1.y += y;
		len_data.p2.x += x;
		len_data.p2.y += y;

		if (mMeasureMode == HAIR_THICKNESS_MODE) {
			skin_img.editSelLabel(len_data);
		} else if (mMeasureMode == HAIR_PORE_MODE) {
			if (sel >= 0) {
				skin_img.editSelLabel(len_data);
			} else {
				int index = skin_img.addLabel(len_data);

				mLenView.setNumber(index);
			}
		}
	}

	/**
	 * Count mode shows only the label count. Other modes show count, mean and standard deviation,
	 * with the mean and deviation divided by 1000 unless the unit is MicroM.
	 */
	public void setResultText() {
		String strResult = "";
		if (mMeasureMode == HAIR_COUNT_MODE) {
			strResult = String.format(
					getResources().getString(R.string.count_result),
					skin_img.getMeasureCount());
		} else {
			if (mUnit == System_Activity.HairUnit.MicroM) {
				strResult = String.format(
						getResources().getString(
								R.string.thickness_result_micro),
						skin_img.getMeasureCount(),
						skin_img.getMeasureAverage(),
						skin_img.getMeasureStandardDeviation());
			} else {
				strResult = String.format(getResources().getString(
						R.string.thickness_result_mm), skin_img
						.getMeasureCount(),
						skin_img.getMeasureAverage() / 1000,
						skin_img.getMeasureStandardDeviation() / 1000);
			}
		}
		mViewResult.setText(strResult);
	}
}
