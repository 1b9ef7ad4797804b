package com.open.sdk.platform;

import android.content.DialogInterface;

import com.open.sdk.ConfigEntry;

final class StorageConfirmListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;
    final ConfigEntry info;

    StorageConfirmListener(LoadingTextAnimator activity, ConfigEntry info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
