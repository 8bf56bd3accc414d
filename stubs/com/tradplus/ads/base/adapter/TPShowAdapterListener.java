/*
 * Stand-in for the TradPlus mediation SDK, which is not part of this project: only what the
 * adapters call, and what a host needs to hand them its listeners and Activity.
 */
package com.tradplus.ads.base.adapter;

import com.tradplus.ads.base.common.TPError;

public interface TPShowAdapterListener {
    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdVideoStart();

    void onAdVideoEnd();

    void onAdVideoError(TPError error);

    void onReward();
}
