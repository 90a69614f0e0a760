/*
 * Runs one card payment on a card terminal. A worker thread connects the device, loads the EMV
 * application and CA key tables once, sets the device clock from server time, then waits for a
 * swipe, chip insert or tap. Swipes go through a host PIN-prompt check, optional PIN pad entry and
 * an online sale post. Chip and tap cards run the EMV kernel, whose callbacks in
 * EmvControllerListener post encrypted ICC data; contact cards then finish with second issuance
 * and an iccComplete post. Every outcome reaches the caller as a Message on nHandler, and
 * Transaction, cardData and the response objects are shared by all these steps.
 */
package com.raltevan.sdk.n910;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CommonCardType;
import com.newland.mtype.module.common.cardreader.K21CardReader;
import com.newland.mtype.module.common.cardreader.K21CardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderResult;
import com.newland.mtype.module.common.cardreader.SearchCardRule;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvPinInputType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.level2.EmvCardholderCertType;
import com.newland.mtype.module.common.emv.level2.EmvLevel2ControllerExtListener;
import com.newland.mtype.module.common.light.LightType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptResult;
import com.newland.mtype.module.common.pin.K21Pininput;
import com.newland.mtype.module.common.pin.K21PininutEvent;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.KeyboardRandom;
import com.newland.mtype.module.common.pin.PinConfirmType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.AccountInfo;
import com.newland.mtype.module.common.swiper.K21Swiper;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.rsadukpt.RSADukpt;
import com.newland.rsadukpt.RSAPublicKey;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.enums.TransactionTypeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.CardReaderUtility;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.RKI_Checkvo;
import com.raltevan.sdk.vo.SwipePinAndSchemeVO;
import com.raltevan.sdk.vo.request.AcquirerBin;
import com.raltevan.sdk.vo.request.CardData;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.EMITransaction;
import com.raltevan.sdk.vo.request.FallbackTransaction;
import com.raltevan.sdk.vo.request.PinCheck;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.EMITransactionResponse;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;
import com.raltevan.sdk.vo.response.PinCheckResponse;
import com.raltevan.sdk.vo.response.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.AidConstants;
import unnamed.AppLogger;
import unnamed.CapkConstants;
import unnamed.EmvTagLists;
import unnamed.HttpServiceClient;
import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.PaymentServiceRequests;

/**
 * Each instance serves a single transaction, and every constructor starts the whole flow through
 * initProcess, so building the object is the only call a caller makes. Two conditions apply. The
 * constructing thread must have a Looper, because the pinHandler field creates a Handler bound to
 * that thread. The context must be an Activity, because every dialog casts it to Activity to reach
 * runOnUiThread. After that, the caller only receives messages on the handler it passed in.
 */
@SuppressLint("SimpleDateFormat")
public class N910Listener implements PaymentTransactionConstants,PaymentApi {

    private final Context context;
    /**
     * Receives every status, error and result message. The what codes come from
     * PaymentTransactionConstants, for example DISPLAY_STATUS for progress text and ERROR_MESSAGE
     * for failures.
     */
    private final Handler nHandler;
    private String amount;
    private String transactionType;
    private SecurityModule securityModule;
    private String paymentType;
    private String orderRefNo;
    private String merchantRefNo;
    /**
     * Holds the login id, the token and the flag saying AID and CA keys were loaded. initProcess
     * recreates it on the worker thread, so constructors that do not set it still have it before
     * any use.
     */
    private SharedPreferenceDataUtil prefs;
    private String cashBackAmount;
    /**
     * Static and fetched once when the class loads. updateRKIKeys and getDevInfo reach the device
     * through this manager rather than through n910Util.
     */
    private final static DeviceManager deviceManager = ConnUtils.getDeviceManager();
    private HttpServiceClient baseService;
    private String terminalId;
    /**
     * Null for every non-EMI flow. The approval paths test it to choose between reporting approval
     * directly and converting the sale through initEMITransactionRequest.
     */
    private EMI emiDetailsVO;
    /**
     * Set true when PIN entry starts. sendOnlineRequest then overwrites it with the host's
     * signature-required flag, and a true value after a 200 reply shows the PIN Received status.
     */
    private boolean isPinVerified;
    private SwipePinAndSchemeVO schemeVO;
    /**
     * Encrypted track bytes from the last swipe or contactless magstripe read. Their hex forms are
     * what go into cardData.
     */
    private byte track1[], track2[];
    private SwipResult iccDataResult;
    /**
     * Returned by ecSwitch. It starts at 0 and becomes 1 the first time the kernel calls ecSwitch.
     */
    private int isECSwitch = 0;
    /**
     * Hex string built by GetICCData for the current card. It is null when that build failed and
     * already reported.
     */
    private String finalIccData;
    private K21CardReader cardReader;
    private K21Swiper k21swiper;
    private EmvModule emvModule;
    private K21Pininput pininput;
    /**
     * Obtained on the worker thread in initProcess. Everything that touches the modules, lights or
     * connection runs after it is set; disconnectDevice checks it for null.
     */
    private N910Util n910Util;
    private N910PinKeyBoard pinKeyboard;
    /**
     * Count of PIN digits entered so far. Pin pad ENTER events raise it and BACKSPACE events lower
     * it, never below zero. onRequestPinEntry resets it to 0 before each chip PIN prompt.
     */
    private int inputLen = 0;
    private EditText edtPin;
    /**
     * Last encrypted PIN block and its KSN. pinHandler writes them on the looper thread, and the
     * chip callback thread reads them after being woken. GetICCData packs them into the ICC data
     * only for an online, non-bypassed PIN.
     */
    private byte[] pinBlock, pinKSN;
    /**
     * Reference block that pinHandler compares the returned PIN block against. A match means a
     * swipe sale is posted with no PIN data.
     */
    byte[] isPinByPass = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set from PinVO when the pad reported success with zero digits. The chip flow then sends an
     * empty PIN result to the kernel, and GetICCData leaves out the C1 and C7 tags.
     */
    private boolean isPINByPassByUSER;
    /**
     * Shared by the PIN dialog and the application selection dialog. Whichever was created last is
     * the one pinHandler dismisses.
     */
    private AlertDialog alertDialog;
    /**
     * Static, so every listener instance shares one monitor. The chip callback thread parks on it
     * in onRequestPinEntry, and pinHandler or ecSwitch wakes it.
     */
    private final static WaitThreat waitPinInputThreat = new WaitThreat();
    /**
     * Set once second issuance has been requested. onEmvFinished reports an offline decline for
     * execute result 2 only while this is still false.
     */
    private boolean isReqToGentate2ndAC;
    /**
     * True for swipes and contactless magstripe reads, and false once initEMV starts. It selects
     * the offline PIN call variant and decides whether pinHandler posts the sale itself.
     */
    private boolean isSwipeTransaction;
    /**
     * Every track, PIN and ICC encryption in this class pairs CBC mode with the device's DUKPT
     * algorithm. Each data type selects its own working key index.
     */
    private final EncryptAlgorithm.KeyMode keyMode = EncryptAlgorithm.KeyMode.CBC;
    private final EncryptAlgorithm.ManufacturerAlgorithm manufacturerAlgorithm = EncryptAlgorithm.ManufacturerAlgorithm.DUKPT;
    /**
     * True when the kernel asked for an offline PIN. GetICCData then omits the PIN KSN and PIN
     * block tags.
     */
    private boolean isOfflinePin;
    /**
     * Set by onFallback before the reader is reopened. It lets a swiped chip card through to
     * initSwipe and routes sendOnlineRequest to the fallback endpoint.
     */
    private boolean isFallback;
    private boolean emiWithCode;
    /**
     * Filled by serverTimeRequest. getDevInfo refuses to start a transaction while it is null.
     */
    private Date serverTime;
    private final String TAG = N910Listener.class.getSimpleName();
    private final boolean DEBUG = true;
	private final boolean isProductionKeys = false;
    /**
     * Loaded in initProcess. Its play and loopPlay calls give audible feedback on contactless
     * reads and declines.
     */
    private SoundPoolImpl soundPool;
    /**
     * One Transaction and one CardData per instance, filled step by step across several threads
     * and reposted for each host call. A later transaction needs a new listener, or old fields
     * such as track data would carry over.
     */
    private final Transaction transaction = new Transaction();
    private final CardData cardData = new CardData();
    private Customer customerDetails = new Customer();
    private boolean isTransactionApproved;
    /**
     * Replaced by every successful parse in sendOnlineRequest. formTransactionResponse reuses this
     * same object as the result sent to the caller.
     */
    private ICCTransactionResponse iccTransactionResponse = new ICCTransactionResponse();
    /**
     * Reply from the iccComplete post. Its code must also be 00 before a contact chip sale counts
     * as approved.
     */
    private ICCTransactionResponse updatedIccResponse = new ICCTransactionResponse();
    private final static PaymentLogger logger = new AppLogger(N910Listener.class);
    /**
     * Set in onRequestOnline when a tapped card's CVM value makes the code finish the kernel with
     * false. onEmvFinished then asks the user to try another interface.
     */
    private boolean tryAnotherInterface = false;
    // Use in emi transaction
    private String maskedPan;
    /**
     * Set only by the three-argument constructor. It makes initProcess report the terminal serial
     * number and disconnect instead of starting a sale.
     */
    private boolean getDeviceSerialNumber = false;
    /**
     * Set by onError on one specific contactless abort message. onEmvFinished then shows a generic
     * error with red light and sound for execute result 255, instead of its usual error-0
     * handling.
     */
    private boolean improperCard = false;


    /**
     * Full sale constructor, the only one that also takes orderRefNo. Like every constructor it
     * returns at once, while initProcess runs the transaction on its own thread.
     */
    public N910Listener(Context context, String deviceMACAddress, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String orderRefNo) {
        this.context = context;
        this.nHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.orderRefNo = orderRefNo;
        this.prefs = new SharedPreferenceDataUtil(context);
        initProcess();
    }


    /**
     * Sale without orderRefNo, which stays null in the posted transaction. prefs is left for
     * initProcess to create on the worker thread.
     */
    public N910Listener(Context context, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount) {
        this.context = context;
        this.nHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        initProcess();
    }


    /**
     * EMI by payment option code. The code string must parse as a long; otherwise Long.parseLong
     * throws NumberFormatException from the constructor before any thread starts.
     */
    public N910Listener(Context context,int deviceCommMode,String bluetoothMACAddress, Handler handler, String amount, String transactionTypeString, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String paymentoptioncode, boolean emiwithcode) {
        this.context = context;
        this.nHandler = handler;
        this.amount = amount ;
        this.transactionType = transactionTypeString;
        this.paymentType = paymentType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.emiDetailsVO = new EMI();
        this.emiDetailsVO.setPaymentOptionCode(Long.parseLong(paymentoptioncode));
        this.prefs = new SharedPreferenceDataUtil(context);
        this.emiWithCode = emiwithcode;
        initProcess();
    }


    /**
     * EMI with a ready EMI object. checkingEmiBin later reads its acquirer id, and
     * initEMITransactionRequest reads both its acquirer id and its mapping id.
     */
    public N910Listener(Context context,int deviceCommMode,String bluetoothMACAddress, Handler handler, String amount, String transactionTypeString, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, EMI emi) {
        this.context = context;
        this.nHandler = handler;
        this.amount = amount;
        this.transactionType = transactionTypeString;
        this.paymentType = paymentType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.emiDetailsVO = emi;
        this.prefs = new SharedPreferenceDataUtil(context);
        initProcess();

    }


    /**
     * Same as the EMI-object constructor above, but without the connection-mode arguments.
     */
    public N910Listener(Context context, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, EMI emi) {
        this.context = context;
        this.nHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.emiDetailsVO = emi;
        this.prefs = new SharedPreferenceDataUtil(context);
        initProcess();

    }


    /**
     * Plain sale constructor. Only the context, the handler and the sale values are kept.
     */
    public N910Listener(Context context, String address, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount) {
        this.context = context;
        this.nHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.prefs = new SharedPreferenceDataUtil(context);
        initProcess();
    }


    /**
     * EMI by payment option code without connection-mode arguments. A non-numeric code throws
     * NumberFormatException here, as in the other option-code constructor.
     */
    public N910Listener(Context context, Handler handler, String amount, String transactionType, String paymentType, Customer setCustomerDetails, String merchantRefNo, String cashBackAmount, String paymentoptioncode, boolean emiWithOptionCode) {
        this.context = context;
        this.nHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = setCustomerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.emiDetailsVO = new EMI();
        this.emiDetailsVO.setPaymentOptionCode(Long.parseLong(paymentoptioncode));
        this.prefs = new SharedPreferenceDataUtil(context);
        this.emiWithCode = emiWithOptionCode;
        initProcess();
    }

   /**
    * Serial-number mode. No amount or type is set, and initProcess sends the terminal id as
    * QPOS_ID and then disconnects.
    */
   public N910Listener(Context context, Handler handler,boolean getTerminalId) {
        this.context = context;
        this.nHandler = handler;
        this.getDeviceSerialNumber = getTerminalId;
        initProcess();
    }




