/*
 * Keeps Wi-Fi camera tests apart and waits for their asynchronous results. reset deletes the saved
 * media, points TDCameraManager and UDPManager at loopback, and tears down the TD500, client,
 * live-stream and UDP singletons so the next getInstance builds them anew; tests call it before
 * creating their cameras and again after closing them. waitFor is the polling loop every test
 * uses, running the main looper between checks so work posted from network threads takes effect.
 */
package io.qualetor.kycamera.Utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.qualetor.kycamera.Utils.socket.UDPManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

/** Test helper: points the Wi-Fi camera links at loopback and drops the process-wide link objects between tests. */
public final class Links {
    private Links() {
    }

    /** Drops the TD500 and UDP links (and their threads) and saved media so the next test starts from a new app. */
    public static void reset() throws Exception {
        // listFiles gives null when the folder is missing, which the loop treats as no files.
        File[] media = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "JTSEE").listFiles();
        for (File file : media == null ? new File[0] : media) {
            file.delete();
        }
        // The static addresses are set before any new manager exists, so new links go to the local
        // cameras.
        TDCameraManager.DEFAULT_DEV_IP = "127.0.0.1";
        UDPManager.CAMERA_IP = "127.0.0.1";
        TDCameraManager td = (TDCameraManager) staticField(TDCameraManager.class, "instance").get(null);
        if (td != null) {
            // The pending runnable is removed from the manager's handler first so it does not run
            // after the instance is dropped.
            td.mHandler.removeCallbacks(td.runnable);
            staticField(TDCameraManager.class, "instance").set(null, null);
        }
        ClientManager.release();
        LiveStreamManager.release();
        UDPManager udp = (UDPManager) staticField(UDPManager.class, "instance").get(null);
        if (udp != null) {
            Field socket = UDPManager.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((DatagramSocket) socket.get(udp)).close();
            staticField(UDPManager.class, "instance").set(null, null);
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall time, while idle() runs the main-looper tasks due now; a condition
        // that is already true still gets one idle, which tests use to run the looper once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The 20 ms sleep lets network and encoder threads move on between checks.
            Thread.sleep(20);
        }
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on the class itself, private ones included
        // once setAccessible is set.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
