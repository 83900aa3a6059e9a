package cn.alletia.nga.message;

import android.os.Message;

/**
 * 消息回调接口
 */
public interface MessageListener {
    /**
     * 接收到消息的回调处理
     * 
     * @param msg 接收到的消息
     */
    void onMessage(Message msg);
}
