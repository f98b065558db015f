/*
 * Runs a full-screen camera control screen whose buttons either broadcast a navigation action and
 * close the screen, or act in place: freeze, photo, video recording and pinch zoom. The capture
 * mode decides which buttons are enabled, and a video recording runs a Timer task that ticks every
 * 500 ms to update the elapsed-time label and blink the red dot. Below Android Q, photo and video
 * first need storage permission, which is resolved through request callbacks and dialogs. A
 * receiver closes the screen and broadcasts a switch action when a matching USB device is
 * attached. The gallery button shows the newest png or mp4 from the JTSEE media folder.
 */
package io.qualetor.kycamera.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caverock.androidsvg.SVGImageView;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Views.CircleImageView;
import io.qualetor.kycamera.Views.RectSurfaceView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for every button. takePhoto and takeVideo have empty bodies here,
 * so capture work happens only in a subclass that overrides them.
 */
public class JeetBaseActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "JeetBaseActivity";

    // 是否保存文件
    public boolean canSaveFile;
    // 预览视图
    public RectSurfaceView mVideoView;

    // 冻结按钮
    public SVGImageView mFreezeBtn;

    /**
     * Flipped by the freeze button. While true, the video and render buttons are dimmed to 60%
     * alpha and disabled. onCreate resets it to false.
     */
    public boolean isFreeze;

    // 设置按钮
    public SVGImageView mSettingBtn;

    // 行业动态
    public SVGImageView mIndustryNewsBtn;

    // 报告输出
    public SVGImageView mReportOutputBtn;

    // 一键渲染按钮
    public SVGImageView mRotateBtn;

    // 拍照按钮
    public SVGImageView mTakePhotoBtn;

    // 录像按钮
    public SVGImageView mTakeVideoBtn;

    // 相册按钮
    public CircleImageView mGalleryBtn;

    // 最后一张图片Uri
    public Uri lastImageUri;

    // 是否正在录像
    public boolean isVideoRecording;

    // 连接提升内容容器
    public LinearLayout mConnectWarmLL;

    // 连接提升内容
    public TextView mConnectWarmTV;

    /**
     * 录像状态指示器
     */
    public ImageView mRecIndicator;
    /**
     * Row holding the blinking dot and the time label; it is visible only between starting and
     * stopping a recording.
     */
    public LinearLayout ll_rec_indicator;
    public TextView tv_rec_time;
    /**
     * Seconds-of-minute value from the wall clock at the last counted tick, which setTime compares
     * against to detect that a second has passed.
     */
    public int second;
    /**
     * Elapsed recording seconds; initTime sets it to 0 and each detected change of second adds 1.
     */
    public int recTime;

    /**
     * Created in onCreate and cancelled in onDestroy; once cancelled, a Timer accepts no more
     * tasks.
     */
    private Timer showTimer;
    /**
     * The one repeating tick task in use, or null when no recording is being timed.
     */
    private ShowTimerTask showTimerTask;

    /**
     * Which capture action the bottom buttons currently reflect; updateMediaBtnIcon maps each
     * value to icons and enabled states.
     */
    private enum MediaMode {
        PHOTO_MODE,
        VIDEO_MODE,
        GALLERY_MODE
    }

    /**
     * Starting in gallery mode leaves every button enabled.
     */
    private MediaMode mediaMode = MediaMode.GALLERY_MODE;


    /**
     * 缩放手势检测器相关
     */
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Zoom accumulated across pinch gestures, kept within 0.65 to 1.0 by ScaleListener.
     */
    private float scaleFactor = 1.0f;

    /**
     * The action strings below are sent as plain broadcasts with no extras through
     * sendBroadcastWithName.
     */
    private static final String CHANGE_TO_TD500_DEVICE = "io.qualetor.pet.changeToTd500DeviceEvent";
    private static final String CHANGE_TO_USB_DEVICE = "io.qualetor.pet.changeToUsbDeviceEvent";
    private static final String CHANGE_TO_UDP_DEVICE = "io.qualetor.pet.changeToUdpDeviceEvent";

    private static final String SETTING_EVENT = "io.qualetor.pet.settingEvent";
    private static final String INDUSTRY_NEWS_EVENT = "io.qualetor.pet.industryNewsEvent";
    private static final String REPORT_OUTPUT_EVENT = "io.qualetor.pet.reportOutputEvent";
    private static final String GALLERY_EVENT = "io.qualetor.pet.galleryEvent";
    private static final String PHOTO_SAVE_C = "io.qualetor.pet.photoSaveSuccess";
    private static final String PHOTO_SAVE_F = "io.qualetor.pet.photoSaveFailed";
    private static final String VIDEO_SAVE_C = "io.qualetor.pet.videoSaveSuccess";
    private static final String VIDEO_SAVE_F = "io.qualetor.pet.videoSaveFailed";
    private static final long DOUBLE_BACK_PRESS_INTERVAL = 2000;
    private long lastBackPressTime = 0;
    /**
     * Dialog that leads to the app's system settings page; its button dismisses it before leaving.
     */
    private AlertDialog mDialog;
    /**
     * Request code for the settings page, matched in onActivityResult.
     */
    private static final int NOT_NOTICE = 2;
    /**
     * Compared against each entry of grantResults; it equals the platform's granted value of 0.
     */
    private static final int PERMISSION_GRANTED = 0;
    /**
     * Dialog that asks for the storage permission again; its button dismisses it before
     * re-requesting.
     */
    private AlertDialog alertDialog;

    /**
     * The permission dialogs read their title, message and button text from this map by key, while
     * the connect tip reads from CommonUtil's map.
     */
    public HashMap multiTextMap;


    /**
     * Sticky immersive mode lets the user swipe the bars in for a moment; the other two flags hide
     * the navigation and status bars.
     */
    private static final int fullScreenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Registered in onCreate for ACTION_USB_DEVICE_ATTACHED and unregistered in onDestroy.
     */
    private final BroadcastReceiver mUsbAttachedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: mUsbAttached");
            // An attach intent without a device extra is ignored.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return;
            }
            int classId = usbDevice.getDeviceClass();
            int subClassId = usbDevice.getDeviceSubclass();
            // Only a device whose class and subclass match closes the screen. finish runs before
            // the broadcast, so any recording in progress is stopped first.
            if (isCorrectDevice(classId, subClassId)) {
                finish();
                sendBroadcastWithName(CHANGE_TO_USB_DEVICE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lastImageUri is read before initViews, which uses it to decide whether to load a gallery
        // thumbnail.
        enterFullScreen();

        // 获取当前图片文件的URI，并记下来
        lastImageUri = getLastImageInFolder(getMediasPath());

        // 实例化录屏所用资源
        showTimer = new Timer();

        isVideoRecording = false;


        // 去掉标题栏并全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature must be requested before setContentView, because a window rejects
        // feature requests once content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // The layout must be set before initViews, since every findViewById there looks up views
        // from it.
        setContentView(R.layout.activity_jeet_base);
        isFreeze = false;

        // 初始化组件
        initViews();

        // 监听USB插入事件
        registerReceiver(mUsbAttachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }


    /**
     * Adds the three flags to whatever visibility bits are already set, and installs a listener
     * that adds them back whenever the system drops any of them.
     */
    private void enterFullScreen() {
        View decorView = getWindow().getDecorView();
        // 设置系统UI可见性变化监听器，以便在用户离开全屏后重新进入全屏模式
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // A check that all three bits are present: if, for example, only HIDE_NAVIGATION was
            // cleared, the masked value no longer equals fullScreenFlags and all three are ORed
            // back in.
            if ((visibility & fullScreenFlags) != fullScreenFlags) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
            }
        });
        // 设置全屏模式
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
    }

    /**
     * ANDing with the complement clears only the three full-screen bits and keeps any other
     * visibility bits.
     */
    private void exitFullScreen() {
        View decorView = getWindow().getDecorView();

        // 移除系统UI可见性变化监听器，以免在不需要时重新进入全屏模式
        decorView.setOnSystemUiVisibilityChangeListener(null);

        // 清除全屏模式
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~fullScreenFlags);
    }

    /**
     * clearTime cancels and nulls the task without a null check, so it is called only when a task
     * exists; the Timer itself is then cancelled, which stops its thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        exitFullScreen();
        unregisterReceiver(mUsbAttachedReceiver);
        if (null != showTimerTask) {
            clearTime();
        }
        showTimer.cancel();
    }

    /**
     * Every navigation button and the USB receiver leave through here, so a recording that is
     * still running is stopped as the screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        if (isVideoRecording) {
            // A running recording is stopped as the video key stops it: the state flips first,
            // then the screen's takeVideo stops the recorder.
            onVideoButtonClick();
        }
    }

    // 初始化组件
    private void initViews() {
        // The IDs come from activity_jeet_base; all eight buttons are then routed to onClick.
        mVideoView = findViewById(R.id.jeet_video_view);
        mSettingBtn = findViewById(R.id.setting_btn);
        mIndustryNewsBtn = findViewById(R.id.industry_news_btn);
        mReportOutputBtn = findViewById(R.id.report_output_btn);
        mFreezeBtn = findViewById(R.id.freeze_btn);
        mRotateBtn = findViewById(R.id.rotate_btn);
        mTakePhotoBtn = findViewById(R.id.take_photo_btn);
        mTakeVideoBtn = findViewById(R.id.take_video_btn);
        mGalleryBtn = findViewById(R.id.gallery_btn);

        // changeGalleryBtnImage reads the folder again and uses the URI it finds, so it runs only
        // when a file was found.
        if (lastImageUri != null) {
            changeGalleryBtnImage();
        }


        mSettingBtn.setOnClickListener(this);
        mIndustryNewsBtn.setOnClickListener(this);
        mReportOutputBtn.setOnClickListener(this);
        mRotateBtn.setOnClickListener(this);
        mFreezeBtn.setOnClickListener(this);
        mTakePhotoBtn.setOnClickListener(this);
        mTakeVideoBtn.setOnClickListener(this);
        mGalleryBtn.setOnClickListener(this);

        mConnectWarmLL = findViewById(R.id.connect_warming_ll);
        mConnectWarmTV = findViewById(R.id.connect_warming_tv);
        // The tip text is looked up by the key connect_warm_tips in the CommonUtil singleton's
        // map.
        mConnectWarmTV.setText(CommonUtil.getInstance().multiTextMap.get("connect_warm_tips").toString());

        mRecIndicator = findViewById(R.id.iv_record_dot);
        ll_rec_indicator = findViewById(R.id.ll_rec_indicator);
        tv_rec_time = findViewById(R.id.tv_record_time);

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        // Each touch event is passed to the detector, and returning true consumes it, so the view
        // receives the whole pinch sequence.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scaleGestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });
    }

    // 按钮点击事件
    @Override
    public void onClick(View view) {
        // The three navigation buttons and the gallery button broadcast first and then close.
        // Calling overridePendingTransition right after finish applies the fade to the closing
        // transition.
        int id = view.getId();
        if (id == R.id.setting_btn) {
            sendBroadcastWithName(SETTING_EVENT);
            finish();
            overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);
            Log.d(TAG, "onClick: 设置按钮点击");
        } else if (id == R.id.industry_news_btn) {
            sendBroadcastWithName(INDUSTRY_NEWS_EVENT);
            finish();
            overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);
            Log.d(TAG, "onClick: 行业动态按钮点击");
        } else if (id == R.id.report_output_btn) {
            sendBroadcastWithName(REPORT_OUTPUT_EVENT);
            finish();
            overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);
            Log.d(TAG, "onClick: 报告导出按钮点击");
        } else if (id == R.id.freeze_btn) {
            // Each press flips the state: the first press disables video and render, and the
            // second restores full alpha and enables them.
            isFreeze = !isFreeze;
            if (isFreeze) {
                mTakeVideoBtn.setAlpha(0.6f);
                mTakeVideoBtn.setEnabled(false);
                mRotateBtn.setAlpha(0.6f);
                mRotateBtn.setEnabled(false);
            } else {
                mTakeVideoBtn.setAlpha(1);
                mTakeVideoBtn.setEnabled(true);
                mRotateBtn.setAlpha(1);
                mRotateBtn.setEnabled(true);
            }
            Log.d(TAG, "onClick: 冻结按钮点击");
        } else if (id == R.id.rotate_btn) {
            // This branch only logs.
            Log.d(TAG, "onClick: 一键渲染按钮点击");
        } else if (id == R.id.take_video_btn) {
            Log.d(TAG, "onClick: 录像按钮点击");
            onVideoButtonClick();
        } else if (id == R.id.take_photo_btn) {
            Log.d(TAG, "onClick: 拍照按钮点击");
            onPhotoButtonClick();
        } else if (id == R.id.gallery_btn) {
            // Gallery mode is restored first so that the button states are reset before the screen
            // closes.
            if (mediaMode != MediaMode.GALLERY_MODE) {
                mediaMode = MediaMode.GALLERY_MODE;
                updateMediaBtnIcon();
            }
            sendBroadcastWithName(GALLERY_EVENT);
            finish();
            overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);
            Log.d(TAG, "onClick: 相册按钮点击");
        }
    }

    /**
     * 点击拍照按钮时处理。
     */
    public void onPhotoButtonClick() {
        // Switching to photo mode only sets the video button's idle icon; enabled states stay as
        // they were.
        if (mediaMode != MediaMode.PHOTO_MODE) {
            mediaMode = MediaMode.PHOTO_MODE;
            updateMediaBtnIcon();
        }
        // 如果手机系统版本不低于Android Q，无需存储权限就可以在沙盒中读写文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takePhoto();
        } else {
            // 如果版本低于Android Q，调用checkPermission()检查是否有权限读写磁盘上的文件
            checkPermission();
            // checkPermission sets canSaveFile at once only when the permission is already held.
            // Otherwise it shows the system request, whose answer arrives later in
            // onRequestPermissionsResult, so this press takes no photo and a later press does once
            // the permission is granted.
            if (canSaveFile) {
                takePhoto();
            } else {
                checkPermission();
            }
        }
    }

    /**
     * 点击录屏按钮时处理。
     */
    public void onVideoButtonClick() {
        // 如果手机系统版本不低于Android Q，无需存储权限就可以在沙盒中读写文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takeVideoBtnClicked();
        } else {
            // 如果版本低于Android Q，调用checkPermission()检查是否有权限读写磁盘上的文件
            checkPermission();
            // As with photos, a press below Android Q toggles recording only after the permission
            // has been granted.
            if (canSaveFile) {
                takeVideoBtnClicked();
            } else {
                checkPermission();
            }
        }
    }

    /**
     * The flag is flipped before the UI update and before takeVideo, so takeVideo sees the new
     * state. A first press goes from false to true and starts recording; the next press goes from
     * true to false and stops it.
     */
    private void takeVideoBtnClicked() {
        // 切换录屏状态
        isVideoRecording = !isVideoRecording;

        // 点击前没有录屏,现在开始录屏
        if (isVideoRecording) {
            mediaMode = MediaMode.VIDEO_MODE;
            updateMediaBtnIcon();
            // initTime must run before the timer starts, so the first tick compares against the
            // current second rather than an old value.
            initTime();
            ll_rec_indicator.setVisibility(View.VISIBLE);
            startShowTimer();
        }
        // 否则,点击前正在录屏,现在停止
        else {
            mediaMode = MediaMode.GALLERY_MODE;
            updateMediaBtnIcon();
            clearTime();
            // Resets the label for the next recording; recTime is set to 0 again by initTime.
            tv_rec_time.setText("00:00");
            ll_rec_indicator.setVisibility(View.GONE);
        }
        takeVideo();
    }

    /**
     * Video mode disables every other button, so while recording only the video button can act.
     * Gallery mode re-enables them all and restores both idle icons.
     */
    private void updateMediaBtnIcon() {
        if (mediaMode == MediaMode.PHOTO_MODE) {
            mTakeVideoBtn.setImageAsset("ic_take_video.svg");
        } else if (mediaMode == MediaMode.VIDEO_MODE) {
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

    /**
     * Called after the mode and icons are updated, and only once the permission is granted below
     * Android Q.
     */
    public void takePhoto() {

    }

    /**
     * Called at the end of takeVideoBtnClicked, after isVideoRecording has been flipped, so an
     * override can read it to decide between starting and stopping.
     */
    public void takeVideo() {

    }

    // 发送广播
    private void sendBroadcastWithName(String name) {
        // The broadcast carries only the action name, with no extras and no target package.
        Intent intent = new Intent(name);
        sendBroadcast(intent);
    }

    // 得到固定路径(JTSEE目录下)
    public String getMediasPath() {
        // The folder the screens save to: app-specific from Android Q on, as in their save methods.
        File picturesPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getExternalFilesDir(null)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return picturesPath + File.separator + "JTSEE";
    }

    // 获取最近修改的.png或.mp4文件的Uri
    public Uri getLastImageInFolder(String folderPath) {
        // Returns null when the folder is missing, is not a directory, or holds no png or mp4
        // file.
        File folder = new File(folderPath);
        if (!folder.exists() || !folder.isDirectory()) {
            return null; // 文件夹不存在或不是文件夹
        }
        // 获取文件夹中的文件列表
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The extension check ignores case, so both clip.MP4 and a.png are accepted.
                return name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".mp4");
            }
        });
        if (files == null || files.length == 0) {
            return null; // 文件夹中没有文件
        }
        // 根据文件的最后修改时间对文件进行排序
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return Long.compare(file1.lastModified(), file2.lastModified());
            }
        });
        // 返回文件夹中最近的一个文件的Uri
        File lastImageFile = files[files.length - 1];
        return Uri.fromFile(lastImageFile);
    }

    /***
     * 切换图库按钮的图标
     */
    public void changeGalleryBtnImage() {
        // Reads the folder again instead of using lastImageUri, so the button reflects the newest
        // saved file.
        Uri uri = getLastImageInFolder(getMediasPath());
        // Checks whether .mp4 appears anywhere in the path; any other match is treated as an
        // image.
        if (uri.getPath().contains(".mp4")) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(this, uri);
                // Takes the sync frame closest to time 0 as the thumbnail; if reading it throws,
                // the exception is printed and the icon stays unchanged.
                Bitmap bitmap = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                mGalleryBtn.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Release runs whether or not the frame was read.
                    media.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mGalleryBtn.setImageURI(uri);
        }
    }


    /*******时间控制*********/
    private class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            JeetBaseActivity.this.setTime();

            Log.d(TAG, "run: 修改时间");
        }
    }

    // 设置时间
    public void setTime() {
        // Each tick samples the wall clock and counts one second only when the seconds field
        // changes. For example, if second is 10, a tick that reads 10 does nothing and the next
        // one that reads 11 adds 1 to recTime. A wrap from 59 to 0 also counts.
        Time time = new Time();
        time.setToNow();
        int newSecond = time.second;
        if (second != newSecond) {
            second = newSecond;
            recTime++;

            // The label shows only minutes and seconds; for example, recTime 125 gives 2 minutes
            // and 5 seconds, shown as "02:05".
            final int time_h = recTime / 3600;
            final int time_m = recTime % 3600 / 60;
            final int time_s = recTime % 60;


            runOnUiThread(new Runnable() {
                public void run() {
                    tv_rec_time.setText(String.format("%02d", time_m) + ":" + String.format("%02d", time_s));
                    // The dot switches between visible and invisible on each counted second, so it
                    // blinks on a two-second cycle.
                    if (mRecIndicator.getVisibility() == View.INVISIBLE) {
                        mRecIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mRecIndicator.setVisibility(View.INVISIBLE);
                    }


                }
            });
        }
    }

    // 初始化时间
    private void initTime() {
        // Records the current seconds value so the first tick counts only after the wall clock
        // moves on to the next second.
        recTime = 0;
        Time time = new Time();
        time.setToNow();
        second = time.second;
    }

    // 清除时间
    private void clearTime() {
        // Requires a non-null task; stopping a recording reaches this point only after
        // startShowTimer has set one.
        second = 0;
        showTimerTask.cancel();
        showTimerTask = null;
    }

    // 开启时间显示
    private void startShowTimer() {
        // Any earlier task is cancelled so that only one task updates recTime.
        if (showTimer != null) {
            if (showTimerTask != null) {
                showTimerTask.cancel();
            }
        }
        showTimerTask = new ShowTimerTask();
        // The first run is after 500 ms and then every 500 ms; sampling twice a second means a
        // change of second is not skipped.
        showTimer.schedule(showTimerTask, 500, 500);
    }

    /*******手势控制*********/
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    /**
     * Pinch zoom for the preview, applied as a scale on the view rather than a change to the
     * video.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The per-gesture factor multiplies the running value, so zoom carries over from one
            // pinch to the next.
            scaleFactor *= detector.getScaleFactor();
            // For example, 0.9 × 0.7 = 0.63 is raised to 0.65, and 1.0 × 1.2 is capped at 1.0, so
            // the preview can shrink to 65% but cannot grow past its original size.
            scaleFactor = Math.max(0.65f, Math.min(scaleFactor, 1.0f)); // Limit the scaling factor

            // Apply the scale to the SurfaceView
            mVideoView.setScaleX(scaleFactor);
            mVideoView.setScaleY(scaleFactor);
            return true;
        }
    }

    /**
     * When the permission is held, sets canSaveFile to true. Otherwise it requests the permission
     * with code 1 and leaves canSaveFile unchanged; the answer comes in
     * onRequestPermissionsResult.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            canSaveFile = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1, used by the storage requests, is handled.
        switch (requestCode) {
            case 1:
                //循环遍历授权结果
                for (int i = 0; i < permissions.length; i++) {
                    //允许授权
                    if (grantResults[i] == PERMISSION_GRANTED) {
                        canSaveFile = true;
                    }
                    //拒绝授权
                    else {
                        canSaveFile = false;
                        // 判断用户是否点击不再提醒
                        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(JeetBaseActivity.this, permissions[i]);
                        //返回false 说明用户勾选了不再询问
                        if (!shouldShow) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(multiTextMap.get("album_permission_title").toString())
                                    .setMessage(multiTextMap.get("album_permission_des").toString())
                                    .setPositiveButton(multiTextMap.get("album_permission_go").toString(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mDialog != null && mDialog.isShowing()) {
                                                mDialog.dismiss();
                                            }
                                            // A package URI with this app's name opens this app's
                                            // own details page, where the permission can be turned
                                            // on.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, NOT_NOTICE);
                                        }
                                    });
                            mDialog = builder.create();
                            // Touching outside the dialog does not close it.
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(multiTextMap.get("album_permission_title").toString())
                                    .setMessage(multiTextMap.get("album_permission_des").toString())
                                    .setPositiveButton(multiTextMap.get("album_permission_go").toString(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (alertDialog != null && alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }
                                            // Asks again with the same code 1, so the answer comes
                                            // back through this same method.
                                            ActivityCompat.requestPermissions(JeetBaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                        }
                                    });
                            alertDialog = builder.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }


                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user turned the permission on in settings, this check sets canSaveFile; if not,
        // it shows the request again.
        if (requestCode == NOT_NOTICE) {
            checkPermission();//由于不知道是否选择了允许所以需要再次判断
        }
    }

    /**
     * 检测设备类与子类是否与协议限定的数组匹配
     *
     * @param classId    常规的设备类编号
     * @param subClassId 自定义的设备子类编号
     * @return 是否匹配
     */
    private boolean isCorrectDevice(int classId, int subClassId) {
        // Each row is an exact {class, subclass} pair, and both values must match. The only row
        // accepts the miscellaneous class (239) with subclass 2.
        int[][] protocol = new int[][]{{UsbConstants.USB_CLASS_MISC, 2}};
        for (int[] product : protocol) {
            if (product[0] == classId && product[1] == subClassId) return true;
        }
        // Any other pair is rejected, for example USB_CLASS_MISC with subclass 1.
        return false;
    }
}
