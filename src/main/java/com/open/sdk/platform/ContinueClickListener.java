/*
 * Dismisses the dialog and clears the dialog-showing state, then finishes the activity or passes
 * the activity's updateInfo on to processGameInfo.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import com.open.sdk.ConfigEntry;

final class ContinueClickListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;
    final ConfigEntry download;

    ContinueClickListener(LoadingTextAnimator activity, ConfigEntry download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.clearDialogShowing();
        // A null updateInfo finishes without evaluating forceUpdate, so only a non-null updateInfo
        // needs a non-null forceUpdate. The string "1" forces the finish.
        if (activity.updateInfo == null || download.forceUpdate.equals("1")) {
            activity.finish();
        } else {
            activity.processGameInfo(activity.updateInfo);
        }
    }
}
