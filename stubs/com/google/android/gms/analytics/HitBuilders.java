// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics.HitBuilders), which
// no registry serves. A builder makes the parameter map that Tracker.send keeps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Key of the hit type in a built hit. */
    public static final String KEY_HIT_TYPE = "hitType";

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(KEY_HIT_TYPE, "screenview");
            return hit;
        }
    }
}
