// Stand-in for Google's ad SDK, which no registry here serves: the members the app calls, and no ad
// ever loads (isLoaded() is false), so the screens go on as they do without one.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
