package com.zenlanor.cz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenlanor.cz.Channel.GameAssistantChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays Unity's part (the host, not rebuilt) under Robolectric. It launches the game
 * activity and calls what the game's C# scripts call; it also does what Android would do (starts
 * the activities the plug-in asks for). Every message Unity receives is printed by the UnityPlayer
 * stand-in. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void say(String what) {
        System.out.println("\n== " + what);
    }

    @Test
    public void playUnity() throws Exception {
        say("Unity launches MyGameActivity");
        ActivityController<MyGameActivity> game = Robolectric.buildActivity(MyGameActivity.class).setup();
        GameAssistantChannel channel = GameAssistantChannel.getInstance();

        say("init state asked before init");
        channel.init();
        say("SDK init, then init state asked again");
        channel.init(app);
        channel.init();

        say("DummyActivity.Launch(): the game is paused while it runs, then resumed");
        DummyActivity.Launch();
        Intent dummyIntent = shadowOf(game.get()).getNextStartedActivity();
        game.pause();
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, dummyIntent).setup().get();
        game.resume();
        System.out.println("DummyActivity finished itself: " + dummy.isFinishing());

        say("Unity quits");
        game.pause().stop().destroy();
    }
}
