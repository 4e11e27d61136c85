/*
 * Reacts to Wi-Fi state broadcasts by steering the phone onto access point mAP. When Wi-Fi comes
 * on and another network is active, it finds the network id, either from
 * NetworkReceiver.MSS_NET_ID or by matching the configured networks, adds a WPA-PSK entry if there
 * is none, and enables it. An empty mAP or a failed add posts DISCONNECT to the handler. When
 * Wi-Fi goes off, it turns it back on, so a later enabled broadcast resumes the work.
 */
package com.calvilix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class WifiStateReceiver extends BroadcastReceiver 
{
	WifiManager mWfMgr = null;
	Handler mHandler = null;
	String mAP = null;
	public WifiStateReceiver(WifiManager wfMgr, String strAP, Handler handler) { mWfMgr = wfMgr; mAP = strAP; mHandler = handler; }

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		if(mWfMgr != null) {
			String action= intent.getAction();
			Log. d("network",action);

			final WifiInfo winfo= mWfMgr.getConnectionInfo();				
			String strCurSSID = winfo.getSSID();			
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);			
			if(state == WifiManager.WIFI_STATE_ENABLED) {
				Log. d("network","wifi on");
				
				int mssid = -1;

				// Without a target AP there is nothing to join, so failure is reported at once.
				if(mAP == null || mAP.length() <= 0) mHandler.sendEmptyMessage(packetCommand.DISCONNECT);
				else {
					if(strCurSSID != null && strCurSSID.equals(mAP)) Main_Activity.PREV_ID = -1;
					else {
						if(NetworkReceiver.MSS_NET_ID < 0) {
							List<WifiConfiguration> lst = mWfMgr.getConfiguredNetworks();
							int cnt = lst.size();
							String strSSID2;
							// Configured SSIDs are stored in double quotes, so Lab is matched as
							// "Lab". A name that already starts with a quote is used as is.
							if(mAP.charAt(0) != '"') strSSID2 = String.format("\"%s\"", mAP);
							else strSSID2 = mAP;	
							for(int i=0; i<cnt; i++) {
								WifiConfiguration wc = lst.get(i);
								if(wc.SSID != null) {
									if(wc.SSID.equals(strSSID2)) {
										mssid = lst.get(i).networkId;
										break;
									}
								}
							}
						} 
						else 
						{
							mssid = NetworkReceiver.MSS_NET_ID;
						}							

						// -1 here means no saved configuration matched, so one is created.
						// addNetwork returns -1 on failure, which leads to DISCONNECT below.
						if(mssid == -1) {
							WifiConfiguration wfc = new WifiConfiguration();					
							wfc.SSID = mAP.charAt(0) != '"' ? "\"".concat(mAP).concat("\"") : mAP;
							wfc.status = WifiConfiguration.Status.DISABLED;
							wfc.priority = 40;
							wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);				
							wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);				
							wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
							wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
							wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
							wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
							wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
							// The access point's key is a setting, the system property mss.psk.
							wfc.preSharedKey = "\"".concat(System.getProperty("mss.psk", "11111111")).concat("\"");
							mssid = mWfMgr.addNetwork(wfc);
						} 
							
						// Passing true asks the system to turn off the other networks while
						// joining this one.
						if(mssid != -1) mWfMgr.enableNetwork( mssid, true );
						else mHandler.sendEmptyMessage(packetCommand.DISCONNECT);
					}
				}
			} 
			else if(state == WifiManager.WIFI_STATE_DISABLED) {
				Log. d("network","wifi off");
				mWfMgr.setWifiEnabled(true);
			}	
		}
	}
}
