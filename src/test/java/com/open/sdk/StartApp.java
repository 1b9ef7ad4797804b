/*
 * Runs DoActivity once on Robolectric with external storage mounted, then prints each platform
 * start call and every file extracted under the game folder; it asserts nothing and is run by
 * hand.
 */
package com.open.sdk;

import android.os.Environment;

import com.zt.sdk.PTdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Starts the shell as Android's launcher would, on Robolectric, and prints what it did:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(DoActivity.class).setup();
        // Polls up to 100 times at 100 ms intervals, about 10 s in all, for the first start call.
        for (int i = 0; i < 100 && PTdk.callsOf(2).isEmpty(); i++) {
            Thread.sleep(100);
        }
        for (Object[] args : PTdk.callsOf(2)) {
            System.out.println("platform asked to start: " + Arrays.toString(args));
        }
        print(new File(Environment.getExternalStorageDirectory(), ".com.open.sdk/game_res/3rd"));
    }

    /**
     * Walks the folder tree depth first and prints each regular file with its size in bytes.
     */
    private static void print(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                print(child);
            }
        } else {
            System.out.println("extracted: " + file + " (" + file.length() + " bytes)");
        }
    }
}
