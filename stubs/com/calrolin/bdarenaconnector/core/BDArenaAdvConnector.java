// Stand-in for the Arena SDK ad connector base: gives a connector its context, listener, banner
// state and request plumbing. No ad server exists on this device, so connectToAdv always fails
// and every request ends in the connector's own "No ad available" error to the listener.
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.view.View;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDParams;

import java.io.IOException;

public abstract class BDArenaAdvConnector {

    /**
     * Hears the banner requests of a connector. A view passed is the banner's holder, or null
     * where the connector does not know it.
     */
    public interface BDArenaAdvConnectorListener {

        /**
         * Called on the request's own thread.
         */
        void arenaAdvConnectorWillStartRequestForBannerViewWithParams(View bannerView);

        void arenaAdvConnectorDidReceiveAdForBannerView(View bannerView);

        void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(View bannerView, BDArenaError error);

        void arenaAdvConnectorWillPresentLandingScreen(View landingView);
    }

    /**
     * Page around the ad markup: the WebView's width in pixels, then the markup.
     */
    protected static final String BannerHtmlBaseContentString = "<html><head>"
            + "<meta name=\"viewport\" content=\"width=%d\"/></head>"
            + "<body style=\"margin:0;padding:0\">%s</body></html>";

    protected Context context;
    protected BDArenaAdvConnectorListener listener;
    protected String userAgent;

    /**
     * Format of the banner in progress, 1 to 4.
     */
    protected int bannerFormat;

    /**
     * Kind of the ad in progress: 0 banner, 1 fullscreen image, 2 clip.
     */
    protected int errorListener;

    protected BDArenaAdvConnector(Context context, BDArenaAdvConnectorListener listener) {
        this.context = context;
        this.listener = listener;
        this.userAgent = System.getProperty("http.agent", "");
    }

    /**
     * Asks the ad server for an ad and returns its markup, or null when there is none (an error
     * has then been sent through callListener). Blocking: call it off the main thread.
     */
    protected abstract String performAdRequestWithParams(BDParams params);

    protected int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Opens the connection to the ad server with the request; no ad server exists here.
     */
    protected int connectToAdv(BDParams params) throws IOException {
        throw new IOException("No ad server on this device");
    }

    /**
     * The answer read from the open connection; none is ever open here.
     */
    protected String receiver() {
        return null;
    }

    protected void closeConnection() {
    }

    /**
     * Reports the error to the listener on the main thread, as a banner failure with no view.
     */
    protected void callListener(BDArenaError error) {
        BDArenaConnectorCore.getInstance().runOnMainThread(
                () -> listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(null, error));
    }

    /**
     * Loads the page into the WebView on the main thread. The page already takes the WebView's
     * width, so the format's width in dp is not needed here.
     */
    protected void updateWebView(BDArenaAdvWebView webView, String html, int bannerWidth) {
        BDArenaConnectorCore.getInstance().runOnMainThread(
                () -> webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null));
    }
}
