/*
 * Dismisses the dialog and, if the activity holds gameInfo, resumes its download. It sets flag bit
 * 4, re-enables the version check, starts downloadComponent and shows the connecting status with
 * the loading dots.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import android.util.Log;

final class ResumeDownloadListener implements android.content.DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;

    ResumeDownloadListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.clearDialogShowing();
        if (activity.gameInfo != null) {
            Log.d("PlatformService MxtctDbqct", "showUnfinishedDlDialog downloadComponent id:" + activity.gameInfo.gameId);
            // Bit 4 is the bit GameVersionCheckThread tests to allow requests over mobile data, so
            // resuming also permits mobile use.
            activity.gameInfo.flag |= 4;
            // The flag is cleared before downloadComponent so that a version check started from
            // there is not stopped at once.
            activity.versionCheckStopped = false;
            activity.downloadComponent(activity.gameInfo);
            int statusId = activity.getResources().getIdentifier("dl_status_connecting", "string", activity.getPackageName());
            activity.statusMessage = activity.getResources().getString(statusId);
            // Removing first leaves a single pending loadingDotsTask, which restarts 800 ms later.
            activity.uiHandler.removeCallbacks(activity.loadingDotsTask);
            activity.uiHandler.postDelayed(activity.loadingDotsTask, 800L);
        } else {
            Log.d("PlatformService MxtctDbqct", "showUnfinishedDlDialog detail==null");
        }
    }
}
