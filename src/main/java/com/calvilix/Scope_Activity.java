/*
 * Shows live skin images from a camera in one or two side panes or one full-screen pane, freezes
 * and resumes the picture, and picks one of three lenses. Taps reach a GestureDetector through
 * onTouch, and its listener calls setCamera. When MSSConnect.CONNECT is set and MSS_Service is
 * bound, setCamera, setLens and changePage send request packets, and the service's replies come
 * back through handler, which calls cameraChanged or pageChanged and acks request packets;
 * otherwise setCamera and changePage apply the change locally. mViewIndex picks the pane that
 * receives frames, and live mirrors MSS_Service.mLive. The service is bound in onResume and
 * unbound in onPause.
 */
package com.calvilix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class Scope_Activity extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until binding
	 * completes, so every send checks it first.
	 */
	MSS_Service mMSSService;
		
	/**
	 * Created only in connected mode, so onResume and onPause bind and unbind only then.
	 */
	MSSServiceConnection mMSSConnection;

	LinearLayout mSkinViewLayout;

	GestureDetector gestureDetector;
	
	MyRadioButton mBtnScreen1;
	MyRadioButton mBtnScreen2;

	/**
	 * Index of the selected lens button (0 to 2). cameraChanged sets it to -1 after the first
	 * freeze that follows a lens change, so only that freeze turns straight back to live.
	 */
	int mSelLens;
	
	/**
	 * Index 0 and 1 are the side panes; index 2 is the full-screen pane.
	 */
	SkinView [] skin_img;

	/**
	 * Pane that receives UPDATE_IMAGE frames and whose tap toggles live and freeze; it is 2 while
	 * the full-screen pane is shown.
	 */
	int mViewIndex;
	/**
	 * Saved on entering full screen so a double tap there can restore the earlier pane.
	 */
	int prev_view_index;
	
	/**
	 * Written in onTouch before the event goes to the detector, because the GestureListener
	 * callbacks only get the MotionEvent and need this to know which pane was touched.
	 */
	int touch_view_id;

	InputStream mTestImageIS;
	String mSkinImgPath;
	
	/**
	 * Shares handleMessage's what values with the packetCommand codes, so it must differ from
	 * every code that handler switches on.
	 */
	public final int SET_LENS = 32;

	/**
	 * Pixel size of pane 0 in single-pane mode: the resource value times Resolution.scaledDensity,
	 * set in onCreate; for example 300 at 1.5 gives 450.
	 */
	int scope1_w = 0;
	int scope1_h = 0;
	
	/**
	 * Smaller pane 0 size used when both side panes are shown.
	 */
	int scope2_w = 0;
	int scope2_h = 0;
	
	/**
	 * Local copy of MSS_Service.mLive; UPDATE_IMAGE and SET_LENS redraw only while it is true.
	 */
	boolean live = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the full-screen style applies to the window.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		// With no measurement recorded, this only brings Main_Activity forward, clearing the
		// activities above it; skin_img and mMSSConnection stay null, and onDestroy, onResume and
		// onPause check for that.
		if (MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			this.startActivity(intent);
			
		} else {
			setContentView(R.layout.scope);

			skin_img = new SkinView[3];
			
			mViewIndex = 0;
			mSkinImgPath = new String("skin_sample/skintexture.jpg");

			ImageButton btnExit = (ImageButton) findViewById(R.id.buttonExit);
			btnExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changePage(packetCommand.PAGE_MAIN);
				}
			});

			skin_img[0] = (SkinView) findViewById(R.id.SkinImage);
			skin_img[0].setLiveMode(true);
			skin_img[0].setOnClickListener(this);

			skin_img[1] = (SkinView) findViewById(R.id.SkinImage2);
			skin_img[1].setLiveMode(true);
			skin_img[1].setOnClickListener(this);

			mBtnScreen1 = (MyRadioButton) findViewById(R.id.btn1Screen);
			mBtnScreen1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Single-pane mode: pane 1 is hidden and pane 0 gets its full size; if pane 1
					// was active, pane 0 takes over and the camera is frozen.
					mBtnScreen1.setSelected(true);
					mBtnScreen2.setSelected(false);
					
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) skin_img[0].getLayoutParams();
					lp.width = scope1_w;
					lp.height = scope1_h;
					
					skin_img[1].setVisibility(View.GONE);
					if ( mViewIndex == 1 ) {
						mViewIndex = 0;
						MSS_Service.mLive = live = false;
						setCamera(packetCommand.CAMERA_FREEZE);											
					}
					skin_img[0].setFocus( false );
					skin_img[1].setFocus( false );
					
					skin_img[0].setLayoutParams(lp);			
					mSkinViewLayout.postInvalidate(); 						
				}
			});
			mBtnScreen1.setSelected(true);
			
			mBtnScreen2 = (MyRadioButton) findViewById(R.id.btn2Screen);
			mBtnScreen2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					mBtnScreen1.setSelected(false);
					mBtnScreen2.setSelected(true);
					
					skin_img[1].setVisibility( View.VISIBLE );					
					
					skin_img[1].measure(0, 0);  
				    skin_img[1].getMeasuredWidth();
				    skin_img[1].getMeasuredHeight();  
				    skin_img[1].measure(View.MeasureSpec.AT_MOST, View.MeasureSpec.AT_MOST);
				    skin_img[1].getMeasuredWidth();
				    skin_img[1].getMeasuredHeight();  
				    skin_img[1].measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
				    skin_img[1].getMeasuredWidth();
				    skin_img[1].getMeasuredHeight();  
					
					// Pane 0 shrinks to the two-pane size so both panes fit side by side.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) skin_img[0].getLayoutParams();
					lp.width = scope2_w;
					lp.height = scope2_h;
					
					skin_img[0].setLayoutParams(lp);			
					// Focus is marked only in two-pane mode, where it shows which pane is active.
					skin_img[mViewIndex].setFocus( true );
					
					mSkinViewLayout.postInvalidate(); 										
				}
			});
			
			// Button order gives each lens its index, and onClick sends index + 1 as the lens
			// code.
			int [] lensResList = {
					R.id.btn30,
					R.id.btn50,
					R.id.btn120
			};
			
			for ( int i = 0; i < lensResList.length; i++ ) {
				mBtnLens[i] = (MyRadioButton) findViewById(lensResList[i]);
				mBtnLens[i].setOnClickListener(this);
			}
			
			MSS_Service.mLive = true;
			live = true;
			mBtnLens[0].setSelected(true);
			mSelLens = 0;									
						
			Resources res = getResources();
			
			scope1_w = res.getInteger(R.integer.scope1_w);
			scope1_h = res.getInteger(R.integer.scope1_h);
			
			scope2_w = res.getInteger(R.integer.scope2_w);
			scope2_h = res.getInteger(R.integer.scope2_h);			
					
			scope1_w =(int)(scope1_w * Resolution.scaledDensity) ;
			scope1_h =(int)(scope1_h * Resolution.scaledDensity) ;
			
			scope2_w =(int)(scope2_w * Resolution.scaledDensity) ;
			scope2_h =(int)(scope2_h * Resolution.scaledDensity);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) skin_img[0].getLayoutParams();
			lp.width = scope1_w;
			lp.height = scope1_h;								
			skin_img[0].setLayoutParams(lp);
			mBtnLens[0].setSelected(true);
			mSelLens = 0;			
			// The full-screen pane gets a 4:3 width from the display height, e.g. a height of 720
			// gives 960.
			int h = getWindowManager().getDefaultDisplay().getHeight();
			
			skin_img[2] = (SkinView) findViewById(R.id.full_image);
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) skin_img[2].getLayoutParams();
			rp.width = h * 4/3;
			skin_img[2].setLayoutParams( rp );
			
			gestureDetector = new GestureDetector(skin_img[2].getContext(), new GestureListener());
			skin_img[0].setOnTouchListener(this);
			skin_img[1].setOnTouchListener(this);
			skin_img[2].setOnTouchListener(this);
			skin_img[2].setLiveMode(true);
			skin_img[2].setVisibility(View.GONE);

			skin_img[0].setFreezeBorder(0);
			skin_img[1].setFreezeBorder(0);
			skin_img[2].setFreezeBorder(0);

			mSkinViewLayout = (LinearLayout) findViewById(R.id.laout_skin_view);						
			
			// When connected, the service is bound later in onResume and SET_LENS fires 100 ms
			// from now. Otherwise a sample image from the assets is shown in pane 0.
			if (MSSConnect.CONNECT) {
				mMSSConnection = new MSSServiceConnection();
				handler.sendEmptyMessageDelayed(SET_LENS, 100);
			} else {
				AssetManager am = getResources().getAssets();
				try {
					mTestImageIS = am.open(mSkinImgPath);
					skin_img[0].setImageFile(mTestImageIS);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The result goes back to the framework; GestureListener.onDown returns true, so the rest
		// of each gesture keeps arriving.
		touch_view_id = v.getId();
		return gestureDetector.onTouchEvent(event);
	}
	

	/**
	 * Only PAGE_MAIN is handled, and it finishes this activity; the return value tells whether the
	 * type was handled.
	 */
	private boolean pageChanged(byte type) {
		boolean re = true;
				
		switch (type) {
		case packetCommand.PAGE_MAIN:
			finish();
			break;
		default:
			re = false;			
			break;
		}
		
		return re;
	}
	

	/**
	 * When connected and bound, the page change waits for the service to send the packet back to
	 * handler; before binding completes, or when not connected, it is applied at once.
	 */
	private void changePage(byte page) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, page, null,  (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pageChanged(page);
		}
	}
	
	/**
	 * Same route as changePage: either a camera request to the service or a direct call to
	 * cameraChanged.
	 */
	private void setCamera(byte status) {
		if ( MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_CAMERA, status, null,  (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}				
		} else {
			cameraChanged(status);
		}	
	}
	
	private void cameraChanged(byte status){
		switch (status) {
		case packetCommand.CAMERA_LIVE:
			MSS_Service.mLive = live = true;			
			if (!MSSConnect.CONNECT) {
				if(mTestImageIS != null)
					try {
						// A stream decodes once, so the sample is opened again for every live.
						mTestImageIS.close();
						mTestImageIS = getResources().getAssets().open(mSkinImgPath);
						skin_img[ mViewIndex ].setImageFile(mTestImageIS);
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			break;
		// After a lens change (mSelLens >= 0) the freeze waits 200 ms on this thread and then asks
		// for live again, so the new lens shows a running picture.
		case packetCommand.CAMERA_FREEZE:
			MSS_Service.mLive = live = false;
			if ( mSelLens >= 0 ) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				setCamera(packetCommand.CAMERA_LIVE);
				mSelLens = -1;
			}
			skin_img[ mViewIndex ].postInvalidate();				
			mSkinViewLayout.postInvalidate();
						
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mMSSConnection != null)
			bindService(new Intent(this, MSS_Service.class), mMSSConnection,
					Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMSSConnection != null) {
			// The handler is detached before unbinding so the service no longer posts to this
			// paused activity.
			if (mMSSService != null)
				mMSSService.setHandler(null);
			unbindService(mMSSConnection);
		}
	}

	@Override
	public void onDestroy() {
		// skin_img is null when onCreate redirected to Main_Activity.
		if ( skin_img != null) {
			if ( skin_img[0] != null ) skin_img[0].release();
			if ( skin_img[1] != null ) skin_img[1].release();
			if ( skin_img[2] != null ) skin_img[2].release();
		}
		if ( mTestImageIS != null )
			try { mTestImageIS.close(); } catch (IOException e) { e.printStackTrace(); }
		super.onDestroy();
	}
		
	/*
	 * Main thread handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte [] packet;
			byte status = 0;
			byte type = 0;

			packet = (byte [])msg.obj;
			// Messages without a packet keep status and type at 0.
			if(packet != null) {
				status = packetProc.parsingStatus(packet);
				type = packetProc.parsingType(packet);
			}
			switch (msg.what) {
			case packetCommand.CATEGORY_CAMERA:
				cameraChanged(type);
				// Only packets that are requests get an ack.
				if (mMSSService != null && (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ)) {
					mMSSService.sendAckPacket( packet );
				}
				break;
			case packetCommand.CATEGORY_PAGE:
				pageChanged(type);
				if (mMSSService != null && (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ)) {
					mMSSService.sendAckPacket( packet );
				}
				break;
			case packetCommand.UPDATE_IMAGE:
				// A new frame is drawn only into the active pane and only while live.
				if ( live ) {
					skin_img[ mViewIndex ].updateImage();
				}
				break;
			case packetCommand.SOCKET_ERROR:				
				MyAlertDialog ad = new MyAlertDialog(Scope_Activity.this);
			    Resources res = getResources();
				ad.setTitle(R.string.discon_title);
				ad.setMessage( res.getString(R.string.discon_msg) );
				ad.setPositiveButton(res.getString(R.string.ok),  
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface m_cDialog, int m_nWhich) {
						m_cDialog.dismiss();							
					}
				});
				ad.show();
				break;							
			// Start-up lens selection: lens 30, a 200 ms pause, then a freeze, which cameraChanged
			// turns back to live because mSelLens is still 0.
			case SET_LENS :
				try {
					setLens(packetCommand.LENS_30);
					Thread.sleep(200);
					setCamera(packetCommand.CAMERA_FREEZE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if ( live ) {
					skin_img[ mViewIndex ].updateImage();
				}
				break;
			default:
				break;
			}
		}
	};
		/**
		 * As soon as the service is bound, it gets this activity's handler and lens 30 is
		 * requested.
		 */
		class MSSServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mMSSService = ((MSS_Service.MSS_ServiceBinder) service)
					.getService();
			if (mMSSService != null) { 
				mMSSService.setHandler(handler);
				setLens(packetCommand.LENS_30);
			} 
		}

		public void onServiceDisconnected(ComponentName className) {
			mMSSService = null;
		}
	};
	

	@Override
	public void onBackPressed() {
		changePage(packetCommand.PAGE_MAIN);
	}

	/**
	 * Filled by the loop in onCreate; each element holds a lens button.
	 */
	MyRadioButton [] mBtnLens = new MyRadioButton[3];
	

	@Override
	public void onClick(View view) {
		// The clicked button is selected and all the others are deselected. A lens change is
		// followed by a freeze request, e.g. index 2 sends code 3 and then CAMERA_FREEZE.
		int sel = view.getId();
				
		for ( int i = 0; i < 3; i++ ) {			
			if ( sel == mBtnLens[i].getId() ) {
				mBtnLens[i].setSelected(true);
				mSelLens = i;
				setLens( (byte) (mSelLens + 1) );
								
				try {
					Thread.sleep(200);
					setCamera(packetCommand.CAMERA_FREEZE);					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			} else {
				mBtnLens[i].setSelected(false);				
			}
		}		
	}

	/**
	 * Nothing is sent when not connected or before the service is bound.
	 */
	private void setLens(byte type) {
		if ( MSSConnect.CONNECT) {
			if ( mMSSService != null ) {
				try {
					mMSSService.sendReqSetPacket(packetCommand.CATEGORY_LENS, type, null, (byte) 0);					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 스캐너 이벤트 처리
	 */
	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		boolean after_double = false;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Maps the touched view to its pane index; taps on any other view are ignored.
			int index = 0;
			
			switch ( touch_view_id ) {
				case R.id.SkinImage:
					index = 0;
					break;
				case R.id.SkinImage2:
					index = 1;
					break;					
				case R.id.full_image:
					index = 2;
					break;
				default:
					return true;
			}	
			
			// A tap on the active pane toggles freeze and live; a tap on another pane makes it
			// active and starts live.
			if (mViewIndex == index) {			
				if ( live ) {
					setCamera(packetCommand.CAMERA_FREEZE);
				} else {
					setCamera(packetCommand.CAMERA_LIVE);
				}				
			} else {	
				mViewIndex = index;				
				skin_img[0].setFocus(false);
				skin_img[1].setFocus(false);
				skin_img[index].setFocus(true);				
				setCamera(packetCommand.CAMERA_LIVE);
			}					
			skin_img[index].postInvalidate();				
			mSkinViewLayout.postInvalidate();			
			
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			after_double = true;
			switch ( touch_view_id ) {
				// Leaving full screen: the side panes get touches back, the earlier pane becomes
				// active again, and it gets focus only if pane 1 is visible.
				case R.id.full_image:
					skin_img[0].setOnTouchListener(Scope_Activity.this);
					skin_img[1].setOnTouchListener(Scope_Activity.this);
					skin_img[2].setOnTouchListener(null);					
					skin_img[2].setVisibility(View.GONE);
					mViewIndex = prev_view_index;
					if ( skin_img[1].getVisibility() == View.VISIBLE ) 
						skin_img[mViewIndex].setFocus(true);
					setCamera(packetCommand.CAMERA_LIVE);
					skin_img[mViewIndex].postInvalidate();				
					mSkinViewLayout.postInvalidate();
					break;
				case R.id.SkinImage:
				case R.id.SkinImage2:					
					// Entering full screen: only the full-screen pane takes touches, and the
					// current pane is saved for the return.
					skin_img[0].setOnTouchListener(null);
					skin_img[1].setOnTouchListener(null);
					skin_img[2].setOnTouchListener(Scope_Activity.this);
					
					skin_img[0].setFocus(false);
					skin_img[1].setFocus(false);
					
					skin_img[2].setVisibility(View.VISIBLE);
					prev_view_index = mViewIndex;
					mViewIndex = 2;
					setCamera(packetCommand.CAMERA_LIVE);
					skin_img[mViewIndex].postInvalidate();				
					mSkinViewLayout.postInvalidate();																				
					break;
				default :
					
					break;
			}
			
			return true;
		}

	}
}
