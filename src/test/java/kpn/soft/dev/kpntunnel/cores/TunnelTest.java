/*
 * Runs the two tunnel services under Robolectric against an in-process SSH server and an echo
 * server, both on loopback. It checks the tunnel by sending a line through a Socks port and
 * reading it back. Each test stores its settings and calls connect. connect presses Start, creates
 * the services from the intents the activity sent, and waits for the foreground notification to
 * show the expected state. Log checks only see text after mark. tearDown destroys any service
 * still running and stops both servers.
 */
package kpn.soft.dev.kpntunnel.cores;

import static kpn.soft.dev.kpntunnel.activities.AppTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import kpn.soft.dev.kpntunnel.activities.AppTest;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SshServer sshd = SshServer.setUpDefaultServer();
    final File files = new File("/data/data/com.itsolution.smartvpn/files");
    ServerSocket echo;
    ServiceController<SocketService> socket;
    ServiceController<SSHTunnelService> tunnel;
    int socksPort, proxyPort, mark;

    /**
     * The probe socket closes before the port is returned, so the port is only likely, not
     * certain, to stay free until the app binds it.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        sshd.setHost("127.0.0.1");
        // The host key is generated when the server starts, so its fingerprint differs from any
        // value stored beforehand.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user name is accepted as long as the password is "secret", which matches the stored
        // sshPassword.
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        // Dynamic forwarding needs the server to allow direct TCP channels, and this filter allows
        // all of them.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // The echo server copies each client's input back on a thread per client, so a line sent
        // arrives back unchanged.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = echo.accept();
                    new Thread(() -> { try { client.getInputStream().transferTo(client.getOutputStream()); } catch (IOException ignored) {} }).start();
                }
            } catch (IOException ignored) {}
        }).start();
        socksPort = freePort();
        proxyPort = freePort();
        set("sshHost", "127.0.0.1").set("sshUser", "user").set("sshPassword", "secret")
                .set("socksPort", "" + socksPort).set("proxyPort", "" + proxyPort);
        mark = Logger.text().length();
    }

    @After
    public void tearDown() throws Exception {
        // The isRunning checks keep tearDown from destroying a controller that a test already
        // destroyed or never built.
        if (SSHTunnelService.isRunning()) tunnel.destroy();
        if (SocketService.isRunning()) socket.destroy();
        sshd.stop(true);
        echo.close();
        // Removed so that the root grant made by the global proxy test does not carry over.
        new File("/tmp/su-allowed").delete();
    }

    TunnelTest set(String key, String value) {
        // commit writes synchronously, so the app's next read sees the value.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
        return this;
    }

    void connect(String state) throws Exception {
        sshd.start();
        set("sshPort", "" + sshd.getPort());
        // Start is called with a null view, as the button would call it; outside VPN mode both
        // services start at once.
        AppTest.open().start(null);
        // Robolectric only records started services, so each service is built from its recorded
        // intent, in the order the activity sent them: SocketService first, then SSHTunnelService.
        socket = Robolectric.buildService(SocketService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        tunnel = Robolectric.buildService(SSHTunnelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The notification text is the state the tests wait for, e.g. "Connected (Socks5)" or
        // "Connection Lost".
        await(() -> state.equals(notification()));
    }

    String notification() {
        Notification n = shadowOf(tunnel.get()).getLastForegroundNotification();
        // null until the service has posted a foreground notification.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    boolean logged(String text) {
        return Logger.text().substring(mark).contains(text);
    }

    // A line sent through the Socks5 server on port comes back from the echo server
    void assertCarries(int port) throws IOException {
        // Java's SOCKS proxy support sends the connect to the Socks server on port, so the echo
        // server only sees traffic that went through the tunnel.
        try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)))) {
            s.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 5000);
            s.getOutputStream().write("ping\n".getBytes());
            assertEquals("ping", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
        }
    }

    void assertClosed(int port) {
        // With nothing listening, connect fails with ConnectException, which shows that the port
        // was released.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void connectsWithPasswordAndCarriesTraffic() throws Exception {
        connect("Connected (Socks5)");
        assertTrue(logged("Authenticate with password"));
        assertTrue(logged("Fingger Print"));
        assertCarries(socksPort);
    }

    @Test
    public void connectsWithKeyboardInteractive() throws Exception {
        // Limiting the server to keyboard-interactive removes password login, so the client has to
        // use the other method.
        sshd.setUserAuthFactories(Collections.singletonList(new UserAuthKeyboardInteractiveFactory()));
        connect("Connected (Socks5)");
        assertTrue(logged("Authenticate with keyboard-interactive"));
    }

    @Test
    public void wrongPasswordOpensNoSocksPort() throws Exception {
        set("sshPassword", "wrong");
        // A refused login ends in the lost state and never opens the Socks listener.
        connect("Connection Lost");
        assertTrue(logged("invalid password"));
        assertClosed(socksPort);
    }

    @Test
    public void changedHostKeyIsRefused() throws Exception {
        sshd.setPort(freePort());
        app.getSharedPreferences("known_hosts", 0).edit().putString("127.0.0.1:" + sshd.getPort(), "00:11").commit();
        connect("Connection Lost");
        assertTrue(logged("Server host key has changed"));
        assertClosed(socksPort);
    }

    @Test
    public void extraForwardPortCarriesTraffic() throws Exception {
        // The extra port comes from forwardPorts and must carry traffic just like the main Socks
        // port.
        int extra = freePort();
        set("forwardPorts", "" + extra);
        connect("Connected (Socks5)");
        assertCarries(extra);
    }

    @Test
    public void reconnectsWhenServerDrops() throws Exception {
        connect("Connected (Socks5)");
        // Closing every session from the server side makes the client see a dropped connection and
        // reconnect on its own.
        sshd.getActiveSessions().forEach(session -> session.close(true));
        await(() -> logged("Reconnecting SmartVPN Core") && "Connected (Socks5)".equals(notification()));
        assertCarries(socksPort);
    }

    @Test
    public void reconnectActionRebuildsConnection() throws Exception {
        connect("Connected (Socks5)");
        // After the broadcast, the log must show a reconnect, the state must come back to
        // connected, and the Socks port must work again.
        app.sendBroadcast(new Intent("RECONNECT_SSHTUNNEL"));
        await(() -> logged("Reconnecting SmartVPN Core") && "Connected (Socks5)".equals(notification()));
        assertCarries(socksPort);
    }

    @Test
    public void stopClosesEverything() throws Exception {
        connect("Connected (Socks5)");
        // Destroying SocketService is expected to stop SSHTunnelService through a main-looper
        // message, and idle runs that message.
        socket.destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SSHTunnelService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        tunnel.destroy();
        // Gives background threads time to close their listeners before the ports are probed.
        Thread.sleep(1500);
        assertClosed(socksPort);
        assertClosed(proxyPort);
        // A deliberate stop must not be treated as a dropped connection.
        assertFalse(logged("Reconnecting"));
    }

    @Test
    public void vpnModeStartsTun2SocksAndPdnsd() throws Exception {
        AppTest.open();
        // Waits for the installer, so that pdnsd exists before VPN mode runs it.
        await(() -> new File(files, "pdnsd").canExecute());
        set("mode", "VPN Service").set("primaryDns", "127.0.0.1").set("secondaryDns", "127.0.0.1");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("customDns", true).commit();
        AppTest.open().start(null);
        // Until setPrepareResult(null) is called, prepare reports that consent is missing, so
        // Start only asks for it.
        assertNull("no service without consent", shadowOf(app).getNextStartedService());
        ShadowVpnService.setPrepareResult(null);
        connect("Connected (VPN Service)");
        // The START_VPN_SERVICE intent from VPN mode is the next started service after the two
        // that connect built.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START_VPN_SERVICE", start.getAction());

        ServiceController<Tun2SocksService> vpn = Robolectric.buildService(Tun2SocksService.class, start).create();
        // With consent withdrawn, the start command must not bring up pdnsd.
        ShadowVpnService.setPrepareResult(new Intent());
        vpn.startCommand(0, 1);
        assertFalse("no VPN without consent", new File(files, "pdnsd.pid").exists());
        ShadowVpnService.setPrepareResult(null);
        vpn.startCommand(0, 2);
        // socksServer being set shows that Start was reached with the configured Socks port.
        await(() -> ("127.0.0.1:" + socksPort).equals(Tun2Socks.socksServer));
        assertEquals("127.0.0.1:7300", Tun2Socks.udpgwServer);
        assertTrue(new String(Files.readAllBytes(new File(files, "pdnsd.conf").toPath())).contains("ip = 127.0.0.1, 127.0.0.1"));
        assertTrue(new File(files, "pdnsd.pid").exists());

        // STOP_VPN_SERVICE must clear socksServer and remove pdnsd's pid file.
        vpn.withIntent(new Intent("STOP_VPN_SERVICE")).startCommand(0, 3);
        await(() -> Tun2Socks.socksServer == null);
        assertFalse(new File(files, "pdnsd.pid").exists());

        // Starting again and then destroying checks that onDestroy tears down the same way as the
        // stop action.
        vpn.withIntent(start).startCommand(0, 4);
        await(() -> Tun2Socks.socksServer != null);
        vpn.destroy();
        await(() -> Tun2Socks.socksServer == null);
        assertFalse(new File(files, "pdnsd.pid").exists());
        assertFalse(Tun2SocksService.isRunning());
    }

    @Test
    public void globalProxyNeedsRootThenSetsAndFlushesRules() throws Exception {
        AppTest.open();
        // redsocks must be installed before Global Proxy mode can run it.
        await(() -> new File(files, "redsocks").canExecute());
        set("mode", "Global Proxy");
        connect("Connected (Socks5)");
        // Without root, startGlobalProxy fails and MonitorThread falls back to the Socks5 state.
        assertTrue(logged("Global proxy need root access"));
        tunnel.destroy();
        socket.destroy();

        File rules = new File("/tmp/iptables-rules");
        rules.delete();
        // Once this file exists, the test expects su to grant root.
        new File("/tmp/su-allowed").createNewFile();
        connect("Connected (Global Proxy)");
        // Four rule lines are expected while the proxy runs, and none after the service is
        // destroyed.
        assertEquals(4, Files.readAllLines(rules.toPath()).size());
        assertTrue(new File(files, "redsocks.pid").exists());
        tunnel.destroy();
        assertEquals(0, rules.length());
        assertFalse(new File(files, "redsocks.pid").exists());
    }
}
