// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest), which no
// registry serves. A request carries nothing; it is made through AdRequest.Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
