/*
 * Holds one game layout entry: custom layout data, a display name, a picture path and a web
 * address to open. It implements Parcelable so it can cross Android component boundaries.
 * writeToParcel writes the four strings in a fixed order, and CREATOR reads them back in that same
 * order through the setters. It is also carried inside SdkConfigInfo, which parcels it as a nested
 * Parcelable.
 */
package com.zenlanor.gameassistant.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏布局配置信息
 */
public class GameLayoutInfo implements Parcelable {
    public String gameLayout;       //游戏自定义信息
    public String showName;         //显示名称
    public String picPath;         //图片地址
    public String visitUrl;         //跳转网页地址

    public String getGameLayout() {
        return gameLayout;
    }

    public String getPicPath() {
        return picPath;
    }

    public String getShowName() {
        return showName;
    }

    public String getVisitUrl() {
        return visitUrl;
    }

    public void setGameLayout(String gameLayout) {
        this.gameLayout = gameLayout;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setVisitUrl(String visitUrl) {
        this.visitUrl = visitUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is gameLayout, showName, picPath, visitUrl; createFromParcel reads in exactly
     * this sequence, so reordering or adding a field here without changing both sides shifts every
     * later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gameLayout);
        dest.writeString(showName);
        dest.writeString(picPath);
        dest.writeString(visitUrl);
    }

    public static final Creator<GameLayoutInfo> CREATOR = new Creator<GameLayoutInfo>() {
        @Override
        public GameLayoutInfo createFromParcel(Parcel source) {
            GameLayoutInfo layoutInfo = new GameLayoutInfo();
            layoutInfo.setGameLayout(source.readString());
            layoutInfo.setShowName(source.readString());
            layoutInfo.setPicPath(source.readString());
            layoutInfo.setVisitUrl(source.readString());
            return layoutInfo;
        }

        @Override
        public GameLayoutInfo[] newArray(int size) {
            return new GameLayoutInfo[size];
        }
    };
}
