/*
 * Collects the SDK's shared constants in one interface: integer status and event codes, key names
 * for passing values between components, user-facing messages, server path suffixes, card-reader,
 * PIN, printer, scanner, beeper and LED settings, receipt labels, and three small alignment and
 * size enums. It has no methods and no state beyond these fixed values, so classes read them by
 * qualified name or by implementing the interface. Every field is implicitly public, static and
 * final. The literal-initialised int, long, boolean and String fields are compile-time constants
 * that the compiler copies into each class reading them, so a changed value reaches only classes
 * recompiled afterwards.
 */
package com.raltevan.sdk.interfaces;

/*
 * @class - PaymentTransactionConstants.java
 */
public interface PaymentTransactionConstants {
    // This interface is declared for final string which is used in this sdk
    int CHIP_TRANSACTION_APPROVED=1001;
    int CHIP_TRANSACTION_DECLINED=1002;
    int SWIP_TRANSACTION_APPROVED=1003;
    int SWIP_TRANSACTION_DECLINED=1004;
    int TRANSACTION_NOT_STARTED=1005;
    int TIP=1006;
    int TRANSACTION_ABORTED=1007;
    int SOCKET_NOT_CONNECTED=1008;
    int SOCKET_CONNECTED=1009;
    int NO_CARD_IN_SLOT=1010;
    int CASHBACK=1011;
    int TRANSACTION_INITIATED=1012;
    int P2PE_STATUS_INITIALISED=1013;
    int PED_STATUS=1014;
    int FILE_READING_ERROR=1015;
    int FILE_SENDING_ERROR=1016;
    int FILE_STATUS=1017;
    /**
     * SUCCESS and FAIL are int codes 1018 and 1019, while the text results for the same words are
     * SUCCESS_RESULT and FAILED further down, so an int status and a String result can never be
     * compared with each other.
     */
    int SUCCESS=1018;
    int FAIL=1019;
    int NETWORK_ERROR=1020;
    int PIN_ENTERED=1021;
    int TXN_PROCESSING=1022;
    int TXN_COMPLETED=1023;
    int PROGRESS_UPDATE=1024;
    int INSTALL=1025;
    int DOWNLOAD_COMPLETED=1026;
    int NO_UPDATES=1027;
    int DOWNLOAD_STARTED=1028;
    int DEVICE_REBOOT=1029;
    int INSTALL_COMPLETED=1030;
    int UPLOAD=1031;
    int TRANSACTION_FAILED=1032;
    int QPOS_DEVICE=1033;
    int TRANSACTION_PENDING=1034;
    /**
     * QPOS_ID sits at 2050, next to the reader codes 2048 and 2049 below rather than in this run,
     * so a range test such as code >= 1001 && code <= 1035 leaves it out.
     */
    int QPOS_ID=2050;
    int CONTACTLESS_EMV_APPROVED=1035;
    /**
     * REQUEST_ENABLE_BT holds 1, the same value as CARDREADER_SWIPE, ENCRYPT_TYPE, PIN_FINISH,
     * BEEPER_SUCCESS, LED_COLOR_YELLOW and PINPAD_COLOR below, so the number alone does not tell
     * which of them it came from.
     */
    int REQUEST_ENABLE_BT=1;

    /**
     * Values from here on are key names rather than display text, so their exact spelling and case
     * matter, not their wording.
     */
    String TRANSACTION_TYPE="transactionType";
    String PAYMENT_TYPE="paymentType";
    String ACTIVITY_TYPE="activityType";
    String DIRECT_PAYMENT_ACTIVITY="directPaymentActivity";
    String ORDER_PAYMENT_ACTIVITY="orderPaymentActivity";
    String CASH_BACK_AMOUNT="cashBackAmount";
    String AMOUNT="amount";
    String STATUS_VO="statusVO";
    String MERCHANT_REF_NO="merchantRefNo";
    String IMAGE_PATH="imagePath";

    // This is the list of constants used for selecting transaction type in milti pay sdk

    String DEBIT="Debit";
    String CREDIT="Credit";
    String CASH="Cash";
    String CHEQUE="Cheque";
    String SALE="Sale";
    String PRE_AUTH="PreAuth";
    String SALE_WITH_CASH_BACK="Sale with cash back";
    String CASH_AT_POS="CashAtPOS";
    String EMI="EMI";
    String MICRO_ATM="MICROATM";
    String  BALANCE_ENQUIRY="BalanceEnquiry";

    /**
     * TAP_NOT_AVALIABLE is a display sentence, whereas DEVICE_STATUS and VAS_SALE_DEBIT are
     * camel-case key texts like those above.
     */
    String TAP_NOT_AVALIABLE="Currently Tap not available";
    String DEVICE_STATUS="devicestatus";
    String VAS_SALE_DEBIT="vasSale";

