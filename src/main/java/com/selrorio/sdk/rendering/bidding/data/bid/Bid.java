package com.selrorio.sdk.rendering.bidding.data.bid;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * One bid of a seat: its price, creative (adm), type ("banner", "video" or "native"), the
 * targeting keywords and the tracking URLs that the bid server gave in ext.prebid.
 */
public class Bid {

    private final JSONObject mJson;
    private final double mPrice;
    private final String mAdm;
    private final String mType;
    private final HashMap<String, String> mTargeting = new HashMap<>();
    private final JSONObject mEvents;

    public Bid(JSONObject json) {
        mJson = json;
        mPrice = json.optDouble("price", 0);
        mAdm = json.optString("adm", null);
        JSONObject prebid = json.optJSONObject("ext");
        prebid = prebid != null ? prebid.optJSONObject("prebid") : null;
        if (prebid == null) {
            prebid = new JSONObject();
        }
        mType = prebid.optString("type", "banner");
        JSONObject targeting = prebid.optJSONObject("targeting");
        if (targeting != null) {
            Iterator<String> keys = targeting.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mTargeting.put(key, targeting.optString(key));
            }
        }
        JSONObject events = prebid.optJSONObject("events");
        mEvents = events != null ? events : new JSONObject();
    }

    public double getPrice() {
        return mPrice;
    }

    public String getAdm() {
        return mAdm;
    }

    public boolean isVideo() {
        return "video".equals(mType);
    }

    public HashMap<String, String> getTargeting() {
        return mTargeting;
    }

    /**
     * The tracking URL of an event ("win", "load" or "click"), or null when the bid has none.
     */
    public String getEventUrl(String event) {
        return mEvents.optString(event, null);
    }

    public String toJson() {
        return mJson.toString();
    }
}
