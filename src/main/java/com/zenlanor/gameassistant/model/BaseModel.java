package com.zenlanor.gameassistant.model;

/**
 * Base 数据接口
 */
public interface BaseModel {
}
