/*
 * Carries the customer service configuration: whether the feature is present, the unread count, a
 * base URL and a nested GameLayoutInfo. It is filled by Gson from the config response, matched by
 * field name, and it can be parcelled.
 */
package com.zenlanor.gameassistant.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 客服基本配置信息
 */
public class SdkConfigInfo implements Parcelable {

	public boolean hasCs;           //是否有客服系统
	public int unreadMsgCount;      //未读消息数量
	public String baseUrl;
	public GameLayoutInfo gameLayout;


	public String getBaseUrl() {
		return baseUrl;
	}

	public GameLayoutInfo getGameLayout() {
		return gameLayout;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public boolean isHasCs() {
		return hasCs;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setGameLayout(GameLayoutInfo gameLayout) {
		this.gameLayout = gameLayout;
	}

	public void setHasCs(boolean hasCs) {
		this.hasCs = hasCs;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The boolean is written as one byte, 1 or 0, because Parcel has no boolean write here. The
	 * nested layout uses writeParcelable, which records the class so it can be rebuilt on read.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(baseUrl);
		dest.writeByte((byte)(hasCs ? 1 : 0));
		dest.writeInt(unreadMsgCount);
		dest.writeParcelable(gameLayout, 0);
	}

	public static final Creator<SdkConfigInfo> CREATOR = new Creator<SdkConfigInfo>() {
		@Override
		public SdkConfigInfo createFromParcel(Parcel source) {
			SdkConfigInfo sdkInfo = new SdkConfigInfo();
			sdkInfo.baseUrl = source.readString();
			sdkInfo.hasCs = (source.readByte() != 0);
			sdkInfo.unreadMsgCount = source.readInt();
			sdkInfo.gameLayout = source.readParcelable(GameLayoutInfo.class.getClassLoader());
			return sdkInfo;
		}

		@Override
		public SdkConfigInfo[] newArray(int size) {
			return new SdkConfigInfo[size];
		}
	};
}
