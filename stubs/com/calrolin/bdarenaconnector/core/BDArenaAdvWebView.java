// Stand-in for the Arena SDK: the WebView that shows a banner ad.
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.webkit.WebView;

public class BDArenaAdvWebView extends WebView {

    public BDArenaAdvWebView(Context context) {
        super(context);
    }
}
