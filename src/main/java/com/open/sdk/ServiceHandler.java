/*
 * Handler bound to a CoreService whose handleMessage ignores every message, so anything posted to
 * it is discarded.
 */
package com.open.sdk;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {
    final CoreService service;

    ServiceHandler(CoreService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
    }
}
