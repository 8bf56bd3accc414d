package com.selrorio.sdk.rendering.bidding.interfaces;

import com.selrorio.sdk.api.exceptions.AdException;

public interface InterstitialControllerListener {

    void onInterstitialReadyForDisplay();

    void onInterstitialClicked();

    void onInterstitialFailedToLoad(AdException exception);

    void onInterstitialDisplayed();

    void onInterstitialVideoCompleted();

    void onInterstitialClosed();

    /**
     * Reported for a rewarded ad when it is dismissed; plain interstitials ignore it.
     */
    default void onUserEarnedReward() {
    }
}
