/*
 * Shows frames from a device reached through TDCameraManager, draws a logo, an optional timestamp
 * and an optional patient ID into every frame, and saves photos and videos of that marked frame.
 * onReceiveImageData decodes each frame and stores the raw bitmap in CommonUtil. Unless the view
 * is frozen, it also passes the frame through drawWatermarkBitmap, which sets mBitmap; photos,
 * recordings, key events and clearScreen all work from mBitmap. Device key presses trigger photo
 * and video actions. A broadcast that a UDP device has connected closes this screen and sends a
 * follow-up broadcast. Overlay and file-name options come from the FlutterSharedPreferences
 * preferences file.
 */
package io.qualetor.kycamera.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.TDCameraManager;
import io.qualetor.kycamera.Utils.mediaRecorder.BitmapProvider;
import io.qualetor.kycamera.Utils.mediaRecorder.PPMediaRecorder;
import io.qualetor.kycamera.Utils.socket.TDCameraListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TDCameraActivity extends JeetBaseActivity implements TDCameraListener, BitmapProvider {

    private final static String TAG = "TDCameraActivity";
    /**
     * Action this screen listens for; on receipt it finishes and sends CHANGE_TO_UDP_DEVICE.
     */
    private final static String UDP_DEVICE_CONNECT = "io.qualetor.pet.udpDeviceConnectEvent";

    private final static String CHANGE_TO_UDP_DEVICE = "io.qualetor.pet.changeToUdpDeviceEvent";

    TDCameraActivity mActivity;
    /**
     * Last frame with the overlays drawn in. It is set only by drawWatermarkBitmap, so it stays
     * null until a frame arrives while not frozen, and while frozen it keeps the last unfrozen
     * frame.
     */
    private Bitmap mBitmap;
    private Context mContext;

    private PPMediaRecorder ppMediaRecorder;
    private boolean isRecording;
    private String videoPt;



    private boolean isRota = false;
    private boolean isFlip = false;
    private boolean isRF = false;

    /**
     * Overlay and naming options loaded in onCreate; the drawing code reads timeStampSwitch,
     * addPatientIDSwitch and usingPatientID on every frame.
     */
    private String usingFileName = "";
    private boolean presetFileNameSwitch = false;
    private boolean timeStampSwitch = false;
    private boolean addPatientIDSwitch = false;

    private String usingPatientID = "";

    /**
     * Formats the on-frame timestamp to the minute, using the default locale.
     */
    private SimpleDateFormat mDateFormat;
    private Bitmap finalBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        multiTextMap = CommonUtil.getInstance().multiTextMap;
        // Keys carry the "flutter." prefix used in the FlutterSharedPreferences file.
        SharedPreferences preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        presetFileNameSwitch = preferences.getBoolean("flutter.preset_file_name_switch", false);
        timeStampSwitch = preferences.getBoolean("flutter.time_tamp_switch", false);
        addPatientIDSwitch = preferences.getBoolean("flutter.add_patient_id_switch", false);
        usingFileName = preferences.getString("flutter.usering_file_name", "");
        usingPatientID = preferences.getString("flutter.using_patient_id", "");
        // An enabled patient ID with no value is switched off, so no empty text is drawn.
        if (addPatientIDSwitch && (usingPatientID == null || usingPatientID.isEmpty())) {
            addPatientIDSwitch = false;
        }

        mContext = this;
        isRecording = false;
        mDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        // Hands this activity to TDCameraManager for frames, key events and status changes;
        // onDestroy undoes both this and the receiver registration.
        TDCameraManager.registerListener(TDCameraActivity.this);
        registerUdpDeviceConnectReceiver();
    }

    @Override
    public void onVideoButtonClick() {
        // A recording takes its size from the last frame, so the button does nothing before the
        // first one.
        if (mBitmap != null) {
            super.onVideoButtonClick();
        }
    }

    @Override
    public void onConnectStatusChanged(int status) {
        // Status 5 blanks the view and shows the connection warning; any other status hides the
        // warning.
        if (status == 5) {
            clearScreen();
            mConnectWarmLL.setVisibility(View.VISIBLE);
        } else {
            mConnectWarmLL.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces the display with a black frame the size of the last marked frame; before any frame
     * there is no size to use, so it returns. mBitmap itself is unchanged, so a later photo still
     * holds the last real frame.
     */
    public void clearScreen() {
        if (mBitmap == null) {
            return;
        }

        Bitmap tempBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        canvas.drawColor(Color.BLACK);
        mVideoView.SetBitmap(tempBitmap);
    }

    @Override
    public void onReceiveImageData(byte[] imageData) {
        // The undecorated frame goes into CommonUtil's shared bitmap even while frozen; only the
        // display and mBitmap stop updating.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        CommonUtil.getInstance().bitmap = bitmap;
        if (!isFreeze) {
            mVideoView.SetBitmap(drawWatermarkBitmap(bitmap));
        }

    }

    @Override
    public void onReceiveKeyEvent(int keyCode) {
        // Key presses are ignored until a marked frame exists, since photo and video both need
        // mBitmap. The action is posted to the UI thread before it touches any buttons.
        if (mBitmap == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.keyEvent(keyCode);
            }
        });
    }

    /**
     * Key 1 stops a running recording or else takes a photo; key 2 toggles recording; any other
     * code does nothing.
     */
    private void keyEvent(int keyCode) {
        if (keyCode == 1) {
            if (isVideoRecording) {
                onVideoButtonClick();
            } else {
                onPhotoButtonClick();
            }
        } else if (keyCode == 2) {
            onVideoButtonClick();
        }
    }


    /**
     * Draws onto a new bitmap of the same size and config as the frame, so the decoded frame
     * itself is left as it is. The result is stored in mBitmap as well as returned.
     */
    private Bitmap drawWatermarkBitmap(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Bitmap bitmapTemp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        // The logo is decoded from resources again on every frame.
        Bitmap waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.log_jeetvet);

        Rect srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = waterMarkBitmap.getWidth();
        srcRect.bottom = waterMarkBitmap.getHeight();

        // The logo is scaled into a fixed 107 by 25 pixel box at (20, 10), whatever the frame
        // size.
        Rect dstRect = new Rect();
        dstRect.left = 20;
        dstRect.top = 10;
        dstRect.bottom = 35;
        dstRect.right = 127;

        Canvas canvas = new Canvas(bitmapTemp);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(waterMarkBitmap, srcRect, dstRect, null);

        Paint commonPaint = new Paint();
        commonPaint.setColor(Color.BLACK);
        commonPaint.setStyle(Paint.Style.FILL);
        commonPaint.setAntiAlias(true);
        commonPaint.setTextSize(25f);
        //设置间距
        int margin = 30;

        // 时间戳
        java.util.Date nowTime = new Date(System.currentTimeMillis());
        // Both measurements are taken even when the timestamp is off, so the patient ID line still
        // leaves room for it.
        String timeString = mDateFormat.format(nowTime);
        int timeFrameHeight = CommonUtil.getStringHeight(timeString, commonPaint);
        int timeFrameWidth = CommonUtil.getStringWidth(timeString, commonPaint);
        if (timeStampSwitch) {
            // Right-aligned 30 px from the edge, near the bottom. For a 640x480 frame with text
            // 200 wide and 20 high, x = 640 - 200 - 30 = 410 and y = 480 - 20 - 5 = 455.
            canvas.drawText(timeString, bitmapWidth - timeFrameWidth - margin, bitmapHeight - timeFrameHeight - 5, commonPaint);
        }

        if (addPatientIDSwitch) {
            Paint patientIDPaint = new Paint();
            patientIDPaint.setColor(Color.WHITE);
            patientIDPaint.setStyle(Paint.Style.FILL);
            patientIDPaint.setAntiAlias(true);
            patientIDPaint.setTextSize(25f);

            // 病例号
            int patientIDHeight = CommonUtil.getStringHeight(usingPatientID, patientIDPaint);
            int patientIDWidth = CommonUtil.getStringWidth(usingPatientID, patientIDPaint);
            // Drawn in white above the timestamp line. With a 480-high frame, an ID 20 high and a
            // timestamp 20 high, y = 480 - 20 - 30 + 5 - 20 = 415.
            canvas.drawText(usingPatientID, bitmapWidth - patientIDWidth - margin, bitmapHeight - patientIDHeight - margin + 5 - timeFrameHeight, patientIDPaint);

        }

        mBitmap = bitmapTemp;
        return bitmapTemp;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        TDCameraManager.unRegisterListener(this);
        unRegisterUdpDeviceConnectReceiver();
    }

    private final BroadcastReceiver udpDeviceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: UDP 设备已连接");
            // finish only schedules closing, so the broadcast below is still sent from this
            // activity.
            finish();
            sendBroadcastWithName(CHANGE_TO_UDP_DEVICE);
        }
    };

    private void registerUdpDeviceConnectReceiver() {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(UDP_DEVICE_CONNECT);

        // From API 33 the overload with a flag is used; RECEIVER_EXPORTED lets broadcasts from
        // outside the app reach this receiver too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
            registerReceiver(udpDeviceConnectedReceiver, localIntentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(udpDeviceConnectedReceiver, localIntentFilter);
        }

    }

    private void unRegisterUdpDeviceConnectReceiver() {
        // Pairs with the registration in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        this.unregisterReceiver(this.udpDeviceConnectedReceiver);
    }


    @Override
    public void takePhoto() {
        // Both messages come from multiTextMap, so the keys saveSuccess and saveFailed must be
        // present there.
        super.takePhoto();
        boolean result = this.saveImage();
        if (result) {
            changeGalleryBtnImage();

            Toast.makeText(mContext, multiTextMap.get("saveSuccess").toString(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, multiTextMap.get("saveFailed").toString(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Saves mBitmap, the overlaid frame, as a .png in JTSEE/, under the app's external files
     * directory on Android 10 and later or under public Pictures before that. The name is <preset
     * name>_<yyyyMMddHHmmss>.png when the preset switch is on and the name is non-empty, else
     * CAMERA_<yyyyMMddHHmmss>.png. Returns false if creating or writing the file fails or anything
     * throws.
     */
    private boolean saveImage() {
        // 定义 Date 格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // 通过时间戳创建日期，并使用该日期进行格式化时间
        long timestamp = System.currentTimeMillis();
        java.sql.Date currentDate = new java.sql.Date(timestamp);
        String currentTimeString = dateFormat.format(currentDate);

        // Naming options are read again here rather than taken from the onCreate fields, so the
        // values stored at save time apply.
        SharedPreferences preferences = mContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean presetFileNameSwitch = preferences.getBoolean("flutter.preset_file_name_switch", false);
        String useringFileName = preferences.getString("flutter.usering_file_name", "");
        if (presetFileNameSwitch && (useringFileName == null || useringFileName.isEmpty())) {
            presetFileNameSwitch = false;
        }

        String finalPath = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            finalPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "JTSEE/";
        } else {
            finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "JTSEE/";
        }

        String fileNameString = presetFileNameSwitch ? String.format(Locale.US, "%s_%s.png", useringFileName, currentTimeString) : String.format(Locale.US, "CAMERA_%s.png", currentTimeString);

        String savePath = finalPath + fileNameString;


        File dir = new File(finalPath);
        try {
            dir.mkdirs();
            boolean fileInSdCard = CommonUtil.createFileInfSdcard(savePath);


            if (fileInSdCard) {
                fileInSdCard = CommonUtil.bytesToImageBitmap(mBitmap, savePath);
            }


            // The media scan runs only after a successful write.
            if (fileInSdCard) {
                CommonUtil.scanFile(this, savePath, "JTSEE");
            }

            return fileInSdCard;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads isVideoRecording after super.takeVideo() as the new state. False stops the current
     * recorder; true starts a new one with the same folder and naming rules as saveImage, but with
     * an .mp4 extension.
     */
    @Override
    public void takeVideo() {
        super.takeVideo();
        if (!isVideoRecording) {
            this.ppMediaRecorder.stopRecord();
        } else {


            CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
            // 定义 Date 格式
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // 通过时间戳创建日期，并使用该日期进行格式化时间
            long timestamp = System.currentTimeMillis();
            java.sql.Date currentDate = new java.sql.Date(timestamp);
            String currentTimeString = dateFormat.format(currentDate);

            SharedPreferences preferences = mContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            boolean presetFileNameSwitch = preferences.getBoolean("flutter.preset_file_name_switch", false);
            String useringFileName = preferences.getString("flutter.usering_file_name", "");
            if (presetFileNameSwitch && (useringFileName == null || useringFileName.isEmpty())) {
                presetFileNameSwitch = false;
            }

            String finalPath = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                finalPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "JTSEE/";
            } else {
                finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "JTSEE/";
            }

            String videoNameString = presetFileNameSwitch ? String.format(Locale.US, "%s_%s.mp4", useringFileName, currentTimeString) : String.format(Locale.US, "CAMERA_%s.mp4", currentTimeString);
            String savePath = finalPath + videoNameString;

            File dir = new File(finalPath);

            // 如果路径不存在，创建路径
            if (!dir.exists()) {
                dir.mkdirs();
            }

            videoPt = savePath;
            ppMediaRecorder = new PPMediaRecorder();
            // Frame size is fixed here from the current mBitmap; onVideoButtonClick only passes on
            // once mBitmap exists.
            ppMediaRecorder.configRecorder(mBitmap.getWidth(), mBitmap.getHeight());
            // This activity becomes the frame source through next() and the receiver of
            // videoSaved.
            ppMediaRecorder.initRecorder(savePath, this);
            ppMediaRecorder.startRecord();
        }
    }

    /**
     * Posts takeVideo one second later on a Handler bound to the calling thread's looper.
     */
    private void restartRecord() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                takeVideo();
            }
        }, 1000);
    }





    /**
     * Hands the recorder the latest overlaid frame, so the timestamp and patient ID appear in
     * videos too; while frozen, the same frame repeats.
     */
    @Override
    public Object next() {
        return mBitmap;
    }

    @Override
    public void videoSaved(boolean success) {
        if (success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, multiTextMap.get("saveSuccess").toString(), Toast.LENGTH_SHORT).show();
                    CommonUtil.scanFile(mContext, videoPt, "JTSEE");
                    changeGalleryBtnImage();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, multiTextMap.get("saveFailed").toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }


    /**
     * Sends an implicit broadcast that carries only the action name.
     */
    private void sendBroadcastWithName(String name) {
        Intent intent = new Intent(name);
        sendBroadcast(intent);
    }


}
