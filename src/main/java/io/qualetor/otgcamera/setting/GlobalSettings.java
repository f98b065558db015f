package io.qualetor.otgcamera.setting;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's global settings, kept in its shared preferences under the names of Name. */
public class GlobalSettings {
    private static final String PREFERENCES = "GlobalSettings";

    public enum Name {
        CameraPreferences,
        PhotoNumber,
        Hospital,
        HospitalUnit
    }

    public static String getString(Context context, Name name, String defaultValue) {
        return preferences(context).getString(name.name(), defaultValue);
    }

    public static void putString(Context context, Name name, String value) {
        preferences(context).edit().putString(name.name(), value).apply();
    }

    public static int getInt(Context context, Name name, int defaultValue) {
        return preferences(context).getInt(name.name(), defaultValue);
    }

    public static void putInt(Context context, Name name, int value) {
        preferences(context).edit().putInt(name.name(), value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
