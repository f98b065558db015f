/*
 * Builds UsbDevice objects with the fields the host fills in, for the shadow USB manager and for
 * attach, detach and permission broadcasts. Each device has one configuration holding one
 * interface of the device's own class and subclass. All of them share vendor 0x1234, product
 * 0x5678 and serial SN0001, so only the name and the class tell two devices apart.
 */
package io.qualetor.otgcamera.camera;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

/** Test helper: USB devices as the host reports them. */
public final class UsbDevices {
    private UsbDevices() {
    }

    /** A device of the given class and subclass, with one interface of that class. */
    public static UsbDevice device(String name, int deviceClass, int subclass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "video", deviceClass, subclass, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, subclass, 0, "Maker", "Camera", "1.0",
                new UsbConfiguration[]{configuration}, "SN0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
    }
}
