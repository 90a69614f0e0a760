/*
 * Drives a card reader over classic Bluetooth or BLE for an app. One shared instance holds the
 * transport, the trade settings the app sets, and workers that build reader commands and call back
 * here. Each request passes checkPosReady, which marks the service busy, then runs on a new thread
 * that opens the port and hands off to a worker. The workers judge each reader reply with
 * checkResponse and report through the notify and on methods. Every result reaches the listener
 * through post on the app's Handler, and final results first close the port, which also clears the
 * busy flag. setListener must come before any request, and setContext supplies the Context the
 * transport is initialised with.
 */
package com.gardazo.xnpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import unnamed.CardTradeProcessor;
import unnamed.CommandFrame;
import unnamed.HexUtil;
import unnamed.Logger;
import unnamed.PosResponse;
import unnamed.QposCommands;

/**
 * Facade of the card reader: owns the transport and the workers that build the commands, runs each
 * request on a thread of its own and hands every result to the app's listener on the app's Handler.
 */
public class QPOSService {

	/**
	 * The one shared instance; getInstance creates it on first use and never replaces it.
	 */
	private static QPOSService instance;
	/**
	 * Static, so it holds the last mode setPosMode accepted; getSdkConfig reports it as the string
	 * "null" before any mode is set.
	 */
	private static CommunicationMode commMode;

	protected PosCommBase posComm = null;
	protected EmvController emvController;
	/**
	 * Set by checkResponseSync to the same error it puts in the result table.
	 */
	protected Error lastError;
	/** Phone-side card reader used in card-reader mode; none is attached, so that mode is off. */
	protected CardReader cardReader = null;

	private final QposCommands qposCommands;
	private final CardTradeProcessor cardTradeProcessor;
	private final PosCardCommands posCardCommands;
	private final CustomParamManager customParamManager;

	private Context context;
	private Handler handler;
	private QPOSServiceListener listener;
	private boolean commReady = false;
	/**
	 * Busy flag: set by checkPosReady and by accepted reader replies, cleared by every disconnect;
	 * volatile because the app's thread and the worker threads both write it.
	 */
	private volatile boolean tradeFlag = false;
	private boolean syncBusy = false;

	private int timeout = 60;
	private String amount = "";
	private String cashbackAmount = "";
	private String currencyCode = "";
	private String transactionType = "01";
	private DoTradeMode doTradeMode = DoTradeMode.COMMON;
	private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
	private EmvOption emvOption = EmvOption.START;
	private boolean fallbackEnabled = false;
	private boolean pinKeyEnabled = true;
	private int iccCardType = 0;
	// 0 keeps EMV on the reader; 1 and 2 run it through A01Kernel's native library.
	private int kernelMode = 0;
	private int onlineTimeout = 30;
	/**
	 * Written on the app's thread by sendPinEntryResult or cancelPin and read by the worker
	 * waiting for it, hence volatile.
	 */
	private volatile String inputPin = "";
	private volatile int selectedAppIndex = 0;
	private String pinTransactionData = "";
	private String pinLen = "";
	private boolean pinKeyRound = false;
	/**
	 * Kept in generateSessionKeys' parameter order (RID, PKI, region, N, E) so continueSessionKeys
	 * can resend the same request for its second round.
	 */
	private String[] sessionKeyRequest = {"", "", "", "", ""};

	private QPOSService() {
		qposCommands = new QposCommands(this);
		cardTradeProcessor = new CardTradeProcessor(this);
		emvController = new EmvController(this);
		posCardCommands = new PosCardCommands(this);
		customParamManager = new CustomParamManager(this);
	}

	/**
	 * A later call with another mode switches the transport of the same shared instance; a mode
	 * that setPosMode rejects gives null.
	 */
	public static QPOSService getInstance(CommunicationMode mode) {
		if (instance == null) {
			instance = new QPOSService();
		}
		if (!instance.setPosMode(mode)) {
			return null;
		}
		return instance;
	}

	public static Hashtable<String, String> getSdkConfig() {
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("commMode", String.valueOf(commMode));
		return config;
	}

	/**
	 * Keeps a live transport when the mode is unchanged. Otherwise the old transport is released
	 * and the mode's singleton transport takes over, with commReady reset so initComm initialises
	 * it again. Any mode but the two Bluetooth ones returns false before commMode changes.
	 */
	private boolean setPosMode(CommunicationMode mode) {
		if (mode == commMode && posComm != null) {
			return true;
		}
		if (posComm != null) {
			posComm.release();
		}
		if (mode == CommunicationMode.BLUETOOTH) {
			posComm = BluetoothPosComm.getInstance();
		} else if (mode == CommunicationMode.BLUETOOTH_BLE) {
			posComm = VPosBluetoothBle.getInstance();
		} else {
			return false;
		}
		commMode = mode;
		commReady = false;
		posComm.setQposService(this);
		return true;
	}

	public void setContext(Context context) {
		this.context = context;
		// A new Context makes the next initComm initialise the transport with it.
		commReady = false;
	}

