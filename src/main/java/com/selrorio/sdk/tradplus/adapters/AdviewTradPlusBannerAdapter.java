/*
 * Connects TradPlus's banner adapter callbacks to a TradPlusBannerManager, which does the actual
 * loading, client-side bidding and expiry checks. The manager is created lazily by whichever of
 * loadCustomAd or getC2SBidding runs first, and both record the config id read from localExtra.
 * That stored id is what lets a later loss notice reach the manager. clean destroys and drops the
 * manager, so until the next load or bid, isReady and isAdsTimeOut report false.
 */
package com.selrorio.sdk.tradplus.adapters;

import android.content.Context;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.tradplus.adapters.managers.TradPlusBannerManager;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.banner.TPBannerAdapter;

import java.util.Map;

public class AdviewTradPlusBannerAdapter extends TPBannerAdapter {

    private static final String TAG = "TradPlusBannerAdapter";

    private TradPlusBannerManager mManager;
    private String mCurrentConfigId;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra) {
        if (mManager == null) {
            mManager = new TradPlusBannerManager();
        }
        
        // The id is stored before the load starts, so setLossNotifications passes the manager the
        // same config id this request used.
        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.loadAd(context, localExtra, serverExtra, mLoadAdapterListener);
    }

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra, TPBaseAdapter.OnC2STokenListener listener) {
        if (mManager == null) {
            mManager = new TradPlusBannerManager();
        }
        
        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.getC2SBidding(context, localExtra, serverExtra, listener);
    }

    @Override
    public void setLossNotifications(String price, String price2, String reason) {
        super.setLossNotifications(price, price2, reason);
        LogUtil.debug(TAG, "======= [tradplus-adapter] setLossNotifications(3 params) called =======");
        
        // With no earlier load or bid, or after clean, nothing is forwarded and the call only
        // logs.
        if (mManager != null && mCurrentConfigId != null) {
            mManager.onLossNotification(mCurrentConfigId);
        }
    }

    @Override
    public boolean isReady() {
        // Short-circuits to false when no manager exists, so calling before any load never throws.
        boolean result = mManager != null && mManager.isReady();
        LogUtil.debug(TAG, "isReady() called, result: " + result + " =======");
        return result;
    }

    /**
     * 返回广告缓存是否过期
     * @return true广告过期
     */
    public boolean isAdsTimeOut() {
        return mManager != null && mManager.isAdExpired(getValidContext());
    }

    @Override
    public void clean() {
        if (mManager != null) {
            // Setting the field to null after destroy makes the next load or bid build a fresh
            // manager rather than reuse the destroyed one.
            mManager.destroy();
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
