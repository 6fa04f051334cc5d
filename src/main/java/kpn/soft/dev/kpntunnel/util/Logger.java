package kpn.soft.dev.kpntunnel.util;

import android.util.Log;

public class Logger {

    private static final StringBuilder lines = new StringBuilder();
    // Told of every new line; the main screen sets it to show the log
    public static Runnable listener;

    public static void log(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
        synchronized (lines) {
            lines.append(msg).append('\n');
        }
        Runnable current = listener;
        if (current != null) current.run();
    }

    public static String text() {
        synchronized (lines) {
            return lines.toString();
        }
    }
}
