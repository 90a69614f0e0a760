/*
 * Stand-in for a QPOS reader's device and key commands, beside its card trade (QposTrade, whose ids,
 * card, KSNs and trade records it shares), written from the SDK's parsers: device info (0x11/0x30:
 * its versions, battery, whether it has made work keys), the KSNs (0x11/0x40), an RSA public key and
 * the session keys made under it (0x10/0xF3: a fresh 16-byte key each time, DES-enciphered under the
 * SDK's all-zero transport key, with its check value and the RSA key it was sent or keeps), card
 * present (0x17/0x70), status (0x17/0x90), the trade log (0x17/0xB0), data (0x11/0x21: its XOR-fold
 * MAC and the advanced track KSN; 0x11/0x41 takes data), the PIN command (0x30/0x60), two timeouts
 * and their read-back (0x20/0xD0 and 0x20/0xE0, 0x22/0x70 and 0x22/0x80), initial keys (0x10/0xF2:
 * taken when each check value matches) and the PIN block (0x10/0x71: ISO format 0 of the PIN the
 * cardholder types, 3DES under the loaded PIN key, with the advanced PIN KSN). A check value is the
 * key's 3DES encipherment of zeros, cut short.
 */
package stubs.qpos;

import static stubs.qpos.QposTrade.ascii;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class QposDevice {

    /**
     * The battery voltage is fixed, so every device-info reply gives the same level, while a real
     * reader reports the voltage it measures.
     */
    private static final int BATTERY_MV = 3900;

    private final QposTrade trade;
    private final String bootloader;
    private final String firmware;
    private final String hardware;
    private final SecureRandom random = new SecureRandom();

    private byte[] rsaRegion = new byte[0];
    private byte[] rsaN = new byte[0];
    private byte[] rsaE = new byte[0];
    private boolean workKeys;
    private byte[] configuredTimeout = new byte[2];
    private byte[] timeout = new byte[4];
    private int keyGroup = -1;
    private byte[] pinKey;

    public QposDevice(QposReader reader, QposTrade trade, String bootloader, String firmware, String hardware) {
        this.trade = trade;
        this.bootloader = bootloader;
        this.firmware = firmware;
        this.hardware = hardware;
        reader.on(0x11, 0x30, (c, r) -> deviceInfo());
        reader.on(0x11, 0x40, (c, r) -> Reply.ok(new QposTrade.Bytes().lv(QposTrade.unhex(trade.psamId))
                .lv(ksn(QposTrade.TRACK, false)).lv(ksn(QposTrade.EMV, false)).lv(ksn(QposTrade.PIN, false)).bytes()));
        reader.on(0x10, 0xF3, (c, r) -> sessionKey(c.data));
        reader.on(0x17, 0x70, (c, r) -> Reply.ok(new byte[]{(byte) (trade.card != null ? 1 : 0)}));
        reader.on(0x17, 0x90, (c, r) -> Reply.ok(new byte[]{(byte) (trade.card != null ? 1 : 0),
                (byte) trade.log.size()}));
        reader.on(0x17, 0xB0, (c, r) -> log(c.data));
        reader.on(0x11, 0x21, (c, r) -> operateData(c.data));
        reader.on(0x11, 0x41, (c, r) -> done(c.data.length > 0));
        reader.on(0x30, 0x60, (c, r) -> done(c.data.length > 0));
        reader.on(0x20, 0xD0, (c, r) -> {
            configuredTimeout = c.data;
            return done(c.data.length == 2);
        });
        reader.on(0x20, 0xE0, (c, r) -> Reply.ok(configuredTimeout));
        reader.on(0x22, 0x70, (c, r) -> {
            timeout = c.data;
            return done(c.data.length == 4);
        });
        reader.on(0x22, 0x80, (c, r) -> Reply.ok(timeout));
        reader.on(0x10, 0xF2, (c, r) -> loadKeys(c.data));
        reader.on(0x10, 0x71, (c, r) -> pinBlock(c.data));
    }

    private static Reply done(boolean ok) {
        return new Reply(Reply.OK, ok ? 0 : 1, null);
    }

    private byte[] ksn(int key, boolean use) {
        return QposTrade.unhex(trade.ksn(key, use));
    }

    private Reply deviceInfo() {
        byte[] yes = {1};
        byte[] no = {0};
        return Reply.ok(new QposTrade.Bytes().lv(ascii(bootloader)).lv(ascii(firmware)).lv(ascii(hardware))
                .lv(new byte[]{(byte) (BATTERY_MV >> 8), (byte) BATTERY_MV}).lv(no).lv(no).lv(yes).lv(yes).lv(yes)
                .lv(no).lv(workKeys ? yes : no).lv(yes).lv(new byte[]{(byte) ((BATTERY_MV - 3400) / 8)})
                .lv(ascii(firmware)).lv(ascii(hardware)).bytes());
    }

    /** [order, RID (5), 0x0A, 0x18, LV region, key N and E each with a 2-byte length]; no key: the kept one. */
    private Reply sessionKey(byte[] d) {
        int i = 8;
        byte[] region = Arrays.copyOfRange(d, i + 1, i += 1 + (d[i] & 0xff));
        byte[] n = Arrays.copyOfRange(d, i + 2, i += 2 + ((d[i] & 0xff) << 8 | d[i + 1] & 0xff));
        byte[] e = Arrays.copyOfRange(d, i + 2, i + 2 + ((d[i] & 0xff) << 8 | d[i + 1] & 0xff));
        if (n.length > 0) {
            rsaRegion = region;
            rsaN = n;
            rsaE = e;
        }
        if (rsaN.length == 0 || rsaE.length == 0) {
            return done(false);
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        workKeys = true;
        return Reply.ok(new QposTrade.Bytes().lv(rsaRegion).add(rsaN.length >> 8).add(rsaN.length).add(rsaN)
                .add(rsaE.length >> 8).add(rsaE.length).add(rsaE)
                .lv(crypt("DES", new byte[8], key)).lv(checkValue(key, 4)).bytes());
    }

    /** [op]: 1 count, 2/3 get/clear record n (4 bytes, from 1), 4 clear last, 0 clear all, 6/5 get/clear by batch id (LV). */
    private Reply log(byte[] d) {
        List<QposTrade.Record> log = trade.log;
        int op = d.length > 0 ? d[0] : -1;
        int index = -1;
        if ((op == 2 || op == 3) && d.length == 5) {
            index = ((d[1] & 0xff) << 24 | (d[2] & 0xff) << 16 | (d[3] & 0xff) << 8 | d[4] & 0xff) - 1;
        } else if (op == 4) {
            index = log.size() - 1;
        } else if ((op == 5 || op == 6) && d.length > 2) {
            byte[] id = Arrays.copyOfRange(d, 2, d.length);
            for (int k = 0; k < log.size(); k++) {
                index = Arrays.equals(log.get(k).batchId, id) ? k : index;
            }
        } else if (op == 0) {
            log.clear();
        }
        if (op == 1 || op == 0) {
            return Reply.ok(new byte[]{(byte) log.size()});
        }
        if (index < 0 || index >= log.size()) {
            return new Reply(Reply.OK, 1, d);
        }
        if (op == 2 || op == 6) {
            return Reply.ok(record(index + 1, log.get(index)));
        }
        log.remove(index);
        return Reply.ok(new byte[]{(byte) log.size()});
    }

    /**
     * [number, 0, then by type at [3]]: a chip (0x99) [0, 0x99, pack type, 0, 0, TLV length (2), batch TLV,
     * LV batch id]; a swipe [0, 0, 0, ...] (no tracks kept: the three track lengths, the second at the
     * type's place); a tap [0, 3, service code, ...] (the type read as track 1's length). Then LV format
     * id, masked PAN, expiry, service code, name, PIN block, track KSN, PIN KSN, and for a tap LV track
     * and PIN random numbers, psam no, three track lengths, LV encrypted PAN and LV batch id.
     */
    private static byte[] record(int number, QposTrade.Record r) {
        QposTrade.Bytes b = new QposTrade.Bytes().add(number).add(0);
        QposTrade.Card c = r.card;
        if (r.tlv != null) {
            byte[] tlv = QposTrade.tlvs(r.tlv);
            return b.add(0).add(0x99).add("3030".equals(r.tlv.get("8A")) ? 3 : 5).add(0).add(0)
                    .add(tlv.length >> 8).add(tlv.length).add(tlv).lv(r.batchId).bytes();
        }
        boolean tap = c.kind == QposTrade.Kind.TAP;
        b.add(0);
        if (tap) {
            b.lv(ascii(c.serviceCode)).lv(new byte[0]).lv(new byte[0]);
        } else {
            b.add(0).add(0);
        }
        b.lv(new byte[0]).lv(ascii(c.masked())).lv(ascii(c.expiry)).lv(ascii(c.serviceCode)).lv(ascii(c.name))
                .lv(new byte[0]).lv(new byte[0]).lv(new byte[0]);
        if (tap) {
            b.lv(new byte[0]).lv(new byte[0]).lv(new byte[0]).add(0).add(0).add(0).lv(new byte[0]).lv(r.batchId);
        }
        return b.bytes();
    }

    /** [0, 0, response type, its extra data, data length (2), data]: the data's MAC, then the used track KSN. */
    private Reply operateData(byte[] d) {
        for (int len = d.length - 5; len >= 0; len--) {
            int at = d.length - len;
            if (((d[at - 2] & 0xff) << 8 | d[at - 1] & 0xff) == len) {
                return Reply.ok(new QposTrade.Bytes().add(QposTrade.fold(Arrays.copyOfRange(d, at, d.length), len))
                        .add(ksn(QposTrade.TRACK, true)).bytes());
            }
        }
        return done(false);
    }

    /** [0, 0, key group, then for the track, EMV and PIN keys: KSN (10), initial key (16), check value]. */
    private Reply loadKeys(byte[] d) {
        int cv = (d.length - 3) / 3 - 26;
        if ((d.length - 3) % 3 != 0 || cv < 1 || cv > 8) {
            return done(false);
        }
        byte[][] keys = new byte[3][];
        for (int k = 0, at = 3; k < 3; k++, at += 26 + cv) {
            keys[k] = Arrays.copyOfRange(d, at + 10, at + 26);
            if (!Arrays.equals(checkValue(keys[k], cv), Arrays.copyOfRange(d, at + 26, at + 26 + cv))) {
                return done(false);
            }
        }
        for (int k = 0, at = 3; k < 3; k++, at += 26 + cv) {
            trade.setKsn(k, QposTrade.hex(Arrays.copyOfRange(d, at, at + 10)));
        }
        keyGroup = d[2];
        pinKey = keys[QposTrade.PIN];
        return done(true);
    }

    /** [0, 0, encrypt type, key index, max PIN length, LV prompt, LV card number (ASCII), LV data]. */
    private Reply pinBlock(byte[] d) {
        QposTrade.Card c = trade.card;
        int i = 5;
        i += 1 + d[i];
        String pan = new String(d, i + 1, d[i], StandardCharsets.US_ASCII);
        if (pinKey == null || d[3] != keyGroup || c == null || c.pinCode == null || c.pinCode.length() > d[4]) {
            return new Reply(Reply.OK, 8, null);
        }
        pan = pan.isEmpty() ? c.pan : pan;
        byte[] block = QposTrade.unhex(QposTrade.block(c.pinCode));
        byte[] panField = QposTrade.unhex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int k = 0; k < 8; k++) {
            block[k] ^= panField[k];
        }
        return Reply.ok(new QposTrade.Bytes().add(d[2]).add(d[3]).add(0).add(c.pinCode.length())
                .lv(ksn(QposTrade.PIN, true)).lv(crypt("DESede", pinKey, block)).bytes());
    }

    private static byte[] checkValue(byte[] key, int len) {
        return Arrays.copyOf(crypt("DESede", key, new byte[8]), len);
    }

    /** ECB encipherment; a 16-byte DESede key is used as K1 K2 K1. */
    private static byte[] crypt(String algorithm, byte[] key, byte[] data) {
        byte[] k = key.length == 16 ? QposTrade.unhex(QposTrade.hex(key) + QposTrade.hex(key).substring(0, 16)) : key;
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, algorithm));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
