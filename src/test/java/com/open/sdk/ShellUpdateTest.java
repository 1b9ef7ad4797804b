/*
 * Walks DoActivity's shell self-update flow end to end, against a local HTTP server and a real
 * ZTService instance. Each test posts an update offer to the activity's handler and acts on the
 * dialog that appears. It then takes the service request the activity sent, runs it through the
 * service by hand, and waits for the download's finished or error broadcast. The update is the
 * server's 40000 seeded random bytes, so MD5 matches and mismatches, resumed ranges and the saved
 * file can all be checked exactly.
 */
package com.open.sdk;

import static com.open.sdk.TestSupport.md5;
import static com.open.sdk.TestSupport.startCalls;
import static com.open.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.open.sdk.platform.ThemedDialog;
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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShellUpdateTest {
    /**
     * The same seed gives the same 40000 bytes on every run, so md5(apk) is stable.
     */
    final byte[] apk = TestSupport.bytes(40000, 21);
    TestSupport.Server server;
    ServiceController<ZTService> service;
    DoActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.Server(apk);
        activity = Robolectric.buildActivity(DoActivity.class).setup().get();
        // Waits until the platform was asked to start the game and ApkHelper has finished; the
        // calls and service starts are then cleared so that only update traffic is seen.
        waitFor(() -> !startCalls().isEmpty() && !ApkHelper.getInstance().isStarted());
        PTdk.calls.clear();
        shadowOf(TestSupport.app()).clearStartedServices();
        service = Robolectric.buildService(ZTService.class).create();
        // Registers the binder so that the activity's bindService connects to the same service
        // instance the tests drive with startCommand.
        TestSupport.bindable(service.get());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Message 5, as GameLaunchThread sends it when a shell update is known. */
    private void offer(String type, boolean force, int size, String md5) {
        // arg1 carries the forced flag as 1 or 0 and arg2 the size; type, version "2", url and the
        // expected md5 travel in the bundle.
        Message msg = activity.handler.obtainMessage(5);
        msg.arg1 = force ? 1 : 0;
        msg.arg2 = size;
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("version", "2");
        data.putString("url", server.url("2.apk"));
        data.putString("md5", md5);
        msg.setData(data);
        activity.handler.sendMessage(msg);
        // Runs the handler, so that the prompt (or, for some types, the request) already exists
        // when offer returns.
        TestSupport.idle();
    }

    /** The next service request the launcher sent, leaving out the binding to the service. */
    private static Intent nextRequest() {
        Intent started;
        // Skips started intents that carry no urlpath extra; returns null once the recorded starts
        // run out.
        while ((started = shadowOf(TestSupport.app()).getNextStartedService()) != null
                && started.getStringExtra("urlpath") == null) {
            // the bindService intent of CoActivity.bindBG
        }
        return started;
    }

    /** Hands the launcher's .action.apkverchk request to the service and waits for its broadcast. */
    private Intent serveRequest(String outcome) throws Exception {
        Intent request = nextRequest();
        assertEquals("com.open.sdk.action.apkverchk", request.getAction());
        // startCommand with flags 0 and start id 1 hands the request to the service as if Android
        // had delivered it.
        service.withIntent(request).startCommand(0, 1);
        // outcome is the last part of the broadcast action, "finished" or "error". After it
        // arrives, the service must drain its commands and downloads before the main looper runs
        // the activity's reaction.
        waitFor(() -> !TestSupport.broadcasts("com.open.sdk.download." + outcome).isEmpty());
        TestSupport.waitForService();
        TestSupport.idle();
        return request;
    }

    private File apkFile() {
        // The file is named after the last part of the offered url.
        return new File(activity.getDownLoadApkPath(), "2.apk");
    }

    @Test
    public void confirmedUpdateDownloadsAndOpensTheInstaller() throws Exception {
        // 2 << 20 is 2097152, a 2 MiB size shown in the prompt; the body actually served is 40000
        // bytes.
        offer("apk", false, 2 << 20, md5(apk));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Message 11 with arg1 37 should appear as "Downloaded: 37%" in the progress dialog.
        activity.handler.obtainMessage(11, 37, 0).sendToTarget();
        TestSupport.idle();
        assertEquals("Downloaded: 37%", shadowOf(activity.downloadProgress).getMessage().toString());
        Intent request = serveRequest("finished");
        assertEquals(server.url("2.apk"), request.getStringExtra("urlpath"));
        assertEquals("finished", activity.getSharedPreferences("kxqp", 0).getString("apkDownloadStatus", null));

        // After a finished download an install dialog is expected. Its positive button opens the
        // package installer on the saved file, whose bytes must equal the served ones.
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apkFile().getPath(), installer.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void wrongMd5EndsInAnErrorDialogWhoseRetryDownloadsAgain() throws Exception {
        // The digest of a single zero byte does not match the served bytes, so the download must
        // end with the error broadcast and the file removed.
        offer("apk", false, 2 << 20, md5(new byte[1]));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        serveRequest("error");
        assertFalse(apkFile().exists());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // Retry on the error dialog must send a new apkverchk request for the same url.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent again = nextRequest();
        assertEquals("com.open.sdk.action.apkverchk", again.getAction());
        assertEquals(server.url("2.apk"), again.getStringExtra("urlpath"));
    }

    @Test
    public void cancelOnTheErrorDialogClosesItAndQuitsAForcedUpdate() throws Exception {
        offer("apk", false, 2 << 20, md5(new byte[1]));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        serveRequest("error");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // For an offer that is not forced, cancel only closes the error dialog; for a forced one
        // it finishes the activity.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(error.isShowing());
        assertFalse(activity.isFinishing());

        offer("apk", true, 2 << 20, md5(new byte[1]));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        serveRequest("error");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateQuitsOnQuitAndBack() throws Exception {
        offer("apk", true, 2 << 20, md5(apk));
        // On a forced prompt, the negative button finishes the activity at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(activity.isFinishing());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        DoActivity other = Robolectric.buildActivity(DoActivity.class).setup().get();
        waitFor(() -> !startCalls().isEmpty());
        // A forced listener must consume the back key and finish the second activity.
        assertTrue(new ForceUpdateKeyListener(other, true).onKey(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BACK, back));
        assertTrue(other.isFinishing());
    }

    @Test
    public void notForcedBackOrCancelStartsTheGame() throws Exception {
        offer("apk", false, 2 << 20, md5(apk));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // On a prompt that is not forced, the negative button should start the game instead of
        // finishing the activity.
        prompt.findViewById(R.id.negativeButton).performClick();
        TestSupport.idle();
        waitFor(() -> !startCalls().isEmpty());
        assertFalse(activity.isFinishing());

        PTdk.calls.clear();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back on a listener built with false is consumed and starts the game again, seen as a new
        // start call after the calls were cleared.
        assertTrue(new ForceUpdateKeyListener(activity, false).onKey(prompt, KeyEvent.KEYCODE_BACK, back));
        TestSupport.idle();
        waitFor(() -> !startCalls().isEmpty());
    }

    @Test
    public void partialApkIsResumed() throws Exception {
        // 15000 of the 40000 bytes on disk, plus the status "downloading", describe an interrupted
        // download.
        apkFile().getParentFile().mkdirs();
        Files.write(apkFile().toPath(), Arrays.copyOf(apk, 15000));
        activity.getSharedPreferences("kxqp", 0).edit().putString("apkDownloadStatus", "downloading").commit();
        // No prompt button is clicked here; the request is expected to follow from the offer
        // itself.
        offer("apk", false, 2 << 20, md5(apk));
        serveRequest("finished");
        // The service must ask only for the rest, from byte 15000 onward, and the joined file must
        // equal the full body.
        assertEquals(Collections.singletonList("bytes=15000-"), server.ranges);
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void zipAndMainDownloadWithoutAPrompt() throws Exception {
        // Types zip and main must not raise the themed prompt and go straight to a request; for
        // main, the type travels as an extra.
        offer("zip", false, 2 << 20, md5(apk));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ThemedDialog);
        assertEquals("com.open.sdk.action.apkverchk", nextRequest().getAction());
        offer("main", true, 2 << 20, md5(apk));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ThemedDialog);
        assertEquals("main", nextRequest().getStringExtra("type"));
    }
}
