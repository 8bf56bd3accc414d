/*
 * Callbacks from DisplayView. The load result is posted to the main thread; the others come from
 * the view and its WebView.
 */
package com.selrorio.sdk.rendering.bidding.listeners;

import com.selrorio.sdk.api.exceptions.AdException;

public interface DisplayViewListener {

    void onAdLoaded();

    void onAdDisplayed();

    void onAdFailed(AdException exception);

    void onAdClicked();

    void onAdClosed();
}
