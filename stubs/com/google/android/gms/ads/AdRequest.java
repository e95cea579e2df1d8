/*
 * Stand-in for the Google Mobile Ads service (not served from a registry): a plain ad request.
 * Only the members that the app calls.
 */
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
