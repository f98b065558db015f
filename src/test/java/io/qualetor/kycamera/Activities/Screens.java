/*
 * Reads the state of the TD500 and UDP camera screens, which share JeetBaseActivity: the frame
 * held in their RectSurfaceView and the media files they wrote. Both helpers are stateless and
 * used by TDCameraActivityTest and XRHCameraActivityTest.
 */
package io.qualetor.kycamera.Activities;

import android.app.Activity;
import android.graphics.Bitmap;

import io.qualetor.kycamera.Views.RectSurfaceView;

import java.io.File;
import java.lang.reflect.Field;

/** Test helper: what a Wi-Fi screen shows and has saved. */
final class Screens {
    private Screens() {
    }

    /** The frame the screen's picture view shows now. */
    static Bitmap shown(JeetBaseActivity screen) {
        try {
            // mBitmap is private, so it is read by reflection; null means no frame has been drawn
            // yet, which openScreen in both tests waits past.
            Field field = RectSurfaceView.class.getDeclaredField("mBitmap");
            field.setAccessible(true);
            return (Bitmap) field.get(screen.mVideoView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The files with the extension under the app's external files dir JTSEE/. */
    static File[] saved(Activity screen, String extension) {
        // JTSEE is the folder Links.reset empties; listFiles returns null when it is missing,
        // which is given back as an empty array.
        File[] files = new File(screen.getExternalFilesDir(null), "JTSEE").listFiles((d, n) -> n.endsWith(extension));
        return files == null ? new File[0] : files;
    }
}
