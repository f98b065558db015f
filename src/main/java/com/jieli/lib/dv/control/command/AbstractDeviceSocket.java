/*
 * Base for device sockets. It owns a MessageQueue that calls back into this object as the
 * OnHandleListener, and it keeps connection state and listener lists for subclasses. Subclasses
 * implement disconnect, sendData and destroy, build outgoing frames with packageCtpData, and
 * report events through the dispatch methods, which post each callback via ClientContext. A CTP
 * frame is "CTP:", a 2-byte little-endian topic length, the topic bytes, a 4-byte little-endian
 * JSON length, then the JSON, which is omitted when the command has no operation.
 */
package com.jieli.lib.dv.control.command;

import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.CmdReceiverTask;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.ClientContext;
import com.jieli.lib.dv.control.utils.Dlog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

/**
 * 通信基类
 */
public abstract class AbstractDeviceSocket implements ICommunication, OnHandleListener {
    protected static final int MSG_SEND_CTP_DATA = 0x64;
    public static final int MSG_RECEIVED_CTP_DATA = 0x65;
    public static final int MSG_SOCKET_STATE = 0x0102;
    protected String strTargetIP;
    protected MessageQueue mMsgQueue;
    /**
     * Stays -1 until the first state dispatch and is changed only through
     * setCurrentConnectionState.
     */
    protected int mCurrentConnectionState = -1;
    protected CmdReceiverTask mReceiverThread;
    /**
     * Copy-on-write lists, so adding or removing a listener during a dispatch loop leaves that
     * loop's snapshot intact.
     */
    protected CopyOnWriteArrayList<OnConnectStateListener> mDeviceConnectStateListeners = new CopyOnWriteArrayList<>();//dv设备socket状态监听
    protected CopyOnWriteArrayList<OnNotifyListener> mOnNotifyListeners = new CopyOnWriteArrayList<>();//dv设备通知监听
    protected String tag = getClass().getSimpleName();

    /**
     * The queue is wired to this object and started during construction, before any subclass
     * constructor body runs.
     */
    public AbstractDeviceSocket() {
        mMsgQueue = new MessageQueue();
        mMsgQueue.setOnHandleListener(this);
        mMsgQueue.create();
    }

    /**
     * 断开与设备的连接
     */
    protected abstract void disconnect();

    /**
     * 发送数据
     * @param msg 待发送数据
     */
    protected abstract void sendData(Message msg);

    /**
     * 销毁
     */
    protected abstract void destroy();

