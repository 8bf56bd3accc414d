/*
 * Robolectric tests of the rewarded adapter through AdapterHarness, with r1, r3 and r4 priced at
 * 3.5 and listed again as a second set of ids. They cover calls missing the config id after a
 * load, the show, video, reward and close callbacks for two ads in turn on one adapter, and the
 * ready and timeout state around load and show.
 */
package com.selrorio.sdk.tradplus.adapters;

import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.localExtra;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.prices;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.serverExtra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RewardAdapterTest {

    private AdapterHarness mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new AdapterHarness(prices("r1", 3.5, "r3", 3.5, "r4", 3.5), "r1", "r3", "r4");
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void priceThenLoadOrMissingConfigId() throws Exception {
        AdviewTradPlusRewardAdapter adapter = mHost.loadAfterBid(AdviewTradPlusRewardAdapter.class, localExtra("adview_config_id", "r1"), "3.5");
        assertTrue(adapter.isReady());
        adapter.getC2SBidding(mHost.activity, localExtra(), serverExtra(), mHost);
        adapter.loadCustomAd(mHost.activity, localExtra(), serverExtra());
        // Four events: the two from loadAfterBid, then the failed price and the failed load.
        mHost.awaitEvents(4);
        assertEquals(Arrays.asList("priceFailed:Missing configId", "failed:No ads found."), mHost.events.subList(2, 4));
        // The failed load leaves the adapter not ready, even though an ad was loaded before it.
        assertFalse(adapter.isReady());
    }

    @Test
    public void dismissingEachShownVideoEarnsItsRewardOnce() throws Exception {
        AdviewTradPlusRewardAdapter adapter = mHost.loadAfterBid(AdviewTradPlusRewardAdapter.class, localExtra("adview_config_id", "r3"), "3.5");
        adapter.showAd();
        // Four events means shown and videoStart have arrived after the two from the load.
        mHost.awaitEvents(4);
        // Back on the latest dialog dismisses the ad, which should bring videoEnd, reward and
        // closed.
        ShadowDialog.getLatestDialog().onBackPressed();
        mHost.awaitEvents(7);
        // The pause and idle give any late extra callback time to arrive, so the full-list check
        // below would catch a second reward or close.
        AdapterHarness.sleep(100);
        AdapterHarness.idle();
        assertEquals(Arrays.asList("shown", "videoStart", "videoEnd", "reward", "closed"), mHost.events.subList(2, mHost.events.size()));
        // A second ad on the same adapter earns its own reward and close.
        mHost.events.clear();
        // loadAfterBid is given the existing adapter, so the second ad runs through the same
        // instance.
        mHost.loadAfterBid(adapter, localExtra("adview_config_id", "r3"), "3.5").showAd();
        mHost.awaitEvents(4);
        ShadowDialog.getLatestDialog().onBackPressed();
        mHost.awaitEvents(7);
        assertEquals(Arrays.asList("shown", "videoStart", "videoEnd", "reward", "closed"), mHost.events.subList(2, 7));
    }

    @Test
    public void lifecycleExpiresAfterThirtyMinutesWithAFreshSnapshotAndAfterFifty() throws Exception {
        AdviewTradPlusRewardAdapter adapter = mHost.create(AdviewTradPlusRewardAdapter.class);
        assertFalse(adapter.isReady());
        assertFalse(adapter.isAdsTimeOut());
        adapter.setLossNotifications("1", "2", "lost");
        adapter = mHost.loadAfterBid(AdviewTradPlusRewardAdapter.class, localExtra("adview_config_id", "r4"), "3.5");
        mHost.assertExpiryTiers(adapter::isAdsTimeOut);
        adapter.showAd();
        // Showing consumes the ad: afterwards the adapter is neither ready nor timed out.
        assertFalse(adapter.isReady());
        assertFalse(adapter.isAdsTimeOut());
    }
}
