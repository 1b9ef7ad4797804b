package com.open.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * A crash of the running game (state 2 with an error) checks its files, then closes the shell.
 */
final class StateReceiver extends BroadcastReceiver {
    final CoActivity activity;

    StateReceiver(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // All three must hold: the action is this package's .action.appstate, state is 2 (a
        // missing extra counts as -1) and error is nonzero (a missing extra counts as 0).
        if (!intent.getAction().equals(activity.getPackageName() + ".action.appstate")
                || intent.getIntExtra("state", -1) != 2 || intent.getIntExtra("error", 0) == 0) {
            return;
        }
        // When the sender gave no game id, the one last saved under runningGameId in gameInfo is
        // added, read multi-process from Honeycomb on; it may still be null.
        if (intent.getStringExtra("runningGameId") == null) {
            intent.putExtra("runningGameId", activity.getSharedPreferences("gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .getString("runningGameId", null));
        }
        // handleThirdCrash gets the intent before finish runs.
        activity.handleThirdCrash(intent);
        activity.finish();
    }
}
