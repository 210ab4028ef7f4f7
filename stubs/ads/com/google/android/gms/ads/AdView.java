// Stand-in for Google's ads SDK, which is not served here: a banner view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The real SDK fetches and shows an ad; this stand-in has no ad service and shows nothing. */
    public void loadAd(AdRequest request) {
    }
}
