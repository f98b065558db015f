// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.utils.ClientContext;
import com.jieli.lib.dv.control.utils.Dlog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The device's real-time stream over TCP. The device sends each JPEG frame as a 4-byte little-endian length and
 * the frame. Listeners get, on the main thread: state 1 when the stream link is up, 2 when frames flow, each whole
 * frame through onVideo, and 5 when frames stop (the link ends or no frame comes for STALL_MS).
 */
public class RealtimeStream {
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_STOPPED = 5;
    public static final int DATA_TYPE_JPEG = 1;
    private static final int STALL_MS = 3000;

    private final int protocolType;
    private IPlayerListener listener;
    private Socket socket;

    public RealtimeStream(int protocolType) {
        this.protocolType = protocolType;
    }

    public synchronized void create(int port, String ip) {
        close();
        Socket s = new Socket();
        socket = s;
        new Thread(() -> receive(s, ip, port), "dv-realtime-stream").start();
    }

    public void registerStreamListener(IPlayerListener listener) {
        this.listener = listener;
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        socket = null;
    }

    public void release() {
        close();
        listener = null;
    }

    private void receive(Socket s, String ip, int port) {
        boolean playing = false;
        try {
            s.connect(new InetSocketAddress(ip, port), STALL_MS);
            s.setSoTimeout(STALL_MS);
            post(l -> l.onStateChanged(STATE_CONNECTED));
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] length = new byte[4];
            long last = System.currentTimeMillis();
            while (true) {
                in.readFully(length);
                byte[] frame = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(frame);
                if (!playing) {
                    playing = true;
                    post(l -> l.onStateChanged(STATE_PLAYING));
                }
                long now = System.currentTimeMillis();
                long diff = now - last;
                last = now;
                post(l -> l.onVideo(protocolType, DATA_TYPE_JPEG, frame, now, diff));
            }
        } catch (IOException e) {
            Dlog.w("RealtimeStream", "stream ended: " + e.getMessage());
        }
        synchronized (this) {
            if (socket != s) return; // closed or replaced by the app: no state to report
        }
        post(l -> l.onStateChanged(STATE_STOPPED));
    }

    private interface Call {
        void on(IPlayerListener listener);
    }

    private void post(Call call) {
        ClientContext.post(() -> {
            IPlayerListener l = listener;
            if (l != null) call.on(l);
        });
    }
}
