/*
 * Turns requests for player stats and blog content into RESTClient calls and delivers parsed
 * results on the main thread. Each request builds a parameter map and starts a new RESTClient with
 * this object as its listener. Responses arrive on the client's worker thread, where
 * onResponseReceived picks a JSON parser by the request URL. callSuccessCallback or
 * callErrorCallback then posts to the shared static handler, which calls the matching
 * WSManagerListener method. createMainHandler must run before any response arrives, because both
 * callbacks post through mainHandler.
 */
package com.valvirex.musicology.ws;

import android.content.Context;
import android.os.Handler;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.model.Stats;
import com.valvirex.musicology.model.WordpressPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSManager implements RESTClient.RESTClientListener {

    private WSManagerListener listener;

    /**
     * This field is static, so every WSManager shares it; it stays null until createMainHandler is
     * called.
     */
    private static Handler mainHandler;

    public WSManager(WSManagerListener listener) {
        this.listener = listener;
    }

    public static void createMainHandler(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * All values are Strings because RESTClient casts each one to String; date is left out
     * entirely when null.
     */
    public void getStatsForPlayer(String statsType, BDArenaPlayerData player, String date) {

        Map<String, Object> params = new HashMap<>();

        params.put("type", statsType);
        params.put("auid", String.valueOf(player.getAuid()));
        if (date != null) {
            params.put("date", date);
        }

        executeGETMethod(WSConfig.GET_STATS_FOR_PLAYER, params);
    }

    /**
     * This is sent as a GET query. Its response matches none of the parsing branches, so
     * onStatsUpdated receives a null list.
     */
    public void updateStatsForPlayer(String statsType, BDArenaPlayerData player, Stats stats) {

        Map<String, Object> params = new HashMap<>();

        params.put("type", statsType);
        params.put("auid", String.valueOf(player.getAuid()));
        params.put("email",player.getEmail());
        params.put("skips", String.valueOf(stats.getSkips()));
        params.put("hits", String.valueOf(stats.getHits()));
        params.put("errors", String.valueOf(stats.getErrors()));

        executeGETMethod(WSConfig.UPDATE_STATS_FOR_PLAYER, params);

    }

    public void getBlogRecentsPosts() {

        Map<String, Object> params = new HashMap<>();

        // WordPress REST query: at most six posts, published only.
        params.put("per_page", "6");
        params.put("status", "publish");

        executeGETMethod(WSConfig.GET_BLOG_RECENTS_POSTS, params);
    }

    /**
     * The URL is used unchanged with no parameters. A result is delivered only if the URL contains
     * "media", which is how both onResponseReceived and callSuccessCallback recognize it.
     */
    public void getBlogPostFeaturedMediaUrl(String url) {
        executeGETMethod(url, null);
    }

    protected void executeGETMethod(String methodName, Map<String, Object> params) {
        executeGETMethod(methodName, params, null);
    }

    protected void executeGETMethod(String methodName, Map<String, Object> params, Map<String, Object> headers) {

        RESTClient client = new RESTClient();
        client.setHeaders(headers);

        client.executeMethod(this, methodName, params);
    }

    protected void executePOSTMethod(String methodName, Map<String, Object> params) {
        executePOSTMethod(methodName, params, null);
    }

    /**
     * Parameters travel as a UTF-8 form body rather than in the URL.
     */
    protected void executePOSTMethod(String methodName, Map<String, Object> params, Map<String, Object> headers) {

        RESTClient client = new RESTClient();
        client.setHeaders(headers);

        client.executeMethod(this, methodName, params, RESTClient.METHOD_TYPE_POST);
    }

    /**
     * This runs on the RESTClient thread. Any exception while parsing, such as a non-JSON body, is
     * reported as an error that carries the original success status, for example 200.
     */
    @Override
    public void onResponseReceived(String methodName, int status, Object result) {

        try {

            Object toRet = null;

            if (methodName.contains(WSConfig.GET_STATS_FOR_PLAYER)) {

                // Stats come from data.stats; a missing data object or stats array leaves toRet
                // null rather than failing, and entries that are not objects are skipped.
                JSONObject jsonObject = new JSONObject(result.toString());

                JSONObject statsObject = jsonObject.optJSONObject("data");

                if (statsObject != null) {

                   JSONArray jsonArray  = statsObject.optJSONArray("stats");

                    if (jsonArray != null) {

                        ArrayList<Stats> resultArray = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject obj = jsonArray.optJSONObject(i);
                            if (obj != null) {
                                Stats stats = new Stats(obj);
                                resultArray.add(stats);
                            }
                        }
                        toRet = resultArray;
                    }
                }
            }
            else if (methodName.contains(WSConfig.GET_BLOG_RECENTS_POSTS)) {

                // The posts response is parsed as a top-level array, so a JSON object body throws
                // and becomes an error callback.
                JSONArray postsArray = new JSONArray(result.toString());

                ArrayList<WordpressPost> resultArray = new ArrayList<>();

                if (postsArray != null) {

                    for (int i = 0; i < postsArray.length(); i++) {

                        JSONObject obj = postsArray.optJSONObject(i);
                        if (obj != null) {
                            WordpressPost post = new WordpressPost(obj);
                            resultArray.add(post);
                        }
                    }
                }
                toRet = resultArray;
            }
            else if (methodName.contains("media")) {

                JSONObject obj = new JSONObject(result.toString());

                if (obj != null) {

                    // A body without a guid object makes guid null, so optString throws and the
                    // catch turns it into an error callback.
                    JSONObject guid = obj.optJSONObject("guid");
                    String url = guid.optString("rendered");

                    toRet = url;
                }
            }

            callSuccessCallback(methodName, status, toRet);

        } catch (Exception e) {
            callErrorCallback(methodName, status, "An error occours");
        }
    }

    @Override
    public void onError(String methodName, int status, String message) {

        callErrorCallback(methodName, status, message);
    }

    private void callSuccessCallback(final String methodName, final int status, final Object result) {

        if (listener != null) {

            // Posting moves the callback to the main looper. URL constants are matched exactly,
            // since methodName carries no query string, while media URLs are matched by substring;
            // a URL matching none of these gets no callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (methodName.equals(WSConfig.GET_STATS_FOR_PLAYER)) {
                        listener.onStatsDidLoad(methodName, status, (ArrayList<Stats>) result);
                    }
                    else if (methodName.equals(WSConfig.UPDATE_STATS_FOR_PLAYER)) {
                        listener.onStatsUpdated(methodName, status, (ArrayList<Stats>) result);
                    }
                    else if (methodName.equals(WSConfig.GET_BLOG_RECENTS_POSTS)) {
                        listener.onBlogPostsDidLoad(methodName, status, (ArrayList<WordpressPost>) result);
                    }
                    else if (methodName.contains("media")) {
                        listener.onBlogPostFeaturedMediaUrlDidLoad(methodName, status, result.toString());
                    }
                }
            });
        }
    }

    /**
     * Errors from the transport and from parsing both end here and reach onWSError on the main
     * thread; with no listener they are dropped.
     */
    private void callErrorCallback(final String methodName, final int status, final String message) {

        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWSError(methodName, status, message);
                }
            });
        }
    }

    /**
     * Every method is invoked on the main thread through mainHandler.
     */
    public interface WSManagerListener {

        void onWSError(String methodName, int status, String message);

        void onStatsDidLoad(String methodName, int status, ArrayList<Stats> statsArrayList);
        void onStatsUpdated(String methodName, int status, ArrayList<Stats> statsArrayList);

        void onBlogPostsDidLoad(String methodName, int status, ArrayList<WordpressPost> postsArrayList);
        void onBlogPostFeaturedMediaUrlDidLoad(String methodName, int status, String url);
    }
}
