/*
 * Stand-in for the TradPlus mediation SDK, which is not part of this project: only what the
 * adapters call, and what a host needs to hand them its listeners and Activity.
 */
package com.tradplus.ads.base.adapter;

import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

public interface TPLoadAdapterListener {
    void loadAdapterLoaded(TPBaseAd ad);

    void loadAdapterLoadFailed(TPError error);
}
