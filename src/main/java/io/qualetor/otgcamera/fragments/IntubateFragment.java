/*
 * Shows live previews from up to two USB video cameras, saves PNG snapshots, records MP4 video and
 * tells other components about navigation and save results through broadcasts. A camera list
 * handed to onCameraListUpdated is filtered into mOnScreenUSBCameras, given pane indices, set to a
 * frame format, started streaming and bound to a USBCameraPreview. Snapshots come from each pane's
 * snapshot callback. Recording builds a VideoEncoder that is fed by pane 0's per-frame callback
 * and is stopped on the activity's camera operation queue. mEncoder is shared by the click
 * handlers, the frame callback and the stop path; it is cleared under the fragment's lock.
 * startCameras and stopCameras, driven by onStart/onStop and the visibility callbacks, decide
 * whether camera updates are acted on at all.
 */
package io.qualetor.otgcamera.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVGImageView;

import io.qualetor.otgcamera.OTGPlayActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.kycamera.Views.CircleImageView;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.camera.USBDeviceFilter;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.models.USBDeviceInfo;
import io.qualetor.otgcamera.setting.GlobalSettings;
import io.qualetor.otgcamera.utils.CommonUtils;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;
import io.qualetor.otgcamera.utils.FadeAnimator;
import io.qualetor.otgcamera.utils.MainThreadTimer;
import io.qualetor.otgcamera.utils.Media;
import io.qualetor.otgcamera.utils.RenderThread;
import io.qualetor.otgcamera.utils.TimeUtil;
import io.qualetor.otgcamera.video.VideoEncoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * Registered as the click listener of every toolbar button, so the single onClick dispatches on
 * the view id.
 */
public class IntubateFragment extends OTGPlayActivity.FragmentBase implements View.OnClickListener{

    // 外部功能相关广播事件
    private static final String INDUSTRY_NEWS_EVENT = "io.qualetor.pet.industryNewsEvent";
    private static final String REPORT_OUTPUT_EVENT = "io.qualetor.pet.reportOutputEvent";
    private static final String GALLERY_EVENT = "io.qualetor.pet.galleryEvent";
    private static final String SETTING_EVENT = "io.qualetor.pet.settingEvent";
    /**
     * Save-result actions: cameraSnapshot sends the photo pair and cameraStopRecording sends the
     * video success action, each as a plain broadcast with no extras.
     */
    private static final String PHOTO_SAVE_F = "io.qualetor.pet.photoSaveFailed";
    private static final String PHOTO_SAVE_C = "io.qualetor.pet.photoSaveSuccess";
    private static final String VIDEO_SAVE_F = "io.qualetor.pet.videoSaveFailed";
    private static final String VIDEO_SAVE_C = "io.qualetor.pet.videoSaveSuccess";



    private static final String TAG = "IntubateFragment";

    /**
     * Localized strings taken from DeviceInfoUtil in onCreateView; the raw map is read with the
     * keys "saveSuccess" and "saveFailed", and the values are turned into toast text with
     * toString().
     */
    private HashMap multiTextMap;
    /**
     * Created in onStart and set back to null in onStop.
     */
    private Media media;

    public boolean isLandScape;

    private boolean isMirror;
    public boolean isShowUI;

    /**
     * Mirrors the result of startRecording and is cleared at once by stopRecording, before the
     * queued stop actually runs.
     */
    private boolean isRecording;
    /**
     * Toggled by the freeze button; freezeImage copies it onto pane 0's isFreeze flag.
     */
    private boolean isFreeze;

    /**
     * Built from the device_filter XML in onCreateView. If loading throws, it stays null and
     * onCameraListUpdated then skips the disabled-sign update for every camera.
     */
    private USBDeviceFilter mDeviceFilter;
    private ViewGroup mContainer;
    private LayoutInflater mLayoutInflater;

    /**
     * True between startCameras and stopCameras; onCameraListUpdated returns at once while it is
     * false, so camera updates that arrive while the fragment is stopped or hidden are dropped.
     */
    private boolean mIsActive;
    private boolean mIsStarted; // set in onStart()
    /**
     * Cameras currently assigned to panes, in pane order once onCameraListUpdated has run its swap
     * step. That method trims the list to two entries, and snapshot, recording and the device
     * broadcast all read it.
     */
    private final ArrayList<UVCDevice> mOnScreenUSBCameras = new ArrayList<>();
    private String mUvcDevicesStr = ""; // For debugging only
    private RelativeLayout.LayoutParams mRecordBarLayout1, mRecordBarLayout2;
    private FadeAnimator mRecordBarFadeAnimator;

    /**
     * Flips mRecIndicatorShown every 500 ms while recording; the dot's visibility is applied
     * separately, by the timer thread's UI runnable.
     */
    private MainThreadTimer mFlashRecTimer = new MainThreadTimer();
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * The first flag makes start/stopRecIndicatorBlinking idempotent; the second is the current
     * on/off phase of the blinking dot.
     */
    private boolean mIsRecIndicatorBlinking, mRecIndicatorShown;
    private static final long flashRecIndicatorAtInterval = 500; // milliseconds

    /**
     * Taken from the activity's static accessor when the fragment object is constructed, not when
     * it is attached.
     */
    private OTGPlayActivity mMainActivity = OTGPlayActivity.getSharedMainActivity();

    // Video Panes
    private RelativeLayout[] mPreviewPaneLayouts = new RelativeLayout[2];
    /**
     * Both pane arrays are indexed by UVCDevice.paneIndex, so a camera's index must be 0 or 1.
     */
    private USBCameraPreview[] mPreviewPanes = new USBCameraPreview[2];
    private ImageView mRecIndicator;
    private LinearLayout mVideoPaneLayout, ll_rec_indicator;
    private TextView mConnectCamerasPromptTextView,tv_rec_time;
    /**
     * Per-pane signs shown by updateCameraDisabledVisible when a camera does not match
     * mDeviceFilter.
     */
    private TextView[] mCameraDisableds = new TextView[2];

    // Recording
    private VideoEncoder mEncoder;
    /**
     * Single daemon thread that ticks the recording time label; created in
     * startRecIndicatorBlinking and shut down and nulled in stopRecIndicatorBlinking.
     */
    private ScheduledThreadPoolExecutor timeScheduler;
    private String mPhotoFileName;
    /**
     * Full output path without extension; cameraStopRecording appends ".mp4" for the video and
     * ".metadata" for the sidecar file.
     */
    private String mVideoFileNameSansExt;
    private VideoMetadata mVideoMetadata;
    /**
     * Textures of every on-screen pane in list order, handed as one array to composeFrame on each
     * encoded frame.
     */
    private USBCameraTexture[] mCamerasToEncode;

    private ImageView mFreezeImageView;
    private Bitmap mFreezeBitmap;


    /**
     * enterFullScreen ORs these three flags into the decor view's system UI visibility;
     * exitFullScreen masks them out again.
     */
    private static final int fullScreenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    // Warnings
    private Object mOrientationWarning = null;

