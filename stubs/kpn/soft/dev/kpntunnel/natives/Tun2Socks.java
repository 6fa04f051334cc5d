// Stand-in for the native tun2socks: Start keeps its Socks and udpgw servers and blocks until Stop; it moves no packets.
package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;

public class Tun2Socks {

    // What the running Start was given, null when none runs
    public static String socksServer, udpgwServer;

    public static synchronized void Start(ParcelFileDescriptor tun, int mtu, String router,
                                          String socksServer, String udpgwServer, String dnsgwServer) {
        Tun2Socks.socksServer = socksServer;
        Tun2Socks.udpgwServer = udpgwServer;
        try {
            while (Tun2Socks.socksServer != null) Tun2Socks.class.wait();
        } catch (InterruptedException ignored) {}
        Tun2Socks.socksServer = Tun2Socks.udpgwServer = null;
    }

    public static synchronized void Stop() {
        socksServer = udpgwServer = null;
        Tun2Socks.class.notifyAll();
    }
}
