package com.open.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.zt.sdk.PTdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApkHelper.instance = null;
        PTdk.calls.clear();
    }

    @Test
    public void firstStartExtractsTheCarriedGameAndStartsIt() throws Exception {
        DoActivity activity = Robolectric.buildActivity(DoActivity.class).setup().get();
        List<Object[]> starts = waitForStart();
        String root = Environment.getExternalStorageDirectory() + "/.com.open.sdk/game_res/";
        assertEquals(root + "3rd/jar/com.open.sdk.jar", starts.get(0)[0]);
        assertTrue(new File(root + "3rd/config/com.open.sdk.cfg").exists());
        assertEquals("20000", activity.getSharedPreferences("gameInfo", Context.MODE_MULTI_PROCESS)
                .getString("runningGameId", null));
    }

    static List<Object[]> waitForStart() throws InterruptedException {
        for (int i = 0; i < 100 && PTdk.callsOf(2).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return PTdk.callsOf(2);
    }
}
