// Stand-in for Google's ads SDK, which is not served: nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
