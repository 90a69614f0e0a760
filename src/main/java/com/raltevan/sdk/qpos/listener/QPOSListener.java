/*
 * Drives one QPOS reader job as a chain of callbacks on a shared reader thread. initProcess
 * connects, onConnected asks for the pos id, and onPosId either ends the job or starts the trade.
 * The trade result then branches into a swipe path (initSwipe, PIN check, swipeSale) or a chip
 * path (onlineProcess, onTransactionResult, execute2ndGenerateAC). Host calls run synchronously on
 * that thread and fill the shared transaction, cardData and response objects as the chain
 * advances. finish sets the finished flag, which stops every later callback from reporting.
 */
package com.raltevan.sdk.qpos.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.gardazo.xnpos.QPOSService;
import com.raltevan.sdk.enums.TransactionTypeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.CardReaderUtility;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.AcquirerBin;
import com.raltevan.sdk.vo.request.CardData;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.EMITransaction;
import com.raltevan.sdk.vo.request.PinCheck;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.EMITransactionResponse;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;
import com.raltevan.sdk.vo.response.PinCheckResponse;
import com.raltevan.sdk.vo.response.Response;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.PaymentServiceRequests;

/**
 * One job on a QPOS card reader (the "MPOS" devices): a card sale, the reader check of
 * isQPOSCardReaderAvailable, or the reader's id for getDeviceeserialNumber. Each constructor starts
 * its job on the listener's own thread; nothing is called on the object afterwards, and the results
 * reach the caller only through its Handler.
 *
 * deviceCommMode selects the link to the reader: 1 Bluetooth classic, 2 Bluetooth LE. Any other
 * number has no link. The forms without a mode use Bluetooth classic.
 */
public class QPOSListener implements PaymentTransactionConstants, PaymentApi {

    /**
     * These are the values callers pass as deviceCommMode; communicationMode maps them to the
     * reader service's modes.
     */
    private static final int COMM_MODE_BLUETOOTH = 1;
    private static final int COMM_MODE_BLUETOOTH_BLE = 2;

    /**
     * The job chosen by the constructors. onConnected and onPosId branch on it to end early or go
     * on to the trade.
     */
    private static final int JOB_SALE = 0;
    private static final int JOB_CHECK_READER = 1;
    private static final int JOB_SERIAL_NUMBER = 2;

    private final Context context;
    private final Handler qHandler;
    private final int deviceCommMode;
    private final String address;
    private final int job;
    /**
     * The sale inputs are set before initProcess posts the job and are only read later on the
     * reader thread.
     */
    private String amount;
    private String transactionType;
    private Customer customerDetails;
    private String merchantRefNo;
    private String cashBackAmount;
    private String orderRefNo;
    private EMI emiDetailsVO;
    /**
     * True when the caller gave an EMI payment option code. The EMI BIN check is then skipped and
     * the EMI goes to the host as given.
     */
    private boolean emiWithCode;

    private QPOSService qpos;
    /**
     * connected separates a dropped link from a failed first connect. finished is set by finish
     * and checked at the top of every listener callback.
     */
    private volatile boolean connected;
    private volatile boolean finished;
    private HttpServiceClient baseService;
    /**
     * serverTime is only checked for null in startTrade; a sale does not start without it.
     */
    private Date serverTime;
    private String terminalId;
    private String cardNo;
    /**
     * Holds the reader's batch or reversal data as hex, whichever arrived last.
     * execute2ndGenerateAC sends it as updated ICC data.
     */
    private String batchData;
    private boolean isTransactionApproved;
    /**
     * True while the reader waits for the host's online answer; finish uses it to release that
     * wait.
     */
    private boolean onlinePending;
    /**
     * The transaction is built up across the callbacks: type and amount, card data and terminal
     * serial, then the host reference for the completion call.
     */
    private final Transaction transaction = new Transaction();
    private final CardData cardData = new CardData();
    /**
     * The host's sale answer. Every conversion parses into this same object, and
     * formTransactionResponse returns it, so every result message carries this instance.
     */
    private ICCTransactionResponse iccTransactionResponse = new ICCTransactionResponse();
    /**
     * The host's answer to the completion call that follows the card's result.
     */
    private ICCTransactionResponse updatedIccResponse = new ICCTransactionResponse();
    private final static PaymentLogger logger = new AppLogger(QPOSListener.class);
    /**
     * These are static, so every listener in the process shares one thread and one Handler.
     */
    private static HandlerThread readerThread;
    private static Handler readerThreadHandler;

    /**
     * Uses Bluetooth classic, with no order reference and no EMI.
     */
    public QPOSListener(Context context, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount) {
        this(context, COMM_MODE_BLUETOOTH, address, handler, JOB_SALE);
        setSale(amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, null);
        initProcess();
    }

    /**
     * After approval the sale is converted to EMI. The BIN check runs only when transactionType is
     * "EMI".
     */
    public QPOSListener(Context context, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, EMI emi) {
        this(context, COMM_MODE_BLUETOOTH, address, handler, JOB_SALE);
        setSale(amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, null);
        this.emiDetailsVO = emi;
        initProcess();
    }

