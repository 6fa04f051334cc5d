/*
 * Runs the VPN side of the tunnel, driven by intent actions. "START_VPN_SERVICE" first clears any
 * earlier run: it stops native Tun2Socks, closes the tun descriptor and stops the DNS helper.
 * Then, if the VPN is prepared and the helper starts, it launches a TunThread that is given this
 * service. "STOP_VPN_SERVICE" and onDestroy run the same cleanup, and the package-visible builder
 * helpers let that thread set up address families and allowed apps.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.CommandRunner;
import kpn.soft.dev.kpntunnel.util.Logger;

public class Tun2SocksService extends VpnService {

    private static WeakReference instance = null;
    final int port = 7300;
    /**
     * Package-visible so the tunnel thread can store the descriptor; closeTunInterface is the only
     * place it is closed here.
     */
    ParcelFileDescriptor tunInterface = null;
    final String serviceLabel = "Vpn Service";
    private Thread vpnThread = null;
    /**
     * Only decides whether stopping the helper logs "Pdnsd stoped"; the stop command runs either
     * way.
     */
    private boolean pdnsdStarted = false;

    public static boolean isRunning() {
        if (instance == null) return false;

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
    public void onCreate() {
        super.onCreate();
        markRunning();
        Locale.setDefault(new Locale("en"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    
        super.onStartCommand(intent, flags, startId);
        // A sticky restart can deliver a null intent; with no action, nothing is started or
        // stopped and the service just stays up.
        String action  = intent != null ? intent.getAction() : null;

        if (action != null) {
            if(action.equals("START_VPN_SERVICE")) {
                // Cleaning up first means a repeated start never leaves an old tunnel or DNS
                // helper running next to the new one.
                Tun2Socks.Stop();
                closeTunInterface(true);
                managePdnsd(false);

                if (VpnPrepareChecker.isPrepared(this)) {
                    pdnsdStarted = managePdnsd(true);
                    // managePdnsd returns true when DNS is disabled, so the thread still starts in
                    // that case; it is skipped only when the helper was needed and failed.
                    if (pdnsdStarted) {
                        createThread();
                        vpnThread.start();
                    }
                }
            } else if (action.equals("STOP_VPN_SERVICE")) {
                // The running flag is cleared before cleanup, so isRunning reports false at once.
                // stopSelf then leads to onDestroy, which repeats the cleanup, and the repeat is
                // harmless because close errors are swallowed and the stop log is suppressed.
                clearRunning();
                Tun2Socks.Stop();
                managePdnsd(false);
                closeTunInterface(false);
                stopSelf();
            }
        }

        return START_STICKY;
    }

    // Also reached when the system stops the service or the VPN is revoked
    @Override
    public void onDestroy() {
        clearRunning();
        Tun2Socks.Stop();
        managePdnsd(false);
        closeTunInterface(false);
        super.onDestroy();
    }

    private void clearRunning() {
        instance = null;
    }

    private boolean managePdnsd(boolean load) {
        if (App.isDnsEnabled()) {
            CommandRunner command = new CommandRunner();
            List<String> lcommand = new ArrayList<String>();

            if (load) {
                String dnsServer1 = "8.8.8.8";
                String dnsServer2 = "8.8.4.4";
                if (App.isCustomDns()) {
                    dnsServer1 = App.getPrimaryDns();
                    dnsServer2 = App.getSecondaryDns();
                }
                lcommand.add("/data/data/com.itsolution.smartvpn/files/pdnsd.sh start 0.0.0.0 " + dnsServer1 + " " + dnsServer2);
                command.runCommandList(lcommand);
                if (command.succeeded()) {
                    Logger.log("Pdnsd", "Pdnsd started");
                } else {
                    command.cleanup();
                    Logger.log("Pdnsd", "Failed to starting pdnsd");
                    return false;
                }
            } else {
                command.runCommand("/data/data/com.itsolution.smartvpn/files/pdnsd.sh stop");
                if (pdnsdStarted) {
                    pdnsdStarted = false;
                    Logger.log("Pdnsd", "Pdnsd stoped");
                }
            }
        }

        return true;
    }

    /**
     * A null or already closed descriptor is covered by the swallowed exception. The start path
     * nulls the field, while the stop paths keep the closed reference.
     */
    private void closeTunInterface(boolean setNull) {
        try {
            tunInterface.close();
        } catch (Exception ignored) {}
        if (setNull)
            tunInterface = null;
    }

    private void createThread() {
        // A new thread object is made on every start, because a finished thread cannot be started
        // again.
        vpnThread = new TunThread(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void allowFamilies(VpnService.Builder b) {
        b.allowFamily(OsConstants.AF_INET);
        b.allowFamily(OsConstants.AF_INET6);
    }

    // Routes every installed app except this one through the VPN
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void addAllowedApps(VpnService.Builder b) {
        // Skipping this app keeps its own connections, such as the SSH link, off the tunnel. A
        // package that addAllowedApplication rejects is skipped so the rest can still be added.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo app : packages) {
            String pkg = app.packageName;
            if (!pkg.equals(getPackageName()))
                try {
                    b.addAllowedApplication(pkg);
                } catch (Exception ignored) {}
        }
    }

}
