/*
 * Opens each listed port as a dynamic forwarder on the given SSH connection and keeps them, so
 * that shutdown can close them together.
 */
package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;

import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.util.Logger;

// One more Socks forwarder for each port of a list such as "1081,1082"
class SocksForwarder {

    private final Connection connection;
    private final String ports;
    private final List<DynamicPortForwarder> forwarders = new ArrayList<DynamicPortForwarder>();

    SocksForwarder(Connection connection, String ports) {
        this.connection = connection;
        this.ports = ports;
    }

    void start() {
        // Each part is trimmed, so "1081, 1082" also works. An empty list splits into one empty
        // part; parsing it fails, and the failure is only logged.
        for (String port : ports.split(",")) {
            try {
                forwarders.add(connection.createDynamicPortForwarder(Integer.parseInt(port.trim())));
                Logger.log("SmartVPN", "Socks forwarder listening to 127.0.0.1:" + port.trim());
            } catch (Exception ex) {
                Logger.log("SmartVPN", ex.getMessage());
            }
        }
    }

    void shutdown() {
        for (DynamicPortForwarder forwarder : forwarders)
            forwarder.close();
        // Clearing lets start run again on the same object without closing the old forwarders a
        // second time.
        forwarders.clear();
    }
}
