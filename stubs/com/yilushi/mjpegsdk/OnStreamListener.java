// Replacement for the camera maker's MJPEG SDK (outside code, not served): written from its callers in this tree.
package com.yilushi.mjpegsdk;

public interface OnStreamListener {
    /** A JPEG frame with the camera's angle bytes (11 bytes: X sign and digits, a separator, Y sign and digits). */
    void onVideo(byte[] jpeg, int flag, byte[] angle);

    /** A status report; the second value is the battery level. */
    void onReceiver(int type, int battery, int value);
}
