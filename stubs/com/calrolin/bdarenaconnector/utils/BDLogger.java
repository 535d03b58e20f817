// Stand-in for the Arena SDK: debug log that a settings flag switches on.
package com.calrolin.bdarenaconnector.utils;

import android.util.Log;

public class BDLogger {

    public static void d(String tag, String message, boolean enabled) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
