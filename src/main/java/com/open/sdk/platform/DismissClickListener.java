/*
 * Closes the exit prompt and clears exitDialog, so the next back press builds a new dialog.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

	final LoadingTextAnimator activity;

	DismissClickListener(LoadingTextAnimator activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		activity.exitDialog = null;
	}
}
