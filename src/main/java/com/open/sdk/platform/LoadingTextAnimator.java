/*
 * Loading screen that decides how a game component is downloaded and launched. processGameInfo
 * picks a path from free space and network type: download at once on Wi‑Fi, ask on a mobile
 * network, or show a blocking dialog. downloadComponent writes the entry to a downloading .cfg
 * file and hands it to a GameVersionCheckThread. Broadcast receivers registered in onCreate
 * receive download and app-state events, and uiHandler carries the dots, status-poll and finish
 * tasks that cleanUp and onDestroy remove. Dialogs are built once, cached in fields, and set
 * dialogShowing when shown; startGame sets gameStarted so onPause schedules finishTask.
 */
package com.open.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.open.sdk.ApkHelper;
import com.open.sdk.ConfigEntry;
import com.open.sdk.ConfigStore;
import com.open.sdk.NetworkChecker;
import com.zt.sdk.GameApi;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoadingTextAnimator extends Activity {

	// 资源对象
	private Resources resources;
	// 包名
	private String packageName;

	// 业务接口对象
	GameApi gameApi;
	// 用户id
	String userId;

	private final String logTag = "PlatformService MxtctDbqct";

	/**
	 * Found by resource name in onCreate, so they are null before it runs.
	 */
	TextView statusView;
	TextView progressTextView;
	ProgressBar progressBar;

	// 游戏信息
	ConfigEntry gameInfo = null;

	// 升级游戏信息
	ConfigEntry updateInfo = null;

	private boolean checkedNetwork = false;
	private boolean networkAvailable = false;

	private boolean storageChecked = false;

	private boolean updateChecked = false;
	private boolean firstRun = true;

	/**
	 * Built on the first back press and nulled by DismissClickListener so it is rebuilt next time.
	 */
	Dialog exitDialog = null;

	Dialog storageDialog = null;

	/**
	 * Holds the entry it was built with until DownloadConfirmListener clears the field.
	 */
	Dialog wifiDownloadDialog = null;

	Dialog unfinishedDialog = null;

	Dialog updateDialog = null;

	private Dialog backgroundDownloadDialog = null;

	/**
	 * Created in onCreate; restartLoadingDots reposts it and cleanUp and onResume remove it.
	 */
	Runnable loadingDotsTask = null;

	String statusMessage = null;

	int retryCount = 0;

	/**
	 * Set when a blocking dialog is actually shown; cleared by clearDialogShowing and
	 * DownloadConfirmListener.
	 */
	boolean dialogShowing = false;

	/**
	 * When false, and the network is connected with no check running, back offers the
	 * background-download prompt instead of the plain exit prompt.
	 */
	boolean canDownloadInBackground = true;

	/**
	 * When true, onResume leaves the status text alone even while offline.
	 */
	boolean offlineShown = false;

	volatile boolean downloading = false;

	Thread downloadThread = null;

	int lastProgress = 0;
	boolean destroyed = false;

	boolean gameStarted = false;

	int dotStep = 0;

	int progress = 0;

	/**
	 * Set by cleanUp; volatile so a write here is seen by other threads that read it.
	 */
	volatile boolean progressStopped = false;

	volatile boolean versionCheckStopped = false;

	/**
	 * All timed tasks below are posted through this handler.
	 */
	Handler uiHandler = new ProgressHandler(this);

	/**
	 * Posted 3 seconds after onPause once the game has started; removed by cleanUp and onDestroy.
	 */
	private final Runnable finishTask = new FinishCallback(this);

	private BroadcastReceiver appStateReceiver = new AppStateReceiver(this);

	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver downloadReceiver = new ComponentDownloadReceiver(this);

	/**
	 * Reposts itself through uiHandler every 10 seconds once first posted.
	 */
	final Runnable downloadStatusChecker = new DownloadStatusChecker(this);

	static void resetDotStep(LoadingTextAnimator activity) {
		activity.dotStep = 0;
	}

	final void clearDialogShowing() {
		dialogShowing = false;
	}

	/**
	 * Restarts the loading dots from none.
	 */
	final void restartLoadingDots() {
		// Remove then post, so only one dots task is queued and it starts again from step 0.
		resetDotStep(this);
		uiHandler.removeCallbacks(loadingDotsTask);
		uiHandler.post(loadingDotsTask);
	}

	/**
	 * Stops the version check and the progress ticker and drops the posted tasks.
	 */
	final void cleanUp() {
		versionCheckStopped = true;
		progressStopped = true;
		// Removed tasks do not run again until something reposts them.
		uiHandler.removeCallbacks(loadingDotsTask);
		uiHandler.removeCallbacks(downloadStatusChecker);
		uiHandler.removeCallbacks(finishTask);
	}

	/**
	 * Downloads the game on Wi-Fi; asks first on a mobile network or when there is no room.
	 */
	final void processGameInfo(ConfigEntry info) {
		gameInfo = info;
		// Null means no place has room for info.size bytes; the storage dialog then offers only an
		// exit.
		if (ConfigStore.getInstance().getAvailableGameDir(info.size) == null) {
			showStorageDialog(info);
		} else if (NetworkChecker.isWifiConnected()) {
			int identifier = getResources().getIdentifier("dl_status_connecting", "string", getPackageName());
			statusMessage = getResources().getString(identifier);
			statusView.setText(statusMessage);
			restartLoadingDots();
			// Cleared so a stop request left by an earlier cleanUp does not carry over to this
			// download.
			versionCheckStopped = false;
			downloadComponent(info);
		} else if (ApkHelper.getInstance().isMobileConnected()) {
			// Confirming sets flag bit 4 on the entry and downloads it.
			showWifiDownloadDialog(info);
		} else {
			int identifier = getResources().getIdentifier("dl_status_no_network", "string", getPackageName());
			statusMessage = getResources().getString(identifier);
			statusView.setText(statusMessage);
		}
	}

	/**
	 * Returns the named attribute from game_res/userinfo.cfg, or null when the file is missing,
	 * empty, unreadable or lacks it. The folder is the hidden package folder on the SD card, or
	 * the app's data folder when no card is mounted or when the card has under 10 MB free and the
	 * data partition over 20 MB. The file is read again on each call.
	 */
	final String readUserInfo(String field) {
		String userInfoField = null;
		Log.d(logTag, "parseUserinfo enter");
		File userInfo = null;
		String packageName = getPackageName();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			userInfo = new File(Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/");
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			// Computed in long; e.g. 2000 free blocks of 4096 bytes give 8192000 bytes, under
			// 10485760, so the data partition is checked next.
			long availSize = availCount * blockSize;
			// fall back to internal storage when the SD card is nearly full
			if (availSize < ((long) 10 << 20)) {
				File rootDir = Environment.getDataDirectory();
				sf = new StatFs(rootDir.getPath());
				blockSize = sf.getBlockSize();
				availCount = sf.getAvailableBlocks();
				availSize = availCount * blockSize;
				// Internal storage is chosen only when the SD card has under 10 MB free and the
				// data partition has over 20 MB (20 << 20 = 20971520 bytes). Otherwise the SD card
				// path stays.
				if (availSize > ((long) 20 << 20)) {
					userInfo = new File("/data/data/" + packageName + "/");
				}
			}
		} else {
			// No card mounted: the data folder is used with no space check.
			userInfo = new File("/data/data/" + packageName + "/");
		}
		String flagFile = userInfo.getAbsolutePath() + "/game_res/userinfo.cfg";
		File cfg = new File(flagFile);
		try {
			if (cfg.exists()) {
				String content = "";
				StringBuilder builder = new StringBuilder();
				try {
					// A read failure is logged and leaves the builder empty, so the method returns
					// null just below.
					builder.append(new String(ApkHelper.readFile(flagFile), "UTF-8"));
				} catch (Exception e) {
					Log.d(logTag, "e=" + e);
				}
				content = builder.toString();

				if (content == null || content.length() == 0) {
					return userInfoField;
				}

				ByteArrayInputStream config = null;
				try {
					if (content != null && !content.trim().equals("")) {
						config = new ByteArrayInputStream(content.getBytes());
					}
				} catch (Exception e) {
					Log.d(logTag, "parseLocalConfig e" + e);
					e.printStackTrace();
				}
				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(config, "UTF-8");
					int event = parser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
							case XmlPullParser.START_TAG:
								// Each info tag overwrites the result, so the last one wins, and a
								// later tag without the attribute resets it to null.
								if (parser.getName().equalsIgnoreCase("info")) {
									userInfoField = parser.getAttributeValue(null, field);
								}
								break;
						}
						event = parser.next();
					}
					config.close();

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {

		}
		Log.d(logTag, "parseUserinfo end");
		return userInfoField;
	}

	/**
	 * Built once from the entries of the first call; later calls only reshow that dialog. A forced
	 * update ("1") gets no skip button, and its negative button reads quit_game instead of
	 * no_update.
	 */
	final void showUpdateDialog(ConfigEntry info, ConfigEntry currentInfo) {
		if (updateDialog == null) {
			boolean forceUpdate = info.forceUpdate.equals("1");
			DialogBuilder builder = new DialogBuilder(this);
			int forceId = getResources().getIdentifier("dl_force_update_without_wifi", "string", getPackageName());
			int optionalId = getResources().getIdentifier("dl_update_without_wifi", "string", getPackageName());
			// size is shown in MB
			builder.message = String.format(getResources().getString(!forceUpdate ? optionalId : forceId), info.size / 1048576f);
			int identifier = getResources().getIdentifier("hint", "string", getPackageName());
			builder.title = getResources().getString(identifier);
			if (!forceUpdate) {
				identifier = getResources().getIdentifier("next_no_prompt", "string", getPackageName());
				builder.setPositiveButton(getResources().getString(identifier), new SkipUpdateListener(this, info));
			}
			identifier = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
			builder.setPositiveButton(getResources().getString(identifier), new ConfirmUpdateListener(this, false, info));
			int quitId = getResources().getIdentifier("quit_game", "string", getPackageName());
			int noUpdateId = getResources().getIdentifier("no_update", "string", getPackageName());
			builder.setNegativeButton(getResources().getString(!forceUpdate ? noUpdateId : quitId), new UpdateCancelListener(this, forceUpdate, currentInfo));
			updateDialog = builder.create();
			// Not cancelable, so back and outside taps do not close it and a button must be used.
			updateDialog.setCancelable(false);
			updateDialog.setOnKeyListener(new UpdateSearchKeyBlocker(this));
		}
		// The isFinishing test keeps a closing activity from showing it; dialogShowing is set only
		// when it is actually shown.
		if (!updateDialog.isShowing() && !isFinishing()) {
			updateDialog.show();
			dialogShowing = true;
		}
	}

	final void startGame(ConfigEntry info) {
		// Set before launching so that onPause schedules finishTask once the game covers this
		// screen.
		gameStarted = true;
		// The save path picks the game, and its update info is looked up by the same path.
		gameApi.startApp(info.savePath, ApkHelper.getInstance().getUpdateInfo(info.savePath));
		// Written with commit after launch, in multi-process mode from Honeycomb on so other
		// processes can read it.
		getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : MODE_MULTI_PROCESS).edit()
				.putString("runningGameId", info.gameId).commit();
	}

	final void showStorageDialog(ConfigEntry info) {
		if (storageDialog == null) {
			boolean hasSdCard = ApkHelper.isExternalStorageMounted();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			int identifier = getResources().getIdentifier("not_enought_space", "string", getPackageName());
			builder.setTitle(getResources().getString(identifier));
			long size = info.size;
			// internal storage needs an extra 20 MB of headroom
			long required = !hasSdCard ? size + 20971520L : size;
			int messageId = getResources().getIdentifier("storage_space_requirement_dload", "string", getPackageName());
			int sdId = getResources().getIdentifier("storage_sd", "string", getPackageName());
			int phoneId = getResources().getIdentifier("storage_phone", "string", getPackageName());
			// Format arguments: the required size in MB, then the storage name, SD or phone.
			builder.setMessage(String.format(getResources().getString(messageId),
					required / 1048576f,
					hasSdCard ? getResources().getString(sdId) : getResources().getString(phoneId)));
			identifier = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
			builder.setPositiveButton(getResources().getString(identifier), new ExitConfirmListener(this));
			storageDialog = builder.create();
			storageDialog.setCancelable(false);
			storageDialog.setOnKeyListener(new DialogSearchKeyBlocker(this));
		}
		if (!storageDialog.isShowing() && !isFinishing()) {
			storageDialog.show();
			dialogShowing = true;
		}
	}

	/**
	 * Asks before a mobile-network download and shows info.size in MB; the cached dialog keeps its
	 * entry until a confirm clears the field.
	 */
	final void showWifiDownloadDialog(ConfigEntry info) {
		if (wifiDownloadDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			int identifier = getResources().getIdentifier("dl_dl_without_wifi", "string", getPackageName());
			builder.setMessage(String.format(getResources().getString(identifier), info.size / 1048576f));
			identifier = getResources().getIdentifier("hint", "string", getPackageName());
			builder.setTitle(getResources().getString(identifier));
			identifier = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
			builder.setPositiveButton(getResources().getString(identifier), new DownloadConfirmListener(this, info));
			identifier = getResources().getIdentifier("quit_game", "string", getPackageName());
			builder.setNegativeButton(getResources().getString(identifier), new ExitClickListener(this));
			wifiDownloadDialog = builder.create();
			wifiDownloadDialog.setCancelable(false);
			wifiDownloadDialog.setOnKeyListener(new ExitSearchKeyBlocker(this));
		}
		if (!wifiDownloadDialog.isShowing() && !isFinishing()) {
			wifiDownloadDialog.show();
			dialogShowing = true;
		}
	}

	final void downloadComponent(ConfigEntry info) {
		Log.d(logTag, "downloadComponent enter flag:" + info.flag);
		// info.savePath must contain "jar/". For example, "/x/game_res/jar/a.jar" with name "a" gives
		// "/x/game_res/downloading/a.cfg".
		String downloadingPath = info.savePath.substring(0, info.savePath.indexOf("jar/")) + "downloading/" + info.gameLib + ".cfg";
		// The entry, flag included, is written before the thread starts, so the file already holds
		// it when the thread runs.
		ConfigStore.writeConfig(downloadingPath, info);
		// Each call starts another thread.
		new GameVersionCheckThread(this, info).start();
	}

	/**
	 * DownloadStatusChecker calls this on each poll where the status is 1 or 2; the isShowing test
	 * keeps it from being shown twice.
	 */
	final void showUnfinishedDialog() {
		if (unfinishedDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			int identifier = getResources().getIdentifier("dl_unfinished_dl_without_wifi", "string", getPackageName());
			String s = getResources().getString(identifier);
			builder.setMessage(s);
			identifier = getResources().getIdentifier("hint", "string", getPackageName());
			String title = getResources().getString(identifier);
			builder.setTitle(title);

			identifier = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
			String positiveBtn = getResources().getString(identifier);
			builder.setPositiveButton(positiveBtn, new ResumeDownloadListener(this));

			identifier = getResources().getIdentifier("quit_game", "string", getPackageName());
			String negativeBtn = getResources().getString(identifier);
			builder.setNegativeButton(negativeBtn, new FinishOnClickListener(this));

			unfinishedDialog = builder.create();
			unfinishedDialog.setCancelable(false);
			unfinishedDialog.setOnKeyListener(new ProgressSearchKeyBlocker(this));
		}
		if (!unfinishedDialog.isShowing() && !isFinishing()) {
			unfinishedDialog.show();
			dialogShowing = true;
		}
	}

	/**
	 * Sends the canceldownloading extra to the same service action that PlatformReceiver and
	 * NetworkCheckHandler use.
	 */
	final void cancelDownloading() {
		Intent intent = new Intent(getPackageName() + ".action.gameverchk");
		intent.putExtra("canceldownloading", true);
		startService(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageName = getPackageName();
		resources = getResources();
		gameApi = GameApi.getInstance();
		gameApi.sdkInit(getApplicationContext());
		int identifier = -1;

		// getIdentifier returns 0 for an unknown name, so the layout and the three views must
		// exist in the package under these names.
		setContentView(resources.getIdentifier("next_chapter", "layout", packageName));
		identifier = resources.getIdentifier("text_status", "id", packageName);
		statusView = ((TextView) findViewById(identifier));
		identifier = resources.getIdentifier("text_progress", "id", packageName);
		progressTextView = ((TextView) findViewById(identifier));
		identifier = resources.getIdentifier("progressBar", "id", packageName);
		progressBar = ((ProgressBar) findViewById(identifier));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		IntentFilter filter = new IntentFilter();
		String packageName = getPackageName();
		filter.addAction(packageName + ".action.MxtctDbqct.Download");
		filter.addAction(packageName + ".action.MxtctDbqct.Notify");
		filter.addAction(packageName + ".action.downloadcomponent.progress");
		filter.addAction(packageName + ".action.downloadcomponent.downloaded");
		filter.addAction(packageName + "com.open.sdk.downloadcomponent.error");
		// The download receiver takes progress, downloaded, error and two other actions built from
		// the package name.
		registerReceiver(downloadReceiver, filter);
		filter = new IntentFilter();
		filter.addAction(packageName + ".action.appstate");
		registerReceiver(appStateReceiver, filter);

		// Until this runs, loadingDotsTask is null.
		loadingDotsTask = new LoadingDotsTask(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before cleanup so other code can test it.
		destroyed = true;
		// unregisterReceiver throws for a receiver that is not registered; the catch lets
		// onDestroy finish anyway.
		try {
			uiHandler.removeCallbacks(finishTask);
			unregisterReceiver(downloadReceiver);
			unregisterReceiver(appStateReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The background-download prompt appears only when online, no network check runs and
			// canDownloadInBackground is false; otherwise the plain exit prompt.
			if (ApkHelper.isNetworkConnected(this) && !NetworkChecker.isChecking() && !canDownloadInBackground) {
				if (backgroundDownloadDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					int identifier = getResources().getIdentifier("dl_dl_without_wifi_background", "string", getPackageName());
					builder.setMessage(getResources().getString(identifier));
					identifier = getResources().getIdentifier("hint", "string", getPackageName());
					builder.setTitle(getResources().getString(identifier));
					identifier = getResources().getIdentifier("dl_dl_background", "string", getPackageName());
					builder.setPositiveButton(getResources().getString(identifier), new ExitConfirmListener(this));
					identifier = getResources().getIdentifier("quit_game", "string", getPackageName());
					builder.setNegativeButton(getResources().getString(identifier), new ExitCancelListener(this));
					backgroundDownloadDialog = builder.create();
				}
				if (!backgroundDownloadDialog.isShowing() && !isFinishing()) {
					backgroundDownloadDialog.show();
					dialogShowing = true;
				}
			} else {
				if (exitDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					int identifier = getResources().getIdentifier("exit_dialog_titile", "string", getPackageName());
					builder.setMessage(getResources().getString(identifier));
					identifier = getResources().getIdentifier("hint", "string", getPackageName());
					builder.setTitle(getResources().getString(identifier));
					identifier = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
					builder.setPositiveButton(getResources().getString(identifier), new ExitConfirmListener(this));
					identifier = getResources().getIdentifier("exit_dialog_no", "string", getPackageName());
					builder.setNegativeButton(getResources().getString(identifier), new DismissClickListener(this));
					exitDialog = builder.create();
				}
				// Unlike the other prompts, showing the exit prompt does not set dialogShowing.
				if (!exitDialog.isShowing() && !isFinishing()) {
					exitDialog.show();
				}
			}
		}
		// Returns false for every key, back included.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only after startGame and while not finishing; finishTask runs 3 seconds later unless
		// cleanUp or onDestroy removes it.
		if (!isFinishing() && gameStarted) {
			uiHandler.postDelayed(finishTask, 3000);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(logTag, "onRestart enter");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "onResume");
		// When offline and offlineShown is false, the dots stop and the no-network text is shown;
		// otherwise the status stays as it is.
		if (!ApkHelper.isNetworkConnected(this) && !offlineShown) {
			uiHandler.removeCallbacks(loadingDotsTask);
			int statusStringId = getResources().getIdentifier("dl_status_no_network", "string", getPackageName());
			statusMessage = getResources().getString(statusStringId);
			statusView.setText(statusMessage);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves nothing extra, so fields such as gameStarted start fresh if the activity is
		// recreated.
		super.onSaveInstanceState(outState);
	}
}
