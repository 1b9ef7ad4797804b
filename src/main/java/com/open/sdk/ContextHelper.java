/*
 * Forwards each call to the Context given at construction, covering preferences, starting
 * services, system service lookup, string resources and broadcasts.
 */
package com.open.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ContextHelper {
    /**
     * Set only by the constructor, and every method calls through it.
     */
    Context context;

    /** Construction */
    public ContextHelper(Context ct) {
        context = ct;
    }

    public final SharedPreferences getPrefs(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    public final ComponentName startService(Intent s) {
        return context.startService(s);
    }

    public final Object getSystemServiceByName(String s) {
        return context.getSystemService(s);
    }

    public final String getStringRes(int i) {
        return context.getString(i);
    }

    public final void sendBroadcastIntent(Intent i) {
        context.sendBroadcast(i);
    }
}