    /**
     * Uses the mode chosen by the caller and sends an order reference to the host.
     */
    public QPOSListener(Context context, int deviceCommMode, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String orderRefNo) {
        this(context, deviceCommMode, address, handler, JOB_SALE);
        setSale(amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, orderRefNo);
        initProcess();
    }

    public QPOSListener(Context context, int deviceCommMode, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String orderRefNo, EMI emi) {
        this(context, deviceCommMode, address, handler, JOB_SALE);
        setSale(amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, orderRefNo);
        this.emiDetailsVO = emi;
        initProcess();
    }

    /**
     * Long.parseLong runs before initProcess, so a null or non-numeric option code throws
     * NumberFormatException from the constructor and no job starts. For example, "12" gives an EMI
     * holding only option code 12.
     */
    public QPOSListener(Context context, int deviceCommMode, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String paymentoptioncode, boolean emiwithcode) {
        this(context, deviceCommMode, address, handler, JOB_SALE);
        setSale(amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, null);
        this.emiDetailsVO = new EMI();
        this.emiDetailsVO.setPaymentOptionCode(Long.parseLong(paymentoptioncode));
        this.emiWithCode = emiwithcode;
        initProcess();
    }

    /** isQPOSCardReaderAvailable: connects and reports the reader ready or not detected. */
    public QPOSListener(Context context, int deviceCommMode, String bluetoothAddress, Handler handler) {
        this(context, deviceCommMode, bluetoothAddress, handler, JOB_CHECK_READER);
        initProcess();
    }

    /** getDeviceeserialNumber: the reader's pos id as QPOS_ID. */
    public QPOSListener(Context context, int deviceCommMode, String bluetoothAddress, Handler handler, boolean getTerminalId) {
        // With getTerminalId false this is the reader check job, the same as the four-argument
        // form.
        this(context, deviceCommMode, bluetoothAddress, handler, getTerminalId ? JOB_SERIAL_NUMBER : JOB_CHECK_READER);
        initProcess();
    }

    /**
     * Sets only the fixed fields. Each public constructor then adds its sale data and calls
     * initProcess last, once every field is in place.
     */
    private QPOSListener(Context context, int deviceCommMode, String address, Handler handler, int job) {
        this.context = context;
        this.deviceCommMode = deviceCommMode;
        this.address = address;
        this.qHandler = handler;
        this.job = job;
    }

    private void setSale(String amount, String transactionType, String paymentType, Customer customer, String merchantRefNo, String cashBackAmount, String orderRefNo) {
        this.amount = amount;
        this.transactionType = transactionType;
        this.customerDetails = customer;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.orderRefNo = orderRefNo;
    }

    // ------------------------------------------------------------------ connection

