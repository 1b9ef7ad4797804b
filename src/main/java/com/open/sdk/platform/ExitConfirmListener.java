/*
 * Dismisses the dialog and finishes the activity; the storage, exit and background-download
 * dialogs use it as their positive button.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {

	final LoadingTextAnimator activity;

	ExitConfirmListener(LoadingTextAnimator activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		activity.finish();
	}
}
