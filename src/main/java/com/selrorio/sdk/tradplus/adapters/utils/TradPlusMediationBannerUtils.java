/*
 * Keeps a map of custom parameters for a TradPlus banner and pushes the whole map onto the banner
 * whenever it changes. Prebid delegate callbacks add keywords and the bid response id,
 * setAutoRefreshTime adds a refresh interval, and setTarget swaps the banner. The banner is held
 * weakly, so once it is collected updates stay only in the map.
 */
package com.selrorio.sdk.tradplus.adapters.utils;

import androidx.annotation.Nullable;

import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.PrebidMediationDelegate;
import com.tradplus.ads.open.banner.TPBanner;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a link between Prebid's delegate calls and the Tradplus library. Manages
 * the available parameters.
 * Exposes further methods through WeakReference.
 */
public class TradPlusMediationBannerUtils implements PrebidMediationDelegate {

    /**
     * Entries accumulate across calls and are only added or overwritten, never removed, so a
     * keyword sent once is part of every later push.
     */
    private final Map<String, Object> localParams = new HashMap<>();

    private WeakReference<TPBanner> tpBannerReference;

    public TradPlusMediationBannerUtils(TPBanner target) {
        tpBannerReference = new WeakReference<>(target);
    }

    /**
     * With no banner yet, the config id waits in the map until setTarget or another update pushes
     * it.
     */
    public TradPlusMediationBannerUtils(String configId) {
        tpBannerReference = new WeakReference<>(null);
        localParams.put("adview_config_id", configId);
    }

    public void setTarget(TPBanner target) {
        tpBannerReference = new WeakReference<>(target);
        updateParams();
    }

    public void setAutoRefreshTime(int autoRefreshTimeInSeconds) {
        // Zero or negative values leave the map untouched, so passing 0 does not clear an earlier
        // 30.
        if (autoRefreshTimeInSeconds <= 0) {
            return;
        }
        localParams.put("adview_auto_refresh_time", autoRefreshTimeInSeconds);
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
        return tpBannerReference.get() != null;
    }

    private void updateParams() {
        TPBanner target = tpBannerReference.get();
        if (target == null) {
            return;
        }
        // Passes the map itself, not a copy, and pushes even when the map is empty.
        target.setCustomParams(localParams);
    }

}