    // This is list of all constants for milticonstant sdk

    String SERIAL_NUMBER="serialNumber";
    String CUSTOMER_VO="customerVo";
    String TOKEN="token";
    String USER_ID="userId";
    String MERCHANT_ID="merchantId";
    String OUTLET_ID="outletId";
    String APP_PIN="appPin";
    String MERCHANT_NAME="merchantName";
    String USER_LOGIN_ID="userLoginId";

    /**
     * Two more key texts, kept apart from the session keys; every reader and writer has to spell
     * them identically.
     */
    String ACCOUNT_BLOCKED="accountBlocked";
    String LOGIN_ATTEMPT_COUNT="loginAttemptCount";




    /*
     *QPOS Constants
     */


    int QPOS_PLEASE_WAIT=2005;
    int QPOS_REMOVE_CARD=2006;
    int QPOS_PROCESSING=2008;
    int QPOS_INPUT_PIN_ING=2009;
    int QPOS_MAG_TO_ICC_TRADE=2010;


    int QPOS_EMV_MULITPLE_APPLICATION=2048;
    int QPOS_INSERT_CARD=2049;

    /**
     * As a constant true, an if (QPOS) test is settled at compile time, and the compiler may leave
     * out the code under the false branch.
     */
    boolean QPOS=true;
    /**
     * Kept as a three-character String rather than an int, so it can be sent as text without any
     * formatting step.
     */
    String QPOS_CURRENCE_CODE="356";
    /**
     * Both are negative, so they can't collide with any of the positive 1000-range or 2000-range
     * codes.
     */
    int ERROR_MESSAGE=-1;
    int DISPLAY_STATUS=-2;
    /**
     * QPOS_NO_CARD_DETECTED and INSERT_OR_SWIPE_CARD hold identical text; string constants are
     * interned, so even == between them is true.
     */
    String QPOS_NO_CARD_DETECTED="Please Insert/Swipe the card.";
    String INSERT_OR_SWIPE_CARD="Please Insert/Swipe the card.";
    String BAD_SWIPE="Please Swipe the card again.";
    String CARD_NO_RESPONSE="No data received from card, Please try again.";
    String QPOS_NULLPOINTER_EXCEPTION="No data received from card.";
    String DEVICE_TERMINAL_NOT_FOUND ="Card reader is not in working condition. Please contact support team.";
    String QPOS_EMV_TRANSACTION_TERMINATED="Transaction declined by Customer bank.";
    String QPOS_EMV_TRANSACTION_CANCEL="Transaction cancelled by Merchant/Customer.";
    String QPOS_EMV_TRANSACTION_CAPK_FAIL="Card Reader keys not configured. Please contact support team.";
    String QPOS_EMV_TRANSACTION_NOT_ICC="Card is not a valid Chip card.";
    String EMV_TRANSACTION_DEVICE_ERROR="Device technical error!";
    String QPOS_EMV_TRANSACTION_CARD_NOT_SUPPORTED="Card not supported. Please try with another card.";
    String QPOS_EMV_TRANSACTION_MISSING_MANDATORY_DATA="Invalid data.";
    String QPOS_EMV_TRANSACTION_CARD_BLOCKED_OR_NO_EMV_APPS="Card Application Blocked";
    String EMV_TRANSACTION_INVALID_ICC_DATA="Invalid ICC data.";
    String INSERT_OR_SWIPE_TAP_CARD = "Please Insert / Swipe / Tap Card";
    String TRANSACTION_COMPLETED="Transaction Completed.";
    String AMOUNT_INVALID="Amount is mandatory.";
    String CASHBACK_TRANSACTION_NOT_ALLOWED="Cashback transaction is not allowed";
    String BLUETOOTH_CONNECTED="Bluetooth Connected.";
    String BLUETOOTH_DISCONNECTED="Bluetooth disconnected.";
    String USB_DISCONNECTED="USB disconnected.";
    String TRANSACTION_INITIATED_MSG = "Transaction Initiated";
    String PIN_RECEIVED = "PIN Received";
    String PLEASE_WAIT_TEXT = "Please wait";
    String PLEASE_REMOVE_CARD_TEXT = "Please Remove Card.";
    String PROCESSING_TEXT = "Processing...";
    String QPOS_MAG_TO_ICC_TRADE_TEXT = "Please insert the card";
    String QPOS_CMD_NOT_AVAILABLE="Command not available";
    String QPOS_DEVICE_NO_RESPONSE="Device no response";
    String DEVICE_UNKNOWN_ERROR="Technical error. Please try again.";
    String QPOS_INPUT_OUT_OF_RANGE="Card reader is not in range.";
    String QPOS_INPUT_INVALID_FORMAT="Invalid amount format.";
    String QPOS_INPUT_ZERO_VALUES="Amount cannot be zero.";
    String QPOS_INPUT_INVALID="Invalid amount.";
    String QPOS_CASHBACK_NOT_SUPPORTED="Cashback is not supported.";
    String QPOS_CRC_ERROR="CRC Error. Please contact support team.";
    String QPOS_COMM_ERROR="Communication Error. Please contact support team.";
    String QPOS_MAC_ERROR="MAC ERROR. Please contact support team.";
    /**
     * TIME_OUT is a full prompt sentence, while TIMEOUT and TIME_OUT_STRING below both hold the
     * single word timeout, though the names differ only by an underscore.
     */
    String TIME_OUT="No Card is Swiped / Inserted. Please try again.";
    String DEVICE_NOT_DETECTED="Card reader bluetooth not connected or not in range/switched off.";
    String QPOS_DEVICE_READY="Card reader is ready";
    String DEVICE_BATTERY_LOW="Warning! Card reader battery is low.";
    String QPOS_KEY_INJECTION_FAILED="Key Injection failed. Please contact support team.";
    String QPOS_DEVICE_NOT_READY="Card reader is not ready. Please restart the card reader and try again.";
    String AUTH_SUCCESS="Registration success";
    String NO_DATA_RECEIVED="No Data received";
    String NO_RECORD_FOUND="No record found";
    String UP_LOADING="uploading...";
    String BLUETOOTH_CONNECTION_FAILED="Bluetooth Connection Failed";