    private void initProcess() {
        // The whole job starts on the reader thread, so the constructor returns at once. The
        // reader's callbacks arrive on that same thread through the Handler given to setListener.
        readerHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    QPOSService.CommunicationMode mode = communicationMode(deviceCommMode);
                    qpos = mode == null ? null : QPOSService.getInstance(mode);
                    // An unknown mode, or a null instance from getInstance, ends the job at once;
                    // finished is set so nothing later is reported.
                    if (qpos == null) {
                        finished = true;
                        send(ERROR_MESSAGE, QPOS_DEVICE_NOTCONNECTED);
                        return;
                    }
                    qpos.setContext(context);
                    qpos.setListener(readerHandler(), new ReaderListener());
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], null, "Connecting to " + address, "Device connection");
                    // This only starts the connection; the job goes on when the listener reports
                    // the outcome.
                    qpos.connectBluetoothDevice(true, 30, address);
                } catch (Exception e) {
                    // An exception from the reader service is reported through fail, which also
                    // lets the reader go.
                    fail(e.getMessage());
                }
            }
        });
    }

    /**
     * The thread the jobs run on and the reader's answers arrive on, kept for the one reader the
     * reader service drives. It has a Looper, as the BLE link wants where it is first made, and
     * it keeps host calls off the caller's thread.
     */
    private static synchronized Handler readerHandler() {
        // A thread that has stopped is replaced together with its Handler. The method is
        // synchronized, so two listeners created at the same moment do not start two threads.
        if (readerThread == null || !readerThread.isAlive()) {
            readerThread = new HandlerThread("QPOSListener");
            readerThread.setDaemon(true);
            readerThread.start();
            readerThreadHandler = new Handler(readerThread.getLooper());
        }
        return readerThreadHandler;
    }

    private static QPOSService.CommunicationMode communicationMode(int deviceCommMode) {
        switch (deviceCommMode) {
            case COMM_MODE_BLUETOOTH:
                return QPOSService.CommunicationMode.BLUETOOTH;
            case COMM_MODE_BLUETOOTH_BLE:
                return QPOSService.CommunicationMode.BLUETOOTH_BLE;
            default:
                // Any other number gives null, which initProcess reports as
                // QPOS_DEVICE_NOTCONNECTED.
                return null;
        }
    }

    private void send(int what, Object obj) {
        // Messages go to the caller's Handler, so they are delivered on its thread, not on the
        // reader thread.
        qHandler.sendMessage(Message.obtain(qHandler, what, obj));
    }

    /** Ends the job: the reader is let go and no later answer of it is reported. */
    private void finish() {
        // finished is set before disconnecting, so the disconnect callback that follows finds it
        // true and sends no second error.
        finished = true;
        if (qpos != null) {
            qpos.disconnectBluetooth();
            if (onlinePending) {
                // The reader service still waits for the host's answer; with the trade ended it
                // lets the wait go without sending anything to the card.
                onlinePending = false;
                qpos.sendOnlineProcessResult("");
            }
        }
    }

    private void fail(String message) {
        // finish comes first, so the error is the last message and nothing the reader reports
        // afterwards is passed on.
        finish();
        send(ERROR_MESSAGE, message);
    }

    private void onConnected() {
        // From here on, a disconnect is reported as BLUETOOTH_DISCONNECTED instead of
        // DEVICE_NOT_DETECTED.
        connected = true;
        // The reader check needs nothing beyond the connection, so the reader is released and the
        // job ends.
        if (job == JOB_CHECK_READER) {
            finish();
            send(DISPLAY_STATUS, QPOS_DEVICE_READY);
            return;
        }
        if (job == JOB_SALE) {
            send(DISPLAY_STATUS, BLUETOOTH_CONNECTED);
        }
        // The sale and serial-number jobs both need the pos id, which arrives in onQposIdResult.
        qpos.getQposId();
    }

    private void onPosId(Hashtable<String, String> posIdTable) {
        // A null table, or a missing or empty "posId" entry, fails the job with
        // DEVICE_TERMINAL_NOT_FOUND.
        terminalId = posIdTable == null ? null : posIdTable.get("posId");
        logger.logData(Thread.currentThread().getStackTrace()[2], terminalId, "Getting Terminal Id", null);
        if (terminalId == null || terminalId.isEmpty()) {
            fail(DEVICE_TERMINAL_NOT_FOUND);
        } else if (job == JOB_SERIAL_NUMBER) {
            finish();
            send(QPOS_ID, terminalId);
        } else {
            // The pos id is kept as terminalId and later sent as the sale's terminal serial
            // number.
            startTrade();
        }
    }

    // ------------------------------------------------------------------ the trade

    private void startTrade() {
        try {
            // The server-time call runs first, as a check that the host answers. A non-200 throws
            // its status text, while a 200 without a body leaves serverTime null and ends the job
            // with DEVICE_UNKNOWN_ERROR.
            serverTimeRequest();
            if (serverTime == null) {
                throw new ServiceCallException(DEVICE_UNKNOWN_ERROR);
            }
            QPOSService.TransactionType type = readerTransactionType();
            // A transaction type readerTransactionType does not list ends the job here, before the
            // card is asked for.
            if (type == null) {
                fail(PAYMENTTYPE_NOT_AVALIABLE);
                return;
            }
            // The cashback amount goes to the reader only for a cashback sale; every other type
            // sends an empty string.
            String cashBack = type == QPOSService.TransactionType.CASHBACK ? readerAmount(cashBackAmount) : "";
            qpos.setAmount(readerAmount(amount), cashBack, QPOS_CURRENCE_CODE, type);
            // The reader's answer arrives as onDoTradeResult.
            qpos.doTrade((int) TRANSACTION_TIME_OUT);
        } catch (ServiceCallException e) {
            fail(e.getMessage());
        }
    }

    private void serverTimeRequest() throws ServiceCallException {
        baseService = PaymentServiceRequests.postEmptyRequest(context, UtilManager.getHostPaymentURL(context) + SERVER_TIME_SERVICE_PATH);
        byte[] ret = baseService.getResponse();
        logger.logData(Thread.currentThread().getStackTrace()[2], UtilManager.getHostPaymentURL(context)
                + SERVER_TIME_SERVICE_PATH, null, ISOUtil.dumpString(ret));
        if (baseService.getStatusCode() == 200) {
            if (ret != null) {
                Response responseData = (Response) ObjectMapperUtil.convertJSONToObject(ret, new Response());
                serverTime = responseData.getDateTime();
            }
        } else {
            throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
        }
    }

    /** The reader's transaction type for this sale, as N910Listener picks its EMV type. */
    private QPOSService.TransactionType readerTransactionType() {
        // EMI and VAS debit sales run on the reader as plain goods sales; only the host request
        // tells them apart.
        if (SALE.equalsIgnoreCase(transactionType) || "EMI".equalsIgnoreCase(transactionType) || VAS_SALE_DEBIT.equalsIgnoreCase(transactionType)) {
            return QPOSService.TransactionType.GOODS;
        } else if (CASH_AT_POS.equalsIgnoreCase(transactionType)) {
            return QPOSService.TransactionType.CASH;
        } else if (PRE_AUTH.equalsIgnoreCase(transactionType)) {
            return QPOSService.TransactionType.PREAUTH;
        } else if (SALE_WITH_CASH_BACK.equalsIgnoreCase(transactionType)) {
            return QPOSService.TransactionType.CASHBACK;
        }
        return null;
    }

    /**
     * The reader takes the amount in paise, digits only ("150.50" becomes "15050"); text that is no
     * number goes as it is, for the reader service to reject.
     */
    private static String readerAmount(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Rounding is half up after the decimal point moves: "150.505" gives "15051", "150"
            // gives "15000", and " 12.3 " gives "1230" once trimmed.
            return new BigDecimal(value.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private void onRequestTransactionType() {
        // Covers the same names readerTransactionType accepts, so every sale reaching here gets a
        // type. EMI goes with payment mode POS.
        if (SALE.equalsIgnoreCase(transactionType) || VAS_SALE_DEBIT.equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.Sale.toString());
            transaction.setPaymentMode(POS);
        } else if (PRE_AUTH.equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.PreAuth.toString());
            transaction.setPaymentMode(POS);
        } else if (SALE_WITH_CASH_BACK.equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.SaleWithCashBack.toString());
            transaction.setPaymentMode(POS);
            // Double.parseDouble throws for a null or non-numeric cashback amount, and the calling
            // listener's catch then ends the job.
            transaction.setOtherAmount(Double.parseDouble(cashBackAmount));
        } else if (CASH_AT_POS.equalsIgnoreCase(transactionType)) {
            transaction.setPaymentMode(CASHATPOS);
            transaction.setTransactionType(TransactionTypeEnum.CashAtPOS.toString());
        } else if ("EMI".equalsIgnoreCase(transactionType)) {
            transaction.setPaymentMode(POS);
            transaction.setTransactionType(TransactionTypeEnum.EMI.toString());
        }
        // Amount, terminal and references are set on every call. The swipe and chip paths each
        // call this once before their host sale.
        transaction.setAmount(CardReaderUtility.formatAmount(amount));
        transaction.setTerminalSerialNumber(terminalId);
        transaction.setCustomer(customerDetails);
        transaction.setMerchantRefNo(merchantRefNo);
        transaction.setOrderRefNo(orderRefNo);
    }

    private void onTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) throws ServiceCallException {
        switch (result) {
            // A chip card starts the EMV application, and the host is reached later through
            // onRequestOnlineProcess.
            case ICC:
                send(DISPLAY_STATUS, TRANSACTION_INITIATED_MSG);
                transaction.setTransactionMode(EMV);
                qpos.doEmvApp(QPOSService.EmvOption.START);
                break;
            case MCR:
                send(DISPLAY_STATUS, TRANSACTION_INITIATED_MSG);
                initSwipe(decodeData);
                break;
            // A bad swipe only informs the caller; the job is not ended.
            case BAD_SWIPE:
                send(DISPLAY_STATUS, BAD_SWIPE);
                break;
            // NONE ends the job as TIME_OUT.
            case NONE:
                fail(TIME_OUT);
                break;
            case NOT_ICC:
                fail(QPOS_EMV_TRANSACTION_NOT_ICC);
                break;
            // Every other result ends the job with TAP_NOT_AVALIABLE.
            default:
                fail(TAP_NOT_AVALIABLE);
                break;
        }
    }

    // ------------------------------------------------------------------ swipe

    private void initSwipe(Hashtable<String, String> decodeData) throws ServiceCallException {
        String maskedPAN = decodeData.get("maskedPAN");
        String serviceCode = decodeData.get("serviceCode");
        String encTrack2 = decodeData.get("encTrack2");
        if (isEmpty(encTrack2)) {
            // A reader that sends its tracks with a MAC gives them as one block.
            encTrack2 = decodeData.get("trackblock");
        }
        // All three values are needed for the host. If any is missing, the job ends with
        // CARD_NO_RESPONSE before anything is sent.
        if (isEmpty(encTrack2) || isEmpty(serviceCode) || isEmpty(maskedPAN)) {
            fail(CARD_NO_RESPONSE);
            return;
        }
        onRequestTransactionType();
        // Track 1 is optional and stays unset when absent.
        if (!isEmpty(decodeData.get("encTrack1"))) {
            cardData.setEncTrack1(decodeData.get("encTrack1"));
        }
        cardData.setEncTrack2(encTrack2);
        // The KSN is copied even when it is null.
        cardData.setKsn(decodeData.get("trackksn"));
        cardData.setMaskedData(maskedPAN);
        transaction.setTransactionMode(MSR);
        transaction.setCardData(cardData);
        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Service Code: " + serviceCode, "Transaction");
        // For EMI without an option code, the masked card number must first pass the acquirer's
        // BIN check; a failed check has already ended the job.
        if ("EMI".equalsIgnoreCase(transactionType) && !emiWithCode
                && !checkingEmiBin(maskedPan(maskedPAN), emiDetailsVO.getAcquirerId())) {
            return;
        }
        PinCheck pinCheck = new PinCheck();
        // The host decides from the masked PAN and the service code whether a PIN is needed.
        pinCheck.setPan(maskedPAN);
        pinCheck.setServiceCode(serviceCode);
        pinCheckingServicecall(pinCheck, decodeData);
    }

    private void pinCheckingServicecall(PinCheck pinCheck, Hashtable<String, String> decodeData) throws ServiceCallException {
        baseService = PaymentServiceRequests.postPinPrompt(context, pinCheck,
                UtilManager.getHostPaymentURL(context) + ISPINPROMPTNEEDED_SERVICEPATH);
        byte[] ret = baseService.getResponse();
        logger.logData(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(ret));
        // A missing body or a non-200 status throws, which ends the job through the listener's
        // catch.
        if (ret == null || baseService.getStatusCode() != 200) {
            throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
        }
        PinCheckResponse pinCheckResponse = (PinCheckResponse) ObjectMapperUtil.convertJSONToObject(ret, new PinCheckResponse());
        // The format %02X writes MAX_PIN_LEN as two uppercase hex digits; a length of 12, for
        // example, goes as "0C".
        if (pinCheckResponse.isPinRequired() && isEmpty(decodeData.get("pinBlock"))) {
            // No PIN was taken during the swipe: the reader asks for it, and onReturnGetPinResult goes on.
            qpos.getPin("", String.format("%02X", MAX_PIN_LEN));
        } else {
            // A PIN taken on the reader during the swipe goes with the sale when the card needs one.
            swipeSale(pinCheckResponse.isPinRequired() ? decodeData : null);
        }
    }

    /** The swipe's sale, with the reader's pinBlock and pinKsn when the card needs a PIN. */
    private void swipeSale(Hashtable<String, String> pin) throws ServiceCallException {
        // A null argument means no PIN, so the card data then carries no PIN block or PIN KSN.
        if (pin != null) {
            cardData.setEncPINData(pin.get("pinBlock"));
            cardData.setPinKsn(pin.get("pinKsn"));
        }
        if (!sendOnlineRequest(transaction)) {
            return;
        }
        // The code is compared exactly, not ignoring case.
        if ("00".equals(iccTransactionResponse.getResponseCode())) {
            send(DISPLAY_STATUS, TRANSACTION_COMPLETED);
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Sale Transaction Completed", "Transaction");
            if (emiDetailsVO == null) {
                finish();
                send(SWIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse));
            } else {
                // The EMI conversion sends the final message itself; type 1 marks a swipe.
                initEMITransactionRequest(1);
            }
        } else {
            // Any other code, null included, ends as SWIP_TRANSACTION_DECLINED.
            finish();
            send(SWIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse));
        }
    }

    // ------------------------------------------------------------------ chip

    private void onlineProcess(String tlv) throws ServiceCallException {
        // This flag is set before any host call, so an error from here on goes through finish,
        // which releases the reader's wait with an empty result.
        onlinePending = true;
        // The reader's TLV arrives as hex text and is stored as bytes.
        cardData.setEncICCData(ISOUtil.hex2byte(tlv));
        onRequestTransactionType();
        transaction.setTransactionMode(EMV);
        transaction.setCardData(cardData);
        // cardNo comes from onGetCardNoResult. If it never arrived, maskedPan returns null and the
        // BIN check goes with a null mask.
        if ("EMI".equalsIgnoreCase(transactionType) && !emiWithCode
                && !checkingEmiBin(maskedPan(cardNo), emiDetailsVO.getAcquirerId())) {
            return;
        }
        if (!sendOnlineRequest(transaction)) {
            return;
        }
        // The issuer's ICC data decides the path. Without it the sale is declined at once, and
        // finish releases the reader's wait empty.
        if (iccTransactionResponse.getIccdata() != null) {
            // The issuer's answer goes back to the card; the reader then gives its batch data and result.
            onlinePending = false;
            qpos.sendOnlineProcessResult(ISOUtil.hexString(iccTransactionResponse.getIccdata()));
        } else {
            finish();
            send(CHIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse));
        }
    }

    private void onTransactionResult(QPOSService.TransactionResult result) {
        switch (result) {
            // The card approved after the issuer's answer, and execute2ndGenerateAC reports this
            // to the host.
            case APPROVED:
                isTransactionApproved = true;
                transaction.setTerminalTransactionStatus(TRANSACTION_APPROVED);
                execute2ndGenerateAC();
                break;
            case DECLINED:
                // No host reference means the host never took the sale, so the decline ends the
                // job without telling the host.
                if (iccTransactionResponse.getReferenceNumber() == null) {
                    fail(TRANSACTION_DECLINED_OFFLINE);
                } else {
                    // A decline after the host took the sale is still sent to the host, with
                    // status TRANSACTION_DECLINED.
                    isTransactionApproved = false;
                    transaction.setTerminalTransactionStatus(TRANSACTION_DECLINED);
                    execute2ndGenerateAC();
                }
                break;
            case CANCEL:
                fail(QPOS_EMV_TRANSACTION_CANCEL);
                break;
            case TERMINATED:
                fail(QPOS_EMV_TRANSACTION_TERMINATED);
                break;
            case CAPK_FAIL:
                fail(QPOS_EMV_TRANSACTION_CAPK_FAIL);
                break;
            case CARD_BLOCKED_OR_NO_EMV_APPS:
                fail(QPOS_EMV_TRANSACTION_CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case SELECT_APP_FAIL:
                fail(QPOS_EMV_TRANSACTION_CARD_NOT_SUPPORTED);
                break;
            default:
                fail(EMV_TRANSACTION_DEVICE_ERROR);
                break;
        }
    }

    /** Tells the host how the card ended the trade (iccComplete), as N910Listener does after its second AC. */
    private void execute2ndGenerateAC() {
        try {
            // Batch data is taken as it stands now; if neither batch nor reversal data arrived, no
            // updated ICC data is sent.
            if (batchData != null) {
                cardData.setEncUpdatedIccData(ISOUtil.hex2byte(batchData));
            }
            transaction.setTerminalSerialNumber(terminalId);
            transaction.setTransactionMode(EMV);
            // The host reference from the sale ties this completion to that sale.
            transaction.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());
            transaction.setCardData(cardData);
            baseService = PaymentServiceRequests.postChipTransaction(context,
                    transaction, UtilManager.getHostPaymentURL(context) + CHIPRESPONSE_SERVICEPATH);
            byte[] ret = baseService.getResponse();
            if (ret != null && baseService.getStatusCode() == 200) {
                updatedIccResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret, updatedIccResponse);
                // The sale counts as approved only when the card approved and both host answers
                // are "00". For example, a card approval with completion code "05" is reported as
                // CHIP_TRANSACTION_DECLINED with status QPOS_EMV_TRANSACTION_TERMINATED.
                if (isTransactionApproved && "00".equals(iccTransactionResponse.getResponseCode())
                        && "00".equals(updatedIccResponse.getResponseCode())) {
                    if (emiDetailsVO != null) {
                        // The EMI conversion follows a chip approval and sends the final message
                        // itself.
                        initEMITransactionRequest(2);
                    } else {
                        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Chip Transaction Completed", "Transaction");
                        finish();
                        send(CHIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse));
                    }
                } else {
                    iccTransactionResponse.setTransactionStatus(QPOS_EMV_TRANSACTION_TERMINATED);
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, QPOS_EMV_TRANSACTION_TERMINATED, "Transaction");
                    finish();
                    send(CHIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse));
                }
            } else if (baseService.getStatusCode() == 500) {
                // UtilManager.formErrorResponse turns a 500 body into the error text.
                fail(UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], ret));
            } else {
                // Any other status, or a 200 without a body, gives the status code followed by
                // SOMETHING_WENT_WRONG, for example "502 : " and then that text.
                fail("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
            }
        } catch (ServiceCallException e) {
            fail(e.getMessage());
        }
    }

    // ------------------------------------------------------------------ host calls shared by both

    /** The sale request; false when it has already ended the job. */
    private boolean sendOnlineRequest(Transaction transaction) throws ServiceCallException {
        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Sending request to Online", "Transaction");
        // The sale path is the default. Pre-auth and VAS debit go to their own paths, while EMI,
        // cashback and cash at POS use the sale path.
        String path = ONLINESALE_SERVICEPATH;
        if (PRE_AUTH.equalsIgnoreCase(transactionType)) {
            path = PRE_AUTH_SERVICEPATH;
        } else if (VAS_SALE_DEBIT.equalsIgnoreCase(transactionType)) {
            path = VASSALE_SERVICEPATH;
        }
        baseService = PaymentServiceRequests.postSaleTransaction(context, UtilManager.getHostPaymentURL(context) + path, transaction);
        byte[] ret = baseService.getResponse();
        logger.logData(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(ret));
        if (baseService.getStatusCode() == 200 && ret != null) {
            // The answer is parsed into the existing response object, which later messages return.
            iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret, iccTransactionResponse);
            return true;
        } else if (baseService.getStatusCode() == 500) {
            // A 500 is a host refusal: its body is parsed and sent as TRANSACTION_FAILED, and
            // false tells the caller the job has ended.
            iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret, iccTransactionResponse);
            finish();
            send(TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse));
            return false;
        }
        // Any other status, or a 200 without a body, throws with the text "status :
        // SOMETHING_WENT_WRONG".
        throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
    }

    private boolean checkingEmiBin(String mPan, Long acquirerId) throws ServiceCallException {
        AcquirerBin acqBin = new AcquirerBin();
        acqBin.setAcquirerId(acquirerId);
        acqBin.setMaskTrack(mPan);
        baseService = PaymentServiceRequests.postEmiBin(context, UtilManager.getHostPaymentURL(context) + EMI_BIN, acqBin);
        byte[] ret = baseService.getResponse();
        logger.logData(Thread.currentThread().getStackTrace()[2], UtilManager.getHostPaymentURL(context) + EMI_BIN, null,
                ISOUtil.dumpString(ret));
        // Both 200 and 500 carry a Response body, but only a 200 with code "00" passes. A failure
        // is sent as "code : message", the reverse order of the other error texts.
        if (baseService.getStatusCode() == 200 || baseService.getStatusCode() == 500) {
            Response responseVo = (Response) ObjectMapperUtil.convertJSONToObject(ret, new Response());
            if (baseService.getStatusCode() == 200 && "00".equals(responseVo.getResponseCode())) {
                return true;
            }
            fail(responseVo.getResponseCode() + " : " + responseVo.getResponseMessage());
            return false;
        }
        throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
    }

    /** Converts the approved sale into EMI: type 1 after a swipe, 2 after a chip. */
    private void initEMITransactionRequest(int type) {
        EMITransaction eMITransaction = new EMITransaction();
        // The sale's host reference and amount carry into the EMI request, so this runs only after
        // the sale was approved.
        eMITransaction.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());
        EMI emi = new EMI();
        emi.setAcquirerId(emiDetailsVO.getAcquirerId());
        emi.setAcquirerEmiMappingId(emiDetailsVO.getAcquirerEmiMappingId());
        // By option code the EMI goes as the caller gave it: the code alone.
        eMITransaction.setEmi(emiWithCode ? emiDetailsVO : emi);
        eMITransaction.setAmount(iccTransactionResponse.getAmount());
        eMITransaction.setCustomer(customerDetails);
        send(DISPLAY_STATUS, EMI_INITIATED);
        try {
            EMITransactionResponse response = PaymentServiceRequests.sendEmiTransaction(context, eMITransaction);
            // finish runs before any result is sent, whatever the EMI answer.
            finish();
            if (response != null && "00".equals(response.getResponseCode())) {
                send(DISPLAY_STATUS, EMI_SUCCESS);
                logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "EMI Transaction Success ", "Transaction");
                if (type == 1) {
                    send(SWIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse));
                } else {
                    // After a chip sale, the completion answer's message and code are copied into
                    // the returned object.
                    send(CHIP_TRANSACTION_APPROVED, formTransactionResponse(updatedIccResponse));
                }
            } else {
                // On failure, the EMI answer's message and code replace the sale's in the returned
                // object; with no answer, both become null.
                iccTransactionResponse.setResponseMessage(response == null ? null : response.getResponseMessage());
                iccTransactionResponse.setResponseCode(response == null ? null : response.getResponseCode());
                send(TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse));
            }
        } catch (ServiceCallException e) {
            fail(e.getMessage());
        }
    }

    private ICCTransactionResponse formTransactionResponse(ICCTransactionResponse response) {
        // Always returns iccTransactionResponse itself: its ICC data is cleared and the given
        // response's message and code are copied in. Passing updatedIccResponse therefore sends
        // the sale object carrying the completion's text.
        iccTransactionResponse.setIccdata(null);
        iccTransactionResponse.setResponseMessage(response.getResponseMessage());
        iccTransactionResponse.setResponseCode(response.getResponseCode());
        return iccTransactionResponse;
    }

    /** The card number masked with F from the seventh digit to the last four, as for the EMI BIN check. */
    private static String maskedPan(String pan) {
        if (pan == null) {
            return null;
        }
        return UtilManager.getMaskedPAN(pan, FIRST_SIX_CHARACTER, pan.length() - LAST_FOUR_CHARACTER, 'F');
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // ------------------------------------------------------------------ asking the cardholder

    /** Several applications on the card: the cardholder picks one from a list, as on the N910. */
    private void selectApplication(final ArrayList<String> appList) {
        // With one application or none, index 0 is chosen without asking the cardholder.
        if (appList.size() <= 1) {
            qpos.selectEmvApp(0);
            return;
        }
        // The caller also gets the list. The dialog needs context to be an Activity; otherwise the
        // cast fails and onRequestSelectEmvApp's catch ends the job.
        send(QPOS_EMV_MULITPLE_APPLICATION, appList);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled, so it closes only when an item is picked; the
                // choice goes to the reader from the UI thread.
                new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("Please Select")
                        .setCancelable(false)
                        .setItems(appList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                dialog.dismiss();
                                qpos.selectEmvApp(position);
                            }
                        })
                        .show();
            }
        });
    }

    /** The card asks for its PIN: the cardholder types it, or leaves it empty to go without. */
    private void showPinDialog() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Numeric, hidden input, limited to MAX_PIN_LEN digits.
                final EditText edtPin = new EditText(context);
                edtPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                edtPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PIN_LEN)});
                new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(INPUT_PIN)
                        .setView(edtPin)
                        .setCancelable(false)
                        .setPositiveButton(OK_BUTTON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The typed digits go to the reader service as text, from the UI
                                // thread.
                                qpos.sendPinEntryResult(edtPin.getText().toString());
                            }
                        })
                        .setNegativeButton(CANCEL_BUTTON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel calls cancelPin instead of sending a PIN.
                                qpos.cancelPin();
                            }
                        })
                        .show();
            }
        });
    }

    private static String errorText(QPOSService.Error error) {
        // Maps reader errors to the text fail sends. INPUT_INVALID and AMOUNT_OUT_OF_LIMIT share
        // one text, and any error not listed becomes DEVICE_UNKNOWN_ERROR.
        switch (error) {
            case CMD_NOT_AVAILABLE:
                return QPOS_CMD_NOT_AVAILABLE;
            case CMD_TIMEOUT:
                return QPOS_DEVICE_NO_RESPONSE;
            case INPUT_OUT_OF_RANGE:
                return QPOS_INPUT_OUT_OF_RANGE;
            case INPUT_INVALID_FORMAT:
                return QPOS_INPUT_INVALID_FORMAT;
            case INPUT_ZERO_VALUES:
                return QPOS_INPUT_ZERO_VALUES;
            case INPUT_INVALID:
            case AMOUNT_OUT_OF_LIMIT:
                return QPOS_INPUT_INVALID;
            case CASHBACK_NOT_SUPPORTED:
                return QPOS_CASHBACK_NOT_SUPPORTED;
            case CRC_ERROR:
                return QPOS_CRC_ERROR;
            case COMM_ERROR:
                return QPOS_COMM_ERROR;
            case MAC_ERROR:
                return QPOS_MAC_ERROR;
            case TIMEOUT:
                return TIME_OUT;
            case ICC_ONLINE_TIMEOUT:
                return QPOS_TIMEOUT;
            case EMV_CAPK_CFG_ERROR:
                return QPOS_EMV_TRANSACTION_CAPK_FAIL;
            default:
                return DEVICE_UNKNOWN_ERROR;
        }
    }

    private static String displayText(QPOSService.Display display) {
        // Returns null for displays with no text here. onRequestDisplay then ignores them, except
        // TRY_ANOTHER_INTERFACE.
        switch (display) {
            case PLEASE_WAIT:
                return PLEASE_WAIT_TEXT;
            case REMOVE_CARD:
                return PLEASE_REMOVE_CARD_TEXT;
            case PROCESSING:
                return PROCESSING_TEXT;
            case INPUT_PIN_ING:
            case INPUT_OFFLINE_PIN_ONLY:
                return INPUT_PIN;
            case MAG_TO_ICC_TRADE:
                return QPOS_MAG_TO_ICC_TRADE_TEXT;
            default:
                return null;
        }
    }

    private static int displayCode(QPOSService.Display display) {
        // Called only for displays that have text, so the default covers just the two PIN
        // displays.
        switch (display) {
            case PLEASE_WAIT:
                return QPOS_PLEASE_WAIT;
            case REMOVE_CARD:
                return QPOS_REMOVE_CARD;
            case PROCESSING:
                return QPOS_PROCESSING;
            case MAG_TO_ICC_TRADE:
                return QPOS_MAG_TO_ICC_TRADE;
            default:
                return QPOS_INPUT_PIN_ING;
        }
    }

    // ------------------------------------------------------------------ the reader's answers

    /** What the reader service reports, on readerThread. Once the job has ended nothing more is reported. */
    private class ReaderListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestQposConnected() {
            // Each callback checks finished first, so a callback already queued on the reader
            // thread when the job ended does nothing.
            if (!finished) {
                onConnected();
            }
        }

        @Override
        public void onRequestQposDisconnected() {
            if (!finished) {
                // Before a connection this means the reader was not found; after one, it means the
                // link dropped.
                fail(connected ? BLUETOOTH_DISCONNECTED : DEVICE_NOT_DETECTED);
            }
        }

        @Override
        public void onRequestNoQposDetected() {
            if (!finished) {
                fail(DEVICE_NOT_DETECTED);
            }
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            if (!finished) {
                onPosId(posIdTable);
            }
        }

        @Override
        public void onRequestWaitingUser() {
            if (!finished) {
                send(QPOS_INSERT_CARD, INSERT_OR_SWIPE_CARD);
            }
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            if (finished) {
                return;
            }
            try {
                onTradeResult(result, decodeData);
            } catch (Exception e) {
                logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, e.getMessage(), "Transaction");
                fail(e.getMessage());
            }
        }

        @Override
        public void onError(QPOSService.Error errorState) {
            // A reset the reader reports goes on with the request; every other error ends it.
            if (!finished && errorState != QPOSService.Error.DEVICE_RESET) {
                fail(errorText(errorState));
            }
        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
            String text = displayText(displayMsg);
            if (!finished && text != null) {
                send(displayCode(displayMsg), text);
            } else if (!finished && displayMsg == QPOSService.Display.TRY_ANOTHER_INTERFACE) {
                send(DISPLAY_STATUS, TRY_ANOTHER_INTERFACE);
            }
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            if (finished) {
                return;
            }
            try {
                selectApplication(appList);
            } catch (Exception e) {
                fail(DEVICE_UNKNOWN_ERROR);
            }
        }

        @Override
        public void onRequestSetPin() {
            if (finished) {
                return;
            }
            try {
                showPinDialog();
            } catch (Exception e) {
                fail(QPOS_INPUT_PIN_FAILED);
            }
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
            // Stored even after the job ended; only onlineProcess reads it, for the EMI BIN check.
            QPOSListener.this.cardNo = cardNo;
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            if (finished) {
                return;
            }
            try {
                onlineProcess(tlv);
            } catch (Exception e) {
                logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, e.getMessage(), "Transaction");
                // Host failures keep their text, while other exceptions become
                // DEVICE_UNKNOWN_ERROR.
                fail(e instanceof ServiceCallException ? e.getMessage() : DEVICE_UNKNOWN_ERROR);
            }
        }

        @Override
        public void onRequestBatchData(String tlv) {
            // Batch and reversal data both land in batchData, which is read when
            // execute2ndGenerateAC runs.
            batchData = tlv;
        }

        @Override
        public void onReturnReversalData(String tlv) {
            batchData = tlv;
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
            if (!finished) {
                onTransactionResult(transactionResult);
            }
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
            if (finished) {
                return;
            }
            try {
                // The reader's PIN result, with pinBlock and pinKsn, goes straight into the swipe
                // sale.
                swipeSale(result);
            } catch (Exception e) {
                logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, e.getMessage(), "Transaction");
                fail(e.getMessage());
            }
        }
    }
}
