package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The notification's Reconnect action: drops the connection and builds it again
class ReconnectReceiver extends BroadcastReceiver {

    final SSHTunnelService service;

    ReconnectReceiver(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(() -> {
            // Closing calls connectionLost, which tears down; it must not start a monitor of its own
            service.reconnectPending = false;
            service.disconnect();
            service.reconnectPending = true;
            service.reconnect();
        }).start();
    }
}
