package com.bradario.zooscope.zooscope;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the Dart side through the Flutter stand-in's messenger: answers get_multilingual, records the calls. */
public class DartSide {
    public final List<String> calls = new ArrayList<>();
    private final BinaryMessenger messenger;
    public boolean answerError;

    public DartSide(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor();
        messenger.setDartHandler((channel, call, result) -> {
            calls.add(channel + ":" + call.method);
            if (result == null) return;
            if (answerError) {
                result.error("unavailable", "no texts", null);
                return;
            }
            Map<String, String> texts = new HashMap<>();
            texts.put("success", "Saved");
            texts.put("failed", "Not saved");
            texts.put("exit", "Exit");
            texts.put("connect_warm_tips", "Connect a camera");
            result.success(texts);
        });
    }

    public void startPreview() {
        // Dart awaits the answer, which carries nothing.
        messenger.invokeFromDart("FLUTTER_TO_NATIVE", "start_preview", null, new MethodChannel.Result() {
            public void success(Object answer) {
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
    }
}
