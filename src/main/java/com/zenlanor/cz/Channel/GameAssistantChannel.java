/*
 * Wraps the GameAssistant SDK in one lazily created shared object and relays SDK events to the
 * native bridge as JSON. init(Application) starts SDK setup, and its callback records the outcome
 * in _isInit. The no-arg init only reports that flag. registerSdk turns each SDK event into a JSON
 * message keyed by msgType. The lifecycle methods pass straight through to the SDK.
 */
package com.zenlanor.cz.Channel;

import android.app.Application;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zenlanor.cz.AppConst;
import com.zenlanor.cz.NativeBirdge.NativeBirdgeManager;
import com.zenlanor.cz.NativeBirdge.NativeBirdgeMsgType;
import com.zenlanor.gameassistant.GameAssistant;
import com.zenlanor.gameassistant.callback.InitCallback;
import com.zenlanor.gameassistant.callback.RegisterSDKCallback;
import com.unity3d.player.UnityPlayer;

/**
 * 游戏助手的SDK封装接口
 */
public class GameAssistantChannel {

    private static GameAssistantChannel _instance;

    /**
     * Creates the instance on the first call; every later call returns that same object, so all
     * callers share one _isInit.
     */
    public static GameAssistantChannel getInstance() {
        if (_instance == null)
            _instance = new GameAssistantChannel();
        return _instance;
    }

    /**
     * Starts false and is set only by the init callback: true on success, false on error.
     */
    private boolean _isInit=false;

    /**
     * 初始化游戏助手SDK
     */
    public void init(Application application) {
        // The outcome is not returned here; it reaches this class only through the InitCallback
        // below, which updates _isInit.
        GameAssistant.init(application, AppConst.appKey, AppConst.serviceKey, AppConst.serviceSecret, AppConst.tenantId, AppConst.isInternational, new InitCallback() {
            @Override
            public void initSuccess() {
                //TODO 初始化成功
                _isInit=true;
                Log.d(AppConst.TAG, "游戏助手SDK初始化成功");
            }

            @Override
            public void initError(String errorMsg) {
                //TODO 初始化失败
                _isInit=false;
                Log.d(AppConst.TAG, "游戏助手SDK初始化失败：" + errorMsg);
            }
        });
    }

    /**
     * Reports initialisation rather than performing it: it sends the current _isInit as code 1 or
     * 0, so calling it before initSuccess has run reports 0.
     */
    public void init(){
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(AppConst.msgType, NativeBirdgeMsgType.GameAssistant_N2C_InitSdk.getId());
        jsonObject.put("code",_isInit? 1:0);//如果初始化成功则返回1，初始化失败则返回0
        NativeBirdgeManager.sendMessage(jsonObject);
    }

    /**
     * 服务注册
     */
    public void registerSdk(String userName) {
        // Registers userName against the activity Unity currently shows; each callback below
        // becomes one JSON message on the native bridge.
        GameAssistant.getInstance().registerSDK(UnityPlayer.currentActivity, userName, new RegisterSDKCallback() {
            @Override
            public void registerSuccess(boolean hasCs, int unReadMsgCount) {
                //TODO 注册成功，是否已经建立会话
                Log.e(AppConst.TAG, "服务注册成功");

                JSONObject jsonObject=new JSONObject();
                jsonObject.put(AppConst.msgType,NativeBirdgeMsgType.GameAssistant_N2C_Register.getId());
                // Success and failure share the Register msgType, so receivers must check code:
                // success adds hasCs and unReadMsgCount, while failure adds msg.
                jsonObject.put("code",1);//注册成功
                jsonObject.put("hasCs",hasCs);
                jsonObject.put("unReadMsgCount",unReadMsgCount);
                NativeBirdgeManager.sendMessage(jsonObject);
            }

            @Override
            public void registerError(String errorMsg) {
                //TODO 注册失败
                Log.e(AppConst.TAG, "服务注册失败:" + errorMsg);

                JSONObject jsonObject=new JSONObject();
                jsonObject.put(AppConst.msgType,NativeBirdgeMsgType.GameAssistant_N2C_Register.getId());
                jsonObject.put("code",0);//注册失败
                jsonObject.put("msg",errorMsg);
                NativeBirdgeManager.sendMessage(jsonObject);
            }

            @Override
            public void onNewMessage(int newMsgCount) {
                //TODO 有新的客服消息
                Log.d(AppConst.TAG,"有新的客服消息，总未读消息数量为："+newMsgCount);

                JSONObject jsonObject=new JSONObject();
                jsonObject.put(AppConst.msgType,NativeBirdgeMsgType.GameAssistant_N2C_NewMessage.getId());
                // newMsgCount is the total unread count and goes out under the same unReadMsgCount
                // key that registration success uses.
                jsonObject.put("unReadMsgCount",newMsgCount);
                NativeBirdgeManager.sendMessage(jsonObject);
            }

            @Override
            public void onRemoveServiceIconMessage() {
                //TODO 需要移除客服按钮

                Log.d(AppConst.TAG,"需要移除客服按钮");
                JSONObject jsonObject=new JSONObject();
                jsonObject.put(AppConst.msgType,NativeBirdgeMsgType.GameAssistant_N2C_RemoveServiceIconMessage.getId());
                // This message carries only its msgType, with no other fields.
                NativeBirdgeManager.sendMessage(jsonObject);
            }
        });
    }

    public void unRegisterSdk(){
        GameAssistant.getInstance().unRegisterSDK();
    }

    public void open(){
        GameAssistant.getInstance().open();
    }

    /**
     * MyGameActivity calls this and onDestroy from its own lifecycle, so the SDK follows the game
     * activity.
     */
    public void onResume() {
        GameAssistant.getInstance().onResume();
    }

    public void onDestroy() {
        GameAssistant.getInstance().onDestroy();
    }
}
