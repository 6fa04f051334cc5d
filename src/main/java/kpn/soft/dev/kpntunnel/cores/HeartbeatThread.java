/*
 * Logs a line once a minute until shutdown interrupts it; the interrupt breaks the sleep with
 * InterruptedException, which ends the loop and the thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import kpn.soft.dev.kpntunnel.util.Logger;

class HeartbeatThread extends Thread {

    @Override
    public void run() {
        try {
            while (true) {
                Logger.log("Heartbeat", "Heartbeat");
                Thread.sleep(60000);
            }
        } catch (InterruptedException ignored) {}
    }

    void shutdown() {
        interrupt();
    }
}
