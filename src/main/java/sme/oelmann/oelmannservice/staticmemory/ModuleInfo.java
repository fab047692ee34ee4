/*
 * Holds the module's board, firmware and hardware strings in static fields shared across the
 * process; each starts as an em dash placeholder, which reset restores.
 */
package sme.oelmann.oelmannservice.staticmemory;

public class ModuleInfo {
    
    private static String board = "\u2014";
    private static String firmware = "\u2014";
    private static String hardware = "\u2014";

    public static String getHardware() {
        return hardware;
    }

    public static void setHardware(String newHardware) {
        hardware = newHardware;
    }

    public static String getFirmware() {
        return firmware;
    }

    public static void setFirmware(String newFirmware) {
        firmware = newFirmware;
    }

    public static String getBoard() {
        return board;
    }

    public static void setBoard(String newBoard) {
        board = newBoard;
    }
    
    public static void reset() {
        setBoard("\u2014");
        setFirmware("\u2014");
        setHardware("\u2014");
    }
    
}
