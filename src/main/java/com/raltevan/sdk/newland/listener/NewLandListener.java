/*
 * Runs one card sale on a reader reached through a DeviceManager, from connecting to the last
 * Handler message. The background thread connects, takes the reader's modules, sets the reader
 * clock from the host's server time and opens the card reader. A swipe then goes through
 * initSwipe, and an inserted chip goes through initEMV, whose EmvTransListener callbacks carry the
 * host call, the card's second issuance and the completion call. One Transaction, one CardData and
 * the response objects are filled step by step along that path, so each step depends on the fields
 * set by the earlier ones. Every ending closes the device link, and a sale with EMI details is
 * converted by a further host call after approval.
 */
package com.raltevan.sdk.newland.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.newland.mpos.payswiff.mtype.Device;
import com.newland.mpos.payswiff.mtype.DeviceManager;
import com.newland.mpos.payswiff.mtype.ModuleType;
import com.newland.mpos.payswiff.mtype.module.common.cardreader.CardReader;
import com.newland.mpos.payswiff.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvControllerListener;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvModule;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvTransController;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvTransInfo;
import com.newland.mpos.payswiff.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mpos.payswiff.mtype.module.common.pin.PinInput;
import com.newland.mpos.payswiff.mtype.module.common.pin.PinInputEvent;
import com.newland.mpos.payswiff.mtype.module.common.swiper.SwipResult;
import com.newland.mpos.payswiff.mtype.module.common.swiper.Swiper;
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
import java.util.Date;
import java.util.concurrent.TimeUnit;

import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.PaymentServiceRequests;

/**
 * A card sale on the ME30S reader, linked over Bluetooth. Every constructor starts the work on a thread of its own;
 * results reach the caller only through the Handler, with the same codes as the N910 path: -2 status, -1 error,
 * 1001/1002 chip approved/declined, 1003 swipe approved, 1032 failed, 1034 pending. A link lost on the way is
 * reported by DeviceCloseListener (-1), and this class then sends nothing more.
 */
public class NewLandListener implements PaymentTransactionConstants, PaymentApi {

    private final Context context;
    private final Handler nHandler;
    private final String address;
    private final String amount;
    private final String transactionType;
    private final Customer customerDetails;
    private final String merchantRefNo;
    private final String cashBackAmount;
    /**
     * Null unless a constructor that takes orderRefNo was used; setTransactionDetails copies it
     * into the transaction.
     */
    private String orderRefNo;
    private EMI emiDetailsVO;
    /**
     * Set only by the payment-option-code constructor; when it is non-null, both card paths skip
     * the EMI BIN check and the code is passed on in the EMI conversion.
     */
    private Long paymentOptionCode;
    private DeviceManager deviceManager;
    private CardReader cardReader;
    private Swiper swiper;
    private EmvModule emvModule;
    private PinInput pinInput;
    /**
     * The last HTTP client used; every request replaces it, and its status code is read right
     * after each call.
     */
    private HttpServiceClient baseService;
    /**
     * The reader's serial number, sent as the terminal serial number; null stops the trade in
     * getDevInfo.
     */
    private String terminalId;
    private Date serverTime;
    /**
     * The card's final decision from onEmvFinished; execute2ndGenerateAC approves only if this and
     * both host codes agree.
     */
    private boolean isTransactionApproved;
    /**
     * Filled across the whole trade, together with cardData, which collects the tracks, the PIN
     * block and the ICC data.
     */
    private final Transaction transaction = new Transaction();
    private final CardData cardData = new CardData();
    /**
     * Replaced by the sale reply, and also the object carried by every final Handler message,
     * through formTransactionResponse.
     */
    private ICCTransactionResponse iccTransactionResponse = new ICCTransactionResponse();
    /**
     * Holds the iccComplete reply of a chip sale.
     */
    private ICCTransactionResponse updatedIccResponse = new ICCTransactionResponse();
    private final static PaymentLogger logger = new AppLogger(NewLandListener.class);

    public NewLandListener(Context context, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount) {
        this(context, address, handler, amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, null, null, null);
    }

