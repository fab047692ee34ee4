package sme.oelmann.oelmannservice.helpers;

import android.content.Context;

import sme.oelmann.oelmannservice.MainService;
import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.timers.Timers;

/**
 * Shows the out-of-signal notification (ID_SIGNAL) while a one-second Timers tick counts toward the
 * limit passed to startMonitoring.
 */
public class SignalMonitoringHelper implements Monitor {
    
    private Context context;
    
    public SignalMonitoringHelper(Context context) {
        this.context = context;
    }
    
    @Override
    public void startMonitoring(int seconds) {
        // Does nothing while the timer already runs, so repeated calls keep the existing count and
        // notification.
        if (!Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING) && MainService.isRunning) {
            new Timers(context).start(1000, Timers.TIMER_SIGNAL_MONITORING, Timers.TIMER_SIGNAL_MONITORING, seconds);
            new NotificationHelper(context, R.drawable.no_radio, context.getString(R.string.app_name),
                    context.getString(R.string.out_of_signal), false).doNotification(true, NotificationHelper.ID_SIGNAL);
        }
    }
    
    @Override
    public void endMonitoring() {
        if (Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING)) {
            Timers.stopTimer(Timers.TIMER_SIGNAL_MONITORING);
            // ID_SIGNAL is the same notification that Timers re-posts on timeout, so this clears either
            // one.
            new NotificationHelper(context).cancel(NotificationHelper.ID_SIGNAL);
        }
    }
}
