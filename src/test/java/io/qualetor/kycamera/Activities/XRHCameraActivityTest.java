/*
 * Runs the UDP camera path under Robolectric: a local UDPCamera named JTSee-1 on loopback port
 * 18060, MainActivity linking to it, DartSide.startPreview choosing XRHCameraActivity, and that
 * screen showing, saving and recording frames and reacting to camera keys, silence, USB and TD500
 * events. setUp resets the shared links and sets UDPManager's port before the camera opens;
 * tearDown closes the camera and resets again. openScreen waits for the UDP link before calling
 * startPreview and returns the ActivityController so tests can drive pause, resume and destroy.
 */
package io.qualetor.kycamera.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.bradario.zooscope.zooscope.DartSide;
import com.bradario.zooscope.zooscope.MainActivity;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.Links;
import io.qualetor.kycamera.Utils.mediaRecorder.Codecs;
import io.qualetor.kycamera.Utils.socket.UDPManager;
import io.qualetor.otgcamera.camera.UsbDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.UDPCamera;

// Pictures are saved and shown as thumbnails, which takes the host's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class XRHCameraActivityTest {
    private UDPCamera camera;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Links.reset();
        // The static port must be set before the camera opens its socket and before MainActivity
        // is built.
        UDPManager.CAMERA_PORT = 18060;
        camera = new UDPCamera(UDPManager.CAMERA_PORT, "JTSee-1", 640, 480);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
        Links.reset();
    }

    private ActivityController<XRHCameraActivity> openScreen() throws Exception {
        // startPreview chooses by the current link, so it must see the UDP link up to ask for
        // XRHCameraActivity.
        Links.waitFor("the UDP camera", () -> UDPManager.getInstance().isJTSeeConnect);
        new DartSide(main).startPreview();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(XRHCameraActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<XRHCameraActivity> controller = Robolectric.buildActivity(XRHCameraActivity.class, intent).setup();
        Links.waitFor("a frame", () -> Screens.shown(controller.get()) != null);
        return controller;
    }



    /**
     * Searches every broadcast recorded during the test, not only the latest one.
     */
    private static boolean broadcast(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void linkAnnouncesTheCameraAndStartPreviewShowsItsFramesWithTheLogo() throws Exception {
        XRHCameraActivity screen = openScreen().get();
        assertTrue(broadcast("io.qualetor.pet.udpDeviceConnectEvent"));
        Bitmap frame = Screens.shown(screen);
        assertEquals(640, frame.getWidth());
        // The camera's 640-wide frames carry the logo pixel in the top-left area.
        assertEquals(0xFF0078D7, frame.getPixel(60, 20));
    }

    @Test
    public void photoAndVideoButtonsSaveFiles() throws Exception {
        Codecs.registerAvcEncoder();
        XRHCameraActivity screen = openScreen().get();
        screen.findViewById(R.id.take_photo_btn).performClick();
        assertEquals(1, Screens.saved(screen, ".png").length);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The count is taken before recording so any later toast marks the video as saved.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.take_video_btn).performClick();
        Thread.sleep(300);
        screen.findViewById(R.id.take_video_btn).performClick();
        Links.waitFor("the saved video", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(1, Screens.saved(screen, ".mp4").length);
    }

    @Test
    public void videoButtonWaitsForTheFirstFrame() throws Exception {
        Links.waitFor("the UDP camera", () -> UDPManager.getInstance().isJTSeeConnect);
        new DartSide(main).startPreview();
        // The screen is requested while linked, then the camera goes silent and 300 ms pass, so
        // the screen built next has no frame and must not start recording.
        camera.setSilent(true);
        Thread.sleep(300);
        XRHCameraActivity screen = Robolectric.buildActivity(XRHCameraActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.take_video_btn).performClick();
        assertFalse(screen.isVideoRecording);
    }

    @Test
    public void leavingTheScreenWhileRecordingStopsAndSavesTheVideo() throws Exception {
        Codecs.registerAvcEncoder();
        ActivityController<XRHCameraActivity> controller = openScreen();
        XRHCameraActivity screen = controller.get();
        screen.findViewById(R.id.take_video_btn).performClick();
        Thread.sleep(300);
        UsbDevice endoscope = UsbDevices.device("/dev/bus/usb/001/002", 239, 2);
        screen.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, endoscope));
        Links.waitFor("the screen to close", screen::isFinishing);
        // Finishing does not run the lifecycle in Robolectric, so the controller drives pause,
        // stop and destroy; the video must be saved by then and its size must not grow over the
        // next 300 ms.
        controller.pause().stop().destroy();
        Links.waitFor("the saved video", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        File video = Screens.saved(screen, ".mp4")[0];
        long length = video.length();
        Thread.sleep(300);
        assertEquals(length, video.length());
    }

    @Test
    public void cameraKeysTakeAPhotoAndToggleVideo() throws Exception {
        Codecs.registerAvcEncoder();
        XRHCameraActivity screen = openScreen().get();
        // Key 2 with no recording takes a photo and key 1 starts recording; key 2 during recording
        // stops and saves the video and takes no second photo, so one png and one mp4 remain.
        camera.sendKey(2);
        Links.waitFor("the key photo", () -> Screens.saved(screen, ".png").length == 1);
        camera.sendKey(1);
        Links.waitFor("recording", () -> screen.isVideoRecording);
        int toasts = ShadowToast.shownToastCount();
        camera.sendKey(2);
        Links.waitFor("the key video", () -> ShadowToast.shownToastCount() > toasts);
        assertFalse(screen.isVideoRecording);
        assertEquals(1, Screens.saved(screen, ".png").length);
        assertEquals(1, Screens.saved(screen, ".mp4").length);
    }

    @Test
    public void silentCameraShowsTheWarningUntilItReturnsAndPauseStopsThePreview() throws Exception {
        ActivityController<XRHCameraActivity> controller = openScreen();
        XRHCameraActivity screen = controller.get();
        // Silence brings up the connect warning and its return clears it; pausing the screen must
        // make the camera report that previewing stopped, and resuming starts it again.
        camera.setSilent(true);
        Links.waitFor("the warning", () -> screen.mConnectWarmLL.getVisibility() == View.VISIBLE);
        camera.setSilent(false);
        Links.waitFor("the camera back", () -> screen.mConnectWarmLL.getVisibility() == View.GONE);
        controller.pause();
        Links.waitFor("the preview to stop", () -> !camera.isPreviewing());
        controller.resume();
        Links.waitFor("the preview to start", camera::isPreviewing);
    }

    @Test
    public void td500EventClosesTheScreenOnlyWithoutTheUdpCamera() throws Exception {
        XRHCameraActivity screen = openScreen().get();
        // While the UDP camera is linked the TD500 event is ignored; once silence drops the link,
        // the same event closes the screen and broadcasts the switch to TD500.
        screen.sendBroadcast(new Intent("io.qualetor.pet.td500DeviceConnectEvent"));
        Links.waitFor("the broadcast", () -> true);
        assertFalse(screen.isFinishing());
        camera.setSilent(true);
        Links.waitFor("the link to drop", () -> !UDPManager.getInstance().isJTSeeConnect);
        screen.sendBroadcast(new Intent("io.qualetor.pet.td500DeviceConnectEvent"));
        Links.waitFor("the screen to close", screen::isFinishing);
        assertTrue(broadcast("io.qualetor.pet.changeToTD500DeviceEvent"));
    }

    @Test
    public void udpCameraConnectingClosesTheTd500Screen() throws Exception {
        // The UDP link is dropped first so the TD500 switch broadcast leads to a TD500 screen,
        // built here from the recorded intent.
        camera.setSilent(true);
        Links.waitFor("no UDP camera", () -> !UDPManager.getInstance().isJTSeeConnect);
        new DartSide(main);
        main.sendBroadcast(new Intent("io.qualetor.pet.changeToTD500DeviceEvent"));
        Links.waitFor("the TD500 screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        TDCameraActivity td = Robolectric.buildActivity(TDCameraActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // When the UDP camera sends again and the link returns, the TD500 screen closes and
        // announces the switch to UDP.
        camera.setSilent(false);
        Links.waitFor("the TD500 screen to close", td::isFinishing);
        assertTrue(broadcast("io.qualetor.pet.changeToUdpDeviceEvent"));
    }
}
