/*
 * Completes a pre-authorised sale by capturing a given amount against its transaction reference,
 * then reports to a Handler. The constructor stores the amount and reference and opens
 * preferences. run builds a Transaction of type PreAuthCompletion with the merchant and user IDs
 * from preferences and posts it to /payments/capture. A 200 reply parsed into TransactionResponse
 * gives SUCCESS only for code "00", and otherwise FAIL or ERROR_MESSAGE. A 500 takes its error
 * text from the raw body, and other statuses get a generic text.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.TransactionTypeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.TransactionResponse;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

public class SaleCompletionTransactionThread implements PaymentTransactionConstants,PaymentApi, Runnable {

	/**
	 * Holds the most recently parsed response and is replaced on each run.
	 */
	private TransactionResponse transactionResponse;
	private Context context;
	private SharedPreferenceDataUtil prefs;
	private String referenceNumber;
	private double amount;

	private Handler handler;
	private HttpServiceClient baseService;

	/**
	 * Static, so every instance of this class writes through one logger.
	 */
	private static PaymentLogger logger = new AppLogger(SaleCompletionTransactionThread.class);

	/**
	 * The amount comes before the reference number in this constructor.
	 */
	public SaleCompletionTransactionThread(Context context, Handler handler,double amount, String referenceNumber) {

		logger.logMessage(Thread.currentThread().getStackTrace()[2], null ," Constructor-SaleCompletionTransactionThread","Sale Completion");
		this.context = context;
		this.handler = handler;
		this.amount = amount;
		this.referenceNumber = referenceNumber;
		prefs = new SharedPreferenceDataUtil(context);
		// Logs the reference and amount, e.g. "Transaction Ref No: R1 Amount: 25.0".
		logger.logDetails(Thread.currentThread().getStackTrace()[2], null ,"Transaction Ref No: "+referenceNumber+" "+"Amount: "+amount+"", null);
	}

	@Override
	public void run() {

		try{
			Transaction transaction= new Transaction();
			transaction.setMerchantId(prefs.getMerchantId());
			// The user ID is looked up from the login ID stored for the current user.
			transaction.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			transaction.setTransactionRefNo(referenceNumber);
			transaction.setAmount(amount);
			// The transaction type is sent as the enum constant's name. No Source is set on this
			// request.
			transaction.setTransactionType(TransactionTypeEnum.PreAuthCompletion.toString());

			logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"PreAuth Closure Service Initiated","Sale Completion");
			// The request is posted through postTransaction to the capture endpoint. The returned
			// client holds the status and body.
			baseService = PaymentServiceRequests.postTransaction(context,UtilManager.getHostPaymentURL(context)+"/payments/capture",transaction);

			byte[] response = baseService.getResponseBody();
			logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,ISOUtil.dumpString(response));

			if(baseService.getStatusCode() == 200){
				if(response!=null){
					transactionResponse = new TransactionResponse();
					transactionResponse = (TransactionResponse) ObjectMapperUtil.convertJSONToObject(response, transactionResponse);
					// Only response code "00" counts as success. For example, "12" with message
					// "Invalid" goes to FAIL as "Invalid : 12".
					if(transactionResponse!=null && "00".equalsIgnoreCase(transactionResponse.getResponseCode())){
						handler.sendMessage(Message.obtain(handler, SUCCESS, transactionResponse));
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,""+transactionResponse.getResponseMessage());
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"PreAuth Closure  Success ","Sale Completion");
					}else if(transactionResponse==null){
						// A null parse result is reported as ERROR_MESSAGE with the status code,
						// not as FAIL.
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode() + " : "+ SOMETHING_WENT_WRONG));
					}else{
						// The leading empty string makes a null message print as "null".
						handler.sendMessage(Message.obtain(handler, FAIL, ""+transactionResponse.getResponseMessage()+" : "+transactionResponse.getResponseCode()));
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,""+transactionResponse.getResponseMessage()+" : "+transactionResponse.getResponseCode());
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"PreAuth Closure  Failed ","Sale Completion");
					}
				}
			}else if(baseService.getStatusCode() == 500){
				// For a 500, errorMessage builds the text from the raw body. It runs again
				// for the log line.
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, UtilManager.errorMessage(response)));
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"PreAuth Closure  Failed "+UtilManager.errorMessage(response),"Sale Completion");
			}
			else{
				// Any other status, for example 404, gives "404 : Oops! Something went wrong.
				// Please try again.", and the same text is logged.
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode() + " : "+ "Oops! Something went wrong. Please try again."));		
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,baseService.getStatusCode() + " : "+ "Oops! Something went wrong. Please try again.","Sale Completion");
			}
		}catch (ServiceCallException e) {
			e.printStackTrace();
			// Appending "" turns a null exception message into the text "null" before it is
			// posted.
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()+""));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null, e.getMessage(),"Sale Completion");
		}
	}
}
