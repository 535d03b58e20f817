/*
 * Checks that BDArenaCustomAdvConnector puts one WebView into the holder for each banner format 1
 * to 4, sized from that format's dp measures, and that each request ends in a "No ad available"
 * failure. The test is the connector's listener: start callbacks collect the views they get, and
 * failure callbacks collect error texts that the loop waits on. Format 5 shows that an unknown
 * format adds nothing.
 */
package com.calrolin.bdarenaconnector.core;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.valvirex.musicology.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Arena custom banner, one sized WebView per format, ending in "No ad available". */
public class CustomBannerTest extends AppTest implements BDArenaAdvConnector.BDArenaAdvConnectorListener {

    /**
     * Filled by the start callback; every read and write holds this list's lock.
     */
    private final List<View> started = new ArrayList<>();
    /**
     * Error texts in arrival order, so entry format minus one belongs to that format.
     */
    private final List<String> failures = new ArrayList<>();

    @Test
    public void formatsOneToFourAddTheirWebViewAndReportNoAd() {
        Application app = RuntimeEnvironment.getApplication();
        BDArenaCustomAdvConnector connector = new BDArenaCustomAdvConnector(app, this);

        LinearLayout unknown = new LinearLayout(app);
        connector.requestCustomBannerWithFormat(unknown, 5); // not a format: nothing added, no request
        assertEquals(0, unknown.getChildCount());

        float density = app.getResources().getDisplayMetrics().density;
        // Width and height in dp, indexed by format minus one; at density 2, format 2 expects 600
        // by 500 pixels.
        int[][] sizes = {{320, 53}, {300, 250}, {468, 60}, {728, 90}};
        for (int format = 1; format <= 4; format++) {
            LinearLayout holder = new LinearLayout(app);
            connector.requestCustomBannerWithFormat(holder, format);
            assertEquals(1, holder.getChildCount());
            BDArenaAdvWebView web = (BDArenaAdvWebView) holder.getChildAt(0);
            assertEquals(Math.round(sizes[format - 1][0] * density), web.getLayoutParams().width);
            assertEquals(Math.round(sizes[format - 1][1] * density), web.getLayoutParams().height);
            // The lambda needs an effectively final copy of the loop variable; the loop waits
            // until this format's failure is recorded.
            int expected = format;
            waitFor(() -> failures.size() == expected);
            assertEquals("ArenaErrorDomain 801 {description=No ad available}", failures.get(format - 1));
            // The start callback receives the holder, not the WebView inside it.
            synchronized (started) { assertSame(holder, started.get(format - 1)); }
        }
        assertEquals(4, started.size());
    }

    @Override
    public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(View bannerView) {
        synchronized (started) { started.add(bannerView); }
    }

    @Override
    public void arenaAdvConnectorDidReceiveAdForBannerView(View bannerView) {
        // Every request here is expected to end without an ad.
        fail("an ad was received");
    }

    @Override
    public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(View bannerView, BDArenaError error) {
        failures.add(String.valueOf(error));
    }

    @Override
    public void arenaAdvConnectorWillPresentLandingScreen(View landingView) {
    }
}
