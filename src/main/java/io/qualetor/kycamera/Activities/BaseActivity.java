/*
 * Lays out the shared camera screen and routes its controls: the header's back button finishes the
 * screen, its rotate button flips isLandScape and requests the matching orientation, and the
 * button group reports taps to clickButtonWithIndex. Subclasses fill in takePhoto, setTime and
 * changeIsMirror. takeVideo toggles a Timer whose ticks reach setTime on the main thread, and
 * onDestroy cancels that Timer.
 */
package io.qualetor.kycamera.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Views.ButtonGroup;
import io.qualetor.kycamera.Views.HeaderView;
import io.qualetor.kycamera.Views.KYSurfaceView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base screen of the KY camera: a HeaderView (back, rotate), the picture, the battery icon (hidden until a screen
 * shows it) and a ButtonGroup (0 gallery, 1 photo, 2 video). takeVideo starts and stops the recording clock, which
 * counts recTime in seconds through setTime.
 */
public class BaseActivity extends AppCompatActivity implements ButtonGroup.ButtonClickCallBack {
    private static final String GALLERY_EVENT = "io.qualetor.pet.galleryEvent";

    public ImageView batteryView;
    public KYSurfaceView mKYSurfaceView;
    /**
     * Seconds of the running recording: reset to 0 when the clock starts and raised by one on each
     * tick, so after three ticks it reads 3.
     */
    public int recTime;

    private boolean isLandScape;
    /**
     * Non-null exactly while the clock runs; takeVideo uses this to choose between starting and
     * stopping.
     */
    private Timer recordClock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        mKYSurfaceView = findViewById(R.id.ky_surface_view);
        batteryView = findViewById(R.id.battery_view);
        batteryView.setVisibility(View.GONE);
        HeaderView headerView = findViewById(R.id.header_view);
        headerView.setBackBtnClickListener(v -> back());
        headerView.setRotaButtonClickListener(v -> {
            // The flag starts false, so the first tap asks for landscape and the next one asks for
            // portrait again.
            isLandScape = !isLandScape;
            changeOrientation(isLandScape);
        });
        ButtonGroup buttonGroup = findViewById(R.id.button_group);
        buttonGroup.setButtonGroupClickCallBack(this);
    }

    @Override
    public void clickButtonWithIndex(int index) {
        // Indexes other than 0, 1 and 2 do nothing.
        if (index == 0) {
            sendBroadcast(new Intent(GALLERY_EVENT));
            finish();
        } else if (index == 1) {
            takePhoto();
        } else if (index == 2) {
            takeVideo();
        }
    }

    public void takePhoto() {
    }

    /** Starts the recording clock when it is stopped, stops it when it runs. */
    public void takeVideo() {
        if (recordClock == null) {
            recTime = 0;
            recordClock = new Timer();
            // The first tick comes one second after the start and then one comes every second, so
            // recTime reads 1 at one second.
            recordClock.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Screens change their views and start recordings in setTime: it runs on the main thread.
                    runOnUiThread(BaseActivity.this::setTime);
                }
            }, 1000, 1000);
        } else {
            stopClock();
        }
    }

    public void setTime() {
        recTime++;
    }

    public void back() {
        finish();
    }

    public void changeIsMirror(boolean isMirror) {
    }

    public void changeOrientation(boolean isLandScape) {
        setRequestedOrientation(isLandScape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled here so that no tick reaches setTime after the screen is gone; otherwise the
        // Timer thread would keep running.
        stopClock();
    }

    private void stopClock() {
        if (recordClock != null) {
            recordClock.cancel();
            // Cleared so the next takeVideo starts a new Timer, because a cancelled Timer cannot
            // schedule again.
            recordClock = null;
        }
    }
}
