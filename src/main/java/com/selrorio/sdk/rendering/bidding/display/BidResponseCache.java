package com.selrorio.sdk.rendering.bidding.display;

import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds fetched bid responses by their id until a renderer takes them out. The code that fetched a
 * response puts it here and hands its id on to the mediation network.
 */
public class BidResponseCache {

    private static final BidResponseCache sInstance = new BidResponseCache();

    private final Map<String, BidResponse> mResponses = new ConcurrentHashMap<>();

    public static BidResponseCache getInstance() {
        return sInstance;
    }

    public void putBidResponse(BidResponse response) {
        if (response != null && response.getId() != null) {
            mResponses.put(response.getId(), response);
        }
    }

    public BidResponse popBidResponse(String responseId) {
        return responseId != null ? mResponses.remove(responseId) : null;
    }

    /**
     * The targeting of a held response, which stays in the cache; null when none is held.
     */
    public HashMap<String, String> getKeywords(String responseId) {
        BidResponse response = responseId != null ? mResponses.get(responseId) : null;
        return response != null ? response.getTargeting() : null;
    }
}
