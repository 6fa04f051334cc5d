/*
 * Checks the main screen under Robolectric: its widgets, settings edited on screen reaching App,
 * the installer leaving its files executable, log lines from other threads reaching the screen,
 * the password cipher, and the command runner. open and await also serve the other tests for
 * launching the app and waiting on background work.
 */
package kpn.soft.dev.kpntunnel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.itsolution.smartvpn.R;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.CommandRunner;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.PasswordCipher;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    // Opens the app as the launcher does, with the device's data folder in place
    public static MainActivity open() {
        // The installer writes into the files folder under this path, so the path must exist on
        // the machine running the tests.
        new File("/data/data/com.itsolution.smartvpn").mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.itsolution.smartvpn");
        // Confirms that the launcher entry points at MainActivity before building the activity
        // with that intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about 30 seconds, 300 times with 100 ms sleeps, and runs queued
        // main-thread work before each check so that posted UI updates land.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    @Test
    public void opensMainScreenAndHidesAdContainerWithoutAd() {
        MainActivity activity = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start", ((Button) activity.findViewById(R.id.start)).getText().toString());
        assertNotNull(activity.findPreference("sshHost"));
        assertNotNull(activity.findViewById(R.id.log));
        // No ad loads in the test, so the failed-load path is expected to have hidden the
        // container.
        assertEquals(View.GONE, activity.adContainer.getVisibility());
    }

    @Test
    public void settingChangedOnScreenIsWhatAppReads() {
        ((EditTextPreference) open().findPreference("socksPort")).setText("1090");
        // The string "1090" saved by the preference comes back parsed as 1090.
        assertEquals(1090, App.getSocksPort());
    }

    @Test
    public void installsScriptsAndBinariesExecutable() throws Exception {
        File files = new File("/data/data/com.itsolution.smartvpn/files");
        // Removes pdnsd first, so the check below runs on a file written during this launch.
        new File(files, "pdnsd").delete();
        // Only log text added after this mark is searched, so older lines with the same words
        // cannot end the wait.
        int mark = Logger.text().length();
        open();
        await(() -> Logger.text().substring(mark).contains("All binary prepared"));
        // Each binary and script must end as 0700, read, write and execute for the owner only.
        for (String name : new String[] {"pdnsd", "redsocks", "pdnsd.sh", "redsocks.sh"})
            assertEquals("rwx------", java.nio.file.attribute.PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(new File(files, name).toPath())));
    }

    @Test
    public void logLineShowsOnMainScreen() throws Exception {
        TextView log = open().findViewById(R.id.log);
        // Logging from a separate thread goes through the listener's runOnUiThread path; await
        // idles the main looper so the posted update runs.
        Thread thread = new Thread(() -> Logger.log("Test", "a line from a worker"));
        thread.start();
        thread.join();
        await(() -> log.getText().toString().contains("a line from a worker"));
    }

    @Test
    public void passwordCipherRoundTripAndWrongKey() throws Exception {
        String encrypted = new PasswordCipher("key").encrypt("secret");
        assertEquals("secret", new PasswordCipher("key").decrypt(encrypted));
        try {
            // A wrong key may either throw GeneralSecurityException or decrypt to other text; both
            // pass, and only getting "secret" back fails.
            assertNotEquals("secret", new PasswordCipher("other").decrypt(encrypted));
        } catch (GeneralSecurityException expected) {}
    }

    @Test
    public void failingCommandReportsItsError() {
        CommandRunner command = new CommandRunner();
        // Each command is followed by || exit, so the failing ls ends the shell before echo runs,
        // and "never" never reaches stderr.
        command.runCommandList(java.util.Arrays.asList("ls /missing-folder", "echo never >&2"));
        assertFalse(command.succeeded());
        assertTrue(command.errorOutput().contains("missing-folder"));
        assertFalse(command.errorOutput().contains("never"));
    }
}
