/*
 * Adapts a Prebid-style interstitial flow to the TradPlus adapter callbacks, in two modes. In
 * client-to-server mode, getC2SBidding reports a price and loadAd later renders that same bid. In
 * waterfall mode, loadAd renders only when the server's hb_ targeting matches the cached bid
 * keywords. Snapshots, prefetch throttling, in-flight flags and queued bid listeners live in
 * static maps keyed by config id, so every manager instance with the same config id shares them.
 * Rendering, showing and all TradPlus callbacks are posted to the main looper.
 */
package com.selrorio.sdk.tradplus.adapters.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.ParametersMatcher;
import com.selrorio.sdk.api.data.AdFormat;
import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.Bid;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.BidResponseCache;
import com.selrorio.sdk.rendering.bidding.display.InterstitialController;
import com.selrorio.sdk.rendering.bidding.interfaces.InterstitialControllerListener;
import com.selrorio.sdk.rendering.bidding.listeners.BidRequesterListener;
import com.selrorio.sdk.rendering.bidding.loader.BidLoader;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPLoadAdapterListener;
import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.common.TPError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TradPlusInterstitialManager {
    private static final String TAG = "TradPlusInstlManager";
    /**
     * The config id selects both the bid request and the shared map entries; the response id looks
     * up a BidResponse held in BidResponseCache.
     */
    private static final String KEY_CONFIG_ID = "adview_config_id";
    private static final String KEY_RESPONSE_ID = "adview_response_id";

    // 全局预取状态缓存
    private static final Map<String, Long> lastPreFetchTimeMap = new ConcurrentHashMap<>();
    /**
     * True while a bid request for the config id is in flight. It is set before fetchBidForC2S and
     * reset in both of its callbacks, so callers arriving meanwhile only queue their listener.
     */
    private static final Map<String, Boolean> fetchingMap = new ConcurrentHashMap<>();

    // 待处理的 C2S 监听器队列
    private static final Map<String, List<TPBaseAdapter.OnC2STokenListener>> pendingC2SListenersMap = new ConcurrentHashMap<>();

    /**
     * Minimum gap between two background prefetches started by isAdExpired for the same config id.
     */
    private static final long PREFETCH_MIN_INTERVAL_MS = 8 * 1000;
    /**
     * Latest winning BidResponse per config id. It is consumed, meaning removed, when loadAd
     * renders it, and it counts as usable for SNAPSHOT_VALIDITY_MS (10 minutes) after its
     * timestamp.
     */
    private static final Map<String, Snapshot> snapshotMap = new ConcurrentHashMap<>();

    // 关键控制参数
    private static final long SNAPSHOT_VALIDITY_MS = 10 * 60 * 1000;
    /**
     * Past 50 minutes since load completion, isAdExpired returns true unconditionally.
     */
    private static final long HARD_EXPIRATION_TIME_MS = 50 * 60 * 1000;

    /**
     * Under 30 minutes since load completion, isAdExpired never reports expiry. Between 30 and 50
     * minutes it reports expiry only when a fresh snapshot is available to replace the ad.
     */
    private static final long SOFT_PROTECTION_TIME_MS = 30 * 60 * 1000;
    /**
     * Pairs a bid response with the wall-clock time it was stored, so freshness can be checked
     * against SNAPSHOT_VALIDITY_MS.
     */
    private static class Snapshot {
        final BidResponse bidResponse;
        final long timestamp;

        Snapshot(BidResponse bidResponse, long timestamp) {
            this.bidResponse = bidResponse;
            this.timestamp = timestamp;
        }
    }

    /**
     * Created anew on the main thread for every render; the next render releases and replaces it.
     */
    @Nullable
    private InterstitialController mInterstitialController;
    @Nullable
    private TPLoadAdapterListener mLoadListener;
    @Nullable
    private TPShowAdapterListener mShowListener;
    private String mConfigId;
    /**
     * Set once getC2SBidding runs and never cleared afterwards, so every later loadAd on this
     * instance takes the snapshot-only path.
     */
    private boolean mIsC2S = false;
    private boolean isClosedSent = false;

    /**
     * Wall-clock time at which the controller reported the ad ready; zero means not ready. It is
     * cleared on each new bid or load, on show, on load error and on destroy.
     */
    private long mLastLoadCompleteTime = 0;
    private Map<String, Object> mLastLocalParams;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ready only after onInterstitialReadyForDisplay and before showAd, a load error or destroy.
     */
    public boolean isReady() {
        return mLastLoadCompleteTime != 0;
    }

    /**
     * Besides answering, this may start a background prefetch so a fresh snapshot exists when
     * expiry is reported. Worked example: loaded at t=0 and snapshot stored at t=25 min. A call at
     * t=31 min returns true, because 31 ≥ 30 and the snapshot is 6 minutes old. At t=29 min it
     * returns false, and at t=51 min it returns true whatever the snapshot holds.
     */
    public boolean isAdExpired(Context context) {
        long now = System.currentTimeMillis();
        // An ad that never loaded, or was already shown, is not treated as expired.
        if (mLastLoadCompleteTime == 0) return false;
        long timeSinceReady = now - mLastLoadCompleteTime;
        if (timeSinceReady > HARD_EXPIRATION_TIME_MS) {
            LogUtil.debug(TAG, "Ad hard expired (50min), return true");
            return true;
        }

        if (mConfigId == null) return false;
        Snapshot existingSnapshot = snapshotMap.get(mConfigId);
        boolean noValidSnapshot = (existingSnapshot == null) ||
                (now - existingSnapshot.timestamp >= SNAPSHOT_VALIDITY_MS);

        // A null context skips prefetching but still runs the soft-expiry check below.
        if (noValidSnapshot && context != null) {
            Long lastReqTime = lastPreFetchTimeMap.get(mConfigId);
            Boolean isFetching = fetchingMap.get(mConfigId);
            // Throttle: the prefetch starts only when no fetch is in flight and at least 8 seconds
            // have passed since the last one. The timestamp is recorded before the request so
            // repeated polls do not stack requests.
            if ((isFetching == null || !isFetching)
                    && (lastReqTime == null || now - lastReqTime >= PREFETCH_MIN_INTERVAL_MS)) {
                lastPreFetchTimeMap.put(mConfigId, now);

                LogUtil.debug(TAG, "<----- No valid snapshot, triggering background pre-fetch ----->");
                fetchingMap.put(mConfigId, true);
                fetchBidForC2S(context, mConfigId);
            }
        }

        // The snapshot is read again below because a prefetch that completes synchronously may
        // already have stored a new one.
        if (timeSinceReady < SOFT_PROTECTION_TIME_MS) return false;

        Snapshot snapshot = snapshotMap.get(mConfigId);
        if (snapshot != null && now - snapshot.timestamp < SNAPSHOT_VALIDITY_MS) {
            LogUtil.debug(TAG, "Soft expired, snapshot exists, return true to refresh bidding");
            return true;
        }

        return false;
    }

    /**
     * Returns null for a missing map, a missing key or a non-String value; callers treat null and
     * empty as a load failure.
     */
    public String getConfigId(Map<String, Object> localParams) {
        if (localParams != null && localParams.get(KEY_CONFIG_ID) instanceof String) {
            return (String) localParams.get(KEY_CONFIG_ID);
        }
        return null;
    }

    /**
     * Answers TradPlus's price query in up to three ways: from a cached response id, from a fresh
     * snapshot, or from a network fetch. Every path stores a snapshot that loadAd later renders. A
     * call without a config id fails straight away with an empty code.
     */
    public void getC2SBidding(Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPBaseAdapter.OnC2STokenListener listener) {
        LogUtil.debug(TAG, "======= [tradplus-adapter-instl] getC2SBidding() called =======");
        mIsC2S = true;

        String configId = getConfigId(localParams);
        this.mConfigId = configId;
        this.mLastLocalParams = localParams;
        // A new bidding round invalidates any earlier readiness.
        this.mLastLoadCompleteTime = 0;

        if (configId == null || configId.isEmpty()) {
            LogUtil.error(TAG, "getC2SBidding failed: Missing configId.");
            listener.onC2SBiddingFailed("", "Missing configId");
            return;
        }

        // 1. 本地预解析
        String responseId = localParams.get(KEY_RESPONSE_ID) instanceof String ? (String) localParams.get(KEY_RESPONSE_ID) : null;
        // localParams is non-null here, because a non-null configId could only come from it.
        if (responseId != null) {
            // popBidResponse removes the entry from the cache. The response now lives only in the
            // snapshot, including when it has no winning bid and control falls through to the next
            // step.
            BidResponse response = BidResponseCache.getInstance().popBidResponse(responseId);
            if (response != null) {
                snapshotMap.put(configId, new Snapshot(response, System.currentTimeMillis()));
                Bid winningBid = response.getWinningBid();
                if (winningBid != null) {
                    double ecpm = winningBid.getPrice();
                    LogUtil.debug(TAG, "======= [tradplus-adapter-instl] Bidding with prefetched price: " + ecpm + " =======");
                    Map<String, Object> result = new HashMap<>();
                    result.put("ecpm", ecpm);
                    listener.onC2SBiddingResult(result);
                    return;
                }
            }
        }

        // 2. 检查已有效快照
        Snapshot snapshot = snapshotMap.get(configId);
        // A snapshot left by an earlier fetch or a background prefetch answers immediately if it
        // is under 10 minutes old and has a winner.
        if (snapshot != null && (System.currentTimeMillis() - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
            Bid winningBid = snapshot.bidResponse.getWinningBid();
            if (winningBid != null) {
                double ecpm = winningBid.getPrice();
                LogUtil.debug(TAG, "======= [tradplus-adapter-instl] Bidding with existing snapshot price: " + ecpm + " =======");
                Map<String, Object> result = new HashMap<>();
                result.put("ecpm", ecpm);
                listener.onC2SBiddingResult(result);
                return;
            }
        }

        // 3. 启动/等待网络解析 (并发队列化)
        synchronized (pendingC2SListenersMap) {
            // Listeners are queued before the in-flight flag is checked, so a call that finds a
            // fetch running still receives that fetch's result.
            List<TPBaseAdapter.OnC2STokenListener> listeners = pendingC2SListenersMap.get(configId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                pendingC2SListenersMap.put(configId, listeners);
            }
            listeners.add(listener);
        }

        Boolean isFetching = fetchingMap.get(configId);
        if (isFetching != null && isFetching) {
            LogUtil.debug(TAG, "======= [tradplus-adapter-instl] Fetch already in progress, listener attached. =======");
            return;
        }

        // Only the caller that finds no fetch in flight starts one; the listeners queued for that
        // config id are answered together when it finishes.
        fetchingMap.put(configId, true);
        fetchBidForC2S(context, configId);
    }

    /**
     * Requests a fresh interstitial bid for the config id. On success it stores the winning
     * response as the snapshot, then answers every queued listener. When it is called as a
     * prefetch from isAdExpired, nobody is queued and only the snapshot is updated.
     */
    private void fetchBidForC2S(Context context, final String configId) {
        LogUtil.debug(TAG, "======= [tradplus-adapter-instl] Fetching bid for C2S / Pre-fetch: " + configId + " =======");
        AdUnitConfiguration adConfiguration = new AdUnitConfiguration();
        adConfiguration.setAdFormat(AdFormat.INTERSTITIAL);
        adConfiguration.setConfigId(configId);

        // The listener is created before the BidLoader it must destroy, so the loader is passed in
        // through this holder once it exists.
        final AtomicReference<BidLoader> bidLoaderRef = new AtomicReference<>();

        BidRequesterListener bidListener = new BidRequesterListener() {
            @Override
            public void onFetchCompleted(BidResponse bidResponse) {
                if (bidLoaderRef.get() != null) bidLoaderRef.get().destroy();
                // The in-flight flag is cleared before listeners are notified, so a listener that
                // bids again immediately starts a new fetch rather than queuing onto a finished
                // one.
                fetchingMap.put(configId, false);

                boolean hasWinner = false;
                double targetEcpm = 0;

                // A response without a winning bid leaves any existing snapshot untouched and
                // fails all queued listeners.
                if (bidResponse != null && bidResponse.getWinningBid() != null) {
                    hasWinner = true;
                    targetEcpm = bidResponse.getWinningBid().getPrice();

                    // 更新快照
                    snapshotMap.put(configId, new Snapshot(bidResponse, System.currentTimeMillis()));

                    LogUtil.debug(TAG, "======= [tradplus-adapter-instl] C2S Fetch success. Bidding price: " + targetEcpm + " =======");
                } else {
                    LogUtil.debug(TAG, "======= [tradplus-adapter-instl] C2S Fetch completed but no winning bid. =======");
                }

                // 统一分发结果给所有排队的监听器
                notifyC2SListeners(configId, hasWinner, targetEcpm, "No winning bid found in fetch response");
            }

            @Override
            public void onError(AdException adException) {
                // Errors follow the same cleanup as completion: the loader is destroyed, the flag
                // is reset, and the exception message is passed to every queued listener.
                if (bidLoaderRef.get() != null) bidLoaderRef.get().destroy();
                fetchingMap.put(configId, false);
                LogUtil.error(TAG, "C2S fetch error: " + adException.getMessage());
                notifyC2SListeners(configId, false, 0, adException.getMessage());
            }
        };

        BidLoader bidLoader = new BidLoader(adConfiguration, bidListener);
        bidLoaderRef.set(bidLoader);
        bidLoader.load();
    }

    // 封装通知逻辑，确保在主线程回调 SDK
    private void notifyC2SListeners(String configId, boolean success, double ecpm, String errorMsg) {
        // The whole queue is taken out under the same lock used for adding, so each listener is
        // answered at most once. Listeners queued after this point wait for the next fetch.
        List<TPBaseAdapter.OnC2STokenListener> listeners;
        synchronized (pendingC2SListenersMap) {
            listeners = pendingC2SListenersMap.remove(configId);
        }

        // Nothing is queued after a pure prefetch, so no callback is posted.
        if (listeners == null || listeners.isEmpty()) return;

        // Results reach TradPlus on the main thread; successful bids carry the price under the
        // "ecpm" key.
        mainHandler.post(() -> {
            for (TPBaseAdapter.OnC2STokenListener li : listeners) {
                if (li != null) {
                    if (success) {
                        Map<String, Object> res = new HashMap<>();
                        res.put("ecpm", ecpm);
                        li.onC2SBiddingResult(res);
                    } else {
                        li.onC2SBiddingFailed("", errorMsg);
                    }
                }
            }
        });
    }

    /**
     * 平台输了，主动清理以便下次允许立即重新解析
     */
    public void onLossNotification(String configId) {
        // Dropping the throttle entries lets the next isAdExpired or getC2SBidding call start a
        // fetch at once. The stored snapshot is kept.
        if (configId != null) {
            LogUtil.debug(TAG, "======= [tradplus-adapter-instl] Bidding loss. Clearing request throttle for: " + configId + " =======");
            lastPreFetchTimeMap.remove(configId);
            fetchingMap.remove(configId);
        }
    }

    /**
     * Renders an already-fetched bid rather than requesting a new one. It never reports success
     * itself; success arrives later through onInterstitialReadyForDisplay.
     */
    public void loadAd(Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPLoadAdapterListener listener) {
        this.mLoadListener = listener;
        LogUtil.debug(TAG, "======= [tradplus-adapter-instl] loadAd() called =======");
        this.mLastLoadCompleteTime = 0;

        String configId = getConfigId(localParams);
        this.mConfigId = configId;
        this.mLastLocalParams = localParams;

        if (configId == null || configId.isEmpty()) {
            reportLoadError("Missing Prebid configId in localParams.");
            return;
        }

        // In C2S mode only the snapshot whose price was reported may be shown. It is removed
        // whether rendering proceeds or not, so a stale bid is never reused.
        if (mIsC2S) {
            Snapshot snapshot = snapshotMap.get(configId);
            if (snapshot != null && (System.currentTimeMillis() - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter] C2S Won. Rendering from snapshot. =======");
                renderAd(context, null, snapshot.bidResponse);
                snapshotMap.remove(configId);
            } else {
                LogUtil.error(TAG, "======= [tradplus-adapter] C2S mode: snapshot is null or expired. Failing current load. =======");
                snapshotMap.remove(configId);
                reportLoadError("C2S snapshot expired or null");
            }
            return;
        }

        // --- 非 C2S 逻辑 ---
        Snapshot snapshot = snapshotMap.get(configId);
        // In waterfall mode a fresh snapshot is rendered only if its targeting keywords match this
        // waterfall line's server parameters.
        if (snapshot != null && (System.currentTimeMillis() - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
            HashMap<String, String> snapKeywords = snapshot.bidResponse.getTargeting();
            if (checkParametersSync(serverParams, snapKeywords)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter] Waterfall matched via snapshot. =======");
                renderAd(context, null, snapshot.bidResponse);
                snapshotMap.remove(configId);
                return;
            }
        }

        // Without a snapshot match, the bid must come from BidResponseCache through the response
        // id passed in localParams.
        String responseId = localParams.get(KEY_RESPONSE_ID) instanceof String ? (String) localParams.get(KEY_RESPONSE_ID) : null;
        if (responseId == null) {
            reportLoadError("Missing Prebid responseId.");
            return;
        }

        // Keyword matching decides whether this waterfall line corresponds to the cached bid; a
        // mismatch fails the load instead of showing a bid at the wrong price.
        if (!checkParameters(serverParams, responseId)) {
            reportLoadError("Parameters not matched.");
            return;
        }

        renderAd(context, responseId, null);
    }

    /**
     * Exactly one of responseId or bidResponse is expected. The bidResponse takes precedence, and
     * if both are null a controller is created but nothing is loaded.
     */
    private void renderAd(Context context, @Nullable String responseId, @Nullable BidResponse bidResponse) {
        mainHandler.post(() -> {
            try {
                if (mInterstitialController != null) mInterstitialController.destroy();
                isClosedSent = false;
                mInterstitialController = new InterstitialController(context, createPrebidListener());
                if (bidResponse != null) {
                    AdUnitConfiguration adConfiguration = new AdUnitConfiguration();
                    adConfiguration.setAdFormat(AdFormat.INTERSTITIAL);
                    mInterstitialController.loadAd(adConfiguration, bidResponse);
                } else if (responseId != null) {
                    mInterstitialController.loadAd(responseId, false);
                }
            } catch (AdException e) {
                // Only AdException is caught here; its message is logged and the listener gets the
                // generic load failure.
                reportLoadError("Render error: " + e.getMessage());
            }
        });
    }

    /**
     * Requires a controller from an earlier render. Without one, the show listener gets a video
     * error and nothing else happens.
     */
    public void showAd(Activity activity, TPShowAdapterListener listener) {
        this.mShowListener = listener;
        if (mInterstitialController == null) {
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Didn't find valid adv.Show Failed"));
            }
            return;
        }
        // The ad stops counting as ready once show starts, so isReady and isAdExpired treat it as
        // consumed.
        this.mLastLoadCompleteTime = 0;
        LogUtil.debug(TAG, "======= [tradplus-adapter] showAd() called =======");
        mainHandler.post(() -> mInterstitialController.show(activity));
    }

    private boolean checkParameters(Map<String, String> serverParams, String responseId) {
        // Compares against the keywords cached for the response id; a null result from the cache
        // makes the match fail.
        HashMap<String, String> prebidKeywords = BidResponseCache.getInstance().getKeywords(responseId);
        return checkParametersSync(serverParams, prebidKeywords);
    }

    /**
     * A non-empty "config" JSON in serverParams is tried first and wins on a match. Otherwise only
     * keys starting with "hb_" are compared. For example, {"hb_pb":"1.00","app":"x"} compares only
     * hb_pb, while a map with no hb_ keys never matches.
     */
    private boolean checkParametersSync(Map<String, String> serverParams, HashMap<String, String> prebidKeywords) {
        if (prebidKeywords == null) return false;

        HashMap<String, String> finalMatchParams = new HashMap<>();
        if (serverParams != null) {
            String configJson = serverParams.get("config");
            if (configJson != null && !configJson.isEmpty()) {
                if (ParametersMatcher.doParametersMatch(configJson, prebidKeywords)) {
                    LogUtil.debug(TAG, "======= [tradplus-adapter] Matched via 'config' JSON! =======");
                    return true;
                }
            }
            for (Map.Entry<String, String> entry : serverParams.entrySet()) {
                if (entry.getKey() != null && entry.getKey().startsWith("hb_")) {
                    finalMatchParams.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return !finalMatchParams.isEmpty() && ParametersMatcher.doParametersMatch(finalMatchParams, prebidKeywords);
    }

    /**
     * Bridges controller events to the TradPlus load and show listeners currently stored on this
     * instance.
     */
    private InterstitialControllerListener createPrebidListener() {
        return new InterstitialControllerListener() {
            @Override
            public void onInterstitialReadyForDisplay() {
                LogUtil.debug(TAG, "======= [tradplus-adapter] onAdLoaded() =======");
                // This timestamp is the only place that makes isReady true and starts the expiry
                // clocks.
                mLastLoadCompleteTime = System.currentTimeMillis();
                if (mLoadListener != null) mLoadListener.loadAdapterLoaded(null);
            }

            @Override
            public void onInterstitialClicked() {
                LogUtil.debug(TAG, "======= [tradplus-adapter] onAdClicked() =======");
                if (mShowListener != null) mShowListener.onAdClicked();
            }

            @Override
            public void onInterstitialFailedToLoad(AdException adException) {
                reportLoadError(adException.getMessage());
            }

            @Override
            public void onInterstitialDisplayed() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-instl] onAdShown() =======");
                if (mShowListener != null) {
                    mShowListener.onAdShown();
                    // The video-start event is sent only after onAdShown, and only when the
                    // controller reports the current creative as video.
                    if (mInterstitialController != null && mInterstitialController.isCurrentVideo()) {
                        LogUtil.debug(TAG, "======= [tradplus-adapter-instl] onAdVideoStart() =======");
                        mShowListener.onAdVideoStart();
                    }
                }
            }

            @Override
            public void onInterstitialVideoCompleted() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-instl] onAdVideoCompleted() =======");
                if (mShowListener != null) mShowListener.onAdVideoEnd();
            }

            @Override
            public void onInterstitialClosed() {
                // The close event reaches TradPlus at most once per rendered ad; renderAd clears
                // the flag.
                if (isClosedSent) return;
                isClosedSent = true;
                LogUtil.debug(TAG, "======= [tradplus-adapter-instl] onAdClosed() =======");
                if (mShowListener != null) {
                    mShowListener.onAdClosed();
                }
            }
        };
    }

    /**
     * The detailed message is only logged; TradPlus always receives the same "No ads found."
     * error, posted to the main thread.
     */
    private void reportLoadError(String message) {
        LogUtil.error(TAG, "TradPlus Interstitial Load Error: " + message);
        this.mLastLoadCompleteTime = 0;
        mainHandler.post(() -> {
            if (mLoadListener != null) {
                mLoadListener.loadAdapterLoadFailed(new TPError("No ads found."));
            }
        });
    }

    /**
     * Besides freeing the controller, this clears every shared entry for the config id, which
     * other managers using the same id also rely on.
     */
    public void destroy() {
        if (mInterstitialController != null) {
            mInterstitialController.destroy();
            mInterstitialController = null;
        }
        this.mLastLoadCompleteTime = 0;
        if (mConfigId != null) {
            snapshotMap.remove(mConfigId);
            lastPreFetchTimeMap.remove(mConfigId);
            fetchingMap.remove(mConfigId);
            notifyC2SListeners(mConfigId, false, 0, "Ad destroyed");
        }
    }
}
