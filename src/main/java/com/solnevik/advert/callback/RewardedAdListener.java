/*
 * Callback methods for rewarded video events: load success or failure with message, start, click,
 * completion and close.
 */
package com.solnevik.advert.callback;

public interface RewardedAdListener {

    void onRewardedVideoLoadSuccess();

    void onRewardedVideoLoadFailure(String message);

    void onRewardedVideoClicked();

    void onRewardedVideoClosed();

    void onRewardedVideoCompleted();

    void onRewardedVideoStarted();
}
