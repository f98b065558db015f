// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.utils;

import android.os.Handler;
import android.os.Looper;

/** Posts the client's callbacks to the main thread. */
public final class ClientContext {
    private ClientContext() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
