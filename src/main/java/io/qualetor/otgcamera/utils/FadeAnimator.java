package io.qualetor.otgcamera.utils;

import android.view.View;

/** Fades a view in and out over the given time. */
public class FadeAnimator {
    private final View view;
    private final long fadeMs;
    private final MainThreadTimer hideTimer = new MainThreadTimer();

    public FadeAnimator(View view, long fadeMs) {
        this.view = view;
        this.fadeMs = fadeMs;
    }

    /** Fades the view in; a positive displayMs fades it out again after that time. */
    public void show(long displayMs) {
        hideTimer.cancel();
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(fadeMs);
        if (displayMs > 0) {
            hideTimer.schedule(this::hide, displayMs);
        }
    }

    public void hide() {
        hideTimer.cancel();
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(fadeMs).withEndAction(() -> view.setVisibility(View.GONE));
    }
}
