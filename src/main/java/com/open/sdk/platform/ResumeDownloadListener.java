package com.open.sdk.platform;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Resumes an unfinished download; flag bit 4 lets the version check run on a mobile connection,
 * not only Wi-Fi.
 */
final class ResumeDownloadListener implements android.content.DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;

    ResumeDownloadListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.removeProgressDialog();
        if (activity.unfinishedDetail != null) {
            Log.d("PlatformService MxtctDbqct", "showUnfinishedDlDialog downloadComponent id:" + activity.unfinishedDetail.gameId);
            activity.unfinishedDetail.flag |= 4;
            // Cleared before starting so the version check loop does not exit at once.
            activity.versionCheckStopped = false;
            activity.startDownloadComponent(activity.unfinishedDetail);
            int statusId = activity.getResources().getIdentifier("dl_status_connecting", "string", activity.getPackageName());
            activity.statusText = activity.getResources().getString(statusId);
            activity.handler.removeCallbacks(activity.statusRunnable);
            // Any pending status update is removed first so only one is queued, 800 ms from now.
            activity.handler.postDelayed(activity.statusRunnable, 800L);
        } else {
            Log.d("PlatformService MxtctDbqct", "showUnfinishedDlDialog detail==null");
        }
    }
}
