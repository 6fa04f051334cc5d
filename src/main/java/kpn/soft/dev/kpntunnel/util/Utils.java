/*
 * Gathers small static helpers used by the services and screens.
 */
package kpn.soft.dev.kpntunnel.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kpn.soft.dev.kpntunnel.activities.MainActivity;

public class Utils {

    // Android 4.1 and later run position independent binaries
    public static final boolean usePie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * With request code 0 and no flags, every call asks for the same PendingIntent, one that opens
     * MainActivity.
     */
    public static PendingIntent contentIntent(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
    }

    public static String maskHost(String host) {
        return host.replaceAll("[^.:]", "*");
    }
}
