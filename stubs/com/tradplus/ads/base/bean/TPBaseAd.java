/*
 * Stand-in for the TradPlus mediation SDK, which is not part of this project: only what the
 * adapters call, and what a host needs to hand them its listeners and Activity.
 */
package com.tradplus.ads.base.bean;

import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;

import java.util.ArrayList;
import java.util.List;

public abstract class TPBaseAd {

    protected TPShowAdapterListener mShowListener;

    public void setShowListener(TPShowAdapterListener listener) {
        mShowListener = listener;
    }

    public abstract Object getNetworkObj();

    public abstract void registerClickView(ViewGroup rootView, ArrayList<View> clickViews);

    public abstract TPNativeAdView getTPNativeView();

    public abstract int getNativeAdType();

    public abstract View getRenderView();

    public abstract List<View> getMediaViews();

    public abstract ViewGroup getCustomAdContainer();

    public abstract void clean();
}