    //MIURA Constants
    String MIURA_THREAD="MiuraUpdatesThread";
    String MIURA_RUN="run";
    /**
     * Holds its own name as text, so a printed value reads the same as the source identifier.
     */
    String BLUETOOTH_SOCKET_CONNECTION_EXCEPTION="BLUETOOTH_SOCKET_CONNECTION_EXCEPTION";
    String MIURA_TRANSACTION_DECLINE_BY_TERMINAL="Transaction declined by terminal";

   ///Delivery Constants

    String REFUND_SUCCESSFULLY_INITIATED = "Refund successfully initiated.";
    String CHARGE_SLIP_SUCCESSFULLY_SENT = "Charge slip successfully sent.";
    String INVALID_SIGNATURE = "Invalid Signature";
    String NO_TRANSACTION_RECORD_FOUND = "No transaction record found";
    /**
     * Ends with a space, so USB_GENERATE_DEVICE_PERMISSION + deviceName reads as the sentence
     * followed directly by that name.
     */
    String USB_GENERATE_DEVICE_PERMISSION = "usb permission granted for device ";
    String USB_CANCEL = "usb cancel";
    String DEVICE_EMV_KEYS_UPDATE = "Please wait software updating..";
    String DEVICE_EMV_KEYS_UPDATE_FAILED = "Software update failed. please contact support team.";
    String DEVICE_EMV_KEYS_UPDATE_SUCCESS = "Software update successfully done.";
    String SOMETHING_WENT_WRONG = "Oops! Something went wrong. Please try again.";

    String QPOS_UNBOUNDED = "Card reader unpaired with device. Please pair device and try again.";
    String USB_CONNECTED = "USB Connected.";


 // Card Transaction states

    int GET_TRACKTEXT_FAILED=1003;
    int GET_PININPUT_FAILED=1004;

    String QPOS_INPUT_PIN_FAILED="The PIN input failed!";
    String QPOS_BLUETOOTH_FAILED="Bluetooth initProcess";
    String QPOS_DEVICE_NOTCONNECTED="Unable to connect the equipment!";
    String QPOS_DEVICE_CONNECTED_REFUCED="Device connection refused";
    String INVALID_CARD="Card not supported";
    /**
     * Starts with a capital and ends with a space after is, whereas N910_TWO_ACTIONS_AT_A_TIME
     * below has neither, so the two are not equal although they read alike; both stop
     * mid-sentence, waiting for an appended value.
     */
    String QPOS_MULTIPLE_CARDS=	"Should return only one type of cardread action!but is ";		;
    String CARD_READER_EXCEPTION="Open card reader meet error!";
    /**
     * Ends with a colon and no space, so appending the number 5 yields Unknown
     * exception!defaultExCode:5.
     */
    String CARD_READER_UNKNOW_EXCEPTION="Unknown exception!defaultExCode:";
    String DEAL_TRANSACTION_CANCEL="Deal to cancel";
    String QPOS_SWIP_ACC_HASHID="AcctHash should not be null!";
    /**
     * These three hold code strings, not sentences, and DE_NULL, AID_FAILED and CAPKEY_FAILED
     * below hold the same three texts, so either name of each pair gives an equal, interned
     * string.
     */
    String QPOS_DE_NULL="MPAY-100143";
    String QPOS_AID_FAILED="MPAY-100144";
    String QPOS_CAPKEY_FAILED="MPAY-100145";

