// Stand-in for Google's ads SDK, which is not served: no ad loads, so no callback ever fires.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
