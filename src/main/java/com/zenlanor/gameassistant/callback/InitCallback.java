/*
 * Reports the outcome of initialization: an error message, or plain success.
 */
package com.zenlanor.gameassistant.callback;

/**
 * 客服SDK初始化回调接口
 */
public interface InitCallback {
    void initError(String errMsg);
    void initSuccess();
}
