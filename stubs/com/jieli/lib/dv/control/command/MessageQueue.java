// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.command;

import android.os.Message;

import com.jieli.lib.dv.control.utils.Dlog;

import java.util.concurrent.LinkedBlockingQueue;

/** One worker thread that hands queued messages, in order, to its OnHandleListener. */
public class MessageQueue {
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private OnHandleListener listener;
    private Thread worker;

    public void setOnHandleListener(OnHandleListener listener) {
        this.listener = listener;
    }

    public synchronized void create() {
        if (worker != null) return;
        worker = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Message msg = queue.take();
                    try {
                        if (listener != null) listener.handleMessage(msg);
                    } catch (RuntimeException e) {
                        Dlog.e("MessageQueue", "message " + msg.what + " failed: " + e);
                    }
                }
            } catch (InterruptedException ignored) {
                // destroyed
            }
        }, "dv-message-queue");
        worker.setDaemon(true);
        worker.start();
    }

    public void post(Message msg) {
        queue.offer(msg);
    }

    public synchronized void destroy() {
        if (worker != null) worker.interrupt();
        worker = null;
        queue.clear();
    }
}
