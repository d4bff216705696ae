// Stand-in for Google Mobile Ads: start-up of the ad service, which has nothing to start here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
