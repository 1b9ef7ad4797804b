/*
 * Handles network connectivity changes and download-progress broadcasts. When a connectivity
 * change leaves the network connected, the intent is queued on a static handler with a ten-second
 * delay. Each new queued message replaces the pending one, so only the last change reaches
 * SdkReceiverHandler. Progress broadcasts are forwarded to a service in coarse steps, using static
 * state kept between calls.
 */
package com.zt.sdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MessagesReceiver extends BroadcastReceiver{

	/**
	 * Set on every broadcast and read by SdkReceiverHandler when the delayed message runs.
	 */
	static Context appContext;
	/**
	 * Raw progress from the previous broadcast, reset to 0 only when a download reaches 100.
	 */
	private static int lastProgress = 0;

	private static Handler handler = new SdkReceiverHandler();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MessagesReceiver", "MessagesReceiver onReceive enter()");
		
		appContext = context;
		String action = intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			boolean isNetworkAvailable = false;
			if (activeNetInfo != null) {
				isNetworkAvailable = activeNetInfo.isAvailable();
			}

			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				// handle only the last connectivity change after a delay
				handler.removeMessages(0);
				Message msg = handler.obtainMessage(0);
				msg.obj = intent;
				handler.sendMessageDelayed(msg, 10000); // 10 seconds
			}
		} else if (action.equals(appContext.getPackageName()
				+ ".action.downloadcomponent.progress")) {
			String gameid = intent.getStringExtra("gameid");
			String version = intent.getStringExtra("version");
			String level = intent.getStringExtra("level");
			String pkg = intent.getStringExtra("pkg");

			int pos = intent.getIntExtra("progress", 0);

			Intent startServiceIntent = new Intent(appContext.getPackageName()
					+ ".action.actlbs2");
			startServiceIntent.putExtra("pkg", pkg);
			startServiceIntent.putExtra("gameId", gameid);
			startServiceIntent.putExtra("version", version);
			startServiceIntent.putExtra("level", level);

			// report progress to the service in steps of 20
			if (pos == 100) {
				startServiceIntent.putExtra("progress", 100);
				appContext.startService(startServiceIntent);
				lastProgress = 0;

			} else if (lastProgress < 80 && pos >= 80) {
				startServiceIntent.putExtra("progress", 80);
				appContext.startService(startServiceIntent);
			} else if (lastProgress < 60 && pos >= 60) {
				startServiceIntent.putExtra("progress", 60);
				appContext.startService(startServiceIntent);
			} else if (lastProgress < 40 && pos >= 40) {
				startServiceIntent.putExtra("progress", 40);
				appContext.startService(startServiceIntent);
			} else if (lastProgress < 20 && pos >= 20) {
				startServiceIntent.putExtra("progress", 20);
				appContext.startService(startServiceIntent);
			} else if (lastProgress <= 0 && pos > 0) {
				startServiceIntent.putExtra("progress", 0);
				appContext.startService(startServiceIntent);
			}

			// Leaving 0 after completion lets the next download report from the start.
			if (pos != 100) {
				lastProgress = pos;
			}
		}
	}

}
