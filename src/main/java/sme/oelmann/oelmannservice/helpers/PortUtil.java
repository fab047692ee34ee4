/*
 * Opens a serial device under /dev, configures it with stty and starts a background thread that
 * polls the input. Each chunk read is broadcast as hex text to local receivers under
 * R.string.tag_port_to_service. sendString writes commands ending in CR LF to the same device, and
 * it writes nothing until openPort has succeeded. closePort stops the reader, closes both streams,
 * clears the port name and releases the wake lock taken by enableWakeLock.
 */
package sme.oelmann.oelmannservice.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.parsers.StringHelper;

/**
 * The serial port of the radio module. Every chunk read from it goes to the service as hex text
 * under R.string.tag_port_to_service.
 */
public class PortUtil {

    private Context context;
    /**
     * Empty while no port is open; it is set only after stty and both streams succeed.
     */
    private String openedPort = "";
    private FileInputStream input;
    private FileOutputStream output;
    private Thread reader;
    /**
     * Volatile because the reader thread polls it while closePort clears it from another thread.
     */
    private volatile boolean reading;
    private PowerManager.WakeLock wakeLock;

    public PortUtil(Context context) {
        this.context = context;
    }

    public String[] getPorts() {
        List<String> ports = new ArrayList<>();
        // listFiles returns null when /dev cannot be listed, and then the result is an empty
        // array.
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            for (File file : files) {
                // Matches every device whose name begins with tty, e.g. /dev/ttyS1 or
                // /dev/ttyUSB0, and keeps the absolute paths.
                if (file.getName().startsWith("tty")) ports.add(file.getAbsolutePath());
            }
        }
        return ports.toArray(new String[ports.size()]);
    }

    public String getDefaultPort() {
        return context.getString(R.string.default_port);
    }

    public int getDefaultBaud() {
        return context.getResources().getInteger(R.integer.default_baud);
    }

    public String getOpenedPort() {
        return openedPort;
    }

    public boolean openPort(String port, int baud) {
        try {
            // stty puts the line into raw mode at the given baud with echo off, e.g. stty -F
            // /dev/ttyS1 9600 raw -echo. A nonzero exit status returns false before any stream is
            // opened.
            Process stty = new ProcessBuilder("stty", "-F", port, String.valueOf(baud), "raw", "-echo")
                    .redirectErrorStream(true).start();
            if (stty.waitFor() != 0) return false;
            input = new FileInputStream(port);
            output = new FileOutputStream(port);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        openedPort = port;
        reading = true;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(input);
            }
        });
        reader.start();
        return true;
    }

    private void read(FileInputStream in) {
        byte[] buffer = new byte[4096];
        String tag = context.getString(R.string.tag_port_to_service);
        try {
            while (reading) {
                // available() is polled instead of blocking in read, so once reading is cleared
                // the loop ends within about one 20 ms sleep.
                int n = in.available();
                if (n > 0) {
                    // At most 4096 bytes are read per pass, and Arrays.copyOf trims the buffer to
                    // the n bytes actually read, so stale bytes from earlier passes are never
                    // sent.
                    n = in.read(buffer, 0, Math.min(n, buffer.length));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(tag)
                            .putExtra(tag, StringHelper.byteToHEXString(Arrays.copyOf(buffer, n))));
                } else {
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException e) {
            e.getMessage();
        }
    }

    public void sendString(String cmd) {
        if (output == null) return;
        try {
            // Each command is followed by CR LF and encoded with the platform default charset.
            output.write((cmd + "\r\n").getBytes());
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void enableWakeLock() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null && wakeLock == null) {
            // A partial wake lock keeps the CPU running with the screen off, and the null check
            // keeps repeated calls to a single lock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "oelmannservice:port");
            wakeLock.acquire();
        }
    }

    public void closePort() {
        reading = false;
        // The interrupt wakes the reader from its sleep at once.
        if (reader != null) reader.interrupt();
        try {
            if (input != null) input.close();
            if (output != null) output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With output null, later sendString calls return without writing.
        input = null;
        output = null;
        openedPort = "";
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }
}