	public void setListener(Handler handler, QPOSServiceListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	// ------------------------------------------------------------------ connection

	public boolean connectBluetoothDevice(boolean isAutoConnect, int times, String address) {
		Logger.verbose("QPOSService connectBT address: " + address);
		if (posComm == null) {
			return false;
		}
		// A running request holds the busy flag, so this attempt is reported as DEVICE_BUSY, which
		// leaves that request's port open.
		if (isTrading()) {
			onError(Error.DEVICE_BUSY);
			return false;
		}
		initComm();
		posComm.setAutoBond(isAutoConnect);
		posComm.setBondTime(times);
		// A null or empty address still resets the transport's target, then a disconnect is
		// reported and the call gives up.
		if (address == null || "".equals(address)) {
			posComm.initConnection(address);
			onPosDisconnected();
			return false;
		}
		// The target is only reset when the address changes, so reconnecting to the same reader
		// keeps the transport's state.
		if (posComm.getAddress() == null || !address.equals(posComm.getAddress())) {
			posComm.initConnection(address);
		}
		// The busy flag is held only while the port opens, so no request can start midway. On
		// success the port is closed again and onRequestQposConnected posted, and each later
		// request reopens it through openPos. On failure openPos has already posted
		// onRequestNoQposDetected.
		setTradeFlag(true);
		boolean f = openPos();
		setTradeFlag(false);
		if (f) {
			disconnect("onRequestQposConnected");
			post(l -> l.onRequestQposConnected());
		}
		return f;
	}

	public void disconnectBluetooth() {
		if (posComm == null) {
			return;
		}
		// Closes the port, releases the transport and resets commReady, so the next connect
		// initialises the transport again.
		disconnect("disconnectBT");
		posComm.release();
		commReady = false;
		onPosDisconnected();
	}

	private void initComm() {
		// initContext runs once until commReady is reset by setContext, a mode change or
		// disconnectBluetooth; a false result makes the next call try again.
		if (!commReady) {
			commReady = posComm.initContext(context);
		}
	}

	/**
	 * An exception from open counts as failure. The port is closed, the busy flag cleared, the
	 * target address emptied and onRequestNoQposDetected posted, so callers only test the return
	 * value.
	 */
	private boolean openPos() {
		boolean f = false;
		try {
			f = posComm.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!f) {
			disconnect("onRequestNoQposDetected");
			posComm.initConnection("");
			post(l -> l.onRequestNoQposDetected());
		}
		return f;
	}

	private void onPosDisconnected() {
		post(l -> l.onRequestQposDisconnected());
	}

	protected void disconnect(String functionName) {
		Logger.verbose("disConnect: " + functionName);
		try {
			if (posComm != null) {
				posComm.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the busy flag here is what ends every request, since all final results, errors
		// and failed opens pass through this method.
		setTradeFlag(false);
	}

	void releaseComm(PosCommBase pos) {
		// A transport other than the current one is closed as well, then the current one through
		// disconnect.
		if (pos != null && pos != posComm) {
			pos.close();
		}
		disconnect("releaseComm");
	}

	// ------------------------------------------------------------------ BLE scan and firmware update

	/** Scans for BLE readers for timeout seconds: onDeviceFound for each new one, then onRequestDeviceScanFinished. */
	public boolean startBluetoothScan(int timeout) {
		return scanBle(true, timeout);
	}

	public boolean stopScan() {
		return scanBle(false, 0);
	}

	private boolean scanBle(boolean enable, int timeout) {
		// Scanning exists only on the BLE transport; with classic Bluetooth, or no transport, both
		// scan calls return false.
		if (!(posComm instanceof VPosBluetoothBle)) {
			return false;
		}
		initComm();
		((VPosBluetoothBle) posComm).scanDevices(enable, timeout);
		return true;
	}

	/** Sends the firmware image's records to the reader at address; the link is closed afterwards. */
	public PosCommBase.UpgradeResult updatePosFirmware(byte[] data, String address) {
		// Runs on the caller's thread and skips checkPosReady, so it neither checks nor sets the
		// busy flag.
		initComm();
		posComm.setUpgradeData(data);
		return posComm.upgradeDevice(address);
	}

	// ------------------------------------------------------------------ app requests

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType tradeType) {
		this.amount = amount;
		this.cashbackAmount = cashbackAmount;
		this.currencyCode = currencyCode;
		// The type becomes its one-byte reader code as text, which the code elsewhere compares
		// with "04" (cashback) and "05" (inquiry); GOODS and null both give 0x01.
		this.transactionType = HexUtil.bytesToHex(new byte[]{transactionTypeCode(tradeType)});
	}

	public void doTrade(int timeout) {
		Logger.verbose("QPOSService doTrade: " + timeout);
		if (!checkPosReady()) {
			return;
		}
		// Stored only after the busy check passes, so a refused call leaves the running trade's
		// timeout alone.
		this.timeout = timeout;
		runTradeThread(30001);
	}

	public void doEmvApp(EmvOption option) {
		// Unlike the other requests it skips checkPosReady, and the 30003 case does not call
		// openPos, so the busy flag and the port stay as the previous step left them.
		emvOption = option;
		runTradeThread(30003);
	}

	public void getQposId() {
		if (!checkPosReady()) {
			return;
		}
		runTradeThread(30005);
	}

	/**
	 * Two rounds under the RSA public key (N and E in hex; empty: the one the reader keeps): onEvent
	 * "onQposGenerateSessionKeysResult" after the PIN key, then onQposGenerateSessionKeysResult.
	 */
	public void generateSessionKeys(String RID, String PKI, String RSA_Region, String RSA_N, String RSA_E) {
		if (!checkPosReady()) {
			return;
		}
		sessionKeyRequest = new String[]{RID, PKI, RSA_Region, RSA_N, RSA_E};
		// Marks the first round; continueSessionKeys clears it before sending the second round
		// with the same stored request.
		pinKeyRound = true;
		runTradeThread(30009);
	}

	/** The cardholder enters the PIN on the reader; onReturnGetPinResult gives pinBlock and pinKsn. */
	public void getPin(String pinTransactionData, String pinLen) {
		if (!checkPosReady()) {
			return;
		}
		this.pinTransactionData = pinTransactionData;
		this.pinLen = pinLen;
		runTradeThread(30007);
	}

	public void selectEmvApp(int index) {
		// The index is stored before setTradeState so it is in place when the EMV controller acts
		// on SET; the other answers below keep the same order.
		selectedAppIndex = index;
		emvController.setTradeState(EmvController.TradeState.SET);
	}

	/** An empty PIN bypasses PIN entry. */
	public void sendPinEntryResult(String pin) {
		// Null and empty both become the EMPTYPIN marker, which differs from the empty string that
		// cancelPin leaves.
		inputPin = (pin == null || "".equals(pin)) ? "EMPTYPIN" : pin;
		emvController.setTradeState(EmvController.TradeState.SET);
	}

	public void cancelPin() {
		inputPin = "";
		emvController.setTradeState(EmvController.TradeState.CANCEL);
	}

	public void sendOnlineProcessResult(String tlv) {
		emvController.setOnlineData(tlv);
		emvController.setTradeState(EmvController.TradeState.SET);
	}

	private boolean checkPosReady() {
		// Without a Handler and a listener no result could be delivered, so the request is dropped
		// with only a log line and no callback.
		if (handler == null || listener == null) {
			Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
			return false;
		}
		if (isTrading()) {
			onError(Error.DEVICE_BUSY);
			return false;
		}
		// The flag is set on the app's thread before the worker thread starts, so a second request
		// arriving meanwhile is refused as DEVICE_BUSY.
		setTradeFlag(true);
		return true;
	}

	private void runTradeThread(final int status) {
		// Every request gets its own thread, so the reader's waits never block the app's thread;
		// results come back only through post.
		new Thread() {
			public void run() {
				dispatchTradeStatus(status);
			}
		}.start();
	}

	private void dispatchTradeStatus(int status) {
		try {
			switch (status) {
				case 30001: // do trade
					// The checks run in order and stop at the first failure, each reporting its
					// own error: the port opens, the amount passes checkAmount, and for cashback
					// ("04") the cashback amount passes too. The amount is read after the checks,
					// so an 00000000 amount reaches doTrade as empty.
					if (openPos() && checkAmount(amount)
							&& (!"04".equals(transactionType) || checkCashbackAmount(cashbackAmount))) {
						cardTradeProcessor.doTrade(posComm, amount, timeout, "", "", "", "", 0,
								cardTradeMode, transactionType, currencyCode, "");
					}
					break;
				case 30003: // do emv app
					// Twelve digits of local time, two-digit year first, formatted with Locale.US
					// so the digits stay ASCII.
					String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
					emvController.startEmvTrade(amount, transactionType, terminalTime, currencyCode, posComm, cashbackAmount);
					break;
				case 30005: // get pos id
					if (openPos()) {
						qposCommands.getPosInfo(posComm, 5);
					}
					break;
				case 30007: // get pin
					if (openPos()) {
						cardTradeProcessor.requestPin(posComm, pinTransactionData, pinLen);
					}
					break;
				case 30009: // generate session keys
					if (openPos()) {
						qposCommands.generateSessionKeys(posComm, sessionKeyRequest[0], sessionKeyRequest[1],
								sessionKeyRequest[2], sessionKeyRequest[3], sessionKeyRequest[4]);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			disconnect("MSG " + status);
			onError(Error.UNKNOWN);
		}
	}

	private boolean checkAmount(String amt) {
		// An empty amount is allowed only for inquiry (type "05").
		if (amt == null || "".equals(amt)) {
			if ("05".equals(transactionType)) {
				return true;
			}
			onError(Error.INPUT_INVALID);
			return false;
		}
		// FFFFFFFF passes unchanged, and 00000000 passes but clears amount, both before the length
		// rules apply.
		if ("FFFFFFFF".equals(amt)) {
			return true;
		}
		if ("00000000".equals(amt)) {
			amount = "";
			return true;
		}
		// Currency codes 704 and 360, with or without the leading zero, allow 10 digits instead of
		// 8. Any amount starting with 0, including a plain "0", is refused as INPUT_INVALID.
		boolean wide = "0704".equals(currencyCode) || "704".equals(currencyCode)
				|| "0360".equals(currencyCode) || "360".equals(currencyCode);
		if (amt.length() > (wide ? 10 : 8) || amt.startsWith("0")) {
			onError(Error.INPUT_INVALID);
			return false;
		}
		try {
			long value = Long.parseLong(amt);
			// Only the wide currencies get a range check. For a code ending in 704, "2500000000"
			// (10 digits, so allowed) parses to 2,500,000,000, above 2,000,000,000, and is refused
			// as AMOUNT_OUT_OF_LIMIT; for 360 the limit is 200,000,000,000. Other currencies pass
			// any parsable value of up to 8 characters.
			long limit = currencyCode.endsWith("704") ? 2000000000L : 200000000000L;
			if (wide && (value < 0 || value > limit)) {
				onError(Error.AMOUNT_OUT_OF_LIMIT);
				return false;
			}
		} catch (NumberFormatException e) {
			onError(Error.INPUT_INVALID_FORMAT);
			return false;
		}
		return true;
	}

	/**
	 * Checked only for cashback trades: at most 8 characters, no leading 0, and parsable as an
	 * int, so "1500" passes while "0150" fails as INPUT_INVALID and "15.00" as
	 * INPUT_INVALID_FORMAT.
	 */
	private boolean checkCashbackAmount(String val) {
		if (val == null || "".equals(val)) {
			onError(Error.INPUT_INVALID_FORMAT);
			return false;
		}
		if (val.length() > 8 || val.startsWith("0")) {
			onError(Error.INPUT_INVALID);
			return false;
		}
		try {
			Integer.parseInt(val);
		} catch (NumberFormatException e) {
			onError(Error.INPUT_INVALID_FORMAT);
			return false;
		}
		return true;
	}

	/**
	 * Codes are fixed per type rather than taken from the enum order; PBOCLOG and ECQ_INQUIRE_LOG
	 * share 0x0A, and GOODS falls to the default 0x01.
	 */
	private byte transactionTypeCode(TransactionType tradeType) {
		if (tradeType == null) {
			return 0x01;
		}
		switch (tradeType) {
			case SERVICES: return 0x02;
			case CASH: return 0x03;
			case CASHBACK: return 0x04;
			case INQUIRY: return 0x05;
			case TRANSFER: return 0x06;
			case ADMIN: return 0x07;
			case CASHDEPOSIT: return 0x08;
			case PAYMENT: return 0x09;
			case PBOCLOG: case ECQ_INQUIRE_LOG: return 0x0A;
			case SALE: return 0x0B;
			case PREAUTH: return 0x0C;
			case ECQ_DESIGNATED_LOAD: return 0x10;
			case ECQ_UNDESIGNATED_LOAD: return 0x11;
			case ECQ_CASH_LOAD: return 0x12;
			case ECQ_CASH_LOAD_VOID: return 0x13;
			case REFUND: return 0x14;
			case UPDATE_PIN: return (byte) 0xF0;
			default: return 0x01;
		}
	}

	// ------------------------------------------------------------------ replies

	/** Sends the 0x22 poll and returns the next reply, or null when none arrives. */
	public PosResponse receiveResponse(PosCommBase pos) {
		// The poll and the wait both take 30, and a null from the wait means no reply, which
		// checkResponse reports as TIMEOUT.
		pos.sendCommand(new CommandFrame(0x22, 0x00, 0x00, 30));
		return pos.receiveCommandWaitResult(30);
	}

	PosResponse readNextResponse(PosCommBase pos) {
		return receiveResponse(pos);
	}

	/** Accepts the OK reply types; any other reply, or none, ends the request with its error. */
	public boolean checkResponse(PosResponse response) {
		if (response == null) {
			disconnect("checkResponse null");
			onError(Error.TIMEOUT);
			return false;
		}
		int code = response.getCommandCode();
		// Accepted replies keep the busy flag set. 0x41, 0x42 and 0x52 also post a display: 0x41
		// whose first data byte is nonzero shows INPUT_OFFLINE_PIN_ONLY, otherwise INPUT_PIN_ING.
		// 0x20 is accepted but reports DEVICE_RESET, whose onError closes the port and clears the
		// flag, and it returns true without setting the flag again.
		if (isAccepted(code)) {
			if (code == 0x41) {
				notifyDisplay(response.getDataLength() > 0 && response.getByte(0) != 0
						? Display.INPUT_OFFLINE_PIN_ONLY : Display.INPUT_PIN_ING);
			} else if (code == 0x42) {
				notifyDisplay(Display.MAG_TO_ICC_TRADE);
			} else if (code == 0x52) {
				notifyDisplay(Display.MSR_DATA_READY);
			} else if (code == 0x20) {
				onError(Error.DEVICE_RESET);
				return true;
			}
			setTradeFlag(true);
			return true;
		}
		Logger.info("QPOSService checkResponse: reply type " + code);
		// Any other reply closes the port first. 0x26 ends with TransactionResult.DEVICE_ERROR and
		// no onError, while 0x51 and 0x28 post a display before the error. The error comes from
		// errorFor, so 0x25 gives CMD_TIMEOUT and an unlisted code such as 0x51 gives UNKNOWN.
		disconnect("checkResponse");
		if (code == 0x26) {
			notifyTransactionResult(TransactionResult.DEVICE_ERROR);
			return false;
		}
		if (code == 0x51) {
			notifyDisplay(Display.CARD_REMOVED);
		} else if (code == 0x28) {
			notifyDisplay(Display.TRANSACTION_TERMINATED);
		}
		onError(errorFor(code));
		return false;
	}

	/** Same verdict as checkResponse, but the error is recorded instead of reported. */
	public boolean checkResponseSync(PosResponse response, Hashtable<String, Object> resultTable) {
		// Accepts the same codes but posts no display, and 0x20 passes silently. On failure the
		// error goes into lastError and under the key "Error" in resultTable, which must not be
		// null.
		if (response != null && isAccepted(response.getCommandCode())) {
			setTradeFlag(true);
			return true;
		}
		lastError = response == null ? Error.TIMEOUT : errorFor(response.getCommandCode());
		resultTable.put("Error", lastError);
		disconnect("checkResponseSync");
		return false;
	}

	public boolean checkPollResponse(PosResponse response, Hashtable<String, Object> resultTable) {
		return checkResponseSync(response, resultTable);
	}

	boolean isResponseSuccess(PosResponse response) {
		return checkResponse(response);
	}

	private static boolean isAccepted(int code) {
		// Shared by both checks, so a code added here is accepted by checkResponse and
		// checkResponseSync alike.
		return code == 0x24 || code == 0x88 || code == 0x41 || code == 0x42 || code == 0x43
				|| code == 0x49 || code == 0x89 || code == 0x52 || code == 0x20;
	}

	private static Error errorFor(int code) {
		// 0x35 and 0x00 both map to CMD_NOT_AVAILABLE; every code not listed gives UNKNOWN.
		switch (code) {
			case 0x25: return Error.CMD_TIMEOUT;
			case 0x29: return Error.MAC_ERROR;
			case 0x35: case 0x00: return Error.CMD_NOT_AVAILABLE;
			case 0x39: return Error.WR_DATA_ERROR;
			case 0x37: return Error.EMV_APP_CFG_ERROR;
			case 0x38: return Error.EMV_CAPK_CFG_ERROR;
			default: return Error.UNKNOWN;
		}
	}

	// ------------------------------------------------------------------ state the workers read

	public boolean isTrading() {
		return tradeFlag;
	}

	boolean isTradeActive() {
		return isTrading();
	}

	private void setTradeFlag(boolean tradeFlag) {
		this.tradeFlag = tradeFlag;
	}

	// Trade settings the trade command carries; format id, batch id, decimal point and return-PAN flag are hex.
	private String formatId = "";
	private String batchId = "";
	private String decimalPoint = "";
	private boolean saveLog = false;
	private String returnPanFlag = "";
	private boolean offlineOnly = false;
	private boolean batchMode = false;

	public void setDoTradeMode(DoTradeMode doTradeMode) {
		this.doTradeMode = doTradeMode;
	}

	public void setCardTradeMode(CardTradeMode cardTradeMode) {
		this.cardTradeMode = cardTradeMode;
	}

	public void setFormatId(String formatId) {
		this.formatId = formatId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public void setDecimalPoint(String decimalPoint) {
		this.decimalPoint = decimalPoint;
	}

	public void setSaveLog(boolean saveLog) {
		this.saveLog = saveLog;
	}

	public void setReturnPanFlag(String returnPanFlag) {
		this.returnPanFlag = returnPanFlag;
	}

	public void setOfflineOnly(boolean offlineOnly) {
		this.offlineOnly = offlineOnly;
	}

	public void setBatchMode(boolean batchMode) {
		this.batchMode = batchMode;
	}

	public QPOSService.DoTradeMode getDoTradeMode() {
		return doTradeMode;
	}

	public String getFormatId() {
		return formatId;
	}

	public String getBatchId() {
		return batchId;
	}

	public String getDecimalPoint() {
		return decimalPoint;
	}

	public boolean isSaveLog() {
		return saveLog;
	}

	public String getReturnPanFlag() {
		return returnPanFlag;
	}

	public boolean isFallbackEnabled() {
		return fallbackEnabled;
	}

	public void setFallbackEnabled(boolean fallbackEnabled) {
		this.fallbackEnabled = fallbackEnabled;
	}

	public boolean isPinKeyEnabled() {
		return pinKeyEnabled;
	}

	public void setPinKeyEnabled(boolean pinKeyEnabled) {
		this.pinKeyEnabled = pinKeyEnabled;
	}

	public void setIccCardType(int iccCardType) {
		this.iccCardType = iccCardType;
	}

	int getKernelMode() {
		return kernelMode;
	}

	boolean isCardReaderMode() {
		return cardReader != null;
	}

	EmvOption getEmvOption() {
		return emvOption;
	}

	boolean isOfflineOnly() {
		return offlineOnly;
	}

	boolean isBatchMode() {
		return batchMode;
	}

	int getOnlineTimeout() {
		return onlineTimeout;
	}

	String getInputPin() {
		return inputPin;
	}

	void clearInputPin() {
		inputPin = "";
	}

	int getSelectedAppIndex() {
		return selectedAppIndex;
	}

	void resetTrade() {
		inputPin = "";
		selectedAppIndex = 0;
	}

	void setSyncBusy(boolean busy) {
		syncBusy = busy;
	}

	void endSyncCall(String name) {
		Logger.debug("endSyncCall: " + name);
		syncBusy = false;
	}

	public boolean isPinKeyRound() {
		return pinKeyRound;
	}

	/** Second round of the session-key exchange: the data/card key after the PIN key. */
	public void continueSessionKeys() {
		// Runs on the caller's thread without checkPosReady or openPos, so it uses the port as the
		// first round left it; an exception reports UNKNOWN, which closes the port.
		pinKeyRound = false;
		try {
			qposCommands.generateSessionKeys(posComm, sessionKeyRequest[0], sessionKeyRequest[1],
					sessionKeyRequest[2], sessionKeyRequest[3], sessionKeyRequest[4]);
		} catch (Exception e) {
			e.printStackTrace();
			onError(Error.UNKNOWN);
		}
	}

	// ------------------------------------------------------------------ contactless card, custom parameters

	private String blockAddress = "";
	private String nfcData = "";

	/**
	 * A contactless card command: paras starts with its code (01 poll ... 0F APDU); the block address
	 * (2 hex chars) and the data (hex: key, block, value or APDU) go in as the command needs them.
	 */
	public void doCardCommand(final String paras, final int timeout, final String blockAddress, final String data) {
		// The block address and data are stored inside the job, after the busy check and the port
		// open. A request refused as busy therefore never overwrites the values a running command
		// reads through getBlockAddress and getNfcData.
		runOnReader(() -> {
			this.blockAddress = blockAddress;
			nfcData = data;
			posCardCommands.handleResponse(posComm, paras, timeout);
		});
	}

	public void readCustomParam(final CustomParamManager.CustomParamSegment segment, final int offset, final int size) {
		runOnReader(() -> customParamManager.readCustomParam(posComm, segment, offset, size));
	}

	/** A write gives no result: the request ends when it goes through, or with onError. */
	public void writeCustomParam(final CustomParamManager.CustomParamSegment segment, final int offset, final String data) {
		runOnReader(() -> {
			// A true result closes the port and clears the busy flag, since a write has no result
			// callback to do it.
			if (customParamManager.writeCustomParam(posComm, segment, offset, data)) {
				disconnect("writeCustomParam");
			}
		});
	}

	/**
	 * Shared path for card and custom-parameter requests: the busy check runs on the caller's
	 * thread, then a new thread opens the port before the job. A failed open has already been
	 * reported by openPos.
	 */
	private void runOnReader(final Runnable job) {
		if (!checkPosReady()) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					if (openPos()) {
						job.run();
					}
				} catch (Exception e) {
					e.printStackTrace();
					disconnect("runOnReader");
					onError(Error.UNKNOWN);
				}
			}
		}.start();
	}

	String getBlockAddress() {
		return blockAddress;
	}

	String getNfcData() {
		return nfcData;
	}

	int getNfcDataLength() {
		// Data is hex text, two characters per byte: "A1B2C3" gives 3, and an odd trailing
		// character is dropped.
		return nfcData.length() / 2;
	}

	// ------------------------------------------------------------------ results to the app

	/** One call on the listener. */
	private interface Call {
		void accept(QPOSServiceListener l);
	}

	private void post(final Call call) {
		// The listener is captured now, so a setListener call made before the Runnable runs does
		// not redirect this result; with no Handler or listener the result is dropped after a log
		// line.
		final QPOSServiceListener l = listener;
		if (handler == null || l == null) {
			Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				call.accept(l);
			}
		});
	}

