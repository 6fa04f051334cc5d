// Stand-in for the ad service's banner sizes.
package com.google.android.gms.ads;

public class g {

    public static final g g = new g();
}
