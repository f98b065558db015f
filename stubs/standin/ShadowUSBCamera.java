// Stand-in for the USB camera and its native driver libusbcamera (a device, not rebuilt): a Robolectric shadow
// of USBCamera's native methods, listed in robolectric.properties, so USBCamera loads without its library. It
// emulates one UVC camera: device info, one streaming interface with MJPEG frame types 640x480 and 1280x720 at
// 30 fps, format selection, a processing unit whose controls answer GET_INFO/MIN/MAX/RES/DEF/CUR and keep SET_CUR
// values, streaming that draws frames into the rendering surface, and the button and error callbacks.
package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;

import io.qualetor.otgcamera.camera.USBCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

@Implements(USBCamera.class)
public class ShadowUSBCamera {
    public static final int PROCESSING_UNIT = 2;
    public static final int CAMERA_TERMINAL = 1;
    private static final int INTERVAL_30_FPS = 333333;
    private static final int[][] FRAME_TYPES = {{1, 640, 480}, {2, 1280, 720}};
    /** Processing-unit controls: min, max, res, default. */
    private static final Map<Integer, long[]> CONTROLS = new HashMap<>();

    static {
        CONTROLS.put(USBCamera.controlBrightness, new long[]{-64, 64, 1, 0});
        CONTROLS.put(USBCamera.controlContrast, new long[]{0, 100, 1, 50});
        CONTROLS.put(USBCamera.controlHue, new long[]{-180, 180, 1, 0});
        CONTROLS.put(USBCamera.controlSaturation, new long[]{0, 100, 1, 50});
        CONTROLS.put(USBCamera.controlGamma, new long[]{100, 500, 1, 100});
        CONTROLS.put(USBCamera.controlWhiteBalanceTemperature, new long[]{2800, 6500, 1, 4600});
        CONTROLS.put(USBCamera.controlWhiteBalanceTemperatureAuto, new long[]{0, 1, 1, 1});
        CONTROLS.put(USBCamera.controlBacklightCompensation, new long[]{0, 2, 1, 1});
    }

    private final Map<Integer, Long> current = new HashMap<>();
    private USBCamera.FrameFormat currentFormat;
    private USBCamera.ButtonPressCallback buttonPressCallback;
    private USBCamera.ErrorCallback errorCallback;
    private volatile Surface surface;
    private volatile Thread streamer;
    private volatile long lastTimestamp;

    /** The value a control holds now (its default until set). */
    public long getControl(int control) {
        return current.getOrDefault(control, CONTROLS.get(control)[3]);
    }

    /** The camera's button: a press, as the driver reports it. */
    public void pressButton() {
        buttonPressCallback.buttonPress(true);
    }

    /** An error the driver reports. */
    public void reportError(int errorCode, boolean unrecoverable) {
        errorCallback.error(errorCode, unrecoverable);
    }

    @Implementation
    protected int openCamera(int fd, byte[] descriptor) {
        // Both arguments are ignored and the open always reports success, while opening a real USB
        // camera can fail.
        return USBCamera.uvcSuccess;
    }

    @Implementation
    protected void closeCamera(boolean formatChange) {
        stopStreaming();
    }

    @Implementation
    protected static String getExtendedLog() {
        return "stand-in UVC camera";
    }

    @Implementation
    protected USBCamera.DeviceInfo getDeviceInfo() {
        // The vendor id, product id, names and serial number are fixed here, while a real camera
        // reports these from its own USB device descriptor.
        return create(USBCamera.DeviceInfo.class, new Class<?>[]{int.class, int.class, String.class, String.class,
                String.class}, 0x1234, 0x5678, "Stand-in", "UVC camera", "SN0001");
    }

    @Implementation
    protected int[] getStreamingInterfaces() {
        return new int[]{1};
    }

    @Implementation
    protected void disconnectAudioInterfaces() {
    }

    @Implementation
    protected String[] getFormatList(int stream) {
        return new String[]{USBCamera.FrameFormat.uvcMJPEG};
    }

    @Implementation
    protected USBCamera.FrameFormat[] getFrameTypeList(int stream, String format) {
        if (!USBCamera.FrameFormat.uvcMJPEG.equals(format)) {
            return null;
        }
        USBCamera.FrameFormat[] result = new USBCamera.FrameFormat[FRAME_TYPES.length];
        for (int i = 0; i < FRAME_TYPES.length; i++) {
            result[i] = create(USBCamera.FrameFormat.class, new Class<?>[]{String.class, int.class, int.class,
                    int.class, int.class}, format, FRAME_TYPES[i][0], FRAME_TYPES[i][1], FRAME_TYPES[i][2], INTERVAL_30_FPS);
        }
        return result;
    }

