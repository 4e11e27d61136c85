/*
 * Settings screen where the user picks skin and hair lenses, the measurement mode, moisture
 * measurement, the hair unit and the language, clears stored results, and reconnects to the access
 * point. onCreate either sends the user back to Main_Activity when MeasureInfo.measure_count is
 * zero, or loads every choice from shared preferences and calls reset. reset wires the buttons and
 * shows the loaded state, onClick keeps the fields in step with the buttons, and onDestroy writes
 * the fields back. Connection attempts run through one handler, which is also given to MSS_Service
 * and the progress dialog and reacts to TRY_CONNECT, CONNECT, DISCONNECT, TIME_OUT and
 * CONNECT_CANCEL.
 */
package com.calvilix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class System_Activity extends Activity implements OnClickListener {
	/**
	 * 1-based position in skin_lens_ids inside reset: 1 is radio30 and 2 is radio50. A stored
	 * value outside 1..2 makes reset throw.
	 */
	int mSkinLensIndex;
	/**
	 * 1-based position in hair_lens_ids, which has only radio120, so 1 is the only valid value.
	 */
	int mHairLensIndex;	
	boolean mMoisture;
	/**
	 * Stored by ordinal under "MeasureMode". The default of 1 maps to Skin.
	 */
	enum MeasurePart{ SkinHair, Skin, Hair};
	MeasurePart	mMode;
	Toast mToast;
	WifiManager wfMgr;

	TextView mAP_text;
	/**
	 * SSID shown in mAP_text. It is loaded from "AP" and replaced by the live connection's SSID
	 * after a return from Wi-Fi settings.
	 */
	String mAPName;
	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;
	ConnectFailAd mConnectFailAd;
	
	/**
	 * Stays null when onCreate redirects, and onDestroy then saves nothing.
	 */
	SharedPreferences.Editor	editor;
	/**
	 * Set just before Wi-Fi settings open, so the next onResume reads the new SSID and tries once
	 * to connect.
	 */
	boolean bCheckWifi = false;
	/**
	 * Stored by ordinal under "HairUnit". The default of 0 maps to MicroM.
	 */
	enum HairUnit{ MicroM, MilliM };
	HairUnit mUnit;
	Resources res;
	/**
	 * Only the DISCONNECT case registers it. Every handled message unregisters it first, so it
	 * waits only until the next message.
	 */
	NetworkReceiver mNetRcv = new NetworkReceiver();
	/**
	 * A new dialog is built for each connection attempt. CONNECT, TIME_OUT or a failed DISCONNECT
	 * dismiss it.
	 */
	MSSSearchPrgsDlg mProDlg;
	/**
	 * Null until a language is chosen, so "LanguageCode" is written only after a choice.
	 */
	String mLanCode;
	Language_Dialog mLanDlg;
	
	/**
	 * Deletes only the direct entries of path. A subdirectory goes only if it is already empty,
	 * and failed deletes are ignored. listFiles returns null for a missing path or a
	 * non-directory, so nothing happens then.
	 */
	public void removeFiles(final String path){
		File file = new File(path);
		File[] files = file.listFiles();
		if(files != null) { for(int i=0; i<files.length; i++) files[i].delete(); }
	}

	public static void setLocale(String charicter, Context context) {
		Locale sysLocale = null;
		// Splits at the first '-': "pt-BR" becomes Locale("pt", "BR"), and "en" becomes
		// Locale("en") with no country.
		int pos = charicter.indexOf('-');
		if(pos >= 0) {
			String lan = charicter.subSequence(0, pos).toString();
			String country = charicter.subSequence(pos+1, charicter.length()).toString();
			sysLocale = new Locale(lan, country); 
		} else sysLocale = new Locale(charicter); 
		Locale.setDefault(sysLocale);
        Configuration config = new Configuration();  
        config.locale = sysLocale;  
        // Changes the default locale and the context's resources only. Views already inflated keep
        // their text, which is why the language handler inflates the layout again.
        context.getResources().updateConfiguration(config,  
                context.getResources().getDisplayMetrics());  
	}
	
	/**
	 * Binds the listeners and the selection state to the layout now in place. It must run after
	 * every setContentView and after the fields are loaded: it indexes the lens arrays with
	 * mSkinLensIndex and mHairLensIndex, and switching on a null mMode throws.
	 */
	void reset(){
		res = getResources();		
		Button btnReset = (Button)findViewById(R.id.ButtonReset);
		btnReset.setOnClickListener( new OnClickListener( ) {
            public void onClick(View v) {
            	final MyAlertDialog ad = new MyAlertDialog( System_Activity.this );
            	ad.setTitle( res.getString(R.string.confirm) );
            	ad.setMessage( res.getString(R.string.delete_all_msg) );
            	ad.setPositiveButton( res.getString(R.string.yes), new DialogInterface.OnClickListener( ) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
		            	// Confirmed reset: deletes every result row from the database at
		            	// Main_Activity.mDBFilePath, then empties the three media folders under
		            	// the app path on external storage.
		            	TCS_DB db = new TCS_DB();
		    			db.open(Main_Activity.mDBFilePath);
		    			db.deleteAllResult();
		    			db.close();
		    			final String strSd = Environment.getExternalStorageDirectory().getAbsolutePath();
		    			removeFiles(strSd + Main_Activity.APP_PATH + "/skin_image");
		    			removeFiles(strSd + Main_Activity.APP_PATH + "/hair_image");
		    			removeFiles(strSd + Main_Activity.APP_PATH + "/hair_data");
					}
				});
				ad.setNegativeButton( res.getString(R.string.no), new DialogInterface.OnClickListener( ) {
					@Override
					public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
               	});
				ad.show();
            } } );	
		
		Button btnConnect = (Button)findViewById(R.id.ButtonConnect);
		btnConnect.setOnClickListener( new OnClickListener( ) {
            public void onClick(View v) {
            	// An open connection is closed first, so the attempt posted below starts from a
            	// closed state.
            	if(mMSSService != null && MSSConnect.CONNECT) mMSSService.close();
        		mProDlg = new MSSSearchPrgsDlg(System_Activity.this);
		        // Hands the handler to the dialog; the handler's CONNECT_CANCEL case drops the
		        // pending timeout and detaches the service.
		        mProDlg.setCancelMessage(handler);
		        mProDlg.show();
				handler.sendEmptyMessage(packetCommand.TRY_CONNECT);
            }		
		});
		
		Button btnWifi = (Button)findViewById(R.id.ButtonWifi);
		btnWifi.setOnClickListener( new OnClickListener( ) {
            public void onClick(View v) {
            	if(mMSSService != null && MSSConnect.CONNECT) mMSSService.close();
            	
				Intent intentConfirm = new Intent();
				intentConfirm.setAction( android.provider.Settings.ACTION_WIFI_SETTINGS );
				// Set before leaving the screen, because onResume runs on return and checks this
				// flag.
				bCheckWifi = true;
            	startActivity(intentConfirm);
            }
		});
		
		Button btnLanguage = (Button)findViewById(R.id.ButtonLanguage);
		btnLanguage.setOnClickListener( new OnClickListener( ) {
			public void onClick(View v) {
				mLanDlg = new Language_Dialog(System_Activity.this, new View.OnClickListener() {
					public void onClick(View v) {
						mLanDlg.dismiss();
						String[] codes = getResources().getStringArray(R.array.language_code);
						int lan_index = mLanDlg.getLanguageIndex();
						// A negative index means no language was chosen, so nothing changes.
						if(lan_index >= 0) {
							mLanCode = codes[lan_index];	
							setLocale(mLanCode, getBaseContext());
							// Returns the chosen code to the caller under the "LanuageCode" extra
							// with result code 8. The layout is then inflated again and rebound,
							// so its text follows the new locale.
							getIntent().putExtra("LanuageCode", mLanCode);
							setResult(8, getIntent());
							setContentView(R.layout.system);
							reset();
						}	
					}
				}, new View.OnClickListener() {
					public void onClick(View v) { mLanDlg.dismiss(); }
				});
				mLanDlg.show();
			}
		});
		
		// Array position plus one equals the stored lens index; for example, mSkinLensIndex 2
		// selects skin_lens_ids[1], which is radio50.
		final int skin_lens_ids[] = { R.id.radio30, R.id.radio50 };
		final int hair_lens_ids[] = { R.id.radio120 };
		
		for(int i=0; i < skin_lens_ids.length; i++) {
			MyRadioButton btn = (MyRadioButton)findViewById(skin_lens_ids[i]);
			btn.setOnClickListener(this);
		}
		
		for(int i=0; i < hair_lens_ids.length; i++) {
			MyRadioButton btn = (MyRadioButton)findViewById(hair_lens_ids[i]);
			btn.setOnClickListener(this);
		}
			
		MyRadioButton btnSkinLens = (MyRadioButton)findViewById(skin_lens_ids[mSkinLensIndex -1]);
		btnSkinLens.setSelected(true);
		MyRadioButton btnHairLens = (MyRadioButton)findViewById(hair_lens_ids[mHairLensIndex -1]);
		btnHairLens.setSelected(true);
		
		MyRadioButton btnMoisture = (MyRadioButton)findViewById(R.id.checkMoisture);
		btnMoisture.setSelected(mMoisture);
		btnMoisture.setOnClickListener(this);
		
		// Built once per reset and shown by the handler's CONNECT case.
		mToast = Toast.makeText(this, res.getString(R.string.connect_msg), Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		switch(mMode) {
			case SkinHair: ((MyRadioButton)findViewById(R.id.radioSkinHair)).setSelected(true); break;
			case Skin: ((MyRadioButton)findViewById(R.id.radioSkin)).setSelected(true); break;
			case Hair: ((MyRadioButton)findViewById(R.id.radioHair)).setSelected(true); break;
		}
		((MyRadioButton)findViewById(R.id.radioSkinHair)).setOnClickListener(this);
		((MyRadioButton)findViewById(R.id.radioSkin)).setOnClickListener(this);
		((MyRadioButton)findViewById(R.id.radioHair)).setOnClickListener(this);
		((MyRadioButton)findViewById(R.id.radioMicroM)).setOnClickListener(this);
		((MyRadioButton)findViewById(R.id.radioMilliM)).setOnClickListener(this);
		// Any unit other than MicroM selects MilliM.
		if(mUnit == HairUnit.MicroM) ((MyRadioButton)findViewById(R.id.radioMicroM)).setSelected(true);
		else ((MyRadioButton)findViewById(R.id.radioMilliM)).setSelected(true);
		
		mAP_text = (TextView)findViewById(R.id.textAP);
		mAP_text.setText(mAPName);
		mConnectFailAd  = new ConnectFailAd( this );
		
		// Exit activity.
		ImageButton btnExit = (ImageButton) findViewById(R.id.buttonExit);
		btnExit.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) { finish(); }
		});
	}

	/**
	 * Every message first unregisters the network receiver, so one registered by an earlier
	 * DISCONNECT does not stay behind.
	 */
	Handler handler = new Handler( ) {
		public void handleMessage(Message msg) {
			mNetRcv.unregisterRcv(System_Activity.this);
			switch (msg.what) {
			case packetCommand.DISCONNECT: {
				SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, 0);
				String mss_ap = pref.getString("AP", "");
				wfMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wfMgr.getConnectionInfo();
				String strCurSSID = info.getSSID();
				// If the phone is on a network other than the saved AP, a receiver is registered
				// to move it there and report back to this handler. Otherwise the failure dialog
				// is shown.
				if(mss_ap != null && !mss_ap.equals(strCurSSID)) mNetRcv.registerRcv(System_Activity.this, handler, mss_ap);
				else {
					mConnectFailAd.setTitle(getResources().getString(R.string.confirm));
			    	mConnectFailAd.setMessage(getResources().getString(R.string.connect_fail_msg));
					mConnectFailAd.show();
					if(mProDlg != null && mProDlg.isShowing()) {
						// Dismissing a dialog whose window is gone can throw
						// IllegalArgumentException. It is swallowed, because the dialog is closed
						// either way.
						try { mProDlg.dismiss(); } catch (IllegalArgumentException e) { } 											
					}						
				}
			} break;

			case packetCommand.CONNECT: {
				// The pending timeout is removed, so a failure dialog cannot follow a success.
				handler.removeMessages(packetCommand.TIME_OUT);
				if(mProDlg != null && mProDlg.isShowing()) {
					try { mProDlg.dismiss(); } catch (IllegalArgumentException e) { } 											
				}		
				mToast.show();
			} break;
			
			case packetCommand.TRY_CONNECT: {
				// With a bound service, the handler is attached and connect starts. With no
				// service, the app goes back to Main_Activity and this screen ends.
				if(mMSSService != null) {
		    		mMSSService.setHandler(handler);
		    		mMSSService.connect();
		    	}
		    	else {
		    		handler.removeMessages(packetCommand.TIME_OUT);
		    		Intent main_intent = new Intent(System_Activity.this, Main_Activity.class);
					startActivity(main_intent);
					System_Activity.this.finish();	
		    	}
			} break;
			
			case packetCommand.TIME_OUT: {	
		    	mConnectFailAd.setTitle(getResources().getString(R.string.confirm));
		    	mConnectFailAd.setMessage(getResources().getString(R.string.connect_fail_msg));
				mConnectFailAd.show();
				if(mProDlg != null && mProDlg.isShowing()) {
					try { mProDlg.dismiss(); } catch (IllegalArgumentException e) { } 											
				}	
			} break;	
			
			case MSSSearchPrgsDlg.CONNECT_CANCEL: {
				// Drops the timeout and detaches the service, so late replies from the cancelled
				// attempt never arrive here.
				handler.removeMessages(packetCommand.TIME_OUT);
				if(mMSSService != null) mMSSService.setHandler(null);
			} break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for the window to use it.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		this.editor = null;	
		
		// A zero count redirects with CLEAR_TOP and SINGLE_TOP and inflates no layout. editor and
		// mMSSConnection stay null, so onResume, onPause and onDestroy skip their work.
		if(MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent); 
		} else {	
			setContentView(R.layout.system);
			this.editor = getSharedPreferences(Main_Activity.PREF_NAME, 0).edit();				
			res = getResources();			
			wfMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);		
			mMSSConnection = new MSSServiceConnection();
			SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, 0);
			mAPName = pref.getString("AP", "");
			// Defaults: both lenses 1, moisture off, mode 1 (Skin), unit 0 (MicroM).
			// values()[index] throws if a stored ordinal is out of range.
			mSkinLensIndex = pref.getInt("SkinLens", 1);
			mHairLensIndex = pref.getInt("HairLens", 1);		
			mMoisture = pref.getBoolean("MeasureMoisture", false);		
			int mode_index = pref.getInt("MeasureMode", 1);
			mMode = MeasurePart.values()[mode_index];
			int unit_index = pref.getInt("HairUnit", 0);
			mUnit = HairUnit.values()[unit_index];
			// Must follow the loads above, because reset reads every field.
			reset();
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// A receiver still waiting for the access point must not outlive the screen.
		mNetRcv.unregisterRcv(this);
		if(editor != null) {
			// The AP is taken from the label, so an SSID picked up in onResume is the one saved.
			final String strAP = mAP_text.getText().toString();
			editor.putString("AP", strAP);
			editor.putInt("SkinLens", mSkinLensIndex);
			editor.putInt("HairLens", mHairLensIndex);
			editor.putBoolean("MeasureMoisture", mMoisture);
			// Setting measure_count to 5, a nonzero value, stops the zero check in a later
			// onCreate from redirecting.
			MeasureInfo.measure_count = 5;
			if(mMode != null) editor.putInt("MeasureMode", mMode.ordinal());
			if(mUnit != null) editor.putInt("HairUnit", mUnit.ordinal());
			if(mLanCode != null) editor.putString("LanguageCode", mLanCode);
			// commit writes synchronously, before the activity is gone.
			editor.commit();
		}
	}

	protected void onResume() {
		super.onResume();		
		// Each resume binds and each pause unbinds. The service arrives asynchronously through
		// onServiceConnected.
		if(mMSSConnection != null) bindService(new Intent(this, MSS_Service.class), mMSSConnection, BIND_AUTO_CREATE);
		if(bCheckWifi) {
			mAPName = wfMgr.getConnectionInfo().getSSID();
			// The network id goes into NetworkReceiver.MSS_NET_ID. When it is not negative,
			// WifiStateReceiver enables it directly and does not search the configured networks.
			NetworkReceiver.MSS_NET_ID = wfMgr.getConnectionInfo().getNetworkId();
			// A null SSID leaves the label empty and starts no attempt.
			if(mAPName == null) mAPName = "";
			else {
				mProDlg = new MSSSearchPrgsDlg(this);
		        mProDlg.setCancelMessage(handler);
		        mProDlg.show();
				handler.sendEmptyMessage(packetCommand.TRY_CONNECT);
			}
			mAP_text.setText(mAPName);
			bCheckWifi = false;
		}
	}
	
	protected void onPause() {
		super.onPause();
		if(mMSSConnection  != null) {
			// The handler is detached and UDP closed before unbinding, so the service sends
			// nothing to a paused screen.
			if(mMSSService != null) { mMSSService.setHandler(null); mMSSService.closeUDP(); }
			unbindService(mMSSConnection);
		}
	}

	/**
	 * Caches the service from its binder and attaches the handler. A lost service clears the
	 * reference, which sends TRY_CONNECT down its fallback path.
	 */
	class MSSServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
			if(mMSSService != null) mMSSService.setHandler(handler);
		}	
		public void onServiceDisconnected(ComponentName name) { mMSSService = null; }
	}

	/**
	 * Shared listener for every MyRadioButton on the screen. Each group clears its siblings by
	 * hand, then selects the clicked button and updates its field.
	 */
	public void onClick(View v) {
		int id = v.getId();
		MyRadioButton btn = (MyRadioButton)v;
		switch(id) {
		case R.id.radio30:
			((MyRadioButton)findViewById(R.id.radio50)).setSelected(false);
			mSkinLensIndex = 1;
			btn.setSelected(true);
		break;
		
		case R.id.radio50: 
			((MyRadioButton)findViewById(R.id.radio30)).setSelected(false);
			mSkinLensIndex = 2;
			btn.setSelected(true);
		break;
		
		case R.id.radioSkinHair:
			mMode = MeasurePart.SkinHair;
			((MyRadioButton)findViewById(R.id.radioSkin)).setSelected(false);
			((MyRadioButton)findViewById(R.id.radioHair)).setSelected(false);
			btn.setSelected(true);
		break;
		
		case R.id.radioSkin:
			mMode = MeasurePart.Skin;
			((MyRadioButton)findViewById(R.id.radioSkinHair)).setSelected(false);
			((MyRadioButton)findViewById(R.id.radioHair)).setSelected(false);
			btn.setSelected(true);
		break;
		
		case R.id.radioHair:
			mMode = MeasurePart.Hair;
			((MyRadioButton)findViewById(R.id.radioSkinHair)).setSelected(false);
			((MyRadioButton)findViewById(R.id.radioSkin)).setSelected(false);
			btn.setSelected(true);
			break;	
			
		// The hair lens group has one button, so there is nothing to clear.
		case R.id.radio120:
			mHairLensIndex = 1;
			btn.setSelected(true);
		break;
		
		case R.id.checkMoisture:
			// The field and the button flip together, so they stay in step.
			mMoisture = !mMoisture;
			btn.toggleSelect();
		break;
		
		case R.id.radioMicroM:
			mUnit = HairUnit.MicroM;
			((MyRadioButton)findViewById(R.id.radioMilliM)).setSelected(false);
			btn.setSelected(true);
			break;	
		
		case R.id.radioMilliM:
			mUnit = HairUnit.MilliM;
			((MyRadioButton)findViewById(R.id.radioMicroM)).setSelected(false);
			btn.setSelected(true);
			break;	
		
		}
	}
}
