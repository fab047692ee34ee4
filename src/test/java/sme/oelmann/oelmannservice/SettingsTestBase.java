/*
 * Reaches SettingsActivity the way a user does. openSettings passes the intent each activity
 * started into the build of the next, from MainActivity through PasswordActivity. header opens a
 * header and keeps its fragment, which pref and click then use, so header must run before them.
 * The button helpers act on the latest dialog.
 */
package sme.oelmann.oelmannservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Reaches the settings as a user does: the main screen's Settings item, the password, a header. */
public abstract class SettingsTestBase extends ModuleTestBase {
    protected SettingsActivity settings;
    protected PreferenceFragment fragment;

    protected SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creates the options menu by hand so that clickMenuItem finds the Settings item.
        main.onCreateOptionsMenu(new RoboMenu(main));
        shadowOf(main).clickMenuItem(R.id.mSettings);
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) password.findViewById(R.id.etPassword)).setText(app.getString(R.string.password));
        password.findViewById(R.id.bOK).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(password).getNextStartedActivity()).setup().get();
        return settings;
    }

    /** Opens the header at this position and gives its fragment. */
    protected PreferenceFragment header(int position) {
        settings.getListView().performItemClick(null, position, 0);
        idle();
        // Takes the first fragment in the manager as the one the header opened.
        fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        return fragment;
    }

    protected Preference pref(int key) {
        return fragment.findPreference(app.getString(key));
    }

    protected void click(int key) {
        // Clicks through the fragment's preference screen, then idles so the dialogs and listeners
        // posted to the main looper run.
        pref(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog, a framework or a support AlertDialog. */
    protected void button(int which) {
        Dialog d = dialog();
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        idle();
    }

    protected void ok() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    protected void quit() {
        button(DialogInterface.BUTTON_NEGATIVE);
    }
}
