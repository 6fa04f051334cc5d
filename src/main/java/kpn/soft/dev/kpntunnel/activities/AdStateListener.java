package kpn.soft.dev.kpntunnel.activities;

import android.view.View;

import com.google.android.gms.ads.a;

class AdStateListener extends a {

    final AdHandler handler;

    AdStateListener(AdHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        handler.activity.adContainer.setVisibility(View.GONE);
    }
}
