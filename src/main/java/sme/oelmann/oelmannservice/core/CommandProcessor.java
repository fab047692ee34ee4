/*
 * Bridges client apps and the serial module. The constructor registers a permission-protected
 * global receiver for app commands and a local receiver for port data, tells apps the port is open
 * and starts the monitoring timers; destroy unregisters both receivers. Port data drives module
 * discovery: a power-on notice triggers a model query, whose reply is stored in ModuleInfo, may
 * start POCSAG configuration and is reported to apps. App commands open or release the port or ask
 * for the stored module data; every reply goes out as a global broadcast.
 */
package sme.oelmann.oelmannservice.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.helpers.Configurator;
import sme.oelmann.oelmannservice.helpers.DuplicateMessageHelper;
import sme.oelmann.oelmannservice.helpers.NotificationHelper;
import sme.oelmann.oelmannservice.helpers.PortUtil;
import sme.oelmann.oelmannservice.parsers.ATParser;
import sme.oelmann.oelmannservice.staticmemory.ModuleInfo;
import sme.oelmann.oelmannservice.timers.Timers;

public class CommandProcessor implements Processor {

    private PortUtil portUtil;
    private Context context;

    /**
     * Loaded from string resources in the constructor and matched as substrings of incoming
     * buffers.
     */
    private String commandOpenPort, commandGetModuleData, responsePortIsOpened, responseModuleData, commandReleasePort;
    private String TAG_ATS, TAG_STA, TAG_PTS;

    //
    //  receive commands from app
    //
    private BroadcastReceiver brCOMMAND_ATS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra(TAG_ATS);
            if (command != null) receiveFromApps(command);
        }
    };

    //
    //  receive commands from port
    //
    private BroadcastReceiver brCOMMAND_PTS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Port data arrives as a hex string and is converted to ASCII before the AT replies
            // are matched.
            String message = ATParser.convertHEXStringToASCII(intent.getStringExtra(TAG_PTS));
            receiveFromDevice(message);
        }
    };

    public CommandProcessor(Context cx, PortUtil p) {
        this.context = cx;
        this.portUtil = p;

        TAG_ATS = context.getString(R.string.tag_apps_to_service);
        TAG_STA = context.getString(R.string.tag_service_to_apps);
        TAG_PTS = context.getString(R.string.tag_port_to_service);

        commandOpenPort = context.getString(R.string.command_open_port);
        commandReleasePort = context.getString(R.string.command_release_port);
        responsePortIsOpened = context.getString(R.string.response_port_opened);
        responseModuleData = context.getString(R.string.response_module_data);
        commandGetModuleData = context.getString(R.string.command_get_module_data);

        // APP -> SERVICE, only from apps that hold the permission
        context.registerReceiver(brCOMMAND_ATS, new IntentFilter(TAG_ATS), context.getString(R.string.permission_apps_to_service), null);

        // PORT -> SERVICE
        LocalBroadcastManager.getInstance(context).registerReceiver(brCOMMAND_PTS, new IntentFilter(TAG_PTS));

        // MainService builds this processor only after the port opened, so apps are told at once
        // that the port is available.
        sendToApps(responsePortIsOpened);

        processTimers();
    }

    @Override
    public void receiveFromDevice(String buffer) {
        // +PWRON is checked first, so a buffer holding both markers only triggers the AT+GMM?
        // request; its reply comes back through this method as +GMM:.
        if(buffer.contains("+PWRON")) {                     // requesting some module settings
            portUtil.sendString("AT+GMM?");
        }
        else if(buffer.contains("+GMM:")) {                 // parsing and saving module settings to memory
            // Positions 0, 1 and 2 are stored as firmware, board and hardware; MainActivity and
            // the module-data reply read them back from ModuleInfo.
            String[] module = ATParser.getGMMData(buffer);
            ModuleInfo.setFirmware(module[0]);
            ModuleInfo.setBoard(module[1]);
            ModuleInfo.setHardware(module[2]);

            Configurator c = new Configurator(context, portUtil);       // start with the configurator
            // Hardware is compared as text; only "0" and "2" get the POCSAG configuration, other
            // values are still reported below.
            if(ModuleInfo.getHardware().equals("0") || ModuleInfo.getHardware().equals("2"))
                c.configPOCSAG();

            // Reply is the response tag, a colon, then firmware, board and hardware joined by
            // commas: firmware F, board B, hardware 2 gives <response>:F,B,2.
            sendToApps(responseModuleData+":"+ModuleInfo.getFirmware()+","+ModuleInfo.getBoard()+","+ ModuleInfo.getHardware());
        }
    }

    @Override
    public void receiveFromApps(String buffer) {
        if(buffer.contains(commandOpenPort)) {
            // Same condition as MainService.onStartCommand; if a port is already open apps just
            // get the opened reply, and with one port or fewer and none open nothing is sent.
            if(portUtil.getPorts().length>1 && portUtil.getOpenedPort().equals("")) {

                portUtil.openPort(portUtil.getDefaultPort(), portUtil.getDefaultBaud());
                sendToApps(responsePortIsOpened);
            }
            else {

                if(!portUtil.getOpenedPort().equals(""))
                    sendToApps(responsePortIsOpened);
            }

            // ATZ goes out whichever branch ran above.
            portUtil.sendString("ATZ");
        }
        else if(buffer.contains(commandReleasePort)) {
            portUtil.closePort();
        }
        else if(buffer.contains(commandGetModuleData) && !ModuleInfo.getHardware().equals("")) {
            sendToApps(responseModuleData+":"+ModuleInfo.getFirmware()+","+ModuleInfo.getBoard()+","+ ModuleInfo.getHardware());
        }
    }

    @Override
    public void sendToDevice() {

    }

    @Override
    public void sendToApps(String buffer) {
        // Action and extra key are the same tag, the format MainService also uses for its
        // low-battery broadcast.
        context.sendBroadcast(new Intent(TAG_STA).putExtra(TAG_STA, buffer));
    }

    @Override
    public void destroy() {
        // Exceptions from unregistering are caught here and not passed on to the caller.
        try {
            if(brCOMMAND_ATS != null) {
                context.unregisterReceiver(brCOMMAND_ATS);
            }
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brCOMMAND_PTS);
        }
        catch (Exception e) {
          e.getMessage();
        }
    }

    // start of repeating processes
    private void processTimers(){

        // Each timer starts only if it isn't already running and its preference allows it: signal
        // monitoring defaults to on with timeout 90 and shows the out-of-signal notification right
        // away; duplicate suppression defaults to off with timeout 60.
        if(!Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING) &&
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kSIGNAL_MONITORING), true)) {

            int timeout = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.kMONITOR_TIMEOUT), 90);
            new Timers(context).start(1000, Timers.TIMER_SIGNAL_MONITORING, Timers.TIMER_SIGNAL_MONITORING, timeout);
            new NotificationHelper(context, R.drawable.no_radio, context.getString(R.string.app_name), context.getString(R.string.out_of_signal),
                    false).doNotification(true, NotificationHelper.ID_SIGNAL);
        }

        if(!Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE) &&
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kSUPPRESS_DUPLICATED), false)) {

            int timeout = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.kACTIVITY_TIME), 60);
            new DuplicateMessageHelper(context).startMonitoring(timeout);
        }

    }

}
