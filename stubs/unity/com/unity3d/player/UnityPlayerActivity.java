package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's UnityPlayerActivity (the host engine, not rebuilt here): a plain Activity
 * that becomes UnityPlayer.currentActivity when created.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub only sets currentActivity, while Unity's activity also creates and shows the
        // player view.
        UnityPlayer.currentActivity = this;
    }
}
