/*
 * Callback methods for an interstitial ad's life: load or failure with message, then shown,
 * clicked and dismissed.
 */
package com.solnevik.advert.callback;

public interface InterstitialAdListener {

    void onInterstitialLoaded();

    void onInterstitialFailed(String message);

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialDismissed();
}
