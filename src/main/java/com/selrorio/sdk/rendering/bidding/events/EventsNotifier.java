/*
 * Fires tracking URLs without waiting for them: each non-empty URL becomes one GET on a shared
 * cached thread pool. The result is only logged, with no retry and no callback.
 */
package com.selrorio.sdk.rendering.bidding.events;

import com.selrorio.sdk.LogUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fires tracking URLs (win, load, click) with a GET on a background thread.
 */
public class EventsNotifier {

    private static final String TAG = "EventsNotifier";
    private static final int TIMEOUT_MS = 10 * 1000;
    /**
     * A cached pool starts a new thread whenever no idle thread is free, so simultaneous events
     * run in parallel.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void notify(final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        sExecutor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request and waits for the status. The body is never
                // read.
                LogUtil.debug(TAG, "Event " + url + " answered " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                LogUtil.error(TAG, "Event " + url + " failed: " + e.getMessage());
            }
        });
    }
}
