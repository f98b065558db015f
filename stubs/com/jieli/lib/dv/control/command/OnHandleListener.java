// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.command;

import android.os.Message;

/** Handles the messages that a MessageQueue takes off its queue. */
public interface OnHandleListener {
    void handleMessage(Message msg);
}
