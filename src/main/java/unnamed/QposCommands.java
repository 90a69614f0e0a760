/*
 * Drives a card-payment terminal through request/response exchanges. Each public method calls a
 * private send helper, which builds a CommandFrame, sends it through PosCommBase and then blocks
 * on receiveCommandWaitResult. The method checks the reply with qposService.checkResponse, walks
 * the payload's length-prefixed fields and reports through a QPOSService callback, or returns the
 * parsed table directly. Session-key fields carry results between the two rounds of
 * generateSessionKeys. allData and oneData are written by the transaction send helpers and read
 * right afterwards by doTransaction and doTransactionByBatchId, so those two steps must stay
 * paired on one instance.
 */
package unnamed;

import com.gardazo.xnpos.EmvController;
import com.gardazo.xnpos.PosCommBase;
import com.gardazo.xnpos.QPOSService;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * 用于生成各种命令，封装命令收发过程中的异常处理
 *
 */
public class QposCommands {

    /**
     * Receives every result callback and validates every reply. Its isPinKeyRound flag also
     * decides which half of the session-key exchange is in progress.
     */
    private QPOSService qposService;

    /**
     * Records the index passed with GetOne or ClearOne in sendTransactionCmd.
     */
    private int lastDataIndex = 0;

    // placeholder DES key for decrypting the session key data
    byte key[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * These four fields keep their values across calls. The PIN-key round of generateSessionKeys
     * fills enPinKey and enPinKcvKey, and the later data-card round fills the other two and
     * reports all four together. If no PIN round ran on this instance, the PIN values are still
     * the empty strings set here.
     */
    private String enPinKey = "";
    private String enDataCardKey = "";
    private String enPinKcvKey = "";
    private String enKcvDataCardKey = "";

    /**
     * Set by generateSessionKeys to the ASCII text of the region field returned by the device.
     */
    private String rsaRegionString = "";
    private String reservedString = "";


    /**
     * Holds two hex characters, the second-to-last raw byte of the last GetAll reply.
     * doTransaction reports this value as the result of GetAll.
     */
    private String allData = "";

    /**
     * Holds two hex characters, raw reply byte 10 of the last GetOne or GetOneByBatchID exchange.
     * Its value chooses how the record in that reply is decoded.
     */
    private String oneData = "";

    /**
     * Hex of the payload from the most recent operateData reply, kept even when the result code is
     * non-zero.
     */
    private String lastData = "";

    /**
     * Every method dereferences qposService, so the service passed here must be non-null.
     */
    public QposCommands(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Unlike most methods here, a failed checkResponse still produces a callback, reporting false.
     */
    public void configureTimeout(PosCommBase posCommBase, int paras) {
        PosResponse response = sendConfigureTimeout(posCommBase, paras);
        boolean result = qposService.checkResponse(response);
        qposService.onConfigureTimeoutResult(result);

    }

    /**
     * Returns true only when the whole payload is the single byte 01, and false when it is exactly
     * 00; both cases also fire onCardExistResult. A failed check, or any other payload such as 02
     * or a two-byte reply, returns false with no callback.
     */
    public boolean checkCardExist(PosCommBase posCommBase, int paras) {
        PosResponse response = sendCheckCard(posCommBase, paras);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return false;
        }
        // The whole payload is hex-encoded, so a one-byte reply 0x01 gives "01" and a two-byte
        // reply can never match either branch.
        String isCardExist = HexUtil.toHex(response.subBytes(0, response.getDataLength()));
        boolean isCard = false;
        if (isCardExist.equals("00")) {
            isCard = false;
            qposService.onCardExistResult(isCard);
            return false;
        } else if (isCardExist.equals("01")) {
            isCard = true;
            qposService.onCardExistResult(isCard);
            return true;
        }
        return false;

    }


    /**
     * Success needs both a passing checkResponse and a result code of zero. A failed check returns
     * silently with no callback.
     */
    public void doPinCommand(PosCommBase posCommBase, String pinData) {
        PosResponse response = sendPinCommand(posCommBase, pinData);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        boolean success = false;
        if (response.getResultCode() == 0) {
            success = true;
        } else {
            success = false;
        }
        qposService.onPinCommandResult(success);
    }

    /**
     * Walks the payload as a chain of one-byte length fields, each followed by that many value
     * bytes. psamId, posId, merchantId and vendorCode are mandatory; every later group is read
     * only while index is still short of the payload length. For example, a payload starting 02 AA
     * BB 01 CC gives psamId "AABB" and posId "CC", with index ending at 5.
     */
    public void getPosInfo(PosCommBase posCommBase, int paras) {
        PosResponse response = sendGetPosInfo(posCommBase, paras);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        Logger.verbose("pos id : " + HexUtil.toHex(response.subBytes(0, response.getDataLength())));
        int len = response.getDataLength();
        int index = 0;
        // byteAt(index++) reads the length and steps past it, and the following index += length
        // skips the value. Dropping either step shifts every later field.
        int psamidLen = response.byteAt(index++);
        String psamid = HexUtil.toHex(response.subBytes(index, psamidLen));
        index += psamidLen;
        int posidLen = response.byteAt(index++);
        String posid = HexUtil.toHex(response.subBytes(index, posidLen));
        index += posidLen;
        String merchantId = "";
        String vendorCode = "";
        String versionNumber = "";
        String PSAMNO = "";
        int merchantIdLen = response.byteAt(index++);
        // Merchant id and vendor code are turned into text with the platform default charset. The
        // two ids before them are hex-encoded instead.
        merchantId = new String(response.subBytes(index, merchantIdLen));
        index += merchantIdLen;
        int vendorCodeLen = response.byteAt(index++);
        vendorCode = new String(response.subBytes(index, vendorCodeLen));
        index += vendorCodeLen;

        // Version number and PSAMNO are read as a pair under one check, so once the version field
        // starts, the PSAMNO length byte is expected to follow.
        if (index < len) {
            int versionNumberLen = response.byteAt(index++);
            versionNumber = new String(response.subBytes(index, versionNumberLen));
            index += versionNumberLen;

            int PSAMNOLen = response.byteAt(index++);
            PSAMNO = new String(response.subBytes(index, PSAMNOLen));
            index += PSAMNOLen;
        }

        String csn = "";
        if (index < len) {
            int csnLen = response.byteAt(index++);
            csn = HexUtil.toHex(response.subBytes(index, csnLen));
            index += csnLen;
        }


        String tmk0Status = "";
        String tmk1Status = "";
        String tmk2Status = "";
        String tmk3Status = "";
        String tmk4Status = "";
        // All five key-status fields are read under this single check, so a reply that includes
        // the first must include all five.
        if (index < len) {
            int tmk0StatusLen = response.byteAt(index++);
            tmk0Status = HexUtil.toHex(response.subBytes(index, tmk0StatusLen));
            index += tmk0StatusLen;

            int tmk1StatusLen = response.byteAt(index++);
            tmk1Status = HexUtil.toHex(response.subBytes(index, tmk1StatusLen));
            index += tmk1StatusLen;

            int tmk2StatusLen = response.byteAt(index++);
            tmk2Status = HexUtil.toHex(response.subBytes(index, tmk2StatusLen));
            index += tmk2StatusLen;

            int tmk3StatusLen = response.byteAt(index++);
            tmk3Status = HexUtil.toHex(response.subBytes(index, tmk3StatusLen));
            index += tmk3StatusLen;

            int tmk4StatusLen = response.byteAt(index++);
            tmk4Status = HexUtil.toHex(response.subBytes(index, tmk4StatusLen));
            index += tmk4StatusLen;

        }
        String keyboardflag = "";
        if (index < len) {
            int keyboardflaglen = response.byteAt(index++);
            keyboardflag = HexUtil.toHex(response.subBytes(index, keyboardflaglen));
            // Only a value of exactly one 00 byte maps to "false". A zero-length field (empty hex)
            // or 00 00 both map to "true".
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }
        String mac = "";
        // Any exception thrown while reading or reformatting the MAC is caught here, and mac keeps
        // whatever value it held at that moment. Building the table afterwards is not affected.
        try {
            if (index < len) {
                int maclen = response.byteAt(index++);
                mac = HexUtil.toHex(response.subBytes(index, maclen));
                index += maclen;
                if (mac.length() != 0) {
                    // reverse the byte order of the hex MAC and separate bytes with ':'
                    byte[] macarr = mac.getBytes();
                    // The loop steps two hex characters per pass because macarr[--i] also moves
                    // the loop counter. Each pair keeps its character order while the byte order
                    // is reversed, so "001122334455" becomes "55:44:33:22:11:00". For a six-byte
                    // value the five ':' separators exactly fill the five extra bytes of macsrc.
                    int macarrlen = macarr.length;
                    byte[] macsrc = new byte[macarrlen + 5];
                    int out = 0;
                    for (int i = macarrlen - 1; i >= 0; i--) {
                        macsrc[out + 1] = macarr[i];
                        macsrc[out] = macarr[--i];
                        out += 2;
                        if (i != 0) {
                            macsrc[out++] = (byte) 0x3a;
                        }
                    }
                    mac = new String(macsrc);
                }
            }
        } catch (Exception e) {

        }

        // The version field is stored under the key "deviceNumber". Absent optional fields appear
        // as empty strings rather than missing keys.
        Hashtable<String, String> ksnDict = new Hashtable<String, String>();
        ksnDict.put("posId", posid);
        ksnDict.put("psamId", psamid);
        ksnDict.put("merchantId", merchantId);
        ksnDict.put("vendorCode", vendorCode);
        ksnDict.put("deviceNumber", versionNumber);
        ksnDict.put("psamNo", PSAMNO);
        ksnDict.put("csn", csn);
        ksnDict.put("tmk0Status", tmk0Status);
        ksnDict.put("tmk1Status", tmk1Status);
        ksnDict.put("tmk2Status", tmk2Status);
        ksnDict.put("tmk3Status", tmk3Status);
        ksnDict.put("tmk4Status", tmk4Status);
        ksnDict.put("isKeyboard", keyboardflag);
        ksnDict.put("macAddress", mac);
        qposService.onPosInfoResult(ksnDict);

    }

    /**
     * Parses the same layout as getPosInfo but stops after the keyboard flag, so the table never
     * holds "macAddress". The table is returned instead of sent to a callback, and a failed check
     * returns an empty table, not null.
     */
    protected Hashtable<String, String> getPosInfoTable(PosCommBase posCommBase, int paras) {
        Hashtable<String, String> ksnDict = new Hashtable<String, String>();
        PosResponse response = sendGetPosInfo(posCommBase, paras);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return ksnDict;
        }
        Logger.verbose("pos id : " + HexUtil.toHex(response.subBytes(0, response.getDataLength())));
        int len = response.getDataLength();
        int index = 0;
        int psamidLen = response.byteAt(index++);
        String psamid = HexUtil.toHex(response.subBytes(index, psamidLen));
        index += psamidLen;
        int posidLen = response.byteAt(index++);
        String posid = HexUtil.toHex(response.subBytes(index, posidLen));
        index += posidLen;
        String merchantId = "";
        String vendorCode = "";
        String versionNumber = "";
        String PSAMNO = "";
        int merchantIdLen = response.byteAt(index++);
        merchantId = new String(response.subBytes(index, merchantIdLen));
        index += merchantIdLen;
        int vendorCodeLen = response.byteAt(index++);
        vendorCode = new String(response.subBytes(index, vendorCodeLen));
        index += vendorCodeLen;

        if (index < len) {
            int versionNumberLen = response.byteAt(index++);
            versionNumber = new String(response.subBytes(index, versionNumberLen));
            index += versionNumberLen;

            int PSAMNOLen = response.byteAt(index++);
            PSAMNO = new String(response.subBytes(index, PSAMNOLen));
            index += PSAMNOLen;
        }

        String csn = "";
        if (index < len) {
            int csnLen = response.byteAt(index++);
            csn = HexUtil.toHex(response.subBytes(index, csnLen));
            index += csnLen;
        }


        String tmk0Status = "";
        String tmk1Status = "";
        String tmk2Status = "";
        String tmk3Status = "";
        String tmk4Status = "";
        if (index < len) {
            int tmk0StatusLen = response.byteAt(index++);
            tmk0Status = HexUtil.toHex(response.subBytes(index, tmk0StatusLen));
            index += tmk0StatusLen;

            int tmk1StatusLen = response.byteAt(index++);
            tmk1Status = HexUtil.toHex(response.subBytes(index, tmk1StatusLen));
            index += tmk1StatusLen;

            int tmk2StatusLen = response.byteAt(index++);
            tmk2Status = HexUtil.toHex(response.subBytes(index, tmk2StatusLen));
            index += tmk2StatusLen;

            int tmk3StatusLen = response.byteAt(index++);
            tmk3Status = HexUtil.toHex(response.subBytes(index, tmk3StatusLen));
            index += tmk3StatusLen;

            int tmk4StatusLen = response.byteAt(index++);
            tmk4Status = HexUtil.toHex(response.subBytes(index, tmk4StatusLen));
            index += tmk4StatusLen;

        }
        String keyboardflag = "";
        if (index < len) {
            int keyboardflaglen = response.byteAt(index++);
            keyboardflag = HexUtil.toHex(response.subBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }

        ksnDict.put("posId", posid);
        ksnDict.put("psamId", psamid);
        ksnDict.put("merchantId", merchantId);
        ksnDict.put("vendorCode", vendorCode);
        ksnDict.put("deviceNumber", versionNumber);
        ksnDict.put("psamNo", PSAMNO);
        ksnDict.put("csn", csn);
        ksnDict.put("tmk0Status", tmk0Status);
        ksnDict.put("tmk1Status", tmk1Status);
        ksnDict.put("tmk2Status", tmk2Status);
        ksnDict.put("tmk3Status", tmk3Status);
        ksnDict.put("tmk4Status", tmk4Status);
        ksnDict.put("isKeyboard", keyboardflag);
        return ksnDict;
    }

    /**
     * Reads four length-prefixed hex fields in fixed order: uid, track KSN, EMV KSN, PIN KSN.
     * There are no end-of-payload checks, so the device must send all four.
     */
    public void getKsn(PosCommBase posCommBase) {
        PosResponse response = sendGetKsn(posCommBase);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }


        Logger.verbose("ksn : " + HexUtil.toHex(response.subBytes(0, response.getDataLength())));

        int index = 0;
        int uidLen = response.byteAt(index++);
        String uid = HexUtil.toHex(response.subBytes(index, uidLen));
        index += uidLen;

        int trackKsnLen = response.byteAt(index++);
        String trackKsn = HexUtil.toHex(response.subBytes(index, trackKsnLen));
        index += trackKsnLen;

        int emvKsnLen = response.byteAt(index++);
        String emvKsn = HexUtil.toHex(response.subBytes(index, emvKsnLen));
        index += emvKsnLen;

        int pinKsnLen = response.byteAt(index++);
        String pinKsn = HexUtil.toHex(response.subBytes(index, pinKsnLen));
        index += pinKsnLen;

        Hashtable<String, String> ksnDict = new Hashtable<String, String>();
        ksnDict.put("pinKsn", pinKsn);
        ksnDict.put("trackKsn", trackKsn);
        ksnDict.put("emvKsn", emvKsn);
        ksnDict.put("uid", uid);
        qposService.onKsnResult(ksnDict);
    }

