package kpn.soft.dev.kpntunnel.util;

public class Constants {

    public static final String[] binaries = {"pdnsd", "redsocks"};
    public static final String[] scripts = {"pdnsd.sh", "redsocks.sh"};

    // Hidden values that KPNCore decodes; they are not part of this source
    public static final String licenseKey = "";
    public static final String appTitle = "";
    public static final String appVersion = "";
}
