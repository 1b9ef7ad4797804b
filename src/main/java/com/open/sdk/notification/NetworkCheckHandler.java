/*
 * Handles the delayed message that PlatformReceiver posts after a connectivity or media event. It
 * re-reads the active network, and only when that network is both available and connected does it
 * decide whether to start the package's version-check service with a periodic-check flag. It has
 * no context of its own and reads the static PlatformReceiver.appContext, so it relies on
 * onReceive having stored one before the message was sent.
 */
package com.open.sdk.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 网络检测Handler
 */
final class NetworkCheckHandler extends Handler {

	@Override
	public final void handleMessage(Message msg) {
		Log.d("TggtahoReceiver", "TggtahoReceiver handleMessage enter");
		ConnectivityManager cm = (ConnectivityManager) PlatformReceiver.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active; nothing happens then.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			Log.d("TggtahoReceiver", "TggtahoReceiver handleMessage networkInfo != null");
			boolean isNetworkAvailable = networkInfo.isAvailable();

			boolean isConnected = isNetworkAvailable && networkInfo.isConnected();
			if (isConnected) {
				try {
					// MODE_MULTI_PROCESS is used from Honeycomb on so values written by another
					// process are seen; older versions fall back to MODE_PRIVATE.
					SharedPreferences info = PlatformReceiver.appContext.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					info.getBoolean("firstStart", true);
					String resExtracted = info.getString("resExtracted", null);
					String[] configs = PlatformReceiver.appContext.getResources().getAssets().list("extract/3rd/config");
					// Starts the check when the asset folder lists anything but exactly one entry,
					// or one entry once resExtracted is stored; e.g. zero entries starts it at
					// once, one entry without resExtracted waits.
					if(configs.length != 1 || (configs.length == 1 && resExtracted != null)){//解压完毕或者不需要解压
						Log.d("TggtahoReceiver", "TggtahoReceiver handleMessage start dlcs");
						Intent update = new Intent(PlatformReceiver.appContext.getPackageName()+ ".action.gameverchk");
						update.putExtra("checkPeriod", true);
						PlatformReceiver.appContext.startService(update);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
