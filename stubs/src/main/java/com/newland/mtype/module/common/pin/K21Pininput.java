/* Stand-in for the terminal maker's SDK type K21Pininput (the N910 SDK can't be had). The built-in PIN pad and key store. */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface K21Pininput extends Module {
    /** Encrypts data (zero-padded to 8 bytes) with the slot's current DUKPT data key. */
    EncryptResult encryptData(EncryptAlgorithm algorithm, WorkingKey key, byte[] data, byte[] iv);

    /** Moves the slot's key serial number on to the next key. */
    void ksnIncrease(int keyIndex);

    /** Shuffles the digit keys; returns the 16 key labels in the order of the given rectangles. */
    byte[] loadRandomKeyboard(KeyboardRandom keyboardRandom);

    /** Lets the cardholder enter a PIN, returned as an ISO 9564 format 0 block under the slot's DUKPT PIN key. */
    void startStandardPinInput(String title, WorkingKey key, KeyManageType keyManageType, AccountInputType accountInputType,
                               String account, int maxLen, byte[] pinLengthRange, byte[] padding, PinConfirmType confirmType,
                               long timeout, TimeUnit timeUnit, String line1, String line2,
                               DeviceEventListener<K21PininutEvent> listener);

    /** Lets the cardholder enter a PIN for the card to check (ISO 9564 format 2 block). */
    void startStandardOfflinePinInput(int maxLen, byte[] pinLengthRange, PinConfirmType confirmType, long timeout,
                                      TimeUnit timeUnit, byte[] modulus, byte[] exponent,
                                      DeviceEventListener<K21PininutEvent> listener);
}
