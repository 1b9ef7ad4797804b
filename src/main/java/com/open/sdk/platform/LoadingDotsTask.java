/*
 * Animates a loading message by showing zero to three dots after the shared animator's status text
 * on successive runs, and advances the animator's dotStep counter on every pass.
 */
package com.open.sdk.platform;

final class LoadingDotsTask implements Runnable {
    final LoadingTextAnimator animator;

    LoadingDotsTask(LoadingTextAnimator animator) {
        this.animator = animator;
    }

    @Override
    public final void run() {
        // After three dots the animation starts over
        if (animator.dotStep >= 4) {
            LoadingTextAnimator.resetDotStep(animator);
        }
        switch (animator.dotStep) {
        case 0:
            animator.statusView.setText(animator.statusMessage);
            break;

        case 1:
            animator.statusView.setText((new StringBuilder()).append(animator.statusMessage).append(".").toString());
            break;

        case 2:
            animator.statusView.setText((new StringBuilder()).append(animator.statusMessage).append("..").toString());
            break;

        case 3:
            animator.statusView.setText((new StringBuilder()).append(animator.statusMessage).append("...").toString());
            break;
        }
        animator.dotStep++;
        // Reposting this same instance on the animator's handler keeps the cycle going, so each
        // step lasts 800 ms and one full cycle of four texts takes 3.2 s.
        animator.uiHandler.postDelayed(this, 800L);
    }
}
