/*
 * Runs one card payment from start to finish on a worker thread. run() opens a Bluetooth socket to
 * the card reader and fetches the server time from the host over HTTP. It then drives the reader
 * through a ResponseManager built for the transaction type, posts the card data to the host and
 * passes the host's reply back to the reader. Chip cards finish with a second host call carrying
 * the reader's decision, while swiped cards first ask the host whether a PIN is needed. The steps
 * share state through fields (manager, hostRequest, transaction, iccTransactionResponse,
 * baseService) that each step overwrites and the next one reads, so the call order in run()
 * matters. Every result and error reaches the caller only as a Message sent to the Handler.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.TransactionTypeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.util.CardReaderUtility;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.SwipePinAndSchemeVO;
import com.raltevan.sdk.vo.TransactionVO;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import unnamed.AppLogger;
import unnamed.BluetoothConnection;
import unnamed.HttpServiceClient;
import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.PaymentServiceRequests;
import unnamed.TlvTag;
import unnamed.Tlv;

/**
 * The Handler message codes used throughout (DISPLAY_STATUS, ERROR_MESSAGE, TRANSACTION_FAILED and
 * the approved and declined codes) come from the implemented interfaces, not from this class.
 */
public class PaymentProcessThread implements PaymentTransactionConstants, PaymentApi, Runnable {
	private final Context context;
	private final Handler handler;
	/**
	 * Read once, in the base constructor, to pick up the tip flag.
	 */
	private SharedPreferenceDataUtil prefs;
	/**
	 * Set only by the eleven-argument constructor. The EMI branches in run() read it without a
	 * null check, and after an approval a non-null value sends the flow into
	 * initEMITransactionRequest instead of posting the approval directly.
	 */
	private EMI emiDetailsVO;
	private TransactionVO transactionVO = new TransactionVO();
	/**
	 * Compared case-insensitively in initProcess against "Sale", "EMI", "CashAtPOS", "PreAuth",
	 * "Sale with cash back" and "vasSale". Any other value leaves manager unset, so the next call
	 * on it in run() throws a NullPointerException, which is reported as ERROR_MESSAGE.
	 */
	private String transactionType;
	private String paymentType;
	/**
	 * Stays null unless the server-time call returns response code "00". run() treats null as the
	 * signal to stop before touching the reader.
	 */
	private Date serverTime;
	/**
	 * Created by initProcess and possibly replaced by transactionInit during fallback restarts.
	 * Every reader call after that goes to the latest instance.
	 */
	private ResponseManager manager;
	/**
	 * A snapshot taken from manager. It is fetched again after each reader step that can change it
	 * (cash back, CashAtPOS continue, chip continue), because later code reads the track, PIN and
	 * approval data from it.
	 */
	private HostRequest hostRequest;
	private HostResponse hostResponse;
	/**
	 * Null until setTimeInTerminal reads it from the reader, so log entries written earlier carry
	 * no terminal id.
	 */
	private String terminalId;
	/**
	 * Card fields gathered for the sale or fallback request. The completion call in
	 * sendTerminalUpdatedICCData builds its own separate CardData.
	 */
	private CardData cardData = new CardData();
	private SwipePinAndSchemeVO schemeVO;
	/**
	 * Assigned only when the PIN-prompt call returns HTTP 200. After a 500 it stays null, and
	 * run() then takes neither swipe branch.
	 */
	private PinCheckResponse pinCheckResponse;
	private BluetoothSocket socket;

	/**
	 * A decimal string parsed with Double.parseDouble and formatted for the reader by
	 * CardReaderUtility.formAmount. For cash-back and vasSale types, initProcess overwrites it
	 * with the value from totalAmountWithCashBack.
	 */
	private String amount;
	/**
	 * Null when one of the shorter constructors is used. transactionInit still passes it to
	 * formAmount whenever a fallback restart builds a new manager.
	 */
	private String cashBackAmount;

	private String merchantRefNo;
	private String orderRefNo;

	private boolean isTransactionApproved;
	/**
	 * Holds the host's signature-required flag from the last 200 reply in sendCardData. When it is
	 * false the Handler is told "PIN Received".
	 */
	private boolean isPinVerified;

	/**
	 * Taken from preferences at construction. It reaches the reader only through the Sale manager
	 * built in initProcess.
	 */
	private boolean tipFlag;

	private String address;

	/**
	 * The HTTP client of the most recent host call. Each service method reassigns it and then
	 * reads its status code and body.
	 */
	private HttpServiceClient baseService;

	/**
	 * Used both as the Android log tag and as the class name passed to each MiuraException.
	 */
	public static final String PN_LOG = PaymentProcessThread.class.getName();

	/**
	 * The request body for the host. The constructors fill the customer and reference numbers,
	 * initProcess fills the type, mode and amounts, and run() adds the card data, terminal serial
	 * and tip.
	 */
	private Transaction transaction = new Transaction();
	/**
	 * The host's reply to the sale, fallback or pre-auth request. formTransactionResponse also
	 * copies every posted response into this object, so it is the instance the Handler receives in
	 * most messages.
	 */
	private ICCTransactionResponse iccTransactionResponse = new ICCTransactionResponse();
	/**
	 * The host's reply to the chip completion call. initEMITransactionRequest reads it when
	 * reporting an EMI chip approval.
	 */
	private ICCTransactionResponse updatedIccResponse = new ICCTransactionResponse();

	/**
	 * Starts as an empty Customer and is replaced by the constructor argument. The longer
	 * constructors log getMobile() on it, so those need a non-null value.
	 */
	private Customer customerDetails = new Customer();
	/**
	 * Shared by all instances. Every call passes the caller's stack frame (index 2) so the log
	 * shows where the entry came from.
	 */
	private static PaymentLogger logger = new AppLogger(PaymentProcessThread.class);

	/***************************** EXECUTING THREAD METHODS ******************************************/

	public PaymentProcessThread(Context applicationContext, Handler sHandler, String bluetoothAddress, String payAmount) {
		// Base constructor that every other constructor chains to. terminalId is still null here,
		// so this log entry has no terminal.
		Log.i(PN_LOG, "PaymentProcessThread Constructor is executed....");
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
				"PaymentProcessThread Constructor is executed.... ", "Payment process thread");

