/*
 * Builds and loads a banner ad each time a message reaches this handler on the activity's thread.
 * It replaces the activity's ad view with a new smart-size banner, attaches a listener that is
 * given this handler, and sends a fresh ad request.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.Constants;

class AdHandler extends Handler {

    final MainActivity activity;

    AdHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        activity.adView = new AdView(activity);
        // Emptying the container first means repeated messages leave only the newest banner, never
        // a stack of them.
        activity.adContainer.removeAllViews();
        activity.adContainer.setVisibility(View.VISIBLE);
        activity.adContainer.addView(activity.adView);
        activity.adView.setAdSize(AdSize.SMART_BANNER);
        KPNCore.parseValidate(Constants.licenseKey);
        activity.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        activity.adView.setAdListener(new AdStateListener(this));
        activity.adView.loadAd(new AdRequest.Builder().build());
    }
    
}