    private static final long recordBarAnimationInterval = 200; // milliseconds
    private static final long recordBarDisplayInterval = 3000; // milliseconds
    /**
     * Incremented by 500 on every 500 ms timer tick, so it holds elapsed milliseconds: after four
     * ticks it is 2000. Reset to 0 by stopRecIndicatorBlinking.
     */
    private int recordSeconds = 0;
    /**
     * Time of the previous tap on the root view; onCreateView's listener compares against it to
     * detect a double tap.
     */
    private long touchTime = 0;


    // 新的布局内容
    private SVGImageView mSettingBtn, mIndustryNewsBtn, mReportOutputBtn,
            mFreezeBtn, mRotateBtn, mTakePhotoBtn, mTakeVideoBtn;
    private CircleImageView mGalleryBtn;
    /**
     * Selects which set of icons and enabled states updateMediaBtnIcon applies; takeVideo flips it
     * between VIDEO_MODE and GALLERY_MODE on each start and stop.
     */
    private MediaMode mediaMode = MediaMode.GALLERY_MODE;
    /**
     * PHOTO_MODE only resets the video icon; VIDEO_MODE locks every other button; GALLERY_MODE
     * restores all icons and buttons.
     */
    private enum MediaMode {
        PHOTO_MODE, VIDEO_MODE, GALLERY_MODE
    }


