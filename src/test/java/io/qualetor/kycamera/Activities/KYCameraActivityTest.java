/*
 * Drives KYCameraActivity under Robolectric against a local KYCamera that serves frames, angle and
 * battery reports on loopback port 17070. setUp points StreamClient at that address before the
 * camera and the activity are created, fills CommonUtil's shared device info, and blocks until the
 * surface view holds a first frame, so every test starts with a live stream. Tests act through
 * button clicks or camera messages and then poll with Links.waitFor, which also runs the main
 * looper so UI work posted from other threads takes effect. shown(), saved() and batteryColour()
 * read what the screen displays and what it wrote to the public Pictures folder.
 */
package io.qualetor.kycamera.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.Links;
import io.qualetor.kycamera.Utils.mediaRecorder.Codecs;
import io.qualetor.kycamera.Views.KYSurfaceView;

import com.yilushi.mjpegsdk.StreamClient;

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
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.HashMap;

import standin.KYCamera;

// Pictures are saved and shown as thumbnails, which takes the host's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class KYCameraActivityTest {
    private KYCamera camera;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; screen is the
     * activity it built.
     */
    private ActivityController<KYCameraActivity> controller;
    private KYCameraActivity screen;

    @Before
    public void setUp() throws Exception {
        // Both values are static and must be set before KYCamera opens its port and before setup()
        // lets the activity connect.
        StreamClient.CAMERA_IP = "127.0.0.1";
        StreamClient.CAMERA_PORT = 17070;
        camera = new KYCamera(StreamClient.CAMERA_PORT, 640, 480);
        HashMap<String, Object> deviceInfo = new HashMap<>();
        // The activity reads this map from the CommonUtil singleton; saved() looks in KYscope1,
        // which is this devicePath with its spaces removed.
        deviceInfo.put("devicePath", "KY scope 1");
        deviceInfo.put("mediaType", 1);
        CommonUtil.getInstance().deviceInfo = deviceInfo;
        // Given an empty map so the activity starts with no multi-text entries.
        CommonUtil.getInstance().multiTextMap = new HashMap<>();
        controller = Robolectric.buildActivity(KYCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KYCameraActivity.class)).setup();
        screen = controller.get();
        // Every test assumes the stream already delivers frames; waitFor fails after 15 s if none
        // arrives.
        Links.waitFor("a frame", () -> shown() != null);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the camera first ends the stream the activity reads; the controller then runs
        // the remaining lifecycle callbacks.
        camera.close();
        controller.pause().stop().destroy();
    }

    private Bitmap shown() {
        try {
            // mBitmap is private in KYSurfaceView, so it is read by reflection; setUp waits for it
            // to become non-null as the sign of a first frame.
            Field field = KYSurfaceView.class.getDeclaredField("mBitmap");
            field.setAccessible(true);
            return (Bitmap) field.get(screen.mKYSurfaceView);
        } catch (ReflectiveOperationException e) {
            // A renamed field becomes a plain test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private static File[] saved(String extension) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SmartEndoscope/KYscope1");
        // listFiles returns null when the folder does not exist yet; the next line turns that into
        // an empty array, so a test that saved nothing sees length 0.
        File[] files = dir.listFiles((d, n) -> n.endsWith(extension));
        return files == null ? new File[0] : files;
    }

    private int batteryColour() {
        // The cast assumes the battery view holds a BitmapDrawable; callers check getDrawable()
        // for null before calling this.
        Bitmap icon = ((BitmapDrawable) screen.batteryView.getDrawable()).getBitmap();
        // Only the centre pixel is compared, so two icons count as the same when their centres
        // match.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void framesAreTurnedByTheCameraAngle() throws Exception {
        camera.setAngle(-10, 20);
        // The angle arrives asynchronously, so the test waits for degree to leave 0 before
        // checking its exact value to within 0.01.
        Links.waitFor("the angle", () -> screen.mKYSurfaceView.degree != 0);
        assertEquals(-26.565f, screen.mKYSurfaceView.degree, 0.01f);
        // Turning the frame must leave the shown bitmap at the 640 width the camera was created
        // with.
        assertEquals(640, shown().getWidth());
    }

    @Test
    public void batteryIconFollowsTheLevelAndLowPowerIsToldEvery60thReport() throws Exception {
        // Each level is paired with the icon expected for it, down to the warning icon at 5.
        int[] levels = {80, 60, 40, 15, 5};
        int[] icons = {R.drawable.ic_battery_4, R.drawable.ic_battery_3, R.drawable.ic_battery_2,
                R.drawable.ic_battery_1, R.drawable.ic_battery_warming};
        for (int i = 0; i < levels.length; i++) {
            // The expected colour is one pixel of the resource bitmap, read before the report is
            // sent; the wait ends when the view's centre pixel matches it.
            int expected = ((BitmapDrawable) screen.getDrawable(icons[i])).getBitmap().getPixel(2, 8);
            camera.sendBattery(levels[i]);
            Links.waitFor("battery icon " + levels[i], () -> screen.batteryView.getDrawable() != null
                    && batteryColour() == expected);
        }
        // Together with the five level reports this makes 58 reports, and the sleep gives them
        // time to reach the activity.
        for (int i = 0; i < 53; i++) camera.sendBattery(5);
        Thread.sleep(300);
        // A condition that is always true makes waitFor run the main looper exactly once, so any
        // posted toast shows before the count is read.
        Links.waitFor("the reports", () -> true);
        assertEquals(0, ShadowToast.shownToastCount());
        // This one more report must bring the low-power toast.
        camera.sendBattery(5);
        Links.waitFor("the low power toast",
                () -> "Device low power, please charge !".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoAndVideoButtonsSaveUnderTheDeviceFolder() throws Exception {
        // Recording needs an AVC encoder on the host, which Codecs adds to Robolectric's codec
        // list.
        Codecs.registerAvcEncoder();
        screen.findViewById(R.id.button_group_photo).performClick();
        // The toast is read right after the click without waiting, so the photo is saved within
        // the click.
        assertEquals("Picture saved successfully", ShadowToast.getTextOfLatestToast());
        File[] photos = saved(".jpg");
        assertEquals(1, photos.length);
        screen.findViewById(R.id.button_group_video).performClick();
        // About 300 ms of wall time lets frames from the camera reach the encoder before the
        // second click stops recording.
        Thread.sleep(300);
        screen.findViewById(R.id.button_group_video).performClick();
        Links.waitFor("the video", () -> "Video saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, saved(".mp4").length);
    }

    @Test
    public void videoButtonWaitsForAFrame() throws Exception {
        // Stopping the camera and sleeping before a second activity is built means that activity
        // starts with no incoming frames.
        camera.stop();
        Thread.sleep(300);
        KYCameraActivity idle = Robolectric.buildActivity(KYCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KYCameraActivity.class)).setup().get();
        idle.findViewById(R.id.button_group_video).performClick();
        assertEquals(0, saved(".mp4").length);
    }

    @Test
    public void recordingIsSplitPast600Seconds() throws Exception {
        Codecs.registerAvcEncoder();
        screen.findViewById(R.id.button_group_video).performClick();
        // recTime is set straight to 600 so the limit is crossed without recording for ten
        // minutes; the first part is then saved.
        screen.recTime = 600;
        Links.waitFor("the first part", () -> "Video saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, saved(".mp4").length);
        // Advancing the main looper's clock by one second lets delayed work run; afterwards a
        // second mp4 exists, so recording went on into a new file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Links.waitFor("the second part", () -> saved(".mp4").length == 2);
        // This click stops the second part, whose save toast brings the count to at least two.
        screen.findViewById(R.id.button_group_video).performClick();
        Links.waitFor("the second part saved", () -> ShadowToast.shownToastCount() >= 2);
    }

    @Test
    public void headerRotatesAndGoesBack() {
        screen.findViewById(R.id.rotaBtn).performClick();
        assertTrue(screen.mKYSurfaceView.isLandScape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        screen.findViewById(R.id.headerView_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenClosesAfterFourSecondsWithoutFrames() throws Exception {
        Codecs.registerAvcEncoder();
        // Recording is started first so the close also has to stop and save it.
        screen.findViewById(R.id.button_group_video).performClick();
        camera.stop();
        Links.waitFor("the screen to close", screen::isFinishing);
        // The close, the disconnect toast and the video save may come in any order, so each is
        // waited on separately with showedToast rather than the latest toast.
        Links.waitFor("the toast", () -> ShadowToast.showedToast("Your device is disconnected !"));
        Links.waitFor("the video", () -> ShadowToast.showedToast("Video saved successfully"));
        // The file size and recTime are captured, then 2.5 s of wall time pass while the looper
        // keeps running; unchanged values show the recorder and timer stopped with the close and
        // no further file was made.
        File video = saved(".mp4")[0];
        long length = video.length();
        int recTime = screen.recTime;
        long end = System.currentTimeMillis() + 2500;
        Links.waitFor("two seconds after the close", () -> System.currentTimeMillis() > end);
        assertEquals(1, saved(".mp4").length);
        assertEquals(length, video.length());
        assertEquals(recTime, screen.recTime);
    }
}
