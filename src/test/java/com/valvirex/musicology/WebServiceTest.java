/*
 * Checks that four failures reach WSManagerAdapter.onWSError with the expected method name and
 * status. The cases are a 400 for a date the site rejects, a 405 for a POST, a 200 whose body is
 * HTML where media was expected, and CONNECTION_FAILED for a port with nothing listening. Each
 * request gets a new manager from manager(), which clears errorMethod so expectError waits for the
 * new error and not the previous one.
 */
package com.valvirex.musicology;

import static org.junit.Assert.*;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.ws.RESTClient;
import com.valvirex.musicology.ws.WSConfig;
import com.valvirex.musicology.ws.WSManager;
import com.valvirex.musicology.ws.WSManagerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;

/** The error paths of RESTClient through WSManager, as a WSManagerAdapter hears them. */
public class WebServiceTest extends AppTest {

    /**
     * Written by the onWSError callback and read by expectError.
     */
    private String errorMethod;
    private int errorStatus;

    @Test
    public void failuresReachOnWSErrorWithTheirStatus() throws Exception {
        WSManager.createMainHandler(RuntimeEnvironment.getApplication());
        BDArenaPlayerData player = new BDArenaPlayerData(1, "Player", "", 25, "M");

        // The error is reported under the WSConfig method name, not under a URL.
        manager().getStatsForPlayer(WSConfig.STATS_READ_STANDARD, player, "last week"); // the site wants yyyy-MM-dd
        expectError(WSConfig.GET_STATS_FOR_PLAYER, 400);

        // When RESTClient is called directly, the URL itself is the method name reported to
        // onWSError.
        String post = SITE.getUrl() + "/wp-json/wp/v2/posts"; // the site takes no POST, but its answer arrives
        new RESTClient().executeMethod(manager(), post, Map.of("status", "publish"), RESTClient.METHOD_TYPE_POST);
        expectError(post, 405);

        String page = SITE.getUrl() + "/blog/seventh-chords-explained?media"; // a media request answered with HTML
        manager().getBlogPostFeaturedMediaUrl(page);
        // A 200 still ends in onWSError here because the body is not media data.
        expectError(page, 200);

        int port;
        // Port 0 picks a free port; the socket closes when the try block ends, so nothing is
        // listening there during the request.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String nobody = "http://127.0.0.1:" + port + "/wp-json/wp/v2/media/1";
        manager().getBlogPostFeaturedMediaUrl(nobody);
        expectError(nobody, RESTClient.CONNECTION_FAILED);
    }

    private WSManager manager() {
        errorMethod = null;
        return new WSManager(new WSManagerAdapter() {
            @Override
            public void onBlogPostFeaturedMediaUrlDidLoad(String methodName, int status, String url) {
                // Any successful media load fails the test.
                fail("loaded " + url);
            }

            @Override
            public void onWSError(String methodName, int status, String message) {
                // Status is stored before errorMethod, because expectError starts reading
                // errorStatus once errorMethod is non-null.
                errorStatus = status;
                errorMethod = methodName;
            }
        });
    }

    private void expectError(String method, int status) {
        waitFor(() -> errorMethod != null);
        assertEquals(method, errorMethod);
        assertEquals(status, errorStatus);
    }
}
