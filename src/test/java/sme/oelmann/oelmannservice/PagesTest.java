/*
 * Feeds whole pages from ModulePort through MainService and checks the XML datagrams broadcast to
 * apps. The tests cover RIC selection, the three decoder extensions, monitor mode, duplicate
 * reports and recovery after a lost page. They also cover frames, alarm types, and empty and
 * multi-codeword texts. Function 0 to 3 are expected as alarm types A to D. The extension is
 * switched mid-run by saving it and sending an inner local broadcast with the decoder config
 * command.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class PagesTest extends ModuleTestBase {

    /**
     * Returns the n-th datagram counting from 0, or null if fewer were sent. n is decremented only
     * on datagrams, so other messages such as commands never shift the count.
     */
    private String datagram(int n) {
        List<String> sent = toApps();
        for (String s : sent) if (s.startsWith("<OelmannDatagram>") && n-- == 0) return s;
        return null;
    }

    /**
     * Saves the extension name from the given string resource, then asks the running service over
     * the local broadcast to configure the POCSAG decoder again.
     */
    private void extension(int name) {
        prefs.edit().putString(app.getString(R.string.kPOCSAG_EXTENSION), app.getString(name)).commit();
        String inner = app.getString(R.string.tag_inner);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(inner).putExtra(inner, app.getString(R.string.config_pocsag_decoder)));
    }

    @Test
    public void selectedRicPageIsBroadcastInEachExtension() throws Exception {
        // Selected RICs are kept as a comma-terminated list, and only 1234561 is in it, so the
        // first page, for 1765431, must not give a datagram.
        prefs.edit().putString(app.getString(R.string.kLIST_SELECTED_RICS), "1234561,").commit();
        String oelmann = app.getString(R.string.message_oelmann);
        // The pages arrive in this order: an unselected RIC, the selected one, then two copies of
        // the message_oelmann page, one read under each extension switched to below.
        start(1000, "1765431,1,NOT FOR US", "1234561,0,HELLO WORLD", oelmann, oelmann);

        await("standard page", () -> datagram(0) != null);
        String xml = datagram(0);
        // With no extension set, the extension field is none, and function 0 appears as alarm type
        // A.
        assertTrue(xml, xml.contains("<destination>1234561</destination>") && xml.contains("<extension>none</extension>")
                && xml.contains("<alarmtype>A</alarmtype>") && xml.contains("<content>HELLO WORLD</content>"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A page for a selected RIC is expected to post notification 2.
        assertNotNull(shadowOf(nm).getNotification(2));

        extension(R.string.oelmann);
        await("OELMANN page", () -> datagram(1) != null);
        xml = datagram(1);
        assertTrue(xml, xml.contains("<source>1000000</source>") && xml.contains("<extension>OELMANN</extension>")
                && xml.contains("<FKT>3</FKT>") && xml.contains("<DAU__ID>17</DAU__ID>")
                && xml.contains("<Steuerung>5</Steuerung>") && xml.contains("<DAU__Block>9</DAU__Block>")
                && xml.contains("<destination>1234561</destination>") && xml.contains("<alarmtype>C</alarmtype>")
                && xml.contains("<content>OELMANN ALERT!</content>"));

        // Under HEX the datagram also carries the codewords as spaced hex strings; the two checked
        // strings are taken as given.
        extension(R.string.HEX);
        await("HEX page", () -> datagram(2) != null);
        xml = datagram(2);
        assertTrue(xml, xml.contains("<extension>HEX</extension>") && xml.contains("<string> 3d 09 19 4e</string>")
                && xml.contains("<string> 82 25 4f db</string>") && xml.contains("<content>OELMANN ALERT!</content>"));
        // Three datagrams in total, so the unselected RIC never produced one.
        assertEquals(3, count("<OelmannDatagram>"));
    }

    @Test
    public void monitorModeBroadcastsAnyRic() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.kMONITOR), true).commit();
        // No RIC is selected, yet monitor mode passes the page for 1765431.
        start(300, "1765431,1,ANY RIC");
        await("page", () -> datagram(0) != null);
        assertTrue(datagram(0).contains("<destination>1765431</destination>"));
    }

    @Test
    public void duplicatesAreReportedInTextAndFullMessageModes() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.kMONITOR), true)
                .putBoolean(app.getString(R.string.kSUPPRESS_DUPLICATED), true).commit();
        // a and b share their text but not their RIC. They arrive as a, b, b, b, a, one second
        // apart.
        String a = "1234561,0,HELLO WORLD", b = "1765431,0,HELLO WORLD";
        final String duplicated = app.getString(R.string.command_duplicated_msg);
        start(1000, a, b, b, b, a);

        // Before full-message mode, text alone decides: the first b repeats a's text and is
        // reported as a duplicate instead of being sent.
        await("text duplicate", () -> count(duplicated) == 1);
        assertEquals(1, count("<OelmannDatagram>"));

        // Once full-message mode is on, RIC and text decide together. A b page is then sent as the
        // second datagram and a repeat of it is reported. The final a, with another RIC, gives a
        // third datagram without a third report.
        prefs.edit().putBoolean(app.getString(R.string.kFULL_MESSAGE), true).commit();
        await("full duplicate", () -> count(duplicated) == 2 && count("<OelmannDatagram>") == 2);
        assertTrue(datagram(1).contains("<destination>1765431</destination>"));
        await("same text, other RIC", () -> count("<OelmannDatagram>") == 3);
        assertEquals(2, count(duplicated));
    }

    @Test
    public void lostPageRestartsDecoder() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.kMONITOR), true).commit();
        // For LOST the module answers the read with +CME_ERROR: 4. After that the decoder is
        // expected to be switched off and on again, and the following page to be read normally.
        start(300, "LOST", "1234561,0,HELLO WORLD");
        await("page after the error", () -> datagram(0) != null);
        String log = module.log();
        // An AT+PO=0 must appear after the start of the log and before the last AT+PO=1, proving
        // the decoder was restarted.
        assertTrue(log, log.indexOf("< AT+PO=0") > 0 && log.indexOf("< AT+PO=0") < log.lastIndexOf("< AT+PO=1"));
    }

    @Test
    public void decodesFramesAlarmTypesEmptyAndLongMessages() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.kMONITOR), true).commit();
        String text = "THE QUICK BROWN FOX JUMPS OVER THE DOG 1";
        // RIC 1234565 "HELLO WORLD 14" in a full batch whose last codeword is a message codeword
        String toTheEnd = String.join("", Collections.nCopies(10, "7a89c197")) + "4b5a078089a2634dccf905dedd7ca379d32446609462c4bc";
        // In the module's encoding, 1234567 & 7 is 7, so 14 idle codewords precede its address in
        // the last frame. 1000000 with function 1 has no text. The 40-character text gives 280
        // bits, which is 14 message codewords. With 4 idle codewords before frame 2, the address
        // and a closing idle, that makes 20 codewords, padded to two batches of 16.
        start(300, "1234567,3,FRAME SEVEN", "1000000,1,", "1234562,2," + text, toTheEnd);
        await("four pages", () -> datagram(3) != null);
        assertTrue(datagram(3), datagram(3).contains("<content>HELLO WORLD 14</content>"));
        assertTrue(datagram(0), datagram(0).contains("<destination>1234567</destination>")
                && datagram(0).contains("<alarmtype>D</alarmtype>") && datagram(0).contains("<content>FRAME SEVEN</content>"));
        assertTrue(datagram(1), datagram(1).contains("<destination>1000000</destination>")
                && datagram(1).contains("<alarmtype>B</alarmtype>")
                && datagram(1).contains("<content>" + app.getString(R.string.empty_message) + "</content>"));
        assertTrue(datagram(2), datagram(2).contains("<destination>1234562</destination>")
                && datagram(2).contains("<alarmtype>C</alarmtype>") && datagram(2).contains("<content>" + text + "</content>"));
        // The two-batch text page makes the service read batch index 1 as well.
        assertTrue(module.log().contains("< AT+PO_READ=1"));
    }
}
