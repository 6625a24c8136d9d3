/*
 * Numbers each kind of message Unity receives; getId() is the value written under
 * AppConst.msgType. Game-assistant messages use 1001 to 1004 and the gallery uses 2001.
 */
package com.zenlanor.cz.NativeBirdge;

/**
 * Native 发往 Unity 的消息类型
 */
public enum NativeBirdgeMsgType {
    //游戏助手
    GameAssistant_N2C_InitSdk(1001),
    GameAssistant_N2C_Register(1002),
    GameAssistant_N2C_NewMessage(1003),
    GameAssistant_N2C_RemoveServiceIconMessage(1004),
    //相册和拍照
    Gallery_N2C_Picture(2001);

    private final int id;

    NativeBirdgeMsgType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
