/*
 * Bundles a UsbDevice with the ids copied from it at construction and the mutable state the USB
 * screen drives: its State, connection, camera and preview pane. shutdown and resetDevice release
 * the camera first and then the connection.
 */
package io.qualetor.otgcamera.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** A USB camera the USB screen knows of: its device, where it is in the permission/start flow, and its camera. */
public class UVCDevice {
    /**
     * Only statePermissionNotAsked and stateCameraReset are set inside this class; the other
     * values are set outside it.
     */
    public enum State {
        statePermissionNotAsked,
        statePermissionAsked,
        statePermissionGranted,
        statePermissionDenied,
        stateVideoInitialized,
        stateVideoStarted,
        stateVideoStopped,
        stateVideoError,
        stateErrorDialogDisplayed,
        stateCameraReset,
        stateDeviceGone
    }

    public final UsbDevice device;
    public final String deviceName;
    public final int vid;
    public final int pid;

    public State state = State.statePermissionNotAsked;
    public int errorCode;
    public UsbDeviceConnection connection;
    public USBCamera usbCamera;
    public int streamingInterface;
    public int paneIndex;
    public USBCameraPreview previewPane;
    public String serialNumber;
    public String productName;
    public String manufacturerName;

    public UVCDevice(UsbDevice device) {
        this.device = device;
        this.deviceName = device.getDeviceName();
        this.vid = device.getVendorId();
        this.pid = device.getProductId();
    }

    /** Closes the camera and its connection; the device can be initialised again later. */
    public void shutdown() {
        // Streaming stops before close, and both references are nulled, so a second shutdown does
        // nothing.
        if (usbCamera != null) {
            usbCamera.stopStreaming();
            usbCamera.close();
            usbCamera = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** Resets the camera after an I/O error; the screen drops it and adds it again. */
    public void resetDevice() {
        if (usbCamera != null) {
            // Reset runs before shutdown because shutdown nulls usbCamera.
            usbCamera.reset();
        }
        shutdown();
        state = State.stateCameraReset;
    }

    /** Makes the preferences this camera's: its vid, pid and serial number. */
    public void setDefaultPreferences(USBCameraPreferences preferences) {
        preferences.mVid = vid;
        preferences.mPid = pid;
        // A missing serial number is stored as an empty string, so mSerial is never null after
        // this call.
        preferences.mSerial = serialNumber == null ? "" : serialNumber;
    }
}
