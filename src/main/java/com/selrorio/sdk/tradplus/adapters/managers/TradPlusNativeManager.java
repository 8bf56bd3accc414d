/*
 * Bridges a native-ad bidding SDK into TradPlus adapter callbacks, either by answering a bidding
 * price request and later rendering the won ad, or by matching waterfall targeting keys against
 * server parameters before rendering. Prefetched bids are kept per config ID in static maps shared
 * by every manager instance. snapshotMap holds a created AdviewNativeAd with its price, keywords
 * and creation time. fetchingMap and lastPreFetchTimeMap throttle fetches, and
 * pendingC2SListenersMap queues bidding listeners that wait on one in-flight fetch. getC2SBidding
 * must run before loadAd for the bidding path, since it sets mIsC2S; isAdExpired both reports
 * staleness and starts background refetches.
 */
package com.selrorio.sdk.tradplus.adapters.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.selrorio.sdk.AdviewNativeAd;
import com.selrorio.sdk.AdviewNativeAdEventListener;
import com.selrorio.sdk.CacheManager;
import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.ParametersMatcher;
import com.selrorio.sdk.api.data.AdFormat;
import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.Bid;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.events.EventsNotifier;
import com.selrorio.sdk.rendering.bidding.listeners.BidRequesterListener;
import com.selrorio.sdk.rendering.bidding.loader.BidLoader;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPLoadAdapterListener;
import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class TradPlusNativeManager {

    private static final String TAG = "TradPlusNativeManager";
    private static final String KEY_CONFIG_ID = "adview_config_id";
    private static final String KEY_RESPONSE_ID = "adview_response_id";

    /**
     * Minimum gap between background pre-fetches started from isAdExpired for one config ID. For
     * example, checks at t=0 and t=5000 ms start only one fetch, and a check at t=8000 ms may
     * start another.
     */
    private static final long PREFETCH_MIN_INTERVAL_MS = 8000;
    private static final Map<String, Long> lastPreFetchTimeMap = new ConcurrentHashMap<>();
    /**
     * True while a BidLoader request for the config ID is running. Both fetch callbacks set it to
     * false, and onLossNotification and destroy remove it.
     */
    private static final Map<String, Boolean> fetchingMap = new ConcurrentHashMap<>();
    /**
     * Listeners waiting for the running fetch of a config ID. Every add and remove synchronizes on
     * the map itself, so a listener can't be appended to a list that is being handed out.
     */
    private static final Map<String, List<TPBaseAdapter.OnC2STokenListener>> pendingC2SListenersMap = new ConcurrentHashMap<>();

    private String mConfigId;
    /**
     * Once getC2SBidding sets this, it stays true for the instance, so every later loadAd takes
     * the snapshot-only branch.
     */
    private boolean mIsC2S = false;
    private Map<String, Object> mLastLocalParams;

    /**
     * Any snapshot older than this is treated as absent by every reader, including isAdExpired,
     * getC2SBidding and loadAd.
     */
    private static final long SNAPSHOT_VALIDITY_MS = 600000; // 10 mins
    private static final Map<String, Snapshot> snapshotMap = new ConcurrentHashMap<>();
    /**
     * Listener callbacks, error reports and waterfall ad creation are posted here so that they run
     * on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both age limits are measured from mLastLoadCompleteTime.
     */
    private static final long HARD_EXPIRATION_TIME_MS = 3000000; // 50 mins
    private static final long SOFT_PROTECTION_TIME_MS = 1800000; // 30 mins
    /**
     * Time the last ad was handed to TradPlus. 0 means nothing is loaded, or the ad was already
     * shown, failed or destroyed.
     */
    private long mLastLoadCompleteTime = 0;

    /**
     * Ready means an ad was delivered and not yet shown, because adShown, reportLoadError, destroy
     * and new load or bidding calls all reset the time to 0.
     */
    public boolean isReady() {
        return mLastLoadCompleteTime != 0;
    }

    /**
     * Decides expiry in three tiers. With an ad loaded at t0: at t0+10 min it returns false but
     * may start a prefetch. At t0+35 min it returns true only if a snapshot younger than 10 min
     * exists to replace it. Past t0+50 min it always returns true.
     */
    public boolean isAdExpired(Context context) {
        long now = System.currentTimeMillis();
        if (mLastLoadCompleteTime == 0) return false;

        long timeSinceReady = now - mLastLoadCompleteTime;

        if (timeSinceReady > HARD_EXPIRATION_TIME_MS) {
            LogUtil.debug(TAG, "Ad hard expired (50min), return true");
            return true;
        }

        // Without a config ID there is no snapshot key, so neither a prefetch nor soft expiry can
        // apply.
        if (mConfigId == null) return false;

        Snapshot existingSnapshot = snapshotMap.get(mConfigId);
        boolean noValidSnapshot = (existingSnapshot == null || (now - existingSnapshot.timestamp >= SNAPSHOT_VALIDITY_MS));

        // Fetches in the background so that a fresh snapshot may exist by the time soft protection
        // ends. The in-flight flag and the interval keep repeated polling from starting
        // overlapping requests.
        if (noValidSnapshot && context != null) {
            Long lastReqTime = lastPreFetchTimeMap.get(mConfigId);
            Boolean isFetching = fetchingMap.get(mConfigId);
            if ((isFetching == null || !isFetching) && (lastReqTime == null || (now - lastReqTime >= PREFETCH_MIN_INTERVAL_MS))) {
                lastPreFetchTimeMap.put(mConfigId, now);
                LogUtil.debug(TAG, "<----- No valid snapshot, triggering background pre-fetch ----->");
                fetchingMap.put(mConfigId, true);
                fetchBidForC2S(context, mConfigId);
            }
        }

        // During the first 30 minutes the delivered ad is kept, even when a newer snapshot exists.
        if (timeSinceReady < SOFT_PROTECTION_TIME_MS) return false;

        // Past soft protection the ad counts as expired only when a fresh snapshot can replace it;
        // otherwise it is kept until the hard limit.
        Snapshot snapshot = snapshotMap.get(mConfigId);
        if (snapshot != null && (now - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
            LogUtil.debug(TAG, "Soft expired, snapshot exists, return true to refresh bidding");
            return true;
        }

        return false;
    }

    /**
     * A prebuilt ad that can be rendered without another request. precisePrice is reported as
     * ecpm, and keywords are matched against waterfall server parameters.
     */
    private static class Snapshot {
        final AdviewNativeAd nativeAd;
        final long timestamp;
        final HashMap<String, String> keywords;
        final double precisePrice;

        Snapshot(AdviewNativeAd nativeAd, long timestamp, HashMap<String, String> keywords, double precisePrice) {
            this.nativeAd = nativeAd;
            this.timestamp = timestamp;
            this.keywords = keywords;
            this.precisePrice = precisePrice;
        }
    }

    /**
     * Replaced on every loadAd; both rendering and reportLoadError deliver through it.
     */
    @Nullable
    private TPLoadAdapterListener mLoadListener;

    /**
     * Adapts AdviewNativeAd to TPBaseAd. Text and image URLs are copied once into a
     * TPNativeAdView, and impression, click and close events from registerView are forwarded to
     * the inherited mShowListener.
     */
    private static class TradPlusNativeAdWrapper extends TPBaseAd {

        private final AdviewNativeAd mPrebidNativeAd;
        /**
         * Held weakly so that a wrapper kept by TradPlus does not keep the manager alive.
         */
        private final WeakReference<TradPlusNativeManager> mManagerRef;
        private final TPNativeAdView mTpNativeAdView;
        /**
         * Volatile so that the once-only impression check sees a write made on another thread.
         */
        private volatile boolean isImpressionReported = false;

        public TradPlusNativeAdWrapper(AdviewNativeAd prebidNativeAd, TradPlusNativeManager manager) {
            super();
            this.mPrebidNativeAd = prebidNativeAd;
            this.mManagerRef = new WeakReference<>(manager);
            this.mTpNativeAdView = new TPNativeAdView();
            this.mTpNativeAdView.setTitle(prebidNativeAd.getTitle());
            this.mTpNativeAdView.setSubTitle(prebidNativeAd.getDescription());
            this.mTpNativeAdView.setCallToAction(prebidNativeAd.getCallToAction());
            this.mTpNativeAdView.setIconImageUrl(prebidNativeAd.getIconUrl());
            this.mTpNativeAdView.setMainImageUrl(prebidNativeAd.getImageUrl());
            this.mTpNativeAdView.setAdSource("Adview");
        }

        @Override
        public Object getNetworkObj() {
            return mPrebidNativeAd;
        }

        /**
         * Resets the manager's ready time on every call, so isReady turns false after an
         * impression. The flag is set before the listener check, so an impression that arrives
         * while the listener is null is not reported again later.
         */
        public void adShown() {
            TradPlusNativeManager manager = mManagerRef.get();
            if (manager != null) {
                manager.mLastLoadCompleteTime = 0;
            }
            if (isImpressionReported) return;
            isImpressionReported = true;
            LogUtil.debug(TAG, "======= [tradplus-adapter-native] NativeAd onAdImpression() received =======");
            TPShowAdapterListener listener = mShowListener;
            if (listener != null) {
                LogUtil.debug(TAG, "======= [tradplus-adapter-native] onAdShown called =======");
                listener.onAdShown();
            } else {
                LogUtil.debug(TAG, "======= [tradplus-adapter-native] onAdShown deferred, listener is null =======");
            }
        }

        /**
         * Reads the listener into a local once, so it cannot become null between the check and the
         * call.
         */
        public void adClicked() {
            TPShowAdapterListener listener = mShowListener;
            if (listener != null) listener.onAdClicked();
            else LogUtil.debug(TAG, "======= [tradplus-adapter-native] onAdClicked deferred, listener is null =======");
        }

        public void adClosed() {
            TPShowAdapterListener listener = mShowListener;
            if (listener != null) listener.onAdClosed();
            else LogUtil.debug(TAG, "======= [tradplus-adapter-native] onAdClosed deferred, listener is null =======");
        }

        @Override
        public void registerClickView(ViewGroup rootView, ArrayList<View> clickViews) {
            LogUtil.debug(TAG, "======= [tradplus-adapter-native] registerClickView called, binding to NativeAd... =======");
            if (mPrebidNativeAd != null) {
                mPrebidNativeAd.registerView(rootView, clickViews, new AdviewNativeAdEventListener() {
                    @Override
                    public void onAdClicked() {
                        LogUtil.debug(TAG, "======= [tradplus-adapter-native] NativeAd onAdClicked() received =======");
                        mPrebidNativeAd.notifyClickEvent();
                        adClicked();
                    }

                    @Override
                    public void onAdImpression() { adShown(); }

                    @Override
                    public void onAdExpired() { }

                    @Override
                    public void onAdClosed() {
                        LogUtil.debug(TAG, "======= [tradplus-adapter-native] NativeAd onAdClosed() received =======");
                        adClosed();
                    }
                });
            }
        }

        @Override
        public TPNativeAdView getTPNativeView() {
            return mTpNativeAdView;
        }

        /**
         * No ready-made view is supplied; the ad is described only by the assets in
         * getTPNativeView.
         */
        @Override
        public int getNativeAdType() {
            return 0;
        }

        @Override
        public View getRenderView() {
            return null;
        }

        @Override
        public List<View> getMediaViews() {
            return null;
        }

        @Override
        public ViewGroup getCustomAdContainer() {
            return null;
        }

        /**
         * Cleaning reports a close to TradPlus through the same path as a user close.
         */
        @Override
        public void clean() {
            adClosed();
        }
    }


    /**
     * Returns null when the key is absent or its value is not a String, for example an Integer.
     */
    public String getConfigId(Map<String, Object> localParams) {
        if (localParams != null && localParams.get(KEY_CONFIG_ID) instanceof String) {
            return (String) localParams.get(KEY_CONFIG_ID);
        }
        return null;
    }

    /**
     * Resolves a price in order. A response ID in localParams builds an ad from the cached JSON and
     * answers at once. Otherwise a snapshot younger than 10 minutes answers with its price.
     * Otherwise the listener is queued and a fetch starts, unless one is already running. It also
     * clears the ready time, since a new auction is starting.
     */
    public void getC2SBidding(Context context, Map<String, Object> localParams, Map<String, String> serverExtras, TPBaseAdapter.OnC2STokenListener listener) {
        LogUtil.debug(TAG, "======= [tradplus-adapter-native] getC2SBidding() called =======");
        mIsC2S = true;
        mConfigId = getConfigId(localParams);
        mLastLocalParams = localParams;
        mLastLoadCompleteTime = 0;

        // Fails with an empty error code; nothing is queued or fetched.
        if (mConfigId == null || mConfigId.isEmpty()) {
            LogUtil.error(TAG, "getC2SBidding failed: Missing configId.");
            listener.onC2SBiddingFailed("", "Missing configId");
            return;
        }

        String responseId = null;
        if (localParams.get(KEY_RESPONSE_ID) instanceof String) {
            responseId = (String) localParams.get(KEY_RESPONSE_ID);
        }

        if (responseId != null) {
            double precisePrice = 0.0;
            // Only the price is read from the cached JSON. For example, {"price":1.25} bids 1.25,
            // while empty or malformed JSON bids 0.0.
            String rawJson = CacheManager.getWithoutRemoving(responseId);
            if (!TextUtils.isEmpty(rawJson)) {
                try { precisePrice = new JSONObject(rawJson).optDouble("price", 0); } catch (Exception ignored) {}
            }

            // Keeps only String values under keys starting with "hb_", the same filter
            // checkParameters uses, so that a snapshot can later match waterfall server
            // parameters.
            HashMap<String, String> keywords = new HashMap<>();
            for (Map.Entry<String, Object> e : localParams.entrySet()) {
                if (e.getKey().startsWith("hb_") && e.getValue() instanceof String) {
                    keywords.put(e.getKey(), (String) e.getValue());
                }
            }

            AdviewNativeAd nativeAd = AdviewNativeAd.create(responseId);
            // If creation fails, control falls through to the snapshot and fetch paths below.
            if (nativeAd != null) {
                snapshotMap.put(mConfigId, new Snapshot(nativeAd, System.currentTimeMillis(), keywords, precisePrice));
                LogUtil.debug(TAG, "======= [tradplus-adapter-native] Bidding with prefetched precise price: " + precisePrice + " =======");

                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("ecpm", precisePrice);
                listener.onC2SBiddingResult(resultMap);
                return;
            }
        }

        // Reuses a recent snapshot, for example one stored by a background prefetch, without a new
        // request.
        Snapshot existingSnap = snapshotMap.get(mConfigId);
        if (existingSnap != null && System.currentTimeMillis() - existingSnap.timestamp < SNAPSHOT_VALIDITY_MS) {
            double price = existingSnap.precisePrice;
            LogUtil.debug(TAG, "======= [tradplus-adapter-native] Bidding with existing snapshot price: " + price + " =======");
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("ecpm", price);
            listener.onC2SBiddingResult(resultMap);
            return;
        }

        // The listener is queued before the in-flight check, so a fetch that is already running
        // also answers it.
        synchronized (pendingC2SListenersMap) {
            List<TPBaseAdapter.OnC2STokenListener> listeners = pendingC2SListenersMap.get(mConfigId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                pendingC2SListenersMap.put(mConfigId, listeners);
            }
            listeners.add(listener);
        }

        // Only the first caller for a config ID starts a fetch; the others just wait in the queue.
        Boolean isFetching = fetchingMap.get(mConfigId);
        if (isFetching != null && isFetching) {
            LogUtil.debug(TAG, "======= [tradplus-adapter-native] Fetch already in progress, listener attached. =======");
            return;
        }

        fetchingMap.put(mConfigId, true);
        fetchBidForC2S(context, mConfigId);
    }

    /**
     * Requests one native bid. Both callbacks destroy the loader, clear the in-flight flag and
     * release the queued listeners. The AtomicReference lets the callback reach a loader that is
     * created after the callback object.
     */
    private void fetchBidForC2S(Context context, final String configId) {
        LogUtil.debug(TAG, "======= [tradplus-adapter-native] Fetching native bid for C2S / Pre-fetch: " + configId + " =======");
        AdUnitConfiguration adConfig = new AdUnitConfiguration();
        adConfig.setAdFormat(AdFormat.NATIVE);
        adConfig.setConfigId(configId);

        final AtomicReference<BidLoader> bidLoaderRef = new AtomicReference<>();

        BidRequesterListener bidListener = new BidRequesterListener() {
            @Override
            public void onFetchCompleted(BidResponse bidResponse) {
                BidLoader loader = bidLoaderRef.get();
                if (loader != null) loader.destroy();

                fetchingMap.put(configId, false);

                double precisePrice = 0;
                boolean success = false;
                // Success needs both a winning bid and an ad created from its saved JSON. The
                // snapshot then stores the response's targeting as its keywords.
                Bid winningBid = (bidResponse != null) ? bidResponse.getWinningBid() : null;

                if (winningBid != null) {
                    precisePrice = winningBid.getPrice();

                    String responseId = CacheManager.save(bidResponse.getWinningBidJson());
                    AdviewNativeAd nativeAd = AdviewNativeAd.create(responseId);

                    if (nativeAd != null) {
                        success = true;
                        snapshotMap.put(configId, new Snapshot(nativeAd, System.currentTimeMillis(), bidResponse.getTargeting(), precisePrice));
                        LogUtil.debug(TAG, "======= [tradplus-adapter-native] C2S Fetch success. Bidding precise price: " + precisePrice + " =======");
                    }
                }

                if (!success) {
                    LogUtil.debug(TAG, "======= [tradplus-adapter-native] C2S Fetch completed but no winning bid or ad found. =======");
                }
                // Runs on both outcomes so that waiting listeners are never left hanging; on
                // failure the price is ignored.
                notifyC2SListeners(configId, success, precisePrice, "No valid native bid found");
            }

            @Override
            public void onError(AdException error) {
                BidLoader loader = bidLoaderRef.get();
                if (loader != null) loader.destroy();

                fetchingMap.put(configId, false);
                LogUtil.error(TAG, "C2S fetch error: " + error.getMessage());
                notifyC2SListeners(configId, false, 0, error.getMessage());
            }
        };

        BidLoader bidLoader = new BidLoader(adConfig, bidListener);
        bidLoaderRef.set(bidLoader);
        bidLoader.load();
    }

    /**
     * Removes the whole list under the lock, so each listener gets exactly one answer and later
     * calls start a new list. On the main thread each listener gets a map whose "ecpm" is the
     * price, or a failure with an empty code and errorMsg.
     */
    private void notifyC2SListeners(String configId, boolean success, double price, String errorMsg) {
        List<TPBaseAdapter.OnC2STokenListener> listeners;
        synchronized (pendingC2SListenersMap) {
            listeners = pendingC2SListenersMap.remove(configId);
        }
        if (listeners == null || listeners.isEmpty()) return;
        mainHandler.post(() -> {
            for (TPBaseAdapter.OnC2STokenListener l : listeners) {
                if (l != null) {
                    if (success) {
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("ecpm", price);
                        l.onC2SBiddingResult(resultMap);
                    } else {
                        l.onC2SBiddingFailed("", errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Clears the throttle and in-flight flag so that the next isAdExpired or getC2SBidding call
     * can fetch immediately. Any snapshot is kept.
     */
    public void onLossNotification(String configId) {
        if (configId != null) {
            LogUtil.debug(TAG, "======= [tradplus-adapter-native] Bidding lost. Clearing request throttle for: " + configId + " =======");
            lastPreFetchTimeMap.remove(configId);
            fetchingMap.remove(configId);
        }
    }

    /**
     * In bidding mode it renders only from a fresh snapshot. In waterfall mode it first tries a
     * snapshot whose keywords match serverParams, then the response ID from localParams after
     * validity and parameter checks.
     */
    public void loadAd(final Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPLoadAdapterListener listener) {
        mLoadListener = listener;
        LogUtil.debug(TAG, "======= [tradplus-adapter-native] loadAd() called =======");
        mLastLoadCompleteTime = 0;

        mConfigId = getConfigId(localParams);
        mLastLocalParams = localParams;

        if (mConfigId == null || mConfigId.isEmpty()) {
            reportLoadError("Missing Prebid configId in localParams.");
            return;
        }

        if (mIsC2S) {
            Snapshot snap = snapshotMap.get(mConfigId);
            if (snap != null && (System.currentTimeMillis() - snap.timestamp < SNAPSHOT_VALIDITY_MS)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter-native] C2S Won. Rendering from snapshot. =======");
                renderResponseFromNativeAd(snap.nativeAd);
                // Removed after rendering so that one snapshot feeds exactly one ad.
                snapshotMap.remove(mConfigId);
            } else {
                LogUtil.error(TAG, "======= [tradplus-adapter-native] C2S mode: snapshot is null or expired. Failing current load. =======");
                // A stale snapshot is dropped so that the next bidding call fetches again.
                snapshotMap.remove(mConfigId);
                reportLoadError("C2S snapshot expired or null");
            }
            return;
        }
        else {
            Snapshot snap = snapshotMap.get(mConfigId);
            if (snap != null && (System.currentTimeMillis() - snap.timestamp < SNAPSHOT_VALIDITY_MS) && checkParametersSync(serverParams, snap.keywords)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter-native] Waterfall matched via snapshot. =======");
                renderResponseFromNativeAd(snap.nativeAd);
                snapshotMap.remove(mConfigId);
                return;
            }

            String currentResponseId = localParams.get(KEY_RESPONSE_ID) instanceof String
                    ? (String) localParams.get(KEY_RESPONSE_ID) : null;

            if (currentResponseId == null) {
                reportLoadError("Missing Prebid responseId.");
                return;
            }

            // Any snapshot entry for this config ID, even a stale one, since only its presence is
            // checked, skips the cache validity check.
            if (!snapshotMap.containsKey(mConfigId) && !CacheManager.isValid(currentResponseId)) {
                LogUtil.debug(TAG, "======= [tradplus-adapter-native] Ad already consumed or expired. ID: " + currentResponseId + " =======");
                reportLoadError("Ad already consumed or expired.");
                return;
            }

            if (!checkParameters(serverParams, localParams)) {
                reportLoadError("Parameters not matched.");
                return;
            }

            // Ad creation and rendering are posted to the main thread, so the loaded callback
            // arrives asynchronously.
            mainHandler.post(() -> {
                AdviewNativeAd nativeAd = AdviewNativeAd.create(currentResponseId);
                if (nativeAd == null) {
                    reportLoadError("Prebid NativeAd is null for ID: " + currentResponseId);
                    return;
                }
                renderResponseFromNativeAd(nativeAd);
            });
        }
    }

    /**
     * Fires the win event and sets the ready time before the listener check. The wrapper and the
     * loaded event are produced only when a load listener exists.
     */
    private void renderResponseFromNativeAd(AdviewNativeAd nativeAd) {
        EventsNotifier.notify(nativeAd.getWinEvent());
        LogUtil.debug(TAG, "======= [tradplus-adapter-native] onAdLoaded() =======");
        mLastLoadCompleteTime = System.currentTimeMillis();
        if (mLoadListener != null) {
            nativeAd.notifyLoadedEvent(); // 通知底层策略网络已经成功加载
            TradPlusNativeAdWrapper adupnativeAd = new TradPlusNativeAdWrapper(nativeAd, this);
            mLoadListener.loadAdapterLoaded(adupnativeAd);
        }
    }

    /**
     * Collects the "hb_" String entries from localParams, then delegates the matching to
     * checkParametersSync.
     */
    private boolean checkParameters(Map<String, String> serverExtras, Map<String, Object> localExtras) {
        HashMap<String, String> prebidKeywords = new HashMap<>();
        for (Map.Entry<String, Object> entry : localExtras.entrySet()) {
            if (entry.getKey().startsWith("hb_") && entry.getValue() instanceof String) {
                prebidKeywords.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return checkParametersSync(serverExtras, prebidKeywords);
    }

    /**
     * Tries the whole "config" server value against the keywords first, then falls back to the
     * server's own "hb_" keys. Empty keywords never match, and neither do server extras that have
     * no "config" match and no "hb_" keys.
     */
    private boolean checkParametersSync(Map<String, String> serverExtras, HashMap<String, String> prebidKeywords) {
        if (prebidKeywords == null || prebidKeywords.isEmpty()) return false;

        if (serverExtras != null) {
            String configStr = serverExtras.get("config");
            if (configStr != null && !configStr.isEmpty()) {
                if (ParametersMatcher.doParametersMatch(configStr, prebidKeywords)) {
                    LogUtil.debug(TAG, "======= [tradplus-adapter-native] Matched via 'config' JSON! =======");
                    return true;
                }
            }
        }

        HashMap<String, String> params = new HashMap<>();
        if (serverExtras != null) {
            for (Map.Entry<String, String> entry : serverExtras.entrySet()) {
                if (entry.getKey() != null && entry.getKey().startsWith("hb_")) params.put(entry.getKey(), entry.getValue());
            }
        }

        return !params.isEmpty() && ParametersMatcher.doParametersMatch(params, prebidKeywords);
    }

    /**
     * Clears static state for the config ID, which also affects other instances that share that
     * ID. Queued bidding listeners are answered with a failure.
     */
    public void destroy() {
        mLastLoadCompleteTime = 0;
        if (mConfigId != null) {
            snapshotMap.remove(mConfigId);
            lastPreFetchTimeMap.remove(mConfigId);
            fetchingMap.remove(mConfigId);
            notifyC2SListeners(mConfigId, false, 0, "Ad destroyed");
        }
    }

    /**
     * The detailed message goes only to the log; TradPlus always receives the same generic TPError
     * on the main thread.
     */
    private void reportLoadError(String message) {
        LogUtil.error(TAG, "TradPlus Native Load Error: " + message);
        mLastLoadCompleteTime = 0;
        mainHandler.post(() -> {
            if (mLoadListener != null) {
                mLoadListener.loadAdapterLoadFailed(new TPError("No ads found."));
            }
        });
    }
}
