package com.selrorio.sdk.configuration;

import com.selrorio.sdk.AdSize;
import com.selrorio.sdk.api.data.AdFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * What one ad request is for: its format, config id, sizes and refresh delay. A rewarded unit is a
 * rewarded interstitial, so it reports the interstitial format when none was set.
 */
public class AdUnitConfiguration {

    private AdFormat mAdFormat;
    private String mConfigId;
    private final List<AdSize> mSizes = new ArrayList<>();
    private int mAutoRefreshDelay;
    private boolean mIsRewarded;

    public AdFormat getAdFormat() {
        if (mAdFormat == null && mIsRewarded) {
            return AdFormat.INTERSTITIAL;
        }
        return mAdFormat;
    }

    public void setAdFormat(AdFormat adFormat) {
        mAdFormat = adFormat;
    }

    public String getConfigId() {
        return mConfigId;
    }

    public void setConfigId(String configId) {
        mConfigId = configId;
    }

    public List<AdSize> getSizes() {
        return mSizes;
    }

    public void addSize(AdSize size) {
        mSizes.add(size);
    }

    public void setAutoRefreshDelay(int autoRefreshDelay) {
        mAutoRefreshDelay = autoRefreshDelay;
    }

    public boolean isRewarded() {
        return mIsRewarded;
    }

    public void setRewarded(boolean rewarded) {
        mIsRewarded = rewarded;
    }
}
