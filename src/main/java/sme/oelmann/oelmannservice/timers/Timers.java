/*
 * Runs repeating java.util.Timer jobs identified by request code and counts their ticks in a
 * static per-index counter list; when a count passes its timeout, the counter returns to zero and
 * a timeout action runs while the timer keeps ticking. Each tick is posted to a Handler, so
 * actions and counter updates run on the thread that called start. Two parallel static lists map
 * request codes to live timers for isTimerRunning and stopTimer.
 */
package sme.oelmann.oelmannservice.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.core.POCSAGProcessor;
import sme.oelmann.oelmannservice.helpers.NotificationHelper;
import sme.oelmann.oelmannservice.helpers.WakeupHelper;

public class Timers {
    
    private Context context;
    private static List<Integer> counters = new ArrayList<>();
    
    public static final int TIMER_SIGNAL_MONITORING = 0;
    public static final int TIMER_WAKEUP_TEST = 1;
    public static final int TIMER_SUPPRESS_DUPLICATE = 2;
    
    static {
        // Counters start at their own index, so the wakeup-test and duplicate counters begin at 1
        // and 2 and reach their first timeout sooner.
        counters.add(TIMER_SIGNAL_MONITORING, 0);
        counters.add(TIMER_WAKEUP_TEST, 1);
        counters.add(TIMER_SUPPRESS_DUPLICATE, 2);
    }
    
    private static List<Integer> runningTimersListInd = new ArrayList<>();
    private static List<Timer> runningTimersList = new ArrayList<>();
    
    public Timers(Context context) {
        this.context = context;
    }
    
    /**
     * No check for a running timer with the same code is made here; a second entry would be added,
     * and stopTimer removes only the first match.
     */
    public void start(int milliseconds, final int requestCode, final int indexOfCounter, final int timeout) {
        Timer t = createTimer(milliseconds, requestCode, indexOfCounter, timeout);
        runningTimersListInd.add(requestCode);
        runningTimersList.add(t);
    }
    
    private Timer createTimer(int milliseconds, final int requestCode, final int indexOfCounter, final int timeout) {
        Timer timer = new Timer();
        // new Handler() binds to the calling thread's Looper, so start must be called on a thread
        // that has one.
        final Handler handler = new Handler();
        
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        onTimeAction(requestCode);

                        int value = counters.get(indexOfCounter) + 1;
                        counters.remove(indexOfCounter);
                        // The int overload of remove works by position, so removing and then
                        // inserting at the same index replaces one counter in place.
                        counters.add(indexOfCounter, value);

                        // With timeout 3 and a counter at 0, ticks give 1, 2, 3, 4; the first tick
                        // fires at once, so the fourth, three periods after start, exceeds 3 and
                        // resets, and later timeouts come every four ticks.
                        if (value > timeout) {

                            counters.remove(indexOfCounter);
                            counters.add(indexOfCounter, 0);
                            timeoutAction(requestCode);

                        }
                    }
                });
            }
        }, 0, milliseconds);

        return timer;
    }
    
    private void onTimeAction(int requestCode) {
        switch (requestCode) {
            case TIMER_WAKEUP_TEST:
                Log.v("vvv", "wake up! " + System.currentTimeMillis());
                context.sendBroadcast(new Intent(context.getString(R.string.tag_apps_to_service)).putExtra(context.getString(R.string.tag_apps_to_service), "TEST_POCSAG"));
                break;
            default:
                break;
        }
    }
    
    /**
     * Signal monitoring re-posts notification ID_SIGNAL, wakes the device and broadcasts out-of-service
     * each time it fires.
     */
    private void timeoutAction(int requestCode) {
        switch (requestCode) {
            case TIMER_SIGNAL_MONITORING:
                new NotificationHelper(context, R.drawable.no_radio, context.getString(R.string.app_name),
                        context.getString(R.string.out_of_signal), false).doNotification(true, NotificationHelper.ID_SIGNAL);
                new WakeupHelper(context);
                context.sendBroadcast(new Intent(context.getString(R.string.tag_service_to_apps))
                        .putExtra(context.getString(R.string.tag_service_to_apps), context.getString(R.string.command_out_of_service)));
                break;
            case TIMER_SUPPRESS_DUPLICATE:
                // Clears the buffered message once the count passes the timeout; restartTimer
                // resets the count and so postpones this.
                POCSAGProcessor.setBufferedMessage("");
                break;
        }
    }
    
    public static void restartTimer(int whichTimer) {
        // stopTimer leaves counters untouched, so a timer started again continues from its old
        // count unless this is called.
        counters.remove(whichTimer);
        counters.add(whichTimer, 0);
    }
    
    public static void stopTimer(int id) {
        if (runningTimersListInd.contains(id)) {
            int timerNumber = runningTimersListInd.indexOf(id);
            runningTimersList.get(timerNumber).cancel();
            // Removes by position from both lists so codes and timers stay aligned.
            runningTimersListInd.remove(timerNumber);
            runningTimersList.remove(timerNumber);
        }
    }
    
    public static boolean isTimerRunning(int id) {
        return runningTimersListInd.contains(id);
    }
}
