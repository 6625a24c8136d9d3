package com.zenlanor.gameassistant.model;

/**
 * 异步返回接口
 */
public interface ResultListener {
}
