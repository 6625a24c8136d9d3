/*
 * Tests the customer-service WebviewActivity by driving it the way the game does. The shared
 * ConfigServer answers the channel's config requests. open() then registers a role, waits for
 * Unity to be told, calls channel.open() and builds the activity from the intent the game activity
 * started. Tests then reach the page through its public fields, the shadow WebView's clients and
 * the JavaScript interface named gachannel. They read what reached the page from the last
 * evaluated JavaScript. The server lives for the whole class, but the channel is unregistered
 * after each test.
 */
package com.zenlanor.gameassistant.ui;

import static com.zenlanor.cz.Channel.RegisterAndPushTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.unity3d.player.UnityPlayer;
import com.zenlanor.cz.AppConst;
import com.zenlanor.cz.Channel.GameAssistantChannel;
import com.zenlanor.cz.MyGameActivity;
import com.zenlanor.gameassistant.bean.SdkConfigInfo;
import com.zenlanor.gameassistant.common.CommonUtils;
import com.zenlanor.gameassistant.ui.acitvity.WebviewActivity;
import com.zenlanor.projectcz.googleplay.alpha.R;
import com.zenlanor.stubs.ConfigServer;
import com.zenlanor.stubs.KnownApp;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The customer-service page, opened as Unity opens it: registerSdk, then open().
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Shared by every test; each open() overwrites its gameLayout entry, so a page sees only the
     * layout last asked for.
     */
    static ConfigServer configServer;

    private final Application app = RuntimeEnvironment.getApplication();
    private final GameAssistantChannel channel = GameAssistantChannel.getInstance();

    @BeforeClass
    public static void startConfigServer() throws Exception {
        // Built from the AppConst keys, so a request carrying those keys and a matching sign gets
        // code 1, and any mismatch gets code 0 with "unknown app" or "sign error".
        configServer = new ConfigServer(new KnownApp(AppConst.appKey, AppConst.serviceKey, AppConst.serviceSecret, AppConst.tenantId));
        // Only player1 has customer service: its count of 0 still makes hasCs true, while any
        // other role gets hasCs false.
        configServer.unreadCounts.put("player1", 0);
        configServer.baseUrl = "https://cs.example/page";
        configServer.gameLayout.put("showName", "Customer Service");
        // start() binds a free port and returns its /config address, which
        // CommonUtils.configInternationalUrl keeps for the rest of the run.
        CommonUtils.configInternationalUrl = configServer.start();
    }

    @AfterClass
    public static void stopConfigServer() {
        configServer.stop();
    }

    @After
    public void unregister() {
        // The server and UnityPlayer.messages are not reset here, only the registration, so each
        // open() registers again from scratch.
        channel.unRegisterSdk();
    }

    private WebviewActivity open(String gameLayout) throws Exception {
        return open(gameLayout, "player1");
    }

    /** Registers the role with the given gameLayout, opens the page and builds it from its (parcelled) intent, as Android would. */
    private WebviewActivity open(String gameLayout, String role) throws Exception {
        // Set before registerSdk, so any config answer given during registration already carries
        // this layout.
        configServer.gameLayout.put("gameLayout", gameLayout);
        // Its stub onCreate makes it UnityPlayer.currentActivity, and its shadow later yields the
        // intent that channel.open() started.
        MyGameActivity game = Robolectric.buildActivity(MyGameActivity.class).setup().get();
        channel.init(app);
        // UnityPlayer.messages is static and only grows, so the wait compares against the count
        // before registering rather than checking for any message.
        int seen = UnityPlayer.messages.size();
        channel.registerSdk(role);
        await(() -> UnityPlayer.messages.size() > seen);
        channel.open();
        // Writing the started intent to a Parcel and reading it back puts its extras through the
        // same marshalling as a real activity start, so an extra that can't be parcelled fails
        // here.
        Parcel parcel = Parcel.obtain();
        shadowOf(game).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from its start.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
        // drops, giving the same 32-digit hex form KnownApp checks.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static WebviewActivity.GAJavaScriptInterface gachannel(WebviewActivity page) {
        return (WebviewActivity.GAJavaScriptInterface) shadowOf(page.webView).getJavascriptInterface("gachannel");
    }

    @Test
    public void openShowsThePortraitOrLandscapePageWithTitleFrameAndUrl() throws Exception {
        // The base URL followed by appkey, roleId, serviceKey and tenantId, in exactly this order.
        String url = "https://cs.example/page?appkey=" + AppConst.appKey + "&roleId=player1&serviceKey=" + AppConst.serviceKey + "&tenantId=" + AppConst.tenantId;
        WebviewActivity portrait = open("1");
        assertEquals("Customer Service", portrait.titleView.getText().toString());
        assertEquals(url, shadowOf(portrait.webView).getLastLoadedUrl());
        assertEquals(R.drawable.service_frame, shadowOf(portrait.frameImage.getDrawable()).getCreatedFromResId());

        // This role is not in unreadCounts, so the config answer has hasCs false, yet the page
        // must still open, with the space and ampersand encoded as %20 and %26.
        WebviewActivity landscape = open("0", "player 1&x");
        assertEquals("Customer Service", landscape.titleView.getText().toString());
        assertEquals(url.replace("player1", "player%201%26x"), shadowOf(landscape.webView).getLastLoadedUrl());
        assertEquals(R.drawable.service_land_frame, shadowOf(landscape.frameImage.getDrawable()).getCreatedFromResId());

        // A config without a game layout opens the portrait page.
        SdkConfigInfo noLayout = new SdkConfigInfo();
        noLayout.setBaseUrl("https://cs.example/page");
        // Built directly, without registering or a parcel round trip, from a config whose only set
        // field is the base URL.
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("LAYOUT_INFO", noLayout);
        assertFalse(Robolectric.buildActivity(WebviewActivity.class, intent).setup().get().landscape);
    }

    @Test
    public void onlyTheServicePageGetsASignOrTheCameraAndTheSignIsTheMd5OfTheSortedParamsAndTheSecret() throws Exception {
        WebviewActivity page = open("1");
        WebviewActivity.GAJavaScriptInterface js = gachannel(page);
        // Worked example: the query "c&b=2&a=1" sorts to a, b, c; the valueless c becomes "c=";
        // then the secret is appended. The spaces around the URL must not count.
        assertEquals(md5("a=1&b=2&c=&serviceSecret=" + AppConst.serviceSecret), js.sign(" https://cs.example/api?c&b=2&a=1 "));
        // A URL without a query signs only the secret.
        assertEquals(md5("serviceSecret=" + AppConst.serviceSecret), js.sign("https://cs.example/api"));
        assertEquals("granted", permissionAnswer(page, "https://cs.example/"));

        // A page of another site, reached by following a link, gets neither.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, "https://other.example/", null);
        assertNull(js.sign("https://cs.example/api?roleId=player1"));
        assertEquals("denied", permissionAnswer(page, "https://other.example/"));
    }

    private static String permissionAnswer(WebviewActivity page, String origin) {
        // A one-element array lets the anonymous request record its answer; it stays null if the
        // client neither grants nor denies.
        String[] answer = {null};
        shadowOf(page.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    @Test
    public void deviceInfoReachesThePage() throws Exception {
        WebviewActivity page = open("1");
        // LTE must be reported as "4G" in the connection field.
        shadowOf((TelephonyManager) page.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        gachannel(page).getDeviceInfo();
        String js = shadowOf(page.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:deviceinfo(") && js.endsWith(")"));
        // The JSON object is the single argument of the deviceinfo call, so it is cut out between
        // the prefix and the final parenthesis.
        JSONObject info = new JSONObject(js.substring("javascript:deviceinfo(".length(), js.length() - 1));
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("system"));
        assertEquals("4G", info.getString("connection"));
    }

    @Test
    public void keyboardRaiseAndDismissalReachThePage() throws Exception {
        for (String gameLayout : new String[]{"1", "0"}) {
            WebviewActivity page = open(gameLayout);
            ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
            int height = page.screenHeight;
            // Fakes a 300-pixel keyboard by shrinking the display below the screenHeight the page
            // recorded, then dispatching a global layout as a resize would.
            display.setHeight(height - 300);
            page.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
            JSONObject raised = keyboardMessage(page);
            int windowDp = gameLayout.equals("0") ? 255 : 447;
            assertEquals(300, raised.getInt("jpheight"));
            assertEquals(300, raised.getInt("spaceheight"));
            // At a density of 2, the portrait 447dp gives (int)(894 + 0.5) = 894 pixels.
            assertEquals((int) (windowDp * page.getResources().getDisplayMetrics().density + 0.5f), raised.getInt("windowheight"));
            assertEquals(1, raised.getInt("sty"));

            display.setHeight(height);
            page.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
            JSONObject dismissed = keyboardMessage(page);
            // Closing must send every field as 0, and the string comparison also fixes the key
            // order.
            assertEquals("{\"jpheight\":0,\"spaceheight\":0,\"windowheight\":0,\"sty\":0}", dismissed.toString());
        }
    }

    private static JSONObject keyboardMessage(WebviewActivity page) throws Exception {
        String js = shadowOf(page.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:andirodinput('") && js.endsWith("')"));
        // The JSON is a quoted string argument, so two characters, the closing quote and
        // parenthesis, are cut from the end.
        return new JSONObject(js.substring("javascript:andirodinput('".length(), js.length() - 2));
    }

    @Test
    public void onlyAMainFrameLoadErrorShowsTheErrorPageAndAnSslErrorIsCancelled() throws Exception {
        WebviewActivity page = open("1");
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A failed load that is not for the main frame must leave the page showing.
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, request(false), error);
        assertEquals(View.GONE, page.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, page.webView.getVisibility());

        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, request(true), error);
        assertEquals(View.VISIBLE, page.errorLayout.getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());

        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The SslError is null, so the client is expected to cancel without reading it.
        shadowOf(page.webView).getWebViewClient().onReceivedSslError(page.webView, handler, null);
        assertTrue(cancelled[0]);
    }

    // A WebResourceRequest for the page's URL; only its URL and main-frame flag are read.
    private static WebResourceRequest request(boolean forMainFrame) {
        // Any other method returns null, so calling one with a primitive result, such as
        // hasGesture, would make the proxy throw a NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://cs.example/page")
                        : method.getName().equals("isForMainFrame") ? forMainFrame : null);
    }

    @Test
    public void closeButtonCloseDirectlyAndBackKeyFinishThePage() throws Exception {
        WebviewActivity page = open("1");
        assertFalse(page.isFinishing());
        page.closeButton.performClick();
        assertTrue(page.isFinishing());

        WebviewActivity other = open("0");
        gachannel(other).closeDirectly();
        assertTrue(other.isFinishing());

        // The back key goes back while the page has somewhere to go back to, then finishes it.
        WebviewActivity browsed = open("1");
        // Two entries make canGoBack true: the second is the current page and the first is where
        // back leads.
        shadowOf(browsed.webView).pushEntryToHistory("https://cs.example/page");
        shadowOf(browsed.webView).pushEntryToHistory("https://cs.example/page/faq");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        browsed.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(browsed.webView).getGoBackInvocations());
        assertFalse(browsed.isFinishing());
        // After one goBack there is no earlier entry, so this press finishes the page.
        browsed.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(browsed.isFinishing());
    }

    @Test
    public void chosenFileReachesThePageAndACancelHandsBackNull() throws Exception {
        WebviewActivity page = open("1");
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        Uri picked = Uri.parse("content://media/external/images/media/7");

        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, callback, null);
        // Started for a result from the page itself, so receiveResult delivers the choice to the
        // page's onActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);

        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, callback, null);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // chosen[0] still held the picked Uri, so this passes only if a cancel really calls the
        // callback with null instead of skipping it.
        assertNull(chosen[0]);
    }

    @Test
    public void fontScaleChangeRefreshesTheBase() {
        // Zeroed first so a value left by an earlier test can't satisfy the assertion.
        CommonUtils.fontScaleBase = 0f;
        Robolectric.buildActivity(WebviewActivity.class).setup();

        RuntimeEnvironment.setFontScale(2f);
        // The change is delivered to the Application, not the activity, so the refresh must come
        // through a callback registered there.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        // scaledDensity is density times the font scale of 2, and fontScaleBase must match it
        // within 0.001.
        assertEquals(app.getResources().getDisplayMetrics().scaledDensity, CommonUtils.fontScaleBase, 0.001f);
    }
}
