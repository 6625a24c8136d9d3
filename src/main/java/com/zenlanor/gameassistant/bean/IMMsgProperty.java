/*
 * Holds per-message state for a chat message: a qos level, a creation time and pushed and read
 * flags, all set by the constructor.
 */
package com.zenlanor.gameassistant.bean;

public class IMMsgProperty {
	public int qos;
	public long createdTime;
	public boolean pushed;
	public boolean read;

	public IMMsgProperty(int qos, long createdTime, boolean pushed, boolean read) {
		this.qos = qos;
		this.createdTime = createdTime;
		this.pushed = pushed;
		this.read = read;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public int getQos() {
		return qos;
	}

	public boolean isPushed() {
		return pushed;
	}

	public boolean isRead() {
		return read;
	}
}
