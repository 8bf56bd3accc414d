/*
 * Connects the ad mediation layer's rewarded-ad calls (C2S bid requests, load, show, expiry
 * checks) to the ad SDK's bid loading and interstitial rendering. Bid responses are fetched per
 * config id and kept in static maps shared by every manager instance: a timestamped snapshot, an
 * in-flight flag, a prefetch throttle time and a queue of waiting C2S listeners. getC2SBidding
 * answers from a prefetched cached response or a fresh snapshot; otherwise it queues the listener
 * and starts at most one fetch. loadAd then renders the stored snapshot in C2S mode, or in
 * waterfall mode matches server targeting against the snapshot or the cache. Rendering and all
 * fetch and load callbacks are posted to the main thread, and showAd only works after a render has
 * created the controller.
 */
package com.selrorio.sdk.tradplus.adapters.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.ParametersMatcher;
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

/**
 * Instance fields (controller, listeners, config id, mode flag, ready time) belong to one adapter
 * placement. The static maps are keyed by config id and shared across instances.
 */
public class TradPlusRewardManager {

    private static final String TAG = "TradPlusRewardManager";
    private static final String KEY_RESPONSE_ID = "adview_response_id";
    private static final String KEY_CONFIG_ID = "adview_config_id";

    /**
     * Minimum gap between background prefetches started by isAdExpired for one config id: a second
     * call within 8000 ms of the first starts no fetch.
     */
    private static final long PREFETCH_MIN_INTERVAL_MS = 8000;
    /**
     * Config id to the time of the last background prefetch; only isAdExpired writes here, so
     * fetches started by getC2SBidding do not count toward the throttle.
     */
    private static final Map<String, Long> lastPreFetchTimeMap = new ConcurrentHashMap<>();
    /**
     * Config id to whether a bid fetch is in flight; it is set true before fetchBidForC2S and set
     * back to false in both completion callbacks, so callers arriving meanwhile attach to the
     * running fetch.
     */
    private static final Map<String, Boolean> fetchingMap = new ConcurrentHashMap<>();

    /**
     * Listeners waiting on a config id's fetch. The lists are changed only while holding this
     * map's monitor, and each list is removed whole when its fetch completes.
     */
    private static final Map<String, List<TPBaseAdapter.OnC2STokenListener>> pendingC2SListenersMap = new ConcurrentHashMap<>();

    /**
     * Snapshot lifetime of 600,000 ms. Wherever a snapshot is read, one at least this old is
     * treated as absent.
     */
    private static final long SNAPSHOT_VALIDITY_MS = 10 * 60 * 1000;

    /**
     * Pairs a bid response with the wall-clock time it was stored, so freshness can be judged
     * against SNAPSHOT_VALIDITY_MS.
     */
    private static class Snapshot {
        final BidResponse bidResponse;
        final long timestamp;
        Snapshot(BidResponse resp, long time) { this.bidResponse = resp; this.timestamp = time; }
    }
    /**
     * At most one snapshot per config id; a newer fetch overwrites it, and loadAd removes it after
     * rendering so each snapshot serves a single load.
     */
    private static final Map<String, Snapshot> snapshotMap = new ConcurrentHashMap<>();

    // 50分钟硬过期，30分钟软刷新
    private static final long HARD_EXPIRATION_TIME_MS = 50 * 60 * 1000;
    /**
     * Both limits are measured from mLastLoadCompleteTime, the moment the ad became ready, not
     * from the snapshot's timestamp.
     */
    private static final long SOFT_PROTECTION_TIME_MS = 30 * 60 * 1000;

    /**
     * Created on the main thread by renderAd for every render and released in destroy; showAd
     * reports an error while it is null.
     */
    @Nullable private InterstitialController mInterstitialController;
    @Nullable private TPLoadAdapterListener mLoadListener;
    @Nullable private TPShowAdapterListener mShowListener;

    private String mConfigId;
    /**
     * Set by getC2SBidding and never set back to false in this class, so every later loadAd on the
     * instance takes the C2S snapshot path.
     */
    private boolean mIsC2S = false; // 标记当前 Manager 是否在处理 C2S 请求

