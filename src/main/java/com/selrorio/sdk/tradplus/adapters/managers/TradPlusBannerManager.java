/*
 * Connects a mediation banner adapter to a header-bidding bid loader, with each instance serving
 * one config id at a time. Static maps keyed by config id hold the fetched bid snapshots, the
 * in-flight flags, the pre-fetch throttle times and the waiting price listeners, so every instance
 * with the same config id shares them. getC2SBidding reports a price from a fresh snapshot, or
 * queues its listener and starts a fetch. loadAd then renders the snapshot directly when C2S
 * bidding ran, or first matches server targeting against it, falling back to an on-demand fetch.
 * renderResponse builds a DisplayView on the main thread and forwards its events to the stored
 * TPLoadAdapterListener, while isAdExpired can start background pre-fetches so a replacement is
 * ready.
 */
package com.selrorio.sdk.tradplus.adapters.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.selrorio.sdk.AdSize;
import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.ParametersMatcher;
import com.selrorio.sdk.api.data.AdFormat;
import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.api.rendering.DisplayView;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.Bid;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.BidResponseCache;
import com.selrorio.sdk.rendering.bidding.listeners.BidRequesterListener;
import com.selrorio.sdk.rendering.bidding.listeners.DisplayViewListener;
import com.selrorio.sdk.rendering.bidding.loader.BidLoader;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPLoadAdapterListener;
import com.tradplus.ads.base.adapter.banner.TPBannerAdImpl;
import com.tradplus.ads.base.common.TPError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TradPlusBannerManager {

    private static final String TAG = "TradPlusBannerManager";
    /**
     * Keys read from localParams; config and response ids are used only when they are Strings, and
     * size and refresh time may be Integer or numeric String.
     */
    private static final String KEY_CONFIG_ID = "adview_config_id";
    private static final String KEY_RESPONSE_ID = "adview_response_id";
    private static final String KEY_WIDTH = "adview_width";
    private static final String KEY_HEIGHT = "adview_height";
    /**
     * Minimum gap of 4000 ms between background pre-fetches that isAdExpired starts for one config
     * id.
     */
    private static final long PREFETCH_MIN_INTERVAL_MS = 4 * 1000L;
    /**
     * Static and shared by all instances, this holds the time isAdExpired last started a pre-fetch
     * per config id; onLossNotification and destroy clear the entry.
     */
    private static final Map<String, Long> lastPreFetchTimeMap = new ConcurrentHashMap<>();
    /**
     * True while a bid fetch for that config id is in flight; both fetch callbacks set it back to
     * false, and getC2SBidding and isAdExpired skip starting a second fetch while it is true.
     */
    private static final Map<String, Boolean> fetchingMap = new ConcurrentHashMap<>();
    /**
     * Price listeners waiting for the in-flight fetch of a config id; adds and the removal in
     * notifyC2SListeners both synchronize on this map, so each queued listener is answered at most
     * once.
     */
    private static final Map<String, List<TPBaseAdapter.OnC2STokenListener>> pendingC2SListenersMap =
            new ConcurrentHashMap<>();
    /**
     * Snapshots aged 10 minutes or more are treated as absent by every reader.
     */
    private static final long SNAPSHOT_VALIDITY_MS = 10 * 60 * 1000L;

    /**
     * Pairs a bid response with the time its age is measured from: the storing time for fetched
     * responses, or the response's own creation time when preloaded.
     */
    private static class Snapshot {
        final BidResponse bidResponse;
        final long timestamp;

        Snapshot(BidResponse bidResponse, long timestamp) {
            this.bidResponse = bidResponse;
            this.timestamp = timestamp;
        }
    }

    // 存储每个广告位的最后一次成功拉取缓存
    private static final Map<String, Snapshot> snapshotMap =
            new ConcurrentHashMap<>();
    /**
     * Hard limit of 50 minutes after load completion, past which isAdExpired returns true whatever
     * the snapshot state.
     */
    private static final long HARD_EXPIRATION_TIME_MS = 50 * 60 * 1000L;
    /**
     * Refresh interval in seconds; isAdExpired multiplies it by 1.5 to get the soft protection
     * window.
     */
    private static final String KEY_AUTO_REFRESH_TIME = "adview_auto_refresh_time";
    /**
     * Soft window of 30 minutes used when no positive refresh interval is given.
     */
    private static final long DEFAULT_SOFT_PROTECTION_TIME_MS = 30 * 60 * 1000L;

    /**
     * Assigned in a main-thread post from renderResponse, so it stays null until that post runs.
     */
    @Nullable
    private DisplayView adView;
    @Nullable
    private TPLoadAdapterListener mTradPlusListener;
    /**
     * Set by getC2SBidding and never reset in this class; once true, loads render the snapshot or
     * fetched response without targeting matching.
     */
    private boolean mIsC2S = false;
    /**
     * Zero means no loaded ad. onAdLoaded sets it to the current time; a new load, an impression,
     * an error or destroy set it back to zero.
     */
    private long mLastLoadCompleteTime = 0L;
    private String mConfigId;
    /**
     * Kept so isAdExpired can read the refresh interval and pass size keys to its background
     * pre-fetch.
     */
    private Map<String, Object> mLastLocalParams;
    /**
     * All listener callbacks and DisplayView creation are posted through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True from onAdLoaded until the next impression, error, new load or destroy.
     */
    public boolean isReady() {
        return mLastLoadCompleteTime != 0;
    }

    /**
     * Returns true either past the hard limit, or past the soft window when a fresh snapshot
     * exists to replace the ad. For example, with a refresh time of "30" the window is 45000 ms:
     * an ad loaded 60 s ago with a fresh snapshot is expired, but one loaded 40 s ago is not. As a
     * side effect, it may start a background fetch.
     */
    public boolean isAdExpired(Context context) {
        long now = System.currentTimeMillis();
        // An ad that never finished loading is not expired, and no pre-fetch is started.
        if (mLastLoadCompleteTime == 0L) return false;

        long timeSinceReady = now - mLastLoadCompleteTime;
        if (timeSinceReady > HARD_EXPIRATION_TIME_MS) {
            LogUtil.debug(TAG, "Ad hard expired (50min), return true");
            return true;
        }
        if (mConfigId == null) return false;

        Snapshot existingSnapshot = snapshotMap.get(mConfigId);
        boolean noValidSnapshot = existingSnapshot == null ||
                (now - existingSnapshot.timestamp >= SNAPSHOT_VALIDITY_MS);

        // A missing or stale snapshot triggers a pre-fetch, but only when none is in flight and at
        // least 4 s have passed since the last one.
        if (noValidSnapshot && context != null) {
            Long lastReqTime = lastPreFetchTimeMap.get(mConfigId);
            Boolean isFetching = fetchingMap.get(mConfigId);
            if ((isFetching == null || !isFetching) &&
                    (lastReqTime == null || (now - lastReqTime) >= PREFETCH_MIN_INTERVAL_MS)) {

                // The throttle time and in-flight flag are recorded before the fetch starts, so
                // calls arriving during the fetch do not start another one.
                lastPreFetchTimeMap.put(mConfigId, now);
                LogUtil.debug(TAG, "<----- No valid snapshot, triggering background pre-fetch ----->");
                fetchingMap.put(mConfigId, true);
                // With no pending listeners, the fetch's only effect is to store a snapshot on
                // success; a null params map gives the default 320x50 size.
                fetchBidForC2S(context, mLastLocalParams, mConfigId);
            }
        }
        long effectiveSoftProtectionMs = DEFAULT_SOFT_PROTECTION_TIME_MS;
        if (mLastLocalParams != null && mLastLocalParams.containsKey(KEY_AUTO_REFRESH_TIME)) {
            Object val = mLastLocalParams.get(KEY_AUTO_REFRESH_TIME);
            int customSec = 0;
            if (val instanceof Integer) customSec = (int) val;
            else if (val instanceof String) {
                // A non-numeric String leaves customSec at 0, so the default window applies.
                try { customSec = Integer.parseInt((String) val); } catch (Exception ignored) {}
            }

            if (customSec > 0) {
                // Example: 20 seconds gives 20 * 1.5 * 1000 = 30000 ms.
                effectiveSoftProtectionMs = (long) (customSec * 1.5 * 1000.0);
            }
        }

        // Within the soft window the ad is never reported expired, even when a snapshot is
        // waiting.
        if (timeSinceReady < effectiveSoftProtectionMs) {
            return false;
        }

        // The map is read again because the asynchronous fetch may have stored a snapshot since
        // the first lookup.
        Snapshot snapshot = snapshotMap.get(mConfigId);
        if (snapshot != null && (now - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
            LogUtil.debug(TAG, "######## Soft expired, snapshot exists, return true to refresh bidding #######");
            return true;
        }
        // The soft window has passed but nothing fresh can replace the ad, so the current one is
        // kept.
        return false;
    }

    /**
     * Answers a C2S price request, either at once from a fresh snapshot or later through
     * notifyC2SListeners once a fetch finishes. It also resets readiness, because a new auction is
     * starting.
     */
    public void getC2SBidding(Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPBaseAdapter.OnC2STokenListener listener) {
        LogUtil.debug(TAG, "======= [tradplus-adapter-banner] getC2SBidding() called =======");
        mIsC2S = true;
        mConfigId = getConfigId(localParams);
        mLastLocalParams = localParams;
        mLastLoadCompleteTime = 0;
        if (mConfigId != null && !mConfigId.isEmpty()) {
            String responseId = getResponseId(localParams);
            if (responseId != null) {
                // A response preloaded under the given response id replaces the snapshot. Its age
                // counts from its creation time, so an old preloaded response can already be stale
                // here.
                BidResponse preloadedResponse = BidResponseCache.getInstance().popBidResponse(responseId);
                if (preloadedResponse != null) {
                    snapshotMap.put(mConfigId, new Snapshot(preloadedResponse, preloadedResponse.getCreationTime()));
                }
            }
            Snapshot snapshot = snapshotMap.get(mConfigId);
            // A fresh snapshot with a winning bid is answered synchronously with its price under
            // "ecpm", and no fetch starts; a snapshot without a winning bid falls through to
            // fetching.
            if (snapshot != null && (System.currentTimeMillis() - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
                Bid winningBid = snapshot.bidResponse.getWinningBid();
                if (winningBid != null) {
                    double price = winningBid.getPrice();
                    LogUtil.debug(TAG, "======= [tradplus-adapter] Bidding with snapshot price: " + price + " =======");
                    Map<String, Object> extrasMap = new HashMap<>();
                    extrasMap.put("ecpm", price);
                    listener.onC2SBiddingResult(extrasMap);
                    return;
                }
            }
            // 使用 List 累加回调监听器
            synchronized (pendingC2SListenersMap) {
                List<TPBaseAdapter.OnC2STokenListener> listeners = pendingC2SListenersMap.get(mConfigId);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    pendingC2SListenersMap.put(mConfigId, listeners);
                }
                listeners.add(listener);
            }
            Boolean isFetching = fetchingMap.get(mConfigId);
            // Another caller's fetch is running, and its completion will notify this listener
            // along with the others.
            if (isFetching != null && isFetching) {
                LogUtil.debug(TAG, "======= [tradplus-adapter] Fetch already in progress, listener attached. =======");
                return;
            }

            fetchingMap.put(mConfigId, true);
            fetchBidForC2S(context, localParams, mConfigId);
        } else {
            LogUtil.error(TAG, "getC2SBidding failed: Missing configId.");
            // A null or empty config id fails immediately with an empty error code and queues
            // nothing.
            listener.onC2SBiddingFailed("", "Missing configId");
        }
    }

    /**
     * Clearing the throttle time and in-flight flag lets the next isAdExpired or getC2SBidding
     * start a fetch at once; the snapshot and any queued listeners are left in place.
     */
    public void onLossNotification(String configId) {
        if (configId != null) {
            LogUtil.debug(TAG, "======= [tradplus-adapter] Bidding loss. Clearing request throttle for: " + configId + " =======");
            lastPreFetchTimeMap.remove(configId);
            fetchingMap.remove(configId);
        }
    }

    /**
     * Loads a banner for the config id in localParams: from a fresh snapshot when possible,
     * otherwise through an on-demand fetch. The result reaches the listener stored here.
     */
    public void loadAd(Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPLoadAdapterListener listener) {
        mTradPlusListener = listener;
        LogUtil.debug(TAG, "======= [tradplus-adapter-banner] loadAd() called =======");
        mLastLoadCompleteTime = 0;
        mConfigId = getConfigId(localParams);
        mLastLocalParams = localParams;
        if (mConfigId != null && !mConfigId.isEmpty()) {
            Snapshot snapshot = snapshotMap.get(mConfigId);
            if (snapshot != null && (System.currentTimeMillis() - snapshot.timestamp < SNAPSHOT_VALIDITY_MS)) {
                // After C2S bidding, the price was offered from this snapshot, so it is rendered
                // without checking server targeting.
                if (mIsC2S) {
                    LogUtil.debug(TAG, "======= [tradplus-adapter] C2S Won. Rendering snapshot directly. =======");
                    renderResponse(context, snapshot.bidResponse);
                    // Removing the snapshot after rendering means a snapshot serves at most one
                    // load from this path.
                    snapshotMap.remove(mConfigId);
                    return;
                }
                // Without C2S, the snapshot is used only when the server parameters match its
                // targeting; a mismatch keeps it and goes on to a fresh fetch.
                if (attemptMatchAndRender(context, serverParams, snapshot.bidResponse)) {
                    snapshotMap.remove(mConfigId);
                    return;
                }
                // 若快照未命中，让出主线程去后台拉取最新广告
            }
            // Reached when there is no fresh snapshot, or when the snapshot's targeting did not
            // match.
            loadWithOnDemandBid(context, localParams, serverParams, mConfigId);

        } else {
            reportError("Missing Prebid configId in localParams.");
        }
    }
    /**
     * Returns null when params are null, or when the value is missing or not a String.
     */
    public String getConfigId(Map<String, Object> localParams) {
        if (localParams != null) {
            Object id = localParams.get(KEY_CONFIG_ID);
            if (id instanceof String) return (String) id;
        }
        return null;
    }

    private String getResponseId(Map<String, Object> localParams) {
        if (localParams != null) {
            Object id = localParams.get(KEY_RESPONSE_ID);
            if (id instanceof String) return (String) id;
        }
        return null;
    }

    /**
     * Requests a bid for the config id and stores a snapshot on a winning bid. Afterward it clears
     * the in-flight flag and answers every queued price listener, success or failure.
     */
    private void fetchBidForC2S(final Context context, final Map<String, Object> localParams, final String configId) {
        final AdUnitConfiguration adConfiguration = new AdUnitConfiguration();
        adConfiguration.setAdFormat(AdFormat.BANNER);
        adConfiguration.setConfigId(configId);
        LogUtil.debug(TAG, "======= [tradplus-adapter] Fetching bid for C2S / Pre-fetch: " + configId + " =======");

        // Default 320x50 when the size keys are absent. Parsing shares one try block, so a bad
        // width such as "abc" leaves 320 and also skips reading the height, which stays 50.
        int width = 320;
        int height = 50;

        if (localParams != null) {
            try {
                if (localParams.containsKey(KEY_WIDTH)) {
                    Object w = localParams.get(KEY_WIDTH);
                    if (w instanceof Integer) width = (int) w;
                    else if (w instanceof String) width = Integer.parseInt((String) w);
                }
                if (localParams.containsKey(KEY_HEIGHT)) {
                    Object h = localParams.get(KEY_HEIGHT);
                    if (h instanceof Integer) height = (int) h;
                    else if (h instanceof String) height = Integer.parseInt((String) h);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        adConfiguration.addSize(new AdSize(width, height));
        // The listener is created before the loader exists, so it reaches the loader through this
        // reference to destroy it once a result arrives.
        final AtomicReference<BidLoader> bidLoaderRef = new AtomicReference<>();
        BidRequesterListener bidListener = new BidRequesterListener() {
            @Override
            public void onFetchCompleted(BidResponse bidResponse) {
                if (bidLoaderRef.get() != null) bidLoaderRef.get().destroy();
                // The in-flight flag is cleared before the listeners are notified, so a listener
                // that requests again can start a new fetch.
                fetchingMap.put(configId, false);

                boolean success = false;
                double price = 0.0;
                if (bidResponse != null && bidResponse.getWinningBid() != null) {
                    success = true;
                    price = bidResponse.getWinningBid().getPrice();
                    // Only responses with a winning bid become snapshots; a response without one
                    // counts as a failure.
                    snapshotMap.put(configId, new Snapshot(bidResponse, System.currentTimeMillis()));
                    LogUtil.debug(TAG, "======= [tradplus-adapter] Fetch success. Bidding price: " + price + " =======");
                } else {
                    LogUtil.debug(TAG, "======= [tradplus-adapter] Fetch completed but no winning bid found =======");
                }

                // The fail reason is passed on only when success is false.
                notifyC2SListeners(configId, success, price, "No winning bid found in fetch response");
            }

            @Override
            public void onError(AdException exception) {
                if (bidLoaderRef.get() != null) bidLoaderRef.get().destroy();
                fetchingMap.put(configId, false);

                LogUtil.error(TAG, "C2S fetch error: " + exception.getMessage());
                notifyC2SListeners(configId, false, 0.0, exception.getMessage());
            }
        };

        final BidLoader bidLoader = new BidLoader(adConfiguration, bidListener);
        bidLoaderRef.set(bidLoader);
        bidLoader.load();
    }
    /**
     * Removes the whole listener list for the config id under the lock, then calls each listener
     * on the main thread in the order it was queued. Listeners added after the removal start a new
     * list and need another fetch.
     */
    private void notifyC2SListeners(String configId, boolean success, double price, String failReason) {
        List<TPBaseAdapter.OnC2STokenListener> listeners;
        synchronized (pendingC2SListenersMap) {
            listeners = pendingC2SListenersMap.remove(configId);
        }
        if (listeners != null && !listeners.isEmpty()) {
            mainHandler.post(() -> {
                for (TPBaseAdapter.OnC2STokenListener l : listeners) {
                    if (l != null) {
                        if (success) {
                            Map<String, Object> extrasMap = new HashMap<>();
                            extrasMap.put("ecpm", price);
                            l.onC2SBiddingResult(extrasMap);
                        } else {
                            // Failures carry an empty error code and the given reason.
                            l.onC2SBiddingFailed("", failReason);
                        }
                    }
                }
            });
        }
    }
    /**
     * Fetches a bid on demand during loadAd. Under C2S it renders the fetched response directly;
     * otherwise it renders the stored snapshot if the server targeting matches, and reports an
     * error if not.
     */
    private void loadWithOnDemandBid(final Context context, final Map<String, Object> localParams, final Map<String, String> serverParams, final String configId) {
        LogUtil.debug(TAG, "======= [tradplus-adapter] loadWithOnDemandBid() for " + configId + " =======");
        final AdUnitConfiguration adConfiguration = new AdUnitConfiguration();
        adConfiguration.setAdFormat(AdFormat.BANNER);
        adConfiguration.setConfigId(configId);
        int width = 320;
        int height = 50;
        if (localParams != null) {
            try {
                if (localParams.containsKey(KEY_WIDTH)) {
                    Object w = localParams.get(KEY_WIDTH);
                    if (w instanceof Integer) width = (int) w;
                    else if (w instanceof String) width = Integer.parseInt((String) w);
                }
                if (localParams.containsKey(KEY_HEIGHT)) {
                    Object h = localParams.get(KEY_HEIGHT);
                    if (h instanceof Integer) height = (int) h;
                    else if (h instanceof String) height = Integer.parseInt((String) h);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        adConfiguration.addSize(new AdSize(width, height));
        adConfiguration.setAutoRefreshDelay(0);

        final AtomicReference<BidLoader> bidLoaderRef = new AtomicReference<>();

        BidRequesterListener bidRequesterListener = new BidRequesterListener() {
            @Override
            public void onFetchCompleted(final BidResponse bidResponse) {
                if (bidLoaderRef.get() != null) bidLoaderRef.get().destroy();

                if (bidResponse != null && bidResponse.getWinningBid() != null) {
                    // The snapshot is stored before the main-thread post, so
                    // matchSnapshotAndRender finds it there.
                    snapshotMap.put(configId, new Snapshot(bidResponse, System.currentTimeMillis()));
                }

                mainHandler.post(() -> {
                    // After C2S bidding, a winning response is rendered directly without matching,
                    // and a missing winning bid is reported as an error.
                    if (mIsC2S) {
                        if (bidResponse != null && bidResponse.getWinningBid() != null) {
                            LogUtil.debug(TAG, "======= [tradplus-adapter-banner] C2S on-demand fetch completed. Rendering response directly. =======");
                            renderResponse(context, bidResponse);
                            snapshotMap.remove(configId);
                        } else {
                            reportError("C2S on-demand fetch completed but no winning bid found.");
                        }
                        return;
                    }
                    // This matches whatever fresh snapshot is stored; when the new response had no
                    // winning bid, an earlier fresh snapshot can still be rendered.
                    if (!matchSnapshotAndRender(context, serverParams, configId)) {
                        reportError("On-demand fetch completed but no match.");
                    }
                });
            }
            @Override
            public void onError(AdException exception) {
                if (bidLoaderRef.get() != null) bidLoaderRef.get().destroy();
                mainHandler.post(() -> {
                    // On a fetch error, a fresh snapshot stored earlier can still be rendered,
                    // whether or not C2S bidding ran.
                    if (!matchSnapshotAndRender(context, serverParams, configId)) {
                        reportError("On-demand fetch error: " + exception.getMessage());
                    }
                });
            }
        };
        final BidLoader bidLoader = new BidLoader(adConfiguration, bidRequesterListener);
        bidLoaderRef.set(bidLoader);
        bidLoader.load();
    }

    /**
     * Deletes a stale snapshot for the config id and returns false; with no snapshot it also
     * returns false. A fresh snapshot that is rendered is deleted too, so it serves one load.
     */
    private boolean matchSnapshotAndRender(Context context, Map<String, String> serverParams, String configId) {
        Snapshot snapshot = snapshotMap.get(configId);
        if (snapshot != null) {
            if (System.currentTimeMillis() - snapshot.timestamp < SNAPSHOT_VALIDITY_MS) {
                boolean rendered = attemptMatchAndRender(context, serverParams, snapshot.bidResponse);
                if (rendered) snapshotMap.remove(configId);
                return rendered;
            } else { snapshotMap.remove(configId); }
        }
        return false;
    }

    /**
     * Renders when the server parameters match the response's targeting, trying the whole "config"
     * JSON first and then only the "hb_"-prefixed entries. For example, {hb_pb: "1.00", foo: "x"}
     * is reduced to {hb_pb: "1.00"} before comparison.
     */
    private boolean attemptMatchAndRender(Context context, Map<String, String> serverParams, BidResponse bidResponse) {
        HashMap<String, String> finalMatchParams = new HashMap<>();
        if (serverParams != null) {
            String configJson = serverParams.get("config");
            if (configJson != null && !configJson.isEmpty()) {
                if (ParametersMatcher.doParametersMatch(configJson, bidResponse.getTargeting())) {
                    LogUtil.debug(TAG, "======= [tradplus-adapter] Matched via 'config' JSON! =======");
                    renderResponse(context, bidResponse);
                    return true;
                }
            }
            for (Map.Entry<String, String> entry : serverParams.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.startsWith("hb_")) {
                    finalMatchParams.put(key, entry.getValue());
                }
            }
        }
        // With no "hb_" keys the filtered map is empty, so this second check never matches.
        if (!finalMatchParams.isEmpty() && ParametersMatcher.doParametersMatch(finalMatchParams, bidResponse.getTargeting())) {
            LogUtil.debug(TAG, "======= [tradplus-adapter] Matched via filtered 'hb_' parameters! =======");
            renderResponse(context, bidResponse);
            return true;
        }
        LogUtil.debug(TAG, "======= [tradplus-adapter] Parameters NOT matched! Expected(filtered): " + finalMatchParams +
                " vs Actual: " + bidResponse.getTargeting() + " =======");
        return false;
    }

    /**
     * Creates the DisplayView for an already-fetched response and forwards its lifecycle events to
     * the load listener. Impression, click and close are reported only once onAdLoaded has created
     * the banner wrapper.
     */
    private void renderResponse(Context context, BidResponse bidResponse) {
        AdUnitConfiguration adConfiguration = new AdUnitConfiguration();
        adConfiguration.setAdFormat(AdFormat.BANNER);
        final AtomicReference<TPBannerAdImpl> bannerAdImplRef = new AtomicReference<>();

        DisplayViewListener displayViewListener = new DisplayViewListener() {
            @Override
            public void onAdLoaded() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-banner] onAdLoaded() =======");

                DisplayView.notifyLoadedEvent(bidResponse);

                // Marks the ad ready, which starts the hard and soft windows in isAdExpired.
                mLastLoadCompleteTime = System.currentTimeMillis();
                if (mTradPlusListener != null) {
                    // The wrapper is built only when a load listener exists; without one, the
                    // later show, click and close events have nothing to forward to.
                    TPBannerAdImpl bannerAdImpl = new TPBannerAdImpl(null, adView);
                    bannerAdImplRef.set(bannerAdImpl);
                    mTradPlusListener.loadAdapterLoaded(bannerAdImpl);
                }
            }

            @Override
            public void onAdDisplayed() {
                LogUtil.debug(TAG, "======= [tradplus-adapter-banner] onAdDisplayed() (Impression) =======");
                // An impression clears readiness, so isReady turns false and isAdExpired returns
                // false until the next load completes.
                mLastLoadCompleteTime = 0;
                TPBannerAdImpl bannerAdImpl = bannerAdImplRef.get();
                if (bannerAdImpl != null) {
                    bannerAdImpl.adShown();
                }
            }

            @Override
            public void onAdFailed(AdException exception) {
                LogUtil.debug(TAG, "======= [tradplus-adapter] onAdFailed(): " + exception.getMessage() + " =======");
                reportError(exception.getMessage());
            }

            @Override
            public void onAdClicked() {
                LogUtil.debug(TAG, "======= [tradplus-adapter] onAdClicked() =======");

                DisplayView.notifyClickEvent(bidResponse);

                TPBannerAdImpl bannerAdImpl = bannerAdImplRef.get();
                if (bannerAdImpl != null) {
                    bannerAdImpl.adClicked();
                }
            }

            @Override
            public void onAdClosed() {
                LogUtil.debug(TAG, "======= [tradplus-adapter] onAdClosed() =======");
                TPBannerAdImpl bannerAdImpl = bannerAdImplRef.get();
                if (bannerAdImpl != null) {
                    bannerAdImpl.adClosed();
                }
            }
        };
        // Creating the view on the main thread also fixes when adView becomes non-null, and the
        // view's callbacks run on this DisplayViewListener.
        mainHandler.post(() -> adView = new DisplayView(context, displayViewListener, adConfiguration, bidResponse));
    }
    /**
     * Clears readiness, then posts a failure to the load listener on the main thread. The listener
     * always receives the generic "No ads found." while the detailed message is only logged, and
     * nothing is sent when no load listener was set.
     */
    private void reportError(String message) {
        LogUtil.error(TAG, "TradPlus Adapter Error: " + message);
        mLastLoadCompleteTime = 0;
        mainHandler.post(() -> {
            if (mTradPlusListener != null) mTradPlusListener.loadAdapterLoadFailed(new TPError("No ads found."));
        });
    }
    /**
     * Destroys this instance's view and clears the shared snapshot, throttle, in-flight and
     * pending entries for its config id. This affects every instance using that id, and queued
     * price listeners are answered with a failure.
     */
    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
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
