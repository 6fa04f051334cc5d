/*
 * Sends Tun2SocksService a command intent whose action says what to do; any what other than 0
 * counts as start. A stop also goes through startService, so the service receives the STOP action
 * as a command.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

// Message 0 stops the VPN service, message 1 starts it
class SSHHandler extends Handler {

    final SSHTunnelService service;

    SSHHandler(SSHTunnelService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Intent intent = new Intent(service, Tun2SocksService.class);
        intent.setAction(msg.what == 0 ? "STOP_VPN_SERVICE" : "START_VPN_SERVICE");
        service.startService(intent);
    }
}
