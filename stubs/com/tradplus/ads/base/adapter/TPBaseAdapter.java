/*
 * Stand-in for the TradPlus mediation SDK, which is not part of this project: only what the
 * adapters call, and what a host needs to hand them its listeners and Activity.
 */
package com.tradplus.ads.base.adapter;

import android.content.Context;

import java.util.Map;

public abstract class TPBaseAdapter {

    public interface OnC2STokenListener {
        void onC2SBiddingResult(Map<String, Object> result);

        void onC2SBiddingFailed(String code, String message);
    }

    protected TPLoadAdapterListener mLoadAdapterListener;
    protected TPShowAdapterListener mShowListener;
    private Context mValidContext;

    public void setAdapterListener(TPLoadAdapterListener loadListener, TPShowAdapterListener showListener) {
        mLoadAdapterListener = loadListener;
        mShowListener = showListener;
    }

    /**
     * The host's current Activity, or another context when it has none.
     */
    public void setValidContext(Context context) {
        mValidContext = context;
    }

    public Context getValidContext() {
        return mValidContext;
    }

    public abstract void loadCustomAd(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra);

    public abstract void getC2SBidding(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra, OnC2STokenListener listener);

    public void setLossNotifications(String price, String price2, String reason) {
    }

    public abstract boolean isReady();

    public abstract void clean();

    public abstract String getNetworkName();

    public abstract String getNetworkVersion();
}
