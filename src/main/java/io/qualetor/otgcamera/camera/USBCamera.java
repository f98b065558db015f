/*
 * Wraps a native UVC camera driver loaded from the usbcamera library and exposes format selection
 * and image controls to Java. A caller constructs it from a device file descriptor and an optional
 * raw descriptor, then calls initialize, which opens the camera before any control is probed.
 * Format selection lists data formats and frame types from native code and scores each frame type
 * against ranked width, height and fps wishes. Control values travel as little-endian byte arrays
 * through controlUnit. Each VideoControl validates its range when built and tracks its current
 * value, with a sentinel standing for auto mode.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import io.qualetor.otgcamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one camera connection. The control classes are inner, not static, so they can call this
 * camera's native methods.
 */
public class USBCamera {

    private long ndkHandle = 0;
    /**
     * File descriptor given to the constructor and handed to openCamera by initialize.
     */
    private int mFd = -1;
    /**
     * Optional raw descriptor bytes, null when the one-argument constructor is used, passed
     * unchanged to openCamera.
     */
    private byte[] mDescriptor;
    /**
     * Controls that passed validation, in the order initialize added them.
     */
    private ArrayList<VideoControl> mVideoControls = new ArrayList<>();

    static {
        // Runs once when the class loads; every native method below depends on this library being
        // loaded.
        System.loadLibrary("usbcamera");
    }

    /**
     * Numeric result codes. initialize returns openCamera's code unchanged and treats only 0 as
     * success.
     */
    public final static int uvcSuccess = 0;
    public final static int uvcErrorUninitialized = 1;
    public final static int uvcErrorReadingUsbDescriptor = 2;
    public final static int uvcErrorParsingUsbDescriptor = 3;
    public final static int uvcErrorNoVideoStreamingInterface = 4;
    public final static int uvcErrorUnsupportedVideoStreamingInterface = 5;
    public final static int uvcErrorNoControlInterface = 6;
    public final static int uvcErrorFrameFormatNotFound = 7;
    public final static int uvcErrorNoSuitableAlternateSettings = 8;
    public final static int uvcErrorIo = 9;
    public final static int uvcErrorBufferTooSmall = 10;
    public final static int uvcErrorCreatingThread = 11;
    public final static int uvcErrorNoDevice = 12;
    public final static int uvcErrorIncorrectBitmap = 13;
    public final static int uvcErrorCorruptedJpeg = 14;
    public final static int uvcErrorNoFrameReady = 15;
    public final static int uvcErrorInternal = 16;
    public final static int uvcErrorInvalidState = 17;
    public final static int uvcErrorNotEnoughBandwidth = 18;
    public final static int uvcErrorAlreadyDisconnected = 19;
    public final static int uvcErrorCameraShutdown = 20;
    public final static int uvcErrorIncorrentParameter = 21;

    // control support

    public final static int uvcErrorIncorrectControl = 22;
    public final static int uvcErrorControlNotReady = 23;
    public final static int uvcErrorControlWrongState = 24;
    public final static int uvcErrorControlWrongValue = 25;
    public final static int uvcErrorControlWrongUnit = 26;
    public final static int uvcErrorControlWrongRequest = 27;

    /**
     * Request codes passed as the offset argument of controlUnit. commandSetCur is the only one
     * setControlValue sends; the rest are reads used through getControlValue.
     */
    public final static int commandSetCur = 0;
    public final static int commandGetCur = 1;
    public final static int commandGetDef = 2;
    public final static int commandGetMin = 3;
    public final static int commandGetMax = 4;
    public final static int commandGetRes = 5;
    public final static int commandGetInfo = 6;

    /**
     * Value sizes in bytes, used as the size argument of getControlValue and setControlValue. The
     * negative valueSignedWord means two bytes read as a signed number; setControlValue uses its
     * absolute value.
     */
    public final static int valueByte = 0x01;
    public final static int valueWord = 0x02;
    public final static int valueSignedWord = -2;
    public final static int valueDword = 0x04;

    /**
     * Equals Long.MAX_VALUE and is kept in mCurrent to mean the control is in auto mode.
     * setCurrent turns this value into a setAutoMode(true) call instead of writing it to the
     * camera.
     */
    public final static long autoValue = 0x7FFFFFFFFFFFFFFFL;

