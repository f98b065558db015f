/*
 * Keeps one shared RealtimeStream, created on the first getInstance call with that call's protocol
 * type. Later calls return it whatever type they pass, until release shuts it down and clears the
 * field.
 */
package io.qualetor.kycamera.Utils;

import com.jieli.lib.dv.control.player.RealtimeStream;

public final class LiveStreamManager {
    private static RealtimeStream instance;

    public static RealtimeStream getInstance(int protocolType) {
        if (instance == null) {
            synchronized (LiveStreamManager.class) {
                if (instance == null) {
                    instance = new RealtimeStream(protocolType);
                }
            }
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