		handler = sHandler;
		this.context = applicationContext;
		address = bluetoothAddress;
		amount = payAmount;
		prefs = new SharedPreferenceDataUtil(applicationContext);
		tipFlag = prefs.getTipFlag();
	}

	
	public PaymentProcessThread(Context context, Handler handler, String bluetoothMACAddress, String amount,
			String pTransactionType, String dupPaymentType, Customer customerDetails, String referenceNo) {
		this(context, handler, bluetoothMACAddress, amount);
		this.transactionType = pTransactionType;
		this.paymentType = dupPaymentType;
		this.customerDetails = customerDetails;
		this.merchantRefNo = referenceNo;

		transaction.setCustomer(customerDetails);
		transaction.setMerchantRefNo(referenceNo);
		transaction.setOrderRefNo(orderRefNo);

	}
		
	/**
	 * Cash-back variant. orderRefNo stays null, and cashBackAmount is kept for initProcess and any
	 * fallback restart.
	 */
	public PaymentProcessThread(Context context, Handler handler, String bluetoothMACAddress, String amount,
			String pTransactionType, String dupPaymentType, Customer customerDetails, String referenceNo,
			String cashBackAmount ) {
		this(context, handler, bluetoothMACAddress, amount, pTransactionType, dupPaymentType, customerDetails,
				referenceNo);

		this.cashBackAmount = cashBackAmount;
	}

	/**
	 * Sets cashBackAmount and orderRefNo, and copies the order reference into the transaction
	 * again now that it is known. The debug line dereferences customerDetails, so a null customer
	 * fails here.
	 */
	public PaymentProcessThread(Context context, Handler handler, String bluetoothMACAddress, String amount,
			String transactionType, String paymentType, Customer customerDetails, String referenceNo,
			String cashBackAmount, String orderRefNo) {

		this(context, handler, bluetoothMACAddress, amount, transactionType, paymentType, customerDetails, referenceNo);

		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "PaymentProcessThread Constructor",
				"Payment process thread");

		this.cashBackAmount = cashBackAmount;
		this.orderRefNo = orderRefNo;
		transaction.setOrderRefNo(orderRefNo);

		logger.debug(Thread.currentThread().getStackTrace()[2], null, "bluetoothMACAddress: " + bluetoothMACAddress
				+ " Amount: " + amount + "  Transaction Type: " + transactionType + " PAYMENT_TYPE: " + paymentType
				+ " Customer Details-Mobile: " + customerDetails.getMobile() + " Reference No: " + referenceNo
				+ " cashBackAmount: " + cashBackAmount + " orderRefNo: " + orderRefNo + " ", null);

	}

	/**
	 * EMI variant. emiDetailsVO must be non-null, because the log below reads its acquirer ids
	 * immediately.
	 */
	public PaymentProcessThread(Context context, Handler handler, String bluetoothMACAddress, String amount,
			String transactionType, String paymentType, Customer customerDetails, String referenceNo,
			String cashBackAmount, String orderRefNo, EMI emiDetailsVO) {

		this(context, handler, bluetoothMACAddress, amount, transactionType, paymentType, customerDetails, referenceNo,
				cashBackAmount, orderRefNo);
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "", "Payment process thread");

		this.emiDetailsVO = emiDetailsVO;

		logger.info(Thread.currentThread().getStackTrace()[2], null, "bluetoothMACAddress: " + bluetoothMACAddress
				+ " Amount: " + amount + "  Transaction Type: " + transactionType + " PAYMENT_TYPE: " + paymentType
				+ " Customer Details-Mobile: " + customerDetails.getMobile() + " Reference No: " + referenceNo
				+ " cashBackAmount: " + cashBackAmount + " orderRefNo: " + orderRefNo + " Emi Details-EmiMapping Id: "
				+ emiDetailsVO.getAcquirerEmiMappingId() + " Emi Details-EmiAcquirer Id: "
				+ emiDetailsVO.getAcquirerId() + " ", null);

	}

	/**
	 * Connects to the card reader, reads the card details, sends the
	 * transaction to the host and passes the host response back to the card
	 * reader. The Bluetooth socket is always closed at the end.
	 */
	@Override
	public void run() {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, " ", "Payment process thread");
		Log.i(PN_LOG, "run() is executed....");

		try {
			// A failed connect throws DeviceException, which is reported as SOCKET_NOT_CONNECTED.
			// If connect() returns null without throwing, nothing below runs and no message is
			// posted.
			bluetoothInit();
			if (socket != null) {
				handler.sendMessage(Message.obtain(handler, DISPLAY_STATUS, "Bluetooth Connected."));
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Bluetooth Connected.",
						"Device connection");
				// The server time must be fetched before the reader is started. setTimeInTerminal
				// later writes it into the terminal info, and a null result ends the run with
				// TRANSACTION_NOT_STARTED.
				serverTimeRequest();

				if (serverTime != null) {
					// Builds the manager on the socket's streams. It must run after the socket is
					// open and before any manager call.
					initProcess();

					// Powers the reader on. An error-type reply ends the run with
					// CARD_READER_STATE_BOND_BONDING_EXCEPTION.
					manager.C_readPowerON();
					if (!isErrorMessage(manager.getMessage())) {
						if (manager.C_batteryStatus()) {

							// A reader status below 2 ends the run with CARD_READER_RKI_EXCEPTION
							// before any transaction starts.
							if (manager.C_getp2peStatus() >= 2) {
								setTimeInTerminal();

								if (!isErrorMessage(manager.getMessage())) {
									handler.sendMessage(Message.obtain(handler, DISPLAY_STATUS, "Transaction Initiated"));
									logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
											"Transaction Initiated", "Transaction");
									// May rebuild manager several times, so every later manager
									// call must come after it.
									transactionInit();

									if (manager.getHostRequest() != null) {
										hostRequest = manager.getHostRequest();

										// When the reader asks to continue with cash back, the
										// cash-back TLV data is sent. This also refreshes
										// hostRequest.
										if (manager.isCashbackContinueFlag()) {
											cashBackTransactionInit();
										}

										// CashAtPOS needs an extra continue step on the reader. On
										// an error reply the reader transaction is aborted before
										// the exception is thrown.
										if ("CashAtPOS".equalsIgnoreCase(transactionType)) {
											manager.cashAtPOSContinueTransaction();
											hostRequest = manager.getHostRequest();
											if (isErrorMessage(manager.getMessage())) {
												manager.abortTransaction();
												throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(),
														null, manager.getLogs());
											}
										}

										// A terminal decline skips all host calls and ends the run
										// with TRANSACTION_DECLINED_BY_TERMINAL_EXCEPTION.
										if (!hostRequest.isTerminalDeclined()) {
											// Copies the reader's terminal id into the host
											// request, and then into the transaction as its serial
											// number.
											hostRequest.setTerminalId(manager.getTerminalInfo().getTerminalId());

											transaction.setTerminalSerialNumber(hostRequest.getTerminalId());

											// initProcess has already set this payment mode for
											// any letter case of "CashAtPOS".
											if ("CashAtPOS".equals(transactionType)) {
												transaction.setPaymentMode("CashAtPOS");
											}

											// Chip path: gather the encrypted card data, get the
											// host's decision, hand the host's ICC data to the
											// reader, then report the reader's final decision back
											// to the host.
											if (hostRequest.isEMVTransaction()) {
												cardData.setKsn(hostRequest.getKsn());
												cardData.setEncICCData(hostRequest.getIccData());
												cardData.setEncTrack1(hostRequest.getTrack1());
												cardData.setEncTrack2(hostRequest.getTrack2());
												
												transaction.setTransactionMode("EMV");

												// A tip from the reader replaces otherAmount. For
												// cash-back types that field previously held the
												// cash-back amount.
												if (hostRequest.getTipAmount() != null) {
													transaction.setOtherAmount(
															Double.parseDouble(hostRequest.getTipAmount()));
												}

												// PIN data and its key serial number are present
												// only when the reader captured a PIN.
												if (hostRequest.getPinData() != null) {
													cardData.setEncPINData(hostRequest.getPinData());
													cardData.setPinKsn(hostRequest.getPinKsn());

												}

												transaction.setCardData(cardData);
												// For EMI, the card's BIN must first be accepted for
												// the acquirer. On refusal, checkingEmiBin has
												// already posted ERROR_MESSAGE, and the return still
												// passes through finally, which closes the socket.
												if ("EMI".equalsIgnoreCase(transactionType)) {

													boolean emiAvaliableonCard = checkingEmiBin(
															hostRequest.getMaskedTrack(),
															emiDetailsVO.getAcquirerId());

													if (!emiAvaliableonCard) {
														return;
													}

													sendCardData();

												} else {
													sendCardData();
												}

												// The host approves only when the reply exists, its
												// code is "00" and it carries ICC data for the
												// reader. Any other reply takes the decline branch
												// below.
												if (iccTransactionResponse != null
														&& iccTransactionResponse.getResponseCode()
																.equalsIgnoreCase("00")
														&& iccTransactionResponse.getIccdata() != null) {

													// Sends the host's ICC data to the reader. The
													// reader's updated host request then carries its own
													// approve or decline decision and updated ICC data.
													manager.C_ChipTransaction_Continue(
															iccTransactionResponse.getIccdata());

													if (isErrorMessage(manager.getMessage())) {
														throw new MiuraException(PN_LOG, "run",
																manager.getMessage().getMessage(), null,
																manager.getLogs());
													} else {
														hostRequest = manager.getHostRequest();
														sendTerminalUpdatedICCData();

													}
												} else {

													// After an HTTP 500 in sendCardData,
													// TRANSACTION_FAILED has already been posted, and a
													// reply whose code is not "00" also reaches this
													// branch, so the Handler gets both messages.
													manager.showText(iccTransactionResponse.getResponseMessage());
													manager.transactionDeclined();
													handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED,
															formTransactionResponse(iccTransactionResponse)));
													logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
															iccTransactionResponse.getResponseCode() + ":"
																	+ iccTransactionResponse.getResponseMessage(),
															"Transaction");
													logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
															"Chip transaction Declined", "Transaction");

												}

											}
											/********** Magnetic card flow *******/
											else if (hostRequest.isSwipeTransaction()) {

												// Swipe path: the host is asked whether this PAN and
												// service code needs a PIN, and which scheme
												// applies, before the reader finishes the swipe.
												PinCheck pinCheck = new PinCheck();
												pinCheck.setPan(hostRequest.getMaskedTrack());
												pinCheck.setServiceCode(hostRequest.getServiceCode());

												logger.debug(Thread.currentThread().getStackTrace()[2], null,
														"Pan: " + pinCheck.getPan() + " Service Code: "
																+ pinCheck.getServiceCode() + " ",
														null);

												// Same BIN check as the chip path, done before the
												// PIN-prompt call.
												if ("EMI".equalsIgnoreCase(transactionType)) {

													boolean emiAvaliableonCard = checkingEmiBin(
															hostRequest.getMaskedTrack(),
															emiDetailsVO.getAcquirerId());

													if (!emiAvaliableonCard) {
														return;
													}

													swipePinOptionAndScheme(pinCheck);

												} else {
													swipePinOptionAndScheme(pinCheck);
												}

												// Only a "00" reply lets the reader continue. The
												// reply's PIN-required flag and scheme name tell the
												// reader whether to prompt for a PIN.
												if (pinCheckResponse != null && pinCheckResponse.getResponseCode()
														.equalsIgnoreCase("00")) {

													manager.C_SwipeTransaction(pinCheckResponse.isPinRequired(),
															pinCheckResponse.getSchemeName());

													if (isErrorMessage(manager.getMessage())) {
														throw new MiuraException(PN_LOG, "run",
																manager.getMessage().getMessage(), null,
																manager.getLogs());

													}

													else {

														// Track data and KSN are copied only after the
														// reader has finished the swipe step.
														cardData.setEncTrack1(hostRequest.getTrack1());
														cardData.setEncTrack2(hostRequest.getTrack2());
														cardData.setKsn(hostRequest.getKsn());
														cardData.setMaskedData(hostRequest.getMaskedPan());

														transaction.setTransactionMode("MSR");
														transaction.setTerminalSerialNumber(hostRequest.getTerminalId());
														transaction.setCardData(cardData);
														transaction.setCustomer(customerDetails);
														
														logger.debug(Thread.currentThread().getStackTrace()[2], null,
																"Track KSN: " + cardData.getKsn() + " EncTrack1: "
																		+ cardData.getEncTrack1() + "EncTrack2: "
																		+ cardData.getEncTrack2() + "  Transaction Mode: "
																		+ transaction.getTransactionMode()
																		+ " Terminal Serial No: "
																		+ transaction.getTerminalSerialNumber()
																		+ " Card Data: " + transaction.getCardData()
																		+ " ",
																null);
														if (hostRequest.getTipAmount() != null) {
															transaction.setOtherAmount(
																	Double.parseDouble(hostRequest.getTipAmount()));
														}

														if (hostRequest.getPinData() != null) {
															cardData.setEncPINData(hostRequest.getPinData());
															cardData.setPinKsn(hostRequest.getPinKsn());

														}

														// The swipe is decided by the sale reply alone.
														// There is no later completion call as on the chip
														// path.
														sendCardData();

														// Unlike the chip path, approval here needs only
														// code "00", with no ICC data.
														if (iccTransactionResponse != null
																&& iccTransactionResponse.getResponseCode()
																		.equalsIgnoreCase("00")) {

															manager.transactionApproved();
															
															handler.sendMessage(
																	Message.obtain(handler, DISPLAY_STATUS, "Transaction Completed."));
															logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
																	" Transaction Completed", "Transaction");
															// For EMI, the approval message is posted by
															// initEMITransactionRequest only after the EMI
															// conversion succeeds. Argument 1 selects the swipe
															// message.
															if (emiDetailsVO != null) {

																initEMITransactionRequest(1);
															} else {
																handler.sendMessage(Message.obtain(handler,
																		SWIP_TRANSACTION_APPROVED,
																		formTransactionResponse(iccTransactionResponse)));
																logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
																		iccTransactionResponse.getResponseCode() + ":"
																				+ iccTransactionResponse
																						.getResponseMessage(),
																		"Transaction");
																logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
																		"Swipe Transaction Approved", "Transaction");

															}

														} else {

															// A declined swipe shows the host's text on the
															// reader and posts SWIP_TRANSACTION_DECLINED with
															// the host's code and message.
															manager.showText(iccTransactionResponse.getResponseMessage());
															handler.sendMessage(Message.obtain(handler, SWIP_TRANSACTION_DECLINED,
																	formTransactionResponse(iccTransactionResponse)));
															logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
																	iccTransactionResponse.getResponseCode() + ":"
																			+ iccTransactionResponse.getResponseMessage(),
																	"Transaction");
															logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
																	"Swipe Transaction Declined", "Transaction");

														}

													}
												} else if (pinCheckResponse != null) {

													// Reached when the PIN check reply is not "00" (a 500
													// was posted with 1032 by swipePinOptionAndScheme).
													// The reply's message and code are posted with 1032.
													handler.sendMessage(Message.obtain(handler, TRANSACTION_FAILED,
															"" + pinCheckResponse.getResponseMessage() + ":"
																	+ pinCheckResponse.getResponseCode()));
													// Logs the PIN-check code and message of the reply
													// that was not "00".
													logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
															pinCheckResponse.getResponseMessage() + ":"
																	+ pinCheckResponse.getResponseCode(),
															"Transaction");
													logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
															" Transaction Failed", "Transaction");
												}
											}

											/************* End MSR card flow **************/

										} else {

											throw new MiuraException(PN_LOG, "run",
													ErrorCodeEnum.TRANSACTION_DECLINED_BY_TERMINAL_EXCEPTION.toString(),
													null, manager.getLogs());

										}

									} else {

										// Each remaining else closes one check above, innermost
										// first. Each throws a MiuraException carrying the reader
										// logs, which the catch below posts as ERROR_MESSAGE.
										throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,
												manager.getLogs());

									}
								} else {
									throw new MiuraException(PN_LOG, "run",
											ErrorCodeEnum.CARD_READER_DATE_AND_TIME_SETTINGS_FAILED_EXCEPTION.toString(),
											null, manager.getLogs());

								}

							} else {
								throw new MiuraException(PN_LOG, "run",
										ErrorCodeEnum.CARD_READER_RKI_EXCEPTION.toString(), null, manager.getLogs());
							}
						} else {

							throw new MiuraException(PN_LOG, "run",
									ErrorCodeEnum.CARD_READER_BATTERY_STATUS_EXCEPTION.toString(), null,
									manager.getLogs());

						}
					} else {

						throw new MiuraException(PN_LOG, "run",
								ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString(), null,
								manager.getLogs());

					}

				} else {
					// Reached when the server-time call returned 200 but gave no time. A non-"00"
					// reply has already posted TRANSACTION_FAILED as well.
					handler.sendMessage(
							Message.obtain(handler, TRANSACTION_NOT_STARTED, ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString()));
				}

			}

		} catch (NullPointerException e) {
			// Only DeviceException has its own Handler code (SOCKET_NOT_CONNECTED). All the other
			// catches post the exception message as ERROR_MESSAGE, including number-format
			// failures from parsing the amounts.
			Log.e(PN_LOG, e.getMessage());
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));

		} catch (DeviceException e) {
			Log.e(PN_LOG, e.getMessage());
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED, e.getMessage()));

		} catch (IOException e) {
			Log.e(PN_LOG, e.getMessage());
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));

		} catch (MiuraException e) {
			Log.e(PN_LOG, e.getMessage());
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));

		} catch (ServiceCallException e) {
			Log.e(PN_LOG, e.getMessage());
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));

		} catch (Exception e) {
			Log.e(PN_LOG, e.getMessage());
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));

		} finally {
			// Runs on every exit, including the early EMI returns. The socket is the only resource
			// this class closes.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// ErrorCodeEnum.valueOf looks the constant up by name at run time.
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						ErrorCodeEnum.valueOf("BLUETOOTH_SOCKET_CONNECTION_EXCEPTION").toString()));

			}
		}
	}

	/******************************
	 * RUN METHOD INTERNAL METHODS
	 * 
	 *****************************/

	/**
	 * Opens the Bluetooth connection to the card reader.
	 * 
	 * @throws DeviceException
	 */
	private void bluetoothInit() throws DeviceException {
		// connect() either returns the socket or throws DeviceException, which run() turns into
		// SOCKET_NOT_CONNECTED.
		BluetoothConnection bluetoothConnection = new BluetoothConnection(context, address, true);
		socket = bluetoothConnection.connect();
	}

	/**
	 * This method will help you to initiate manager based on the transaction
	 * type.
	 * 
	 * @throws IOException
	 */
	private void initProcess() throws IOException {
		// Each recognised type sets the transaction type, payment mode and amount, then builds a
		// manager on the same socket streams. The ResponseManager constructors differ in their
		// trailing arguments.
		if ("Sale".equalsIgnoreCase(transactionType)) {
			transaction.setTransactionType(TransactionTypeEnum.Sale.toString());
			transaction.setPaymentMode("POS");
			// Double.parseDouble throws on a non-numeric amount. run()'s general catch reports
			// that as ERROR_MESSAGE before any reader call.
			transaction.setAmount(Double.parseDouble(amount));
			// Sale is the only type whose manager receives tipFlag.
			manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),
					CardReaderUtility.formAmount(amount), false, tipFlag);

		} else if ("EMI".equalsIgnoreCase(transactionType)) {
			transaction.setPaymentMode("POS");
			transaction.setTransactionType(TransactionTypeEnum.EMI.toString());
			transaction.setAmount(Double.parseDouble(amount));

			manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),
					CardReaderUtility.formAmount(amount), false);

		} else if ("CashAtPOS".equalsIgnoreCase(transactionType)) {
			transaction.setPaymentMode("CashAtPOS");
			transaction.setTransactionType(TransactionTypeEnum.CashAtPOS.toString());
			transaction.setAmount(Double.parseDouble(amount));

			// CashAtPOS uses the constructor with three trailing booleans. run() later adds its
			// extra continue step.
			manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),
					CardReaderUtility.formAmount(amount), false, false, true);

		} else if ("PreAuth".equalsIgnoreCase(transactionType)) {
			transaction.setTransactionType(TransactionTypeEnum.PreAuth.toString());
			transaction.setPaymentMode("POS");
			transaction.setAmount(Double.parseDouble(amount));

			manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),
					CardReaderUtility.formAmount(amount), false);

		} else if ("Sale with cash back".equalsIgnoreCase(transactionType) || "vasSale".equalsIgnoreCase(transactionType)) {
			// The amount field is overwritten here. The reader amount, the transaction amount and
			// any fallback manager built in transactionInit all use the returned value, while
			// otherAmount holds the cash back alone.
			amount = CardReaderUtility.totalAmountWithCashBack(amount, cashBackAmount);
			transaction.setTransactionType(TransactionTypeEnum.SaleWithCashBack.toString());
			transaction.setPaymentMode("POS");
			transaction.setAmount(Double.parseDouble(amount));
			transaction.setOtherAmount(Double.parseDouble(cashBackAmount));

			manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),
					CardReaderUtility.formAmount(amount), false, CardReaderUtility.formAmount(cashBackAmount));

		}

		// Logs the amounts actually placed on the transaction after any cash-back adjustment.
		logger.debug(Thread.currentThread().getStackTrace()[2], null,
				"Transaction Type:" + transactionType + " Amount:" + transaction.getAmount() + " OtherAmount:"
						+ transaction.getOtherAmount() + " Payment Mode: " + transaction.getPaymentMode() + " ",
				null);

	}

	/**
	 * This method helps you to get server time from host by using RESTful
	 * service.
	 * 
	 * @throws ServiceCallException
	 */
	private void serverTimeRequest() throws ServiceCallException {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "ServertimRequest",
				"Servertime");

		// The body is empty. Only the status code and the JSON reply matter.
		baseService = PaymentServiceRequests.postEmptyRequest(context,
				UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/serverTime");

		byte[] response = baseService.getResponseBytes();
		logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));

		// A 200 reply with no body leaves serverTime null without posting anything, and run() then
		// posts TRANSACTION_NOT_STARTED.
		if (baseService.getStatusCode() == 200) {
			if (response != null) {
				Response responseData = new Response();
				responseData = (Response) ObjectMapperUtil.convertJSONToObject(response, responseData);

				// A reply code other than "00" posts TRANSACTION_FAILED as "message:code" but does
				// not throw, so run() goes on to its null-serverTime branch.
				if (responseData != null && responseData.getResponseCode().equalsIgnoreCase("00")) {

					serverTime = responseData.getDateTime();

				} else {

					handler.sendMessage(Message.obtain(handler, TRANSACTION_FAILED,
							"" + responseData.getResponseMessage() + ":" + responseData.getResponseCode()));
				}

				logger.info(Thread.currentThread().getStackTrace()[2], terminalId, responseData.getResponseMessage() + ":"
						+ responseData.getResponseCode(), "Transaction");

			}

		} else if (baseService.getStatusCode() == 500) {
			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong",
					"Transaction");

			// For a 500, the exception text comes from UtilManager.formErrorResponse applied to
			// the reply body.
			throw new ServiceCallException(
					UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], response));
		} else {
			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong",
					"Transaction");

			// Any other status throws with the status code as a prefix; for example, a 404 gives
			// "404 : Oops! Something went wrong. Please try again.".
			throw new ServiceCallException(
					"" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
		}

	}

	/**
	 * Reads the terminal id from the card reader and stores the server time in
	 * the terminal info.
	 */
	private void setTimeInTerminal() {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "set itme in terminal",
				"Transaction");

		// Reads the reader's date and terminal info before they are overwritten below.
		manager.getDate();
		manager.getTerminalInfo().getDateTime().getTime();

		// From here on, log entries carry the reader's terminal id.
		terminalId = manager.getTerminalInfo().getTerminalId();

		// Replaces the terminal info's date with the host time. run() then checks the manager's
		// message for a date-setting error.
		manager.getTerminalInfo().setDateTime(serverTime);
	}

	/**
	 * This method will initiate the transaction for the amounts according to
	 * user request. A new manager with fallback enabled is created as long as
	 * the card reader allows a fallback for an unsupported chip transaction, up
	 * to the third start.
	 * 
	 * @throws MiuraException
	 * @throws IOException
	 */
	private void transactionInit() throws IOException, MiuraException {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "transaction initiateed",
				"Transaction");

		// Trace: the first and second starts both allow fallback, so count becomes 1 and then 2
		// and two new managers are built. The third start makes count 3, so the loop breaks. If
		// fallback is still allowed the transaction is aborted; otherwise the error check runs.
		int count = 0;

		do {
			++count;
			manager.startTransaction();

			// The rebuilt manager always uses the cash-back constructor, whatever the transaction
			// type, so the Sale tip flag and the CashAtPOS flags set in initProcess do not carry
			// into fallback managers.
			if (count < 3 && manager.isChipTransactionUnsupportedFallbackAllowed()) {
				// Each fallback restart builds a fresh manager on the same socket streams with the
				// fallback flag true and the cashback amount, dropping the earlier manager and its
				// state. The reader is started at most three times.
				manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),
						CardReaderUtility.formAmount(amount), true, CardReaderUtility.formAmount(cashBackAmount));
			} else {
				break;
			}
		} while (true);

		// count is the number of startTransaction calls. When the third start still asks for a
		// fallback, the transaction is aborted on the reader. Any other end falls through to the
		// error check below.
		if (count == 3 && manager.isChipTransactionUnsupportedFallbackAllowed()) {
			manager.abortTransaction();
			throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_TRANSACTION_ABORTED.toString(), null,
					manager.getLogs());
		} else {
			if (isErrorMessage(manager.getMessage())) {
				throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null, manager.getLogs());

			}
		}
	}

	/**
	 * Sends the transaction type and the cashback amount as TLV data to the
	 * card reader to continue the chip transaction.
	 * 
	 * @throws MiuraException
	 */
	private void cashBackTransactionInit() throws MiuraException {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "cashback transaction", "Transaction");

		// The reader expects the continue data as TLV items nested under a COMMAND_DATA root.
		ArrayList<Tlv> tlvs = new ArrayList<Tlv>();
		Tlv _9cTlv = Tlv.create(TlvTag.TRANSACTION_TYPE, new byte[] { 9 });
		tlvs.add(_9cTlv);

		// The cash-back amount from the reader is a hex digit string. hex2byte turns each pair of
		// digits into one byte, so twelve digits give six bytes.
		Tlv _cashBackAmountTlv = Tlv.create(TlvTag.AMOUNT_OTHER, ISOUtil.hex2byte(hostRequest.getCashbackAmount()));
		tlvs.add(_cashBackAmountTlv);

		Tlv tlvRoot = Tlv.create(TlvTag.COMMAND_DATA, tlvs);

		// Sends the TLV data to the reader and then refreshes hostRequest, because run() reads its
		// terminal and card data next.
		manager.C_ChipTransaction_Continue(tlvRoot.getBytes());
		hostRequest = manager.getHostRequest();

		// On an error reply the reader transaction is aborted before the exception, so the reader
		// is not left waiting.
		if (isErrorMessage(manager.getMessage())) {
			manager.abortTransaction();
			throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null, manager.getLogs());
		}

	}

	/**
	 * This method will help you to send the card data retrieved from card
	 * reader to the host.
	 * 
	 * @throws ServiceCallException
	 */
	private void sendCardData() throws ServiceCallException {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "send card data", "Transaction");

		// Fallback is decided by the reader's string flag "true", compared case-insensitively. It
		// takes priority over the transaction type, and its body is a FallbackTransaction copied
		// from the current transaction.
		if (hostRequest.getIsFallbackTransaction().equalsIgnoreCase("true")) {
			FallbackTransaction fallBack = new FallbackTransaction();
			fallBack.setFallbackTransaction(true);

			setTransactiondetails(transaction, fallBack);

			// Endpoint choice: fallback first, then "PreAuth" and "vasSale" by type. Every other
			// type, including Sale, EMI, CashAtPOS and cash back, goes to /payments/sale.
			baseService = PaymentServiceRequests.postFallback(context,
					UtilManager.getHostPaymentURL(context) + "/payments/fallback", fallBack);
		} else if ("PreAuth".equalsIgnoreCase(transactionType)) {

			baseService = PaymentServiceRequests.postSaleTransaction(context,
					UtilManager.getHostPaymentURL(context) + "/payments/preAuth", transaction);
		} else if ("vasSale".equalsIgnoreCase(transactionType)) {
			baseService = PaymentServiceRequests.postSaleTransaction(context,
					UtilManager.getHostPaymentURL(context) + "/payments/vassale", transaction);

		} else {

			baseService = PaymentServiceRequests.postSaleTransaction(context,
					UtilManager.getHostPaymentURL(context) + "/payments/sale", transaction);
		}

		byte[] response = baseService.getResponseBytes();
		logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));

		// Only a 200 reply replaces iccTransactionResponse with the parsed body. run() then
		// decides approval from its response code.
		if (baseService.getStatusCode() == 200) {
			iccTransactionResponse = new ICCTransactionResponse();
			iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(response,
					iccTransactionResponse);

			if (iccTransactionResponse != null) {
				isPinVerified = iccTransactionResponse.isSignatureRequired();

				if (!isPinVerified) {
					handler.sendMessage(Message.obtain(handler, DISPLAY_STATUS, "PIN Received"));
				}

				logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Pin received", "Transaction");
			}

		} else if (baseService.getStatusCode() == 500) {

			// A 500 reply is parsed into the same field and posted as TRANSACTION_FAILED without
			// throwing. run() therefore continues and handles the parsed reply as a decline.
			iccTransactionResponse = new ICCTransactionResponse();
			iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(response,
					iccTransactionResponse);

			handler.sendMessage(Message.obtain(handler, TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse)));

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, iccTransactionResponse.getResponseCode()
					+ ":" + iccTransactionResponse.getResponseMessage(), "Transaction");

		} else {

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong",
					"Transaction");

			// Any status other than 200 or 500 throws. run() posts that as ERROR_MESSAGE without
			// telling the reader to decline.
			throw new ServiceCallException(
					"" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
		}
	}

	/**
	 * Sends the ICC data updated by the terminal and the terminal's decision
	 * to the host to complete the chip transaction, and reports the result.
	 * 
	 * @throws ServiceCallException
	 * @throws MiuraException
	 */
	private void sendTerminalUpdatedICCData() throws ServiceCallException, MiuraException {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "send terminal updated ICC data",
				"Transaction");

		SharedPreferenceDataUtil prefs = new SharedPreferenceDataUtil(context);

		Transaction vo = new Transaction();
		// This local CardData shadows the field, so the completion request carries only the
		// reader's updated ICC data, not the track or PIN data sent in the sale.
		CardData cardData = new CardData();
		if (hostRequest.getIccData() != null) {
			cardData.setEncUpdatedIccData(hostRequest.getIccData());
		}

		// The host's reference number from the sale reply links this completion to the earlier
		// request.
		vo.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());
		vo.setTransactionMode("EMV");

		// The reader's own decision is sent to the host. It is also written onto
		// iccTransactionResponse, the object later posted to the Handler.
		if (hostRequest.isTransactionApproved()) {
			vo.setTerminalTransactionStatus("APPROVED");
			iccTransactionResponse.setTransactionStatus("APPROVED");

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, " Transaction Approved", "Transaction");
		} else {
			vo.setTerminalTransactionStatus("DECLINED");
			iccTransactionResponse.setTransactionStatus("DECLINED");

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, " Transaction Declined", "Transaction");
		}
		vo.setCardData(cardData);

		baseService = PaymentServiceRequests.postChipTransaction(context, vo,
				UtilManager.getHostPaymentURL(context) + "/payments/iccComplete");
		byte[] response = baseService.getResponseBytes();

		logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));

		// Three outcomes on 200: the reader approved and both replies are "00" gives an approval
		// (or EMI conversion); the reader declined and both are "00" gives
		// CHIP_TRANSACTION_DECLINED; any other mix posts TRANSACTION_FAILED with the completion
		// reply's code.
		if (baseService.getStatusCode() == 200) {
			updatedIccResponse = new ICCTransactionResponse();
			updatedIccResponse = (ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(response,
					updatedIccResponse);

			// The sale reply must still be "00" as well. run() already required that before
			// calling this method.
			if (hostRequest.isTransactionApproved() && iccTransactionResponse.getResponseCode().equalsIgnoreCase("00")
					&& updatedIccResponse.getResponseCode().equalsIgnoreCase("00")) {

				manager.transactionApproved();
				handler.sendMessage(Message.obtain(handler, DISPLAY_STATUS, "Transaction Completed."));
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "  Transaction Completed",
						"Transaction");
				if (emiDetailsVO != null) {

					// Emi Transaction
					initEMITransactionRequest(2);

				} else {

					handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_APPROVED,
							formTransactionResponse(updatedIccResponse)));
					logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "  Chip Transaction Approved",
							"Transaction");
					logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
							updatedIccResponse.getResponseMessage(), "Transaction");

				}

			} else if (!hostRequest.isTransactionApproved()
					&& iccTransactionResponse.getResponseCode().equalsIgnoreCase("00")
					&& updatedIccResponse.getResponseCode().equalsIgnoreCase("00")) {
				// The decline message carries the sale reply's code and message, not the
				// completion reply's.
				manager.showText(iccTransactionResponse.getResponseMessage());

				handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED,
						formTransactionResponse(iccTransactionResponse)));
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
						iccTransactionResponse.getResponseCode() + ":" + iccTransactionResponse.getResponseMessage(),
						"Transaction");
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Chip Transaction Declined",
						"Transaction");

			} else {

				// For example, if the reader approved and the sale was "00" but the completion
				// reply code is not "00", the reader shows the completion message and
				// TRANSACTION_FAILED is posted.
				manager.showText(updatedIccResponse.getResponseMessage());

				handler.sendMessage(Message.obtain(handler, TRANSACTION_FAILED,
						formTransactionResponse(updatedIccResponse)));

				logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
						updatedIccResponse.getResponseCode() + ":" + updatedIccResponse.getResponseMessage(),
						"Transaction");
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
						"Transaction Failed", "Transaction");
			}

		} else if (baseService.getStatusCode() == 500) {

			// On a 500 the reader is told the transaction is declined. ERROR_MESSAGE then carries
			// formErrorResponse applied to the reply body.
			manager.transactionDeclined();

			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					"" + UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], response)));

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Transaction Failed",
					"Transaction");

		} else {

			// Any other status also declines on the reader, and posts the status code with the
			// generic text instead of throwing.
			manager.transactionDeclined();

			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, "" + baseService.getStatusCode() + " : "
					+ "Oops! Something went wrong. Please try again."));
			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong",
					"Transaction");

		}
	}

	/**
	 * This method will help you to send the tip amount.
	 * 
	 * @throws MiuraException
	 */
	private void tipTransactionInit() throws MiuraException {

		// The reader's tip step runs first, and its message is checked before hostRequest is read.
		// The tip is shown through DISPLAY_STATUS and then replaces otherAmount on the
		// transaction.
		manager.tipTransaction();

		if (isErrorMessage(manager.getMessage())) {
			throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null, manager.getLogs());
		}

		hostRequest = manager.getHostRequest();

		if (hostRequest.getTipAmount() != null) {
			handler.sendMessage(Message.obtain(handler, DISPLAY_STATUS, hostRequest.getTipAmount()));

			transaction.setOtherAmount(Double.parseDouble(hostRequest.getTipAmount()));
		}

	}

	/**
	 * This method will help you to send swipe card details to host to check the
	 * pin needed or not.
	 * 
	 * @param vo
	 *            the PAN and service code of the swiped card
	 * @throws ServiceCallException
	 * @throws IOException
	 * @throws MiuraException
	 */
	private void swipePinOptionAndScheme(PinCheck vo) throws ServiceCallException, IOException, MiuraException {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "swipe pin option and scheme",
				"Transaction");

		// Sends the masked PAN and service code. The reply decides the PIN prompt and the scheme
		// name that run() passes to C_SwipeTransaction.
		baseService = PaymentServiceRequests.postPinPrompt(context, vo,
				UtilManager.getHostPaymentURL(context) + "/payments/isPinPromptRequest");
		byte[] response = baseService.getResponseBytes();
		logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));

		// Only a 200 reply with a body is parsed. A 200 with no body falls through to the last
		// branch, for example throwing "200 : Oops! Something went wrong. Please try again.".
		if (baseService != null && response != null && baseService.getStatusCode() == 200) {
			pinCheckResponse = new PinCheckResponse();
			pinCheckResponse = (PinCheckResponse) ObjectMapperUtil.convertJSONToObject(response, pinCheckResponse);
			// A body that does not map to a PinCheckResponse throws with the status code and
			// SOMETHING_WENT_WRONG.
			if (pinCheckResponse == null) {
				throw new ServiceCallException("" + baseService.getStatusCode() + " : " + SOMETHING_WENT_WRONG);
			}

		} else if (baseService.getStatusCode() == 500) {

			// A 500 posts TRANSACTION_FAILED and returns normally. pinCheckResponse is not
			// updated, so on a first call run() finds it null and stops without a further message.
			handler.sendMessage(Message.obtain(handler, TRANSACTION_FAILED,
					"" + UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], response)));

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Transaction Failed",
					"Transaction");

		} else {

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong",
					"Transaction");

			throw new ServiceCallException(
					"" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
		}

	}

	/**
	 * This method will Check the message type is error or not.
	 */
	private boolean isErrorMessage(com.raltevan.sdk.miura.messages.Message message) {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Error message",
				"Transaction");

		// A null message counts as no error, so callers continue when the reader returned nothing.
		if (message != null) {
			// Only a message whose type string equals "11" counts as an error.
			if (message.getMessageType().equalsIgnoreCase("11")) {

				return true;

			} else {

				return false;
			}

		} else {
			return false;

		}

	}

	/**
	 * Copies the response message and code of the given response into the
	 * transaction response and returns it.
	 */
	private ICCTransactionResponse formTransactionResponse(ICCTransactionResponse updatedIccResponse) {

		// Copies the code and message into the shared iccTransactionResponse and returns that
		// object. Every message built with this method carries a reference to the same instance,
		// and passing the field itself changes nothing.
		iccTransactionResponse.setResponseMessage(updatedIccResponse.getResponseMessage());
		iccTransactionResponse.setResponseCode(updatedIccResponse.getResponseCode());

		return iccTransactionResponse;

	}

	/**
	 * This method will help you to form EMI Transaction request.
	 * 
	 * @param transactionType
	 *            1 for a swipe transaction, 2 for a chip transaction
	 */
	private void initEMITransactionRequest(int transactionType) {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "EMI Transaction", "Transaction");

		EMITransaction eMITransaction = new EMITransaction();

		// The EMI request refers to the completed card transaction by the sale reply's reference
		// number and amount, not by the amount field of this class.
		eMITransaction.setTransactionRefNo(iccTransactionResponse.getReferenceNumber());

		// Only the two acquirer ids are copied into a new EMI object for the request.
		EMI emi = new EMI();
		emi.setAcquirerId(emiDetailsVO.getAcquirerId());
		emi.setAcquirerEmiMappingId(emiDetailsVO.getAcquirerEmiMappingId());
		eMITransaction.setEmi(emi);

		eMITransaction.setAmount(iccTransactionResponse.getAmount());
		eMITransaction.setCustomer(customerDetails);
		handler.sendMessage(Message.obtain(handler, DISPLAY_STATUS, "Please wait.. EMI Initiated."));

		EMITransactionResponse eMITransactionResponse = null;
		try {
			eMITransactionResponse = PaymentServiceRequests.sendEmiTransaction(context, eMITransaction);

			// A null EMI reply posts nothing after "EMI Initiated", so the Handler never receives
			// an approval for the card transaction already approved on the reader.
			if (eMITransactionResponse != null) {

				if (eMITransactionResponse.getResponseCode().equalsIgnoreCase("00")) {

					handler.sendMessage(
							Message.obtain(handler, DISPLAY_STATUS, "Congrats! Your transaction successfully converted into EMI."));
					logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
							"EMI Transaction Success", "Transaction");
					// 1 selects the swipe approval and 2 the chip approval. With any other value a
					// successful conversion posts only the status text.
					if (transactionType == 1) {
						handler.sendMessage(
								Message.obtain(handler, SWIP_TRANSACTION_APPROVED, formTransactionResponse(iccTransactionResponse)));
						logger.debug(Thread.currentThread().getStackTrace()[2], null, null,
								iccTransactionResponse.getResponseMessage());
						logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
								"Swipe Transaction Approved", "Transaction");
					}

					if (transactionType == 2) {
						handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_APPROVED,
								formTransactionResponse(updatedIccResponse)));
						logger.debug(Thread.currentThread().getStackTrace()[2], null, null,
								updatedIccResponse.getResponseMessage());
						logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
								"Chip Transaction Approved", "Transaction");
					}
				} else {

					// On a non-"00" EMI code, the ICC data is cleared and the EMI code and message
					// replace the sale's, so TRANSACTION_FAILED reports the EMI outcome.
					iccTransactionResponse.setIccdata(null);
					iccTransactionResponse.setResponseMessage(eMITransactionResponse.getResponseMessage());
					iccTransactionResponse.setResponseCode(eMITransactionResponse.getResponseCode());

					handler.sendMessage(Message.obtain(handler, TRANSACTION_FAILED, formTransactionResponse(iccTransactionResponse)));
					logger.debug(Thread.currentThread().getStackTrace()[2], null, null, iccTransactionResponse.getResponseCode() + ":"
							+ iccTransactionResponse.getResponseMessage());
					logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
							"Transaction Failed", "Transaction");
				}

			}

		} catch (ServiceCallException e) {
			e.printStackTrace();
			// The status code in this message comes from baseService, which sendEmiTransaction
			// does not assign in this method.
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					"" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again."));
			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong",
					"Transaction");
		}

	}

	/**
	 * This method will help you to check the EMI bin.
	 * 
	 * @param maskedTrack
	 * @param acquirerId
	 * @return true if EMI is available for the card
	 * @throws ServiceCallException
	 */
	private boolean checkingEmiBin(String maskedTrack, Long acquirerId) throws ServiceCallException {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Checking EMI bin", "Transaction");
		AcquirerBin acqBin = new AcquirerBin();
		acqBin.setAcquirerId(acquirerId);
		acqBin.setMaskTrack(maskedTrack);

		// Asks the host whether EMI is offered for this masked track under the chosen acquirer.
		baseService = PaymentServiceRequests.postEmiBin(context,
				UtilManager.getHostPaymentURL(context) + "/emi/bin", acqBin);

		byte[] response = baseService.getResponseBytes();
		logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));

		if (baseService.getStatusCode() == 200) {

			Response responseVo = new Response();

			responseVo = (Response) ObjectMapperUtil.convertJSONToObject(response, responseVo);
			// A 200 reply returns true only for code "00". Any other code posts ERROR_MESSAGE as
			// "code : message" and returns false, and run() then returns without contacting the
			// reader again.
			if (responseVo.getResponseCode().equalsIgnoreCase("00")) {
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "EMI Bin Success", "Transaction");
				return true;

			} else {
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						"" + responseVo.getResponseCode() + " : " + responseVo.getResponseMessage()));
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
						responseVo.getResponseCode() + " : " + responseVo.getResponseMessage(), "Transaction");
				logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "EMI Bin Failed ",
						"Transaction");

				return false;

			}

		} else if (baseService.getStatusCode() == 500) {
			// A 500 reply is parsed and reported the same way as a refused BIN, and also returns
			// false instead of throwing.
			Response responseVo = new Response();
			responseVo = (Response) ObjectMapperUtil.convertJSONToObject(response, responseVo);
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					"" + responseVo.getResponseCode() + " : " + responseVo.getResponseMessage()));
			logger.info(Thread.currentThread().getStackTrace()[2], terminalId,
					responseVo.getResponseCode() + " : " + responseVo.getResponseMessage(), "Transaction");
			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "EMI Bin Failed ",
					"Transaction");

			return false;

		} else {

			logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Oops something went wrong",
					"Transaction");

			// Any other status throws, and run() posts it as ERROR_MESSAGE.
			throw new ServiceCallException(
					"" + baseService.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
		}

	}

	/**
	 * This method helps to set the transaction contents with the parameter
	 * specified.
	 * 
	 * @param transaction
	 * @param fallBack
	 */
	private void setTransactiondetails(Transaction transaction, FallbackTransaction fallBack) {
		logger.info(Thread.currentThread().getStackTrace()[2], terminalId, "Transaction details", "Transaction");

		// Copies thirteen fields one by one from the sale request into the fallback body, so the
		// fallback endpoint receives the same amounts, card data and references.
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

		// Logs every copied field, card data and customer included, at info level.
		logger.info(Thread.currentThread().getStackTrace()[2], null,
				"MerchantId: " + fallBack.getMerchantId() + " UserId: " + fallBack.getUserId() + "Amount: "
						+ fallBack.getAmount() + "  CardData: " + fallBack.getCardData() + " Customer: "
						+ fallBack.getCustomer() + " MerchantRefNo: " + fallBack.getMerchantRefNo() + " OrderRefNo: "
						+ fallBack.getOrderRefNo() + " OtherAmount: " + fallBack.getOtherAmount() + " PaymentMode: "
						+ fallBack.getPaymentMode() + " TransactionMode: " + fallBack.getTransactionMode()
						+ " TransactionType " + fallBack.getTransactionType() + " TerminalSerialNumber "
						+ fallBack.getTerminalSerialNumber() + " TransactionRefNo " + fallBack.getTransactionRefNo()
						+ " ",
				null);

	}

}