    /**
     * Control selectors for the camera terminal. They overlap numerically with the processing unit
     * selectors below, so the unit id passed with a selector decides which control is meant.
     */
    public final static int controlScanningMode = 0x00;
    public final static int controlAutoExposureMode = 0x01;
    public final static int controlAutoExposurePriority = 0x02;
    public final static int controlExposureTimeAbsolute = 0x03;
    public final static int controlExposureTimeRelative = 0x04;
    public final static int controlFocusAbsolute = 0x05;
    public final static int controlFocusRelative = 0x06;
    public final static int controlIrisAbsolute = 0x07;
    public final static int controlIrisRelative = 0x08;
    public final static int controlZoomAbsolute = 0x09;
    public final static int controlZoomRelative = 0x0A;
    public final static int controlPanTiltAbsolute = 0x0B;
    public final static int controlPanTiltRelative = 0x0C;
    public final static int controlRollAbsolute = 0x0D;
    public final static int controlRollRelative = 0x0E;
    public final static int controlFocusAuto = 0x11;
    public final static int controlPrivacy = 0x12;

    /**
     * Control selectors for a processing unit, used with ids from getProcessingUnitIds.
     */
    public final static int controlBrightness = 0x00;
    public final static int controlContrast = 0x01;
    public final static int controlHue = 0x02;
    public final static int controlSaturation = 0x03;
    public final static int controlSharpness = 0x04;
    public final static int controlGamma = 0x05;
    public final static int controlWhiteBalanceTemperature = 0x06;
    public final static int controlWhiteBalanceComponent = 0x07;
    public final static int controlBacklightCompensation = 0x08;
    public final static int controlGain = 0x09;
    public final static int controlPowerLineFrequency = 0x0A;
    public final static int controlHueAuto = 0x0B;
    public final static int controlWhiteBalanceTemperatureAuto = 0x0C;
    public final static int controlWhiteBalanceComponentAuto = 0x0D;
    public final static int controlDigitalMultiplier = 0x0E;
    public final static int controlDigitalMultiplierLimit = 0x0F;
    public final static int controlAnalogVideoStandard = 0x10;
    public final static int controlAnalogVideoLockStatus = 0x11;

    // Class methods

    public USBCamera(int fd) {
        // Only stores the arguments; nothing touches the device until initialize is called.
        mFd = fd;
        mDescriptor = null;
    }

    public USBCamera(int fd, byte[] rawDescriptor) {
        mFd = fd;
        mDescriptor = rawDescriptor;
    }

    /**
     * Releases native resources when the object is collected, using the same non-format-change
     * path as close.
     */
    @Override
    protected void finalize() throws Throwable {
        closeCamera(false);
        super.finalize();
    }

    /**
     * Opens the camera through native code and returns a nonzero result code untouched, without
     * building any control. On success it builds each candidate control. Every constructor queries
     * the device, and addVideoControl drops those the camera lacks or reports inconsistently, so
     * the list keeps the order of the calls below.
     */
    public int initialize() {
        int p = openCamera(mFd, mDescriptor);
        if (p != 0)
            return p;

        // Populate video controls list

        addVideoControl(new VideoControl(R.string.uvc_brightness, USBCamera.controlBrightness, true, USBCamera.valueSignedWord, "brightness"));
        // Brightness above is read as a signed word; contrast and the later plain controls are
        // read as unsigned words.
        addVideoControl(new VideoControl(R.string.uvc_contrast, USBCamera.controlContrast, true, USBCamera.valueWord, "contrast"));

        // Custom white balance control
        addVideoControl(new WhiteBalanceControl());

        addVideoControl(new VideoControl(R.string.uvc_gamma, USBCamera.controlGamma, true, USBCamera.valueWord, "gamma"));
        addVideoControl(new VideoControl(R.string.uvc_saturation, USBCamera.controlSaturation, true, USBCamera.valueWord, "saturation"));
        addVideoControl(new HueControl());

        addVideoControl(new VideoControl(R.string.uvc_backlight_compensation, USBCamera.controlBacklightCompensation, true, USBCamera.valueWord, "backlightCompensation"));

        return 0;
    }

    /**
     * Closes through closeCamera(false), as finalize does.
     */
    public void close() {
        closeCamera(false);
    }

