/*
 * Drives the interstitial adapter through a C2S bid, a waterfall load served from
 * BidResponseCache, a show in a Dialog, and expiry. The server prices i1 to i4 and i3-video at
 * 2.5, and answers i3-video with video. Show results come from acting on the latest Dialog:
 * tapping its WebView, dismissing it, or pressing back. The harness records what the adapter
 * forwards as event words, which the tests compare by index. For that reason, a test clears the
 * list or slices it with subList when earlier words are in the way.
 */
package com.selrorio.sdk.tradplus.adapters;

import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.localExtra;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.prices;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.serverExtra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.BidResponseCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdapterTest {

    /**
     * String.format fills in the response id, so the same body can be cached under any id. Its one
     * bid carries hb_pb 2.50 for a waterfall line to match.
     */
    private static final String CACHED_RESPONSE = "{\"id\":\"%s\",\"seatbid\":[{\"bid\":[{\"price\":2.5,\"adm\":\"<a href='https://example.com'>ad</a>\","
            + "\"ext\":{\"prebid\":{\"targeting\":{\"hb_pb\":\"2.50\"}}}}]}]}";

    private AdapterHarness mHost;

    @Before
    public void setUp() throws Exception {
        // Only i3-video is named as a video id; the other ids answer with a plain creative.
        mHost = new AdapterHarness(prices("i1", 2.5, "i2", 2.5, "i3", 2.5, "i4", 2.5, "i3-video", 2.5), "i3-video");
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void priceFromAFetchedBidOrAFailure() throws Exception {
        AdviewTradPlusInterstitialAdapter adapter = mHost.create(AdviewTradPlusInterstitialAdapter.class);
        // No config id: the failure arrives at once, so the first check needs no wait.
        adapter.getC2SBidding(mHost.activity, localExtra(), serverExtra(), mHost);
        assertEquals(Collections.singletonList("priceFailed:Missing configId"), mHost.events);
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "i1"), serverExtra(), mHost);
        mHost.awaitEvents(2);
        // unknown-interstitial has no price, so the fetch has no winning bid.
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "unknown-interstitial"), serverExtra(), mHost);
        mHost.awaitEvents(3);
        assertEquals(Arrays.asList("price:2.5", "priceFailed:No winning bid found in fetch response"), mHost.events.subList(1, 3));
        // A bidder queued on another's fetch is still answered when that other one is destroyed.
        AdviewTradPlusInterstitialAdapter destroyed = mHost.create(AdviewTradPlusInterstitialAdapter.class);
        // i5 is not among the server's prices. The test checks only that both bids are answered,
        // reaching five events in all.
        destroyed.getC2SBidding(mHost.activity, localExtra("adview_config_id", "i5"), serverExtra(), mHost);
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "i5"), serverExtra(), mHost);
        destroyed.clean();
        mHost.awaitEvents(5);
    }

    @Test
    public void waterfallLoadsACachedResponseTheLineTargets() throws Exception {
        BidResponseCache.getInstance().putBidResponse(new BidResponse(String.format(CACHED_RESPONSE, "i2-response")));
        AdviewTradPlusInterstitialAdapter adapter = mHost.create(AdviewTradPlusInterstitialAdapter.class);
        // The response id is given, but hb_pb 9.90 does not match the cached bid's 2.50, so the
        // load fails.
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "i2", "adview_response_id", "i2-response"), serverExtra("hb_pb", "9.90"));
        // hb_pb matches but there is no response id, and the load fails without asking the server.
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "i2"), serverExtra("hb_pb", "2.50"));
        // Response id and matching hb_pb together load from the cache. The request count below
        // stays 0 across all three loads.
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "i2", "adview_response_id", "i2-response"), serverExtra("hb_pb", "2.50"));
        mHost.awaitEvents(3);
        assertEquals(Arrays.asList("failed:No ads found.", "failed:No ads found.", "loaded"), mHost.events);
        assertTrue(adapter.isReady());
        assertEquals(0, mHost.server.getRequestCount());
    }

    @Test
    public void loadAfterABidWithoutSnapshotFails() throws Exception {
        AdviewTradPlusInterstitialAdapter adapter = mHost.create(AdviewTradPlusInterstitialAdapter.class);
        // The bid fails, so no snapshot is left for the following load to use.
        adapter.getC2SBidding(mHost.activity, localExtra("adview_config_id", "unknown-interstitial-2"), serverExtra(), mHost);
        mHost.awaitEvents(1);
        adapter.loadCustomAd(mHost.activity, localExtra("adview_config_id", "unknown-interstitial-2"), serverExtra());
        mHost.awaitEvents(2);
        assertEquals("failed:No ads found.", mHost.events.get(1));
        assertFalse(adapter.isReady());
    }

    @Test
    public void showClickAndDismiss() throws Exception {
        AdviewTradPlusInterstitialAdapter notLoaded = mHost.create(AdviewTradPlusInterstitialAdapter.class);
        notLoaded.getC2SBidding(mHost.activity, localExtra(), serverExtra(), mHost);
        // showAd with nothing loaded reports videoError to the host rather than shown.
        notLoaded.showAd();
        assertEquals(Arrays.asList("priceFailed:Missing configId", "videoError"), mHost.events);
        // Clearing the events lets the indices below count from this adapter's first event.
        mHost.events.clear();

        AdviewTradPlusInterstitialAdapter adapter = mHost.loadAfterBid(AdviewTradPlusInterstitialAdapter.class, localExtra("adview_config_id", "i3"), "2.5");
        adapter.showAd();
        mHost.awaitEvents(3);
        // Once shown, the adapter is no longer ready.
        assertFalse(adapter.isReady());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The WebView sits two levels down: the first child of the first child of the Dialog's
        // content view.
        AdapterHarness.tapLink((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        dialog.dismiss();
        mHost.awaitEvents(5);
        assertEquals(Arrays.asList("shown", "clicked", "closed"), mHost.events.subList(2, 5));
        // The same adapter bids, loads and shows again, and its close is forwarded again.
        mHost.loadAfterBid(adapter, localExtra("adview_config_id", "i3"), "2.5").showAd();
        mHost.awaitEvents(8);
        ShadowDialog.getLatestDialog().dismiss();
        mHost.awaitEvents(9);
        assertEquals(Arrays.asList("shown", "closed"), mHost.events.subList(7, 9));
    }

    @Test
    public void videoShowStartsAndEndsTheVideo() throws Exception {
        AdviewTradPlusInterstitialAdapter adapter = mHost.loadAfterBid(AdviewTradPlusInterstitialAdapter.class, localExtra("adview_config_id", "i3-video"), "2.5");
        adapter.showAd();
        // For a video creative, showAd yields shown and videoStart, making four events.
        mHost.awaitEvents(4);
        // The back press ends the video and closes the dialog, giving videoEnd and then closed.
        ShadowDialog.getLatestDialog().onBackPressed();
        mHost.awaitEvents(6);
        assertEquals(Arrays.asList("shown", "videoStart", "videoEnd", "closed"), mHost.events.subList(2, 6));
    }

    @Test
    public void lifecycleExpiresAfterThirtyMinutesWithAFreshSnapshotAndAfterFifty() throws Exception {
        AdviewTradPlusInterstitialAdapter adapter = mHost.create(AdviewTradPlusInterstitialAdapter.class);
        assertFalse(adapter.isReady());
        assertFalse(adapter.isAdsTimeOut());
        // A loss notice before any load; the test only requires that the call passes.
        adapter.setLossNotifications("1", "2", "lost");
        adapter = mHost.loadAfterBid(AdviewTradPlusInterstitialAdapter.class, localExtra("adview_config_id", "i4"), "2.5");
        assertTrue(adapter.isReady());
        // Checks 29 minutes (not expired), 31 (expired once the background fetch is in), and 51
        // (still expired).
        mHost.assertExpiryTiers(adapter::isAdsTimeOut);
        adapter.clean();
        assertFalse(adapter.isReady());
    }
}
