/*
 * Callbacks a native ad's host receives for clicks, impressions and lifecycle.
 */
package com.selrorio.sdk;

public interface AdviewNativeAdEventListener {

    void onAdClicked();

    void onAdImpression();

    void onAdExpired();

    void onAdClosed();
}