    /**
     * Same text as TRANSACTION_TIMEOUT further down.
     */
    String QPOS_TIMEOUT="Transaction time out!";

    String SERVICE_NOT_AVALIABLE="Temporarily service not avaliable";




    /**
     * Upper case here, while STR_DECLINED below holds Declined, so
     * TRANSACTION_DECLINED.equals(STR_DECLINED) is false and only equalsIgnoreCase matches them.
     */
    String TRANSACTION_APPROVED="APPROVED";
    String TRANSACTION_DECLINED="DECLINED";

    /**
     * CTLESSMSR and CTLESSEMV below equal "CTLESS" + MSR and "CTLESS" + EMV.
     */
    String MSR="MSR";
    String EMV="EMV";

    String INDEX_ERROR="End index cannot be greater than start index";
    String EMI_INITIATED="Please wait.. EMI Initiated.";
    String EMI_SUCCESS="Congrats! Your transaction successfully converted into EMI.";
    String EMI_NOT_AVALIABLE="Device will not support EMI with option code";

    /**
     * The first two entries are complete addresses including scheme and host, while every path
     * from MIURA_VERSION_UPGRADE_SERVICEPATH onward begins with a slash and holds only the part
     * after a base address.
     */
    String RKI_PROCESS="https://secure.vendor.example/DigiEnvelopeRKI/DigiEnvelopeRKI";
    String CARDREADER_SERVICEPATH="https://staging.vendor.example:8080/mpay/V1.1/RKI/terminalFiles";
    /**
     * Each path starts with a slash, so if it is joined to a base by plain concatenation, that
     * base must not end in one or the result holds two.
     */
    String MIURA_VERSION_UPGRADE_SERVICEPATH="/MiuraUpgrade/miuraVersion";
    String MIURA_OS_UPGRADE_SERVICEPATH="/MiuraUpgrade/os";
    String MIURA_MPI_UPGRADE_SERVICEPATH="/MiuraUpgrade/mpi";
    String MIURA_CFG_UPGRADE_SERVICEPATH="/MiuraUpgrade/cfg";

    /**
     * Paths are grouped by first segment: /payments, /receipt, /merchantConfiguration, /emi and
     * /authenticate; SMS_EMAIL_MATM_SERVICE_PATH nests a /microatm segment under
     * /merchantConfiguration instead of having its own root.
     */
    String SERVER_TIME_SERVICE_PATH="/merchantConfiguration/serverTime";
    String ONLINESALE_SERVICEPATH="/payments/sale";
    String BALANCEENQUIRY_SERVICEPATH="/payments/balance_enquiry";
    String PRE_AUTH_SERVICEPATH="/payments/preAuth";
    String CHIPRESPONSE_SERVICEPATH="/payments/iccComplete";
    String ISPINPROMPTNEEDED_SERVICEPATH="/payments/isPinPromptRequest";
    String ISFALLBACK_SERVICEPATH="/payments/fallback";
    String EMI_BIN="/emi/bin";
    String EMI_SERVICE_PATH="/payments/emi";
    String ACQUIRERBANKS_SERVICEPATH="/emi/eligibleAcquirerBanksForEMI";
    String ACQUIREREMIDETAILS_SERVICEPATH="/emi/acquirerEmiTenurDetails";
    String TRANSACTION_DETAILS_SERVICE_PATH="/payments/status";
    String TRANSACTION_DETAILS_MATM_SERVICE_PATH="/payments/mircoatmstatus";
    String SIGNATURE_CAPTURE_SERVICE_PATH="/receipt/signature";
    String SMS_EMAIL_SERVICE_PATH="/merchantConfiguration/smsAndEmail";
    String SMS_EMAIL_MATM_SERVICE_PATH="/merchantConfiguration/microatm/smsAndEmail";
    String SALE_COMPLETION_TRANSACTION_SERVICE_PATH="/payments/capture";
    String REFUND_TRANSACTION_SERVICE_PATH="/payments/refund";
    String VOID_TRANSACTION_SERVICE_PATH="/payments/void";
    String PAYMENT_MODE_SERVICE_PATH="/merchantConfiguration/paymentTypes";
    String CASH_SERVICEPATH="/payments/cash";
    String AUTHENICATION_SERVICE_PATH="/authenticate/mposAuth";
    String VASSALE_SERVICEPATH="/payments/vassale";
    String PRINT_RECEIPT_SERVICE_PATH="/receipt/printReceipt";


