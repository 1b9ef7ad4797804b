package com.open.sdk;

import android.content.DialogInterface;

/**
 * A forced update cannot go on without room; otherwise the launch goes on.
 */
final class SpaceErrorOkListener implements DialogInterface.OnClickListener {
    final CoActivity activity;
    final String force;

    SpaceErrorOkListener(CoActivity activity, String force) {
        this.activity = activity;
        this.force = force;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only "1" forces the update. Null or any other value goes on with the launch.
        if ("1".equals(force)) {
            activity.finish();
        } else {
            new GameLaunchThread(activity).start();
        }
    }
}
