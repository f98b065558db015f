// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.player;

/** Real-time stream callbacks. States: 1 connected, 2 playing (frames flow), 5 stopped (frames stopped). */
public interface IPlayerListener {
    void onError(int what, String message);

    void onStateChanged(int state);

    void onAudio(int streamID, int dataType, byte[] data, long timestamp, long timestampDiff);

    void onVideo(int streamID, int dataType, byte[] data, long timestamp, long timestampDiff);
}
