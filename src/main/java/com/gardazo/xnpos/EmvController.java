/*
 * Runs EMV chip-card trades for a QPOSService, either on the host A01Kernel or by exchanging
 * command frames with the terminal through PosCommBase. On the kernel path, startEmvTrade and
 * sendFunctionRequest configure the kernel and start an EmvLoopThread that polls its status word
 * and serves its callbacks. They then block in the kernel call and stop the thread afterwards. On
 * the device path, responses are read in a loop and dispatched on command and result codes; the
 * Sync methods return a Hashtable instead of firing callbacks. User input is awaited by polling
 * the volatile tradeState until another thread calls setTradeState, and parseEmvResult records the
 * command type that parseTlv later uses.
 */
package com.gardazo.xnpos;

import java.util.ArrayList;
import java.util.Hashtable;

import unnamed.CommandFrame;
import unnamed.CryptoUtil;
import unnamed.HexUtil;
import unnamed.Logger;
import unnamed.PosResponse;

public class EmvController {
    private QPOSService posService;

    public enum TradeState {
        CANCEL, SET, WAITING
    }

    /**
     * Handshake flag for user input. A waiter sets WAITING, notifies QPOSService and polls every
     * sleepIntervalMs until another thread sets SET or CANCEL through setTradeState. It is
     * volatile so the polling thread sees that write. Every waiter resets it to WAITING once it
     * leaves its loop, so the next wait starts from WAITING again.
     */
    private volatile TradeState tradeState = TradeState.WAITING;
    /**
     * Hex string supplied through setOnlineData. goOnlineIcc and goOnlineSync upper-case it and
     * send it to the device, and goOnlineRequest hands its bytes back to the kernel. It starts
     * empty and no code in this class clears it between trades.
     */
    private String onlineData = "";
    /**
     * Poll period in milliseconds for every user-input wait loop here; it is static, so changing
     * it affects all controllers at once.
     */
    protected static int sleepIntervalMs = 30;
    /**
     * Hex of the issuer script result bytes. It is written by parseEmvResult as a side effect and
     * again by each result handler, cleared at device-path trade start and whenever iccData is
     * non-empty and does not start with DF31, and reported through hasIssScriptResult.
     */
    private String issScriptResult = "";
    /**
     * Result and packet type codes, compared against the two-character hex strings that
     * parseEmvResult stores under transResult and packType.
     */
    private static final String CODE_01 = "01";
    private static final String CODE_02 = "02";
    private static final String CODE_03 = "03";
    private static final String CODE_04 = "04";
    private static final String CODE_05 = "05";
    private static final String CODE_06 = "06";
    private static final String CODE_07 = "07";
    private static final String CODE_08 = "08";
    private static final String CODE_22 = "22";
    private static final String CODE_21 = "21";
    private static final String PACK_01 = "01";
    private static final String PACK_02 = "02";
    private static final String PACK_03 = "03";
    private static final String PACK_04 = "04";
    private static final String PACK_05 = "05";
    private static final String PACK_06 = "06";
    private static final byte BYTE_VALUE_0 = 0;
    private static final byte BYTE_VALUE_1 = 1;
    private static final byte BYTE_VALUE_2 = 2;
    private static final byte BYTE_VALUE_3 = 3;
    private static final byte BYTE_VALUE_4 = 4;
    private static final byte BYTE_VALUE_5 = 5;
    private static final byte BYTE_VALUE_6 = 6;
    private static final byte BYTE_VALUE_7 = 7;
    private static final byte BYTE_VALUE_8 = 8;
    private static final byte BYTE_VALUE_9 = 9;
    private static final byte BYTE_VALUE_10 = 10;
    private static final byte BYTE_VALUE_11 = 11;
    private static final byte BYTE_VALUE_12 = 12;
    private static final byte BYTE_VALUE_13 = 13;

    protected String getOnlineData() {
        return onlineData;
    }

    /**
     * Must be called before the trade state leaves WAITING in goOnlineIcc, because the waiter
     * reads onlineData right after the state changes.
     */
    protected void setOnlineData(String emvGoOnLineData) {
        this.onlineData = emvGoOnLineData;
    }

    protected TradeState getTradeState() {
        return tradeState;
    }

    /**
     * This is the signal that ends every wait loop here: SET means the requested input is ready
     * and CANCEL that it was declined. Any value other than WAITING releases the waiter.
     */
    protected void setTradeState(TradeState emvTradeState) {
        this.tradeState = emvTradeState;
    }

    public EmvController(QPOSService posService) {
        this.posService = posService;
    }

    private QPOSService getPosService() {
        return posService;
    }

