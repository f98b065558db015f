// Stand-in for the Flutter engine (a host program, not served): the messenger between the native side and
// the Dart side. There is no Dart VM here; a run or test plays the Dart side through this same messenger:
// setDartHandler answers the calls that the native side invokes, invokeFromDart calls the native side.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, not Flutter's byte-level interface: calls pass as MethodCall objects on the
 * caller's thread, where Flutter encodes them and replies asynchronously.
 */
public class BinaryMessenger {
    /** The Dart side: receives what the native side invokes on a channel. */
    public interface DartHandler {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private DartHandler dartHandler;

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /** Calls the native handler set on the channel, as Dart's invokeMethod does. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        if (dartHandler != null) {
            dartHandler.onMethodCall(channel, call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
