/*
 * Casts each value the WebView delivers to String, so a value of any other type throws
 * ClassCastException.
 */
package app.webview.callbacks;

import android.webkit.ValueCallback;

public class JsStringCallback implements ValueCallback {

    public JsStringCallback(WebviewActivityHolder holder) {
    }

    @Override
    public void onReceiveValue(Object _value) {
        String value = (String) _value;
    }
}
