/*
 * The library's start: plays TradPlus's part (and, for the utils, the SDK mediation code's part)
 * against the bid server stand-in, and prints what the host receives. Run it with
 * mvn -B test -Dtest=TradPlusHostExample
 */
package com.selrorio.sdk.tradplus.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.display.BidResponseCache;
import com.selrorio.sdk.rendering.bidding.listeners.BidRequesterListener;
import com.selrorio.sdk.rendering.bidding.loader.BidLoader;
import com.selrorio.sdk.tradplus.adapters.utils.TradPlusMediationInterstitialUtils;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPLoadAdapterListener;
import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import bidserver.BidServer;

@RunWith(RobolectricTestRunner.class)
public class TradPlusHostExample {

    /**
     * Activity taken through its full setup by Robolectric; it is the context for every adapter
     * and the window the banner and native views are attached to.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds the ad from the latest loadAdapterLoaded. Each load overwrites it, and a failed load
     * leaves the previous ad in place, so it is read right after each load's pump.
     */
    private final TPBaseAd[] mLoaded = new TPBaseAd[1];

    @Test
    public void run() throws Exception {
        Map<String, Double> prices = new HashMap<>();
        prices.put("banner-1", 1.25);
        prices.put("interstitial-1", 2.37);
        prices.put("rewarded-video-1", 3.5);
        prices.put("native-1", 0.88);
        // Only rewarded-video-1 can answer with VAST video; the interstitial bid comes back as
        // banner HTML.
        BidServer server = new BidServer(prices, new HashSet<>(Collections.singletonList("rewarded-video-1")));
        // start picks a free loopback port and returns its auction URL, which BidLoader then posts
        // the bid requests to.
        BidLoader.setBidServerUrl(server.start());

        // Banner, C2S: price, load, attach, tap a link in the creative.
        TPBaseAdapter banner = create("AdviewTradPlusBannerAdapter", "banner");
        banner.getC2SBidding(mActivity, extras("banner-1"), new HashMap<>(), priceListener("banner"));
        // The bid server answers on its own thread and the SDK posts the result to the main
        // looper. Each call is therefore followed by a pump before the next step.
        pump();
        banner.loadCustomAd(mActivity, extras("banner-1"), new HashMap<>());
        pump();
        View bannerView = mLoaded[0].getRenderView();
        mLoaded[0].setShowListener(showListener("banner"));
        mActivity.setContentView(bannerView);
        pump();
        // The casts assume the banner render view is a FrameLayout whose first child is the
        // creative WebView; any other layout throws ClassCastException.
        AdapterHarness.tapLink((WebView) ((FrameLayout) bannerView).getChildAt(0));
        pump();

        // Banner price for a config id the bid server doesn't know.
        create("AdviewTradPlusBannerAdapter", "banner").getC2SBidding(mActivity, extras("banner-unknown"),
                new HashMap<>(), priceListener("banner-unknown"));
        // banner-unknown has no price, so the bid server answers 204 with no bid for the price
        // listener.
        pump();

        // Interstitial, waterfall: the SDK's mediation code fetches, caches and hands on the bid.
        AdUnitConfiguration config = new AdUnitConfiguration();
        config.setAdFormat(com.selrorio.sdk.api.data.AdFormat.INTERSTITIAL);
        config.setConfigId("interstitial-1");
        BidResponse[] fetched = new BidResponse[1];
        // onError only prints, leaving fetched[0] null, so the steps below need the fetch to have
        // succeeded during the next pump.
        new BidLoader(config, new BidRequesterListener() {
            @Override
            public void onFetchCompleted(BidResponse response) {
                fetched[0] = response;
            }

            @Override
            public void onError(AdException exception) {
                System.out.println("interstitial fetch failed: " + exception.getMessage());
            }
        }).load();
        pump();
        // Puts the bid in the SDK's response cache, as the mediation code does before a waterfall
        // load.
        BidResponseCache.getInstance().putBidResponse(fetched[0]);
        TPInterstitial tpInterstitial = new TPInterstitial();
        TradPlusMediationInterstitialUtils utils = new TradPlusMediationInterstitialUtils("interstitial-1");
        utils.setTarget(tpInterstitial);
        // The utils write into the TPInterstitial's custom params. These are read back below with
        // getCustomParams and passed to the adapter as its localExtra.
        utils.setResponseToLocalExtras(fetched[0]);
        utils.handleKeywordsUpdate(fetched[0].getTargeting());
        Map<String, String> serverExtra = new HashMap<>();
        // The line's hb_pb is copied from the bid's own targeting so the two match. For 2.37 the
        // server floors to one decimal, 2.3, and sends it as 2.30.
        serverExtra.put("hb_pb", fetched[0].getTargeting().get("hb_pb"));
        TPBaseAdapter interstitial = create("AdviewTradPlusInterstitialAdapter", "interstitial");
        interstitial.loadCustomAd(mActivity, tpInterstitial.getCustomParams(), serverExtra);
        pump();
        showAndDismiss(interstitial);

        // Rewarded, C2S with the video config id.
        TPBaseAdapter rewarded = create("AdviewTradPlusRewardAdapter", "rewarded");
        // rewarded-video-1 is in the server's video set, so when the request carries a video imp
        // this bid's adm is VAST rather than HTML.
        rewarded.getC2SBidding(mActivity, extras("rewarded-video-1"), new HashMap<>(), priceListener("rewarded"));
        pump();
        rewarded.loadCustomAd(mActivity, extras("rewarded-video-1"), new HashMap<>());
        pump();
        showAndDismiss(rewarded);

        // Native, C2S: price, load, assets, register, show and tap.
        TPBaseAdapter nativeAdapter = create("AdviewTradPlusNativeAdapter", "native");
        nativeAdapter.getC2SBidding(mActivity, extras("native-1"), new HashMap<>(), priceListener("native"));
        pump();
        nativeAdapter.loadCustomAd(mActivity, extras("native-1"), new HashMap<>());
        pump();
        // The bid server builds these from native-1: title Ad of native-1, subtitle Offer of
        // native-1, call to action Install, and /icon.png and /main.png on its own address.
        TPNativeAdView assets = mLoaded[0].getTPNativeView();
        System.out.println("native: title=" + assets.getTitle() + " subtitle=" + assets.getSubTitle()
                + " callToAction=" + assets.getCallToAction() + " icon=" + assets.getIconImageUrl()
                + " image=" + assets.getMainImageUrl());
        FrameLayout root = new FrameLayout(mActivity);
        TextView callToAction = new TextView(mActivity);
        callToAction.setText(assets.getCallToAction());
        root.addView(callToAction);
        mLoaded[0].setShowListener(showListener("native"));
        // The call-to-action view is the registered click view, so performClick below should reach
        // the show listener's onAdClicked.
        mLoaded[0].registerClickView(root, new ArrayList<>(Arrays.asList(callToAction)));
        mActivity.setContentView(root);
        pump();
        callToAction.performClick();
        pump();

        // Gives the event URL requests time to reach the server before the hit counts are printed;
        // stop(0) then closes it without waiting.
        Thread.sleep(500);
        System.out.println("bid server event hits: " + server.getEventHits());
        server.stop();
    }

