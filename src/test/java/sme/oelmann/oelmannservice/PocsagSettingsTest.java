/*
 * Walks the POCSAG settings header and checks that each change is stored and, where it concerns
 * the module, sent as a new AT+PO_CONFIG line. From the steps below, baud rate sets the first of
 * the four fields, response the second, polarity the third and frequency the last, in Hz, so
 * 458970000 is shown as 458.970.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.SwitchPreference;

import org.junit.Test;

import sme.oelmann.oelmannservice.core.POCSAGProcessor;

public class PocsagSettingsTest extends SettingsTestBase {

    /**
     * Matches up to the newline so that a config that is only a prefix of a longer one does not
     * count.
     */
    private void awaitConfig(final String config) throws Exception {
        await(config, () -> module.log().contains("< AT+PO_CONFIG=" + config + "\n"));
    }

    @Test
    public void pocsagSettingsSwitchDecoderAndReconfigureModule() throws Exception {
        start(300);
        awaitConfig("1,1,1,465970000");
        openSettings();
        header(0);

        click(R.string.kPOCSAG_EXTENSION);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 0);
        idle();
        assertEquals(POCSAGProcessor.PT_OELMANN, POCSAGProcessor.pocsagType);
        assertEquals(app.getString(R.string.oelmann), pref(R.string.kPOCSAG_EXTENSION).getSummary());

        ((ListPreference) pref(R.string.kPOCSAG_BAUDRATE)).setValue("9600");
        click(R.string.kPOCSAG_BAUDRATE);
        ok();
        assertEquals("9600", prefs.getString(app.getString(R.string.kPOCSAG_BAUDRATE), ""));
        click(R.string.kPOCSAG_BAUDRATE);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        ok();
        awaitConfig("0,1,1,465970000");

        click(R.string.kPOCSAG_FREQUENCY);
        dialog().findViewById(R.id.bVHF).performClick();
        ok();
        awaitConfig("0,1,1,150970000");
        click(R.string.kPOCSAG_FREQUENCY);
        dialog().findViewById(R.id.bUHF).performClick();
        ok();
        awaitConfig("0,1,1,458970000");
        assertEquals("458.970", pref(R.string.kPOCSAG_FREQUENCY).getSummary());

        click(R.string.kPOCSAG_POLARITY);
        awaitConfig("0,1,0,458970000");
        click(R.string.kPOCSAG_RESPONSE);
        awaitConfig("0,0,0,458970000");

        SwitchPreference monitor = (SwitchPreference) pref(R.string.kMONITOR);
        click(R.string.kMONITOR);
        // Cancelling the monitor dialog must leave both the switch and the stored value off, while
        // confirming must turn both on.
        quit();
        assertFalse(monitor.isChecked() || prefs.getBoolean(app.getString(R.string.kMONITOR), true));
        click(R.string.kMONITOR);
        ok();
        assertTrue(monitor.isChecked() && prefs.getBoolean(app.getString(R.string.kMONITOR), false));
    }
}
