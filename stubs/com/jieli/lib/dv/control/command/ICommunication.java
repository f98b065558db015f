// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.command;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;

/** What a device socket offers the client. */
public interface ICommunication {
    void connect(String ip, int port);

    void sendCommand(CmdInfo info, SendResponse response);
}
