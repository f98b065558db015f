package io.qualetor.otgcamera.utils;

import android.os.Handler;
import android.os.HandlerThread;

/** The one GL thread: every GL and EGL call of the USB screen runs on it, in order. */
public class RenderThread {
    private static HandlerThread thread;
    private static Handler handler;

    /** Starts the thread if it is not running. */
    public static synchronized void startRenderThread() {
        if (thread == null) {
            thread = new HandlerThread("render-thread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public static synchronized void render(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    /** Stops the thread once the tasks already queued have run. */
    public static synchronized void stopRenderThread() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }
}
