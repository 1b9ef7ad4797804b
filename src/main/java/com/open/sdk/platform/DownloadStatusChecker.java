/*
 * Polls every 10 seconds: when userinfo.cfg gives download status 1 or 2, the network is connected
 * and no check runs, it shows the unfinished-download dialog, then reposts itself on the
 * activity's handler.
 */
package com.open.sdk.platform;

import android.util.Log;

import com.open.sdk.ApkHelper;
import com.open.sdk.NetworkChecker;

final class DownloadStatusChecker implements Runnable {

	final LoadingTextAnimator activity;

	DownloadStatusChecker(LoadingTextAnimator activity){
		this.activity = activity;
	}

	@Override
	public final void run(){
		Log.d("PlatformService MxtctDbqct", "downloadCallBack enter");
		if (activity.readUserInfo("downloadstatus") != null && (activity.readUserInfo("downloadstatus").equals("1") || activity.readUserInfo("downloadstatus").equals("2"))) {
			if (ApkHelper.isNetworkConnected(activity) && !NetworkChecker.isChecking()) {
				activity.showUnfinishedDialog();
			}
		}
		activity.uiHandler.postDelayed(activity.downloadStatusChecker, 10000);
	}
}