    /**
     * 派发发送指令结果
     * @param state 结果
     * @param sendResponse 结果回调
     */
    protected void dispatchCommandSendState(final int state, final SendResponse sendResponse) {
        // Posted rather than called inline, so the caller returns before onResponse runs. A null
        // sendResponse is simply skipped.
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (sendResponse != null) {
                    sendResponse.onResponse(state);
                }
            }
        });
    }

    /**
     * 派发设备socket状态，并维护当前状态
     * @param state 当前socket状态
     */
    protected void dispatchDeviceConnectState(final int state) {
        // The state is stored before any listener is posted, so a listener that reads the current
        // state sees the new value.
        setCurrentConnectionState(state);
        // 0 和 2 以外的状态清除目标IP
        if (state != 0 && state != 2) {
            // For example, state 1 or 3 clears the target IP, while 0 and 2 keep it.
            strTargetIP = null;
        }
        if (mDeviceConnectStateListeners == null) {
            Dlog.w(tag, "OnConnectStateListener is null");
            return;
        }
        for (final OnConnectStateListener connectListener : mDeviceConnectStateListeners) {
            // Posts one Runnable per listener, and each captures the same state value.
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    if (connectListener != null) {
                        connectListener.onStateChanged(state);
                    }

                }
            });
        }

    }

    /**
     * 派发收到的通知包
     * @param info 通知包
     */
    protected void dispatchReceivedCommand(final NotifyInfo info) {
        if (mOnNotifyListeners == null) {
            return;
        }
        for (final OnNotifyListener notifyListener : mOnNotifyListeners) {
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    if (notifyListener != null) {
                        notifyListener.onNotify(info);
                    }
                }
            });
        }
    }

    /**
     * 包装返回的json结构参数
     * @param info 待编码对象
     * @return 返回的结构参数
     */
    private String packageCmdInfoJson(CmdInfo info) {
        // Fails at once with a message when info is null, rather than at the first getter.
        if (info == null) throw new NullPointerException("cmd info is null");
        String json = "";
        // -100 means no errno field. With errno 5, op GET and no params the result is
        // {"errno":5,"op":"GET"}; with -100 it is {"op":"GET"}.
        if(info.getErrorType() != -100){
            json = "{\"errno\":" + info.getErrorType() + ",";
        }else{
            json = "{";
        }
        json += "\"op\":\"" + info.getOperation() + "\"";
        ArrayMap<String, String> params = info.getParams();
        if (params != null) {
            json += ",";
            json += "\"param\":";
            json += "{";
            int index = 0;
            // With params a=1 and b=2 this appends ,"param":{"a":"1","b":"2"}, while an empty
            // non-null map appends ,"param":{}.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                json += JSONObject.quote(entry.getKey()) + ":" + JSONObject.quote(entry.getValue());
                // Stops before the comma on the last entry, so the object has no trailing comma.
                // Every value is written as a quoted, escaped string.
                if (index == params.size() - 1) break;
                json += ",";
                index++;
            }
            json += "}";
        }
        json += "}";
        return json;
    }

    /**
     * 包装ctp协议标准结构
     * @param info 待编码对象
     * @return 标准编码后数据
     */
    protected byte[] packageCtpData(CmdInfo info) {
        // getBytes uses the platform default charset, UTF-8 on Android, so every length written
        // below counts bytes, not characters.
        byte[] prefix = "CTP:".getBytes();
        byte[] topic = info.getTopic().getBytes();
        // Written as two bytes, so a topic longer than 32767 bytes becomes negative after the
        // cast.
        short topicLen = (short) topic.length;
        byte[] jsonData = null;
        int jsonLen = 0;
        // Fixed part is 4 prefix + 2 length + topic + 4 JSON length. For example, a 5-byte topic
        // gives 15 bytes before any JSON.
        int totalLen = prefix.length + 2 + topic.length + 4;
        // An empty operation means no JSON body, and a JSON length of 0 is still written.
        if (!TextUtils.isEmpty(info.getOperation())) {
            jsonData = packageCmdInfoJson(info).getBytes();
            jsonLen = jsonData.length;
            totalLen += jsonData.length;
        }
        byte[] sendData = new byte[totalLen];
        int tempPos = 0;
        System.arraycopy(prefix, 0, sendData, tempPos, prefix.length);
        tempPos += prefix.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(topicLen);
        System.arraycopy(byteBuffer.array(), 0, sendData, tempPos, byteBuffer.array().length);
        // clear only resets the buffer's position, so array().length is still 2 when tempPos
        // advances.
        byteBuffer.clear();
        tempPos += byteBuffer.array().length;
        System.arraycopy(topic, 0, sendData, tempPos, topic.length);
        tempPos += topic.length;
        // A fresh 4-byte little-endian buffer holds the JSON length.
        byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(jsonLen);
        System.arraycopy(byteBuffer.array(), 0, sendData, tempPos, byteBuffer.array().length);
        byteBuffer.clear();
        tempPos += byteBuffer.array().length;
        if(jsonData!= null) {
            System.arraycopy(jsonData, 0, sendData, tempPos, jsonData.length);
        }
        return sendData;
    }

    /**
     * Final, so every subclass changes the state through this one setter.
     */
    protected final void setCurrentConnectionState(int currentConnectionState) {
        mCurrentConnectionState = currentConnectionState;

    }

}
