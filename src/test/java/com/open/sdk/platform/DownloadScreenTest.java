/*
 * Robolectric checks of the LoadingTextAnimator download screen, driven by the broadcast that
 * opens it. They cover a wifi download through to the game's launch, the mobile-network prompt,
 * the storage and offline cases, the forced and optional update dialogs, error retry, resume, the
 * back key, appstate broadcasts and the progress ticker. setUp serves a fixed byte array from a
 * local TestSupport.Server and opens a fresh screen. Tests then read the screen's fields, the
 * latest dialogs and the gameverchk intents the screen asks to start, which nextDownloadRequest
 * picks out.
 */
package com.open.sdk.platform;

import static com.open.sdk.TestSupport.app;
import static com.open.sdk.TestSupport.gameRoot;
import static com.open.sdk.TestSupport.md5;
import static com.open.sdk.TestSupport.startCalls;
import static com.open.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.open.sdk.ConfigEntry;
import com.open.sdk.R;
import com.open.sdk.TestSupport;
import com.open.sdk.ZTService;
import com.zt.sdk.PTdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * The served game body; entry() carries its md5, so a download of exactly these bytes matches.
     */
    final byte[] game = TestSupport.bytes(30000, 31);
    TestSupport.Server server;
    LoadingTextAnimator screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.Server(game);
        screen = Robolectric.buildActivity(LoadingTextAnimator.class).setup().get();
        // Service starts made while the screen was set up are cleared, so nextDownloadRequest only
        // finds those a test triggers.
        shadowOf(app()).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        // The screen is cleaned up before the server closes.
        screen.cleanUp();
        server.close();
    }

    /**
     * force is "0" or "1" and size is the length the screen checks against storage and shows; the
     * URL points at the local server.
     */
    private ConfigEntry entry(String force, long size) throws Exception {
        return new ConfigEntry("20001", "game20001", "Game", server.url("game.jar"),
                gameRoot() + "3rd/jar/game20001.jar.dload", null, size, "2", "1", "1", force, false,
                null, null, md5(game), false, 0);
    }

    /** The broadcast CoActivity.switchToDload and switchToUpdate send after opening the screen. */
    private void open(ConfigEntry detail, ConfigEntry local, String dlType) {
        // detail is the server's entry, localDetail the installed one or null, and dlType
        // "download" or "update".
        app().sendBroadcast(new Intent("com.open.sdk.action.MxtctDbqct.Download")
                .putExtra("detail", detail).putExtra("localDetail", local).putExtra("dlType", dlType));
        TestSupport.idle();
    }

    private static Intent nextDownloadRequest() throws Exception {
        // A one-element array lets the lambda hand its result out; waitFor reruns the lambda until
        // it returns true.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                // Other started services are consumed and discarded while searching.
                if ("com.open.sdk.action.gameverchk".equals(started.getAction()) && started.getStringExtra("gameid") != null) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String status() {
        return screen.statusView.getText().toString();
    }

    @Test
    public void onWifiTheGameIsDownloadedAndStarted() throws Exception {
        open(entry("0", game.length), null, "download");
        assertTrue(status().startsWith("Connecting"));
        assertTrue(new File(gameRoot() + "3rd/downloading/game20001.cfg").exists());
        Intent request = nextDownloadRequest();
        assertEquals("20001", request.getStringExtra("gameid"));
        // The default passed is true, so this proves the extra is present and false.
        assertFalse(request.getBooleanExtra("check", true));

        // Robolectric only records startService, so the request is handed to a real ZTService here
        // to run the download.
        ServiceController<ZTService> service = Robolectric.buildService(ZTService.class).create();
        service.withIntent(request).startCommand(0, 1);
        waitFor(() -> !startCalls().isEmpty());
        // The game starts from the save path with its .dload suffix removed.
        assertEquals(gameRoot() + "3rd/jar/game20001.jar", startCalls().get(0)[0]);
        // The screen ends at 100 on its bar and in its percentage text.
        assertEquals(100, screen.progressBar.getProgress());
        assertEquals("100%", screen.progressTextView.getText().toString());
        assertTrue(screen.versionCheckStopped);
        assertEquals("20001", TestSupport.prefs("gameInfo").getString("runningGameId", null));
        TestSupport.waitForService();
    }

    @Test
    public void onAMobileNetworkItAsksFirst() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        // 3 << 20 = 3,145,728 bytes = 3 × 1,048,576, which the prompt shows as "3.00 MB".
        open(entry("0", 3 << 20), null, "download");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("3.00 MB"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("20001", nextDownloadRequest().getStringExtra("gameid"));
    }

    @Test
    public void withoutRoomItShowsTheStorageDialogThatQuits() throws Exception {
        // 1L << 60 bytes is more than any storage holds, so the storage dialog opens instead of a
        // download.
        open(entry("0", 1L << 60), null, "download");
        AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(screen.dialogShowing);
        storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offlineItShowsNoNetwork() throws Exception {
        // A network type of -1 means no connection: the status shows "No network" and no service
        // is started.
        TestSupport.network(-1);
        open(entry("0", game.length), null, "download");
        assertEquals("No network", status());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void forcedUpdateQuitsOrUpdates() throws Exception {
        ConfigEntry local = entry("1", game.length);
        local.savePath = gameRoot() + "3rd/jar/game20001.jar";
        // Both entries carry force "1", so the update dialog is the forced form.
        open(entry("1", game.length), local, "update");
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof ThemedDialog);
        // The positive button asks for the download; the same dialog's negative button is clicked
        // afterwards and finishes the screen.
        update.findViewById(R.id.positiveButton).performClick();
        TestSupport.idle();
        assertEquals("20001", nextDownloadRequest().getStringExtra("gameid"));

        update.findViewById(R.id.negativeButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void optionalUpdateCanKeepTheCurrentGame() throws Exception {
        File current = new File(gameRoot() + "3rd/jar/game20001.jar");
        TestSupport.write(current, "version 1");
        ConfigEntry local = entry("0", game.length);
        local.savePath = current.getPath();
        open(entry("0", game.length), local, "update");
        Dialog update = ShadowDialog.getLatestDialog();
        // For an optional update the negative button starts the installed jar at once and leaves
        // the screen open.
        update.findViewById(R.id.negativeButton).performClick();
        assertEquals(current.getPath(), startCalls().get(0)[0]);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void errorDialogRetriesOrQuits() throws Exception {
        open(entry("0", game.length), null, "download");
        nextDownloadRequest();
        // The action string is used exactly as the screen registers it; the error extra becomes
        // the dialog's message.
        Intent error = new Intent("com.open.sdkcom.open.sdk.downloadcomponent.error")
                .putExtra("gameid", "20001").putExtra("error", "MD5_mismatch");
        app().sendBroadcast(error);
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("MD5_mismatch", ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertTrue(screen.versionCheckStopped);
        // Back is ignored while the error dialog shows, so the dialog stays up.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
        TestSupport.idle();
        assertEquals("20001", nextDownloadRequest().getStringExtra("gameid"));

        app().sendBroadcast(error);
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unfinishedDownloadIsOfferedToResume() throws Exception {
        open(entry("0", game.length), null, "download");
        nextDownloadRequest();
        TestSupport.write(new File(gameRoot() + "userinfo.cfg"), "<userinfo><info downloadstatus=\"1\"/></userinfo>");
        app().sendBroadcast(new Intent("com.open.sdk.action.MxtctDbqct.Notify"));
        TestSupport.idle();
        // The resume dialog is only read after two idle passes.
        TestSupport.idle();
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(resume.isShowing());
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent request = nextDownloadRequest();
        // Resuming sets flag bit 4 in the new request.
        assertEquals(4, request.getIntExtra("flag", 0) & 4);
    }

    @Test
    public void backAsksToLeave() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the screen and clears exitDialog, so the next back press
        // builds a new dialog.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNull(screen.exitDialog);
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appStateBroadcastsFinishTheScreen() throws Exception {
        // State 1, and state 2 without an apk extra, leave the screen open; state 2 with an apk
        // finishes it.
        app().sendBroadcast(new Intent("com.open.sdk.action.appstate").putExtra("state", 1));
        app().sendBroadcast(new Intent("com.open.sdk.action.appstate").putExtra("state", 2));
        TestSupport.idle();
        assertFalse(screen.isFinishing());
        app().sendBroadcast(new Intent("com.open.sdk.action.appstate").putExtra("state", 2).putExtra("apk", "/x.jar"));
        TestSupport.idle();
        assertTrue(screen.isFinishing());

        // State 3, or state 1 with an error extra, each finish a new screen, which is needed
        // because the first one has already finished.
        for (Intent finishing : new Intent[]{new Intent().putExtra("state", 3), new Intent().putExtra("state", 1).putExtra("error", 1)}) {
            LoadingTextAnimator other = Robolectric.buildActivity(LoadingTextAnimator.class).setup().get();
            app().sendBroadcast(finishing.setAction("com.open.sdk.action.appstate"));
            TestSupport.idle();
            assertTrue(other.isFinishing());
        }
    }

    @Test
    public void progressTickerStopsOnItsMessageOrAnInterrupt() throws Exception {
        // Message 65536 sets progressStopped; Thread.interrupted() also clears this thread's flag,
        // so the check shows that handling the message interrupted nobody on the test thread.
        screen.uiHandler.sendEmptyMessage(65536);
        TestSupport.idle();
        assertFalse(Thread.interrupted());
        assertTrue(screen.progressStopped);

        screen.progressStopped = false;
        // A ticker built on the screen's receiver must end within the 5 s join once it is
        // interrupted.
        Thread ticker = new Thread(new ProgressTickerRunnable(new ComponentDownloadReceiver(screen)));
        ticker.start();
        ticker.interrupt();
        ticker.join(5000);
        assertFalse(ticker.isAlive());
    }
}