    /**
     * Guard flags so close and reward are forwarded at most once per rendered ad; renderAd resets
     * them.
     */
    private boolean isClosedSent = false;
    private boolean isRewardSent = false;
    /**
     * Zero means not ready. It gets the current time when the controller reports ready for
     * display, and new bids, loads, errors, show and destroy set it back to 0.
     */
    private long mLastLoadCompleteTime = 0;
    private Map<String, Object> mLastLocalParams;

    /**
     * Rendering, showing, fetch results and load errors are all delivered through this main-looper
     * handler, so those callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ready only from a successful render callback until the next reset; showAd clears it, so one
     * load is consumed by one show.
     */
    public boolean isReady() {
        return mLastLoadCompleteTime != 0;
    }

    // 定义两层过期逻辑：1. 保护期内不过期（除非绝对硬过期）；2. 保护期后，如果有新 snapshot，则认为过期（SDK层进行刷新）。
    public boolean isAdExpired(Context context) {
        // Example: loaded at t=0 and checked at t=35 min with a snapshot stored 2 min earlier. It
        // is not hard expired, the snapshot is valid so no prefetch starts, the time is past 30
        // min and a fresh snapshot exists, so the result is true; at t=20 min the same state
        // returns false.
        long now = System.currentTimeMillis();
        // Nothing loaded, or the ad was already shown, so there is nothing to expire.
        if (mLastLoadCompleteTime == 0) return false;

        // The ad's age decides both the hard threshold and the soft threshold below.
        long timeSinceReady = now - mLastLoadCompleteTime;

        // 1. 绝对硬过期：若超过 50 分钟，彻底失效必须强刷
        if (timeSinceReady > HARD_EXPIRATION_TIME_MS) {
            LogUtil.debug(TAG, "Ad hard expired (50min), return true");
            return true;
        }
        // Without a config id no snapshot can be looked up, so only the hard limit applies.
        if (mConfigId == null) return false;

        // 2. 检查Snapshot，并在无效时触发后台预请求
        Snapshot s = snapshotMap.get(mConfigId);
        // A missing snapshot, or one 10 minutes old or older, counts as invalid and qualifies for
        // a background refresh.
        boolean isSnapshotInvalid = (s == null || (now - s.timestamp >= SNAPSHOT_VALIDITY_MS));

        // A null context skips the prefetch, but the expiry decision below still runs.
        if (isSnapshotInvalid && context != null) {
            Long lastReq = lastPreFetchTimeMap.get(mConfigId);
            Boolean isFetching = fetchingMap.get(mConfigId);

            // Example: last prefetch at 100,000 ms, now 105,000 ms, gives 5000 < 8000, so no fetch
            // starts; a fetch already in flight also blocks it.
            if ((isFetching == null || !isFetching) && (lastReq == null || (now - lastReq) >= PREFETCH_MIN_INTERVAL_MS)) {
                // The throttle time is recorded before the fetch starts, so it counts even if the
                // fetch later fails.
                lastPreFetchTimeMap.put(mConfigId, now);
                LogUtil.debug(TAG, "<----- No valid snapshot, triggering background pre-fetch ----->");
                fetchingMap.put(mConfigId, true);
                // The result lands in snapshotMap for a later expiry check, and any C2S listeners
                // queued for this id are answered by the same fetch.
                fetchBidForC2S(context, mConfigId);
            }
        }
        // 3. 软过期判断：在保护期内，不过期
        if (timeSinceReady < SOFT_PROTECTION_TIME_MS) {
            return false; // 保护期内，不过期
        }

        // 4. 软过期：超过保护期，如果此时 Snapshot 存在，视为过期
        Snapshot snapshot = snapshotMap.get(mConfigId);
        // Past the protection period, expiry depends on a fresh snapshot being present for the
        // caller's reload to render; without one, the current ad stays valid until the hard limit.
        if (snapshot != null && (now - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
            LogUtil.debug(TAG, "Soft expired, snapshot exists, return true to refresh bidding");
            return true;
        }
        // 5. 默认不过期
        return false;
    }

    /**
     * 解析 ConfigId (key: adview_config_id)
     */
    public String getConfigId(Map<String, Object> localParams) {
        // Only a String value counts; a missing key or a value of another type yields null.
        if (localParams != null && localParams.get(KEY_CONFIG_ID) instanceof String) {
            return (String) localParams.get(KEY_CONFIG_ID);
        }
        return null;
    }

    /**
     * C2S Bidding Request
     */
    public void getC2SBidding(Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPBaseAdapter.OnC2STokenListener listener) {
        // The listener is answered at once from a prefetched response or a fresh snapshot, or it
        // is queued until the shared fetch completes.
        LogUtil.debug(TAG, "======= [tradplus-adapter-reward] getC2SBidding() called =======");
        // Marks this instance for the C2S render path in loadAd.
        mIsC2S = true;

        // 1. 获取参数（使用 adview_config_id）
        String configId = getConfigId(localParams);
        mConfigId = configId; // 确保 mConfigId 被填充供 isAdExpired 使用
        mLastLocalParams = localParams;
        // A new bid cancels any earlier readiness.
        mLastLoadCompleteTime = 0;

        if (TextUtils.isEmpty(configId)) {
            LogUtil.error(TAG, "getC2SBidding failed: Missing configId.");
            // Reported synchronously on the calling thread, unlike fetch results, which are posted
            // to the main thread.
            listener.onC2SBiddingFailed("", "Missing configId");
            return;
        }

        // 1. Prebid 传递了预取的 ResponseId
        String responseId = localParams.get(KEY_RESPONSE_ID) instanceof String ? (String) localParams.get(KEY_RESPONSE_ID) : null;
        // A prefetched response id takes priority. The response taken from BidResponseCache is
        // stored as a fresh snapshot under the config id, which a C2S loadAd later renders.
        if (responseId != null) {
            BidResponse response = BidResponseCache.getInstance().popBidResponse(responseId);
            if (response != null) {
                // 将获取到的 Response 存入 snapshot，确保渲染和 isAdExpired 能够立即生效
                snapshotMap.put(configId, new Snapshot(response, System.currentTimeMillis()));

                Bid bid = response.getWinningBid();
                // A response without a winning bid falls through to the snapshot check below,
                // having already replaced any earlier snapshot.
                if (bid != null) {
                    double price = bid.getPrice();
                    LogUtil.debug(TAG, "======= [tradplus-adapter-reward] Bidding with prefetched price: " + price + " =======");
                    Map<String, Object> extras = new HashMap<>();
                    // The price is reported under the ecpm key, the same form notifyC2SListeners
                    // uses.
                    extras.put("ecpm", price);
                    listener.onC2SBiddingResult(extras);
                    return;
                }
            }
        }

        // 2. 检查是否已经存在可用的 Snapshot
        Snapshot s = snapshotMap.get(configId);
        // Reuses a snapshot younger than 10 minutes, such as one stored by a background prefetch
        // from isAdExpired.
        if (s != null && (System.currentTimeMillis() - s.timestamp < SNAPSHOT_VALIDITY_MS)) {
            Bid bid = s.bidResponse.getWinningBid();
            if (bid != null) {
                double price = bid.getPrice();
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] Bidding with existing snapshot price: " + price + " =======");
                Map<String, Object> extras = new HashMap<>();
                extras.put("ecpm", price);
                listener.onC2SBiddingResult(extras);
                return;
            }
        }

        // 3. 没有可用的，将 listener 放入 pending 列表
        synchronized (pendingC2SListenersMap) {
            // The listener is registered before fetchingMap is checked. A fetch that finishes
            // later removes and answers this list, and if it already finished, its flag is false,
            // so a new fetch starts below.
            List<TPBaseAdapter.OnC2STokenListener> listenerList = pendingC2SListenersMap.get(configId);
            if (listenerList == null) {
                listenerList = new ArrayList<>();
                pendingC2SListenersMap.put(configId, listenerList);
            }
            listenerList.add(listener);
        }

        // A running fetch for this id will answer the queued listener, so no second fetch starts.
        Boolean isFetching = fetchingMap.get(configId);
        if (isFetching != null && isFetching) {
            LogUtil.debug(TAG, "======= [tradplus-adapter-reward] Fetch already in progress, listener attached. =======");
            return;
        }

        // 4. 发起 fetch 请求
        fetchingMap.put(configId, true);
        fetchBidForC2S(context, configId);
    }

