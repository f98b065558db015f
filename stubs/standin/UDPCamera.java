// Stand-in UDP ("JTSee") camera (a device, not rebuilt): a plain loopback device for runs and tests that speaks
// the protocol UDPManager defines. It answers hello with its name, sends JPEG frames (in parts) while preview is
// asked for, and can send a key press or a battery level, or go silent.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class UDPCamera implements Closeable {
    private static final int PART_SIZE = 8192;
    private final DatagramSocket socket;
    private final String name;
    private final int width;
    private final int height;
    private volatile SocketAddress app;
    private volatile boolean previewing;
    private volatile boolean silent;

    public UDPCamera(int port, String name, int width, int height) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.name = name;
        this.width = width;
        this.height = height;
        TD500Camera.thread("udp-camera-link", this::serve);
        TD500Camera.thread("udp-camera-frames", this::stream);
    }

    public void sendKey(int key) throws IOException {
        send(ByteBuffer.allocate(5).put((byte) 'K').putInt(key).array());
    }

    public void sendBattery(int level) throws IOException {
        send(ByteBuffer.allocate(5).put((byte) 'B').putInt(level).array());
    }

    /** A silent camera neither answers nor sends anything, as when it is switched off. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[16];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (silent) continue;
                app = packet.getSocketAddress();
                if (buffer[0] == 'H') {
                    byte[] n = name.getBytes(StandardCharsets.UTF_8);
                    send(ByteBuffer.allocate(1 + n.length).put((byte) 'H').put(n).array());
                } else {
                    previewing = buffer[0] == 'S';
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void stream() {
        for (int id = 0; !socket.isClosed(); id++) {
            try {
                if (previewing && !silent) {
                    byte[] jpeg = Frames.jpeg(width, height, id);
                    int parts = (jpeg.length + PART_SIZE - 1) / PART_SIZE;
                    for (int part = 0; part < parts; part++) {
                        int length = Math.min(PART_SIZE, jpeg.length - part * PART_SIZE);
                        send(ByteBuffer.allocate(11 + length).put((byte) 'F').putInt(id).putShort((short) part)
                                .putShort((short) parts).putShort((short) 0).put(jpeg, part * PART_SIZE, length).array());
                    }
                }
                Thread.sleep(100);
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }
    }

    private void send(byte[] data) throws IOException {
        SocketAddress to = app;
        if (to != null && !silent) socket.send(new DatagramPacket(data, data.length, to));
    }
}
