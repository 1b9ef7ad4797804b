package com.zt.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game platform that runs game packages inside the shell. The real platform is a
 * host program and is not rebuilt here: this class records every call GameApi and
 * SdkReceiverHandler make (they load it by reflection) and answers with the types they cast to.
 */
public final class PTdk {
    /** Action number that handleSdkReceiver calls are recorded under. */
    public static final int HANDLE_SDK_RECEIVER = 20;

    private static PTdk instance;

    /** Every call, in order: { Integer action, Object[] args }. */
    public static final List<Object[]> calls = new ArrayList<Object[]>();

    /** The platform's apps, by id, each a map of GDetails fields; empty unless a caller puts some. */
    public static final Map<String, Map<String, Object>> apps = new LinkedHashMap<String, Map<String, Object>>();

    public static synchronized PTdk getInstance() {
        if (instance == null) {
            instance = new PTdk();
        }
        return instance;
    }

    public Object sdkAction(int action, Object[] args) {
        synchronized (calls) {
            calls.add(new Object[]{action, args});
        }
        switch (action) {
            case 2: // start app
            case 3: // make app cache
            case 8: // is supported
            case 13: // download app
            case 15: // download app icon
            case 33: // allow prestart
            case 35: // support test
                return Boolean.TRUE;
            case 36: // app check
                return Integer.valueOf(1);
            case 21: // is encrypted
                return Boolean.FALSE;
            case 10: // local list
            case 11: // server list
            case 12: // all list
                return new LinkedHashMap<String, Map<String, Object>>(apps);
            case 27: // cached list
                return new ArrayList<String>(apps.keySet());
            default:
                return null;
        }
    }

    public static void handleSdkReceiver(Context context, Intent intent) {
        synchronized (calls) {
            calls.add(new Object[]{HANDLE_SDK_RECEIVER, new Object[]{context, intent}});
        }
    }

    /** The calls recorded for one action. */
    public static List<Object[]> callsOf(int action) {
        List<Object[]> found = new ArrayList<Object[]>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if ((Integer) call[0] == action) {
                    found.add((Object[]) call[1]);
                }
            }
        }
        return found;
    }
}