    /**
     * TIMEOUT and TIME_OUT_STRING hold the same word, and CASHATPOS equals CASH_AT_POS, so each
     * pair is interchangeable under equals and ==.
     */
    String TIMEOUT="timeout";
    String POS="POS";
    String CASHATPOS="CashAtPOS";
    String FAILED="FAIL";
    String SUCCESS_RESULT="SUCCESS";

    String PLS_INPUT_PIN="Pls Input Pin";
    /**
     * An int of 30, the same number as the long SWIPE_TIME_OUT; passing it where a long is
     * expected widens it automatically, while the reverse needs a cast.
     */
    int PIN_TIME_OUT=30;
    int PIN_MAX_LENGTH=6;
    /**
     * KEY_INDEX is 0, outside the 1 to 3 used by the DEFAULT_*_WK_INDEX constants below, so all
     * four index values are distinct.
     */
    int KEY_INDEX=0;
    int ENCRYPT_TYPE=1;

    String INR="INR";
    String INPUT_PIN="Please enter the PIN";

    String PAYMENTTYPE_NOT_AVALIABLE="Payment type not avaliable";
    /**
     * Identical texts to QPOS_EMV_TRANSACTION_TERMINATED and QPOS_EMV_TRANSACTION_CANCEL above.
     */
    String EMV_TRANSACTION_TERMINATED="Transaction declined by Customer bank.";
    String EMV_TRANSACTION_CANCEL="Transaction cancelled by Merchant/Customer.";
    String TRANSACTION_TIMEOUT="Transaction time out!";
    /**
     * MORE_CARDS and DETECT_MORE_THEN_ONE_CARDS differ only in the case of their first letter:
     * equals returns false, equalsIgnoreCase returns true.
     */
    String MORE_CARDS="detected more then one NCCard";
    String DETECT_MORE_THEN_ONE_CARDS="Detected more then one NCCard";
    String TRANSACTION_DECLINED_CL="Transaction declined";
    String TRY_ANOTHER_INTERFACE="Please try another interface";
    String BALANCE_ENQURIY_CHECK="Amount should be zero";

    int DEFAULT_TRACK_WK_INDEX=1;
    int DEFAULT_EMV_WK_INDEX=2;
    int DEFAULT_PIN_WK_INDEX=3;
    String DE_NULL="MPAY-100143";


    /**
     * 0x03 is 0x01 | 0x02, so the swipe-and-chip value is the bitwise OR of the other two; a mask
     * test such as (mode & CARDREADER_SWIPE) != 0 holds for both 0x01 and 0x03.
     */
    int CARDREADER_SWIPE_CHIP=0X03;
    int CARDREADER_CHIP=0X02;
    int CARDREADER_SWIPE=0X01;

    byte[] TRACK_ENCRYPTION={0,0,0,0,0,0,0,0};
    String INSERT_CARD="It's a chip card. Swipe not allowed.Please Insert Card";
    String SWIPE_CARD= "unsupported chip pls swipe card";
    String N910_POS_OR_USER_CANCEL_TRANSACTION="start cardreader,but return is none!may user canceled?";
    /**
     * Contains a newline escape, so it displays on two lines wherever line breaks are honoured.
     */
    String CARD_IS_CHIP="CHIP CARD \nPLS INSERT CARD";
    String N910_TWO_ACTIONS_AT_A_TIME=	"should return only one type of cardread action!but is";		;
    /**
     * Fragments meant for joining: "x" + N910_EVENT_NULL gives x event is null through its leading
     * space, while TRY_CATCH_EXEPTION has no trailing space and needs one added.
     */
    String TRY_CATCH_EXEPTION="Exception in";
    String N910_EVENT_NULL=" event is null";
    String NOT_SUPPORT_CARDREADER_MODULE=	 "not support cardreader module :" ;

    String INVALID_PIN="Invalid PIN";
    String AID_FAILED="MPAY-100144";
    String AID_SUCCESS="Added AID completed";

    String CAPKEY_FAILED="MPAY-100145";

    int EMV_DATA_CODE=14647574;
    /**
     * 0x20 is 32 in decimal, so a value logged in decimal appears as 32.
     */
    int PLEASE_SEE_PHONE_CODE=0x20;
    /**
     * APPLICATION_BLOCK_CODE is -5 and CARD_BLOCK_CODE below is -18; both negative, so neither
     * matches any positive code here.
     */
    int APPLICATION_BLOCK_CODE=-5;
    String APPLICATION_BLOCK="Application Blocked";
    String CARD_BLOCK="Card Blocked";
    String TRANSACTION_DENIAL="The transaction is denial.";
    String N910_PLEASE_SEE_PHONE="Please see phone";
    String N910_PIN_DIALOG_PROBLEM="PIN Dialog popup problem";
    String CONFIRM_MESSAGE="Are you sure you want to continue?";
    String OK_BUTTON="OK";
    String CANCEL_BUTTON="Cancel";
    String TIME_OUT_STRING="timeout";
    /**
     * CARD_BLOCKED is upper case, unlike CARD_BLOCK above, so an exact comparison does not match
     * them.
     */
    String CARD_BLOCKED="CARD BLOCKED";
    String REQUEST_PIN_ENTRY="In onRequestPinEntry,card no is empty";
    String TRANSACTION_DECLINED_OFFLINE="Declined Offline";

