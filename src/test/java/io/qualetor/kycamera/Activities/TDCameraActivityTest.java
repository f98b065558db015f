package io.qualetor.kycamera.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.bradario.zooscope.zooscope.DartSide;
import com.bradario.zooscope.zooscope.MainActivity;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.Links;
import io.qualetor.kycamera.Utils.TDCameraManager;
import io.qualetor.kycamera.Views.RectSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import standin.TD500Camera;

@RunWith(RobolectricTestRunner.class)
public class TDCameraActivityTest {
    private TD500Camera camera;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Links.reset();
        camera = new TD500Camera(3333, 2225);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Links.waitFor("the TD500 stream", () -> TDCameraManager.getInstance().isConnect);
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
        Links.reset();
    }

    private TDCameraActivity openScreen() throws Exception {
        new DartSide(main).startPreview();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TDCameraActivity.class.getName(), intent.getComponent().getClassName());
        TDCameraActivity screen = Robolectric.buildActivity(TDCameraActivity.class, intent).setup().get();
        Links.waitFor("a frame", () -> shown(screen) != null);
        return screen;
    }

    private static Bitmap shown(TDCameraActivity screen) {
        try {
            Field field = RectSurfaceView.class.getDeclaredField("mBitmap");
            field.setAccessible(true);
            return (Bitmap) field.get(screen.mVideoView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static File[] saved(TDCameraActivity screen, String extension) {
        File[] files = new File(screen.getExternalFilesDir(null), "JTSEE").listFiles((d, n) -> n.endsWith(extension));
        return files == null ? new File[0] : files;
    }

    @Test
    public void linkAnnouncesTheCameraAndStartPreviewShowsItsFramesWithTheLogo() throws Exception {
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "io.qualetor.pet.td500DeviceConnectEvent".equals(i.getAction())));
        TDCameraActivity screen = openScreen();
        Bitmap frame = shown(screen);
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        assertEquals(0xFF0078D7, frame.getPixel(60, 20));
    }

    @Test
    public void photoButtonSavesAPng() throws Exception {
        TDCameraActivity screen = openScreen();
        screen.findViewById(R.id.take_photo_btn).performClick();
        assertEquals(1, saved(screen, ".png").length);
        assertTrue(saved(screen, ".png")[0].getName().matches("CAMERA_\\d{14}\\.png"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostStreamShowsTheConnectWarning() throws Exception {
        TDCameraActivity screen = openScreen();
        camera.stopStreaming();
        Links.waitFor("the warning", () -> screen.mConnectWarmLL.getVisibility() == View.VISIBLE);
    }
}
