/*
 * Coordinates card transactions with a serial POS device. The constructor takes the device and
 * posConnection channels from SerialPosChannel.getInstance() and builds the AmountInput and
 * CardTradeProcessor helpers. startSale stores the sale values and starts amount input. startTrade
 * checks that no operation is running or disconnecting, then runTrade collects and validates the
 * amount and hands everything to tradeProcessor.doTrade. The blocking command helpers (loadKeys,
 * getPinBlock, queryPos, cancelCommand) each build a CommandFrame, send it, wait for the reply and
 * check it with checkResponse before reading the result code. The shared fields connectState,
 * tradeRunning and stage keep operations from overlapping, and notifyTradeStatus runs the chosen
 * status handler on its own thread.
 */
package com.gardazo.xnpos;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import unnamed.AmountInput;
import unnamed.CardTradeProcessor;
import unnamed.CommandFrame;
import unnamed.HexUtil;
import unnamed.Logger;
import unnamed.PosResponse;

/**
 * 统一管理刷卡相关操作入口
 */
public class TradeController {

    /**
     * 交易结束前卡片状态消息
     */
    public enum CardStatus {
        /**
         * Values taken by TradeListener.onCardStatus; several names match the labels checkResponse
         * prints for device response codes.
         */
        TRY_ANOTHER_INTERFACE, PLEASE_WAIT,
        REMOVE_CARD, CLEAR_DISPLAY_MSG, PROCESSING, PIN_OK, TRANSACTION_TERMINATED, INPUT_PIN_ING, MAG_TO_ICC_TRADE,
        INPUT_OFFLINE_PIN_ONLY, CARD_REMOVED, MSR_DATA_READY
    }

    /**
     * 交易错误
     */
    public enum TradeError {
        /**
         * Values handed to errorMessage, which turns them into text such as "error : TIMEOUT".
         */
        TIMEOUT,

        MAC_ERROR,

        // 设备超时
        CMD_TIMEOUT,

        // 命令不可用
        CMD_NOT_AVAILABLE,

        // 设备重置
        DEVICE_RESET,

        UNKNOWN,

        DEVICE_BUSY,

        INPUT_OUT_OF_RANGE,

        INPUT_INVALID_FORMAT,

        INPUT_ZERO_VALUES,

        INPUT_INVALID,

        CASHBACK_NOT_SUPPORTED,

        /**
         * checkAmount uses AMOUNT_OUT_OF_LIMIT when a parsed amount is negative or above its
         * currency cap.
         */
        CRC_ERROR, COMM_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR, APDU_ERROR, ICC_ONLINE_TIMEOUT, AMOUNT_OUT_OF_LIMIT
    }

    /**
     * 交易通知监听器
     *
     */
    public interface TradeListener {

        /**
         * 开始交易
         */
        void onTradeStart();

        /**
         * 交易结束
         */
        void onTradeEnd();

        /**
         * 交易错误
         *
         * @param error 错误信息
         */
        void onError(String error);

        /**
         * 交易信息
         *
         * @param info 信息
         */
        void onInfo(String info);

        /*
         * 卡片状态
         *
         * @param state 卡片状态
         */
        void onCardStatus(CardStatus state);

        /**
         * 交易结果
         *
         * @param doTradeResult 交易结果
         * @param decodeData    解密过的数据
         */
        void onTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String,String> decodeData);

