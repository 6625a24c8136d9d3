/*
 * Shows the customer-service web page in a WebView framed by a game-specific image, in a landscape
 * or portrait layout chosen from SdkConfigInfo. start passes the credentials and config through
 * the intent. onCreate reads them, looks up the layout and views by resource name, builds the
 * WebView and loads baseUrl with the credentials as query parameters. PageClient tracks the
 * current URL in pageUrl and swaps in the error layout on main-frame failures. ChromeClient and
 * the gachannel JavaScript bridge let the page pick images, close the screen, read device info and
 * request signatures, and isServicePage limits grants and signing to the base URL's origin.
 */
package com.zenlanor.gameassistant.ui.acitvity;

import app.webview.callbacks.WebviewActivityHolder;
import app.webview.callbacks.WebviewCloseListener;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlanor.gameassistant.bean.SdkConfigInfo;
import com.zenlanor.gameassistant.common.CommonUtils;
import com.zenlanor.gameassistant.net.StringComparator;
import com.zenlanor.gameassistant.util.ScaleDensityListener;
import com.zenlanor.gameassistant.util.SoftKeyboardWatcher;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends Activity {

    public FrameLayout container;
    public WebView webView;
    public TextView titleView;
    public ImageButton closeButton;
    public ImageView frameImage;
    public String appKey;
    public String userId;
    public String tenantId;
    public String serviceKey;
    public String serviceSecret;
    /**
     * Pixel scale from CommonUtils.adaptDensity, measured along the screen height in landscape and
     * the width in portrait; heightPx multiplies the design sizes by it.
     */
    public float frameSize;
    public boolean landscape;
    public int heightPx;
    public int screenHeight;
    public boolean smallWindow;
    public SdkConfigInfo configInfo;
    public LinearLayout errorLayout;
    /**
     * Pending file-chooser callbacks; onActivityResult answers each one once and then clears it,
     * and the single-Uri form is answered only when no array callback is waiting.
     */
    public ValueCallback<Uri> filePathCallback;
    public ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Written on the UI thread by onCreate and onPageStarted and read by sign on the JavaScript
     * bridge thread, hence volatile.
     */
    public volatile String pageUrl;

    /**
     * The role id travels under the "USERID" key and ends up in userId; configInfo travels as a
     * Parcelable extra.
     */
    public static void start(Context context, String appKey, String tenantId, String roleId, String serviceKey, String serviceSecret, SdkConfigInfo configInfo) {
        Intent starter = new Intent(context, WebviewActivity.class);
        starter.putExtra("APPKEY", appKey);
        starter.putExtra("TENANTID", tenantId);
        starter.putExtra("USERID", roleId);
        starter.putExtra("SERVICEKEY", serviceKey);
        starter.putExtra("SERVICESECRET", serviceSecret);
        starter.putExtra("LAYOUT_INFO", configInfo);
        context.startActivity(starter);
    }

    /**
     * 选择图片后的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1124 is the request code used by both onShowFileChooser and chooseFile; any other result
        // is ignored here.
        if (requestCode != 1124) {
            return;
        }
        // Nothing needs answering when no page callback is waiting, for example after chooseFile,
        // which stores none.
        if (filePathCallback == null && filePathCallbacks == null) {
            return;
        }
        // Null on cancel or when no data came back, which tells the single-Uri callback that
        // nothing was picked.
        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

        // The array callback takes precedence, and its result is parsed in onActivityResultAboveL.
        if (filePathCallbacks != null) {
            onActivityResultAboveL(requestCode, resultCode, data);
        } else if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    /**
     * 处理文件选择结果
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param intent      intent
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1124 && null != filePathCallbacks) {
            Uri[] results = null;
            // On cancel or with no data, results stays null, which tells the WebView the pick was
            // cancelled.
            if (resultCode == RESULT_OK && null != intent) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multi-select results arrive in ClipData, one Uri per item.
                if (null != clipData) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data Uri, when present, replaces the ClipData array; if both are set,
                // the result is a one-element array built from getDataString.
                if (null != dataString)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            // Clearing after the call keeps a later result from reaching a callback that has
            // already been answered.
            filePathCallbacks.onReceiveValue(results);
            filePathCallbacks = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记录屏幕密度
        Application application = getApplication();
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        CommonUtils.screenMetrics = appDisplayMetrics;
        // fontScaleBase starts at 0f, so only the first activity in the process records the base
        // density and scaledDensity and registers ScaleDensityListener; later launches only
        // refresh screenMetrics.
        if (CommonUtils.fontScaleBase == 0f) {
            CommonUtils.fontScaleBase = appDisplayMetrics.density;
            CommonUtils.fontScaleTarget = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ScaleDensityListener(application));
        }
        if (null != getIntent()) {
            appKey = getIntent().getStringExtra("APPKEY");
            userId = getIntent().getStringExtra("USERID");
            tenantId = getIntent().getStringExtra("TENANTID");
            serviceKey = getIntent().getStringExtra("SERVICEKEY");
            serviceSecret = getIntent().getStringExtra("SERVICESECRET");
            configInfo = getIntent().getParcelableExtra("LAYOUT_INFO");
            // A gameLayout of "0" selects landscape; any other value, or a missing config, falls
            // through to portrait.
            if (configInfo != null && configInfo.getGameLayout() != null && configInfo.getGameLayout().getGameLayout().equals("0")) {//横屏
                frameSize = CommonUtils.adaptDensity(this, "HEIGHT");
                landscape = true;
                // Layouts, view ids and drawables are resolved by name at run time with
                // getIdentifier, so resources with exactly these names must exist in the app's
                // package.
                setContentView(getApplicationContext().getResources().getIdentifier("activity_webview_land", "layout", getApplicationContext().getPackageName()));
            } else {//竖屏
                landscape = false;
                frameSize = CommonUtils.adaptDensity(this, "WIDTH");
                setContentView(getApplicationContext().getResources().getIdentifier("activity_webview", "layout", getApplicationContext().getPackageName()));
            }
        }
        errorLayout = findViewById(getApplicationContext().getResources().getIdentifier("ll_error", "id", getApplicationContext().getPackageName()));
        frameImage = findViewById(getApplicationContext().getResources().getIdentifier("iv_frame", "id", getApplicationContext().getPackageName()));
        titleView = findViewById(getApplicationContext().getResources().getIdentifier("tv_title", "id", getApplicationContext().getPackageName()));
        container = findViewById(getApplicationContext().getResources().getIdentifier("fl_container", "id", getApplicationContext().getPackageName()));
        closeButton = findViewById(getApplicationContext().getResources().getIdentifier("btn_close", "id", getApplicationContext().getPackageName()));
        closeButton.setOnClickListener(new WebviewCloseListener(this));
        // Created in code and added to the container so that onDestroy can detach and destroy it
        // apart from the inflated layout.
        webView = new WebView(this);
        container.addView(webView);

        WebSettings mWebSettings = webView.getSettings();
        //设置适应Html5
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        //设置js可用
        mWebSettings.setJavaScriptEnabled(true);
        //允许访问文件数据
        mWebSettings.setAllowFileAccess(true);
        //关闭webview中缓存
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置缩放
        mWebSettings.setSupportZoom(false);
        //隐藏原生的缩放控件
        mWebSettings.setBuiltInZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and newer, some http content is allowed inside https pages and
            // third-party cookies are accepted for this view.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Exposes GAJavaScriptInterface to page scripts as gachannel; its methods run on a WebView
        // background thread, not the UI thread.
        webView.addJavascriptInterface(new GAJavaScriptInterface(this), "gachannel");
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        // Without a game layout, no frame, title or page is loaded and the WebView stays empty.
        if (configInfo != null && configInfo.getGameLayout() != null) {

            if (configInfo.getGameLayout().getGameLayout().equals("0")) {//横屏
                // Picasso shows the bundled frame drawable while the remote picture loads and
                // again if loading fails.
                Picasso.with(this)
                        .load(configInfo.getGameLayout().getPicPath())
                        .placeholder(getApplicationContext().getResources().getIdentifier("service_land_frame", "drawable", getApplicationContext().getPackageName()))
                        .error(getApplicationContext().getResources().getIdentifier("service_land_frame", "drawable", getApplicationContext().getPackageName()))
                        .into(frameImage);
            } else {//竖屏
                Picasso.with(this)
                        .load(configInfo.getGameLayout().getPicPath())
                        .placeholder(getApplicationContext().getResources().getIdentifier("service_frame", "drawable", getApplicationContext().getPackageName()))
                        .error(getApplicationContext().getResources().getIdentifier("service_frame", "drawable", getApplicationContext().getPackageName()))
                        .into(frameImage);
            }
            titleView.setText(configInfo.getGameLayout().getShowName());
            // The user id is sent as roleId, and each value is Uri.encode'd and appended straight
            // after baseUrl behind a leading '?'.
            pageUrl = configInfo.getBaseUrl() + String.format("?appkey=%s&roleId=%s&serviceKey=%s&tenantId=%s", Uri.encode(appKey), Uri.encode(userId), Uri.encode(serviceKey), Uri.encode(tenantId));
            webView.loadUrl(pageUrl);
        }
        WebviewActivityHolder keyboardListener = new WebviewActivityHolder(this);
        SoftKeyboardWatcher softKeyboardWatcher = new SoftKeyboardWatcher(this);
        // Soft-keyboard show and hide events from the watcher are delivered to the
        // WebviewActivityHolder made for this activity.
        softKeyboardWatcher.listener = keyboardListener;
        // A design height of 300 (landscape) or 492 (portrait) units is scaled by frameSize and
        // rounded half-up; for example, frameSize 1.3333 in landscape gives (int)(399.99 + 0.5) =
        // 400 px.
        heightPx = landscape ? (int) (300 * frameSize + 0.5f) : (int) (492 * frameSize + 0.5f);
        screenHeight = appDisplayMetrics.heightPixels;
        // smallWindow starts true only in landscape.
        smallWindow = landscape;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is detached from its parent before it is stopped, cleared and destroyed.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled here; auto-repeated presses go straight to
        // super.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (webView.canGoBack()) {
                WebBackForwardList records = webView.copyBackForwardList();
                // While an earlier history entry exists, the key goes back one page and is
                // consumed.
                if (records.getCurrentIndex() > 0) {
                    webView.goBack();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                // With no history the activity finishes, and the key still falls through to super
                // below.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public class ChromeClient extends WebChromeClient {

        // For Android 5.0+
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 只授权给客服页面
                if (isServicePage(request.getOrigin().toString())) {
                    // All requested resources are granted only to pages that share scheme and
                    // authority with baseUrl; any other origin is denied.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // The callback is kept until onActivityResult answers it, and returning true tells the
            // WebView this chooser is handled here.
            WebviewActivity.this.filePathCallbacks = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only images are offered, whatever accept types the page put in fileChooserParams.
            intent.setType("image/*");
            WebviewActivity.this.startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 1124);
            return true;
        }
    }

    public class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView instead of being handed to another app.
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Tracks the latest page so that sign checks the origin of the page actually being
            // shown.
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On API 23 and newer the request-based overload below handles errors, and its super
            // call can pass main-frame errors on to this method, so returning here keeps the error
            // page from being shown twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            showErrorPage(WebviewActivity.this, view);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of sub-resources such as images or scripts are ignored; only a failed main
            // document swaps in the error page.
            if (request.isForMainFrame()) {
                showErrorPage(WebviewActivity.this, view);
            }
        }

        /**
         * Every certificate error cancels the load, so a page with an invalid certificate is never
         * shown.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 拒绝认证
            handler.cancel();
        }
    }

    /**
     * Methods here are called from page JavaScript as gachannel.name(...); those that touch the UI
     * post to runOnUiThread because bridge calls arrive off the UI thread. The constructor ignores
     * its Context and reaches the activity through the outer instance.
     */
    public class GAJavaScriptInterface {

        /**
         * Instantiate the interface
         */
        public GAJavaScriptInterface(Context c) {
        }

        @JavascriptInterface
        public void chooseFile() {
            // Opens the image picker directly, without a chooser dialog, under the same 1124
            // request code.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            WebviewActivity.this.startActivityForResult(intent, 1124);
        }

        @JavascriptInterface
        public void closeDirectly() {
            WebviewActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void getDeviceInfo() {
            // evaluateJavascript and finish must run on the UI thread, so the work is posted there
            // from the bridge thread.
            WebviewActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("brand", Build.BRAND);
                        jsonObject.put("model", Build.MODEL);
                        jsonObject.put("system", Build.VERSION.RELEASE);
                        // Maps the radio network type to a generation label; for example,
                        // NETWORK_TYPE_LTE gives "4G", and any type not listed keeps the default
                        // label.
                        int type = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
                        String typeName = "未知的网络类型";
                        switch (type) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN: //api<8 : replace by 11
                                typeName = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B: //api<9 : replace by 12
                            case TelephonyManager.NETWORK_TYPE_EHRPD:  //api<11 : replace by 14
                            case TelephonyManager.NETWORK_TYPE_HSPAP:  //api<13 : replace by 15
                                typeName = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:    //api<11 : replace by 13
                                typeName = "4G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_NR:  //api<29 : replace by 20
                                typeName = "5G";
                                break;
                        }
                        jsonObject.put("connection", typeName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The JSON is delivered by calling the page's global deviceinfo function with
                    // it as an object literal; the bridge call itself returns nothing, and the
                    // evaluation result is ignored.
                    String javascriptUrl = "javascript:deviceinfo(" + jsonObject.toString() + ")";

                    webView.evaluateJavascript(javascriptUrl, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object o) {
                        }
                    });

                }
            });
        }

        /**
         * Returns the MD5 signature of the query string in params, or null when the current page
         * is outside the service origin.
         */
        @JavascriptInterface
        public String sign(String params) {
            // 只为客服页面签名
            if (!isServicePage(pageUrl)) {
                return null;
            }
            HashMap<String, String> dataMap = new HashMap<>();
            TreeMap<String, String> treeMap = null;
            // Only the text between the first and second '?' is used; with no '?' there are no
            // parameters.
            params = params.trim();
            String[] arr1 = params.split("[?]");

            String paramsString = params.length() > 1 && arr1.length > 1 && arr1[1] != null ? arr1[1] : null;
            if (paramsString != null) {
                String[] arr2 = paramsString.split("[&]");
                for (String item : arr2) {
                    // Each pair is split on '=': "a=1" stores a→1, a bare "a" stores a→"", and
                    // empty items from "&&" are skipped. A value containing '=' keeps only the
                    // part before it, a repeated key keeps its last value, and values are used as
                    // given without URL decoding.
                    String[] arr3 = item.split("[=]");
                    if (arr3.length > 1) {

                        dataMap.put(arr3[0], arr3[1]);
                    } else {
                        if (!arr3[0].isEmpty()) {

                            dataMap.put(arr3[0], "");
                        }
                    }
                }
            }
            if (!dataMap.isEmpty()) {
                // The TreeMap sorts keys in ascending String.compareTo order.
                treeMap = new TreeMap<String, String>(new StringComparator());
                treeMap.putAll(dataMap);
            }
            StringBuilder sb = new StringBuilder();
            if (treeMap != null) {
                for (Map.Entry<String, String> entry : treeMap.entrySet()) {
                    sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }

            // serviceSecret always goes last, after the sorted keys, and substring(1) drops the
            // leading '&'; for example, "p?b=2&a=1" signs "a=1&b=2&serviceSecret=<secret>", and
            // with no parameters the string is just "serviceSecret=<secret>".
            sb.append("&").append("serviceSecret").append("=").append(serviceSecret);
            return CommonUtils.md5(sb.substring(1));
        }
    }

    /**
     * 页面是否与客服页面同源
     */
    public boolean isServicePage(String url) {
        // A null config, base URL or page URL counts as not the service page.
        if (configInfo == null || configInfo.getBaseUrl() == null || url == null) {
            return false;
        }
        Uri base = Uri.parse(configInfo.getBaseUrl());
        Uri page = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getAuthority() != null && base.getAuthority().equalsIgnoreCase(page.getAuthority());
    }

    /**
     * Blanks the page, hides the WebView and shows errorLayout in its place; nothing here brings
     * the WebView back.
     */
    public static void showErrorPage(WebviewActivity webviewActivity, WebView webView) {
        webView.loadUrl("about:blank");
        webviewActivity.webView.setVisibility(View.GONE);
        webviewActivity.errorLayout.setVisibility(View.VISIBLE);
    }
}
