/*
 * Starts the stubs/radio-module program for a port path, with any pages as extra arguments, and
 * waits for the port to appear. The program's combined output goes to a temporary log that log()
 * reads whole; close stops the program and deletes the log.
 */
package sme.oelmann.oelmannservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the radio-module stand-in (stubs/radio-module) on a port; its log holds the commands it got. */
public class ModulePort implements AutoCloseable {
    private final Process socat;
    private final File log;

    public ModulePort(String port, long pageDelay, String... pages) throws Exception {
        log = File.createTempFile("module", ".log");
        List<String> command = new ArrayList<>(Arrays.asList("stubs/radio-module", port));
        command.addAll(Arrays.asList(pages));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        // The page delay reaches the program through the MODULE_PAGE_DELAY environment variable.
        builder.environment().put("MODULE_PAGE_DELAY", String.valueOf(pageDelay));
        // Deleting any leftover port file first means the wait below only sees the port the new
        // program creates.
        new File(port).delete();
        socat = builder.start();
        // Polls up to 100 times at 50 ms, about 5 seconds, and goes on even if the port never
        // appears.
        for (int i = 0; i < 100 && !new File(port).exists(); i++) Thread.sleep(50);
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()));
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        // Waiting after destroy makes sure the program has ended before its log is deleted.
        socat.waitFor();
        log.delete();
    }
}
