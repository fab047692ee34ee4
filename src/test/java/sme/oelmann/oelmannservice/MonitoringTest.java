/*
 * Checks what monitoring does in the running service: signal lost after the monitor timeout and
 * restored by the next page, low-battery messages at set levels, and the log file and exception
 * file written while monitoring is on. Preferences are committed before start so the service is
 * built with them.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import sme.oelmann.oelmannservice.helpers.FileMaker;
import sme.oelmann.oelmannservice.helpers.LogHelper;

public class MonitoringTest extends ModuleTestBase {

    /**
     * Reads the content text of the posted notification with this id; these tests expect
     * notification 1 to show the in-signal or out-of-signal text.
     */
    private String notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(nm).getNotification(id)).getContentText().toString();
    }

    @Test
    public void outOfSignalAfterTimeoutRestoredByNextPage() throws Exception {
        // The module holds the page back 4000 ms, so a timeout of 1 is expected to run out first
        // and give out of service before any datagram.
        prefs.edit().putInt(app.getString(R.string.kMONITOR_TIMEOUT), 1)
                .putBoolean(app.getString(R.string.kMONITOR), true).commit();
        start(4000, "1234561,0,HELLO WORLD");
        final String out = app.getString(R.string.command_out_of_service);
        await("out of service", () -> count(out) > 0);
        assertEquals(app.getString(R.string.out_of_signal), notification(1));
        assertEquals(0, count("<OelmannDatagram>"));

        await("page", () -> count("<OelmannDatagram>") == 1);
        // Order matters: the restored command must follow the out-of-service command in the
        // broadcast list.
        assertTrue(toApps().indexOf(out) < toApps().indexOf(app.getString(R.string.command_service_restored)));
        assertEquals(app.getString(R.string.in_signal), notification(1));
    }

    @Test
    public void lowBatteryAtTheNamedLevels() throws Exception {
        start(300);
        String low = app.getString(R.string.command_low_battery);
        // Paired arrays give each level and the running total expected after it. 50 adds nothing,
        // the first 25 adds one and the repeated 25 nothing. 20 adds one, its repeat and 15
        // nothing, and 10 adds one. So only the first 25, the first 20 and 10 are reported.
        int[] levels = {50, 25, 25, 20, 20, 15, 10};
        int[] expected = {0, 1, 1, 2, 2, 2, 3};
        for (int i = 0; i < levels.length; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", levels[i]));
            idle();
            assertEquals("level " + levels[i], expected[i], count(low));
        }
    }

    @Test
    public void logRecordingAndExceptionFile() throws Exception {
        // The default uncaught-exception handler called below is expected to be in place once this
        // activity and the service have been set up.
        Robolectric.buildActivity(MainActivity.class).setup();
        LogHelper.allow = true;
        prefs.edit().putBoolean(app.getString(R.string.kMONITOR), true).commit();
        start(300, "1234561,0,HELLO WORLD");
        await("page", () -> count("<OelmannDatagram>") == 1);
        // Takes the log files in FileMaker.dir ending in _log.txt; the first one listed must
        // contain both the +PO_READ answer and the page text.
        File[] logs = new File(FileMaker.dir).listFiles((d, name) -> name.endsWith("_log.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("+PO_READ") && log.contains("HELLO WORLD"));

        // This manager permits everything except System.exit, which it turns into a
        // SecurityException carrying the status. That way the handler's exit shows up as an
        // exception instead of ending the test JVM, and status 2 is expected.
        SecurityManager exitBlocker = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitBlocker);
        try {
            // Calls the handler directly on this thread; before exiting it must have written the
            // exception to service_exceptions.txt.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("port gone"));
        } catch (SecurityException expected) {
            assertEquals("exit 2", expected.getMessage());
        } finally {
            // Cleared in finally so the following tests run without the manager even when the
            // assertion fails.
            System.setSecurityManager(null);
        }
        String saved = new String(Files.readAllBytes(new File(FileMaker.dir + "service_exceptions.txt").toPath()));
        assertTrue(saved, saved.contains("IllegalStateException: port gone"));
    }
}
