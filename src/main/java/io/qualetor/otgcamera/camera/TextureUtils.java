/*
 * Two independent helpers: one renders a line of text into a bitmap sized to fit it, the other
 * uploads any bitmap as a GL texture. A text image made by the first can be handed to the second.
 */
package io.qualetor.otgcamera.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** Text pictures and 2D textures for the overlays drawn over camera frames. */
public class TextureUtils {
    /**
     * The text drawn in one line on a bitmap that just holds it.
     * @param textSizeDp text size in dp
     * @param padding space around the text, in pixels
     */
    public static Bitmap createTextImage(String text, int textSizeDp, String textColor, String backgroundColor, int padding) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(textColor));
        // Converts dp to pixels with the system display density: 14 dp at density 3 gives 42 px.
        paint.setTextSize(textSizeDp * Resources.getSystem().getDisplayMetrics().density);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The width comes from the ink bounds. The height comes from the font's ascent and
        // descent, so every text of one size gets the same height. Both are at least 1 because
        // createBitmap rejects 0.
        int width = Math.max(1, bounds.width() + 2 * padding);
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor(backgroundColor));
        // Shifting x by bounds.left puts the ink's left edge at padding; the baseline sits at
        // padding - ascent because ascent is negative.
        canvas.drawText(text, padding - bounds.left, padding - metrics.ascent, paint);
        return bitmap;
    }

    /** A new 2D texture holding the bitmap; returns its id. */
    public static int loadBitmapTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        // Needs a current GL context on the calling thread; the caller owns the returned texture
        // and must delete it.
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
