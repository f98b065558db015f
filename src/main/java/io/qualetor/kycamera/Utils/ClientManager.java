/*
 * Keeps one shared DeviceClient, created on the first getClient call with that call's Context.
 * Later calls return the same client until release shuts it down and clears it, and the next
 * getClient then builds a new one.
 */
package io.qualetor.kycamera.Utils;

import android.content.Context;

import com.jieli.lib.dv.control.DeviceClient;

public class ClientManager {

    private static DeviceClient instance;

    public static DeviceClient getClient(Context context) {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new DeviceClient(context, 0);
                }
            }
        }
        return instance;
    }

    public static void release() {
        if(instance != null) {
            instance.release();
            instance = null;
        }
    }
}