    protected PosResponse sendRsaRequest(PosCommBase posCommBase,
                                         String RID, String PKI,
                                         String RSA_Region, String RSA_N, String RSA_E) {
        String order = "00";
        // Region length is one byte giving the count of bytes in the hex RSA_Region string, padded
        // to an even number of digits. A 32-character region gives 16 bytes, which is "10".
        String randomNumLen = Integer.toHexString(RSA_Region.length() / 2);
        if (randomNumLen.length() % 2 != 0) {
            randomNumLen = new StringBuilder("0").append(randomNumLen).toString();
        }
        // Modulus length becomes four hex digits. A 512-character RSA_N is 256 bytes, so "100" is
        // padded to "0100".
        String keyLen = Integer.toHexString(RSA_N.length() / 2);
        if (keyLen.length() == 1) {
            keyLen = new StringBuilder("000").append(keyLen).toString();
        } else if (keyLen.length() == 2) {
            keyLen = new StringBuilder("00").append(keyLen).toString();
        } else if (keyLen.length() == 3) {
            keyLen = new StringBuilder("0").append(keyLen).toString();
        }
        // A 6-character RSA_E is 3 bytes; "3" has one digit and becomes "0003".
        String keyalgLen = Integer.toHexString(RSA_E.length() / 2);
        if (keyalgLen.length() == 1) {
            keyalgLen = new StringBuilder("000").append(keyalgLen).toString();
        } else if (keyLen.length() == 2) {
            keyalgLen = new StringBuilder("00").append(keyalgLen).toString();
        } else if (keyLen.length() == 3) {
            keyalgLen = new StringBuilder("0").append(keyalgLen).toString();
        }

        String keyLens = "";
        if (PKI.equals("0A")) {
            keyLens = "18";
        }
        String paras = "";
        // With region, modulus and exponent all empty, the frame carries zero lengths and no key
        // data. In both branches the frame holds the fixed 0A and 18 right after RID.
        if (RSA_Region.equals("") && RSA_N.equals("") && RSA_E.equals("")) {
            paras = order + RID + "0A" + "18" + "00" + "0000" + "0000";
        } else {
            paras = order + RID + "0A"
                    + "18" + randomNumLen + RSA_Region + keyLen + RSA_N + keyalgLen + RSA_E;
        }
        // Every piece concatenated here must already be hex text, because the whole string is
        // decoded to bytes in one step.
        byte[] paras_temp = HexUtil.fromHex(paras);
        CommandFrame frame = null;
        frame = new CommandFrame(16, 243, 10, paras_temp);
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(5);
    }