        void onTransactionResult(QPOSService.TransactionResult data);
    }

    //命令参数定义
    public enum StartMode {
        /**
         * 开始交易。仅用于EMV交易
         */
        START,
        /**
         * 开始交易并告诉终端在联机EMV交易的情况下强制联机处理
         */
        START_WITH_FORCE_ONLINE
    }

    /**
     * Chooses the branch in runTrade and doEmvTrade. When true, runTrade goes through
     * doKeyboardTrade (collect, validate, then doTrade) and doEmvTrade waits on emvFinished before
     * starting the EMV handler. It is static, so it applies to every controller instance at once.
     */
    private static boolean useEmvFlow = true; //是否使用emv操作模式

    /**
     * Passed to tradeProcessor.doTrade; startTrade resets it to 0 before each run.
     */
    private int retryIndex = 0;
    /**
     * Last status code recorded by setDoTradeStatus; dispatchBusinessMode hands it to
     * notifyTradeStatus after its switch.
     */
    private int doTradeStatus = 0;
    /**
     * When true, setDoTradeMode ignores its argument and forces IS_DEBIT_OR_CREDIT.
     */
    private boolean debitOrCreditOnly = false;
    /**
     * Timeout in seconds handed to tradeProcessor.doTrade; startTrade overwrites it with its
     * argument.
     */
    private int timeoutSeconds = 60;

    /**
     * disconnectPos moves this to DISCONNECTING and then DISCONNECTED. isPosExistFlag and
     * dispatchBusinessMode poll it while a disconnect is under way and give up at once if it reads
     * UNKNOW.
     */
    private ConnectState connectState = ConnectState.UNKNOW;
    /**
     * Amount text set by startSale; checkAmount replaces it with "" when the input is "00000000".
     */
    private String amount = "";

    /**
     * 卡支付的交易类型
     */
    public enum TradeType {
        /**
         * 商品
         */
        GOODS,

        /**
         * 服务
         */
        SERVICES,

        /**
         * 现金
         */
        CASH,

        /**
         * 现金返还
         */
        CASHBACK,

        /**
         * 查询
         */
        INQUIRY,

        /**
         * Transfer 转让
         */
        TRANSFER,

        /**
         * 管理
         */
        ADMIN,

        /**
         * 现金存款
         */
        CASHDEPOSIT,

        /**
         * 支付
         */
        PAYMENT,

        /**
         * PBOC 日志
         */
        PBOCLOG,

        /**
         * 销售
         */
        SALE,

        /**
         * 预授权
         */
        PREAUTH,

        /**
         * Ecq designated load 钱包某一账户转账
         */
        ECQ_DESIGNATED_LOAD,

        /**
         * Ecq undesignated load 钱包分配转账
         */
        ECQ_UNDESIGNATED_LOAD,

        /**
         * 钱包现金转账
         */
        ECQ_CASH_LOAD,

        /**
         * 取消下载现金操作（联机进行，脱机成功），用于发送取消或拒绝
         */
        ECQ_CASH_LOAD_VOID,

        /**
         * 钱包应用程序日志查询
         */
        ECQ_INQUIRE_LOG,

        /**
         * 退款
         */
        REFUND,

        /**
         * 更新pin
         */
        UPDATE_PIN;
    }

    /**
     * Operation kinds that dispatchBusinessMode maps to numeric status codes before dispatching
     * them.
     */
    enum BusinessMode {
        BusinessMode_DO_TRADE,
        BusinessMode_IS_CARD_EXIST,
        BusinessMode_GET_POS_ID,
        BusinessMode_GET_POS_INFO,
        BusinessMode_DO_TRADE_QF,
        BusinessMode_UPDATE_FIRMWARE,
        BusinessMode_SIGNATURE,
        BusinessMode_GET_PIN,
        BusinessMode_POWER_ON_ICC,
        BusinessMode_POWER_OFF_ICC,
        BusinessMode_SEND_APDU,
        BusinessMode_SET_SLEEP_TIME,
        BusinessMode_GET_POS_CARDNO,
        BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
        BusinessMode_UPDATE_FIRMWARE_TMK_ZZ,
        BusinessMode_UPDATE_WORKKEY,
        BusinessMode_CALCULATE_MAC,

        BusinessMode_UPDATE_EMV_CONFIG,
        BusinessMode_UPDATE_EMV_APP_CONFIG,
        BusinessMode_UPDATE_EMV_CAPK_CONFIG,
        BusinessMode_READ_EMV_APP_CONFIG,
        BusinessMode_READ_EMV_CAPK_CONFIG,
        BusinessMode_GET_ICC_EMV_DATA,
        BusinessMode_SET_MASTER_KEY,
        BusinessMode_DO_MAFIRE,
        BusinessMode_VIPOS_BATCH_SEND_APDU,
        BusinessMode_UPDATE_EmvCAPK,
        BusinessMode_UPDATE_EmvAPP,
        BusinessMode_SAVE_USER_DATA,
        BusinessMode_READ_USER_DATA,
        BusinessMode_UPGRADE_CPU,
        BusinessMode_DOWNLOAD_RSA_PUBLICKEY,
        BusinessMode_DO_INTO_MENU,
        BusinessMode_UPDATE_RSA,
        BusinessMode_DO_UPDATE_MASTER_KEY,
        BusinessMode_DO_UPDATE_MASTER_KEY_2,
        BusinessMode_DO_UPDATE_MASTER_KEY_3,
        BusinessMode_DO_PINKEY_TDES,
        BusinessMode_UPDATE_FIRMWARE_TSK_ZZ,
        BusinessMode_DO_UPDATE_MASTER_BY_RANDOM,
        BusinessMode_SET_MerchantID,
        BusinessMode_SET_TerminalID,
        BusinessMode_Get_Input_Amount,
        BusinessMode_SET_SystemDateTime,
        BusinessMode_POWER_ON_NFC,
        BusinessMode_SEND_APDU_NFC,
        BusinessMode_POWER_OFF_NFC,
        BusinessMode_SET_TerminalMerchantID,
        BusinessMode_getMagneticTrackPlaintext,
        BusinessMode_4011,
        BusinessMode_CBC_MAC,
        BusinessMode_READ_BUSINESS_CARD,
        BusinessMode_WRITE_BUSINESS_CARD,
        BusinessMode_Confirm_Amount,
        BusinessMode_GET_PIN1071,
        BusinessMode_CUSTOM_INPUT_DISPLAY,
        BusinessMode_DO_TRADE_BY_GOOD,
        BusinessMode_DO_EncryptData,
        BusinessMode_SEND_String_APDU,
        BusinessMode_GENERATE_SESSIOIN_KEYS,
    }

    /**
     * device and posConnection both come from SerialPosChannel.getInstance(). The helpers are given this
     * controller.
     */
    public TradeController() {
        // Fields start null on every new instance, so this branch always runs here. inputChecker
        // and tradeProcessor must exist before startSale, runTrade or doEmvTradeWithAmount use
        // them.
        if (device == null) {
            device = SerialPosChannel.getInstance();
            inputChecker = new AmountInput(this);
            tradeProcessor = new CardTradeProcessor(this);
        }
        // posConnection is the channel used by runTrade, cancelCommand, exitTrade and
        // disconnectPos. device serves loadKeys, getPinBlock, stopTrade and sendKeyboardCommand.
        if (posConnection == null) {
            posConnection = SerialPosChannel.getInstance();
        }
    }

    /**
     * 发送0x22指令并返回POS响应
     */
    public PosResponse queryPos(PosCommBase pos) {
        // Command 0x22 with a 30 second wait. The reply is returned as received and not passed
        // through checkResponse, so callers must inspect it themselves.
        CommandFrame f = new CommandFrame(0x22, 0x00, 0x00, 30);
        pos.sendCommand(f);
        return pos.receiveCommandWaitResult(30);
    }

    /**
     * The listener may stay null; notifyListenerStart and onDoTradeResult check for null before
     * calling it.
     */
    public void setListener(TradeListener listener) {
        this.listener = listener;
    }

    /**
     * Shared map that getPinBlock fills with pinKsn and pinBlock. Entries stay across calls until
     * replaced or until a different map is set.
     */
    Hashtable<String,String> resultData = new  Hashtable<String,String>();
    public void setResultData (Hashtable<String,String> resultData) {
        this.resultData = resultData;
    }

    public Hashtable<String,String> getResultData () {
        return this.resultData;
    }

    /**
     * 发送加载密钥指令到POS
     */
    public boolean loadKeys(String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue, String emvksn, String emvipek
            , String emvipekCheckvalue, String pinksn, String pinipek
            , String pinipekCheckvalue) {
        // The payload is the fixed "0000" prefix followed by every key field concatenated in this
        // order. The whole string goes through hexToBytes, so each argument is expected to be hex
        // text; with ipekgroup "01" the payload begins "000001".
        String ipekdata = "0000" + ipekgroup + trackksn + trackipek
                + trackipekCheckvalue
                + emvksn + emvipek + emvipekCheckvalue
                + pinksn + pinipek + pinipekCheckvalue;
        // Command 0x10/0xF2 with a 30 second timeout. The send and the blocking receive on device
        // hold the calling thread for up to that long.
        CommandFrame f = new CommandFrame(0x10, 0xF2, 30, HexUtil.hexToBytes(ipekdata));
        PosResponse response = null;
        device.sendCommand(f);
        response = device.receiveCommandWaitResult(30);
        // checkResponse rejects a null reply or a non-accepting command code first. Only then is
        // getResultCode read, so a null response never reaches it.
        boolean ret = checkResponse(response);
        if (!ret) {
            return false;
        }
        ret = false;
        // Result code 0 is the only value treated as success.
        if (response.getResultCode() == 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * 检查来自设备的响应，报告准备就绪或错误。
     */
    public boolean checkResponse(PosResponse posResponse) {
        // Classifies a reply by its command code. It returns true for 0x24, 0x88, 0x41, 0x42,
        // 0x43, 0x49, 0x89, 0x52 and 0x20, and false for null and every other code. The state it
        // sees is recorded only by console output; no listener is notified.
        if (posResponse == null) {
            return false;
        }
        boolean ret = false;
        // 0x80 + 0x8 is 0x88.
        if (posResponse.getCommandCode() == 0x24 || posResponse.getCommandCode() == (0x80 + 0x8)) {
            ret = true;
        } else if (posResponse.getCommandCode() == 0x26) {
            System.out.println("DEVICE_ERROR");

        } else if (posResponse.getCommandCode() == 0x25) {
            System.out.println("CMD_TIMEOUT");

        } else if (posResponse.getCommandCode() == 0x41) {
            // 0x41 is accepted, and its first data byte picks the printed label: 0 prints
            // INPUT_PIN_ING and any other value prints INPUT_OFFLINE_PIN_ONLY. An empty payload
            // also prints INPUT_PIN_ING.
            ret = true;
            if (posResponse.getDataLength() > 0) {
                if (posResponse.getByte(0) == 0) {
                    System.out.println("INPUT_PIN_ING");
                } else {
                    System.out.println("INPUT_OFFLINE_PIN_ONLY");
                }
            } else {
                System.out.println("INPUT_PIN_ING");
            }
            //0x42 将磁条卡转换为IC卡
        } else if (posResponse.getCommandCode() == 0x42) {
            ret = true;
            System.out.println("MAG_TO_ICC_TRADE");

        } else if (posResponse.getCommandCode() == 0x43) {
            ret = true;

        } else if (posResponse.getCommandCode() == 0x49) {
            ret = true;
        } else if (posResponse.getCommandCode() == (0x80 + 0x9)) {
            ret = true;
        } else if (posResponse.getCommandCode() == 0x52) {
            ret = true;
            System.out.println("MSR_DATA_READY");
        } else if (posResponse.getCommandCode() == 0x51) {
            ret = false;
            System.out.println("CARD_REMOVED");
        } else if (posResponse.getCommandCode() == 0x28) {
            ret = false;

            System.out.println("TRANSACTION_TERMINATED");
        } else if (posResponse.getCommandCode() == 0x51) {
            ret = false;
            System.out.println("CARD_REMOVED");
        } else if (posResponse.getCommandCode() == 0x29) {
            ret = false;
        } else if (posResponse.getCommandCode() == 0x34) {
            ret = false;
        } else if (posResponse.getCommandCode() == 0x33) {
            ret = false;
        } else if (posResponse.getCommandCode() == 0x48) {
            ret = false;
        } else if (posResponse.getCommandCode() == 0x35) {
            ret = false;
        } else if (posResponse.getCommandCode() == 0x00) {
            ret = false;
        } else if (posResponse.getCommandCode() == 0x20) {
            // 0x20 is an accepted code; cancelCommand's result depends on this table through its
            // call to checkResponse.
            ret = true;
        } else if (posResponse.getCommandCode() == 0x31) {
            ret = false;
        } else if (posResponse.getCommandCode() == 0x39 || posResponse.getCommandCode() == 0x37 || posResponse.getCommandCode() == 0x38
                || posResponse.getCommandCode() == 0x40 || posResponse.getCommandCode() == 0x44 || posResponse.getCommandCode() == 0x45
                || posResponse.getCommandCode() == 0x46 || posResponse.getCommandCode() == 0x47 || posResponse.getCommandCode() == 0x30) {
            ret = false;

        } else {
            // Any code not listed leaves ret at false.
            posResponse.getCommandCode();
        }
        return ret;

    }

    /**
     * 停止交易过程
     */
    public void stopTrade() {
        // Only device is closed. posConnection, tradeRunning and stage keep their values.
        device.close();
    }

    protected EmvController emvHandler;
    private PosCommBase posConnection;

    /**
     * 设置端口名并打开设备
     */
    public boolean sendKeyboardCommand(String name) {
        // The port name must be set before opening; the return value mirrors device.open().
        device.setPortName(name);
        if (device.open()) {
            return true;
        }
        return false;
    }

    /**
     * 获取加密的PIN块
     */
    public boolean getPinBlock(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNO, String data, int time) throws Exception{
        System.out.println("==========");
        // The payload starts with "0000", then one hex byte each for encryptType, keyIndex and
        // maxLen. Each int is cast to byte, so only its low 8 bits are sent; 300 becomes "2C".
        String pinData = "0000";
        pinData += HexUtil.toHexString( new byte[]{(byte)encryptType});
        pinData += HexUtil.toHexString( new byte[]{(byte)keyIndex});
        pinData += HexUtil.toHexString( new byte[]{(byte)maxLen});
        int length = 0;

        // A null or empty typeFace becomes a zero length byte with no text. Otherwise the text is
        // encoded as GBK.
        if(typeFace == null || typeFace.equals("")){
            length = 0;
            typeFace = "";
            pinData += HexUtil.toHexString( new byte[]{(byte)length});
            pinData += typeFace;
        }else {
            try {
                // The length counts the text's GBK bytes plus one for the trailing "00" terminator.
                // For ASCII text such as "PIN", the field is "04" "50494E" "00".
                length = typeFace.getBytes("gbk").length+1;
                pinData += HexUtil.toHexString( new byte[]{(byte)length});
                pinData += HexUtil.toHexString(typeFace.getBytes("gbk"));
                pinData += "00";
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

        // The card number field and the data field below are both chosen by typeFace. With no
        // typeFace, each is sent as a zero length byte. With typeFace set, cardNO and data must be
        // non-null because their length methods are called.
        if(typeFace == null || typeFace.equals("")){
            length = 0;
            cardNO = "";
            pinData += HexUtil.toHexString( new byte[]{(byte)length});
            pinData += cardNO;
        }else {
            // The length is the character count, and the bytes use the platform default charset.
            // For "6222" this gives "04" followed by "36323232".
            length = cardNO.length();
            pinData += HexUtil.toHexString( new byte[]{(byte)length});
            pinData += HexUtil.toHexString(cardNO.getBytes());
        }

        if(typeFace == null || typeFace.equals("")){
            length = 0;
            data = "";
            pinData += HexUtil.toHexString( new byte[]{(byte)length});
            pinData += data;
        }else {
            // data is already hex text, so its byte count is half the string length. "A1B2" gives
            // length "02" and is appended unchanged.
            length = data.length() / 2;
            pinData += HexUtil.toHexString( new byte[]{(byte)length});
            pinData += data;
        }

        // The hex payload is kept in lastCommand before the frame is sent.
        this.lastCommand = pinData;
        // Command 0x10/0x71 uses the caller's time both as the frame timeout and as the receive
        // wait.
        CommandFrame f = new CommandFrame(0x10, 0x71, time, HexUtil.hexToBytes(pinData));
        PosResponse response = null;
        device.sendCommand(f);
        response = device.receiveCommandWaitResult(time);
        boolean ret = checkResponse(response);
        System.out.println("f:"+ret);

        if (!ret) {
            return false;
        }
        System.out.println("1111");
        ret = false;
        if (response.getResultCode() == 0) {
            // Reply layout: two bytes at offset 2 are parsed but not kept. Then come a length byte
            // and that many KSN bytes, then a length byte and that many PIN block bytes. With a
            // 10-byte KSN, the KSN length is at offset 4, the KSN fills offsets 5 to 14, and the
            // PIN block length sits at 15.
            int offset = 2;
            HexUtil.bytesToInt(response.getBytes(offset,2));
            offset+=2;
            int ksnlen = response.getByte(offset++);
            byte []pinPad_KSN_Byte = response.getBytes(offset,ksnlen);
            String pinPadKsnHexString = HexUtil.toHexString(pinPad_KSN_Byte);
            offset+=ksnlen;
            int piblen = response.getByte(offset++);
            byte []pin_Pad_PinBlock_Byte = response.getBytes(offset,piblen);
            String pinPadPinblockHexString = HexUtil.toHexString(pin_Pad_PinBlock_Byte);
            offset+=piblen;
            // Both values go into resultData as hex strings. setResultData receives the same map,
            // so the reference does not change.
            resultData.put("pinKsn",pinPadKsnHexString);
            resultData.put("pinBlock",pinPadPinblockHexString);
            setResultData(resultData);
            ret = true;
        } else if (response.getResultCode() == 8){
            ret = false;
        } else {

            ret = false;
        }
        return ret;
    }

    /**
     * 开始交易
     */
    public boolean startTrade(int t) {
        // Start is refused while another operation is running or when a pending disconnect ends in
        // UNKNOW state; the printed 111 marks that refusal.
        if (!isPosExistFlag()) {
            System.out.println(111);
            return false;
        }
        // Each start resets the retry count and stores the caller's timeout. It also resets the
        // mode to COMMON, or to IS_DEBIT_OR_CREDIT when debitOrCreditOnly is set, before running.
        retryIndex = 0;
        timeoutSeconds = t;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        return runTrade();
    }

    private String formatId;
    private String cashbackFormat = "";
    /**
     * Holds "01" or "00" once setPinFlag runs; empty before that.
     */
    private String saveLogFlag = "";
    private boolean isSaveLog = false;
    /**
     * Changed only through setDoTradeMode, so debitOrCreditOnly is applied on every update.
     */
    protected QPOSService.DoTradeMode doTradeMode = QPOSService.DoTradeMode.COMMON;
    /**
     * 设置交易模式
     *
     * @param doTradeMode 交易模式
     */
    public void setDoTradeMode(QPOSService.DoTradeMode doTradeMode) {
        if (debitOrCreditOnly) {
            this.doTradeMode = QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            this.doTradeMode = doTradeMode;
        }
    }

    /**
     * dispatchBusinessMode sets this at the start of an operation. A second request while it is
     * true takes the busy path (disconnect, then status 30020). This class clears it only through
     * setTradeRunning.
     */
    private boolean tradeRunning = false;

    protected boolean isTradeRunning() {
        return tradeRunning;
    }

    protected void setTradeRunning(boolean tradeRunning) {
        this.tradeRunning = tradeRunning;
    }

    /**
     * Waits out a pending disconnect by polling connectState every 10 ms until DISCONNECTED. It
     * returns false at once if the state becomes UNKNOW, and stops waiting after 201 checks (about
     * 2 s) and carries on.
     */
    private boolean isPosExistFlag() {
        if (connectState == ConnectState.DISCONNECTING) {
            int count = 0;

            while (connectState != ConnectState.DISCONNECTED) {
                if (connectState == ConnectState.UNKNOW) {
                    return false;
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (count++ == 200) {
                    break;
                }
            }
        }

        // A running operation makes this check report busy. stage becomes RESETING, the connection
        // is closed, and 30020 is dispatched on a new thread, which reports DEVICE_BUSY and runs
        // exitTrade.
        if (this.isTradeRunning()) {
            this.stage = TradeStage.RESETING;
            this.disconnectPos("isPosExistFlag");
            this.notifyTradeStatus(30020);
            return false;
        } else {
            // This branch is reached only when tradeRunning was false, so the loop runs only if
            // another thread sets it in between. Each 10 ms poll disconnects again, and after
            // about 2 s the method returns false.
            int count = 0;

            while (this.isTradeRunning()) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (count++ == 200) {
                    return false;
                }

                this.disconnectPos("isPosExistFlag");
            }

            return true;
        }
    }

    /**
     * INIT in normal use. While it is RESETING, dispatchBusinessMode returns at once.
     * handleTradeStatus sets RESETED after the 30020 handling, which lets new work through and
     * back to INIT.
     */
    private TradeStage stage = TradeStage.INIT;
    /**
     * When false, disconnectPos skips closing posConnection but still moves connectState and
     * clears the flags.
     */
    private boolean disconnectOnReset = true;

    /**
     * 设备连接状态
     */
    enum ConnectState {
        /**
         * 未知
         */
        UNKNOW,
        /**
         * 正在断开连接
         */
        DISCONNECTING,
        /**
         * 已断开连接
         */
        DISCONNECTED,
    }

    /**
     * Uses the same bounded wait on a pending disconnect as isPosExistFlag: 10 ms polls, an early
     * return on UNKNOW, and a cap of about 2 s.
     */
    private void dispatchBusinessMode(BusinessMode businessMode) {
        if (connectState == ConnectState.DISCONNECTING) {
            int pos = 0;
            while (connectState != ConnectState.DISCONNECTED) {
                if (connectState == ConnectState.UNKNOW) {
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (pos++ == 200) {
                    break;
                }
            }
        }
        // No new operation starts while a busy reset is pending.
        if (stage == TradeStage.RESETING) {
            return;
        }
        stage = TradeStage.INIT;
        // An operation that is already running turns this request into the busy path; the request
        // is not queued.
        if (isTradeRunning()) {
            stage = TradeStage.RESETING;
            disconnectPos("onDoTrade(DDDD)");
            notifyTradeStatus(30020);
            return;
        }
        // The controller is marked busy before the switch. Each mode maps to a fixed status code,
        // for example BusinessMode_DO_TRADE to 30001 and BusinessMode_DO_TRADE_BY_GOOD to 30059.
        setTradeRunning(true);
        switch (businessMode) {
            case BusinessMode_DO_TRADE:
                onStatusNone(30001);
                setDoTradeStatus(30001);
                break;
            case BusinessMode_IS_CARD_EXIST:
                onStatusNone(30004);
                setDoTradeStatus(30004);
                break;
            case BusinessMode_GET_POS_ID:
                onStatusNone(30005);
                setDoTradeStatus(30005);
                break;
            case BusinessMode_GET_POS_INFO:
                onStatusNone(30006);
                setDoTradeStatus(30006);
                break;
            case BusinessMode_DO_TRADE_QF:
                onStatusNone(30002);
                setDoTradeStatus(30002);
                break;
            case BusinessMode_UPDATE_FIRMWARE:
                onStatusNone(30007);
                setDoTradeStatus(30007);
                break;
            case BusinessMode_SIGNATURE:
                onStatusNone(30008);
                setDoTradeStatus(30008);
                break;
            case BusinessMode_GET_PIN:
                onStatusNone(30009);
                setDoTradeStatus(30009);
                break;
            case BusinessMode_POWER_ON_ICC:
                onStatusNone(30012);
                setDoTradeStatus(30012);
                break;
            case BusinessMode_POWER_OFF_ICC:
                onStatusNone(30013);
                setDoTradeStatus(30013);
                break;
            case BusinessMode_SEND_APDU:
                onStatusNone(30014);
                setDoTradeStatus(30014);
                break;
            case BusinessMode_SET_SLEEP_TIME:
                onStatusNone(30015);
                setDoTradeStatus(30015);
                break;
            case BusinessMode_GET_POS_CARDNO:
                onStatusNone(30016);
                setDoTradeStatus(30016);
                break;
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                onStatusNone(30017);
                setDoTradeStatus(30017);
                break;
            case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ:
                onStatusNone(30018);
                setDoTradeStatus(30018);
                break;
            case BusinessMode_UPDATE_WORKKEY:
                onStatusNone(30061);
                setDoTradeStatus(30061);
                break;
            case BusinessMode_CALCULATE_MAC:
                onStatusNone(30019);
                setDoTradeStatus(30019);
                break;

            case BusinessMode_UPDATE_EMV_CONFIG:
                onStatusNone(30023);
                setDoTradeStatus(30023);
                break;
            case BusinessMode_UPDATE_EMV_APP_CONFIG:
                onStatusNone(30021);
                setDoTradeStatus(30021);
                break;
            case BusinessMode_UPDATE_EMV_CAPK_CONFIG:
                onStatusNone(30022);
                setDoTradeStatus(30022);
                break;
            case BusinessMode_READ_EMV_APP_CONFIG:
                onStatusNone(30024);
                setDoTradeStatus(30024);
                break;
            case BusinessMode_READ_EMV_CAPK_CONFIG:
                onStatusNone(30025);
                setDoTradeStatus(30025);
                break;
            case BusinessMode_GET_ICC_EMV_DATA:
                onStatusNone(30026);
                setDoTradeStatus(30026);
                break;
            case BusinessMode_SET_MASTER_KEY:
                onStatusNone(30027);
                setDoTradeStatus(30027);
                break;
            case BusinessMode_VIPOS_BATCH_SEND_APDU:
                onStatusNone(30028);
                setDoTradeStatus(30028);
                break;
            case BusinessMode_UPDATE_EmvCAPK:
                onStatusNone(30067);
                setDoTradeStatus(30067);
                break;
            case BusinessMode_UPDATE_EmvAPP:
                onStatusNone(30068);
                setDoTradeStatus(30068);
                break;
            case BusinessMode_SAVE_USER_DATA:
                onStatusNone(30030);
                setDoTradeStatus(30030);
                break;
            case BusinessMode_READ_USER_DATA:
                onStatusNone(30031);
                setDoTradeStatus(30031);
                break;
            case BusinessMode_UPGRADE_CPU:
                onStatusNone(30032);
                setDoTradeStatus(30032);
                break;
            case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
                onStatusNone(30034);
                setDoTradeStatus(30034);
                break;
            case BusinessMode_DO_INTO_MENU:
                onStatusNone(30035);
                setDoTradeStatus(30035);
                break;
            case BusinessMode_UPDATE_RSA:
                onStatusNone(30069);
                setDoTradeStatus(30069);
                break;

            case BusinessMode_DO_UPDATE_MASTER_KEY:
                onStatusNone(30036);
                setDoTradeStatus(30036);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_2:
                onStatusNone(30037);
                setDoTradeStatus(30037);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_3:
                onStatusNone(30038);
                setDoTradeStatus(30038);
                break;
            case BusinessMode_DO_PINKEY_TDES:
                onStatusNone(30039);
                setDoTradeStatus(30039);
                break;
            case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ:
                onStatusNone(30040);
                setDoTradeStatus(30040);
                break;
            case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM:
                onStatusNone(30042);
                setDoTradeStatus(30042);
                break;
            case BusinessMode_SET_MerchantID:
                onStatusNone(30043);
                setDoTradeStatus(30043);
                break;
            case BusinessMode_SET_TerminalID:
                onStatusNone(30044);
                setDoTradeStatus(30044);
                break;
            case BusinessMode_Get_Input_Amount:
                onStatusNone(30045);
                setDoTradeStatus(30045);
                break;
            case BusinessMode_SET_SystemDateTime:
                onStatusNone(30046);
                setDoTradeStatus(30046);
                break;
            case BusinessMode_POWER_ON_NFC:
                onStatusNone(30047);
                setDoTradeStatus(30047);
                break;
            case BusinessMode_SEND_APDU_NFC:
                onStatusNone(30048);
                setDoTradeStatus(30048);
                break;
            case BusinessMode_POWER_OFF_NFC:
                onStatusNone(30049);
                setDoTradeStatus(30049);
                break;
            case BusinessMode_SET_TerminalMerchantID:
                onStatusNone(30050);
                setDoTradeStatus(30050);
                break;
            case BusinessMode_getMagneticTrackPlaintext:
                onStatusNone(30051);
                setDoTradeStatus(30051);
                break;
            case BusinessMode_4011:
                onStatusNone(30052);
                setDoTradeStatus(30052);
                break;
            case BusinessMode_CBC_MAC:
                onStatusNone(30053);
                setDoTradeStatus(30053);
                break;
            case BusinessMode_READ_BUSINESS_CARD:
                onStatusNone(30054);
                setDoTradeStatus(30054);
                break;
            case BusinessMode_WRITE_BUSINESS_CARD:
                onStatusNone(30055);
                setDoTradeStatus(30055);
                break;
            case BusinessMode_Confirm_Amount:
                onStatusNone(30056);
                setDoTradeStatus(30056);
                break;
            case BusinessMode_GET_PIN1071:
                onStatusNone(30057);
                setDoTradeStatus(30057);
                break;
            case BusinessMode_CUSTOM_INPUT_DISPLAY:
                onStatusNone(30058);
                setDoTradeStatus(30058);
                break;
            case BusinessMode_DO_TRADE_BY_GOOD:
                onStatusNone(30059);
                setDoTradeStatus(30059);
                break;
            case BusinessMode_DO_EncryptData:
                onStatusNone(30060);
                setDoTradeStatus(30060);
                break;
            case BusinessMode_SEND_String_APDU:
                onStatusNone(30063);
                setDoTradeStatus(30063);
                break;
            case BusinessMode_GENERATE_SESSIOIN_KEYS:
                onStatusNone(30070);
                setDoTradeStatus(30070);
                break;
            // BusinessMode_DO_MAFIRE has no case, so doTradeStatus keeps its previous value and
            // that value is dispatched again.
            default:
                break;
        }
        // handleTradeStatus acts only on 30001, 30003, 30020, 30029 and 30059. Any other code is
        // recorded but starts no work.
        notifyTradeStatus(doTradeStatus);
    }

    /**
     * Records the status, then handles it on a new thread. The caller returns before the work
     * finishes, and the work's outcome reaches the caller only through shared fields.
     */
    private void notifyTradeStatus(final int doTradeStatus) {
        onStatusNone(doTradeStatus);

        setDoTradeStatus(doTradeStatus);
        new Thread() {

            @Override
            public void run() {
                handleTradeStatus(doTradeStatus);
            }
        }.start();
    }

    /**
     * The return value is the caller's only sign of whether the trade was handed to
     * tradeProcessor.
     */
    private boolean runTrade() {
        boolean ret = true;
        // The keyboard branch validates the amount and cashback before calling doTrade. The other
        // branch clears extraData and calls doTrade with the stored values and no checks.
        if (useEmvFlow) {
            ret = doKeyboardTrade();
        } else {
            extraData = "";
            if (!tradeProcessor.doTrade(posConnection, amount, timeoutSeconds, extraData, cardNo, trackData, emvData, retryIndex, cardTradeMode, transactionTypeCode, currencyCode, pinData)) {
                return false;
            }
            ret =  false;
        }
        return ret;
    }

    /**
     * The default accepts swipe, tap and insert; the value is passed unchanged to
     * tradeProcessor.doTrade.
     */
    private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;

    /**
     * startSale sets this to true; it is read through isTradeEnabled.
     */
    private boolean tradeEnabled = true;

    protected boolean isTradeEnabled() {
        return tradeEnabled;
    }

    public void setTradeEnabled(boolean tradeEnabled) {
        this.tradeEnabled = tradeEnabled;
    }

    /**
     * Two hex digits from tradeTypeToCode, for example "0B" for SALE. It starts null, and
     * checkAmount, doKeyboardTrade and doEmvTradeWithAmount call equals on it, so startSale must
     * run first.
     */
    private String transactionTypeCode;
    private String cashbackAmount = "";
    private String currencyCode = "";
    private String emvData = "";
    private String trackData = "";
    private String cardNo = "";
    private String extraData = "";
    private String lastCommand;
    /**
     * Both EMV paths set this to false and then poll every 30 ms until it is true, so they block
     * until something sets it.
     */
    private boolean emvFinished = false;
    private SerialPosChannel device;

    /**
     * 开始交易销售
     *
     * @param amount          交易金额
     * @param cashbackAmount  现金返还金额
     * @param currencyCode    货币代码
     * @param tradeType 交易类型。eg:sale,consume,refund
     */

    public void startSale(String amount, String cashbackAmount, String currencyCode, TradeType tradeType) {
        // Only stores the values and starts amount input; checkAmount and checkCashbackAmount
        // validate them later, not here.
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        // The trade type becomes one byte written as two hex digits, for example REFUND gives 0x14
        // and then "14".
        this.transactionTypeCode = HexUtil.toHexString(new byte[]{tradeTypeToCode(tradeType)});
        setTradeEnabled(true);
        inputChecker.startInput();

    }

    /**
     * PBOCLOG and ECQ_INQUIRE_LOG share 0x0A, and UPDATE_PIN needs a cast because 0xF0 exceeds the
     * signed byte range. Every enum value has a branch, so only a null tradeType reaches the final
     * fallback, which returns 0x01 like GOODS.
     */
    private byte tradeTypeToCode(TradeType tradeType) {
        if (tradeType == TradeType.GOODS) {
            return 0x01;
        } else if(tradeType == TradeType.SERVICES) {
            return 0x02;
        } else if(tradeType == TradeType.CASH) {
            return 0x03;
        } else if(tradeType == TradeType.CASHBACK) {
            return 0x04;
        } else if(tradeType == TradeType.INQUIRY) {
            return 0x05;
        }else if(tradeType == TradeType.TRANSFER) {
            return 0x06;
        }else if(tradeType == TradeType.ADMIN) {
            return 0x07;
        }else if(tradeType == TradeType.CASHDEPOSIT) {
            return 0x08;
        }else if(tradeType == TradeType.PAYMENT) {
            return 0x09;
        }else if(tradeType == TradeType.PBOCLOG || tradeType == TradeType.ECQ_INQUIRE_LOG) {
            return 0x0A;
        }else if(tradeType == TradeType.SALE) {
            return 0x0B;
        }else if(tradeType == TradeType.PREAUTH) {
            return 0x0C;
        }else if(tradeType == TradeType.ECQ_DESIGNATED_LOAD) {
            return 0x10;
        }else if(tradeType == TradeType.ECQ_UNDESIGNATED_LOAD) {
            return 0x11;
        }else if(tradeType == TradeType.ECQ_CASH_LOAD) {
            return 0x12;
        }else if(tradeType == TradeType.ECQ_CASH_LOAD_VOID) {
            return 0x13;
        }else if(tradeType == TradeType.REFUND) {
            return 0x14;
        }else if(tradeType == TradeType.UPDATE_PIN) {
            return (byte) 0xF0;
        }else {
           return 0x01;
        }
    }

    /**
     * Runs the card trade itself; constructed with this controller in the constructor.
     */
    private CardTradeProcessor tradeProcessor;
    /**
     * Passed unchanged to tradeProcessor.doTrade; this class only initialises it to "".
     */
    private String pinData = "";
    private AmountInput inputChecker;

    /**
     * Accepts plain digit strings without a leading zero and resets amountFlag on entry. Limits by
     * currency: 0704/704 and 0360/360 allow up to 10 characters, with caps of 2,000,000,000 and
     * 200,000,000,000. Every other currency allows up to 8 characters and has no numeric cap.
     */
    private boolean checkAmount(String amt) {
        boolean ret = true;
        amountFlag = false;
        if(amt == null || "".equals(amt)){
            // An empty or null amount passes only for transaction type "05", which tradeTypeToCode
            // gives INQUIRY. Any other type reports INPUT_INVALID.
            if (transactionTypeCode.equals("05")) {

            } else {
                errorMessage(TradeError.INPUT_INVALID);
                ret = false;
            }
        }else {
            // "FFFFFFFF" passes without further checks and sets amountFlag; disconnectPos or the
            // next checkAmount clears it.
            if("FFFFFFFF".equals(amt)) {
                amountFlag = true;
                Logger.info("===========tradeAmount:" + amt);
                return ret;
            }
            // "00000000" is accepted and clears the stored amount, so later steps send an empty
            // amount.
            if("00000000".equals(amt)) {
                amount = "";
                return ret;
            }

            // Both spellings of each currency code are matched. currencyCode must be non-null here
            // because equals is called on it.
            if(currencyCode.equals("0704") || currencyCode.equals("704")){
                // Fails on a leading zero or more than 10 characters. "2500000000" has 10 digits
                // but parses above 2,000,000,000 and reports AMOUNT_OUT_OF_LIMIT, while "12a"
                // reaches parseLong and reports INPUT_INVALID_FORMAT.
                if(amt.length() > 10 || amt.startsWith("0")){
                    errorMessage(TradeError.INPUT_INVALID);
                    ret = false;
                }else {
                    try{
                        long result = Long.parseLong(amt);
                        if (result < 0 || result > 2000000000) {
                            ret = false;
                            errorMessage(TradeError.AMOUNT_OUT_OF_LIMIT);
                            Logger.error("amount out of limit");
                        }
                    }catch (NumberFormatException e) {
                        Logger.error("amount format error");
                        errorMessage(TradeError.INPUT_INVALID_FORMAT);
                        ret = false;
                    }
                }
            } else if(currencyCode.equals("0360") || currencyCode.equals("360")){
                Logger.info("360:000"+ amt.length());
                if(amt.length() > 10 || amt.startsWith("0")){
                    Logger.info("360:111"+ amt.length());
                    errorMessage(TradeError.INPUT_INVALID);
                    ret = false;
                }else {
                    try{
                        long result = Long.parseLong(amt);
                        // This cap is 200,000,000,000, a hundred times the 0704 cap.
                        if (result < 0 || result > 200000000000L) {
                            ret = false;
                            errorMessage(TradeError.AMOUNT_OUT_OF_LIMIT);
                            Logger.error("amount out of limit");
                        }
                    }catch (NumberFormatException e) {
                        Logger.error("amount format error");
                        errorMessage(TradeError.INPUT_INVALID_FORMAT);
                        ret = false;
                    }
                }
            } else {
                // At most 8 characters, no leading zero, and the text must parse as a long. The
                // largest all-digit value accepted is 99999999.
                if(amt.length() > 8 || amt.startsWith("0")){
                    errorMessage(TradeError.INPUT_INVALID);
                    ret = false;
                }else {
                    try{
                        Long.parseLong(amt);
                    }catch (NumberFormatException e) {
                        Logger.error("amount format error");
                        errorMessage(TradeError.INPUT_INVALID_FORMAT);
                        ret = false;
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Order: collect the amount, validate it, validate cashback only for type "04" (CASHBACK),
     * then run the card trade. A failed collection also disconnects; validation failures return
     * false and keep the connection.
     */
    private boolean doKeyboardTrade() {
        boolean ret = inputChecker.collectAmount();
        if (!ret) {
            disconnectPos("isKeyboardTrade");
            return false;
        }
        ret = checkAmount(amount);
        if (!ret) {
            return false;
        }
        if(transactionTypeCode.equals("04")) {
            ret = checkCashbackAmount(cashbackAmount);
            if (!ret) {
                return false;
            }
        }

        // All collected state (amount, card data, retry index, card mode, type, currency and PIN
        // data) goes to the processor in one call, and its result is this method's result.
        ret = tradeProcessor.doTrade(posConnection, amount, timeoutSeconds, extraData, cardNo, trackData, emvData, retryIndex, cardTradeMode, transactionTypeCode, currencyCode, pinData);
        if (!ret) {
            return false;
        }
        return ret;
    }

    protected void notifyListenerStart() {
        if (listener != null) {
            listener.onTradeStart();
        }
    }


    /**
     * Null until setListener is called; every callback site checks for null first.
     */
    private TradeListener listener;

    /**
	 *
     *DoTradeResult value
     */
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        // ICC and BAD_SWIPE results keep the connection open. Every other result disconnects,
        // which also clears amountFlag and trackData, before the listener is told.
        if (result != QPOSService.DoTradeResult.ICC&&result != QPOSService.DoTradeResult.BAD_SWIPE) {
            disconnectPos("onDoTradeResult");
        }

        if (listener != null) {
            listener.onTradeResult(result,decodeData);
        }

    }

    public void setFormatId(String formatID) {
        formatId = formatID;
    }

    public String getFormatId() {
        return formatId;
    }


    protected String getCashbackFormat() {
        return cashbackFormat;
    }

    /**
     * Stored as the two-character flag "01" or "00" that getPinFlag returns.
     */
    public void setPinFlag(boolean result) {
        if (result) {
            saveLogFlag = "01";
        }else {
            saveLogFlag = "00";
        }
    }

    protected String getPinFlag() {
        return saveLogFlag;
    }

    public void setSaveLog(boolean isSaveLog) {
        this.isSaveLog = isSaveLog;
    }

    public boolean isSaveLog() {
        return isSaveLog;
    }

    protected QPOSService.DoTradeMode getDoTradeMode() {
        return doTradeMode;
    }

    /**
     * checkAmount sets this for the "FFFFFFFF" amount and clears it on entry; disconnectPos also
     * clears it.
     */
    private boolean amountFlag = false;

    protected boolean isAmountFlag() {
        return amountFlag;
    }

    public void setAmountFlag(boolean flag) {
        this.amountFlag = flag;
    }

    /**
     * Unlike checkAmount, an empty cashback fails, and the limit is the same for every currency.
     * Parsing uses int, and any 8-character value fits, since 99999999 is below the int maximum.
     * "0500" fails because of its leading zero.
     */
    private boolean checkCashbackAmount(String val) {
        boolean ret = true;
        if (val==null||"".equals(val)) {
            ret = false;
            Logger.error("amount format error");
            errorMessage(TradeError.INPUT_INVALID_FORMAT);
        } else if (val.length()>8||val.startsWith("0")) {
            errorMessage(TradeError.INPUT_INVALID);
            ret = false;
        } else {
            try {
                Integer.parseInt(val);
            } catch (NumberFormatException e) {
                Logger.error("amount format error");
                errorMessage(TradeError.INPUT_INVALID_FORMAT);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Runs on the thread started by notifyTradeStatus. An exception from the work is caught and
     * turned into a disconnect plus an UNKNOWN error report.
     */
    private void handleTradeStatus(int doTradeStatus) {
        switch (doTradeStatus) {
            case 30001:
                try {
                    runTrade();
                } catch (Exception e) {
                    this.disconnectPos("MSG_DO_TRADE");
                    this.errorMessage(TradeError.UNKNOWN);
                }
                break;
            // Starts the EMV phase, which blocks until emvFinished becomes true.
            case 30003:
                try {
                    this.doEmvTrade();
                } catch (Exception ignored) {
                    this.disconnectPos("MSG_DO_EMV_APP");
                    this.errorMessage(TradeError.UNKNOWN);
                }
                break;
            // Busy path: report DEVICE_BUSY, cancel through exitTrade, then close. stage becomes
            // RESETED even if an exception was caught, so dispatchBusinessMode stops returning
            // early.
            case 30020:
                try {
                    this.errorMessage(TradeError.DEVICE_BUSY);
                    this.exitTrade();
                    this.disconnectPos("MSG_EXIT_TRADE");
                } catch (Exception e) {
                    this.disconnectPos("MSG_EXIT_TRADE222");
                    this.errorMessage(TradeError.UNKNOWN);
                }

                this.stage = TradeStage.RESETED;
                break;
            // Quits the current thread's Looper only when one has been prepared on that thread.
            case 30029:
                if (Looper.myLooper() != null) {
                    Looper.myLooper().quit();
                }
                break;
            // Goods trade runs the same runTrade path as 30001 but tags a failure with its own
            // disconnect name.
            case 30059:
                try {
                    runTrade();
                } catch (Exception e) {
                    this.disconnectPos("MSG_DO_TRADE_BY_GOOD");
                    this.errorMessage(TradeError.UNKNOWN);
                }
        }

    }

    private void setDoTradeStatus(int msg) {
        doTradeStatus = msg;
    }

    private void onStatusNone(int what) {
    }

    /**
     * The close is bracketed by DISCONNECTING and DISCONNECTED so that waiters in isPosExistFlag
     * and dispatchBusinessMode can continue. A close error is printed and swallowed, so the state
     * always ends DISCONNECTED.
     */
    protected void disconnectPos(final String functionname) {
        connectState = ConnectState.DISCONNECTING;

        try {
            if (posConnection != null && this.disconnectOnReset) {
                posConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears per-trade data on every disconnect, so a later trade does not reuse amountFlag or
        // trackData.
        this.amountFlag = false;
        this.trackData = "";
        connectState = ConnectState.DISCONNECTED;
    }

    /**
     * Returns "error : " plus the enum name, for example "error : DEVICE_BUSY"; no listener is
     * notified.
     */
    public String errorMessage(TradeError status) {
        return "error : " + status;
    }


    private boolean exitTrade() {
        // With numberOfRetries at 1, the cancel is sent once.
        int numberOfRetries = 1;
        boolean ret = false;
        try {
            int i = 0;
            // Disconnects, waits 50 ms, sends cancel until it succeeds or retries run out, then
            // disconnects again. The result is whether the cancel reply passed checkResponse; a
            // caught exception skips the loop but not the final disconnect.
            this.disconnectPos("exit disConnect() 1");

            Thread.sleep(50L);

            while(i < numberOfRetries) {
                ret = this.cancelCommand(posConnection);
                if (ret) {
                    break;
                }

                ++i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.disconnectPos("exit disConnect() 2");
        return ret;
    }

    protected boolean cancelCommand(PosCommBase posConnection) {
        boolean ret;
        // Command 0x20 with a 5 second timeout. The result is checkResponse's verdict, so a null
        // reply gives false.
        CommandFrame f = new CommandFrame(0x20, 0x00, 0x00, 5);
        posConnection.sendCommand(f);
        PosResponse response = null;
        response = posConnection.receiveCommandWaitResult(5);

        ret = checkResponse(response);
        return ret;
    }

    private void doEmvTrade() {

        // Both branches end with disconnectPos. The useEmvFlow branch waits for emvFinished and
        // then starts the EMV handler with the stored sale values, and emvHandler must be non-null
        // by then.
        if (useEmvFlow) {
            emvFinished = false;
            while (!emvFinished) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("please wait...");
            emvHandler.startEmvTrade(this.amount, transactionTypeCode, cardNo, currencyCode, posConnection, cashbackAmount);
        } else {
            doEmvTradeWithAmount();
        }
        disconnectPos("doEmvTrade__");
    }

    /**
     * A failed amount collection or amount check sends cancelCommand to the device. A failed
     * cashback check for type "04" only skips the EMV start, without cancelling.
     */
    private void doEmvTradeWithAmount() {
        boolean ret = inputChecker.collectAmount();
        if (ret) {
            Logger.error("set amount ");
            ret = checkAmount(this.amount);
            if (ret) {
                if(transactionTypeCode.equals("04")) {
                    ret = checkCashbackAmount(cashbackAmount);
                }
                if (ret) {
                    emvFinished = false;
                    while(!emvFinished) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    emvHandler.startEmvTrade(this.amount, transactionTypeCode, cardNo, currencyCode, posConnection, cashbackAmount);
                }
            } else {
                cancelCommand(posConnection);
            }
        } else {
            cancelCommand(posConnection);
        }
    }

    /**
     * Reset progression for the busy path: INIT, then RESETING when work overlaps, then RESETED
     * once 30020 has been handled.
     */
    enum TradeStage {//交易过程

        /**
         * 初始化
         */
        INIT,
        /**
         * 正在重置
         */
        RESETING,
        /**
         * 已重置
         */
        RESETED
    }

}
