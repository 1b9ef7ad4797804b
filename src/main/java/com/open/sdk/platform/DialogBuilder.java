/*
 * Builds a themed dialog from a style and a layout looked up by name in the host package's
 * resources. The dialog can carry a title, a message or custom view, up to two buttons and an
 * optional checkbox. Callers set fields and listeners through the chained setters, then call
 * create, which inflates the layout and wires each view. Button clicks go through
 * PositiveClickListener and NegativeClickListener, which read the builder's listener fields at
 * click time and pass the dialog plus the matching BUTTON_ constant.
 */
package com.open.sdk.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DialogBuilder {
    private Context context;
    private String positiveText;
    private String checkBoxText;
    private String negativeText;
    /**
     * title and message are public fields with no setters, so assign them before create.
     */
    public String title;
    public String message;
    private View customView;
    /**
     * These are package-private so the click adapters can read them when a button is pressed.
     * Changing them after create changes what a later click calls.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private boolean checkBoxChecked;
    private CheckBox checkBox;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public final DialogBuilder setPositiveButton(String positiveText, DialogInterface.OnClickListener btnClickListener) {
        this.positiveText = positiveText;
        this.positiveListener = btnClickListener;
        return this;
    }

    public final DialogBuilder setCheckBox(String checkBoxText, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkBoxText = checkBoxText;
        // The initial checked state is reset to false, so the box starts unticked when create runs
        // after this.
        this.checkBoxChecked = false;
        this.checkedChangeListener = checkedChangeListener;
        return this;
    }

    public final DialogBuilder setNegativeButton(String negativeText, DialogInterface.OnClickListener btnClickListener) {
        this.negativeText = negativeText;
        this.negativeListener = btnClickListener;
        return this;
    }

    /**
     * The theme and every view are resolved by name at runtime, so the host app must define
     * lb_dialog_theme, lb_dialog and the ids used below. The dialog is returned without being
     * shown.
     */
    public final ThemedDialog create() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ThemedDialog dialog = new ThemedDialog(this.context, this.context.getResources().getIdentifier("lb_dialog_theme", "style", this.context.getPackageName()));
        View layout = inflater.inflate(this.context.getResources().getIdentifier("lb_dialog", "layout", this.context.getPackageName()), null);
        // The layout is added here and set again as the content view at the end, after all views
        // are wired.
        dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView titleTextView = (TextView) layout.findViewById(this.context.getResources().getIdentifier("title", "id", this.context.getPackageName()));
        titleTextView.setText(this.title);
        int positiveButton = this.context.getResources().getIdentifier("positiveButton", "id", this.context.getPackageName());
        // A button with no listener is hidden, so text set without a listener never appears.
        if (this.positiveListener != null) {
            View buttonView = layout.findViewById(positiveButton);
            // Null text keeps the label from the layout.
            if (this.positiveText != null) {
                // Button extends TextView, so the second branch covers other TextView kinds; both
                // branches set the same text.
                if (buttonView instanceof Button) {
                    ((Button) layout.findViewById(positiveButton)).setText(this.positiveText);
                } else if (buttonView instanceof TextView) {
                    ((TextView) layout.findViewById(positiveButton)).setText(this.positiveText);
                }
            }
            // The adapter forwards the click with BUTTON_POSITIVE but does not dismiss the dialog,
            // so the supplied listener must do that.
            buttonView.setOnClickListener(new PositiveClickListener(this, dialog));
        } else {
            layout.findViewById(positiveButton).setVisibility(View.GONE);
        }
        int negativeButton = this.context.getResources().getIdentifier("negativeButton", "id", this.context.getPackageName());
        if (this.negativeListener != null) {
            View buttonView = layout.findViewById(negativeButton);
            if (this.negativeText != null) {
                if (buttonView instanceof Button) {
                    ((Button) layout.findViewById(negativeButton)).setText(this.negativeText);
                } else if (buttonView instanceof TextView) {
                    ((TextView) layout.findViewById(negativeButton)).setText(this.negativeText);
                }
            }
            buttonView.setOnClickListener(new NegativeClickListener(this, dialog));
        } else {
            layout.findViewById(negativeButton).setVisibility(View.GONE);
        }
        // message wins: when both message and customView are set, the custom view is not added and
        // the content container keeps its layout children.
        if (this.message != null) {
            ((TextView) layout.findViewById(this.context.getResources().getIdentifier("message", "id", this.context.getPackageName())))
                    .setText(this.message);
        } else if (this.customView != null) {
            // The content container must be a LinearLayout. Its existing children are removed
            // before the custom view is added at wrap-content size.
            int contentView = this.context.getResources()
                    .getIdentifier("content", "id", this.context.getPackageName());
            ((LinearLayout) layout.findViewById(contentView)).removeAllViews();
            ((LinearLayout) layout.findViewById(contentView))
                    .addView(this.customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The checkbox row is made visible only when checkbox text was set.
        if (this.checkBoxText != null) {
            int layoutId = this.context.getResources()
                    .getIdentifier("check_box_layout", "id", this.context.getPackageName());
            layout.findViewById(layoutId).setVisibility(View.VISIBLE);
            int checkboxId = this.context.getResources()
                    .getIdentifier("check_box", "id", this.context.getPackageName());
            this.checkBox = (CheckBox) layout.findViewById(checkboxId);

            if(this.checkedChangeListener != null) {
                // The listener is attached before setChecked, so it fires on this initial set only
                // if the layout's default state differs from checkBoxChecked.
                this.checkBox.setOnCheckedChangeListener(this.checkedChangeListener);
            }

            this.checkBox.setChecked(this.checkBoxChecked);
        }

        dialog.setContentView(layout);
        return dialog;
    }
}
