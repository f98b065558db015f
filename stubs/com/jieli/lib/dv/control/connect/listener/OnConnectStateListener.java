// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.connect.listener;

/** Link states: 0 connected, 3 disconnected or unreachable. */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
