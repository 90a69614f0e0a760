/*
 * Encrypts whole 8-byte blocks with two-key Triple-DES through the JCE cipher.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block encryption for the reader code.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    /**
     * Triple-DES (ECB, no padding) of data under a double-length key: data is a whole number of
     * 8-byte blocks, key 16 bytes.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            // A JCE DESede key is 24 bytes, so the 16-byte key K1K2 is laid out as K1K2K1.
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure, such as data that is not a multiple of 8 bytes or a key shorter than
            // 16, comes out as IllegalArgumentException.
            throw new IllegalArgumentException("encrypt failed", e);
        }
    }
}
