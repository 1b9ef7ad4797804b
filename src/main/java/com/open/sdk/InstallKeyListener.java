package com.open.sdk;

/**
 * Back on the install prompt does as on the update prompt.
 */
final class InstallKeyListener extends ForceUpdateKeyListener {
    InstallKeyListener(CoActivity activity, boolean force) {
        super(activity, force);
    }
}
