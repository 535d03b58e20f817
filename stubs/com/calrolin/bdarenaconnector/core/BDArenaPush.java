// Stand-in for the Arena SDK push connector: keeps the subscribed channels and records the opened
// pushes, on this device alone (no push server), logging each.
package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.utils.BDLogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BDArenaPush {

    private static final String TAG = "BDArenaPush";

    private static final List<String> openedPushIdentifiers = new ArrayList<>();

    private final Set<String> channels = new LinkedHashSet<>();

    /**
     * Subscribing again to a channel changes nothing.
     */
    public void subscribeToChannel(String channel) {
        if (channels.add(channel)) {
            BDLogger.d(TAG, "Subscribed to push channel " + channel, true);
        }
    }

    /**
     * Records that the push with this identifier was opened; a push without one is not recorded.
     */
    public static void feedbackServicePushOpened(Context context, String identifier) {
        if (identifier != null) {
            openedPushIdentifiers.add(identifier);
            BDLogger.d(TAG, "Push opened: " + identifier, true);
        }
    }
}
