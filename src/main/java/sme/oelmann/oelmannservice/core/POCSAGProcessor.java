/*
 * Turns hexadecimal POCSAG batch dumps read from a serial decoder into XML datagrams that are
 * broadcast to apps. Device lines arrive through a local broadcast and are converted from hex to
 * ASCII before receiveFromDevice routes them. A +PO_DATA reply gives the batch count, and +PO_READ
 * replies are then requested one at a time and concatenated into veryRawPOCSAG until the last one
 * arrives. decode splits that hex into 4-byte codewords, and parsePOCSAG walks them while updating
 * the counters, RIC list and bit buffer held in fields. The result is filtered by the selected
 * RICs, checked for duplicates and serialized with XStream; because prepareParser resets shared
 * fields, one decode must finish before the next starts.
 */
package sme.oelmann.oelmannservice.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.thoughtworks.xstream.XStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.containers.OelmannDatagram;
import sme.oelmann.oelmannservice.helpers.LogHelper;
import sme.oelmann.oelmannservice.helpers.NotificationHelper;
import sme.oelmann.oelmannservice.helpers.PortUtil;
import sme.oelmann.oelmannservice.helpers.WakeupHelper;
import sme.oelmann.oelmannservice.parsers.ATParser;
import sme.oelmann.oelmannservice.parsers.StringHelper;
import sme.oelmann.oelmannservice.timers.Timers;

/**
 * Decodes data coming from the POCSAG decoder
 * and sends the decoded information to the apps.
 * ================================
 *
 * Extended POCSAG (specialized for OELMANN)
 */
public class POCSAGProcessor implements Processor {
    /**
     * Values of pocsagType; checkFirstFrame and decode use them to choose how the first two
     * codewords are read and which datagram is built.
     */
    public static final int PT_STANDARD = 0;
    public static final int PT_OELMANN = 1;
    public static final int PT_HEX = 2;

    /**
     * Static, so every instance shares one mode; it is set from the kPOCSAG_EXTENSION preference
     * in the constructor and again on the config command.
     */
    public static int pocsagType;

    /**
     * Static text of the last message seen while the duplicate timer ran: the raw hex in
     * full-message mode, the decoded text otherwise; equal input inside the timer window is
     * reported as a duplicate.
     */
    private static String bufferedMessage = "";
    private boolean collectingData = false;
    /**
     * lastBatch is the count minus one; for example, a +PO_DATA count of 3 gives lastBatch 2, and
     * batches 0, 1 and 2 are requested in turn.
     */
    private int lastBatch = 0, currentBatch = 0; // indexes of the last batch to read and of the one being read
    /**
     * Counts the codewords of the current decode; frameCounter and batchCounter are derived from
     * it after each codeword in parsePOCSAG.
     */
    private int codewordsCounter = 0;
    private int frameCounter = 0;
    private int batchCounter = 0;
    /**
     * Two-bit function of the last address codeword, 0 to 3, which getAlarmType maps to A to D; it
     * stays -1 until an address is seen, which maps to an empty string.
     */
    private int alarmType = -1;
    /**
     * Holds the 20 data bits of each message codeword as '0' and '1' characters until
     * parsePOCSAGString turns them into text and clears it.
     */
    private StringBuilder bitString;
    private String message, veryRawPOCSAG;
    /**
     * rics collects every address found in one decode, in order; rfHex holds the first two
     * codewords as hex text in PT_HEX mode.
     */
    private List<Integer> rics;
    private List<String> rfHex;

    /**
     * Filled from the first two codewords in PT_OELMANN mode by checkFirstFrame and passed into
     * the extended datagram; prepareParser does not clear them, so they keep the values of the
     * last such decode.
     */
    private int systemRIC = 0;
    private int FKT = 0;
    private int DAU_ID = 0;
    private int Steuerung = 0;
    private int DAU_Block = 0;

    /**
     * RICs as strings from the kLIST_SELECTED_RICS preference; when it is empty no RIC matches,
     * and only monitor mode lets messages through.
     */
    private List<String> listSelectedRICs;
    private Context context;
    private PortUtil portUtil;

    private String TAG_PTS, TAG_STA, TAG_ATS, tagINNER;

    private String
            commandConfigPOCSAGDecoder,
            commandUpdateSelectedRICs,
            commandDropNotification,
            commandDuplicatedMsg;

