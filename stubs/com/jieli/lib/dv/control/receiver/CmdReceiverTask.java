// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.receiver;

import android.os.Message;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.AbstractDeviceSocket;
import com.jieli.lib.dv.control.command.MessageQueue;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads CTP frames ("CTP:", topic length (2 bytes, little-endian), topic, JSON length (4 bytes, little-endian),
 * JSON) from the device and queues each one, parsed, as MSG_RECEIVED_CTP_DATA; the end of the stream is queued as
 * MSG_SOCKET_STATE.
 */
public class CmdReceiverTask extends Thread {
    private final DataInputStream input;
    private final MessageQueue queue;

    public CmdReceiverTask(InputStream input, MessageQueue queue) {
        super("dv-cmd-receiver");
        setDaemon(true);
        this.input = new DataInputStream(input);
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                Message msg = Message.obtain();
                msg.what = AbstractDeviceSocket.MSG_RECEIVED_CTP_DATA;
                msg.obj = readFrame(input);
                queue.post(msg);
            }
        } catch (IOException | JSONException e) {
            Message msg = Message.obtain();
            msg.what = AbstractDeviceSocket.MSG_SOCKET_STATE;
            msg.arg1 = 3;
            msg.obj = this;
            queue.post(msg);
        }
    }

    /** Reads one CTP frame. A frame with no JSON body has operation null and errno 0. */
    public static NotifyInfo readFrame(DataInputStream in) throws IOException, JSONException {
        byte[] prefix = new byte[4];
        in.readFully(prefix);
        if (!"CTP:".equals(new String(prefix, StandardCharsets.US_ASCII))) {
            throw new IOException("not a CTP frame");
        }
        byte[] lengths = new byte[4];
        in.readFully(lengths, 0, 2);
        byte[] topic = new byte[ByteBuffer.wrap(lengths, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF];
        in.readFully(topic);
        in.readFully(lengths);
        byte[] json = new byte[ByteBuffer.wrap(lengths).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(json);
        String operation = null;
        int errno = 0;
        ArrayMap<String, String> params = null;
        if (json.length > 0) {
            JSONObject body = new JSONObject(new String(json, StandardCharsets.UTF_8));
            operation = body.optString("op", null);
            errno = body.optInt("errno", 0);
            JSONObject param = body.optJSONObject("param");
            if (param != null) {
                params = new ArrayMap<>();
                for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, param.getString(key));
                }
            }
        }
        return new NotifyInfo(new String(topic, StandardCharsets.UTF_8), operation, errno, params);
    }
}
