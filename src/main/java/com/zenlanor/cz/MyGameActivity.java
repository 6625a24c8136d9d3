/*
 * A Unity player activity that, after the base handling, passes each resume and destroy to the
 * GameAssistantChannel singleton, which relays it to the SDK.
 */
package com.zenlanor.cz;

import android.os.Bundle;
import android.util.Log;

import com.zenlanor.cz.Channel.GameAssistantChannel;
import com.google.firebase.MessagingUnityPlayerActivity;

/**
 * Custom Activity for Unity
 */
public class MyGameActivity extends MessagingUnityPlayerActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(AppConst.TAG,"onCreate called!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameAssistantChannel.getInstance().onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameAssistantChannel.getInstance().onDestroy();
    }
}