    /**
     * Tags and commands are read first because the receivers registered at the end filter on those
     * action strings; preferences give the initial mode and RIC list.
     */
    public POCSAGProcessor(Context context, PortUtil iop) {
        veryRawPOCSAG = "";
        message = "";
        this.context = context;
        portUtil = iop;
        getTags();
        getCommands();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Any extension value other than the none and oelmann strings falls through getExtension
        // to PT_HEX.
        pocsagType = getExtension(sharedPreferences.getString(context.getString(R.string.kPOCSAG_EXTENSION), context.getString(R.string.none)));

        listSelectedRICs = loadListFromSP(this.context.getString(R.string.kLIST_SELECTED_RICS));
        if (listSelectedRICs == null) listSelectedRICs = new ArrayList<>();

        // register for receiving messages from POCSAG decoder
        LocalBroadcastManager.getInstance(this.context).registerReceiver(brPOCSAG_PTS, new IntentFilter(TAG_PTS));
        // register for receiving service embedded commands
        LocalBroadcastManager.getInstance(this.context).registerReceiver(brINNER, new IntentFilter(tagINNER));
        // register for receiving from apps that hold the permission
        this.context.registerReceiver(brATS, new IntentFilter(TAG_ATS), context.getString(R.string.permission_apps_to_service), null);
    }

    /**
     * Drives the readout handshake: each decoder reply triggers the next command, and the batch
     * fields keep the state between calls.
     */
    @Override
    public void receiveFromDevice(String cmd) {
        LogHelper.write(cmd);

        if (cmd.contains("+PO_DATA")) {
            // A count of 0, or one that does not parse, leaves the batch state untouched and
            // requests nothing.
            if (countBatches(cmd) > 0) {
                // Readout starts at batch 0, matching the currentBatch reset in countBatches.
                portUtil.sendString("AT+PO_READ=0");
            }
        }
        else if (cmd.contains("+PO_READ")) {
            // readBatches returns true only for the last batch, so decode sees the whole
            // concatenated dump once.
            if (readBatches(cmd)) {
                decode(veryRawPOCSAG);
            }
        }
        else if (cmd.contains("+CME_ERROR: 4")) {
            // Error 4 is answered by switching the decoder off and then on again, in this order.
            portUtil.sendString("AT+PO=0");
            portUtil.sendString("AT+PO=1");
        }
    }

    @Override
    public void sendToDevice() {

    }

    @Override
    public void receiveFromApps(String cmd) {
        // Decodes a built-in sample from resources that matches the current mode, through the same
        // path as real data, including duplicate checks and notifications.
        if (cmd.contains("TEST_POCSAG")) {
            switch (pocsagType) {
                case PT_STANDARD:
                    decode(context.getString(R.string.issue_message));
                break;
                case PT_OELMANN:
                case PT_HEX:
                    decode(context.getString(R.string.message_oelmann));
                break;
            }

        }
        // drop notification when message readout is executed
        else if (cmd.contains(commandDropNotification)) {
            // Removes only the new-message notification; the signal notification stays.
            new NotificationHelper(context).cancel(NotificationHelper.ID_NEW_MESSAGE);
        }
    }

    @Override
    public void sendToApps(String data) {

        // TAG_STA is used as both the action and the extra key, so receivers read the payload
        // under the same tag.
        context.sendBroadcast(new Intent(TAG_STA).putExtra(TAG_STA, data));

    }