    // 抽成方法，供 getC2SBidding 和 isAdExpired 调用
    private void fetchBidForC2S(Context context, String configId) {
        // Runs one rewarded BidLoader for the config id. Whichever callback ends the fetch
        // destroys the loader and clears the in-flight flag.
        LogUtil.debug(TAG, "======= [tradplus-adapter-reward] Fetching bid for C2S / Pre-fetch: " + configId + " =======");
        AdUnitConfiguration config = new AdUnitConfiguration();
        config.setRewarded(true);
        config.setConfigId(configId);

        // The fetch listener exists before the loader it must destroy, so the loader reaches it
        // through this reference once it is built.
        AtomicReference<BidLoader> loaderRef = new AtomicReference<>();
        BidRequesterListener fetchListener = new BidRequesterListener() {
            @Override
            public void onFetchCompleted(@Nullable BidResponse bidResponse) {
                if (loaderRef.get() != null) loaderRef.get().destroy();
                // Cleared before notifying so later calls for this id can start a new fetch.
                fetchingMap.put(configId, false); // 解锁

                // Success needs a winning bid. A response without one leaves the snapshot
                // untouched and is reported to listeners as a failure.
                boolean isSuccess = bidResponse != null && bidResponse.getWinningBid() != null;
                double price = 0;

                if (isSuccess) {
                    price = bidResponse.getWinningBid().getPrice();
                    // 更新 Snapshot
                    snapshotMap.put(configId, new Snapshot(bidResponse, System.currentTimeMillis()));
                    LogUtil.debug(TAG, "======= [tradplus-adapter-reward] C2S Fetch success. Bidding price: " + price + " =======");
                } else {
                    LogUtil.debug(TAG, "======= [tradplus-adapter-reward] C2S Fetch completed but no winning bid. =======");
                }
                // errorMsg is only used when isSuccess is false.
                notifyC2SListeners(configId, isSuccess, price, "No winning bid found in fetch response");
            }
            @Override
            public void onError(AdException exception) {
                if (loaderRef.get() != null) loaderRef.get().destroy();
                fetchingMap.put(configId, false); // 解锁
                LogUtil.error(TAG, "C2S fetch error: " + exception.getMessage());
                // The error path stores no snapshot, so any existing one is kept.
                notifyC2SListeners(configId, false, 0, exception.getMessage());
            }
        };
        BidLoader loader = new BidLoader(config, fetchListener);
        loaderRef.set(loader);
        loader.load();
    }

