/*
 * Groups the three parts of one chat message, header, property and body, which are set together by
 * the constructor and exposed through getters.
 */
package com.zenlanor.gameassistant.bean;

public class IMMessageData {
	public IMMsgHeader imMsgHeader;
	public IMMsgProperty imMsgProperty;
	public IMMsgBody imMsgBody;

	public IMMessageData(IMMsgHeader imMsgHeader, IMMsgProperty imMsgProperty, IMMsgBody imMsgBody) {
		this.imMsgHeader = imMsgHeader;
		this.imMsgProperty = imMsgProperty;
		this.imMsgBody = imMsgBody;
	}

	public IMMsgBody getImMsgBody() {
		return imMsgBody;
	}

	public IMMsgHeader getImMsgHeader() {
		return imMsgHeader;
	}

	public IMMsgProperty getImMsgProperty() {
		return imMsgProperty;
	}
}
