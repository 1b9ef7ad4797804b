/*
 * Turns the download broadcasts into launcher UI on CoActivity. A progress event becomes handler
 * message 11 with the percent in arg1. A finished event closes the progress dialog and offers
 * install if the file checks out. An error event closes it and shows a retry-or-cancel dialog. The
 * type, version, urlpath and md5 extras come from the request that DownloadManager copies onto
 * every event.
 */
package com.open.sdk;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import java.io.File;

/**
 * Receives the shell-APK download events that the service broadcasts.
 */
final class ApkDownloadReceiver extends BroadcastReceiver {
    final CoActivity activity;

    ApkDownloadReceiver(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String type = intent.getStringExtra("type");
        String version = intent.getStringExtra("version");
        String url = intent.getStringExtra("urlpath");
        String md5 = intent.getStringExtra("md5");

        // Progress defaults to 0 when the extra is missing; any view update is left to the
        // activity's handler, so this receiver only posts message 11.
        if (action.equals("com.open.sdk.download.progress")) {
            Message msg = activity.handler.obtainMessage(11);
            msg.arg1 = intent.getIntExtra("progress", 0);
            activity.handler.sendMessage(msg);
        } else if (action.equals("com.open.sdk.download.finished")) {
            if (activity.downloadProgress != null) {
                activity.downloadProgress.dismiss();
            }
            // The path is rebuilt from the filepath and filename extras with the platform
            // separator, e.g. /sdcard/x and a.apk give /sdcard/x/a.apk; only type "apk" that
            // passes checkApkIsOk gets the install dialog.
            String apkFile = intent.getStringExtra("filepath") + File.separator + intent.getStringExtra("filename");
            if ("apk".equals(type) && activity.checkApkIsOk(type, apkFile, md5, version)) {
                activity.showInstallDialog(type, version, url, 0, activity.isNeedUpdate, md5);
            }
        } else if (action.equals("com.open.sdk.download.error")) {
            if (activity.downloadProgress != null) {
                activity.downloadProgress.dismiss();
            }
            String packageName = activity.getPackageName();
            // Strings are looked up by name at run time, so error, retry and button_cancel must
            // exist in this package, otherwise getIdentifier yields 0 and getString fails.
            int errorId = activity.getResources().getIdentifier("error", "string", packageName);
            int retryId = activity.getResources().getIdentifier("retry", "string", packageName);
            int cancelId = activity.getResources().getIdentifier("button_cancel", "string", packageName);
            // The dialog is not cancelable, so the user must pick retry, which hands
            // DownloadClickListener the same type, version, url and md5, or cancel.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(errorId))
                    .setMessage(intent.getStringExtra("error"))
                    .setPositiveButton(activity.getResources().getString(retryId),
                            new DownloadClickListener(this, type, version, url, md5))
                    .setNegativeButton(activity.getResources().getString(cancelId), new UpdateDismissListener(this))
                    .setCancelable(false)
                    .show();
        }
    }
}
