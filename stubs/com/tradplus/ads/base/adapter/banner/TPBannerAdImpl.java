/*
 * Stand-in for the TradPlus mediation SDK, which is not part of this project: only what the
 * adapters call, and what a host needs to hand them its listeners and Activity.
 */
package com.tradplus.ads.base.adapter.banner;

import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPBaseAd;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded banner: the view the host attaches, and the events that reach its show listener.
 */
public class TPBannerAdImpl extends TPBaseAd {

    private final Object mNetworkObj;
    private final View mView;

    public TPBannerAdImpl(Object networkObj, View view) {
        mNetworkObj = networkObj;
        mView = view;
    }

    public void adShown() {
        if (mShowListener != null) mShowListener.onAdShown();
    }

    public void adClicked() {
        if (mShowListener != null) mShowListener.onAdClicked();
    }

    public void adClosed() {
        if (mShowListener != null) mShowListener.onAdClosed();
    }

    @Override
    public Object getNetworkObj() {
        return mNetworkObj;
    }

    @Override
    public void registerClickView(ViewGroup rootView, ArrayList<View> clickViews) {
    }

    @Override
    public TPNativeAdView getTPNativeView() {
        return null;
    }

    @Override
    public int getNativeAdType() {
        return 0;
    }

    @Override
    public View getRenderView() {
        return mView;
    }

    @Override
    public List<View> getMediaViews() {
        return null;
    }

    @Override
    public ViewGroup getCustomAdContainer() {
        return null;
    }

    @Override
    public void clean() {
    }
}
