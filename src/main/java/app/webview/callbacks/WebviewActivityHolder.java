package app.webview.callbacks;

import com.zenlanor.gameassistant.ui.acitvity.WebviewActivity;
import com.zenlanor.gameassistant.util.SoftKeyboardWatcher;

/**
 * Holds a WebviewActivity reference so it can be passed as SoftKeyboardWatcher's listener.
 */
public class WebviewActivityHolder implements SoftKeyboardWatcher.KeyboardListener {

    public final WebviewActivity activity;

    public WebviewActivityHolder(WebviewActivity activity) {
        this.activity = activity;
    }
}
