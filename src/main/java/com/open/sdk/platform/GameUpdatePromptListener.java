/*
 * Saves each checkbox change to the private "prompt" preferences under "gameUpdate", so the choice
 * persists across launches. commit writes synchronously on the calling thread.
 */
package com.open.sdk.platform;

import android.content.Context;
import android.widget.CompoundButton;

final class GameUpdatePromptListener implements CompoundButton.OnCheckedChangeListener {
    final LoadingTextAnimator activity;

    GameUpdatePromptListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("gameUpdate", isChecked).commit();
    }
}
