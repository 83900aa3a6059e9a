/*
 * Process-wide message bus running on its own handler thread. Listeners register with a
 * ShareDataHelper that says which message codes they want, and senders post through the shared
 * handler. Each message is delivered on that thread to every listener whose filter contains its
 * what value. The init chain uses it to announce completion and failure.
 */
package cn.alletia.nga.message;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.alletia.nga.prefs.ShareDataHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 全局消息管理者<br>
 */
public class MessageManager extends HandlerThread {
    private static final String TAG = MessageManager.class.getName();
    /** 唯一实例对象 **/
    private static MessageManager instance;

    private MessageHandler handler;

    /**
     * 返回唯一实例对象
     * 
     * @return 实例
     */
    public static synchronized MessageManager getInstance() {
        if (null == instance) {
            if (null != instance) {
                throw new IllegalArgumentException("MessageManager has benn ready!");
            }
            instance = new MessageManager();
        }
        return instance;
    }

    private MessageManager() {
        super(TAG);
        // The thread must be started before getLooper, which blocks until the looper exists; the
        // handler then processes messages on this thread.
        start();
        handler = new MessageHandler(getLooper());
    }


    /**
     * 为Handler注册消息监听器
     * 
     * @param listener 监听器
     * @param messages 需要收听的消息列表
     */
    public final void register(MessageListener listener, ShareDataHelper messages) {
        handler.addListener(listener, messages);
    }

    /**
     * 为Handler注销消息监听器
     * 
     * @param listener 监听器
     */
    public final void unregister(MessageListener listener) {
        handler.removeListener(listener);
    }

    /**
     * 发送消息
     * 
     * @param msg 消息对象
     * @return 是否发送成功
     */
    public final boolean sendMessage(Message msg) {
        return handler.sendMessage(msg);
    }

    /**
     * 发送空消息
     * 
     * @param what 空消息的类型
     * @return 是否发送成功
     */
    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    /**
     * 内部消息处理类，以ShareDataHelper做Listener分发<br>
     */
    static final class MessageHandler extends Handler {
        /**
         * Keys are the listener objects, so duplicates are judged by their equals and hashCode;
         * access is guarded by the handler's lock.
         */
        private HashMap<MessageListener, ShareDataHelper> listeners = new HashMap<MessageListener, ShareDataHelper>();

        public MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * 记录收听者及其过滤条件
         * 
         * @param listener 新增监听者
         * @param identity filter
         */
        public final synchronized void addListener(MessageListener listener, ShareDataHelper identity) {
            // A null listener or filter is ignored silently, while registering the same listener
            // twice throws.
            if (null != listener && null != identity) {
                if (listeners.containsKey(listener)) {
                    throw new IllegalArgumentException("handler " + listener + " has been registered!");
                }
                listeners.put(listener, identity);
            }
        }

        /**
         * 取消监听者
         * 
         * @param listener
         *            移除的监听者
         */
        public final synchronized void removeListener(MessageListener listener) {
            if (null != listener && null != listeners) {
                if (listeners.containsKey(listener)) {
                    listeners.remove(listener);
                }
            }
        }

        // msg指令分发
        @Override
        public final void handleMessage(Message msg) {
            Set<Map.Entry<MessageListener, ShareDataHelper>> set;
            synchronized (this) {
                // The snapshot is taken under the lock and walked outside it, so listeners run
                // without holding the lock and may register or unregister during dispatch without
                // breaking the loop.
                set = new HashSet<Map.Entry<MessageListener, ShareDataHelper>>(listeners.entrySet());
            }
            for (Map.Entry<MessageListener, ShareDataHelper> info : set) {
                if (info.getValue().containsId(msg.what)) {
                    info.getKey().onMessage(msg);
                }
            }
        }
    }

}
