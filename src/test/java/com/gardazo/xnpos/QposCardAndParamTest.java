/*
 * Drives QPOSService's doCardCommand and custom-parameter calls against the stub reader, with a
 * QposContactless card and QposCustomParams both built on the same reader in setUp. The card tests
 * send the commands in order: 01 polls for the UID, 02 verifies a block with a key, 04 writes a
 * block and 03 reads it back, and each is answered on its own listener callback. The parameter
 * test writes, waits until the service stops trading, then reads.
 */
package com.gardazo.xnpos;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

import stubs.qpos.QposContactless;
import stubs.qpos.QposCustomParams;

/** QPOSService's contactless card commands and custom parameters against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QposCardAndParamTest {

    /**
     * A four-byte UID, eight hex digits; the second card test uses a ten-byte one.
     */
    private static final String UID = "A1B2C3D4";
    /**
     * The six-byte key the presented card accepts.
     */
    private static final String KEY = "A0A1A2A3A4A5";

    private QposTestSupport s;
    private QposContactless nfc;

    @Before
    public void setUp() {
        s = new QposTestSupport();
        nfc = new QposContactless(s.reader);
        new QposCustomParams(s.reader);
    }

    @After
    public void tearDown() throws InterruptedException {
        s.close();
    }

    @Test
    public void blockCardPolledVerifiedWrittenAndReadBack() throws InterruptedException {
        nfc.present(QposContactless.Card.blocks(UID, 16, KEY));
        s.service.doCardCommand("01", 10, "", "");
        assertEquals(UID, ((Hashtable<?, ?>) s.await("onPollCardResult")[1]).get("cardUid"));
        // Block 04 with a key the card does not hold must fail to verify.
        s.service.doCardCommand("02", 10, "04", "FFFFFFFFFFFF");
        assertEquals(false, s.await("onVerifyCardResult")[1]);
        s.service.doCardCommand("02", 10, "04", KEY);
        assertEquals(true, s.await("onVerifyCardResult")[1]);
        String block = "00112233445566778899AABBCCDDEEFF";
        s.service.doCardCommand("04", 10, "05", block);
        assertEquals(true, s.await("onWriteCardResult")[1]);
        s.service.doCardCommand("03", 10, "05", "");
        assertEquals(block, ((Hashtable<?, ?>) s.await("onReadCardResult")[1]).get("cardData"));
    }

    @Test
    public void blockCardWithATenByteUidIsVerified() throws InterruptedException {
        // Ten bytes, twenty hex digits, to show that a longer UID is still verified.
        String uid = "0102030405060708090A";
        nfc.present(QposContactless.Card.blocks(uid, 16, KEY));
        s.service.doCardCommand("01", 10, "", "");
        assertEquals(uid, ((Hashtable<?, ?>) s.await("onPollCardResult")[1]).get("cardUid"));
        s.service.doCardCommand("02", 10, "04", KEY);
        assertEquals(true, s.await("onVerifyCardResult")[1]);
    }

    @Test
    public void customParamWrittenThenReadBack() throws InterruptedException {
        StringBuilder data = new StringBuilder();
        // Bytes 00 through 81 in hex, 130 bytes written as 260 hex digits.
        for (int i = 0; i < 130; i++) {
            data.append(String.format("%02X", i));
        }
        CustomParamManager.CustomParamSegment segment = CustomParamManager.CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM1;
        s.service.writeCustomParam(segment, 0, data.toString());
        // the write gives no result: it is done when the request has ended
        for (long end = System.currentTimeMillis() + 20000; s.service.isTrading() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        s.service.readCustomParam(segment, 100, 40);
        // Offset 100 plus 40 bytes reaches byte 140, past the 130 written, and the reader answers
        // with WR_DATA_ERROR.
        assertEquals(QPOSService.Error.WR_DATA_ERROR, s.await("onError")[1]);
        s.service.readCustomParam(segment, 0, 130);
        Object[] result = s.await("onCustomParamResult");
        // The first argument is the success flag and the second the data read back.
        assertEquals("true " + data, result[1] + " " + result[2]);
    }
}
