package io.qualetor.otgcamera.utils;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread after a delay, once or repeatedly, until cancelled. */
public class MainThreadTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void schedule(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public void schedule(Runnable task, long delayMs, long periodMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, periodMs);
            }
        }, delayMs);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
