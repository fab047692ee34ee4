/*
 * Checks the general settings page. The Active switch starts the service at once, but it stops the
 * service only after a warning sound and a confirmation. The signal-monitoring,
 * duplicate-suppression and log switches enable their dependent settings and start or stop the
 * matching timers. Changes are made by clicks on the page, and the results are read back from the
 * stored preferences, the Timers state and the latest toast.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.SwitchPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import sme.oelmann.oelmannservice.customviews.LargeNumberPicker;
import sme.oelmann.oelmannservice.helpers.LogHelper;
import sme.oelmann.oelmannservice.timers.Timers;

public class GeneralSettingsTest extends SettingsTestBase {

    /**
     * Opens a number setting, sets its LargeNumberPicker to value and confirms.
     */
    private void pick(int key, int value) {
        click(key);
        ((LargeNumberPicker) dialog().findViewById(R.id.np)).setValue(value);
        ok();
    }

    @Test
    public void activeSwitchStartsAndAfterWarningStopsService() throws Exception {
        // Giving the deactivate sound a 300 ms duration lets ShadowMediaPlayer prepare and play
        // it. The create listener collects every player so the newest one can be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.deactivate),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openSettings();
        header(1);
        SwitchPreference active = (SwitchPreference) pref(R.string.kACTIVE);
        assertFalse(active.isChecked());

        click(R.string.kACTIVE);
        assertEquals(MainService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        start(300);
        assertTrue(MainService.isRunning);
        await("module data", () -> count(app.getString(R.string.response_module_data)) == 1);

        click(R.string.kACTIVE);
        // Switching off first plays the deactivate sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        quit();
        // After quit the switch and its stored value are still on, and no stop was requested.
        assertTrue(active.isChecked() && prefs.getBoolean(app.getString(R.string.kACTIVE), false));
        assertNull(shadowOf(app).getNextStoppedService());

        click(R.string.kACTIVE);
        ok();
        // A second attempt that is confirmed requests the stop; destroying the service then clears
        // isRunning.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MainService.isRunning);
    }

    @Test
    public void monitoringDuplicatesAndLogSwitches() throws Exception {
        start(300);
        openSettings();
        header(1);
        click(R.string.kSIGNAL_MONITORING);
        // The first click turns monitoring off, so monitoring was on by default; this disables the
        // timeout and stops the timer.
        assertFalse(pref(R.string.kMONITOR_TIMEOUT).isEnabled() || Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING));
        click(R.string.kSIGNAL_MONITORING);
        assertTrue(pref(R.string.kMONITOR_TIMEOUT).isEnabled() && Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING));
        pick(R.string.kMONITOR_TIMEOUT, 30);
        assertEquals(30, prefs.getInt(app.getString(R.string.kMONITOR_TIMEOUT), 0));
        // Changing the timeout while monitoring is on leaves the timer running.
        assertTrue(Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING));

        // Full-message depends on duplicate suppression, which starts off.
        assertFalse(pref(R.string.kFULL_MESSAGE).isEnabled());
        click(R.string.kSUPPRESS_DUPLICATED);
        assertTrue(pref(R.string.kFULL_MESSAGE).isEnabled() && pref(R.string.kACTIVITY_TIME).isEnabled());
        assertTrue(Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE));
        click(R.string.kFULL_MESSAGE);
        assertTrue(prefs.getBoolean(app.getString(R.string.kFULL_MESSAGE), false));
        pick(R.string.kACTIVITY_TIME, 45);
        assertEquals(45, prefs.getInt(app.getString(R.string.kACTIVITY_TIME), 0));
        assertTrue(Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE));
        click(R.string.kSUPPRESS_DUPLICATED);
        // Turning suppression off disables the activity time and stops its timer.
        assertFalse(pref(R.string.kACTIVITY_TIME).isEnabled() || Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE));

        click(R.string.kENABLE_LOG);
        // The log switch toggles the static LogHelper.allow flag and shows a toast each way.
        assertTrue(LogHelper.allow);
        assertEquals(app.getString(R.string.log_recording_started), ShadowToast.getTextOfLatestToast());
        click(R.string.kENABLE_LOG);
        assertFalse(LogHelper.allow);
        assertEquals(app.getString(R.string.log_recording_ended), ShadowToast.getTextOfLatestToast());
    }
}