    private void notifyC2SListeners(String configId, boolean success, double price, String errorMsg) {
        final List<TPBaseAdapter.OnC2STokenListener> listeners;
        synchronized (pendingC2SListenersMap) {
            // Removing the list while holding the same monitor used for registration means each
            // queued listener is answered by only one fetch.
            listeners = pendingC2SListenersMap.remove(configId);
        }

        // No one is waiting, for example after a background prefetch from isAdExpired.
        if (listeners == null || listeners.isEmpty()) return;

        // Callbacks run on the main thread with the price and message captured at completion; null
        // entries are skipped.
        mainHandler.post(() -> {
            for (TPBaseAdapter.OnC2STokenListener cb : listeners) {
                if (cb == null) continue;
                if (success) {
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("ecpm", price);
                    cb.onC2SBiddingResult(extras);
                } else {
                    cb.onC2SBiddingFailed("", errorMsg);
                }
            }
        });
    }

    /**
     * 竞价失败通知
     */
    public void onLossNotification(String configId) {
        // Dropping the throttle time and in-flight flag lets the next isAdExpired or getC2SBidding
        // call fetch right away; the snapshot and queued listeners stay.
        if (configId != null) {
            LogUtil.debug(TAG, "======= [tradplus-adapter-reward] Bidding lost. Clearing request throttle for: " + configId + " =======");
            lastPreFetchTimeMap.remove(configId);
            fetchingMap.remove(configId);
        }
    }

