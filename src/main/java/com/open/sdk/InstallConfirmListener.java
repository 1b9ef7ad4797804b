/*
 * Install button of the update dialog. It builds the APK path from the activity's download folder
 * and the file name derived from url, and asks the system to open that file as a package archive.
 */
package com.open.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import java.io.File;

/**
 * Hands the downloaded APK to the package installer.
 */
final class InstallConfirmListener implements DialogInterface.OnClickListener {
    final CoActivity activity;
    final String url;

    InstallConfirmListener(CoActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(activity.getDownLoadApkPath(), activity.getApkName(url))),
                "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
