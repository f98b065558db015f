/*
 * Declares the two calls a frame source must answer; it holds no state or default behaviour.
 */
package io.qualetor.kycamera.Utils.mediaRecorder;

/**
 * The source PPMediaRecorder pulls frames from: next() gives the current frame (a Bitmap, or null while there is
 * none) and videoSaved reports the end of a recording.
 */
public interface BitmapProvider {
    Object next();

    void videoSaved(boolean isSaved);
}