    /**
     * Uses the same native cleanup but with the formatChange flag set to true.
     */
    public void reset() {
        closeCamera(true);
    }

    // Supported data formats query and processing

    public FrameDataFormat[] getFrameDataFormatList(int stream) {
        // Returns one FrameDataFormat per data format that has at least one frame type. A format
        // whose frame list is null or empty is left out, and null is returned instead of an empty
        // array.
        String[] dataFormats = getFormatList(stream);

        if (dataFormats == null)
            return null;

        ArrayList<FrameDataFormat> result = new ArrayList<>();
        for (String dataFormat: dataFormats) {
            FrameFormat[] formats = getFrameTypeList(stream, dataFormat);
            if (formats == null || formats.length <= 0)
                continue;

            FrameDataFormat item = new FrameDataFormat();
            item.dataFormat = dataFormat;
            item.frameFormats = formats;
            result.add(item);
        }

        return result.size() > 0 ? result.toArray(new FrameDataFormat[result.size()]) : null;
    }

    /**
     * Scores one field of a frame type against a wish list ordered best first. The first entry
     * that matches, or that is 0 and so accepts any value, adds its index to the score. No match
     * returns Integer.MAX_VALUE, which later calls pass through unchanged, so a rejected format
     * stays rejected. An empty list also rejects. Example: wishes {1920, 1280, 0} give width 1920
     * +0, width 1280 +1 and width 640 +2.
     */
    private int UpdateFrameFormatScore(int currentScore, int[] exactValues, FrameFormat frameFormat, FrameFormatPredicate predicate) {
        if (currentScore == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;

        for (int i = 0; i < exactValues.length; i++) {
            if (exactValues[i] == 0 || predicate.matches(frameFormat, exactValues[i]))
                return currentScore + i;
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Returns the frame type of the given format with the lowest summed score over width, height
     * and fps. It returns null if the type list is null or every type was rejected, and the strict
     * comparison keeps the earliest of tied types. Example: widths {1280, 0}, heights {720, 0} and
     * fps {30, 0} give 1280x720 at 30 fps a score of 0, while 1920x1080 at 30 fps scores 1+1+0 =
     * 2, so the first wins.
     */
    public FrameFormat pickSuitableFrameFormat(int stream, String format, int[] exactWidth, int[] exactHeight, int[] exactFps) {
        FrameFormat[] frameFormats = getFrameTypeList(stream, format);
        if (frameFormats == null)
            return null;

        int lowestScore = Integer.MAX_VALUE;
        FrameFormat result = null;
        for (FrameFormat frameFormat : frameFormats) {
            int score = 0;

            score = UpdateFrameFormatScore(score, exactWidth, frameFormat, (f, i) -> f.getWidth() == i);
            score = UpdateFrameFormatScore(score, exactHeight, frameFormat, (f, i) -> f.getHeight() == i);
            score = UpdateFrameFormatScore(score, exactFps, frameFormat, (f, i) -> f.getFps() == i);

            if (score < lowestScore) {
                lowestScore = score;
                result = frameFormat;
            }
        }

        return result;
    }

    /**
     * Passes the frame type's format name, frame type index and interval to native selectFormat
     * and returns its result code.
     */
    public int selectFrameFormat(int stream, FrameFormat frameFormat) {
        return selectFormat(stream, frameFormat.getFormat(), frameFormat.getFrameType(), frameFormat.getInterval());
    }

    // External UVC control support

    public long getControlValue(int unit, int command, int control, int size) throws ControlException {
        // Reads a control with any read command. A negative size asks for a signed result of that
        // many bytes. Bytes are combined little-endian, but only as many as controlUnit reports
        // transferred. A negative transfer count becomes a ControlException carrying its negation.
        boolean signed = false;
        if (size < 0 ) {
            signed = true;
            size = -size;
        }

        byte[] data = new byte[size];
        int nBytesTransferred = controlUnit(unit, command, control, data);

        if (nBytesTransferred < 0) {
            throw new ControlException(-nBytesTransferred);
        }

        long res = 0;
        long shift = 0;
        for (int i = 0; i < nBytesTransferred; i++) {
            res |= ((long)(data[i] & 0xFF)) << shift;
            shift += 8;
        }

        // Performs two's complement conversion at the requested width. Example for size 2: bytes
        // 0xFE 0xFF give 65534, which is at least 32768, so 65536 is subtracted to yield -2.
        if (signed) {
            long maxPositiveValue = 1 << (8 * size);
            if (res >= (maxPositiveValue / 2)) {
                res = res - maxPositiveValue;
            }
        }

        return res;
    }

    /**
     * Writes the value as SET_CUR, split into abs(size) bytes, lowest first. The arithmetic shift
     * keeps negative values in two's complement, so -2 with size 2 gives 0xFE 0xFF, and higher
     * bytes that do not fit are dropped.
     */
    public void setControlValue(int unit, int control, long value, int size) throws ControlException {
        byte[] data = new byte[Math.abs(size)];

        long val = value;

        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(val & 0xFF);
            val >>= 8;
        }

        int nBytesTransferred = controlUnit(unit,commandSetCur, control, data);

        // Uses the same error mapping as getControlValue: the negated native count becomes the
        // exception's code.
        if (nBytesTransferred < 0) {
            throw new ControlException(-nBytesTransferred);
        }
    }

    /**
     * Keeps only controls whose constructor found and validated them on this camera.
     */
    private void addVideoControl(VideoControl vc) {
        if (vc.cameraHasThisControl())
            mVideoControls.add(vc);
    }

    /**
     * Returns the internal list itself, so changes made through it change what readPreferences
     * iterates.
     */
    public List<VideoControl> getVideoControls() {
        return mVideoControls;
    }

    /**
     * Each stored value goes through setCurrent, so it is written to the camera, and a stored
     * autoValue switches that control to auto mode.
     */
    public void readPreferences(USBCameraPreferences prefs) {
        for (VideoControl vc: mVideoControls)
            vc.readFromPreferences(prefs);
    }

    //native integration

    private native int openCamera(int fd, byte[] descriptor);       //returns one of result codes
    /**
     * Called with true by reset and with false by close and finalize.
     */
    private native void closeCamera(boolean formatChange);          //cleanup the NDK object and memory
    public static native String getExtendedLog();                    //returns extended log string

    /* Camera setup */
    public native DeviceInfo getDeviceInfo();                       //returns device information

    /* Streams related */
    public native int[] getStreamingInterfaces();
    public native void disconnectAudioInterfaces();
    public native String[] getFormatList(int stream);
    public native FrameFormat[] getFrameTypeList(int stream, String format);
    private native int selectFormat(int stream, String format, int frameIndex, int interval);
    public native int startStreaming(Runnable frameCallback, int timeout);
    public native void stopStreaming();
    public native int processPendingFrames();
    public native long getLastTimestamp();                          //retrieves last frame timestamp
    public native FrameFormat getCurrentFormat();                   //retrieves currently selected format
    public native void setButtonPressCallback(ButtonPressCallback callback);
    public native void setErrorCallback(ErrorCallback callback);

    /* Video (JPEG) streams processing*/
    public native int setRenderingSurface(Surface preview);
    public native int setMaxFramesInQueue(int queueSize);           //limit size of the queue

    /* Video controls */
    public native boolean isControlSupported(int unit, int control);  //check if control is supported in specific unit
    public native int[] getProcessingUnitIds();
    public native int getCameraTerminalId();
    /**
     * The offset argument takes a command constant. Callers read the result as the number of bytes
     * moved through data, or as a negated error code when negative.
     */
    public native int controlUnit(int unit, int offset, int control, byte[] data);

    // Interface for state callback handling

    public interface ErrorCallback {
        void error(int errorCode, boolean unrecoverable);
    }

    public interface ButtonPressCallback {
        void buttonPress(boolean longPress);
    }

    /**
     * Holds the vendor and product ids and strings of the opened device. The constructor is
     * private, so code outside USBCamera cannot create instances; getDeviceInfo supplies them.
     */
    public static class DeviceInfo {
        private int mVid;
        private int mPid;
        private String mManufacturer;
        private String mProduct;
        private String mSerialNumber;

        private DeviceInfo(int vid, int pid, String manufacturer, String product, String serialNumber) {
            mVid = vid;
            mPid = pid;
            mManufacturer = manufacturer;
            mProduct = product;
            mSerialNumber = serialNumber;
        }

        public int getVid() {
            return mVid;
        }

        public int getPid() {
            return mPid;
        }

        public String getManufacturer() {
            return mManufacturer;
        }

        public String getProduct() {
            return mProduct;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }
    }

    /**
     * Describes one frame type of a data format: its index for selectFormat, its size and its
     * frame interval.
     */
    public static class FrameFormat {
        public static final String uvcMJPEG = "MJPEG";
        public static final String uvcYUY2 = "YUY2";
        public static final String uvcI420 = "I420";
        public static final String uvcM420 = "M420";

        private String mFormat;
        private int mFrameTypeIndex;
        private int mWidth;
        private int mHeight;
        private int mInterval;

        private FrameFormat(String format, int frameTypeIndex, int width, int height, int interval) {
            mFormat = format;
            mFrameTypeIndex = frameTypeIndex;
            mWidth = width;
            mHeight = height;
            mInterval = interval;
        }

        public String getFormat() {
            return mFormat;
        }

        public int getFrameType() {
            return mFrameTypeIndex;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getInterval() {
            return mInterval;
        }

        /**
         * Treats the interval as units of 100 ns, so 10,000,000 units make one second, and rounds
         * to the nearest whole fps. An interval of 333333 gives (10000000 + 166666) / 333333 = 30.
         * A zero or negative interval gives 0.
         */
        public int getFps() {
            return mInterval > 0 ? (10000000 + (mInterval / 2)) / mInterval : 0;
        }
    }

    public static class FrameDataFormat {
        // Format field is actually data format identifier
        // It can be used to distinguish MJPEG from YUY2
        public String dataFormat;
        /**
         * Frame types of dataFormat as returned by getFrameTypeList; never null or empty when
         * built by getFrameDataFormatList.
         */
        public FrameFormat[] frameFormats;
    }

    /**
     * Extends Throwable directly, so callers must catch it or declare it. The code is the negation
     * of the failed controlUnit result.
     */
    public static class ControlException extends Throwable {
        private int mErrorCode;

        public ControlException(int error) {
            mErrorCode = error;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    /**
     * One adjustable image control bound to a unit on this camera. The constructor decides
     * support, the getters then expose the validated range, and mCurrent holds the last value
     * written or autoValue.
     */
    public class VideoControl {
        protected int mControl;
        protected int mUnitId;
        protected boolean mCameraHasThisControl = false;
        protected int mDescriptionTextResource;
        protected long mMinValue;
        protected long mMaxValue;
        protected long mDefault;
        /**
         * Starts at autoValue, so a control nobody has set reports auto mode.
         */
        protected long mCurrent = USBCamera.autoValue;
        protected int mValueSize;
        protected long mRes;
        protected String mNameInPreferences;

        /**
         * For a processing unit control, the unit is the first id from getProcessingUnitIds that
         * supports it. Otherwise it is the camera terminal, if that id is nonzero. Unit id 0 means
         * not found and leaves the control unsupported.
         */
        public VideoControl(int descriptionTextResource, int id, boolean isProcessingUnit, int valueSize, String nameInPreferences) {
            mUnitId = 0;
            if (isProcessingUnit) {
                for (int unit: getProcessingUnitIds()) {
                    if (USBCamera.this.isControlSupported(unit, id)) {
                        mUnitId = unit;
                        break;
                    }
                }
            } else {
                int unit = getCameraTerminalId();
                if (unit != 0 && USBCamera.this.isControlSupported(unit, id)) {
                    mUnitId = unit;
                }
            }

            if (mUnitId == 0)
                return;

            try {
                /* check for query capabilities */
                long capabilities = USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetInfo, id, USBCamera.valueByte);

                // The range is read only when bit 0x2 of the info byte is set.
                if ((capabilities & 0x2) == 0) {
                    // Disabled or not supported at all.
                    return;
                }

                mMinValue = USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetMin, id, valueSize);
                mMaxValue = USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetMax, id, valueSize);
                mRes = USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetRes, id, valueSize);
                mDefault = USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetDef, id, valueSize);

                // Example that passes: min -64, max 64, res 2 and default 0, since 128 and 64 are
                // both multiples of 2. A negative default is rejected even when min is negative,
                // and res 0 is rejected before it can be used as a divisor.
                if (mRes <= 0 || mDefault < 0 || mMaxValue < mMinValue || ((mMaxValue - mMinValue) % mRes) != 0 ||
                        mDefault < mMinValue || mDefault > mMaxValue || (mDefault - mMinValue) % mRes != 0) {
                    // Resolution is not consistent with min and max.
                    // Default value is not consistent with min and max.
                    return;
                }

                // These fields are assigned only after every check has passed, so an unsupported
                // control keeps mControl 0 and a null name.
                mDescriptionTextResource = descriptionTextResource;
                mControl = id;
                mValueSize = valueSize;
                mNameInPreferences = nameInPreferences;
                mCameraHasThisControl = true;
            } catch (ControlException ex) {
                // Any failed query leaves mCameraHasThisControl false, so addVideoControl discards
                // the control.
                Log.d("Camera", String.format("Exception during query: %d", ex.getErrorCode()));
            }
        }

        public boolean cameraHasThisControl() {
            return mCameraHasThisControl;
        }

        public long getMinValue() {
            return mMinValue;
        }

        public long getMaxValue() {
            return mMaxValue;
        }

        public long getRes() {
            return mRes;
        }

        public long getDefault() {
            return mDefault;
        }

        public String getTextDescription(Context context) {
            return context.getString(mDescriptionTextResource);
        }

        public long getCurrent() {
            return mCurrent;
        }

        /**
         * Returns false and keeps the old mCurrent when the write fails; autoValue itself is never
         * written as a raw value.
         */
        public boolean setCurrent(long value) {
            if (value == USBCamera.autoValue) {
                return setAutoMode(true);
            } else {
                try {
                    USBCamera.this.setControlValue(mUnitId, mControl, value, mValueSize);
                    mCurrent = value;
                } catch (ControlException ex) {
                    Log.d("Camera", String.format("Cannot set value, error=%d", ex.getErrorCode()));
                    return false;
                }
            }

            return true;
        }

        /**
         * The base version has no separate auto switch: it writes the default value and records
         * autoValue or the default. Subclasses replace this with a real auto control.
         */
        public boolean setAutoMode(boolean isAuto) {
            try {
                // This requires appropriate descendants
                USBCamera.this.setControlValue(mUnitId, mControl, mDefault, mValueSize);
                mCurrent = isAuto ? USBCamera.autoValue : mDefault;
            } catch (ControlException ex) {
                return false;
            }

            return true;
        }

        /**
         * Stores mCurrent as it is, so a control in auto mode saves autoValue, and restoring that
         * value turns auto mode back on.
         */
        public void saveToPreferences(USBCameraPreferences prefs) {
            prefs.setVideoControlParameter(mNameInPreferences, mCurrent);
        }

        public void readFromPreferences(USBCameraPreferences prefs) {
            setCurrent(prefs.getVideoControlParameter(mNameInPreferences));
        }
    }

