package com.open.sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app targets SDK 19, where Android starts and binds services from implicit intents (with a
 * warning). Robolectric refuses them whatever the target, so this host shadow names the app's own
 * package on such an intent before it is recorded.
 */
@Implements(className = "android.app.ContextImpl")
public class ImplicitServiceShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return super.startService(explicit(service));
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return super.bindService(explicit(service), connection, flags);
    }

    private static Intent explicit(Intent service) {
        // An intent that already names a component or a package passes through unchanged.
        if (service.getComponent() != null || service.getPackage() != null) {
            return service;
        }
        // The intent is copied, so the caller's own intent keeps no package.
        return new Intent(service).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