    /**
     * Builds an adapter by reflection from its simple class name in the adapters package, using
     * its no-argument constructor; a wrong name throws ClassNotFoundException. Loads store the ad
     * in mLoaded, show callbacks print under name, and the Activity becomes the adapter's valid
     * context.
     */
    private TPBaseAdapter create(String className, final String name) throws Exception {
        TPBaseAdapter adapter = (TPBaseAdapter) Class.forName("com.selrorio.sdk.tradplus.adapters." + className)
                .getDeclaredConstructor().newInstance();
        adapter.setAdapterListener(new TPLoadAdapterListener() {
            @Override
            public void loadAdapterLoaded(TPBaseAd ad) {
                mLoaded[0] = ad;
                System.out.println(name + ": loaded");
            }

            @Override
            public void loadAdapterLoadFailed(TPError error) {
                System.out.println(name + ": load failed, " + error.getErrorMsg());
            }
        }, showListener(name));
        adapter.setValidContext(mActivity);
        return adapter;
    }

    /**
     * localExtra carrying only adview_config_id; every call here pairs it with an empty
     * serverExtra.
     */
    private static Map<String, Object> extras(String configId) {
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("adview_config_id", configId);
        return localExtra;
    }

    /**
     * Prints the price result map or the failure message, tagged with name.
     */
    private static TPBaseAdapter.OnC2STokenListener priceListener(final String name) {
        return new TPBaseAdapter.OnC2STokenListener() {
            @Override
            public void onC2SBiddingResult(Map<String, Object> result) {
                System.out.println(name + ": price " + result);
            }

            @Override
            public void onC2SBiddingFailed(String code, String message) {
                System.out.println(name + ": price failed, " + message);
            }
        };
    }

    private static TPShowAdapterListener showListener(final String name) {
        return new TPShowAdapterListener() {
            @Override
            public void onAdShown() {
                System.out.println(name + ": shown");
            }

            @Override
            public void onAdClicked() {
                System.out.println(name + ": clicked");
            }

            @Override
            public void onAdClosed() {
                System.out.println(name + ": closed");
            }

            @Override
            public void onAdVideoStart() {
                System.out.println(name + ": video start");
            }

            @Override
            public void onAdVideoEnd() {
                System.out.println(name + ": video end");
            }

            @Override
            public void onAdVideoError(TPError error) {
                System.out.println(name + ": video error, " + error.getErrorMsg());
            }

            @Override
            public void onReward() {
                System.out.println(name + ": reward");
            }
        };
    }

    /**
     * showAd is called by reflection because TPBaseAdapter declares no showAd; getMethod finds the
     * public method on the concrete adapter. The show must open a Dialog, since getLatestDialog
     * gives null otherwise and dismiss would throw.
     */
    private void showAndDismiss(TPBaseAdapter adapter) throws Exception {
        adapter.getClass().getMethod("showAd").invoke(adapter);
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        pump();
    }

    /**
     * Lets the bid server answer and runs what the SDK posted to the main thread.
     */
    private static void pump() throws InterruptedException {
        // Thirty rounds of a 20 ms sleep and a main-looper idle, about 600 ms. The sleeps let the
        // server and SDK threads progress, and each further idle runs work posted by earlier
        // callbacks.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
