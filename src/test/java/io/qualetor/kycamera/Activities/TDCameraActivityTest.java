/*
 * Runs the TD500 camera path end to end under Robolectric: a local TD500Camera stream,
 * MainActivity receiving the link, DartSide.startPreview choosing the screen, and TDCameraActivity
 * showing, stamping, saving and recording frames. setUp resets the process-wide links through
 * Links.reset, starts the camera, builds MainActivity and waits for TDCameraManager to report a
 * connection; tearDown closes the camera and resets again so no thread or socket reaches the next
 * test. openScreen turns the activity start that startPreview requests into a built
 * TDCameraActivity with a first frame. Results are read from toasts, broadcasts, views and,
 * through Screens, the JTSEE folder.
 */
package io.qualetor.kycamera.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.bradario.zooscope.zooscope.DartSide;
import com.bradario.zooscope.zooscope.MainActivity;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.Links;
import io.qualetor.kycamera.Utils.TDCameraManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.TD500Camera;
import standin.UDPCamera;

// Pictures are saved and shown as thumbnails, which takes the host's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TDCameraActivityTest {
    private TD500Camera camera;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // reset must come first: it points the managers at loopback and drops any singleton left
        // by an earlier test before MainActivity makes new ones.
        Links.reset();
        camera = new TD500Camera(3333, 2225);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startPreview picks the screen from the current link, so this wait makes sure the TD500
        // link is known first.
        Links.waitFor("the TD500 stream", () -> TDCameraManager.getInstance().isConnect);
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
        Links.reset();
    }

    private TDCameraActivity openScreen() throws Exception {
        // Robolectric records the activity that startPreview asks for instead of launching it, so
        // the test takes the intent and builds TDCameraActivity from it.
        new DartSide(main).startPreview();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TDCameraActivity.class.getName(), intent.getComponent().getClassName());
        TDCameraActivity screen = Robolectric.buildActivity(TDCameraActivity.class, intent).setup().get();
        // Every caller then starts with frames on screen.
        Links.waitFor("a frame", () -> Screens.shown(screen) != null);
        return screen;
    }



    @Test
    public void linkAnnouncesTheCameraAndStartPreviewShowsItsFramesWithTheLogo() throws Exception {
        // The connect broadcast went out while setUp waited for the link, so it is already among
        // the recorded broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "io.qualetor.pet.td500DeviceConnectEvent".equals(i.getAction())));
        TDCameraActivity screen = openScreen();
        Bitmap frame = Screens.shown(screen);
        // The TD500 frames are 1280 by 720, and one pixel in the top-left logo area must have the
        // exact logo colour.
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        assertEquals(0xFF0078D7, frame.getPixel(60, 20));
    }

    @Test
    public void flutterSettingsAddTheTimeAndPatientId() throws Exception {
        Bitmap plain = Screens.shown(openScreen());
        // Before the settings are written, neither white nor black stamp pixels appear in the
        // corner.
        assertEquals(0, stampPixels(plain, true) + stampPixels(plain, false));
        // commit() writes synchronously, so the values are in place before the next screen is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.time_tamp_switch", true).putBoolean("flutter.add_patient_id_switch", true)
                .putString("flutter.using_patient_id", "P-42").commit();
        // The stamp is checked on a newly built screen, built here without an intent.
        TDCameraActivity stampedScreen = Robolectric.buildActivity(TDCameraActivity.class).setup().get();
        Links.waitFor("a stamped frame", () -> Screens.shown(stampedScreen) != null);
        Bitmap stamped = Screens.shown(stampedScreen);
        // More than 20 pixels of each kind are required, so a few stray pixels alone do not pass.
        assertTrue(stampPixels(stamped, true) > 20);
        assertTrue(stampPixels(stamped, false) > 20);
    }

    /** White (patient ID) or black (time) pixels over the frame's yellow bottom-right corner. */
    private static int stampPixels(Bitmap frame, boolean white) {
        // For a 1280 by 720 frame the scan covers x 980 to 1259 and y 600 to 717, a 280 by 118
        // block near the corner.
        int count = 0;
        for (int x = frame.getWidth() - 300; x < frame.getWidth() - 20; x++) {
            for (int y = frame.getHeight() - 120; y < frame.getHeight() - 2; y++) {
                int pixel = frame.getPixel(x, y);
                // Red and blue come from the ARGB int. Yellow has high red and low blue, so it
                // meets neither test: white needs blue above 200 and black needs red below 60.
                int red = (pixel >> 16) & 0xFF, blue = pixel & 0xFF;
                if (white ? blue > 200 : red < 60) count++;
            }
        }
        return count;
    }

    @Test
    public void photoButtonSavesAPng() throws Exception {
        TDCameraActivity screen = openScreen();
        // The file and toast are checked right after the click, so the photo is saved within it.
        screen.findViewById(R.id.take_photo_btn).performClick();
        assertEquals(1, Screens.saved(screen, ".png").length);
        assertTrue(Screens.saved(screen, ".png")[0].getName().matches("CAMERA_\\d{14}\\.png"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCameraSwitchedOffGivesWayToTheUdpCamera() throws Exception {
        // Closing the TD500 camera drops its link; the UDP port is set before the UDPCamera opens
        // so both sides use 18060.
        camera.close();
        Links.waitFor("the TD500 link to drop", () -> !TDCameraManager.getInstance().isConnect);
        UDPManager.CAMERA_PORT = 18060;
        try (UDPCamera udp = new UDPCamera(UDPManager.CAMERA_PORT, "JTSee-1", 640, 480)) {
            Links.waitFor("the UDP camera", () -> UDPManager.getInstance().isJTSeeConnect);
            // With only the UDP camera linked, startPreview asks for XRHCameraActivity instead;
            // the UDPCamera closes at the end of the try block and reset closes the app's UDP
            // socket.
            new DartSide(main).startPreview();
            assertEquals(XRHCameraActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void lostStreamShowsTheConnectWarningUntilTheLinkIsReinitialised() throws Exception {
        TDCameraActivity screen = openScreen();
        // With the stream stopped the connect warning appears. Three seconds of main-looper time,
        // a half-second pause for background threads and one more looper pass still leave it
        // shown; one more second of looper time lets the link come back and the warning goes.
        camera.stopStreaming();
        Links.waitFor("the warning", () -> screen.mConnectWarmLL.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        Links.waitFor("a moment", () -> true);
        assertEquals(View.VISIBLE, screen.mConnectWarmLL.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Links.waitFor("the stream back", () -> screen.mConnectWarmLL.getVisibility() == View.GONE);
    }

    @Test
    public void videoButtonRecordsAnMp4() throws Exception {
        Codecs.registerAvcEncoder();
        TDCameraActivity screen = openScreen();
        View video = screen.findViewById(R.id.take_video_btn);
        video.performClick();
        // While recording, the indicator shows and the photo button is disabled; the 500 ms sleep
        // lets frames reach the encoder before the second click.
        assertEquals(View.VISIBLE, screen.ll_rec_indicator.getVisibility());
        assertFalse(screen.findViewById(R.id.take_photo_btn).isEnabled());
        Thread.sleep(500);
        video.performClick();
        Links.waitFor("the saved video", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] videos = Screens.saved(screen, ".mp4");
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("CAMERA_\\d{14}\\.mp4"));
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void aVideoThatCannotBeWrittenIsReportedNotSaved() throws Exception {
        Codecs.registerAvcEncoder();
        TDCameraActivity screen = openScreen();
        // A plain file named JTSEE takes the place of the media folder, so the recording has
        // nowhere to go and must end with the "Not saved" toast.
        assertTrue(new File(screen.getExternalFilesDir(null), "JTSEE").createNewFile());
        screen.findViewById(R.id.take_video_btn).performClick();
        Links.waitFor("the failure", () -> "Not saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoButtonWaitsForTheFirstFrameAndADeniedPermissionPromptsForIt() throws Exception {
        // The intent is taken while the link is up, then the stream stops before the screen is
        // built from it, so the screen never gets a frame and the video click must not start
        // recording.
        new DartSide(main).startPreview();
        Intent intent = shadowOf(main).getNextStartedActivity();
        camera.stopStreaming();
        Links.waitFor("the stream to stop", () -> !TDCameraManager.getInstance().isConnect);
        TDCameraActivity screen = Robolectric.buildActivity(TDCameraActivity.class, intent).setup().get();
        screen.findViewById(R.id.take_video_btn).performClick();
        assertFalse(screen.isVideoRecording);
        // The permission result is delivered directly with request code 1 and a denial, and must
        // leave a dialog showing.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraKeysTakeAPhotoAndToggleVideo() throws Exception {
        Codecs.registerAvcEncoder();
        TDCameraActivity screen = openScreen();
        // TAKEPHOTO saves one png; STARTREC toggles recording, so the second one stops it and its
        // save toast raises the toast count.
        camera.sendNotify("TAKEPHOTO");
        Links.waitFor("the key photo", () -> Screens.saved(screen, ".png").length == 1);
        camera.sendNotify("STARTREC");
        Links.waitFor("recording", () -> screen.isVideoRecording);
        int toasts = ShadowToast.shownToastCount();
        camera.sendNotify("STARTREC");
        Links.waitFor("the key video", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(1, Screens.saved(screen, ".mp4").length);
    }

    @Test
    public void freezeKeepsThePictureAndDimsVideo() throws Exception {
        TDCameraActivity screen = openScreen();
        // After freeze the same Bitmap object must stay shown while 400 ms of frames arrive,
        // checked by identity with assertSame.
        screen.findViewById(R.id.freeze_btn).performClick();
        Bitmap frozen = Screens.shown(screen);
        Thread.sleep(400);
        Links.waitFor("more frames", () -> true);
        assertSame(frozen, Screens.shown(screen));
        assertFalse(screen.findViewById(R.id.take_video_btn).isEnabled());
        assertEquals(0.6f, screen.findViewById(R.id.rotate_btn).getAlpha(), 0.001f);
    }

    @Test
    public void navigationButtonsBroadcastAndClose() throws Exception {
        TDCameraActivity screen = openScreen();
        // The last recorded broadcast is found by reducing the stream to its final element; it
        // must be the report event, and the screen must be finishing.
        screen.findViewById(R.id.report_output_btn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("io.qualetor.pet.reportOutputEvent",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                        .reduce((a, b) -> b).get().getAction());
    }

    @Test
    public void attachedEndoscopeOverUsbClosesTheScreenAndSavesTheRecording() throws Exception {
        Codecs.registerAvcEncoder();
        TDCameraActivity screen = openScreen();
        screen.findViewById(R.id.take_video_btn).performClick();
        // A device with other values is attached first and must leave the screen open, so only the
        // endoscope with 239 and 2 brings the close.
        UsbDevice other = UsbDevices.device("/dev/bus/usb/001/003", 8, 6);
        screen.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        Links.waitFor("the broadcast", () -> true);
        assertFalse(screen.isFinishing());
        UsbDevice endoscope = UsbDevices.device("/dev/bus/usb/001/002", 239, 2);
        screen.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, endoscope));
        // The screen closes, announces the switch to USB, and the recording started above is still
        // saved.
        Links.waitFor("the screen to close", screen::isFinishing);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "io.qualetor.pet.changeToUsbDeviceEvent".equals(i.getAction())));
        Links.waitFor("the saved video", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }
}
