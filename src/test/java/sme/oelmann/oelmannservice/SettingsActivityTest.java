/*
 * Opens each of the four headers in turn, checks the class of the fragment shown, and returns with
 * the home item. A last home click from the header list must finish the activity.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;

import org.junit.Test;

public class SettingsActivityTest extends SettingsTestBase {

    @Test
    public void headersOpenTheirFragmentsAndUpGoesBack() {
        openSettings();
        // The action bar must show the up arrow.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Class<?>[] fragments = {SettingsActivity.POCSAGPreferenceFragment.class, SettingsActivity.GeneralPreferenceFragment.class,
                SettingsActivity.ConfiguratePreferenceFragment.class, SettingsActivity.ResetPreferenceFragment.class};
        for (int i = 0; i < fragments.length; i++) {
            assertEquals(fragments[i], header(i).getClass());
            shadowOf(settings).clickMenuItem(android.R.id.home);
            idle();
        }
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
