/*
 * Unit tests of ATParser's static helpers on strings shaped like module answers: hex to text, and
 * splitting +PO_DATA, +PO_READ and +GMM lines.
 */
package sme.oelmann.oelmannservice.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ATParserTest {

    @Test
    public void portHexBecomesTextWithoutNulBytesAndLastLineEnd() {
        assertEquals("+PO", ATParser.convertHEXStringToASCII(StringHelper.byteToHEXString("+PO\r\n".getBytes())));
        // Spaced lowercase hex holding a 00 byte and two trailing line ends gives just OK, without
        // the NUL or the line ends.
        assertEquals("OK", ATParser.convertHEXStringToASCII(" 4f 00 4b 0d 0a 0d 0a"));
        assertEquals("A\r\nB", ATParser.convertHEXStringToASCII(StringHelper.byteToHEXString("A\r\nB\r\n".getBytes())));
    }

    @Test
    public void poDataGivesTheBatchCountAfterAnyEarlierLine() {
        assertArrayEquals(new String[]{"1", "2"}, ATParser.getPOCSAGData("OK\r\n+PO_DATA: 1,2"));
        // Without a +PO_DATA line both fields come back empty.
        assertArrayEquals(new String[]{"", ""}, ATParser.getPOCSAGData("OK"));
    }

    @Test
    public void poReadGivesIndexAndDataWithoutLaterTrailer() {
        assertArrayEquals(new String[]{"1", "3", "7a89c197"}, ATParser.getBatch("OK\r\n+PO_READ: 1,3,7a89c197"));
        // When another line follows, the data keeps its line end and the following line is cut
        // off.
        assertArrayEquals(new String[]{"1", "0", "7a89c197\r\n"}, ATParser.getBatch("+PO_READ: 1,0,7a89c197\r\n+CME_ERROR: 4"));
        assertArrayEquals(new String[]{"1", "0", "7a89c197\r\n"}, ATParser.getBatch("+PO_READ: 1,0,7a89c197\r\n+BC_DATA: 5"));
    }

    @Test
    public void gmmNeedsExactlyThreeCommas() {
        assertArrayEquals(new String[]{"1.0", "1", "2", "0"}, ATParser.getGMMData("+GMM: 1.0,1,2,0\r\nOK"));
        // With only two commas, the version becomes dash placeholders and the remaining fields are
        // empty.
        assertArrayEquals(new String[]{"- - - - ", "- - - -", "", ""}, ATParser.getGMMData("+GMM: 1.0,1,2"));
    }
}
