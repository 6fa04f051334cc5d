/*
 * True when VpnService.prepare returns null, meaning VPN consent was already given.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Context;
import android.net.VpnService;

class VpnPrepareChecker {

    static boolean isPrepared(Context context) {
        return VpnService.prepare(context) == null;
    }
}
