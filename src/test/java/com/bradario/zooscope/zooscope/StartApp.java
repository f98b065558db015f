package com.bradario.zooscope.zooscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.yilushi.mjpegsdk.StreamClient;

import io.qualetor.kycamera.Activities.JeetBaseActivity;
import io.qualetor.kycamera.Activities.KYCameraActivity;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.Links;
import io.qualetor.kycamera.Utils.TDCameraManager;
import io.qualetor.kycamera.Utils.socket.UDPManager;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UsbDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.KYCamera;
import standin.TD500Camera;
import standin.UDPCamera;

/**
 * Starts the app under Robolectric as a user would: the launcher activity, the Flutter stand-in playing the Dart
 * side, and the stand-in cameras named in -Dcameras (td500, udp, usb, ky; none by default) on loopback. Prints
 * which screen opened and what it shows. Run: mvn -q test -Dtest=StartApp -Dcameras=td500
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        List<String> cameras = List.of(System.getProperty("cameras", "none").split(","));
        Links.reset();
        TD500Camera td500 = cameras.contains("td500") ? new TD500Camera(3333, 2225) : null;
        UDPManager.CAMERA_PORT = 18060;
        UDPCamera udp = cameras.contains("udp") ? new UDPCamera(UDPManager.CAMERA_PORT, "JTSee", 640, 480) : null;
        UsbDevice usb = UsbDevices.device("/dev/bus/usb/001/002", 239, 2);
        if (cameras.contains("usb")) {
            UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        }
        System.out.println("Cameras on loopback: " + cameras);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(main);
        if (td500 != null) Links.waitFor("the TD500 camera", () -> TDCameraManager.getInstance().isConnect);
        if (udp != null) Links.waitFor("the UDP camera", () -> UDPManager.getInstance().isJTSeeConnect);
        System.out.println("Dart side sends start_preview");
        dart.startPreview();
        System.out.println("Native side called: " + dart.calls);
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null) {
            System.out.println("No screen opened");
        } else {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen opened: " + screen.getClass().getSimpleName());
            describe(screen);
        }
        if (cameras.contains("ky")) {
            StreamClient.CAMERA_IP = "127.0.0.1";
            StreamClient.CAMERA_PORT = 17070;
            try (KYCamera ky = new KYCamera(StreamClient.CAMERA_PORT, 640, 480)) {
                if (CommonUtil.getInstance().deviceInfo == null) main.sendBroadcast(new Intent("io.qualetor.pet.changeToTD500DeviceEvent"));
                Links.waitFor("the device info", () -> CommonUtil.getInstance().deviceInfo != null);
                KYCameraActivity screen = Robolectric.buildActivity(KYCameraActivity.class,
                        new Intent(main, KYCameraActivity.class)).setup().get();
                System.out.println("Screen opened by intent: KYCameraActivity");
                ky.setAngle(-10, 20);
                Links.waitFor("a KY frame", () -> screen.mKYSurfaceView.degree != 0);
                System.out.println("  showing MJPEG frames turned by " + screen.mKYSurfaceView.degree + " degrees");
            }
        }
        if (td500 != null) td500.close();
        if (udp != null) udp.close();
        Links.reset();
    }

    private static void describe(Activity screen) throws Exception {
        if (screen instanceof JeetBaseActivity) {
            JeetBaseActivity wifi = (JeetBaseActivity) screen;
            Links.waitFor("a frame", () -> CommonUtil.getInstance().bitmap != null);
            System.out.println("  showing frames of " + CommonUtil.getInstance().bitmap.getWidth() + "x"
                    + CommonUtil.getInstance().bitmap.getHeight() + " with the logo; connect warning "
                    + (wifi.mConnectWarmLL.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        } else {
            View warning = screen.findViewById(R.id.connect_warming_ll);
            USBCameraPreview pane = screen.findViewById(R.id.camera_pane1);
            for (SurfaceHolder.Callback callback
                    : ((ShadowSurfaceView.FakeSurfaceHolder) pane.mSurfaceView.getHolder()).getCallbacks()) {
                callback.surfaceCreated(pane.mSurfaceView.getHolder());
            }
            AtomicInteger frames = new AtomicInteger();
            pane.setCameraFrameCallback(timestamp -> frames.incrementAndGet());
            long end = System.currentTimeMillis() + 3000;
            while (frames.get() == 0 && System.currentTimeMillis() < end) Links.waitFor("a moment", () -> true);
            System.out.println("  USB camera frames on pane 1: " + frames.get() + "; connect warning "
                    + (warning.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }
}
