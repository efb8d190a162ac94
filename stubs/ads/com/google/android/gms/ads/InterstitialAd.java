// Stand-in for Google's ad SDK, which no registry here serves: the members the app calls, and no ad
// ever loads (isLoaded() is false), so the screens go on as they do without one.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { }

    public void setAdListener(AdListener listener) { }

    public void loadAd(AdRequest request) { }

    public boolean isLoaded() {
        return false;
    }

    public void show() { }
}
