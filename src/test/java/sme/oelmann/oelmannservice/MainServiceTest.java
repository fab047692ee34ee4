/*
 * Runs MainService against the module on a serial port and reads the results from the module's
 * command log, the broadcasts to apps and the main screen. The first test checks the start-up
 * order, the configuration sent, the foreground notification, the wake lock and the shutdown. The
 * second checks that a start after a stop delivers one page exactly once.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class MainServiceTest extends ModuleTestBase {

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startsModuleConfiguresPocsagAndStopClosesPort() throws Exception {
        // These stored values make the expected AT+PO_CONFIG line differ from the one sent with
        // the defaults.
        prefs.edit().putString(app.getString(R.string.kPOCSAG_BAUDRATE), "2400")
                .putString(app.getString(R.string.kPOCSAG_FREQUENCY), "150.125").commit();
        start(300);
        final String moduleData = app.getString(R.string.response_module_data) + ":1.0,1,0";
        await("module data", () -> toApps().contains(moduleData));
        await("configuration", () -> module.log().contains("< AT+PO=1"));
        String log = module.log();
        // ATZ must reach the module before the model query.
        assertTrue(log, log.indexOf("< ATZ") < log.indexOf("< AT+GMM?"));
        assertTrue(log, log.contains("< AT+PO_CONFIG=2,1,1,150125000"));
        assertTrue(MainService.isRunning);
        assertTrue(prefs.getBoolean(app.getString(R.string.kACTIVE), false));
        assertEquals(app.getString(R.string.service_is_running),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three fields are joined with spaces so one assertion shows all of them if it fails.
        assertEquals(app.getString(R.string.active) + " 0 1.0", text(main, R.id.tvState_r) + " "
                + text(main, R.id.tvModuleHW_r) + " " + text(main, R.id.tvModuleFW_r));

        service.destroy();
        assertFalse(MainService.isRunning);
        // Destroying the service also releases the port's wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void newStartAfterStopDecodesEachPageOnce() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.kMONITOR), true).commit();
        start(300);
        await("first start", () -> count(app.getString(R.string.response_module_data)) == 1);
        service.destroy();
        // Closing the first module frees the port so the next start can run a new module that
        // sends one page.
        module.close();

        start(300, "1234561,0,HELLO WORLD");
        await("page", () -> count("<OelmannDatagram>") > 0);
        idle();
        // idle lets any second delivery arrive before counting, so a page decoded twice would show
        // up here as 2.
        assertEquals(1, count("<OelmannDatagram>"));
        assertEquals(2, count(app.getString(R.string.response_module_data)));
    }
}
