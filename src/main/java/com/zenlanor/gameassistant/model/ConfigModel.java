/*
 * An empty BaseModel implementation that holds no data or behaviour.
 */
package com.zenlanor.gameassistant.model;

public class ConfigModel implements BaseModel{
}
