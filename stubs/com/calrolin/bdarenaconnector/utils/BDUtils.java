// Stand-in for the Arena SDK: the app's version name and package name.
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class BDUtils {

    /**
     * Empty when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }
}
