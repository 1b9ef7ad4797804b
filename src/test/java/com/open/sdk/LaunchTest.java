/*
 * Launches DoActivity under Robolectric and checks what the shell does with the game it carries.
 * That covers extracting it on a first or outdated start, reusing it afterwards, starting it
 * through PTdk and reporting lifecycle states. It also covers the exit, no-network and space
 * dialogs. launch waits until a start call is recorded and ApkHelper no longer reports started, so
 * each test sees the finished launch. PTdk.calls and the shadow service and process records show
 * what the activity handed on.
 */
package com.open.sdk;

import static com.open.sdk.TestSupport.gameRoot;
import static com.open.sdk.TestSupport.idle;
import static com.open.sdk.TestSupport.prefs;
import static com.open.sdk.TestSupport.startCalls;
import static com.open.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import com.zt.sdk.PTdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static ActivityController<DoActivity> launch() throws Exception {
        ActivityController<DoActivity> controller = Robolectric.buildActivity(DoActivity.class).setup();
        waitFor(() -> !startCalls().isEmpty() && !ApkHelper.getInstance().isStarted());
        return controller;
    }

    private static Object[] last(java.util.List<Object[]> calls) {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void firstStartExtractsTheCarriedGameAndStartsIt() throws Exception {
        DoActivity activity = launch().get();
        String jar = gameRoot() + "3rd/jar/com.open.sdk.jar";
        // The first start call gets the jar path as its first argument and an Intent with a
        // "param" bundle as its second.
        assertEquals(jar, startCalls().get(0)[0]);
        assertNotNull(((Intent) startCalls().get(0)[1]).getBundleExtra("param"));
        assertTrue(new File(gameRoot() + "3rd/config/com.open.sdk.cfg").exists());
        assertEquals(gameRoot(), prefs("extractInfo").getString("resExtracted", null));
        assertEquals("com.open.sdk.cfg", prefs("extractInfo").getString("components", null));
        assertEquals("20000", prefs("extractInfo").getString("gid", null));
        assertEquals("20000", prefs("gameInfo").getString("runningGameId", null));
        // The "extracted" file in the files dir marks a launch that extracted the game.
        assertTrue(new File(activity.getFilesDir(), "extracted").exists());
        // Runs pending main-looper work, so the first-start progress bar and text have been
        // updated.
        idle();
        assertTrue(activity.firstProgressBar.getProgress() > 0);
        assertEquals("Preparing the game for its first start", activity.firstText.getText().toString());
    }

    @Test
    public void laterStartReusesTheExtractedGame() throws Exception {
        DoActivity first = launch().get();
        waitFor(() -> new File(first.getFilesDir(), "extracted").exists());
        // Deleting the marker and the recorded calls lets the second launch show whether it
        // extracted again.
        new File(first.getFilesDir(), "extracted").delete();
        PTdk.calls.clear();

        DoActivity second = launch().get();
        assertEquals(gameRoot() + "3rd/jar/com.open.sdk.jar", startCalls().get(0)[0]);
        // No new marker appears, because the second launch started the jar already on disk without
        // extracting.
        assertFalse(new File(second.getFilesDir(), "extracted").exists());
    }

    @Test
    public void carriedGameNewerThanTheExtractedOneIsExtractedAgain() throws Exception {
        File oldJar = new File(gameRoot() + "3rd/jar/old.jar");
        TestSupport.write(oldJar, "old");
        // An installed config for the same game id at version 0, listed in components with
        // firstStartOpen false, sets up an older earlier extraction.
        TestSupport.write(new File(gameRoot() + "3rd/config/old.cfg"),
                "<game><ginfo id=\"20000\" version=\"0\" level=\"2\" name=\"Game\" abbr=\"com.open.sdk\" savepath=\""
                        + oldJar + "\" /></game>");
        prefs("extractInfo").edit().putString("resExtracted", gameRoot()).putString("components", "old.cfg")
                .putBoolean("firstStartOpen", false).commit();

        launch();
        // The older jar and config are deleted, and components now names the freshly extracted
        // config.
        assertFalse(oldJar.exists());
        assertFalse(new File(gameRoot() + "3rd/config/old.cfg").exists());
        assertEquals(gameRoot() + "3rd/jar/com.open.sdk.jar", startCalls().get(0)[0]);
        assertEquals("com.open.sdk.cfg", prefs("extractInfo").getString("components", null));
    }

    @Test
    public void returningFromTheGameReportsStateTwoAndFinishes() throws Exception {
        ActivityController<DoActivity> controller = launch();
        controller.pause();
        // After three idle seconds while paused, resuming records 2 as the first call in
        // PTdk.callsOf(32), and 200 ms later the activity is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        PTdk.calls.clear();
        controller.resume();
        assertEquals(2, PTdk.callsOf(32).get(0)[0]);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void destroyingTheShellPreStartsTheLastGame() throws Exception {
        ActivityController<DoActivity> controller = launch();
        PTdk.calls.clear();
        controller.pause().stop().destroy();
        // Destroying records 4 as the last call under 32 and pre-starts the jar with extra.subCmd
        // 1, leaving the process alive.
        assertEquals(4, last(PTdk.callsOf(32))[0]);
        Object[] preStart = startCalls().get(0);
        assertEquals(gameRoot() + "3rd/jar/com.open.sdk.jar", preStart[0]);
        assertEquals(1, ((Intent) preStart[1]).getIntExtra("extra.subCmd", 0));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void destroyingWithAReadyUpdateAsksTheServiceToCheckAndEndsTheProcess() throws Exception {
        ActivityController<DoActivity> controller = launch();
        TestSupport.write(new File(gameRoot() + "3rd/ready/config/com.open.sdk.cfg"), "<game/>");
        // Clearing the started services first makes the next one read below the check request sent
        // on destroy.
        shadowOf(controller.get().getApplication()).clearStartedServices();
        PTdk.calls.clear();
        controller.pause().stop().destroy();
        assertTrue(startCalls().isEmpty());
        Intent check = shadowOf(controller.get().getApplication()).getNextStartedService();
        assertEquals("com.open.sdk.action.gameverchk", check.getAction());
        assertTrue(check.getBooleanExtra("check", false));
        // With a ready config present there is no pre-start, the service gets gameverchk with
        // check true, and the process is killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backShowsTheExitDialog() throws Exception {
        DoActivity activity = launch().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Negative closes the dialog and keeps the activity; a second back shows the same dialog
        // again, and positive then finishes.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkDialogEnablesTheNetworkOrQuits() throws Exception {
        DoActivity activity = launch().get();
        // Message 24 shows the no-network dialog; positive opens the wireless settings and
        // finishes, and on a second launched activity negative just finishes.
        activity.handler.sendEmptyMessage(24);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        DoActivity other = launch().get();
        other.handler.sendEmptyMessage(24);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void notEnoughSpaceToExtractShowsADialogThatQuits() throws Exception {
        DoActivity activity = launch().get();
        // Message 20 carries 5L << 20, that is 5242880 bytes, as its object; the dialog's positive
        // button finishes the activity.
        activity.handler.sendMessage(activity.handler.obtainMessage(20, 5L << 20));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordedSpaceErrorWithoutRoomAsksBeforeLaunching() throws Exception {
        // A recorded space error of 1L << 60 bytes exceeds any real free space, so the launch
        // stops at a dialog instead of starting the game.
        prefs("downloadError").edit().putInt("spaceError", 1).putLong("size", 1L << 60)
                .putString("forceUpdate", "0").commit();
        ActivityController<DoActivity> controller = Robolectric.buildActivity(DoActivity.class).setup();
        waitFor(() -> !ApkHelper.getInstance().isStarted());
        idle();
        assertTrue(startCalls().isEmpty());
        // The dialog is fetched through ShadowDialog and its button found by view id, because the
        // test reaches it as a plain Dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // With forceUpdate "0", confirming dismisses the dialog and goes on to start the game
        // without finishing.
        dialog.findViewById(R.id.positiveButton).performClick();
        waitFor(() -> !startCalls().isEmpty());
        assertFalse(dialog.isShowing());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void forcedSpaceErrorQuits() throws Exception {
        // With forceUpdate "1", the same button finishes the activity instead.
        prefs("downloadError").edit().putInt("spaceError", 1).putLong("size", 1L << 60)
                .putString("forceUpdate", "1").commit();
        ActivityController<DoActivity> controller = Robolectric.buildActivity(DoActivity.class).setup();
        waitFor(() -> !ApkHelper.getInstance().isStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(controller.get().isFinishing());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // SpaceErrorKeyListener returns true for back, so the key is consumed.
        assertTrue(new SpaceErrorKeyListener(controller.get()).onKey(dialog, KeyEvent.KEYCODE_BACK, back));
    }
}
