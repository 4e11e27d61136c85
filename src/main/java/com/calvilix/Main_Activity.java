/*
 * Main screen that asks once for a password, prepares folders and a bundled database under
 * external storage, turns Wi-Fi on under a lock, and talks to a measuring device through the bound
 * MSS_Service. Every connection event arrives as a message on the single handler, which updates
 * the connection indicator, closes the search dialog, shows the failure and disconnect dialogs,
 * and switches screens on page packets. Page changes go to the device as requests while connected
 * and open the screen directly otherwise. The service is started in onCreate, bound in onResume,
 * unbound in onPause and stopped in onDestroy, which also puts Wi-Fi back as it was found.
 */
package com.calvilix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Main_Activity extends Activity {
    /**
     * Preferences file shared with the other screens; the keys used here are "Permission",
     * "LanguageCode" and "AP".
     */
    static public final String PREF_NAME = "stcs.preftest";
    static public final String APP_PATH = "/FF";

    static public String mDBFilePath;
    static public byte SKIN_LENS = 2;
    /**
     * Network id that was active when start() ran, kept so onDestroy can switch back to it; -1
     * means none was recorded.
     */
    static public int PREV_ID = -1;

    public final String PASSWORD = "password_placeholder";
    Password_Dialog dlg;

    Toast mToast;
    TextView mConnectState;
    WifiManager wfMgr;
    boolean wifi_on;
    boolean receive = true;
    WifiManager.WifiLock wifiLock = null;
    Resources res;
    MSS_Service mMSSService;
    MSSServiceConnection mMSSConnection;
    NetworkReceiver mNetRcv = new NetworkReceiver();
    ConnectFailAd mConnectFailAd;
    MSSSearchPrgsDlg mProDlg;
    String mVersion;

    /**
     * Each message first drops any pending access-point receiver, so a wait started by an earlier
     * DISCONNECT ends as soon as any other event arrives.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            mNetRcv.unregisterRcv(Main_Activity.this);

            switch (msg.what) {
            // wifi network lost: wait for the saved access point or report failure
            case packetCommand.DISCONNECT: {
                String mss_ap = getSharedPreferences(Main_Activity.PREF_NAME, 0)
                                                     .getString("AP", "");
                wfMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wfMgr.getConnectionInfo();
                String cur_ap = info.getSSID();

                // Waiting only makes sense when an access point was saved by an earlier successful
                // search and Wi-Fi is not already on it; both SSIDs come from getSSID, so they
                // compare in the same form. Otherwise the connection is reported as failed at
                // once.
                if (mss_ap != null && mss_ap.length() > 0 && !mss_ap.equals(cur_ap)) {
                    mNetRcv.registerRcv(Main_Activity.this, handler, mss_ap);
                } else {
                    failedMSSConnection();
                }
            }
            break;

            // packet received from the device
            case packetCommand.CATEGORY_PAGE:
            {
                byte[] packet = (byte[])msg.obj;
                byte status;
                byte type;

                if (packet != null) {
                    status = packetProc.parsingStatus(packet);
                    type = packetProc.parsingType(packet);

                    // A packet is acknowledged only when it named a page this screen could open
                    // and its status was a get or set request; other page types are ignored.
                    if (mMSSService != null && pageChanged(type)) {
                        if (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ)
                            mMSSService.sendAckPacket(packet);
                    }
                }
            }
            break;

            // connected to the device
            case packetCommand.CONNECT:
                // Clearing the pending timeout keeps a late TIME_OUT from showing the failure
                // dialog after a successful connection.
                handler.removeMessages(packetCommand.TIME_OUT);
                mConnectState.setBackgroundResource(R.drawable.connect);

                mToast.show();

                // The search dialog is up only during a search started from this screen, so only
                // then is the current SSID saved as the access point to wait for after a later
                // disconnect.
                if (mProDlg != null && mProDlg.isShowing()) {
                    mProDlg.dismiss();
                    wfMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wfMgr.getConnectionInfo();
                    String strCurSSID = info.getSSID();

                    SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
                    editor.putString("AP", strCurSSID);
                    editor.commit();
                }

                changePage(packetCommand.PAGE_MAIN);
                break;

            // disconnected from the device
            case packetCommand.SOCKET_ERROR:
                mConnectState.setBackgroundResource(R.drawable.disconnect);

                MyAlertDialog ad = new MyAlertDialog(Main_Activity.this);
                ad.setTitle(R.string.discon_title);
                ad.setMessage(res.getString(R.string.discon_msg));
                ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                ad.show();
                break;

            // start connecting to the device
            case packetCommand.TRY_CONNECT:
                // Without a bound service there is nothing to connect, so the timeout is dropped
                // and the disconnect path decides between waiting for the saved access point and
                // reporting failure.
                if (mMSSService != null)
                    mMSSService.connect();
                else {
                    handler.removeMessages(packetCommand.TIME_OUT);
                    handler.sendEmptyMessage(packetCommand.DISCONNECT);
                }
                break;

            // connection failed
            case packetCommand.TIME_OUT:
                failedMSSConnection();
                break;

            case MSSSearchPrgsDlg.CONNECT_CANCEL:
                // Detaching the handler keeps results of the cancelled attempt from reaching this
                // screen; it is set again on the next bind.
                handler.removeMessages(packetCommand.TIME_OUT);
                if (mMSSService != null)
                    mMSSService.setHandler(null);
                break;
            }
        }
    };

    /**
     * Gets the service from its local binder and routes its events to the handler. On the first
     * bind after a launch with permission already stored, it sends the first TRY_CONNECT, because
     * start() ran before any service was bound and left the attempt to this point.
     */
    class MSSServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();

            if (mMSSService != null) {
                mMSSService.setHandler(handler);

                if (mFirst) {
                    mFirst = false;
                    handler.sendEmptyMessage(packetCommand.TRY_CONNECT);
                }
            }
        }

        public void onServiceDisconnected(ComponentName name){
            mMSSService = null;
        }
    }

    /**
     * Shared end of the TIME_OUT and DISCONNECT paths: marks the state as disconnected, shows the
     * failure dialog and closes the search dialog if it is still up.
     */
    private void failedMSSConnection() {
        Log.d("network", "DISCONNECT");
        handler.removeMessages(packetCommand.TIME_OUT);
        mConnectState.setBackgroundResource(R.drawable.disconnect);
        mConnectFailAd.setTitle(getResources().getString(R.string.confirm));
        mConnectFailAd.setMessage(getResources().getString(R.string.connect_fail_msg));
        mConnectFailAd.show();

        if (mProDlg != null && mProDlg.isShowing()) {
            mProDlg.dismiss();
        }
    }

    /**
     * Copies an asset to a file path in 1024-byte chunks and needs res to be set by start() first.
     * Returns true only when a copy was made; an existing target with overwrite false, or an I/O
     * error, gives false, which start() takes to mean the database was already there.
     */
    private boolean copyFile(String old_file, String new_file, boolean overwite) {
        File img_file = new File(new_file);
        AssetManager am;
        InputStream is;
        FileOutputStream fos;
        boolean result = false;

        if (overwite || !img_file.exists()) {
            try {
                am = res.getAssets();
                is = am.open(old_file);
                fos = new FileOutputStream(new File(new_file));

                byte[] buffer = new byte[1024];
                int read_bytes;

                while((read_bytes = is.read(buffer, 0, 1024)) != -1)
                    fos.write(buffer, 0, read_bytes);

                fos.close();
                is.close();
                result = true;

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Binds the version label, button handlers and connection indicator to the current content
     * view, so it has to run again after every setContentView, as onActivityResult does.
     */
    private void reset() {
        if (mVersion != null) {
            TextView tvVer = (TextView)findViewById(R.id.textVersion);
            tvVer.setText(mVersion);
        }

        Button btnStart = (Button)findViewById(R.id.ButtonStart);
        btnStart.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                changePage(packetCommand.PAGE_CUSTOMER);
            }
        });

        Button btnScope = (Button)findViewById(R.id.ButtonScope);
        btnScope.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(packetCommand.PAGE_SCOPE);
            }
        });

        Button btnSystem = (Button)findViewById(R.id.ButtonSystem);
        btnSystem.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main_Activity.this, System_Activity.class);
                startActivityForResult(intent, 0);
            }
        });

        Button btnConnect = (Button)findViewById(R.id.btnReconnect);
        btnConnect.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open connection is closed first so the new attempt starts from a disconnected
                // state; the new search dialog gets the handler so a cancel can reach it.
                if (mMSSService != null && MSSConnect.CONNECT)
                    mMSSService.close();

                mProDlg = new MSSSearchPrgsDlg(Main_Activity.this);
                mProDlg.setCancelMessage(handler);
                mProDlg.show();

                handler.sendEmptyMessage(packetCommand.TRY_CONNECT);
            }
        });

        ImageButton btnExit = (ImageButton)findViewById(R.id.ButtonExit);
        btnExit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnHelp = (Button)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main_Activity.this, Manual_Activity.class);
                startActivity(intent);
            }
        });

        mConnectState = (TextView)findViewById(R.id.viewConnectState);

        if (MSSConnect.CONNECT == false)
            mConnectState.setBackgroundResource(R.drawable.disconnect);
        else
            mConnectState.setBackgroundResource(R.drawable.connect);
    }

    /**
     * True only when permission was already stored at launch; it tells the service connection to
     * start the first connection attempt, because start() leaves that to the bind in this case.
     */
    boolean mFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, and the saved locale before
        // setContentView, so the layout is built in the chosen language.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String lan_code = pref.getString("LanguageCode", "en");
        System_Activity.setLocale(lan_code, this);
        setContentView(R.layout.main);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        Resolution.scaledDensity = displaymetrics.scaledDensity;

        // With permission stored, start() runs now; otherwise it waits for the password dialog,
        // and cancelling that dialog closes the screen without it.
        boolean perm = pref.getBoolean("Permission", false);

        if (perm) {
            mFirst = true;
            start();
        }
        else {
            mFirst = false;
            dlg = new Password_Dialog(Main_Activity.this,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        String pw = dlg.getPassword();
                        // The typed text is lower-cased before comparison; a match is stored as
                        // "Permission" so later launches skip the dialog.
                        pw = pw.toLowerCase();

                        if (PASSWORD.equals(pw)) {
                            SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
                            editor.putBoolean("Permission", true);
                            editor.commit();

                            dlg.dismiss();
                            start();
                        } else
                            dlg.showWrongPassword();
                    }
                },
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dlg.dismiss();
                        finish();
                    }
                });
           dlg.show();
        }

        // The service is only started here; the connection object created last lets onResume bind
        // it, which happens even while the password dialog is open.
        Intent mss_intent = new Intent(Main_Activity.this, MSS_Service.class);
        startService(mss_intent);
        mMSSConnection = new MSSServiceConnection();
    }

    /**
     * Prepares storage, the database, Wi-Fi and the dialogs, then wires the screen. It must run
     * before anything uses res, mProDlg, mConnectFailAd or mToast, since the handler and reset()
     * rely on them.
     */
    void start() {
        TCS_DB db;
        String strPath ;
        File dir;
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        res = getResources();

        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo infor = packageManager.getPackageInfo(getPackageName(), packageManager.GET_META_DATA);
            // Example: versionName 1.4 and versionCode 7 give "ver.1.4.7"; if the package cannot
            // be found, mVersion stays null and reset() leaves the label alone.
            mVersion = String.format("ver.%s.%d", infor.versionName, infor.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // All app files live under the external storage root plus APP_PATH; each folder is created
        // only when missing.
        strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + Main_Activity.APP_PATH;
        dir = new File(strPath);
        if (dir.exists() == false) {
            dir.mkdir();
        }

        File print_dir = new java.io.File(strPath + "/print_temp");
        if (!print_dir.exists()) {
            print_dir.mkdir();
        }

        String file_name = strPath + "/print_temp/no_img.jpg";
        copyFile("no_img.jpg", file_name, false);

        File hair_data_dir = new java.io.File(strPath + "/hair_data");
        if (!hair_data_dir.exists()) {
            hair_data_dir.mkdir();
        }

        File skin_img_dir = new java.io.File(strPath + "/skin_image");
        if (!skin_img_dir.exists()) {
            skin_img_dir.mkdir();
        }

        File hair_img_dir = new java.io.File(strPath + "/hair_image");
        if (!hair_img_dir.exists()) {
            hair_img_dir.mkdir();
        }

        // database version 2
        mDBFilePath = strPath + "/tcs_plus.db";
        // A false result means a database file was already there, so its version is checked and
        // anything below 2 is replaced by the bundled copy. A fresh copy is stamped as version 2
        // straight away.
        if (copyFile("tcs_plus.db", mDBFilePath, false) == false) {
            db = new TCS_DB();
            if (db.open(mDBFilePath)) {
                if (2 > db.getDBVer()) {
                    mDBFilePath = strPath + "/tcs_plus.db";
                    // The file is replaced while no handle holds it, then stamped through a new one.
                    db.close();
                    copyFile("tcs_plus.db", mDBFilePath, true);
                    db.open(mDBFilePath);
                    db.setDBVer(2);
                }
                db.close();
            }
        } else {
            db = new TCS_DB();
            if (db.open(mDBFilePath)) {
                db.setDBVer(2);
                db.close();
            }
        }

        wfMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Whether Wi-Fi was on and which network was active are saved before Wi-Fi is forced on,
        // so onDestroy can undo both.
        wifi_on = wfMgr.isWifiEnabled();

        WifiInfo winfo = wfMgr.getConnectionInfo();
        PREV_ID = winfo.getNetworkId();
        wfMgr.setWifiEnabled(true);

         // The null check keeps this to a single acquired reference, matching the single release
         // in onDestroy.
         if (wifiLock == null) {
             wifiLock = wfMgr.createWifiLock("wifilock");
             wifiLock.setReferenceCounted(true);
             wifiLock.acquire();
         }

        pref.getBoolean("MeasureMoisture", false);
        // A non-zero count also tells Manual_Activity that this setup has run in the process.
        MeasureInfo.measure_count = 5;

        imageProcess.initYUVTable();

        // Its visibility later marks a search in progress for the CONNECT and failure paths.
        mProDlg = new MSSSearchPrgsDlg(Main_Activity.this);
        mProDlg.setCancelMessage(handler);
        mProDlg.show();

        mConnectFailAd = new ConnectFailAd(Main_Activity.this);
        mToast = Toast.makeText(this, res.getString(R.string.connect_msg), Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);

        reset();

        // After a password entry the service may already be bound, so the attempt is sent from
        // here instead of from the service connection.
        if (mFirst == false)
            handler.sendEmptyMessage(packetCommand.TRY_CONNECT);
    }

    /**
     * Opens the customer or scope screen for those page types and returns true; any other type
     * opens nothing and returns false.
     */
    private boolean pageChanged(byte type) {
        boolean result = true;

        switch (type) {
        case packetCommand.PAGE_CUSTOMER:
            Intent intent2 = new Intent(this, SelectCustomer_Activity.class);
            startActivity(intent2);
            break;

        case packetCommand.PAGE_SCOPE:
            Intent intent3 = new Intent(this, Scope_Activity.class);
            startActivity(intent3);
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * While connected the request goes to the device and nothing opens here; without a connection
     * the screen is opened at once through pageChanged.
     */
    private void changePage(byte type) {
        if (MSSConnect.CONNECT && mMSSService != null) {
            try {
                mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, type, null, (byte)0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            pageChanged(type);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connection state may have changed while other screens were in front, so the indicator is
        // refreshed; mConnectState is null until reset() has run.
        if (mConnectState != null) {
            if (MSSConnect.CONNECT == false)
                mConnectState.setBackgroundResource(R.drawable.disconnect);
            else
                mConnectState.setBackgroundResource(R.drawable.connect);
        }

        // Bound on every resume and unbound in onPause, so each bind is paired with one unbind.
        if (mMSSConnection != null)
            bindService(new Intent(Main_Activity.this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMSSConnection != null) {
            // The handler is cleared before unbinding so the service no longer holds this screen's
            // handler while it is paused.
            if (mMSSService != null)
                mMSSService.setHandler(null);

            unbindService(mMSSConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver still waiting for the access point must not outlive the screen.
        mNetRcv.unregisterRcv(this);

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        // wfMgr is null when start() never ran, as when the password dialog was cancelled, so
        // nothing is restored then. If Wi-Fi was off at start it is switched off again; otherwise
        // the earlier network is re-enabled when a different one is now active.
        if (wfMgr != null) {
            int id = wfMgr.getConnectionInfo().getNetworkId();

            if (wifi_on == false)
                wfMgr.setWifiEnabled(false);
            else {
                if (id != PREV_ID && PREV_ID != -1)
                    wfMgr.enableNetwork(PREV_ID, true);
            }
        }

        try {
            // startService returns the running service's component, whose class name builds the
            // explicit intent passed to stopService.
            Intent mss_intent = new Intent(Main_Activity.this, MSS_Service.class);
            ComponentName service = startService(mss_intent);
            String str = service.getClassName();
            Class cls = Class.forName(str);
            mss_intent = new Intent(Main_Activity.this, cls);
            stopService(mss_intent);
        } catch (ClassNotFoundException e){

        }

        // Last, the whole package is restarted through the activity manager.
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE) ;
        am.restartPackage(getPackageName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // language changed in the system settings
        if (resultCode == 8) {
            // The code comes from the "LanuageCode" extra; when present, the locale is applied and
            // the layout rebuilt, so reset() has to wire the new views.
            String lan_code = data.getStringExtra("LanuageCode");

            if (lan_code != null) {
                System_Activity.setLocale(lan_code, getBaseContext());
                setContentView(R.layout.main);
                reset();
            }
        }
    }
}