    /**
     * Fetches key material from the device in one of two rounds chosen by isPinKeyRound. The reply
     * holds, in order: a one-byte-length ASCII region, a two-byte-length modulus, a
     * two-byte-length exponent, a one-byte-length key block and a one-byte-length KCV. The key
     * block is DES-decrypted with the key field, then RSA-OAEP-encrypted under the public key the
     * device supplied. The PIN round stores its result and continues the service; the other round
     * stores its result and reports a table holding both rounds.
     */
    public void generateSessionKeys(PosCommBase posCommBase, String RID, String PKI, String RSA_Region
            , String RSA_N, String RSA_E) throws Exception {
        PosResponse response = sendRsaRequest(posCommBase, RID, PKI, RSA_Region, RSA_N, RSA_E);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }


        Logger.debug("rsa:" + HexUtil.toHex(response.subBytes(0, response.getDataLength())));

        // order is computed from the full payload but not read afterwards.
        String order = HexUtil.toHex(response.subBytes(0, response.getDataLength()));
        int index = 0;
        if (response.getResultCode() == 0) {
            int rsaReginLen = response.byteAt(index++);
            String rsaReginString = HexUtil.toHex(response.subBytes(index, rsaReginLen));
            rsaReginString = HexUtil.hexToAscii(rsaReginString);
            Logger.debug("rsaReginString:" + rsaReginString);
            rsaRegionString = rsaReginString;
            index += rsaReginLen;

            // Lengths here are two bytes, big-endian. subBytes(index++, 2) reads them and moves
            // one byte, and the index++ below moves past the second. For example, 01 00 gives
            // "0100", which is 256 bytes.
            String keyNLen = HexUtil.toHex(response.subBytes(index++, 2));
            int nLen = Integer.parseInt(keyNLen, 16);
            index ++;
            String nData = HexUtil.toHex(response.subBytes(index, nLen));
            index += nLen;

            String keyELen = HexUtil.toHex(response.subBytes(index++, 2));
            int eLen = Integer.parseInt(keyELen, 16);
            index ++;
            String eData = HexUtil.toHex(response.subBytes(index, eLen));
            index += eLen;

            // If KeyFactory rejects the values, buildRsaPublicKey returns null, and that null
            // reaches rsaEncrypt.
            java.security.interfaces.RSAPublicKey pubKey = buildRsaPublicKey(nData, eData);


            int pDataLen = response.byteAt(index++);
            String pData = HexUtil.toHex(response.subBytes(index, pDataLen));
            // DES/ECB/NoPadding needs the block length to be a multiple of 8 bytes; otherwise
            // desDecrypt throws and the exception leaves this method.
            byte dp[] = desDecrypt(key, HexUtil.fromHex(pData));
            pData = HexUtil.toHex(dp);
            Logger.debug("pdata:====" + pData.length());
            // The hex result replaces pData, so the stored key is the RSA ciphertext, as long as
            // the device modulus, and not the decrypted block.
            pData = rsaEncrypt(pubKey, pData);
            Logger.verbose("enpda:==========" + pData);
            index += pDataLen;

            int pKcvLen = response.byteAt(index++);
            String pKcvData = HexUtil.toHex(response.subBytes(index, pKcvLen));
            Logger.debug("kcv===" + pKcvData);
            if (qposService.isPinKeyRound()) {
                enPinKey = pData;
                enPinKcvKey = pKcvData;

                // Pauses 100 ms and then continues the exchange. If the sleep is interrupted, the
                // stack trace is printed and continueSessionKeys is skipped, because both calls
                // share one try block. The method returns either way without a result callback.
                qposService.notifyEvent("onQposGenerateSessionKeysResult");
                try {
                    Thread.sleep(100);
                    qposService.continueSessionKeys();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            // The data-card round reports the PIN values stored by the earlier round together with
            // its own.
            enDataCardKey = pData;
            enKcvDataCardKey = pKcvData;
            Hashtable<String, String> table = new Hashtable<String, String>();
            // The region length is stored as a decimal string, so a 16-byte region gives "16".
            table.put("rsaReginLen", rsaReginLen+"");
            table.put("rsaReginString", rsaReginString);
            table.put("enPinKey", enPinKey);
            table.put("enPinKcvKey", enPinKcvKey);
            table.put("enDataCardKey", enDataCardKey);
            table.put("enKcvDataCardKey", enKcvDataCardKey);
            qposService.onSessionKeysResult(table);
        } else {
            // A non-zero result code reports a null table, not an empty one.
            qposService.onSessionKeysResult(null);
        }
    }

    /**
     * Runs a single DES decrypt in ECB mode without padding, using a BouncyCastle provider
     * instance passed directly to getInstance. The output is exactly as long as the input, which
     * must be a multiple of 8 bytes. The key must be 8 bytes for the DES key to be accepted.
     */
    public static byte[] desDecrypt(byte[] key, byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {

        javax.crypto.spec.SecretKeySpec k = new javax.crypto.spec.SecretKeySpec(
                key, "DES");
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding",
                new org.bouncycastle.jce.provider.BouncyCastleProvider());
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, k);
        byte b1 [] = new byte [cipher.getOutputSize(data.length)];
        int len = cipher.update(data, 0, data.length, b1, 0);
        // doFinal writes any remaining output after the bytes update produced. With no padding,
        // the whole output length equals the input length.
        len += cipher.doFinal(b1, len);
        return b1;
    }

