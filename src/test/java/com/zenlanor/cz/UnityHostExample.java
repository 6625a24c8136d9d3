/*
 * Runs the whole plug-in once, in the order a game would, and prints each step so the console
 * shows what Unity receives. It starts ConfigServer and PushServer and points CommonUtils at them.
 * It then walks through init, DummyActivity, gallery and camera, register with pushes, the
 * customer-service page, a dropped socket, unregistering, and a failing register. Wherever Android
 * would act, the test acts by hand: it builds activities and the service from the intents the
 * plug-in queued and answers the picker requests. Nothing is asserted; the run fails only if an
 * await times out.
 */
package com.zenlanor.cz;

import static com.zenlanor.cz.Channel.RegisterAndPushTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.zenlanor.cz.Channel.GameAssistantChannel;
import com.zenlanor.gameassistant.GameAssistant;
import com.zenlanor.gameassistant.callback.InitCallback;
import com.zenlanor.gameassistant.common.CommonUtils;
import com.zenlanor.gameassistant.service.MessagePushService;
import com.zenlanor.gameassistant.ui.acitvity.WebviewActivity;
import com.zenlanor.stubs.ConfigServer;
import com.zenlanor.stubs.KnownApp;
import com.zenlanor.stubs.PushServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The start: plays Unity's part (the host, not rebuilt) under Robolectric. It launches the game
 * activity and calls what the game's C# scripts call; it also does what Android would do (starts
 * the service and activities the plug-in asks for, answers the gallery and camera), and has the
 * config and push server stand-ins (stubs/servers) answer on 127.0.0.1. Every message Unity
 * receives is printed by the UnityPlayer stand-in. Run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Prints a section header for the step that follows.
     */
    private static void say(String what) {
        System.out.println("\n== " + what);
    }

    /**
     * Waits until more than count messages exist and returns the new total. Callers pass that
     * total back in to wait for the next messages.
     */
    private static int unityMessagesBeyond(int count) throws InterruptedException {
        await(() -> UnityPlayer.messages.size() > count);
        return UnityPlayer.messages.size();
    }

    /** Runs the picker the game started and answers its request, as Android would. */
    private static void answerPicker(Activity game, Intent result) {
        // Builds the picker from the intent the game started, then answers its pending request
        // with RESULT_OK and the given data.
        GalleryViewActivity picker = Robolectric.buildActivity(GalleryViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    @Test
    public void playUnity() throws Exception {
        KnownApp knownApp = new KnownApp(AppConst.appKey, AppConst.serviceKey, AppConst.serviceSecret, AppConst.tenantId);
        ConfigServer configServer = new ConfigServer(knownApp);
        configServer.unreadCounts.put("player1", 2);
        configServer.baseUrl = "https://cs.example/page";
        // Extra config values ConfigServer hands out with the config. The page's title is printed
        // further down.
        configServer.gameLayout.put("gameLayout", "0");
        configServer.gameLayout.put("showName", "Customer Service");
        PushServer pushServer = new PushServer(knownApp);
        CommonUtils.configInternationalUrl = configServer.start();
        CommonUtils.pushUrl = pushServer.start();
        System.out.println("config server stand-in: " + CommonUtils.configInternationalUrl + ", push server stand-in: " + CommonUtils.pushUrl);

        say("Unity launches MyGameActivity");
        ActivityController<MyGameActivity> game = Robolectric.buildActivity(MyGameActivity.class).setup();
        GameAssistantChannel channel = GameAssistantChannel.getInstance();

        say("init state asked before init");
        // Asked before init(app), so Unity is told code 0. The same call after init reports 1.
        channel.init();
        say("SDK init, then init state asked again");
        channel.init(app);
        channel.init();

        say("DummyActivity.Launch(): the game is paused while it runs, then resumed");
        DummyActivity.Launch();
        Intent dummyIntent = shadowOf(game.get()).getNextStartedActivity();
        // The game is paused before the dummy runs and resumed after it, matching the order
        // Android would use.
        game.pause();
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, dummyIntent).setup().get();
        game.resume();
        System.out.println("DummyActivity finished itself: " + dummy.isFinishing());

        // A new temporary directory for this run. Its files and the directory itself are removed
        // once printed.
        String persistentDataPath = Files.createTempDirectory("persistent").toString();
        say("OpenGallery(" + persistentDataPath + "): Android's gallery answers with a picture it holds");
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream pictureBytes = new ByteArrayOutputStream();
        // Real JPEG bytes at quality 90, so the copied file is a valid picture.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, pictureBytes);
        Uri pictureUri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(pictureUri, new ByteArrayInputStream(pictureBytes.toByteArray()));
        GalleryActivity.OpenGallery(persistentDataPath);
        answerPicker(game.get(), new Intent().setData(pictureUri));

        say("TakePhoto(" + persistentDataPath + "): Android's camera answers with a thumbnail");
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        GalleryActivity.TakePhoto(persistentDataPath);
        answerPicker(game.get(), new Intent().putExtra("data", photo));
        // Lists both saved files with their sizes, deleting each one so the now empty directory
        // can be removed.
        for (File saved : new File(persistentDataPath).listFiles()) {
            System.out.println("saved " + saved.getName() + ": " + saved.length() + " bytes");
            saved.delete();
        }
        new File(persistentDataPath).delete();

        say("registerSdk(\"player1\"); Android runs the push service the SDK started");
        channel.registerSdk("player1");
        // Waits for the register message and keeps the new total as the baseline.
        int seen = unityMessagesBeyond(UnityPlayer.messages.size());
        Intent pushIntent = shadowOf(app).getNextStartedService();
        // Runs the push service from the queued intent with start id 1, as Android would.
        ServiceController<MessagePushService> push = Robolectric.buildService(MessagePushService.class, pushIntent).create().startCommand(0, 1);
        await(() -> pushServer.roles.containsKey("player1"));

        say("the push server sends two chat messages and a remove");
        // Two chats and a remove. Each push returns its msgId, which the ack check uses.
        List<String> pushed = List.of(pushServer.push("player1", "chat", "IM_CHAT", "Hello"),
                pushServer.push("player1", "chat", "IM_CHAT", "How can we help?"),
                pushServer.push("player1", "remove", "IM_REMOVE", ""));
        await(() -> pushServer.ackedMsgIds.containsAll(pushed));
        // Waits until the total is above seen + 2, which means all three arrived: one message per
        // chat and one for the remove.
        seen = unityMessagesBeyond(seen + 2);
        System.out.println("pushed msgIds " + pushed + "\nacked msgIds  " + pushServer.ackedMsgIds);

        say("open(): Android starts the customer-service page (landscape); the page plays its part");
        // Works only because the register above stored a config.
        channel.open();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(game.get()).getNextStartedActivity()).setup().get();
        System.out.println("title: " + page.titleView.getText() + "\nloaded: " + shadowOf(page.webView).getLastLoadedUrl());
        // The page registers its JavaScript interface under the name gachannel. Calling its
        // methods directly plays the part of the page's script.
        WebviewActivity.GAJavaScriptInterface gachannel = (WebviewActivity.GAJavaScriptInterface) shadowOf(page.webView).getJavascriptInterface("gachannel");
        System.out.println("gachannel.sign(\"https://cs.example/api?roleId=player1&time=1700000000\") = " + gachannel.sign("https://cs.example/api?roleId=player1&time=1700000000"));
        gachannel.getDeviceInfo();
        System.out.println("evaluated: " + shadowOf(page.webView).getLastEvaluatedJavascript());
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Shrinking the display by 300 px and dispatching a global layout produces the keyboard-up
        // case. Restoring the height and dispatching again produces the keyboard-down case.
        display.setHeight(page.screenHeight - 300);
        page.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        System.out.println("keyboard up, evaluated: " + shadowOf(page.webView).getLastEvaluatedJavascript());
        display.setHeight(page.screenHeight);
        page.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        System.out.println("keyboard down, evaluated: " + shadowOf(page.webView).getLastEvaluatedJavascript());
        // Closing from the page's side finishes the page.
        gachannel.closeDirectly();
        System.out.println("closeDirectly: page finishing " + page.isFinishing());

        say("the socket drops; the game's resume restarts the push service");
        // The server drops the socket. Once the initialized flag clears, the resume below starts
        // the service again.
        pushServer.roles.get("player1").disconnect();
        await(() -> !CommonUtils.isInitialized);
        game.pause().resume();
        System.out.println("push service started again for " + shadowOf(app).getNextStartedService().getStringExtra("ROLEID"));

        say("unRegisterSdk()");
        channel.unRegisterSdk();
        System.out.println("push service stopped: " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        // Android would destroy the stopped service; here the test does it.
        push.destroy();

        say("registerSdk with a wrong secret");
        // A wrong secret still passes init, so the register goes out and fails at the server, and
        // Unity gets code 0.
        GameAssistant.init(app, AppConst.appKey, AppConst.serviceKey, "wrong secret", AppConst.tenantId, AppConst.isInternational, new InitCallback() {
            @Override
            public void initError(String errMsg) {
            }

            @Override
            public void initSuccess() {
            }
        });
        channel.registerSdk("player1");
        // Waits for that failure message.
        unityMessagesBeyond(seen);

        say("Unity quits");
        // Shuts the game down fully, whose destroy stops the push service, then stops both
        // servers.
        game.pause().stop().destroy();
        configServer.stop();
        pushServer.stop();
    }
}
