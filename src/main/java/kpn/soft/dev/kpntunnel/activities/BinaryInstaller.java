/*
 * Makes sure the helper binaries and shell scripts exist in the app's fixed files directory, so
 * other code can run them. When any expected file is missing, run wipes the directory and copies
 * every binary from the PIE or plain asset folder. It then copies the scripts and sets permissions
 * through one CommandRunner batch. The three private helpers do the file checking, copying and
 * deleting for run.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.CommandRunner;
import kpn.soft.dev.kpntunnel.util.Constants;
import kpn.soft.dev.kpntunnel.util.Utils;

class BinaryInstaller implements Runnable {

    final MainActivity activity;

    BinaryInstaller(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Depth-first, so a directory's children are removed before the directory itself; an empty
     * directory can be deleted, a non-empty one cannot.
     */
    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            for (File child: children)
                deleteRecursively(child);
        }
        f.delete();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; it neither flushes nor closes, so the
     * caller owns both streams.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while (true) {
            bytesRead = input.read(buffer);
            if (bytesRead == -1) break;
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * True only when the directory exists and every name in both lists is present inside it; with
     * both lists empty, the directory alone is enough.
     */
    private boolean binariesPresent() {
        if (new File("/data/data/com.itsolution.smartvpn/files").exists()) {
            for (String item : Constants.binaries)
                if (!new File("/data/data/com.itsolution.smartvpn/files/" + item).exists())
                    return false;
            for (String item : Constants.scripts)
                if (!new File("/data/data/com.itsolution.smartvpn/files/" + item).exists())
                    return false;
            return true;
        }
        return false;
    }

    /**
     * Each asset path is the prefix plus the item name, for example "bin/pie/" + item. Every file
     * is written under the files directory with the same name. The first failure is logged and
     * returns false, leaving files already copied in place.
     */
    private boolean extractAssets(String[] items, String archType) {
        AssetManager am = App.getInstance().getAssets();
        try {
            for (String item : items) {
                try (InputStream is = am.open(archType + item);
                     OutputStream os = new FileOutputStream("/data/data/com.itsolution.smartvpn/files/" + item)) {
                    copyStream(is, os);
                    os.flush();
                }
            }
            return true;
        } catch (Exception ex) {
            App.log(null, "Initialize binaries failed, " + ex);
        }
        return false;
    }

    // Recreates the files directory from the bundled assets when any binary or script is missing
    public void run() {
        if ( !binariesPresent()) {
            CommandRunner command = new CommandRunner();
            List<String> lcommand = new ArrayList<String>();
            File fbase = new File("/data/data/com.itsolution.smartvpn/files");
            // Clearing the whole directory drops partial or stale files, so nothing from an
            // earlier incomplete install is mixed with the new copies.
            if(fbase.exists()) deleteRecursively(fbase);
            fbase.mkdir();
            // Utils.usePie selects which asset folder the binaries come from; the scripts always
            // come from "shell/".
            if (Utils.usePie) {
                if (!extractAssets(Constants.binaries,"bin/pie/")) return;
            } else {
                if (!extractAssets(Constants.binaries,"bin/")) return;
            }
            if (!extractAssets(Constants.scripts,"shell/")) return;
            // The directory gets 771 and each script and binary gets 700; all the changes go out
            // as one command list, and a failed copy above returns before any of them run.
            lcommand.add("chmod 771 /data/data/com.itsolution.smartvpn/files");
            for (String item : Constants.scripts)
                lcommand.add("chmod 700 /data/data/com.itsolution.smartvpn/files/" + item);
            for (String item : Constants.binaries)
                lcommand.add("chmod 700 /data/data/com.itsolution.smartvpn/files/" + item);
            command.runCommandList(lcommand);
            // The outcome is only logged, so callers of run cannot tell success from failure.
            if (command.succeeded()) {
                App.log(null,"All binary prepared");
            } else {
                App.log(null, command.errorOutput());
            }
        }
    }
}