    /**
     * Encrypts hex input with RSA OAEP (SHA-1, MGF1) and returns hex. The plaintext may be at most
     * the modulus size minus 42 bytes, so 214 bytes for a 2048-bit key. Security.addProvider
     * returns -1 and adds nothing when the provider is already installed, so repeated calls do not
     * stack providers.
     */
    protected String rsaEncrypt(java.security.interfaces.RSAPublicKey publicKey, String source)
            throws Exception {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());

        byte[] srcBytes = HexUtil.fromHex(source);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
        byte[] resultBytes = cipher.doFinal(srcBytes);
        return HexUtil.toHex(resultBytes);
    }


    /**
     * Parses both hex strings as non-negative big integers, so leading 00 bytes are harmless. An
     * empty string throws NumberFormatException out of the method, since parsing sits outside the
     * try. A KeyFactory failure is printed and null is returned.
     */
    private java.security.interfaces.RSAPublicKey buildRsaPublicKey(
            String keyNData, String keyEData) {

        BigInteger modules = new BigInteger(keyNData, 16);
        BigInteger publicExponent = new BigInteger(keyEData, 16);
        java.security.spec.RSAPublicKeySpec keySpec = new java.security.spec.RSAPublicKeySpec(modules, publicExponent);
        java.security.interfaces.RSAPublicKey publicKey = null;
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (java.security.interfaces.RSAPublicKey) keyFactory.generatePublic(keySpec);

        } catch (Exception e1) {
            e1.printStackTrace();
        }


        return publicKey;
    }


    /**
     * Sends the same request as generateSessionKeys but reads nothing from the payload. It reports
     * only whether the result code was zero, and returns silently when the check fails.
     */
    public void setRsaPublicKey(PosCommBase posCommBase,
                                String RID,
                                String PKI, String RSA_Region, String RSA_N, String RSA_E) {
        PosResponse response = sendRsaRequest(posCommBase, RID, PKI, RSA_Region, RSA_N, RSA_E);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }


        Logger.debug("rsa:" + HexUtil.toHex(response.subBytes(0, response.getDataLength())));

        String order = HexUtil.toHex(response.subBytes(0, response.getDataLength()));
        int index = 0;
        if (response.getResultCode() == 0) {
            qposService.onRsaPublicKeyResult(true) ;
        }else{
            qposService.onRsaPublicKeyResult(false);
        }
    }

    /**
     * Nine fields are mandatory and read in fixed order: bootloader, firmware and hardware
     * versions, battery level, charging, USB, and the three track flags. Each later field is read
     * only while index is still short of the payload length, and missing fields stay empty
     * strings.
     */
    public void getDeviceInfo(PosCommBase posCommBase) {
        PosResponse response = sendGetDeviceFlag(posCommBase);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        Logger.verbose("device info : " + HexUtil.toHex(response.subBytes(0, response.getDataLength())));
        int len = response.getDataLength();
        int index = 0;
        int bootloaderVersionLen = response.byteAt(index++);
        String bootloaderVersion = new String(response.subBytes(index, bootloaderVersionLen));
        index += bootloaderVersionLen;

        int firmwareVersionLen = response.byteAt(index++);
        String firmwareVersion = new String(response.subBytes(index, firmwareVersionLen));
        index += firmwareVersionLen;

        int hardwareVersionLen = response.byteAt(index++);
        String hardwareVersion = new String(response.subBytes(index, hardwareVersionLen));
        // SUB stays the empty string and is reported that way.
        String SUB = "";
        index += hardwareVersionLen;

        int batteryLevelLen = response.byteAt(index++);
        Logger.verbose("batteryLevelLen:" + batteryLevelLen);
        // The battery bytes are read as an integer by bytesToInt and reported with a millivolt
        // suffix.
        String batteryLevel = HexUtil.bytesToInt(response.subBytes(index, batteryLevelLen)) + " mV";
        index += batteryLevelLen;

        int isChargingLen = response.byteAt(index++);
        String isCharging = HexUtil.toHex(response.subBytes(index, isChargingLen));
        // Flags follow the same rule throughout: exactly one 00 byte means "false", and anything
        // else, including an empty field, means "true".
        if ("00".equals(isCharging)) {
            isCharging = "false";
        } else {
            isCharging = "true";
        }
        index += isChargingLen;

        int isUsbConnectedLen = response.byteAt(index++);
        String isUsbConnected = HexUtil.toHex(response.subBytes(index, isUsbConnectedLen));
        if ("00".equals(isUsbConnected)) {
            isUsbConnected = "false";
        } else {
            isUsbConnected = "true";
        }
        index += isUsbConnectedLen;

        int isSupportedTrack1Len = response.byteAt(index++);
        String isSupportedTrack1 = HexUtil.toHex(response.subBytes(index, isSupportedTrack1Len));
        if ("00".equals(isSupportedTrack1)) {
            isSupportedTrack1 = "false";
        } else {
            isSupportedTrack1 = "true";
        }
        index += isSupportedTrack1Len;

        int isSupportedTrack2Len = response.byteAt(index++);
        String isSupportedTrack2 = HexUtil.toHex(response.subBytes(index, isSupportedTrack2Len));
        if ("00".equals(isSupportedTrack2)) {
            isSupportedTrack2 = "false";
        } else {
            isSupportedTrack2 = "true";
        }
        index += isSupportedTrack2Len;

        int isSupportedTrack3Len = response.byteAt(index++);
        String isSupportedTrack3 = HexUtil.toHex(response.subBytes(index, isSupportedTrack3Len));
        if ("00".equals(isSupportedTrack3)) {
            isSupportedTrack3 = "false";
        } else {
            isSupportedTrack3 = "true";
        }
        index += isSupportedTrack3Len;


        String dataEncryptionMode = "";
        if (index < len) {
            int dataEncryptionModeLen = response.byteAt(index++);
            dataEncryptionMode = HexUtil.toHex(response.subBytes(index, dataEncryptionModeLen));
            index += dataEncryptionModeLen;
        }
        Logger.info("dataEncryptionMode: " + dataEncryptionMode);


        String updateWorkKeyFlag = "";
        if (index < len) {
            int updateWorkKeyFlagLen = response.byteAt(index++);
            updateWorkKeyFlag = HexUtil.toHex(response.subBytes(index, updateWorkKeyFlagLen));
            if ("00".equals(updateWorkKeyFlag)) {
                updateWorkKeyFlag = "false";
            } else {
                updateWorkKeyFlag = "true";
            }
            index += updateWorkKeyFlagLen;
        }
        String keyboardflag = "";
        if (index < len) {
            int keyboardflaglen = response.byteAt(index++);
            keyboardflag = HexUtil.toHex(response.subBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }
        String batteryPercentage = "";
        if (index < len) {
            int batteryPercentagelen = response.byteAt(index++);
            // Only the first byte of the field is used, read as a signed Java byte and then
            // clamped to 0 to 100. So 0x64 gives "100%", 0xC8 is read as -56 and gives "0%", and
            // 0x7F gives "100%".
            int al = response.subBytes(index, batteryPercentagelen)[0];
            if (al > 100) {
                al = 100;
            } else if (al < 0) {
                al = 0;
            }
            batteryPercentage = String.valueOf(al);
            batteryPercentage = batteryPercentage + "%";
            index += batteryPercentagelen;
        }
        String pciFirmwareVer = "";
        if (index < len) {
            int pciFLen = response.byteAt(index++);
            pciFirmwareVer = HexUtil.toHex(response.subBytes(index, pciFLen));
            // PCI versions are hex-encoded and then decoded back to ASCII, so the reported string
            // is the raw bytes as text.
            pciFirmwareVer = HexUtil.hexToAscii(pciFirmwareVer);
            index += pciFLen;
        }
        String pciHardWareVer = "";
        if (index < len) {
            int pciHardLen = response.byteAt(index++);
            pciHardWareVer = HexUtil.toHex(response.subBytes(index, pciHardLen));
            pciHardWareVer = HexUtil.hexToAscii(pciHardWareVer);
            index += pciHardLen;
        }

        Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
        deviceInfoData.put("isSupportedTrack1", isSupportedTrack1);
        deviceInfoData.put("isSupportedTrack2", isSupportedTrack2);
        deviceInfoData.put("isSupportedTrack3", isSupportedTrack3);
        deviceInfoData.put("bootloaderVersion", bootloaderVersion);
        deviceInfoData.put("firmwareVersion", firmwareVersion);
        deviceInfoData.put("isUsbConnected", isUsbConnected);
        deviceInfoData.put("isCharging", isCharging);
        deviceInfoData.put("batteryLevel", batteryLevel);
        deviceInfoData.put("hardwareVersion", hardwareVersion);
        deviceInfoData.put("SUB", SUB);
        deviceInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
        deviceInfoData.put("isKeyboard", keyboardflag);
        deviceInfoData.put("batteryPercentage", batteryPercentage);
        deviceInfoData.put("PCI_hardwareVersion", pciHardWareVer);
        deviceInfoData.put("PCI_firmwareVersion", pciFirmwareVer);
        qposService.onDeviceInfoResult(deviceInfoData);
    }


    /**
     * The result comes from the response id, not the result code or payload: id 36 means true and
     * any other id means false.
     */
    public void queryStatus(PosCommBase posCommBase, int paras) {
        PosResponse response = sendQueryStatus(posCommBase, paras);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }

        byte id = response.getResponseId();
        Logger.verbose("-->uc.length" + response.getDataLength());
        boolean flag = false;
        if (id == 36) {
            flag = true;
        } else {
            flag = false;
        }
        qposService.onQueryStatusResult(flag);
    }

    private PosResponse sendGetKsn(PosCommBase posCommBase) {
        CommandFrame frame = null;
        frame = new CommandFrame(17, 64, 5);
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(5);
    }

    /**
     * The parameter is 00C8 followed by one byte from paras. Values 0 to 9 are given a leading
     * zero, so 5 sends 00 C8 05 and 20 sends 00 C8 14.
     */
    private PosResponse sendQueryStatus(PosCommBase posCommBase, int paras) {
        CommandFrame frame = null;
        String p = "";
        if (paras >= 0 && paras < 10) {
            p = "00C80" + Integer.toHexString(paras);
        } else {
            p = "00C8" + Integer.toHexString(paras);
        }
        byte[] paras_temp = HexUtil.fromHex(p);
        frame = new CommandFrame(23, 144, 10, paras_temp);
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(10);
    }

    /**
     * The same paras value is passed to the frame and used as the wait for the reply.
     */
    private PosResponse sendCheckCard(PosCommBase posCommBase, int paras) {
        CommandFrame frame = null;
        frame = new CommandFrame(23, 112, paras);
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(paras);
    }

    private PosResponse sendGetPosInfo(PosCommBase posCommBase, int paras) {
        CommandFrame frame = null;
        frame = new CommandFrame(16, 0, paras);
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(paras);
    }

    /**
     * Relies on sendTransactionCmd having just set allData or oneData from this same exchange.
     * With a zero result code, GetAll reports allData, GetOne decodes the record chosen by
     * oneData, and the clear operations report true. Any non-zero code reports false.
     */
    public void doTransaction(PosCommBase posCommBase, QPOSService.DoTransactionType dotype, int paras) {
        PosResponse response = sendTransactionCmd(posCommBase, dotype, paras);
        boolean result = this.qposService.checkResponse(response);
        if (!result) {
            return;
        }
        if (response.getResultCode() == 0) {
            if (dotype == QPOSService.DoTransactionType.GetAll) {
                this.qposService.onAllTransactionsResult(allData);
            } else if (dotype == QPOSService.DoTransactionType.GetOne) {
                // An empty oneData produces no callback at all. "00" goes to card-reader trade
                // handling, "99" to EMV parsing, "03" or "05" to offline NFC handling, and any
                // other value reports null ICC data.
                if (oneData != null && oneData.length() > 0) {
                    Logger.verbose("=====2222" + oneData);
                    Logger.debug("---------------dataOne go0");
                    if (oneData.equals("00")) {
                        Logger.debug("---------------dataOne 00"
                                + HexUtil.toHex(response.getRawData()));
                        QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.MCR;
                        CardTradeProcessor doTrade = new CardTradeProcessor(this.qposService);

                        doTrade.handleTradeResult(doTra, response);
                    } else if (oneData.equals("99")) {
                        Logger.debug("---------------dataOne 99");
                        EmvController doEmvApp = new EmvController(this.qposService);
                        // The first payload byte is skipped, and the remaining dataLength - 1
                        // bytes are handed to the EMV parser.
                        Hashtable<String, String> hashtable = doEmvApp.parseEmvResult(response.subBytes(1,
                                response.getDataLength() - 1));
                        String iccData = hashtable.get("iccData");
                        Logger.verbose("icc===" + iccData);
                        // The order id reported with the ICC data comes from the parsed "tagC"
                        // entry.
                        String orderId = hashtable.get("tagC");
                        this.qposService.onTransactionIccDataResult(iccData, orderId);
                    } else if (oneData.equals("03") || oneData.equals("05")) {
                        String ucStr = HexUtil.toHex(response.subBytes(0, response.getDataLength()));
                        Logger.verbose("usstr++++" + ucStr);
                        QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
                        CardTradeProcessor doTrade = new CardTradeProcessor(this.qposService);
                        doTrade.handleTradeResult(doTra, response);
                    } else {
                        this.qposService.onTransactionIccDataResult(null, null);
                    }
                }
            } else if (dotype == QPOSService.DoTransactionType.ClearOne) {
                this.qposService.onTransactionOperationResult(true);
            } else if (dotype == QPOSService.DoTransactionType.ClearLast) {
                this.qposService.onTransactionOperationResult(true);
            } else if (dotype == QPOSService.DoTransactionType.Clear) {
                this.qposService.onTransactionOperationResult(true);
            }
        } else {
            this.qposService.onTransactionOperationResult(false);
        }
    }

    /**
     * The text order id is hex-encoded before sending, so "AB" becomes "4142". That hex form, not
     * the original text, is what the EMV branch reports back. With a zero result code, only
     * ClearOneByBatchID and GetOneByBatchID produce callbacks.
     */
    public void doTransactionByBatchId(PosCommBase posCommBase, QPOSService.DoTransactionType dotype, String orderId) {
        orderId = HexUtil.asciiToHex(orderId);
        PosResponse response = sendBatchTransactionCmd(posCommBase, dotype, orderId);
        boolean result = this.qposService.checkResponse(response);
        if (!result) {
            return;
        }
        if (response.getResultCode() == 0) {
            if (dotype == QPOSService.DoTransactionType.ClearOneByBatchID) {
                this.qposService.onTransactionOperationResult(true);
            } else if (dotype == QPOSService.DoTransactionType.GetOneByBatchID) {
                if (oneData != null && oneData.length() > 0) {
                    Logger.verbose("=====2222" + oneData);
                    Logger.debug("---------------dataOne go0");
                    if (oneData.equals("00")) {
                        QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.MCR;
                        CardTradeProcessor doTrade = new CardTradeProcessor(this.qposService);

                        doTrade.handleTradeResult(doTra, response);
                    } else if (oneData.equals("99")) {
                        Logger.debug("---------------dataOne 99");
                        EmvController doEmvApp = new EmvController(this.qposService);
                        Hashtable<String, String> hashtable = doEmvApp.parseEmvResult(response.subBytes(1,
                                response.getDataLength() - 1));
                        String iccData = hashtable.get("iccData");
                        Logger.verbose("icc===" + iccData);
                        this.qposService.onTransactionIccDataResult(iccData, orderId);
                    } else if (oneData.equals("03") || oneData.equals("05")) {
                        String ucStr = HexUtil.toHex(response.subBytes(0, response.getDataLength()));
                        Logger.verbose("usstr++++" + ucStr);
                        QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
                        CardTradeProcessor doTrade = new CardTradeProcessor(this.qposService);
                        doTrade.handleTradeResult(doTra, response);
                    } else {
                        this.qposService.onTransactionIccDataResult(null, null);
                    }
                }
            }
        } else {
            this.qposService.onTransactionOperationResult(false);
        }
    }


    /**
     * Builds a one-byte operation code, followed by a four-byte big-endian index for GetOne and
     * ClearOne. Index 5 sends "0200000005" and index 0x1A sends "020000001a". A negative index
     * matches neither branch, so p stays empty.
     */
    private PosResponse sendTransactionCmd(PosCommBase posCommBase, QPOSService.DoTransactionType paras,
                                           int data) {
        CommandFrame frame = null;

        PosResponse response = null;
        String p = "";
        switch (paras) {
            case GetAll:
                p = "01";
                break;
            case GetOne:
                if (data >= 00 && data < 0x10) {
                    p = "020000000" + Integer.toHexString(data);
                } else if (data >= 0x10) {
                    p = "02000000" + Integer.toHexString(data);
                }
                this.lastDataIndex = data;
                paras = QPOSService.DoTransactionType.GetOne;
                Logger.verbose("p: " + p);
                break;
            case ClearOne:
                if (data >= 00 && data < 0x10) {
                    p = "030000000" + Integer.toHexString(data);
                } else if (data >= 0x10) {
                    p = "03000000" + Integer.toHexString(data);
                }
                this.lastDataIndex = data;
                paras = QPOSService.DoTransactionType.ClearOne;
                break;
            case ClearLast:
                p = "04";
                paras = QPOSService.DoTransactionType.ClearLast;
                break;
            case Clear:
                p = "00";
                paras = QPOSService.DoTransactionType.Clear;
                break;
            default:
                break;
        }
        frame = new CommandFrame(23, 176, 10, HexUtil.fromHex(p));
        posCommBase.sendCommand(frame);
        // Waits with 30, longer than most exchanges here, and then checks the reply itself. A
        // failed check returns null to the caller.
        response = posCommBase.receiveCommandWaitResult(30);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return null;
        }
        Logger.info("DoTransactionType end");
        // Takes the two hex characters just before the last two. For a raw reply ending AB 07 CD,
        // allData becomes "07", the second-to-last byte.
        if (paras == QPOSService.DoTransactionType.GetAll) {
            allData = HexUtil.toHex(response.getRawData());
            int index = allData.length();
            allData = allData.substring(index - 4, index - 2);
        } else if (paras == QPOSService.DoTransactionType.GetOne) {
            // Characters 20 to 22 of the hex string are raw byte 10 of the whole frame, not of the
            // payload.
            oneData = HexUtil.toHex(response.getRawData());
            oneData = oneData.substring(20, 22);
            Logger.verbose("dataOne: " + oneData);
        }
        return response;
    }

    /**
     * Sends a one-byte operation code, a one-byte length and the hex order id. For "4142", 2 bytes
     * gives "02", so GetOneByBatchID sends "06024142". Any other type leaves p empty, and only
     * GetOneByBatchID updates oneData.
     */
    private PosResponse sendBatchTransactionCmd(PosCommBase posCommBase, QPOSService.DoTransactionType paras,
                                                String data) {
        CommandFrame frame = null;

        PosResponse response = null;
        // The length counts bytes (hex characters divided by two) and is padded to an even number
        // of digits.
        String len = Integer.toHexString(data.length() / 2);
        if (len.length() % 2 == 1) {
            len = new StringBuilder("0").append(len).toString();
        }
        String p = "";
        switch (paras) {

            case GetOneByBatchID:
                p = new StringBuilder("06").append(len).append(data).toString();
                break;
            case ClearOneByBatchID:
                p = new StringBuilder("05").append(len).append(data).toString();
                break;
            default:
                break;

        }
        frame = new CommandFrame(23, 176, 10, HexUtil.fromHex(p));
        posCommBase.sendCommand(frame);
        response = posCommBase.receiveCommandWaitResult(30);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return null;
        }
        Logger.info("DoTransactionType end");
        if (paras == QPOSService.DoTransactionType.GetOneByBatchID) {
            oneData = HexUtil.toHex(response.getRawData());
            oneData = oneData.substring(20, 22);
            Logger.verbose("dataOne: " + oneData);
        }
        return response;
    }

    /**
     * The frame data is "0000", then responseType and responseExData, then a four-digit hex byte
     * length, then the data. A 10-character sendData is 5 bytes, giving "0005". Lengths of 0x10000
     * bytes or more produce more than four digits.
     */
    private PosResponse buildDataCmd(PosCommBase posCommBase, String sendData, String responseType
            , String responseExData, int delay) {
        CommandFrame frame = null;

        int len = (sendData.length()) / 2;
        String dataLen = "";
        if (len >= 0x00 && len < 0x10) {
            dataLen = "000" + Integer.toHexString(len);
        } else if (len >= 0x10 && len < 0x100) {
            dataLen = "00" + Integer.toHexString(len);
        } else if (len >= 0x100 && len < 0x1000) {
            dataLen = "0" + Integer.toHexString(len);
        } else {
            dataLen = Integer.toHexString(len);
        }
        sendData = "0000" + responseType + responseExData + dataLen + sendData;
        Logger.debug("++++++++=data:" + sendData);
        frame = new CommandFrame(17, 33, delay, HexUtil.fromHex(sendData));
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(delay);
    }

    public void operateData(PosCommBase posCommBase, String sendData, String responseType
            , String responseExData, int delay) {
        PosResponse response = buildDataCmd(posCommBase, sendData, responseType, responseExData, delay);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }

        // lastData is overwritten before the result code is checked, so a failed operation still
        // replaces it.
        lastData = HexUtil.toHex(response.subBytes(0, response.getDataLength()));
        if (response.getResultCode() == 0) {
            qposService.onDataOperationResult(lastData) ;
        }else{
            qposService.onDataOperationResult(null);
        }
    }

    /**
     * The caller's hex string is decoded and sent as is, with no length prefix added.
     */
    private PosResponse sendUpdateDataCmd(PosCommBase posCommBase, String data) {
        CommandFrame frame = null;
        frame = new CommandFrame(17, 65, 30, HexUtil.fromHex(data));
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(30);
    }

    /**
     * Reports true for a zero result code and false otherwise. A failed checkResponse returns
     * silently.
     */
    public void updateData(PosCommBase posCommBase, String sendData) {
        PosResponse response = sendUpdateDataCmd(posCommBase, sendData);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        if (response.getResultCode() == 0) {
            qposService.onUpdateDataResult(true) ;
        }else{
            qposService.onUpdateDataResult(false);
        }
    }

    private PosResponse sendGetDeviceFlag(PosCommBase posCommBase) {
        CommandFrame frame = null;
        frame = new CommandFrame(17, 48, 5);
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(5);
    }


    private PosResponse sendPinTransaction(PosCommBase posCommBase, String pinTransactionData) {
        CommandFrame frame = null;

        int pinTransactionDataLen = 0;
        String str = "";
        if (pinTransactionData != null && !"".equals(pinTransactionData)) {
            pinTransactionDataLen = pinTransactionData.length();
            str = HexUtil.toHex(pinTransactionData.getBytes());
        }

        // The frame carries pinTransactionData decoded from hex, and the reply is awaited with 60,
        // the longest wait in this class.
        byte[] paras_temp = HexUtil.fromHex(pinTransactionData);
        frame = new CommandFrame(48, 96, 60, paras_temp);

        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(60);
    }

    /**
     * Sends the caller's hex data as is, with wait 30. doPinCommand reads only the result code
     * from the reply.
     */
    private PosResponse sendPinCommand(PosCommBase posCommBase, String data) {
        CommandFrame frame = null;
        frame = new CommandFrame(48, 96, 30, HexUtil.fromHex(data));
        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(30);
    }

    /**
     * A failed check returns silently; otherwise the callback reports whether the result code was
     * zero.
     */
    public void setTimeout(PosCommBase posCommBase, int timeout) {
        PosResponse response = sendSetTimeout(posCommBase, timeout);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        boolean flag = false;
        if (response.getResultCode() == 0) {
            flag = true;
        } else {
            flag = false;
        }
        qposService.onSetTimeoutResult(flag);
    }

    /**
     * Builds its frame inline rather than through a helper. Only the first four payload bytes are
     * reported, as hex; a non-zero result code reports null.
     */
    public void getTime(PosCommBase posCommBase) {
        CommandFrame frame = new CommandFrame(0x22, 0x80, 10);
        PosResponse response = null;

        posCommBase.sendCommand(frame);
        response = posCommBase.receiveCommandWaitResult(5);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        String time = "";
        int index = 0;
        if (response.getResultCode() == 0) {
            time = HexUtil.toHex(response.subBytes(index, 4));
        } else {
            time = null;
        }
        qposService.onTimeResult(time);
    }

    /**
     * Reports the whole payload as hex, or null when the result code is non-zero.
     */
    public void getTimer(PosCommBase posCommBase) {
        CommandFrame frame = new CommandFrame(0x20, 0xe0, 10);
        PosResponse response = null;

        posCommBase.sendCommand(frame);
        response = posCommBase.receiveCommandWaitResult(10);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        String time = "";
        int index = 0;
        if (response.getResultCode() == 0) {
            Logger.verbose("timer:++++" + HexUtil.toHex(response.getRawData()));
            time = HexUtil.toHex(response.subBytes(index, response.getDataLength()));
        } else {
            time = null;
        }
        qposService.onTimerResult(time);
    }

    private PosResponse sendSetTimeout(PosCommBase posCommBase, int timeout) {
        Integer.toHexString(timeout);
        // Packs the value into four bytes with leading zero padding. A two-byte array {0x01, 0x2C}
        // becomes 00 00 01 2C, a four-byte array is used directly, and a longer one keeps only its
        // first four bytes.
        byte arrs_temp[] = new byte[4];
        byte[] arrs = HexUtil.intToBytes(timeout);
        if (arrs.length <= 4) {
            switch (arrs.length) {
                case 1:
                    arrs_temp[0] = 0x00;
                    arrs_temp[1] = 0x00;
                    arrs_temp[2] = 0X00;
                    arrs_temp[3] = arrs[0];
                    break;
                case 2:
                    arrs_temp[0] = 0x00;
                    arrs_temp[1] = 0x00;
                    arrs_temp[2] = arrs[0];
                    arrs_temp[3] = arrs[1];
                    break;
                case 3:
                    arrs_temp[0] = 0x00;
                    arrs_temp[1] = arrs[0];
                    arrs_temp[2] = arrs[1];
                    arrs_temp[3] = arrs[2];
                    break;
                case 4:
                    arrs_temp = arrs;
                    break;
                default:
                    break;
            }

        } else {
            arrs_temp[0] = arrs[0];
            arrs_temp[1] = arrs[1];
            arrs_temp[2] = arrs[2];
            arrs_temp[3] = arrs[3];
        }
        CommandFrame frame = new CommandFrame(0x22, 0x70, 5,
                arrs_temp);

        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(5);
    }


    private PosResponse sendSetTimer(PosCommBase posCommBase, int timeout) {
        Integer.toHexString(timeout);
        // Uses the same four-byte packing as sendSetTimeout, but builds a different frame and
        // waits with 5.
        byte arrs_temp[] = new byte[4];
        byte[] arrs = HexUtil.intToBytes(timeout);
        if (arrs.length <= 4) {
            switch (arrs.length) {
                case 1:
                    arrs_temp[0] = 0x00;
                    arrs_temp[1] = 0x00;
                    arrs_temp[2] = 0X00;
                    arrs_temp[3] = arrs[0];
                    break;
                case 2:
                    arrs_temp[0] = 0x00;
                    arrs_temp[1] = 0x00;
                    arrs_temp[2] = arrs[0];
                    arrs_temp[3] = arrs[1];
                    break;
                case 3:
                    arrs_temp[0] = 0x00;
                    arrs_temp[1] = arrs[0];
                    arrs_temp[2] = arrs[1];
                    arrs_temp[3] = arrs[2];
                    break;
                case 4:
                    arrs_temp = arrs;
                    break;
                default:
                    break;
            }

        } else {
            arrs_temp[0] = arrs[0];
            arrs_temp[1] = arrs[1];
            arrs_temp[2] = arrs[2];
            arrs_temp[3] = arrs[3];
        }
        CommandFrame frame = new CommandFrame(0x22, 0x90, 10,
                arrs_temp);

        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(5);
    }

    private PosResponse sendConfigureTimeout(PosCommBase posCommBase, int timeout) {
        // Packs the value into two bytes. A one-byte array is padded to 00 xx; a longer one keeps
        // only its first two bytes.
        byte[] arrs_temp = new byte[2];
        byte[] arrs = HexUtil.intToBytes(timeout);
        if (arrs.length > 1) {
            arrs_temp[0] = arrs[0];
            arrs_temp[1] = arrs[1];
        } else {
            arrs_temp[0] = 0x00;
            arrs_temp[1] = arrs[0];
        }

        CommandFrame frame = new CommandFrame(0x20, 0xD0, 5,
                arrs_temp);

        posCommBase.sendCommand(frame);
        return posCommBase.receiveCommandWaitResult(5);
    }


    /**
     * Sends the hex-decoded pinTransactionData and logs the reply payload. No callback fires
     * either way, and a failed check simply returns.
     */
    protected void setManagementRsaPublicKey(PosCommBase posCommBase, String pinTransactionData) {
        PosResponse response = sendPinTransaction(posCommBase, pinTransactionData);
        boolean result = qposService.checkResponse(response);
        if (!result) {
            return;
        }
        int len = response.getDataLength();
        String ucString = HexUtil.toHex(response.subBytes(0, len));
        Logger.verbose("doSetManagementRsaPublicKey: " + ucString + len);
    }
}
