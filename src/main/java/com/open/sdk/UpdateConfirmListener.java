/*
 * Dialog button handler: a click dismisses the dialog, then passes the url, md5, type and version
 * captured at construction to the activity's downLoadNewApk.
 */
package com.open.sdk;

import android.content.DialogInterface;

final class UpdateConfirmListener implements DialogInterface.OnClickListener {
    final CoActivity activity;
    final String url;
    final String md5;
    final String type;
    final String version;

    UpdateConfirmListener(CoActivity activity, String url, String md5, String type, String version) {
        this.activity = activity;
        this.url = url;
        this.md5 = md5;
        this.type = type;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.downLoadNewApk(url, md5, type, version);
    }
}
