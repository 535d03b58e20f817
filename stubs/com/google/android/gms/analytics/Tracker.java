// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker), which no
// registry serves. Hits are not sent anywhere: each is logged and kept, in order, in getHits().
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    /** Keys this stand-in adds to each kept hit. */
    public static final String KEY_TRACKING_ID = "trackingId";
    public static final String KEY_SCREEN_NAME = "screenName";

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    /**
     * The screen name goes with every later hit; null leaves it out.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Keeps a copy of the hit with the tracking id and the current screen name added.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put(KEY_TRACKING_ID, trackingId);
        if (screenName != null) {
            hit.put(KEY_SCREEN_NAME, screenName);
        }
        hits.add(Collections.unmodifiableMap(hit));
        Log.i(TAG, "hit " + hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }
}