    /**
     * 核心加载逻辑：Waterfall & C2S Render
     */
    public void loadAd(Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPLoadAdapterListener listener) {
        // The load listener is replaced on each load, so controller events from an earlier render
        // reach the newest listener.
        this.mLoadListener = listener;
        LogUtil.debug(TAG, "======= [tradplus-adapter-reward] loadAd() called =======");

        // 重置加载时间和状态，确保新加载触发前 isReady=false
        mLastLoadCompleteTime = 0;

        String configId = getConfigId(localParams);
        mConfigId = configId;
        mLastLocalParams = localParams;

        // This and later failures go through reportLoadError, which notifies the listener
        // asynchronously on the main thread.
        if (TextUtils.isEmpty(configId)) {
            reportLoadError("Missing Prebid configId in localParams.");
            return;
        }

        // 1. C2S 流程 - 渲染竞胜广告 (严格校验 Snapshot)
        if (mIsC2S) {
            // Only the snapshot that backed the bid may be rendered; it is removed whether used or
            // stale, so it is never rendered twice.
            Snapshot s = snapshotMap.get(configId);
            if (s != null && (System.currentTimeMillis() - s.timestamp < SNAPSHOT_VALIDITY_MS)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] C2S Won. Rendering from snapshot. =======");
                renderAd(context, null, s.bidResponse);
                // renderAd has already captured the response in its posted task, so removing the
                // map entry does not affect the render.
                snapshotMap.remove(configId);
            } else {
                LogUtil.error(TAG, "======= [tradplus-adapter-reward] C2S mode: snapshot is null or expired. Failing current load. =======");
                snapshotMap.remove(configId);
                reportLoadError("C2S snapshot expired or null");
            }
            return;
        }

