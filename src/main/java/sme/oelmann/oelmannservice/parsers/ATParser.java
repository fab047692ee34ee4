/*
 * Turns AT response text into fields: a hex dump becomes ASCII, and +PO_DATA, +PO_READ and +GMM
 * replies are split at their commas into string arrays. Each parser first drops everything before
 * its own tag and returns empty strings or placeholders when the tag is absent.
 */
package sme.oelmann.oelmannservice.parsers;

public class ATParser {
    
    public static String convertHEXStringToASCII(String str) {
        
        StringBuilder result = new StringBuilder();
        
        // Every "00" is removed before spaces are stripped, then a doubled CRLF is collapsed and
        // one trailing CRLF cut; " 4b 5a 0d 0a" becomes "4b5a" and then "KZ".
        str = str.replace("00", "");
        str = str.replace(" ", "");
        str = str.replace("0d0a0d0a", "0d0a");
        
        if (str.endsWith("0d0a"))
            str = str.substring(0, str.lastIndexOf("0d0a"));
        
        for (int i = 0; i < str.length(); i += 2) {
            
            // Reads two hex digits per step; an odd-length remainder makes this substring throw,
            // while a non-hex pair is logged and skipped.
            String hexPair = str.substring(i, i + 2);
            try {
                int code = Integer.parseInt(hexPair, 16);
                result.append((char) code);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }
    
    public static String[] getPOCSAGData(String messageString) {
        String poChar = "";
        String poData = "";
        // "+PO_DATA: 3,4b5a" gives {"3", "4b5a"}; without a comma the first value is empty and the
        // second is the whole trimmed string.
        messageString = messageString.contains("+PO_DATA:") ? messageString.substring(messageString.indexOf("+PO_DATA:")) : messageString;
        if (messageString.contains("+PO_DATA:")) {
            poChar = StringHelper.substringer(messageString, "+PO_DATA: ", ",");
            poData = messageString.substring(messageString.indexOf(",") + 1);
        }
        return new String[]{poChar, poData};
    }
    
    public static String[] getBatch(String messageString) {
        String poRead = "";
        String poBatch = "";
        String poData = "";
        messageString = messageString.contains("+PO_READ:") ? messageString.substring(messageString.indexOf("+PO_READ:")) : messageString;
        if (messageString.contains("+PO_READ:")) {
            // A +BC_DATA reply, or else a +CME_ERROR reply, later in the same buffer is cut off so
            // its fields don't join the batch data.
            if (messageString.contains("+BC_DATA") && messageString.indexOf("+BC_DATA") > messageString.indexOf("+PO_READ")) {
                messageString = messageString.substring(0, messageString.indexOf("+BC_DATA"));
            } else if (messageString.contains("+CME_ERROR") && messageString.indexOf("+CME_ERROR") > messageString.indexOf("+PO_READ")) {
                messageString = messageString.substring(0, messageString.indexOf("+CME_ERROR"));
            }
            String poBatchAndData;
            // Expects "+PO_READ: r,batch,data". "+PO_READ: 1,0,4b5a" gives {"1", "0", "4b5a"}.
            // With fewer than two commas, substring throws.
            poRead = StringHelper.substringer(messageString, "+PO_READ: ", ",");
            poBatchAndData = messageString.substring(messageString.indexOf(",") + 1);
            poBatch = poBatchAndData.substring(0, poBatchAndData.indexOf(","));
            poData = poBatchAndData.substring(poBatchAndData.indexOf(",") + 1);
            // Further commas inside the data are dropped, so "+PO_READ: 1,0,4b,5a" yields data
            // "4b5a".
            poData = poData.replace(",", "");
        }
        return new String[]{poRead, poBatch, poData};
    }
    
    public static String[] getGMMData(String messageString) {
        String myFirmware = "- - - - ";
        String myBoard = "- - - -";
        String myHardware = "";
        String mySleep = "";

        // Only a reply with exactly three commas is parsed; "+GMM: 1.2,B3,H4,1" gives firmware
        // "1.2", board "B3", hardware "H4" and sleep "1", the single character after the last
        // comma.
        if (messageString.contains("+GMM") && (messageString.length() - messageString.replace(",", "").length()) == 3) {
            String s;
            myFirmware = StringHelper.substringer(messageString, "+GMM: ", ",");
            int positionOfLastComma = messageString.lastIndexOf(",") + 1;
            mySleep = messageString.substring(positionOfLastComma, positionOfLastComma + 1);
            s = messageString.substring(messageString.indexOf(",") + 1, messageString.lastIndexOf(","));
            myBoard = s.substring(0, s.indexOf(","));
            myHardware = s.substring(s.indexOf(",") + 1);
        }
        return new String[]{myFirmware, myBoard, myHardware, mySleep};
    }
}
