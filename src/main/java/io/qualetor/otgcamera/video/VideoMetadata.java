package io.qualetor.otgcamera.video;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** What is known of a recording, saved beside it as JSON. */
public class VideoMetadata {
    private static final String TAG = "VideoMetadata";

    public static class CameraFrameFormat {
        public int mWidth;
        public int mHeight;
        public int mFps;
    }

    public Date mDateTimeTaken;
    public CameraFrameFormat[] mCameraFrameFormats;
    public String mHospital;
    public String mHospitalUnit;
    public long mRunningTimeInNs;
    public long mNumberOfFrames;

    public boolean saveToFile(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            JSONArray formats = new JSONArray();
            if (mCameraFrameFormats != null) {
                for (CameraFrameFormat format : mCameraFrameFormats) {
                    formats.put(new JSONObject().put("width", format.mWidth).put("height", format.mHeight)
                            .put("fps", format.mFps));
                }
            }
            JSONObject json = new JSONObject()
                    .put("dateTimeTaken", mDateTimeTaken == null ? 0 : mDateTimeTaken.getTime())
                    .put("cameraFrameFormats", formats)
                    .put("hospital", mHospital)
                    .put("hospitalUnit", mHospitalUnit)
                    .put("runningTimeInNs", mRunningTimeInNs)
                    .put("numberOfFrames", mNumberOfFrames);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot save " + path, e);
            return false;
        }
    }
}
