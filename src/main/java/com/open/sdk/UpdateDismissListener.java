/*
 * Click handler for the update dialog's dismiss choice: it closes the dialog and finishes the
 * activity only when isNeedUpdate is set; otherwise the activity stays open.
 */
package com.open.sdk;

import android.content.DialogInterface;

final class UpdateDismissListener implements DialogInterface.OnClickListener {
    final ApkDownloadReceiver owner;

    UpdateDismissListener(ApkDownloadReceiver owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int option) {
        dialog.dismiss();
        if (owner.activity.isNeedUpdate) {
            owner.activity.finish();
        }
    }
}