    /**
     * Chooses and applies a frame format on the camera's first streaming interface. Saved
     * preferences for this vid/pid/serial, or new defaults, become the device's default
     * preferences and provide the wanted width, height and fps. If no format matches, the first
     * frame type listed for the format is used. Returns true only when device.errorCode is still 0
     * after selectFrameFormat; on false the caller reads errorCode to decide how to react.
     */
    private boolean selectCameraFormat(UVCDevice device) {
        USBCamera usbCamera = device.usbCamera;
        int[] interfaces = usbCamera.getStreamingInterfaces();
        int vid = device.vid, pid = device.pid;
        String serialNumber = device.serialNumber;
        USBCameraPreferences cameraPreferences = USBCameraPreferences.getPreferencesForCamera(vid, pid, serialNumber,false);
        if (cameraPreferences == null) {
            cameraPreferences = new USBCameraPreferences();
        }
        device.setDefaultPreferences(cameraPreferences);
        String[] formats = usbCamera.getFormatList(interfaces[0]);
        // The first format the interface reports is used; "MJPEG" is assumed only when the list is
        // empty.
        String format = formats.length > 0 ? formats[0] : "MJPEG";

        USBCamera.FrameFormat frameFormat = usbCamera.pickSuitableFrameFormat(interfaces[0],
                format,
                new int[] { cameraPreferences.mFrameWidth , 0 },
                new int[] { cameraPreferences.mFrameHeight , 0 },
                new int[] { cameraPreferences.mFps , 0 });
        // No match for the saved size and rate: fall back to whatever frame type the camera lists
        // first, or flag a not-found error when it lists none.
        if (frameFormat == null) {
            USBCamera.FrameFormat[] frameFormats = usbCamera.getFrameTypeList(interfaces[0], format);
            if (frameFormats != null && frameFormats.length > 0) {
                frameFormat = frameFormats[0];
            } else {
                device.errorCode = USBCamera.uvcErrorFrameFormatNotFound;
            }
        }
        // errorCode is not reset on entry, so a non-zero value left over from earlier also makes
        // this return false without selecting a format.
        if (device.errorCode == 0) {
            device.errorCode = usbCamera.selectFrameFormat(interfaces[0], frameFormat);
            if (device.errorCode != 0) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reconciles the on-screen camera list with the connected cameras and starts streaming where
     * needed. It does nothing while inactive or while any camera shows an error dialog, so that
     * camera stays in the state the user is looking at. After pane assignment, trimming to two and
     * an optional swap, each camera is bound to its pane, a flag-1 device broadcast is sent and
     * the pane layout is refreshed on the main thread.
     */
    @Override
    public void onCameraListUpdated(ArrayList<UVCDevice> connectedCameras) {
        if (!mIsActive) {
            return;
        }

        // Check for an error so the device can be left in its current state for user to see
        for (UVCDevice device : mOnScreenUSBCameras) {
            if (device.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }

        // Rebuild the debug list of connected devices
        mUvcDevicesStr = "";
        for (UVCDevice currentDevice : connectedCameras) {
            mUvcDevicesStr += (currentDevice.device.toString() + "\n");
            // The debug string may already hold some devices when this return is taken.
            if (currentDevice.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }

        // Make a list of cameras that should be on screen
        for (UVCDevice currentDevice : connectedCameras) {
            // indexOf relies on equals, so a camera already on screen is not added twice.
            if (currentDevice.state == UVCDevice.State.stateVideoInitialized && mOnScreenUSBCameras.indexOf(currentDevice) < 0) {
                mOnScreenUSBCameras.add(currentDevice);
            }
        }

        // Assign pane indices and shut down cameras that are no longer usable
        int i = 0;
        // Indexed while loop because cameras are removed in place: i only advances for kept
        // cameras. Example: [A started, B failed, C initialized] gives A pane 0, removes B, and C,
        // now at index 1, gets pane 1.
        while (i < mOnScreenUSBCameras.size()) {
            UVCDevice device = mOnScreenUSBCameras.get(i);

            switch (device.state) {
                case statePermissionGranted:
                // Kept in the list and counted in i, but their paneIndex is left as it was; a
                // started camera after one of them gets pane 1.
                case stateVideoStopped:
                    ++i;
                    break;
                case stateVideoInitialized:
                case stateVideoStarted: {
                    ++i;
                    device.paneIndex = i - 1;
                    break;
                }
                default: {
                    // Any camera that is not usable ends a recording in progress first (a no-op
                    // when not recording), then is unbound from its pane, shut down and removed.
                    cameraStopRecording();

                    if (device.previewPane != null) {
                        device.previewPane.setUSBCamera(null);
                        device.previewPane = null;
                    }
                    device.shutdown();

                    mOnScreenUSBCameras.remove(i);
                }
            }
        }

        // If more than 2 cameras, keep the first two
        while (mOnScreenUSBCameras.size() > 2) {
            // Removes index 2 repeatedly until two remain, so the first two in list order are
            // kept.
            mOnScreenUSBCameras.remove(2);
        }

        // Swap panes if needed
        if (mOnScreenUSBCameras.size() == 2) {
            // Panes default to Auto for cameras without saved preferences. A swap happens when
            // camera 0 asks for Second and camera 1 does not, or camera 1 asks for First and
            // camera 0 does not. Example: {Second, Auto} swaps; {Second, Second} and {Auto, Auto}
            // keep the order.
            USBCameraPreferences.Pane[] currentPanes = { USBCameraPreferences.Pane.Auto, USBCameraPreferences.Pane.Auto };
            for (int j = 0; j < 2; ++j) {
                UVCDevice device = mOnScreenUSBCameras.get(j);
                USBCameraPreferences savedPrefs = USBCameraPreferences.getPreferencesForCamera(device.vid, device.pid, device.serialNumber, false);
                if (savedPrefs != null) {
                    currentPanes[j] = savedPrefs.mPane;
                }
            }

            if ((currentPanes[0] == USBCameraPreferences.Pane.Second && currentPanes[1] != USBCameraPreferences.Pane.Second) ||
                    (currentPanes[1] == USBCameraPreferences.Pane.First && currentPanes[0] != USBCameraPreferences.Pane.First)) {
                UVCDevice device0 = mOnScreenUSBCameras.get(0);
                UVCDevice device1 = mOnScreenUSBCameras.get(1);
                // Removing index 0 and appending it moves device0 to index 1, so list order
                // matches the new pane indices.
                mOnScreenUSBCameras.remove(0);
                mOnScreenUSBCameras.add(device0);
                device0.paneIndex = 1;
                device1.paneIndex = 0;
            }
        }

        // Start streaming of cameras that need it
        Log.e("usb device size", mOnScreenUSBCameras.size() + "");
        // Each on-screen camera's hardware button takes a snapshot on the UI thread when pressed
        // (isPressing true); this skips the photo-mode icon switch and permission check done by
        // the photo button.
        for (final UVCDevice device : mOnScreenUSBCameras) {
            final USBCameraPreview preview = mPreviewPanes[device.paneIndex];

            device.usbCamera.setButtonPressCallback(new USBCamera.ButtonPressCallback() {
                @Override
                public void buttonPress(final boolean isPressing) {
                    mMainActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(isPressing){
                                        cameraSnapshot(null);
                                    }
                                }
                            });
                }
            });


            // A freshly initialized camera gets a format, starts streaming, is bound to its pane
            // and marked started, then falls through to the started case, where preview already
            // equals previewPane so nothing more happens.
            switch (device.state) {
                case stateVideoInitialized:
                    if (selectCameraFormat(device)) {
                        // Streaming starts only if format selection succeeded; otherwise the
                        // errorCode set by selectCameraFormat is what the check below sees.
                        device.errorCode = device.usbCamera.startStreaming(null, 1);
                    }

                    if (device.errorCode == 0) {
                        USBCameraPreferences savedPrefs = USBCameraPreferences.getPreferencesForCamera(device.vid, device.pid, device.serialNumber, false);
                        if (savedPrefs != null) {
                            device.usbCamera.readPreferences(savedPrefs);
                        }

                        // Unbind the pane the camera was previously shown in before binding it to
                        // its new pane.
                        if (device.previewPane != null) {
                            device.previewPane.setUSBCamera(null);
                        }
                        device.previewPane = preview;
                        preview.setUSBCamera(device.usbCamera);
                        device.state = UVCDevice.State.stateVideoStarted;

                        // Make sure that this camera disabled sign is hidden
                        boolean showDisabledSign;
                        // The disabled sign is shown when the device does not match the filter;
                        // the view update is posted to the main-looper handler because views must
                        // be changed on the main thread.
                        try {
                            if(mDeviceFilter != null){
                                boolean matchesFilter = mDeviceFilter.matchesHostDevice(device.device);
                                showDisabledSign = !matchesFilter;
                                mMainThreadHandler.post(()->{
                                    updateCameraDisabledVisible(showDisabledSign, device.paneIndex, device.device);
                                });
                            }
                        }catch (Exception e){
                            // An exception here clears mEncoder and returns, so later cameras, the
                            // broadcast and the layout refresh are skipped for this update.
                            mEncoder = null;
                            return;
                        }

                    } else {
                        // An I/O error resets the device instead of showing the error dialog.
                        // Either way the update stops here, and later cameras, the broadcast and
                        // the layout refresh are skipped.
                        if (device.errorCode == USBCamera.uvcErrorIo) {
                            device.resetDevice(); // Try resetting the camera
                        } else {
                            mMainActivity.cameraDisplayErrorDialogIfNeeded(device);
                        }

                        return;
                    }
                    // no break
                case stateVideoStarted:
                    // A started camera whose pane index changed, for example after a swap, is
                    // detached from the old pane only if that pane still shows this camera, then
                    // attached to the new one.
                    if (preview != device.previewPane) {
                        device.previewPane.setUSBCameraIfPreviousValuesMatches(null, device.usbCamera);
                        device.previewPane = preview;
                        preview.setUSBCamera(device.usbCamera);
                    }
            }
        }

        // Copied into a local so the posted lambda sees the count at this moment rather than a
        // later list size.
        final int numberOfOnScreenCameras = mOnScreenUSBCameras.size();

        // Flag 1 broadcast describing the first on-screen camera (or empty values) and the camera
        // count.
        sendBroadcast(1);

        final View view = getView();
        if (view != null) {
            mMainThreadHandler.post(() -> {
                updateVideoPaneLayout(view, numberOfOnScreenCameras);
            });
        }
    }

    /**
     * Saves one PNG per on-screen pane. A null cameraFileName means a user snapshot: the name is
     * built from the preset name or the CAMERA_ prefix plus a timestamp and the shared PhotoNumber
     * counter, and a toast and gallery thumbnail update follow. A non-null name writes
     * "<name>_thumb.png" without a toast. Nothing happens during recording or with no cameras.
     * Example: timestamp T and counter 7 give CAMERA_T_007.png and store 8.
     */
    private void cameraSnapshot(String cameraFileName) {
        final String thumbFilePrefix = "thumb";
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final long timer = System.currentTimeMillis();
        final String timeNum = formatter.format(new Date(timer));

        SharedPreferences sprefs = getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean presetFileNameSwitch = sprefs.getBoolean("flutter.preset_file_name_switch", false);                      //使用设置的文件名
        String usingFileName = sprefs.getString("flutter.usering_file_name", "");      //当前使用的文件名
        // An enabled preset switch with an empty stored name falls back to the CAMERA_ naming.
        if (presetFileNameSwitch && (usingFileName== null || usingFileName.isEmpty())) {
            presetFileNameSwitch = false;
        }

        final boolean finalPresetFileNameSwitch = presetFileNameSwitch;
        final String finalUsingFileName = usingFileName;

        // mEncoder is non-null only while recording, so snapshots are refused during a recording.
        if (mEncoder != null || mOnScreenUSBCameras.size() == 0) {
            return;
        }

        String outputPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            outputPath = mMainActivity.getExternalFilesDir(null).getAbsolutePath() + File.separator + "JTSEE/";
        } else {
            outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "JTSEE/";
        }
        final String outputDirectory = outputPath;
        final File videoDirFile = new File(outputDirectory);
        // mkdirs returns false when the folder already exists, so isDirectory accepts an existing
        // folder; the method returns silently if neither holds.
        if (!(videoDirFile.mkdirs() || videoDirFile.isDirectory())) {
            return;
        }

        final int numberOfOnScreenCameras = mOnScreenUSBCameras.size();
        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];
        for (int j = 0; j < numberOfOnScreenCameras; ++j) {
            USBCamera.FrameFormat frameFormat = mOnScreenUSBCameras.get(j).usbCamera.getCurrentFormat();

            mCamerasToEncode[j] = mOnScreenUSBCameras.get(j).previewPane.getCameraTexture();

            // The saved image is scaled to the size currently shown in the pane; the camera frame
            // size below is only logged.
            final int showFrameWidth = mPreviewPanes[j].getFrameShowingWidth();
            final int showFrameHeight = mPreviewPanes[j].getFrameShowingHeight();

            final int frameWidth = frameFormat.getWidth(), frameHeight = frameFormat.getHeight();
            mPreviewPanes[j].snapshot(new USBCameraPreview.SnapshotCallback() {
                @Override
                public void success(Bitmap bitmap) {
                    // The counter is read and incremented inside each pane's callback, so two
                    // panes produce consecutive numbers, for example _007 and _008, when their
                    // callbacks run one after another.
                    int photoNumber = GlobalSettings.getInt(getContext(), GlobalSettings.Name.PhotoNumber, 1);
                    if(cameraFileName != null){
                        mPhotoFileName = String.format(Locale.US, "%s%s%s_%s.png", outputDirectory, File.separator, cameraFileName, thumbFilePrefix);
                    } else {
                        if(finalPresetFileNameSwitch){
                            mPhotoFileName = String.format(Locale.US, "%s%s%s_%s_%03d.png", outputDirectory, File.separator, finalUsingFileName, timeNum, photoNumber);
                        }else {
                            mPhotoFileName = String.format(Locale.US, "%s%sCAMERA_%s_%03d.png", outputDirectory, File.separator, timeNum, photoNumber);
                        }
                    }
                    GlobalSettings.putInt(getContext(), GlobalSettings.Name.PhotoNumber, ++photoNumber);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Log.d("PREVIEW", String.format("width: %d, height:%d", frameWidth, frameHeight));
                    // Scaled copy that is compressed and then recycled; PNG is lossless, so
                    // Bitmap.compress ignores the quality value 95.
                    Bitmap tmpBmp = Bitmap.createScaledBitmap(bitmap, showFrameWidth, showFrameHeight, true);
                    tmpBmp.compress(Bitmap.CompressFormat.PNG, 95, baos);
                    byte[] bytes = baos.toByteArray();
                    // The success broadcast and toast come only after the bytes are written; an
                    // IOException is just printed, and then neither the success nor the failure
                    // broadcast is sent.
                    try {
                        File file = new File(mPhotoFileName);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(bytes);
                        }
                        CommonUtils.scanFile(mMainActivity, mPhotoFileName, "JTSEE");

                        // Sent for both named and unnamed snapshots; only the toast and thumbnail
                        // update depend on cameraFileName being null.
                        sendBroadcastWithName(PHOTO_SAVE_C);

                        if(cameraFileName == null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), multiTextMap.get("saveSuccess").toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        if(cameraFileName == null){
                            changeGalleryBtnImage();
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tmpBmp.recycle();
                }

                @Override
                public void error() {
                    // The failure broadcast is always sent; the toast is shown only for user
                    // snapshots.
                    sendBroadcastWithName(PHOTO_SAVE_F);

                    if(cameraFileName == null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), multiTextMap.get("saveFailed").toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

        }

    }


    /**
     * Starts an MP4 recording of all on-screen panes. It returns false with no cameras, while
     * already recording, when the output folder cannot be made or when the encoder cannot be
     * created. The video file name shares the PhotoNumber counter with snapshots, so a photo
     * numbered _007 is followed by a video _008. Encoding is driven by pane 0's frame callback,
     * which composes every pane's texture into each frame.
     */
    private boolean cameraStartRecording() {
        if (mOnScreenUSBCameras.size() == 0) {
            return false;
        }
        if (mEncoder != null || mOnScreenUSBCameras.size() == 0) {
            return false;
        }
        // 获取需要保存的文件名
        SharedPreferences sprefs = getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean presetFileNameSwitch = sprefs.getBoolean("flutter.preset_file_name_switch", false);                      //使用设置的文件名
        String usingFileName = sprefs.getString("flutter.usering_file_name", "");      //当前使用的文件名

        if (presetFileNameSwitch && (usingFileName== null || usingFileName.isEmpty())) {
            presetFileNameSwitch = false;
        }

        final boolean finalPresetFileNameSwitch = presetFileNameSwitch;
        final String finalUsingFileName = usingFileName;

        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final long timer = System.currentTimeMillis();
        final String timeNum = formatter.format(new Date(timer));

        String outputPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            outputPath = mMainActivity.getExternalFilesDir(null).getAbsolutePath() + File.separator + "JTSEE";
        } else {
            outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  + File.separator + "JTSEE";
        }
        final String outputDirectory = outputPath;
        final File videoDirFile = new File(outputDirectory);
        if (!(videoDirFile.mkdirs() || videoDirFile.isDirectory())) {
            return false;
        }

        mVideoMetadata = new VideoMetadata();
        mVideoMetadata.mDateTimeTaken = new java.util.Date();
        mVideoMetadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[mOnScreenUSBCameras.size()];
        // Fallback size, replaced inside the loop; the encoder ends up with the last camera's
        // size, e.g. panes at 1920x1080 and 640x480 give a 640x480 video.
        int frameWidth = 1280;
        int frameHeight = 720;

        // Records each camera's width, height and fps in the metadata, in pane order.
        for (int j = 0; j < mOnScreenUSBCameras.size(); ++j) {
            final USBCamera.FrameFormat frameFormat = mOnScreenUSBCameras.get(j).usbCamera.getCurrentFormat();
            frameWidth = frameFormat.getWidth();
            frameHeight = frameFormat.getHeight();
            mVideoMetadata.mCameraFrameFormats[j] = new VideoMetadata.CameraFrameFormat() {{
                mWidth = frameFormat.getWidth();
                mHeight = frameFormat.getHeight();
                mFps = frameFormat.getFps();
            }};
        }

        // 医院名放入metadata信息
        mVideoMetadata.mHospital = GlobalSettings.getString(getContext(), GlobalSettings.Name.Hospital, "");
        mVideoMetadata.mHospitalUnit = GlobalSettings.getString(getContext(), GlobalSettings.Name.HospitalUnit, "");


        // Same counter and same preset-name rule as cameraSnapshot, so file names from both share
        // one sequence.
        int photoNumber = GlobalSettings.getInt(getContext(), GlobalSettings.Name.PhotoNumber, 1);
        String fileName = "";
        if(finalPresetFileNameSwitch){
            fileName = String.format(Locale.US, "%s_%s_%03d",finalUsingFileName, timeNum, photoNumber);
        }else {
            fileName = String.format(Locale.US, "CAMERA_%s_%03d", timeNum, photoNumber);
        }
        // Stored without extension so the .mp4 and .metadata files get the same base name.
        mVideoFileNameSansExt = String.format(Locale.US, "%s%s%s", outputDirectory, File.separator, fileName);
        GlobalSettings.putInt(getContext(), GlobalSettings.Name.PhotoNumber, ++photoNumber);

        try {
            // Creation failure leaves mEncoder null, so the fragment still counts as not recording
            // and snapshots keep working.
            mEncoder = new VideoEncoder(frameWidth, frameHeight, 10000000, 30, new File(mVideoFileNameSansExt + ".mp4"));
        } catch (IOException ioe) {
            mEncoder = null;
            return false;
        }

        final int numberOfOnScreenCameras = mOnScreenUSBCameras.size();
        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];
        for (int j = 0; j < numberOfOnScreenCameras; ++j) {
            mCamerasToEncode[j] = mOnScreenUSBCameras.get(j).previewPane.getCameraTexture();
        }
        // Render objects are set up through RenderThread before recording starts and before any
        // frame is composed.
        RenderThread.render(mEncoder::initializeRenderObjects);

        mEncoder.startRecording();
        // Only pane 0's frame callback drives the encoder; its frameCount is passed to
        // composeFrame for every pane's texture.
        mPreviewPanes[0].setCameraFrameCallback(new USBCameraPreview.CameraFrameCallback() {
            @Override
            public void newFrame(long frameCount) {
                synchronized (IntubateFragment.this) {
                    // Checked because cameraStopRecording nulls mEncoder under the same lock. A
                    // frame delivered after that then does nothing.
                    if (mEncoder != null) {
                        mEncoder.composeFrame(mCamerasToEncode, frameCount);
                    }
                }
            }
        });
        // The blinking dot and timer must be started on the main thread, hence the post.
        mMainThreadHandler.post(() -> {
            startRecIndicatorBlinking();
        });
        return true;
    }

    /**
     * Ends the recording if one is running. The frame callback is removed first so no new frames
     * are composed. mEncoder is nulled under the fragment lock so a callback already running sees
     * null, and the stopped encoder is kept in a local. Metadata is written only when at least one
     * frame was encoded. Render objects are released through RenderThread, and the UI is updated
     * on the main thread.
     */
    private void cameraStopRecording() {
        if (mEncoder == null) {
            return;
        }

        mPreviewPanes[0].setCameraFrameCallback(null);
        mEncoder.stopRecording();
        VideoEncoder encoder = mEncoder;
        encoder.getFileName();
        synchronized (this) {
            mEncoder = null;
        }
        final long numberOfFrames = encoder.getNumberOfFrames();
        // An empty recording writes no metadata and, below, sends no success broadcast or toast.
        if (numberOfFrames > 0) {
            // Update metadata
            mVideoMetadata.mRunningTimeInNs = encoder.getRunningTimeInNs();
            mVideoMetadata.mNumberOfFrames = numberOfFrames;
            mVideoMetadata.saveToFile(mVideoFileNameSansExt + ".metadata");
        }
        RenderThread.render(encoder::releaseRenderObjects);

        // Stop blinking and report the saved video
        mMainThreadHandler.post(() -> {
            stopRecIndicatorBlinking();
            // Success is reported only while at least one preview pane is visible and frames were
            // recorded.
            if(mPreviewPanes[0].getVisibility() == View.VISIBLE || mPreviewPanes[1].getVisibility() == View.VISIBLE){
                if(numberOfFrames > 0){
                    sendBroadcastWithName(VIDEO_SAVE_C);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), multiTextMap.get("saveSuccess").toString(), Toast.LENGTH_SHORT).show();
                        }
                    });

                    CommonUtils.scanFile(mMainActivity, mVideoFileNameSansExt + ".mp4", "JTSEE");
                    Log.d(TAG, "视频保存成功");

                    changeGalleryBtnImage();
                }
            }


        });

    }


    /**
     * Implicit broadcast carrying only the action, used for navigation and save-result events.
     */
    private void sendBroadcastWithName(String action){
        Intent intent = new Intent(action);
        mMainActivity.sendBroadcast(intent);
    }

    /**
     * Shows pane 1's layout for one or more cameras and pane 2's only for two; zero cameras hides
     * both.
     */
    private void updateVideoPaneLayout(View rootView, int numberOfCameras) {
        mPreviewPaneLayouts[0].setVisibility(numberOfCameras >= 1 ? View.VISIBLE : View.GONE);
        mPreviewPaneLayouts[1].setVisibility(numberOfCameras >= 2 ? View.VISIBLE : View.GONE);
        // 修改布局
        boolean isLandscape = false;
        if (getActivity() != null) {
            int screen = getResources().getConfiguration().orientation;
            // True is computed here when the configuration reports portrait, and that value is
            // what updateRecordBarLayout receives.
            isLandscape = screen == Configuration.ORIENTATION_PORTRAIT ? true : false;
        }

        updateRecordBarLayout(isLandscape);
    }

    /**
     * show=true displays the pane's disabled sign and hides both its preview and the connect
     * prompt; show=false does the reverse.
     */
    private void updateCameraDisabledVisible(boolean show, int paneIndex, UsbDevice usbDevice){
            try {
                if(usbDevice.getManufacturerName() == null){
                    usbDevice.getProductName();
                }
            }catch (NoSuchMethodError e){
                e.printStackTrace();
            }
        mCameraDisableds[paneIndex].setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mPreviewPanes[paneIndex].setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mConnectCamerasPromptTextView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }


    /**
     * Shows the indicator row, starts the time scheduler and the 500 ms flash timer. The flash
     * timer flips mRecIndicatorShown, and the scheduler's 500 ms tick applies that phase to the
     * dot's visibility. Calling it again while blinking does nothing.
     */
    public void startRecIndicatorBlinking() {
        if (mIsRecIndicatorBlinking) {
            return;
        }
        mIsRecIndicatorBlinking = true;
        ll_rec_indicator.setVisibility(View.VISIBLE);
        mRecIndicator.setVisibility(View.VISIBLE);
        mRecIndicatorShown = true;
        updateTimeThreadExecutor();
        mFlashRecTimer.schedule(() -> mRecIndicatorShown ^= true, flashRecIndicatorAtInterval, flashRecIndicatorAtInterval);
    }

    /**
     * Cancels both timers, hides the indicator, clears the time label and resets the elapsed
     * count; a no-op when not blinking.
     */
    public void stopRecIndicatorBlinking() {
        if (!mIsRecIndicatorBlinking) {
            return;
        }
        mFlashRecTimer.cancel();
        if(timeScheduler != null){
            timeScheduler.shutdown();
            timeScheduler = null;
        }
        mIsRecIndicatorBlinking = false;
        ll_rec_indicator.setVisibility(View.GONE);
        mRecIndicator.setVisibility(View.INVISIBLE);
        tv_rec_time.setText("");
        recordSeconds = 0;
    }




    /**
     * Inflates the layout and binds the panes, indicator and buttons. A double tap on the root
     * view pops the fragment. The device filter is loaded here, and the initial layout is built as
     * if no cameras were connected. Camera streaming itself starts later, from onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only used to decide whether a gallery thumbnail exists; changeGalleryBtnImage scans the
        // folder again.
        Uri lastImageInFolder = getLastImageInFolder(getMediasPath());

        this.isLandScape = true;
        this.isMirror = false                                               ;
        this.isShowUI = true;

        this.isRecording = false                                    ;
        this.isFreeze = false;

        mLayoutInflater = inflater;
        mContainer = container;
        final View view = inflater.inflate(R.layout.fragment_intubate, container, false);

        // 获取多语言
        multiTextMap = DeviceInfoUtil.getInstance().multiTextMap;

        // Two taps less than 200 ms apart pop the fragment: taps at t and t+150 pop, taps at t and
        // t+250 do not.
        view.setOnClickListener(view1 -> {
            // 双击退出
            if((System.currentTimeMillis() - touchTime) < 200){
                popFragment();
            }
            touchTime = System.currentTimeMillis();
        });

        // Load the device filter
        try {
            // A failure leaves mDeviceFilter null; the exception is only printed.
            mDeviceFilter = new USBDeviceFilter(view.getContext().getResources().getXml(R.xml.device_filter));
        } catch (Exception filterLoad) {
            filterLoad.printStackTrace();
        }

        mVideoPaneLayout = view.findViewById(R.id.camera_layout);
        mConnectCamerasPromptTextView = view.findViewById(R.id.connect_cameras_prompt);
        mPreviewPaneLayouts[0] = view.findViewById(R.id.camera_pane1_layout);
        mPreviewPaneLayouts[1] = view.findViewById(R.id.camera_pane2_layout);
        mPreviewPanes[0] = view.findViewById(R.id.camera_pane1);
        // This callback only logs the size shown in pane 1.
        mPreviewPanes[0].setUpDateShowingFrameCallBack(new USBCameraPreview.UpDateShowingFrameCallBack() {
            @Override
            public void updateFrame(int frameShowingWidth, int frameShowingHeight, float fmScale) {
                Log.d("updateFrame", String.format("width:%d,height:%d,fmScale:%f", frameShowingWidth,frameShowingHeight,fmScale));
            }
        });
        mPreviewPanes[1] = view.findViewById(R.id.camera_pane2);
        mCameraDisableds[0] = view.findViewById(R.id.camera_pane1_disabled);
        mCameraDisableds[1] = view.findViewById(R.id.camera_pane2_disabled);
        mRecIndicator = view.findViewById(R.id.iv_record_dot);
        ll_rec_indicator = view.findViewById(R.id.ll_rec_indicator);
        tv_rec_time = view.findViewById(R.id.tv_record_time);
        mIsRecIndicatorBlinking = false;
        mRecIndicatorShown = false;

        // 初始化
        mSettingBtn = view.findViewById(R.id.setting_btn);
        mIndustryNewsBtn = view.findViewById(R.id.industry_news_btn);
        mReportOutputBtn = view.findViewById(R.id.report_output_btn);
        mFreezeBtn = view.findViewById(R.id.freeze_btn);
        mRotateBtn = view.findViewById(R.id.rotate_btn);
        mTakePhotoBtn = view.findViewById(R.id.take_photo_btn);
        mTakeVideoBtn = view.findViewById(R.id.take_video_btn);
        mGalleryBtn = view.findViewById(R.id.gallery_btn);

        if(lastImageInFolder != null){
            changeGalleryBtnImage();
        }

        mFreezeImageView = view.findViewById(R.id.freeze_iv);

        // 绑定按钮事件
        mSettingBtn.setOnClickListener(this);
        mIndustryNewsBtn.setOnClickListener(this);
        mReportOutputBtn.setOnClickListener(this);
        mFreezeBtn.setOnClickListener(this);
        mRotateBtn.setOnClickListener(this);
        mTakeVideoBtn.setOnClickListener(this);
        mTakePhotoBtn.setOnClickListener(this);
        mGalleryBtn.setOnClickListener(this);

        // 视频展示部分
        updateVideoPaneLayout(view, 0);

        int orientation = getResources().getConfiguration().orientation;
        // Landscape lays the two panes side by side, portrait stacks them.
        mVideoPaneLayout.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        return view;
    }

    /**
     * 按钮功能设计：1. 设置，2. 行业动态，3.报告导出，4.冻结，5.旋转，6.录像，7.相册
     */
    @Override
    public void onClick(View view) {
        // Settings, industry news, report output and gallery each send their action broadcast and
        // finish the activity with a fade transition. Freeze toggles pane 0's freeze and dims the
        // video and rotate buttons while frozen. Video and photo save directly above API level 32;
        // at or below it they run only if the activity reports canSaveFile after checkPermission.
        int id = view.getId();
        if(id == R.id.setting_btn){
            sendBroadcastWithName(SETTING_EVENT);
            mMainActivity.finish();
            mMainActivity.overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);

            Log.d(TAG, "onClick: 设置按钮点击");

        }else if(id == R.id.industry_news_btn){
            sendBroadcastWithName(INDUSTRY_NEWS_EVENT);
            mMainActivity.finish();
            mMainActivity.overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);

            Log.d(TAG, "onClick: 行业动态按钮点击");

        }else if(id == R.id.report_output_btn){
            sendBroadcastWithName(REPORT_OUTPUT_EVENT);
            mMainActivity.finish();
            mMainActivity.overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);

            Log.d(TAG, "onClick: 报告导出按钮点击");

        }else if(id == R.id.freeze_btn){
            // While frozen, recording and the rotate action are disabled so neither can run on a
            // frozen pane.
            isFreeze = !isFreeze;
            if(isFreeze){
                mTakeVideoBtn.setAlpha(0.6f);
                mTakeVideoBtn.setEnabled(false);
                mRotateBtn.setAlpha(0.6f);
                mRotateBtn.setEnabled(false);
            }else{
                mTakeVideoBtn.setAlpha(1.0f);
                mTakeVideoBtn.setEnabled(true);
                mRotateBtn.setAlpha(1.0f);
                mRotateBtn.setEnabled(true);
            }


            freezeImage();
            Log.d(TAG, "onClick: 冻结按钮点击");

        }else if(id == R.id.rotate_btn){
            Log.d(TAG, "onClick: 旋转按钮点击");
            // Calls toggleWhiteBalance on pane 0 only.
            mPreviewPanes[0].toggleWhiteBalance();

        }else if(id == R.id.take_video_btn){
            Log.d(TAG, "onClick: 录像按钮点击");

            // If canSaveFile is still false after the first check, checkPermission runs again and
            // nothing is recorded for this tap.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                takeVideo();
            } else {
                mMainActivity.checkPermission();
                if(mMainActivity.canSaveFile == true){
                    takeVideo();
                }else {
                    mMainActivity.checkPermission();
                }
            }

        }else if(id == R.id.take_photo_btn){
            Log.d(TAG, "onClick: 拍照按钮点击");

            // Switching to photo mode only resets the video icon; button enabled states are left
            // unchanged.
            if(mediaMode != MediaMode.PHOTO_MODE) {
                mediaMode = MediaMode.PHOTO_MODE;
                updateMediaBtnIcon();
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                cameraSnapshot(null);
            } else {
                mMainActivity.checkPermission();
                if(mMainActivity.canSaveFile == true){
                    cameraSnapshot(null);
                }else {
                    mMainActivity.checkPermission();
                }
            }

        }else if(id == R.id.gallery_btn){

            if(mediaMode != MediaMode.GALLERY_MODE) {
                mediaMode = MediaMode.GALLERY_MODE;
                updateMediaBtnIcon();
            }

            sendBroadcastWithName(GALLERY_EVENT);
            mMainActivity.finish();
            mMainActivity.overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);

            Log.d(TAG, "onClick: 相册按钮点击");

        }
    }

    /**
     * Toggles recording. When idle, mediaMode flips only if startRecording succeeded. When
     * recording, mediaMode flips first and then the stop is queued. Example: GALLERY_MODE, tap →
     * recording, VIDEO_MODE, other buttons locked; tap again → GALLERY_MODE, buttons unlocked,
     * stop queued.
     */
    private void takeVideo() {
        if(mEncoder == null){
            if(startRecording()){
                if(mediaMode != MediaMode.VIDEO_MODE) {
                    mediaMode = MediaMode.VIDEO_MODE;
                    updateMediaBtnIcon();
                }else {
                    mediaMode = MediaMode.GALLERY_MODE;
                    updateMediaBtnIcon();
                }
            }
        }else{
            if(mediaMode != MediaMode.VIDEO_MODE) {
                mediaMode = MediaMode.VIDEO_MODE;
                updateMediaBtnIcon();
            }else {
                mediaMode = MediaMode.GALLERY_MODE;
                updateMediaBtnIcon();
            }
            // The stop runs later on the camera operation queue, so mEncoder stays non-null until
            // that task runs.
            stopRecording();
        }
    }

    /**
     * Requests the orientation opposite to the current one: landscape asks for portrait, anything
     * else asks for landscape.
     */
    public void getScreenMessage(){
        int screen = this.getResources().getConfiguration().orientation;
        if (screen == Configuration.ORIENTATION_LANDSCAPE){
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Creates a new single-thread daemon executor that ticks every 500 ms, first after 500 ms.
     * Each tick adds 500 to recordSeconds on the worker thread, then updates the time label and
     * the dot on the UI thread. Exceptions while scheduling are swallowed.
     */
    private void updateTimeThreadExecutor() {
        try {
            timeScheduler = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder()
                            .namingPattern("play-stream-time-thread")
                            .daemon(true).build());
            timeScheduler.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Written on the scheduler thread and read in the UI runnable below;
                            // e.g. three ticks give 1500.
                            recordSeconds += 500;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //显示UI
                                    tv_rec_time.setText(TimeUtil.INSTANCE.transTime(recordSeconds));
                                    if (mRecIndicatorShown) {
                                        mRecIndicator.setVisibility(View.VISIBLE);
                                    } else {
                                        mRecIndicator.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    },
                    500,
                    500,
                    TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }


    // 广播，向外发送消息

    /**
     * flag: 1 启动设备
     * @param flag
     */
    private void sendBroadcast(int flag){
        // Explicit broadcast to one fixed receiver component, carrying a USBDeviceInfo with the
        // first on-screen camera's id, vendor id, name and product name, or zeros and empty
        // strings when none is shown, plus the camera count and the flag.
        Intent intent = new Intent();    //创建Intent对象
        intent.setAction("io.qualetor.otgcamera");
        USBDeviceInfo usbDeviceInfo =  new USBDeviceInfo();
        if(this.mOnScreenUSBCameras != null && this.mOnScreenUSBCameras.size()>0){
            usbDeviceInfo.setDeviceId(this.mOnScreenUSBCameras.get(0).device.getDeviceId());
            usbDeviceInfo.setDeviceVendorId(this.mOnScreenUSBCameras.get(0).device.getVendorId());
            usbDeviceInfo.setDeviceName(this.mOnScreenUSBCameras.get(0).deviceName);
            usbDeviceInfo.setDeviceProductName(this.mOnScreenUSBCameras.get(0).device.getProductName());
        } else {
            usbDeviceInfo.setDeviceId(0);
            usbDeviceInfo.setDeviceVendorId(0);
            usbDeviceInfo.setDeviceName("");
            usbDeviceInfo.setDeviceProductName("");
        }
        // getDevicePath always returns the constant "OTGCamera".
        usbDeviceInfo.setDevicePath(getDevicePath());
        usbDeviceInfo.setDeviceCount(mOnScreenUSBCameras.size());
        usbDeviceInfo.setFlag(flag);
        intent.putExtra("deviceInfo", usbDeviceInfo);

        intent.setComponent(new ComponentName("io.qualetor.app.smartcamera", "io.qualetor.app.smartcamera.MainActivity$MyReceiver"));
        //发送广播
        mMainActivity.sendBroadcast(intent);
    }

    private void enterFullScreen() {
        final View decorView = mMainActivity.getWindow().getDecorView();
        // The listener reapplies the flags whenever any of the three is cleared, keeping the
        // window in full screen until exitFullScreen removes it.
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & fullScreenFlags) != fullScreenFlags) {
                            // The system bars reappeared, so reapply the full screen flags
                            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
                        }
                    }
                });

        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
    }

    private void exitFullScreen() {
        final View decorView = getActivity().getWindow().getDecorView();
        // The listener is removed before the flags are cleared; otherwise it would see them
        // missing and put them back.
        decorView.setOnSystemUiVisibilityChangeListener(null);
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~fullScreenFlags);
    }


    /**
     * Stopping the indicator also shuts the time scheduler down; the GPU release of both panes is
     * queued on the activity's camera operation queue rather than run here.
     */
    @Override
    public void onDestroy() {
        stopRecIndicatorBlinking();
        mFlashRecTimer.cancel();
        mMainActivity.postOnCameraOperationQueue(() -> {
            if (mPreviewPanes[0] != null) mPreviewPanes[0].releaseGPUResources();
            if (mPreviewPanes[1] != null) mPreviewPanes[1].releaseGPUResources();
        });
        super.onDestroy();
    }


    /**
     * isRecording ends up equal to whether cameraStartRecording actually started an encoder.
     */
    private boolean startRecording() {
        isRecording = true;
        isRecording = cameraStartRecording();
        return isRecording;
    }

    /**
     * Runs cameraStopRecording on the camera operation queue, the same queue stopCameras and
     * onDestroy use.
     */
    private void stopRecording() {
        isRecording = false;
        mMainActivity.postOnCameraOperationQueue(this::cameraStopRecording);
    }


    /**
     * Marks the fragment active before asking the activity for a camera update, so the resulting
     * onCameraListUpdated is not discarded; repeated calls while active do nothing.
     */
    private void startCameras() {
        if (mIsActive) {
            return;
        }
        mIsActive = true;
        mMainActivity.sendCameraUpdateToFragment();

        enterFullScreen();
    }

    /**
     * Exits full screen and marks the fragment inactive so later camera updates are ignored. Then
     * it queues stopping any recording and the streams. Started cameras go back to initialized and
     * are unbound but stay in mOnScreenUSBCameras, so the next update after startCameras restarts
     * them through the initialized case.
     */
    private void stopCameras() {
        if (!mIsActive) {
            return;
        }
        exitFullScreen();
        mIsActive = false;
        mMainActivity.postOnCameraOperationQueue(() -> {
            cameraStopRecording();

            for (UVCDevice device : mOnScreenUSBCameras) {
                if (device.state == UVCDevice.State.stateVideoStarted) {
                    device.usbCamera.stopStreaming();
                    device.state = UVCDevice.State.stateVideoInitialized;
                    if (device.previewPane != null) {
                        device.previewPane.setUSBCamera(null);
                        device.previewPane = null;
                    }
                }
            }
        });
    }



    /**
     * Cancels any earlier warning, then warns to rotate to portrait when two panes are visible and
     * the flag is false, or to landscape when only pane 1 is visible and the flag is true. The
     * returned handle is kept so the warning can be cancelled later.
     */
    private void warnIfWrongOrientation(boolean isLandScape) {
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }

        if (mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE) {
            if (!isLandScape) {
                mOrientationWarning = mMainActivity.displayWarningMessage(getString(R.string.intubate_rotate_to_portrait), false);
            }
        } else if (mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE) {
            if (isLandScape) {
                mOrientationWarning = mMainActivity.displayWarningMessage(getString(R.string.intubate_rotate_to_landscape), false);
            }
        }
    }

    /**
     * Sets mIsStarted, which onFragmentBecameVisible requires before it starts cameras; onStop
     * does not reset it.
     */
    @Override
    public void onStart() {
        super.onStart();
        media = new Media(getContext());

        mIsStarted = true;
        startCameras();
    }

    @Override
    public void onStop() {
        stopCameras();
        media = null;
        super.onStop();
    }

    /**
     * Stopping cameras here also cancels any orientation warning still on screen.
     */
    @Override
    public void onFragmentBecameInvisible() {
        stopCameras();

        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
    }

    @Override
    public void onFragmentBecameVisible() {
        if (mIsStarted) {
            startCameras();
        }
    }

    /**
     * Here true selects a VERTICAL pane layout and false a HORIZONTAL one.
     */
    @Override
    public void onOrientationChanged(boolean isLandscape) {
        mVideoPaneLayout.setOrientation(isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        updateRecordBarLayout(isLandscape);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * True whenever at least one camera pane layout is visible, i.e. a camera is on screen.
     */
    @Override
    public boolean suppressBatteryWarning() {
        return (mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE ||
                mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE);
    }

    @Override
    public void onHiddenTipsView() {
        super.onHiddenTipsView();
    }

    private void updateRecordBarLayout(boolean isLandscape) {

    }

    private String getDevicePath(){
        return "OTGCamera";
    }

    // 通过访问系统属性，计算窗口密度
    private int px2dip(float pxValue) {
        // Rounds to the nearest integer by adding 0.5 before truncation: 100 px at density 3 gives
        // 33.33 + 0.5 → 33.
        final float scale = this.getActivity().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Same rounding in the other direction: 10 dp at density 2.75 gives 27.5 + 0.5 → 28.
     */
    private int dip2px(float dpValue) {
        final float scale = this.getActivity().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private String getMediasPath() {
        // The folder the snapshots and recordings are saved to: app-specific from Android Q on.
        File picturesPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? mMainActivity.getExternalFilesDir(null)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return picturesPath + File.separator + "JTSEE";
    }



    /**
     * Returns a file Uri for the newest .png or .mp4 in the folder, by last-modified time and
     * case-insensitive extension. Returns null when the folder is missing or holds no such file.
     */
    private Uri getLastImageInFolder(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists() || !file.isDirectory()) {
            return null;
        }

        File[] images = file.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".mp4");
            }
        });
        if (images == null || images.length == 0) {
            return null;
        }
        // Ascending by modification time, so the last element is the newest; the object sort is
        // stable, so equal times keep listing order.
        Arrays.sort(images, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        return Uri.fromFile(images[images.length - 1]);
    }

    /**
     * Only pane 0 receives the freeze flag; pane 2 keeps streaming normally.
     */
    private void freezeImage() {
        if(this.isFreeze){
            boolean hasCameraDevice = mPreviewPanes.length > 0;
            if(!hasCameraDevice){
                return;
            }
            mPreviewPanes[0].isFreeze = true;
        }else{
            boolean hasCameraDevice = mPreviewPanes.length > 0;
            if(!hasCameraDevice){
                return;
            }
            mPreviewPanes[0].isFreeze = false;
        }
    }

    /**
     * Puts a preview of the newest saved file on the gallery button: the decoded image for PNGs,
     * or the sync frame nearest time 0 for MP4s. The button is left unchanged when no file exists
     * or frame extraction fails.
     */
    private void changeGalleryBtnImage(){
        Uri uri = getLastImageInFolder(getMediasPath());
        if(uri == null){
            return;
        }
        // Any path containing ".mp4" is treated as video; the folder scan only admits .png and
        // .mp4 names.
        if(uri.getPath().contains(".mp4")){
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(mMainActivity, uri);
                // OPTION_CLOSEST_SYNC returns the key frame nearest the requested time, here the
                // start of the video.
                Bitmap bitmap = media.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                mGalleryBtn.setImageBitmap(bitmap);
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                try {
                    media.release();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        } else {
            mGalleryBtn.setImageURI(uri);
        }
    }

    /**
     * VIDEO_MODE highlights the video icon and disables every other button so nothing else can run
     * during a recording. GALLERY_MODE restores both icons and enables them all. PHOTO_MODE only
     * resets the video icon.
     */
    private void updateMediaBtnIcon(){
        if(mediaMode == MediaMode.PHOTO_MODE){
            mTakeVideoBtn.setImageAsset("ic_take_video.svg");
        } else if (mediaMode == MediaMode.VIDEO_MODE){
            mTakePhotoBtn.setImageAsset("ic_take_photo.svg");
            mTakeVideoBtn.setImageAsset("ic_take_video_select.svg");
            mTakePhotoBtn.setEnabled(false);
            mSettingBtn.setEnabled(false);
            mIndustryNewsBtn.setEnabled(false);
            mReportOutputBtn.setEnabled(false);
            mFreezeBtn.setEnabled(false);
            mGalleryBtn.setEnabled(false);
        } else {
            mTakePhotoBtn.setImageAsset("ic_take_photo.svg");
            mTakeVideoBtn.setImageAsset("ic_take_video.svg");

            mTakePhotoBtn.setEnabled(true);
            mSettingBtn.setEnabled(true);
            mIndustryNewsBtn.setEnabled(true);
            mReportOutputBtn.setEnabled(true);
            mFreezeBtn.setEnabled(true);
            mGalleryBtn.setEnabled(true);
        }
    }

}
