package com.open.sdk;

/**
 * Quits from the install prompt of a forced update.
 */
final class InstallQuitListener extends UpdateQuitListener {
    InstallQuitListener(CoActivity activity) {
        super(activity);
    }
}
