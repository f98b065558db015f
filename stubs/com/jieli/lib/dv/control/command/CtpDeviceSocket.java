// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.command;

import android.os.Message;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.CmdReceiverTask;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.ClientContext;
import com.jieli.lib.dv.control.utils.Dlog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** The device's command link over TCP: CTP frames out, replies and notifications in. */
public class CtpDeviceSocket extends AbstractDeviceSocket {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    public static final int STATE_DISCONNECTED = 3;
    private Socket socket;

    @Override
    public void connect(String ip, int port) {
        disconnect();
        strTargetIP = ip;
        new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                CmdReceiverTask receiver = new CmdReceiverTask(s.getInputStream(), mMsgQueue);
                synchronized (this) {
                    socket = s;
                    mReceiverThread = receiver;
                }
                receiver.start();
                dispatchOnMainThread(() -> dispatchDeviceConnectState(0));
            } catch (IOException e) {
                Dlog.w(tag, "connect to " + ip + ":" + port + " failed: " + e.getMessage());
                dispatchOnMainThread(() -> dispatchDeviceConnectState(STATE_DISCONNECTED));
            }
        }, "dv-connect").start();
    }

    @Override
    public void sendCommand(CmdInfo info, SendResponse response) {
        Message msg = Message.obtain();
        msg.what = MSG_SEND_CTP_DATA;
        msg.obj = new Object[]{info, response};
        mMsgQueue.post(msg);
    }

    public void addConnectStateListener(OnConnectStateListener listener) {
        mDeviceConnectStateListeners.addIfAbsent(listener);
    }

    public void addNotifyListener(OnNotifyListener listener) {
        mOnNotifyListeners.addIfAbsent(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_SEND_CTP_DATA) {
            sendData(msg);
        } else if (msg.what == MSG_RECEIVED_CTP_DATA) {
            NotifyInfo info = (NotifyInfo) msg.obj;
            dispatchOnMainThread(() -> dispatchReceivedCommand(info));
        } else if (msg.what == MSG_SOCKET_STATE && msg.obj == mReceiverThread) {
            // the link in use ended (a closed or replaced link's end is ignored)
            int state = msg.arg1;
            disconnect();
            dispatchOnMainThread(() -> dispatchDeviceConnectState(state));
        }
    }

    /**
     * Link states and replies go out from the main thread, where the app registers its listeners, so a listener
     * registered right after a command was sent (as TDCameraManager does) still gets the reply.
     */
    private void dispatchOnMainThread(Runnable dispatch) {
        ClientContext.post(dispatch);
    }

    @Override
    protected void sendData(Message msg) {
        Object[] command = (Object[]) msg.obj;
        int state = -1;
        try {
            OutputStream out;
            synchronized (this) {
                out = socket == null ? null : socket.getOutputStream();
            }
            if (out != null) {
                out.write(packageCtpData((CmdInfo) command[0]));
                out.flush();
                state = 1;
            }
        } catch (IOException e) {
            Dlog.w(tag, "send failed: " + e.getMessage());
        }
        dispatchCommandSendState(state, (SendResponse) command[1]);
    }

    @Override
    protected synchronized void disconnect() {
        if (mReceiverThread != null) mReceiverThread.interrupt();
        mReceiverThread = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        socket = null;
    }

    public void close() {
        disconnect();
    }

    public void release() {
        destroy();
    }

    @Override
    protected void destroy() {
        disconnect();
        mMsgQueue.destroy();
        mDeviceConnectStateListeners.clear();
        mOnNotifyListeners.clear();
    }
}