    int TRACK1_CODE=86;
    int TRACK2_CODE=40811;
    /**
     * OFFLINE_DECLINED_CODE is 0, the same value as KEY_INDEX, BEEPER_RING_ONE_TIME and
     * LED_COLOR_BLUE.
     */
    int TRANSACTION_DENIAL_CODE=2;
    int OFFLINE_DECLINED_CODE=0;
    int CARD_BLOCK_CODE=-18;
    /**
     * For a 16-character card number, keeping the first 6 and the last 4 leaves 6 characters in
     * between.
     */
    int FIRST_SIX_CHARACTER=6;
    int LAST_FOUR_CHARACTER=4;
    /**
     * MAX_PIN_LEN matches PIN_MAX_LENGTH at 6; together with MIN_PIN_LEN a length from 4 to 6
     * falls inside both bounds, while 3 or 7 falls outside.
     */
    int MAX_PIN_LEN=6;
    int MIN_PIN_LEN=4;

    byte[] pinpad={0x46,0x46,0x46,0x46,0x46,0x46,0x46,0x46,0x46,0x46};
    int PIN_DIALOG_Height=50;
    /**
     * The four PIN outcome values 1 to 4 are distinct, so each can be a separate switch branch.
     */
    int PIN_FINISH=1;
    int PIN_DISPLAY=2;
    int PIN_CANCEL=3;
    int PIN_IMPROPER=4;

    /**
     * Both are long rather than int; the unit comes from whatever code reads them.
     */
    long TRANSACTION_TIME_OUT=60;   //事务超时;
    long SWIPE_TIME_OUT=30;        //刷卡认证超时;
    byte[] IS_PIN_BYPASS = {0, 0, 0, 0, 0, 0, 0, 0};
    String CTLESSMSR="CTLESSMSR";
    String CTLESSEMV="CTLESSEMV";

    /**
     * Holds a prompt that differs from PLEASE_REMOVE_CARD_TEXT in case and in its final period.
     */
    String CARDREADER_OK="Please remove card";
    String MPAYSDK="mpaysdk";
    String QPOS_TERMINAL_NOT_FOUND="Card reader not detectable. Please contact support team.";
    String DEFAULT="default";
    String INITTERMCONFIG="Inittermconfig is failed";


    /**
     * Lower-case emv and swipe, unlike EMV and the SWIPE receipt label, so exact comparisons
     * between these pairs fail.
     */
    String ICC_CARD_TRANSACTION="emv";
    String MAG_TO_ICC_TRADE_TEXT="please insert chip card on pos";
    String SWIPE_CARD_TRANSACTION = "swipe";
    String TRACK_ONE_NULL="There is no track1 data in this card";
    String TRACK_TWO_NULL="There is no track2 data in this card";

