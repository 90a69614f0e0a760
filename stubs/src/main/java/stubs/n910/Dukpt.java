/*
 * Part of the N910 terminal stand-in: the key store of its PIN pad. TDES DUKPT as ANSI X9.24-1 describes it:
 * initial key from the base derivation key and the key serial number (KSN), the current key by the
 * non-reversible key generation over the counter bits, and the PIN and data-encryption variants.
 */
package stubs.n910;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the 16-byte initial key, derived once from the base key and the KSN with its 21 counter
 * bits cleared, beside the KSN that increase advances. currentKey rebuilds the transaction key
 * from the initial key by one non-reversible step per set counter bit, high bit first. pinKey and
 * dataKey apply their variants to that key. The object's lock guards the shared KSN.
 */
final class Dukpt {
    private static final byte[] C0 = hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    private static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");

    private final byte[] ipek;
    private final byte[] ksn;

    /** A key slot loaded with the initial key for ksn; the counter starts at the KSN's low 21 bits. */
    Dukpt(byte[] bdk, byte[] initialKsn) {
        this.ksn = initialKsn.clone();
        byte[] reg = Arrays.copyOf(initialKsn, 8);
        reg[7] &= (byte) 0xE0;
        byte[] left = tdes(bdk, reg);
        byte[] right = tdes(xor(bdk, C0), reg);
        this.ipek = concat(left, right);
    }

    synchronized byte[] ksn() {
        return ksn.clone();
    }

    synchronized int counter() {
        return ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
    }

    /** Next counter value; values with more than ten one-bits are skipped, as the standard does. */
    synchronized void increase() {
        int c = counter();
        do {
            c++;
        } while (Integer.bitCount(c) > 10);
        if (c >= 1 << 21) {
            throw new IllegalStateException("DUKPT keys used up");
        }
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (c >> 16));
        ksn[8] = (byte) (c >> 8);
        ksn[9] = (byte) c;
    }

    /** The transaction key for the current counter. */
    synchronized byte[] currentKey() {
        byte[] key = ipek.clone();
        byte[] r8 = Arrays.copyOfRange(ksn, 2, 10);
        r8[5] &= (byte) 0xE0;
        r8[6] = 0;
        r8[7] = 0;
        int counter = counter();
        for (int bit = 1 << 20; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                r8[5] |= (byte) (bit >> 16);
                r8[6] |= (byte) (bit >> 8);
                r8[7] |= (byte) bit;
                key = nonReversible(key, r8);
            }
        }
        return key;
    }

    byte[] pinKey() {
        return xor(currentKey(), PIN_VARIANT);
    }

    byte[] dataKey() {
        byte[] v = xor(currentKey(), DATA_VARIANT);
        return concat(tdes(v, Arrays.copyOf(v, 8)), tdes(v, Arrays.copyOfRange(v, 8, 16)));
    }

    private static byte[] nonReversible(byte[] key, byte[] r8) {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] newRight = xor(des(left, xor(r8, right)), right);
        byte[] k2 = xor(key, C0);
        byte[] l2 = Arrays.copyOf(k2, 8);
        byte[] r2 = Arrays.copyOfRange(k2, 8, 16);
        byte[] newLeft = xor(des(l2, xor(r8, r2)), r2);
        return concat(newLeft, newRight);
    }

    static byte[] tdes(byte[] key16, byte[] block) {
        return cipher("DESede/ECB/NoPadding", concat(key16, Arrays.copyOf(key16, 8)), null, block);
    }

    static byte[] tdesCbc(byte[] key16, byte[] iv, byte[] data) {
        return cipher("DESede/CBC/NoPadding", concat(key16, Arrays.copyOf(key16, 8)), iv, data);
    }

    static byte[] des(byte[] key8, byte[] block) {
        return cipher("DES/ECB/NoPadding", key8, null, block);
    }

    private static byte[] cipher(String transform, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(transform);
            SecretKeySpec spec = new SecretKeySpec(key, transform.startsWith("DESede") ? "DESede" : "DES");
            if (iv == null) {
                c.init(Cipher.ENCRYPT_MODE, spec);
            } else {
                c.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Zero-pads to a multiple of 8 bytes. */
    static byte[] pad8(byte[] data) {
        return Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
