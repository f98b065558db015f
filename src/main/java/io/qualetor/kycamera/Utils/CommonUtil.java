/*
 * Keeps one shared instance that carries a camera screen's device info and texts from the caller
 * into the started screen. It also offers static helpers for measuring text, creating and writing
 * image files, timestamps, and rotating and circle-cropping bitmaps. The connect methods store
 * their maps in the instance fields before starting the activity, and a later connect call
 * replaces them.
 */
package io.qualetor.kycamera.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;

import io.qualetor.kycamera.Activities.TDCameraActivity;
import io.qualetor.kycamera.Activities.XRHCameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shared state of the Wi-Fi camera screens (the device info and texts they open with, the latest frame) and the
 * file and picture helpers they use.
 */
public class CommonUtil {
    private static CommonUtil instance;

    public Context mContext;
    /**
     * Raw maps held by reference: the caller's map object itself is stored.
     */
    public HashMap deviceInfo;
    public HashMap multiTextMap;
    public Bitmap bitmap;

    /**
     * Created on first use; synchronized so that two threads can't each make their own instance.
     */
    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    /** Keeps the device info and texts for the TD500 screen, then opens it. */
    public void connectToTD500CameraWithDeviceInfo(Context context, HashMap deviceInfo, HashMap multiTextMap) {
        openCameraScreen(context, deviceInfo, multiTextMap, TDCameraActivity.class);
    }

    /** Keeps the device info and texts for the UDP camera screen, then opens it. */
    public void connectToXRHCameraWithDeviceInfo(Context context, HashMap deviceInfo, HashMap multiTextMap) {
        openCameraScreen(context, deviceInfo, multiTextMap, XRHCameraActivity.class);
    }

    private void openCameraScreen(Context context, HashMap deviceInfo, HashMap multiTextMap, Class<?> screen) {
        this.deviceInfo = deviceInfo;
        this.multiTextMap = multiTextMap;
        Intent intent = new Intent(context, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static int getStringWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public static int getStringHeight(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /** Creates the file (and its folders) if it is not there yet; true when the file exists afterwards. */
    public static boolean createFileInfSdcard(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // The folders are made first because createNewFile fails when the parent is missing. The
        // mkdirs result is not checked, so that failure shows up as an IOException from
        // createNewFile.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file.exists() || file.createNewFile();
    }

    /** Writes the bitmap to the file: PNG for a .png path, JPEG otherwise. */
    public static boolean bytesToImageBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        // The check ignores case, so a path ending in .PNG is written as PNG; every other ending,
        // such as .jpg or none, gives JPEG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 100 is the highest JPEG setting and is ignored for PNG; the try block closes
            // the stream even when compress fails.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Lets the media store index a saved file of the given album folder. */
    public static void scanFile(Context context, String path, String folder) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The time as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getMsecTimeFromLong(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // device's time zone decides the digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(millis));
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // Any multiple of 360, such as 0, -360 or 720, returns the same Bitmap object rather than
        // a copy.
        if (degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filtered copy takes the turned size: a 640x480 bitmap turned 90 degrees comes out
        // 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The picture cut to the largest centred circle; outside it is transparent. */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as the mask; with SRC_IN the bitmap then lands only where the
        // circle left pixels, and the corners stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Example: a 640x480 picture gives a 480x480 output, with left (640-480)/2 = 80 and top 0,
        // so the middle square is taken.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
