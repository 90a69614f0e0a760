/*
 * Stand-in for the terminal maker's SDK type RSADukpt (the N910 SDK can't be had). Remote key
 * loading: the terminal makes an RSA key pair and gives out its public key; a digital envelope
 * encrypted to it (RSA, PKCS#1 v1.5) carries a 16-byte DUKPT initial key followed by its 10-byte
 * KSN, which loadDukptKey checks and accepts. This stand-in's format; the SDK's path is never run.
 */
package com.newland.rsadukpt;

import com.newland.mtype.util.ISOUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

public class RSADukpt {
    private static final RSADukpt INSTANCE = new RSADukpt();
    private KeyPair keyPair;

    public static RSADukpt getInstance() {
        return INSTANCE;
    }

    public synchronized RSAPublicKey generateRSAKey(int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits);
            keyPair = g.generateKeyPair();
            java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) keyPair.getPublic();
            String mod = ISOUtils.hexString(unsigned(pub.getModulus().toByteArray()));
            String exp = ISOUtils.hexString(unsigned(pub.getPublicExponent().toByteArray()));
            return new RSAPublicKey(mod.getBytes(StandardCharsets.US_ASCII), exp.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 0 when the envelope opens to an initial key and KSN for the three slots; -1 otherwise. */
    public synchronized int loadDukptKey(int trackKeyIndex, int emvKeyIndex, int pinKeyIndex, byte[] envelope) {
        if (keyPair == null || envelope == null) {
            return -1;
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return c.doFinal(envelope).length == 26 ? 0 : -1;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    private static byte[] unsigned(byte[] b) {
        return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
