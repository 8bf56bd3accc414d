package com.selrorio.sdk.tradplus.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.selrorio.sdk.rendering.bidding.loader.BidLoader;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPLoadAdapterListener;
import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bidserver.BidServer;

/**
 * Plays the host's part for the adapter tests: the bid server stand-in, an Activity, and a host
 * whose listeners record what they receive as words ("price:1.25", "loaded", "shown", ...).
 */
class AdapterHarness implements TPLoadAdapterListener, TPShowAdapterListener, TPBaseAdapter.OnC2STokenListener {

    final List<String> events = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final BidServer server;
    final String url;
    TPBaseAd loadedAd;

    /**
     * Prices by config id; the ids named in videoConfigIds answer interstitials with video.
     */
    AdapterHarness(Map<String, Double> prices, String... videoConfigIds) throws Exception {
        server = new BidServer(prices, new HashSet<>(Arrays.asList(videoConfigIds)));
        url = server.start();
        BidLoader.setBidServerUrl(url);
    }

    void close() {
        server.stop();
    }

    static Map<String, Double> prices(Object... idsAndPrices) {
        Map<String, Double> prices = new HashMap<>();
        for (int i = 0; i < idsAndPrices.length; i += 2) {
            prices.put((String) idsAndPrices[i], (Double) idsAndPrices[i + 1]);
        }
        return prices;
    }

    static Map<String, Object> localExtra(Object... keysAndValues) {
        Map<String, Object> extra = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extra.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return extra;
    }

    static Map<String, String> serverExtra(String... keysAndValues) {
        Map<String, String> extra = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extra.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extra;
    }

    /**
     * Creates the adapter by class name, as TradPlus does, with this host's listeners and Activity.
     */
    <T extends TPBaseAdapter> T create(Class<T> adapterClass) throws Exception {
        T adapter = adapterClass.cast(Class.forName(adapterClass.getName()).getDeclaredConstructor().newInstance());
        adapter.setAdapterListener(this, this);
        adapter.setValidContext(activity);
        return adapter;
    }

    /**
     * Bids with the adapter (C2S), then loads what won, as TradPlus does.
     */
    <T extends TPBaseAdapter> T loadAfterBid(Class<T> adapterClass, Map<String, Object> localExtra, String price) throws Exception {
        return loadAfterBid(create(adapterClass), localExtra, price);
    }

    <T extends TPBaseAdapter> T loadAfterBid(T adapter, Map<String, Object> localExtra, String price) {
        int start = events.size();
        adapter.getC2SBidding(activity, localExtra, serverExtra(), this);
        awaitEvents(start + 1);
        adapter.loadCustomAd(activity, localExtra, serverExtra());
        awaitEvents(start + 2);
        assertEquals(Arrays.asList("price:" + price, "loaded"), events.subList(start, start + 2));
        return adapter;
    }

    /**
     * The interstitial, rewarded and native expiry tiers, for an ad loaded after one bid request:
     * under 30 minutes never (the check starts a background fetch for a snapshot), past 30 with a
     * fresh snapshot, past 50 though the snapshot is stale.
     */
    void assertExpiryTiers(BooleanSupplier adsTimeOut) {
        advanceMinutes(29);
        assertFalse(adsTimeOut.getAsBoolean());
        await(() -> server.getRequestCount() == 2);
        advanceMinutes(2);
        assertTrue(adsTimeOut.getAsBoolean());
        advanceMinutes(20);
        assertTrue(adsTimeOut.getAsBoolean());
    }

    /**
     * Runs the main thread until the host has received the given number of events.
     */
    void awaitEvents(int count) {
        await(() -> events.size() >= count);
    }

    void await(BooleanSupplier condition) {
        // Counted, not timed: the clock these classes see only moves when a test moves it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            sleep(10);
        }
        idle();
        assertTrue("timed out; host received " + events, condition.getAsBoolean());
    }

    void awaitHits(String kind, int count) {
        await(() -> server.getEventHits(kind) >= count);
    }

    /**
     * Moves the clock of the SDK's classes on (robolectric.properties instruments them), once
     * what the bid server sent has reached the main thread.
     */
    static void advanceMinutes(int minutes) {
        advanceSeconds(minutes * 60);
    }

    static void advanceSeconds(int seconds) {
        sleep(100);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the creative's first link.
     */
    static void tapLink(WebView webView) {
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(href.find());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href.group(1));
    }

    @Override
    public void onC2SBiddingResult(Map<String, Object> result) {
        events.add("price:" + result.get("ecpm"));
    }

    @Override
    public void onC2SBiddingFailed(String code, String message) {
        events.add("priceFailed:" + message);
    }

    @Override
    public void loadAdapterLoaded(TPBaseAd ad) {
        loadedAd = ad;
        events.add("loaded");
    }

    @Override
    public void loadAdapterLoadFailed(TPError error) {
        events.add("failed:" + error.getErrorMsg());
    }

    @Override
    public void onAdShown() {
        events.add("shown");
    }

    @Override
    public void onAdClicked() {
        events.add("clicked");
    }

    @Override
    public void onAdClosed() {
        events.add("closed");
    }

    @Override
    public void onAdVideoStart() {
        events.add("videoStart");
    }

    @Override
    public void onAdVideoEnd() {
        events.add("videoEnd");
    }

    @Override
    public void onAdVideoError(TPError error) {
        events.add("videoError");
    }

    @Override
    public void onReward() {
        events.add("reward");
    }
}
