/*
 * Lets the user choose one of six age ranges, stores its index in CustomerInfo.SEL_CUSTOMER_AGE
 * when Next is pressed, and opens SelectCourse_Activity. Back, Home and the system back key all
 * ask for the main page through changePage. In connected mode the request goes to MSS_Service,
 * which sends the packet back to handler, and handler then calls pageChanged; otherwise
 * pageChanged runs at once. If no measurement has been recorded, onCreate only brings
 * Main_Activity forward.
 */
package com.calvilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

public class SelectAge_Activity extends Activity {
	
	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;

	/**
	 * Age index 0 to 5; it stays 0 if the user never changes the selection.
	 */
	int mAge = 0;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		if (MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			this.startActivity(intent);
			
		} else {
		
			setContentView(R.layout.select_age);

			RadioGroup radio = (RadioGroup) findViewById(R.id.radioAge);
			radio
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// radio10 to radio60 map to 0 to 5 in order, e.g. radio40 gives 3; any
							// other id leaves mAge unchanged.
							switch (checkedId) {
							case R.id.radio10:
								mAge = 0;
								break;
							case R.id.radio20:
								mAge = 1;
								break;
							case R.id.radio30:
								mAge = 2;
								break;
							case R.id.radio40:
								mAge = 3;
								break;
							case R.id.radio50:
								mAge = 4;
								break;
							case R.id.radio60:
								mAge = 5;
								break;
							}
						}
					});
	
			ImageButton btnNext;
			btnNext = (ImageButton) findViewById(R.id.buttonNext);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chosen age index is the one the grades read.
					CustomerInfo.SEL_CUSTOMER_AGE = mAge;
					Intent intent = new Intent(SelectAge_Activity.this, SelectCourse_Activity.class);						
					startActivityForResult(intent, 0);						
				}
			});
	
			ImageButton btnBack = (ImageButton) findViewById(R.id.buttonBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePage(packetCommand.PAGE_MAIN);	
				}
			});
			
			ImageButton btnHome = (ImageButton) findViewById(R.id.buttonHome);
			btnHome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePage(packetCommand.PAGE_MAIN);
				}
			});
			
			// The service is bound in onResume only when this connection exists.
			if (MSSConnect.CONNECT)
				mMSSConnection = new MSSServiceConnection();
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
			// activity.
			if (mMSSService != null)
				mMSSService.setHandler(null);
			unbindService(mMSSConnection);
		}
	}

	private void changePage(byte page) {
		// Before binding completes, the page change is applied locally rather than waiting for the
		// service.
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

	/*
	 * Main thread handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str;
			byte [] packet;
			byte status = 0;
			byte type = 0;

			switch (msg.what) {
			case packetCommand.CATEGORY_PAGE:
				// Only page packets are parsed; a message with no packet is ignored.
				packet = (byte [])msg.obj;
				if(packet != null) {
					status = packetProc.parsingStatus(packet);
					type = packetProc.parsingType(packet);
					// pageChanged runs only when the service is bound, because of the
					// short-circuit; an ack goes out only if the page was handled and the packet
					// was a request.
					if (mMSSService != null && pageChanged(type))
						if( status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ){
							mMSSService.sendAckPacket( packet );
						}
				}
				break;
			case packetCommand.SOCKET_ERROR:
				str = "Disconnect";
				if (str != null) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							SelectAge_Activity.this);
					ad.setTitle("Confirm");
					ad.setMessage(str);
					ad.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface m_cDialog, int m_nWhich) {
							m_cDialog.dismiss();							
						}
					});
					ad.show();
				}
				break;							
				
			default:
				break;
			}
		}
	};
	/**
	 * On connect, the service gets this activity's handler so page packets reach it.
	 */
	class MSSServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mMSSService = ((MSS_Service.MSS_ServiceBinder) service)
					.getService();
			if (mMSSService != null) 
				mMSSService.setHandler(handler);
		}

		public void onServiceDisconnected(ComponentName className) {
			mMSSService = null;
		}
	};
	

	/**
	 * Only PAGE_MAIN is handled, and it finishes this activity; the result tells the handler
	 * whether to ack.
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
	
	@Override
	public void onBackPressed() {
		changePage(packetCommand.PAGE_MAIN);
	}
}
