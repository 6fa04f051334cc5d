/*
 * Runs as a foreground service that holds process-level helpers for the app's lifetime. onCreate
 * builds the ProcessMonitor, and optionally starts a heartbeat thread and takes a partial wake
 * lock, each according to an App setting. onStartCommand starts the monitor and posts the
 * notification. onDestroy sends message 0 to SocketHandler, releases the lock, shuts the helpers
 * down and leaves the foreground state.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;

import com.itsolution.smartvpn.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.Constants;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.Utils;

public class SocketService extends Service {

    /**
     * A weak reference lets the static isRunning answer without holding a destroyed service in
     * memory; onDestroy clears it.
     */
    private static WeakReference instance = null;
    private PowerManager.WakeLock wakeLock = null;
    private HeartbeatThread heartbeatThread;
    private ProcessMonitor processMonitor;
    @SuppressLint("HandlerLeak")
    Handler handler = new SocketHandler(this);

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
        processMonitor = new ProcessMonitor(this);

        if (App.isHeartbeatEnabled()) {
            // The heartbeat thread exists only when the setting was on at creation; onDestroy
            // null-checks it for that reason.
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.start();
        }

        if (App.isWakeLockEnabled()) {
            // A partial wake lock keeps the CPU running with the screen off. It is created once
            // per instance and released in onDestroy only if it is still held.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartVPN");
            }

            wakeLock.acquire();
            Logger.log("Wakelock", "Wakelock acquired");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The message goes out before the wake lock and helpers are released, so SocketHandler
        // runs while they may still be active.
        handler.sendEmptyMessage(0);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Logger.log("Wakelock", "Wakelock released");
        }

        if (heartbeatThread != null) heartbeatThread.shutdown();
        if (processMonitor != null) processMonitor.shutdown();

        stopForeground(true);
        clearRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    
        super.onStartCommand(intent, flags, startId);
        processMonitor.start();
        showForegroundNotification();
        return START_STICKY;
    }
 
    private void showForegroundNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        String.format("%s %s", 
                KPNCore.parseValidate(Constants.appTitle),
                KPNCore.parseValidate(Constants.appVersion));
        notificationBuilder.setContentTitle("SmartVPN");
        notificationBuilder.setContentText("Running in Foreground");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentIntent(Utils.contentIntent(this));

        // This id differs from the one SSHTunnelService posts under, so both foreground
        // notifications can be shown at once.
        startForeground(391995, notificationBuilder.build());
    }

}
