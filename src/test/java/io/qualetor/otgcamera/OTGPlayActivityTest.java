/*
 * Tests the USB camera play screen end to end under Robolectric, with USBCamera shadowed by
 * ShadowUSBCamera and frames expected to reach the first preview pane. setUp fills the singleton
 * text map and empties the static camera preference list. It then registers a camera and a
 * mass-storage device with the shadow USB manager, without permission, and builds the screen;
 * tearDown destroys whichever controller is current. Most tests first call startedCamera, which
 * grants permission, fires the surface callbacks, waits for frames and returns the camera's
 * shadow, so a test can press its button, read its controls or report an error. Saved photos,
 * videos and metadata are read back from the JTSEE folder in the app's external files directory.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.hardware.usb.UsbManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.qualetor.kycamera.Utils.Links;
import io.qualetor.kycamera.Utils.mediaRecorder.Codecs;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UsbDevices;
import io.qualetor.otgcamera.models.USBDeviceInfo;
import io.qualetor.otgcamera.setting.GlobalSettings;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowUSBCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OTGPlayActivityTest {
    /**
     * USB class 239 with subclass 2, which the device filter accepts as a camera (see
     * CameraRulesTest); every permission grant and detach in these tests names this device.
     */
    private final UsbDevice camera = UsbDevices.device("/dev/bus/usb/001/002", 239, 2);
    private ActivityController<OTGPlayActivity> controller;
    private OTGPlayActivity screen;
    private UsbManager usbManager;

    @Before
    public void setUp() throws Exception {
        // The screen takes its toast and prompt texts from this shared map, so the "Saved" checks
        // below depend on the saveSuccess entry here.
        HashMap<String, String> texts = new HashMap<>();
        texts.put("saveSuccess", "Saved");
        texts.put("saveFailed", "Not saved");
        texts.put("connect_warm_tips", "Connect a camera");
        DeviceInfoUtil.getInstance().multiTextMap = texts;
        // The static preference list is emptied next, so entries saved by an earlier test, such as
        // savedCameraPreferencesChooseTheFormat, cannot pick a format for this one.
        DeviceInfoUtil.getInstance().imageEnhance = false;
        ((List<?>) field(USBCameraPreferences.class, "mPreferences").get(null)).clear();
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Added without permission (false), so the screen must ask for it; grantPermission
        // supplies the answer later.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false);
        // A class 8 device, mass storage, sits beside the camera so the tests can check that it is
        // not taken as a camera.
        shadowOf(usbManager).addOrUpdateUsbDevice(UsbDevices.device("/dev/bus/usb/001/003", 8, 6), false);
        // setup() takes the screen through create, start and resume before any test step runs.
        controller = Robolectric.buildActivity(OTGPlayActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Looked up on every call rather than kept in a field, because
     * savedCameraPreferencesChooseTheFormat replaces screen with a new activity.
     */
    private USBCameraPreview pane1() {
        return screen.findViewById(R.id.camera_pane1);
    }

    /**
     * Grants permission in the shadow manager and then sends the permission result broadcast with
     * the app's action. It then calls surfaceCreated on each callback the pane registered, because
     * Robolectric's fake surface holder only records callbacks and never creates a surface itself.
     */
    private void grantPermission() throws Exception {
        usbManager.grantPermission(camera);
        screen.sendBroadcast(new Intent("io.qualetor.otgcamera.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        for (SurfaceHolder.Callback callback
                : ((ShadowSurfaceView.FakeSurfaceHolder) pane1().mSurfaceView.getHolder()).getCallbacks()) {
            callback.surfaceCreated(pane1().mSurfaceView.getHolder());
        }
    }

    /**
     * Follows the path from permission to live frames: the pane's layout turns visible, the
     * connect prompt is cleared and frames arrive. Only the camera is kept as a USB camera, and
     * the screen's last status broadcast counts one device.
     */
    @Test
    public void cameraIsFoundAskedForAndStartedAndItsFramesReachPane1() throws Exception {
        grantPermission();
        AtomicInteger frames = new AtomicInteger();
        // The first pane's layout turning visible is the sign that the camera was started.
        Links.waitFor("the camera to start", () -> screen.findViewById(R.id.camera_pane1_layout).getVisibility() == View.VISIBLE);
        // the prompt shown over the live picture asks for no camera
        assertEquals("", ((TextView) screen.findViewById(R.id.connect_cameras_prompt)).getText().toString());
        pane1().setCameraFrameCallback(timestamp -> frames.incrementAndGet());
        Links.waitFor("frames", () -> frames.get() > 2);
        // the other device attached, a mass storage device, is no camera
        assertEquals(1, ((List<?>) field(OTGPlayActivity.class, "mUSBCameras").get(screen)).size());
        // reduce((a, b) -> b) keeps the last broadcast whose action is io.qualetor.otgcamera, and
        // get() fails the test if there was none.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "io.qualetor.otgcamera".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(1, (int) ((USBDeviceInfo) started.getSerializableExtra("deviceInfo")).getDeviceCount());
    }

    /**
     * Spreading the fingers from 200 to 400 px zooms in, so less of the frame is shown. The second
     * pinch closes from 400 to 180, a factor of 0.45 against the 2 of the first. Getting exactly
     * the whole width back therefore means zooming out stops at the full frame.
     */
    @Test
    public void pinchZoomsPane1InAndBackToTheWholeFrame() throws Exception {
        startedCamera();
        int whole = pane1().getFrameShowingWidth();
        pinch(200, 400);
        assertTrue(pane1().getFrameShowingWidth() < whole);
        pinch(400, 180);
        assertEquals(whole, pane1().getFrameShowingWidth());
    }

    /** Two fingers moving apart or together across pane 1, then lifted. */
    private void pinch(float fromSpan, float toSpan) {
        long time = SystemClock.uptimeMillis();
        pane1().onTouchEvent(touch(time, MotionEvent.ACTION_DOWN, fromSpan, 1));
        // The second finger goes down as pointer 1, whose index is placed in the action's
        // pointer-index bits.
        pane1().onTouchEvent(touch(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 2));
        // Five moves 20 ms apart widen the span in equal steps; from 200 to 400 they give 240,
        // 280, 320, 360 and 400.
        for (int step = 1; step <= 5; step++) {
            pane1().onTouchEvent(touch(time + step * 20, MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * step / 5, 2));
        }
        // Pointer 1 lifts at the final span, then the last finger lifts, both 120 ms after the
        // start.
        pane1().onTouchEvent(touch(time + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan, 2));
        pane1().onTouchEvent(touch(time + 120, MotionEvent.ACTION_UP, toSpan, 1));
        // Idling the main looper for 100 ms runs whatever the gesture posted before the width is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Builds an event centred on x 200, y 150, with finger 0 at 200 - span/2 and finger 1 at 200 +
     * span/2, so the fingers are span apart. A span of 200 puts them at 100 and 300; with one
     * finger only the left position is used.
     */
    private static MotionEvent touch(long time, int action, float span, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i == 0 ? -span : span) / 2;
            coords[i].y = 150;
        }
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Waits until the first pane holds a USBCamera and more than two frames have arrived. It then
     * removes the frame callback and idles the main looper for 100 ms, so work posted by those
     * frames has run, and returns the shadow of that camera.
     */
    private ShadowUSBCamera startedCamera() throws Exception {
        grantPermission();
        Links.waitFor("the camera to start", () -> cameraOf(pane1()) != null);
        AtomicInteger frames = new AtomicInteger();
        pane1().setCameraFrameCallback(timestamp -> frames.incrementAndGet());
        Links.waitFor("frames", () -> frames.get() > 2);
        pane1().setCameraFrameCallback(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return Shadow.extract(cameraOf(pane1()));
    }

    /**
     * Reads the private mUSBCamera field and turns a reflective failure into an AssertionError, so
     * the helper can be called from the waitFor lambdas without a try block.
     */
    private static USBCamera cameraOf(USBCameraPreview pane) {
        try {
            return (USBCamera) field(USBCameraPreview.class, "mUSBCamera").get(pane);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones;
     * setAccessible opens private fields for reading.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Lists the files in JTSEE that end with the given extension. listFiles returns null while the
     * folder does not exist yet, and that becomes an empty array. Sorting by path orders the files
     * by the digits in their names, so _001 comes before _002.
     */
    private File[] saved(String extension) {
        File[] files = new File(screen.getExternalFilesDir(null), "JTSEE").listFiles((d, n) -> n.endsWith(extension));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /**
     * Stores a preference for vendor 0x1234, product 0x5678 and serial SN0001, the ids UsbDevices
     * gives every device, asking for 1280x720 at 30 fps in MJPEG. It also stores an entry for
     * another camera with no format. Once the in-memory list is cleared and the screen rebuilt,
     * the 1280 width can only come from the saved preferences.
     */
    @Test
    public void savedCameraPreferencesChooseTheFormat() throws Exception {
        // The screen from setUp is destroyed first; tearDown later destroys the new one through
        // the reassigned controller.
        controller.pause().stop().destroy();
        // an entry made for another camera and saved as made, with no format
        USBCameraPreferences.getPreferencesForCamera(0x1111, 0x2222, "", true);
        USBCameraPreferences preferences = USBCameraPreferences.getPreferencesForCamera(0x1234, 0x5678, "SN0001", true);
        preferences.mFrameWidth = 1280;
        preferences.mFrameHeight = 720;
        preferences.mFps = 30;
        preferences.mFormat = "MJPEG";
        // Written to storage before the in-memory list is cleared in the next step.
        USBCameraPreferences.saveToPreferences(RuntimeEnvironment.getApplication());
        ((List<?>) field(USBCameraPreferences.class, "mPreferences").get(null)).clear();
        controller = Robolectric.buildActivity(OTGPlayActivity.class).setup();
        screen = controller.get();
        startedCamera();
        assertEquals(1280, cameraOf(pane1()).getCurrentFormat().getWidth());
    }

    /**
     * Takes one photo with the screen's button and one with the camera's own button (pressButton
     * on the shadow). The number at the end of the file name goes 001 and then 002, the gallery
     * button gains a thumbnail, and the latest toast is the saveSuccess text from setUp.
     */
    @Test
    public void photoButtonAndCameraButtonSaveNumberedSnapshots() throws Exception {
        ShadowUSBCamera uvc = startedCamera();
        screen.findViewById(R.id.take_photo_btn).performClick();
        Links.waitFor("the first snapshot", () -> saved(".png").length == 1);
        assertTrue(saved(".png")[0].getName().matches("CAMERA_\\d{14}_001\\.png"));
        assertTrue(((ImageView) screen.findViewById(R.id.gallery_btn)).getDrawable() != null);
        uvc.pressButton();
        Links.waitFor("the second snapshot", () -> saved(".png").length == 2);
        assertTrue(saved(".png")[1].getName().matches("CAMERA_\\d{14}_002\\.png"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * While the picture is frozen, the video button is disabled and the rotate button is dimmed to
     * 0.6 alpha. Here the rotate button switches white balance from auto to manual at 6500, then
     * back to auto with the temperature at 4600.
     */
    @Test
    public void freezeStopsPane1AndRotateTogglesWhiteBalance() throws Exception {
        ShadowUSBCamera uvc = startedCamera();
        screen.findViewById(R.id.freeze_btn).performClick();
        assertTrue(pane1().isFreeze);
        assertFalse(screen.findViewById(R.id.take_video_btn).isEnabled());
        assertEquals(0.6f, screen.findViewById(R.id.rotate_btn).getAlpha(), 0.001f);
        screen.findViewById(R.id.freeze_btn).performClick();
        assertFalse(pane1().isFreeze);

        // White balance starts in auto, with flag value 1.
        assertEquals(1, uvc.getControl(USBCamera.controlWhiteBalanceTemperatureAuto));
        screen.findViewById(R.id.rotate_btn).performClick();
        assertEquals(0, uvc.getControl(USBCamera.controlWhiteBalanceTemperatureAuto));
        assertEquals(6500, uvc.getControl(USBCamera.controlWhiteBalanceTemperature));
        screen.findViewById(R.id.rotate_btn).performClick();
        assertEquals(1, uvc.getControl(USBCamera.controlWhiteBalanceTemperatureAuto));
        assertEquals(4600, uvc.getControl(USBCamera.controlWhiteBalanceTemperature));
    }

    /**
     * Detaching the camera shows the connect warning. A td500DeviceConnectEvent broadcast then
     * finishes the screen, which announces changeToTD500DeviceEvent.
     */
    @Test
    public void detachShowsTheWarningAndAWifiCameraThenTakesOver() throws Exception {
        startedCamera();
        View warning = screen.findViewById(R.id.connect_warming_ll);
        screen.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        Links.waitFor("the warning", () -> warning.getVisibility() == View.VISIBLE);
        screen.sendBroadcast(new Intent("io.qualetor.pet.td500DeviceConnectEvent"));
        Links.waitFor("the screen to close", screen::isFinishing);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "io.qualetor.pet.changeToTD500DeviceEvent".equals(i.getAction())));
    }

    /**
     * reportError on the shadow makes the screen show an alert whose message carries the numeric
     * code of uvcErrorIo.
     */
    @Test
    public void cameraErrorShowsTheErrorDialog() throws Exception {
        startedCamera().reportError(USBCamera.uvcErrorIo, true);
        Links.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The camera reported error 9.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The battery reads 10 of 100 and discharging, and no permission has been granted, so no
     * camera is shown when the warning text appears.
     */
    @Test
    public void lowBatteryIsWarnedWhileNoCameraIsShown() throws Exception {
        screen.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        TextView warning = screen.findViewById(R.id.main_activity_warning_text);
        Links.waitFor("the warning", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.battery_warning_test), warning.getText().toString());
    }

    /**
     * isFinishing is checked right after the click with no wait, so the click handler calls finish
     * itself before returning.
     */
    @Test
    public void navigationButtonBroadcastsAndCloses() throws Exception {
        screen.findViewById(R.id.setting_btn).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "io.qualetor.pet.settingEvent".equals(i.getAction())));
    }

    /**
     * Registers an AVC encoder through Codecs and a hospital name in the settings, then records
     * for a while. It checks the controls during and after recording and the MP4 name. It also
     * checks the JSON .metadata file written beside the video: frame count, running time, hospital
     * and the first frame format's width.
     */
    @Test
    public void videoButtonRecordsAnMp4WithItsMetadata() throws Exception {
        Codecs.registerAvcEncoder();
        GlobalSettings.putString(screen, GlobalSettings.Name.Hospital, "City Hospital");
        startedCamera();
        View video = screen.findViewById(R.id.take_video_btn);
        video.performClick();
        assertFalse(screen.findViewById(R.id.take_photo_btn).isEnabled());
        TextView time = screen.findViewById(R.id.tv_record_time);
        // Waiting for the label to read 00:01 lets the recording run long enough to hold frames.
        Links.waitFor("the recording time", () -> "00:01".equals(time.getText().toString()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_rec_indicator).getVisibility());
        video.performClick();
        Links.waitFor("the saved video", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_rec_indicator).getVisibility());
        assertTrue(screen.findViewById(R.id.take_photo_btn).isEnabled());
        File[] videos = saved(".mp4");
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("CAMERA_\\d{14}_001\\.mp4"));
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(
                new File(videos[0].getPath().replace(".mp4", ".metadata")).toPath())));
        assertTrue(metadata.getLong("numberOfFrames") > 0);
        assertTrue(metadata.getLong("runningTimeInNs") > 0);
        assertEquals("City Hospital", metadata.getString("hospital"));
        assertEquals(640, metadata.getJSONArray("cameraFrameFormats").getJSONObject(0).getInt("width"));
    }

    /**
     * Streaming stops before recording starts, with 300 ms pauses between the steps. The screen
     * still leaves an MP4 file, but it writes no metadata and shows no toast at all, not even a
     * failure text.
     */
    @Test
    public void aRecordingWithoutFramesLeavesNoMetadataAndNoToast() throws Exception {
        Codecs.registerAvcEncoder();
        startedCamera();
        cameraOf(pane1()).stopStreaming();
        Thread.sleep(300);
        View video = screen.findViewById(R.id.take_video_btn);
        video.performClick();
        Thread.sleep(300);
        video.performClick();
        Links.waitFor("the recording to stop", () -> screen.findViewById(R.id.take_photo_btn).isEnabled());
        Thread.sleep(300);
        Links.waitFor("the camera queue", () -> true);
        assertEquals(1, saved(".mp4").length);
        assertEquals(0, saved(".metadata").length);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
