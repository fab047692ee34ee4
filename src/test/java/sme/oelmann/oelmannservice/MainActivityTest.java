/*
 * Builds the main screen with no service running and checks the version and date, the device model
 * and the inactive state. It also checks the permission request with code 100 and the
 * FileMaker.dir directory. Finally it checks that the Settings menu item opens PasswordActivity
 * and that the OK image finishes the activity.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

import sme.oelmann.oelmannservice.helpers.FileMaker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsVersionModelAndStateAndOpensPasswordFromMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String date = String.valueOf(BuildConfig.BUILD_DATE);
        // The version line joins the versionName the test build reports and BuildConfig.BUILD_DATE
        // with " / ".
        assertEquals("1.0 / " + date, ((TextView) activity.findViewById(R.id.tvVersionDate_r)).getText().toString());
        assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.tvSMEdeviceID_r)).getText().toString());
        assertEquals(activity.getString(R.string.inactive), ((TextView) activity.findViewById(R.id.tvState_r)).getText().toString());

        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(new File(FileMaker.dir).isDirectory());

        // The menu is built by hand on a RoboMenu so that clickMenuItem can find R.id.mSettings.
        activity.onCreateOptionsMenu(new RoboMenu(activity));
        shadowOf(activity).clickMenuItem(R.id.mSettings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());

        activity.findViewById(R.id.ivOK).performClick();
        assertTrue(activity.isFinishing());
    }
}
