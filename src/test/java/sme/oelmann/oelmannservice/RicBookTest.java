/*
 * Drives the RIC book dialog from the POCSAG header. It checks input errors shown by toast, the
 * limit of 64 entries, saving a selection and deleting. Sending TEST_POCSAG as an apps command is
 * expected to give a datagram only for a selected RIC, so it shows whether the saved selection
 * reached the service.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RicBookTest extends SettingsTestBase {

    private void add(Dialog book, String ric, String name) {
        ((EditText) book.findViewById(R.id.etRIC_d)).setText(ric);
        ((EditText) book.findViewById(R.id.etName_d)).setText(name);
        book.findViewById(R.id.bAdd).performClick();
    }

    @Test
    public void addSaveSelectionAndDelete() throws Exception {
        start(300);
        // Waits for exactly one module data response before opening the settings.
        await("module data", () -> count(app.getString(R.string.response_module_data)) == 1);
        openSettings();
        header(0);
        click(R.string.kRIC_BOOK);
        Dialog book = dialog();
        ListView list = (ListView) book.findViewById(R.id.lvRICBook);

        add(book, "", "Alpha");
        assertEquals(app.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        // A comma in the name is refused, since the stored lists are comma-separated.
        add(book, "7", "Smith, John");
        assertEquals(app.getString(R.string.comma_in_name), ShadowToast.getTextOfLatestToast());
        add(book, "1234561", "Alpha");
        add(book, "1234561", "Beta");
        assertEquals(app.getString(R.string.ric_contains), ShadowToast.getTextOfLatestToast());
        // 1234561 plus the 63 entries 2 to 64 fill the book to 64, so adding 65 is refused and the
        // count stays 64.
        for (int i = 2; i <= 64; i++) add(book, String.valueOf(i), "R" + i);
        assertEquals(64, list.getCount());
        add(book, "65", "R65");
        assertEquals(app.getString(R.string.max_number), ShadowToast.getTextOfLatestToast());
        assertEquals(64, list.getCount());

        send("TEST_POCSAG");
        assertEquals(0, count("<OelmannDatagram>"));
        // Selects position 0, which is 1234561, and saving stores it as "1234561,".
        list.performItemClick(null, 0, 0);
        book.findViewById(R.id.bSave_d).performClick();
        idle();
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("1234561,", prefs.getString(app.getString(R.string.kLIST_SELECTED_RICS), ""));
        send("TEST_POCSAG");
        assertEquals(1, count("<destination>1234561</destination>"));

        // Clicking position 1 adds RIC 2 to the selection still holding 1234561, so delete removes
        // both. That leaves 64 − 2 = 62 entries and no selected RICs, and the stored list now
        // starts with 3.
        list.performItemClick(null, 1, 0);
        book.findViewById(R.id.bDel_d).performClick();
        assertEquals(62, list.getCount());
        assertEquals("", prefs.getString(app.getString(R.string.kLIST_SELECTED_RICS), "x"));
        assertEquals(62, prefs.getString(app.getString(R.string.kLIST_RIC), "").split(",").length);
        assertEquals("3,", prefs.getString(app.getString(R.string.kLIST_RIC), "").substring(0, 2));
    }
}
