/*
 * Image view that clips its drawing to a circle, using the size stored by onSizeChanged when
 * onDraw builds the clip path.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {

    private Path path = new Path();
    private int width;
    private int height;

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the circular clip from lasting beyond this draw pass.
        canvas.save();
        // Clip the drawing to a circle centred in the view
        path.reset();
        // The centre and radius use integer halves of the width, so a 101-pixel-wide view gets
        // centre x 50 and radius 50. The height only sets the centre's y.
        path.addCircle(width/2, height/2, width/2, Path.Direction.CCW);
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context) {
        this(context, null);
    }
}
