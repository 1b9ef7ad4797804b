/*
 * Adapts a click on the dialog's negative button view to the builder's negativeListener, passing
 * the dialog and BUTTON_NEGATIVE. The listener is read at click time, not when the adapter is
 * made.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
    final DialogBuilder builder;
    final ThemedDialog dialog;

    NegativeClickListener(DialogBuilder builder, ThemedDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        builder.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
