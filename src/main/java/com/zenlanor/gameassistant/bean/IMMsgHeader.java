/*
 * Holds the routing and identity fields of a chat message header: sender and receiver ids,
 * session, sequence number, tenant and client identifiers. Values are set only by the constructor
 * and read through getters; there are no setters, but the fields are public and can still be
 * reassigned.
 */
package com.zenlanor.gameassistant.bean;

public class IMMsgHeader {
	public String applicationType;
	public int fromOs;
	public int toOs;
	public long seq;
	public String msgId;
	public String sessionId;
	public String initBy;
	public String fromId;
	public String fromName;
	public String toId;
	public boolean notification;
	public String msgOwnerType;
	public String msgToType;
	public long tenantId;
	public String appkey;
	public String socketClientId;

	/**
	 * The sixteen arguments are assigned positionally, and many share the type String, so a caller
	 * that swaps two of them compiles cleanly but fills the wrong fields.
	 */
	public IMMsgHeader(String applicationType, int fromOs, int toOs, long seq,
					   String msgId, String sessionId, String initBy,
					   String fromId, String fromName, String toId, boolean notification,
					   String msgOwnerType, String msgToType, long tenantId, String appkey, String socketClientId) {
		this.applicationType = applicationType;
		this.fromOs = fromOs;
		this.toOs = toOs;
		this.seq = seq;
		this.msgId = msgId;
		this.sessionId = sessionId;
		this.initBy = initBy;
		this.fromId = fromId;
		this.fromName = fromName;
		this.toId = toId;
		this.notification = notification;
		this.msgOwnerType = msgOwnerType;
		this.msgToType = msgToType;
		this.tenantId = tenantId;
		this.appkey = appkey;
		this.socketClientId = socketClientId;
	}

	public String getAppkey() {
		return appkey;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public String getFromId() {
		return fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public int getFromOs() {
		return fromOs;
	}

	public String getInitBy() {
		return initBy;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getMsgOwnerType() {
		return msgOwnerType;
	}

	public String getMsgToType() {
		return msgToType;
	}

	public long getSeq() {
		return seq;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSocketClientId() {
		return socketClientId;
	}

	public long getTenantId() {
		return tenantId;
	}

	public String getToId() {
		return toId;
	}

	public int getToOs() {
		return toOs;
	}

	public boolean isNotification() {
		return notification;
	}
}
