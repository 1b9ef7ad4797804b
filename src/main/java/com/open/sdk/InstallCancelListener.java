package com.open.sdk;

/**
 * Declining the install starts the game, as declining the update does.
 */
final class InstallCancelListener extends UpdateCancelListener {
    InstallCancelListener(CoActivity activity) {
        super(activity);
    }
}
