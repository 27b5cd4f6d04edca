package com.cydavex.eilpublisher.interfaces;

/**
 * Codes below zero are errors; all other codes are events or warnings.
 */
public interface LiveEventInterface {
    /**
     * `LiveInterface` 中的事件回调通知，状态值定义见 `LiveConstants`：
     * 
     *    - 事件消息：PUSH_EVT_*
     *    - 错误通知：PUSH_ERR_*
     *    - 警告通知：PUSH_WARNING_*
     */
    // 状态回调方法，用于接收底层状态信息的变化
    public void onStateChanged(int code);
}
