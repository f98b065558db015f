/*
 * Shows frames from a USB camera or an external producer inside a child SurfaceView, with pinch
 * zoom, drag panning, rotation and an optional circular clip. The producer writes into a proxy
 * Surface backed by a SurfaceTexture on a GL texture. Each new frame is latched and drawn on the
 * shared render thread into an EGL window surface made from the SurfaceView's surface, with an
 * overlay renderer drawn on top. onLayout turns the zoom and pan state into the SurfaceView's
 * bounds and a normalized clip region, which the next draw uses as the texture rectangle. Frame
 * size, the camera and drawing are guarded by mLockObject, and the constructor blocks until the
 * render thread has created the proxy surface.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import io.qualetor.otgcamera.utils.DeviceInfoUtil;
import io.qualetor.otgcamera.utils.OTGSettingUtils;
import io.qualetor.otgcamera.utils.RenderThread;

import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.List;

public class USBCameraPreview extends ViewGroup implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Upper zoom bound relative to the fit scale; with mBaseScale 0.5 the largest allowed mScale
     * is 2.0.
     */
    private final static float maxScaleFactor = 4.f;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Run by the gesture detector only after a tap is confirmed not to be part of a double tap.
     */
    private Runnable mSingleTapHandler;

    public SurfaceView mSurfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; when a camera is set, it decides whether
     * the SurfaceView buffer is resized at once.
     */
    private boolean mSurfaceActive = false;

    private UpDateShowingFrameCallBack upDateShowingFrameCallBack;

    private final int MAX_CLICK_DURATION = 200;
    private long startClickTime = 0;

    /**
     * Cycles 0..3 and indexes the transformation table in doRotate.
     */
    private int rotationIndex = 0;
    /**
     * When true, drawTexture returns before drawing, so the surface keeps its last image while
     * frames are still latched and reported.
     */
    public Boolean isFreeze = false;

    ///////////////////////////////////////////////////////////////////////////
    // VARS
    ///////////////////////////////////////////////////////////////////////////
    private USBCameraTexture mCameraTexture;
    private YCameraFboRender mFboRender;
    /**
     * Reapplied to the clip rectangle each time transform() rebuilds mClipRegion.
     */
    private USBCameraTexture.Transformation mTransformation = USBCameraTexture.Transformation.NONE;

    /**
     * The producer writes into mProxySurface; mEGLSurface wraps the SurfaceView's surface. All
     * three are created and released on the render thread.
     */
    private Surface mProxySurface;
    private SurfaceTexture mProxySurfaceTexture;
    private USBCameraEGLSurface mEGLSurface = null;

    private CameraFrameCallback mCameraFrameCallback = null;
    private SnapshotCallback mSnapshotCallback = null;
    private USBCamera mUSBCamera;

    /**
     * Visible part of the frame as fractions 0..1 of its width and height; mClipRegion is the
     * buffer built from it and passed to setTexRect.
     */
    private RectF mClipRegionRect = new RectF();
    private FloatBuffer mClipRegion = USBCameraTexture.textureBoxToFloatBuffer(null);

    /**
     * Guards frame size, the camera reference, the frame callback and each draw.
     */
    private final Object mLockObject = new Object();
    /**
     * -1 means no frame size is known: onLayout hides the surface and drawTexture draws nothing.
     */
    private int mCameraFrameWidth = -1;
    private int mCameraFrameHeight = -1;

    // Properties used to move and scale the frame
    private float mDX = 0; // in display coordinates
    /**
     * Top-left corner of the whole scaled frame in view pixels; negative when zoomed in and
     * panned.
     */
    private float mDY = 0; // in display coordinates

    /**
     * Screen pixels per frame pixel; mBaseScale is the scale at which the whole frame fits the
     * viewport.
     */
    private float mScale = 1.f; // relative to whole clip region
    private float mBaseScale = 1.f; // minimum mScale

    /**
     * Size in frame pixels of the part of the frame that is on screen, set by onLayout.
     */
    private int mFrameShowingWidth = 0; //真实显示的宽
    private int mFrameShowingHeight = 0; //真实显示的高

    public boolean isLandScape;
    public boolean isOtoScope ;

    private int widthSize,heightSize;

    private ClickPreviewCallBack clickPreviewCallBack;

    /**
     * Set when the frame source changes so the next onLayout refits and recenters the frame.
     */
    public boolean mResetZoomOnNextLayout = false;

    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Cleared at scale begin so a pinch never also pans; set again on the next ACTION_DOWN.
     */
    private boolean mIsTrackingMovement = false;

    /**
     * Lets the constructor wait until the render thread has created the proxy surface.
     */
    private final Object mBarrier = new Object();//初始化机制

    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
    public USBCameraPreview(Context context) {
        super(context);
        init();
    }

    public USBCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Reapplies the current transformation to the current clip rectangle; onLayout calls it after
     * recomputing the rectangle.
     */
    public void transform() {
        transform(mTransformation);
    }

    /**
     * Only rebuilds the buffer; nothing is redrawn until the next drawTexture picks it up.
     */
    public void transform(USBCameraTexture.Transformation transformation) {
        mTransformation = transformation;
        mClipRegion = USBCameraTexture.textureBoxToFloatBuffer(mClipRegionRect, transformation);
    }

    //旋转
    public void doRotate() {
        // Steps NONE, 90, 180, 270 and back to NONE, applying the step to mCameraTexture directly
        // rather than to mTransformation.
        final USBCameraTexture.Transformation[] trans = {
                USBCameraTexture.Transformation.NONE,
                USBCameraTexture.Transformation.ROTATION_90,
                USBCameraTexture.Transformation.ROTATION_180,
                USBCameraTexture.Transformation.ROTATION_270
        };

        rotationIndex++;
        if (rotationIndex > 3) rotationIndex = 0;

        mCameraTexture.transform(trans[rotationIndex]);
    }

    /**
     * The render thread reads this field once per frame; setting null stops the notifications.
     */
    public void setCameraFrameCallback(CameraFrameCallback callback) {
        synchronized (mLockObject) {
            mCameraFrameCallback = callback;
        }
    }

    //开关白平衡
    public void toggleWhiteBalance() {
        // Flips a shared flag; the same flag is applied again whenever a camera is set.
        DeviceInfoUtil.getInstance().imageEnhance = !DeviceInfoUtil.getInstance().imageEnhance;
        if (DeviceInfoUtil.getInstance().imageEnhance) {
            openBalanceControl();
        } else {
            closeBalanceControl();
        }
    }

    //打开白平衡(手动)
    private void openBalanceControl() {
        if (mUSBCamera == null)
            return;

        List<USBCamera.VideoControl> videoControlList = mUSBCamera.getVideoControls();
        for (int i = 0; i < videoControlList.size(); i++) {
            USBCamera.VideoControl videoControl = videoControlList.get(i);
            if (videoControl.mNameInPreferences.equals("whiteBalance")) {
                videoControl.setAutoMode(false);
                videoControl.setCurrent(videoControl.mMaxValue);
            }
        }
        Log.d("TAG", "openBalanceControl: " + videoControlList);
    }

    //关闭白平衡(默认)
    private void closeBalanceControl() {
        if (mUSBCamera == null)
            return;

        List<USBCamera.VideoControl> videoControlList = mUSBCamera.getVideoControls();
        for (int i = 0; i < videoControlList.size(); i++) {
            USBCamera.VideoControl videoControl = videoControlList.get(i);
            if (videoControl.mNameInPreferences.equals("whiteBalance")) {
                videoControl.setAutoMode(true);
                videoControl.setCurrent(videoControl.mDefault);
            }
        }
        Log.d("TAG", "closeBalanceControl: " + videoControlList);
    }

    //拍照
    public void snapshot(SnapshotCallback callback) {
        synchronized (mLockObject) {
            // Requires a known frame size; with -1, createBitmap throws. The callback runs on the
            // SurfaceView's handler: success for PixelCopy.SUCCESS, error for any other result.
            final Bitmap bitmap = Bitmap.createBitmap(mCameraFrameWidth, mCameraFrameHeight, Bitmap.Config.ARGB_8888);
            // Copies what the SurfaceView shows, meaning the clipped, zoomed region with the
            // overlay, not the raw camera frame.
            PixelCopy.request(mSurfaceView, bitmap, copyResult -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    callback.success(bitmap);
                } else {
                    callback.error();
                }
            }, mSurfaceView.getHandler());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PROTECTED METHODS
    ///////////////////////////////////////////////////////////////////////////
    private void init() {
        isLandScape = true ;
        // Read once here; draw and onMeasure use it to decide on the circular clip.
        isOtoScope = OTGSettingUtils.getIsOtoScope();

        // Start render thread
        RenderThread.startRenderThread();
        RenderThread.render(() -> {
            synchronized (mBarrier) {
                // Created on the render thread, as every later use of the texture is.
                mCameraTexture = new USBCameraTexture(getContext());
                mProxySurfaceTexture = new SurfaceTexture(mCameraTexture.getTextureId());
                // New frames arrive through onFrameAvailable, which hands the work back to the
                // render thread.
                mProxySurfaceTexture.setOnFrameAvailableListener(this);
                mProxySurface = new Surface(mProxySurfaceTexture);

                mBarrier.notify();
            }
        });

        synchronized (mBarrier) {
            try {
                // Loops on the field, so a wakeup before the surface exists does not end the wait.
                while (mProxySurface == null) {
                    mBarrier.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        mSurfaceActive = false;
        mSurfaceView = new SurfaceView(getContext());
        mSurfaceView.getHolder().addCallback(this);

        mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        // Stays hidden until onLayout knows both a frame size and a non-empty viewport.
        mSurfaceView.setVisibility(GONE);
        addView(mSurfaceView);

        //双指缩放
        mScaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mIsTrackingMovement = false;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                if (mSurfaceView == null)
                    return true;

                // Example: base 0.5, mScale 1.8 and factor 1.25 give 2.25, which is clamped to
                // 2.0.
                float scale = mScale * detector.getScaleFactor();
                // From the fit scale (whole frame) up to maxScaleFactor times it.
                scale = Math.max(mBaseScale, Math.min(scale, mBaseScale * maxScaleFactor));

                float x = detector.getFocusX();
                float y = detector.getFocusY();
                // Keeps the frame point under the pinch focus fixed. With x 500, mDX 100 and scale
                // 1 to 2, mDX becomes -300, and frame point 400 stays at -300 + 400*2 = 500.
                mDX = x + (mDX - x) * scale / mScale;
                mDY = y + (mDY - y) * scale / mScale;
                mScale = scale;


                Log.d("TAG", "onScale: " + scale);

                // onLayout clamps the new offsets and re-lays the surface.
                requestLayout();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mSingleTapHandler != null) mSingleTapHandler.run();
                return true;
            }
        });
    }

    public void setSingleTapHandler(Runnable handler) {
        mSingleTapHandler = handler;
    }

    //获取宽高
    public int getFrameShowingWidth() {
        return mFrameShowingWidth;
    }

    public int getFrameShowingHeight() {
        return mFrameShowingHeight;
    }

    public void setUpDateShowingFrameCallBack(UpDateShowingFrameCallBack updateShowingFrameCallBack) {
        this.upDateShowingFrameCallBack = updateShowingFrameCallBack;
    }

    public void setClickPreviewCallBack(ClickPreviewCallBack callBack) {
        this.clickPreviewCallBack = callBack;
    }

    //位置和大小改变
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int frameWidth;
        int frameHeight;
        // The frame size can change on another thread, so it is read once under the lock.
        synchronized (mLockObject) {
            frameWidth = mCameraFrameWidth;
            frameHeight = mCameraFrameHeight;
        }

        // Get view port and frame sizes
        int totalWidth = (r - l);
        int w = totalWidth - (getPaddingLeft() + getPaddingRight());
        int totalHeight = (b - t);
        int h = totalHeight - (getPaddingTop() + getPaddingBottom());
        Log.d("PREVIEW", String.format("totalWidth: %d, totalHeight:%d", w, h));
        if (frameWidth <= 0 || frameHeight <= 0 || w <= 0 || h <= 0) {
            // Hide surface if no video or no UI
            mSurfaceView.setVisibility(GONE);
            return;
        }

        float vpWidth = w;
        float vpHeight = h;
        float fWidth = frameWidth;
        float fHeight = frameHeight;

        float vpLeft = getPaddingLeft();
        float vpTop = getPaddingTop();
        float vpRight = vpLeft + vpWidth;
        float vpBottom = vpTop + vpHeight;
        float vpCenterX = vpLeft + vpWidth / 2;
        float vpCenterY = vpTop + vpHeight / 2;

        // Reset zoom level if layout has changed or requested by external call
        if (changed || mResetZoomOnNextLayout) {
            if (isLandScape || isOtoScope) {
                mScale = Math.min(vpWidth / fWidth, vpHeight / fHeight);
            } else {
                mScale = Math.min(vpWidth / fWidth, vpHeight / fHeight);
            }

            mDX = vpCenterX - fWidth * mScale / 2;
            mDY = vpCenterY - fHeight * mScale / 2;

            // Pinch zoom never goes below this fit scale.
            mBaseScale = Math.min(vpWidth / fWidth, vpHeight / fHeight);
            mResetZoomOnNextLayout = false;
        }

        // Apply constraints to zoom level for keeping frame always in viewport area
        float frameWidthOnScreen = mScale * fWidth;
        float frameHeightOnScreen = mScale * fHeight;

        // A frame narrower than the viewport is centered. Otherwise mDX is clamped to [vpRight -
        // width, vpLeft], e.g. [-1080, 0] for 2160 px in 1080, so no empty band shows.
        if (frameWidthOnScreen < vpWidth) {
            mDX = vpCenterX - frameWidthOnScreen / 2;
        } else {
            mDX = Math.min(vpLeft, Math.max(mDX, vpRight - frameWidthOnScreen));
        }

        if (frameHeightOnScreen < vpHeight) {
            mDY = vpCenterY - frameHeightOnScreen / 2;
        } else {
            mDY = Math.min(vpTop, Math.max(mDY, vpBottom - frameHeightOnScreen));
        }

        // Layout surface view
        float left = Math.max(mDX, getPaddingLeft());
        float top = Math.max(mDY, getPaddingTop());
        float right = Math.min(mDX + frameWidthOnScreen, totalWidth - getPaddingRight());
        float bottom = Math.min(mDY + frameHeightOnScreen, totalHeight - getPaddingBottom());

        // Calculate clipping region
        mClipRegionRect.left = (left - mDX) / frameWidthOnScreen;
        mClipRegionRect.top = (top - mDY) / frameHeightOnScreen;
        mClipRegionRect.right = (right - mDX) / frameWidthOnScreen;
        mClipRegionRect.bottom = (bottom - mDY) / frameHeightOnScreen;

        transform();

        //计算要显示的大小
        mFrameShowingWidth = Math.round((right - left) / mScale);
        mFrameShowingHeight = Math.round((bottom - top) / mScale);

        //回调刷新 图片大小 放大倍数
        if (upDateShowingFrameCallBack != null) {
            // The zoom is passed relative to the fit scale, so 1.0 means the whole frame fits.
            upDateShowingFrameCallBack.updateFrame(mCameraFrameWidth, mCameraFrameHeight, mScale / mBaseScale);
        }

        // The float bounds are truncated toward zero.
        mSurfaceView.layout((int) left, (int) top, (int) right, (int) bottom);
        mSurfaceView.setVisibility(VISIBLE);

        Log.d("PREVIEW", String.format("mScale:%f, mBaseScale:%f ", mScale, mBaseScale));
        Log.d("PREVIEW", String.format("mFrameShowingWidth: %d, mFrameShowingHeight:%d", mFrameShowingWidth, mFrameShowingHeight));
        Log.d("PREVIEW", String.format("mClipRegionRect.left: %2f, right: %2f, top: %2f, bottom: %2f", mClipRegionRect.left, mClipRegionRect.right, mClipRegionRect.top, mClipRegionRect.bottom));
        Log.d("PREVIEW", String.format("surface_l: %2f, surface_r: %2f, surface_t: %2f, surface_b: %2f", left, right, top, bottom));
        Log.d("PREVIEW", String.format("l: %d, r: %d, t: %d, b: %d", l, r, t, b));
        Log.d("PREVIEW", String.format("w: %2f, h: %2f, fw: %2f, fh: %2f", vpWidth, vpHeight, fWidth, fHeight));
        Log.d("PREVIEW", String.format("mDX: %2f, mDY: %2f, frameWidth: %d, frameHeight: %d", mDX, mDY, frameWidth, frameHeight));

        // Redraws so the new clip region shows even if no new frame arrives.
        redrawTexture();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //重新在onMeasure()中设置一下宽高
        if (isOtoScope) {
            // In otoscope mode, the measured size less 20 px is stored for the circle drawn in
            // draw.
            widthSize = MeasureSpec.getSize(widthMeasureSpec) - 20;
            heightSize = MeasureSpec.getSize(heightMeasureSpec) - 20;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Log.e("onDraw", "draw: test");
        //剪切View，根据isLandScape条件决定传入的宽和高
        if (isOtoScope) {
            Path path = new Path();
            float radius;
            if (isLandScape) {
                radius = (heightSize - 60) / 2;
                Log.d("XXXXX", "widthSize: " + widthSize);
                Log.d("XXXXX", "heightSize: " + heightSize);
                path.addCircle(widthSize / 2, heightSize / 2, radius, Path.Direction.CCW);
            } else {
                radius = (widthSize - 60) / 2;
                path.addCircle(widthSize / 2, heightSize / 2 - 65, radius, Path.Direction.CCW);
            }
            // Region.Op.REPLACE is only used below Android P, where the platform still accepts it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canvas.clipPath(path);
            } else {
                canvas.clipPath(path, Region.Op.REPLACE);
            }
        }
        super.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event before the manual drag handling; returning true keeps the
        // whole gesture coming here.
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                startClickTime = Calendar.getInstance().getTimeInMillis();
                final float x = ev.getX();
                final float y = ev.getY();
                mLastTouchX = x;
                mLastTouchY = y;
                mIsTrackingMovement = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Pans only with one pointer and no pinch running; onLayout clamps the new
                // offsets.
                if (mIsTrackingMovement && ev.getPointerCount() <= 1) {
                    // Only calculate deltas if single finger is used (two fingers use pinch-to-zoom)
                    final float x = ev.getX();
                    final float y = ev.getY();

                    if (!mScaleDetector.isInProgress()) {
                        mDX = mDX + (x - mLastTouchX);
                        mDY = mDY + (y - mLastTouchY);
                    }

                    // Updated even during a pinch, so panning after it does not jump.
                    mLastTouchX = x;
                    mLastTouchY = y;

                    requestLayout();
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                mIsTrackingMovement = false;
                break;
            }
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mLockObject) {
            mSurfaceActive = true;
            mSurface = holder.getSurface();
            if (mCameraFrameWidth > 0 && mCameraFrameHeight > 0) {
                holder.setFixedSize(mCameraFrameWidth, mCameraFrameHeight);
            }

            RenderThread.render(() -> {
                USBCameraTexture.initializeDrawContext();
                if (mEGLSurface != null) {
                    mEGLSurface.release();
                }
                mEGLSurface = new USBCameraEGLSurface();
                mEGLSurface.createWindowSurface(holder.getSurface());
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mLockObject) {
            mSurfaceActive = false;
            mSurface = null;

            // Release GL resources
            RenderThread.render(() -> {
                if (mEGLSurface != null) {
                    mEGLSurface.release();
                }
                mEGLSurface = null;
            });
        }
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        RenderThread.render(() -> {
            try {
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            drawTexture();

            CameraFrameCallback callback = mCameraFrameCallback;
            if (callback != null) {
                callback.newFrame(surfaceTexture.getTimestamp());
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////
    private void drawTexture() {
        if (mEGLSurface == null)
            return;
        if (isFreeze)
            return;

        synchronized (mLockObject) {
            mEGLSurface.makeCurrent();
            if (mCameraFrameWidth > 0 && mCameraFrameHeight > 0) {
                mCameraTexture.setViewport(0, 0, mCameraFrameWidth, mCameraFrameHeight);
                mCameraTexture.setTexRect(mClipRegion);
                mCameraTexture.draw();
                mCameraTexture.setTexRect(null);
                // The time, patient ID and logo are drawn over the frame.
                if (mFboRender == null) {
                    mFboRender = new YCameraFboRender(getContext());
                    mFboRender.onCreate();
                }
                if (mFboRender.viewportWidth != mCameraFrameWidth || mFboRender.viewportHeight != mCameraFrameHeight) {
                    mFboRender.onChange(0, 0, mCameraFrameWidth, mCameraFrameHeight);
                }
                mFboRender.onDraw();
            }
        }
        // Buffers are swapped outside the lock, even when nothing was drawn.
        mEGLSurface.swapBuffers();
    }

    /**
     * Binds the camera texture before drawing, for redraws that do not follow updateTexImage, such
     * as after a layout.
     */
    private void redrawTexture() {
        RenderThread.render(() -> {
            mCameraTexture.bindTexture();
            drawTexture();
        });
    }


    /**
     * Holds the holder's surface between surfaceCreated and surfaceDestroyed.
     */
    private Surface mSurface;

    /**
     * A compare-and-set: with a non-null previous, it does nothing, not even the zoom reset,
     * unless previous is the current camera. The old camera is detached and the size reset. White
     * balance is applied, colorspace and size are taken from the new camera's format, and the
     * camera then renders into the proxy surface.
     */
    public void setUSBCameraIfPreviousValuesMatches(USBCamera camera, USBCamera previous) {
        synchronized (mLockObject) {
            if ((previous != null) && (mUSBCamera != previous))
                return;

            if (mUSBCamera != null) {
                mUSBCamera.setRenderingSurface(null);
                mCameraFrameHeight = -1;
                mCameraFrameWidth = -1;
            }

            // Update sources
            mUSBCamera = camera;

            //白平衡
            if (DeviceInfoUtil.getInstance().imageEnhance) {
                openBalanceControl();
            } else {
                closeBalanceControl();
            }

            if (mUSBCamera != null) {
                USBCamera.FrameFormat format = camera.getCurrentFormat();
                if (format != null) {
                    // Check frame size change
                    mCameraFrameWidth = format.getWidth();
                    mCameraFrameHeight = format.getHeight();

                    // YUY2, I420 and M420 are treated as YUV; every other format name as RGB.
                    switch (format.getFormat()) {
                        case "YUY2":
                        case "I420":
                        case "M420":
                            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.YUV);
                            break;
                        default:
                            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.RGB);
                            break;
                    }
                    if (mSurfaceActive) {
                        // Posted so the holder is resized on the view's thread.
                        post(() -> {
                            mSurfaceView.getHolder().setFixedSize(mCameraFrameWidth, mCameraFrameHeight);
                        });
                    }
                }

                // If no format is reported, the camera still gets the proxy surface, but the size
                // stays -1 and the view stays hidden.
                mUSBCamera.setRenderingSurface(mProxySurface);
            }
        }

        // Posted outside the lock; the next layout refits and recenters the frame.
        post(() -> {
            mResetZoomOnNextLayout = true;
            requestLayout();
        });
    }

    public void setUSBCamera(USBCamera camera) {
        // A null camera detaches the current one and leaves the size at -1, so the next layout
        // hides the surface.
        setUSBCameraIfPreviousValuesMatches(camera, null);
    }

    /**
     * Lets an external producer draw into the proxy surface: the camera is detached, the frame and
     * proxy buffer size are set, and the colorspace is RGB.
     */
    public Surface setExternalRenderer(int frameWidth, int frameHeight) {
        synchronized (mLockObject) {
            if (mUSBCamera != null) {
                mUSBCamera.setRenderingSurface(null);
            }
            mUSBCamera = null;
            mCameraFrameWidth = frameWidth;
            mCameraFrameHeight = frameHeight;
            mProxySurfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.RGB);
        }

        post(() -> {
            mResetZoomOnNextLayout = true;
            requestLayout();
        });

        return mProxySurface;
    }

    /**
     * Releases the proxy surface, its SurfaceTexture and the camera texture on the render thread
     * in that order, then clears the fields.
     */
    public void releaseGPUResources() {
        // Release GL resources
        RenderThread.render(() -> {
            mProxySurface.release();
            mProxySurfaceTexture.release();
            mCameraTexture.release();

            // Clear references
            mProxySurface = null;
            mProxySurfaceTexture = null;
            mCameraTexture = null;
        });
    }

    /**
     * Returns null once releaseGPUResources has run on the render thread.
     */
    public USBCameraTexture getCameraTexture() {
        return mCameraTexture;
    }

    /**
     * Called on the render thread after each drawn frame, with the SurfaceTexture timestamp in
     * nanoseconds.
     */
    public static interface CameraFrameCallback {
        void newFrame(long timestamp);
    }

    /**
     * Called on the SurfaceView's handler thread with the copied bitmap or on failure.
     */
    public interface SnapshotCallback {
        void success(Bitmap bitmap);

        void error();
    }

    public interface ClickPreviewCallBack {
        void onClicked();
    }

    /**
     * Called from onLayout with the frame size and the zoom relative to the fit scale.
     */
    public interface UpDateShowingFrameCallBack {
        void updateFrame(int frameWidth, int frameHeight, float scale);
    }
}
