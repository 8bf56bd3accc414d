package com.selrorio.sdk.rendering.bidding.data.bid;

import com.selrorio.sdk.api.exceptions.AdException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The bid server's answer to one request. The winning bid is the highest priced bid of all seats,
 * or null when the answer holds none.
 */
public class BidResponse {

    private final String mId;
    private final Bid mWinningBid;
    private final long mCreationTime = System.currentTimeMillis();

    public BidResponse(String json) throws AdException {
        Bid winner = null;
        try {
            JSONObject response = new JSONObject(json);
            mId = response.optString("id", null);
            JSONArray seatBids = response.optJSONArray("seatbid");
            for (int i = 0; seatBids != null && i < seatBids.length(); i++) {
                JSONArray bids = seatBids.getJSONObject(i).optJSONArray("bid");
                for (int j = 0; bids != null && j < bids.length(); j++) {
                    Bid bid = new Bid(bids.getJSONObject(j));
                    if (winner == null || bid.getPrice() > winner.getPrice()) {
                        winner = bid;
                    }
                }
            }
        } catch (JSONException e) {
            throw new AdException("Invalid bid response: " + e.getMessage());
        }
        mWinningBid = winner;
    }

    public String getId() {
        return mId;
    }

    public Bid getWinningBid() {
        return mWinningBid;
    }

    /**
     * The winning bid's targeting keywords; empty when there is no winner.
     */
    public HashMap<String, String> getTargeting() {
        return mWinningBid != null ? mWinningBid.getTargeting() : new HashMap<>();
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public String getWinningBidJson() {
        return mWinningBid != null ? mWinningBid.toJson() : null;
    }
}
