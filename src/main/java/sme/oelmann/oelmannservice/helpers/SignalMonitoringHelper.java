package sme.oelmann.oelmannservice.helpers;

import android.content.Context;

import sme.oelmann.oelmannservice.MainService;
import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.timers.Timers;

/**
 * Shows the out-of-signal notification (id 1) while a one-second Timers tick counts toward the
 * limit passed to startMonitoring.
 */
public class SignalMonitoringHelper implements Monitor {
    
    private Context context;
    
    public SignalMonitoringHelper(Context context) {
        this.context = context;
    }
    
    @Override
    public void startMonitoring(int minutes) {
        // Does nothing while the timer already runs, so repeated calls keep the existing count and
        // notification.
        if (!Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING) && MainService.isRunning) {
            new Timers(context).start(1000 * 1, Timers.TIMER_SIGNAL_MONITORING, 0, minutes);
            new NotificationHelper(context, R.drawable.no_radio, context.getString(R.string.app_name),
                    context.getString(R.string.out_of_signal), false).doNotification(true, 1);
        }
    }
    
    @Override
    public void endMonitoring() {
        if (Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING)) {
            Timers.stopTimer(Timers.TIMER_SIGNAL_MONITORING);
            // Id 1 is the same notification that Timers re-posts on timeout, so this clears either
            // one.
            new NotificationHelper(context).cancel(1);
        }
    }
}