    String TRACK_ONE_DATA_ENCRYPTION_FAIL="Track1 data encrypt fail";
    String TRACK_TWO_DATA_ENCRYPTION_FAIL="Track2 data encrypt fail";
    String TRACK_KSN_ENCRYPTION_FAIL="Track KSN encrypt fail";
    String CARD_SEARCH_FAIL="Card search fail";
    String PARAM_IN_INVALID="Param Invalid";
    String TRANSACTION_FAIL="Transaction Fail.";
    String EMV_OTHER_INTERFACE="Please try other communication interface";
    String EMV_QPBOC_OFFLINE="Non-contact QPBOC offline transactions accepted";
    String EMV_QPBOC_ONLINE="Non-contact QPBOC transactions online";
    String  EMV_PBOC_ONLINE="Non-contact PBOC transactions online Emv";
    String  EMV_MSD_ONLINE="MSD contactless transactions online";
    String  EMV_EC_ACCEPT="Electronic cash is accepted offline";
    String EMV_OFFLINE_ACCEPT="The standard process is accepted offline Emv";
    String EMV_CARD_REMOVED="The card was removed from the transaction";
    String EMV_COMMAND_FAIL="Reader failed";
    String EMV_CARD_BLOCK="Card is locked";
    String EMV_PARA_ERR="Parameter wrong";
    String EMV_CANDIDATELIST_EMPTY="No common application";
    String EMV_APP_BLOCK="Application is locked";
    String EMV_AUTH_FAIL="Data authentication failed";
    String EMV_APP_INEFFECT="Application has not yet entered into force";
    String EMV_APP_EXPIRED="Application has expired";
    String EMV_CVM_FAIL="Cardholder verification failed";
    String EMV_ONLINE="The transaction should be online";
    String EMV_CANCEL="Cancelled transaction";
    /**
     * The only EMV_ text here ending in a trailing space, so trim or exact comparison treats it
     * differently from the rest.
     */
    String EMV_DECLINED="The transaction is rejected ";
    String EMV_ARPC_FAIL="Issuer certification failed";
    String EMV_SCRIPT_FAIL="The issuing line script failed to execute";
    String EMV_APP_NOACCEPT="Application does not accept; can be re-selected";
    String EMV_EC_DECLIEND="Electronic cash is offline";
    String EMV_SUCESS_ARPC_FAIL="The transaction was successful and the issuer failed";
    String EMV_OTHER_ERROR="Other error exception";
    String PIN_DUKPT_ENCRYPT_FAIL="Pin dukpt encrypt fail";
    String AID_RID_UPDATED_SUCCESSFULLY="All AID and CAP key's are updated successfully";
    String STR_INVALID_PIN_PLEASE_TRY_AGAIN="Invalid pin please try once again";
    String STR_INVALID_PIN_LAST_ATTEMPT="Invalid pin,last attempt";
    String STR_DECLINED="Declined";
    /*
     * N5 CONSTANTS
     */

    String N5_INPUT_PIN_FAILED="input pin failed";
    String N5_PLEASE_INPUT_PIN="Please Input Pin";
    String PLEASE_RE_INSERT_CARD="Please re-insert the card";
    /**
     * Ends with and plus a space, so REMOVEANDSWIPE + "swipe" gives Please remove the card and
     * swipe.
     */
    String REMOVEANDSWIPE="Please remove the card and ";

    /**
     * Printer codes 2000 and 2001 sit below the reader codes starting at 2005 in the same 2000
     * range.
     */
    int N5_PRINTER_INIT_SUCCESS=2000;
    int N5_PRINTER_COMPLETED=2001;
    int N5_LETTER_SPACE=5;
    /**
     * Holds Fail, differing in case from FAILED, which holds FAIL.
     */
    String PRINTER_BASE_ERROR="Fail";
    /**
     * PRINTER_PRINT_FAIL and PRINT_FAILED further down hold the same text.
     */
    String PRINTER_PRINT_FAIL="Print failed";
    String PRINTER_ADDPRNSTR_FAIL="Setting string buffer failed";
    String PRINTER_ADDIMG_FAIL="Setting image buffer failed";
    String PRINTER_BUSY="Printer is busy";
    String PRINTER_PAPERLACK="The printer is out of paper";
    String PRINTER_WRONG_PACKAGE="Print packet is wrong";
    String PRINTER_FAULT="Printer failure";
    String PRINTER_TOOHOT="The printer is overheating";
    String PRINTER_UNFINISHED="The print is not complete";
    String PRINTER_OTHER_ERROR="Other exception error";
    String PRINTER_COMPLETED="Completed.";
    /**
     * Same text as TRANSACTION_COMPLETED above.
     */
    String N5_TRANSACTION_COMPLETED="Transaction Completed.";
    String DEVICE_CRASHED="Ooops! Device crashed. Please contact the Examplepay to upgrade device.";

    /**
     * Sizes rise in steps of 4, from 20 to 28.
     */
    int FONT_SIZE_SMALL=20;
    int FONT_SIZE_NORMAL=24;
    int FONT_SIZE_BIG=28;
    String SCANNER_CONTENT="Scanner Code Content";
    String SCANNER_CODE_OVERTIME="Scan code overtime";
    String SCANNER_CUSTOMER_EXIT="scanner_customer_exit";
    String SCANNER_FAIL="Scan code fail";
    String SCANNER_START_ERROR="Start fail";
    String SCANNER_INIT_FAIL="Init fail";
    /**
     * Beeper values run from 0 to 4 and LED values from 0 to 3, each set distinct within itself.
     */
    int BEEPER_RING_ONE_TIME=0;
    int BEEPER_SUCCESS=1;
    int BEEPER_FAIL=2;
    int BEEPER_INTERMISSION=3;
    int BEEPER_SERIOUS_ERROR=4;

    int LED_COLOR_BLUE=0;
    int LED_COLOR_YELLOW=1;
    int LED_COLOR_RED=2;
    int LED_COLOR_GREEN=3;

   String PRINT_FAILED="Print failed";

