package com.selrorio.sdk.api.exceptions;

/**
 * A failure to fetch, parse or render an ad; the message says why.
 */
public class AdException extends Exception {

    public AdException(String message) {
        super(message);
    }
}
