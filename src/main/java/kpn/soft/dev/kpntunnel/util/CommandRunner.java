package kpn.soft.dev.kpntunnel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

// Runs shell commands: runCommand and runCommandList in sh, runCommands in the root shell (su)
public class CommandRunner {

    private int exitCode = -1;
    private String errors = "";

    // With useSu, whether su gives a root shell; else whether sh already runs as root
    public boolean checkRoot(boolean useSu) {
        run(useSu ? "su" : "sh", Collections.singletonList("[ \"$(id -u)\" = 0 ]"));
        return succeeded();
    }

    public void runCommand(String command) {
        runCommandList(Collections.singletonList(command));
    }

    public void runCommandList(List<String> commands) {
        run("sh", commands);
    }

    public void runCommands(List<String> commands) {
        run("su", commands);
    }

    // Feeds the commands to the shell, stopping at the first that fails
    private void run(String shell, List<String> commands) {
        try {
            Process process = new ProcessBuilder(shell)
                    .redirectOutput(new File("/dev/null")).start();
            OutputStream input = process.getOutputStream();
            for (String command : commands)
                input.write((command + " || exit $?\n").getBytes());
            input.close();
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            InputStream stream = process.getErrorStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = stream.read(buffer)) != -1; )
                error.write(buffer, 0, n);
            exitCode = process.waitFor();
            errors = error.toString();
        } catch (Exception ex) {
            exitCode = -1;
            errors = String.valueOf(ex.getMessage());
        }
    }

    public boolean succeeded() {
        return exitCode == 0;
    }

    public String errorOutput() {
        return errors;
    }

    // Forgets the result of the last run
    public void cleanup() {
        exitCode = -1;
        errors = "";
    }

    public void close() {
        cleanup();
    }
}
