/*
 * Stand-in for the bid server, an ad service that is not part of this project: a small HTTP
 * server on 127.0.0.1 that answers the SDK's OpenRTB bid requests from what they ask. Each known
 * config id has a price, and for an interstitial or rewarded one whether it answers with video;
 * an unknown config id gets no bid (204). Every bid's event URLs point back here, and their hits
 * are counted by kind (win, load, click).
 */
package bidserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BidServer {

    private final Map<String, Double> mPrices;
    private final Set<String> mVideoConfigIds;
    private final Map<String, AtomicInteger> mEventHits = new ConcurrentHashMap<>();
    private final AtomicInteger mRequests = new AtomicInteger();
    private HttpServer mServer;
    private String mBaseUrl;

    public BidServer(Map<String, Double> prices, Set<String> videoConfigIds) {
        mPrices = prices;
        mVideoConfigIds = videoConfigIds;
    }

    /**
     * Starts on a free loopback port and returns the URL that bid requests are posted to.
     */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/openrtb2/auction", this::auction);
        mServer.createContext("/event", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String kind = query != null && query.startsWith("kind=") ? query.substring(5).split("&")[0] : "unknown";
            mEventHits.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
            answer(exchange, 200, "");
        });
        mServer.start();
        return mBaseUrl + "/openrtb2/auction";
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getEventHits(String kind) {
        AtomicInteger hits = mEventHits.get(kind);
        return hits != null ? hits.get() : 0;
    }

    public Map<String, AtomicInteger> getEventHits() {
        return mEventHits;
    }

    public int getRequestCount() {
        return mRequests.get();
    }

    private void auction(HttpExchange exchange) throws IOException {
        mRequests.incrementAndGet();
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            // Only the first imp is read and bid on, so any further imps in a request get no bid;
            // an OpenRTB request may carry several imps, and a server that follows the standard
            // can answer each with its own bids.
            JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
            String configId = imp.getJSONObject("ext").getJSONObject("prebid")
                    .getJSONObject("storedrequest").getString("id");
            Double price = mPrices.get(configId);
            if (price == null) {
                answer(exchange, 204, null);
                return;
            }
            String type;
            int width = 0;
            int height = 0;
            if (imp.has("native")) {
                type = "native";
            } else {
                type = imp.has("video") && mVideoConfigIds.contains(configId) ? "video" : "banner";
                JSONObject size = imp.getJSONObject("banner").getJSONArray("format").getJSONObject(0);
                width = size.getInt("w");
                height = size.getInt("h");
            }
            String events = mBaseUrl + "/event?kind=";
            JSONObject prebid = new JSONObject()
                    .put("type", type)
                    .put("targeting", new JSONObject()
                            .put("hb_pb", String.format(Locale.US, "%.2f", Math.floor(price * 10) / 10))
                            .put("hb_bidder", "standin")
                            .put("hb_size", width + "x" + height))
                    .put("events", new JSONObject()
                            .put("win", events + "win&config=" + configId)
                            .put("load", events + "load&config=" + configId)
                            .put("click", events + "click&config=" + configId));
            JSONObject bid = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("impid", imp.getString("id"))
                    .put("price", price)
                    .put("adm", adm(type, configId, width, height))
                    .put("w", width)
                    .put("h", height)
                    .put("ext", new JSONObject().put("prebid", prebid));
            JSONObject response = new JSONObject()
                    .put("id", request.getString("id"))
                    .put("seatbid", new JSONArray().put(new JSONObject()
                            .put("seat", "standin")
                            .put("bid", new JSONArray().put(bid))));
            answer(exchange, 200, response.toString());
        } catch (Exception e) {
            answer(exchange, 400, e.toString());
        }
    }

    private String adm(String type, String configId, int width, int height) throws Exception {
        String landing = mBaseUrl + "/landing?config=" + configId;
        if ("native".equals(type)) {
            JSONArray assets = new JSONArray()
                    .put(new JSONObject().put("id", 1).put("title", new JSONObject().put("text", "Ad of " + configId)))
                    .put(new JSONObject().put("id", 2).put("img", new JSONObject().put("type", 1).put("url", mBaseUrl + "/icon.png")))
                    .put(new JSONObject().put("id", 3).put("img", new JSONObject().put("type", 3).put("url", mBaseUrl + "/main.png")))
                    .put(new JSONObject().put("id", 4).put("data", new JSONObject().put("type", 2).put("value", "Offer of " + configId)))
                    .put(new JSONObject().put("id", 5).put("data", new JSONObject().put("type", 12).put("value", "Install")));
            return new JSONObject().put("ver", "1.2").put("assets", assets)
                    .put("link", new JSONObject().put("url", landing)).toString();
        }
        if ("video".equals(type)) {
            return "<VAST version=\"3.0\"><Ad id=\"" + configId + "\"><InLine><AdSystem>standin</AdSystem>"
                    + "<AdTitle>" + configId + "</AdTitle><Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                    + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"" + width + "\" height=\"" + height + "\">"
                    + mBaseUrl + "/video.mp4</MediaFile></MediaFiles><VideoClicks><ClickThrough>" + landing
                    + "</ClickThrough></VideoClicks></Linear></Creative></Creatives></InLine></Ad></VAST>";
        }
        return "<html><body><a href=\"" + landing + "\">Ad of " + configId + ", " + width + "x" + height
                + "</a> <a href=\"mraid://close\">Close</a></body></html>";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
