/*
 * When an ad fails to load, hides the activity's ad container, reached through the AdHandler, so
 * no empty slot is left on screen.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class AdStateListener extends AdListener {

    final AdHandler handler;

    AdStateListener(AdHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        handler.activity.adContainer.setVisibility(View.GONE);
    }
}
