package com.open.sdk;

/**
 * Quits when there is no room to extract the game.
 */
final class SpaceOkListener extends UpdateQuitListener {
    SpaceOkListener(CoActivity activity) {
        super(activity);
    }
}
