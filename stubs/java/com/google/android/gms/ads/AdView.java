// Stand-in for Google Mobile Ads (not served by any registry here, and an ad service is not rebuilt):
// a banner slot that serves no ad and tells its listener so.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /** The error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
