/*
 * Robolectric tests of the native adapter, run against a fresh AdapterHarness built before each
 * test and closed after it. Each test calls the adapter as a host would, getC2SBidding for a price
 * or loadCustomAd for a waterfall load. It then checks the callback names recorded in order in
 * mHost.events, the bid server's request and event-hit counts, and the ad handed back as
 * mHost.loadedAd.
 */
package com.selrorio.sdk.tradplus.adapters;

import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.localExtra;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.prices;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.serverExtra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrorio.sdk.CacheManager;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeAdapterTest {

    /**
     * A cached bid at 0.77 whose adm is itself a JSON string, so its quotes are escaped twice; its
     * only native asset is a title of Cached. Tests save it with CacheManager.save and pass the
     * returned key as adview_response_id.
     */
    private static final String CACHED_BID = "{\"price\":0.77,\"adm\":\"{\\\"assets\\\":[{\\\"title\\\":{\\\"text\\\":\\\"Cached\\\"}}]}\"}";

    private AdapterHarness mHost;

    @Before
    public void setUp() throws Exception {
        // Only n2, n3 and n4 are priced at the bid server, so n1 and n-waterfall below have no bid
        // there.
        mHost = new AdapterHarness(prices("n2", 0.88, "n3", 0.88, "n4", 0.88));
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void priceIsReadFromTheCachedBidJson() throws Exception {
        AdviewTradPlusNativeAdapter adapter = mHost.create(AdviewTradPlusNativeAdapter.class);
        // No adview_config_id in localExtra, so this price request fails with Missing configId.
        adapter.getC2SBidding(mHost.activity, localExtra(), serverExtra(), mHost);
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "n1", "adview_response_id", CacheManager.save(CACHED_BID)), serverExtra(), mHost);
        assertEquals(Arrays.asList("priceFailed:Missing configId", "price:0.77"), mHost.events);
        // Zero requests shows that the 0.77 came from the cached bid JSON and that neither call
        // reached the bid server.
        assertEquals(0, mHost.server.getRequestCount());
    }

    @Test
    public void loadAfterBidCarriesTheNativeAssets() throws Exception {
        AdviewTradPlusNativeAdapter adapter = mHost.loadAfterBid(AdviewTradPlusNativeAdapter.class, localExtra("adview_config_id", "n2"), "0.88");
        assertTrue(adapter.isReady());
        TPNativeAdView view = mHost.loadedAd.getTPNativeView();
        // Subtitle and call to action come from the adm's data assets of type 2 and 12, icon and
        // main image from img types 1 and 3. The host and port are stripped because the server
        // listens on a free port chosen at start.
        assertEquals(Arrays.asList("Ad of n2", "Offer of n2", "Install", "/icon.png", "/main.png"),
                Arrays.asList(view.getTitle(), view.getSubTitle(), view.getCallToAction(),
                        view.getIconImageUrl().replaceAll("http://[^/]+", ""), view.getMainImageUrl().replaceAll("http://[^/]+", "")));
        // The bid's win and load event URLs must each be hit once.
        mHost.awaitHits("win", 1);
        mHost.awaitHits("load", 1);
    }

    @Test
    public void waterfallLoadsAValidCachedBidTheLineTargets() throws Exception {
        String responseId = CacheManager.save(CACHED_BID);
        AdviewTradPlusNativeAdapter adapter = mHost.create(AdviewTradPlusNativeAdapter.class);
        // Local hb_pb 0.70 against the line's 0.80 means the line doesn't target this bid. The
        // load fails with No ads found and the cache keeps the bid.
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "n-waterfall", "adview_response_id", responseId, "hb_pb", "0.70"), serverExtra("hb_pb", "0.80"));
        // The same call with a matching 0.70 loads the cached bid and reports loaded.
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "n-waterfall", "adview_response_id", responseId, "hb_pb", "0.70"), serverExtra("hb_pb", "0.70"));
        mHost.awaitEvents(2);
        assertEquals("Cached", mHost.loadedAd.getTPNativeView().getTitle());
        // The load took the bid out of the cache.
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "n-waterfall", "adview_response_id", responseId, "hb_pb", "0.70"), serverExtra("hb_pb", "0.70"));
        mHost.awaitEvents(3);
        assertEquals(Arrays.asList("failed:No ads found.", "loaded", "failed:No ads found."), mHost.events);
    }

    @Test
    public void shownOnceOnScreenClickedAndClosedOnClean() throws Exception {
        mHost.loadAfterBid(AdviewTradPlusNativeAdapter.class, localExtra("adview_config_id", "n3"), "0.88");
        FrameLayout root = new FrameLayout(mHost.activity);
        TextView callToAction = new TextView(mHost.activity);
        root.addView(callToAction);
        mHost.loadedAd.setShowListener(mHost);
        // The call-to-action view is the registered click view, so the click below should report
        // clicked.
        mHost.loadedAd.registerClickView(root, new ArrayList<>(Collections.singletonList(callToAction)));
        mHost.activity.setContentView(root);
        // Detaching and reattaching the root must not report a second shown; the check below
        // expects it once.
        mHost.activity.setContentView(new FrameLayout(mHost.activity));
        mHost.activity.setContentView(root);
        callToAction.performClick();
        mHost.loadedAd.clean();
        mHost.awaitHits("click", 1);
        // Indexes 0 and 1 hold the two events left by loadAfterBid, so the show callbacks start at
        // 2.
        assertEquals(Arrays.asList("shown", "clicked", "closed"), mHost.events.subList(2, 5));
    }

    @Test
    public void lifecycleExpiresAfterThirtyMinutesWithAFreshSnapshotAndAfterFifty() throws Exception {
        AdviewTradPlusNativeAdapter adapter = mHost.create(AdviewTradPlusNativeAdapter.class);
        assertFalse(adapter.isReady());
        assertFalse(adapter.isAdsTimeOut());
        // Called on an adapter that never loaded; the test only needs it to return.
        adapter.setLossNotifications("1", "2", "lost");
        adapter = mHost.loadAfterBid(AdviewTradPlusNativeAdapter.class, localExtra("adview_config_id", "n4"), "0.88");
        // isAdsTimeOut is passed as a supplier so the harness can query it at each point it
        // checks.
        mHost.assertExpiryTiers(adapter::isAdsTimeOut);
        adapter.clean();
        assertFalse(adapter.isReady());
    }
}
