// Replacement for the camera maker's MJPEG SDK (outside code, not served): written from its callers in this tree.
package com.yilushi.mjpegsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the camera's stream over TCP while a listener is set. Each packet is a type byte and a 4-byte big-endian
 * length, then: for 'V', 11 angle bytes and the JPEG frame; for 'B', the battery level (4 bytes). Listener calls
 * come on the main thread. When the link fails it is tried again every second.
 */
public class StreamClient {
    private static final String TAG = "StreamClient";
    private static final int ANGLE_LENGTH = 11;

    /** Settings: where the camera listens. */
    public static String CAMERA_IP = "192.168.1.1";
    public static int CAMERA_PORT = 7070;

    private static StreamClient instance;

    private final CopyOnWriteArrayList<OnStreamListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private Thread receiver;

    public static synchronized StreamClient getInstance() {
        if (instance == null) {
            instance = new StreamClient();
        }
        return instance;
    }

    public synchronized void setOnStreamListener(OnStreamListener listener) {
        listeners.addIfAbsent(listener);
        if (receiver == null) {
            receiver = new Thread(this::receive, "mjpeg-stream");
            receiver.setDaemon(true);
            receiver.start();
        }
    }

    public synchronized void removeOnStreamListener(OnStreamListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && receiver != null) {
            receiver.interrupt();
            receiver = null;
        }
    }

    private void receive() {
        Thread self = Thread.currentThread();
        while (!self.isInterrupted()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(CAMERA_IP, CAMERA_PORT), 3000);
                socket.setSoTimeout(1000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!self.isInterrupted()) {
                    readPacket(in);
                }
            } catch (IOException e) {
                Log.w(TAG, "stream: " + e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private void post(java.util.function.Consumer<OnStreamListener> call) {
        mainThread.post(() -> {
            for (OnStreamListener listener : listeners) call.accept(listener);
        });
    }

    private void readPacket(DataInputStream in) throws IOException {
        int type;
        try {
            type = in.read();
        } catch (java.net.SocketTimeoutException e) {
            return; // nothing yet: look at the interrupt flag again
        }
        if (type < 0) throw new IOException("stream closed");
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        if (type == 'V' && body.length > ANGLE_LENGTH) {
            byte[] angle = java.util.Arrays.copyOf(body, ANGLE_LENGTH);
            byte[] jpeg = java.util.Arrays.copyOfRange(body, ANGLE_LENGTH, body.length);
            post(listener -> listener.onVideo(jpeg, 0, angle));
        } else if (type == 'B' && body.length == 4) {
            int level = java.nio.ByteBuffer.wrap(body).getInt();
            post(listener -> listener.onReceiver(0, level, 0));
        }
    }
}
