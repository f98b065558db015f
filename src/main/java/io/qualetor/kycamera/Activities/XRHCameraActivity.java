/*
 * Shows a live camera feed that arrives as bitmaps from the UDPManager singleton. Each frame is
 * stamped with a logo, an optional time and an optional patient ID, and the stamped frame can be
 * saved as a PNG photo or fed to a PPMediaRecorder as video. onCreate reads the stamping switches
 * from shared preferences, subscribes to UDPManager and registers a broadcast receiver, and
 * onDestroy undoes both. Frames go from receiveImageData through drawWatermarkBitmap, which keeps
 * the result in mBitmap; the view, photo saving, recording size, the recorder's pulls through
 * next() and clearScreen all read that field. Key and connection callbacks are passed to the UI
 * thread with runOnUiThread before they touch views.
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
import io.qualetor.kycamera.Utils.mediaRecorder.BitmapProvider;
import io.qualetor.kycamera.Utils.mediaRecorder.PPMediaRecorder;
import io.qualetor.kycamera.Utils.socket.CameraListener;
import io.qualetor.kycamera.Utils.socket.UDPManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XRHCameraActivity extends JeetBaseActivity implements CameraListener, BitmapProvider {

  private final static String TAG = "XRHCameraActivity";

  /**
   * This action is received by the receiver below; CHANGE_TO_TD500_DEVICE is the action this
   * activity sends out in reply.
   */
  private static final String TD500_DEVICE_CONNECT = "io.qualetor.pet.td500DeviceConnectEvent";
  private static final String CHANGE_TO_TD500_DEVICE = "io.qualetor.pet.changeToTD500DeviceEvent";

  private XRHCameraActivity activity;
  private UDPManager udpManager;
  private PPMediaRecorder ppMediaRecorder;

  private int currentBatteryValue;
  private boolean isMirror;
  private int mDegree;
  private boolean isLandScape;
  private boolean isRecording;
  private Context mContext;

  /**
   * Holds the last watermarked frame and stays null until the first frame is composed; only
   * drawWatermarkBitmap assigns it.
   */
  private Bitmap mBitmap;
  /**
   * Minute-resolution default-locale format for the time stamped on frames, built once and reused
   * for every frame.
   */
  private SimpleDateFormat mDateFormat;


  private String videoPt;
  private String usingFileName = "";
  private boolean presetFileNameSwitch = false;
  private boolean timeStampSwitch = false;
  private boolean addPatientIDSwitch = false;
  private String usingPatientID = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;
    multiTextMap = CommonUtil.getInstance().multiTextMap;

    mContext = this;
    currentBatteryValue = 0;
    isRecording = false;
    isMirror = false;
    isLandScape = false;


    // The stamping switches and patient ID are read only once here, so a change made while the
    // screen is open reaches drawWatermarkBitmap only when the activity is recreated.
    SharedPreferences sp = getSharedPreferences("FlutterSharedPreferences",
            Context.MODE_PRIVATE);
    presetFileNameSwitch = sp.getBoolean("flutter.preset_file_name_switch", false);
    timeStampSwitch = sp.getBoolean("flutter.time_tamp_switch", false);
    addPatientIDSwitch = sp.getBoolean("flutter.add_patient_id_switch", false);
    usingFileName = sp.getString("flutter.usering_file_name", "");
    usingPatientID = sp.getString("flutter.using_patient_id", "");

    // An enabled patient ID stamp with a missing or empty ID is switched off, so
    // drawWatermarkBitmap never measures or draws a blank ID.
    if (addPatientIDSwitch && (usingPatientID == null || usingPatientID.isEmpty())) {
      addPatientIDSwitch = false;
    }

    mContext = this;
    isRecording = false;
    mDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");


    // The matching removeListener call is in onDestroy.
    udpManager = UDPManager.getInstance();
    udpManager.addListener(this);
    registerTD500DeviceConnectReceiver();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The preview runs only while the activity is in the foreground; onPause stops it again.
    udpManager.startPreview();
  }

  @Override
  protected void onPause() {
    super.onPause();
    udpManager.stopPreview();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Without this call the singleton would keep a reference to the finished activity and keep
    // calling it.
    udpManager.removeListener(this);
    unRegisterTD500DeviceConnectReceiver();
  }

  private void registerTD500DeviceConnectReceiver() {
    //for receiving broadcasts:
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(TD500_DEVICE_CONNECT);

    //registering our receiver
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(td500DeviceConnectedReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(td500DeviceConnectedReceiver, intentFilter);
    }
  }

  private void unRegisterTD500DeviceConnectReceiver() {
    unregisterReceiver(td500DeviceConnectedReceiver);
  }

  private final BroadcastReceiver td500DeviceConnectedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "onReceive: TD500 设备已连接");
      // If the feed here is connected, the event is ignored; otherwise the activity closes and
      // broadcasts the switch action.
      if (UDPManager.getInstance().isJTSeeConnect) return;

      finish();
      sendBroadcastWithName(CHANGE_TO_TD500_DEVICE);
    }
  };

  @Override
  public void receiveImageData(Bitmap bitmap, int degree) {
    // The raw frame is published even while the preview is frozen. Only the view and mBitmap stop
    // updating, so a photo taken while frozen saves the frame that is on screen.
    CommonUtil.getInstance().bitmap = bitmap;
    if (!isFreeze) {
      mVideoView.SetBitmap(drawWatermarkBitmap(bitmap));
    }

  }

  @Override
  public void receiveBatteryData(int value) {

  }

  @Override
  public void connectStateChanged(boolean isConnect, String mac) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // On disconnect the last frame is painted over with black and the warning is shown;
            // after reconnecting, the next frame repaints the view.
            if (!isConnect) {
              clearScreen();
              mConnectWarmLL.setVisibility(View.VISIBLE);
            } else {
              mConnectWarmLL.setVisibility(View.GONE);
            }
          }
        });
      }
    });
  }

  @Override
  public void receiveKeyEvent(int key) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.keyEvent(key);
      }
    });

  }

  /**
   * Key 2 works as a shutter: while recording it goes to the video handler, otherwise it takes a
   * photo; key 1 always goes to the video handler. These call the base-class handlers directly, so
   * the mBitmap check in onVideoButtonClick does not apply to keys.
   */
  private void keyEvent(int key) {
    if (key == 2) {
      if (isVideoRecording) {
        super.onVideoButtonClick();
      } else {
        super.onPhotoButtonClick();
      }
    } else if (key == 1) {
      super.onVideoButtonClick();
    }
  }

  private Bitmap drawWatermarkBitmap(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // Drawing onto a new bitmap of the same size and config leaves the incoming frame, the one
    // stored in CommonUtil, unstamped.
    Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());// 创建一个新的和SRC长度宽度一样的位图
    Bitmap waterMark = BitmapFactory.decodeResource(getResources(), R.drawable.log_jeetvet);
    Rect src = new Rect();
    src.left = 0;
    src.top = 0;
    src.right = waterMark.getWidth();
    src.bottom = waterMark.getHeight();

    int left = 20;
    int top = 10;
    int right = 107;
    int bottom = 25;

    // The whole logo is scaled into a fixed box from (20,10) to (127,35), 107 by 25 pixels,
    // whatever the frame size.
    Rect dst = new Rect();
    dst.left = left;
    dst.top = top;
    dst.bottom = bottom + 10;
    dst.right = right + 20;
    Canvas canvas = new Canvas(newBitmap);
    canvas.drawBitmap(bitmap, 0, 0, null);// 在 0，0使用默认参数开始
    canvas.drawBitmap(waterMark, src, dst, null);//在左上角画入水印

    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    paint.setTextSize(25);
    //时间水印
    Date date = new Date(System.currentTimeMillis());
    String dateStr = mDateFormat.format(date);
    // The time is measured even when it is not drawn, because the patient ID line uses textHeight
    // to sit above it.
    int textHeight = CommonUtil.getStringHeight(dateStr, paint);
    int textWidth = CommonUtil.getStringWidth(dateStr, paint);

    if (timeStampSwitch) {
      // The y value is the text baseline. For a 640x480 frame with text 200 wide and 20 high: x =
      // 640-200-30 = 410 and y = 480-20-5 = 455, near the bottom-right corner.
      canvas.drawText(dateStr, w - textWidth - 30, h - textHeight - 5, paint);
    }

    if (addPatientIDSwitch) {
      Paint patientIDPaint = new Paint();
      patientIDPaint.setColor(Color.WHITE);
      patientIDPaint.setStyle(Paint.Style.FILL);
      patientIDPaint.setAntiAlias(true);
      patientIDPaint.setTextSize(25);

      int patientIDHeight = CommonUtil.getStringHeight(usingPatientID, patientIDPaint);
      int patientIDWidth = CommonUtil.getStringWidth(usingPatientID, patientIDPaint);

      // For an ID 20 high and textHeight 20 on a frame 480 high: y = 480-20-25-20 = 415. The ID
      // keeps this position whether or not the time is shown.
      canvas.drawText(usingPatientID, w - patientIDWidth - 30, h - patientIDHeight - 25 - textHeight, patientIDPaint);
    }

    mBitmap = newBitmap;
    return newBitmap;
  }

  public void clearScreen() {
    // The black frame takes its size from mBitmap, so nothing happens before the first frame.
    // mBitmap itself is kept, so a later save still writes the last real frame.
    if (mBitmap == null) {
      return;
    }

    Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);
    mVideoView.SetBitmap(bitmap);
  }

  @Override
  public void takePhoto() {
    super.takePhoto();
    // Only a successful save refreshes the gallery button; the toast texts come from the
    // saveSuccess and saveFailed keys of multiTextMap.
    if (saveImage()) {
      changeGalleryBtnImage();
      Toast.makeText(mContext, multiTextMap.get("saveSuccess").toString(), Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(mContext, multiTextMap.get("saveFailed").toString(), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void takeVideo() {
    super.takeVideo();
    // After the base call, isVideoRecording chooses the branch: false stops the running recorder,
    // true builds a new file path and starts a new recorder.
    if (!isVideoRecording) {
      ppMediaRecorder.stopRecord();
    } else {
      CommonUtil.getInstance().deviceInfo.get("devicePath").toString();


      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
      long millis = System.currentTimeMillis();
      java.sql.Date date = new java.sql.Date(millis);
      String timeStamp = format.format(date);

      SharedPreferences sp = mContext.getSharedPreferences("FlutterSharedPreferences",
              Context.MODE_PRIVATE);
      // The preset name is read again here instead of taken from the onCreate fields, so an edit
      // made while this screen is open applies to the next file. An empty preset falls back to the
      // CAMERA_ prefix.
      boolean usePresetFileNameSwitch = sp.getBoolean("flutter.preset_file_name_switch", false);
      String presetFileName = sp.getString("flutter.usering_file_name", "");

      if (usePresetFileNameSwitch && (presetFileName == null || presetFileName.isEmpty())) {
        usePresetFileNameSwitch = false;
      }

      String sdcardPath;
      // From Android 10 the file goes to the app's own external files directory, before that to
      // the shared Pictures directory; both paths end in JTSEE/.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        sdcardPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "JTSEE/";
      } else {
        sdcardPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + "JTSEE/";
      }

      String fileNameString;
      if (usePresetFileNameSwitch) {
        // With the preset "knee" the name is "knee_" plus the 14-digit yyyyMMddHHmmss time plus
        // ".mp4", so two recordings started in the same second get the same name.
        fileNameString = String.format(Locale.US, "%s_%s.mp4", presetFileName, timeStamp);
      } else {
        fileNameString = String.format(Locale.US, "CAMERA_%s.mp4", timeStamp);
      }

      File parentFile = new File(sdcardPath);
      if (!parentFile.exists()) {
        parentFile.mkdirs();
      }

      videoPt = sdcardPath + fileNameString;

      ppMediaRecorder = new PPMediaRecorder();
      // The video size is fixed from the frame composed when recording starts. The recorder is
      // given this activity as its BitmapProvider and takes its frames from next().
      ppMediaRecorder.configRecorder(mBitmap.getWidth(), mBitmap.getHeight());
      ppMediaRecorder.initRecorder(videoPt, this);
      ppMediaRecorder.startRecord();
    }
  }

  private void restartRecord() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        takeVideo();
      }
    }, 1000);
  }

  @Override
  public void onVideoButtonClick() {
    // A recording takes its size from the last composed frame, so the button does nothing before
    // the first one.
    if (mBitmap != null) {
      super.onVideoButtonClick();
    }
  }

  /**
   * Saves mBitmap as a PNG, with the same naming and directory rules as takeVideo. Each step runs
   * only if the one before it succeeded: create the file, write the bitmap, then scan it so
   * galleries can list it. Any exception makes the result false.
   */
  private boolean saveImage() {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    long millis = System.currentTimeMillis();
    java.sql.Date date = new java.sql.Date(millis);
    String timeStamp = format.format(date);


    SharedPreferences sp = mContext.getSharedPreferences("FlutterSharedPreferences",
            Context.MODE_PRIVATE);
    boolean usePresetFileNameSwitch = sp.getBoolean("flutter.preset_file_name_switch", false);
    String presetFileName = sp.getString("flutter.usering_file_name", "");

    if (usePresetFileNameSwitch && (presetFileName == null || presetFileName.isEmpty())) {
      usePresetFileNameSwitch = false;
    }

    String sdcardPath;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      sdcardPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "JTSEE/";
    } else {
      sdcardPath = Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES) + File.separator + "JTSEE/";
    }

    String fileNameString;
    if (usePresetFileNameSwitch) {
      fileNameString = String.format(Locale.US, "%s_%s.png", presetFileName, timeStamp);
    } else {
      fileNameString = String.format(Locale.US, "CAMERA_%s.png", timeStamp);
    }

    String path = sdcardPath + fileNameString;
    File parentFile = new File(sdcardPath);
    boolean success = false;
    try {
      parentFile.mkdirs();
      success = CommonUtil.createFileInfSdcard(path);
      if (success) {
        success = CommonUtil.bytesToImageBitmap(mBitmap, path);
      }
      if (success) {
        CommonUtil.scanFile(this, path, "JTSEE");
      }
    } catch (Exception e) {
      success = false;
      e.printStackTrace();
    }
    return success;
  }

  @Override
  public Object next() {
    return mBitmap;
  }

  @Override
  public void videoSaved(final boolean isSaved) {
    if (isSaved) {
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

  private void sendBroadcastWithName(String name) {
    // An implicit broadcast that carries only the action name and no extras.
    Intent intent = new Intent(name);
    sendBroadcast(intent);
  }


}
