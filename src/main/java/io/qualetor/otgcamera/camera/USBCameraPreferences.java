/*
 * Keeps per-camera settings (display pane, frame size, frame rate, format and named video-control
 * values) in one static list keyed by vendor id, product id and serial. The whole list is stored
 * as a single JSON array string through GlobalSettings: readFromPreferences parses that string and
 * appends entries, and saveToPreferences rebuilds and overwrites it. getPreferencesForCamera finds
 * an entry or creates one with defaults, and new entries only reach storage on the next save.
 * Control values use Long.MAX_VALUE as the unset marker, both when a name is absent and after a
 * reset.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;

import io.qualetor.otgcamera.setting.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USBCameraPreferences {

    /**
     * Saved by ordinal, so reordering these constants changes which pane a stored value maps back
     * to.
     */
    public enum Pane {
        Auto,
        First,
        Second,
    }

    /**
     * These strings are the JSON field names of the stored form; changing one stops earlier saved
     * data from being read.
     */
    public static final String parametersName = "parameters";

    public static final String paneName = "pane";
    public static final String vidName = "vid";
    public static final String pidName = "pid";
    public static final String serialName = "serial";

    public static final String frameWidthName = "frameWidth";
    public static final String frameHeightName = "frameHeight";
    public static final String fpsName = "fps";
    public static final String formatName = "formatName";

    public static final String exposureName = "exposure";
    public static final String brightnessName = "brightness";
    public static final String contrastName = "contrast";
    public static final String saturationName = "saturation";
    public static final String hueName = "hue";
    public static final String gammaName = "gamma";
    public static final String whiteBalanceName = "whiteBalance";
    public static final String backlightCompensationName = "backlightCompensation";

    /**
     * These two device identities get fixed panes in resetToDefaults.
     */
    private static final int LARYNGOSCOPE_VID = 45072;
    private static final int LARYNGOSCOPE_PID = 45073;
    private static final int STYLET_VID = 49168;
    private static final int STYLET_PID = 49169;

    /**
     * Guards mPreferences in the save and lookup methods.
     */
    private static final Object mSyncObject = new Object();
    private static ArrayList<USBCameraPreferences> mPreferences = new ArrayList<>();

    public Pane mPane = Pane.Auto;

    /**
     * Vendor id, product id and serial together identify an entry, and an empty serial stands for
     * none.
     */
    public int mVid = 0;
    public int mPid = 0;
    public String mSerial = "";

    public int mFrameWidth = 0;
    public int mFrameHeight = 0;
    public int mFps = 0;
    /**
     * "MJPEG" holds only for objects that were never reset or read; both resetToDefaults and
     * readFromJSON can set null.
     */
    public String mFormat = "MJPEG";

    /**
     * The setter and getter lock the instance, but saveToJSON and resetToDefaults access the map
     * without that lock.
     */
    private HashMap<String, Long> mVideoControlParameters = new HashMap<>();

    public synchronized void setVideoControlParameter(String name, long value) {
        mVideoControlParameters.put(name, value);
    }

    /**
     * Example: before any setVideoControlParameter("gamma", ...) call, this returns Long.MAX_VALUE
     * for "gamma"; a stored null also gives that value.
     */
    public synchronized long getVideoControlParameter(String name) {
        if (mVideoControlParameters.containsKey(name)) {
            Long value = mVideoControlParameters.get(name);
            if (value != null) {
                return value;
            }
        }
        return Long.MAX_VALUE;
    }

    private JSONObject saveToJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Pane.Second is written as 2.
        jsonObject.put(paneName, mPane.ordinal());
        jsonObject.put(vidName, mVid);
        jsonObject.put(pidName, mPid);
        jsonObject.put(serialName, mSerial);
        jsonObject.put(frameWidthName, mFrameWidth);
        jsonObject.put(frameHeightName, mFrameHeight);
        jsonObject.put(fpsName, mFps);
        // JSONObject.put removes the key when the value is null.
        jsonObject.put(formatName, mFormat);

        JSONObject videoControlParameters = new JSONObject();
        Set<String> videoControlKeys = mVideoControlParameters.keySet();
        for (String key : videoControlKeys) {
            Long value = mVideoControlParameters.get(key);
            // Unset markers are written too, so a reset control is saved as Long.MAX_VALUE.
            videoControlParameters.put(key, value);
        }
        jsonObject.put(parametersName, videoControlParameters);

        return jsonObject;
    }

    /**
     * A missing key other than the format throws JSONException; stored parameters are merged into
     * the existing map rather than replacing it.
     */
    private boolean readFromJSON(JSONObject jsonObject) throws JSONException {
        // An ordinal outside 0 to 2 throws ArrayIndexOutOfBoundsException, which is not among the
        // exceptions readFromPreferences catches.
        mPane = Pane.values()[jsonObject.getInt(paneName)];

        mVid = jsonObject.getInt(vidName);
        mPid = jsonObject.getInt(pidName);
        mSerial = jsonObject.getString(serialName);

        mFrameWidth = jsonObject.getInt(frameWidthName);
        mFrameHeight = jsonObject.getInt(frameHeightName);
        mFps = jsonObject.getInt(fpsName);
        // A reset entry has no format, which is saved without the key.
        mFormat = jsonObject.optString(formatName, null);

        JSONObject videoControlParameters = jsonObject.getJSONObject(parametersName);
        Iterator<String> videoControlKeys = videoControlParameters.keys();
        while (videoControlKeys.hasNext()) {
            String key = videoControlKeys.next();
            // getLong accepts numbers and numeric strings, and anything else throws JSONException.
            Long value = videoControlParameters.getLong(key);

            mVideoControlParameters.put(key, value);
        }

        // Reaching here always means success, since every failure surfaces as an exception.
        return true;
    }

    /**
     * Entries are appended to the current list; a parse error ends the loop but keeps entries
     * already added, and a lookup returns the first match.
     */
    public static void readFromPreferences(Context context) {
        try {
            String serializedPreferences = GlobalSettings.getString(context, GlobalSettings.Name.CameraPreferences, "");
            if (serializedPreferences.isEmpty()) {
                return;
            }

            JSONArray allPreferences = new JSONArray(serializedPreferences);
            for (int i = 0; i < allPreferences.length(); ++i) {
                USBCameraPreferences preferences = new USBCameraPreferences();
                JSONObject cameraPreferences = allPreferences.getJSONObject(i);
                if (cameraPreferences == null) {
                    continue;
                }

                boolean readSuccess = preferences.readFromJSON(cameraPreferences);
                if (!readSuccess) {
                    continue;
                }

                mPreferences.add(preferences);
            }
        } catch (ClassCastException | JSONException e) {
            // Malformed stored preferences are ignored.
        }
    }

    public static void saveToPreferences(Context context) {
        // The array is built fully before the single putString, so a serialization error leaves
        // the stored string unchanged.
        synchronized (mSyncObject) {
            try {
                JSONArray allPreferences = new JSONArray();
                for (int i = 0; i < mPreferences.size(); ++i) {
                    USBCameraPreferences preferences = mPreferences.get(i);
                    allPreferences.put(i, preferences.saveToJSON());
                }
                GlobalSettings.putString(context, GlobalSettings.Name.CameraPreferences, allPreferences.toString());
            } catch (JSONException e) {
                // Preferences that cannot be serialized are not saved.
            }
        }
    }

    public static USBCameraPreferences getPreferencesForCamera(
            int vid, int pid, String serial, boolean createNonExist
    ) {
        synchronized (mSyncObject) {
            // A null serial is treated as empty, so it matches entries saved with an empty serial.
            if (serial == null) {
                serial = "";
            }

            for (USBCameraPreferences preferences : mPreferences) {
                if (preferences.mVid == vid && preferences.mPid == pid && preferences.mSerial.equals(serial)) {
                    return preferences;
                }
            }

            // A created entry is added to the list but is written to storage only by a later
            // saveToPreferences.
            if (createNonExist) {
                USBCameraPreferences preferences = new USBCameraPreferences();
                preferences.mVid = vid;
                preferences.mPid = pid;
                preferences.mSerial = serial;
                preferences.resetToDefaults();
                mPreferences.add(preferences);
                return preferences;
            } else {
                return null;
            }
        }
    }

    public void resetToDefaults() {
        // Example: vid 45072 with pid 45073 gives Pane.First, and any unlisted pair gives
        // Pane.Auto.
        if (mPid == LARYNGOSCOPE_PID && mVid == LARYNGOSCOPE_VID) {
            mPane = Pane.First;
        } else if (mPid == STYLET_PID && mVid == STYLET_VID) {
            mPane = Pane.Second;
        } else {
            mPane = Pane.Auto;
        }
        // Zero sizes, zero rate and a null format mean nothing has been chosen for the camera.
        mFrameWidth = 0;
        mFrameHeight = 0;
        mFps = 0;
        mFormat = null;

        Set<Map.Entry<String, Long>> videoControlParameters = mVideoControlParameters.entrySet();

        // setValue overwrites values in place and keeps the keys, so a saved entry still lists
        // every control with the unset marker.
        for (Map.Entry<String, Long> parameter : videoControlParameters) {
            parameter.setValue(Long.MAX_VALUE);
        }
    }
}
