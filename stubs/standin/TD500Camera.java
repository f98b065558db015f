// Stand-in TD500 camera (a device, not rebuilt): a plain loopback device for runs and tests. It listens for the
// app's CTP command link and its stream link, answers APP_ACCESS, keep-alives and the stream-open command with
// errno 0, sends JPEG frames of the asked size on the stream link, and can send key notifications or stop streaming.
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.CmdReceiverTask;

public class TD500Camera implements Closeable {
    private final ServerSocket ctpServer;
    private final ServerSocket streamServer;
    private volatile OutputStream ctpOut;
    private volatile Socket streamSocket;
    private volatile int width;
    private volatile int height;
    private volatile boolean closed;

    public TD500Camera(int ctpPort, int streamPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ctpServer = new ServerSocket(ctpPort, 4, loopback);
        streamServer = new ServerSocket(streamPort, 4, loopback);
        thread("td500-ctp", this::serveCommands);
        thread("td500-stream", this::serveStream);
        thread("td500-frames", this::sendFrames);
    }

    /** Sends a device notification (e.g. TAKEPHOTO, STARTREC) on the command link. */
    public void sendNotify(String topic) throws IOException {
        write(topic, "{\"errno\":0,\"op\":\"NOTIFY\"}");
    }

    /** Stops sending frames and drops the stream link. */
    public void stopStreaming() throws IOException {
        width = 0;
        Socket s = streamSocket;
        if (s != null) dropStream(s);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        stopStreaming();
        ctpServer.close();
        streamServer.close();
    }

    private void serveCommands() {
        while (!closed) {
            try (Socket client = ctpServer.accept()) {
                ctpOut = client.getOutputStream();
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (true) {
                    NotifyInfo cmd = CmdReceiverTask.readFrame(in);
                    if ("OPEN_RT_STREAM".equals(cmd.getTopic())) {
                        height = Integer.parseInt(cmd.getParams().get("h"));
                        width = Integer.parseInt(cmd.getParams().get("w"));
                    }
                    write(cmd.getTopic(), "{\"errno\":0,\"op\":\"NOTIFY\"}");
                }
            } catch (Exception e) {
                ctpOut = null; // link closed by the app: wait for the next one
            }
        }
    }

    /** Each new stream link replaces the one before. */
    private void serveStream() {
        while (!closed) {
            try {
                Socket client = streamServer.accept();
                Socket old = streamSocket;
                streamSocket = client;
                if (old != null) old.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void sendFrames() {
        for (int frame = 0; !closed; frame++) {
            Socket client = streamSocket;
            if (client != null && width > 0) {
                try {
                    byte[] jpeg = Frames.jpeg(width, height, frame);
                    OutputStream out = client.getOutputStream();
                    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jpeg.length).array());
                    out.write(jpeg);
                    out.flush();
                } catch (IOException e) {
                    dropStream(client);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void dropStream(Socket client) {
        try {
            client.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (streamSocket == client) streamSocket = null;
    }

    private synchronized void write(String topic, String json) throws IOException {
        OutputStream out = ctpOut;
        if (out == null) throw new IOException("no command link");
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(10 + t.length + j.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put("CTP:".getBytes(StandardCharsets.US_ASCII)).putShort((short) t.length).put(t).putInt(j.length).put(j);
        out.write(frame.array());
        out.flush();
    }

    static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
