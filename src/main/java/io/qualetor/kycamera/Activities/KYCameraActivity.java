/*
 * Shows a live camera stream from StreamClient and records it. Each frame arrives in onVideo on
 * the stream callback, is decoded into the shared bitmap field, and is posted to the main thread
 * for mKYSurfaceView along with a tilt angle parsed from the frame's angle bytes. A one-second
 * watchdog counts ticks since the last frame and closes the activity when frames stop. Photos are
 * cut from the current bitmap. Videos come from PPMediaRecorder, which is handed this activity as
 * its BitmapProvider, so it pulls frames through next() and reports back through videoSaved().
 */
package io.qualetor.kycamera.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.yilushi.mjpegsdk.OnStreamListener;
import com.yilushi.mjpegsdk.StreamClient;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.mediaRecorder.BitmapProvider;
import io.qualetor.kycamera.Utils.mediaRecorder.PPMediaRecorder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class KYCameraActivity extends BaseActivity implements BitmapProvider{
    private final static String TAG = "KYCameraActivity";
    /**
     * Latest decoded frame. It is written on the stream callback in onVideo and read by saveImage,
     * by takeVideo for the recording size, and by the recorder through next(). It stays null until
     * the first frame arrives.
     */
    private Bitmap bitmap;
    private Handler mHandler = new Handler();
    private Timer checkConnectTimer;
    /**
     * True between starting and stopping a recording. takeVideo flips it after each start or stop,
     * so every change of recorder state must go through takeVideo.
     */
    private boolean isRecording;
    private StreamClient mStreamClient;
    /**
     * lostConnectCount counts watchdog ticks since the last frame and is reset to zero in onVideo.
     * batteryCheckCount counts battery callbacks so the low-power warning can be spaced out.
     */
    private int lostConnectCount, batteryCheckCount;
    private Context mContext;
    private BitmapFactory.Options bitmapOptions;
    private TimerTask checkConnectTimerTask;
    private String videoPt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting at 1 means the first low-power toast can come on the 59th battery callback,
        // when the count reaches 60, rather than on the 60th.
        batteryCheckCount = 1;
        lostConnectCount = 0;
        mContext = this;
        batteryView.setVisibility(View.VISIBLE);
        initBitmapOptions();
        mStreamClient = StreamClient.getInstance();
        mStreamClient.setOnStreamListener(onStreamListener);
        isRecording = false;
        checkConnectTimer = new Timer();
        initTimerTask();
    }

    private void initTimerTask() {
        // Runs on the Timer's own thread, so every UI action is posted with runOnUiThread. With
        // one tick per second and a reset on each frame, the fourth tick with no frame in between
        // pushes the count to 4 and closes the activity.
        checkConnectTimerTask = new TimerTask() {
            @Override
            public void run() {
                lostConnectCount++;
                if (lostConnectCount > 3) {
                    // A running recording is stopped first; takeVideo with isRecording true only
                    // stops and never starts.
                    if (isRecording) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                takeVideo();
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Your device is disconnected !", Toast.LENGTH_SHORT).show();
                        }
                    });
                    runOnUiThread(KYCameraActivity.this::finish);

                }
            }
        };
        // Zero delay and a 1000 ms period, so the first tick runs at once.
        checkConnectTimer.schedule(checkConnectTimerTask, 0, 1000);
    }

    private void initBitmapOptions() {
         bitmapOptions = new BitmapFactory.Options();
        // ARGB_8888 stores 4 bytes per pixel; saveImage copies frames in the same config.
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inPurgeable = true;
    }

    @Override
    public void takePhoto() {
        super.takePhoto();
        boolean saved = this.saveImage();
        if (saved) {
            Toast.makeText(mContext, "Picture saved successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "Picture save failed", Toast.LENGTH_SHORT).show();
        }
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF first turns
     * the signed byte into 0 to 255, so byte -1 gives "FF" and 45 gives "2D". An empty array gives
     * an empty string.
     */
    public static String bytesToHex(byte[] value) {
        char[] hexChars = new char[value.length * 2];
        for (int j = 0; j < value.length; j++) {
            int v = value[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private OnStreamListener onStreamListener = new OnStreamListener() {
        @Override
        public void onVideo(final byte[] data, int flag, final byte[] angleData) {
            // Any frame shows the link is alive, so the watchdog count starts over.
            lostConnectCount = 0;
            // Decoding runs on the stream callback thread. Only drawing is posted to mHandler,
            // which was created on the UI thread by the field initializer, so its posts run there.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Angle bytes are optional per frame; when they are absent the surface view
                    // keeps its previous degree.
                    if (angleData != null && angleData.length > 0) {
                        String s = bytesToHex(angleData);
                        mKYSurfaceView.degree = getAngle(s);
                    }

                    // The view is given the raw frame bytes, not the decoded bitmap field.
                    mKYSurfaceView.drawBitmap(data);
                }
            });
        }

        @Override
        public void onReceiver(int type, final int batteryLevel, int value) {
            batteryCheckCount++;
            // Warns at most on every 60th callback, and only when the level in that callback is
            // below 10.
            if (batteryCheckCount % 60 == 0 && batteryLevel < 10) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Device low power, please charge !", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            Log.d(TAG, "onReceiver: " + batteryLevel);
            if (batteryLevel <= 100 && batteryLevel >= 76) {
                batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_4));
            } else if (batteryLevel < 76 && batteryLevel >= 52) {
                batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_3));
            } else if (batteryLevel < 52 && batteryLevel >= 28) {
                batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_2));
            } else if (batteryLevel < 28 && batteryLevel >= 10) {
                batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_1));
            } else {
                batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_warming));
            }

        }
    };
    private PPMediaRecorder ppMediaRecorder;


    /**
     * Toggles recording. With isRecording true it stops the current recorder; otherwise it starts
     * a new one sized to the current frame.
     */
    @Override
    public void takeVideo() {
        // A recording takes its size from the current frame, so none starts before one is decoded.
        if (!isRecording && bitmap == null) {
            return;
        }
        super.takeVideo();
        if (isRecording) {
            ppMediaRecorder.stopRecord();
        } else {
            // Videos go under Pictures/SmartEndoscope/<devicePath with spaces removed>/ and are
            // named by the current time, with ':' replaced by '_' so the file name holds no
            // colons.
            String deviceNameString = CommonUtil.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
            String savePath = "SmartEndoscope" + "/" + deviceNameString + "/";
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), savePath);
            file.mkdirs();
            String timeFormLong = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis()).replace(":", "_");
            Log.d("KYCameraActivity", "timeFormLong: " + timeFormLong);
            String fileName = timeFormLong + ".mp4";
            videoPt = file.getAbsolutePath() + "/" + fileName;
            ppMediaRecorder = new PPMediaRecorder();
            // The recorder's frame size is fixed here from the current frame, while next() keeps
            // handing it whatever bitmap is current.
            ppMediaRecorder.configRecorder(bitmap.getWidth(), bitmap.getHeight());
            // Passing this makes the activity the recorder's frame source and the receiver of
            // videoSaved.
            ppMediaRecorder.initRecorder(videoPt, this);
            ppMediaRecorder.startRecord();
        }
        isRecording = !isRecording;
    }

    /**
     * Posts takeVideo one second later on a Handler bound to the calling thread's looper; called
     * right after a stop, it starts the next segment.
     */
    private void restartRecord() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                takeVideo();
            }
        }, 1000);
    }


    @Override
    public void setTime() {
        super.setTime();
        // Once recTime passes 600, the current video is stopped at once and a new one starts a
        // second later, so long recordings are split into segments.
        if (recTime > 600) {
            takeVideo();
            restartRecord();
        }
    }

    @Override
    public void finish() {
        // A recording still running is stopped here, so any exit that goes through finish also
        // ends the recording.
        super.finish();
        if (isRecording) {
            takeVideo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the StreamClient singleton and cancels the watchdog timer and its task, so
        // no further ticks are scheduled.
        mStreamClient.removeOnStreamListener(onStreamListener);
        onStreamListener = null;
        checkConnectTimer.cancel();
        checkConnectTimer = null;
        checkConnectTimerTask.cancel();
        checkConnectTimerTask = null;
    }

    @Override
    public void back() {
        super.back();
    }

    @Override
    public void changeIsMirror(boolean isMirror) {
        super.changeIsMirror(isMirror);
        mKYSurfaceView.isMirror = isMirror;
    }

    @Override
    public void changeOrientation(boolean isLandScape) {
        super.changeOrientation(isLandScape);
        mKYSurfaceView.isLandScape = isLandScape;
    }

    /**
     * Writes the current frame, copied and cut to a circle, as a .jpg under
     * Pictures/SmartEndoscope/<devicePath>/ and returns whether the steps succeeded. Any
     * exception, including a null bitmap before the first frame, makes it return false.
     */
    private boolean saveImage() {
        boolean result = true;
        String fileName;
        String savePath;
        File dir = null;
        String timeFormNow = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis()).replace(":", "_");
        Log.d("KYCameraActivity", "timeFormLong: " + timeFormNow);
        fileName = timeFormNow + ".jpg";
        String deviceNameString = CommonUtil.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
        savePath = "SmartEndoscope" + "/" + deviceNameString;
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), savePath);
        fileIsExists(dir.getAbsolutePath());
        String imagePath = dir.getAbsolutePath() + "/" + fileName;
        Log.d(TAG, "imagePath: " + imagePath);
        try {
            dir.mkdirs();
            result = CommonUtil.createFileInfSdcard(imagePath);
            if (result) {
                // A mutable ARGB_8888 copy is edited, so the shared frame that the stream thread
                // keeps replacing is not handed to the image helpers.
                Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Bitmap rotateBitmap = CommonUtil.rotateBitmap(bitmapCopy, 0);
                Bitmap circleBitmap = CommonUtil.getCircleBitmap(rotateBitmap);
                result = CommonUtil.bytesToImageBitmap(circleBitmap, imagePath);
                // The media scan runs only when the file was created, so the new picture is
                // registered with the media store.
                scanFile(mContext, imagePath);
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the latest frame as is. Consecutive calls return the same object until onVideo
     * decodes a new one.
     */
    @Override
    public Object next() {
        return bitmap;
    }

    @Override
    public void videoSaved(boolean success) {
        if (success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Video saved successfully", Toast.LENGTH_SHORT).show();
                    scanFile(mContext, videoPt);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Video save failed", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Parses the hex form of the angle bytes into degrees. Byte 0 holds the X sign, bytes 1 to 4
     * give the X digits, byte 5 is skipped, byte 6 holds the Y sign and bytes 7 onward give the Y
     * digits; a sign byte of hex 2D makes that axis negative. Each digit is the second hex
     * character of its byte, so X=100 and Y=100 give 45, and a 2D Y sign with the same values
     * gives 135.
     */
    public static float getAngle(String angleData) {
        int bytes = angleData.length() / 2;
        String[] str = new String[bytes];
        for (int i = 0; i < (angleData.length() / 2); i++) {
            // The last pair takes the rest of the string; with the even-length output of
            // bytesToHex these are the same two characters.
            if (2 * i + 2 >= angleData.length()) {
                str[i] = angleData.substring(2 * i);
            } else {
                str[i] = angleData.substring(2 * i, 2 * i + 2);
            }
        }
        StringBuilder hexXString = new StringBuilder();
        StringBuilder hexYString = new StringBuilder();
        int numberX = 1;
        int numberY = 1;
        for (int i = 0; i < bytes; i++) {
            if (i == 0) {
                if (str[i].equals("2D") || str[i].equals("2d")) {
                    numberX = -1;
                }
            }
            if (i == 6) {
                if (str[i].equals("2D") || str[i].equals("2d")) {
                    numberY = -1;
                }
            }
            if (i > 0 && i < 5) {
                hexXString.append(str[i].charAt(1));
            } else if (i > 6) {
                hexYString.append(str[i].charAt(1));
            }
        }
        long valueX = Integer.parseInt(hexXString.toString());
        long valueY = Integer.parseInt(hexYString.toString());
        // X is the first argument to atan2, so 0 degrees lies along positive Y and a positive X
        // gives a positive angle.
        double arc = Math.atan2(valueX * numberX, valueY * numberY);
        float angle = (float) ((arc * 180.0) / Math.PI);

        return angle;
    }

}
