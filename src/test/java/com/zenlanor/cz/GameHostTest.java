/*
 * Covers what Unity does before any player registers: launching MyGameActivity, asking the SDK's
 * init state, a failing init, and the DummyActivity round trip. Each test starts with no
 * GameAssistantChannel instance and an empty Unity message list. The GameAssistant singleton,
 * however, carries over between tests.
 */
package com.zenlanor.cz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;
import com.zenlanor.cz.Channel.GameAssistantChannel;
import com.zenlanor.cz.NativeBirdge.NativeBirdgeMsgType;
import com.zenlanor.gameassistant.GameAssistant;
import com.zenlanor.gameassistant.callback.InitCallback;
import com.zenlanor.gameassistant.service.MessagePushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Unity does at start: launch the game activity, init the SDK, ask its state, pause/resume.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the private static _instance, so getInstance builds a fresh channel for this
        // test.
        ReflectionHelpers.setStaticField(GameAssistantChannel.class, "_instance", null);
        UnityPlayer.messages.clear();
    }

    private static JSONObject lastUnityMessage() {
        // Reads the newest message, so earlier messages do not matter.
        return JSON.parseObject(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }

    @Test
    public void gameActivityBecomesUnitysActivityAndItsDestroyStopsThePushService() {
        ActivityController<MyGameActivity> game = Robolectric.buildActivity(MyGameActivity.class).setup();
        // Setting up the game makes it UnityPlayer.currentActivity.
        assertSame(game.get(), UnityPlayer.currentActivity);

        GameAssistantChannel.getInstance().init(app);
        // Destroying the game stops MessagePushService even though no player registered.
        game.destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MessagePushService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void initStateReachesUnityAsCodeZeroBeforeInitAndOneAfter() {
        GameAssistantChannel channel = GameAssistantChannel.getInstance();
        // The no-argument init only reports state: code 0 before init(app), and 1 after it.
        channel.init();
        assertEquals(NativeBirdgeMsgType.GameAssistant_N2C_InitSdk.getId(), lastUnityMessage().getIntValue(AppConst.msgType));
        assertEquals(0, lastUnityMessage().getIntValue("code"));

        channel.init(app);
        channel.init();
        assertEquals(1, lastUnityMessage().getIntValue("code"));
    }

    @Test
    public void emptyKeyReachesInitErrorAndLeavesTheSdkUninitialized() {
        // A one-element array lets the anonymous callback store a result the test can read.
        final String[] error = {null};
        GameAssistant.init(app, "", AppConst.serviceKey, AppConst.serviceSecret, AppConst.tenantId, true, new InitCallback() {
            @Override
            public void initError(String errMsg) {
                error[0] = errMsg;
            }

            @Override
            public void initSuccess() {
                error[0] = "success";
            }
        });
        // The error names appKey, and isInit stays false.
        assertTrue(error[0], error[0].contains("appKey"));
        assertFalse(GameAssistant.getInstance().isInit);
    }

    @Test
    public void dummyActivityPausesAndResumesTheGame() {
        ActivityController<MyGameActivity> game = Robolectric.buildActivity(MyGameActivity.class).setup();
        // Launch starts DummyActivity from the game. The test pauses the game, runs the dummy,
        // checks that it finished itself, then resumes the game.
        DummyActivity.Launch();
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), started.getComponent().getClassName());

        game.pause();
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, started).setup().get();
        assertTrue(dummy.isFinishing());
        game.resume();
    }
}
