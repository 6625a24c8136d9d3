/*
 * Holds one typed piece of a chat message's content.
 */
package com.zenlanor.gameassistant.bean;

/**
 * One item of a message body, filled by Gson.
 */
public class IMMsgContent {
	public String type;
	public String content;
}
