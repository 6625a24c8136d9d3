/*
 * Keeps CommonUtils.fontScaleBase in step with the application's current scaled density by
 * re-reading the display metrics on each configuration change. It has to be registered as
 * component callbacks to receive these calls.
 */
package com.zenlanor.gameassistant.util;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.zenlanor.gameassistant.common.CommonUtils;

public final class ScaleDensityListener implements ComponentCallbacks {

    public final Application application;

    public ScaleDensityListener(Application application) {
        this.application = application;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The shared value is refreshed only for a non-null configuration with a positive
        // fontScale; otherwise the previous base is kept.
        if (configuration != null && configuration.fontScale > 0) {
            DisplayMetrics metrics = application.getResources().getDisplayMetrics();
            CommonUtils.fontScaleBase = metrics.scaledDensity;
        }
    }

    @Override
    public void onLowMemory() {
    }

}
