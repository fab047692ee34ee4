/*
 * Logs every message to logcat under tag vvv. When allow is set, it also appends the message to a
 * file in FileMaker.dir. The file name comes from a cached timestamp, and once the file grows past
 * 10 MB a fresh timestamp starts a new file.
 */
package sme.oelmann.oelmannservice.helpers;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogHelper {
    public static boolean allow;
    private static String timestamp;

    public static void setTimestamp() {
        timestamp = normalizeDateTimeStringWithoutSpaces();
    }

    private static String getTimestamp() {
        if (timestamp == null) {
            setTimestamp();
        }
        return timestamp;
    }

    public static void write(String message) {
        if (allow) {
            // Each message takes two lines, a yyyy-MM-dd HH:mm:ss stamp and then the text, and
            // each line reopens the file.
            FileMaker.saveText(normalizeDateTimeString(), FileMaker.dir + getTimestamp() + "_log.txt");
            FileMaker.saveText(message, FileMaker.dir + getTimestamp() + "_log.txt");

            File dataFile = new File(FileMaker.dir + getTimestamp() + "_log.txt");
            long fileSize = dataFile.length();
            // 10 * 1024 * 1024 is 10,485,760 bytes. The check runs after writing, so a file can
            // exceed that by one entry. A new timestamp taken in the same second as the old one
            // yields the same file name.
            if (fileSize > 10 * 1024 * 1024) {
                setTimestamp();
            }
        }
        Log.v("vvv", "LH " + message);
    }

    public static String normalizeDateTimeStringWithoutSpaces() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY);
        Date date = new Date();
        return formatter.format(date);
    }

    private static String normalizeDateTimeString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
        Date date = new Date();
        return formatter.format(date);
    }
}
