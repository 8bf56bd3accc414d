/*
 * Ad kinds; BidLoader builds each request's impression from this.
 */
package com.selrorio.sdk.api.data;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    NATIVE
}
