/*
 * Foreground service that owns the serial port connection to the attached module. onStartCommand
 * opens the default port when none is open, then creates POCSAGProcessor and CommandProcessor on
 * that port and starts watching battery broadcasts; onDestroy tears the same objects down. The
 * static isRunning flag, also saved to shared preferences, lets MainActivity show the service
 * state. Uncaught exceptions in any thread of the process are written to a file and end the
 * process.
 */
package sme.oelmann.oelmannservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import sme.oelmann.oelmannservice.core.CommandProcessor;
import sme.oelmann.oelmannservice.core.POCSAGProcessor;
import sme.oelmann.oelmannservice.helpers.FileMaker;
import sme.oelmann.oelmannservice.helpers.LogHelper;
import sme.oelmann.oelmannservice.helpers.NotificationHelper;
import sme.oelmann.oelmannservice.helpers.PortUtil;
import sme.oelmann.oelmannservice.helpers.WakeupHelper;

public class MainService extends Service {

    private PortUtil portUtil;
    private POCSAGProcessor pocsagProcessor;
    private CommandProcessor commandProcessor;

    /**
     * Static so activities can read it without binding; true from onCreate until onDestroy.
     */
    public static boolean isRunning = false;

    private boolean lowBatteryFlag = false;
    private int currentBatteryLevel = -1;

    /**
     * Sends a low-battery broadcast to apps and creates a WakeupHelper. While lowBatteryFlag is
     * set, the first report at or below 30 alerts once and clears the flag; afterwards only levels
     * 3, 5, 10 and 20 alert, each once in a row thanks to currentBatteryLevel. Example: start at
     * 50, no alert; 30, alert; 20, alert; 20 again, none; 10, alert. A missing level extra reads
     * as 0.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);

            if(lowBatteryFlag){
                if(level <= 30) {
                    new WakeupHelper(getApplicationContext());
                    sendBroadcast(new Intent(getString(R.string.tag_service_to_apps)).putExtra(getString(R.string.tag_service_to_apps), getString(R.string.command_low_battery)));
                    lowBatteryFlag = false;
                }
            }
            else {
                if(level ==3 || level==5 || level==10 || level==20) {
                    if(currentBatteryLevel != level) {
                        new WakeupHelper(getApplicationContext());
                        sendBroadcast(new Intent(getString(R.string.tag_service_to_apps)).putExtra(getString(R.string.tag_service_to_apps), getString(R.string.command_low_battery)));
                        currentBatteryLevel = level;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        //
        //  catch uncaught exception and save stack trace in a file
        //
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);

                FileMaker.saveText(result.toString(), FileMaker.dir + "service_exceptions.txt");
                Log.e("err", result.toString());

                // Exit status 2 ends the whole process once the trace has been saved and logged.
                System.exit(2);
            }
        });

        // Puts the service in the foreground with the running-service notification built by
        // NotificationHelper.
        startForeground(777, new NotificationHelper(this, R.drawable.oe_icon, getString(R.string.app_name),
                getString(R.string.service_is_running), false).doNotification(false, NotificationHelper.ID_SERVICE));

        isRunning = true;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.kACTIVE), isRunning).apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        LogHelper.setTimestamp();

        portUtil = new PortUtil(this);
        // A new PortUtil is made on every start command; the rest runs only when more than one
        // port is listed and getOpenedPort reports an empty name.
        if(portUtil.getPorts().length>1 && portUtil.getOpenedPort().equals("")) {

            if(portUtil.openPort(portUtil.getDefaultPort(), portUtil.getDefaultBaud())) {
                portUtil.enableWakeLock();
                portUtil.sendString("ATZ");

                pocsagProcessor = new POCSAGProcessor(this, portUtil);
                commandProcessor = new CommandProcessor(this, portUtil);

                // Reset so the first battery report after connecting is judged against the 30
                // threshold; the sticky battery broadcast is delivered as soon as the receiver
                // registers.
                lowBatteryFlag = true;
                currentBatteryLevel = -1;
                registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }

        // START_STICKY asks the system to recreate the service after killing it, without
        // redelivering the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isRunning = false;
        if (pocsagProcessor != null) pocsagProcessor.destroy();
        if (commandProcessor != null) {
            commandProcessor.destroy();
            // the battery receiver is registered together with the processors
            unregisterReceiver(mBatInfoReceiver);
        }
        portUtil.closePort();
    }
}
