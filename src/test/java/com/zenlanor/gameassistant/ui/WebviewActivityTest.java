package com.zenlanor.gameassistant.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenlanor.gameassistant.common.CommonUtils;
import com.zenlanor.gameassistant.ui.acitvity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fontScaleChangeRefreshesTheBase() {
        CommonUtils.fontScaleBase = 0f;
        Robolectric.buildActivity(WebviewActivity.class).setup();

        RuntimeEnvironment.setFontScale(2f);
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(app.getResources().getDisplayMetrics().scaledDensity, CommonUtils.fontScaleBase, 0.001f);
    }
}