	/** A result that ends the request: the port is closed first, as for every final result. */
	private void postFinal(Call call) {
		// Closing before posting clears the busy flag first, so the app may start its next request
		// from inside the callback.
		disconnect("result");
		post(call);
	}

	public void onError(final Error error) {
		// DEVICE_BUSY comes from a refused request while another one owns the port, so it must not
		// close that port or clear its busy flag.
		if (error != Error.DEVICE_BUSY) {
			disconnect("onError");
		}
		post(l -> l.onError(error));
	}

	void notifyError(Error error) {
		onError(error);
	}

	public void onDoTradeResult(final DoTradeResult result, final Hashtable<String, String> decodeData) {
		// ICC and BAD_SWIPE leave the port open and the busy flag unchanged; every other result
		// closes the port before it is posted.
		if (result != DoTradeResult.ICC && result != DoTradeResult.BAD_SWIPE) {
			disconnect("onDoTradeResult");
		}
		post(l -> l.onDoTradeResult(result, decodeData));
	}

	void notifyDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {
		onDoTradeResult(result, decodeData);
	}

	public void onTransactionResult(final TransactionResult result) {
		postFinal(l -> l.onRequestTransactionResult(result));
	}

	void notifyTransactionResult(TransactionResult result) {
		onTransactionResult(result);
	}

