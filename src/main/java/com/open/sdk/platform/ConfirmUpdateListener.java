/*
 * Handles a dialog click by clearing the activity's dialog-showing state, dismissing the dialog
 * and restarting the loading dots. It then either finishes the activity or passes the stored entry
 * to processGameInfo, as chosen by the confirm flag fixed at construction.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import com.open.sdk.ConfigEntry;

final class ConfirmUpdateListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;
    final boolean confirm;
    final ConfigEntry download;

    ConfirmUpdateListener(LoadingTextAnimator activity, boolean confirm, ConfigEntry download) {
        this.activity = activity;
        this.confirm = confirm;
        this.download = download;
    }

    @Override
    public final void onClick(DialogInterface dlg, int button) {
        activity.clearDialogShowing();
        dlg.dismiss();
        activity.restartLoadingDots();

        if (confirm) {
            activity.finish();
        } else {
            activity.processGameInfo(download);
        }
    }
}