    @Implementation
    protected int selectFormat(int stream, String format, int frameIndex, int interval) {
        USBCamera.FrameFormat[] types = getFrameTypeList(stream, format);
        if (types != null) {
            for (USBCamera.FrameFormat type : types) {
                if (type.getFrameType() == frameIndex && type.getInterval() == interval) {
                    currentFormat = type;
                    return USBCamera.uvcSuccess;
                }
            }
        }
        return USBCamera.uvcErrorFrameFormatNotFound;
    }

    @Implementation
    protected int startStreaming(Runnable frameCallback, int timeout) {
        if (currentFormat == null) {
            return USBCamera.uvcErrorInvalidState;
        }
        Thread thread = new Thread(this::stream, "stand-in-uvc-stream");
        thread.setDaemon(true);
        streamer = thread;
        thread.start();
        return USBCamera.uvcSuccess;
    }

    @Implementation
    protected void stopStreaming() {
        streamer = null;
    }

    @Implementation
    protected int processPendingFrames() {
        return 0;
    }

    @Implementation
    protected long getLastTimestamp() {
        return lastTimestamp;
    }

    @Implementation
    protected USBCamera.FrameFormat getCurrentFormat() {
        return currentFormat;
    }

    @Implementation
    protected void setButtonPressCallback(USBCamera.ButtonPressCallback callback) {
        buttonPressCallback = callback;
    }

    @Implementation
    protected void setErrorCallback(USBCamera.ErrorCallback callback) {
        errorCallback = callback;
    }

    @Implementation
    protected int setRenderingSurface(Surface preview) {
        surface = preview;
        return USBCamera.uvcSuccess;
    }

    @Implementation
    protected int setMaxFramesInQueue(int queueSize) {
        return USBCamera.uvcSuccess;
    }

    @Implementation
    protected boolean isControlSupported(int unit, int control) {
        return unit == PROCESSING_UNIT && CONTROLS.containsKey(control);
    }

    @Implementation
    protected int[] getProcessingUnitIds() {
        return new int[]{PROCESSING_UNIT};
    }

    @Implementation
    protected int getCameraTerminalId() {
        return CAMERA_TERMINAL;
    }

    /** A UVC control request: returns the bytes transferred, or a negated error code. */
    @Implementation
    protected int controlUnit(int unit, int command, int control, byte[] data) {
        long[] range = CONTROLS.get(control);
        if (!isControlSupported(unit, control)) {
            return -USBCamera.uvcErrorIncorrectControl;
        }
        long value;
        switch (command) {
            case USBCamera.commandSetCur:
                // SET_CUR keeps any value, even one outside the control's min and max, while the
                // UVC standard lets a device refuse a request that is out of range.
                long set = 0;
                for (int i = data.length - 1; i >= 0; i--) set = (set << 8) | (data[i] & 0xFF);
                current.put(control, set);
                return data.length;
            case USBCamera.commandGetInfo:
                value = 0x03; // GET and SET supported
                break;
            case USBCamera.commandGetMin:
                value = range[0];
                break;
            case USBCamera.commandGetMax:
                value = range[1];
                break;
            case USBCamera.commandGetRes:
                value = range[2];
                break;
            case USBCamera.commandGetDef:
                value = range[3];
                break;
            case USBCamera.commandGetCur:
                value = getControl(control);
                break;
            default:
                return -USBCamera.uvcErrorControlWrongRequest;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (value >> (8 * i));
        }
        return data.length;
    }

    private void stream() {
        Paint paint = new Paint();
        for (int frame = 0; streamer == Thread.currentThread(); frame++) {
            Surface target = surface;
            if (target != null && target.isValid()) {
                try {
                    Canvas canvas = target.lockCanvas(null);
                    canvas.drawColor(frame % 2 == 0 ? Color.BLUE : Color.GREEN);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(frame % 100, 10, frame % 100 + 20, 30, paint);
                    target.unlockCanvasAndPost(canvas);
                    lastTimestamp = System.nanoTime();
                } catch (RuntimeException e) {
                    // the surface went away between frames
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static <T> T create(Class<T> type, Class<?>[] parameters, Object... arguments) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(parameters);
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
