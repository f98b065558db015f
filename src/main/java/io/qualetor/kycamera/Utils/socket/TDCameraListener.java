/*
 * Callback contract that reports a numeric connection status, raw image bytes and key codes from a
 * camera.
 */
package io.qualetor.kycamera.Utils.socket;

public interface TDCameraListener {

    public abstract void onConnectStatusChanged(int connectStatus);
    public abstract void onReceiveImageData(byte[] imageData);
    public abstract void onReceiveKeyEvent(int keyCode);
}