        // 2. Waterfall 流程
        // A. 优先使用 Snapshot
        Snapshot s = snapshotMap.get(configId);
        // A fresh snapshot is used only if its targeting matches the server parameters; otherwise
        // it stays in the map and the cache path is tried.
        if (s != null && (System.currentTimeMillis() - s.timestamp < SNAPSHOT_VALIDITY_MS)) {
            HashMap<String, String> targeting = s.bidResponse.getTargeting();
            if (checkParametersSync(serverParams, targeting)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] Waterfall matched via snapshot. =======");
                renderAd(context, null, s.bidResponse);
                snapshotMap.remove(configId);
                return;
            }
        }

        // B. 回退到 Cache 流程
        String responseId = localParams.get(KEY_RESPONSE_ID) instanceof String ? (String) localParams.get(KEY_RESPONSE_ID) : null;
        // The cache path depends on the response id supplied in localParams.
        if (responseId == null) {
            reportLoadError("Missing Prebid responseId.");
            return;
        }

        // Matching uses the keywords BidResponseCache holds for this response id.
        if (!checkParameters(serverParams, responseId)) {
            reportLoadError("Parameters not matched.");
            return;
        }

        // Only the id is passed; the controller loads the cached response by that id.
        renderAd(context, responseId, null);
    }

    /**
     * Builds a new controller on the main thread for each render. If both responseId and response
     * are null, the controller is created but nothing is loaded.
     */
    private void renderAd(Context context, @Nullable String responseId, @Nullable BidResponse response) {
        mainHandler.post(() -> {
            try {
                if (mInterstitialController != null) mInterstitialController.destroy();
                isClosedSent = false;
                isRewardSent = false;
                mInterstitialController = new InterstitialController(context, createPrebidListener());
                if (response != null) {
                    // Snapshot 路径
                    AdUnitConfiguration config = new AdUnitConfiguration();
                    config.setRewarded(true);
                    mInterstitialController.loadAd(config, response);
                } else if (responseId != null) {
                    // Cache 路径
                    mInterstitialController.loadAd(responseId, true);
                }
            } catch (AdException e) {
                // A construction or load failure reaches the load listener as a load error.
                reportLoadError("Render error: " + e.getMessage());
            }
        });
    }

    /**
     * Without a rendered controller it reports a video error. Otherwise it clears readiness at
     * once, so isReady and isAdExpired treat the ad as used, then shows it on the main thread.
     */
    public void showAd(Activity activity, TPShowAdapterListener listener) {
        this.mShowListener = listener;
        if (mInterstitialController == null) {
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Didn't find valid adv.Show Failed"));
            }
            return;
        }
        mLastLoadCompleteTime = 0;
        LogUtil.debug(TAG, "======= [tradplus-adapter-reward] showAd() called =======");
        mainHandler.post(() -> mInterstitialController.show(activity));
    }

    /**
     * If the cache returns null keywords for this id, checkParametersSync reports no match.
     */
    private boolean checkParameters(Map<String, String> serverParams, String responseId) {
        HashMap<String, String> pKeywords = BidResponseCache.getInstance().getKeywords(responseId);
        return checkParametersSync(serverParams, pKeywords);
    }

    /**
     * First tries the server's config text as a whole. If that is empty or does not match, it
     * falls back to server keys starting with hb_; for example, {hb_pb: 1.00, slot: x} compares
     * only {hb_pb: 1.00} against the keywords.
     */
    private boolean checkParametersSync(Map<String, String> serverParams, HashMap<String, String> pKeywords) {
        if (pKeywords == null) return false;
        HashMap<String, String> matchParams = new HashMap<>();
        if (serverParams != null) {
            String configTxt = serverParams.get("config");
            if (!TextUtils.isEmpty(configTxt) && ParametersMatcher.doParametersMatch(configTxt, pKeywords)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] Matched via 'config' JSON! =======");
                return true;
            } else {
                for (Map.Entry<String, String> entry : serverParams.entrySet()) {
                    if (entry.getKey() != null && entry.getKey().startsWith("hb_")) {
                        matchParams.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // An empty filtered set never matches, so server params with neither a matching config nor
        // hb_ keys reject the ad.
        return !matchParams.isEmpty() && ParametersMatcher.doParametersMatch(matchParams, pKeywords);
    }

    /**
     * Forwards controller events to whichever load and show listeners are held when each event
     * fires.
     */
    private InterstitialControllerListener createPrebidListener() {
        return new InterstitialControllerListener() {
            @Override public void onInterstitialReadyForDisplay() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] onAdLoaded() =======");
                // isReady and isAdExpired measure from this timestamp.
                mLastLoadCompleteTime = System.currentTimeMillis();
                if (mLoadListener != null) mLoadListener.loadAdapterLoaded(null);
            }
            @Override public void onInterstitialClicked() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] onAdClicked() =======");
                if (mShowListener != null) mShowListener.onAdClicked();
            }
            @Override public void onInterstitialFailedToLoad(AdException e) { reportLoadError(e.getMessage()); }
            @Override public void onInterstitialDisplayed() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] onAdShown() =======");
                if (mShowListener != null) {
                    mShowListener.onAdShown();
                    // Video start is reported only for video creatives, and only when a show
                    // listener is set.
                    if (mInterstitialController != null && mInterstitialController.isCurrentVideo()) {
                        LogUtil.debug(TAG, "======= [tradplus-adapter-reward] onAdVideoStart() =======");
                        mShowListener.onAdVideoStart();
                    }
                }
            }
            @Override public void onInterstitialVideoCompleted() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] onAdVideoCompleted() =======");
                if (mShowListener != null) mShowListener.onAdVideoEnd(); }
            @Override public void onInterstitialClosed() {
                // Close and reward are each forwarded at most once per rendered ad.
                if (isClosedSent) return;
                isClosedSent = true;
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] onAdClosed() =======");
                if (mShowListener != null) mShowListener.onAdClosed();
            }
            @Override public void onUserEarnedReward() {
                if (isRewardSent) return;
                isRewardSent = true;
                LogUtil.debug(TAG, "======= [tradplus-adapter-reward] onAdReward() =======");
                if (mShowListener != null) mShowListener.onReward();
            }
        };
    }

    /**
     * The listener always receives the same generic error; msg appears only in the log. Readiness
     * is cleared synchronously, before the post.
     */
    private void reportLoadError(String msg) {
        LogUtil.error(TAG, "TradPlus Reward Load Error: " + msg);
        mLastLoadCompleteTime = 0;
        mainHandler.post(() -> {
            if (mLoadListener != null) mLoadListener.loadAdapterLoadFailed(new TPError("No ads found."));
        });
    }

    /**
     * Releases the controller and removes every shared entry for this config id, answering queued
     * C2S listeners with a failure; other instances using the same id lose that shared state too.
     */
    public void destroy() {
        if (mInterstitialController != null) {
            mInterstitialController.destroy();
            mInterstitialController = null;
        }
        mLastLoadCompleteTime = 0;
        if (mConfigId != null) {
            snapshotMap.remove(mConfigId);
            lastPreFetchTimeMap.remove(mConfigId);
            fetchingMap.remove(mConfigId);
            notifyC2SListeners(mConfigId, false, 0, "Ad destroyed");
        }
    }
}
