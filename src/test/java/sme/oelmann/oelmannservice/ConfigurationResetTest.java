/*
 * Exercises the settings page's export, import and reset actions against the shared preferences
 * and the public Downloads directory. The first test checks the rules for export names. It then
 * exports a file, changes the baud rate, imports the file to restore the old rate and deletes it,
 * and finally checks that two bad files are rejected. The second test resets the settings and
 * checks the defaults and the service start request. It then checks that a second reset sends the
 * module configuration again and that the signal monitor does not report out of service.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import sme.oelmann.oelmannservice.timers.Timers;

public class ConfigurationResetTest extends SettingsTestBase {

    /**
     * The latest toast is the only feedback the file actions give the test.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills in the export dialog's file name and presses Save; the dialog stays open, so several
     * names can be tried on it.
     */
    private void save(Dialog name, String file) {
        ((EditText) name.findViewById(R.id.etFileName)).setText(file);
        name.findViewById(R.id.bSave).performClick();
        idle();
    }

    /**
     * Writes content as one serialized object, imports it as the first item of the file list and
     * returns the resulting toast. The file is deleted afterwards so the same name can be used
     * again.
     */
    private String importFile(File file, Object content) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(content);
        }
        click(R.string.kIMPORT);
        ((ListView) dialog().findViewById(R.id.lvFileList)).performItemClick(null, 0, 0);
        idle();
        file.delete();
        return toast();
    }

    @Test
    public void exportChecksNameImportAppliesAndDeletes() throws Exception {
        String baud = app.getString(R.string.kPOCSAG_BAUDRATE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        openSettings();
        header(2);
        click(R.string.kIMPORT);
        // Downloads holds no configuration file yet, so import reports that the directory has
        // none.
        assertEquals(app.getString(R.string.no_files_in_dir), toast());

        prefs.edit().putString(baud, "2400").commit();
        click(R.string.kEXPORT);
        Dialog name = dialog();
        assertTrue(((EditText) name.findViewById(R.id.etFileName)).getText().toString().endsWith(".cfg"));
        // An empty name produces the no-files message rather than a name error.
        save(name, "");
        assertEquals(app.getString(R.string.no_files_in_dir), toast());
        save(name, "test.txt");
        assertEquals(app.getString(R.string.invalid_file_extension), toast());
        // A name of only ".cfg" has the right extension but is too short.
        save(name, ".cfg");
        assertEquals(app.getString(R.string.file_name_short), toast());
        save(name, "test.cfg");
        // The file is written only after this confirmation, and then the saved toast appears.
        ok();
        assertEquals(app.getString(R.string.settings_saved), toast());
        assertTrue(new File(downloads, "test.cfg").exists());

        // The baud rate is changed after the export so the import visibly restores 2400.
        prefs.edit().putString(baud, "512").commit();
        click(R.string.kIMPORT);
        ((ListView) dialog().findViewById(R.id.lvFileList)).performItemClick(null, 0, 0);
        idle();
        assertEquals(app.getString(R.string.preferences_read), toast());
        // Import first reports the file as read and applies it on confirmation; a second
        // confirmation deletes the file.
        ok();
        assertEquals("2400", prefs.getString(baud, ""));
        ok();
        assertEquals(app.getString(R.string.file_was_deleted), toast());
        assertFalse(new File(downloads, "test.cfg").exists());

        File other = new File(downloads, "other.cfg");
        // A serialized String is not a map and is rejected.
        assertEquals(app.getString(R.string.invalid_file_content), importFile(other, "not a map"));
        HashMap<String, Object> map = new HashMap<>();
        // Ten entries, where k9 holds a Date instead of an int; this map is rejected too.
        for (int i = 0; i < 9; i++) map.put("k" + i, i);
        map.put("k9", new Date());
        assertEquals(app.getString(R.string.invalid_file_content), importFile(other, map));
    }

    @Test
    public void resetWritesDefaultsStartsServiceAndReconfiguresModule() throws Exception {
        prefs.edit().putString(app.getString(R.string.kPOCSAG_BAUDRATE), "512")
                .putString(app.getString(R.string.kPOCSAG_FREQUENCY), "150.000")
                .putBoolean(app.getString(R.string.kPOCSAG_POLARITY), false)
                .putString(app.getString(R.string.kLIST_RIC), "1234561,")
                .putString(app.getString(R.string.kLIST_SELECTED_RICS), "1234561,").commit();
        openSettings();
        header(3);
        click(R.string.kRESET_SETTINGS);
        ok();
        assertEquals(app.getString(R.string.settings_reset), toast());
        assertEquals("1200", prefs.getString(app.getString(R.string.kPOCSAG_BAUDRATE), ""));
        // The "x" fallback proves that reset stores both RIC keys with empty values instead of
        // removing them.
        assertEquals("", prefs.getString(app.getString(R.string.kLIST_SELECTED_RICS), "x"));
        assertEquals("", prefs.getString(app.getString(R.string.kLIST_RIC), "x"));

        // peek leaves the start request queued; the service is then started through the base
        // class.
        assertEquals(MainService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        start(300);
        await("configuration", () -> module.log().contains("< AT+PO_CONFIG=1,1,1,465970000"));
        click(R.string.kRESET_SETTINGS);
        ok();
        // Splitting on the command gives three pieces only when it occurs twice, e.g. "a X b X c".
        await("second configuration", () -> module.log().split("AT\\+PO_CONFIG=1,1,1,465970000").length == 3);
        // the monitor runs again with the default timeout, 90 s: a count of 60 does not reach it
        Field counters = Timers.class.getDeclaredField("counters");
        // counters is a private static field, so it is reached by reflection and read with a null
        // instance.
        counters.setAccessible(true);
        ((List<Integer>) counters.get(null)).set(Timers.TIMER_SIGNAL_MONITORING, 60);
        // The sleep gives the timer time to tick, and idle then runs the queued work, so an
        // out-of-service broadcast would have arrived.
        Thread.sleep(2500);
        idle();
        assertEquals(0, count(app.getString(R.string.command_out_of_service)));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
