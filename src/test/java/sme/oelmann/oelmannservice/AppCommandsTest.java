/*
 * Drives the running service with the app-to-service command broadcasts and checks what each one
 * does. The commands cover a repeated module-data request, a test page that is decoded, shown as a
 * notification and wakes the screen, and dropping that notification. They also cover the other
 * page type, the receiver permissions, a null command, and releasing and reopening the port.
 * Responses are counted over the whole test, so each count assertion depends on the steps before
 * it.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sme.oelmann.oelmannservice.core.POCSAGProcessor;

public class AppCommandsTest extends ModuleTestBase {

    @Test
    public void appCommandsReachPortModuleAndDecoder() throws Exception {
        prefs.edit().putString(app.getString(R.string.kLIST_SELECTED_RICS), "1234561,").commit();
        start(300);
        // The latest wake lock right after start belongs to the port; it is kept to check later
        // that releasing the port frees it.
        PowerManager.WakeLock portLock = ShadowPowerManager.getLatestWakeLock();
        final String moduleData = app.getString(R.string.response_module_data) + ":1.0,1,0";
        await("module data", () -> count(moduleData) == 1);

        send(app.getString(R.string.command_get_module_data));
        // The first module-data response came at start-up, so the explicit request raises the
        // count to 2.
        assertEquals(2, count(moduleData));

        send("TEST_POCSAG");
        assertTrue(toApps().toString(), count("<content>TEST POCSAG</content>") == 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2));
        // The test page takes a screen wake lock and disables the keyguard; moving the main looper
        // 61 seconds ahead checks that both are undone.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertTrue(screen.isHeld() && !shadowOf(keyguard).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(!screen.isHeld() && shadowOf(keyguard).isEnabled());
        send(app.getString(R.string.command_drop_message_notification));
        assertNull(shadowOf(nm).getNotification(2));

        POCSAGProcessor.pocsagType = POCSAGProcessor.PT_OELMANN;
        send("TEST_POCSAG");
        assertEquals(1, count("<content>OELMANN ALERT!</content>"));

        String tag = app.getString(R.string.tag_apps_to_service);
        List<String> permissions = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers for the apps-to-service action are collected, together with the
            // permission each one requires.
            if (receiver.intentFilter.hasAction(tag)) permissions.add(receiver.broadcastPermission);
        }
        String permission = app.getString(R.string.permission_apps_to_service);
        // Two receivers listen on that action, and each requires the apps-to-service permission.
        assertEquals(Arrays.asList(permission, permission), permissions);
        // A null command is sent so the following port commands show that it did not stop the
        // command handling.
        send(null);
        send(app.getString(R.string.command_release_port));
        assertFalse(portLock.isHeld());
        send(app.getString(R.string.command_open_port));
        // The port-opened response was sent once at start, so reopening raises it to 2; the reopen
        // also produces a third module-data response.
        assertEquals(2, count(app.getString(R.string.response_port_opened)));
        await("module data after the new ATZ", () -> count(moduleData) == 3);
    }
}
