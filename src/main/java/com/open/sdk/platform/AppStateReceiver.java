/*
 * Receives app-state broadcasts sent under this package's action name and finishes the owning
 * activity for some state and error pairs. Any other action, a negative state, or a pair that
 * matches no branch leaves the activity running.
 */
package com.open.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class AppStateReceiver extends BroadcastReceiver {
    final LoadingTextAnimator activity;

    AppStateReceiver(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pkgName = context.getPackageName();
        Log.d("PlatformService MxtctDbqct", "onReceive action = " + action);
        // Only the action prefixed with this app's package name is handled; any other action
        // passes through with no effect.
        if (action.equals(pkgName + ".action.appstate")) {
            String apkPath = intent.getStringExtra("apk");
            int state = intent.getIntExtra("state", -1);
            int error = intent.getIntExtra("error", 0);
            Log.d("PlatformService MxtctDbqct", "onReceive apkPath = " + apkPath + ", state = " + state + ", error=" + error);
            // A missing state extra defaults to -1 and returns here.
            if (state < 0) {
                return;
            } else if (state == 1) {
                // State 1 finishes only when error is exactly 1; an error of 0 or any other code
                // keeps the activity open.
                if (error != 0 && error == 1) {
                    activity.finish();
                }

            } else if (state == 2 && apkPath != null && apkPath.length() > 0) {
                activity.finish();
            } else if (state == 3) {
                activity.finish();
            }
        }
    }
}
