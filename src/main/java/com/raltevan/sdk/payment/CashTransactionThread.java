/*
 * Runs one cash sale on a worker thread. run builds a Transaction from the constructor's amount
 * and merchant reference, adds merchant and user ids from shared preferences, posts it to the
 * host's /payments/cash endpoint, and turns the HTTP status and decoded response into messages on
 * cHandler. A success sends DISPLAY_STATUS and then message 1003 with the decoded
 * ICCTransactionResponse. A refusal or HTTP 500 sends TRANSACTION_FAILED, and other outcomes send
 * ERROR_MESSAGE. Each outcome is also logged.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;

import com.raltevan.sdk.enums.TransactionTypeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

public class CashTransactionThread implements PaymentTransactionConstants,
		PaymentApi, Runnable {
	
	private static PaymentLogger logger = new AppLogger(
			CashTransactionThread.class);
	private HttpServiceClient baseService;
	private Context context;
	private String amount;	
	/**
	 * Receives every result message from run; the handler given to the constructor is stored here.
	 */
	private Handler cHandler;
	
	private String transactionType;
	private String paymentType;
	private String merchantRefNo;
	private ICCTransactionResponse iccTransactionResponse;
	private Customer customerDetails;
	private SharedPreferenceDataUtil prefs;
	private Handler handler;

	/**
	 * customerDetails is dereferenced for the log line, so it must not be null. transactionType,
	 * paymentType and the customer are logged here, but run does not send them.
	 */
	public CashTransactionThread(Context context, Handler handler,
			String amount, String transactionType, String paymentType,
			Customer customerDetails,String merchantRefNo) {
		
		logger.logEvent(Thread.currentThread().getStackTrace()[2], null, "Constructor-CashTransactionThread ", "Transaction");
		this.context = context;
		this.cHandler = handler;
		this.amount = amount;		
		this.transactionType = transactionType;
		this.paymentType = paymentType;
		this.customerDetails = customerDetails;
		this.merchantRefNo = merchantRefNo;
		prefs= new SharedPreferenceDataUtil(context);
		logger.logDetail(Thread.currentThread().getStackTrace()[2], null, "Amount: "
				+ amount
				+ " "
				+ "transactionType"
				+ ":"
				+ transactionType
				+ " "
				+ "PAYMENT_TYPE: "
				+ paymentType
				+ " "
				+ "customeremailid: "
				+ customerDetails.getEmail()
				+ " "
				+ "customer mobile number : "
				+ customerDetails.getName()
				+ " "
				+ "customer address :"
				+ customerDetails.getAddress()
				+ " "
				+ "customer mobile number: "
				+ customerDetails.getMobile()
				+ " "
				+ "customer landline: "
				+ customerDetails.getLandline()
				+ " merchant reference no: " + merchantRefNo,null);

		
	}

	@Override
	public void run() {
		
		Transaction transactionDetails = new Transaction();
		// The type is always Sale and the mode always POS, whatever the constructor received, and
		// no customer is attached.
		transactionDetails.setTransactionType(TransactionTypeEnum.Sale
				.toString());
		transactionDetails.setPaymentMode("POS");
		transactionDetails.setMerchantId(prefs.getMerchantId());
		transactionDetails.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		// amount must parse as a double, for example "250.50" becomes 250.5. A
		// NumberFormatException is not caught below, so it ends run without posting a message.
		transactionDetails.setAmount(Double.parseDouble(amount));
		transactionDetails.setMerchantRefNo(merchantRefNo);
		transactionDetails.setCustomer(null);
		
		try {
			logger.logEvent(
					Thread.currentThread().getStackTrace()[2],
					null,
					" Cash Transaction Initiated"
					, "Transaction");
			
			baseService = PaymentServiceRequests.postTransactionVo(context,
					UtilManager.getHostPaymentURL(context) + "/payments/cash",
					transactionDetails);
			// The body is read before the status check because both the 200 and 500 branches
			// decode it, and it is logged in every case.
			byte[] response = baseService.getResponseBody();
			logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
					null, ISOUtil.dumpString(response));
			if (baseService.getStatusCode() == HttpURLConnection.HTTP_OK) {
				// A 200 with a null body is reported as -1, like an unexpected status.
				if (response != null) {
					iccTransactionResponse = new ICCTransactionResponse();
					iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil
							.convertJSONToObject(response,
									iccTransactionResponse);
					// Only response code "00", compared ignoring case, counts as success. The
					// status text is queued before the result object, so a receiver handling
					// messages in order sees the text first.
					if (iccTransactionResponse != null && "00".equalsIgnoreCase(iccTransactionResponse
							.getResponseCode())) {
						cHandler.sendMessage(Message.obtain(cHandler,
								DISPLAY_STATUS, "Transaction Completed."));
						cHandler.sendMessage(Message.obtain(cHandler,
								1003, iccTransactionResponse));
						logger.logEvent(
								Thread.currentThread().getStackTrace()[2],
								null,
								"Cash Transaction Success"
								, "Transaction");
						
						logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
								null, iccTransactionResponse.getResponseCode()
										+ ":"
										+ iccTransactionResponse
												.getResponseMessage());
					} else if (iccTransactionResponse == null) {
						// A body that does not map to ICCTransactionResponse gives null, which is
						// reported with the HTTP status, e.g. "200 : " followed by
						// SOMETHING_WENT_WRONG.
						cHandler.sendMessage(Message.obtain(cHandler, ERROR_MESSAGE,
								baseService.getStatusCode() + " : "
										+ SOMETHING_WENT_WRONG));
					} else {
						// Any other response code, such as "05", is a refusal. The decoded
						// response is posted as TRANSACTION_FAILED so the receiver can read its
						// code and message.
						cHandler.sendMessage(Message
								.obtain(cHandler, TRANSACTION_FAILED,
										formTransactionResponse(iccTransactionResponse)));
						logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
								null, iccTransactionResponse.getResponseCode()
										+ ":"
										+ iccTransactionResponse
												.getResponseMessage());
						logger.logEvent(
								Thread.currentThread().getStackTrace()[2],
								null,
								"Cash Transaction failed"
								, "Transaction");
						
					}
				} else {
					cHandler.sendMessage(Message.obtain(cHandler, ERROR_MESSAGE,
							baseService.getStatusCode() + " : "
									+ SOMETHING_WENT_WRONG));
				}
			} else if (baseService.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				// On HTTP 500 the body is decoded as the same response type and posted as
				// TRANSACTION_FAILED, like a refusal.
				iccTransactionResponse = new ICCTransactionResponse();
				iccTransactionResponse = (ICCTransactionResponse) ObjectMapperUtil
						.convertJSONToObject(response, iccTransactionResponse);
				
				cHandler.sendMessage(Message
						.obtain(cHandler, TRANSACTION_FAILED,
								formTransactionResponse(iccTransactionResponse)));
				logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
						null, iccTransactionResponse.getResponseCode()
								+ ":"
								+ iccTransactionResponse
										.getResponseMessage());
				logger.logEvent(
						Thread.currentThread().getStackTrace()[2],
						null,
						"Cash Transaction failed"
						, "Transaction");
			} else {
				
				// Every other status, for example 404, posts the status with a fixed retry text;
				// the log line uses UtilManager's text for that status.
				cHandler.sendMessage(Message.obtain(cHandler, ERROR_MESSAGE,
						baseService.getStatusCode() + " : "
								+ "Oops! Something went wrong. Please try again."));
				logger.logEvent(
						Thread.currentThread().getStackTrace()[2],
						null,
						"Cash Transaction failed "+UtilManager.getErrorMessage(baseService.getStatusCode())
						, "Transaction");
				
			}
		}

		catch (ServiceCallException e) {
			// A ServiceCallException thrown in the try block is posted as ERROR_MESSAGE.
			// Concatenating with "" turns a null message into the text "null".
			e.printStackTrace();
			cHandler.sendMessage(Message.obtain(cHandler, ERROR_MESSAGE,
					"" + e.getMessage()));
			logger.logEvent(
					Thread.currentThread().getStackTrace()[2],
					null,
					"Cash Transaction failed "+e.getMessage()
					, "Transaction");
			
		}
	} // Run

	/**
	 * Sets message and code to their own current values and returns the same instance it was
	 * given.
	 */
	private ICCTransactionResponse formTransactionResponse(
			ICCTransactionResponse iccTransactionResponse) {
		iccTransactionResponse
				.setResponseMessage(iccTransactionResponse.getResponseMessage());
		iccTransactionResponse.setResponseCode(iccTransactionResponse
				.getResponseCode());
		return iccTransactionResponse;

	}
}
