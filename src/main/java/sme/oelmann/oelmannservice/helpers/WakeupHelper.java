package sme.oelmann.oelmannservice.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

public class WakeupHelper {

    private static final long WAKE_TIME = 60000;

    /**
     * All work happens here: creating an instance dismisses the keyguard and acquires a screen
     * wake lock, both for WAKE_TIME; then the lock is released and the keyguard enabled again.
     */
    public WakeupHelper(Context context) {
        KeyguardManager myKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKeyguardManager != null) {
            final KeyguardManager.KeyguardLock myLock = myKeyguardManager.newKeyguardLock("MyKeyguardLock");
            myLock.disableKeyguard();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    myLock.reenableKeyguard();
                }
            }, WAKE_TIME);
        }
        PowerManager myPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (myPowerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; ON_AFTER_RELEASE keeps it
            // on briefly after release.
            myPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock").acquire(WAKE_TIME);
        }
    }
}
