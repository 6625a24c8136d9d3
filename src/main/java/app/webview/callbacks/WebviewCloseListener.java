/*
 * A click listener that closes the WebviewActivity it was given: it calls finish() on it whenever
 * the attached view is tapped.
 */
package app.webview.callbacks;

import android.view.View;

import com.zenlanor.gameassistant.ui.acitvity.WebviewActivity;

public class WebviewCloseListener implements View.OnClickListener {

    public final WebviewActivity activity;

    public WebviewCloseListener(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