    public NewLandListener(Context context, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, EMI emi) {
        this(context, address, handler, amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, null, emi, null);
    }

    public NewLandListener(Context context, int deviceCommMode, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String orderRefNo) {
        this(context, address, handler, amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, orderRefNo, null, null);
    }

    public NewLandListener(Context context, int deviceCommMode, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String orderRefNo, EMI emi) {
        this(context, address, handler, amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, orderRefNo, emi, null);
    }

    /** EMI by payment option code; the boolean only tells this form from the orderRefNo one. */
    public NewLandListener(Context context, int deviceCommMode, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String paymentoptioncode, boolean emiwithcode) {
        // A code that is not a whole number makes Long.parseLong throw NumberFormatException here,
        // before the thread starts, so nothing reaches the Handler.
        this(context, address, handler, amount, transactionType, paymentType, setCustomerDetails, merchantRefNo, cashBackAmount, null, null, Long.parseLong(paymentoptioncode));
    }

    /** With a payment option code, the EMI is one that carries just that code. */
    private NewLandListener(Context context, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String orderRefNo, EMI emi, Long paymentOptionCode) {
        this.context = context;
        this.address = address;
        this.nHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.orderRefNo = orderRefNo;
        this.paymentOptionCode = paymentOptionCode;
        // The caller's emi is replaced by one that holds only the code; its acquirer id and
        // mapping id stay unset and are sent that way by initEMITransactionRequest.
        if (paymentOptionCode != null) {
            emi = new EMI();
            emi.setPaymentOptionCode(paymentOptionCode);
        }
        this.emiDetailsVO = emi;
        // Returns at once, and the work continues on the thread started here, so device and host
        // failures never surface from the constructor.
        initProcess();
    }

