package io.qualetor.otgcamera.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class CommonUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Lets the media store index a saved file of the given album folder. */
    public static void scanFile(Context context, String path, String folder) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
