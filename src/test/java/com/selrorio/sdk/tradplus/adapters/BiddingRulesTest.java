/*
 * Calls SDK objects directly and asserts what they return; no adapter is created in this class.
 * Only the BidLoader test starts an AdapterHarness, and it uses the harness just for its server,
 * its URL setting and its main-thread await.
 */
package com.selrorio.sdk.tradplus.adapters;

import static com.selrorio.sdk.tradplus.adapters.AdapterHarness.prices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrorio.sdk.CacheManager;
import com.selrorio.sdk.ParametersMatcher;
import com.selrorio.sdk.api.data.AdFormat;
import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.listeners.BidRequesterListener;
import com.selrorio.sdk.rendering.bidding.loader.BidLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's rules that the adapters rest on: targeting match, winner choice, bid fetch and bid cache.
 */
@RunWith(RobolectricTestRunner.class)
public class BiddingRulesTest {

    /**
     * Alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException when the
     * last key's value is read.
     */
    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void parametersMatchWhenEveryServerPairStandsInTheKeywords() {
        HashMap<String, String> keywords = map("hb_pb", "1.20", "hb_bidder", "b");
        // Every pair from the JSON is present in the keywords, so this matches; extra keywords
        // such as hb_bidder do not prevent a match.
        assertTrue(ParametersMatcher.doParametersMatch("{\"hb_pb\":\"1.20\"}", keywords));
        assertTrue(ParametersMatcher.doParametersMatch(map("hb_pb", "1.20", "hb_bidder", "b"), keywords));
        // hb_size appears in the JSON but not in the keywords, so one unmatched pair is enough to
        // fail.
        assertFalse(ParametersMatcher.doParametersMatch("{\"hb_pb\":\"1.20\",\"hb_size\":\"320x50\"}", keywords));
        assertFalse(ParametersMatcher.doParametersMatch(map("hb_pb", "1.30"), keywords));
        // An empty rule matches nothing, and neither do text that is not JSON, null or an empty
        // map.
        assertFalse(ParametersMatcher.doParametersMatch("{}", keywords));
        assertFalse(ParametersMatcher.doParametersMatch("hb_pb=1.20", keywords));
        assertFalse(ParametersMatcher.doParametersMatch((String) null, keywords));
        assertFalse(ParametersMatcher.doParametersMatch(new HashMap<>(), keywords));
    }

    @Test
    public void theHighestPricedBidWinsAndNoSeatbidHasNoWinner() throws Exception {
        // Across both seatbids, the winner is the 2.25 bid, which is the second bid of the second
        // seatbid; its targeting, not the first seatbid's, is what getTargeting returns.
        BidResponse response = new BidResponse("{\"id\":\"r\",\"seatbid\":["
                + "{\"bid\":[{\"price\":1.5,\"ext\":{\"prebid\":{\"targeting\":{\"hb_pb\":\"1.50\"}}}}]},"
                + "{\"bid\":[{\"price\":0.5},{\"price\":2.25,\"ext\":{\"prebid\":{\"targeting\":{\"hb_pb\":\"2.20\"}}}}]}]}");
        assertEquals(2.25, response.getWinningBid().getPrice(), 0);
        assertEquals(map("hb_pb", "2.20"), response.getTargeting());

        // With no seatbid, there is no winner, the targeting is empty, and the winning bid JSON is
        // null.
        BidResponse empty = new BidResponse("{\"id\":\"r\"}");
        assertNull(empty.getWinningBid());
        assertTrue(empty.getTargeting().isEmpty());
        assertNull(empty.getWinningBidJson());
    }

    @Test
    public void bidLoaderReportsNoServerAServerDownAndNoBid() throws Exception {
        // No prices at all, so the server answers every config id without a bid.
        AdapterHarness host = new AdapterHarness(prices());
        List<String> results = new CopyOnWriteArrayList<>();
        AdUnitConfiguration config = new AdUnitConfiguration();
        config.setAdFormat(AdFormat.BANNER);
        config.setConfigId("no-bid");
        BidRequesterListener listener = new BidRequesterListener() {
            @Override
            public void onFetchCompleted(BidResponse response) {
                results.add("winner:" + response.getWinningBid());
            }

            @Override
            public void onError(AdException exception) {
                results.add("error");
            }
        };
        // An answer with no bid still completes the fetch; it reaches onFetchCompleted with a null
        // winner, not onError.
        new BidLoader(config, listener).load();
        host.await(() -> results.size() == 1);

        // With no server URL set, the load reports an error.
        BidLoader.setBidServerUrl(null);
        new BidLoader(config, listener).load();
        host.await(() -> results.size() == 2);

        // The server is stopped but its URL is set again, so this load reaches nothing and errors
        // too.
        host.close();
        BidLoader.setBidServerUrl(host.url);
        new BidLoader(config, listener).load();
        host.await(() -> results.size() == 3);
        assertEquals(Arrays.asList("winner:null", "error", "error"), results);
    }

    @Test
    public void aCacheEntryIsValidUntilTakenOutOrOutlived() throws Exception {
        // save returns the key under which each body can be read back.
        String taken = CacheManager.save("{\"price\":1}");
        String outlived = CacheManager.save("{\"price\":2}");
        assertEquals("{\"price\":1}", CacheManager.getWithoutRemoving(taken));
        assertTrue(CacheManager.isValid(taken));
        // get returns the body and takes it out; the entry is invalid afterwards, while
        // getWithoutRemoving left it valid.
        assertEquals("{\"price\":1}", CacheManager.get(taken));
        assertFalse(CacheManager.isValid(taken));
        // The second entry was never read, and after eleven minutes it is no longer valid.
        AdapterHarness.advanceMinutes(11);
        assertFalse(CacheManager.isValid(outlived));
    }
}