    private void initProcess() {
        // The connect, the host calls and the waits on reader events all block, and they run in
        // sequence on this one thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceManager = new DeviceManager();
                    // DeviceCloseListener gets the Handler so that a link dropped later in the
                    // trade is reported without this class.
                    deviceManager.connect(context, address, new DeviceCloseListener(nHandler));
                } catch (RuntimeException e) {
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], null, e.getMessage(), "Device connection");
                    // Sent directly rather than through sendError, which sends only while a live
                    // device exists, and nothing is connected at this point.
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, DEVICE_NOT_DETECTED));
                    return;
                }
                try {
                    // The module handles are taken once here and used by every later step.
                    Device device = deviceManager.getDevice();
                    cardReader = device.getCardReader();
                    swiper = device.getSwiper();
                    emvModule = device.getEmvModule();
                    pinInput = device.getPinInput();
                    terminalId = device.getDeviceInfo().getSN();
                    getDevInfo(device);
                } catch (Exception e) {
                    // Ends failures from the module lookups, the serial number and getDevInfo's
                    // own checks; initTransaction catches its own failures.
                    sendError(e.getMessage());
                }
            }
        }).start();
    }

    private void getDevInfo(Device device) throws ServiceCallException {
        // The host's time is fetched first and written to the reader clock before the card read
        // starts; a missing time stops the trade with DEVICE_UNKNOWN_ERROR.
        serverTimeRequest();
        if (serverTime == null) {
            throw new ServiceCallException(DEVICE_UNKNOWN_ERROR);
        }
        device.setDeviceDate(UtilManager.convertStringFormatToDateandTime(serverTime.getTime()));
        // Checked only after the clock is set, so a reader with no serial number still gets its
        // date updated before the trade stops.
        if (terminalId == null) {
            throw new ServiceCallException(DEVICE_TERMINAL_NOT_FOUND);
        }
        // From here the whole trade continues inside initTransaction on this thread.
        initTransaction(false);
    }

    private void serverTimeRequest() throws ServiceCallException {
        baseService = PaymentServiceRequests.postEmptyRequest(context, UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/serverTime");
        byte[] ret = baseService.getResponse();
        // Any status other than 200 becomes a ServiceCallException such as "404 : " followed by
        // SOMETHING_WENT_WRONG.
        if (baseService.getStatusCode() != 200) {
            throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
        }
        Response responseData = (Response) ObjectMapperUtil.convertJSONToObject(ret, new Response());
        // Null when the reply carries no date and time, which getDevInfo treats as an error.
        serverTime = responseData.getDateTime();
    }

    /** Asks the reader for a card: swipe or insert, or insert only once a chip card was swiped. */
    private void initTransaction(boolean chipOnly) {
        try {
            // startWait blocks until the reader reports a card or a failure, or until
            // TRANSACTION_TIME_OUT seconds pass; the event is then read from the holder.
            EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
            if (chipOnly) {
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "It's a chip card. Swipe not allowed.Please Insert Card"));
                // Only the chip reader is asked for here.
                cardReader.openCardReader(new ModuleType[]{ModuleType.COMMON_ICCARDREADER}, TRANSACTION_TIME_OUT, TimeUnit.SECONDS, listener);
            } else {
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, INSERT_OR_SWIPE_CARD));
                cardReader.openCardReader(new ModuleType[]{ModuleType.COMMON_ICCARDREADER, ModuleType.COMMON_SWIPER}, TRANSACTION_TIME_OUT, TimeUnit.SECONDS, listener);
            }
            listener.startWait();
            OpenCardReaderEvent event = listener.event;
            // Any unsuccessful open, whatever its cause, is reported as TIME_OUT.
            if (!event.isSuccess()) {
                sendError(TIME_OUT);
                return;
            }
            nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, TRANSACTION_INITIATED_MSG));
            // Sets the transaction type and payment mode before either path builds the request; on
            // the nested chip-only call it sets the same values again.
            onRequestTransactionType();
            if (event.getOpenedCardReader() == ModuleType.COMMON_SWIPER) {
                SwipResult swipResult = swiper.readEncryptResult();
                // A swiped card whose result marks it as a chip card is not taken by swipe, and
                // the reader is reopened for insert only.
                if (swipResult != null && swipResult.isICCard()) {
                    initTransaction(true);
                } else {
                    initSwipe(swipResult);
                }
            } else {
                initEMV();
            }
        } catch (ServiceCallException e) {
            sendError(e.getMessage());
        } catch (Exception e) {
            // Any other failure, including an interrupted wait or an error in the swipe path, is
            // reported as TIME_OUT.
            sendError(TIME_OUT);
        }
    }

    private void initSwipe(SwipResult swipResult) throws ServiceCallException, InterruptedException {
        // Track 2, service code and account number are required; track 1 is optional and is sent
        // only when present.
        if (swipResult == null || swipResult.getSecondTrackData() == null || swipResult.getServiceCode() == null
                || swipResult.getAcctNo() == null) {
            sendError(CARD_NO_RESPONSE);
            return;
        }
        transaction.setAmount(CardReaderUtility.formatAmount(amount));
        if (swipResult.getFirstTrackData() != null) {
            cardData.setEncTrack1(ISOUtil.hexString(swipResult.getFirstTrackData()));
        }
        cardData.setEncTrack2(ISOUtil.hexString(swipResult.getSecondTrackData()));
        cardData.setKsn(ISOUtil.hexString(swipResult.getKsn()));
        // "MSR" marks the swipe; this also copies the terminal, customer, reference and card
        // fields into the transaction.
        setTransactionDetails("MSR");
        String acctNo = swipResult.getAcctNo();
        // Only an EMI sale without a payment option code is checked; on false, checkingEmiBin has
        // already sent the error and closed the link, so the trade just stops.
        if ("EMI".equalsIgnoreCase(transactionType) && paymentOptionCode == null
                && !checkingEmiBin(CardReaderUtility.getMaskedPAN(acctNo, 6, acctNo.length() - 4, 'F'), emiDetailsVO.getAcquirerId())) {
            return;
        }
        PinCheck pinCheck = new PinCheck();
        pinCheck.setPan(acctNo);
        pinCheck.setServiceCode(swipResult.getServiceCode());
        // The host decides from the full account number and service code whether a PIN is needed.
        baseService = PaymentServiceRequests.postPinPrompt(context, pinCheck, UtilManager.getHostPaymentURL(context) + "/payments/isPinPromptRequest");
        byte[] ret = baseService.getResponse();
        if (baseService.getStatusCode() != 200) {
            throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
        }
        PinCheckResponse pinCheckResponse = (PinCheckResponse) ObjectMapperUtil.convertJSONToObject(ret, new PinCheckResponse());
        // On false, readPin has already sent the cancel or timeout error and closed the link.
        if (pinCheckResponse.isPinRequired() && !readPin(acctNo)) {
            return;
        }
        // False means a 500 reply, already reported through sendError.
        if (!sendOnlineRequest()) {
            return;
        }
        // "00" is the only approval; any other code goes to TRANSACTION_FAILED with the host's
        // code and message.
        if ("00".equalsIgnoreCase(iccTransactionResponse.getResponseCode())) {
            nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, TRANSACTION_COMPLETED));
            // Without EMI details the approval goes out now; with them, the EMI conversion decides
            // between approval and TRANSACTION_FAILED.
            if (emiDetailsVO == null) {
                nHandler.sendMessage(Message.obtain(nHandler, SWIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
            } else {
                initEMITransactionRequest(SWIP_TRANSACTION_APPROVED, iccTransactionResponse);
            }
        } else {
            nHandler.sendMessage(Message.obtain(nHandler, TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse)));
        }
        // Reached on every host answer; disconnectDevice does nothing if the link is already
        // closed.
        disconnectDevice();
    }

    /** The cardholder keys the PIN in on the reader; false when nothing is to be sent. */
    private boolean readPin(String acctNo) throws InterruptedException {
        EventHolder<PinInputEvent> listener = new EventHolder<PinInputEvent>();
        nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, INPUT_PIN));
        // At most PIN_MAX_LENGTH digits within PIN_TIME_OUT seconds; the account number goes in
        // with the entry.
        pinInput.startStandardPinInput(acctNo, PIN_MAX_LENGTH, PIN_TIME_OUT, TimeUnit.SECONDS, listener);
        listener.startWait();
        PinInputEvent event = listener.event;
        if (event.isSuccess()) {
            // A successful entry of zero digits leaves no PIN block and no PIN KSN in cardData,
            // and the sale goes on without them.
            if (event.getInputLen() > 0) {
                cardData.setEncPINData(ISOUtil.hexString(event.getEncrypPin()));
                cardData.setPinKsn(ISOUtil.hexString(event.getKsn()));
            }
            return true;
        }
        // A cancel on the reader gives EMV_TRANSACTION_CANCEL; any other failure gives TIMEOUT.
        sendError(event.isUserCanceled() ? EMV_TRANSACTION_CANCEL : TIMEOUT);
        return false;
    }

    private void initEMV() {
        EmvTransController controller = emvModule.getEmvTransController(new EmvTransListener());
        // A non-numeric amount throws NumberFormatException here, which initTransaction reports as
        // TIME_OUT.
        BigDecimal amt = new BigDecimal(amount);
        if ("Sale".equalsIgnoreCase(transactionType) || "EMI".equalsIgnoreCase(transactionType)
                || "vasSale".equalsIgnoreCase(transactionType) || "PreAuth".equalsIgnoreCase(transactionType)) {
            // EMV transaction type 0x00 is a purchase, 0x01 is cash and 0x09 is purchase with
            // cashback, the only case that passes an other amount.
            controller.startEmv(0x00, amt, BigDecimal.ZERO);
        } else if ("CashAtPOS".equalsIgnoreCase(transactionType)) {
            controller.startEmv(0x01, amt, BigDecimal.ZERO);
        } else if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
            controller.startEmv(0x09, amt, new BigDecimal(cashBackAmount));
        } else {
            // Any other type ends the trade before the card is used.
            sendError(PAYMENTTYPE_NOT_AVALIABLE);
        }
    }

    /**
     * Receives the reader's EMV steps: onRequestOnline when the card asks to go online,
     * onEmvFinished when the card's run ends, and onError on failure.
     */
    class EmvTransListener implements EmvControllerListener {

        @Override
        public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) {
            try {
                // The card's ICC data from this point goes into the sale request;
                // execute2ndGenerateAC later adds the data from the end of the run.
                cardData.setEncICCData(transInfo.getIccData());
                transaction.setAmount(Double.parseDouble(amount));
                setTransactionDetails("EMV");
                String cardNo = transInfo.getCardNo();
                // As on the swipe path, a false BIN check has already sent the error, and no
                // secondIssuance follows.
                if ("EMI".equalsIgnoreCase(transactionType) && paymentOptionCode == null
                        && !checkingEmiBin(UtilManager.getMaskedPAN(cardNo, 6, cardNo.length() - 4, 'F'), emiDetailsVO.getAcquirerId())) {
                    return;
                }
                if (!sendOnlineRequest()) {
                    return;
                }
                if (iccTransactionResponse.getIccdata() != null) {
                    // Takes the third and fourth bytes of the host's ICC data as hex: if it begins
                    // 8A 02 30 30, the hex is "8A023030", characters 4 to 8 are "3030", and
                    // hexToAscii gives "00".
                    String rc = ISOUtil.hexString(iccTransactionResponse.getIccdata()).substring(4, 8);
                    SecondIssuanceRequest request = new SecondIssuanceRequest();
                    request.setAuthorisationResponseCode(ISOUtil.hexToAscii(rc));
                    // The full host ICC data goes back to the card as field 55 for its second
                    // decision.
                    request.setField55(iccTransactionResponse.getIccdata());
                    controller.secondIssuance(request);
                } else {
                    // With no ICC data from the host, the chip sale ends as declined without a
                    // second issuance to the card.
                    nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse)));
                    disconnectDevice();
                }
            } catch (ServiceCallException e) {
                sendError(e.getMessage());
            } catch (Exception e) {
                // Any other failure, such as ICC data shorter than 4 bytes in the substring above,
                // becomes DEVICE_UNKNOWN_ERROR.
                sendError(DEVICE_UNKNOWN_ERROR);
            }
        }

        @Override
        public void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) {
            isTransactionApproved = isSuccess;
            // The card's decision is recorded in both the request and the response before the
            // completion call.
            transaction.setTerminalTransactionStatus(isSuccess ? "APPROVED" : "DECLINED");
            iccTransactionResponse.setTransactionStatus(isSuccess ? "APPROVED" : "DECLINED");
            execute2ndGenerateAC(transInfo);
        }

        @Override
        public void onError(EmvTransController controller, Exception exception) {
            // Ends the trade with the exception's message; no completion call is made.
            sendError(exception.getMessage());
        }
    }

    private void onRequestTransactionType() {
        // vasSale is sent as a Sale type and differs only in the endpoint chosen by
        // sendOnlineRequest.
        if ("Sale".equalsIgnoreCase(transactionType) || "vasSale".equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.Sale.toString());
            transaction.setPaymentMode("POS");
        } else if ("PreAuth".equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.PreAuth.toString());
            transaction.setPaymentMode("POS");
        } else if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.SaleWithCashBack.toString());
            transaction.setPaymentMode("POS");
        } else if ("CashAtPOS".equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.CashAtPOS.toString());
            // CashAtPOS is the only type with a payment mode other than POS.
            transaction.setPaymentMode("CashAtPOS");
        } else if ("EMI".equalsIgnoreCase(transactionType)) {
            transaction.setTransactionType(TransactionTypeEnum.EMI.toString());
            transaction.setPaymentMode("POS");
        }
    }

    private void setTransactionDetails(String transactionMode) {
        transaction.setTransactionMode(transactionMode);
        transaction.setTerminalSerialNumber(terminalId);
        transaction.setCustomer(customerDetails);
        transaction.setMerchantRefNo(merchantRefNo);
        transaction.setOrderRefNo(orderRefNo);
        transaction.setCardData(cardData);
        if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
            // The cashback amount is parsed only for this type, so for other types cashBackAmount
            // may be null.
            transaction.setOtherAmount(Double.parseDouble(cashBackAmount));
        }
    }

    /**
     * Whether the acquirer takes the card for EMI. By payment option code the host picks the acquirer, so there is
     * none to check the card against here.
     */
    private boolean checkingEmiBin(String mPan, Long acquirerId) throws ServiceCallException {
        AcquirerBin acqBin = new AcquirerBin();
        acqBin.setAcquirerId(acquirerId);
        acqBin.setMaskTrack(mPan);
        baseService = PaymentServiceRequests.postEmiBin(context, UtilManager.getHostPaymentURL(context) + "/emi/bin", acqBin);
        byte[] ret = baseService.getResponse();
        // A 500 body is parsed too, so the host's own code and message reach the Handler; a 200
        // reply with code "05", for example, sends "05 : " plus the message and returns false.
        if (baseService.getStatusCode() == 200 || baseService.getStatusCode() == 500) {
            Response responseVo = (Response) ObjectMapperUtil.convertJSONToObject(ret, new Response());
            if (baseService.getStatusCode() == 200 && "00".equalsIgnoreCase(responseVo.getResponseCode())) {
                return true;
            }
            sendError(responseVo.getResponseCode() + " : " + responseVo.getResponseMessage());
            return false;
        }
        // Any other status throws, and the caller's catch turns it into an error.
        throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
    }

    /** Sends the sale to the host; true when the host answered (approved or declined) in iccTransactionResponse. */
    private boolean sendOnlineRequest() throws ServiceCallException {
        // PreAuth and vasSale have their own endpoints; every other type, EMI and cashback
        // included, posts to /payments/sale.
        if ("PreAuth".equalsIgnoreCase(transactionType)) {
            baseService = PaymentServiceRequests.postSaleTransaction(context, UtilManager.getHostPaymentURL(context) + "/payments/preAuth", transaction);
        } else if ("vasSale".equalsIgnoreCase(transactionType)) {
            baseService = PaymentServiceRequests.postSaleTransaction(context, UtilManager.getHostPaymentURL(context) + "/payments/vassale", transaction);
        } else {
            baseService = PaymentServiceRequests.postSaleTransaction(context, UtilManager.getHostPaymentURL(context) + "/payments/sale", transaction);
        }
        byte[] ret = baseService.getResponse();
        if (baseService.getStatusCode() == 200) {
            // On 200 the reply is the sale answer, and the caller reads approval or decline from
            // its response code.
            iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret, iccTransactionResponse);
            return true;
        } else if (baseService.getStatusCode() == 500) {
            iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret, iccTransactionResponse);
            // A 500 is parsed for the host's code and message and ends the trade here.
            sendError(iccTransactionResponse.getResponseCode() + " : " + iccTransactionResponse.getResponseMessage());
            return false;
        }
        throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
    }

    private void execute2ndGenerateAC(EmvTransInfo transInfo) {
        try {
            // The ICC data from the end of the card's run, sent with the host's reference number
            // so /payments/iccComplete can match it to the sale.
            cardData.setEncUpdatedIccData(transInfo.getIccData());
            transaction.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());
            transaction.setCardData(cardData);
            baseService = PaymentServiceRequests.postChipTransaction(context, transaction, UtilManager.getHostPaymentURL(context) + "/payments/iccComplete");
            byte[] ret = baseService.getResponse();
            if (baseService.getStatusCode() == 200) {
                updatedIccResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret, updatedIccResponse);
                // Approval needs all three: the card's final decision, "00" on the sale and "00"
                // on the completion; if any one fails, it is a decline.
                if (isTransactionApproved && "00".equalsIgnoreCase(iccTransactionResponse.getResponseCode())
                        && "00".equalsIgnoreCase(updatedIccResponse.getResponseCode())) {
                    if (emiDetailsVO != null) {
                        initEMITransactionRequest(CHIP_TRANSACTION_APPROVED, updatedIccResponse);
                    } else {
                        // A plain approval carries the sale's own code and message; only the EMI
                        // path carries the completion reply.
                        nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
                    }
                } else {
                    // Overwrites the APPROVED status set in onEmvFinished, so a host refusal after
                    // a card approval reaches the Handler as terminated.
                    iccTransactionResponse.setTransactionStatus(EMV_TRANSACTION_TERMINATED);
                    nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse)));
                }
                disconnectDevice();
            } else if (baseService.getStatusCode() == 500) {
                sendError(UtilManager.errorMessage(ret));
            } else {
                sendError("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
            }
        } catch (ServiceCallException e) {
            // Closes the link first and sends TRANSACTION_PENDING directly, so the message goes
            // out even though no live device remains.
            disconnectDevice();
            nHandler.sendMessage(Message.obtain(nHandler, TRANSACTION_PENDING, e.getMessage()));
        } catch (Exception e) {
            sendError(SOMETHING_WENT_WRONG);
        }
    }

    /** Converts the approved sale to EMI; approvedCode is what the Handler gets when the host converts it. */
    private void initEMITransactionRequest(int approvedCode, ICCTransactionResponse approved) {
        // Tied to the sale by the host's reference number, with the amount taken from the sale
        // reply rather than the local amount string.
        EMITransaction eMITransaction = new EMITransaction();
        eMITransaction.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());
        EMI emi = new EMI();
        emi.setAcquirerId(emiDetailsVO.getAcquirerId());
        emi.setAcquirerEmiMappingId(emiDetailsVO.getAcquirerEmiMappingId());
        emi.setPaymentOptionCode(paymentOptionCode);
        eMITransaction.setEmi(emi);
        eMITransaction.setAmount(iccTransactionResponse.getAmount());
        eMITransaction.setCustomer(customerDetails);
        nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Please wait.. EMI Initiated."));
        try {
            EMITransactionResponse eMITransactionResponse = PaymentServiceRequests.sendEmiTransaction(context, eMITransaction);
            if ("00".equalsIgnoreCase(eMITransactionResponse.getResponseCode())) {
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Congrats! Your transaction successfully converted into EMI."));
                nHandler.sendMessage(Message.obtain(nHandler, approvedCode, formTransactionResponse(approved)));
            } else {
                // On refusal, the EMI host's code and message replace the sale's, and the Handler
                // gets TRANSACTION_FAILED even though the sale itself was approved.
                iccTransactionResponse.setResponseMessage(eMITransactionResponse.getResponseMessage());
                iccTransactionResponse.setResponseCode(eMITransactionResponse.getResponseCode());
                nHandler.sendMessage(Message.obtain(nHandler, TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse)));
            }
        } catch (ServiceCallException e) {
            // Sent directly, not through sendError; both callers close the link afterwards.
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, e.getMessage()));
        }
    }

    private ICCTransactionResponse formTransactionResponse(ICCTransactionResponse response) {
        // Every final message carries this same object, with ICC data cleared and code and message
        // copied from the given response; passing iccTransactionResponse itself only clears the
        // ICC data.
        iccTransactionResponse.setIccdata(null);
        iccTransactionResponse.setResponseMessage(response.getResponseMessage());
        iccTransactionResponse.setResponseCode(response.getResponseCode());
        return iccTransactionResponse;
    }

    private boolean isDeviceAlive() {
        // Relies on deviceManager, which initProcess sets before any step that can reach this.
        return deviceManager.getDevice() != null && deviceManager.getDevice().isAlive();
    }

    /**
     * Ends the trade with -1 and the text, and closes the link. With the link already lost, DeviceCloseListener has
     * reported it and nothing more is sent.
     */
    private void sendError(String message) {
        if (isDeviceAlive()) {
            disconnectDevice();
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, message));
        }
    }

    private void disconnectDevice() {
        // After the link is closed, further calls do nothing.
        if (isDeviceAlive()) {
            deviceManager.disconnect();
        }
    }
}