    /**
     * Absolute exposure on the camera terminal, supported only if the auto exposure mode control
     * is also present and offers both a manual and an automatic mode.
     */
    private class AbsoluteExposureControl extends VideoControl {
        private long mExposureAutoOn;
        private long mExposureAutoOff;

        private static final long valueCap = 1000;

        public AbsoluteExposureControl() {
            super(R.string.uvc_exposure, USBCamera.controlExposureTimeAbsolute, false, USBCamera.valueDword, "exposure");

            // Use auto exposure mode support as an indication
            if (!mCameraHasThisControl || !USBCamera.this.isControlSupported(mUnitId, USBCamera.controlAutoExposureMode)) {
                // The flag set by the base constructor is cleared in both branches, so the control
                // stays unsupported unless every check below passes.
                mCameraHasThisControl = false;
                return;
            } else {
                mCameraHasThisControl = false;
            }

            try {
                // Reads the resolution of the auto exposure mode control as a bitmap of allowed
                // modes. At least one of bits 0x1 and 0x4 and one of bits 0x2 and 0x8 must be
                // present.
                long modes = USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetRes, USBCamera.controlAutoExposureMode, USBCamera.valueByte);
                if (modes < 0 || (modes & 0x5) == 0 || (modes & 0xA) == 0) {
                    return;
                }

                // Prefers 0x4 over 0x1 as the mode written when auto is off, and 0x2 over 0x8 when
                // it is on.
                mExposureAutoOff = (modes & 0x4) != 0 ? 0x4l : 0x1l;
                mExposureAutoOn = (modes & 0x2) != 0 ? 0x2l : 0x8l;
            } catch (ControlException e) {
                return;
            }

