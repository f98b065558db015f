/*
 * Wraps one EGL window or pbuffer surface for OpenGL ES 2 drawing, while the display, config and
 * context are shared by every surface built on the same thread through a ThreadLocal and a
 * reference count. The constructor fetches or creates the thread's context, initializes it and
 * adds a reference, giving the reference back at once if setup fails. A caller then creates one
 * target surface, makes it current, draws, may set a presentation time, and swaps buffers. release
 * destroys the surface and drops the reference, and the last reference tears down the context,
 * terminates the display and releases the thread's EGL state.
 */
package io.qualetor.otgcamera.camera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

public class USBCameraEGLSurface {
    /**
     * The context object stays in the ThreadLocal after its last release, and the next surface on
     * that thread rebuilds it because initEGLContext starts over whenever mIsComplete is false.
     */
    private static ThreadLocal<USBCameraEGLContext> mSharedEGLContext = new ThreadLocal<>();

    private USBCameraEGLContext mEGLContext = null;
    /**
     * Stays EGL_NO_SURFACE until a create call succeeds; makeCurrent and swapBuffers pass it on
     * unchecked.
     */
    private EGLSurface mEGLTargetSurface = EGL14.EGL_NO_SURFACE;
    private boolean mIsInitialized = false;

    public USBCameraEGLSurface() {
        mEGLContext = mSharedEGLContext.get();
        if (mEGLContext == null) {
            mEGLContext = new USBCameraEGLContext();
            mSharedEGLContext.set(mEGLContext);
        }

        // The reference is added even when setup fails, so the release below balances it; if the
        // count falls to zero, the partly set up display is torn down.
        mIsInitialized = mEGLContext.initEGLContext();
        mEGLContext.addRef();
        if (!mIsInitialized) {
            mEGLContext.release();
            mEGLContext = null;
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public boolean createWindowSurface(Surface surface) {
        if (!isInitialized()) {
            return false;
        }

        // The list holds only its EGL_NONE terminator, so no window attributes are requested.
        int[] attribList = { EGL14.EGL_NONE };
        // Only the handle from the latest create call is kept, and it is the one release destroys.
        mEGLTargetSurface = EGL14.eglCreateWindowSurface(
            mEGLContext.mDisplay,
            mEGLContext.mConfig,
            surface,
            attribList,
            0
        );
        return mEGLTargetSurface != EGL14.EGL_NO_SURFACE;
    }

    public boolean createPbufferSurface(int width, int height) {
        if (!isInitialized()) {
            return false;
        }

        // For 640 by 480 this becomes {EGL_WIDTH, 640, EGL_HEIGHT, 480, EGL_NONE}; EGL reads pairs
        // until EGL_NONE.
        final int[] attribList = {
            EGL14.EGL_WIDTH, width,
            EGL14.EGL_HEIGHT, height,
            EGL14.EGL_NONE
        };

        mEGLTargetSurface = EGL14.eglCreatePbufferSurface(
            mEGLContext.mDisplay,
            mEGLContext.mConfig,
            attribList,
            0
        );
        return  mEGLTargetSurface != EGL14.EGL_NO_SURFACE;
    }

    public boolean makeCurrent() {
        if (mIsInitialized) {
            // The target serves as both the draw and the read surface.
            if (EGL14.eglMakeCurrent(
                    mEGLContext.mDisplay,
                    mEGLTargetSurface,
                    mEGLTargetSurface,
                    mEGLContext.mContext)) {
                return true;
            }
        }
        return false;
    }

    public void makeNothingCurrent() {
        if (mIsInitialized) {
            EGL14.eglMakeCurrent(
                    mEGLContext.mDisplay,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
            );
        }
    }

    /**
     * Precondition: construction succeeded; otherwise mEGLContext is null and this dereference
     * throws.
     */
    public void swapBuffers() {
        EGL14.eglSwapBuffers(
            mEGLContext.mDisplay,
            mEGLTargetSurface
        );
    }

    public void setTimestamp(long timestampNanos) {
        if (mIsInitialized) {
            // Sets the time attached to the next buffer swapped to this surface, so it must come
            // before swapBuffers.
            EGLExt.eglPresentationTimeANDROID(
                    mEGLContext.mDisplay,
                    mEGLTargetSurface,
                    timestampNanos
            );
        }
    }

    public void release() {
        // The surface is destroyed before the context reference is dropped, because that drop may
        // terminate the display the surface belongs to.
        if (mIsInitialized && mEGLTargetSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(
                mEGLContext.mDisplay,
                mEGLTargetSurface
            );
        }
        if (mEGLContext != null) {
            mEGLContext.release();
        }
        // Clearing the field makes finalize and a second release skip the same reference.
        mEGLContext = null;
        mIsInitialized = false;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Drops only the context reference; the target surface is not destroyed here.
            if (mEGLContext != null) {
                mEGLContext.release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Holds the display, config and context for one thread, plus a count of the surfaces that use
     * them.
     */
    private class USBCameraEGLContext {
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;

        public EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
        public EGLConfig mConfig = null;
        public EGLContext mContext = EGL14.EGL_NO_CONTEXT;

        private int mRefCounter = 0;
        private boolean mIsComplete = false;

        public boolean initEGLContext() {
            // Later surfaces on the same thread reuse a finished setup without touching EGL.
            if (mIsComplete) {
                return true;
            }

            // Get the default display.
            mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (mDisplay == EGL14.EGL_NO_DISPLAY) {
                return false;
            }

            final int[] version = new int[2];
            // The major version goes to index 0 and the minor to index 1; neither is read
            // afterwards.
            if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
                return false;
            }

            // Asks for 8-bit RGBA, ES 2 renderable configs; with an array of length 1, at most one
            // config is returned.
            final int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            };

            int[] numConfigs = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            if (!EGL14.eglChooseConfig(
                    mDisplay,
                    attribList, 0,
                    configs, 0, configs.length,
                    numConfigs, 0)) {
                return false;
            }
            mConfig = configs[0];

            final int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            };
            // EGL_NO_CONTEXT as the share context means no objects are shared with other contexts;
            // client version 2 matches the ES 2 renderable bit above.
            mContext = EGL14.eglCreateContext(
                mDisplay,
                mConfig,
                EGL14.EGL_NO_CONTEXT,
                contextAttribs,
                0
            );
            // Failures before this point return with the display still initialized, and release
            // then tears it down.
            mIsComplete = mContext != EGL14.EGL_NO_CONTEXT;
            return mIsComplete;
        }

        public void addRef() {
            ++mRefCounter;
        }

        /**
         * With two surfaces the count is 2: the first release leaves 1 and returns, and the second
         * drops it to 0 and tears everything down.
         */
        public void release() {
            if (--mRefCounter > 0) {
                return;
            }

            if (mDisplay != EGL14.EGL_NO_DISPLAY) {
                // Unbinding first lets eglDestroyContext free the context at once, since EGL
                // defers destroying a context while it is current.
                EGL14.eglMakeCurrent(
                        mDisplay,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT
                );

                if (mContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(mDisplay, mContext);
                }

                EGL14.eglTerminate(mDisplay);
            }
            // Runs even when no display was obtained, clearing this thread's EGL state.
            EGL14.eglReleaseThread();

            // Resetting the handles lets a later initEGLContext rebuild from scratch.
            mDisplay = EGL14.EGL_NO_DISPLAY;
            mConfig = null;
            mContext = EGL14.EGL_NO_CONTEXT;

            mIsComplete = false;
        }
    }
}
