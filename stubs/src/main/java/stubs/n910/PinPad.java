/*
 * Part of the N910 terminal stand-in: the PIN pad and its DUKPT key store (slots 1 tracks, 2 chip
 * data, 3 PIN; one base derivation key, the ANSI X9.24 test key 0123456789ABCDEFFEDCBA9876543210,
 * with initial KSNs FFFF987654321nE00000 for slot n, counter from 1). The cardholder types the PIN of the card in
 * the reader (Card.pin); the PIN leaves the pad as an ISO 9564 format 0 block under the slot's
 * PIN key, or, for the chip to check, as a format 2 block.
 */
package stubs.n910;

import com.newland.mtype.event.AbstractProcessDeviceEvent.State;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptResult;
import com.newland.mtype.module.common.pin.K21Pininput;
import com.newland.mtype.module.common.pin.K21PininutEvent;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.KeyboardRandom;
import com.newland.mtype.module.common.pin.PinConfirmType;
import com.newland.mtype.module.common.pin.PinInputEvent.NotifyStep;
import com.newland.mtype.module.common.pin.WorkingKey;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class PinPad implements K21Pininput {
    static final byte[] BDK = Dukpt.hex("0123456789ABCDEFFEDCBA9876543210");
    /** Positions of the ten digit keys among the pad's 16 keys (4 rows of 4); the others are cancel, clear, enter, blanks. */
    static final int[] DIGIT_KEYS = {0, 1, 2, 4, 5, 6, 8, 9, 10, 12};
    private static final long KEY_PRESS_MS = 300;

    private final Terminal terminal;
    private final Dukpt[] slots = new Dukpt[4];

    PinPad(Terminal terminal) {
        this.terminal = terminal;
        for (int i = 1; i <= 3; i++) {
            slots[i] = new Dukpt(BDK, Dukpt.hex("FFFF987654321" + i + "E00000"));
            slots[i].increase();
        }
    }

    Dukpt slot(int index) {
        if (index < 1 || index > 3) {
            throw new IllegalArgumentException("no DUKPT key in slot " + index);
        }
        return slots[index];
    }

    @Override
    public EncryptResult encryptData(EncryptAlgorithm algorithm, WorkingKey key, byte[] data, byte[] iv) {
        terminal.ensureAlive();
        if (algorithm.getKeyMode() != EncryptAlgorithm.KeyMode.CBC
                || algorithm.getAlgorithm() != EncryptAlgorithm.ManufacturerAlgorithm.DUKPT) {
            throw new IllegalArgumentException("only DUKPT CBC is loaded");
        }
        Dukpt slot = slot(key.getIndex());
        byte[] ksn = slot.ksn();
        byte[] cipher = Dukpt.tdesCbc(slot.dataKey(), iv == null ? new byte[8] : iv, Dukpt.pad8(data));
        return new EncryptResult(cipher, ksn);
    }

    @Override
    public void ksnIncrease(int keyIndex) {
        terminal.ensureAlive();
        slot(keyIndex).increase();
    }

    /** coordinate: 16 key rectangles, each left, top, right, bottom as 2-byte values. */
    @Override
    public byte[] loadRandomKeyboard(KeyboardRandom keyboardRandom) {
        terminal.ensureAlive();
        byte[] coordinate = keyboardRandom.getCoordinate();
        if (coordinate == null || coordinate.length != 16 * 8) {
            throw new IllegalArgumentException("expected 16 key rectangles of 8 bytes");
        }
        List<Byte> digits = new ArrayList<>();
        for (char c = '0'; c <= '9'; c++) {
            digits.add((byte) c);
        }
        Collections.shuffle(digits, new SecureRandom());
        byte[] labels = "   X   C   E    ".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            labels[DIGIT_KEYS[i]] = digits.get(i);
        }
        return labels;
    }

    @Override
    public void startStandardPinInput(String title, WorkingKey key, KeyManageType keyManageType,
                                      AccountInputType accountInputType, final String account, int maxLen,
                                      byte[] pinLengthRange, byte[] padding, PinConfirmType confirmType, long timeout,
                                      TimeUnit timeUnit, String line1, String line2,
                                      DeviceEventListener<K21PininutEvent> listener) {
        // In this stub the prompt texts (title, line1, line2), the key management type, the
        // account input type and the confirm type are ignored, and nothing is shown. The PIN is
        // not typed by a person: it is taken from Card.pin of the card in the reader when the call
        // is made, and key presses are paced at 300 ms of terminal time.
        terminal.ensureAlive();
        final Dukpt slot = slot(key.getIndex());
        final int pad = padding == null || padding.length == 0 ? 0xF : Character.digit(padding[0], 16);
        if (account == null || account.length() < 13) {
            throw new IllegalArgumentException("the account is needed for the PIN block");
        }
        enter(maxLen, pinLengthRange, timeout, timeUnit, listener, new BlockMaker() {
            @Override
            public K21PininutEvent make(String pin) {
                String digits = account.substring(account.length() - 13, account.length() - 1);
                byte[] block = Dukpt.xor(pinField(0, pin, pad), Dukpt.hex("0000" + digits));
                byte[] ksn = slot.ksn();
                return new K21PininutEvent(State.SUCCESS, null, Dukpt.tdes(slot.pinKey(), block), ksn, pin.length());
            }
        });
    }

    @Override
    public void startStandardOfflinePinInput(int maxLen, byte[] pinLengthRange, PinConfirmType confirmType, long timeout,
                                             TimeUnit timeUnit, byte[] modulus, byte[] exponent,
                                             DeviceEventListener<K21PininutEvent> listener) {
        terminal.ensureAlive();
        enter(maxLen, pinLengthRange, timeout, timeUnit, listener, new BlockMaker() {
            @Override
            public K21PininutEvent make(String pin) {
                return new K21PininutEvent(State.SUCCESS, null, pinField(2, pin, 0xF), null, pin.length());
            }
        });
    }

    private interface BlockMaker {
        K21PininutEvent make(String pin);
    }

    /** Control nibble, length nibble, PIN digits, padding nibbles: 8 bytes. */
    static byte[] pinField(int format, String pin, int pad) {
        StringBuilder sb = new StringBuilder().append(format).append(Integer.toHexString(pin.length())).append(pin);
        while (sb.length() < 16) {
            sb.append(Integer.toHexString(pad));
        }
        return Dukpt.hex(sb.toString().toUpperCase());
    }

    /** The cardholder at the keys: one event a key, then the block, a cancel, or nothing until the timeout. */
    private void enter(final int maxLen, final byte[] range, final long timeout, final TimeUnit unit,
                       final DeviceEventListener<K21PininutEvent> listener, final BlockMaker maker) {
        // The reader's card is read once, before the thread starts. A card inserted or removed
        // later does not change this entry. If no card is in the reader, the entry ends as a
        // cancel rather than waiting for keys.
        final Card card = terminal.inReader;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (card == null || card.pinCancelled) {
                    terminal.pause(KEY_PRESS_MS);
                    CardReaderUnit.deliver(listener, new K21PininutEvent(State.USER_CANCELED, null, null, null, 0));
                    return;
                }
                if (card.pin == null) {
                    terminal.pause(unit.toMillis(timeout));
                    CardReaderUnit.deliver(listener, new K21PininutEvent(State.FAILED, null, null, null, 0));
                    return;
                }
                String typed = card.pin.length() > maxLen ? card.pin.substring(0, maxLen) : card.pin;
                for (int i = 0; i < typed.length(); i++) {
                    terminal.pause(KEY_PRESS_MS);
                    CardReaderUnit.deliver(listener, new K21PininutEvent(State.PROCESSING, NotifyStep.ENTER, null, null, i + 1));
                }
                terminal.pause(KEY_PRESS_MS);
                if (!terminal.isAlive()) {
                    return;
                }
                if (typed.isEmpty()) {
                    CardReaderUnit.deliver(listener, new K21PininutEvent(State.SUCCESS, null, new byte[8],
                            null, 0));
                } else if (!allowed(range, typed.length())) {
                    CardReaderUnit.deliver(listener, new K21PininutEvent(State.FAILED, null, null, null, typed.length()));
                } else {
                    CardReaderUnit.deliver(listener, maker.make(typed));
                }
            }
        }, "n910-pinpad").start();
    }

    private static boolean allowed(byte[] range, int len) {
        for (byte b : range) {
            if (b == len) {
                return true;
            }
        }
        return false;
    }
}
