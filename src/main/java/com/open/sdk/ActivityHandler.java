/*
 * Turns messages posted to the activity's handler into UI actions on the wrapped CoActivity: tip
 * text, exit, update, no-space, no-network and error dialogs, progress-bar updates, game launch
 * and delayed service starts. Background code such as GameLaunchThread posts these codes so that
 * dialog and view changes run on the handler's thread. Each code takes its payload from obj, arg1,
 * arg2 or the data Bundle, so sender and receiver must agree on that layout.
 */
package com.open.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class ActivityHandler extends Handler {
    final CoActivity activity;

    ActivityHandler(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Codes without a case, such as 1 or 27, fall through the switch and are ignored.
        switch (msg.what) {
            case 3:
                // Code 3 requires obj to be a String; any other type throws ClassCastException
                // here.
                String text = (String) msg.obj;
                activity.showTips(text);
                break;
            case 4:
                activity.showExitDialog();
                break;
            case 5: {
                // Code 5 carries the force flag in arg1 (1 means forced), the numeric level in
                // arg2 and the remaining update fields in the Bundle, which is how
                // GameLaunchThread builds it.
                boolean force = msg.arg1 == 1;
                int lvl = msg.arg2;
                Bundle b = msg.getData();
                String type = b.getString("type");
                String version = b.getString("version");
                String url = b.getString("url");
                String md5 = b.getString("md5");
                activity.showDownLoadDialog(type, version, url, lvl, force, md5);
            }
                break;
            case 11:
                // show download progress
                if (activity.downloadProgress != null && activity.downloadProgress.isShowing()) {
                    activity.downloadProgress.setProgress(msg.arg1);
                    // The string id is resolved by name at runtime; getIdentifier returns 0 for an
                    // unknown name, and getString(0) then throws.
                    int textId = activity.getResources().getIdentifier("download_progress",
                            "string", activity.getPackageName());
                    activity.downloadProgress.setMessage(activity.getResources().getString(textId)
                            + msg.arg1 + "%");
                }
                break;
            case 20:
                // Code 20 requires obj to be a Long, which is passed on as the size shown in the
                // dialog.
                activity.showNotEnoughSpaceDialog((Long) msg.obj);
                break;
            case 21:
                activity.startThirdPartyGame();
                break;
            case 22:
                // arg1 is scaled against totalFirstProgress with integer division: a total of 80
                // and arg1 of 50 set 40, while 33 gives 26 instead of 26.4. The views are hidden
                // when iCount reaches 100, not when arg1 does.
                if (!activity.mProgressThread.isInterrupted() && activity.firstProgressBar != null) {
                    // update serial progress bar
                    int progress = msg.arg1;
                    activity.firstProgressBar.setProgress(activity.totalFirstProgress * progress
                            / 100);
                    if (activity.iCount == 100) {
                        activity.firstProgressBar.setVisibility(View.GONE);
                        activity.firstText.setVisibility(View.GONE);
                    }

                }
                break;
            case 23:
                // stopProgress is set even when the views are null, so the flag does not depend on
                // the layout having been built.
                activity.stopProgress = true;
                if (activity.firstText != null && activity.firstProgressBar != null) {
                    activity.firstText.setVisibility(View.GONE);
                    activity.firstProgressBar.setVisibility(View.GONE);
                }
                break;
            case 24:
                activity.showNoNetworkDialog();
                break;
            case 25: {
                int errId = activity.getResources().getIdentifier("error", "string",
                        activity.getPackageName());
                int reasonId = activity.getResources().getIdentifier("err_connect_to_server",
                        "string", activity.getPackageName());
                activity.showErrorQuitDialog(activity.getResources().getString(errId),
                        activity.getResources().getString(reasonId));
            }
                break;
            case 26: {
                // Codes 26 and 29 start services by an action name built from the package name;
                // GameLaunchThread schedules both 10 seconds after each launch decision.
                Intent tmp = new Intent(activity.getPackageName() + ".action.gameverchk");
                activity.startService(tmp);
            }
                break;
            case 28:
                activity.showLoadingProgress(false);
                break;
            case 29: {
                Intent tmp = new Intent(activity.getPackageName() + ".action.dmchk");
                activity.startService(tmp);
            }
                break;
        }
    }
}
