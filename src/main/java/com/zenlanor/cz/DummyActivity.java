/*
 * An activity that finishes as soon as it is created; Launch starts it over Unity's current
 * activity, which pauses that activity and then resumes it.
 */
package com.zenlanor.cz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * 空的Activity
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static void Launch(){
        Intent null_intent=new Intent(UnityPlayer.currentActivity, DummyActivity.class);
        UnityPlayer.currentActivity.startActivity(null_intent);
    }
}
