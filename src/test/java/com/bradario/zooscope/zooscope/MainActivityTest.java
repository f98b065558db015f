package com.bradario.zooscope.zooscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.qualetor.kycamera.Activities.TDCameraActivity;
import io.qualetor.kycamera.Activities.XRHCameraActivity;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.Links;
import io.qualetor.otgcamera.MyApplication;
import io.qualetor.otgcamera.OTGPlayActivity;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        Links.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    @After
    public void tearDown() throws Exception {
        Links.reset();
    }

    private String nextScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startPreviewWithNoCameraOpensTheUsbScreenWithTheTexts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(EventBus.getDefault().isRegistered(RuntimeEnvironment.getApplication()));

        dart.startPreview();

        assertEquals(List.of("NATIVE_TO_FLUTTER:get_multilingual"), dart.calls);
        assertEquals(OTGPlayActivity.class.getName(), nextScreen());
        assertEquals("Saved", DeviceInfoUtil.getInstance().multiTextMap.get("saveSuccess"));
        assertEquals("Not saved", DeviceInfoUtil.getInstance().multiTextMap.get("saveFailed"));
        assertEquals("Connect a camera", DeviceInfoUtil.getInstance().multiTextMap.get("connect_warm_tips"));
    }

    @Test
    public void anErrorAnswerOpensNothing() {
        dart.answerError = true;
        dart.startPreview();
        assertEquals(List.of("NATIVE_TO_FLUTTER:get_multilingual"), dart.calls);
        assertNull(nextScreen());
    }

    @Test
    public void broadcastsArePushedToFlutter() {
        for (String event : new String[]{"settingEvent", "industryNewsEvent", "reportOutputEvent", "galleryEvent"}) {
            activity.sendBroadcast(new Intent("io.qualetor.pet." + event));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("NATIVE_TO_FLUTTER:push_to_setting", "NATIVE_TO_FLUTTER:push_to_news",
                "NATIVE_TO_FLUTTER:push_to_report", "NATIVE_TO_FLUTTER:push_to_gallery"), dart.calls);
        assertNull(nextScreen());
    }

    @Test
    public void deviceSwitchEventsOpenTheirScreensWithTheTexts() {
        activity.sendBroadcast(new Intent("io.qualetor.pet.changeToUsbDeviceEvent"));
        assertEquals(OTGPlayActivity.class.getName(), nextScreen());
        activity.sendBroadcast(new Intent("io.qualetor.pet.changeToTD500DeviceEvent"));
        assertEquals(TDCameraActivity.class.getName(), nextScreen());
        activity.sendBroadcast(new Intent("io.qualetor.pet.changeToUdpDeviceEvent"));
        assertEquals(XRHCameraActivity.class.getName(), nextScreen());
        assertEquals("Exit", CommonUtil.getInstance().multiTextMap.get("exit"));
        assertEquals("Connect a camera", CommonUtil.getInstance().multiTextMap.get("connect_warm_tips"));
        assertEquals(3, dart.calls.size());
    }
}
