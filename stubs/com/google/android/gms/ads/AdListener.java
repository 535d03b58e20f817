// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener), which no
// registry serves. Every callback is empty; subclasses override the ones they need.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
