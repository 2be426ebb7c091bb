/*
 * Stand-in for Google Mobile Ads' AdView (the ads service is not part of this build): a plain,
 * empty view that can be inflated from layouts. No ad ever loads into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
