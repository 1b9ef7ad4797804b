/*
 * Listens for connectivity, media-mounted and the package's own app-state broadcasts. Connectivity
 * or media events with an available network are collapsed into one delayed message to
 * NetworkCheckHandler. An app-state broadcast with state 2 starts the version-check service with a
 * check flag and then kills this process.
 */
package com.open.sdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

/**
 * 平台BroadcastReceiver
 */
public class PlatformReceiver extends BroadcastReceiver {

	/**
	 * Shared with NetworkCheckHandler; null until the first broadcast, then replaced on each one.
	 */
	static Context appContext = null;

	private static Handler networkHandler = new NetworkCheckHandler();

	public static boolean isEnabled = false;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Stored before the action test, so even ignored broadcasts update the shared context.
		appContext = context;

		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		String packageName = context.getPackageName();
		Log.d("TggtahoReceiver", "TggtahoReceiver onReceive enter, action="+action);
		if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")|| action.equals("android.intent.action.MEDIA_MOUNTED")){
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			boolean isNetworkAvailable = networkInfo != null ? networkInfo.isAvailable() : false;
			if (isNetworkAvailable) {
				// Removing the pending message first means a burst of events yields one check, 10
				// seconds after the last.
				networkHandler.removeMessages(0);
				// 10秒后，再次检查，网络可用的话
				networkHandler.sendEmptyMessageDelayed(0, 10000);
			}
		}else if(action.equals(packageName+ ".action.appstate")){
			int state = intent.getIntExtra("state", -1);
			Log.d("TggtahoReceiver", "state="+state);
			if(state == 2){//退出
				Intent checkIntent = new Intent(packageName+".action.gameverchk");
				checkIntent.putExtra("check", true);
				context.startService(checkIntent);
				Process.killProcess(Process.myPid());
			}
		}

	}
}
