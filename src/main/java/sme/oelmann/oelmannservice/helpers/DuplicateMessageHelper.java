/*
 * Implements Monitor as a duplicate-suppression window run by the shared Timers registry.
 * startMonitoring opens a window only when none is running and the service is up. endMonitoring
 * stops a running window.
 */
package sme.oelmann.oelmannservice.helpers;

import android.content.Context;
import android.preference.PreferenceManager;

import sme.oelmann.oelmannservice.MainService;
import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.core.POCSAGProcessor;
import sme.oelmann.oelmannservice.timers.Timers;

public class DuplicateMessageHelper implements Monitor {

    private Context context;

    public DuplicateMessageHelper(Context context) {
        this.context = context;
    }

    @Override
    public void startMonitoring(int seconds) {
        LogHelper.write("DMH Duplication timer running ..." + Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE));
        LogHelper.write("DMH kSUPPRESS_DUPLICATED ..." + PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kSUPPRESS_DUPLICATED), false));
        // Clearing the buffered message first means the new window starts with nothing to compare
        // against. A call while the timer runs leaves both the buffer and the timer untouched. The
        // two log lines above run on every call.
        if (!(Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE)) && MainService.isRunning) {
            POCSAGProcessor.setBufferedMessage("");
            new Timers(context).start(1000, Timers.TIMER_SUPPRESS_DUPLICATE, Timers.TIMER_SUPPRESS_DUPLICATE, seconds);
            LogHelper.write("DMH Monitoring started...");
        }
    }

    @Override
    public void endMonitoring() {
        if (Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE)) {
            Timers.stopTimer(Timers.TIMER_SUPPRESS_DUPLICATE);
        }
    }
}
