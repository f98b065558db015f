/*
 * Callback contract through which a camera connection reports frames, key codes, connection state
 * and battery level.
 */
package io.qualetor.kycamera.Utils.socket;

import android.graphics.Bitmap;

public interface CameraListener {

    void receiveImageData(Bitmap bitmap, int delay);

    void receiveKeyEvent(int keyCode);

    void connectStateChanged(boolean isConnect, String name);

    void receiveBatteryData(int batteryRatio);

}
