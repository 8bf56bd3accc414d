/*
 * Tracks custom parameters for a TradPlus rewarded ad, merging Prebid keywords and the bid
 * response id into one map and copying it onto the ad after every change. The ad is referenced
 * weakly and can be given at construction or later through setTarget. While it is missing, updates
 * collect in the map and are pushed on the next setTarget.
 */
package com.selrorio.sdk.tradplus.adapters.utils;

import androidx.annotation.Nullable;

import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.PrebidMediationDelegate;
import com.tradplus.ads.open.reward.TPReward;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a link between Prebid's delegate calls and the Tradplus library. Manages
 * the available parameters.
 * Exposes further methods through WeakReference.
 */
public class TradPlusMediationRewardUtils implements PrebidMediationDelegate {

    private final Map<String, Object> localParams = new HashMap<>();

    private WeakReference<TPReward> rewardedVideoReference;

    public TradPlusMediationRewardUtils() {
        rewardedVideoReference = new WeakReference<>(null);
    }

    public TradPlusMediationRewardUtils(String configId) {
        rewardedVideoReference = new WeakReference<>(null);
        localParams.put("adview_config_id", configId);
    }

    /**
     * Starting from an ad leaves the map empty, so nothing is pushed until a keyword, response or
     * setTarget call.
     */
    public TradPlusMediationRewardUtils(TPReward target) {
        rewardedVideoReference = new WeakReference<>(target);
    }

    public void setTarget(TPReward target) {
        rewardedVideoReference = new WeakReference<>(target);
        updateParams();
    }

    /**
     * Takes the keywords parsed by the Prebid SDK and passes
     * it to Tradplus.
     *
     * @param keywordsMap Keywords map.
     */
    @Override
    public void handleKeywordsUpdate(@Nullable HashMap<String, String> keywordsMap) {
        if (keywordsMap == null) {
            return;
        }
        // Merges into the existing map: repeated keys take the newest value and old keys are kept.
        localParams.putAll(keywordsMap);
        updateParams();
    }

    /**
     * Takes a BidResponse object and extracts the id as the response id.
     *
     * @param response Response parsed after bidding.
     */
    @Override
    public void setResponseToLocalExtras(@Nullable BidResponse response) {
        final String id = response != null ? response.getId() : null;
        localParams.put("adview_response_id", id);
        updateParams();
    }

    /**
     * Predicates the triggering of a refresh due to changes in AdUnit parameters on which API Tradplus exposes methods.
     *
     * @return True if can, else false.
     */
    @Override
    public boolean canPerformRefresh() {
        // Returns true even when no rewarded ad is attached or it has been collected.
        return true;
    }

    private void updateParams() {
        if (rewardedVideoReference == null) {
            return;
        }
        TPReward target = rewardedVideoReference.get();
        if (target == null) {
            return;
        }
        // Only a non-empty map is sent, as a fresh copy on each push.
        if (!localParams.isEmpty()) {
            target.setCustomParams(new HashMap<>(localParams));
        }
    }

}
