/*
 * The SDK's plain interstitial renderer: a full-screen Dialog on the Activity, holding a
 * DisplayView of the winning bid. Dismissing it, by back or by the creative's close, completes a
 * video, earns a rewarded ad's reward, then closes.
 */
package com.selrorio.sdk.rendering.bidding.display;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.api.rendering.DisplayView;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.interfaces.InterstitialControllerListener;
import com.selrorio.sdk.rendering.bidding.listeners.DisplayViewListener;

/**
 * Call loadAd, with a response or a cache id, before show. show does nothing until a response with
 * a winner has been stored. destroy removes the dialog without reporting a close.
 */
public class InterstitialController {

    private static final String TAG = "InterstitialController";

    private final InterstitialControllerListener mListener;
    private BidResponse mBidResponse;
    private boolean mIsRewarded;
    private Dialog mDialog;
    private DisplayView mDisplayView;

    /**
     * The context is only checked. It is not kept.
     */
    public InterstitialController(Context context, InterstitialControllerListener listener) throws AdException {
        if (context == null || listener == null) {
            throw new AdException("InterstitialController needs a context and a listener.");
        }
        mListener = listener;
    }

    public void loadAd(AdUnitConfiguration adConfiguration, BidResponse bidResponse) {
        // The rewarded flag is overwritten even when this load then fails.
        mIsRewarded = adConfiguration != null && adConfiguration.isRewarded();
        if (bidResponse == null || bidResponse.getWinningBid() == null) {
            mListener.onInterstitialFailedToLoad(new AdException("No winning bid to show."));
            return;
        }
        // Only responses with a winning bid are stored, so isCurrentVideo can call getWinningBid
        // without a null check.
        mBidResponse = bidResponse;
        mListener.onInterstitialReadyForDisplay();
    }

    /**
     * Takes the response out of BidResponseCache.
     */
    public void loadAd(String responseId, boolean isRewarded) {
        // pop removes the response, so each cached id can be loaded only once.
        BidResponse bidResponse = BidResponseCache.getInstance().popBidResponse(responseId);
        if (bidResponse == null) {
            mListener.onInterstitialFailedToLoad(new AdException("No bid response for id " + responseId));
            return;
        }
        // A fresh configuration carries only the rewarded flag. It has no format, sizes or config
        // id.
        AdUnitConfiguration adConfiguration = new AdUnitConfiguration();
        adConfiguration.setRewarded(isRewarded);
        loadAd(adConfiguration, bidResponse);
    }

    public boolean isCurrentVideo() {
        return mBidResponse != null && mBidResponse.getWinningBid().isVideo();
    }

    public void show(Activity activity) {
        if (mBidResponse == null || activity == null) {
            LogUtil.error(TAG, "Nothing loaded to show.");
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // DisplayView posts its load result, and here a failure is only logged. The listener
        // already heard onInterstitialReadyForDisplay at load time and hears no failure now.
        mDisplayView = new DisplayView(activity, new DisplayViewListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdDisplayed() {
            }

            @Override
            public void onAdFailed(AdException exception) {
                LogUtil.error(TAG, "Creative failed: " + exception.getMessage());
            }

            @Override
            public void onAdClicked() {
                mListener.onInterstitialClicked();
            }

            @Override
            public void onAdClosed() {
                // Dismissing runs the dismiss listener below, the same as closing with back.
                dialog.dismiss();
            }
        }, null, mBidResponse);
        dialog.setContentView(mDisplayView);
        // Any dismiss reports a video completion, whether or not the video played to the end. The
        // order is completion, then reward, then close.
        dialog.setOnDismissListener(d -> {
            if (isCurrentVideo()) {
                mListener.onInterstitialVideoCompleted();
            }
            if (mIsRewarded) {
                mListener.onUserEarnedReward();
            }
            mListener.onInterstitialClosed();
        });
        mDialog = dialog;
        dialog.show();
        // Reported right after dialog.show, without waiting for DisplayView's onAdDisplayed.
        mListener.onInterstitialDisplayed();
    }

    public void destroy() {
        if (mDialog != null) {
            // The dismiss listener is cleared first, so destroy reports no completion, reward or
            // close.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
        if (mDisplayView != null) {
            mDisplayView.destroy();
            mDisplayView = null;
        }
    }
}
