package io.qualetor.otgcamera.utils;

import java.util.HashMap;

/** What the USB screen is opened with (device info and texts), and the white balance (image enhance) switch. */
public class DeviceInfoUtil {
    private static DeviceInfoUtil instance;

    public HashMap deviceInfo;
    public HashMap multiTextMap;
    public boolean imageEnhance;

    public static synchronized DeviceInfoUtil getInstance() {
        if (instance == null) {
            instance = new DeviceInfoUtil();
        }
        return instance;
    }
}
