/*
 * Shows a scalp image, lets the user freeze it and measure hair area against a mask, then saves
 * the area to the database and returns the record id. Without a device connection the bundled
 * sample image is used, and camera and page commands are applied at once by cameraChanged and
 * pageChanged. With a connection, those commands go out as request packets through MSS_Service.
 * The device's packets come back through the handler, which then calls the same two methods. The
 * fields live, mAnalyzing and mArea, and the static MSS_Service.mLive, carry the state between
 * button handlers, the handler and analysis().
 */
package com.calvilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HairArea_Activity extends Activity {
	
	/**
	 * Intent extra key that carries the hair-area record id in and out; a missing extra reads as
	 * -1.
	 */
	public final static String HAIR_AREA_ID = "HaireAreaID";
	/**
	 * Denominator of the percentage that analysis() shows next to the measured area.
	 */
	public final static int HAIR_TOTAL_AREA = 181872;
	InputStream mTestImageIS;
	SkinView skin_img;
	TextView mViewResult, mConnectState;
	CheckBox mBtnViewSample;
	/**
	 * Set in onServiceConnected and nulled on disconnect; while null, camera and page requests are
	 * handled locally even when connected.
	 */
	MSS_Service mMSSService;		
	/**
	 * Created in onCreate only when connected; bind and unbind in onResume and onPause run only if
	 * it exists.
	 */
	MSSServiceConnection mMSSConnection;
	int mViewIndex = 0;
	/**
	 * Kept equal to MSS_Service.mLive; it picks freeze or live on an image tap and gates image
	 * refreshes in the handler.
	 */
	boolean live = false;
	/**
	 * Filled from assets in onCreate; if it stays null, analysis() returns false.
	 */
	byte[] mMaskData = null;
	/**
	 * True from the start of an analysis until the retry press, which flips the analysis button
	 * between measure and retry.
	 */
	boolean mAnalyzing = false;
	/**
	 * Area from the last analysis; Next saves nothing while it is 0.
	 */
	int mArea;
	/**
	 * Record id: -1 makes Next insert a new row, any other value updates that row.
	 */
	int mDBId;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the window is built with
		// it.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        
        // With no measurement counted, control returns to Main_Activity and no layout is inflated,
        // so the views stay null; onResume and onDestroy check for that.
        if(MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
        
			setContentView(R.layout.hair_area);
	        
	        mDBId = getIntent().getIntExtra(HAIR_AREA_ID, -1);
	        
	        AssetManager am = getResources().getAssets();
		    InputStream is;
		    
	        try {
				is = am.open("mask.dat");
				int size = is.available();
				mMaskData = new byte[size];
		    	is.read(mMaskData);
		    	is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
			TextView view = (TextView)findViewById(R.id.customer);
			view.setText(CustomerInfo.SEL_CUSTOMER_INFO);
			
			mConnectState = (TextView)findViewById(R.id.viewConnectState);
			
			skin_img = (SkinView)findViewById(R.id.SkinImage);
			skin_img.setLiveMode(true);
			skin_img.showCirCle(true);
			// A tap toggles between freeze and live. When connected, the flag changes only once
			// the device answers through the handler.
			skin_img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (live) setCamera(packetCommand.CAMERA_FREEZE);
					else setCamera(packetCommand.CAMERA_LIVE);
				}
			});
			
			ImageButton btnBack = (ImageButton)findViewById(R.id.buttonBack);
			btnBack.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					changePage(packetCommand.PAGE_CUSTOMER);
				}
			});
			
			ImageButton btnNext = (ImageButton)findViewById(R.id.buttonNext);
			btnNext.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// Saves only when an area was measured and the database opens; either way the
					// page then returns to the customer page.
					TCS_DB db = new TCS_DB();
					if (mArea > 0 && db.open(Main_Activity.mDBFilePath)) {
						HairAreaData data = new HairAreaData();
						data.mId = mDBId;
						data.mUserId = CustomerInfo.SEL_CUSTOMER_ID;
						data.mArea = mArea;
						// An insert returns the new id into mDBId; an update keeps the id that was
						// passed in.
						if (data.mId < 0) {
							mDBId = (int) db.insertHairAreaResult(data);
						} else {
							db.updateHairAreaResult(data);
						}
						
						// After a save, the image written by analysis() is renamed with the record
						// id as a prefix, so id 12 gives "12_" followed by the old file name. The
						// id then goes back to the caller with result code 5.
						if(mDBId >= 0) {
							String image_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
							String strImageFile = String.format("%s%s.jpg", image_path, MeasureInfo.hair_name[4]);
							String strNewImageFile = String.format("%s%d_%s.jpg", image_path, mDBId, MeasureInfo.hair_name[4]);
							
							File file = new File(strImageFile);
							File fileNew = new File(strNewImageFile);
							file.renameTo(fileNew);

							getIntent().putExtra(HAIR_AREA_ID, mDBId);
							setResult(5, getIntent());
						}
						
						CustomerInfo customer = new CustomerInfo(null);
						customer.mId = data.mUserId;
						customer.mLastVisitedTime = data.mDate;
						db.updateCustomer(customer);
						
						db.close();
					}
					
					changePage(packetCommand.PAGE_CUSTOMER);
				}
			});
			// Stays disabled until cameraChanged finishes an analysis.
			btnNext.setEnabled(false);
			
			Button bntAna = (Button)findViewById(R.id.buttonAnalysis);
			bntAna.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v){	
					// Does nothing with no image. During an analysis the press means retry: mArea
					// goes to 0, the result text is reset, Next is disabled and the camera returns
					// to live.
					if ( skin_img.getImageData() != null ) {
						if (mAnalyzing) {
							skin_img.setTouchAction(false);
							mAnalyzing = false;
							Button button = (Button)findViewById(R.id.buttonAnalysis);
							button.setText(getResources().getString(R.string.btn_measure));
							((ImageButton)findViewById(R.id.buttonNext)).setEnabled(false);
							mArea = 0;
							String strResult = String.format(getResources().getString(R.string.area_result), 0, 0, (float)0);
							mViewResult.setText(strResult);
							setCamera(packetCommand.CAMERA_LIVE);
							skin_img.postInvalidate();
						} else {
							// The analysis itself runs in cameraChanged, either directly or when
							// the device's reply reaches the handler.
							setCamera(packetCommand.CAMERA_ANALYSIS);
						}
					}
				}
			});
			
			mViewResult = (TextView)findViewById(R.id.textResult);
			
			String strResult = String.format(getResources().getString(R.string.area_result), 0, 0, (double)0);
			mViewResult.setText(strResult);

			MSS_Service.mLive = true;
			live = true;
			
			// Offline, the sample image is shown and the demo marker is made visible. Online, only
			// the connection object is made here; it is bound in onResume.
			if (!MSSConnect.CONNECT) {	
				try {
			    	is = am.open("hair_sample/hair.jpg");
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
    }
	
	/**
	 * Both known pages finish this activity; any other type returns false and does nothing.
	 */
	private boolean pageChanged(byte type) {
		boolean mb_ret = true;
		switch (type) {
		case packetCommand.PAGE_MAIN:
			finish();
			break;
		case packetCommand.PAGE_CUSTOMER:
			finish();
			break;
		default:
			mb_ret = false;
			break;
		}
		return mb_ret;
	}
	
	/**
	 * When connected with a bound service, the page change is sent as a set request and applied
	 * when the device's packet reaches the handler; otherwise it is applied at once.
	 */
	private void changePage(byte type) {
		if ( MSSConnect.CONNECT && mMSSService != null ) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else pageChanged(type);
	}
	
	// 1=live, 2=still, 3=start measure
	private void setCamera(byte type) {
		// Same routing as changePage: a device request when connected and bound, otherwise a
		// direct cameraChanged call.
		if ( MSSConnect.CONNECT && mMSSService != null ) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_CAMERA, type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else cameraChanged(type);
	}
	
	/**
	 * Live and freeze update both live flags and redraw. An analysis runs only while mAnalyzing is
	 * false, so repeated requests do nothing until retry clears it.
	 */
	private void cameraChanged(byte type) {
		switch(type) {
		case packetCommand.CAMERA_LIVE: // live
			MSS_Service.mLive = true;
			live = true;
			if ( !MSSConnect.CONNECT && mTestImageIS != null ) skin_img.setImageFile(mTestImageIS);
			skin_img.postInvalidate();
			break;
		case packetCommand.CAMERA_FREEZE: // still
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
				Button button = (Button)findViewById(R.id.buttonAnalysis);
				button.setText(getResources().getString(R.string.btn_retry));
				
				// Next is enabled whatever analysis() returns. On failure mArea is still 0, set by
				// the retry press or its initial value, so Next saves nothing.
				analysis();
				
				((ImageButton)findViewById(R.id.buttonNext)).setEnabled(true);
	
				skin_img.setTouchAction(true);
				skin_img.postInvalidate();
			}
			break;
		}
	}
	
	/**
	 * No local fallback: the LED mode is only ever sent to the device.
	 */
	private void setLEDMode(byte type) {
		if( MSSConnect.CONNECT && mMSSService != null ) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_LEDMODE, type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// mConnectState is null when onCreate redirected to Main_Activity.
		if ( mConnectState != null ) {
			if ( !MSSConnect.CONNECT ) mConnectState.setBackgroundResource(R.drawable.disconnect);
			else mConnectState.setBackgroundResource(R.drawable.connect);
		}
		
		// Binds on every resume; onServiceConnected then registers the handler with the service.
		if ( mMSSConnection != null ) {
			bindService(new Intent(this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if ( mMSSConnection != null ) {
			// The handler is detached before unbinding so packets no longer reach a paused
			// activity.
			if ( mMSSService != null ) mMSSService.setHandler(null);
			unbindService(mMSSConnection);
		}
	}
	
	@Override
	public void onDestroy() {
		if ( skin_img != null ) skin_img.release();
		// Clears the shared live flag as this screen goes away.
		MSS_Service.mLive = false;
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed() {
        // Back takes the same route as the Back button.
        changePage(packetCommand.PAGE_CUSTOMER);
    }
	
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	// msg.what carries the category and msg.obj the packet; status and type stay 0 when
        	// there is no packet.
        	byte[] packet = (byte[])msg.obj;
        	
        	byte status = 0;
        	byte type = 0;

        	if ( packet != null ) {
	        	status = packetProc.parsingStatus(packet);
	        	type = packetProc.parsingType(packet);
        	}
        	
        	// Only LED, camera and page messages reach the acknowledgement after the switch; every
        	// other case returns early without one.
        	switch(msg.what) {
        	case packetCommand.CATEGORY_LEDMODE:
        		break;
        	case packetCommand.CATEGORY_CAMERA:
        		cameraChanged(type);
        		break;
        	case packetCommand.CATEGORY_PAGE:
        		pageChanged(type);
        		break;
        	case packetCommand.SOCKET_ERROR:
        		mConnectState.setBackgroundResource(R.drawable.disconnect);
        		
        		AlertDialog.Builder ad = new AlertDialog.Builder(HairArea_Activity.this);
				Resources res = getResources();
				
				ad.setTitle(R.string.discon_title);
        		ad.setMessage(res.getString(R.string.discon_msg));
        		
        		ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
        			}
        		});
        		
        		ad.show();
        		return;
        	case packetCommand.UPDATE_IMAGE:
        		// Refreshes only in live mode, so a frozen or analysed image is kept.
        		if ( live ) skin_img.updateImage();	
        		return;
        	case packetCommand.SET_LED_MODE:
        		setLEDMode(packetCommand.LEDMODE_PL);
        		return;
        	default:
        		return;
        	}
        	
        	// acknowledge the handled packet to the device
        	if ( mMSSService != null && (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ) ) mMSSService.sendAckPacket(packet);
        };
    };
    
    /**
     * Links the bound MSS_Service to this activity: connecting stores the service and registers
     * the handler, and disconnecting nulls the field.
     */
    class MSSServiceConnection implements ServiceConnection {
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		mMSSService = ((MSS_Service.MSS_ServiceBinder) service).getService();
    		if ( mMSSService != null ) mMSSService.setHandler(handler);
    	}

        public void onServiceDisconnected(ComponentName name) {
        	mMSSService = null;
        }
    };
    
    /**
     * Saves the current image under external storage, decodes it, and measures the hair area with
     * the mask and the view's size. It then shows area, total and percentage; for example, 90936
     * of 181872 shows 50 percent.
     */
    private boolean analysis() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
		String strImageFile = String.format("%s%s.jpg", path, MeasureInfo.hair_name[4]);
		
		InputStream is = null;
		
		// A stream is opened only offline; when connected, saveSkinImage receives null.
		if (!MSSConnect.CONNECT) {
			AssetManager assets = getResources().getAssets();
			
			try {
				is = assets.open("hair_sample/hair.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Measure_Activity.saveSkinImage(strImageFile, is);
		byte[] src = jpegProcess.jpegDecode(strImageFile);
		
		// Returns before mArea or the result text change when decoding fails or no mask was
		// loaded.
		if ( src == null ) return false;
		if ( mMaskData == null ) return false;
		
		int w = skin_img.getW();
		int h = skin_img.getH();
		
		mArea = imageProcess.anayzeHairArea(src, mMaskData, w, h);
		String strResult = String.format(getResources().getString(R.string.area_result), mArea, HAIR_TOTAL_AREA, (float) mArea / (float) HAIR_TOTAL_AREA * 100.f);
		mViewResult.setText(strResult);

		return true;
	}
}
