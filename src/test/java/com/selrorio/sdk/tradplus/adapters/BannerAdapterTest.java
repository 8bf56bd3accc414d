/*
 * Drives the banner adapter the way TradPlus would: a C2S bid for a price, a load, then the view
 * attached and tapped, all against the harness's local bid server. Every banner config id here, b1
 * to b6, is priced 1.25 by that server, and each test bids under its own id. Assertions read two
 * things: the host's event words, and the server's request count. The count is how a test tells a
 * price or load served from a fetch apart from one served by a kept snapshot or by
 * BidResponseCache.
 */
package com.selrorio.sdk.tradplus.adapters;

import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.localExtra;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.prices;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.serverExtra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.selrorio.sdk.api.rendering.DisplayView;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.BidResponseCache;
import com.tradplus.ads.base.adapter.banner.TPBannerAdImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BannerAdapterTest {

    private AdapterHarness mHost;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so getRequestCount counts only this test's fetches.
        mHost = new AdapterHarness(prices("b1", 1.25, "b2", 1.25, "b3", 1.25, "b4", 1.25, "b5", 1.25, "b6", 1.25));
    }

    @After
    public void tearDown() {
        // Stops this test's server; the next setUp starts another and points BidLoader at its URL.
        mHost.close();
    }

    @Test
    public void twoBiddersDuringOneFetchShareItsPrice() throws Exception {
        // Both adapters bid on b1 before anything is awaited, so the second bid arrives while the
        // first fetch is still running.
        mHost.create(AdviewTradPlusBannerAdapter.class).getC2SBidding(mHost.activity, localExtra("adview_config_id", "b1"), serverExtra(), mHost);
        mHost.create(AdviewTradPlusBannerAdapter.class).getC2SBidding(mHost.activity, localExtra("adview_config_id", "b1"), serverExtra(), mHost);
        mHost.awaitEvents(2);
        assertEquals(Arrays.asList("price:1.25", "price:1.25"), mHost.events);
        // One request for two prices: the second bidder was answered from the first bidder's fetch
        // instead of starting its own.
        assertEquals(1, mHost.server.getRequestCount());
    }

    @Test
    public void priceComesFromACachedResponseThenFromItsFreshSnapshot() throws Exception {
        // Response id b-cached with one bid at 3.4, placed in BidResponseCache before any adapter
        // exists.
        BidResponse response = new BidResponse("{\"id\":\"b-cached\",\"seatbid\":[{\"bid\":[{\"price\":3.4,\"adm\":\"<b>ad</b>\"}]}]}");
        BidResponseCache.getInstance().putBidResponse(response);
        AdviewTradPlusBannerAdapter adapter = mHost.create(AdviewTradPlusBannerAdapter.class);
        // With a response id, the price is read from BidResponseCache straight away. No
        // awaitEvents is needed before the check below, and the server is never asked.
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "cached", "adview_response_id", "b-cached"), serverExtra(), mHost);
        // No response id this time, yet the price still comes back synchronously as 3.4. It comes
        // from the snapshot the first bid left under config id cached.
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "cached"), serverExtra(), mHost);
        assertEquals(Arrays.asList("price:3.4", "price:3.4"), mHost.events);
        assertEquals(0, mHost.server.getRequestCount());
    }

    @Test
    public void aStaleSnapshotIsFetchedAgain() throws Exception {
        AdviewTradPlusBannerAdapter adapter = mHost.create(AdviewTradPlusBannerAdapter.class);
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "b2"), serverExtra(), mHost);
        mHost.awaitEvents(1);
        // Eleven minutes on, the first bid's snapshot no longer answers, so the same bid fetches
        // again and the count reaches 2.
        AdapterHarness.advanceMinutes(11);
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "b2"), serverExtra(), mHost);
        mHost.awaitEvents(2);
        assertEquals(2, mHost.server.getRequestCount());
    }

    @Test
    public void priceFailsWithoutConfigIdOrBid() throws Exception {
        AdviewTradPlusBannerAdapter adapter = mHost.create(AdviewTradPlusBannerAdapter.class);
        // An empty localExtra fails at once, before any fetch; that is why the assertion needs no
        // wait.
        adapter.getC2SBidding(mHost.activity, localExtra(), serverExtra(), mHost);
        assertEquals(Collections.singletonList("priceFailed:Missing configId"), mHost.events);
        // unknown-banner has no price on the server, so the fetch completes with no winner and the
        // bid fails.
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "unknown-banner"), serverExtra(), mHost);
        mHost.awaitEvents(2);
        assertEquals("priceFailed:No winning bid found in fetch response", mHost.events.get(1));
        // A load with no config id and no snapshot reports a load failure, not a bid failure.
        adapter.loadCustomAd(mHost.activity, localExtra(), serverExtra());
        mHost.awaitEvents(3);
        assertEquals("failed:No ads found.", mHost.events.get(2));
    }

    @Test
    public void loadAfterBidRendersTheSnapshot() throws Exception {
        AdviewTradPlusBannerAdapter adapter = mHost.loadAfterBid(AdviewTradPlusBannerAdapter.class, localExtra("adview_config_id", "b3"), "1.25");
        TPBannerAdImpl banner = (TPBannerAdImpl) mHost.loadedAd;
        assertTrue(banner.getRenderView() instanceof DisplayView);
        assertEquals(1, mHost.server.getRequestCount());
        // Waits until the server has counted one load hit for the rendered creative before the
        // next load starts.
        mHost.awaitHits("load", 1);
        // A load with the snapshot used up fetches and renders; the next bid fetches again.
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "b3"), serverExtra());
        mHost.awaitEvents(3);
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "b3"), serverExtra(), mHost);
        mHost.awaitEvents(4);
        assertEquals(Arrays.asList("loaded", "price:1.25"), mHost.events.subList(2, 4));
        // Three requests: the first bid, the load that found its snapshot used up, and the last
        // bid. The first load rendered the bid's snapshot without a request.
        assertEquals(3, mHost.server.getRequestCount());
    }

    @Test
    public void waterfallRendersOnlyWhatTheLineTargets() throws Exception {
        // Through the config JSON, through hb_ keys when the JSON differs, and neither.
        mHost.create(AdviewTradPlusBannerAdapter.class).loadCustomAd(mHost.activity,
                localExtra("adview_config_id", "b4"), serverExtra("config", "{\"hb_pb\":\"1.20\"}"));
        mHost.awaitEvents(1);
        // The config JSON names 9.90 and would not match on its own. The load still succeeds
        // because the top-level hb_pb entry is 1.20.
        mHost.create(AdviewTradPlusBannerAdapter.class).loadCustomAd(mHost.activity,
                localExtra("adview_config_id", "b4"), serverExtra("config", "{\"hb_pb\":\"9.90\"}", "hb_pb", "1.20"));
        mHost.awaitEvents(2);
        // Neither way matches here: hb_pb is 9.90, and a 1.20 stored under another key does not
        // count.
        mHost.create(AdviewTradPlusBannerAdapter.class).loadCustomAd(mHost.activity,
                localExtra("adview_config_id", "b4"), serverExtra("hb_pb", "9.90", "other", "1.20"));
        mHost.awaitEvents(3);
        assertEquals(Arrays.asList("loaded", "loaded", "failed:No ads found."), mHost.events);
        // Each load fetched: a rendered response is not kept for the next one.
        assertEquals(3, mHost.server.getRequestCount());
    }

    @Test
    public void shownWhenAttachedThenClicked() throws Exception {
        AdviewTradPlusBannerAdapter adapter = mHost.loadAfterBid(AdviewTradPlusBannerAdapter.class, localExtra("adview_config_id", "b5"), "1.25");
        FrameLayout view = (FrameLayout) mHost.loadedAd.getRenderView();
        mHost.loadedAd.setShowListener(mHost);
        // Attaching the view to the Activity is what produces shown; a banner gets no show call.
        mHost.activity.setContentView(view);
        // The creative's WebView is the frame's first child; tapping its link reports clicked to
        // the host.
        AdapterHarness.tapLink((WebView) view.getChildAt(0));
        // Waits on the server's click hit count rather than on the host's events.
        mHost.awaitHits("click", 1);
        assertEquals(Arrays.asList("price:1.25", "loaded", "shown", "clicked"), mHost.events);
        // Once shown, the adapter no longer reports itself ready.
        assertFalse(adapter.isReady());
    }

    @Test
    public void lifecycleExpiresAfterOneAndAHalfRefreshTimesWithAFreshSnapshot() throws Exception {
        AdviewTradPlusBannerAdapter adapter = mHost.create(AdviewTradPlusBannerAdapter.class);
        assertFalse(adapter.isReady());
        assertFalse(adapter.isAdsTimeOut());
        // A loss notice to an adapter that never loaded; the test only requires that the call
        // passes.
        adapter.setLossNotifications("1", "2", "lost");
        // A refresh time of 20 gives an expiry of 1.5 × 20 = 30 seconds. The checks below probe it
        // at 29 seconds and at 29 + 2 = 31 seconds.
        adapter = mHost.loadAfterBid(AdviewTradPlusBannerAdapter.class, localExtra("adview_config_id", "b6", "adview_auto_refresh_time", 20), "1.25");
        assertTrue(adapter.isReady());
        // No snapshot is left: the check starts a background fetch.
        assertFalse(adapter.isAdsTimeOut());
        // The background fetch is the second request. Waiting for it gives the later checks the
        // fresh snapshot that the 30-second expiry relies on.
        mHost.await(() -> mHost.server.getRequestCount() == 2);
        AdapterHarness.advanceSeconds(29);
        assertFalse(adapter.isAdsTimeOut());
        AdapterHarness.advanceSeconds(2);
        assertTrue(adapter.isAdsTimeOut());
        // After clean, the adapter gives its unloaded answers again: not ready and not timed out.
        adapter.clean();
        assertFalse(adapter.isReady());
        assertFalse(adapter.isAdsTimeOut());
    }
}
