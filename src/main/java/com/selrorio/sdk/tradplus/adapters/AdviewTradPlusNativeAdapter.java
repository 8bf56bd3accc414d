/*
 * Connects TradPlus's native adapter callbacks to a TradPlusNativeManager, which handles loading,
 * client-side bidding, loss notices and expiry. loadCustomAd and getC2SBidding each create the
 * manager on first use and save the config id derived from localExtra. setLossNotifications later
 * hands that saved id back to the manager. There is no show step here. After clean, every query
 * returns false until another load or bid runs.
 */
package com.selrorio.sdk.tradplus.adapters;

import android.content.Context;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.tradplus.adapters.managers.TradPlusNativeManager;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdapter;

import java.util.Map;

public class AdviewTradPlusNativeAdapter extends TPNativeAdapter {

    private TradPlusNativeManager mManager;
    private String mCurrentConfigId;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra) {
        if (mManager == null) {
            mManager = new TradPlusNativeManager();
        }
        
        // Overwritten on each request, so a loss notice always refers to the most recent load or
        // bid.
        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.loadAd(context, localExtra, serverExtra, mLoadAdapterListener);
    }

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra, TPBaseAdapter.OnC2STokenListener listener) {
        if (mManager == null) {
            mManager = new TradPlusNativeManager();
        }
        
        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.getC2SBidding(context, localExtra, serverExtra, listener);
    }

    @Override
    public void setLossNotifications(String price, String price2, String reason) {
        super.setLossNotifications(price, price2, reason);
        LogUtil.debug("TradPlusNative", "======= [tradplus-adapter] setLossNotifications(3 params) called =======");
        
        // Both checks are needed, since the id is set only by a load or bid, and clean removes the
        // manager.
        if (mManager != null && mCurrentConfigId != null) {
            mManager.onLossNotification(mCurrentConfigId);
        }
    }

    /**
     * 返回广告缓存是否过期
     * @return true广告过期
     */
    public boolean isAdsTimeOut() {
        // Expiry is judged by the manager using the base adapter's valid context. With no manager,
        // the result is false.
        return mManager != null && mManager.isAdExpired(getValidContext());
    }

    @Override
    public boolean isReady() {
        // Unlike the banner and interstitial versions, this returns without logging.
        return mManager != null && mManager.isReady();
    }

    @Override
    public void clean() {
        if (mManager != null) {
            mManager.destroy();
            // Clearing the reference means a reused adapter instance builds a new manager on its
            // next load or bid.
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
