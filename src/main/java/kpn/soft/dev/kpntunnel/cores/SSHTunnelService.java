/*
 * Keeps an SSH tunnel alive as a foreground service and reports its state in a notification.
 * onStartCommand and reconnect start a MonitorThread, which is handed this service; the
 * package-visible steps connectSsh, authenticate, startSocksForwarder, startDynamicForward and
 * startGlobalProxy, along with the flags connected, socksActive, globalProxyActive and
 * reconnectPending, are left for code outside this file to call and set. onStateChanged turns the
 * state numbers this class passes to StateNotifier.notifyState into notification text. On loss or
 * destruction, teardown undoes the proxy-side setup and disconnect closes the forwarders, the
 * connection and the monitor thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.itsolution.smartvpn.R;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.CommandRunner;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.Utils;

/**
 * The service passes itself to the SSH library as connection monitor, host key verifier and
 * keyboard-interactive responder, so those callbacks land in the methods below.
 */
public class SSHTunnelService extends Service implements ServiceCallback, ConnectionMonitor, ServerHostKeyVerifier, InteractiveCallback {

    /**
     * A weak reference lets the static isRunning report a live instance without keeping a
     * destroyed service in memory.
     */
    private static WeakReference instance = null;

    private final String tag = "SmartVPN";
    /**
     * disconnect closes the connection only while this is true, and clears it first so a second
     * call does nothing.
     */
    boolean connected = false;
    private Connection connection = null;
    boolean globalProxyActive = false;
    private DynamicPortForwarder socksForwarder = null;
    private SocksForwarder dynamicForwarder;
    /**
     * Both reconnect and the restart branch of connectionLost do nothing unless this is true;
     * onDestroy clears it before tearing down.
     */
    boolean reconnectPending = false;
    private NotificationCompat.Builder notificationBuilder;
    private BroadcastReceiver reconnectReceiver = null;
    private Thread monitorThread = null;
    boolean socksActive = false;

    @SuppressLint("HandlerLeak")
    Handler handler = new SSHHandler(this);

    /**
     * The builder is reused, so its old actions are cleared first. Posting under the same
     * foreground id replaces the previous text rather than adding a second notification.
     */
    private void showNotification(String text, boolean showReconnectButton) {
        notificationBuilder.mActions.clear();

        notificationBuilder.setContentText(text);
        notificationBuilder.setTicker(text);
        notificationBuilder.setOngoing(true);
        // Silent by default; only the connected states, which show the reconnect button, may turn
        // the sound on.
        notificationBuilder.setSound(null);
        notificationBuilder.setAutoCancel(false);

        // The reconnect action is a one-shot broadcast of "RECONNECT_SSHTUNNEL", caught by the
        // ReconnectReceiver registered here; teardown unregisters it.
        if(showReconnectButton) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("RECONNECT_SSHTUNNEL");

            reconnectReceiver = new ReconnectReceiver(this);
            registerReceiver(reconnectReceiver, intentFilter);

            notificationBuilder.addAction(R.drawable.ic_reconnect_notification,
                    "Reconnect", PendingIntent.getBroadcast(this,
                    391997,
                    new Intent("RECONNECT_SSHTUNNEL"), PendingIntent.FLAG_ONE_SHOT));

            if (App.isNotificationSoundEnabled())
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        startForeground(391996, notificationBuilder.build());
    }  

    public static boolean isRunning() {
        if (instance == null) return false;

        // Besides answering, this drops a reference whose service has already been collected.
        if (instance.get() == null) {
            instance = null;
            return false;
        }

        return true;
    }

