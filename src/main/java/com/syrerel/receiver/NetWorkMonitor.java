/*
 * Turns Wi-Fi state broadcasts into the app's own broadcasts. Disabling or disabled sends the
 * wifi-off action. Enabled sends wifi-on, with the Wi-Fi NetworkInfo extra info under "name". An
 * unknown state is settled by asking ConnectivityManager whether Wi-Fi is available. Enabling and
 * any other value send nothing.
 */
package com.syrerel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetWorkMonitor extends BroadcastReceiver {

	public static final String AICOVER_ACTION_WIFI_ON = "com.quavador.wifion";
	public static final String AICOVER_ACTION_WIFI_OFF = "com.quavador.wifioff";
	public static final String AICOVER_ACTION_WIFI_UNAVILIABLE = "com.quavador.wifiunavailiable";

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Intent aicover_action = null;
		NetworkInfo networkInfo;
		// An intent without EXTRA_WIFI_STATE defaults to WIFI_STATE_DISABLING, so it is reported
		// as wifi off.
		switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING)) {

		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_DISABLED:
			aicover_action = new Intent(AICOVER_ACTION_WIFI_OFF);
			context.sendBroadcast(aicover_action);
			break;

		case WifiManager.WIFI_STATE_ENABLED:

			networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			aicover_action = new Intent(AICOVER_ACTION_WIFI_ON);
			aicover_action.putExtra("name", networkInfo.getExtraInfo());
			context.sendBroadcast(aicover_action);
			break;

		case WifiManager.WIFI_STATE_UNKNOWN:

			aicover_action = new Intent();
			networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A null NetworkInfo counts as unavailable; the else branch is reached only when Wi-Fi
			// is available, so its inner check always holds.
			if (networkInfo == null || !networkInfo.isAvailable()) {
				aicover_action.setAction(AICOVER_ACTION_WIFI_UNAVILIABLE);
				context.sendBroadcast(aicover_action);
			} else {
				if (networkInfo.isAvailable()) {
					aicover_action.setAction(AICOVER_ACTION_WIFI_ON);
					aicover_action.putExtra("name", networkInfo.getExtraInfo());
					context.sendBroadcast(aicover_action);
				}
			}
			break;

		default:
			break;
		}
	}
}
