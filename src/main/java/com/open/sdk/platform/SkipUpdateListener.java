/*
 * Dismisses the dialog and starts the download of the given entry. It then stores gameUpdate as
 * false in the "prompt" preferences, the same key GameUpdatePromptListener writes from its
 * checkbox.
 */
package com.open.sdk.platform;

import android.content.Context;
import android.content.DialogInterface;
import com.open.sdk.ConfigEntry;

final class SkipUpdateListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;
    final ConfigEntry download;

    SkipUpdateListener(LoadingTextAnimator activity, ConfigEntry download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public final void onClick(DialogInterface dlg, int button) {
        dlg.dismiss();
        activity.clearDialogShowing();
        activity.downloadComponent(download);
        activity.getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("gameUpdate", false).commit();
    }
}
