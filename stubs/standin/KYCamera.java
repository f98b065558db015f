// Stand-in KY camera (a device, not rebuilt): a plain loopback device for runs and tests. It serves the stream
// that StreamClient reads: JPEG frames with the chosen angle bytes, and battery reports; it can stop.
package standin;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class KYCamera implements Closeable {
    private final ServerSocket server;
    private final int width;
    private final int height;
    private volatile byte[] angle = "+0000\0+0000".getBytes(StandardCharsets.US_ASCII);
    private volatile DataOutputStream out;
    private volatile boolean streaming = true;

    public KYCamera(int port, int width, int height) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        this.width = width;
        this.height = height;
        TD500Camera.thread("ky-camera", this::serve);
    }

    /** The angle sent with each frame, e.g. -10 and 20 give "-0010", a separator byte, "+0020". */
    public void setAngle(int x, int y) {
        angle = String.format("%+05d\0%+05d", x, y).getBytes(StandardCharsets.US_ASCII);
    }

    public void sendBattery(int level) throws IOException {
        DataOutputStream o = out;
        if (o == null) throw new IOException("no app connected");
        synchronized (this) {
            o.write('B');
            o.writeInt(4);
            o.writeInt(level);
            o.flush();
        }
    }

    /** Stops sending frames, as when the camera is switched off. */
    public void stop() {
        streaming = false;
    }

    @Override
    public void close() throws IOException {
        streaming = false;
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                out = new DataOutputStream(client.getOutputStream());
                for (int frame = 0; streaming; frame++) {
                    byte[] jpeg = Frames.jpeg(width, height, frame);
                    synchronized (this) {
                        out.write('V');
                        out.writeInt(angle.length + jpeg.length);
                        out.write(angle);
                        out.write(jpeg);
                        out.flush();
                    }
                    Thread.sleep(100);
                }
                while (!server.isClosed()) Thread.sleep(100); // stopped: keep the link, send nothing more
            } catch (IOException | InterruptedException e) {
                // link ended
            }
        }
    }
}
