/*
 * Drives the loading activity from broadcasts whose actions are the package name plus a fixed
 * suffix. A download request either shows the update prompt or processes the game info, then
 * starts a progress ticker thread. Progress broadcasts move the bar and its text and start the
 * game at 100. An error broadcast shows a dialog offering to go on or to quit. All the state it
 * reads and writes lives on the activity passed in.
 */
package com.open.sdk.platform;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.open.sdk.ConfigEntry;
import com.open.sdk.ConfigStore;

/**
 * Receives the download request from the launcher and the service's download progress.
 */
final class ComponentDownloadReceiver extends BroadcastReceiver {
    final LoadingTextAnimator activity;

    ComponentDownloadReceiver(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = activity.getPackageName();
        if (action.equals(packageName + ".action.MxtctDbqct.Download")) {
            ConfigEntry detail = (ConfigEntry) intent.getSerializableExtra("detail");
            // The prompt appears only for dlType "update" while the "gameUpdate" preference is
            // true, which is its default when never written; anything else goes straight to
            // processGameInfo.
            if ("update".equals(intent.getStringExtra("dlType"))
                    && activity.getSharedPreferences("prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", true)) {
                activity.updateInfo = detail;
                activity.showUpdateDialog(detail, (ConfigEntry) intent.getSerializableExtra("localDetail"));
            } else {
                activity.processGameInfo(detail);
            }
            // progressStopped is cleared before the ticker thread starts, and the first progress
            // broadcast below sets it again.
            activity.progressStopped = false;
            new Thread(new ProgressTickerRunnable(this)).start();
        } else if (action.equals(packageName + ".action.MxtctDbqct.Notify")) {
            activity.uiHandler.post(activity.downloadStatusChecker);
        } else if (action.equals(packageName + ".action.downloadcomponent.progress")) {
            activity.progressStopped = true;
            int progress = intent.getIntExtra("progress", 0);
            activity.progressBar.setProgress(progress);
            activity.progressTextView.setText(progress + "%");
            // In this branch only a value of exactly 100 ends the version check and starts the
            // game, and only if collectGameConfigs has an entry for the broadcast gameid.
            if (progress == 100) {
                activity.versionCheckStopped = true;
                ConfigEntry entry = (ConfigEntry) ConfigStore.getInstance().collectGameConfigs()
                        .get(intent.getStringExtra("gameid"));
                if (entry != null) {
                    activity.startGame(entry);
                }
            }
        } else if (action.equals(packageName + ".action.downloadcomponent.downloaded")) {
            // Shows the raw downloaded count, not a percentage, and 0 when the extra is absent.
            activity.progressTextView.setText(String.valueOf(intent.getIntExtra("downloaded", 0)));
        } else if (action.equals(packageName + "com.open.sdk.downloadcomponent.error")) {
            activity.versionCheckStopped = true;
            DialogBuilder builder = new DialogBuilder(activity);
            int identifier = activity.getResources().getIdentifier("error", "string", packageName);
            builder.title = activity.getResources().getString(identifier);
            builder.message = intent.getStringExtra("error");
            identifier = activity.getResources().getIdentifier("exit_dialog_yes", "string", packageName);
            builder.setPositiveButton(activity.getResources().getString(identifier),
                    new ConfirmUpdateListener(activity, false, activity.gameInfo));
            identifier = activity.getResources().getIdentifier("quit_game", "string", packageName);
            builder.setNegativeButton(activity.getResources().getString(identifier),
                    new FinishDialogListener(activity));
            Dialog dialog = builder.create();
            // Not cancelable, so back or a touch outside does not dismiss it; key handling goes to
            // DialogSearchKeyBlocker.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogSearchKeyBlocker(activity));
            // Showing is skipped while the activity is finishing, and dialogShowing is set only
            // when the dialog was actually shown.
            if (!activity.isFinishing()) {
                dialog.show();
                activity.dialogShowing = true;
            }
        }
    }
}