    private void markRunning() {
        instance = new WeakReference(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void clearRunning() {
        instance = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        markRunning();
        Locale.setDefault(new Locale("en"));

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
        notificationBuilder.setContentTitle(getString(R.string.title_activity_sshtunnel));
        notificationBuilder.setContentIntent(Utils.contentIntent(this));

        // StateNotifier is given this service as its callback; the created object is not stored
        // here.
        new StateNotifier(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag first keeps a loss reported while closing from starting a new monitor.
        // teardown then stops the proxy side before disconnect closes the tunnel it relies on.
        reconnectPending = false;
        teardown();
        disconnect();
        clearRunning();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    
        super.onStartCommand(intent, flags, startId);

        // State 0 shows "Connecting" through onStateChanged.
        StateNotifier.notifyState(0);

        Logger.log("SmartVPN", "Starting SmartVPN Core");

        startMonitor();

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and starts a new monitor.
        return START_STICKY;
    }

    void reconnect() {
        if (!reconnectPending) return;
        // The flag is cleared before restarting, so a second broadcast or loss arriving meanwhile
        // cannot start a second monitor.
        reconnectPending = false;
        StateNotifier.notifyState(1);
        Logger.log(tag, "Reconnecting SmartVPN Core");
        startMonitor();
    }

    final boolean connectSsh() {
        try {
            // The setting is in seconds, and the same value serves as both connect and
            // key-exchange timeout; for example 15 becomes 15000 ms.
            int timeout = App.getConnectTimeout() * 1000;
            connection = new Connection(App.getSshHost(), App.getSshPort());
            // The SSH connection goes through an HTTP proxy on the loopback address at the
            // configured proxy port, not straight to the server.
            connection.setProxyData(new HTTPProxyData("127.0.0.1", App.getProxyPort()));

            connection.addConnectionMonitor(this);
            if (App.isCompressionEnabled()) {
                connection.setCompression(true);
                Logger.log(tag, "SmartVPN compression enabled");
            }
            // This service is passed as the host key verifier, so verifyServerHostKey decides
            // whether the handshake continues.
            connection.connect(this, timeout, timeout);

            return true;
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (App.isHideDetails())
                msg = "There was problem during connect to ssh server";
            // With hide-details on, a fixed message replaces the exception text so the server
            // details stay out of the log.
            Logger.log(tag, msg);
        }

        return false;
    }

    final boolean authenticate() {
        try {
            int index = 0;        
            // At most two rounds. Each round tries none, then password if the server lists it,
            // then keyboard-interactive, and stops at the first success. If the password is
            // rejected in both rounds, the loop ends and the failure message below is logged.
            while (!connection.isAuthenticationComplete() && index < 2) {
                index ++;    
                if (connection.authenticateWithNone(App.getSshUser())) {
                    Logger.log(tag, "Authenticate with none");
                    break;
                } else if (connection.isAuthMethodAvailable(App.getSshUser(), "password") &&
                        connection.authenticateWithPassword(App.getSshUser(), App.getSshPassword())) {
                    Logger.log(tag, "Authenticate with password");
                    break;
                } else if (connection.isAuthMethodAvailable(App.getSshUser(), "keyboard-interactive") && 
                        connection.authenticateWithKeyboardInteractive(App.getSshUser(), this)) {
                    Logger.log(tag, "Authenticate with keyboard-interactive");
                    break;
                }
            }    

            // The result is read back from the connection rather than from the loop, so it also
            // covers the case where authentication was already complete before the loop.
            if(connection.isAuthenticationComplete()) {
                return true;
            } else {
                Logger.log(tag, "No authenticate method are supported, invalid username or invalid password");
            }

        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (App.isHideDetails())
                msg = "There was problem during authenticate to ssh server";
            Logger.log(tag, msg);
        }
        return false;
    }

    final boolean startSocksForwarder() {
        try {
            // Opens a SOCKS listener on the configured port that forwards over the SSH connection.
            // socksActive is not set here, yet disconnect closes this forwarder only when that
            // flag is true.
            socksForwarder = connection.createDynamicPortForwarder(App.getSocksPort());
            Logger.log(tag, "Socks forwarder listening to 127.0.0.1:" + App.getSocksPort());
            return true;
        } catch (Exception ex) {
            Logger.log(tag, ex.getMessage());
        }
        return false;
    }

    /**
     * Undoes only the local side: the reconnect receiver, the VPN side via handler message 0 when
     * Tun2SocksService is running, and the global proxy rules. The SSH connection is left open.
     */
    private void teardown() {
        if (reconnectReceiver != null) {
            unregisterReceiver(reconnectReceiver);
            reconnectReceiver = null;
        }
        if (Tun2SocksService.isRunning())
            handler.sendEmptyMessage(0);
        stopGlobalProxy();
    }

    final void disconnect() {
        // Shutdown runs from the outermost user of the connection inward: port forwarders first,
        // then the connection, then the monitor thread. Each field is nulled so a repeated call
        // does nothing, and close errors are ignored.
        if (dynamicForwarder != null) {
            dynamicForwarder.shutdown();
            dynamicForwarder = null;
        }
        if (socksActive) {
            socksActive = false;
            try {
                socksForwarder.close();
            } catch (Exception ignored) {}
            socksForwarder = null;
        }
        if (connected) {
            connected = false;
            try {
                connection.close();
            } catch (Exception ignored) {}
            connection = null;
        }
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }
    }

    final void startDynamicForward() {
        String dynamicPorts = App.getForwardPorts();

        // An empty port setting means no extra forwarding; otherwise the whole string goes to
        // SocksForwarder as is.
        if (dynamicPorts.equals(""))
            return;

        dynamicForwarder = new SocksForwarder(connection, dynamicPorts);
        dynamicForwarder.start();
    }

    private void startMonitor() {
        // A new thread is created on every call; the previous reference is simply replaced, and
        // disconnect is what interrupts the old one.
        monitorThread = new MonitorThread(this);
        monitorThread.start();
    }

    @Override
    public void onStateChanged(int stateId) {
        // States 3 to 5 are the connected variants and get the reconnect button. States 0 to 2
        // show text only, and any other number leaves the notification unchanged.
        if (stateId == 0) {
            showNotification("Connecting", false);
        } else if (stateId == 1) {
            showNotification("Reconnecting", false);
        } else if (stateId == 2) {
            showNotification("Connection Lost", false);
        } else if (stateId == 3) {
            showNotification("Connected (Socks5)", true);
        } else if (stateId == 4) {
            showNotification("Connected (Global Proxy)", true);
        } else if (stateId == 5) {
            showNotification("Connected (VPN Service)", true);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Logger.log("SmartVPN", cause.getMessage());
        // The one-second pause comes before teardown; the connection itself is closed and rebuilt
        // only when a reconnect has been requested.
        StateNotifier.notifyState(2);
        try {
            Thread.sleep(1000);
        } catch (Exception ignored) {}
        teardown();

        if (reconnectPending) {
            disconnect();
            reconnect();
        }
    }

    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        // The stored key is host plus port, for example "example.org:22", so the same host on
        // another port is tracked as a separate entry.
        String host = hostname + ":" + String.valueOf(port);
        String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
        // With hide-details on, the host is masked in the log, while the algorithm and fingerprint
        // are always logged.
        Logger.log("SmartVPN", "Hostname: " + (App.isHideDetails()?Utils.maskHost(host):host)
                + "\nKey Algorithm: " + serverHostKeyAlgorithm
                + "\nFingger Print: " + fingerprint);
        // The first key seen for a host is kept; a different one later is refused
        SharedPreferences knownHosts = getSharedPreferences("known_hosts", MODE_PRIVATE);
        String known = knownHosts.getString(host, null);
        if (known == null)
            knownHosts.edit().putString(host, fingerprint).commit();
        else if (!known.equals(fingerprint)) {
            Logger.log(tag, "Server host key has changed, connection refused");
            return false;
        }
        return true;
    }

    final boolean startGlobalProxy() {
        CommandRunner command = new CommandRunner();
        List<String> lcommand = new ArrayList<String>();

        // Everything below needs root; without it, nothing is changed and only a message is
        // logged.
        if (command.checkRoot(true)) {

            if (App.isDnsEnabled()) {
                // These defaults are used unless custom DNS is enabled, in which case the user's
                // primary and secondary servers replace them.
                String dnsServer1 = "8.8.8.8";
                String dnsServer2 = "8.8.4.4";
                if (App.isCustomDns()) {
                    dnsServer1 = App.getPrimaryDns();
                    dnsServer2 = App.getSecondaryDns();
                }
                lcommand.add("/data/data/com.itsolution.smartvpn/files/pdnsd.sh start 127.0.0.1 " + dnsServer1 + " " + dnsServer2);
            }

            lcommand.add("/data/data/com.itsolution.smartvpn/files/redsocks.sh start " + App.getSocksPort());
            // Rules are appended in order, so the two RETURN rules for loopback and TCP port 53
            // match before the catch-all TCP redirect to 8394.
            lcommand.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
            lcommand.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
            lcommand.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports " + 8394);

            // UDP DNS queries are redirected to 8395 only when the DNS helper was started above.
            if (App.isDnsEnabled())
                lcommand.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports " + 8395);

            command.runCommands(lcommand);

            // globalProxyActive is not set here, and stopGlobalProxy does nothing unless that flag
            // is true.
            if (command.succeeded()) {
                Logger.log("Global Proxy", "Global proxy started");
                return true;
            } else {
                command.cleanup();
                Logger.log("Global Proxy", "Failed start global proxy");
            }
        } else 
            Logger.log("Global Proxy", "Global proxy need root access");

        return false;
    }

    private void stopGlobalProxy() {
        if (!globalProxyActive) return;
        // The flag is cleared before the commands run, so a second call returns at once even if
        // stopping fails.
        globalProxyActive = false;

        CommandRunner command = new CommandRunner();
        List<String> lcommand = new ArrayList<String>();

        // Flushing empties the whole nat OUTPUT chain, including rules not added by
        // startGlobalProxy.
        lcommand.add("iptables -t nat -F OUTPUT");
        lcommand.add("/data/data/com.itsolution.smartvpn/files/redsocks.sh stop");
        if (App.isDnsEnabled())
            lcommand.add("/data/data/com.itsolution.smartvpn/files/pdnsd.sh stop");

        command.runCommands(lcommand);
        command.close();

        Logger.log("Global Proxy", "Global proxy stopped");
    }

    @Override
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {   
        // Every prompt containing "password" in any letter case gets the stored password, and all
        // other prompts stay null. For example, the prompts "Password:" and "Code:" yield the
        // password and null.
        String[] responses = new String[numPrompts];
        for (int x = 0; x < numPrompts; x++) {
            if(prompt[x].toLowerCase().contains("password")) {
                responses[x] = App.getSshPassword();
            }
        }
        return responses;
    }

}
