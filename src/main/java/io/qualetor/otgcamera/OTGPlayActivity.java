/*
 * Runs a full-screen screen that shows a stack of fragments and keeps a list of USB video cameras
 * plugged into the device. USB attach, detach and permission broadcasts, together with onStart and
 * onStop, hand work to one single-thread executor that owns the camera list and moves each
 * UVCDevice through its states: permission not asked, asked, granted, initialized, error dialog,
 * stopped or gone. Only one device at a time may wait on a permission prompt or an error dialog.
 * Fragments extend FragmentBase, reach the activity through a static shared instance, and get
 * camera-list, battery and visibility callbacks. Battery broadcasts drive a throttled low-battery
 * warning, and Wi-Fi connect broadcasts close this screen while the connect hint is visible.
 */
package io.qualetor.otgcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.fragments.MainMenuFragment;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;
import io.qualetor.otgcamera.utils.FadeAnimator;
import io.qualetor.otgcamera.utils.MainThreadTimer;
import io.qualetor.otgcamera.utils.OTGSettingUtils;
import io.qualetor.otgcamera.utils.RenderThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OTGPlayActivity extends FragmentActivity {

    /**
     * Minimum gap in milliseconds between two low-battery warnings. The battery receiver compares
     * it with a monotonic millisecond clock, so 10 * 1000 means at most one warning every 10
     * seconds.
     */
    public static final long BATTERY_WARNING_MIN_TIME_DELTA = 10 * 1000;
    /**
     * Percent thresholds that are compared against level / scale * 100. A reading below 25 while
     * the device is not charging raises the warning.
     */
    public static final float BATTERY_LOW_THRESHOLD = 25;
    public static final float BATTERY_FULL_THRESHOLD = 90;

    /**
     * Broadcast by the Wi-Fi receiver after it finishes this screen. UDP_DEVICE_CONNECT maps to
     * this action, and TD500_DEVICE_CONNECT maps to CHANGE_TO_TD500_DEVICE.
     */
    private static final String CHANGE_TO_UDP_DEVICE = "io.qualetor.pet.changeToUdpDeviceEvent";

    private static final String CHANGE_TO_TD500_DEVICE = "io.qualetor.pet.changeToTD500DeviceEvent";

    /**
     * One of the two actions that registerWifiReceiver adds to its filter.
     */
    private static final String UDP_DEVICE_CONNECT = "io.qualetor.pet.udpDeviceConnectEvent";

    private static final String TD500_DEVICE_CONNECT = "io.qualetor.pet.td500DeviceConnectEvent";

    private static final String WIFI_DEVICE_CONNECT = "io.qualetor.pet.wifiDeviceConnectEvent";

    /**
     * Request code for the app-details settings screen. When that screen returns, onActivityResult
     * runs checkPermission again.
     */
    private static final int NOT_NOTICE = 2;

    /**
     * Matches the platform's granted value of 0 and is compared directly against grant results.
     */
    private static final int PERMISSION_GRANTED = 0;

    static final String TAG = OTGPlayActivity.class.getName();

    /**
     * App-private action carried by the USB permission PendingIntent. Its receiver is registered
     * only between onStart and onStop, so a reply that arrives while stopped is not received.
     */
    private static final String ACTION_USB_PERMISSION = "io.qualetor.otgcamera.USB_PERMISSION";

    /**
     * How long, in milliseconds, an in-view warning stays up; it is passed to FadeAnimator.show.
     */
    private static final long warningDisplayInterval = 3000;

    /**
     * Fade duration in milliseconds, passed to the FadeAnimator constructor in onCreate.
     */
    private static final long warningAnimationInterval = 200;



    /**
     * Shared instance reached by FragmentBase helpers. onCreate, onStart and onResume set it only
     * when it is null, and onDestroy clears it.
     */
    private static OTGPlayActivity mSharedMainActivity;

    private AlertDialog alertDialog;

    /**
     * Returns null when no activity has registered, or after onDestroy.
     */
    public static OTGPlayActivity getSharedMainActivityOrNull() { return mSharedMainActivity; }

    /**
     * Throws IllegalStateException instead of returning null, so every static FragmentBase helper
     * fails fast once the activity is gone.
     */
    public static OTGPlayActivity getSharedMainActivity() {
        OTGPlayActivity a = getSharedMainActivityOrNull();
        if (a == null) {
            throw new IllegalStateException("Activity doesn't exist");
        }
        return a;
    }

    /**
     * Base class for every fragment pushed onto the activity's stack. It routes permission results
     * to stored callbacks and declares no-op hooks that the activity calls on visibility,
     * orientation, camera-list and battery changes.
     */
    public static class FragmentBase extends Fragment {

        /**
         * The two request codes let onRequestPermissionsResult tell a storage request from a
         * camera request.
         */
        private static final int STORAGE_PERMISSION_GRANTED_RC = 4097;

        /**
         * Set by askForWritePermission. At most one of the pair runs per result, and both are
         * cleared afterwards.
         */
        private Runnable mRunOnStoragePermissionGranted;

        private Runnable mRunOnStoragePermissionDenied;

        /**
         * Cache of the write permission. It is refreshed in onStart from the real permission state
         * and again after each storage request result.
         */
        private boolean mIsWriteExternalStoragePermissionGranted;

        private static final int CAMERA_PERMISSION_GRANTED_RC = 4098;

        private Runnable mRunOnCameraPermissionGranted;

        private Runnable mRunOnCameraPermissionDenied;

        private boolean mIsCameraPermissionGranted;

        /**
         * Only the first grant result decides the outcome. An empty array, as delivered when a
         * request is interrupted, counts as denied and runs the denied callback.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (requestCode == STORAGE_PERMISSION_GRANTED_RC) {
                mIsWriteExternalStoragePermissionGranted = grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED;
                Runnable r = mIsWriteExternalStoragePermissionGranted ? mRunOnStoragePermissionGranted : mRunOnStoragePermissionDenied;
                if (r != null) {
                    r.run();
                }
                // Clearing the callbacks means a later result without a fresh
                // askForWritePermission call runs nothing.
                mRunOnStoragePermissionDenied = null;
                mRunOnStoragePermissionGranted = null;
            }

            if (requestCode == CAMERA_PERMISSION_GRANTED_RC) {
                // As with storage, only grantResults[0] is checked, and an empty array counts as
                // not granted.
                mIsCameraPermissionGranted = grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED;
                Runnable runnable = mIsCameraPermissionGranted ? mRunOnCameraPermissionGranted : mRunOnCameraPermissionDenied;
                if (runnable != null) {
                    runnable.run();
                }
            }

        }

        /*

        Permissions
         */

        protected boolean isWritePermissionGranted() {
            // Returns the cached flag, not a live check, so its value is only as current as the
            // last onStart or storage result.
            return mIsWriteExternalStoragePermissionGranted;
        }

        /**
         * The callbacks are stored before the request so the result handler can pick one of them.
         * A second call before the result arrives replaces the first pair. From Oreo on, both
         * write and read storage are requested; below Oreo, only read is requested.
         */
        protected void askForWritePermission(Runnable runOnGranted, Runnable runOnDenied) {
            mRunOnStoragePermissionGranted = runOnGranted;
            mRunOnStoragePermissionDenied = runOnDenied;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
            }
        }

        /**
         * The result returns through onRequestPermissionsResult under
         * CAMERA_PERMISSION_GRANTED_RC.
         */
        protected void askForCameraPermission() {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_GRANTED_RC);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Only WRITE_EXTERNAL_STORAGE is checked here, even though askForWritePermission may
            // also request the read permission.
            mIsWriteExternalStoragePermissionGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
        }

        /*
        Helper methods
         */

        protected static void runOnUiThread(Runnable runnable) {
            // Goes through getSharedMainActivity, so it throws IllegalStateException if the
            // activity has been destroyed.
            getSharedMainActivity().runOnUiThread(runnable);
        }

        protected static void postOnCameraOperationQueue(Runnable runnable) {
            getSharedMainActivity().postOnCameraOperationQueue(runnable);
        }

        /**
         * Only the fragment currently on top may push. Calls from fragments lower in the stack are
         * silently ignored.
         */
        protected void pushFragment(FragmentBase nextFragment) {
            OTGPlayActivity a = getSharedMainActivity();
            if (a.mCurrentUIFragment == this) {
                a.pushFragment(nextFragment);
            }
        }

        /**
         * Same top-of-stack guard as pushFragment. The activity also refuses to pop the root
         * fragment.
         */
        protected void popFragment() {
            OTGPlayActivity a = getSharedMainActivity();
            if (a.mCurrentUIFragment == this) {
                a.popFragment();
            }
        }

        /*
        Fragment life cycles.
         */

        @Override
        public void onSaveInstanceState(Bundle outState) {}

        /**
         * Creation counts as becoming visible. The activity calls onFragmentBecameVisible again in
         * onStart and after a pop, so overrides may run more than once.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            onFragmentBecameVisible();
        }

        /**
         * The activity calls these hooks on the top fragment when it is pushed over, popped back
         * to, started or stopped, but only while the activity is active, except after a pop.
         */
        public void onFragmentBecameVisible() {}

        public void onFragmentBecameInvisible() {}

        public void onOrientationChanged(boolean isOrientationPortrait) {}

        /**
         * Receives the activity's live camera list, not a copy, and is called from the camera
         * operation queue, not the UI thread.
         */
        public void onCameraListUpdated(ArrayList<UVCDevice> cameras) {}

        public void onHiddenTipsView() {}

        public void onBatteryStatusUpdate(boolean isCharging, float batteryLevel) {}

        /**
         * When the top fragment returns true, no new battery warning is shown and any warning
         * already on screen is cancelled.
         */
        public boolean suppressBatteryWarning() { return false; }

        /**
         * Override to handle back. Returns true if back has been handled.
         * @return true if back has been handled.
         */
        public boolean onBackPressed() { return false; }
    }

    /**
     * Token returned by displayWarningMessage, either a String or a Toast, kept so the warning can
     * be cancelled later.
     */
    private Object mBatteryWarningMessage = null;

    private Object mDeviceConnectMessage = null;

    /**
     * Millisecond timestamp of the last battery warning; 0 means no warning has been shown yet.
     */
    private long mBatteryWarningLastTime = 0;

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the charging status and the full status count as charging, so neither triggers
            // the warning.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Are we charging / charged?
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // Battery level in percent
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Converts the raw reading to a percentage. For example, level 20 with scale 100 gives
            // 20.0, which is below the threshold of 25.
            float vLevel = (float)level / (float)scale * 100.0F;

            Log.d(TAG, String.format("Battery receiver: status=%d, level=%.0f", status, vLevel));

            final boolean fCharging = isCharging;
            final float fLevel = vLevel;
            // Hops to the UI thread because both the fragment callbacks and the warning view are
            // touched here.
            FragmentBase.runOnUiThread(() -> {
                for (FragmentBase fragment : mFragments) {
                    fragment.onBatteryStatusUpdate(fCharging, fLevel);
                }

                if (!isCharging && (vLevel < BATTERY_LOW_THRESHOLD) &&
                        ((mCurrentUIFragment == null) || !mCurrentUIFragment.suppressBatteryWarning())) {

                    // nanoTime gives monotonic milliseconds after dividing by 10^6. With a last
                    // warning at 5000 and now at 14000, the delta of 9000 is not above 10000, so
                    // no new warning is shown.
                    long t = System.nanoTime() / 1000000L;
                    if ((mBatteryWarningLastTime == 0) || (t - mBatteryWarningLastTime > BATTERY_WARNING_MIN_TIME_DELTA)) {
                        mBatteryWarningMessage = displayWarningMessage(getString(R.string.battery_warning_test), true);
                        mBatteryWarningLastTime = t;
                    }
                } else {
                    // Reached when charging, at or above the threshold, or when the top fragment
                    // suppresses warnings; any visible battery warning is then withdrawn.
                    if (mBatteryWarningMessage != null) {
                        // cancel it
                        cancelWarningMessage(mBatteryWarningMessage);
                        mBatteryWarningMessage = null;
                    }
                }
            });
        }
    };

    /**
     * Mirrors the fragment manager's stack: the top entry is always mCurrentUIFragment once a
     * fragment has been pushed.
     */
    private Stack<FragmentBase> mFragments = new Stack<>();
    private FragmentBase mCurrentUIFragment;

    /**
     * Read and changed on mCameraOperationQueue. Because that executor has a single thread, camera
     * jobs run one at a time, in the order they were submitted.
     */
    private final ArrayList<UVCDevice> mUSBCameras = new ArrayList<>();
    private final ExecutorService mCameraOperationQueue = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings helpers and the localized text map must be set up before any view or dialog
        // reads from them.
        OTGSettingUtils.mContext = this;
        multiTextMap = DeviceInfoUtil.getInstance().multiTextMap;
        if (mSharedMainActivity == null) {
            mSharedMainActivity = this;
        }

        // load settings
        USBCameraPreferences.readFromPreferences(this);

        // The window feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Passing null drops any saved state, so fragments are never restored by the framework; a
        // fresh IntubateFragment is pushed instead.
        super.onCreate(null);

        setContentView(R.layout.activity_otg_play);

        mConnectWarmLL = findViewById(R.id.connect_warming_ll);
        mConnectWarmTV = findViewById(R.id.connect_warming_tv);
        mConnectWarmTV.setText(DeviceInfoUtil.getInstance().multiTextMap.get("connect_warm_tips").toString());
        mWarningMessageView = findViewById(R.id.main_activity_warning_text);
        mWarningFadeAnimator = new FadeAnimator(mWarningMessageView, warningAnimationInterval);

        // new OTG initializing
        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        // The attach, detach, battery and Wi-Fi receivers live from onCreate to onDestroy. The USB
        // permission receiver is registered only while the activity is started.
        registerReceiver(mUsbDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        registerReceiver(mUsbAttachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registration.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerWifiReceiver();

        // set up main view
        pushFragment(new IntubateFragment());

        // When the app was launched by a USB attach, this may open IntubateFragment, but only if
        // the top fragment is a MainMenuFragment.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction())) {
            handleNewCameraEvent();
        }

    }

    /**
     * Listens for the two Wi-Fi connect actions. On Android 13 and later the receiver is
     * registered as exported so that these actions can arrive from outside the app.
     */
    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UDP_DEVICE_CONNECT);
        intentFilter.addAction(TD500_DEVICE_CONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mWifiDeviceConnectReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mWifiDeviceConnectReceiver, intentFilter);
        }
    }

    private void unregisterWifiReceiver() {
        unregisterReceiver(mWifiDeviceConnectReceiver);
    }

    @Override
    protected void onDestroy() {
        // The render thread is stopped before the receivers are removed and the shared instance is
        // cleared.
        RenderThread.stopRenderThread();

        unregisterReceiver(mUsbDetachReceiver);
        unregisterReceiver(mUsbAttachedReceiver);
        unregisterReceiver(mBatteryReceiver);
        unregisterWifiReceiver();
        super.onDestroy();
        // Cleared after super.onDestroy, so getSharedMainActivity throws from this point on.
        mSharedMainActivity = null;
    }

    /**
     * Marks the activity active, then queues a job that reopens cameras shut down in onStop, scans
     * for newly attached devices, and reports the list to the top fragment.
     */
    @Override
    protected void onStart() {
        if (mSharedMainActivity == null) {
            mSharedMainActivity = this;
        }
        super.onResume();
        mIsActive = true;
        // initialize devices
        mCameraOperationQueue.execute(() -> {
            for (UVCDevice device : mUSBCameras) {
                // Only devices that onStop moved to stateVideoStopped are reopened. Devices in
                // other states are left for the setup loop started by cameraAddAllDevices.
                if (device.state == UVCDevice.State.stateVideoStopped) {
                    cameraInitializeDevice(device);
                }
            }
            cameraAddAllDevices();
            cameraNotifyCurrentFrame();
        });

        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered as not exported on Android 13 and later. The permission PendingIntent
            // names this package explicitly, so the system's reply still reaches this receiver.
            registerReceiver(mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        }
        if (mCurrentUIFragment != null)
            mCurrentUIFragment.onFragmentBecameVisible();
    }

    @Override
    protected void onStop() {
        // Cleared first so that camera jobs already queued stop starting permission requests or
        // rescans.
        mIsActive = false;
        unregisterReceiver(mUsbPermissionReceiver);
        if (mCurrentUIFragment != null)
            mCurrentUIFragment.onFragmentBecameInvisible();
        super.onStop();

        // Shutdown runs on the camera queue, after any camera job already pending, so it cannot
        // overlap with an initialization.
        mCameraOperationQueue.execute(() -> {
            for (UVCDevice device : mUSBCameras) {
                if (device.state == UVCDevice.State.stateVideoInitialized ||
                        device.state == UVCDevice.State.stateVideoStarted) {
                    // The stopped state is what onStart looks for to reinitialize the device.
                    device.state = UVCDevice.State.stateVideoStopped;
                    device.shutdown();
                }
            }
        });
    }

    private String getHockeyAppID() {
        String appId = null;
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                appId = metaData.getString("net.hockeyapp.android.appIdentifier");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appId;
    }

    /*
    Broadcast receivers
     */

    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        // Both the intent's grant flag and UsbManager.hasPermission must be true for the device to
        // count as granted.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_USB_PERMISSION.equals(action)) {
                return;
            }

            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null)
                return;

            String deviceName = device.getDeviceName();
            final boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    && mUsbManager.hasPermission(device);

            if (permissionGranted)
                FragmentBase.runOnUiThread(() -> {
                    for (FragmentBase fragment : mFragments) {
                        fragment.onHiddenTipsView();
                    }
                });
            Log.d(TAG, "onReceive: " + permissionGranted);
            // Finds the device by name and records the permission outcome. The setup loop resumes
            // only while active; otherwise the next onStart picks up the granted state through
            // cameraAddAllDevices.
            mCameraOperationQueue.execute(() -> {
                for (UVCDevice cam : mUSBCameras) {
                    if (deviceName.equals(cam.deviceName)) {
                        cam.state = (permissionGranted ? UVCDevice.State.statePermissionGranted : UVCDevice.State.statePermissionDenied);
                        if (mIsActive) {
                            cameraUpdateDevices();
                        }
                        break;
                    }
                }
            });
        }
    };



    private UsbManager mUsbManager;

    /**
     * Connect hint shown when no USB device is connected. The Wi-Fi receiver also uses its
     * visibility to decide whether to act.
     */
    private LinearLayout mConnectWarmLL;
    private TextView mConnectWarmTV;
    /**
     * True between onStart and onStop. It is also read on the camera queue thread.
     */
    private boolean mIsActive;

    private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("USBCamera", "Received MSG Detach");
            // show the connect hint

            mConnectWarmLL.setVisibility(View.VISIBLE);


            if (action != null) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && mIsActive) {
                    final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice == null)
                        return;
                    String deviceName = usbDevice.getDeviceName();
                    Log.d("USBCamera", "Detached");

                    // Removes the first entry whose name matches. A detach for a device that is
                    // not in the list changes nothing.
                    mCameraOperationQueue.execute(() -> {
                        UVCDevice d = null;
                        for (int i = 0; i < mUSBCameras.size(); i++) {
                            if (deviceName.equals(mUSBCameras.get(i).deviceName)) {
                                d = mUSBCameras.get(i);
                                mUSBCameras.remove(i);
                                break;
                            }
                        }

                        if (d == null) {
                            return;
                        }

                        // The entry has already been removed from the list. The error dialog's OK
                        // handler will still shut it down and refresh the fragment.
                        if (d.state == UVCDevice.State.stateErrorDialogDisplayed) {
                            // we'll handle it in error dialog callback
                            return;
                        }

                        d.shutdown();
                        d.state = UVCDevice.State.stateDeviceGone;

                        // Tells the top fragment about the shorter list.
                        cameraNotifyCurrentFrame();
                    });
                }
            }
        }
    };

    private final BroadcastReceiver mUsbAttachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: mUsbAttached");
            // Hides the hint for any USB attach, even before the device is checked to be a camera.
            mConnectWarmLL.setVisibility(View.INVISIBLE);
            onDeviceAttachedIntent(intent);
        }
    };

    private HashMap multiTextMap;
    /**
     * Acts only while the connect hint is visible, that is, when no USB device is in use. It then
     * finishes this activity and re-broadcasts the matching change action.
     */
    private final BroadcastReceiver mWifiDeviceConnectReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: 收到了WiFi设备连接的通知");
            if (mConnectWarmLL.getVisibility() == View.VISIBLE) {
                finish();
                if(intent.getAction().equals(UDP_DEVICE_CONNECT))
                    sendBroadcastWithName(CHANGE_TO_UDP_DEVICE);
                else if(intent.getAction().equals(TD500_DEVICE_CONNECT))
                    sendBroadcastWithName(CHANGE_TO_TD500_DEVICE);
            }
        }
    };

    /**
     * Decides whether a USB device can be a camera. A device with zero interfaces is accepted if
     * its description contains the USB bus path. Otherwise it is accepted if any interface has the
     * video class, or if the device class is video, hub with subclass 4, or misc with subclass 2.
     */
    private boolean isRightKindOfDevice(UsbDevice usbDevice) {

        final int deviceCount = usbDevice.getInterfaceCount();
        runOnUiThread(() -> {
            try {
                String product = usbDevice.getProductName();
                String manufacturer = usbDevice.getManufacturerName();
            } catch (java.lang.NoSuchMethodError e) {
                e.printStackTrace();
            }
        });

        Log.d("USBCamera", String.format("Device count %d: %s", deviceCount, usbDevice.toString()));

        if (deviceCount == 0 && usbDevice.toString().contains("/dev/bus/usb")) {
            return true;
        }

        // The first interface of video class is enough; the remaining interfaces are not
        // inspected.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            Log.d(TAG, String.format("usbInterface class: %s, subclass: %s", usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass()));
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO ||
                (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_HUB && usbDevice.getDeviceSubclass() == 4) ||
                (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC && usbDevice.getDeviceSubclass() == 2));
    }

    /**
     * 若设备是摄像头且尚未在列表中，则加入列表。
     */
    private boolean cameraAddDeviceToList(UsbDevice usbDevice) {
        if (!isRightKindOfDevice(usbDevice)) {
            Log.d(TAG, "Not a Correct Camera.");
            return false;
        }

        String deviceName = usbDevice.getDeviceName();
        Log.d(TAG, String.format("Device %s [%04x:%04x] found", deviceName, usbDevice.getVendorId(), usbDevice.getProductId()));

        // see if we have already added this one
        for (UVCDevice cd : mUSBCameras) {
            if (cd.deviceName.equals(deviceName)) {
                return false;
            }
        }

        Log.d(TAG, String.format("ADD CAMERA %s", deviceName));
        mUSBCameras.add(new UVCDevice(usbDevice));
        return true;
    }

    /**
     * Runs on the camera queue. It adds every connected camera not already listed, then runs the
     * setup loop.
     */
    private void cameraAddAllDevices() {
        // Initialize camera subsystem
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        // Any USB device hides the hint, camera or not.
        if (deviceList.size() > 0) {
            // This runs on the camera queue, and views change on the main thread only.
            runOnUiThread(() -> mConnectWarmLL.setVisibility(View.INVISIBLE));
        }
        Iterator<String> deviceIterator = deviceList.keySet().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceList.get(deviceIterator.next());
            cameraAddDeviceToList(usbDevice);
        }

        cameraUpdateDevices();
    }


    /**
     * Opens the USB connection and starts a USBCamera on it. It returns true only when the device
     * reaches stateVideoInitialized. If opening fails, the device gets stateVideoError with the
     * no-device error code and no dialog. If initialization fails, the connection is closed and
     * the error dialog is requested.
     */
    private boolean cameraInitializeDevice(UVCDevice usbCameraDevice) {
        UsbDeviceConnection connection = mUsbManager.openDevice(usbCameraDevice.device);
        if (connection == null) {
            usbCameraDevice.state = UVCDevice.State.stateVideoError;
            usbCameraDevice.errorCode = USBCamera.uvcErrorNoDevice;
            return false;
        }

        // The native camera works from the connection's file descriptor and raw descriptors, so
        // the connection stays open for the camera's lifetime.
        USBCamera usbCamera = new USBCamera(connection.getFileDescriptor(), connection.getRawDescriptors());

        usbCameraDevice.errorCode = usbCamera.initialize();
        if (usbCameraDevice.errorCode != 0) {
            connection.close();
            cameraDisplayErrorDialogIfNeeded(usbCameraDevice);
            return false;
        }
        // Fatal errors are handled on the camera queue, and only while the device is still started
        // and still in the list. No-device errors are left to the detach receiver, which removes
        // the entry.
        usbCamera.setErrorCallback((errorCode, isFatal) -> {
            if (isFatal && (errorCode != USBCamera.uvcErrorNoDevice)) {
                mCameraOperationQueue.execute(() -> {
                    if (usbCameraDevice.state != UVCDevice.State.stateVideoStarted)
                        return;
                    int devIdx = mUSBCameras.indexOf(usbCameraDevice);
                    if (devIdx >= 0) {
                        usbCameraDevice.errorCode = errorCode;
                        cameraDisplayErrorDialogIfNeeded(usbCameraDevice);
                    }
                });
            }
            Log.d(TAG, String.format("Error callback, errorCode=%d, isFatal=%s", errorCode, String.valueOf(isFatal)));
        });
        USBCamera.DeviceInfo info = usbCamera.getDeviceInfo();
        int[] streamingInterfaces = usbCamera.getStreamingInterfaces();

        // finalize camera
        usbCameraDevice.connection = connection;
        usbCameraDevice.usbCamera = usbCamera;
        // Only the first streaming interface reported by the camera is used.
        usbCameraDevice.streamingInterface = streamingInterfaces[0];
        if (info != null) {
            usbCameraDevice.serialNumber = info.getSerialNumber();
            usbCameraDevice.productName = info.getProduct();
            usbCameraDevice.manufacturerName = info.getManufacturer();
            // If the device reports no product name, the manufacturer name is shown instead.
            if (usbCameraDevice.productName == null)
                usbCameraDevice.productName = usbCameraDevice.manufacturerName;
        }

        usbCameraDevice.state = UVCDevice.State.stateVideoInitialized;
        return true;
    }

    /**
     * Sends the list to the top fragment, drops entries in stateCameraReset, and reports again if
     * any were dropped. Two seconds later, if the activity is still active, a rescan lets a reset
     * camera come back as a new entry.
     */
    private void cameraNotifyCurrentFrame() {
        if (mCurrentUIFragment == null)
            return;

        mCurrentUIFragment.onCameraListUpdated(mUSBCameras);
        // see if we need to update
        boolean needUpdate = false;
        // The index advances only when nothing was removed, so consecutive entries are all
        // checked. For example, with [A reset, B reset, C]: A is removed at index 0, B moves to 0
        // and is removed, C moves to 0 and i becomes 1.
        for (int i = 0; i < mUSBCameras.size(); ) {
            UVCDevice d = mUSBCameras.get(i);
            if (d.state == UVCDevice.State.stateCameraReset) {
                mUSBCameras.remove(i);
                needUpdate = true;
                continue;
            }
            i++;
        }
        if (needUpdate) {
            mCurrentUIFragment.onCameraListUpdated(mUSBCameras);
            // schedule camera to update
            MainThreadTimer timer = new MainThreadTimer();
            timer.schedule(() -> {
                if (mIsActive)
                    mCameraOperationQueue.execute(this::cameraAddAllDevices);
            }, 2000);
        }
    }

    /**
     * Performs one setup step and returns true when the loop should try another. It blocks while
     * any device waits on a permission prompt or an error dialog, so only one of these is shown at
     * a time. Devices with a nonzero errorCode are skipped.
     */
    private boolean cameraSetupNewDevice() {
        // Don't do anything if activity is not active
        if (!mIsActive)
            return false;

        // don't setup one if there are devices asking for permissions
        for (UVCDevice d : mUSBCameras) {
            if ((d.state == UVCDevice.State.statePermissionAsked) ||
                    (d.state == UVCDevice.State.stateErrorDialogDisplayed)) {
                return false;
            }
        }

        for (UVCDevice d : mUSBCameras) {
            // don't do anything for devices with errors
            if (d.errorCode != 0)
                continue;

            // A device that already has permission skips the prompt, hides the fragments' tips and
            // goes straight to initialization in the same pass.
            if (d.state == UVCDevice.State.statePermissionNotAsked) {
                if (!mUsbManager.hasPermission(d.device)) {
                    d.state = UVCDevice.State.statePermissionAsked;
                    Log.d(TAG, String.format("Asking for permission for device %s", d.deviceName));
                    PendingIntent intent;
                    // The package is set on the intent so the reply is delivered only to this
                    // app's permission receiver.
                    Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // From Android S on, the PendingIntent must be mutable because the system
                        // fills in the device and grant extras. Request code 0 is shared by all
                        // devices, since the device itself travels in the extras.
                        intent = PendingIntent.getBroadcast(this, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            intent = PendingIntent.getBroadcast(this, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                        } else {
                            intent = PendingIntent.getBroadcast(this, 0, permissionIntent, 0);
                        }
                    }
                    // Returning true runs the loop once more, but that pass sees
                    // statePermissionAsked and returns false. Setup then waits until the
                    // permission receiver fires.
                    mUsbManager.requestPermission(d.device, intent);
                    return true;
                } else {
                    FragmentBase.runOnUiThread(() -> {
                        for (FragmentBase fragment : mFragments) {
                            fragment.onHiddenTipsView();
                        }
                    });
                    d.state = UVCDevice.State.statePermissionGranted;
                }
            }

            if (d.state == UVCDevice.State.statePermissionGranted) {

                // Returns true whether or not initialization succeeds, because either result moves
                // the device out of statePermissionGranted. That keeps the loop from repeating the
                // same device.
                if (cameraInitializeDevice(d)) {

                    cameraNotifyCurrentFrame();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Looks up a message resource named after the code, for example uvcerror_5 for code 5, and
     * falls back to the generic text formatted with the code. The state is set before the dialog
     * appears, which pauses the setup loop. The OK button queues shutdown, the error state, a
     * fragment refresh and a resumed setup loop.
     */
    public void cameraDisplayErrorDialogIfNeeded(UVCDevice usbCameraDevice) {
        if (usbCameraDevice.errorCode == 0)
            return;
        final int errCode = usbCameraDevice.errorCode;
        int resID = getResources().getIdentifier(String.format(Locale.US, "uvcerror_%d", errCode), "string", getPackageName());
        final String message;
        if (resID != 0) {
            message = getString(resID);
        } else {
            message = String.format(getString(R.string.uvcerror), errCode);
        }
        usbCameraDevice.state = UVCDevice.State.stateErrorDialogDisplayed;
        // Dialogs must be built and shown on the UI thread, while this method is usually called
        // from the camera queue.
        runOnUiThread(() -> new AlertDialog.Builder(OTGPlayActivity.this)
                .setTitle(R.string.uvcerror_title)
                .setMessage(message)
                .setPositiveButton(R.string.general_ok, (dialog, which) -> {
                    mCameraOperationQueue.execute(() -> {
                        usbCameraDevice.state = UVCDevice.State.stateVideoError;
                        usbCameraDevice.shutdown();

                        cameraNotifyCurrentFrame();

                        cameraUpdateDevices();
                    });
                })
                .show());
    }

    /**
     * Repeats setup steps until one reports that nothing more can be done right now.
     */
    private void cameraUpdateDevices() {
        while (cameraSetupNewDevice()) ;
    }

    /**
     * Works only on a device in stateVideoError. It clears the error and reopens the device
     * directly, without asking for permission again, and returns whether initialization succeeded.
     */
    public boolean cameraResetError(UVCDevice usbCameraDevice) {
        if (usbCameraDevice.state != UVCDevice.State.stateVideoError)
            return false;
        usbCameraDevice.state = UVCDevice.State.statePermissionNotAsked;
        usbCameraDevice.errorCode = 0;
        return cameraInitializeDevice(usbCameraDevice);
    }

    /**
     * Lets fragments order their own camera work together with the activity's camera operations.
     */
    public void postOnCameraOperationQueue(Runnable runnable) {
        mCameraOperationQueue.execute(runnable);
    }

    /**
     * handleNewCameraEvent runs even while inactive. Adding the device and running the setup loop
     * happen on the camera queue, and only while active.
     */
    void onDeviceAttachedIntent(Intent intent) {
        Log.d("USBCamera", "Received MSG Attach");

        handleNewCameraEvent();
        if (!mIsActive)
            return;
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null)
                return;
            Log.d("USBCamera", "Attached");
            mCameraOperationQueue.execute(() -> {
                cameraAddDeviceToList(usbDevice);
                cameraUpdateDevices();
            });
        }
    }

    /**
     * Queued so that the list is read on the camera thread, after any pending change.
     */
    public void sendCameraUpdateToFragment() {
        mCameraOperationQueue.execute(this::cameraNotifyCurrentFrame);
    }



            /**
             * Handles an attach intent delivered to the existing activity rather than to a new
             * instance.
             */
            @Override
            protected void onNewIntent(Intent intent) {
                super.onNewIntent(intent);

                final String action = intent.getAction();
                Log.d("USBCamera", "new intent action:" + action);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    onDeviceAttachedIntent(intent);
                }
            }

            /**
             * Only the top fragment is told about orientation changes.
             */
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // notify fragment about orientation change
                if (mCurrentUIFragment != null)
                    mCurrentUIFragment.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }



            /**
             * Restores the shared instance if something cleared it while this activity is still
             * alive.
             */
            @Override
            protected void onResume() {
                if (mSharedMainActivity == null) {
                    mSharedMainActivity = this;
                }
                super.onResume();
            }

            @Override
            protected void onPause() {
                super.onPause();
            }

            /**
             * The fragment's tag is the stack depth before the push, so the third fragment is
             * tagged "2". The root is not added to the back stack, so popBackStack can never
             * remove it. commitAllowingStateLoss lets the commit go through even after state has
             * been saved.
             */
            private void pushFragment(FragmentBase nextFragment) {
                FragmentBase curFrag = mCurrentUIFragment;
                // The fragment being covered hears about it only while the activity is active.
                if ((curFrag != null) && mIsActive) {
                    curFrag.onFragmentBecameInvisible();
                }
                int navCount = mFragments.size();
                String name = Integer.toString(navCount);

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();

                ft.add(R.id.main_activity_fragment_container, nextFragment, name);

                if (navCount > 0) {
                    ft.addToBackStack(name);
                }
                mFragments.push(nextFragment);
                mCurrentUIFragment = nextFragment;

                ft.commitAllowingStateLoss();
            }

            /**
             * Never pops the root fragment. The revealed fragment is told it is visible even when
             * the activity is inactive.
             */
            private void popFragment() {
                int navCount = mFragments.size();
                if (navCount <= 1)
                    return;

                if (mCurrentUIFragment != null && mIsActive) {
                    mCurrentUIFragment.onFragmentBecameInvisible();
                }

                FragmentManager fm = getSupportFragmentManager();
                if (navCount >= 2) {
                    fm.popBackStack();
                }

                mFragments.pop();
                mCurrentUIFragment = mFragments.peek();
                mCurrentUIFragment.onFragmentBecameVisible();
            }

            long lastBackPressedTimeStamp = 0;

            /**
             * Back sends the task to the background instead of finishing. Fragment onBackPressed
             * overrides are not consulted here.
             */
            @Override
            public void onBackPressed() {
                moveTaskToBack(true);
            }

            /*
            Handle new camera event.
             */

            private void handleNewCameraEvent() {
                // A new camera pushes IntubateFragment only when the top fragment is exactly
                // MainMenuFragment; subclasses do not match.
                if (mCurrentUIFragment != null &&
                        mCurrentUIFragment.getClass().equals(MainMenuFragment.class)) {
                    pushFragment(new IntubateFragment());
                }
            }

            /*
            Warning Message Display, Cancel
             */
            private TextView mWarningMessageView;
            private FadeAnimator mWarningFadeAnimator;
            /**
             * Returns a cancel token: the message itself for the in-view banner, or the Toast
             * otherwise.
             */
            public Object displayWarningMessage(String message, boolean inView) {
                if (inView) {
                    mWarningMessageView.setText(message);
                    mWarningFadeAnimator.show(warningDisplayInterval);
                    return message;
                } else {
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                    return toast;
                }
            }

            /**
             * A String token hides the banner only if it still shows that same text, so a newer,
             * different warning stays up.
             */
            public void cancelWarningMessage(Object token) {
                if (token instanceof String) {
                    String message = (String)token;
                    if (mWarningMessageView.getText().equals(message)) {
                        mWarningFadeAnimator.hide();
                    }
                } else if (token instanceof Toast) {
                    Toast toast = (Toast)token;
                    toast.cancel();
                }
            }

        private AlertDialog mDialog;

        /**
         * Set by checkPermission and by the request-code-1 permission result.
         */
        public boolean canSaveFile;

    /**
     * 当未授权时，向用户申请权限
     */
    public void checkPermission () {

        // Sets canSaveFile right away only when the permission is already held. Otherwise the
        // result handler sets it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            canSaveFile = true;
        }
    }

    /**
     * For each denied permission, a dialog is shown. If the system will no longer prompt, the
     * button opens the app settings; otherwise it asks again. All texts come from multiTextMap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i ++) {
                //用户同意权限时允许保存文件
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    canSaveFile = true;
                } else {

                    canSaveFile = false;
                    // After a denial, false here means the system will not show its prompt again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        // 用户选择了不再提示此权限，此时可打开设置页面让用户手动开启
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(multiTextMap.get("album_permission_title").toString())
                                .setMessage(multiTextMap.get("album_permission_des").toString())
                                .setPositiveButton(multiTextMap.get("album_permission_go").toString(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (mDialog != null && mDialog.isShowing()) {
                                                    mDialog.dismiss();
                                                }
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                // Starts the settings screen for a result, so
                                                // returning from it runs checkPermission again.
                                                startActivityForResult(intent, NOT_NOTICE);
                                            }
                                        });
                        mDialog = builder.create();
                        // The dialog cannot be dismissed by tapping outside it.
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();

                    } else {//这里是拒绝

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(multiTextMap.get("album_permission_title").toString())
                                .setMessage(multiTextMap.get("album_permission_des").toString())
                                .setPositiveButton(multiTextMap.get("album_permission_go").toString(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (alertDialog != null && alertDialog.isShowing()) {
                                                    alertDialog.dismiss();
                                                }
                                                // Asks again with the same request code, so the
                                                // answer comes back through this same handler.
                                                ActivityCompat.requestPermissions(OTGPlayActivity.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        1);
                                            }
                                        });
                        alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    }
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the settings screen returns, the permission is checked again from scratch.
        if (requestCode == NOT_NOTICE) {
            checkPermission();
        }
    }

    /**
     * Sends a broadcast with only an action, no extras and no target package.
     */
    private void sendBroadcastWithName(String eventName) {
        Intent intent = new Intent(eventName);

        sendBroadcast(intent);
    }

}
