/*
 * Static helpers that convert between bytes, hex text and ASCII, build BER-TLV hex strings and
 * produce log-safe dumps; hex2byte is the parser that the other decoders go through.
 */
package com.raltevan.sdk.miura.emv.tlv;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Hex, ASCII and BER-TLV conversions, and a printable dump of host answers for the logs. */
public class ISOUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The bytes as text for a log line; characters outside printable ASCII are shown as '.'; null gives "null". */
    public static String dumpString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder(data.length);
        for (byte b : data) {
            // Masking with 0xFF turns negative bytes into 128 to 255, so the printable test sees
            // them as unsigned.
            int c = b & 0xFF;
            text.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
        }
        return text.toString();
    }

    /** Upper-case hex, two characters a byte. */
    public static String hexString(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The high nibble is masked after the shift because a negative byte sign-extends: 0xA5
            // shifts to 0xFFFFFFFA and masks to 0x0A, giving 'A'.
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** Two hex characters a byte ("000000000500" gives 00 00 00 00 05 00). */
    public static byte[] hex2byte(String hex) {
        if (hex == null) {
            return null;
        }
        // An odd length cannot be paired into bytes, so it is rejected instead of being cut short.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for a non-hex character and accepts both cases, so "ff"
            // and "FF" both give 255.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Same as hex2byte, including its null and error behaviour.
     */
    public static byte[] hexStringToByteArray(String hex) {
        return hex2byte(hex);
    }

    /** Hex-coded ASCII to text ("3030" gives "00"). */
    public static String hexToAscii(String hex) {
        byte[] bytes = hex2byte(hex);
        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or replaced.
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * A BER-TLV as hex: the tag, the length of the value in bytes (short form below 128, else
     * 81/82 and one or two length bytes), then the value.
     */
    public static String decToHexBerTLV(int length, String tag, String valueHex) {
        String len;
        // Examples: length 10 gives "0A", 200 gives "81C8" and 300 gives "82012C"; the length is
        // taken as given and is not checked against valueHex.
        if (length < 0x80) {
            len = String.format(Locale.US, "%02X", length);
        } else if (length <= 0xFF) {
            len = String.format(Locale.US, "81%02X", length);
        } else {
            len = String.format(Locale.US, "82%04X", length);
        }
        return tag + len + valueHex;
    }
}
