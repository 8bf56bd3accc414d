/*
 * Connects TradPlus's interstitial adapter callbacks to a TradPlusInterstitialManager, which
 * loads, bids on, shows and times out the ad. The manager is created lazily by either loadCustomAd
 * or getC2SBidding, and both record the config id taken from localExtra. A later loss notice is
 * routed to the manager under that id. Showing passes the base adapter's mShowListener through,
 * but only when the current valid context is an Activity. clean destroys the manager, and the next
 * load or bid starts over with a new one.
 */
package com.selrorio.sdk.tradplus.adapters;

import android.app.Activity;
import android.content.Context;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.tradplus.adapters.managers.TradPlusInterstitialManager;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.interstitial.TPInterstitialAdapter;

import java.util.Map;

public class AdviewTradPlusInterstitialAdapter extends TPInterstitialAdapter {

    private TradPlusInterstitialManager mManager;
    private String mCurrentConfigId;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra) {
        if (mManager == null) {
            mManager = new TradPlusInterstitialManager();
        }
        
        // The id is kept so that a loss notice arriving after this request still names the right
        // config.
        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.loadAd(context, localExtra, serverExtra, mLoadAdapterListener);
    }

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra, TPBaseAdapter.OnC2STokenListener listener) {
        if (mManager == null) {
            mManager = new TradPlusInterstitialManager();
        }
        
        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.getC2SBidding(context, localExtra, serverExtra, listener);
    }

    @Override
    public void setLossNotifications(String price, String price2, String reason) {
        super.setLossNotifications(price, price2, reason);
        LogUtil.debug("TradPlusIntAdapter", "======= [tradplus-adapter-instl] setLossNotifications(3 params) called =======");
        
        // Skipped when neither load nor bid has run since creation or since clean, because there
        // is no manager or id to notify.
        if (mManager != null && mCurrentConfigId != null) {
            mManager.onLossNotification(mCurrentConfigId);
        }
    }

    @Override
    public void showAd() {
        Context context = getValidContext();
        // The manager's showAd needs an Activity. If getValidContext returns an application
        // context or null, the instanceof test fails and this method silently shows nothing.
        if (mManager != null && context instanceof Activity) {
            mManager.showAd((Activity) context, mShowListener);
        }
    }

    /**
     * 返回广告缓存是否过期
     * @return true广告过期
     */
    public boolean isAdsTimeOut() {
        // An absent manager yields false, so "no ad" is reported as not expired rather than
        // expired.
        return mManager != null && mManager.isAdExpired(getValidContext());
    }

    @Override
    public boolean isReady() {
        boolean result = mManager != null && mManager.isReady();
        LogUtil.debug("TradPlusIntAdapter", "isReady() called, result: " + result + " =======");
        return result;
    }

    @Override
    public void clean() {
        if (mManager != null) {
            mManager.destroy();
            // Nulling the field lets later isReady calls return false instead of querying a
            // destroyed manager.
            mManager = null;
        }
    }

    @Override
    public String getNetworkName() {
        return "AdView";
    }

    @Override
    public String getNetworkVersion() {
        return "5.0.3";
    }
}
