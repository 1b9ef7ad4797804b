package com.open.sdk;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Goes on launching and does not ask about the space error again.
 */
final class SpaceSkipListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    SpaceSkipListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // spaceError true in the "prompt" prefs stops this dialog from being asked again.
        activity.getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("spaceError", true).commit();
        new GameLaunchThread(activity).start();
    }
}
