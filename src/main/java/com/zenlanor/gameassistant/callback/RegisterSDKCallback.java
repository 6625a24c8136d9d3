/*
 * Reports registration results, later unread-message updates and a request to remove the service
 * icon.
 */
package com.zenlanor.gameassistant.callback;

/**
 * 客服SDK注册回调接口
 */
public interface RegisterSDKCallback {
    void registerError(String errMsg);
    /**
     * Success reports whether new messages exist together with the current unread count.
     */
    void registerSuccess(boolean hasNewMessage, int unReadCount);
    void onNewMessage(int unReadCount);
    void onRemoveServiceIconMessage();
}
