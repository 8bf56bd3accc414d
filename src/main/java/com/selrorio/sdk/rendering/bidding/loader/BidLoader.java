/*
 * Fetches bids for one ad unit. load builds the OpenRTB request on the caller's thread from the
 * current AdUnitConfiguration, then posts it to the bid server on a shared background pool. post
 * turns the answer into a BidResponse. Every outcome, including a failure found before the request
 * is sent, goes through report, which posts to the main thread and drops the result once destroy
 * has run. setBidServerUrl must be called before any load succeeds.
 */
package com.selrorio.sdk.rendering.bidding.loader;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.selrorio.sdk.AdSize;
import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.api.data.AdFormat;
import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.listeners.BidRequesterListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends one OpenRTB bid request for an ad unit to the bid server on a background thread and
 * reports the parsed answer, or the failure, on the main thread. A 204 or an answer without bids
 * completes with a response that has no winning bid. After destroy nothing more is reported.
 */
public class BidLoader {

    private static final String TAG = "BidLoader";
    private static final int TIMEOUT_MS = 10 * 1000;
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * The bid server every request is posted to; there is no default address.
     */
    private static volatile String sBidServerUrl;

    private final AdUnitConfiguration mAdConfiguration;
    private final BidRequesterListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because destroy can be called from another thread. It is read when the posted
     * result runs, so even a response already in flight is dropped.
     */
    private volatile boolean mDestroyed = false;

    public BidLoader(AdUnitConfiguration adConfiguration, BidRequesterListener listener) {
        mAdConfiguration = adConfiguration;
        mListener = listener;
    }

    public static void setBidServerUrl(String url) {
        sBidServerUrl = url;
    }

    public void load() {
        // The URL is read once, so a later setBidServerUrl can't change a request that has already
        // started.
        final String serverUrl = sBidServerUrl;
        if (serverUrl == null || serverUrl.isEmpty()) {
            // Even an immediate failure is posted, so the listener is never called inside load.
            report(null, new AdException("No bid server URL set."));
            return;
        }
        final String request;
        try {
            // The request is built now from the configuration, so changes made after load are not
            // sent.
            request = buildRequest().toString();
        } catch (JSONException e) {
            report(null, new AdException("Can't build the bid request: " + e.getMessage()));
            return;
        }
        sExecutor.execute(() -> {
            try {
                report(post(serverUrl, request), null);
            } catch (AdException e) {
                report(null, e);
            } catch (Exception e) {
                // I/O errors, timeouts and malformed URLs are wrapped. e's toString keeps the
                // exception class in the message.
                report(null, new AdException("Bid request failed: " + e));
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
    }

    private void report(final BidResponse response, final AdException error) {
        mMainHandler.post(() -> {
            // A null listener drops every result without logging anything.
            if (mDestroyed || mListener == null) {
                return;
            }
            if (error != null) {
                LogUtil.error(TAG, error.getMessage());
                mListener.onError(error);
            } else {
                mListener.onFetchCompleted(response);
            }
        });
    }

    private BidResponse post(String serverUrl, String request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body stream is closed before getResponseCode reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                // "{}" yields a response with a null id and no winner. BidResponseCache won't keep
                // a response whose id is null.
                return new BidResponse("{}");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // Every status other than 200 and 204 fails, with its code in the message.
                throw new AdException("Bid server answered HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
            }
            // A malformed body makes BidResponse throw AdException, which load reports as it is.
            return new BidResponse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // The connection is disconnected on every path, failures included.
            connection.disconnect();
        }
    }

    private JSONObject buildRequest() throws JSONException {
        // A rewarded unit without a format counts as an interstitial here.
        AdFormat format = mAdConfiguration.getAdFormat();
        boolean interstitial = format == AdFormat.INTERSTITIAL;
        JSONObject imp = new JSONObject()
                .put("id", "1")
                .put("instl", interstitial ? 1 : 0);
        if (format == AdFormat.NATIVE) {
            // A native request carries only the version: no asset requests and no sizes.
            imp.put("native", new JSONObject().put("ver", "1.2"));
        } else {
            JSONArray sizes = new JSONArray();
            for (AdSize size : mAdConfiguration.getSizes()) {
                sizes.put(new JSONObject().put("w", size.getWidth()).put("h", size.getHeight()));
            }
            if (sizes.length() == 0) {
                // A banner asks 320x50 by default, an interstitial the screen in dp.
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                // For example, a 1080x2400 px screen at density 2.75 asks 393x873 dp.
                // Resources.getSystem gives the display's metrics, not an app's.
                int width = interstitial ? Math.round(metrics.widthPixels / metrics.density) : 320;
                int height = interstitial ? Math.round(metrics.heightPixels / metrics.density) : 50;
                sizes.put(new JSONObject().put("w", width).put("h", height));
            }
            imp.put("banner", new JSONObject().put("format", sizes));
        }
        if (interstitial) {
            // An interstitial offers mp4 video beside the banner, so its winning bid can be a
            // video that DisplayView wraps.
            imp.put("video", new JSONObject().put("mimes", new JSONArray().put("video/mp4")));
        }
        JSONObject prebid = new JSONObject()
                .put("storedrequest", new JSONObject().put("id", mAdConfiguration.getConfigId()));
        if (mAdConfiguration.isRewarded()) {
            prebid.put("is_rewarded_inventory", 1);
        }
        imp.put("ext", new JSONObject().put("prebid", prebid));
        // Each request gets a new random id. The single impression is always "1".
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("imp", new JSONArray().put(imp));
    }
}