            // Caps the maximum to the highest step not above valueCap. Example: min 3, res 2 and
            // max 5000 give 3 + (997 / 2) * 2 = 999.
            if (mMaxValue > valueCap && mMinValue < valueCap) {
                mMaxValue = mMinValue + ((valueCap - mMinValue) / mRes) * mRes;
            }

            mCameraHasThisControl = true;
        }

        /**
         * Switches the auto exposure mode control rather than writing exposure. After switching to
         * manual it records the exposure the camera reports.
         */
        @Override
        public boolean setAutoMode(boolean isAuto) {
            try {
                USBCamera.this.setControlValue(mUnitId, USBCamera.controlAutoExposureMode, isAuto ? mExposureAutoOn : mExposureAutoOff, USBCamera.valueByte);
                mCurrent = isAuto ? USBCamera.autoValue : USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetCur, mControl, USBCamera.valueDword);
            } catch (ControlException ex) {
                return false;
            }

            return true;
        }
    }

    /**
     * Hue on a processing unit, read and written as a signed word, using a separate hue auto
     * control when the unit offers one.
     */
    private class HueControl extends VideoControl {
        boolean isAutoModeSupported;

        public HueControl() {
            super(R.string.uvc_hue, USBCamera.controlHue, true, USBCamera.valueSignedWord, "hue");
            // Checked against the unit the base constructor picked.
            isAutoModeSupported = USBCamera.this.isControlSupported(mUnitId, USBCamera.controlHueAuto);
        }

        /**
         * Without the auto control it falls back to the base behaviour of writing the default hue.
         */
        @Override
        public boolean setAutoMode(boolean isAuto) {
            try {
                if (isAutoModeSupported) {
                    USBCamera.this.setControlValue(mUnitId, USBCamera.controlHueAuto, isAuto ? 1 : 0, USBCamera.valueByte);
                    mCurrent = isAuto ? USBCamera.autoValue : USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetCur, mControl, USBCamera.valueSignedWord);
                    // The auto sentinel is no hue, so only a manual value is written back.
                    if (!isAuto) {
                        USBCamera.this.setControlValue(mUnitId, mControl, mCurrent, USBCamera.valueSignedWord);
                    }
                    return true;
                } else {
                    return super.setAutoMode(isAuto);
                }
            } catch (ControlException ex) {
                return false;
            }
        }
    }

    /**
     * White balance temperature, supported only when the same unit also offers the temperature
     * auto control.
     */
    private class WhiteBalanceControl extends VideoControl {
        public WhiteBalanceControl() {
            super(R.string.uvc_white_balance, USBCamera.controlWhiteBalanceTemperature, true, USBCamera.valueWord, "whiteBalance");
            if (!USBCamera.this.isControlSupported(mUnitId, USBCamera.controlWhiteBalanceTemperatureAuto)) {
                // Auto mode doesn't seem to be supported
                mCameraHasThisControl = false;
            }
        }

        /**
         * Toggles the auto control with 1 or 0. On manual it then reads the current temperature
         * and records it.
         */
        @Override
        public boolean setAutoMode(boolean isAuto) {
            try {
                USBCamera.this.setControlValue(mUnitId, USBCamera.controlWhiteBalanceTemperatureAuto, isAuto ? 1 : 0, USBCamera.valueByte);
                mCurrent = isAuto ? USBCamera.autoValue : USBCamera.this.getControlValue(mUnitId, USBCamera.commandGetCur, mControl, USBCamera.valueWord);
                // The auto sentinel is no temperature, so only a manual value is written back.
                if (!isAuto) {
                    USBCamera.this.setControlValue(mUnitId, mControl, mCurrent, USBCamera.valueWord);
                }
            } catch (ControlException ex) {
                return false;
            }

            return true;
        }
    }

    /**
     * Test used by UpdateFrameFormatScore to compare one frame type field with one wished value.
     */
    private interface FrameFormatPredicate {
        boolean matches(FrameFormat format, int value);
    }
}
