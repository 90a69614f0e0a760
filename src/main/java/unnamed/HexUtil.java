/*
 * Converts between bytes, hex text, ints and ISO-8859-1 text, and splits BER-TLV data into a table
 * of tag to value. The aliases such as toHex, fromHex, toInt and the parseTlvType methods all call
 * a few core methods, so a change to bytesToHex, hexToBytes, bytesToInt or parseTlv changes every
 * alias with it.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Hex and byte helpers for the reader code. Hex strings are written in upper case, two digits a
 * byte, and read in either case. Numbers are unsigned and big-endian.
 */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask is needed because >> keeps a byte's sign: 0xC8 is -56, which shifts to -4,
            // and -4 & 0x0f is 12, giving 'C'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    public static String toHex(byte[] data) {
        return bytesToHex(data);
    }

    public static String toHexString(byte[] data) {
        return bytesToHex(data);
    }

    /**
     * Two digits make a byte; a lone last digit is a byte of its own ("00C8a" gives 00 C8 0A).
     */
    public static byte[] hexToBytes(String hex) {
        // null gives an empty array rather than an error; a character that is not a hex digit
        // throws IllegalArgumentException.
        if (hex == null) {
            return new byte[0];
        }
        int n = hex.length();
        byte[] out = new byte[(n + 1) / 2];
        for (int i = 0; i < out.length; i++) {
            // For the lone last digit of odd-length text hi is 0 and lo reads that digit, so it
            // becomes the low nibble.
            int hi = 2 * i + 1 < n ? Character.digit(hex.charAt(2 * i), 16) : 0;
            int lo = Character.digit(hex.charAt(2 * i + 1 < n ? 2 * i + 1 : 2 * i), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] fromHex(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static int bytesToInt(byte[] data) {
        // Empty data gives 0; with more than four bytes the leading ones shift out, so only the
        // last four count.
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static int toInt(byte[] data) {
        return bytesToInt(data);
    }

    /** The fewest big-endian bytes that hold the value, at least one. */
    public static byte[] intToBytes(int value) {
        int n = 1;
        // Adds bytes while higher bits remain: 0 gives 00, 256 gives 01 00, and any negative value
        // takes all four bytes.
        while (n < 4 && (value >>> (8 * n)) != 0) {
            n++;
        }
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[n - 1 - i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    public static String hexToAscii(String hex) {
        // ISO-8859-1 maps each byte to the char of the same value, so hexToAscii and asciiToHex
        // round-trip any byte; a char above 0xFF is written as 3F.
        return new String(hexToBytes(hex), StandardCharsets.ISO_8859_1);
    }

    public static String asciiToHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Reverses the byte order of a hex string: "3412" gives "1234". */
    public static String swapBytes(String hex) {
        StringBuilder out = new StringBuilder();
        // With odd-length text the last single digit is its own piece and moves to the front:
        // "123" gives "312".
        for (String b : reverse(splitBytes(hex))) {
            out.append(b);
        }
        return out.toString();
    }

    /** An 8-digit big-endian number in little-endian byte order: "00000105" gives "05010000". */
    public static String toLittleEndian(String hex) {
        return swapBytes(hex);
    }

    public static String[] splitBytes(String hex) {
        String[] out = new String[(hex.length() + 1) / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = hex.substring(2 * i, Math.min(2 * i + 2, hex.length()));
        }
        return out;
    }

    public static String[] reverse(String[] items) {
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[items.length - 1 - i];
        }
        return out;
    }

    public static boolean isNumeric(String text) {
        // Empty text and null both give false, since + needs at least one digit.
        return text != null && text.matches("[0-9]+");
    }

    public static int[] toIntArray(byte[] data) {
        int[] out = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[i] & 0xff;
        }
        return out;
    }

    public static byte[] toByteArray(int[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Only the low eight bits of each int are kept: 300 becomes 0x2C.
            out[i] = (byte) data[i];
        }
        return out;
    }

    /**
     * Reads a run of BER-TLV fields (a tag of one byte, or two when its low five bits are all set;
     * a length of one byte, or 0x81/0x82 and one or two bytes) into a table of tag to value, both
     * in hex. "posID" is the value of EMV tag 9F1E, the device's serial number, or "" without it.
     * A field cut short ends the run.
     */
    public static Hashtable<String, String> parseTlv(int encryMode, byte[] data) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        int i = 0;
        while (data != null && i < data.length) {
            // A first byte whose low five bits are all set, such as 0x9F, takes a second tag byte;
            // 0x5A does not.
            int tagLen = (data[i] & 0x1f) == 0x1f ? 2 : 1;
            // Stops unless at least one byte follows the tag to hold the length.
            if (i + tagLen >= data.length) {
                break;
            }
            String tag = bytesToHex(Arrays.copyOfRange(data, i, i + tagLen));
            i += tagLen;
            int len = data[i++] & 0xff;
            if (len == 0x81 || len == 0x82) {
                // 0x81 and 0x82 give one and two length bytes: 82 01 00 is a length of 256.
                int n = len & 0x03;
                if (i + n > data.length) {
                    break;
                }
                len = bytesToInt(Arrays.copyOfRange(data, i, i + n));
                i += n;
            }
            if (i + len > data.length) {
                break;
            }
            // A tag that appears twice keeps its last value.
            table.put(tag, bytesToHex(Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        // posID is added after the run, so data with a 9F1E field has that value under both keys.
        String posId = table.get("9F1E");
        table.put("posID", posId == null ? "" : posId);
        return table;
    }

    public static Hashtable<String, String> parseExtraFields(int emvCommandType, byte[] data) {
        return parseTlv(emvCommandType, data);
    }

    public static Hashtable<String, String> parseTlvType17(String tlv) {
        return parseTlv(17, hexToBytes(tlv));
    }

    public static Hashtable<String, String> parseTlvType23(String tlv) {
        return parseTlv(23, hexToBytes(tlv));
    }

    public static Hashtable<String, String> parseTlvType32(String tlv) {
        return parseTlv(0x20, hexToBytes(tlv));
    }
}
