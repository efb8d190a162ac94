// Stand-in for Google's ad SDK, which no registry here serves: the members the app calls, and no ad
// ever loads (isLoaded() is false), so the screens go on as they do without one.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) { }
}
