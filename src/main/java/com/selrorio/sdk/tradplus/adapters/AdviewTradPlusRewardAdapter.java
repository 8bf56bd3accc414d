/*
 * Connects TradPlus's rewarded-ad adapter callbacks to a TradPlusRewardManager, which loads, bids
 * on, shows and checks the expiry of the ad. The manager is created lazily by loadCustomAd or
 * getC2SBidding, and each of them records the config id found in localExtra. That id is what
 * setLossNotifications later passes on. showAd forwards the base adapter's mShowListener, but only
 * when the valid context is an Activity. clean destroys the manager and resets the adapter to its
 * unloaded state.
 */
package com.selrorio.sdk.tradplus.adapters;

import android.app.Activity;
import android.content.Context;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.tradplus.adapters.managers.TradPlusRewardManager;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.reward.TPRewardAdapter;

import java.util.Map;

public class AdviewTradPlusRewardAdapter extends TPRewardAdapter {

    private TradPlusRewardManager mManager;
    private String mCurrentConfigId;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra) {
        if (mManager == null) {
            mManager = new TradPlusRewardManager();
        }

        // The id is captured before loading so the loss path can report the config this request
        // used.
        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.loadAd(context, localExtra, serverExtra, mLoadAdapterListener);
    }

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localExtra, Map<String, String> serverExtra, TPBaseAdapter.OnC2STokenListener listener) {
        if (mManager == null) {
            mManager = new TradPlusRewardManager();
        }

        mCurrentConfigId = mManager.getConfigId(localExtra);
        mManager.getC2SBidding(context, localExtra, serverExtra, listener);
    }

    @Override
    public void setLossNotifications(String price, String price2, String reason) {
        super.setLossNotifications(price, price2, reason);
        LogUtil.debug("TradPlusReward", "======= [tradplus-adapter] setLossNotifications(3 params) called =======");

        // Without a prior load or bid, or after clean, the method only calls super and logs.
        if (mManager != null && mCurrentConfigId != null) {
            mManager.onLossNotification(mCurrentConfigId);
        }
    }

    @Override
    public void showAd() {
        Context context = getValidContext();
        // A non-Activity or null context causes the show to be skipped, and this method invokes no
        // listener.
        if (mManager != null && context instanceof Activity) {
            mManager.showAd((Activity) context, mShowListener);
        }
    }

    /**
     * 返回广告缓存是否过期
     * @return true广告过期
     */
    public boolean isAdsTimeOut() {
        // Returns false when no manager exists, treating a missing ad as not expired.
        return mManager != null && mManager.isAdExpired(getValidContext());
    }

    @Override
    public boolean isReady() {
        return mManager != null && mManager.isReady();
    }

    @Override
    public void clean() {
        if (mManager != null) {
            mManager.destroy();
            // Nulling after destroy makes isReady false and forces a new manager on the next
            // request.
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