   /**
    * Nested enums in an interface are implicitly public and static; the ordinals are LEFT 0, RIGHT
    * 1 and CENTER 2, so reordering the constants changes ordinal() and compareTo.
    */
   enum FontAlignEnum {
       LEFT,/*
		 * left.
		 */
       RIGHT,/*
		 * right.
		 */
       CENTER,/*
		 * center.
		 */
   }

    /**
     * Same constant names as FontAlignEnum but a separate type, so FontAlignEnum.LEFT never equals
     * ImageAlignEnum.LEFT and a switch over one can't take the other.
     */
    enum ImageAlignEnum {
       LEFT,/*
		 * left.
		 */
       RIGHT,/*
		 * right.
		 */
       CENTER,/*
		 * center.
		 */
   }
    /**
     * Ordinals SMALL 0, NORMAL 1 and BIG 2 rise in the same order as FONT_SIZE_SMALL,
     * FONT_SIZE_NORMAL and FONT_SIZE_BIG.
     */
    enum FontSizeEnum {
       SMALL, /*
		 * small.
		 */
       NORMAL, /*
		 * normal.
		 */
       BIG, /*
		 * big,
		 */
   }
    String brandName="BIJLPY";


    String QPOS_INFO="QPOS Info";
    String SDKVERSION="MpaySDK_2.0";
    int PINPAD_COLOR=1;

    int PRINT_RECEIPT_SMALL_SIZE=48;
    int PRINT_RECEIPT_DEFAULT_SIZE=32;
    /**
     * Labels end in a colon and no space, so any separator before an appended value must be added
     * by whoever joins them.
     */
    String DATE="DATE:";
    String TIME="TIME:";
    String MID="MID:";
    String TID="TID:";
    String INVOICE="INVOICE:";
    String TRANSACTION_NO="TRANSACTION NO:";
    String CHIP="CHIP";
    String SWIPE="SWIPE";
    String CARD="CARD:";
    /**
     * Twelve X characters.
     */
    String MASKED_PAN="XXXXXXXXXXXX";
    String AUTH_CODE="AUTH CODE:";
    String RRN="RRN:";
    String AID="AID:";
    String TVR="TVR:";
    String TSI="TSI:";
    String TC="TC:";
    String BASE_AMOUNT="BASE AMT:";
    String EMI_DETAILS="EMI DETAILS";
    String BANK="BANK:";
    String TENURE="TENURE:";
    String INTEREST_RATE="INTEREST RATE:";
    String MONTHLY_STATEMENT="MONTHLY INSTALLMENT:";
    String TOTAL_AMOUNT_WITH_INTEREST="TOTAL AMT(WITH INT):";
    String I_AGREE_PHONEPAY="I agree to sale transaction";
    String AS_PER="as per";
    String TERMS_CONDITION="Terms & Condition";
    String THANK_YOU="Thank You";
    String PLEASE_VISIT_AGAIN="Please Visit Again";
    String TOTAL_AMOUNT="TOTAL AMOUNT:";
    /**
     * A Chinese character set name that java.nio.charset.Charset.forName accepts on runtimes that
     * ship it; where it is absent the lookup throws UnsupportedCharsetException.
     */
    String GBK="GBK";
    String PIN_VERIFIED_OK="PIN VERIFIED OK";
    String SIGNATURE_REQUIRED="SIGNATURE REQUIRED";
    String SIGNATURE_NOT_REQUIRED="SIGNATURE NOT REQUIRED";
    String I_AGREE_TO_PAY_AS_PER="I AGREE TO PAY AS PER";
    String CARD_ISSUER_AGREEMENT="CARD ISSUER AGREEMENT";
    /**
     * Both banners are 23 characters long, so one padding width centres either of them.
     */
    String CUSTOMER_COPY = "*****CUSTOMER COPY*****";
    String MERCHANT_COPY = "*****MERCHANT COPY*****";
    /**
     * Ends with a space, so Version + SDKVERSION gives Version MpaySDK_2.0.
     */
    String Version = "Version ";
    String POWERED_BY_PAYSWIFF="Powered by Samplepay";
    String PRINTED_IMAGE_SUCCESSFULLY="Printed image successfully!";
    String INSERT_PAPER_ROLL="Insert paper roll";
    String PRINTER_NOT_AVAILBLE = "Please select proper device.";
    String PAYMENT_MODE="PAYMENT MODE";
    String PAYMENT_METHOD="PAYMENT METHOD";
    String PHONEPE="Phonepe";
    String MOBILE_NUMBER="MOBILE NUMBER";
    String CURRENCE_SYMBOL="\u20b9";
    String EMPTY_PIN="0000000000000000";

    String AXIS_BANK ="Axis";
    String RBL_BANK ="RBL";

    String AMOUNT_OUT_OF_RANGE="amt out of range";
    String INVALID_LENGTH="invalid len 20/12";

}
