/*
 * The constructor reads every usb-device tag of the XML once into five-number entries.
 * matchesHostDevice then tries the entries in order and returns at the first that fits. Vendor and
 * product ids are checked against the device alone before its class triple is tried.
 */
package io.qualetor.otgcamera.camera;

import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The USB devices listed in a device filter (res/xml/device_filter): each usb-device entry may give vendor-id,
 * product-id, class, subclass and protocol; what it leaves out matches anything. A device matches an entry when
 * the device, or one of its interfaces, has the entry's class, subclass and protocol.
 */
public class USBDeviceFilter {
    /**
     * Stands for a missing attribute; a value of -1 written in the XML also matches anything.
     */
    private static final int ANY = -1;
    /**
     * Each entry holds vendor id, product id, class, subclass and protocol, at indexes 0 to 4.
     */
    private final List<int[]> entries = new ArrayList<>();

    public USBDeviceFilter(XmlResourceParser parser) throws XmlPullParserException, IOException {
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                entries.add(new int[]{
                        parser.getAttributeIntValue(null, "vendor-id", ANY),
                        parser.getAttributeIntValue(null, "product-id", ANY),
                        parser.getAttributeIntValue(null, "class", ANY),
                        parser.getAttributeIntValue(null, "subclass", ANY),
                        parser.getAttributeIntValue(null, "protocol", ANY)});
            }
        }
        // The parser is closed here, so the caller can't read from it further.
        parser.close();
    }

    public boolean matchesHostDevice(UsbDevice device) {
        for (int[] entry : entries) {
            if (!matches(entry[0], device.getVendorId()) || !matches(entry[1], device.getProductId())) {
                continue;
            }
            // Example: an entry that gives only a class fails on a device whose own class differs,
            // yet still matches when any interface has that class.
            if (matchesClass(entry, device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
                return true;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (matchesClass(entry, usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                        usbInterface.getInterfaceProtocol())) {
                    return true;
                }
            }
        }
        // No entries, or none that fit, gives false.
        return false;
    }

    private static boolean matchesClass(int[] entry, int usbClass, int subclass, int protocol) {
        return matches(entry[2], usbClass) && matches(entry[3], subclass) && matches(entry[4], protocol);
    }

    private static boolean matches(int wanted, int actual) {
        return wanted == ANY || wanted == actual;
    }
}
