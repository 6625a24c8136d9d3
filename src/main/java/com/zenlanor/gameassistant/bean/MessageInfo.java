/*
 * Pairs a message type string with its IMMessageData payload; the class is declared Serializable.
 */
package com.zenlanor.gameassistant.bean;

import java.io.Serializable;

public class MessageInfo implements Serializable {
	public String type;
	public IMMessageData data;

	public MessageInfo(String type, IMMessageData data) {
		this.type = type;
		this.data = data;
	}

	public IMMessageData getData() {
		return data;
	}

	public String getType() {
		return type;
	}
}
