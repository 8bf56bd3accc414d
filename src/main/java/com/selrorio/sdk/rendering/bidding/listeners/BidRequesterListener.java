package com.selrorio.sdk.rendering.bidding.listeners;

import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;

/**
 * The result of one bid request, reported on the main thread.
 */
public interface BidRequesterListener {

    void onFetchCompleted(BidResponse response);

    void onError(AdException exception);
}
