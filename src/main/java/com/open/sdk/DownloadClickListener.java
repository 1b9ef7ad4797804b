/*
 * Click handler for an update dialog offered through ApkDownloadReceiver: it starts downloading
 * the captured package and, when the activity needs the update, opens a progress dialog that
 * ActivityHandler's progress messages then fill in.
 */
package com.open.sdk;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class DownloadClickListener implements DialogInterface.OnClickListener {
    final ApkDownloadReceiver owner;
    final String type;
    final String version;
    final String url;
    final String md5;

    DownloadClickListener(ApkDownloadReceiver owner, String type, String version, String url, String md5) {
        this.owner = owner;
        this.type = type;
        this.version = version;
        this.url = url;
        this.md5 = md5;
    }

    @Override
    public final void onClick(DialogInterface dialog, int option) {
        // The download starts first. A dialog is created only when no dialog is already showing,
        // so repeated clicks do not stack dialogs.
        owner.activity.downLoadNewApk(url, md5, type, version);
        if (owner.activity.isNeedUpdate
                && (owner.activity.downloadProgress == null || !owner.activity.downloadProgress.isShowing())) {
            int textId = owner.activity.getResources().getIdentifier("downloading", "string",
                    owner.activity.getPackageName());
            int pleaseWaitId = owner.activity.getResources().getIdentifier("please_wait", "string",
                    owner.activity.getPackageName());

            // The dialog has no indeterminate bar and cannot be cancelled. It is stored in
            // activity.downloadProgress, the field that progress messages update.
            owner.activity.downloadProgress = ProgressDialog.show(owner.activity,
                    owner.activity.getResources().getString(textId),
                    owner.activity.getResources().getString(pleaseWaitId), false, false);
        }
    }
}
