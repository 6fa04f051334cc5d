/*
 * Gives code anywhere in the process the running Application and reads each tunnel setting from
 * the default shared preferences, with a default when the key is absent. onCreate must store the
 * instance before any getter runs, because preferences() builds the store from it. Numbers are
 * stored as strings and parsed on every read, so a value changed on the settings screen is seen at
 * the next call.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kpn.soft.dev.kpntunnel.util.Logger;

public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs Application.onCreate before it creates any activity, service or receiver,
        // so the static getters below have a Context from the start.
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static void log(String tag, String msg) {
        Logger.log(tag, msg);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    private static String text(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    /**
     * The default passes through String.valueOf so that an absent key parses the same way, e.g.
     * sshPort missing gives "22" and then 22. A stored value that is not a whole number makes
     * parseInt throw NumberFormatException.
     */
    private static int number(String key, int defaultValue) {
        return Integer.parseInt(text(key, String.valueOf(defaultValue)));
    }

    private static boolean flag(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static String getMode() { return text("mode", "Socks5"); }
    public static String getSshHost() { return text("sshHost", ""); }
    public static int getSshPort() { return number("sshPort", 22); }
    public static String getSshUser() { return text("sshUser", ""); }
    public static String getSshPassword() { return text("sshPassword", ""); }
    public static int getProxyPort() { return number("proxyPort", 8989); }
    public static int getSocksPort() { return number("socksPort", 1080); }
    public static String getForwardPorts() { return text("forwardPorts", ""); }
    public static int getConnectTimeout() { return number("connectTimeout", 30); }
    public static String getPrimaryDns() { return text("primaryDns", "8.8.8.8"); }
    public static String getSecondaryDns() { return text("secondaryDns", "8.8.4.4"); }
    public static boolean isCompressionEnabled() { return flag("compression", false); }
    public static boolean isHideDetails() { return flag("hideDetails", false); }
    public static boolean isDnsEnabled() { return flag("dns", true); }
    public static boolean isCustomDns() { return flag("customDns", false); }
    public static boolean isHeartbeatEnabled() { return flag("heartbeat", true); }
    public static boolean isWakeLockEnabled() { return flag("wakeLock", true); }
    public static boolean isNotificationSoundEnabled() { return flag("notificationSound", true); }
}
