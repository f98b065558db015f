/*
 * Checks the camera layer's rules one at a time without the screen. USBCamera instances are built
 * from (0, null) and driven through their ShadowUSBCamera. The device filter is read from the
 * app's device_filter XML, and the texture and time helpers are called statically.
 */
package io.qualetor.otgcamera.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.FloatBuffer;

import standin.ShadowUSBCamera;

/** The rules the USB screen rests on: control values, frame format choice, the device filter, texture boxes. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    /**
     * Fails the test at once if initialize does not return uvcSuccess, so the later control and
     * format calls run on an initialized camera.
     */
    private static USBCamera openedCamera() {
        USBCamera camera = new USBCamera(0, null);
        assertEquals(USBCamera.uvcSuccess, camera.initialize());
        return camera;
    }

    @Test
    public void controlValuesAreLittleEndianAndSignedWhereTheSizeSaysSo() throws Throwable {
        USBCamera camera = openedCamera();
        ShadowUSBCamera uvc = Shadow.extract(camera);
        // -100 as a signed 16-bit word is stored in two's complement: 65536 - 100 = 65436, which
        // is 0xFF9C. Read back as signed it is -100 again; read as an unsigned word it stays
        // 0xFF9C.
        camera.setControlValue(ShadowUSBCamera.PROCESSING_UNIT, USBCamera.controlBrightness, -100, USBCamera.valueSignedWord);
        assertEquals(0xFF9C, uvc.getControl(USBCamera.controlBrightness));
        assertEquals(-100, camera.getControlValue(ShadowUSBCamera.PROCESSING_UNIT, USBCamera.commandGetCur,
                USBCamera.controlBrightness, USBCamera.valueSignedWord));
        assertEquals(0xFF9C, camera.getControlValue(ShadowUSBCamera.PROCESSING_UNIT, USBCamera.commandGetCur,
                USBCamera.controlBrightness, USBCamera.valueWord));
        // Brightness asked of the camera terminal is not a supported control, so a
        // ControlException with uvcErrorIncorrectControl is expected. The AssertionError thrown
        // when no exception comes is not caught by this catch.
        try {
            camera.getControlValue(ShadowUSBCamera.CAMERA_TERMINAL, USBCamera.commandGetCur, USBCamera.controlBrightness, 2);
            throw new AssertionError("an unsupported control was read");
        } catch (USBCamera.ControlException e) {
            assertEquals(USBCamera.uvcErrorIncorrectControl, e.getErrorCode());
        }
        // the camera's processing-unit controls are the ones listed, each with its range
        assertEquals(7, camera.getVideoControls().size());
        assertEquals(6500, camera.getVideoControls().get(2).getMaxValue());
        // auto white balance sets the auto flag and leaves the temperature as it was
        USBCamera.VideoControl whiteBalance = camera.getVideoControls().get(2);
        assertTrue(whiteBalance.setCurrent(5000));
        assertTrue(whiteBalance.setCurrent(USBCamera.autoValue));
        assertEquals(1, uvc.getControl(USBCamera.controlWhiteBalanceTemperatureAuto));
        assertEquals(5000, uvc.getControl(USBCamera.controlWhiteBalanceTemperature));
    }

    /**
     * release must tolerate a second call on the same surface without throwing.
     */
    @Test
    public void anEglSurfaceCanBeReleasedTwice() {
        USBCameraEGLSurface surface = new USBCameraEGLSurface();
        surface.release();
        surface.release();
    }

    /**
     * Each array lists candidate widths, heights or frame rates in order of preference, with 0
     * meaning any. 1280x720 at 30 is offered and chosen, and all zeros gives the 640 format.
     * 1920x1080 is not offered, so the 0 entries fall back to 640; without a 0 entry nothing
     * matches and the result is null.
     */
    @Test
    public void frameFormatChoiceFollowsThePreferenceOrderAndWildcards() {
        USBCamera camera = openedCamera();
        USBCamera.FrameFormat exact = camera.pickSuitableFrameFormat(1, "MJPEG",
                new int[]{1280, 0}, new int[]{720, 0}, new int[]{30, 0});
        assertEquals(1280, exact.getWidth());
        USBCamera.FrameFormat any = camera.pickSuitableFrameFormat(1, "MJPEG",
                new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0});
        assertEquals(640, any.getWidth());
        USBCamera.FrameFormat fallback = camera.pickSuitableFrameFormat(1, "MJPEG",
                new int[]{1920, 0}, new int[]{1080, 0}, new int[]{30, 0});
        assertEquals(640, fallback.getWidth());
        assertNull(camera.pickSuitableFrameFormat(1, "MJPEG", new int[]{1920}, new int[]{1080}, new int[]{30}));
        assertEquals(30, exact.getFps());
        // selectFrameFormat makes the chosen format the current one.
        assertEquals(USBCamera.uvcSuccess, camera.selectFrameFormat(1, exact));
        assertEquals(1280, camera.getCurrentFormat().getWidth());
    }

    /**
     * Class 239 subclass 2 and class 14 subclass 1 pass, while class 239 subclass 1 and class 8
     * subclass 6 do not, so the filter matches on subclass as well as class.
     */
    @Test
    public void deviceFilterAcceptsUvcAndCompositeCamerasOnly() throws Exception {
        USBDeviceFilter filter = new USBDeviceFilter(RuntimeEnvironment.getApplication().getResources()
                .getXml(R.xml.device_filter));
        assertTrue(filter.matchesHostDevice(UsbDevices.device("/dev/bus/usb/001/002", 239, 2)));
        assertTrue(filter.matchesHostDevice(UsbDevices.device("/dev/bus/usb/001/003", 14, 1)));
        assertFalse(filter.matchesHostDevice(UsbDevices.device("/dev/bus/usb/001/004", 239, 1)));
        assertFalse(filter.matchesHostDevice(UsbDevices.device("/dev/bus/usb/001/005", 8, 6)));
    }

    /**
     * The box runs from 0.25 to 0.75 across and from 0 to 1 down. Unturned, the corners come as
     * left-bottom, right-bottom, left-top, right-top. A quarter turn gives right-bottom,
     * right-top, left-bottom, left-top, and a half turn gives right-top, left-top, right-bottom,
     * left-bottom.
     */
    @Test
    public void textureBoxesTurnByQuarterTurns() {
        RectF box = new RectF(0.25f, 0f, 0.75f, 1f);
        assertArrayEquals(new float[]{0.25f, 1f, 0.75f, 1f, 0.25f, 0f, 0.75f, 0f},
                floats(USBCameraTexture.textureBoxToFloatBuffer(box)), 0f);
        assertArrayEquals(new float[]{0.75f, 1f, 0.75f, 0f, 0.25f, 1f, 0.25f, 0f},
                floats(USBCameraTexture.textureBoxToFloatBuffer(box, USBCameraTexture.Transformation.ROTATION_90)), 0f);
        assertArrayEquals(new float[]{0.75f, 0f, 0.25f, 0f, 0.75f, 1f, 0.25f, 1f},
                floats(USBCameraTexture.textureBoxToFloatBuffer(box, USBCameraTexture.Transformation.ROTATION_180)), 0f);
    }

    /**
     * transTime turns milliseconds into mm:ss and drops any part below a second: 5500 gives 00:05,
     * and 754000 ms is 754 s, or 12 minutes and 34 seconds.
     */
    @Test
    public void recordingTimeLabel() {
        assertEquals("00:05", TimeUtil.INSTANCE.transTime(5500));
        assertEquals("00:42", TimeUtil.INSTANCE.transTime(42000));
        assertEquals("01:05", TimeUtil.INSTANCE.transTime(65000));
        assertEquals("12:34", TimeUtil.INSTANCE.transTime(754000));
    }

    /**
     * Copies what remains from the buffer's position, so the helper's buffer must come back
     * positioned at its first value.
     */
    private static float[] floats(FloatBuffer buffer) {
        float[] values = new float[buffer.remaining()];
        buffer.get(values);
        return values;
    }
}
