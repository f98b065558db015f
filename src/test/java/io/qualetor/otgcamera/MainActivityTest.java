/*
 * Runs the launcher screen under Robolectric from start to hand-off. It checks the four
 * permissions asked for on start, announces an attached USB device, clicks play, and then checks
 * which activity was started and what the shared text map holds. At the end the controller takes
 * the activity through pause, stop and destroy, so its teardown runs too.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import io.qualetor.otgcamera.camera.UsbDevices;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherAsksForPermissionsAndPlayOpensTheUsbScreenWithItsTexts() {
        // setup() runs create, start and resume, so anything requested during startup is already
        // recorded on the shadow.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity launcher = controller.get();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        launcher.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, UsbDevices.device("/dev/bus/usb/001/002", 14, 1)));

        launcher.findViewById(R.id.tv_play).performClick();

        assertEquals(OTGPlayActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // DeviceInfoUtil is a singleton, so the map read here is the one the launcher filled.
        assertEquals("Success", DeviceInfoUtil.getInstance().multiTextMap.get("saveSuccess"));
        controller.pause().stop().destroy();
    }
}
