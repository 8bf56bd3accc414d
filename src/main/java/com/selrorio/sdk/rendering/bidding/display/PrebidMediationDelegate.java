package com.selrorio.sdk.rendering.bidding.display;

import androidx.annotation.Nullable;

import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;

import java.util.HashMap;

/**
 * The SDK's mediation code hands a bid's targeting keywords and response to the mediation network
 * through this.
 */
public interface PrebidMediationDelegate {

    void handleKeywordsUpdate(@Nullable HashMap<String, String> keywords);

    void setResponseToLocalExtras(@Nullable BidResponse response);

    boolean canPerformRefresh();
}
