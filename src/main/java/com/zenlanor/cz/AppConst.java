/*
 * Shared constants: the log tag, the credentials and settings passed to GameAssistant.init, and
 * the JSON key that names each bridge message type.
 */
package com.zenlanor.cz;

//Const常量类
public class AppConst {
    //标签
    public static final String TAG = "CZ_Android";

    //游戏助手
    public static final String appKey="YOUR_APP_KEY";
    public static final String serviceKey="YOUR_SERVICE_KEY";
    public static final String serviceSecret="YOUR_SERVICE_SECRET";
    public static final String tenantId="1";
    public static final boolean isInternational = true;

    //Native 与 Android的通信
    public static final String msgType = "msgType";
}
