package com.open.sdk;

/**
 * Quits when no network is to be had.
 */
final class NetworkQuitListener extends UpdateQuitListener {
    NetworkQuitListener(CoActivity activity) {
        super(activity);
    }
}
