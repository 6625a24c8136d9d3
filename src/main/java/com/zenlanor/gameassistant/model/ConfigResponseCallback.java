/*
 * Handles the OkHttp response of the config request. It parses a JSON envelope holding code,
 * message and data. When code is 1, Gson turns data into an SdkConfigInfo, which goes to
 * onRegisterSuccess. Any other code, or any JSON error, goes to onRegisterError.
 */
package com.zenlanor.gameassistant.model;

import com.zenlanor.gameassistant.GameAssistant;
import com.zenlanor.gameassistant.bean.SdkConfigInfo;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取客服配置信息的请求回调
 */
public class ConfigResponseCallback implements Callback {

    /**
     * Must be a GameAssistant.ResultListenerImpl, because every path casts it to that type and
     * would otherwise throw ClassCastException.
     */
    public final ResultListener callback;

    public ConfigResponseCallback(ConfigModel configModel, ResultListener callback) {
        this.callback = callback;
    }

    /**
     * Network failures are passed on unchanged as the IOException.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ((GameAssistant.ResultListenerImpl) callback).onRegisterError(e);
    }

    /**
     * The message field is read before the code is checked, so a response without it fails as a
     * JSONException even when the code is 1. An IOException from reading the body propagates
     * rather than reaching the listener.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String result = response.body().string();
        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            String msgStr = json.getString("message");
            if(code == 1){
                String data = json.getString("data");
                Gson gson = new Gson();
                SdkConfigInfo sdkConfigInfo = gson.fromJson(data, SdkConfigInfo.class);
                ((GameAssistant.ResultListenerImpl) callback).onRegisterSuccess(sdkConfigInfo);
            }else{
                IllegalStateException exception = new IllegalStateException(msgStr);
                ((GameAssistant.ResultListenerImpl) callback).onRegisterError(exception);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IllegalStateException exception = new IllegalStateException(e);
            ((GameAssistant.ResultListenerImpl) callback).onRegisterError(exception);
        }
    }
}
