/*
 * Drives the channel the way Unity does and checks what the game sees when a player registers,
 * when pushes arrive and when the connection ends. It reads these results from the messages
 * UnityPlayer records. ConfigServer and PushServer start once per class, and CommonUtils' URLs are
 * pointed at them. Each test gets a freshly set-up game activity and an initialized channel, and
 * ends by unregistering and destroying any push service it ran. Android starts no services by
 * itself here, so registerAndConnect takes the intent the SDK queued and runs MessagePushService
 * by hand.
 */
package com.zenlanor.cz.Channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;
import com.zenlanor.cz.AppConst;
import com.zenlanor.cz.MyGameActivity;
import com.zenlanor.cz.NativeBirdge.NativeBirdgeMsgType;
import com.zenlanor.gameassistant.GameAssistant;
import com.zenlanor.gameassistant.callback.InitCallback;
import com.zenlanor.gameassistant.common.CommonUtils;
import com.zenlanor.gameassistant.service.MessagePushService;
import com.zenlanor.stubs.ConfigServer;
import com.zenlanor.stubs.KnownApp;
import com.zenlanor.stubs.PushServer;

import io.socket.client.Socket;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Register a player and receive pushed messages, as Unity calls the channel, against the config
 * and push server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndPushTest {

    /**
     * Built from the same four keys the app uses, so requests signed with AppConst values match
     * what the servers were given.
     */
    static final KnownApp KNOWN_APP = new KnownApp(AppConst.appKey, AppConst.serviceKey, AppConst.serviceSecret, AppConst.tenantId);
    static ConfigServer configServer;
    static PushServer pushServer;

    private final Application app = RuntimeEnvironment.getApplication();
    private final GameAssistantChannel channel = GameAssistantChannel.getInstance();
    private ActivityController<MyGameActivity> game;
    private ServiceController<MessagePushService> service;

    @BeforeClass
    public static void startServers() throws Exception {
        configServer = new ConfigServer(KNOWN_APP);
        // Registering player1 reports 2 unread messages. The push test builds on that: 2 plus one
        // chat gives 3.
        configServer.unreadCounts.put("player1", 2);
        configServer.baseUrl = "https://cs.example/page";
        // Only the international config URL is replaced, so a registration reaches ConfigServer
        // only when the SDK was initialized with isInternational true.
        CommonUtils.configInternationalUrl = configServer.start();
        pushServer = new PushServer(KNOWN_APP);
        CommonUtils.pushUrl = pushServer.start();
    }

    @AfterClass
    public static void stopServers() {
        configServer.stop();
        pushServer.stop();
    }

    @Before
    public void launchGame() {
        game = Robolectric.buildActivity(MyGameActivity.class).setup();
        // Each test begins from the channel's own init, the same call the failure test uses to
        // recover from a wrong secret.
        channel.init(app);
        // Cleared after init, so message index 0 is always the test's own first message.
        UnityPlayer.messages.clear();
    }

    @After
    public void quit() {
        // Unregistering after every test keeps one test's receiver or push service from adding
        // messages to the next.
        channel.unRegisterSdk();
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Polls every 20 ms for up to 10 s, draining the main looper each round so broadcasts and
     * posted callbacks run. On timeout the failure lists everything Unity received.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; Unity received " + UnityPlayer.messages);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static JSONObject unityMessage(int index) throws InterruptedException {
        // Waits until the index exists, so index 1 needs two messages, then parses that message as
        // JSON.
        await(() -> UnityPlayer.messages.size() > index);
        return JSON.parseObject(UnityPlayer.messages.get(index));
    }

    /** Registers the player and runs the push service Android was asked to start, until it is connected. */
    private void registerAndConnect(String role) throws InterruptedException {
        channel.registerSdk(role);
        // Registration must succeed first, because the start intent is queued only after a config
        // arrives.
        assertEquals(1, unityMessage(0).getIntValue("code"));
        Intent started = shadowOf(app).getNextStartedService();
        // Creating the service and calling startCommand with start id 1 is what Android would do
        // with the queued intent.
        service = Robolectric.buildService(MessagePushService.class, started).create().startCommand(0, 1);
        // Both sides must agree before the test continues: the server knows the role, and the SDK
        // flags itself initialized.
        await(() -> pushServer.roles.containsKey(role) && CommonUtils.isInitialized);
    }

    @Test
    public void registerSuccessTellsUnityHasCsAndUnreadCountAndStartsThePushService() throws Exception {
        channel.registerSdk("player1");
        JSONObject register = unityMessage(0);
        assertEquals(NativeBirdgeMsgType.GameAssistant_N2C_Register.getId(), register.getIntValue(AppConst.msgType));
        assertEquals(1, register.getIntValue("code"));
        // hasCs and the server's unread count of 2 reach Unity unchanged.
        assertTrue(register.getBooleanValue("hasCs"));
        assertEquals(2, register.getIntValue("unReadMsgCount"));
        Intent started = shadowOf(app).getNextStartedService();
        // The push service intent carries the role and tenant as the ROLEID and TENANTID extras.
        assertEquals("player1", started.getStringExtra("ROLEID"));
        assertEquals(AppConst.tenantId, started.getStringExtra("TENANTID"));
    }

    @Test
    public void registerRefusedUnreachableOrBeforeInitTellsUnityCodeZeroWithTheReason() throws Exception {
        // A wrong secret makes the sign mismatch, and the server's reason reaches Unity word for
        // word as msg.
        GameAssistant.init(app, AppConst.appKey, AppConst.serviceKey, "wrong secret", AppConst.tenantId, true, channelInitIgnored());
        channel.registerSdk("player1");
        assertEquals(0, unityMessage(0).getIntValue("code"));
        assertEquals("sign error", unityMessage(0).getString("msg"));

        channel.init(app);
        String configUrl = CommonUtils.configInternationalUrl;
        // Binding port 0 takes a free port. Closing it right away leaves a port where nothing
        // listens, so the config request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            CommonUtils.configInternationalUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // The real URL is restored in finally, so a failed assertion cannot break later tests.
        try {
            channel.registerSdk("player1");
            assertEquals(0, unityMessage(1).getIntValue("code"));
            assertNotNull(unityMessage(1).getString("msg"));
        } finally {
            CommonUtils.configInternationalUrl = configUrl;
        }

        // An empty appKey fails init and clears isInit, so registration stops before any request
        // or service start.
        GameAssistant.init(app, "", AppConst.serviceKey, AppConst.serviceSecret, AppConst.tenantId, true, channelInitIgnored());
        channel.registerSdk("player1");
        assertEquals(0, unityMessage(2).getIntValue("code"));
        assertTrue(unityMessage(2).getString("msg"), unityMessage(2).getString("msg").contains("not initialized"));
        // None of the three failures queued a push service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /**
     * The callbacks are empty because these tests read the outcome from Unity's messages.
     */
    private static InitCallback channelInitIgnored() {
        return new InitCallback() {
            @Override
            public void initError(String errMsg) {
            }

            @Override
            public void initSuccess() {
            }
        };
    }

    @Test
    public void pushedChatIsAckedAndRaisesTheUnreadCountButOnlyForImChat() throws Exception {
        registerAndConnect("player1");
        // Pushed first, this IM_NOTICE must not count. Only the IM_CHAT below raises the count
        // from 2 to 3.
        pushServer.push("player1", "chat", "IM_NOTICE", "not a chat");
        String msgId = pushServer.push("player1", "chat", "IM_CHAT", "hello");
        await(() -> pushServer.ackedMsgIds.contains(msgId));
        JSONObject newMessage = unityMessage(1);
        assertEquals(NativeBirdgeMsgType.GameAssistant_N2C_NewMessage.getId(), newMessage.getIntValue(AppConst.msgType));
        assertEquals(3, newMessage.getIntValue("unReadMsgCount"));
        // Exactly two messages, the register and one new message, so the notice added nothing.
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void registeringAnotherRoleMovesThePushConnectionToIt() throws Exception {
        registerAndConnect("player1");
        // Kept so the test can check that this first socket disconnects once the service restarts
        // for another role.
        Socket first = service.get().socket;
        // The new role starts with 0 unread.
        configServer.unreadCounts.put("player 2", 0);
        channel.registerSdk("player 2");
        assertEquals(1, unityMessage(1).getIntValue("code"));
        // Delivers the new start intent to the already running service with start id 2, as Android
        // does for a service that is already created.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> !first.connected() && pushServer.roles.containsKey("player 2"));
    }

    @Test
    public void removeTellsUnityToRemoveTheServiceIcon() throws Exception {
        registerAndConnect("player1");
        // An IM_REMOVE push becomes the RemoveServiceIconMessage message instead of raising the
        // unread count.
        String msgId = pushServer.push("player1", "remove", "IM_REMOVE", "");
        await(() -> pushServer.ackedMsgIds.contains(msgId));
        assertEquals(NativeBirdgeMsgType.GameAssistant_N2C_RemoveServiceIconMessage.getId(), unityMessage(1).getIntValue(AppConst.msgType));
    }

    @Test
    public void unregisterStopsThePushServiceAndItsMessages() throws Exception {
        registerAndConnect("player1");
        channel.unRegisterSdk();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MessagePushService.class.getName(), stopped.getComponent().getClassName());

        // After unregistering, this broadcast finds no receiver, so Unity still has only the
        // register message.
        app.sendBroadcast(new Intent(GameAssistant.ACTION_NEW_MSG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void resumeRestartsThePushServiceWhenItsSocketDropped() throws Exception {
        registerAndConnect("player1");
        game.pause().resume();
        // While the socket is connected, a resume starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Dropping the player's socket from the server side clears the initialized flag. The next
        // resume then starts the service again for the same role.
        pushServer.roles.get("player1").disconnect();
        await(() -> !CommonUtils.isInitialized);
        game.pause().resume();
        assertEquals("player1", shadowOf(app).getNextStartedService().getStringExtra("ROLEID"));
    }
}
