/*
 * The SDK's plain renderer for banner and interstitial creatives: a FrameLayout holding a WebView
 * that shows the winning bid's markup (a video bid as an HTML5 video with its click-through link).
 * A link tapped in the creative counts as a click and opens in the browser; a navigation to
 * mraid://close is the creative asking to be closed.
 */
package com.selrorio.sdk.api.rendering;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.selrorio.sdk.LogUtil;
import com.selrorio.sdk.api.exceptions.AdException;
import com.selrorio.sdk.configuration.AdUnitConfiguration;
import com.selrorio.sdk.rendering.bidding.data.bid.Bid;
import com.selrorio.sdk.rendering.bidding.data.bid.BidResponse;
import com.selrorio.sdk.rendering.bidding.events.EventsNotifier;
import com.selrorio.sdk.rendering.bidding.listeners.DisplayViewListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayView extends FrameLayout {

    private static final String TAG = "DisplayView";
    private static final String CLOSE_URL = "mraid://close";

    private final DisplayViewListener mListener;
    /**
     * Load results go through this main-thread handler rather than being called inline.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WebView mWebView;
    /**
     * Makes onAdDisplayed fire on the first attach only. A later detach and reattach doesn't
     * report it again.
     */
    private boolean mDisplayReported = false;

    public DisplayView(Context context, DisplayViewListener listener, AdUnitConfiguration adConfiguration, BidResponse bidResponse) {
        super(context);
        mListener = listener;
        // A null response or a response without a winner fails the same way as empty markup.
        Bid bid = bidResponse != null ? bidResponse.getWinningBid() : null;
        // Both results are posted, so the listener runs after this constructor has returned.
        if (bid == null || TextUtils.isEmpty(bid.getAdm())) {
            mMainHandler.post(() -> mListener.onAdFailed(new AdException("No ad markup in the bid response.")));
            // The early return leaves mWebView null, so onAttachedToWindow never reports a display
            // and destroy has nothing to release.
            return;
        }
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(CLOSE_URL)) {
                    mListener.onAdClosed();
                } else {
                    mListener.onAdClicked();
                    openLink(getContext(), url);
                }
                // Returning true keeps the WebView from navigating for every URL, the close URL
                // included, so the creative stays in place.
                return true;
            }
        });
        // A video bid's adm is read as VAST and wrapped in a video page. Any other adm is loaded
        // as HTML as it is.
        String html = bid.isVideo() ? videoHtml(bid.getAdm()) : bid.getAdm();
        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // onAdLoaded is posted as soon as loading has started, not when the page has finished.
        mMainHandler.post(mListener::onAdLoaded);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mWebView != null && !mDisplayReported) {
            mDisplayReported = true;
            mListener.onAdDisplayed();
        }
    }

    /**
     * Repeated calls do nothing. After destroy, onAttachedToWindow reports no display.
     */
    public void destroy() {
        if (mWebView != null) {
            removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    public static void notifyLoadedEvent(BidResponse bidResponse) {
        notifyEvent(bidResponse, "load");
    }

    public static void notifyClickEvent(BidResponse bidResponse) {
        notifyEvent(bidResponse, "click");
    }

    /**
     * Does nothing without a winning bid, and EventsNotifier skips a bid that lacks the event.
     */
    private static void notifyEvent(BidResponse bidResponse, String event) {
        Bid bid = bidResponse != null ? bidResponse.getWinningBid() : null;
        if (bid != null) {
            EventsNotifier.notify(bid.getEventUrl(event));
        }
    }

    /**
     * Opens an ad's link in the browser.
     */
    public static void openLink(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets startActivity work from a context that is not an Activity, such as an
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught and logged. Other exceptions from startActivity
            // propagate to the caller.
            LogUtil.error(TAG, "No activity opens " + url);
        }
    }

    /**
     * Plays a VAST creative's media file, with its click-through as the link.
     */
    private static String videoHtml(String vast) {
        // Both values are HTML-escaped, so a quote in a URL can't end the src or href attribute. A
        // missing tag gives an empty attribute.
        String media = TextUtils.htmlEncode(vastText(vast, "MediaFile"));
        String clickThrough = TextUtils.htmlEncode(vastText(vast, "ClickThrough"));
        return "<html><body style=\"margin:0\"><video src=\"" + media + "\" autoplay playsinline"
                + " style=\"width:100%\"></video><a href=\"" + clickThrough + "\">Learn more</a></body></html>";
    }

    private static String vastText(String vast, String tag) {
        // The first match wins, and its attributes are optional. "(\s[^>]*)?" needs whitespace or
        // ">" right after the name, so <MediaFiles> is not taken for <MediaFile>. DOTALL lets the
        // lazy content span lines.
        Matcher matcher = Pattern.compile("<" + tag + "(\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(vast);
        if (!matcher.find()) {
            return "";
        }
        // CDATA markers are stripped wherever they appear, then the text is trimmed:
        // "<ClickThrough> <![CDATA[x]]> </ClickThrough>" gives "x".
        return matcher.group(2).replace("<![CDATA[", "").replace("]]>", "").trim();
    }
}
