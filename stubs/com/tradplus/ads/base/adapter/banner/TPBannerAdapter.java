/*
 * Stand-in for the TradPlus mediation SDK, which is not part of this project: only what the
 * adapters call, and what a host needs to hand them its listeners and Activity.
 */
package com.tradplus.ads.base.adapter.banner;

import com.tradplus.ads.base.adapter.TPBaseAdapter;

public abstract class TPBannerAdapter extends TPBaseAdapter {
}
