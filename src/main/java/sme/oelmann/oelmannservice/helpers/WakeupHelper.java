package sme.oelmann.oelmannservice.helpers;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class WakeupHelper {

    /**
     * All work happens here: creating an instance dismisses the keyguard and acquires a screen
     * wake lock with no timeout, and keeps no reference to release it.
     */
    @SuppressLint("WakelockTimeout")
    public WakeupHelper(Context context) {
        KeyguardManager myKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKeyguardManager != null) {
            KeyguardManager.KeyguardLock myLock = myKeyguardManager.newKeyguardLock("MyKeyguardLock");
            myLock.disableKeyguard();
        }
        PowerManager myPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (myPowerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; ON_AFTER_RELEASE keeps it
            // on briefly after release.
            myPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock").acquire();
        }
    }
}