    @Override
    public void destroy() {
        // Any exception from unregistering is caught, so destroy does not throw.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brPOCSAG_PTS);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brINNER);
            if (brATS != null) context.unregisterReceiver(brATS);
        }
        catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Receiver from service embedded broadcast
     */
    private BroadcastReceiver brPOCSAG_PTS = new BroadcastReceiver() { // from port to service
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(TAG_PTS);

            // Port data arrives as hex text and is converted to ASCII first, so receiveFromDevice
            // can match the +PO_ replies.
            message = ATParser.convertHEXStringToASCII(message);

            receiveFromDevice(message);
        }
    };

    /**
     * Receive from apps
     */
    private BroadcastReceiver brATS = new BroadcastReceiver() { // from apps to service
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(TAG_ATS);
            // Intents without the TAG_ATS extra are ignored.
            if (message != null) receiveFromApps(message);
        }
    };

    /**
     * Receiver from service embedded broadcasts
     */
    private BroadcastReceiver brINNER = new BroadcastReceiver() { // service internal commands
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(tagINNER);
            // Preferences are reloaded on these two internal commands, so settings changes take
            // effect without recreating the processor.
            if (message.equals(commandConfigPOCSAGDecoder)) {
                // get preference and set pocsag extension
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                // configure POCSAG decoder
                String ext = sharedPreferences.getString(context.getString(R.string.kPOCSAG_EXTENSION), context.getString(R.string.none));

                pocsagType = getExtension(ext);
            }
            else if (message.equals(commandUpdateSelectedRICs)) {
                listSelectedRICs = loadListFromSP(context.getString(R.string.kLIST_SELECTED_RICS));
                if (listSelectedRICs == null) listSelectedRICs = new ArrayList<>();
            }
        }
    };

    private void getTags() {
        TAG_PTS = context.getString(R.string.tag_port_to_service);
        TAG_STA = context.getString(R.string.tag_service_to_apps);
        TAG_ATS = context.getString(R.string.tag_apps_to_service);
        tagINNER = context.getString(R.string.tag_inner);
    }

    private void getCommands() {
        commandConfigPOCSAGDecoder = context.getString(R.string.config_pocsag_decoder);
        commandUpdateSelectedRICs = context.getString(R.string.command_update_selected_rics);
        commandDropNotification = context.getString(R.string.command_drop_message_notification);
        commandDuplicatedMsg = context.getString(R.string.command_duplicated_msg);
    }

    private int getExtension(String e) {
        if (e.equals(context.getString(R.string.none))) return PT_STANDARD;
        else if (e.equals(context.getString(R.string.oelmann))) return PT_OELMANN;
        return PT_HEX;
    }

    /**
     * Read number of batches.
     */
    private int countBatches(String message) {
        // batch[1] is the count field from ATParser; a non-number leaves batches at 0.
        String[] batch = ATParser.getPOCSAGData(message);
        int batches = 0;
        try {
            batches = Integer.parseInt(batch[1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Only a positive count starts a new readout; it clears the buffer so data from an earlier
        // readout is not mixed in.
        if (batches > 0) {
            lastBatch = batches - 1;
            currentBatch = 0;
            veryRawPOCSAG = "";
        }
        return batches;
    }

    /**
     * Read batches.
     *
     * @return boolean whether all data has been read
     */
    private boolean readBatches(String message) {
        String[] batch = ATParser.getBatch(message);
        int readBatch = -1;
        try {
            readBatch = Integer.parseInt(batch[1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // An index that does not parse stays -1, and the reply is ignored without a next request.
        if (readBatch != -1) {
            // Batches are appended in arrival order; the index in the reply is only compared with
            // lastBatch, and the next request uses currentBatch.
            veryRawPOCSAG += batch[2];
            // With lastBatch 2, reply 0 asks for 1, reply 1 asks for 2, and reply 2 re-enables the
            // decoder with AT+PO=1 and returns true. An index above lastBatch does neither and
            // returns false.
            if (readBatch < lastBatch) {
                currentBatch++;
                portUtil.sendString("AT+PO_READ=" + currentBatch);
                LogHelper.write("AT+PO_READ=" + currentBatch);
            }
            else if (readBatch == lastBatch) {
                portUtil.sendString("AT+PO=1");
                LogHelper.write("AT+PO=1");
                return true;
            }
        }
        return false;
    }

    /**
     * Start decoding process.
     */
    private void decode(String message) {
        // Shared by the two duplicate checks below: once it is set, the first check returns early
        // and the second suppresses the XML broadcast.
        boolean msgBeingTreatedAsDup = false;

        // reset timer for service restored notification
        if (Timers.isTimerRunning(Timers.TIMER_SIGNAL_MONITORING)) {
            // While the signal monitoring timer runs, any decoded input restarts it and reposts
            // the in-signal notification and the service-restored broadcast.
            Timers.restartTimer(Timers.TIMER_SIGNAL_MONITORING);

            // notify for running service
            new NotificationHelper(context, R.drawable.radio, context.getString(R.string.app_name),
                    context.getString(R.string.in_signal), false)
                    .doNotification(true, NotificationHelper.ID_SIGNAL);

            // notify apps
            context.sendBroadcast(new Intent(TAG_STA).putExtra(TAG_STA, context.getString(R.string.command_service_restored)));
        }

        // check duplications
        LogHelper.write("Duplication timer running ..." + Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE));
        // Full-message mode compares the unfiltered input before any parsing; when the timer is
        // not running, no comparison is made and bufferedMessage is not updated here.
        if (Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kFULL_MESSAGE), false)) {
            // full message analyse
            LogHelper.write("Full message analyse ...");
            LogHelper.write("buffered message ..." + bufferedMessage);
            LogHelper.write("raw ..." + message);

            // Equal input within the window sends only the duplicated command to apps and nothing
            // else.
            if (bufferedMessage.equals(message)) {
                LogHelper.write("equal");
                sendToApps(commandDuplicatedMsg);
                msgBeingTreatedAsDup = true;
            } else {
                LogHelper.write("not equal");
                // message is not equal, so it is not a duplication. Therefore, timer is restarted.
                Timers.restartTimer(Timers.TIMER_SUPPRESS_DUPLICATE);
                setBufferedMessage(message);
            }
        }

        // a full message duplication is not processed any further
        if (msgBeingTreatedAsDup) return;
        
        // filter string
        message = message.replace("\n", "").replace("\r", "").replace("OK", "").replace(" ", "").replace(",", "");
        // create
        byte[] result = createPOCSAGByteArrayFromString(message);

        // A null result means a pair that is not hex, and the input is then dropped without any
        // broadcast.
        if (result != null) {
            prepareParser();

            // Steps four bytes per codeword; trailing one to three bytes are ignored, so 10 bytes
            // give two codewords.
            for (int i=0; i<=result.length-4; i=i+4)
                parsePOCSAG(new byte[] {result[i], result[i+1], result[i+2], result[i+3]});
            // Message part that runs to the end of the data, with no IDLE or address after it.
            if (collectingData) this.message = parsePOCSAGString(bitString);

            // check if host not ins selected RIC list
            boolean nothingToDo = true;
            
            // For example, selected ["1234"] and rics [1234, 5678] share an entry, so nothingToDo
            // becomes false and the message is delivered.
            if (listSelectedRICs.size() > 0) {
                List<String> ricsList = new ArrayList<>();
                for (Integer ric : rics) ricsList.add(String.valueOf(ric));
                nothingToDo = Collections.disjoint(ricsList, listSelectedRICs);
            }

            // in monitor mode there is no check of the selected RICs
            nothingToDo = nothingToDo && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kMONITOR), false);

            // Delivered when a selected RIC matched or monitor mode is on.
            if (!nothingToDo) {
                String sMes;
                if (this.message.length() > 0) sMes = this.message;
                else sMes = context.getString(R.string.empty_message);

                StringBuilder sbRICs = new StringBuilder("");
                // Joins the RICs with commas, so [1234, 5678] gives "1234,5678"; no address gives
                // an empty string.
                for (int i=0; i<rics.size(); i++) {
                    if (i != (rics.size()-1)) sbRICs.append(String.valueOf(rics.get(i))).append(",");
                    else sbRICs.append(String.valueOf(rics.get(i)));
                }

                String alertMode;
                alertMode = getAlarmType(alarmType);

                OelmannDatagram od = null;

                // od stays null only for a pocsagType outside the three modes, and then nothing is
                // sent.
                switch (pocsagType) {
                    case PT_STANDARD:
                        od = getOelmannDatagram(sbRICs.toString(), alertMode, sMes);
                    break;
                    case PT_OELMANN:
                        od = getOelmannDatagram(systemRIC, sbRICs.toString(), alertMode, FKT, DAU_ID, Steuerung, DAU_Block, sMes);
                    break;
                    case PT_HEX:
                        od = getOelmannDatagram(sbRICs.toString(), alertMode, rfHex, sMes);
                    break;
                }

                if (od != null) {
                    LogHelper.write("Duplication timer running ..." + Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE));
                    // Text-only mode compares the decoded text after the datagram is built, so
                    // messages with different RICs but the same text count as duplicates.
                    if (Timers.isTimerRunning(Timers.TIMER_SUPPRESS_DUPLICATE)
                            && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kFULL_MESSAGE), false)) {
                        // text message analyse
                        LogHelper.write("Text only analyse ...");
                        LogHelper.write("buffered message ..." + bufferedMessage);
                        LogHelper.write("sMes ..." + sMes);

                        // Unlike the full-message check, a duplicate here is still logged, wakes
                        // the device and notifies; only the XML broadcast is skipped.
                        if (bufferedMessage.equals(sMes)) {
                            LogHelper.write("equal");
                            sendToApps(commandDuplicatedMsg);
                            msgBeingTreatedAsDup = true;
                        } else {
                            LogHelper.write("not equal");
                            // message is not equal, so it is not a duplication. Therefore, timer is restarted.
                            Timers.restartTimer(Timers.TIMER_SUPPRESS_DUPLICATE);
                            setBufferedMessage(sMes);
                        }
                    }

                    XStream xStream = new XStream();
                    String xml = xStream.toXML(od);
                    // Replaces the fully qualified class name that XStream writes as the element
                    // name with the short name the apps read.
                    xml = xml.replaceAll("sme.oelmann.oelmannservice.containers.OelmannDatagram", "OelmannDatagram");

                    Log.v("vvv", xml);

                    // write the message to logfile
                    LogHelper.write(sMes);

                    // wake-up device
                    new WakeupHelper(context);

                    // create the notification for the new message
                    new NotificationHelper(context, R.drawable.ic_message_received_black,
                            context.getString(R.string.app_name), context.getString(R.string.new_message), true)
                            .doNotification(true, NotificationHelper.ID_NEW_MESSAGE);

                    // do not repeat the message sending when it is treated as duplication
                    if (!msgBeingTreatedAsDup) this.sendToApps(xml);
                }
            }
        }
    }

    /**
     * Parses two hex digits at a time; "00" is prepended so parseShort reads a pair such as "FF"
     * as 255, which the byte cast turns into -1. An odd last character is skipped, and any pair
     * that is not hex makes the whole result null.
     */
    private byte[] createPOCSAGByteArrayFromString(String s) {
        s = s.replaceAll("\\s+","");
        List<Byte> byteArray = new ArrayList<>();
        int p = 0;
        while (p <= s.length()-2) {
            String a = s.substring(p, p+2);
            try { byteArray.add((byte)Short.parseShort("00" + a, 16)); }
            catch (NumberFormatException e){ return null; }
            p = p + 2;
        }
        byte[] result = new byte[byteArray.size()];
        for(int i=0; i<result.length; i++) result[i] = byteArray.get(i);
        return result;
    }

    /**
     * Clears the per-decode state before each decode; the PT_OELMANN fields and pocsagType are not
     * part of it.
     */
    private void prepareParser() {
        collectingData = false;
        codewordsCounter = 0;
        frameCounter = 0;
        batchCounter = 0;
        alarmType = -1;
        bitString = new StringBuilder("");
        message = "";
        rics = new ArrayList<>();
        rfHex = new ArrayList<>();
    }

    /**
     * Handles one 32-bit codeword. Codewords 0 and 1 are mode-specific header words; after that,
     * an IDLE or an address ends any pending text, an address adds a RIC, and a message codeword
     * adds 20 bits. An address takes its frame from the count before it: after codewords 0 to 3
     * the counter is 4 and the frame is 4/2 - 0 = 2, and after 16 codewords batchCounter is 1 and
     * the frame restarts at 16/2 - 8 = 0.
     */
    private void parsePOCSAG(byte[] parts) {
        // check IDLE
        boolean isIDLE = checkIDLE(parts);
        // < Check the first two codewords >
        if (codewordsCounter == 0 || codewordsCounter == 1) {
            // IDLE words among the first two are skipped entirely.
            if (!isIDLE) checkFirstFrame(codewordsCounter, parts);
        }
        else {
            // If IDLE
            if (isIDLE) {
                // End of message part without CW ended in batch.
                if(collectingData) {
                    message = parsePOCSAGString(bitString);
                }
            }
            else {
                // Address detected
                if (getBit(parts[0], 0) == 0) {
                    // End of message part without CW ended in batch.
                    if(collectingData) message = parsePOCSAGString(bitString);
                    // Turn byte[] into an integer.
                    int codeword = ByteBuffer.wrap(parts).getInt();
                    // Filter RIC part 1 (detaching Frame Number).
                    int ric = codeword & Integer.MAX_VALUE;
                    // 8 x RIC + frame number = RIC full address.
                    ric = (ric>>13)*8 + frameCounter;
                    // Bits 11 and 12 hold the alarm type, so low bits 0x1800 give 0x1800 >> 11 =
                    // 3, which is "D"; each address overwrites it, so the last one wins.
                    alarmType = (codeword&8191)>>11; // Extract Alarm Type and store it.

                    // The RIC is bits 13 to 30 times 8 plus the frame; codeword 0x00004000 in
                    // frame 3 gives (0x4000 >> 13) * 8 + 3 = 2 * 8 + 3 = 19.
                    rics.add(ric);
                }
                // Message detected
                else collectData(parts);
            }
        }
        // Increase CW counter
        codewordsCounter++;
        // If 16 CWs in batch, increase Batch counter.
        if (codewordsCounter%16 == 0) batchCounter++;
        // Calculate Frame.
        frameCounter = codewordsCounter/2 - batchCounter*8;
    }

    /**
     * Check if byte[] content is a POCSAG IDLE codeword.
     *
     * @param b
     *            Byte to be checked
     * @return true if b is an IDLE POCSAG codeword
     */
    private static boolean checkIDLE(byte[] b) {
        // All four bytes must match; a codeword that differs in any bit is treated as an address
        // or message word.
        byte[] idle = new byte[] {122, -119, -63, -105};
        return Arrays.equals(b, idle);
    }

    /**
     * Check the first two codewords.
     */
    private void checkFirstFrame(int cc, byte[] b) {
        int codeword;
        // cc is the codeword index, 0 or 1. In PT_STANDARD the first word is an address in frame 0
        // and the second may be text; PT_OELMANN packs header fields; PT_HEX only keeps the hex
        // text.
        switch(cc) {
            case 0:
                switch (pocsagType) {
                    case PT_STANDARD:
                        codeword = ByteBuffer.wrap(b).getInt(); // Turn byte[] into an integer.
                        alarmType = (codeword&8191)>>11; // Extract Alarm Type and store it.
                        // Same extraction as for later addresses but without a frame offset, so
                        // bits 13 to 30 equal to 5 give RIC 40.
                        rics.add(((codeword&Integer.MAX_VALUE)>>13)*8);
                    break;
                    case PT_OELMANN:
                        codeword = ByteBuffer.wrap(b).getInt(); // Turn byte[] into an integer.
                        // systemRIC uses the address bits and FKT the two function bits, as a
                        // standard address would.
                        systemRIC = ((codeword&Integer.MAX_VALUE)>>13)*8;
                        FKT = (codeword&8191)>>11;
                    break;
                    case PT_HEX:
                        rfHex.add(StringHelper.byteToHEXString(b));
                    break;
                }
                break;
            case 1:
                switch (pocsagType) {
                    case PT_STANDARD:
                        collectData(b);
                    break;
                    case PT_OELMANN:
                        codeword = ByteBuffer.wrap(b).getInt(); // Turn byte[] into an integer.
                        // Splits the second word: DAU_ID is bits 21 to 30, Steuerung is bits 16 to
                        // 20 and DAU_Block is bits 11 to 15; mask 2097151 keeps bits 0 to 20 and
                        // 65535 keeps bits 0 to 15.
                        DAU_ID = (codeword&Integer.MAX_VALUE)>>21;
                        Steuerung = ((codeword&2097151)>>16);
                        DAU_Block = (codeword&65535)>>11;
                    break;
                    case PT_HEX:
                        rfHex.add(StringHelper.byteToHEXString(b));
                    break;
                }
            default:
                /* nothing to do */
        }
    }

    /**
     * Collect the message parts.
     */
    private void collectData(byte[] a) {
        // Only codewords with the top bit set are message words. The 20 bits taken are positions 1
        // to 20 from the most significant, which skips the flag and the 11 check and parity bits
        // at the end.
        if (getBit(a[0], 0) == 1) {
            collectingData = true;
            for (int i=1; i<8; i++) bitString.append(String.valueOf(getBit(a[0], i)));
            for (int i=0; i<8; i++) bitString.append(String.valueOf(getBit(a[1], i)));
            for (int i=0; i<5; i++) bitString.append(String.valueOf(getBit(a[2], i)));
        }
    }

    /**
     * Parse bin-POCSAG bits to Strings.
     *
     * @return decoded String
     */
    private String parsePOCSAGString(StringBuilder code) {
        // POCSAG text is 7-bit characters sent least significant bit first, so each slice is
        // reversed before parsing; for example, "1100001" becomes "1000011" = 67, which is 'C'.
        StringBuilder message = new StringBuilder();
        int p = 0;
        int stringLength = 7;
        // Leftover bits fewer than seven are dropped, so 20 bits give two characters and six
        // unused bits.
        while (p <= (code.length() - stringLength)) {
            String a = code.substring(p, p + stringLength);
            StringBuilder b = new StringBuilder(a).reverse();
            message.append(Character.toString((char) Integer.parseInt(String.valueOf(b), 2)));
            p = p + stringLength;
        }
        // Resets the collection state so a later message part starts with an empty buffer; callers
        // assign the result to message, replacing any earlier text.
        collectingData = false;
        bitString = new StringBuilder("");
        return message.toString();
    }

    /**
     * Standard datagram: the system RIC field is -1, the extension name is the none string and the
     * info holds only the alarm letter.
     */
    private OelmannDatagram getOelmannDatagram(String RIC, String alarmType, String oMessage) {
        // both times the same
        String currentDate = StringHelper.getCurrentDate();

        return new OelmannDatagram(1,
                currentDate,
                -1,
                RIC,
                "",
                new OelmannDatagram.Type(
                        "POCSAG",
                        context.getString(R.string.none),
                        new OelmannDatagram.Type.Info(alarmType)
                ),
                new OelmannDatagram.Message(oMessage)
        );
    }

    /**
     * Extended datagram that carries the header fields from the first two codewords alongside the
     * RIC list.
     */
    private OelmannDatagram getOelmannDatagram(int SystemRIC, String RIC, String alarmType,
                                               int FKT, int DAU_ID, int CTRL, int DAU_BLOCK,
                                               String oMessage) {
        // both times the same
        String currentDate = StringHelper.getCurrentDate();

        return new OelmannDatagram(1,
                currentDate,
                SystemRIC,
                RIC,
                "",
                new OelmannDatagram.Type(
                        "POCSAG",
                        context.getString(R.string.oelmann),
                        new OelmannDatagram.Type.Info(alarmType, FKT, DAU_ID, CTRL, DAU_BLOCK)
                ),
                new OelmannDatagram.Message(oMessage)
        );
    }

    /**
     * HEX datagram that passes the header codewords as an array of hex strings.
     */
    private OelmannDatagram getOelmannDatagram(String RIC, String alarmType, List<String> hex, String oMessage) {
        String[] hexStrings = hex.toArray(new String[hex.size()]);

        // both times the same
        String currentDate = StringHelper.getCurrentDate();

        return new OelmannDatagram(1,
                currentDate,
                -1,
                RIC,
                "",
                new OelmannDatagram.Type(
                        "POCSAG",
                        context.getString(R.string.HEX),
                        new OelmannDatagram.Type.Info(alarmType, hexStrings)
                ),
                new OelmannDatagram.Message(oMessage)
        );
    }

    /**
     * Read a bit from a signed byte.
     *
     * @param b
     *          Byte to be read from
     * @param pos
     *          Position of bit to be read
     * @return the bit
     */
    private int getBit(byte b, int pos) {
        // Position 0 is the most significant bit; byte -128 with pos 0 shifts by 7 to -1 after
        // sign extension, and the & 1 then gives 1. Positions 8 and above wrap modulo 8.
        if (pos >= 8) pos = pos%8;
        return (b >> (8-(pos+1)) & 0x0001);
    }

    private List<String> loadListFromSP(String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String s = sp.getString(key, "");
        // Splits on commas with any surrounding whitespace, so "100, 200" gives ["100", "200"]; an
        // empty preference returns null, which callers replace with an empty list.
        if (s.length() > 0) return new LinkedList<>(Arrays.asList(s.split("\\s*,\\s*")));
        else return null;
    }

    /**
     * Static and public, so the duplicate buffer can be set from outside and is shared by all
     * instances.
     */
    public static void setBufferedMessage(String bufferedMessage) {
        POCSAGProcessor.bufferedMessage = bufferedMessage;
    }

    /**
     * Maps 0 to 3 onto A to D; -1 or any other value gives an empty string.
     */
    private String getAlarmType(int type) {
        switch (type) {
            case 0:
                return "A";
            case 1:
                return "B";
            case 2:
                return "C";
            case 3:
                return "D";
        }
        return "";
    }
}
