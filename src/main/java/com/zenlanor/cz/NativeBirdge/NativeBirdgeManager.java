/*
 * Sends a native result to Unity as the JSON object's text, always addressed to the same game
 * object and method, where Unity dispatches on the message type.
 */
package com.zenlanor.cz.NativeBirdge;

import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;

/**
 * Native 向 Unity 发送消息
 */
public class NativeBirdgeManager {
    //接收消息的Unity物体和方法
    public static final String gameObjectName = "NativeBirdge";
    public static final String methodName = "OnNativeMessage";

    /**
     * Sends the JSON text to Unity; Unity tells messages apart by AppConst.msgType.
     */
    public static void sendMessage(JSONObject jsonObject) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, jsonObject.toJSONString());
    }
}
