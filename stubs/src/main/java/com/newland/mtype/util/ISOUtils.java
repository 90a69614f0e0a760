/* Stand-in for the terminal maker's SDK type ISOUtils (the N910 SDK can't be had). Hex conversion and TLV packages. */
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

public final class ISOUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ISOUtils() {
    }

    /** Upper-case hex, two digits a byte. */
    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
        }
        return sb.toString();
    }

    /** Hex text to bytes; an odd length is taken as a leading 0. */
    public static byte[] hex2byte(String s) {
        if (s.length() % 2 == 1) {
            s = "0" + s;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + s);
            }
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    public static TLVPackage newTlvPackage() {
        return new TLVPackage();
    }
}
