/*
 * Checks PasswordActivity both ways. An empty or wrong password shows the wrong_password toast,
 * starts nothing and leaves the activity open. The password from the string resources starts
 * SettingsActivity and finishes the activity.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @Test
    public void rightPasswordOpensSettingsWrongOneIsRefused() {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.etPassword);

        // Each refused attempt must leave no started activity queued, so the check after the right
        // password sees only its own intent.
        for (String wrong : new String[]{"", "0000"}) {
            password.setText(wrong);
            activity.findViewById(R.id.bOK).performClick();
            assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
        }

        password.setText(activity.getString(R.string.password));
        activity.findViewById(R.id.bOK).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
