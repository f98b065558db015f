/*
 * One daemon thread owns the socket and runs the whole link. Each pass of its loop may send the
 * hello pair, waits up to one second for a datagram, dispatches it by its first byte and checks
 * for a lost link. Other threads only flip previewing, add or remove listeners and read
 * isJTSeeConnect, which is why those are volatile or a copy-on-write list. Frame parts are joined
 * in fields that only the thread touches.
 */
package io.qualetor.kycamera.Utils.socket;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to the UDP ("JTSee") camera. Every second it sends HELLO to the camera; the camera answers with its
 * name. The first answer makes the link up: isJTSeeConnect is set, listeners get connectStateChanged(true, name)
 * and udpDeviceConnectEvent is broadcast. When nothing comes from the camera for LINK_TIMEOUT_MS the link is down
 * and listeners get connectStateChanged(false, name).
 *
 * Datagrams (big-endian numbers):
 * - to the camera, each second: 'H' (hello), then 'S' (send pictures) or 'P' (stop sending them);
 * - from the camera: 'H' name (UTF-8); 'F' frame id (int), part (short), parts (short), degree (short), then that
 *   part of the JPEG; 'K' key (int); 'B' battery level (int).
 * Listener callbacks come on the receiving thread.
 */
public class UDPManager {
    private static final String TAG = "UDPManager";
    private static final String UDP_DEVICE_CONNECT = "io.qualetor.pet.udpDeviceConnectEvent";
    private static final int LINK_TIMEOUT_MS = 3000;
    private static final int HELLO_INTERVAL_MS = 1000;

    /** Settings: where the camera listens. */
    public static String CAMERA_IP = "192.168.1.1";
    /**
     * Read on every send, so a new address or port takes effect from the next hello on.
     */
    public static int CAMERA_PORT = 8060;

    private static UDPManager instance;

    /**
     * Needed only for the connect broadcast; while it is null the broadcast is skipped.
     */
    public Context context;
    public volatile boolean isJTSeeConnect = false;

    private final CopyOnWriteArrayList<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private DatagramSocket socket;
    private String cameraName = "";
    private long lastReceived;
    private volatile boolean previewing;
    private int frameId = -1;
    private int frameDegree;
    private int partsSeen;
    private final ByteArrayOutputStream frameData = new ByteArrayOutputStream();

    /** The first call starts the link. */
    public static synchronized UDPManager getInstance() {
        if (instance == null) {
            instance = new UDPManager();
            instance.start();
        }
        return instance;
    }

    public void addListener(CameraListener listener) {
        // addIfAbsent keeps a listener from being called twice. The copy-on-write list lets the
        // thread iterate while another thread adds or removes listeners.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /** Asks the camera to send pictures: the link thread sends the request with its next hello. */
    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    private void start() {
        try {
            socket = new DatagramSocket();
            // The timeout makes receive return at least once a second, so a silent camera still
            // gets hellos and the timeout check still runs.
            socket.setSoTimeout(HELLO_INTERVAL_MS);
        } catch (IOException e) {
            Log.e(TAG, "no UDP socket: " + e.getMessage());
            // On failure no thread starts and socket stays null, which send checks; the instance
            // is still returned but never connects.
            return;
        }
        Thread thread = new Thread(this::run, "udp-camera");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        // One buffer serves all datagrams, and 65536 bytes holds any UDP payload. Data that must
        // outlive the next receive is copied out in handle.
        byte[] buffer = new byte[65536];
        // The first hello waits one interval, so the caller has set the context that announces the link.
        long lastHello = System.currentTimeMillis();
        while (!socket.isClosed()) {
            long now = System.currentTimeMillis();
            // Because receive may block for a full second, hellos come from one to about two
            // seconds apart.
            if (now - lastHello >= HELLO_INTERVAL_MS) {
                lastHello = now;
                send('H');
                send(previewing ? 'S' : 'P');
            }
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                lastReceived = System.currentTimeMillis();
                handle(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
            } catch (SocketTimeoutException e) {
                // nothing this second
            } catch (IOException e) {
                Log.w(TAG, "receive failed: " + e.getMessage());
            }
            // Example: if the last datagram came at t=0, the loss is noticed at the first check
            // after t=3000, which is within about one more second.
            if (isJTSeeConnect && System.currentTimeMillis() - lastReceived > LINK_TIMEOUT_MS) {
                isJTSeeConnect = false;
                for (CameraListener listener : listeners) listener.connectStateChanged(false, cameraName);
            }
        }
    }

    private void handle(ByteBuffer data) {
        byte type = data.get();
        if (type == 'H') {
            cameraName = new String(data.array(), data.position(), data.remaining(), StandardCharsets.UTF_8);
        }
        // Any datagram brings the link up, not only a hello; if a frame comes first, listeners get
        // the previous name.
        if (!isJTSeeConnect) {
            isJTSeeConnect = true;
            for (CameraListener listener : listeners) listener.connectStateChanged(true, cameraName);
            if (context != null) context.sendBroadcast(new Intent(UDP_DEVICE_CONNECT));
        }
        switch (type) {
            case 'H':
                break;
            case 'F':
                receiveFramePart(data);
                break;
            case 'K':
                int key = data.getInt();
                for (CameraListener listener : listeners) listener.receiveKeyEvent(key);
                break;
            case 'B':
                int level = data.getInt();
                for (CameraListener listener : listeners) listener.receiveBatteryData(level);
                break;
            default:
                Log.w(TAG, "unknown datagram " + type);
        }
    }

    /** Joins the parts of a frame; a frame with a missing part is dropped when the next one starts. */
    private void receiveFramePart(ByteBuffer data) {
        int id = data.getInt();
        int part = data.getShort();
        int parts = data.getShort();
        int degree = data.getShort();
        // A new id, or part 0 arriving again, starts the frame over and drops what was joined; the
        // degree is taken from the datagram that starts it.
        if (id != frameId || part == 0) {
            frameId = id;
            frameDegree = degree;
            partsSeen = 0;
            frameData.reset();
        }
        // Only the next part in order is taken. With 3 parts, receiving 0 and then 2 leaves
        // partsSeen at 1, so part 2 and every later part of that id are ignored.
        if (part != partsSeen) return;
        frameData.write(data.array(), data.position(), data.remaining());
        // After the last part, partsSeen equals parts, so repeats of that frame's parts are
        // ignored until a new id or part 0 arrives.
        if (++partsSeen < parts) return;
        byte[] jpeg = frameData.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) return;
        for (CameraListener listener : listeners) listener.receiveImageData(bitmap, frameDegree);
    }

    private void send(char command) {
        DatagramSocket s = socket;
        if (s == null) return;
        try {
            s.send(new DatagramPacket(new byte[]{(byte) command}, 1, new InetSocketAddress(CAMERA_IP, CAMERA_PORT)));
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "send failed: " + e.getMessage());
        }
    }
}
