/*
 * Turns a view click on the positive button into a call to the builder's positiveListener with the
 * dialog and BUTTON_POSITIVE. The field is read on each click rather than captured at
 * construction.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
    final DialogBuilder builder;
    final ThemedDialog dialog;

    PositiveClickListener(DialogBuilder builder, ThemedDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