    /**
     * Answers kernel status 12. It takes the first inBufSize bytes, has onlineDataEncrypt process
     * them as hex and returns the resulting bytes. When no reply came it returns an empty array,
     * which the loop passes back with length 0.
     */
    private byte[] encryptOnlineData(byte[] inBuf, int inBufSize) {
        byte[] copy = new byte[inBufSize];
        System.arraycopy(inBuf, 0, copy, 0, inBufSize);
        String res = onlineDataEncrypt(HexUtil.toHexString(copy));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            return HexUtil.hexToBytes(res);
        }
    }


    /**
     * Answers kernel status 1 with the card's ATR bytes from resetIcc. Both arguments are ignored,
     * and an empty array signals that the card could not be powered.
     */
    private byte[] powerOnIcc(byte[] poutBuf, int outBufSize) {
        Logger.debug("[DoEmvApp]__icc_card_power_on");
        String res = resetIcc("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            return HexUtil.hexToBytes(res);
        }
    }

    /**
     * Answers kernel status 2. ejectIcc returns a fixed non-empty hex string on success, so a
     * non-empty array means the card was released and an empty one means the device did not
     * confirm it.
     */
    public byte[] powerOffIcc(byte[] poutBuf, int outBufSize) {
        Logger.debug("[DoEmvApp] __icc_card_power_off");
        String res = ejectIcc("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            return HexUtil.hexToBytes(res);
        }
    }

    /**
     * Answers kernel status 3. The whole pinData array, not only inDataSize bytes, is sent as the
     * command APDU, and the card's reply bytes go back to the kernel (empty on failure).
     */
    private byte[] transmitIccData(byte[] pinData, int inDataSize) {
        Logger.debug("[DoEmvApp] __icc_data_transmit: " + inDataSize + " bytes");
        String res = transmitIccApdu(HexUtil.toHexString(pinData));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            return HexUtil.hexToBytes(res);
        }
    }

    /**
     * Answers kernel status 4. In kernel mode 1 the three request bytes are forwarded by
     * verifyEmvPin and its code is returned. In kernel mode 2, or with a ready reader in
     * card-reader mode, the PIN is collected through getPinInput and stored in the kernel as a
     * length byte followed by the ASCII digits. Any other mode returns 6 without asking for input.
     */
    private int getEmvPin(int inputPinType, int pinMaxLen, int inputPinLastErr) {
        A01Kernel a01 = A01Kernel.getInstance();
        QPOSService pos = getPosService();
        if (pos.getKernelMode() == 1) {
            byte[] temp = new byte[3];
            temp[0] = (byte) inputPinType;
            temp[1] = (byte) pinMaxLen;
            temp[2] = (byte) inputPinLastErr;
            return verifyEmvPin(HexUtil.toHexString(temp));
        } else if (pos.getKernelMode() == 2 || (posService.isCardReaderMode() && posService.cardReader.icc.isReady())) {
            byte[] pin = new byte[16];
            for (int i = 0; i < pin.length; i++) {
                pin[i] = 0;
            }
            int ret = getPinInput();
            if (ret < 0) {
                // A negative result means no PIN was taken. Only the cancelled case -3 also stores
                // the two-byte EE EE marker in the kernel; -2 is returned alone.
                if (ret == -3) {
                    pin[0] = (byte) 0xee;
                    pin[1] = (byte) 0xee;
                    a01.java_set_emv_pin(pin, 2);
                }
                return ret;

            }
            // The digits come from QPOSService; getPinInput only returns their count.
            String pins = pos.getInputPin();
            pin[0] = (byte) ret;
            // Copies exactly ret bytes, relying on getPinInput returning the PIN's length. For
            // "1234", ret is 4, pin becomes 04 '1' '2' '3' '4' and five bytes are set. For
            // EMPTYPIN, ret is 0 and only the zero length byte is stored.
            System.arraycopy(pins.getBytes(), 0, pin, 1, ret);
            a01.java_set_emv_pin(pin, ret + 1);
            // The raw digits also go into the shared temp buffer with length ret. The loop thread
            // writes its own reply only for negative results, so this buffer is what the kernel
            // sees on success.
            a01.java_set_jni_temp_buf(pins.getBytes(), ret);
            return ret;
        }
        return 6;
    }

    /**
     * Answers kernel status 5. It decodes the application list, shows it through
     * notifySelectEmvApp, blocks until the trade state changes and then hands the chosen index to
     * the kernel. The timeout argument is not used, and 0 is returned in every case.
     */
    private int getSelectEmvAppResult(byte[] ibuf, int ibufLen, int timeout) {
        Logger.debug("__get_select_emv_app_result: ");
        ArrayList<String> appList = new ArrayList<String>();
        int index = 0;
        // The list has one count byte, then for each application two bytes that are skipped, a
        // length byte and that many name bytes. For {1, a, b, 3, 'A', 'B', 'C'} the list is
        // ["ABC"].
        int appCount = ibuf.length > 0 ? ibuf[index++] : 0;
        for (int i = 0; i < appCount; i++) {
            // Stops at the first entry whose skipped bytes or length-prefixed name would run past
            // the buffer, so a truncated list yields only the complete entries instead of
            // throwing.
            if (!hasBytes(ibuf, index, 2) || !hasField(ibuf, index + 2)) {
                break;
            }
            index++;
            index++;
            int app1_len = ibuf[index++];
            byte[] appbb = new byte[app1_len];
            System.arraycopy(ibuf, index, appbb, 0, app1_len);
            String app1 = new String(appbb);
            index += app1_len;
            appList.add(i, app1);
        }
        QPOSService service = getPosService();
        setTradeState(TradeState.WAITING);
        service.notifySelectEmvApp(appList);
        // This wait has no time limit; the kernel stays blocked here until the input side changes
        // the trade state.
        while (getTradeState() == TradeState.WAITING) {
            try {
                EmvController controller = service.emvController;
                Thread.sleep(sleepIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        setTradeState(TradeState.WAITING);
        // If the trade was stopped during the wait, no application is set in the kernel, but 0 is
        // still returned.
        if (!service.isTradeActive()) {
            return 0;
        } else {
            A01Kernel a01 = A01Kernel.getInstance();
            a01.java_set_emv_app(service.getSelectedAppIndex());
            return 0;
        }
    }

    /**
     * Answers kernel status 6. The first outBufSize bytes are decoded with the platform default
     * charset and reported through onCardNumber.
     */
    private int saveCardNo(byte[] poutBuf, int outBufSize) {
        byte[] cardNoa = new byte[outBufSize];
        System.arraycopy(poutBuf, 0, cardNoa, 0, outBufSize);
        String cardNo = new String(cardNoa);
        posService.onCardNumber(cardNo);
        return 0;
    }

    private void onEmvReset() {
    }

    private void onEmvIdle() {
    }

    private void onEmvAbort() {
    }

    /**
     * Answers kernel status 7 by passing the record to handleOnlineResult, which fires the approve
     * or decline callbacks. Its boolean result is dropped and 0 is returned.
     */
    private int saveEmvWater(byte[] buffer, int len) {
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        handleOnlineResult(temp);
        return 0;
    }

    /**
     * Answers kernel status 8. goOnline parses the packet and, for a transResult of 03, waits in
     * goOnlineIcc for the online data. Whatever onlineData holds afterwards is returned to the
     * kernel as bytes.
     */
    private byte[] goOnlineRequest(byte[] buff, int len) {
        byte[] aD = new byte[len];
        System.arraycopy(buff, 0, aD, 0, len);
        goOnline(aD);
        return HexUtil.hexToBytes(getOnlineData());
    }

    /**
     * Answers kernel status 9. The final result is reported through handleOnlineResult, and the
     * same bytes are echoed back to the kernel.
     */
    private byte[] goOnlineResult(byte[] buff, int len) {
        byte[] data = new byte[len];
        System.arraycopy(buff, 0, data, 0, len);
        handleOnlineResult(data);
        return data;
    }

    /**
     * Answers kernel status 10. It reports termination, passes the payload as hex to
     * onIccException and returns the payload length, which the loop sends back as the reply
     * length. The type argument is not used.
     */
    private int emvIccException(int type, byte[] buff, int olen) {
        QPOSService service = getPosService();
        service.notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
        byte[] data = new byte[olen];
        System.arraycopy(buff, 0, data, 0, olen);
        service.onIccException(HexUtil.toHexString(data));
        service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
        return olen;
    }

    private int passThroughEmvData(int type, int forceAccept, byte[] buff, int olen) {
        return olen;
    }

    /**
     * Answers kernel status 11 by mapping the kernel's result code to a notification: 40 cancels,
     * 49 reports a non-chip card, 51 terminates, and 68, 69 and 70 report the matching failures.
     * Any other code fires nothing, and the code itself is returned as the reply length.
     */
    private int makeNoDataPacket(int result) {
        QPOSService pos = getPosService();
        switch (result) {
            case 40:
                pos.notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                pos.notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
                break;
            case 49:
                pos.notifyDoTradeResult(QPOSService.DoTradeResult.NOT_ICC, null);
                break;
            case 51:
                pos.notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                pos.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            case 68:
                pos.notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case 69:
                pos.notifyTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                break;
            case 70:
                pos.notifyTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                break;
        }
        return result;
    }

    /**
     * Loop condition for EmvLoopThread. It is set true before each thread starts and false after
     * the kernel is released, so the thread leaves its loop within about one poll. It is volatile
     * so the loop thread sees the change.
     */
    private volatile boolean emvThreadRunning = true;

    // Services the kernel's callback requests while the EMV kernel runs
    class EmvLoopThread implements Runnable {
        private EmvLoopThread() {
        }

        @Override
        public void run() {
            try {
                A01Kernel a01 = A01Kernel.getInstance();
                // For status codes 1 to 12, the handshake is the same each time. The status is
                // cleared to 0 first so the same request is not served twice, and the handler
                // reads its arguments from the kernel's temp buffer. The reply is written back
                // into that buffer and the status is set to 13. Other status values are ignored.
                while (emvThreadRunning == true) {
                    int status = a01.java_get_emv_status();
                    switch (status) {
                        case 1: {
                            a01.java_set_emv_status(0);
                            byte[] r = powerOnIcc(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Logger.debug("[doEmvApp] power on: " + HexUtil.toHexString(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 2: {
                            a01.java_set_emv_status(0);
                            byte[] r = powerOffIcc(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 3: {
                            a01.java_set_emv_status(0);
                            byte[] r = transmitIccData(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Logger.debug("[doEmvApp] icc_transmit: " + HexUtil.toHexString(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 4: {
                            a01.java_set_emv_status(0);
                            byte[] arr = a01.java_get_jni_temp_buf();
                            // The first three temp-buffer bytes become getEmvPin's three int
                            // arguments, sign-extended. On success getEmvPin has already filled
                            // the temp buffer, so only a negative result is written here, as an
                            // empty buffer whose length is the error code.
                            int ret = getEmvPin(arr[0], arr[1], arr[2]);
                            Logger.debug("[doEmvApp] get_emv_pin: " + ret);
                            if (ret < 0)
                                a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 5: {
                            a01.java_set_emv_status(0);
                            // This reply carries no data; the return value travels in the length
                            // argument, as in cases 6, 7, 10 and 11.
                            int ret = getSelectEmvAppResult(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len(), 30);
                            Logger.debug("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 6: {
                            a01.java_set_emv_status(0);
                            int ret = saveCardNo(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Logger.debug("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 7: {
                            a01.java_set_emv_status(0);
                            int ret = saveEmvWater(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Logger.debug("[doEmvApp] __save_emv_water: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 8: {
                            a01.java_set_emv_status(0);
                            byte[] r = goOnlineRequest(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Logger.debug("[doEmvApp] __go_online: " + HexUtil.toHexString(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 9: {
                            a01.java_set_emv_status(0);
                            byte[] r = goOnlineResult(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Logger.debug("[doEmvApp] __go_online_result: " + HexUtil.toHexString(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 10: {
                            a01.java_set_emv_status(0);
                            byte[] resp = a01.java_get_jni_temp_buf();
                            int len = resp.length;
                            // The first byte is the exception type and the remaining bytes are the
                            // payload.
                            int type = resp[0];
                            byte[] buff = new byte[len - 1];
                            System.arraycopy(resp, 1, buff, 0, len - 1);
                            int ret = emvIccException(type, buff, len - 1);
                            Logger.debug("[doEmvApp] __emv_icc_exception: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 11: {
                            a01.java_set_emv_status(0);
                            // Only the first temp-buffer byte is used, as the result code.
                            int ret = makeNoDataPacket(a01.java_get_jni_temp_buf()[0]);
                            Logger.debug("[doEmvApp] __host_make_nodata_packet: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        case 12: {
                            a01.java_set_emv_status(0);
                            byte[] r = encryptOnlineData(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Logger.debug("[doEmvApp] __emv_online_data_encrypt: " + HexUtil.toHexString(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                            break;
                        }
                        default:
                            break;
                    }
                    try {
                        // A one-millisecond pause between polls keeps the loop from spinning on an
                        // unchanged status.
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
                Logger.debug("[doEmvApp] thread exit()");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info("Vpos: receivePacket Exception");
            }
        }
    }

    /**
     * Runs a full chip trade on the calling thread and returns when it ends. With card-reader mode
     * or kernel mode 1 or 2, the host kernel does the EMV work and the device only serves
     * callbacks. Otherwise the device runs the trade, and this method loops over its responses,
     * handling application choice, card number, PIN and the final result. cashbackAmount is used
     * only on the device path.
     */
    protected void startEmvTrade(String tradeAmount,
                                 String tradeType,
                                 String terminalTime,
                                 String currencyCode, PosCommBase pos, String cashbackAmount) {
        // When the trade is no longer active, TIMEOUT is reported and nothing is sent.
        if (!posService.isTradeActive()) {
            posService.notifyError(QPOSService.Error.TIMEOUT);
            return;
        }
        try {
            String rf = "";
            if (posService.isCardReaderMode() || posService.getKernelMode() == 1 || posService.getKernelMode() == 2) {
                if (!posService.isCardReaderMode()) {
                    // The device's reply bytes become the kernel's data encryption mode, and an
                    // empty reply aborts with TIMEOUT. Card-reader mode has no device to ask and
                    // uses the fixed value 0008.
                    rf = sendEmvCheck(pos, "00");
                    if (rf == null || "".equals(rf)) {
                        posService.notifyError(QPOSService.Error.TIMEOUT);
                        return;
                    }
                } else {
                    rf = "0008";
                }
                A01Kernel a01 = A01Kernel.getInstance();
                Logger.debug("a01 jni init ok");
                byte[] bss = HexUtil.hexToBytes(rf);
                a01.java_set_data_encryption_mode(bss, 2);
                // The order is encryption mode, EMV file, operation data, then session. A negative
                // return from either initialisation abandons the trade silently, before any thread
                // is started.
                int ret = a01.java_initializeEMVFile();
                if (ret < 0) {
                    return;
                }
                ret = a01.java_initializeEMVOper();
                if (ret < 0) {
                    return;
                }
                a01.java_initEMVSession();
                if (posService.getEmvOption() == QPOSService.EmvOption.START) {
                    a01.java_set_start_with_force_online(0);
                } else if (posService.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
                    a01.java_set_start_with_force_online(1);
                } else {
                    a01.java_set_start_with_force_online(0);
                }
                // The first byte of the trade type hex string is the kernel transaction type, and
                // the terminal time gets a trailing FF byte.
                int transType = HexUtil.hexToBytes(tradeType)[0];
                byte[] adTime = HexUtil.hexToBytes(terminalTime + "FF");
                a01.java_set_trans_datatime(adTime, adTime.length);
                // The amount is left-padded with F to eight hex digits, so "1000" becomes
                // FFFF1000, which is four bytes. An amount longer than eight digits gives a
                // negative end index, so substring throws and the catch below ends the trade.
                String aStr = "FFFFFFFF";
                int len = 0;
                if (tradeAmount != null && !"".equals(tradeAmount)) {
                    len = tradeAmount.length();
                }
                String amountStr = aStr.substring(0, aStr.length() - len);
                byte[] adAmt = HexUtil.hexToBytes(amountStr + tradeAmount);
                a01.java_set_amount(adAmt, adAmt.length);
                String cur = "";
                // Three-digit currency codes get a leading 0 so the value fills two bytes; for
                // example, "123" becomes 0123.
                if (currencyCode.length() == 3) {
                    cur = "0" + currencyCode;
                } else {
                    cur = currencyCode;
                }
                a01.java_set_trans_currency_code(HexUtil.hexToBytes(cur), 2);
                Logger.debug("a01kernel inti start： " + posService);
                // The flag must be true before the thread starts, because a previous trade left it
                // false and the loop would otherwise exit at once. Status 0 clears any stale
                // request.
                this.emvThreadRunning = true;
                a01.java_set_emv_status(0);
                // The callback thread is running before the kernel is initialised and started, so
                // no request goes unanswered.
                Thread thread = new Thread(new EmvLoopThread());
                thread.start();
                a01.java_a01kernel_init();
                Logger.debug("java_startEmvApp start>>>>>>>>>");
                // java_startEmvApp blocks until the kernel finishes. While it runs, all card, PIN
                // and online work happens through EmvLoopThread callbacks, and the thread is
                // stopped only after release.
                a01.java_startEmvApp(transType);
                Logger.debug("java_startEmvApp end");
                a01.java_a01kernel_release();
                this.emvThreadRunning = false;
                Logger.debug("java_a01kernel_release end");
                // The card reader is closed when the kernel path finishes, whatever the outcome.
                if (posService.isCardReaderMode()) {
                    posService.cardReader.close();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Device path: the script result from any previous trade is cleared before the start
        // packet is sent.
        this.issScriptResult = "";
        PosResponse response = null;
        boolean f = false;
        response = buildEmvStartPacket(pos, posService.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
        f = posService.checkResponse(response);
        if (!f)
            return;
        Logger.info("uc.result()" + response.getResultCode());
        // Each pass handles one response. Result code 2 is an application list, handled after this
        // block, and the loop then resends the choice. Any other code goes through card number,
        // PIN and final-result handling and returns.
        do {
            if (response.getResultCode() != 2) {
                Logger.info("doemvapp: log");
                // Command code 67 carries the card number as text; it is reported and the next
                // response is read before continuing.
                if (response.getCommandCode() == 67) {
                    String cardNo = new String(response.getData(0, response.getDataLength()));
                    posService.onCardNumber(cardNo);
                    response = posService.readNextResponse(pos);
                    f = posService.checkResponse(response);
                    if (!f)
                        return;
                }
                boolean isPin = false;
                do {
                    // Result code 10 asks for a PIN, and any other code ends PIN handling. isPin
                    // records that a PIN was sent, so PIN_OK and PROCESSING are shown once the
                    // device moves on.
                    if (response.getResultCode() != 10) {
                        if (isPin) {
                            posService.notifyDisplay(QPOSService.Display.PIN_OK);
                            posService.notifyDisplay(QPOSService.Display.PROCESSING);
                        }
                        do {
                            // Command code 65 responses are skipped by reading the next one, and
                            // result 48 reports a full trade log. Any other response is the EMV
                            // result packet and goes to goOnline.
                            if (response.getCommandCode() != 65) {
                                if (response.getResultCode() == 48) {
                                    posService.notifyTransactionResult(QPOSService.TransactionResult.TRADE_LOG_FULL);
                                    return;
                                }
                                Logger.info("kaishi goOnline__" + HexUtil.toHexString(new byte[]{response.getResultCode()}));
                                Logger.info("---------" + HexUtil.toHexString(response.getData(0, response.getDataLength())));
                                goOnline(response.getData(0, response.getDataLength()));
                                return;
                            }
                            response = posService.readNextResponse(pos);
                            f = posService.checkResponse(response);
                        } while (f);
                        // Reached only when a read after a command-65 response fails the check.
                        return;
                    }
                    Logger.info("set pin");
                    isPin = true;
                    // Requests PIN entry and waits, with no time limit, for setTradeState from the
                    // input side.
                    setTradeState(TradeState.WAITING);
                    posService.requestPinInput();
                    while (getTradeState() == TradeState.WAITING) {
                        try {
                            Thread.sleep(sleepIntervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.info("set emv pin getEmvTradeState()= " + getTradeState());
                    // The PIN mode sent to the device is 00 when cancelled and 01 when set. It is
                    // FF, with an empty PIN, when the input was EMPTYPIN.
                    String pinMode = "00";
                    if (getTradeState() == TradeState.CANCEL) {
                        pinMode = "00";
                    } else if (getTradeState() == TradeState.SET) {
                        pinMode = "01";
                    }
                    setTradeState(TradeState.WAITING);
                    if (!posService.isTradeActive()) {
                        return;
                    }
                    String pin = posService.getInputPin();
                    // The PIN is read once and cleared in QPOSService before sending, and the
                    // local copy is blanked after the send.
                    posService.clearInputPin();
                    if (pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
                        pinMode = "FF";
                        pin = "";
                    }
                    response = sendPinBlock(pos, pinMode, pin);
                    Logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
                    f = posService.checkResponse(response);
                    pin = "";
                } while (f);
                // The loop repeats while the device keeps accepting PIN blocks, so reaching here
                // means a PIN response failed the check.
                Logger.info(">>>>>>>>>set emv pin failed");
                return;
            }
            //apps selection
            Logger.info("select emv app");
            Logger.info("1630:" + HexUtil.toHexString(response.getData(0, response.getDataLength())));
            // Uses the same application list layout as getSelectEmvAppResult: a count byte, then
            // two skipped bytes, a length byte and the name for each entry.
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = response.getDataLength();
            Logger.info("alllen = " + allLen);
            int index = 0;
            int appCount = response.getByte(index++);
            Logger.info("appCount = " + appCount);
            for (int i = 0; i < appCount; i++) {
                index++;
                index++;
                int app1_len = response.getByte(index++);
                String app1 = new String(response.getData(index, app1_len));
                index += app1_len;
                appList.add(i, app1);
            }

            setTradeState(TradeState.WAITING);
            posService.notifySelectEmvApp(appList);
            while (getTradeState() == TradeState.WAITING) {
                try {
                    Thread.sleep(sleepIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.info("select emv app getEmvTradeState()= " + getTradeState());
            setTradeState(TradeState.WAITING);
            if (!posService.isTradeActive()) {
                return;
            }
            // The chosen index goes back to the device, and its response starts the next pass of
            // the outer loop.
            response = requestEmvAppByIndex(pos, posService.getSelectedAppIndex());
            f = posService.checkResponse(response);
        } while (f);
    }

    /**
     * Acts on a parsed EMV result packet. transResult 03 starts the online exchange, and 01 or 02
     * with a known packType ends the trade as approved or declined. Everything else releases the
     * connection and reports UNKNOWN. An empty array reports DEVICE_ERROR, while a null array
     * parses to an empty table and so ends in UNKNOWN.
     */
    protected void goOnline(byte[] data) {
        Logger.info("jinru goOnline__");
        if (data != null && data.length == 0) {
            posService.releaseComm(posService.posComm);
            HexUtil.parseExtraFields(emvCommandType, new byte[0]);
            posService.notifyTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
            return;
        }
        boolean f = false;
        Hashtable<String,String> hashtable = parseEmvResult(data);
        Logger.debug("goOnline__ hashtable: " + hashtable);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");
        if (CODE_03.equals(transResult)) {
            posService.notifyDisplay(QPOSService.Display.PROCESSING);
            // goOnlineIcc reports its own outcomes. A false return, meaning a final reply it could
            // not classify, releases the connection and reports UNKNOWN.
            f = goOnlineIcc(iccData, posService.posComm);
            if (!f) {
                posService.releaseComm(posService.posComm);
                posService.notifyError(QPOSService.Error.UNKNOWN);
            }
            return;
        }

        if (CODE_02.equals(transResult)) {
            // The decision table is shared with buildEmvResult and handleOnlineResult. 02 with
            // pack 05 or 06 declines with batch data, and 02 or 01 with pack 07 declines with
            // reversal data. 01 with pack 03 or 04 approves with batch data.
            if (PACK_06.equals(packType) || PACK_05.equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onBatchData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;
            } else if ("07".equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReversalData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;
            }
        } else if (CODE_01.equals(transResult)) {
            if ("07".equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReversalData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;
            } else if (PACK_03.equals(packType) || PACK_04.equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onBatchData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.APPROVED);
                return;
            }
        }

        posService.releaseComm(posService.posComm);
        posService.notifyError(QPOSService.Error.UNKNOWN);
    }

    /**
     * Sync counterpart of the application-choice step. After startEmvTradeSync returned emvAppType
     * 2 and a choice was made, it sends the selected index and processes the device's answer with
     * buildEmvResult into the same resultTable.
     */
    protected Hashtable<String, Object> selectEmvAppResult(PosCommBase pos, Hashtable<String, Object> resultTable) {
        Logger.info("select emv app getEmvTradeState()= " + getTradeState());
        if (!posService.isTradeActive()) {
            return resultTable;
        }
        PosResponse response = null;
        boolean f = false;
        response = requestEmvAppByIndex(pos, posService.getSelectedAppIndex());
        f = posService.checkResponseSync(response, resultTable);
        if (!f)
            return resultTable;
        return buildEmvResult(resultTable, response, pos);
    }

    /**
     * Sync counterpart of PIN entry after emvAppType 10. It reads the trade state set by the input
     * side, resets it to WAITING and sends the PIN block with the same 00/01/FF mode rules as
     * startEmvTrade. It then continues with buildEmvResult. On a failed send it also clears the
     * sync busy flag and ends the syncInputPin call.
     */
    protected Hashtable<String, Object> syncEmvPin(PosCommBase pos, Hashtable<String, Object> resultTable) {
        String pinMode = "00";
        if (getTradeState() == TradeState.CANCEL) {
            pinMode = "00";
        } else if (getTradeState() == TradeState.SET) {
            pinMode = "01";
        }
        setTradeState(TradeState.WAITING);
        if (!posService.isTradeActive()) {
            return resultTable;
        }
        String pin = posService.getInputPin();
        posService.clearInputPin();
        if (pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
            pinMode = "FF";
            pin = "";
        }
        PosResponse response = null;
        boolean f = false;
        response = sendPinBlock(pos, pinMode, pin);
        Logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
        f = posService.checkResponseSync(response, resultTable);
        pin = "";
        if (!f) {
            Logger.info(">>>>>>>>>set emv pin failed");
            posService.setSyncBusy(false);
            posService.endSyncCall("syncInputPin");
            return resultTable;
        }
        return buildEmvResult(resultTable, response, pos);
    }

    /**
     * Sync device-path start. The result table starts with code false and is filled according to
     * the first response. It gets emvAppType 2 with the application list in content, emvAppType 10
     * when a PIN is needed, or whatever buildEmvResult decides. The caller continues with
     * selectEmvAppResult or syncEmvPin for the first two cases.
     */
    protected Hashtable<String, Object> startEmvTradeSync(String tradeAmount,
                                                          String tradeType,
                                                          String terminalTime,
                                                          String currencyCode, PosCommBase pos, String cashbackAmount) {
        Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
        resultTable.put("code", false);
        if (!posService.isTradeActive()) {
            // No notification is sent on the sync path; the error is left in lastError for the
            // caller.
            posService.lastError = QPOSService.Error.TIMEOUT;
            return resultTable;
        }

        issScriptResult = "";
        PosResponse response = null;
        boolean f = false;
        response = buildEmvStartPacket(pos, posService.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
        f = posService.checkResponseSync(response, resultTable);
        if (!f) {
            return resultTable;
        }
        if (response.getResultCode() == 2) {
            //apps selection
            Logger.info("select emv app");
            Logger.info("1630:" + HexUtil.toHexString(response.getData(0, response.getDataLength())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = response.getDataLength();
            Logger.info("alllen = " + allLen);
            int index = 0;
            int appCount = response.getByte(index++);
            Logger.info("appCount = " + appCount);
            for (int i = 0; i < appCount; i++) {
                index++;
                index++;
                int app1_len = response.getByte(index++);
                String app1 = new String(response.getData(index, app1_len));
                index += app1_len;
                appList.add(i, app1);
            }
            resultTable.put("code", true);
            resultTable.put("emvAppType", 2);
            resultTable.put("content", appList);
            return resultTable;
        } else {
            boolean isPin = false;
            if (response.getResultCode() == 10) {
                Logger.info("set pin");
                isPin = true;
                resultTable.put("code", true);
                resultTable.put("emvAppType", 10);
                return resultTable;
            }
            if (isPin) {
                posService.notifyDisplay(QPOSService.Display.PIN_OK);
                posService.notifyDisplay(QPOSService.Display.PROCESSING);
            }
            return buildEmvResult(resultTable, response, pos);
        }
    }

    /**
     * Follows device responses until a result packet arrives. A command 67 card number is reported
     * first, and command 65 responses are skipped. transResult 03 returns code true, emvAppType 0
     * and iccData so the caller can go online. Decided results fire the usual callbacks without
     * setting code, and anything else releases pos and reports UNKNOWN.
     */
    private Hashtable<String, Object> buildEmvResult(Hashtable<String, Object> resultTable, PosResponse response, PosCommBase pos) {
        boolean f = false;
        if (response.getCommandCode() == 67) {
            String cardNo = new String(response.getData(0, response.getDataLength()));
            posService.onCardNumber(cardNo);
            response = posService.readNextResponse(pos);
            f = posService.checkResponseSync(response, resultTable);
            if (f == false) {
                return resultTable;
            }
        }
        do {
            if (response.getCommandCode() != 65) {
                Hashtable<String,String> hashtable = parseEmvResult(response.getData(0, response.getDataLength()));
                String transResult = hashtable.get("transResult");
                String packType = hashtable.get("packType");
                issScriptResult = hashtable.get("issScriptRes");
                String forceAccept = hashtable.get("forceAccept");
                String iccData = hashtable.get("iccData");
                if (CODE_03.equals(transResult)) {
                    // If the trade was stopped meanwhile, the table is returned as is, so code
                    // keeps its previous value.
                    if (!posService.isTradeActive()) {
                        return resultTable;
                    }
                    resultTable.put("code", true);
                    resultTable.put("emvAppType", 0);
                    resultTable.put("iccData", iccData);
                    return resultTable;
                } else if (CODE_02.equals(transResult)) {
                    if (PACK_06.equals(packType) || PACK_05.equals(packType)) {
                        posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onBatchData(iccData);
                        posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                        return resultTable;
                    } else if ("07".equals(packType)) {
                        posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onReversalData(iccData);
                        posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                        return resultTable;
                    }
                } else if (CODE_01.equals(transResult)) {
                    if ("07".equals(packType)) {
                        posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onReversalData(iccData);
                        posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                        return resultTable;
                    } else if (PACK_03.equals(packType) || PACK_04.equals(packType)) {
                        posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onBatchData(iccData);
                        posService.notifyTransactionResult(QPOSService.TransactionResult.APPROVED);
                        return resultTable;
                    }
                }
                posService.releaseComm(pos);
                posService.notifyError(QPOSService.Error.UNKNOWN);
                return resultTable;
            }

            response = posService.readNextResponse(pos);
            f = posService.checkResponseSync(response, resultTable);
        } while (f);
        return resultTable;
    }

    /**
     * Online step after transResult 03. posId is reset and parseTlv(true) is run on iccData so
     * posId reflects this packet. Offline-only mode sends a fixed reply to the device, unless a
     * kernel mode handles the trade, and reports the data. Otherwise the data goes out through
     * onRequestOnline, and the method waits for setOnlineData and a trade state change, then
     * forwards the reply. Returns false only when the final device result is unrecognised.
     */
    private boolean goOnlineIcc(String iccData, PosCommBase pos) {
        PosResponse response = null;
        boolean f = false;
        setTradeState(TradeState.WAITING);
        posId = "";
        parseTlv(true, iccData);
        if (posService.isOfflineOnly()) {
            String s1 = "8A02"+"5A33";
            byte[] paras = HexUtil.hexToBytes(s1);
            int plen = paras.length;
            Logger.info("plen" + plen);
            // In kernel modes the kernel owns the card, so only the callback is fired and nothing
            // is sent to the device.
            if (posService.isCardReaderMode() || posService.getKernelMode() == 1 || posService.getKernelMode() == 2) {
                posService.onRequestOnline(iccData);
                return true;
            } else {
                response = buildEmvOnlinePacket(pos, s1);
                f = posService.checkResponse(response);
                if (!f)
                    return true;
                posService.releaseComm(pos);
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestOnline(iccData);
                return true;
            }

        } else {
            posService.onRequestOnline(iccData);
            int ci = 0;
            // Polls every 10 ms. With getOnlineTimeout() at 30, the limit is 3000 polls, about 30
            // seconds plus loop overhead, after which ICC_ONLINE_TIMEOUT is reported.
            while (true) {
                if (getTradeState() != TradeState.WAITING) {
                    Logger.info("go online getEmvTradeState() = " + getTradeState());
                    setTradeState(TradeState.WAITING);
                    if (!posService.isTradeActive()) {
                        return true;
                    }
                    String s1 = getOnlineData();
                    if (s1 != null && !"".equals(s1)) {
                        s1 = s1.toUpperCase();
                    }
                    Logger.info("onlinedata: " + s1);
                    byte[] paras = HexUtil.hexToBytes(s1);
                    int plen = paras.length;
                    Logger.info("plen" + plen);
                    // In kernel modes the reply stays in onlineData for goOnlineRequest to hand to
                    // the kernel, so nothing is sent here.
                    if (posService.isCardReaderMode() || posService.getKernelMode() == 1 || posService.getKernelMode() == 2) {
                        return true;
                    } else {
                        response = buildEmvOnlinePacket(pos, s1);
                        f = posService.checkResponse(response);
                        if (!f)
                            return true;
                    }
                    // The device's final answer to the online reply decides approval or decline.
                    return handleOnlineResult(response.getData(0, response.getDataLength()));
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (ci++ >= (100 * posService.getOnlineTimeout())) {
                    posService.notifyError(QPOSService.Error.ICC_ONLINE_TIMEOUT);
                    return true;
                }
            }
        }
    }

    /**
     * Decodes a final result packet and fires REMOVE_CARD plus the approve or decline callbacks,
     * using the same table as goOnline. Returns true when a callback fired. Returns false when the
     * transResult and packType pair is not recognised, including the empty table produced by a
     * malformed packet.
     */
    public boolean handleOnlineResult(byte[] data) {
        Hashtable<String,String> hashtable = parseEmvResult(data);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");
        // The script result from parseEmvResult is kept only when iccData is null, empty, or
        // starts with DF31 regardless of case.
        if (iccData != null && !"".equals(iccData) && !iccData.toUpperCase().startsWith("DF31")) {
            issScriptResult = "";
        }
        if (CODE_01.equals(transResult)) {
            if ("07".equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReversalData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            } else if (PACK_03.equals(packType) || PACK_04.equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onBatchData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.APPROVED);
                return true;
            }
        } else if (CODE_02.equals(transResult)) {
            if (PACK_06.equals(packType) || PACK_05.equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onBatchData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            } else if ("07".equals(packType)) {
                posService.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReversalData(iccData);
                posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            }
        }
        return false;
    }

    /**
     * Sync form of the online step. It sends onlineData to the device and records the final answer
     * in resultTable as code, iccData and TransactionResult instead of firing callbacks. result
     * stays true unless the answer is unrecognised. Every exit ends the sync call, and the decided
     * and unrecognised exits also clear the busy flag.
     */
    public Hashtable<String, Object> goOnlineSync(String iccData, PosCommBase pos, Hashtable<String, Object> resultTable) {
        resultTable.put("result", true);
        PosResponse response = null;
        boolean f = false;
        if (!posService.isTradeActive()) {
            posService.endSyncCall("sync_go_online 1");
            return resultTable;
        }
        String s1 = getOnlineData();
        if (s1 != null && !"".equals(s1)) {
            s1 = s1.toUpperCase();
        }
        Logger.info("onlinedata: " + s1);
        byte[] paras = HexUtil.hexToBytes(s1);
        int plen = paras.length;
        Logger.info("plen" + plen);
        response = buildEmvOnlinePacket(pos, s1);
        f = posService.checkResponseSync(response, resultTable);
        if (!f) {
            posService.endSyncCall("sync_go_online 2");
            return resultTable;
        }
        Hashtable<String,String> hashtable = parseEmvResult(response.getData(0, response.getDataLength()));
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        iccData = hashtable.get("iccData");
        if (iccData != null && !"".equals(iccData) && !iccData.toUpperCase().startsWith("DF31")) {
            issScriptResult = "";
        }
        if (CODE_01.equals(transResult)) {
            if ("07".equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.setSyncBusy(false);
                posService.endSyncCall("sync_go_online 3");
                return resultTable;
            } else if (PACK_03.equals(packType) || PACK_04.equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.APPROVED);
                posService.endSyncCall("sync_go_online 4");
                posService.setSyncBusy(false);
                return resultTable;
            }
        } else if (CODE_02.equals(transResult)) {
            if (PACK_06.equals(packType) || PACK_05.equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.endSyncCall("sync_go_online 5");
                posService.setSyncBusy(false);
                return resultTable;
            } else if ("07".equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.endSyncCall("sync_go_online 6");
                posService.setSyncBusy(false);
                return resultTable;
            }
        }
        resultTable.put("result", false);
        posService.endSyncCall("sync_go_online 7");
        posService.setSyncBusy(false);
        return resultTable;
    }

    /**
     * Holds the second byte of the last packet parseEmvResult decoded. parseTlv chooses its layout
     * from it, so parseEmvResult must run on a packet before that packet's ICC data is parsed.
     */
    private int emvCommandType = 0;

    /**
     * True when len bytes starting at offset lie within buf. Comparing len with buf.length -
     * offset avoids int overflow in offset + len. For a 5-byte buffer, offset 3 allows len 2 but
     * not 3, and offset 5 with len 0 is allowed.
     */
    private static boolean hasBytes(byte[] buf, int offset, int len) {
        return len >= 0 && offset >= 0 && offset <= buf.length && len <= buf.length - offset;
    }

    /**
     * True when offset holds a length byte and that many bytes follow it. The byte is signed, so a
     * length byte of 0x80 or more is negative and hasBytes rejects it.
     */
    private static boolean hasField(byte[] buf, int offset) {
        return hasBytes(buf, offset, 1) && hasBytes(buf, offset + 1, buf[offset]);
    }

    /**
     * Decodes a result packet into transResult, packType, issScriptRes, forceAccept and iccData,
     * all as hex, plus tagC when present. The layout is an ignored byte, the command type,
     * transResult, packType, the script length and bytes, and a forceAccept length byte and bytes.
     * Then come a two-byte ICC data length and bytes, and optional trailing data. A packet shorter
     * than five bytes or any truncated field returns an empty table, so callers' get() calls yield
     * null.
     */
    public Hashtable<String, String> parseEmvResult(byte[] emvResult) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if (emvResult == null || emvResult.length == 0) {
            return hashtable;
        }
        if (!hasBytes(emvResult, 0, 5)) {
            return hashtable;
        }
        int index = 0;
        index++;
        // Kept in the field rather than the table, because parseTlv reads it later.
        emvCommandType = emvResult[index++];
        String transResult = HexUtil.toHexString(new byte[]{emvResult[index++]});
        String packType = HexUtil.toHexString(new byte[]{emvResult[index++]});
        int issScriptResLen = HexUtil.toInt(new byte[]{emvResult[index++]});
        if (!hasBytes(emvResult, index, issScriptResLen)) {
            return hashtable;
        }
        byte[] arrs = new byte[issScriptResLen];
        System.arraycopy(emvResult, index, arrs, 0, issScriptResLen);
        // issScriptResult is overwritten as soon as the script bytes are read, even when a later
        // field turns out to be truncated.
        issScriptResult = HexUtil.toHexString(arrs);
        index += issScriptResLen;
        if (!hasField(emvResult, index)) {
            return hashtable;
        }
        // forceAccept uses a single length byte, already checked by hasField.
        int forceAcceptLen = emvResult[index++];
        arrs = new byte[forceAcceptLen];
        System.arraycopy(emvResult, index, arrs, 0, forceAcceptLen);
        String forceAccept = HexUtil.toHexString(arrs);
        index += forceAcceptLen;
        if (!hasBytes(emvResult, index, 2)) {
            return hashtable;
        }
        int iccDataLen = HexUtil.toInt(new byte[]{emvResult[index], emvResult[index + 1]});
        index += 2;
        if (!hasBytes(emvResult, index, iccDataLen)) {
            return hashtable;
        }
        arrs = new byte[iccDataLen];
        System.arraycopy(emvResult, index, arrs, 0, iccDataLen);
        String iccData = HexUtil.toHexString(arrs);
        index += iccDataLen;
        String qfData = "";
        // Outside batch mode, any bytes left after the ICC data are appended to iccData. iccData
        // is then prefixed with its own length in hex, padded to four digits when intToBytes
        // yields one byte, so the caller gets length, ICC data and trailing data in one string.
        if (!posService.isBatchMode()) {
            Logger.debug("+++++++++++no batch");
            if (index < emvResult.length) {
                Logger.verbose("index ======" + index + "===" + emvResult.length);
                arrs = HexUtil.intToBytes(iccDataLen);
                String str = HexUtil.toHexString(arrs);
                if (str.length() == 2) {
                    str = "00" + str;
                }
                iccData = str + iccData;
                int qfDataLen = emvResult.length - index;
                arrs = new byte[qfDataLen];
                System.arraycopy(emvResult, index, arrs, 0, qfDataLen);
                qfData = HexUtil.toHexString(arrs);
                index += iccDataLen;
            }
        }
        iccData += qfData;
        String tagValue = "";
        // tagC is read from any bytes still left, as a one-byte length and value. A length that
        // runs past the end returns an empty table.
        if (index < emvResult.length) {
            int tagLen = HexUtil.toInt(new byte[]{emvResult[index++]});
            if (!hasBytes(emvResult, index, tagLen)) {
                return hashtable;
            }
            arrs = new byte[tagLen];
            System.arraycopy(emvResult, index, arrs, 0, tagLen);
            tagValue = HexUtil.toHexString(arrs);
            index++;
            hashtable.put("tagC", tagValue);
            Logger.debug("=======icc90");
        }
        hashtable.put("transResult", transResult);
        hashtable.put("packType", packType);
        hashtable.put("issScriptRes", issScriptResult);
        hashtable.put("forceAccept", forceAccept);
        hashtable.put("iccData", iccData);
        return hashtable;
    }

    private String readResponseBody(PosResponse response) {
        return HexUtil.toHexString(response.getData(1, response.getDataLength() - 1));
    }


    /**
     * Builds the device start frame, sends it and waits up to 60 seconds for the first response.
     * The fields in order are the option byte, the trade type byte, the terminal time with FF
     * appended, the F-padded amount and the currency. Trade type 04 appends both amounts as
     * length-prefixed ASCII.
     */
    private PosResponse buildEmvStartPacket(PosCommBase pos, QPOSService.EmvOption emvOp, String tradeType, String terminalTime, String tradeAmount,
                                            String currencyCode, String cashbackAmount) {
        CommandFrame frame = null;
        Logger.verbose("EMVStart>> tradeAmount: " + tradeAmount);
        // For trade type 04, the size adds each ASCII amount plus its length byte and zero
        // terminator. Amounts "100" and "20" give 19 + 3 + 1 + 2 + 2 = 27.
        int byteLen = 1 + 6 + 6 + 4 + 1;
        if (CODE_04.equals(tradeType)) {
            byteLen = 19 + tradeAmount.length() + 1 + cashbackAmount.length() + 2;
        }
        Logger.verbose(byteLen + "-------------------------------------byteLen");
        byte[] paras = new byte[byteLen];

        int index = 0;
        // An option other than START or START_WITH_FORCE_ONLINE writes no option byte, so every
        // later field starts one byte earlier.
        if (emvOp == QPOSService.EmvOption.START) {
            paras[index++] = 0x00;
        } else if (emvOp == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[index++] = 0x01;
        }
        paras[index++] = HexUtil.hexToBytes(tradeType)[0];
        byte[] timearr = HexUtil.hexToBytes(terminalTime + "FF");
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;

        String str = "";
        // For currency codes 704 and 360, the amount field is six bytes and the currency follows
        // without the 0000 prefix. Other codes use a four-byte amount and 0000 before the code.
        // Either way, amount and currency together take eight bytes.
        if (currencyCode.equals("0704") || currencyCode.equals("704")) {
            str = "FFFFFFFFFFFF";
        } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
            str = "FFFFFFFFFFFF";
        } else {
            str = "FFFFFFFF";
        }
        int len = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            len = tradeAmount.length();
        }
        Logger.verbose("tradeamount:" + tradeAmount);
        str = str.substring(0, str.length() - len) + tradeAmount;
        Logger.verbose("EMVStart>> str: " + str);
        timearr = HexUtil.hexToBytes(str);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;

        if (currencyCode.equals("0704") || currencyCode.equals("704")) {
            str = "";
        } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
            str = "";
        } else {
            str = "0000";
        }
        if (currencyCode.length() == 3) {
            currencyCode = "0" + currencyCode;
        }
        str += currencyCode;
        timearr = HexUtil.hexToBytes(str);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;

        if (CODE_04.equals(tradeType)) {//Cashback
            // Each amount is written as its length plus one, the ASCII digits and a zero byte, so
            // "100" becomes 04 '1' '0' '0' 00.
            paras[index++] = (byte) (tradeAmount.length() + 1);
            System.arraycopy(tradeAmount.getBytes(), 0, paras, index, tradeAmount.length());
            index += tradeAmount.length();
            paras[index++] = 00;
            paras[index++] = (byte) (cashbackAmount.length() + 1);
            System.arraycopy(cashbackAmount.getBytes(), 0, paras, index, cashbackAmount.length());
            index += cashbackAmount.length();
            paras[index++] = 00;
        }

        Logger.verbose("EMVStart>> str: " + HexUtil.toHexString(paras));

        // The third constructor argument matches the receive wait in seconds, here and in the
        // frame builders below.
        frame = new CommandFrame(22, 48, 60, paras);
        pos.sendCommand(frame);
        return pos.receiveCommandWaitResult(60);
    }

    private PosResponse buildEmvOptionPacket(PosCommBase pos) {
        CommandFrame frame = null;
        byte[] paras = new byte[1];
        if (posService.getEmvOption() == QPOSService.EmvOption.START) {
            paras[0] = 0x00;
        } else if (posService.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[0] = 0x01;
        }
        frame = new CommandFrame(22, 48, 60, paras);
        pos.sendCommand(frame);
        return pos.receiveCommandWaitResult(60);
    }

    /**
     * Sends the online reply hex to the device and returns its final result packet, waiting up to
     * 30 seconds.
     */
    private PosResponse buildEmvOnlinePacket(PosCommBase pos, String paras) {
        CommandFrame frame = null;
        frame = new CommandFrame(22, 64, 30, HexUtil.hexToBytes(paras));
        pos.sendCommand(frame);
        return pos.receiveCommandWaitResult(30);
    }

    /**
     * Returns the device's reply as hex, or an empty string when the response fails the check;
     * startEmvTrade treats an empty result as a timeout.
     */
    private String sendEmvCheck(PosCommBase pos, String paras) {
        CommandFrame frame = null;
        PosResponse response = null;
        frame = new CommandFrame(22, 48, 10, HexUtil.hexToBytes(paras));
        pos.sendCommand(frame);
        response = pos.receiveCommandWaitResult(10);
        boolean f = posService.checkResponse(response);
        if (!f)
            return "";
        return HexUtil.toHexString(response.getData(0, response.getDataLength()));
    }

    /**
     * The index is sent as a single byte, so values above 255 wrap.
     */
    private PosResponse requestEmvAppByIndex(PosCommBase pos, int index) {
        CommandFrame frame = null;
        frame = new CommandFrame(22, 49, 60, new byte[]{(byte) index});
        pos.sendCommand(frame);
        return pos.receiveCommandWaitResult(60);
    }

    /**
     * Sends the PIN mode followed by the PIN length and PIN bytes, then returns the device's
     * response. An empty pin gives length 0 and no PIN bytes.
     */
    private PosResponse sendPinBlock(PosCommBase pos, String pinMode, String pin) {
        CommandFrame frame = null;
        byte[] pinArrs = new byte[]{};
        int pinLen = 0;
        if (!"".equals(pin) && pin != null) {
            pinArrs = pin.getBytes();
            pinLen = pinArrs.length;
        } else {
            pinLen = 0;
        }
        pin = HexUtil.toHexString(pin.getBytes()) + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        pin = pin.substring(0, 32);

        byte[] pinKey = HexUtil.hexToBytes(pin);
        CryptoUtil.encrypt(pinKey, pinKey);

        String str = pinMode + HexUtil.toHexString(HexUtil.intToBytes(pinLen)) + HexUtil.toHexString(pinArrs);
        frame = new CommandFrame(22, 50, 60, HexUtil.hexToBytes(str));
        pos.sendCommand(frame);
        return pos.receiveCommandWaitResult(60);
    }

    private PosResponse sendInitSession(PosCommBase pos, String tradeAmount, String terminalTime) {
        CommandFrame frame = null;
        String str = "FFFFFFFF";
        byte[] paras = new byte[]{};
        int len = 0;
        len = tradeAmount.length();
        str = terminalTime + "FF" + str.substring(0, str.length() - len) + tradeAmount;
        Logger.info("EMVInitSession=================arg : " + str);
        paras = HexUtil.hexToBytes(str);
        frame = new CommandFrame(22, 0, 10, paras);
        pos.sendCommand(frame);
        return pos.receiveCommandWaitResult(10);
    }

    private PosResponse sendTradeType(PosCommBase pos, String tradeType) {
        CommandFrame frame = null;
        String str = "";
        byte[] paras = new byte[]{};
        Logger.info("tradeType : " + tradeType);
        paras = HexUtil.hexToBytes(tradeType);
        frame = new CommandFrame(22, 16, 10, paras);
        pos.sendCommand(frame);
        return pos.receiveCommandWaitResult(10);
    }


    /**
     * Asks the device to read card data for function FunType and reports it. 01 is reported as a
     * card number, 02 as service code and track block on the device path, and anything else as
     * batch data hex. Command code 73 in the reply, or card-reader mode, switches to the host
     * kernel. Otherwise the device's responses are followed, including application selection.
     */
    protected void sendFunctionRequest(PosCommBase pos, String FunType, String transTime, String random) {
        posService.resetTrade();
        String transType = "05";
        CommandFrame frame = null;
        PosResponse response = null;
        transTime += "FF";
        // The length field counts hex characters, not bytes: a 14-digit time plus FF is 16
        // characters and is sent as 16.
        String lenString = HexUtil.toHexString(HexUtil.intToBytes(transTime.length()));
        // The random string is sent as its ASCII bytes, converted to hex for the frame.
        byte[] r = random.getBytes();
        byte[] paras = HexUtil.hexToBytes(FunType + transType + lenString + transTime + HexUtil.toHexString(r));
        frame = new CommandFrame(22, 176, 30, paras);
        pos.sendCommand(frame);
        response = pos.receiveCommandWaitResult(30);
        boolean f = posService.checkResponse(response);
        if (!f)
            return;
        if (response.getCommandCode() == 73 || posService.isCardReaderMode()) {
            posService.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
            A01Kernel a01 = A01Kernel.getInstance();
            int ret = a01.java_initializeEMVFile();
            if (ret < 0) {
                return;
            }
            ret = a01.java_initializeEMVOper();
            if (ret < 0) {
                return;
            }
            a01.java_initEMVSession();
            byte[] adTime = HexUtil.hexToBytes(transTime);
            a01.java_set_trans_datatime(adTime, adTime.length);
            this.emvThreadRunning = true;
            Thread thread = new Thread(new EmvLoopThread());
            thread.start();
            a01.java_a01kernel_init();

            // Reads the card data with the kernel while EmvLoopThread serves its card requests.
            // The card is then ejected and the kernel released before the result is reported.
            byte[] cardNoData = a01.java_get_icc_card_no(5, HexUtil.hexToBytes(FunType)[0]);

            ejectIcc("");
            a01.java_a01kernel_release();
            this.emvThreadRunning = false;
            // On the kernel path, FunType 02 reports nothing.
            if (FunType.equals("01")) {
                String cardNoStr = new String(cardNoData);
                posService.onCardNumber(cardNoStr);
            } else if (FunType.equals("02")) {

            } else {
                String str = HexUtil.toHexString(cardNoData);
                posService.onBatchData(str);
            }
        } else {
            // An empty first reply is followed by another frame, and that frame's response is used
            // instead.
            if (response.getDataLength() == 0) {
                posService.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
                frame = new CommandFrame(34, 0, 0, 30);
                pos.sendCommand(frame);
                response = pos.receiveCommandWaitResult(30);
                f = posService.checkResponse(response);
                if (!f)
                    return;
            }
            while (true) {
                // Result code 2 repeats application selection until the device sends the data. Any
                // other result is the data itself and ends the loop.
                if (response.getResultCode() == 0x02) {
                    Logger.info("select emv app");
                    ArrayList<String> appList = new ArrayList<String>();
                    int allLen = response.getDataLength();
                    Logger.info("alllen = " + allLen);
                    int index = 0;
                    int appCount = response.getByte(index++);
                    Logger.info("appCount = " + appCount);
                    for (int i = 0; i < appCount; i++) {
                        index++;
                        index++;
                        int app1_len = response.getByte(index++);
                        String app1 = new String(response.getData(index, app1_len));
                        index += app1_len;
                        appList.add(i, app1);
                    }

                    setTradeState(TradeState.WAITING);
                    posService.notifySelectEmvApp(appList);
                    while (getTradeState() == TradeState.WAITING) {
                        try {
                            Thread.sleep(sleepIntervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.info("select emv app getEmvTradeState()= " + getTradeState());
                    setTradeState(TradeState.WAITING);
                    if (!posService.isTradeActive()) {
                        break;
                    }
                    response = requestEmvAppByIndex(pos, posService.getSelectedAppIndex());
                    f = posService.checkResponse(response);
                    if (!f)
                        break;
                } else {
                    if (FunType.equals("01")) {
                        String cardNoStr = new String(response.getData(0, response.getDataLength()));
                        Logger.info("cardNoStr : " + cardNoStr);
                        posService.onCardNumber(cardNoStr);
                    } else if (FunType.equals("02")) {
                        Logger.info("ss: " + HexUtil.toHexString(response.getData(0, response.getDataLength())));
                        int index = 0;
                        // Layout for 02 is a service code length byte and ASCII text, then a track
                        // block length byte. trackblock keeps that length byte in front of the
                        // block, hence index - 1 and trackblockLen + 1.
                        int serviceCodeLen = response.getByte(index++);
                        String serviceCode = new String(response.getData(index, serviceCodeLen));
                        index += serviceCodeLen;

                        int trackblockLen = HexUtil.toInt(new byte[]{response.getByte(index++)});
                        String trackblock = HexUtil.toHexString(response.getData(index - 1, trackblockLen + 1));
                        index += trackblockLen;

                        Hashtable<String, String> h = new Hashtable<String, String>();
                        h.put("serviceCode", serviceCode);
                        h.put("trackblock", trackblock);
                        posService.notifyTrackInfo(h);
                    } else {
                        String str = HexUtil.toHexString(response.getData(0, response.getDataLength()));
                        posService.onBatchData(str);
                    }

                    break;
                }
            }
        }
    }


    /**
     * Parses with f false, so the posId from the most recent goOnlineIcc parse is reported instead
     * of being read again.
     */
    protected Hashtable<String, String> parseTlvData(String tlv) {
        return parseTlv(false, tlv);
    }

    private String posId = "";

    /**
     * Chooses a layout from emvCommandType, so the matching parseEmvResult must have run first.
     * Types 0, 0x10, 0x26 and 48 return the input under tlv, and 0x20, 17 and 23 are handled by
     * HexUtil. All others are decoded as the length-prefixed field list below, where any truncated
     * field returns an empty table.
     */
    private Hashtable<String, String> parseTlv(boolean f, String tlv) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        Logger.info("Hashtable-anlysData:" + emvCommandType);
        if (emvCommandType == 0 || emvCommandType == 0x10 || emvCommandType == 0x26 || emvCommandType == 48) {

        } else if (emvCommandType == 0x20) {
            return HexUtil.parseTlvType32(tlv);
        } else if (emvCommandType == 17) {
            return HexUtil.parseTlvType17(tlv);
        } else if (emvCommandType == 23) {
            return HexUtil.parseTlvType23(tlv);
        } else {
            byte[] uc = HexUtil.hexToBytes(tlv);
            int countLen = uc.length;
            int index = 0;
            if (!hasBytes(uc, index, 2)) {
                return hashtable;
            }
            int iccdataLen = HexUtil.toInt(new byte[]{uc[index], uc[index + 1]});
            index += 2;
            if (!hasBytes(uc, index, iccdataLen)) {
                return hashtable;
            }
            byte[] iccdataarrs = new byte[iccdataLen];
            System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
            String iccdata = HexUtil.toHexString(iccdataarrs);
            index += iccdataLen;

            // When only the ICC data is present, the table holds just iccdata.
            if (index >= countLen) {
                hashtable.put("iccdata", iccdata);
                return hashtable;
            }
            // Two bytes after the ICC data are skipped before the track fields.
            index += 2;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            // From here on, every field is a signed length byte followed by that many bytes,
            // checked by hasField. Text fields are decoded with the default charset and the rest
            // as hex.
            int encTrack1Len = uc[index++];
            byte[] arrs = new byte[encTrack1Len];
            System.arraycopy(uc, index, arrs, 0, encTrack1Len);
            String encTrack1 = HexUtil.toHexString(arrs);
            index += encTrack1Len;

            if (!hasField(uc, index)) {
                return hashtable;
            }
            int encTrack2Len = uc[index++];
            arrs = new byte[encTrack2Len];
            System.arraycopy(uc, index, arrs, 0, encTrack2Len);
            String encTrack2 = HexUtil.toHexString(arrs);
            index += encTrack2Len;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int encTrack3Len = uc[index++];
            arrs = new byte[encTrack3Len];
            System.arraycopy(uc, index, arrs, 0, encTrack3Len);
            String encTrack3 = HexUtil.toHexString(arrs);
            index += encTrack3Len;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int formatIDLen = uc[index++];
            arrs = new byte[formatIDLen];
            System.arraycopy(uc, index, arrs, 0, formatIDLen);
            String formatID = new String(arrs);
            index += formatIDLen;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int maskedPANLen = uc[index++];
            arrs = new byte[maskedPANLen];
            System.arraycopy(uc, index, arrs, 0, maskedPANLen);
            String maskedPAN = new String(arrs);
            index += maskedPANLen;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int expiryDateLen = uc[index++];
            arrs = new byte[expiryDateLen];
            System.arraycopy(uc, index, arrs, 0, expiryDateLen);
            String expiryDate = new String(arrs);
            index += expiryDateLen;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int serviceCodeLen = uc[index++];
            arrs = new byte[serviceCodeLen];
            System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
            String serviceCode = new String(arrs);
            index += serviceCodeLen;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int cardHolderNameLen = uc[index++];
            arrs = new byte[cardHolderNameLen];
            System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
            String cardholderName = new String(arrs);
            index += cardHolderNameLen;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int pinBlockLen = uc[index++];
            arrs = new byte[pinBlockLen];
            System.arraycopy(uc, index, arrs, 0, pinBlockLen);
            String pinBlock = HexUtil.toHexString(arrs);
            index += pinBlockLen;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int trackksnLen = uc[index++];
            arrs = new byte[trackksnLen];
            System.arraycopy(uc, index, arrs, 0, trackksnLen);
            String trackksn = HexUtil.toHexString(arrs);
            index += trackksnLen;
            if (!hasField(uc, index)) {
                return hashtable;
            }
            int pinKsnLen = uc[index++];
            arrs = new byte[pinKsnLen];
            System.arraycopy(uc, index, arrs, 0, pinKsnLen);
            String pinKsn = HexUtil.toHexString(arrs);
            index += pinKsnLen;
            String trackRandomNumber = "";
            String pinRandomNumber = "";
            // The remaining fields are optional: each is read only while bytes remain and stays
            // empty otherwise.
            if (index < countLen) {
                if (!hasField(uc, index)) {
                    return hashtable;
                }
                int trackRandomNumberLen = uc[index++];
                arrs = new byte[trackRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
                trackRandomNumber = HexUtil.toHexString(arrs);
                index += trackRandomNumberLen;
            }
            if (index < countLen) {
                if (!hasField(uc, index)) {
                    return hashtable;
                }
                int pinRandomNumberLen = uc[index++];
                arrs = new byte[pinRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
                pinRandomNumber = HexUtil.toHexString(arrs);
                index += pinRandomNumberLen;
            }
            String psamNo = "";
            if (index < countLen) {
                if (!hasField(uc, index)) {
                    return hashtable;
                }
                int psamNoLen = uc[index++];
                arrs = new byte[psamNoLen];
                System.arraycopy(uc, index, arrs, 0, psamNoLen);
                psamNo = new String(arrs);
                index += psamNoLen;
            }
            String track1Length = "";
            String track2Length = "";
            String track3Length = "";
            // Three single bytes give the track lengths, which are stored as decimal strings.
            if (index < countLen) {
                if (!hasBytes(uc, index, 3)) {
                    return hashtable;
                }
                int t1Len = uc[index++];
                int t2Len = uc[index++];
                int t3Len = uc[index++];
                track1Length = t1Len + "";
                track2Length = t2Len + "";
                track3Length = t3Len + "";
            }
            String encPAN = "";
            if (index < countLen) {
                if (!hasField(uc, index)) {
                    return hashtable;
                }
                int encPANLen = uc[index++];
                arrs = new byte[encPANLen];
                System.arraycopy(uc, index, arrs, 0, encPANLen);
                encPAN = HexUtil.toHexString(arrs);
                index += encPANLen;
            }
            String cardSquNo = "";
            String iccCardAppexpiryDate = "";
            if (index < countLen) {
                if (!hasField(uc, index)) {
                    return hashtable;
                }
                int cardSquNoLen = uc[index++];
                byte[] cardSquNoArrs = new byte[cardSquNoLen];
                System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                cardSquNo = HexUtil.toHexString(cardSquNoArrs);
                index += cardSquNoLen;
            }
            if (index < countLen) {
                if (!hasField(uc, index)) {
                    return hashtable;
                }
                int iccCardAppexpiryDateLen = uc[index++];
                byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
                System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0, iccCardAppexpiryDateLen);
                iccCardAppexpiryDate = HexUtil.toHexString(iccCardAppexpiryDateArrs);
                index += iccCardAppexpiryDateLen;
            }
            // With f set, whatever is left goes to HexUtil.parseExtraFields, and its posID
            // replaces the field, or resets it to empty when nothing is left. With f false, the
            // posId from the last such parse is reported.
            if (f) {
                if (index < countLen) {
                    int obuflen = countLen - index;
                    byte[] obuf = new byte[obuflen];
                    System.arraycopy(uc, index, obuf, 0, obuflen);
                    index += obuflen;
                    Hashtable<String, String> resHash = HexUtil.parseExtraFields(emvCommandType, obuf);
                    posId = resHash.get("posID");
                } else {
                    posId = "";
                }
            }
            hashtable.put("posID", posId);

            // The application expiry read last overrides the track expiry. A value of 12 or more
            // hex characters supplies characters 6 to 11, and an absent one leaves expiryDate
            // empty.
            if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12) {
                expiryDate = iccCardAppexpiryDate.substring(6, 6 + 6);
            } else {
                expiryDate = iccCardAppexpiryDate;
            }
            // encTracks joins tracks 2 and 3 only; track 1 is reported separately.
            String encTracks = encTrack2 + encTrack3;
            hashtable.put("formatID", formatID);
            hashtable.put("maskedPAN", maskedPAN);
            hashtable.put("expiryDate", expiryDate);
            hashtable.put("cardholderName", cardholderName);
            hashtable.put("serviceCode", serviceCode);
            hashtable.put("track1Length", track1Length.trim());
            hashtable.put("track2Length", track2Length.trim());
            hashtable.put("track3Length", track3Length.trim());
            hashtable.put("encTracks", encTracks.trim());
            hashtable.put("encTrack1", encTrack1);
            hashtable.put("encTrack2", encTrack2);
            hashtable.put("encTrack3", encTrack3);
            hashtable.put("pinBlock", pinBlock);
            hashtable.put("trackRandomNumber", trackRandomNumber);
            hashtable.put("pinRandomNumber", pinRandomNumber);
            hashtable.put("psamNo", psamNo);
            hashtable.put("encPAN", encPAN);
            hashtable.put("iccdata", iccdata);
            hashtable.put("cardSquNo", cardSquNo);
            hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
            hashtable.put("trackksn", trackksn);
            hashtable.put("pinKsn", pinKsn);

            return hashtable;
        }

        hashtable.put("tlv", tlv);
        return hashtable;
    }

    /**
     * True when the last parsed result carried script result bytes that no handler has cleared
     * since.
     */
    protected boolean hasIssScriptResult() {
        Logger.info("issScriptRes: " + issScriptResult);
        if (issScriptResult != null && !"".equals(issScriptResult)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sends one command APDU as hex and returns the card's reply as hex, or empty on failure. A
     * ready reader in card-reader mode is used directly. Otherwise the device relays the APDU, and
     * its response starts with a status byte, an APDU length and a reply length.
     */
    protected String transmitIccApdu(String paras) {
        if (posService.isCardReaderMode() && posService.cardReader.icc.isReady() == true) {
            int[] cardApdu = posService.cardReader.icc.transmit(HexUtil.toIntArray(HexUtil.hexToBytes(paras)));
            if (cardApdu == null || cardApdu.length == 0) {
                return "";
            } else {
                return HexUtil.toHexString(HexUtil.toByteArray(cardApdu));
            }
        } else {
            CommandFrame frame = null;
            PosResponse response = null;
            frame = new CommandFrame(22, 112, 5, HexUtil.hexToBytes(paras));
            posService.posComm.sendCommand(frame);
            response = posService.posComm.receiveCommandWaitResult(5);
            boolean f = posService.checkResponse(response);
            if (!f)
                return "";
            Logger.debug("icc_transmit read: " + HexUtil.toHexString((response.getData(0, response.getDataLength()))));
            int index = 0;
            int re = HexUtil.toInt(new byte[]{response.getByte(index++)});
            // Status 0 means no reply. Status 0x11 adds 0xFF to both lengths and 0x12 to the reply
            // length only. So a reply length byte of 0x10 with status 0x12 returns 16 + 255 = 271
            // bytes after the 3-byte header.
            if (re == 0)
                return "";
            int apduLen = HexUtil.toInt(new byte[]{response.getByte(index++)});
            int apduMaskLen = HexUtil.toInt(new byte[]{response.getByte(index++)});
            if (re == 0x11) {
                apduLen += 0xFF;
                apduMaskLen += 0xFF;
            } else if (re == 0x12) {
                apduMaskLen += 0xFF;
            }
            return HexUtil.toHexString(response.getData(index, apduMaskLen));
        }
    }

    /**
     * Reads a tag's value from the kernel and returns it as hex.
     */
    protected String getTagValue(byte[] aData) {
        byte[] ret = A01Kernel.getInstance().java_get_tag(aData);
        return HexUtil.toHexString(ret);
    }

    /**
     * Releases the card, on the reader by closing it or on the device by command. Success returns
     * a fixed non-empty hex string, which powerOffIcc only checks for being non-empty. A failed
     * device response returns empty.
     */
    protected String ejectIcc(String paras) {
        if (posService.isCardReaderMode() && posService.cardReader.icc.isReady() == true) {
            posService.cardReader.close();
            return "1122";
        } else {
            CommandFrame frame = null;
            PosResponse response = null;
            frame = new CommandFrame(22, 128, 10, HexUtil.hexToBytes(paras));
            posService.posComm.sendCommand(frame);
            response = posService.posComm.receiveCommandWaitResult(10);
            boolean f = posService.checkResponse(response);
            if (!f)
                return "";
            return "1122";
        }
    }

    /**
     * Powers up the card and returns its ATR as hex, or empty on failure. The reader is reset,
     * with one retry on an empty ATR. The device path reads a status byte (0 means failure), ten
     * further bytes, an ATR length byte and a reply length byte, then returns reply-length bytes
     * starting at offset 13.
     */
    protected String resetIcc(String paras) {
        if (posService.isCardReaderMode() && posService.cardReader.icc.isReady() == true) {
            int[] cardATR = posService.cardReader.icc.reset();
            if (cardATR.length == 0) {//sometime first command fail,so need twice
                Logger.debug("reset fail ");
                cardATR = posService.cardReader.icc.reset();
            }
            if (cardATR.length == 0) {
                return "";
            } else {
                byte[] s1 = HexUtil.toByteArray(cardATR);
                return HexUtil.toHexString(s1);
            }
        } else {
            CommandFrame frame = null;
            PosResponse response = null;
            frame = new CommandFrame(22, 96, 10, HexUtil.hexToBytes(paras));
            posService.posComm.sendCommand(frame);
            response = posService.posComm.receiveCommandWaitResult(10);
            boolean f = posService.checkResponse(response);
            if (!f)
                return "";
            int index = 0;
            int re = response.getByte(index++);
            if (re == 0)
                return "";
            String atr = HexUtil.toHexString(response.getData(index, 10));
            index += 10;
            int atrLen = response.getByte(index++);
            int atrMaskLen = response.getByte(index++);
            return HexUtil.toHexString(response.getData(index, atrMaskLen));
        }
    }

    /**
     * Produces the online data packet. With a ready reader the kernel builds it locally, otherwise
     * the device does; an empty string means failure or no data.
     */
    protected String onlineDataEncrypt(String paras) {
        if (posService.isCardReaderMode() && posService.cardReader.icc.isReady() == true) {
            Logger.debug("emv_online_data_encrypt: " + paras);
            byte[] arrs = A01Kernel.getInstance().java_get_packet_emv_online_data(HexUtil.hexToBytes(paras));
            return HexUtil.toHexString(arrs);
        } else {
            CommandFrame frame = null;
            PosResponse response = null;
            frame = new CommandFrame(22, 51, 10, HexUtil.hexToBytes(paras));
            posService.posComm.sendCommand(frame);
            response = posService.posComm.receiveCommandWaitResult(10);
            boolean f = posService.checkResponse(response);
            if (!f)
                return "";
            if (response.getDataLength() == 0)
                return "";
            return HexUtil.toHexString(response.getData(0, response.getDataLength()));
        }
    }

    /**
     * Has the device take the PIN in kernel mode 1 and maps its one-byte reply. A failed response,
     * 0xFF or 0xEE gives -3, and the latter two also store that byte twice as the kernel PIN. 0xFE
     * gives -2, and any other value is returned as is.
     */
    protected int verifyEmvPin(String paras) {
        CommandFrame frame = null;
        PosResponse response = null;
        frame = new CommandFrame(16, 114, 30, HexUtil.hexToBytes(paras));
        posService.posComm.sendCommand(frame);
        response = posService.posComm.receiveCommandWaitResult(30);
        boolean f = posService.checkResponse(response);
        if (!f) {
            return -3;
        }
        int ret = HexUtil.toInt(response.getData(0, 1));
        if (ret == 0xff || ret == 0xee) {
            byte[] ob = new byte[2];
            ob[0] = (byte) ret;
            ob[1] = (byte) ret;
            A01Kernel.getInstance().java_set_emv_pin(ob, 2);
            ret = -3;
        } else if (ret == 0xfe) {
            ret = -2;
        }
        return ret;
    }

    /**
     * Blocks for PIN entry. Returns -3 when cancelled or when the trade stopped, -2 when SET
     * arrived with no PIN, 0 for EMPTYPIN, and otherwise the PIN's length, so "1234" gives 4. The
     * PIN itself stays in QPOSService for getEmvPin to read.
     */
    protected int getPinInput() {
        tradeState = TradeState.WAITING;
        posService.requestPinInput();
        while (tradeState == TradeState.WAITING) {
            try {
                Thread.sleep(sleepIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int ret = 0;
        String emvPin = posService.getInputPin();
        if (tradeState == TradeState.CANCEL) {
            ret = -3;
        } else if (tradeState == TradeState.SET) {
            if (emvPin != null && !"".equals(emvPin)) {
                if ("EMPTYPIN".equals(emvPin)) {
                    ret = 0;
                } else {
                    ret = emvPin.length();
                }
            } else {
                ret = -2;
            }
        } else {
            ret = -3;
        }
        tradeState = TradeState.WAITING;
        if (!posService.isTradeActive()) {
            return -3;
        }
        // PIN_OK and PROCESSING are shown for every outcome that reaches this point, including -2
        // and a cancel while the trade is still active.
        posService.notifyDisplay(QPOSService.Display.PIN_OK);
        posService.notifyDisplay(QPOSService.Display.PROCESSING);
        return ret;
    }
}
