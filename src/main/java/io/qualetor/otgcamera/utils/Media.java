package io.qualetor.otgcamera.utils;

import android.content.Context;

/** The media (photos and videos) of the USB screen, for the context it is shown in. */
public class Media {
    private final Context context;

    public Media(Context context) {
        this.context = context;
    }
}
