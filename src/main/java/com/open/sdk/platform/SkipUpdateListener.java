package com.open.sdk.platform;

import android.content.DialogInterface;
import com.open.sdk.GameInfo;

/**
 * Starts the download, then stores "gameUpdate" as false so the prompt setting reads as off.
 */
final class SkipUpdateListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;
    final GameInfo download;

    SkipUpdateListener(LoadingTextAnimator activity, GameInfo download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public final void onClick(DialogInterface dlg, int button) {
        dlg.dismiss();
        activity.removeProgressDialog();
        activity.startDownloadComponent(download);
        activity.getSharedPreferences("prompt", 0).edit().putBoolean("gameUpdate", false).commit();
    }
}
