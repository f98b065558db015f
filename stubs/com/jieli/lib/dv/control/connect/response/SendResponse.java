// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.connect.response;

/** Result of sending a command: 1 sent, -1 not sent. */
public interface SendResponse {
    void onResponse(Integer code);
}
