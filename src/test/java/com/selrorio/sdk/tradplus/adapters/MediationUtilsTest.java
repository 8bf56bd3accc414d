/*
 * Checks the four TradPlus mediation utils classes. Each copies a config id, a bid response id,
 * targeting keywords and a refresh time into the custom params of a TradPlus ad object. The last
 * test then loads the reward adapter from those params. Banner and interstitial utils keep pushing
 * into the same map object, as assertSame shows. The reward utils push a new map on each change,
 * as assertNotSame shows, and push nothing while there is nothing to push.
 */
package com.selrorio.sdk.tradplus.adapters;

import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.prices;
import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.serverExtra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.BidResponseCache;
import com.selrorio.sdk.rendering.bidding.listeners.BidRequesterListener;
import com.selrorio.sdk.rendering.bidding.loader.BidLoader;
import com.selrorio.sdk.tradplus.adapters.utils.TradPlusMediationBannerUtils;
import com.selrorio.sdk.tradplus.adapters.utils.TradPlusMediationInterstitialUtils;
import com.selrorio.sdk.tradplus.adapters.utils.TradPlusMediationNativeUtils;
import com.selrorio.sdk.tradplus.adapters.utils.TradPlusMediationRewardUtils;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.nativead.TPNative;
import com.tradplus.ads.open.reward.TPReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediationUtilsTest {

    /**
     * Response id u1-response with one bid whose targeting is hb_pb 1.00.
     */
    private static final String RESPONSE = "{\"id\":\"u1-response\",\"seatbid\":[{\"bid\":[{\"price\":1.0,"
            + "\"ext\":{\"prebid\":{\"targeting\":{\"hb_pb\":\"1.00\"}}}}]}]}";

    /**
     * A new mutable map on each call; Collections.singletonMap by itself is immutable.
     */
    private static HashMap<String, String> keywords() {
        return new HashMap<>(Collections.singletonMap("hb_pb", "1.00"));
    }

    @Test
    public void interstitialParamsCarryConfigIdResponseIdAndKeywords() throws Exception {
        TPInterstitial target = new TPInterstitial();
        TradPlusMediationInterstitialUtils utils = new TradPlusMediationInterstitialUtils("u1");
        utils.setTarget(target);
        utils.setResponseToLocalExtras(new BidResponse(RESPONSE));
        utils.handleKeywordsUpdate(keywords());
        Map<String, Object> pushed = target.getCustomParams();
        // Passing null keeps the same map object, and the equality check below shows hb_pb is
        // still in it.
        utils.handleKeywordsUpdate(null);
        assertSame(pushed, target.getCustomParams());
        Map<String, Object> expected = new HashMap<>();
        expected.put("adview_config_id", "u1");
        expected.put("adview_response_id", "u1-response");
        expected.put("hb_pb", "1.00");
        assertEquals(expected, pushed);
        // With a target set, the interstitial utils allow a refresh.
        assertTrue(utils.canPerformRefresh());
    }

    @Test
    public void bannerWithoutTargetKeepsTheResponseIdAndPushesItsOwnMap() throws Exception {
        TradPlusMediationBannerUtils utils = new TradPlusMediationBannerUtils("u-banner");
        // The banner utils refuse a refresh until a target is set.
        assertFalse(utils.canPerformRefresh());
        utils.setResponseToLocalExtras(new BidResponse(RESPONSE));
        utils.handleKeywordsUpdate(keywords());
        TPBanner target = new TPBanner();
        // Setting the target late still pushes what was gathered before it: the response id is
        // already in the params.
        utils.setTarget(target);
        assertTrue(utils.canPerformRefresh());
        Map<String, Object> pushed = target.getCustomParams();
        assertEquals("u1-response", pushed.get("adview_response_id"));
        // The refresh time goes into the map already pushed, stored as the Integer 30.
        utils.setAutoRefreshTime(30);
        assertSame(pushed, target.getCustomParams());
        assertEquals(30, pushed.get("adview_auto_refresh_time"));
    }

    @Test
    public void nativeAndRewardPushCopiesOfANonEmptyMapOnly() throws Exception {
        TPReward reward = new TPReward();
        // These reward utils are built from the TPReward object itself, not from a config id
        // string.
        TradPlusMediationRewardUtils rewardUtils = new TradPlusMediationRewardUtils(reward);
        rewardUtils.setTarget(reward);
        // Nothing has been pushed yet, so the params are still null.
        assertNull(reward.getCustomParams());
        rewardUtils.handleKeywordsUpdate(keywords());
        Map<String, Object> first = reward.getCustomParams();
        // The response id arrives in a new map, which leaves the first map as it was.
        rewardUtils.setResponseToLocalExtras(new BidResponse(RESPONSE));
        assertNotSame(first, reward.getCustomParams());
        // The first map holds only hb_pb; the response id went into the later copy.
        assertEquals(Collections.singletonMap("hb_pb", "1.00"), first);

        TPNative nativeAd = new TPNative();
        TradPlusMediationNativeUtils nativeUtils = new TradPlusMediationNativeUtils("u-native");
        nativeUtils.handleKeywordsUpdate(keywords());
        // The native utils allow a refresh before any target is set.
        assertTrue(nativeUtils.canPerformRefresh());
        // Keywords gathered before the target arrives are pushed with the config id when it is
        // set.
        nativeUtils.setTarget(nativeAd);
        assertEquals(Arrays.asList("u-native", "1.00"),
                Arrays.asList(nativeAd.getCustomParams().get("adview_config_id"), nativeAd.getCustomParams().get("hb_pb")));
    }

    @Test
    public void rewardParamsDriveAWaterfallLoad() throws Exception {
        AdapterHarness host = new AdapterHarness(prices("u2", 3.0));
        AdUnitConfiguration config = new AdUnitConfiguration();
        config.setRewarded(true);
        config.setConfigId("u2");
        // A one-element array lets the listener hand its response back to the test.
        BidResponse[] fetched = new BidResponse[1];
        new BidLoader(config, new BidRequesterListener() {
            @Override
            public void onFetchCompleted(BidResponse response) {
                fetched[0] = response;
            }

            @Override
            public void onError(AdException exception) {
            }
        }).load();
        host.await(() -> fetched[0] != null);
        // The adapter looks the bid up by response id, so the fetched response must be in
        // BidResponseCache.
        BidResponseCache.getInstance().putBidResponse(fetched[0]);

        TPReward target = new TPReward();
        TradPlusMediationRewardUtils utils = new TradPlusMediationRewardUtils("u2");
        utils.setTarget(target);
        utils.setResponseToLocalExtras(fetched[0]);
        utils.handleKeywordsUpdate(fetched[0].getTargeting());
        AdviewTradPlusRewardAdapter adapter = host.create(AdviewTradPlusRewardAdapter.class);
        // The utils' params serve as localExtra. The line's hb_pb 3.00 has to match the fetched
        // targeting for the load to succeed.
        adapter.loadCustomAd(host.activity, target.getCustomParams(), serverExtra("hb_pb", "3.00"));
        host.awaitEvents(1);
        // The server can be closed before asserting, since the load event has already been
        // recorded.
        host.close();
        assertEquals(Collections.singletonList("loaded"), host.events);
        assertTrue(adapter.isReady());
    }
}
