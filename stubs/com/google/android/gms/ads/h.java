// Stand-in for the ad service's banner: a plain View that loads no ad and tells its listener so.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class h extends View {

    private a listener;

    public h(Context context) { super(context); }
    public void setAdSize(g size) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(a listener) { this.listener = listener; }

    public void a(f request) {
        if (listener != null) listener.onAdFailedToLoad(3); // no fill
    }
}
