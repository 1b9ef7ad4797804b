/*
 * Click handler for the exit dialog: whichever button is pressed, it dismisses the dialog and then
 * finishes the activity.
 */
package com.open.sdk;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    ExitDialogListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int option) {
        dialog.dismiss();
        activity.finish();
    }
}
