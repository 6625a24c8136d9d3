/*
 * Holds a chat message's content list together with an int size that is stored as given and not
 * checked against the list length.
 */
package com.zenlanor.gameassistant.bean;

import java.util.List;

public class IMMsgBody {
	public List<IMMsgContent> content;
	public int size;

	public IMMsgBody(List<IMMsgContent> content, int size) {
		this.content = content;
		this.size = size;
	}

	public List<IMMsgContent> getContent() {
		return content;
	}

	public int getSize() {
		return size;
	}
}
