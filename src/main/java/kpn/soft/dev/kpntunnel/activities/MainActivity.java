/*
 * Shows the settings with a live log, starts the binary install on a worker thread and starts ad
 * loading. The Start and Stop buttons drive the two tunnel services. Start always ends in
 * onActivityResult, and it asks for VPN consent first only in VPN Service mode. Stop ends
 * SocketService only.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.itsolution.smartvpn.R;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.cores.SSHTunnelService;
import kpn.soft.dev.kpntunnel.cores.SocketService;
import kpn.soft.dev.kpntunnel.util.Logger;

public class MainActivity extends PreferenceActivity {

    AdView adView;
    ViewGroup adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addPreferencesFromResource(R.xml.settings);
        adContainer = findViewById(R.id.adContainer);

        final TextView logView = findViewById(R.id.log);
        // Logger.log runs the listener on whichever thread logged, so the text view is updated
        // through runOnUiThread.
        Logger.listener = () -> runOnUiThread(() -> logView.setText(Logger.text()));
        // Runs once now so that lines logged before the screen opened are shown at once.
        Logger.listener.run();

        new Thread(new BinaryInstaller(this)).start();
        new AdHandler(this).sendEmptyMessage(0);
    }

    public void start(View view) {
        Intent consent = VpnService.prepare(this);
        // consent is non-null while the user has not yet allowed this app as a VPN. In any other
        // mode it is ignored, and the services start at once with RESULT_OK.
        if (App.getMode().equals("VPN Service") && consent != null)
            startActivityForResult(consent, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        startService(new Intent(this, SocketService.class));
        startService(new Intent(this, SSHTunnelService.class));
    }

    public void stop(View view) {
        stopService(new Intent(this, SocketService.class));
    }
}
