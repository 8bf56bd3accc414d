/*
 * Turns a bid saved in CacheManager into a native ad whose assets the host lays out itself. create
 * takes the bid JSON out of the cache, parses its adm as a native response and fills the asset
 * fields one asset at a time through readAsset. registerView then reports the impression and the
 * clicks to the host's listener. The tracking calls stay separate: registerView fires no tracking
 * URL, and notifyClickEvent and notifyLoadedEvent each fire one through EventsNotifier.
 */
package com.selrorio.sdk;

import android.view.View;
import android.view.ViewGroup;

import com.selrorio.sdk.api.rendering.DisplayView;
import com.selrorio.sdk.rendering.bidding.data.bid.Bid;
import com.selrorio.sdk.rendering.bidding.events.EventsNotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A native ad built from a bid whose markup is an OpenRTB Native 1.2 response: title, description
 * (data type 2), call to action (data type 12), icon (image type 1), main image (image type 3) and
 * the click link. The host lays out these assets itself and registers its views here.
 */
public class AdviewNativeAd {

    private static final String TAG = "AdviewNativeAd";
    private static final int IMAGE_ICON = 1;
    private static final int IMAGE_MAIN = 3;
    private static final int DATA_DESCRIPTION = 2;
    private static final int DATA_CALL_TO_ACTION = 12;

    private final Bid mBid;
    private String mTitle;
    private String mDescription;
    private String mCallToAction;
    private String mIconUrl;
    private String mImageUrl;
    private String mClickUrl;

    private AdviewNativeAd(Bid bid) {
        mBid = bid;
    }

    /**
     * Takes the bid JSON saved under cacheId out of CacheManager; null when it is absent, expired,
     * or holds no native markup.
     */
    public static AdviewNativeAd create(String cacheId) {
        // CacheManager.get removes the entry, so a second create with the same id returns null.
        String bidJson = CacheManager.get(cacheId);
        if (bidJson == null) {
            return null;
        }
        try {
            AdviewNativeAd nativeAd = new AdviewNativeAd(new Bid(new JSONObject(bidJson)));
            // A missing adm is thrown as a JSONException so that it takes the same log-and-null
            // path as bad JSON.
            if (nativeAd.mBid.getAdm() == null) {
                throw new JSONException("the bid has no adm");
            }
            JSONObject adm = new JSONObject(nativeAd.mBid.getAdm());
            // Both an adm wrapped as {"native":{...}} and a bare native object are accepted.
            JSONObject root = adm.has("native") ? adm.getJSONObject("native") : adm;
            // A missing assets array throws, so create returns null. An empty array yields an ad
            // with every asset null.
            JSONArray assets = root.getJSONArray("assets");
            // Assets are read in order, so a later asset of the same kind overwrites an earlier
            // one.
            for (int i = 0; i < assets.length(); i++) {
                nativeAd.readAsset(assets.getJSONObject(i));
            }
            JSONObject link = root.optJSONObject("link");
            // With no link or no url the click URL stays null, and openLink then does nothing on a
            // tap.
            nativeAd.mClickUrl = link != null ? link.optString("url", null) : null;
            return nativeAd;
        } catch (JSONException e) {
            LogUtil.error(TAG, "No native ad in the cached bid: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only the first of title, img or data that an asset holds is read. Types other than the four
     * constants are ignored, as is a missing type, which optInt turns into 0.
     */
    private void readAsset(JSONObject asset) {
        JSONObject title = asset.optJSONObject("title");
        JSONObject img = asset.optJSONObject("img");
        JSONObject data = asset.optJSONObject("data");
        if (title != null) {
            mTitle = title.optString("text", null);
        } else if (img != null) {
            int type = img.optInt("type");
            if (type == IMAGE_ICON) {
                mIconUrl = img.optString("url", null);
            } else if (type == IMAGE_MAIN) {
                mImageUrl = img.optString("url", null);
            }
        } else if (data != null) {
            int type = data.optInt("type");
            if (type == DATA_DESCRIPTION) {
                mDescription = data.optString("value", null);
            } else if (type == DATA_CALL_TO_ACTION) {
                mCallToAction = data.optString("value", null);
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Only returns the win URL. Nothing is fired here.
     */
    public String getWinEvent() {
        return mBid.getEventUrl("win");
    }

    /**
     * Reports the impression once the container is on screen, and a click (opening the ad's link)
     * for each tap on a click view.
     */
    public void registerView(final ViewGroup container, ArrayList<View> clickViews, final AdviewNativeAdEventListener listener) {
        // An already attached container gets its impression reported at once, inside this call.
        if (container.isAttachedToWindow()) {
            listener.onAdImpression();
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // The listener removes itself before reporting, so a detach and a later
                    // reattach don't report the impression again.
                    view.removeOnAttachStateChangeListener(this);
                    listener.onAdImpression();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        }
        if (clickViews != null) {
            for (View clickView : clickViews) {
                // This replaces any click listener already set on the view. It reports the click
                // and opens the link, but it fires no click tracking.
                clickView.setOnClickListener(view -> {
                    listener.onAdClicked();
                    DisplayView.openLink(view.getContext(), mClickUrl);
                });
            }
        }
    }

    /**
     * EventsNotifier skips a null or empty URL, so a bid without a click event sends nothing.
     */
    public void notifyClickEvent() {
        EventsNotifier.notify(mBid.getEventUrl("click"));
    }

    public void notifyLoadedEvent() {
        EventsNotifier.notify(mBid.getEventUrl("load"));
    }
}
