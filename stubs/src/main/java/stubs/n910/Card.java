/*
 * Part of the N910 terminal stand-in: the card a cardholder offers to the terminal, chosen by a test
 * through N910Terminal.present(...). A swiped card gives its tracks; a chip or contactless card
 * answers the EMV kernel with its data and its cryptograms (an ISO 9797-1 MAC under a card key
 * derived from the PAN, as EMV issuers do), and approves in its second GENERATE AC only when the
 * issuer answered "00" (a card set to decline there answers with an AAC whatever the issuer said).
 */
package stubs.n910;

import java.nio.charset.StandardCharsets;

public final class Card {
    /** The interface the card is offered on. */
    public enum Kind { SWIPE, CHIP, CONTACTLESS }

    /** Issuer master key of this stand-in's cards (a test key). */
    private static final byte[] ISSUER_MASTER_KEY = Dukpt.hex("0123456789ABCDEF0123456789ABCDEF");

    final Kind kind;
    final String pan;
    final String expiry;
    final String serviceCode;
    final String aid;
    final String holder = "TEST CARDHOLDER";
    String pin;
    boolean pinCancelled;
    boolean declinesSecondAc;
    boolean magstripeMode;
    int atc;

    private Card(Kind kind, String pan, String expiry, String serviceCode, String aid) {
        this.kind = kind;
        this.pan = pan;
        this.expiry = expiry;
        this.serviceCode = serviceCode;
        this.aid = aid;
    }

    /** A magnetic-stripe card; expiry YYMM, service code three digits (first digit 2 or 6: the card has a chip). */
    public static Card swipe(String pan, String expiry, String serviceCode) {
        return new Card(Kind.SWIPE, pan, expiry, serviceCode, null);
    }

    /** A contact chip card with one application (AID in hex). */
    public static Card chip(String pan, String expiry, String aid) {
        return new Card(Kind.CHIP, pan, expiry, "201", aid);
    }

    /** A contactless card with one application (AID in hex). */
    public static Card contactless(String pan, String expiry, String aid) {
        return new Card(Kind.CONTACTLESS, pan, expiry, "201", aid);
    }

    /** The PIN the cardholder types when asked; "" presses enter at once (bypass); null types nothing (timeout). */
    public Card pin(String pin) {
        this.pin = pin;
        return this;
    }

    /** The cardholder presses cancel on the PIN pad. */
    public Card cancelPin() {
        this.pinCancelled = true;
        return this;
    }

    /** A contactless card that the kernel reads in magstripe mode, with its track 2 data only (no track 1). */
    public Card magstripeMode() {
        this.magstripeMode = true;
        return this;
    }

    /** The card declines in its second GENERATE AC (an AAC) whatever the issuer answered. */
    public Card declineAfterOnline() {
        this.declinesSecondAc = true;
        return this;
    }

    /** True when the chip asks for a PIN. */
    boolean asksPin() {
        return pin != null || pinCancelled;
    }

    String track1() {
        return "B" + pan + "^" + holder + "^" + expiry + serviceCode + "0000000000";
    }

    String track2() {
        return pan + "=" + expiry + serviceCode + "00000000";
    }

    /** Track 2 equivalent data (tag 57): the track with 'D' for '=', padded with F to whole bytes. */
    String track2Equivalent() {
        String t = pan + "D" + expiry + serviceCode + "0000";
        return t.length() % 2 == 1 ? t + "F" : t;
    }

    String label() {
        if (aid.startsWith("A000000003")) {
            return "VISA";
        } else if (aid.startsWith("A000000004")) {
            return "MASTERCARD";
        } else if (aid.startsWith("A000000524")) {
            return "RUPAY";
        }
        return "CARD";
    }

    byte[] holderBytes() {
        return holder.getBytes(StandardCharsets.US_ASCII);
    }

    /** The card's application cryptogram over the given data. */
    byte[] cryptogram(byte[] data) {
        byte[] key = cardKey();
        byte[] k1 = java.util.Arrays.copyOf(key, 8);
        byte[] k2 = java.util.Arrays.copyOfRange(key, 8, 16);
        byte[] padded = java.util.Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] h = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            h = Dukpt.des(k1, Dukpt.xor(h, java.util.Arrays.copyOfRange(padded, i, i + 8)));
        }
        h = Dukpt.des(k1, desDecrypt(k2, h));
        return h;
    }

    /** Unique card key: the issuer master key over the PAN's rightmost 16 digits and their complement. */
    private byte[] cardKey() {
        // Y here is built from the PAN's rightmost 16 digits alone, left-padded with zeros and
        // with no PAN sequence number, whereas EMV option A takes the rightmost 16 digits of the
        // PAN followed by that sequence number, so a host deriving card keys that way gets a
        // different key.
        String digits = ("0000000000000000" + pan).substring(pan.length());
        byte[] y = Dukpt.hex(digits);
        byte[] left = Dukpt.tdes(ISSUER_MASTER_KEY, y);
        byte[] right = Dukpt.tdes(ISSUER_MASTER_KEY, Dukpt.xor(y, Dukpt.hex("FFFFFFFFFFFFFFFF")));
        return Dukpt.concat(left, right);
    }

    private static byte[] desDecrypt(byte[] key8, byte[] block) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key8, "DES"));
            return c.doFinal(block);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
