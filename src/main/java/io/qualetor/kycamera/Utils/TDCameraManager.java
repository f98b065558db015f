/*
 * Runs one camera device over a control client and a separate realtime video stream, and passes
 * its events on to registered TDCameraListener objects and to Android broadcasts. getInstance
 * builds the singleton and starts a Handler loop that sends a keep-alive every second and, on
 * every fourth tick, calls initCamera again unless the stream state is 1 or 2. initCamera points
 * the client at the fixed address and port. Connect state 0 makes onStateChanged request access
 * and subscribe to notifications. An error-free APP_ACCESS notify then reopens the stream and
 * starts video, which reaches listeners through the IPlayerListener field.
 */
package io.qualetor.kycamera.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.IPlayerListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import io.qualetor.kycamera.Utils.socket.TDCameraListener;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDCameraManager implements OnConnectStateListener, SendResponse, OnNotifyListener  {
    private static final String TAG = "TDCameraManager";
    private static TDCameraManager instance = null;
    /**
     * Created in getInstance right after the singleton, so it stays null until that call
     * completes.
     */
    private CopyOnWriteArrayList<TDCameraListener> listeners;
    private DeviceClient deviceClient;
    private RealtimeStream realtimeStream;

    /**
     * Made in the constructor, so it is bound to the Looper of the thread that first calls
     * getInstance, and the keep-alive runnable runs there.
     */
    final Handler mHandler = new Handler();
    /**
     * Counts keep-alive ticks; the runnable resets it to 0 once it passes 3.
     */
    private int reInitCount = 0;
    /**
     * Last state from the video stream listener. It is -1 until the first report, so the first
     * re-init tick does call initCamera.
     */
    private int connectStatus = -1;

    /**
     * True only while the last stream state was 1 or 2.
     */
    public boolean isConnect = false;
    public Context context;

    /**
     * Fixed control address and port used by initCamera; the stream's own port is passed
     * separately in onNotify.
     */
    static String DEFAULT_DEV_IP = "192.168.1.1";
    static int CTP_TCP_PORT = 3333;

    /**
     * Action name of the broadcast sent when the stream reaches state 1 or 2 and on each
     * error-free keep-alive notify.
     */
    private static final String TD500_DEVICE_CONNECT = "io.qualetor.pet.td500DeviceConnectEvent";

    public static TDCameraManager getInstance() {
        if (instance == null) {
            synchronized (TDCameraManager.class) {
                if (instance == null) {
                    instance = new TDCameraManager();
                    // The loop is posted with zero delay, so its first tick runs on the next pass
                    // of this thread's Looper.
                    instance.mHandler.postDelayed(instance.runnable, 0);
                    instance.listeners = new CopyOnWriteArrayList<>();
                }
            }
        }

        return instance;
    }

    /**
     * The keep-alive loop calls this again while the stream is down. Each call reuses the shared
     * client and stream and calls create with the same address again.
     */
    public void initCamera() {
        deviceClient = ClientManager.getClient(context);
        // Protocol type 1 only counts if LiveStreamManager has no stream yet.
        realtimeStream = LiveStreamManager
                .getInstance(1);
        deviceClient.create(DEFAULT_DEV_IP, CTP_TCP_PORT);
        //连接
        deviceClient.registerConnectStateListener(TDCameraManager.this);
    }

    /**
     * Both static helpers act on the singleton's list, so getInstance must have run first.
     */
    public static void registerListener(TDCameraListener listener) {
        instance.listeners.add(listener);
    }

    public static void unRegisterListener(TDCameraListener listener) {
        instance.listeners.remove(listener);
    }


    /**
     * Only state 0 from the control client triggers the access request and the notify
     * subscription; all other states are ignored here.
     */
    @Override
    public void onStateChanged(Integer state) {
        if (state.intValue() == 0) {
            // Passing this as the SendResponse routes the reply to onResponse below.
            deviceClient.tryToAccessDevice("1", this);
            deviceClient.registerNotifyListener(this);
        }
    }

    /**
     * Shared reply handler for the access request; any code other than 1 is only logged.
     */
    @Override
    public void onResponse(Integer code) {
        if (code.intValue() != 1) {
            Log.d(TAG, "Send failed!!!");
        }
    }


    @Override
    public void onNotify(NotifyInfo notifyInfo) {
        if (notifyInfo == null) return;
        Log.d(TAG, "onNotify: " + notifyInfo);
        // Each branch requires errorType 0. Notifies with any other topic, or with an error, are
        // only logged.
        if (notifyInfo.getTopic().equals("APP_ACCESS") && notifyInfo.getErrorType() == 0) {
            // The stream is closed before it is created again, so each error-free access notify
            // starts it from scratch on the fixed stream port.
            instance.realtimeStream.close();
            // After the listener is registered, the open request sends the fields declared below:
            // command type 1, channel 0 and 1280x720 at 30 fps. The watermark-off request then
            // follows.
            instance.realtimeStream.create(2225, DEFAULT_DEV_IP);
            //注册视频流监听
            instance.realtimeStream.registerStreamListener(instance.listener);
            //发命令打开实时视频流
            instance.deviceClient.tryToOpenRTStream(command_type, video_stream_channel,
                    img_width, img_height, fps,  new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code.intValue() != 1) {
                                Log.e(TAG, "tryToOpenRTStream:Send failed!!!");
                            }
                        }
                    });
            //关闭时间水印
            instance.deviceClient.tryToSetTimeWatermark(false, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code.intValue() == 1) {
                        Log.e(TAG, "时间水印关闭成功");
                    }
                }
            });

        } else if (notifyInfo.getTopic().equals("TAKEPHOTO") && notifyInfo.getErrorType() == 0) {
            //拍照

            for (TDCameraListener listener : listeners) {
                // Key code 1 goes to every listener for a photo notify, and code 2 for a record
                // notify.
                listener.onReceiveKeyEvent(1);
            }
        } else if (notifyInfo.getTopic().equals("STARTREC") && notifyInfo.getErrorType() == 0) {
            //录制
            for (TDCameraListener listener : listeners) {
                listener.onReceiveKeyEvent(2);
            }
        } else if (notifyInfo.getTopic().equals("CTP_KEEP_ALIVE") && notifyInfo.getErrorType() == 0) {
            //发送连接成功的广播
            sendBroadcastWithName(TD500_DEVICE_CONNECT);
        }
    }

    /**
     * Request parameters read by tryToOpenRTStream in onNotify.
     */
    private int command_type = 1;
    private int img_width = 1280;
    private int img_height = 720;
    private int video_stream_channel = 0;
    private int fps = 30;

    /**
     * Receives the realtime stream's events once onNotify registers it.
     */
    private IPlayerListener listener = new IPlayerListener() {
        @Override
        public void onError(int what, String message) {
            Log.e("--------------------->", message);
        }

        @Override
        public void onStateChanged(int state) {
            Log.d(TAG, "onStateChanged: ----------->" + state);
            // This is the value the keep-alive runnable checks before deciding to re-init.
            connectStatus = state;
            // States 1 and 2 count as connected and send the connect broadcast. Any other state
            // closes the control client, and because connectStatus is then neither 1 nor 2, the
            // next fourth tick calls initCamera again.
            if (state == 1 || state == 2) {
                isConnect = true;
                sendBroadcastWithName(TD500_DEVICE_CONNECT);
            } else {
                //关闭连接
                isConnect = false;
                deviceClient.close();
            }
            // Only null before getInstance has assigned it.
            if (listeners == null)
                return;
            // Listeners are iterated on the callback thread over a copy, so screens may register or
            // unregister on the main thread meanwhile.
            for (Iterator<TDCameraListener> it = listeners.iterator(); it.hasNext(); ) {
                TDCameraListener listener = it.next();
                listener.onConnectStatusChanged(state);
            }
        }

        @Override
        public void onAudio(final int streamID, final int dataType, final byte[] data, final long timestamp, final long timestampDiff) {

        }

        // Each frame's byte array is handed as-is to every listener, so every listener receives
        // the same array.
        @Override
        public void onVideo(int streamID, int dataType, final byte[] data, final long timestamp, final long timestampDiff) {
            if (listeners == null)
                return;
            for (Iterator<TDCameraListener> it = listeners.iterator(); it.hasNext(); ) {
                TDCameraListener listener = it.next();
                listener.onReceiveImageData(data);
            }

        }
    };


    /**
     * 发送广播
     */
    private void sendBroadcastWithName(String name) {
        Log.d(TAG, "sendBroadcastWithName: 发出了WiFi设备连接成功的通知");
        // The intent carries only the action name with no extras, so receivers can match only on
        // that name.
        Intent it = new Intent(name);
        context.sendBroadcast(it);
    }

    /**
     * Ticks 1 to 3 only send a keep-alive. On tick 4 the count passes 3, initCamera runs if
     * connectStatus is not 1 or 2, and the count returns to 0, so a reconnect is tried about every
     * 4 s.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            reInitCount++;
            if (reInitCount > 3) {
                //初始化
                if (connectStatus != 1 && connectStatus != 2)
                    initCamera();
                reInitCount = 0;
            }
            // The next tick is posted before the keep-alive is sent, so the one-second period does
            // not depend on the send.
            mHandler.postDelayed(this, 1000);
            // The keep-alive reply is ignored.
            deviceClient.tryToKeepAlive(new SendResponse() {
                @Override
                public void onResponse(Integer code) {

                }
            });
        }
    };
}
