/*
 * Shared string utilities: text between two markers, a UTC timestamp to the minute, and a spaced
 * lowercase hex dump of bytes.
 */
package sme.oelmann.oelmannservice.parsers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringHelper {
    
    static String substringer(String str, String characterMarkStart, String characterMarkEnd) {
        if (str.contains(characterMarkStart) && str.contains(characterMarkEnd)) {
            int start = str.indexOf(characterMarkStart);
            // Both marks are searched from the start of the string, so an end mark earlier than
            // the start mark makes substring throw.
            int end = str.indexOf(characterMarkEnd);
            return str.substring(start + characterMarkStart.length(), end);
        }
        return "";
    }
    
    public static String getCurrentDate() {
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.GERMANY);
        dateFormat.setTimeZone(timezone);
        Date date = new Date();
        return dateFormat.format(date);
    }
    
    public static String byteToHEXString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format(" %02x", b & 0xff));
        return sb.toString();
    }
}
