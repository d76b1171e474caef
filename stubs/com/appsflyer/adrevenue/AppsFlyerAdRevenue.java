package com.appsflyer.adrevenue;

import android.app.Application;

/**
 * Stand-in for AppsFlyer's ad-revenue module (not served; an ad-revenue service is not rebuilt):
 * the builder and initialize that StatisticsManager.initStatistics calls, which keep the
 * application they are given and send nothing.
 */
public class AppsFlyerAdRevenue {
    private final Application application;

    private AppsFlyerAdRevenue(Application application) {
        this.application = application;
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        if (adRevenue == null || adRevenue.application == null) {
            throw new IllegalArgumentException("AppsFlyerAdRevenue needs an application");
        }
    }

    public static class Builder {
        private final Application application;

        public Builder(Application application) {
            this.application = application;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(application);
        }
    }
}
