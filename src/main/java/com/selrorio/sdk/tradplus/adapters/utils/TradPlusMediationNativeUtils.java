/*
 * Gathers custom parameters for a TradPlus native ad from Prebid keyword and bid response
 * callbacks and pushes a copy onto the ad after each change. The native ad is attached only
 * through setTarget and held weakly; until then, or after it is collected, updates just accumulate
 * in the map.
 */
package com.selrorio.sdk.tradplus.adapters.utils;

import androidx.annotation.Nullable;

import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.PrebidMediationDelegate;
import com.tradplus.ads.open.nativead.TPNative;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a link between Prebid's delegate calls and the Tradplus library. Manages
 * the available parameters.
 * Exposes further methods through WeakReference.
 */
public class TradPlusMediationNativeUtils implements PrebidMediationDelegate {

    private final Map<String, Object> localParams = new HashMap<>();

    /**
     * Stays null after either constructor until setTarget runs, which is why updateParams checks
     * it first.
     */
    private WeakReference<TPNative> tpNativeReference;

    public TradPlusMediationNativeUtils() {

    }

    public TradPlusMediationNativeUtils(String configId) {
        // The config id is only stored here; it reaches the ad when setTarget is called.
        localParams.put("adview_config_id", configId);
    }

    public void setTarget(TPNative target) {
        tpNativeReference = new WeakReference<>(target);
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
        // With a null response the key maps to null, replacing any earlier id.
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
        return true;
    }

    private void updateParams() {
        if (tpNativeReference == null) {
            return;
        }
        TPNative target = tpNativeReference.get();
        if (target == null) {
            return;
        }
        // Skips the call on an empty map and hands over a copy, so the ad sees later edits only
        // after another push.
        if (!localParams.isEmpty()) {
            target.setCustomParams(new HashMap<>(localParams));
        }
    }

}
