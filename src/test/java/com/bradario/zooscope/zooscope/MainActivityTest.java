package com.bradario.zooscope.zooscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.qualetor.otgcamera.MyApplication;
import io.qualetor.otgcamera.OTGPlayActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startPreviewWithNoCameraOpensTheUsbScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(EventBus.getDefault().isRegistered(RuntimeEnvironment.getApplication()));
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        List<String> calls = new ArrayList<>();
        messenger.setDartHandler((channel, call, result) -> {
            calls.add(channel + ":" + call.method);
            Map<String, String> texts = new HashMap<>();
            texts.put("success", "Saved");
            texts.put("failed", "Not saved");
            texts.put("exit", "Exit");
            texts.put("connect_warm_tips", "Connect a camera");
            result.success(texts);
        });

        messenger.invokeFromDart("FLUTTER_TO_NATIVE", "start_preview", null, null);

        assertEquals(List.of("NATIVE_TO_FLUTTER:get_multilingual"), calls);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OTGPlayActivity.class.getName(), opened.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
