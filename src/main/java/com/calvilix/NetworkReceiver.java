/*
 * Watches for the device to join one named Wi-Fi access point and reports the outcome through a
 * Handler. registerRcv first drops any earlier pair of receivers, then registers a Wi-Fi-state
 * receiver and a network-state receiver for that SSID, turns Wi-Fi on if needed and queues
 * TIME_OUT as a deadline. unregisterRcv removes both receivers. MSS_NET_ID is shared static state
 * that NetworkStateReceiver fills in when it sees a match.
 */
package com.calvilix;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

//##############################################################################################################
public class NetworkReceiver {
	public static final int AP_CONNECT_TIME_OUT = 30000;

	public static int MSS_NET_ID = -1;

	NetworkStateReceiver mNetworkRcv;
	WifiStateReceiver mWifiRcv;
	
	// -----------------------------------------------------------------------
	public void registerRcv(Context context, Handler handler, String mss_ap) {
		// MSS_AP 연결체크루틴을 등록한다.
		
		if (this.mNetworkRcv!=null || this.mWifiRcv!=null) {
			unregisterRcv(context);
		}
		
		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (mss_ap!=null && mss_ap.length()>0) {
			mWifiRcv = new WifiStateReceiver(wfMgr, mss_ap, handler);
			context.registerReceiver(mWifiRcv, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

			mNetworkRcv = new NetworkStateReceiver(wfMgr, mss_ap, handler);
			context.registerReceiver(mNetworkRcv, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

			boolean wifi_on = wfMgr.isWifiEnabled();
			if (wifi_on == false)
				wfMgr.setWifiEnabled(true);
			
			handler.sendEmptyMessageDelayed(packetCommand.TIME_OUT, AP_CONNECT_TIME_OUT);
		}
		else {
			// With no SSID nothing is registered, and TIME_OUT still follows after 1 s, so the
			// caller always gets an outcome message.
			handler.sendEmptyMessageDelayed(packetCommand.TIME_OUT, 1000);
		}
	}

	// -----------------------------------------------------------------------
	public void unregisterRcv(Context context) {
		if (mWifiRcv != null) {
			try {
				context.unregisterReceiver(mWifiRcv);
			} catch (Exception e) {
				// The failure is swallowed so that the field is still cleared below, and a later
				// call does not try to unregister the same receiver again.
				;
			}
			mWifiRcv = null;
		}

		if (mNetworkRcv != null) {
			try {
				context.unregisterReceiver(mNetworkRcv);
			} catch (Exception e) {
				;
			}
			mNetworkRcv = null;
		}
	}

}
