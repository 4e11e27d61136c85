/*
 * Lets the user pick either the full measurement course or any of five single measurements, then
 * opens Measure_Activity with a boolean array marking the chosen ones. When
 * MeasureInfo.measure_count is zero it returns to Main_Activity instead and builds no screen. If
 * MSSConnect.CONNECT is set, page changes go to the bound MSS_Service as a page request, and the
 * screen changes only when the service sends a page message back to the handler; otherwise
 * pageChanged runs at once. The service is bound in onResume and unbound in onPause, and the
 * handler is attached only while connected.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class SelectCourse_Activity extends Activity implements View.OnClickListener {
	
	/**
	 * Intent extra key under which pageChanged passes the boolean[] of chosen measurements.
	 */
	final static public String CHECKED_MEASUREMENT = "Checkedmeasurement";

	/**
	 * The first five entries line up by index with cbtnMeasure, so the first selected check button
	 * picks its page; the sixth, PAGE_SENSOR, is reached at index five when the search finds no
	 * selection.
	 */
	final static public byte[] PACKET_SEQ = { packetCommand.PAGE_TEXTURE, packetCommand.PAGE_PIGMENTATION, packetCommand.PAGE_SKINCOLOR,
		packetCommand.PAGE_PORES, packetCommand.PAGE_WRINKLE, packetCommand.PAGE_SENSOR };

	MyRadioButton btnFull, btnSelect;
	ImageButton mNextBtn;

	/**
	 * True while the Full radio is selected; pageChanged then marks every measurement instead of
	 * reading the check buttons.
	 */
	boolean mFullCourse;
	/**
	 * Holds the five check buttons in the same order as PACKET_SEQ; onCreate fills it.
	 */
	MyRadioButton[] cbtnMeasure = new MyRadioButton[5];

	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		super.onCreate(savedInstanceState);
		// With no measurements the layout is never set, so the views and listeners below stay
		// unset and mMSSConnection stays null.
		if (MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
	        setContentView(R.layout.select_course);

	        TextView text = (TextView) findViewById(R.id.customer);
			text.setText(CustomerInfo.SEL_CUSTOMER_INFO);

			int[] checkBtnId = { R.id.checkTexture, R.id.checkPigmentation, R.id.checkSkinTone, R.id.checkPore,
					R.id.checkWrinkle };

			// Check buttons start disabled because the full course is the default choice.
			for (int i = 0; i < checkBtnId.length; i++) {
				cbtnMeasure[i] = (MyRadioButton) findViewById(checkBtnId[i]);
				cbtnMeasure[i].setEnabled(false);
				cbtnMeasure[i].setOnClickListener(this);
			}

			mFullCourse = true;

			btnFull = (MyRadioButton) findViewById(R.id.radioFull);
			btnFull.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					btnSelect.setSelected(false);
					btnFull.setSelected(true);
					mNextBtn.setEnabled(true);

					mFullCourse = true;

					// Clearing every check here means a later switch to Select starts with nothing
					// chosen.
					for (int i = 0; i < cbtnMeasure.length; i++) {
						cbtnMeasure[i].setSelected(false);
						cbtnMeasure[i].setEnabled(false);
					}
				}
			});
			btnFull.setSelected(true);

			btnSelect = (MyRadioButton) findViewById(R.id.radioSelect);
			btnSelect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					btnFull.setSelected(false);
					btnSelect.setSelected(true);

					mFullCourse = false;

					// Next stays enabled only if a check button is still selected; after coming
					// from Full all are cleared, so Next is off until one is toggled.
					boolean bFlag = false;
					for (int i = 0; i < cbtnMeasure.length; i++) {
						cbtnMeasure[i].setEnabled(true);
						if (cbtnMeasure[i].isSelected()) {
							bFlag = true;
						}
					}
					mNextBtn.setEnabled(bFlag);
				}
			});

			mNextBtn = (ImageButton) findViewById(R.id.buttonNext);
			mNextBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int idx;
					// Full course always starts from index 0, PAGE_TEXTURE.
					if (mFullCourse) {
						idx = 0;
					} else {
						// first selected item; the last sequence entry when none is selected
						int i;
						for (i = 0; i < cbtnMeasure.length && !cbtnMeasure[i].isSelected(); i++) {
						}
						idx = i;
					}
					// PAGE_SENSOR opens the measurement screen directly, skipping the service
					// request; for example, with only Pore checked the loop stops at 3, giving
					// PAGE_PORES, which goes through changePage.
					if (PACKET_SEQ[idx] == packetCommand.PAGE_SENSOR) {
						pageChanged(PACKET_SEQ[idx]);
					} else {
						changePage(PACKET_SEQ[idx]);
					}
				}
			});

			ImageButton btnBack = (ImageButton) findViewById(R.id.buttonBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			ImageButton btnHome = (ImageButton) findViewById(R.id.buttonHome);
			btnHome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Resources res = getResources();
					MyAlertDialog ad = new MyAlertDialog(SelectCourse_Activity.this);
					ad.setTitle(res.getString(R.string.confirm));
					ad.setMessage(res.getString(R.string.home_msg));

					ad.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Going through changePage means that, with a connected service, the
							// main screen opens only after the service answers.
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

			// The connection object exists only in connected mode; onResume and onPause test it
			// for null.
			if (MSSConnect.CONNECT)
				mMSSConnection = new MSSServiceConnection();
			
			SharedPreferences sharedPreferences = getSharedPreferences(Main_Activity.PREF_NAME, 0);
			boolean bMoisture = sharedPreferences.getBoolean("MeasureMoisture", false);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (mMSSConnection != null) {
			// Bound on every resume and paired with the unbind in onPause.
			bindService(new Intent(this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMSSConnection != null) {
			// Detaches this activity's handler from the service before unbinding.
			if (mMSSService != null)
				mMSSService.setHandler(null);
			unbindService(mMSSConnection);
		}
	}

	class MSSServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMSSService = ((MSS_Service.MSS_ServiceBinder) service).getService();
			if (mMSSService != null) {
				mMSSService.setHandler(handler);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
	}

	private void changePage(byte top_index) {
		// If CONNECT is set but the service is not yet bound, the page changes locally as in
		// standalone mode.
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, top_index, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pageChanged(top_index);
		}
	}

	/**
	 * Returns true for PAGE_MAIN and the measurement pages and false for any other code; the
	 * handler acks only on true.
	 */
	private boolean pageChanged(byte type) {
		boolean bRet = true;

		switch (type) {
		case packetCommand.PAGE_MAIN:
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case packetCommand.PAGE_TEXTURE:
		case packetCommand.PAGE_PIGMENTATION:
		case packetCommand.PAGE_SEBUM:
		case packetCommand.PAGE_SKINCOLOR:
		case packetCommand.PAGE_KERATIN:
		case packetCommand.PAGE_PORES:
		case packetCommand.PAGE_WRINKLE:
		case packetCommand.PAGE_SENSOR: {
			// Every measurement page code leads to the same Measure_Activity; the type code itself
			// is not put in the intent.
			boolean measurement[] = new boolean[MeasureInfo.measure_count];
			if (mFullCourse) {
				for (int i = 0; i < MeasureInfo.measure_count; i++) {
					measurement[i] = true;
				}
			} else {
				for (int i = 0; i < MeasureInfo.measure_count; i++) {
					measurement[i] = cbtnMeasure[i].isSelected();
				}
			}

			Intent intent2 = new Intent(this, Measure_Activity.class);
			intent2.putExtra(CHECKED_MEASUREMENT, measurement);
			// Extras from the incoming intent are copied after CHECKED_MEASUREMENT, so an incoming
			// extra with that key would replace it.
			intent2.putExtras(getIntent());
			startActivityForResult(intent2, 0);
			break;
		}
		default:
			bRet = false;
			break;
		}

		return bRet;
	}

	/**
	 * Listener for the five check buttons only; each click toggles one and recomputes whether Next
	 * may be enabled.
	 */
	public void onClick(View v) {
		MyRadioButton btn = (MyRadioButton) v;
		btn.toggleSelect();

		boolean bEnable = false;
		for (int i = 0; i < cbtnMeasure.length; i++) {
			if (cbtnMeasure[i].isSelected()) {
				bEnable = true;
				break;
			}
		}

		mNextBtn.setEnabled(bEnable);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("test", "onRestoreInstanceState");
	}

	/**
	 * Receives messages from MSS_Service once onServiceConnected passes it in with setHandler.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case packetCommand.CATEGORY_PAGE:
				byte[] pData = (byte[]) msg.obj;
				if (pData != null) {
					// Status and type are taken from the received packet; the type is used as the
					// page to open.
					byte status = packetProc.parsingStatus(pData);
					byte type = packetProc.parsingType(pData);
					// Page messages are acted on only while the service is bound.
					if (mMSSService != null) {
						if (pageChanged(type)) {
							// Only a get or set request is acknowledged, and only after
							// pageChanged accepted the type.
							if (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ)
								mMSSService.sendAckPacket(pData);
						}
					}
				}
				break;
			case packetCommand.SOCKET_ERROR:
				// A fixed message is shown in a dialog whose single button just dismisses it,
				// leaving the user on this screen.
				String toast = "Disconnect";
				if (toast != null) {
					MyAlertDialog ad = new MyAlertDialog(SelectCourse_Activity.this);
					Resources res = getResources();

					ad.setTitle(res.getString(R.string.confirm));
					ad.setMessage(toast);

					ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					ad.show();
				}
				break;
			}
		}
	};
}
