/*
 * Decodes each JPEG it is given and draws it at once on the surface, fitted, centred, mirrored and
 * turned through one matrix.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the KY camera's JPEG frames, turned by degree (the camera's angle) about the view's centre and mirrored
 * when isMirror is set.
 */
public class KYSurfaceView extends SurfaceView {
    /**
     * Degrees; positive values turn the frame clockwise on screen.
     */
    public float degree;
    public boolean isMirror;
    public boolean isLandScape;
    private Bitmap mBitmap;

    public KYSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawBitmap(byte[] jpeg) {
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (frame == null) {
            return;
        }
        mBitmap = frame;
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return; // no surface yet
        }
        try {
            // Fit factor: a 1280x720 frame in a 1080x1920 view gives min(0.84375, 2.67) = 0.84375.
            float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
            Matrix matrix = new Matrix();
            // Order matters: the frame's centre goes to the origin first, so the mirror and the
            // turn pivot on it, and only then does it move to the view's centre.
            matrix.postTranslate(-frame.getWidth() / 2f, -frame.getHeight() / 2f);
            matrix.postScale(isMirror ? -scale : scale, scale);
            matrix.postRotate(degree);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, matrix, null);
        } finally {
            // Posted in finally so the surface is unlocked even when drawing throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