	public void onTradeStarted() {
		post(l -> l.onRequestWaitingUser());
	}

	public void onReturnPinResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onReturnGetPinResult(result));
	}

	void notifyDisplay(final Display display) {
		post(l -> l.onRequestDisplay(display));
	}

	void notifySelectEmvApp(final ArrayList<String> appList) {
		post(l -> l.onRequestSelectEmvApp(appList));
	}

	void requestPinInput() {
		post(l -> l.onRequestSetPin());
	}

	void onRequestOnline(final String tlv) {
		post(l -> l.onRequestOnlineProcess(tlv));
	}

	void onBatchData(final String tlv) {
		post(l -> l.onRequestBatchData(tlv));
	}

	void onReversalData(final String tlv) {
		post(l -> l.onReturnReversalData(tlv));
	}

	void onCardNumber(final String cardNo) {
		post(l -> l.onGetCardNoResult(cardNo));
	}

	void onIccException(final String data) {
		post(l -> l.onRequestIccException(data));
	}

	void notifyTrackInfo(final Hashtable<String, String> info) {
		postFinal(l -> l.onTrackInfoResult(info));
	}

	void onDeviceFound(final BluetoothDevice device) {
		post(l -> l.onDeviceFound(device));
	}

	void onScanFinished() {
		post(l -> l.onRequestDeviceScanFinished());
	}

	void onDisconnected() {
		// Clears the busy flag and posts the disconnect without closing the port, unlike
		// disconnectBluetooth.
		setTradeFlag(false);
		onPosDisconnected();
	}

	void onTradeRequest(final int mod, final String amount, final String posId) {
		post(l -> l.onTradeRequest(mod, amount, posId));
	}

	public void notifyEvent(final String event) {
		post(l -> l.onEvent(event));
	}

	public void onPosInfoResult(final Hashtable<String, String> posInfo) {
		postFinal(l -> l.onQposIdResult(posInfo));
	}

	public void onKsnResult(final Hashtable<String, String> ksn) {
		postFinal(l -> l.onKsnResult(ksn));
	}

	public void onDeviceInfoResult(final Hashtable<String, String> deviceInfo) {
		postFinal(l -> l.onQposInfoResult(deviceInfo));
	}

	public void onSessionKeysResult(final Hashtable<String, String> keys) {
		postFinal(l -> l.onQposGenerateSessionKeysResult(keys));
	}

	public void onRsaPublicKeyResult(final boolean result) {
		postFinal(l -> l.onRsaPublicKeyResult(result));
	}

	public void onConfigureTimeoutResult(final boolean result) {
		postFinal(l -> l.onConfigureTimeoutResult(result));
	}

	public void onCardExistResult(final boolean result) {
		postFinal(l -> l.onCardExistResult(result));
	}

	public void onPinCommandResult(final boolean result) {
		postFinal(l -> l.onPinCommandResult(result));
	}

	public void onQueryStatusResult(final boolean result) {
		postFinal(l -> l.onQueryStatusResult(result));
	}

	public void onAllTransactionsResult(final String count) {
		postFinal(l -> l.onAllTransactionsResult(count));
	}

	public void onTransactionIccDataResult(final String iccData, final String orderId) {
		postFinal(l -> l.onTransactionIccDataResult(iccData, orderId));
	}

	public void onTransactionOperationResult(final boolean result) {
		postFinal(l -> l.onTransactionOperationResult(result));
	}

	public void onDataOperationResult(final String data) {
		postFinal(l -> l.onDataOperationResult(data));
	}

	public void onUpdateDataResult(final boolean result) {
		postFinal(l -> l.onUpdateDataResult(result));
	}

	public void onSetTimeoutResult(final boolean result) {
		postFinal(l -> l.onSetTimeoutResult(result));
	}

	public void onTimeResult(final String time) {
		postFinal(l -> l.onTimeResult(time));
	}

	public void onTimerResult(final String timer) {
		postFinal(l -> l.onTimerResult(timer));
	}

	void onPollCardResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onPollCardResult(result));
	}

	void onFinishCardResult(final boolean result) {
		postFinal(l -> l.onFinishCardResult(result));
	}

	void onVerifyCardResult(final boolean result) {
		postFinal(l -> l.onVerifyCardResult(result));
	}

	void onReadCardResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onReadCardResult(result));
	}

	void onWriteCardResult(final boolean result) {
		postFinal(l -> l.onWriteCardResult(result));
	}

	void onOperateCardResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onOperateCardResult(result));
	}

	void onGetCardVersionResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onGetCardVersionResult(result));
	}

	void onReadUlCardResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onReadUlCardResult(result));
	}

	void onFastReadUlResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onFastReadUlResult(result));
	}

	void onWriteUlResult(final String result) {
		postFinal(l -> l.onWriteUlResult(result));
	}

	void onCardPackResult(final Hashtable<String, String> result) {
		postFinal(l -> l.onCardPackResult(result));
	}

	void onTransceiveApduResult(final String result) {
		postFinal(l -> l.onTransceiveApduResult(result));
	}

	void onCustomParamResult(final boolean result, final String data) {
		postFinal(l -> l.onCustomParamResult(result, data));
	}

	// ------------------------------------------------------------------ types

	/**
	 * What the app is told. Every method runs on the Handler given to setListener; one the app does
	 * not override does nothing.
	 */
	public interface QPOSServiceListener {
		default void onRequestQposConnected() {
		}

		default void onRequestQposDisconnected() {
		}

		default void onRequestNoQposDetected() {
		}

		default void onDeviceFound(BluetoothDevice device) {
		}

		default void onRequestDeviceScanFinished() {
		}

		default void onTradeRequest(int mod, String amount, String posId) {
		}

		default void onRequestWaitingUser() {
		}

		default void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {
		}

		default void onError(Error errorState) {
		}

		default void onRequestTransactionResult(TransactionResult transactionResult) {
		}

		default void onRequestDisplay(Display displayMsg) {
		}

		default void onRequestSelectEmvApp(ArrayList<String> appList) {
		}

		default void onRequestSetPin() {
		}

		default void onRequestOnlineProcess(String tlv) {
		}

		default void onRequestBatchData(String tlv) {
		}

		default void onReturnReversalData(String tlv) {
		}

		default void onGetCardNoResult(String cardNo) {
		}

		default void onRequestIccException(String data) {
		}

		default void onTrackInfoResult(Hashtable<String, String> trackInfo) {
		}

		default void onReturnGetPinResult(Hashtable<String, String> result) {
		}

		default void onEvent(String event) {
		}

		default void onQposIdResult(Hashtable<String, String> posIdTable) {
		}

		default void onKsnResult(Hashtable<String, String> ksnTable) {
		}

		default void onQposInfoResult(Hashtable<String, String> posInfoData) {
		}

		default void onQposGenerateSessionKeysResult(Hashtable<String, String> keys) {
		}

		default void onRsaPublicKeyResult(boolean result) {
		}

		default void onConfigureTimeoutResult(boolean result) {
		}

		default void onCardExistResult(boolean result) {
		}

		default void onPinCommandResult(boolean result) {
		}

		default void onQueryStatusResult(boolean result) {
		}

		default void onAllTransactionsResult(String count) {
		}

		default void onTransactionIccDataResult(String iccData, String orderId) {
		}

		default void onTransactionOperationResult(boolean result) {
		}

		default void onDataOperationResult(String data) {
		}

		default void onUpdateDataResult(boolean result) {
		}

		default void onSetTimeoutResult(boolean result) {
		}

		default void onTimeResult(String time) {
		}

		default void onTimerResult(String timer) {
		}

		default void onPollCardResult(Hashtable<String, String> result) {
		}

		default void onFinishCardResult(boolean result) {
		}

		default void onVerifyCardResult(boolean result) {
		}

		default void onReadCardResult(Hashtable<String, String> result) {
		}

		default void onWriteCardResult(boolean result) {
		}

		default void onOperateCardResult(Hashtable<String, String> result) {
		}

		default void onGetCardVersionResult(Hashtable<String, String> result) {
		}

		default void onReadUlCardResult(Hashtable<String, String> result) {
		}

		default void onFastReadUlResult(Hashtable<String, String> result) {
		}

		default void onWriteUlResult(String result) {
		}

		default void onCardPackResult(Hashtable<String, String> result) {
		}

		default void onTransceiveApduResult(String result) {
		}

		default void onCustomParamResult(boolean result, String data) {
		}
	}

	/** Card reader reached from the phone in card-reader mode. */
	public abstract static class CardReader {
		public Icc icc;

		public abstract void close();

		public interface Icc {
			boolean isReady();

			int[] transmit(int[] apdu);

			int[] reset();
		}
	}

	public enum CommunicationMode {
		BLUETOOTH, BLUETOOTH_BLE
	}

	public enum BTCONNTYPE {
		AUTO
	}

	/**
	 * checkAmount, checkCashbackAmount and errorFor map onto these; DEVICE_BUSY is the one error
	 * whose report does not close the port.
	 */
	public enum Error {
		TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY,
		INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED,
		CRC_ERROR, COMM_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR,
		ICC_ONLINE_TIMEOUT, AMOUNT_OUT_OF_LIMIT
	}

	public enum TransactionResult {
		APPROVED, DECLINED, CANCEL, TERMINATED, CAPK_FAIL, CARD_BLOCKED_OR_NO_EMV_APPS, SELECT_APP_FAIL,
		TRADE_LOG_FULL, DEVICE_ERROR
	}

	/**
	 * ICC and BAD_SWIPE are the results that onDoTradeResult posts without closing the port.
	 */
	public enum DoTradeResult {
		NONE, MCR, ICC, BAD_SWIPE, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED, NOT_ICC
	}

	public enum DoTradeMode {
		COMMON, IS_DEBIT_OR_CREDIT, CHECK_CARD_NO_IPNUT_PIN
	}

	public enum CardTradeMode {
		ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_TAP_INSERT_CARD, UNALLOWED_LOW_TRADE, SWIPE_INSERT_CARD,
		SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD, ONLY_TAP_CARD_QF, SWIPE_TAP_INSERT_CARD_NOTUP
	}

	public enum Display {
		TRY_ANOTHER_INTERFACE, PLEASE_WAIT, REMOVE_CARD, PROCESSING, PIN_OK,
		TRANSACTION_TERMINATED, INPUT_PIN_ING, MAG_TO_ICC_TRADE, INPUT_OFFLINE_PIN_ONLY, CARD_REMOVED, MSR_DATA_READY
	}

	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	public enum DoTransactionType {
		GetAll, GetOne, ClearOne, ClearLast, Clear, GetOneByBatchID, ClearOneByBatchID
	}

	/**
	 * The reader code for each type comes from transactionTypeCode, not from this order.
	 */
	public enum TransactionType {
		GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE,
		PREAUTH, ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID,
		ECQ_INQUIRE_LOG, REFUND, UPDATE_PIN
	}
}
