/*
 * Tun2Socks.Start runs on this thread, so its blocking does not hold up the caller. Any failure
 * while building the interface or starting Tun2Socks is only logged.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import java.net.InetAddress;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.Logger;

// Builds the tun interface and runs Tun2Socks on it until Tun2Socks.Stop()
class TunThread extends Thread {

    final Tun2SocksService service;

    TunThread(Tun2SocksService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            String router = "10.0.0.1";
            VpnService.Builder builder = service.new Builder();
            builder.setSession(service.serviceLabel);
            builder.setMtu(1500);
            builder.addAddress(InetAddress.getByName("10.0.0.2"), 24);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            // DNS goes to the router address, where Tun2Socks hands it to pdnsd
            if (App.isDnsEnabled())
                builder.addDnsServer(InetAddress.getByName(router));
            service.allowFamilies(builder);
            service.addAllowedApps(builder);
            service.tunInterface = builder.establish();
            Logger.log("Tun2Socks", "Vpn interface established");
            // The arguments are the tun descriptor, the MTU matching the builder, the router
            // address, the local Socks port, the service's udpgw port, and the pdnsd address,
            // which is null when DNS is off.
            Tun2Socks.Start(service.tunInterface, 1500, router, "127.0.0.1:" + App.getSocksPort(),
                    "127.0.0.1:" + service.port, App.isDnsEnabled() ? "127.0.0.1:8395" : null);
        } catch (Exception ex) {
            Logger.log("Tun2Socks", ex.getMessage());
        }
    }
}
