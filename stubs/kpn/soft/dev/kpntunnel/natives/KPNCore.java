// Stand-in for the app's native library: parseValidate decodes and validates nothing and returns null.
package kpn.soft.dev.kpntunnel.natives;

public class KPNCore {

    public static String parseValidate(String value) { return null; }
}
