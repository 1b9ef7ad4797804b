/*
 * Skip button of the update prompt. It saves sdkUpdate as true in the private prompt preferences,
 * then posts message 21 so the launch goes on.
 */
package com.open.sdk;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Skips this shell update and every later prompt for one.
 */
final class SkipPromptListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    SkipPromptListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // commit writes synchronously, so the flag is stored before message 21 is posted.
        activity.getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", true).commit();
        activity.handler.sendEmptyMessage(21);
    }
}
