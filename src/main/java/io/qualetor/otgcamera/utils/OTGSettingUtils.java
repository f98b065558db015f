package io.qualetor.otgcamera.utils;

import android.content.Context;

/** The USB screen's stored settings. */
public class OTGSettingUtils {
    private static final String PREFERENCES = "OTGSettings";
    private static final String IS_OTO_SCOPE = "isOtoScope";

    public static Context mContext;

    /** Whether the camera is an otoscope (round picture); off by default. */
    public static boolean getIsOtoScope() {
        return mContext != null
                && mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(IS_OTO_SCOPE, false);
    }
}