    /**
     * Runs all setup on a new thread. connectDevice, the host calls and the blocking reader wait
     * in initTransaction must stay off the caller's thread. The modules are fetched right after
     * connectDevice and before any use, and the security module's serial number serves as the
     * terminal id. With the injected flag set it goes straight to getDevInfo; otherwise doAddAid
     * loads the tables first. Every exception type is handled the same way: close the device and
     * send the message as ERROR_MESSAGE.
     */
    private void initProcess() {

       new Thread(new Runnable() {
            @Override
            public void run() {

                // Recreated here so that every constructor path has prefs on this thread.
                prefs = new SharedPreferenceDataUtil(context);
                n910Util = N910Util.getInstance(context);
                n910Util.connectDevice();
                try {
                    soundPool = SoundPoolImpl.getInstance();
                    soundPool.initLoad(context);
                    k21swiper = n910Util.getK21Swiper();
                    emvModule = n910Util.getEmvModule();
                    securityModule = n910Util.getSecurityModule();
                    cardReader = (K21CardReader) n910Util.getCardReader();
                    pininput = n910Util.getK21Pininput();
                    DeviceInfo deviceInfo = securityModule.getDeviceInfo();
                    terminalId = deviceInfo.getSN();
                    Log.d("terminal Id",terminalId);
                    // A null serial number falls through with no message and no further step.
                    if(terminalId != null) {
                        logger.logData(Thread.currentThread().getStackTrace()[2], null, "Getting Terminal Id" + terminalId + " ", null);
                        logger.logData(Thread.currentThread().getStackTrace()[2], null, "Get terminal Id Info" + deviceInfo, null);

                        // QPOS_ID mode stops here, and the sale path is skipped entirely.
                        if(getDeviceSerialNumber){
                            nHandler.sendMessage(Message.obtain(nHandler, QPOS_ID, terminalId));
                            disconnectDevice();
                        }else {
                            // The flag persists in shared preferences. AIDs and CA keys are
                            // therefore loaded only on the first run, or after a failed load
                            // cleared the flag.
                            if (prefs.getN910AIDANDCAPKInjected()) {
                                getDevInfo();
                            } else {
                                doAddAid();
                            }
                        }
                    }
                }
		        catch (ServiceCallException e)
                {
                  disconnectDevice();
                  nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                     e.getMessage()));

                } catch (NullPointerException e) {
                    disconnectDevice();
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                            e.getMessage()));

                } catch (ParseException e) {
                    disconnectDevice();
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                            e.getMessage()));
                    
                } catch (Exception e) {
                    disconnectDevice();
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                            e.getMessage()));

                }
            }
        }).start();
    }

    private void getRSAPublicKey() {
        RSAPublicKey publicKey=RSADukpt.getInstance().generateRSAKey(1024);
        byte[] myModulus = new byte[256];
        System.arraycopy(publicKey.modulus, 0, myModulus, 0, myModulus.length);
        updateRKIKeys(new String(myModulus));
    }

    /**
     * Sends the device serial, user id, token and RSA modulus to the RKI host. On response code
     * 000 with a digital envelope, it loads the envelope as DUKPT keys into the track, EMV and PIN
     * working key indices. A load result of 0 sets the injected flag and goes on to getDevInfo,
     * while any other result clears the flag and reports a failure. The other failure branches
     * report ERROR_MESSAGE and disconnect.
     */
    private void updateRKIKeys(final String modulus) {
        try{
            terminalId = deviceManager.getDevice().getDeviceInfo().getSN();
            if(terminalId != null) {
                RKI_Checkvo vo = new RKI_Checkvo();
                vo.setRsaPublicKey(modulus);
                vo.setTerminalID(terminalId);
                // The token is stored under the user id followed by the word token.
                // serverTimeRequest reads the same key.
                vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()) + "token"));
                vo.setUserID(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
                baseService = PaymentServiceRequests.postRkiCheck(context, "https://rki.example/DigiEnvelopeRKI/DigiEnvelopeRKI", vo);
                byte[] ret = baseService.getResponse();
                if(baseService.getStatusCode() == 200) {
                    if (baseService != null && ret != null) {
                        vo = new RKI_Checkvo();
                        vo = (RKI_Checkvo) ObjectMapperUtil.convertJSONToObject(ret, vo);
                        // Only code 000 counts as success. A missing, empty or different code
                        // takes the service-unavailable branch.
                        if (vo.getResponseCode() != null && !vo.getResponseCode().isEmpty() && vo.getResponseCode().equalsIgnoreCase("000")) {
                            // The literal text null is treated the same as an empty envelope.
                            if(vo.getDigitalEnvelope() != null && !vo.getDigitalEnvelope().isEmpty() && !vo.getDigitalEnvelope().equals("null")) {
                                // The envelope arrives hex encoded and is turned into bytes before
                                // loading.
                                int result = RSADukpt.getInstance().loadDukptKey(DEFAULT_TRACK_WK_INDEX, DEFAULT_EMV_WK_INDEX, DEFAULT_PIN_WK_INDEX, ISOUtil.hexStringToByteArray(vo.getDigitalEnvelope()));
                                if (result == 0) {
                                    nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Software update successfully done."));
                                    prefs.setN910AIDANDCAPKInjected(true);
                                    prefs.commit();
                                    getDevInfo();
                                } else {
                                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Software update failed. please contact support team."));
                                    prefs.setN910AIDANDCAPKInjected(false);
                                    prefs.commit();
                                }
                            }
							else{
                                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Software update failed. please contact support team.\nMPAY-100143"));
                                disconnectDevice();
                            }
                        } else {
                            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Temporarily service not avaliable"));
                            disconnectDevice();
                        }
                    }
                } else {
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, UtilManager.errorMessage(ret)));
                    disconnectDevice();
                }
            }
            else {
                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Card reader is not in working condition. Please contact support team."));
                disconnectDevice();
            }
        }catch(ServiceCallException e){
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, e.getMessage()));
            disconnectDevice();
        } catch (Exception e) {
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, e.getMessage()));
            disconnectDevice();
        }
    }

    /**
     * The order matters. Server time is fetched first, the device clock is set from it, and only
     * then does the card search start. Each missing piece throws ServiceCallException with a
     * user-facing message, which the caller's catch forwards as ERROR_MESSAGE after disconnecting.
     * initTransaction(3) keeps this thread until the card flow returns.
     */
    private void getDevInfo() throws ServiceCallException, NullPointerException, ParseException, java.text.ParseException {
        /*Call ServerTime*/
        serverTimeRequest();
        if (deviceManager.getDevice().isAlive()) {
            DeviceInfo deviceInfo = deviceManager.getDevice().getDeviceInfo();
            if (serverTime != null) {
                // UtilManager formats the server time in milliseconds into the form that
                // setDeviceDate takes.
                deviceManager.getDevice().setDeviceDate(UtilManager.convertStringFormatToDateandTime(serverTime.getTime()));
                terminalId = deviceInfo.getSN();
                if (terminalId!=null) {
                    initTransaction(3);
                } else {
                    throw new ServiceCallException("Card reader is not in working condition. Please contact support team.");
                }
            } else {
                throw new ServiceCallException("Technical error. Please try again.");
            }
        } else {
            throw new ServiceCallException("Device technical error!");
        }
    }

    /**
     * Posts an empty request to merchantConfiguration/serverTime. A 200 with a body sets
     * serverTime from the reply's dateTime. A 200 with no body leaves serverTime unchanged, so on
     * a first run it stays null and getDevInfo fails with Technical error. Any other status throws
     * ServiceCallException with the status first, for example 503 : Oops! Something went wrong.
     * Please try again.
     */
    private void serverTimeRequest() throws ServiceCallException {
        BaseVO vo = new BaseVO();
        vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
        vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()) + "token"));
        baseService = PaymentServiceRequests.postEmptyRequest(context, UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/serverTime");

        byte[] ret = baseService.getResponse();
        logger.logData(Thread.currentThread().getStackTrace()[2], UtilManager.getHostPaymentURL(context)
                + "/merchantConfiguration/serverTime", null, ISOUtil.dumpString(ret));
        if (baseService.getStatusCode() == 200) {
            if (baseService != null && ret != null) {
                Response responseData = new Response();
                responseData = (Response) ObjectMapperUtil.convertJSONToObject(ret, responseData);
                serverTime = responseData.getDateTime();
            }
        } else {
            logger.logEvent(Thread.currentThread().getStackTrace()[2], null, "Oops something went wrong", "Servertime");
            throw new ServiceCallException("" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
        }
    }

    /**
     * Opens the reader for the interfaces chosen by moduleType, waits for a card, then branches on
     * the single card type reported. 3 opens chip, swipe and contactless; 2 drops the swiper after
     * a chip card was swiped; 1 drops the chip reader after fallback. Contactless is searched
     * first in every case. Swipes go to initSwipe, chip and tap to initEMV, and any exception ends
     * with a disconnect and a generic no-card message.
     */
    private void initTransaction(int moduleType) {
        try {
            EventHolder<K21CardReaderEvent> listener = new EventHolder<K21CardReaderEvent>();
            if (moduleType == 3) {
                // Normal start: all three interfaces are open, and the prompt names them all.
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Please Insert / Swipe / Tap Card"));
                cardReader.openCardReader(new ModuleType[] {ModuleType.COMMON_ICCARDREADER, ModuleType.COMMON_SWIPER,ModuleType.COMMON_RFCARDREADER},true, TRANSACTION_TIME_OUT, TimeUnit.SECONDS,
                        listener, SearchCardRule.RFCARD_FIRST);
            } else if (moduleType == 2) {
                // Reached only from the swipe branch below, when a chip card was swiped without
                // fallback.
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "It's a chip card. Swipe not allowed.Please Insert Card"));
                cardReader.openCardReader(new ModuleType[] {ModuleType.COMMON_ICCARDREADER,ModuleType.COMMON_RFCARDREADER},true, TRANSACTION_TIME_OUT, TimeUnit.SECONDS,
                        listener, SearchCardRule.RFCARD_FIRST);
            } else if (moduleType == 1) {
                // Reached from onFallback, so only swipe and tap are accepted now.
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "unsupported chip pls swipe card"));
                cardReader.openCardReader(new ModuleType[] {ModuleType.COMMON_SWIPER,ModuleType.COMMON_RFCARDREADER},true, TRANSACTION_TIME_OUT, TimeUnit.SECONDS,
                        listener, SearchCardRule.RFCARD_FIRST);
            }
            // The event is read from the listener only after startWait returns.
            listener.startWait();
            OpenCardReaderEvent event = listener.event;
            event = preEvent(event, 1003);
            if (null != event) {
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Transaction Initiated"));
                OpenCardReaderResult cardResult = event.getOpenCardReaderResult();
                CommonCardType[] openedModuleTypes = cardResult.getResponseCardTypes();
                if (null == cardResult || openedModuleTypes.length <= 0) {
                	disconnectDevice();
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                            "start cardreader,but return is none!may user canceled?"));
                    return;
                }
                // More than one reported type is treated as an error and lands in the outer catch.
                if (openedModuleTypes.length > 1) {
                    throw new DeviceRTException(1003, "should return only one type of cardread action!but is" + openedModuleTypes.length);
                }
                Log.i(TAG, "initTransaction openedModuleTypes[0]:" + openedModuleTypes[0]);
                switch (openedModuleTypes[0]) {
                    case MSCARD:
                        try {
                            isSwipeTransaction = true;
                            // A badly read stripe throws, so the inner catch disconnects and asks
                            // for a new attempt.
                            if (!cardResult.isMSDDataCorrectly()) {
                                throw new DeviceRTException(1003,
                                        "Please Swipe the card again.");
                            }
                            // Reads tracks 1 and 2 in plain form. The encryption happens later, in
                            // initSwipe.
                            SwipResult swipRslt = k21swiper.readPlainResult(SwiperReadModel.READ_FIRST_TRACK, SwiperReadModel.READ_SECOND_TRACK);
                            if (null != swipRslt && swipRslt.getRsltType() == SwipResultType.SUCCESS) {
                            	// A chip card's stripe is rejected unless fallback is active. In
                            	// that case the reader reopens without the swiper, recursing on
                            	// this thread. Example: the first swipe of a chip card leads to
                            	// initTransaction(2); after onFallback has set isFallback, the
                            	// same swipe reaches initSwipe.
                            	if(swipRslt.isICCard() && !isFallback){
                            		initTransaction(2);
                            	}else{
                            		initSwipe(swipRslt);
                            	}
                            } else {
                                nHandler.sendMessage(Message.obtain(nHandler,
                                        ERROR_MESSAGE,  "No data received from card, Please try again."));
                            }
                        } catch (Exception e) {
                              disconnectDevice();
                              nHandler.sendMessage(Message.obtain(nHandler,ERROR_MESSAGE,"No Card is Swiped / Inserted. Please try again."));

                        }
                        break;
                    case ICCARD:
                        Log.i(TAG, "ICCARD:");
                        // The mode set here is what every later callback uses to tell contact
                        // cards from taps.
                        transaction.setTransactionMode("EMV");
                        initEMV();
                        break;
                    case RFCARD:
                        Log.i(TAG, "RFCARD:");
                        // Taps are marked CTLESSEMV. onRequestOnline may still handle them as
                        // magstripe, depending on the mode the card reports.
                        transaction.setTransactionMode("CTLESSEMV");
                        n910Util.getIndicatorLight().operateLight(new LightType[]{LightType.BLUE_LIGHT, LightType.YELLOW_LIGHT}, 8, 100);
                        initEMV();
                        break;
                    default:
                        throw new DeviceRTException(1003,
                                "not support cardreader module :" + openedModuleTypes[0]);

                }
            } else {
                disconnectDevice();
                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"Invalid ICC data."));
            }
        } catch (Exception e) {
              disconnectDevice();
              nHandler.sendMessage(Message.obtain(nHandler,ERROR_MESSAGE, "No Card is Swiped / Inserted. Please try again."));
        }
    }

    /**
     * Initializes the EMV module and starts the kernel with EmvControllerListener as its callback.
     * From here the flow continues only through those callbacks. Each transaction type passes its
     * own pair of leading startEmv arguments, and only the cashback sale passes a non-zero second
     * amount. An unknown type reports Payment type not avaliable and disconnects. A null
     * controller leaves the method with nothing started.
     */
    private void initEMV() {
        try {
            isSwipeTransaction = false;
            emvModule.initEmvModule(context);
            EmvTransController controller = emvModule.getEmvTransController(new EmvControllerListener());
            if (controller != null) {
                // Sets transaction type and payment mode before the kernel can reach
                // onRequestOnline, which posts transaction.
                onRequestTransactionType();
                if("Sale".equalsIgnoreCase(transactionType) || "EMI".equalsIgnoreCase(transactionType) || "vasSale".equalsIgnoreCase(transactionType)) {
                    controller.startEmv(0, 1, new BigDecimal(amount), new BigDecimal("0"), false, false);
                }
                else if("CashAtPOS".equalsIgnoreCase(transactionType)) {
                    controller.startEmv(1, 3, new BigDecimal(amount), new BigDecimal("0"),false, false);
                }
                else if("PreAuth".equalsIgnoreCase(transactionType)) {
                   controller.startEmv(1, 12, new BigDecimal(amount), new BigDecimal("0"),false, false);
                }
                else if("Sale with cash back".equalsIgnoreCase(transactionType)){
                    // cashBackAmount must be a valid decimal string here, or the BigDecimal
                    // constructor throws into the catch below.
                    BigDecimal cashBachAmt = new BigDecimal(cashBackAmount);
                    controller.startEmv(0, 4, new BigDecimal(amount), cashBachAmt,false, false);
                }else{
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"Payment type not avaliable"));
                    disconnectDevice();
                }
             }
        } catch (Exception e) {
        	// An amount the kernel rejects as out of range is reported as Invalid amount without
        	// disconnecting. Every other failure disconnects first and sends the exception text.
        	if(e.getMessage().contains("amt out of range"))
	            nHandler.sendMessage(Message.obtain(nHandler,ERROR_MESSAGE,"Invalid amount."));
            else{
                disconnectDevice();
                nHandler.sendMessage(
                        Message.obtain(nHandler,ERROR_MESSAGE,"Exception inICCARD " + e.getStackTrace()));
            }
        }
    }

    /**
     * Requires track 2, a service code and an account number; if any is missing, it disconnects
     * with the same no-data message. With all three present, it encrypts the tracks, fills
     * transaction and cardData for an MSR post, and hands the PAN and service code to
     * swipeCardHasPin, which continues on another thread.
     */
    private void initSwipe(SwipResult swipResult) {
        try {
             if (swipResult.getSecondTrackData() == null) {
                 disconnectDevice();
                 nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                          "No data received from card, Please try again."));
               } else if (swipResult.getServiceCode() == null) {
                 disconnectDevice();
                 nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                          "No data received from card, Please try again."));
               } else if (swipResult.getAccount() == null || swipResult.getAccount().getAcctNo() == null) {
                 disconnectDevice();
                 nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                          "No data received from card, Please try again."));
               } else {
                 onRequestTransactionType();
                 // The amount is formatted by CardReaderUtility before it is stored.
                 transaction.setAmount(CardReaderUtility.formatAmount(amount));
                 if (swipResult.getFirstTrackData() != null) {
                     // Track 1 is optional and is encrypted only when the card returned it.
                     EncryptResult encryptTrack1 = pininput.encryptData(
                             new EncryptAlgorithm(keyMode, manufacturerAlgorithm),
                             new WorkingKey(DEFAULT_TRACK_WK_INDEX), swipResult.getFirstTrackData(), TRACK_ENCRYPTION);
                     track1 = encryptTrack1.getEncryptData();
                     cardData.setEncTrack1(ISOUtils.hexString(track1));

                 }
                 EncryptResult encryptTrack2 = pininput.encryptData(
                         new EncryptAlgorithm(keyMode, manufacturerAlgorithm), new WorkingKey(DEFAULT_TRACK_WK_INDEX),
                         swipResult.getSecondTrackData(), TRACK_ENCRYPTION);
                 track2 = encryptTrack2.getEncryptData();
                 cardData.setEncTrack2(ISOUtils.hexString(track2));
                 // Only track 2's KSN is stored. Track 1 was encrypted before the increment below,
                 // so both tracks share that KSN.
                 cardData.setKsn(encryptTrack2.getKsn());
                 // The track key's KSN moves on only after both encryptions, so the next read uses
                 // a fresh one.
                 pininput.ksnIncrease(DEFAULT_TRACK_WK_INDEX);
                 transaction.setTransactionMode("MSR");
                 transaction.setTerminalSerialNumber(terminalId);
                 transaction.setCustomer(customerDetails);
                 transaction.setMerchantRefNo(merchantRefNo);
                 transaction.setOrderRefNo(orderRefNo);
                 transaction.setCardData(cardData);
                 PinCheck pinCheck = new PinCheck();
                 pinCheck.setServiceCode(swipResult.getServiceCode());
                 pinCheck.setPan(swipResult.getAccount().getAcctNo());
                 // For this type cashBackAmount must parse as a double; otherwise the catch below
                 // reports a read error.
                 if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
                     transaction.setOtherAmount(Double.parseDouble(cashBackAmount));
                 }
                 /*Pin Check call*/
                 swipeCardHasPin(swipResult);
               }

        } catch (Exception e) {
              disconnectDevice();
              nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                      "No data received from card, Please try again."));
        }
    }

    /**
     * Moves the host calls off the caller's thread. It builds a fresh PinCheck from the result's
     * account number and service code and runs swipePinOptionAndScheme. The logging after that
     * call runs only once the host work inside it has returned, or been handed to another thread.
     */
    private void swipeCardHasPin(final SwipResult swipResult) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    PinCheck pinCheck = new PinCheck();
                    pinCheck.setPan(swipResult.getAccount().getAcctNo());
                    pinCheck.setServiceCode(swipResult.getServiceCode());
                    swipePinOptionAndScheme(pinCheck, swipResult);
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                            "Service Code: "
                                    + pinCheck.getServiceCode() + " ", null);
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                            "Swipe Data", "Transaction");
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], null, null,
                            String.valueOf(swipResult));

                } catch (Exception e) {
                       disconnectDevice();
                       nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                                e.getMessage()));
                }
            }
        }).start();

    }

    /**
     * Masks the PAN for the EMI bin check, then asks the host whether to prompt for a PIN. For EMI
     * the bin must pass first. A failing check has already reported and disconnected, so this
     * method just returns. Any exception, including a non-200 ServiceCallException, disconnects
     * and forwards its message.
     */
    private void swipePinOptionAndScheme(PinCheck vo, SwipResult swipRslt) {

        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                "Pin checking", "Transaction");
        try {

            // The mask arguments are 6 and the length minus 4, with F as the fill character. For a
            // 16-digit PAN that means 6 and 12.
            String mPan = CardReaderUtility.getMaskedPAN(swipRslt.getAccount().getAcctNo(), 6, swipRslt.getAccount().getAcctNo().length()-4, 'F');
            if("EMI".equalsIgnoreCase(transactionType)) {
               if(!checkingEmiBin(mPan, emiDetailsVO.getAcquirerId())) {
                   return;
               }
                pinCheckingServicecall(vo,swipRslt);
            }else{
                pinCheckingServicecall(vo,swipRslt);
            }

        }catch (Exception e){
            e.printStackTrace();
            disconnectDevice();
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, e.getMessage()));
        }
    }


    /**
     * Returns true only for HTTP 200 with response code 00. A 200 with another code, or a 500,
     * sends the host's code and message as ERROR_MESSAGE, disconnects and returns false, so
     * callers just stop. Any other status throws ServiceCallException with the status first, for
     * example 404 : Oops! Something went wrong. Please try again.
     */
    private boolean checkingEmiBin(String mPan, Long acquirerId) throws  ServiceCallException {
        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                "Checking EMI Bin", "Transaction");
        AcquirerBin acqBin = new AcquirerBin();
        acqBin.setAcquirerId(acquirerId);
        acqBin.setMaskTrack(mPan);
        baseService = PaymentServiceRequests.postEmiBin(context,
                UtilManager.getHostPaymentURL(context) + "/emi/bin", acqBin);
        byte[] ret = baseService.getResponse();
        logger.logData(Thread.currentThread().getStackTrace()[2],
                UtilManager.getHostPaymentURL(context) + "/emi/bin", null,
                ISOUtil.dumpString(ret));
        if (baseService.getStatusCode() == 200) {
            Response responseVo= new Response();
            responseVo = (Response) ObjectMapperUtil.convertJSONToObject(ret,responseVo);
             if (responseVo.getResponseCode().equalsIgnoreCase("00")) {
                logger.logData(Thread.currentThread().getStackTrace()[2], null, "EMI Bin Success ", "Transaction");
                return true;
            }else{
                 disconnectDevice();
                 nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,
                         responseVo.getResponseCode() + " : " +
                                 responseVo.getResponseMessage()));
                 logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                         "EMI Bin Failed ", "Transaction");
                 logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                         responseVo.getResponseCode() + " : " +
                                 responseVo.getResponseMessage(), "Transaction");
                 return false;
             }
        } else if (baseService.getStatusCode() == 500) {
            Response responseVo= new Response();
            responseVo = (Response) ObjectMapperUtil.convertJSONToObject(ret,responseVo);
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, responseVo.getResponseCode() + " : " + responseVo.getResponseMessage()));
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                    "EMI Bin Failed ", "Transaction");
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                    responseVo.getResponseCode() + " : " +
                            responseVo.getResponseMessage(), "Transaction");
            disconnectDevice();
            return false;
        } else {
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                    "Oops something went wrong", "Transaction");
            throw new ServiceCallException("" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");

        }
    }



    /**
     * Asks payments/isPinPromptRequest whether this swipe needs a PIN. If yes, the online PIN
     * dialog opens, and sendPinToHost finishes the sale later from pinHandler. If no, a new thread
     * posts the sale directly and reports the outcome. A non-200 reply or an empty body throws to
     * the caller.
     */
    private void pinCheckingServicecall(PinCheck pinCheck, final SwipResult swipResult)
            throws ServiceCallException {
        {
            logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
                    "Pin Checking Service Call", "Transaction");

            baseService = PaymentServiceRequests.postPinPrompt(context, pinCheck,
                    UtilManager.getHostPaymentURL(context) + "/payments/isPinPromptRequest");
            byte[] ret = baseService.getResponse();
            logger.logData(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(ret));
            if (null != baseService && null != ret && baseService.getStatusCode() == 200) {
                PinCheckResponse pinCheckResponse = new PinCheckResponse();
                pinCheckResponse = (PinCheckResponse) ObjectMapperUtil.convertJSONToObject(ret,
                        pinCheckResponse);
                // The host's pinRequired flag alone decides between PIN entry and a PIN-less sale.
                if (pinCheckResponse.isPinRequired()) {
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                            "Request Pos to ask pin ", "Transaction");
                    // Online entry with the account number. pinHandler will call sendPinToHost
                    // because isSwipeTransaction is true on this path.
                    showPinDialog(swipResult.getAccount().getAcctNo(), true, null, null);
                } else {
                     new Thread(new Runnable()
                      {
                            public void run()
                          {
                            try {
                                logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Pin less transaction", "Transaction");
                                sendOnlineRequest(transaction);
                                // Code 00 means approved. Non-EMI sales report
                                // SWIP_TRANSACTION_APPROVED, and EMI sales go on to convert
                                // through initEMITransactionRequest(1). The device is closed
                                // before either one.
                                if(null != iccTransactionResponse && iccTransactionResponse.getResponseCode().equalsIgnoreCase("00")){
                                    nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Transaction Completed."));
                                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Sale Transaction Completed", "Transaction");
                                    disconnectDevice();
                                    if(emiDetailsVO == null){
                                        nHandler.sendMessage(Message.obtain(nHandler, SWIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
                                        logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
                                                "Swipe Transaction Approved", "Transaction");
                                        logger.logData(Thread.currentThread().getStackTrace()[2], null, null, iccTransactionResponse.getResponseCode() + " : "+ iccTransactionResponse.getResponseMessage());
                                    } else {
                                        initEMITransactionRequest(1);
                                    }
                                } else {
                                    // Codes 54 and 55 only change what gets logged. Every non-00
                                    // code is reported as TRANSACTION_FAILED.
                                    if (iccTransactionResponse.getResponseCode().equalsIgnoreCase("54")) {
                                        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Expired Card", "Transaction");
                                    } else if (iccTransactionResponse.getResponseCode().equalsIgnoreCase("55")) {
                                        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Incorrect PIN", "Transaction");
                                    }
                                   disconnectDevice();
                                   nHandler.sendMessage(Message.obtain(nHandler, TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse)));
                                   logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Transaction Failed", "Transaction");
                                   logger.logData(Thread.currentThread().getStackTrace()[2], null, null, iccTransactionResponse.getResponseCode() + " : " + iccTransactionResponse.getResponseMessage());

                                }
                            } catch (ServiceCallException e) {
                                   disconnectDevice();
                                   logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, e.getMessage(), "Transaction");
                                   nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,e.getMessage()));

                            }
                            catch (Exception e){
                                disconnectDevice();
                                logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, e.getMessage(), "Transaction");
                                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,e.getMessage()));
                            }
                          }
                        }).start();
                    }
                } else {
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong", "Transaction");
                    throw new ServiceCallException("" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
                }
        }
    }

    /**
     * Builds the PIN dialog on the UI thread, so context must be an Activity. The pin pad starts
     * from the keyboard's first pre-draw, once its layout exists, because getRandomKeyBoardNumber
     * needs the key coordinates. Online entry encrypts against accNo with the PIN DUKPT key.
     * Offline entry passes the card's modulus and exponent for chip cards and nulls for swipes.
     * Results arrive through pinInputListener.
     */
    private void showPinDialog(final String accNo, final boolean isOnline, final byte[] modulus, final byte[] exponents) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                LinearLayout layout = new LinearLayout(context);
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(parms);
                layout.setGravity(Gravity.CLIP_VERTICAL);
                layout.setPadding(2, 2, 2, 2);
                TextView tv = new TextView(context);
                tv.setTextColor(Color.BLUE);
                tv.setText("Please enter the PIN");
                tv.setPadding(40, 40, 40, 40);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(20);
                // edtPin only shows star placeholders written by pinHandler. Digits are entered on
                // the pin pad, not typed into this field.
                edtPin = new EditText(context);
                edtPin.setTextColor(Color.BLUE);
                edtPin.setPadding(40, 40, 40, 40);
                edtPin.setGravity(Gravity.CENTER);
                edtPin.setTextSize(20);
                layout.addView(edtPin, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // The keyboard's coordinates are sent to the pin pad, so it has to be laid out
                // before entry starts.
                pinKeyboard = new N910PinKeyBoard(context);
                LinearLayout.LayoutParams keyboardParams =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                keyboardParams.bottomMargin = 5;
                layout.addView(pinKeyboard, keyboardParams);
                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setCustomTitle(tv);
                // Not cancelable, so the dialog closes only through pinHandler's result, cancel or
                // timeout cases.
                alertDialogBuilder.setCancelable(false);
                pinKeyboard
                        .getViewTreeObserver()
                        .addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    private boolean first;

                                    @Override
                                    public boolean onPreDraw() {
                                        // The first flag makes PIN entry start only once, although
                                        // pre-draw fires on every frame. Returning it lets each
                                        // draw go ahead, because it is already true on the first
                                        // return.
                                        if (!first) {
                                            first = true;
                                            getRandomKeyBoardNumber();
                                            isPinVerified = true;
                                            if (isOnline) {
                                                Log.i(TAG, "AccountInputType.USE_ACCOUNT" + AccountInputType.USE_ACCOUNT);
                                               // Every entry variant passes 6 and a 4 to 6 digit
                                               // range from getPinLengthRange, a 60-second timeout,
                                               // and pinInputListener for events.
                                               pininput.startStandardPinInput(
                                                        null,
                                                        new WorkingKey(DEFAULT_PIN_WK_INDEX),
                                                        KeyManageType.DUKPT,
                                                        AccountInputType.USE_ACCOUNT,
                                                        accNo,
                                                        6,
                                                        getPinLengthRange(4, 6),
                                                        pinpad,
                                                        PinConfirmType.ENABLE_ENTER_COMMANG,
                                                        60L,
                                                        TimeUnit.SECONDS,
                                                        null,
                                                        null,
                                                        pinInputListener);
                                            } else {
                                               // Swipes have no card key data, so offline entry
                                               // gets nulls. Chip cards pass the modulus and
                                               // exponent the kernel supplied.
                                               if (isSwipeTransaction) {
                                                    pininput.startStandardOfflinePinInput(6,
                                                            getPinLengthRange(4, 6),
                                                            PinConfirmType.ENABLE_ENTER_COMMANG,
                                                            60L, TimeUnit.SECONDS, null,
                                                            null, pinInputListener);
                                                } else {
                                                    pininput.startStandardOfflinePinInput(6,
                                                            getPinLengthRange(4, 6),
                                                            PinConfirmType.ENABLE_ENTER_COMMANG,
                                                            60L, TimeUnit.SECONDS, modulus,
                                                            exponents, pinInputListener);
                                                }
                                            }
                                        }
                                        return first;
                                    }

                                });
                alertDialog = alertDialogBuilder.create();
                WindowManager.LayoutParams wmlp = alertDialog.getWindow()
                        .getAttributes();
                // The dialog is pinned to the top, full width and 50 pixels down.
                wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                wmlp.width = WindowManager.LayoutParams.FILL_PARENT;
                wmlp.y = 50;   //y position
                try {
                    // If show fails, no PIN can be collected. The dialog is cancelled, the device
                    // closed and a generic error sent.
                    alertDialog.show();
                } catch (Exception e) {
                    if (null != alertDialog && alertDialog.isShowing())
                        alertDialog.cancel();
                    disconnectDevice();
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
                }
            }
        });
    }

    /**
     * Turns pin pad events into pinHandler messages, so every dialog and state update happens on
     * the handler's thread. It sends 2 with the new count for each digit change, 3 for a user
     * cancel, 1 with a PinVO on success, and 4 for anything else, which pinHandler treats as a
     * timeout. A success with zero input length is flagged as a bypass.
     */
    private final DeviceEventListener<K21PininutEvent> pinInputListener =
            new DeviceEventListener<K21PininutEvent>() {

                @Override
                public Handler getUIHandler() {
                    // No UI handler is supplied. onEvent forwards each event to pinHandler itself.
                    return null;
                }

                @Override
                public void onEvent(K21PininutEvent event, Handler h) {
                    if (event.isProcessing()) {
                        PinInputEvent.NotifyStep notifyStep = event.getNotifyStep();
                        if (notifyStep == PinInputEvent.NotifyStep.ENTER) {
                            inputLen++;
                        } else if (notifyStep == PinInputEvent.NotifyStep.BACKSPACE) {
                            // Backspace at zero stays at zero, so the star count never goes
                            // negative.
                            inputLen = inputLen <= 0 ? 0 : inputLen - 1;
                        }

                        Message msg = pinHandler.obtainMessage(2);
                        msg.obj = inputLen;
                        msg.sendToTarget();
                    } else if (event.isUserCanceled()) {
                        Message msg = pinHandler.obtainMessage(3);
                        msg.obj = null;
                        msg.sendToTarget();

                    } else if (event.isSuccess()) {
                        byte[] pin = event.getEncrypPin();
                        byte[] pinksn = event.getKsn();
                        // Zero digits on success marks the PinVO as a bypass. The block and KSN
                        // are still passed along.
                        if (event.getInputLen() == 0) {
                            PinVO pinvo = new PinVO();
                            pinvo.setPinblock(pin);
                            pinvo.setPinKSN(pinksn);
                            pinvo.setPINByPass(true);
                            Message msg = pinHandler.obtainMessage(1);
                            msg.obj = pinvo;
                            msg.sendToTarget();
                        } else {
                            PinVO pinvo = new PinVO();
                            pinvo.setPinblock(pin);
                            pinvo.setPinKSN(pinksn);
                            Message msg = pinHandler.obtainMessage(1);
                            msg.obj = pinvo;
                            msg.sendToTarget();
                        }
                    } else {
                        Message msg = pinHandler.obtainMessage(4);
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                }
            };

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the listener
     * and runs every case there. Case 1 stores the PIN result, closes the dialog, and either posts
     * the swipe sale or advances the PIN KSN for chip. Cases 3 and 4 close the device before
     * waking the chip thread, which then finds pinBlock null and returns. Every case that ends
     * entry calls notifyThread.
     */
    private final Handler pinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // get pin
                    // These fields are read later by onRequestPinEntry on the chip thread, and by
                    // GetICCData when the ICC data is built.
                    PinVO vo = (PinVO) msg.obj;
                    pinBlock = vo.getPinblock();
                    pinKSN = vo.getPinKSN();
                    isPINByPassByUSER = vo.isPINByPass();
                    alertDialog.dismiss();
                    // A bypass on a swipe posts with no PIN data. A bypass on chip does nothing
                    // here, and onRequestPinEntry sends an empty result.
                    if (Arrays.equals(vo.getPinblock(), isPinByPass)) {
                        if (isSwipeTransaction) {
                            sendPinToHost(null, null);
                        }

                    } else {
                        if (isSwipeTransaction) {
                            sendPinToHost(
                                    ISOUtil.hexString(pinBlock),
                                    ISOUtil.hexString(pinKSN));
                        } else {
                            // For chip, the PIN KSN is advanced here. For swipes, sendPinToHost
                            // advances it on its own thread.
                            pininput.ksnIncrease(DEFAULT_PIN_WK_INDEX);
                        }
                    }
                    // The chip thread goes on only after the KSN step, as it may end the sale and close the device.
                    waitPinInputThreat.notifyThread();
                    break;
                case 2: // the length of pinNumber
                    int len = (Integer) msg.obj;
                    // Shows one spaced star per digit; a count of 3 gives " *  *  * ".
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < len; i++) {
                        buffer.append(" * ");
                    }
                    edtPin.setText(buffer.toString());
                    edtPin.setSelection(edtPin.getText().length());
                    break;
                case 3:// Cancel
                    // The device is closed before the chip thread is woken, so the kernel call it
                    // may still make finds the device closed.
                    if (n910Util.isDeviceAlive()) {
                        disconnectDevice();
                    }
                    waitPinInputThreat.notifyThread();
                    alertDialog.dismiss();
                    nHandler.sendMessage(Message.obtain(
                            nHandler,
                            ERROR_MESSAGE,
                            "Transaction cancelled by Merchant/Customer."));
                    break;
                case 4:// TimeOut
                    if (n910Util.isDeviceAlive()) {
                        disconnectDevice();
                    }
                    waitPinInputThreat.notifyThread();
                    alertDialog.dismiss();
                    // A timeout with stars showing means entry was never confirmed, and it is
                    // reported as Invalid PIN. An empty field reports timeout.
                    if (edtPin.getText().length() > 0) {
                        nHandler.sendMessage(Message.obtain(
                                nHandler, ERROR_MESSAGE, "Invalid PIN"));
                    } else
                        nHandler.sendMessage(Message.obtain(
                                nHandler, ERROR_MESSAGE, "timeout"));
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Posts the swipe sale on a new thread, so the handler's thread is not blocked by the network
     * call. The PIN block and KSN are sent as hex, or as nulls on a bypass. Approval reports
     * SWIP_TRANSACTION_APPROVED or starts the EMI conversion. A failure with a non-empty code
     * reports TRANSACTION_FAILED and disconnects. A null, empty or literal null code sends nothing
     * further from here.
     */
    private void sendPinToHost(final String pinBlock,final String pinKSN) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The PIN key's KSN is advanced before the post, so the next entry uses a new
                    // one whatever the host answers.
                    pininput.ksnIncrease(DEFAULT_PIN_WK_INDEX);
                    cardData.setEncPINData(pinBlock);
                    cardData.setPinKsn(pinKSN);
                    transaction.setCardData(cardData);
                    sendOnlineRequest(transaction);
                    if(null != iccTransactionResponse && iccTransactionResponse.getResponseCode().equalsIgnoreCase("00")){
                        nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Transaction Completed."));
                        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Sale Transaction Completed", "Transaction");
                        if(emiDetailsVO == null){
                            nHandler.sendMessage(Message.obtain(nHandler, SWIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
                        }else{
                            initEMITransactionRequest(1);
                        }

                    } else if(null != iccTransactionResponse.getResponseCode() && !iccTransactionResponse.getResponseCode().isEmpty()
                                    && !iccTransactionResponse.getResponseCode().equals("null")) {
                        nHandler.sendMessage(Message.obtain(nHandler, TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse)));
                      disconnectDevice();
                    }

               } catch (ServiceCallException e) {
                     disconnectDevice();
                     nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,e.getMessage()));
                }
              catch (Exception e){
                disconnectDevice();
                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,e.getMessage()));
                }
             }
        }).start();
    }

    private <T extends AbstractProcessDeviceEvent> T preEvent(T event, int defaultExCode) {
        if (!event.isSuccess()) {
        }
        return event;
    }

    /**
     * Copies the code and message from the argument into the shared iccTransactionResponse, clears
     * its ICC data and returns that shared object. Called with iccTransactionResponse itself, it
     * only clears the ICC data. Called with updatedIccResponse, it overwrites the sale reply's
     * code and message and keeps its other fields, such as the reference number.
     */
    private ICCTransactionResponse formTransactionResponse(ICCTransactionResponse updatedIccResponse) {
        iccTransactionResponse.setIccdata(null);
        iccTransactionResponse.setResponseMessage(updatedIccResponse.getResponseMessage());
        iccTransactionResponse.setResponseCode(updatedIccResponse.getResponseCode());
        return iccTransactionResponse;
    }

    /**
     * Kernel callbacks for one chip or tap transaction. onRequestOnline does the host work, and
     * onEmvFinished turns the kernel's final state into a caller message. onFallback and onError
     * can end or redirect the flow at any point. The interceptor hooks return fixed answers, so no
     * dialog is shown for account type, certificate or LCD prompts.
     */
    @SuppressLint("InlinedApi")
    class EmvControllerListener implements EmvLevel2ControllerExtListener {

        /**
         * Maps the kernel's final state to a caller message. Tap success is reported right away.
         * Contact success, and most contact failures, go through execute2ndGenerateAC, which posts
         * the card's final data to iccComplete and reports from there. Error codes -5 and -18
         * report a blocked application and a blocked card. Execute result 2 before second issuance
         * reports an offline decline. Error 0 covers the try-another-interface and improper-card
         * cases.
         */
        @Override
        public void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo) {

            int emvErrorcode = emvTransInfo.getErrorcode();
            int emvResult = emvTransInfo.getEmvrsltCode();
            Log.i(TAG,"onEmvFinished getEmvResultCode: " + emvResult);
            Log.i(TAG, "onEmvFinished");
            Log.i(TAG, "isSuccess " + isSuccess);
            Log.i(TAG, "onEmvFinished getErrorcode" + emvErrorcode);

            if (transaction.getTransactionMode().equalsIgnoreCase("CTLESSMSR")
            || transaction.getTransactionMode().equalsIgnoreCase("CTLESSEMV")) {
                // For taps, the kernel value at 0xDF8116 is read first. A first byte of 32 opens
                // showDialogBox so the user can retry.
                byte[] emvData = emvModule.getEmvData(0xDF8116);
                Log.i(TAG,"emvData[0] ="+emvData[0]);
                if (emvData[0]==32) {
                    showDialogBox();
                    Log.i(TAG,"Please see the phone");
                }
            }
			
            if (isSuccess) {
                // A tap that the kernel finishes as successful is reported from the current sale
                // reply with no completion post.
                if(transaction.getTransactionMode().equalsIgnoreCase("CTLESSMSR") || transaction.getTransactionMode().equalsIgnoreCase("CTLESSEMV")) {
                       nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
                       disconnectDevice();
                     }
                else {
                    transaction.setTerminalTransactionStatus("APPROVED");
                    iccTransactionResponse.setTransactionStatus("APPROVED");
                    isTransactionApproved = true;
                    // Contact success still needs the iccComplete post. isTransactionApproved lets
                    // that post's codes decide the final outcome.
                    execute2ndGenerateAC(emvTransInfo,false);
                }
            } else {
                if(transaction.getTransactionMode().equalsIgnoreCase("CTLESSEMV") || transaction.getTransactionMode().equalsIgnoreCase("CTLESSMSR")) {
                    // For taps, -15 and -9 send their own messages, and the checks below still run
                    // afterwards.
                    if(emvResult == -15) {
                        nHandler.sendMessage(Message.obtain(nHandler,ERROR_MESSAGE,"Please see phone"));
                        disconnectDevice();
                    }
                    else if (emvErrorcode == -9) {
                        nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"The transaction is denial."));
                    }
                }
                // Codes -5 and -18 close the device on either interface.
                if (emvErrorcode == -5) {
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Application Blocked"));
                    disconnectDevice();
                } else if (emvErrorcode == -18) {
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Card Blocked"));
                    disconnectDevice();
                }
                else if (((emvTransInfo.getExecuteRslt()== 2)&& !isReqToGentate2ndAC)) {
                        if (emvErrorcode == 0) {
                            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"Declined Offline"));
                        }
                        else{
                            nHandler.sendMessage(Message.obtain(nHandler,ERROR_MESSAGE,"The transaction is denial."));
                        }
                        disconnectDevice();
                    }
                else if(emvErrorcode == 0){
                        // With improperCard set, execute result 255 gives a generic error with red
                        // light and looping sound. Any other result sends no message before the
                        // disconnect below.
                        if(improperCard){
                            if(emvTransInfo.getExecuteRslt()==255){
                                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
                                soundPool.loopPlay();
                                n910Util.getIndicatorLight().operateLight(new LightType[]{LightType.RED_LIGHT}, 8, 100);
                            }
                        }
                        else {
                            improperCard = false;
                            Log.i(TAG, "onEmvFinished " + emvTransInfo.getErrorcode());
                            // tryAnotherInterface, set by onRequestOnline's CVM check, makes this
                            // the only message. No completion post is made.
                            if (tryAnotherInterface) {
                                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Please try another interface"));
                            } else {
                                if(transaction.getTransactionMode().equalsIgnoreCase("CTLESSEMV") || transaction.getTransactionMode().equalsIgnoreCase("CTLESSMSR")) {
                                    soundPool.loopPlay();
                                    n910Util.getIndicatorLight().operateLight(new LightType[]{LightType.RED_LIGHT}, 8, 100);
                                    nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse)));
                                } else {
                                    execute2ndGenerateAC(emvTransInfo,false);
                                }
                            }
                        }
                        // Every error-0 outcome ends with the device closed, even after
                        // execute2ndGenerateAC has already closed it; disconnectDevice skips a
                        // dead device.
                        disconnectDevice();
                } else if(transaction.getTransactionMode().equalsIgnoreCase("CTLESSEMV") || transaction.getTransactionMode().equalsIgnoreCase("CTLESSMSR")) {
                    // A tap with any host code is reported as a denial with red light and sound.
                    // Without a host code, the user is asked to try another interface.
                    if(iccTransactionResponse.getResponseCode() != null  && !(iccTransactionResponse.getResponseCode() == null ||
                            iccTransactionResponse.getResponseCode().isEmpty() ||
                            iccTransactionResponse.getResponseCode().equals("null"))) {
                        n910Util.getIndicatorLight().operateLight(new LightType[]{LightType.RED_LIGHT}, 8, 100);
                        soundPool.loopPlay();
                        nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "The transaction is denial."));
                    } else if(iccTransactionResponse.getResponseCode() == null){
                        nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Please try another interface"));
                        disconnectDevice();
                    } else {
                       nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,formTransactionResponse(iccTransactionResponse)));}
                } else {
                    // Contact decline: marked DECLINED and still completed through iccComplete.
                    // Because isTransactionApproved is false, that step reports
                    // CHIP_TRANSACTION_DECLINED.
                    transaction.setTerminalTransactionStatus("DECLINED");
                    iccTransactionResponse.setTransactionStatus("DECLINED");
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,"DECLINED", "Transaction");
                    isTransactionApproved = false;
                    execute2ndGenerateAC(emvTransInfo,false);
                }
            }

        }

        /**
         * Asks on the UI thread whether to continue after a tap that needs the phone. OK restarts
         * the card search on a new thread, because initTransaction blocks until a card is read.
         * Cancel shows the status and closes the device.
         */
        private void showDialogBox()
        {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("Please see phone");
                    dialog.setMessage("Are you sure you want to continue?");
                    dialog.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            new Thread(new Runnable() {
                                public void run() {
                                    initTransaction(3);
                                }
                            }).start();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Please see phone"));
                                    disconnectDevice();
                                }
                            });
                    dialog.create().show();
                }
            });
        }

        /**
         * Decides by message text. A timeout, or the kernel's invalid-length message, closes the
         * device and sends timeout or Invalid amount. One specific contactless abort message only
         * sets improperCard and leaves the device open for onEmvFinished. Anything else closes the
         * device and sends the exception text.
         */
        @Override
        public void onError(EmvTransController controller, Exception exception) {
            Log.i(TAG,"onError  EMV transaction failed:");
            exception.printStackTrace();
            if(exception.getMessage().contains("timeout")) {
                disconnectDevice();
                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"timeout"));
            } else if(exception.getMessage().contains("invalid len 20/12")){
                disconnectDevice();
                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"Invalid amount."));
            } else if(exception.getMessage().contains("非接交易中止"))
                improperCard = true;
                else{
                   disconnectDevice();
                   nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, exception.toString()));
            }
        }

        /**
         * Error code 0 only shows a status, and the transaction stays open. Any other code sets
         * isFallback and reopens the reader for swipe and tap on this callback's thread. A swiped
         * chip card then reaches initSwipe and is posted to the fallback endpoint.
         */
        @Override
        public void onFallback(EmvTransInfo transInfo)
        {
            Log.i(TAG, "onFallback");
            Log.i(TAG,"ErrorCode: " + transInfo.getErrorcode());
            if(transInfo.getErrorcode()==0){
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Please try another interface"));
            }
            else{         
		       isFallback = true;
               initTransaction(1);
            }
        }

        /**
         * Answers the kernel's amount request with the amount the transaction started with,
         * reformatted by CardReaderUtility.formAmount and parsed as BigDecimal.
         */
        @Override
        public void onRequestAmountEntry(EmvTransController emvTransController,
                                         EmvTransInfo emvTransInfo) {
            Log.i(TAG, "onRequestAmountEntry");
            SpannableStringBuilder builder = new SpannableStringBuilder(CardReaderUtility.formAmount(amount));
            BigDecimal amt = new BigDecimal(builder.toString());
            Log.i(TAG, "Amount" + amt);
            emvTransController.sendAmtInputResult(amt);

        }

        /**
         * Host step of the kernel flow. For contact cards it builds and encrypts ICC data, posts
         * the sale and passes the host's ICC reply to secondIssuance. Taps split on the DF1F
         * value: values other than 10 or 0B take the swipe PIN path as a magstripe read, while 10
         * and 0B build ICC data, post the sale and finish the kernel from the reply. Error code
         * -18 reports CARD BLOCKED first. Service errors send their message, other exceptions send
         * Technical error, and both disconnect.
         */
        @Override
        public void onRequestOnline(EmvTransController emvTransController,
                                    EmvTransInfo emvTransInfo) {

           try {
                Log.i(TAG, "onRequestOnline");
                Log.i(TAG,"Terminal Capability (9F33):"+ISOUtils.hexString(emvTransInfo.getTerminal_capabilities()));
                Log.i(TAG,"Terminal Risk Management(9F1D):"+ISOUtils.hexString(AidConstants.Terminal_Risk_Management));
                if (emvTransInfo.getErrorcode() == -18) {
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "CARD BLOCKED"));
                    if (n910Util.isDeviceAlive()) {
                        n910Util.disconnect();
                    }
                } else {
                    // Taps get sound and all four lights before their data is read.
                    if (transaction.getTransactionMode().equalsIgnoreCase("CTLESSEMV")||transaction.getTransactionMode().equalsIgnoreCase("CTLESSMSR")) {
                        soundPool.play();
                        n910Util.getIndicatorLight().operateLight(new LightType[]{LightType.BLUE_LIGHT, LightType.YELLOW_LIGHT, LightType.GREEN_LIGHT, LightType.RED_LIGHT}, 8, 100);

                        // Tag 0x56 is read below as track 1, 0x9F6B as track 2, and 0xDF1F as the
                        // mode that chooses the branch.
                        int[] emvTags = new int[5];
                        emvTags[0] = 0x5A;
                        emvTags[1] = 0x56;
                        emvTags[2] = 0x5F24;
                        emvTags[3] = 0x9F6B;
                        emvTags[4] = 0xDF1F;
                        String data = emvModule.fetchEmvData(emvTags);
                        TLVPackage tlv = null;
                        String track1data = null;
                        String track2data= null;
                        if (data != null && !data.isEmpty()) {
                            tlv = ISOUtils.newTlvPackage();
                            tlv.unpack(ISOUtils.hex2byte(data));
                            track1data = tlv.getString(0x56);
                            track2data = tlv.getString(0x9F6B);
                            // Track 1 arrives as hex and is converted to ASCII before encryption.
                            // Track 2 is encrypted as its hex text.
                            if (track1data != null)
                                track1data =ISOUtil.hexToAscii(tlv.getString(0x56)) ;


                        }
                        String transMode = tlv.getString(0xDF1F);
                        Log.i(TAG,"TransMode: " +transMode  );
                        // Any mode other than 10 or 0B takes the magstripe path.
                        // isSwipeTransaction then gives it swipe behaviour in pinHandler and in
                        // the offline PIN call.
                        if(!transMode.equalsIgnoreCase("10") && !transMode.equalsIgnoreCase("0B")){
                            isSwipeTransaction = true;
                            String maskedPan = "";
                            String expiredDate = "";
                            if (null != track2data) {
                                // The track 2 fields follow its D separator: the four characters
                                // after it are taken as the expiry and the next three as the
                                // service code. If D sits at index 16, the expiry is characters 17
                                // to 20 and the service code 21 to 23.
                                String serviceCode = track2data.substring(track2data.indexOf('D') + 5, track2data.indexOf('D') + 8);
                                expiredDate = track2data.substring(track2data.indexOf('D') + 1, track2data.indexOf('D') + 5);
                                maskedPan = CardReaderUtility.getMaskedPAN(emvTransInfo.getCardNo(), 6, emvTransInfo.getCardNo().length() - 4, 'F');
                                Log.i(TAG,"Amount:"+CardReaderUtility.formAmount(amount));
                                // The magstripe branch formats the amount before storing it, as
                                // initSwipe does.
                                transaction.setAmount(Double.parseDouble(CardReaderUtility.formAmount(amount)));
                                if (track1data != null) {
                                    EncryptResult encryptTrack1 = pininput.encryptData(new EncryptAlgorithm(keyMode,
                                            manufacturerAlgorithm), new WorkingKey(DEFAULT_TRACK_WK_INDEX), track1data.getBytes(),
                                            new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
                                    track1 = encryptTrack1.getEncryptData();
                                    cardData.setEncTrack1(ISOUtils.hexString(track1));
                                    Log.i(TAG,"track one encrypted data:"+ISOUtils.hexString(track1));
                                    Log.i(TAG,"track one ksn:"+ encryptTrack1.getKsn());
                                }
                                EncryptResult encryptTrack2 = pininput.encryptData(new EncryptAlgorithm(keyMode,
                                        manufacturerAlgorithm), new WorkingKey(DEFAULT_TRACK_WK_INDEX), track2data.getBytes(),
                                        new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
                                track2 = encryptTrack2.getEncryptData();
                                cardData.setEncTrack2(ISOUtils.hexString(track2));
                                Log.i(TAG,"track two encrypted data:"+ISOUtils.hexString(track2));
                                Log.i(TAG,"track two ksn:"+ encryptTrack2.getKsn());
                                cardData.setKsn(encryptTrack2.getKsn());
                                // As in initSwipe, both tracks are encrypted before the track KSN
                                // is advanced.
                                pininput.ksnIncrease(DEFAULT_TRACK_WK_INDEX);
                                Log.i(TAG, "terminalId:" + terminalId);
                                transaction.setTerminalSerialNumber(terminalId);
                                transaction.setCustomer(customerDetails);
                                transaction.setMerchantRefNo(merchantRefNo);
                                transaction.setOrderRefNo(orderRefNo);
                                Log.i(TAG, "serviceCode:" + serviceCode);
                                PinCheck pinCheck = new PinCheck();
                                Log.i(TAG, "ValidDate:" + expiredDate);
                                Log.i(TAG, "AcctNo:" + maskedPan);
                                pinCheck.setPan(emvTransInfo.getCardNo());
                                Log.i(TAG, "MaskedPan:" + maskedPan);
                                if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
                                    transaction.setOtherAmount(Double.parseDouble(cashBackAmount));
                                }
                                transaction.setCardData(cardData);
                                // A constructed SwipResult lets the tap reuse the swipe PIN check
                                // and sale flow. Only the service code and the account are filled
                                // in.
                                swipeCardHasPin(new SwipResult(SwipResultType.SUCCESS, null, null, serviceCode,
                                        new AccountInfo(emvTransInfo.getCardNo())));
                            } else {
                                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "No data received from card, Please try again."));
                                disconnectDevice();
                            }

                        } else {
                            byte cvm = emvTransInfo.getCvm();
                            emvTransInfo.getModulus();
                            emvTransInfo.getExponent();
                            Log.i(TAG,"emvTransInfo.getCvm()="+cvm);
                            // A CVM value of 32 finishes the kernel with false and sets
                            // tryAnotherInterface, so onEmvFinished asks for another interface.
                            if (cvm == 32) {
                                tryAnotherInterface = true;
                                emvTransController.doEmvFinish(false);
                            }
                            else{
                                tryAnotherInterface = false;
                                Log.i(TAG,"Cardholder Verification Method Result (9F34):"+(emvTransInfo. getCvmRslt() == null ? "Return null." : ISOUtils.hexString(emvTransInfo. getCvmRslt())));
                                // GetICCData must run before checkingEmiBin, because it sets the
                                // maskedPan field that the bin check sends. A null result means it
                                // has already reported and disconnected.
                                finalIccData = GetICCData(emvTransInfo, true);
                                if (finalIccData == null) return;
                                Log.i(TAG,"Final icc data:"+finalIccData);
                                // setEncICCData takes bytes, so the hex string is decoded back
                                // here.
                                cardData.setEncICCData(ISOUtil.hex2byte(finalIccData));
                                transaction.setTerminalSerialNumber(terminalId);
                                transaction.setTransactionMode("CTLESSEMV");
                                // This branch posts the raw amount parsed as a double, while the
                                // magstripe branch formats it first.
                                transaction.setAmount(Double.parseDouble(amount));
                                transaction.setCustomer(customerDetails);
                                transaction.setCardData(cardData);
                                transaction.setMerchantRefNo(merchantRefNo);
                                transaction.setOrderRefNo(orderRefNo);
                                Log.i(TAG,"Before Sending to host:");
                                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Please remove card"));
                                if("EMI".equalsIgnoreCase(transactionType)) {
                                    if(!checkingEmiBin(maskedPan,emiDetailsVO.getAcquirerId())) {
                                        return;
                                    }
                                    sendOnlineRequest(transaction);
                                }else {
                                    sendOnlineRequest(transaction);
                                }
                                // The reply code decides doEmvFinish. For EMI, the conversion must
                                // also return 00 before the kernel is finished with true.
                                if (null != iccTransactionResponse && iccTransactionResponse.getResponseCode().equals("00")) {
                                    if(transactionType.equalsIgnoreCase("EMI")){
                                        String responseCode = initEMITransactionRequest(1);
                                        if(null != responseCode && responseCode.equalsIgnoreCase("00"))
                                            emvTransController.doEmvFinish(true);
                                        else
                                            emvTransController.doEmvFinish(false);
                                    } else {
                                        Log.i(TAG,"doEmvFinish true ");
                                        emvTransController.doEmvFinish(true);
                                    }
                                } else if (null != iccTransactionResponse && null != iccTransactionResponse.getResponseCode() && !iccTransactionResponse.getResponseCode().isEmpty() && !iccTransactionResponse.getResponseCode().equals("null")) {
                                    emvTransController.doEmvFinish(false);
                                    Log.i(TAG,"doEmvFinish - false ");
                                } else{
                                    emvTransController.doEmvFinish(false);
                                    Log.i(TAG,"doEmvFinish -- false ");
                                }
                            }

                        }
                    } else {
                        // Same ordering rule as for taps: GetICCData sets maskedPan before
                        // checkingEmiBin reads it.
                        finalIccData = GetICCData(emvTransInfo, true);
                        if (finalIccData == null) return;
                        cardData.setEncICCData(ISOUtil.hex2byte(finalIccData));
                        transaction.setTerminalSerialNumber(terminalId);
                        transaction.setTransactionMode("EMV");
                        transaction.setAmount(Double.parseDouble(amount));
                        transaction.setCustomer(customerDetails);
                        transaction.setCardData(cardData);
                        transaction.setMerchantRefNo(merchantRefNo);
                        transaction.setOrderRefNo(orderRefNo);
                        if("EMI".equalsIgnoreCase(transactionType)) {
                             if(!checkingEmiBin(maskedPan,emiDetailsVO.getAcquirerId())) {
                                return;
                            }
                             sendOnlineRequest(transaction);
                        }else {
                            sendOnlineRequest(transaction);
                        }
                         // Second issuance needs ICC data in the host reply. Without it the sale
                         // is reported as a declined chip transaction.
                         if (null != iccTransactionResponse && null != iccTransactionResponse.getIccdata()) {
                              // The authorisation code is taken from hex characters 4 to 7 of the
                              // returned ICC data and converted to ASCII; for example, 3030 there
                              // gives 00.
                              String rc = ISOUtil.hexString(iccTransactionResponse.getIccdata()).substring(4, 8);
                             // valueOf throws when R followed by the host code is not an enum
                             // constant, and that lands in the generic Technical error catch.
                             ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R" + iccTransactionResponse.getResponseCode());
                             Log.i(TAG, "2nd gen ac from serve:" + ISOUtil.hexString(iccTransactionResponse.getIccdata()));
                             Log.i(TAG, "2nd gen ac Response code:" + iccTransactionResponse.getResponseCode());
                             String info = "ResponseCode" + responseCode;
                             Log.i(TAG, "Request" + info);
                             SecondIssuanceRequest request = new SecondIssuanceRequest();
                             request.setAuthorisationResponseCode(ISOUtil.hexToAscii(rc));
                             request.setField55(ISOUtil.hex2byte(ISOUtil.hexString(iccTransactionResponse.getIccdata())));
                             emvTransController.secondIssuance(request);
                             // Records that second issuance was requested, so onEmvFinished does
                             // not report an offline decline.
                             isReqToGentate2ndAC = true;
                          } else {
                             nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse)));
                             logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Chip Transaction Declined", "Transaction");
                          }
                       }
                }
             } catch (ServiceCallException e) {
                   nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, e.getMessage()));
                    disconnectDevice();
               }
            catch (Exception e) {
                  nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"Technical error. Please try again."));
                   disconnectDevice();
            }

        }

        /**
         * Keeps the kernel's callback thread here until pinHandler finishes the dialog. Offline
         * and offline-only requests use offline entry with the card's modulus and exponent, and
         * every other type uses online entry. inputLen and pinBlock are reset first, so a
         * cancelled or timed-out entry leaves pinBlock null and the method returns without sending
         * a result.
         */
        @Override
        public void onRequestPinEntry(EmvTransController emvTransController,
                                      EmvTransInfo emvTransInfo) {
            Log.i(TAG, "onRequestPinEntry"
                    + emvTransInfo.getEmvPinInputType());
            inputLen = 0;
            pinBlock = null;
            try {
                // Without a card number the transaction stops here.
                if (emvTransInfo.getCardNo()!=null) {
                    if (emvTransInfo.getEmvPinInputType() == EmvPinInputType.OFFLINE ||
                            emvTransInfo.getEmvPinInputType() == EmvPinInputType.OFFLINE_ONLY) {
                        Log.i(TAG, "onRequestPinEntry Offline pin");
                        Log.i(TAG, "pin try counter:" + emvTransInfo.getOfflinePwdCount());
                        isOfflinePin = true;
                        showPinDialog(emvTransInfo.getCardNo(), false,
                                emvTransInfo.getModulus(), emvTransInfo.getExponent());
                    } else {
                        Log.i(TAG, "onRequestPinEntry Online pin");
                        isOfflinePin = false;
                        showPinDialog(emvTransInfo.getCardNo(), true,
                                emvTransInfo.getModulus(), emvTransInfo.getExponent());
                    }
                    // Parks here until pinHandler or ecSwitch calls notifyThread.
                    waitPinInputThreat.waitForRslt();
                    if (pinBlock == null) return;
                    if (isPINByPassByUSER) {
                        // A bypass is reported to the kernel as an empty PIN result.
                        emvTransController.sendPinInputResult(new byte[0]);
                    } else {
                        emvTransController.sendPinInputResult(pinBlock);
                    }
                    Log.i(TAG, "onRequestPinEntry pinBlock" + pinBlock);
                }
                else{
                    nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"In onRequestPinEntry,card no is empty"));
                    disconnectDevice();
                }
            } catch (Exception e){
                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Exception in onRequestPinEntry "));
                disconnectDevice();
            }
        }

        /**
         * With one candidate it selects that application at once. With several, it shows a list
         * dialog on the UI thread and selects on tap. nameList and aidList are filled in the same
         * pass over the map, so list position i matches aidList index i.
         */
        @Override
        public void onRequestSelectApplication(final EmvTransController controller, EmvTransInfo transInfo) {
            Log.i(TAG, "onRequestSelectApplication");
            nHandler.sendMessage(Message.obtain(nHandler,DISPLAY_STATUS,"onRequestSelectApplication"));
            final Map<byte[], EmvTransInfo.AIDSelect> map = transInfo.getAidSelectMap();
            final List<String> nameList = new ArrayList<String>();
            final List<byte[]> aidList = new ArrayList<byte[]>();


            for (Map.Entry<byte[], EmvTransInfo.AIDSelect> entry : map.entrySet()) {
                nameList.add(entry.getValue().getName());
                aidList.add(entry.getValue().getAid());
            }

            for (int i = 0; i < aidList.size(); i++) {
                Log.i(TAG, "onRequestSelectApplication: " + aidList.get(i));
            }
            // A single name skips the dialog, and the callback returns after selecting.
            if (nameList.size() == 1) {
                controller.selectApplication(aidList.get(0));
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        LinearLayout layout = new LinearLayout(context);
                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(parms);
                        layout.setGravity(Gravity.CLIP_VERTICAL);
                        layout.setPadding(2, 2, 2, 2);

                        TextView tv = new TextView(context);
                        tv.setText("         Please Select         ");
                        tv.setPadding(40, 40, 40, 40);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(20);
                        tv.setTextColor(Color.BLACK);

                        ListView listview = new ListView(context);
                        final List<String> appNameList = new ArrayList<String>(nameList);

                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, appNameList) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {

                                View view = super.getView(position, convertView, parent);
                                TextView textview = (TextView) view.findViewById(android.R.id.text1);
                                textview.setTextSize(20);
                                textview.setTextColor(Color.BLACK);
                                return view;
                            }
                        };
                        listview.setAdapter(arrayAdapter);
                        layout.addView(listview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        alertDialogBuilder.setView(layout);
                        alertDialogBuilder.setCustomTitle(tv);
                        alertDialogBuilder.setCancelable(true);
                        alertDialog = alertDialogBuilder.create();
                        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
                        alertDialog.setCanceledOnTouchOutside(false);
                        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        wmlp.width = WindowManager.LayoutParams.FILL_PARENT;
                        wmlp.y = 50;   //y position
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                        }
                        // The tap handler is attached after show. The selected position indexes
                        // aidList directly.
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                alertDialog.dismiss();
                                controller.selectApplication(aidList.get(position));
                            }
                        });
                    }
                });
            }
        }

        /**
         * Always confirms the transfer, so the kernel goes on without asking the user.
         */
        @Override
        public void onRequestTransferConfirm(EmvTransController emvTransController,
                                             EmvTransInfo transInfo) {
                Log.i(TAG, "onRequestTransferConfirm");
                emvTransController.transferConfirm(true);
            }

        /**
         * Fixed answer of 1; the user is never asked.
         */
        @Override
        public int accTypeSelect() {
            Log.i(TAG, "accTypeSelect");
            return 1;
        }

        /**
         * Every cardholder certificate is accepted.
         */
        @Override
        public boolean cardHolderCertConfirm(EmvCardholderCertType certType,
                                             String certNumber) {
            Log.i(TAG, "cardHolderCertConfirm");
            return true;
        }

        /**
         * Sets isECSwitch to 1, wakes any thread parked on waitPinInputThreat and returns 1. The
         * catch only triggers if that wake fails.
         */
        @Override
        public int ecSwitch() {
            Log.i(TAG, "ecSwitch");
            try {
                isECSwitch = 1;
                waitPinInputThreat.notifyThread();
            } catch (Exception e) {
                nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "In ecSwitch"));

            }
            return isECSwitch;

        }

        /**
         * Fixed answer of 0.
         */
        @Override
        public int incTsc() {
            Log.i(TAG, "incTsc");
            return 0;
        }

        /**
         * This hook and the interceptor queries after it all return true.
         */
        @Override
        public boolean isAccountTypeSelectInterceptor() {
            Log.i(TAG, "isAccountTypeSelectInterceptor");
            return true;
        }

        @Override
        public boolean isCardHolderCertConfirmInterceptor() {
            Log.i(TAG, "isCardHolderCertConfirmInterceptor");
            return true;
        }

        @Override
        public boolean isEcSwitchInterceptor() {
            Log.i(TAG, "isEcSwitchInterceptor");
            return true;
        }

        @Override
        public boolean isLCDMsgInterceptor() {
            Log.i(TAG, "isLCDMsgInterceptor");
            return true;
        }

        @Override
        public boolean isTransferSequenceGenerateInterceptor() {
            Log.i(TAG, "isTransferSequenceGenerateInterceptor");
            return true;
        }

        /**
         * Returns 1 without showing the title or message.
         */
        @Override
        public int lcdMsg(String title, String msg, boolean isYesNoShowed, int waittingTime) {
            Log.i(TAG, "lcdMsg");
            return 1;
        }

       /**
        * Reads the final AID (tag 0x4F) and, before confirming, overwrites kernel values DF11 to
        * DF13 with per-scheme constants. For a tap, each of the two contactless AIDs gets its own
        * triple. For a chip insert of either of those AIDs, the _MASTER TAC constants are written
        * instead. Other AIDs keep their loaded config. transferConfirm(true) then lets the kernel
        * continue.
        */
       @Override
        public void onFinalAppSelect(EmvTransController emvTransController,
                                    EmvTransInfo emvTransInfo) {
            Log.i(TAG, "onFinalAppSelect ");

            int[] emvTags = new int[1];
            emvTags[0] = 0x4F;
            String data = emvModule.fetchEmvData(emvTags);
            TLVPackage tlv = ISOUtils.newTlvPackage();
            tlv.unpack(ISOUtils.hex2byte(data));
            String finalSelectedAid = tlv.getString(0x4F);
            Log.i(TAG,"finalSelectedAid: "+finalSelectedAid);

            if (emvTransInfo.getOpenCardType() == ModuleType.COMMON_RFCARDREADER) {
                if (finalSelectedAid.equals(ISOUtils.hexString(AidConstants.AID_ID_MASTER_CONTACTLESS))) {
                    emvModule.setEmvData(0xDF11, AidConstants.MTI);
                    emvModule.setEmvData(0xDF12, AidConstants.CVM_LIMIT);
                    emvModule.setEmvData(0xDF13, AidConstants.TRANS_LIMIT);
                } else if (finalSelectedAid.equals(ISOUtils.hexString(AidConstants.AID_ID_VISA_CONTACTLESS))) {
                    emvModule.setEmvData(0xDF11, AidConstants.MTI_VISA);
                    emvModule.setEmvData(0xDF12, AidConstants.CVM_LIMIT_VISA);
                    emvModule.setEmvData(0xDF13, AidConstants.TRANS_LIMIT_VISA);
                }
            } else if (emvTransInfo.getOpenCardType() == ModuleType.COMMON_ICCARDREADER) {
                if (finalSelectedAid.equals(ISOUtils.hexString(AidConstants.AID_ID_MASTER_CONTACTLESS)) || finalSelectedAid.equals(ISOUtils.hexString(AidConstants.AID_ID_VISA_CONTACTLESS))) {
                    emvModule.setEmvData(0xDF11, AidConstants.TACDEFAULT_MASTER);
                    emvModule.setEmvData(0xDF12, AidConstants.TACONLINE_MASTER);
                    emvModule.setEmvData(0xDF13, AidConstants.TACDENIAL_MASTER);
                }


            }

            emvTransController.transferConfirm(true);

        }
    }

    /**
     * Maps the caller's transactionType string, compared case-insensitively, to
     * TransactionTypeEnum and a payment mode. Sale and vasSale both map to Sale, and CashAtPOS is
     * the only type with its own payment mode. An unknown string leaves both fields unset.
     */
    private void onRequestTransactionType() {
        try {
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
                transaction.setPaymentMode("CashAtPOS");
                transaction.setTransactionType(TransactionTypeEnum.CashAtPOS.toString());
            } else if ("EMI".equalsIgnoreCase(transactionType)) {
                transaction.setPaymentMode("POS");
                transaction.setTransactionType(TransactionTypeEnum.EMI.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the endpoint: fallback overrides everything, PreAuth and vasSale have their own, and
     * every other type posts to payments/sale. On 200 the reply replaces iccTransactionResponse.
     * On 500 it disconnects, parses the error into iccTransactionResponse and sends ERROR_MESSAGE,
     * but returns normally, so callers go on to read that failed response. Any other status throws
     * ServiceCallException.
     */
    private void sendOnlineRequest(Transaction transaction) throws ServiceCallException {
        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Sending request to Online", "Transaction");
        if(isFallback) {
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Fall back transaction", "Transaction");
            FallbackTransaction fallBack = new FallbackTransaction();
            fallBack.setFallbackTransaction(true);
            // A fallback copies the sale fields into a FallbackTransaction and posts that instead.
            setTransactiondetails(transaction,fallBack);
            baseService = PaymentServiceRequests.postFallback(context, UtilManager.getHostPaymentURL(context) + "/payments/fallback", fallBack);
        } else if ("PreAuth".equalsIgnoreCase(transactionType)) {
            baseService = PaymentServiceRequests.postSaleTransaction(context, UtilManager.getHostPaymentURL(context) + "/payments/preAuth", transaction);
        } else if ("vasSale".equalsIgnoreCase(transactionType)) {
            baseService = PaymentServiceRequests.postSaleTransaction(context, UtilManager.getHostPaymentURL(context) + "/payments/vassale", transaction);
        } else {
            baseService = PaymentServiceRequests.postSaleTransaction(context, UtilManager.getHostPaymentURL(context) + "/payments/sale", transaction);
        }
        byte[] ret = baseService.getResponse();
        logger.logData(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(ret));
        if (baseService.getStatusCode() == 200) {
            iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret,
                    iccTransactionResponse);
            if (null != iccTransactionResponse) {
                // isPinVerified follows the host's signature-required flag.
                isPinVerified=iccTransactionResponse.isSignatureRequired();
            }
            if (isPinVerified) {
                nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "PIN Received"));
            }
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Pin Received", "Transaction");
        } else if (baseService.getStatusCode() == 500) {
            disconnectDevice();
            iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret,
                    iccTransactionResponse);
            nHandler.sendMessage(
                    Message.obtain(nHandler, ERROR_MESSAGE, formTransactionResponse(iccTransactionResponse)));
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,
                    "Transaction Failed", "Transaction");
            logger.logData(Thread.currentThread().getStackTrace()[2], null, null,
                    iccTransactionResponse.getResponseCode() + ""
                            + iccTransactionResponse.getResponseMessage());
        } else {
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong", "Transaction");
            throw new ServiceCallException("" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
        }

    }

    /**
     * Copies every field the fallback endpoint needs from transaction, then logs the fallback as
     * JSON. A JSON failure is only printed.
     */
    private void setTransactiondetails(Transaction transaction , FallbackTransaction fallBack) {
        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Transaction Details", "Transaction");
        fallBack.setMerchantId(transaction.getMerchantId());
        fallBack.setUserId(transaction.getUserId());
        fallBack.setAmount(transaction.getAmount());
        fallBack.setCardData(transaction.getCardData());
        fallBack.setCustomer(transaction.getCustomer());
        fallBack.setMerchantRefNo(transaction.getMerchantRefNo());
        fallBack.setOrderRefNo(transaction.getOrderRefNo());
        fallBack.setOtherAmount(transaction.getOtherAmount());
        fallBack.setPaymentMode(transaction.getPaymentMode());
        fallBack.setTransactionMode(transaction.getTransactionMode());
        fallBack.setTransactionType(transaction.getTransactionType());
        fallBack.setTerminalSerialNumber(transaction.getTerminalSerialNumber());
        fallBack.setTransactionRefNo(transaction.getTransactionRefNo());
        try {
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, ObjectMapperUtil.convertObjectToJSONString(fallBack), "Transaction");
        } catch (ServiceCallException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers every supported AID with the EMV module in a fixed order, then starts CA key
     * loading. The first failing add throws and skips the rest, including the key load; the catch
     * clears the injected flag so the next run retries, disconnects and reports. The two
     * contactless AIDs go through masterAddAid twice, the second time with MTI and limit constants
     * in the TAC slots.
     */
    private void doAddAid() {
        nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Please wait software updating.."));
        try {
            startAddAid(AidConstants.AID_ID_PAYPASS, AidConstants.VERSION_NUMBER, AidConstants.TACDEFAULT, AidConstants.TACONLINE, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.NCICC_OFFLINEFLOOR, AidConstants.NCICC_TRANSLIMIT, AidConstants.NCICCCVMLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_PAYPASS_MAE, AidConstants.VERSION_NUMBER, AidConstants.TACDEFAULT, AidConstants.TACONLINE, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.NCICC_OFFLINEFLOOR, AidConstants.NCICC_TRANSLIMIT, AidConstants.NCICCCVMLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_PAYPASS_MAESTRO, AidConstants.VERSION_NUMBER, AidConstants.TACDEFAULT, AidConstants.TACONLINE, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.NCICC_OFFLINEFLOOR, AidConstants.NCICC_TRANSLIMIT, AidConstants.NCICCCVMLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            // Contact AIDs pass ECTRANSLIMIT for all three NCICC limits as well.
            startAddAid(AidConstants.AID_ID_MASTER_CONTACT, AidConstants.VERSION_NUMBER_CHIP, AidConstants.TACDEFAULT_CHIP, AidConstants.TACONLINE_CHIP, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_VISACHIP, AidConstants.VERSION_NUMBER_VISACHIP, AidConstants.TACDEFAULT_CHIP, AidConstants.TACONLINE_CHIP, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_SMARTPLUS, AidConstants.VERSION_NUMBER_VISACHIP, AidConstants.TACDEFAULT_CHIP, AidConstants.TACONLINE_CHIP, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_V_SMARTPLUS, AidConstants.VERSION_NUMBER_SMARTPLUS, AidConstants.TACDEFAULT_CHIP, AidConstants.TACONLINE_CHIP, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_RUPAYCHIP, AidConstants.VERSION_NUMBER_RUPAY, AidConstants.TACDEFAULT_CHIP, AidConstants.TACONLINE_CHIP, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL_RUPAY, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_RUPAY_DEBIT, AidConstants.VERSION_NUMBER_RUPAY, AidConstants.TACDEFAULT_CHIP, AidConstants.TACONLINE_CHIP, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL_RUPAY_DEBIT, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_MAE, AidConstants.VERSION_NUMBER_RUPAY, AidConstants.TACDEFAULT_CHIP, AidConstants.TACONLINE_CHIP, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL_RUPAY_DEBIT, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_MASTER_MAESTRO_CONTACTLESS, AidConstants.VERSION_NUMBER_MAESTRO, AidConstants.TACDEFAULT_CONTACTLESS, AidConstants.TACONLINE_CONTACTLESS, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT_CONTACTLESS,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_SMARTPLUS_CONTACTLESS, AidConstants.VERSION_NUMBER_SMARTPLUS, AidConstants.TACDEFAULT_CONTACTLESS, AidConstants.TACONLINE_CONTACTLESS, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT_CONTACTLESS,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_DEBIT_CONTACTLESS, AidConstants.VERSION_NUMBER_CHIP, AidConstants.TACDEFAULT_CONTACTLESS, AidConstants.TACONLINE_CONTACTLESS, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT_CONTACTLESS,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_PREPAID_CONTACTLESS, AidConstants.VERSION_NUMBER_CONTACTLESS, AidConstants.TACDEFAULT_CONTACTLESS, AidConstants.TACONLINE_CONTACTLESS, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT_CONTACTLESS,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_CREDIT_CONTACTLESS, AidConstants.VERSION_NUMBER_CONTACTLESS, AidConstants.TACDEFAULT_CONTACTLESS, AidConstants.TACONLINE_CONTACTLESS, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT_CONTACTLESS,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            startAddAid(AidConstants.AID_ID_COMMERCIAL_CONTACTLESS, AidConstants.VERSION_NUMBER_CONTACTLESS, AidConstants.TACDEFAULT_CONTACTLESS, AidConstants.TACONLINE_CONTACTLESS, AidConstants.TACDENIAL,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.ECTRANSLIMIT, AidConstants.CORECONFIG_IDENT_CONTACTLESS,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            masterAddAid(AidConstants.AID_ID_MASTER_CONTACTLESS, AidConstants.VERSION_NUMBER_MASTER, AidConstants.TACDEFAULT_MASTER, AidConstants.TACONLINE_MASTER, AidConstants.TACDENIAL_MASTER,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT_MASTER,
                    AidConstants.NCICC_OFFLINEFLOOR, AidConstants.NCICC_TRANSLIMIT_MASTER, AidConstants.NCICCCVMLIMIT_MASTER, AidConstants.CORECONFIG_IDENT_MASTER,
                    AidConstants.Terminal_Risk_Management, AidConstants.CAPABILITY_MASTER, AidConstants.KERNEL_CONFIG_MASTER, AidConstants.MOBILE_SUPPORT_INDICATOR,
                    AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            masterAddAid(AidConstants.AID_ID_VISA_CONTACTLESS, AidConstants.VERSION_NUMBER_MASTER, AidConstants.TACDEFAULT_MASTER, AidConstants.TACONLINE_MASTER, AidConstants.TACDENIAL_MASTER,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT_MASTER,
                    AidConstants.NCICC_OFFLINEFLOOR, AidConstants.NCICC_TRANSLIMIT_MASTER, AidConstants.NCICCCVMLIMIT_MASTER, AidConstants.CORECONFIG_IDENT_MASTER,
                    AidConstants.Terminal_Risk_Management_VISA, AidConstants.CAPABILITY, AidConstants.KERNEL_CONFIG_VISA, AidConstants.MOBILE_SUPPORT_INDICATOR,
                    AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            masterAddAid(AidConstants.AID_ID_MASTER_CONTACTLESS, AidConstants.VERSION_NUMBER_MASTER, AidConstants.MTI, AidConstants.CVM_LIMIT, AidConstants.TRANS_LIMIT,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT_MASTER,
                    AidConstants.NCICC_OFFLINEFLOOR, AidConstants.NCICC_TRANSLIMIT_MASTER, AidConstants.NCICCCVMLIMIT_MASTER, AidConstants.CORECONFIG_IDENT_MASTER,
                    AidConstants.Terminal_Risk_Management, AidConstants.CAPABILITY_MASTER, AidConstants.KERNEL_CONFIG_MASTER, AidConstants.MOBILE_SUPPORT_INDICATOR,
                    AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            masterAddAid(AidConstants.AID_ID_VISA_CONTACTLESS, AidConstants.VERSION_NUMBER_MASTER, AidConstants.MTI_VISA, AidConstants.CVM_LIMIT_VISA, AidConstants.TRANS_LIMIT_VISA,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT_MASTER,
                    AidConstants.NCICC_OFFLINEFLOOR, AidConstants.NCICC_TRANSLIMIT_MASTER, AidConstants.NCICCCVMLIMIT_MASTER, AidConstants.CORECONFIG_IDENT_MASTER,
                    AidConstants.Terminal_Risk_Management_VISA, AidConstants.CAPABILITY, AidConstants.KERNEL_CONFIG_VISA, AidConstants.MOBILE_SUPPORT_INDICATOR,
                    AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            // The contact AID is added again, this time with the contactless-named TAC and NCICC
            // constants.
            startAddAid(AidConstants.AID_ID_MASTER_CONTACT, AidConstants.VERSION_NUMBER_CHIP, AidConstants.TACDEFAULT_MEASTRO_CONTACTLESS, AidConstants.TACONLINE_MEASTRO_CONTACTLESS, AidConstants.TACDENIAL_MEASTRO_CONTACTLESS,
                    AidConstants.TERMINALFLOORLIMIT, AidConstants.THRESHOLDVALUEBIASED, AidConstants.DEFAULTDDOL, AidConstants.ECTRANSLIMIT,
                    AidConstants.NCICC_OFFLINEFLOOR_CONTACTLESS, AidConstants.NCICC_TRANSLIMIT_CONTACTLESS, AidConstants.NCICCCVMLIMIT_CONTACTLESS, AidConstants.CORECONFIG_IDENT,
                    AidConstants.CAPABILITY, AidConstants.TERMINALCAPABILITY, AidConstants.TERMINALCOUNTRYCODE, AidConstants.TRANSACTIONCURRENCYCODE);
            nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Added AID completed"));
            // CA key loading runs on its own thread and calls getDevInfo when it is done, so this
            // thread returns from here.
            doLoadCAPkey();
        } catch (Exception e) {
            prefs.setN910AIDANDCAPKInjected(false);
            prefs.commit();
            disconnectDevice();
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,e.getMessage()));
        }
    }

    /**
     * Works like startAddAid but also sets the no-CVM capability, kernel configuration, risk
     * management data and a mobile support indicator of 0x01. Both methods call initEmvModule
     * before each add and fix app select indicator 0, random-selection percentages 0, online PIN
     * capability 1 and EC capability 1. addAID returning false throws with code MPAY-100144, which
     * ends doAddAid.
     */
    private void masterAddAid(byte[] Aid, byte[] AppVersionNumberTerminal, byte[] TacDefault, byte[] TacOnLine,
                              byte[] TacDenial, byte[] TerminalFloorLimit, byte[] ThresholdValueForBiasedRandomSelection,
                              byte[] DefaultDDOL, byte[] EcTransLimit, byte[] NciccOffLineFloorLimit,
                              byte[] NciccTransLimit, byte[] NciccCVMLimit, int CoreConfigType,
                              byte[] riskmanagmentdata, byte[] CapNoCvm, byte[] KernelConfig, byte[] MobileSupIndicator,
                              String terminalCap, String TerminalCurrency, String TxnCurrency ) throws Exception {
        emvModule.initEmvModule(context);
        AIDConfig aidConfig = new AIDConfig();
        aidConfig.setCap_no_cvm(CapNoCvm);
        aidConfig.setKernelConfiguration(KernelConfig);
        aidConfig.setMobileSupportIndicator((byte) 0x01);
        aidConfig.setAid(Aid);
        aidConfig.setAppSelectIndicator(0);
        aidConfig.setAppVersionNumberTerminal(AppVersionNumberTerminal);
        aidConfig.setTacDefault(TacDefault);
        aidConfig.setTacOnLine(TacOnLine);
        aidConfig.setTacDenial(TacDenial);
        aidConfig.setTerminalFloorLimit(TerminalFloorLimit);
        aidConfig.setThresholdValueForBiasedRandomSelection(ThresholdValueForBiasedRandomSelection);
        aidConfig.setMaxTargetPercentageForBiasedRandomSelection(0x00);
        aidConfig.setTargetPercentageForRandomSelection(0x00);
        aidConfig.setDefaultDDOL(DefaultDDOL);
        aidConfig.setOnLinePinCapability(0x01);
        aidConfig.setEcTransLimit(EcTransLimit);
        aidConfig.setNciccOffLineFloorLimit(NciccOffLineFloorLimit);
        aidConfig.setNciccTransLimit(NciccTransLimit);
        aidConfig.setNciccCVMLimit(NciccCVMLimit);
        aidConfig.setEcCapability(0x01);
        aidConfig.setCoreConfigType(CoreConfigType);
        aidConfig.setTerminalCapabilities(ISOUtils.hex2byte(terminalCap));
        aidConfig.setTerminalCountryCode(ISOUtils.hex2byte(TerminalCurrency));
        aidConfig.setTransactionCurrencyCode(TxnCurrency);
        aidConfig.setRiskManagementData(riskmanagmentdata);
        // A false result means the AID was not stored, and the exception message reaches the
        // caller through doAddAid's catch.
        if (!emvModule.addAID(aidConfig)) {
            throw new Exception("Software update failed. please contact support team.\nMPAY-100144");
        }
    }


    /**
     * Builds one AIDConfig from the given values and hands it to addAID. The hex strings for
     * terminal capabilities and TerminalCurrency are decoded to bytes first, the latter set as the
     * terminal country code. A false result throws, which ends doAddAid.
     */
    private void startAddAid(byte[] Aid,
                             byte[] AppVersionNumberTerminal, byte[] TacDefault, byte[] TacOnLine,
                             byte[] TacDenial, byte[] TerminalFloorLimit, byte[] ThresholdValueForBiasedRandomSelection,
                             byte[] DefaultDDOL, byte[] EcTransLimit, byte[] NciccOffLineFloorLimit,byte[] NciccTransLimit,
                             byte[] NciccCVMLimit, int CoreConfigType, byte[] CapNoCvm, String terminalCap,
                             String TerminalCurrency, String TxnCurrency) throws Exception {

        emvModule.initEmvModule(context);
        AIDConfig aidConfig = new AIDConfig();
        aidConfig.setAid(Aid);
        aidConfig.setAppSelectIndicator(0);
        aidConfig.setAppVersionNumberTerminal(AppVersionNumberTerminal);
        aidConfig.setTacDefault(TacDefault);
        aidConfig.setTacOnLine(TacOnLine);
        aidConfig.setTacDenial(TacDenial);
        aidConfig.setTerminalFloorLimit(TerminalFloorLimit);
        aidConfig.setThresholdValueForBiasedRandomSelection(ThresholdValueForBiasedRandomSelection);
        aidConfig.setMaxTargetPercentageForBiasedRandomSelection(0x00);
        aidConfig.setTargetPercentageForRandomSelection(0x00);
        aidConfig.setDefaultDDOL(DefaultDDOL);
        aidConfig.setOnLinePinCapability(0x01);
        aidConfig.setEcTransLimit(EcTransLimit);
        aidConfig.setNciccOffLineFloorLimit(NciccOffLineFloorLimit);
        aidConfig.setNciccTransLimit(NciccTransLimit);
        aidConfig.setNciccCVMLimit(NciccCVMLimit);
        aidConfig.setEcCapability(0x01);
        aidConfig.setCoreConfigType(CoreConfigType);
        aidConfig.setTerminalCapabilities(ISOUtils.hex2byte(terminalCap));
        aidConfig.setTerminalCountryCode(ISOUtils.hex2byte(TerminalCurrency));
        aidConfig.setTransactionCurrencyCode(TxnCurrency);
        if (!emvModule.addAID(aidConfig)) {
            throw new Exception("Software update failed. please contact support team.\nMPAY-100144");
        }
    }

    /**
     * Loads every CA public key under its RID on a new thread, in the fixed order shown. Only
     * after all succeed does it set the injected flag and go on to getDevInfo, which starts the
     * card search on this thread. The first failure clears the flag, disconnects and reports the
     * message.
     */
    private void doLoadCAPkey() {
       new Thread(new Runnable()
        {
                public void run()
            {
                try {
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_91, CapkConstants.CAPK_PK_MODULES_91, CapkConstants.CAPK_PK_EXPONENTS_MASTER, CapkConstants.CAPK_PK_CHECKCODE_91, CapkConstants.CAPK_PK_EXP_DATE_MASTER, CapkConstants.RID_ID_MASTER);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_C0, CapkConstants.CAPK_PK_MODULES_C0, CapkConstants.CAPK_PK_EXPONENTS_MASTER, CapkConstants.CAPK_PK_CHECKCODE_C0, CapkConstants.CAPK_PK_EXP_DATE_MASTER, CapkConstants.RID_ID_MASTER);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_14, CapkConstants.CAPK_PK_MODULES_14, CapkConstants.CAPK_PK_EXPONENTS_MASTER, CapkConstants.CAPK_PK_CHECKCODE_14, CapkConstants.CAPK_PK_EXP_DATE_MASTER, CapkConstants.RID_ID_MASTER);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_04, CapkConstants.CAPK_PK_MODULES_04, CapkConstants.CAPK_PK_EXPONENTS_MASTER, CapkConstants.CAPK_PK_CHECKCODE_04, CapkConstants.CAPK_PK_EXP_DATE_MASTER, CapkConstants.RID_ID_MASTER);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_F0, CapkConstants.CAPK_PK_MODULES_F0, CapkConstants.CAPK_PK_EXPONENTS_MASTER, CapkConstants.CAPK_PK_CHECKCODE_F0, CapkConstants.CAPK_PK_EXP_DATE_MASTER, CapkConstants.RID_ID_MASTER);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_FA, CapkConstants.CAPK_PK_MODULES_FA, CapkConstants.CAPK_PK_EXPONENTS_MASTER, CapkConstants.CAPK_PK_CHECKCODE_FA, CapkConstants.CAPK_PK_EXP_DATE_MASTER, CapkConstants.RID_ID_MASTER);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_01, CapkConstants.CAPK_PK_MODULES_01, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_01, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_0E, CapkConstants.CAPK_PK_MODULES_0E, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_0E, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_10, CapkConstants.CAPK_PK_MODULES_10, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_10, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_09, CapkConstants.CAPK_PK_MODULES_09, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_09, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_0A, CapkConstants.CAPK_PK_MODULES_0A, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_0A, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_0C, CapkConstants.CAPK_PK_MODULES_0C, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_0C, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_03, CapkConstants.CAPK_PK_MODULES_03, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_03, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_PAYPASS_EXTRA, CapkConstants.CAPK_PK_MODULES_PAYPASS_EXTRA, CapkConstants.CAPK_PK_EXPONENTS_PAYPASS, CapkConstants.CAPK_PK_CHECKCODE_PAYPASS_EXTRA, CapkConstants.CAPK_PK_EXP_DATE_PAYPASS, CapkConstants.RID_ID_PAYPASS);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_FB, CapkConstants.CAPK_PK_MODULES_FB, CapkConstants.CAPK_PK_EXPONENTS_VISA, CapkConstants.CAPK_PK_CHECKCODE_FB, CapkConstants.CAPK_PK_EXP_DATE_VISA, CapkConstants.RID_ID_VISA);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_08, CapkConstants.CAPK_PK_MODULES_08, CapkConstants.CAPK_PK_EXPONENTS_VISA, CapkConstants.CAPK_PK_CHECKCODE_08, CapkConstants.CAPK_PK_EXP_DATE_VISA, CapkConstants.RID_ID_VISA);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_05, CapkConstants.CAPK_PK_MODULES_05, CapkConstants.CAPK_PK_EXPONENTS_VISA, CapkConstants.CAPK_PK_CHECKCODE_05, CapkConstants.CAPK_PK_EXP_DATE_VISA, CapkConstants.RID_ID_VISA);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_VISA_09, CapkConstants.CAPK_PK_MODULES_VISA_09, CapkConstants.CAPK_PK_EXPONENTS_VISA, CapkConstants.CAPK_PK_CHECKCODE_VISA_09, CapkConstants.CAPK_PK_EXP_DATE_VISA, CapkConstants.RID_ID_VISA);
                    // These three keys share one modulus constant and differ in index and
                    // checksum; the last one also has its own expiry.
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_92, CapkConstants.CAPK_PK_MODULES_RUPAY, CapkConstants.CAPK_PK_EXPONENTS_RUPAY, CapkConstants.CAPK_PK_CHECKCODE_92, CapkConstants.CAPK_PK_EXP_DATE_RUPAY, CapkConstants.RID_ID_RUPAY);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_8F, CapkConstants.CAPK_PK_MODULES_RUPAY, CapkConstants.CAPK_PK_EXPONENTS_RUPAY, CapkConstants.CAPK_PK_CHECKCODE_8F, CapkConstants.CAPK_PK_EXP_DATE_RUPAY, CapkConstants.RID_ID_RUPAY);
                    startCapkeysLoading(CapkConstants.CAPK_PK_INDEX_RUPAY_03, CapkConstants.CAPK_PK_MODULES_RUPAY, CapkConstants.CAPK_PK_EXPONENTS_RUPAY, CapkConstants.CAPK_PK_CHECKCODE_RUPAY_03, CapkConstants.CAPK_PK_EXP_DATE_RUPAY_03, CapkConstants.RID_ID_RUPAY);
                    // The flag is committed before getDevInfo, so a later failure there does not
                    // force a reload on the next run.
                    nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Software update successfully done."));
                    prefs.setN910AIDANDCAPKInjected(true);
                    prefs.commit();
                    getDevInfo();
                } catch (Exception e) {
                      prefs.setN910AIDANDCAPKInjected(false);
                      prefs.commit();
                      disconnectDevice();
                      nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, e.getMessage()));

                }
              }
            }).start();
    }

    /**
     * Sends the keyboard's key coordinates to the pin pad, which returns a shuffled layout. Bytes
     * 0 to 2, 4 to 6, 8 to 10 and 12 of the reply are taken as the ten digit characters and turned
     * into numbers by subtracting '0'; byte '7' gives 7. The keyboard then shows those digits. Any
     * failure is only printed, and the PIN call in showPinDialog still runs.
     */
    private void getRandomKeyBoardNumber() {
        try {
            byte[] randomCoordinate = pininput.loadRandomKeyboard(new KeyboardRandom(pinKeyboard.getCoordinate()));
            byte[] numsbyte = new byte[]{
                randomCoordinate[0], randomCoordinate[1], randomCoordinate[2],
                randomCoordinate[4], randomCoordinate[5], randomCoordinate[6],
                randomCoordinate[8], randomCoordinate[9], randomCoordinate[10],
                randomCoordinate[12]};
            int[] nums = new int[numsbyte.length];
            for (int i = 0; i < numsbyte.length; i++) {
                nums[i] = numsbyte[i] - '0';
            }
            pinKeyboard.setRandomNumber(nums);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Minimal monitor handoff between the chip callback thread and pinHandler. notify wakes a
     * thread that is already waiting and keeps no flag. The waiter must therefore already be in
     * waitForRslt when notifyThread runs for the signal to count.
     */
    static class WaitThreat {

        final Object syncObj = new Object();

        void waitForRslt() throws InterruptedException {
            synchronized (syncObj) {
                syncObj.wait();
            }
        }

        void notifyThread() {
            synchronized (syncObj) {
                syncObj.notify();
            }
        }
    }

    /**
     * Builds a CAPublicKey from the index, modulus, exponent, checksum and expiry, with the two 1
     * arguments fixed, and adds it under the RID after reinitialising the module. A false result
     * throws with code MPAY-100145.
     */
    private void startCapkeysLoading(int capkIndex, byte[] pkmodule, byte[] pkExponent,
                                     byte[] sha1CheckSum, String expdate, byte[] Rid) throws Exception {
        emvModule.initEmvModule(context);
        CAPublicKey caKey = new CAPublicKey(capkIndex, 1, 1,
                pkmodule, pkExponent, sha1CheckSum, expdate);
        // The RID groups keys by scheme, so the same index can appear under different RIDs, as
        // with the 09 and 03 entries.
        if (!emvModule.addCAPublicKey(Rid, caKey)) {
            throw new Exception("Software update failed. please contact support team.\nMPAY-100145");
        }

    }

    /**
     * Converts an approved sale into EMI, using the reference number and amount from
     * iccTransactionResponse plus the acquirer id and mapping id. transactionType picks the
     * approval message: 1 sends SWIP_TRANSACTION_APPROVED from the sale reply, and 2 sends
     * CHIP_TRANSACTION_APPROVED from the iccComplete reply. A non-00 EMI reply reports
     * TRANSACTION_FAILED with the EMI code and message. The returned EMI code lets onRequestOnline
     * choose doEmvFinish.
     */
    private String initEMITransactionRequest(final int transactionType) {
        EMITransaction eMITransaction = new EMITransaction();
        eMITransaction.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());
        EMI emi = new EMI();
        emi.setAcquirerId(emiDetailsVO.getAcquirerId());
        emi.setAcquirerEmiMappingId(emiDetailsVO.getAcquirerEmiMappingId());
        eMITransaction.setEmi(emi);
        eMITransaction.setAmount(iccTransactionResponse.getAmount());
        eMITransaction.setCustomer(customerDetails);
        nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS,"Please wait.. EMI Initiated."));
        EMITransactionResponse eMITransactionResponse = null;
        try {
            eMITransactionResponse = PaymentServiceRequests.sendEmiTransaction(context, eMITransaction);
            if (eMITransactionResponse != null) {
                if (null != eMITransactionResponse && eMITransactionResponse.getResponseCode().equalsIgnoreCase("00")){
                    nHandler.sendMessage(Message.obtain(nHandler, DISPLAY_STATUS, "Congrats! Your transaction successfully converted into EMI."));
                    logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "EMI Transaction Success ", "Transaction");
                    if(transactionType == 1){
                        nHandler.sendMessage(Message.obtain(nHandler, SWIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
                        logger.logData(Thread.currentThread().getStackTrace()[2], null, null, iccTransactionResponse.getResponseCode() + ""+ iccTransactionResponse.getResponseMessage());
                    }
                    if(transactionType == 2){
                        nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_APPROVED, formTransactionResponse(updatedIccResponse)));
                        logger.logData(Thread.currentThread().getStackTrace()[2], null, null, updatedIccResponse.getResponseCode() + "" + updatedIccResponse.getResponseMessage());
                    }
                } else {
                       // The failure is reported through the sale reply object, carrying the EMI
                       // code and message.
                       iccTransactionResponse.setIccdata(null);
                       iccTransactionResponse.setResponseMessage(eMITransactionResponse.getResponseMessage());
                       iccTransactionResponse.setResponseCode(eMITransactionResponse.getResponseCode());
                       nHandler.sendMessage(Message.obtain(nHandler, TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse)));
                       logger.logData(Thread.currentThread().getStackTrace()[2], null, null, iccTransactionResponse.getResponseCode() + "" + iccTransactionResponse.getResponseMessage());
                    }
            }
        } catch (ServiceCallException e) {
            e.printStackTrace();
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again."));
            logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Oops Something went wrong ", "Transaction");
        }
        return eMITransactionResponse.getResponseCode();
    }

    /**
     * Builds the hex string sent as ICC data. It starts with the plain tags from
     * EmvTagLists.ICC_DATA_TAGS. Private tags are appended in order: C4 masked PAN, C1 PIN KSN and
     * C7 PIN block for an online non-bypass PIN, C2 the encrypted tag-70 block of
     * ENCRYPTED_DATA_TAGS, and C0 its KSN. Each private tag is packed from the card's external TLV
     * package. Any failure disconnects, sends a generic error and returns null, which callers
     * check to stop.
     */
    private String GetICCData(EmvTransInfo emvTransInfo, boolean isNeedToIncrease) {
          StringBuffer buffer = new StringBuffer();
         try {
             int[] tags = new int[EmvTagLists.ICC_DATA_TAGS.size()];
             for (int i = 0; i < EmvTagLists.ICC_DATA_TAGS.size(); i++) {
                 tags[i] = EmvTagLists.ICC_DATA_TAGS.get(i);
             }
         TLVPackage tlvPackage = emvTransInfo.getExternalPackage();
         buffer.append(emvModule.fetchEmvData(tags));

         String cardPAN = emvTransInfo.getCardNo();
         // Without a card number, the PAN is the hex of the track 2 equivalent data up to its D
         // separator.
         if(cardPAN == null){
             int index = ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).indexOf("D");
             cardPAN = ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).substring(0,index);
         }
         // Odd-length PANs get a trailing F so they pack into whole bytes; a 15-digit PAN becomes
         // 16 characters.
         if (cardPAN.length() % 2 ==1) {
             StringBuffer paddedPan = new StringBuffer(cardPAN);
             paddedPan.append("F");
             cardPAN = paddedPan.toString();
         }

                tlvPackage.append(0XC4, UtilManager.getMaskedPAN(cardPAN, 6, cardPAN.length() - 4, 'F'));
                // Also stored in maskedPan, which checkingEmiBin sends for chip EMI.
                maskedPan = UtilManager.getMaskedPAN(cardPAN, 6, cardPAN.length() - 4, 'F');
                buffer.append(ISOUtils.hexString(tlvPackage.find(0XC4).pack()));

                // PIN tags are added only for online PIN; offline PINs were handed to the card
                // through the kernel.
                if (!isOfflinePin) {
                    if (pinKSN != null && !isPINByPassByUSER) {
                        tlvPackage.append(0XC1, pinKSN);
                        buffer.append(ISOUtils.hexString(tlvPackage.find(0XC1).pack()));
                    }
                    if (this.pinBlock != null && !isPINByPassByUSER) {
                        tlvPackage.append(0XC7, this.pinBlock);
                        buffer.append(ISOUtils.hexString(tlvPackage.find(0XC7).pack()));
                    }
                }
                int[] eTags = new int[EmvTagLists.ENCRYPTED_DATA_TAGS.size()];
                for (int i = 0; i < EmvTagLists.ENCRYPTED_DATA_TAGS.size(); i++) {
                    eTags[i] = EmvTagLists.ENCRYPTED_DATA_TAGS.get(i);
                }
                // The length passed is in bytes, half the hex length: 180 hex characters give 90.
                // The block is wrapped as tag 70 before encryption.
                String tag70Data = ISOUtil.decToHexBerTLV(emvModule.fetchEmvData(eTags).length() / 2, "70", emvModule.fetchEmvData(eTags));
                Log.i(TAG, "After add 70 tag:" + emvModule.fetchEmvData(eTags));
                EncryptResult encryptField55 = pininput.encryptData(new EncryptAlgorithm(EncryptAlgorithm.KeyMode.CBC,
                        EncryptAlgorithm.ManufacturerAlgorithm.DUKPT), new WorkingKey(DEFAULT_EMV_WK_INDEX), ISOUtil.hex2byte(tag70Data),
                        new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
                // C2 carries the encrypted block and C0 the KSN it was encrypted under, so the
                // host can derive the matching key.
                tlvPackage.append(0XC2, encryptField55.getEncryptData());
                buffer.append(ISOUtils.hexString(tlvPackage.find(0XC2).pack()));
                tlvPackage.append(0XC0, encryptField55.getKsn());
                buffer.append(ISOUtils.hexString(tlvPackage.find(0XC0).pack()));
                // The EMV key's KSN is advanced only on request. onRequestOnline passes true and
                // execute2ndGenerateAC passes false, so the completion data uses the KSN that
                // follows the sale's and leaves it unadvanced.
                if (isNeedToIncrease) {
                pininput.ksnIncrease(DEFAULT_EMV_WK_INDEX);
            }

        }catch (Exception e){
            disconnectDevice();
            nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
            return null;
        }

        return buffer.toString();
    }

    /**
     * Copies max minus min plus one entries of the lookup array, starting at index min.
     * getPinLengthRange(4, 6) copies indices 4 to 6 and gives {4, 5, 6}.
     */
    private byte[] getPinLengthRange(int pinMinLen, int pinMaxLen) {
        byte[] sumPinLen = new byte[] { 0, 0, 0, 0, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        byte[] pinLen = new byte[pinMaxLen - pinMinLen + 1];
        System.arraycopy(sumPinLen, pinMinLen, pinLen, 0, pinLen.length);
        return pinLen;
    }

    /**
     * Closes the device only when n910Util exists and reports it alive. Repeated calls on end
     * paths therefore do nothing after the first, and calls made before initProcess sets n910Util
     * do nothing.
     */
    private void disconnectDevice() {
        if (n910Util != null && n910Util.isDeviceAlive()){
            n910Util.disconnect();
        }
    }

    /**
     * Final contact step. It rebuilds the ICC data as updated ICC data, posts the transaction to
     * payments/iccComplete with the sale's reference number, and reports the result. Approval
     * needs isTransactionApproved and code 00 from both the sale reply and this reply; an EMI sale
     * then converts through initEMITransactionRequest(2). Otherwise CHIP_TRANSACTION_DECLINED is
     * sent. A ServiceCallException here is reported as TRANSACTION_PENDING, not as an error.
     */
    private void execute2ndGenerateAC(EmvTransInfo emvTransInfo,boolean isNeedToIncrease) {
        try {
         finalIccData = GetICCData(emvTransInfo,isNeedToIncrease);
         if (finalIccData == null) return;
         // The completion data goes into its own cardData field, so the sale's encICCData stays in
         // the same post.
         cardData.setEncUpdatedIccData(ISOUtil.hex2byte(finalIccData));
         transaction.setTerminalSerialNumber(terminalId);
         transaction.setTransactionMode("EMV");
         transaction.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());
         transaction.setTerminalTransactionStatus(transaction.getTerminalTransactionStatus());
         transaction.setCardData(cardData);
         baseService = PaymentServiceRequests.postChipTransaction(context,
                   transaction, UtilManager.getHostPaymentURL(context)+ "/payments/iccComplete");
         byte[] ret = baseService.getResponse();
          if(null != baseService && null != ret && baseService.getStatusCode() == 200) {
                   updatedIccResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(ret, updatedIccResponse);
                   // All three conditions must hold. For example, a sale reply of 00 with an
                   // iccComplete reply of 05 is reported as declined.
                   if(isTransactionApproved && iccTransactionResponse.getResponseCode().equalsIgnoreCase("00") && updatedIccResponse.getResponseCode().equalsIgnoreCase("00")){
                        if(emiDetailsVO != null){
                            initEMITransactionRequest(2);
                        } else {
                            nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
                            logger.logEvent(Thread.currentThread().getStackTrace()[2],terminalId, "Chip Transaction Completed", "Transaction");
                            disconnectDevice();
                           }
                   } else {
                        iccTransactionResponse.setTransactionStatus("Transaction declined by Customer bank.");
                        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,"Transaction declined by Customer bank.", "Transaction");
                        // Codes 54 and 55 only add a log line.
                        if (iccTransactionResponse.getResponseCode().equalsIgnoreCase("54")) {
                            logger.logEvent(Thread.currentThread().getStackTrace()[2],terminalId, "Expired Card", "Transaction");
                        } else if (iccTransactionResponse.getResponseCode().equalsIgnoreCase("55")) {
                            logger.logEvent(Thread.currentThread().getStackTrace()[2],terminalId, "Incorrect PIN", "Transaction");
                        }
                        disconnectDevice();
                        nHandler.sendMessage(Message.obtain(nHandler, CHIP_TRANSACTION_DECLINED, formTransactionResponse(iccTransactionResponse)));
                        logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Transaction Failed", "Transaction");
                        logger.logData(Thread.currentThread().getStackTrace()[2], null, null,iccTransactionResponse.getResponseCode() + " : "+ iccTransactionResponse.getResponseMessage());

                   }
          }
          else if(baseService.getStatusCode() == 500) {
                   // A 500 reports the sale reply, not the iccComplete body, which is only logged.
                   nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, formTransactionResponse(iccTransactionResponse)));
                   logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, "Transaction Failed", "Transaction");
                   logger.logData(Thread.currentThread().getStackTrace()[2], null, null,UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2],ret));
                   disconnectDevice();
         } else{
                   nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE,"" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again."));
                   logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, " Oops something went wrong", "Transaction");
                   disconnectDevice();
          }

         }catch (ServiceCallException e) {
                disconnectDevice();
                nHandler.sendMessage(Message.obtain(nHandler, TRANSACTION_PENDING, e.getMessage()));
                logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId, e.getMessage(), "Transaction");
        } catch (Exception e) {
                 disconnectDevice();
                 logger.logEvent(Thread.currentThread().getStackTrace()[2], terminalId,"Oops something went wrong", "Transaction");
                 nHandler.sendMessage(Message.obtain(nHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));

        }
    }

}
