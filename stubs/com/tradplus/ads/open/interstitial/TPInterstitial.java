/*
 * Stand-in for the TradPlus mediation SDK, which is not part of this project: only what the
 * adapters call, and what a host needs to hand them its listeners and Activity.
 */
package com.tradplus.ads.open.interstitial;

import java.util.Map;

/**
 * A placement of the host app; its custom params reach the adapter as localExtra.
 */
public class TPInterstitial {

    private Map<String, Object> mCustomParams;

    public void setCustomParams(Map<String, Object> customParams) {
        mCustomParams = customParams;
    }

    public Map<String, Object> getCustomParams() {
        return mCustomParams;
    }
}
