/*
 * Callback methods for banner ad events: load, failure with message, and click.
 */
package com.solnevik.advert.callback;

public interface BannerAdListener {

    void onBannerLoaded();

    void onBannerFailed(String message);

    void onBannerClicked();
}
