/*
 * Calls the SSHTunnelService steps in order on its own thread and reports the final state number
 * through StateNotifier; a failure at any step disconnects and reports 2.
 */
package kpn.soft.dev.kpntunnel.cores;

import kpn.soft.dev.kpntunnel.App;

// Connects, logs in and forwards, then brings up the chosen mode
class MonitorThread extends Thread {

    final SSHTunnelService service;

    MonitorThread(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.connectSsh()) {
            failed();
            return;
        }
        service.connected = true;
        if (!service.authenticate() || !service.startSocksForwarder()) {
            failed();
            return;
        }
        service.socksActive = true;
        service.startDynamicForward();

        // 3 is the plain Socks state. Global Proxy falls back to it when startGlobalProxy returns
        // false, and VPN mode raises it to 5 after sending message 1 to the service's handler.
        int state = 3;
        if (App.getMode().equals("Global Proxy") && service.startGlobalProxy()) {
            service.globalProxyActive = true;
            state = 4;
        } else if (App.getMode().equals("VPN Service")) {
            service.handler.sendEmptyMessage(1);
            state = 5;
        }
        service.reconnectPending = true;
        StateNotifier.notifyState(state);
    }

    private void failed() {
        service.disconnect();
        StateNotifier.notifyState(2);
    }
}
