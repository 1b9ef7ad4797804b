package com.open.sdk.platform;

import android.content.DialogInterface;

import com.open.sdk.ConfigEntry;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {

	final LoadingTextAnimator activity;
	final ConfigEntry info;
	
	DownloadConfirmListener(LoadingTextAnimator activity, ConfigEntry info){
		this.activity = activity;
		this.info = info;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		activity.dialogShowing = false;
		// confirmed: flag bit 4 lets the download run on the mobile network
		info.flag |= 4;
		activity.downloadComponent(info);
		// Clearing the cached dialog lets a later call build a new one bound to its own ConfigEntry.
		activity.wifiDownloadDialog = null;
	}
	
}
