// Stand-in for Google's ad SDK, which no registry here serves: the members the app calls, and no ad
// ever loads (isLoaded() is false), so the screens go on as they do without one.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { }

    public void loadAd(String adUnitId, AdRequest request) { }

    public boolean isLoaded() {
        return false;
    }

    public void show() { }

    public void destroy(Context context) { }
}
