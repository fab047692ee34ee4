/*
 * Reads and writes the app's default shared preferences. It also exports or imports ten of them as
 * a serialized HashMap in the public Downloads folder. Import takes two steps: readFromFile
 * deserializes the map into readMap and returns a status string, then rewritePreferences writes
 * each entry back by its type. Lists live in preferences as one comma-joined string and become
 * LinkedLists in the file.
 */
package sme.oelmann.oelmannservice.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sme.oelmann.oelmannservice.R;

public class PreferenceHelper {
    /**
     * Matches the ten entries writeToFile puts in the map. readFromFile reports any other count as
     * invalid.
     */
    private static final int EXPECTED_PREFERENCES_NUMBER = 10;
    // the classes that writeToFile puts in a settings file; a file is read with no others
    private static final List<String> SETTINGS_CLASSES = Arrays.asList(HashMap.class.getName(), LinkedList.class.getName(),
            String.class.getName(), Boolean.class.getName(), Integer.class.getName(), Number.class.getName());
    private Context context;
    /**
     * Set by the last readFromFile that parsed a map, whatever its size. A later failed or missing
     * read leaves the earlier map here, and rewritePreferences uses it.
     */
    private HashMap<String, Object> readMap;

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    /**
     * Each write overload uses apply, so the value is visible in memory at once and saved to disk
     * in the background.
     */
    public void write(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void write(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void write(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns true only when serialization finished without an IOException. An existing file of
     * that name is replaced.
     */
    public boolean writeToFile(String filename) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator
                + filename;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put(context.getString(R.string.kPOCSAG_EXTENSION), PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.kPOCSAG_EXTENSION), context.getString(R.string.none)));
        map.put(context.getString(R.string.kPOCSAG_BAUDRATE), PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.kPOCSAG_BAUDRATE), "1200"));
        map.put(context.getString(R.string.kPOCSAG_FREQUENCY), PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.kPOCSAG_FREQUENCY), "465.970"));
        map.put(context.getString(R.string.kPOCSAG_POLARITY), PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kPOCSAG_POLARITY), true));
        map.put(context.getString(R.string.kPOCSAG_RESPONSE), PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kPOCSAG_RESPONSE), true));
        // An empty list preference goes into the map as a null value, and its key still counts
        // toward the ten.
        map.put(context.getString(R.string.kLIST_RIC), loadListFromSP(context.getString(R.string.kLIST_RIC)));
        map.put(context.getString(R.string.kLIST_NAMES), loadListFromSP(context.getString(R.string.kLIST_NAMES)));

        map.put(context.getString(R.string.kLIST_SELECTED_RICS), loadListFromSP(context.getString(R.string.kLIST_SELECTED_RICS)));

        map.put(context.getString(R.string.kSIGNAL_MONITORING), PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.kSIGNAL_MONITORING), true));
        map.put(context.getString(R.string.kMONITOR_TIMEOUT), PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.kMONITOR_TIMEOUT), 90));
        try (FileOutputStream fout = new FileOutputStream(path)) {
            ObjectOutputStream objOutputStr = new ObjectOutputStream(fout);
            objOutputStr.writeObject(map);
            // Asks the media scanner to index the file so other apps can see it. The scan runs
            // asynchronously.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns "" when the file does not exist and preferences_read for a map of exactly ten
     * entries. It returns invalid_prefs_number for any other size, and invalid_file_content when
     * reading, a class check or the cast fails.
     */
    public String readFromFile(String filename) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator
                + filename;

        File file = new File(path);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(path)) {
                ObjectInputStream ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Any other class named in the stream, such as a list type other than
                        // LinkedList, fails here, and the catch below reports
                        // invalid_file_content.
                        if (!SETTINGS_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName());
                        return super.resolveClass(desc);
                    }
                };
                readMap = (HashMap<String, Object>) ois.readObject();
                if (readMap.size() == EXPECTED_PREFERENCES_NUMBER) {
                    return context.getString(R.string.preferences_read);
                } else {
                    return context.getString(R.string.invalid_prefs_number);
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                return context.getString(R.string.invalid_file_content);
            }
        }
        return "";
    }

    /**
     * Writes each readMap entry by its runtime type: String, Boolean and Integer through the
     * matching overload, and List through saveListToSP. A null value matches no branch, so that
     * preference keeps its current value. Returns false only when no map has been read.
     */
    public boolean rewritePreferences() {
        if (readMap != null) {
            for (Map.Entry<String, Object> entry : readMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    write(key, (String) value);
                } else if (value instanceof Boolean) {
                    write(key, (boolean) value);
                } else if (value instanceof Integer) {
                    write(key, (int) value);
                } else if (value instanceof List) {
                    saveListToSP((List<String>) value, key);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Joins with a trailing comma, so ["1","2"] gives "1,2,". An empty list gives "", which
     * loadListFromSP reads back as null.
     */
    public void saveListToSP(List<String> list, String key) {
        StringBuilder sb = new StringBuilder();
        for (String value : list) {
            sb.append(value);
            sb.append(",");
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, sb.toString());
        editor.apply();
    }

    private List<String> loadListFromSP(String key) {
        List<String> list;
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        if (value.length() > 0) {
            // The pattern also trims spaces around each comma, and split drops trailing empty
            // strings, so "1,2," yields [1, 2]. Wrapping the result in LinkedList makes it
            // modifiable and keeps it to a class the settings file may contain.
            list = new LinkedList<>(Arrays.asList(value.split("\\s*,\\s*")));
        } else {
            list = null;
        }

        return list;
    }

}
