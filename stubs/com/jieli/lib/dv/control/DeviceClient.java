// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.CtpDeviceSocket;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

/** The client of a DV device: its command link and the commands the app sends over it. */
public class DeviceClient {
    private final CtpDeviceSocket socket = new CtpDeviceSocket();

    public DeviceClient(Context context, int type) {
    }

    /** (Re)connects to the device; the outcome reaches the connect-state listeners. */
    public void create(String ip, int port) {
        socket.connect(ip, port);
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        socket.addConnectStateListener(listener);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        socket.addNotifyListener(listener);
    }

    public void tryToAccessDevice(String version, SendResponse response) {
        send("APP_ACCESS", params("type", "1", "ver", version), response);
    }

    public void tryToOpenRTStream(int format, int channel, int width, int height, int fps, SendResponse response) {
        send("OPEN_RT_STREAM", params("format", String.valueOf(format), "channel", String.valueOf(channel),
                "w", String.valueOf(width), "h", String.valueOf(height), "fps", String.valueOf(fps)), response);
    }

    public void tryToSetTimeWatermark(boolean on, SendResponse response) {
        send("TIME_WATERMARK", params("on", on ? "1" : "0"), response);
    }

    public void tryToKeepAlive(SendResponse response) {
        socket.sendCommand(new CmdInfo("CTP_KEEP_ALIVE", null, null), response);
    }

    public void close() {
        socket.close();
    }

    public void release() {
        socket.release();
    }

    private void send(String topic, ArrayMap<String, String> params, SendResponse response) {
        socket.sendCommand(new CmdInfo(topic, "PUT", params), response);
    }

    private static ArrayMap<String, String> params(String... keyValues) {
        ArrayMap<String, String> params = new ArrayMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }
}
