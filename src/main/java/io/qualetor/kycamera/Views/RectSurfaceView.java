/*
 * Draws each given Bitmap straight onto its surface, stretched over the whole view on a black
 * fill.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows camera frames. SetBitmap may be called off the UI thread, so each frame is drawn through the surface
 * holder, scaled into the view.
 */
public class RectSurfaceView extends SurfaceView {
    private Bitmap mBitmap;
    /**
     * Reused for every frame to avoid an allocation per draw.
     */
    private final Rect mDestRect = new Rect();

    public RectSurfaceView(Context context) {
        super(context);
    }

    public RectSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return; // no surface yet: the frame is kept as the current one
        }
        try {
            canvas.drawColor(Color.BLACK);
            // Stretched, not fitted: a 640x480 frame in a 1080x1920 view is scaled by 1.6875
            // across and by 4 down.
            mDestRect.set(0, 0, getWidth(), getHeight());
            // A null source rectangle takes the whole bitmap.
            canvas.drawBitmap(bitmap, null, mDestRect, null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
