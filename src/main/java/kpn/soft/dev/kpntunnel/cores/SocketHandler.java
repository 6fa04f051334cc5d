/*
 * When message 0 arrives, stops SSHTunnelService through the owning SocketService; other message
 * numbers are ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

// Message 0: SocketService is gone, so the tunnel stops too
class SocketHandler extends Handler {

    final SocketService service;

    SocketHandler(SocketService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // The service is used as the Context, since a Handler has none of its own.
        if (msg.what == 0)
            service.stopService(new Intent(service, SSHTunnelService.class));
    }
}
