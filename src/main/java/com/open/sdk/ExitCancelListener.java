/*
 * Dialog button that only closes the dialog; the activity it holds is left running and untouched.
 */
package com.open.sdk;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    ExitCancelListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
