package com.open.sdk.platform;

import android.widget.CompoundButton;

/**
 * Persists the checkbox state under "gameUpdate" in the "prompt" preferences on every change.
 */
final class GameUpdatePromptListener implements CompoundButton.OnCheckedChangeListener {
    final LoadingTextAnimator activity;

    GameUpdatePromptListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.getSharedPreferences("prompt", 0).edit().putBoolean("gameUpdate", isChecked).commit();
    }
}
