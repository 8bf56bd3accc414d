/*
 * Collects custom parameters for a TradPlus interstitial from Prebid delegate callbacks and copies
 * them onto the ad each time they change. Keywords are merged into one map and the bid response id
 * is stored under its own key. setTarget replaces the ad and pushes what has gathered so far. The
 * ad is held weakly, so changes made while it is absent or collected stay in the map and reach the
 * next target that is set.
 */
package com.selrorio.sdk.tradplus.adapters.utils;

import androidx.annotation.Nullable;

import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.PrebidMediationDelegate;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a link between Prebid's delegate calls and the Tradplus library. Manages
 * the available parameters.
 * Exposes further methods through WeakReference.
 */
public class TradPlusMediationInterstitialUtils implements PrebidMediationDelegate {

    private final Map<String, Object> localParams = new HashMap<>();

    private WeakReference<TPInterstitial> interstitialReference;

    public TradPlusMediationInterstitialUtils() {
        interstitialReference = new WeakReference<>(null);
    }

    public TradPlusMediationInterstitialUtils(String configId) {
        interstitialReference = new WeakReference<>(null);
        localParams.put("adview_config_id", configId);
    }

    public TradPlusMediationInterstitialUtils(TPInterstitial target) {
        interstitialReference = new WeakReference<>(target);
    }

    public void setTarget(TPInterstitial target) {
        interstitialReference = new WeakReference<>(target);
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
        // Later keywords overwrite equal keys, so {"k":"1"} followed by {"k":"2"} leaves "2", and
        // earlier keys are never removed.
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
        // A null response stores a null value under the key rather than removing it, and the next
        // push carries that null.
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
        // Always allows a refresh, whether or not an interstitial is attached.
        return true;
    }

    private void updateParams() {
        if (interstitialReference == null) {
            return;
        }
        TPInterstitial target = interstitialReference.get();
        if (target == null) {
            return;
        }
        // An empty map is not pushed, so a target set before any parameter exists receives
        // nothing. Each push sends a copy, so later changes here reach the ad only through another
        // push.
        if (!localParams.isEmpty()) {
            target.setCustomParams(new HashMap<>(localParams));
        }
    }
}
