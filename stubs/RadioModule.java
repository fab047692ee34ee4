/*
 * Stand-in for the POCSAG radio module, a device that this machine lacks. stubs/radio-module runs
 * it under socat on a pseudo-terminal linked at the app's default port. It reads AT commands on
 * stdin and answers on stdout the way parsers/ATParser reads them, and logs each command it gets,
 * as "< command", on stderr.
 *
 * Pages come from the environment variable MODULE_PAGES, one a line:
 *   RIC,FUNCTION,TEXT  encoded as POCSAG codewords (address in the RIC's frame, 7-bit text,
 *                      BCH(31,21) and even parity), in batches of 16 with idle padding;
 *   HEX                raw codewords (8 hex digits each), padded with idle codewords;
 *   LOST               a page that is lost before it is read: its read gives +CME_ERROR: 4.
 * After AT+PO=1 each page is announced as "+PO_DATA: 1,N" (N batches), MODULE_PAGE_DELAY ms
 * (300 unless set) later, and AT+PO_READ=i answers "+PO_READ: 1,i,<hex>".
 */

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class RadioModule {

    static final int IDLE = 0x7A89C197;
    static final OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 8192);

    final Deque<List<String>> pages = new ArrayDeque<>();
    List<String> current;
    boolean decoderOn;
    static final long pageDelay = Long.parseLong(System.getenv().getOrDefault("MODULE_PAGE_DELAY", "300"));

    public static void main(String[] args) throws Exception {
        RadioModule module = new RadioModule();
        String env = System.getenv("MODULE_PAGES");
        if (env != null) {
            for (String page : env.split("\n")) {
                if (!page.trim().isEmpty()) module.pages.add(batches(page.trim()));
            }
        }
        InputStream in = System.in;
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r' || c == '\n') {
                if (line.length() > 0) module.command(line.toString().trim());
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
    }

    void command(String cmd) throws Exception {
        System.err.println("< " + cmd);
        System.err.flush();
        if (cmd.equals("ATZ")) {
            send("OK");
            Thread.sleep(300);
            send("+PWRON");
        } else if (cmd.equals("AT+GMM?")) {
            send("+GMM: 1.0,1,0,0");
            send("OK");
        } else if (cmd.startsWith("AT+PO_CONFIG=")) {
            send("OK");
        } else if (cmd.startsWith("AT+PO=")) {
            decoderOn = cmd.endsWith("1");
            send("OK");
            if (decoderOn && current == null && !pages.isEmpty()) {
                current = pages.poll();
                Thread.sleep(pageDelay);
                send("+PO_DATA: 1," + Math.max(current.size(), 1));
            }
        } else if (cmd.startsWith("AT+PO_READ=")) {
            int i = Integer.parseInt(cmd.substring(11));
            if (current == null || i >= current.size()) {
                current = null;
                send("+CME_ERROR: 4");
            } else {
                send("+PO_READ: 1," + i + "," + current.get(i));
                send("OK");
                if (i == current.size() - 1) current = null;
            }
        } else {
            send("ERROR");
        }
    }

    static void send(String line) throws IOException {
        out.write((line + "\r\n").getBytes("US-ASCII"));
        out.flush();
    }

    /** The page as batches of 16 codewords in hex; none for LOST. */
    static List<String> batches(String page) {
        List<Integer> cws = new ArrayList<>();
        if (page.equals("LOST")) return new ArrayList<>();
        if (page.matches("[0-9A-Fa-f\\s]+")) {
            String hex = page.replaceAll("\\s+", "");
            for (int i = 0; i + 8 <= hex.length(); i += 8) cws.add((int) Long.parseLong(hex.substring(i, i + 8), 16));
        } else {
            String[] p = page.split(",", 3);
            int ric = Integer.parseInt(p[0].trim());
            for (int i = 0; i < 2 * (ric & 7); i++) cws.add(IDLE);
            cws.add(codeword((ric >> 3) << 2 | Integer.parseInt(p[1].trim()) & 3));
            StringBuilder bits = new StringBuilder();
            for (char ch : (p.length > 2 ? p[2] : "").toCharArray()) {
                for (int b = 0; b < 7; b++) bits.append((ch >> b) & 1);
            }
            while (bits.length() % 20 != 0) bits.append('0');
            for (int i = 0; i < bits.length(); i += 20) {
                cws.add(codeword(1 << 20 | Integer.parseInt(bits.substring(i, i + 20), 2)));
            }
            cws.add(IDLE);
        }
        while (cws.size() % 16 != 0) cws.add(IDLE);
        List<String> batches = new ArrayList<>();
        StringBuilder batch = new StringBuilder();
        for (int i = 0; i < cws.size(); i++) {
            batch.append(String.format("%08x", cws.get(i)));
            if (i % 16 == 15) {
                batches.add(batch.toString());
                batch.setLength(0);
            }
        }
        return batches;
    }

    /** 21 data bits with their BCH(31,21) check bits and an even parity bit. */
    static int codeword(int data) {
        int cw = data << 10;
        int rem = cw;
        for (int i = 30; i >= 10; i--) {
            if ((rem >> i & 1) != 0) rem ^= 0x769 << (i - 10);
        }
        cw |= rem;
        return cw << 1 | (Integer.bitCount(cw) & 1);
    }
}
