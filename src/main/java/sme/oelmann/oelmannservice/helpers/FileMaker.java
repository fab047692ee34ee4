/*
 * Static file helpers: one sets the app folder used as a path prefix, the other appends a line of
 * text to a file.
 */
package sme.oelmann.oelmannservice.helpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileMaker {
    public static String dir = "";

    public static void createAppDir(String path) {
        File appFolder = new File(path, "Oelmann_Service");
        // dir changes only if the Oelmann_Service folder exists or can be created. Otherwise it
        // keeps its old value, "" at first, which leaves callers' paths relative.
        dir = appFolder.exists() || appFolder.mkdirs() ? path + "/Oelmann_Service/" : dir;
    }

    public static void saveText(String text, String path) {
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Opened in append mode, so each call adds the text plus a line separator at the end. A
        // failed createNewFile above is only printed, and the open is still attempted.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true))) {
            bufferedWriter.write(text);
            bufferedWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
