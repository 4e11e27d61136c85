/*
 * Listens for network-state broadcasts. When the reported state is CONNECTED and the current Wi-Fi
 * SSID equals the watched name, it stores the network id in NetworkReceiver.MSS_NET_ID and queues
 * TRY_CONNECT on the handler. It uses only the WifiManager, SSID and Handler given to its
 * constructor, and returns at once if the manager is null.
 */
package com.calvilix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

//##############################################################################################################
public class NetworkStateReceiver extends BroadcastReceiver {
	public static final int AP_CONNECT_TIME_OUT = 30000;

	Handler mHandler = null;
	WifiManager mWfMgr = null;
	String mAP;

	public NetworkStateReceiver(WifiManager wfMgr, String strAP, Handler handler) {
		mWfMgr = wfMgr;
		mAP = strAP;
		mHandler = handler;
	}

	// ----------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		if (this.mWfMgr == null) return;

		String action = intent.getAction();
		Log.d("network", action);

		NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info!=null) {
			NetworkInfo.State state = info.getState();
			Log.d("network", "network state = " + state);
			if (state == NetworkInfo.State.CONNECTED) {
				WifiInfo winfo = mWfMgr.getConnectionInfo();
				String strCurSSID = winfo.getSSID();
				// The comparison is exact, so the name passed in must match the form getSSID
				// returns. On recent Android versions that form wraps the name in double quotes.
				if (strCurSSID !=null && strCurSSID.equals(mAP)) {
					Log.d("network", "MSS_AP Connect!!");
					NetworkReceiver.MSS_NET_ID = winfo.getNetworkId();
					if (mHandler!=null) {
						// AP 연결 후 1초 대기한다: message 16 arrives 1.5 s after the connect
						// broadcast, without blocking the main thread.
						mHandler.sendEmptyMessageDelayed(packetCommand.TRY_CONNECT, 1500);
					}
				}
			}
		}
	}
}
