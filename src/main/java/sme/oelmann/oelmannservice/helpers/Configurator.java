/*
 * Turns stored POCSAG preferences into AT commands sent through a PortUtil, and sets the decoder
 * type held statically in POCSAGProcessor. The constructor registers a local broadcast receiver
 * for the inner tag action. A broadcast whose extra under that same tag names the config or
 * decoder command runs the matching method. configPOCSAG is also public and can be called
 * directly. The receiver stays registered until destroy is called, so each Configurator should be
 * destroyed when its owner goes away.
 */
package sme.oelmann.oelmannservice.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.core.POCSAGProcessor;

public class Configurator {
    private PortUtil portUtil;
    private Context context;

    private String tagINNER;
    private String commandConfigPOCSAG;
    private String commandConfigPOCSAGDecoder;


    public Configurator(Context context, PortUtil portUtil) {
        this.context = context;
        this.portUtil = portUtil;

        tagINNER = this.context.getString(R.string.tag_inner);
        commandConfigPOCSAG = this.context.getString(R.string.config_pocsag);
        commandConfigPOCSAGDecoder = this.context.getString(R.string.config_pocsag_decoder);

        LocalBroadcastManager.getInstance(this.context).registerReceiver(brINNER, new IntentFilter(tagINNER));
    }

    private BroadcastReceiver brINNER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read with the filter's action string as its key and must be present,
            // because equals is called on it directly.
            String command = intent.getStringExtra(tagINNER);
            if (command.equals(commandConfigPOCSAG)) {
                configPOCSAG();
            } else if (command.equals(commandConfigPOCSAGDecoder)) {
                configPOCSAGDecoder();
            }
        }
    };

    /**
     * Gathers four preferences and sends them as one config line. Note that inverted is read from
     * the response key and autokorr from the polarity key.
     */
    public void configPOCSAG() {
        //get parameters
        String sBaud = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.kPOCSAG_BAUDRATE), "1200");
        int baudrate = 1;       //valid baudrates are 512, 1200 and 2400
        boolean inverted = true;
        boolean autokorr = true;
        double frequenz = 465.97;

        inverted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kPOCSAG_RESPONSE), true);
        autokorr = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kPOCSAG_POLARITY), true);
        String sFreq = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.kPOCSAG_FREQUENCY), "465.970");


        // Maps the stored baud string to the index the device expects: "512" to 0, "1200" to 1,
        // "2400" to 2. Any other string falls to 0, the same as 512.
        switch (sBaud) {
            case "512":
                baudrate = 0;
                break;
            case "1200":
                baudrate = 1;
                break;
            case "2400":
                baudrate = 2;
                break;
            default:
                baudrate = 0;
        }
        // A stored frequency that is not a number throws NumberFormatException here, and nothing
        // is sent.
        frequenz = Double.parseDouble(sFreq);
        sendConfigPOCSAGCommand(baudrate, inverted, autokorr, frequenz);
    }

    private void sendConfigPOCSAGCommand(int baudrate, boolean inverted, boolean autokorr, double frequenz) {
        // With the defaults this gives AT+PO_CONFIG=1,1,1, followed by the frequency in hertz,
        // about 465970000. The int cast truncates rather than rounds.
        String all = "AT+PO_CONFIG=" + baudrate + "," + (inverted ? "1" : "0") + "," + (autokorr ? "1" : "0") + ","
                + ((int) (frequenz * 1e6));
        portUtil.sendString(all);
        // Sent after the config line on every call.
        portUtil.sendString("AT+PO=1");
    }

    /**
     * Picks the decoder by comparing the stored extension with the none and oelmann strings. Any
     * other value selects PT_HEX. Because pocsagType is static, the choice applies process-wide.
     */
    private void configPOCSAGDecoder() {
        String sDecoder = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.kPOCSAG_EXTENSION), context.getString(R.string.none));

        if (sDecoder.equals(context.getString(R.string.none))) {
            POCSAGProcessor.pocsagType = POCSAGProcessor.PT_STANDARD;
        } else if (sDecoder.equals(context.getString(R.string.oelmann))) {
            POCSAGProcessor.pocsagType = POCSAGProcessor.PT_OELMANN;
        } else {
            POCSAGProcessor.pocsagType = POCSAGProcessor.PT_HEX;
        }

    }

    /**
     * A second call ends quietly in the catch, since the receiver is already gone.
     */
    public void destroy() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brINNER);
        } catch (Exception e) {
            //just in case
            //receiver not registered, could cause crash
            e.getMessage();
        }
    }
}
