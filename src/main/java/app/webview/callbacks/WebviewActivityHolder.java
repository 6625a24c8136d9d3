package app.webview.callbacks;

import com.zenlanor.gameassistant.ui.acitvity.WebviewActivity;
import com.zenlanor.gameassistant.util.b.b_2;

/**
 * Holds a WebviewActivity reference so it can be passed as b_2.
 */
public class WebviewActivityHolder implements b_2 {

    public final WebviewActivity activity;

    public WebviewActivityHolder(WebviewActivity activity) {
        this.activity = activity;
    }
}
