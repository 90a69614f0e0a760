/*
 * Sends a refund of a given amount against an earlier transaction reference and reports the
 * outcome to a Handler. The constructor stores the reference, amount and app name and version. run
 * builds a Transaction of type Refund with the merchant and user IDs from preferences and a source
 * built from the app details, then posts it to /payments/refund. A 200 reply is parsed into
 * TransactionResponse, and only response code "00" counts as success. A 500 takes its error text
 * from the raw body, and other statuses get a generic text.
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
import com.raltevan.sdk.vo.request.Source;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.TransactionResponse;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

public class RefundTransactionThread implements PaymentTransactionConstants,PaymentApi,Runnable {

	private TransactionResponse transactionResponse;
	private Context context;
	private SharedPreferenceDataUtil prefs;
	private String referenceNumber;
	/**
	 * The refund amount, sent unchanged in the request.
	 */
	private double amount;

	private Handler handler;
	private HttpServiceClient baseService;
	/**
	 * Static, so every instance of this class writes through one logger.
	 */
	private static PaymentLogger logger = new AppLogger(RefundTransactionThread.class);
	/**
	 * appName and appVersion are used only to build the transaction source in run.
	 */
	private final String appName;
	private final String appVersion;

	public RefundTransactionThread(Context context,Handler handler,String referenceNumber,double amount,String name,String version){
		logger.logMessage(Thread.currentThread().getStackTrace()[2], null , "Constructor-RefundTransactionThread","Refund Transaction");
		this.context = context;
		this.handler = handler;
		this.amount = amount;
		this.referenceNumber = referenceNumber;
		appName = name;
		appVersion = version;
		prefs = new SharedPreferenceDataUtil(context);
		// Logs the reference and amount, e.g. "Transaction Ref No: R1 Amount: :10.0".
		logger.logDetails(Thread.currentThread().getStackTrace()[2] ,null ,"Transaction Ref No: "+referenceNumber+" "+"Amount: "+":"+amount, null);
	}

	@Override
	public void run() {
		try{
			Transaction transaction= new Transaction();
			Source txnSource = new Source();
			// The source string is built from the context plus the app name and version given to
			// the constructor.
			txnSource.setTxnSource(UtilManager.setTxnsSource(context, appName, appVersion));

			transaction.setMerchantId(prefs.getMerchantId());
			// The user ID is looked up from the login ID stored for the current user.
			transaction.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			transaction.setTransactionRefNo(referenceNumber);
			// The transaction type is sent as the enum constant's name.
			transaction.setTransactionType(TransactionTypeEnum.Refund.toString());
			transaction.setAmount(amount);
			transaction.setSource(txnSource);

			logger.logMessage(Thread.currentThread().getStackTrace()[2],null,"Refund Service Initiated","Refund Transaction");
			baseService = PaymentServiceRequests.postTransactionRequest(context,UtilManager.getHostPaymentURL(context)+"/payments/refund",transaction);
			byte[] response = baseService.getResponseBody();
			logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,ISOUtil.dumpString(response));
			if(baseService.getStatusCode() == 200){
				if(response!=null){
					transactionResponse = new TransactionResponse();
					transactionResponse = (TransactionResponse) ObjectMapperUtil.convertJSONToObject(response, transactionResponse);
					// Only response code "00" counts as success. For example, code "05" with
					// message "Declined" goes to FAIL as "Declined : 05".
					if(transactionResponse!=null && "00".equalsIgnoreCase(transactionResponse.getResponseCode())){
						handler.sendMessage(Message.obtain(handler, SUCCESS, transactionResponse));
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Refund Success ","Refund Transaction");
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,transactionResponse.getResponseMessage());
					}else if(transactionResponse==null){
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode() + " : "+ SOMETHING_WENT_WRONG));
					}else{
						// The leading empty string makes a null message print as "null" instead of
						// failing.
						handler.sendMessage(Message.obtain(handler, FAIL, ""+transactionResponse.getResponseMessage()+" : "+transactionResponse.getResponseCode()));
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,""+transactionResponse.getResponseMessage()+" : "+transactionResponse.getResponseCode());
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Refund Failed ","Refund Transaction");
					}
				}
			}else if(baseService.getStatusCode() == 500){
				// For a 500, errorMessage builds the text from the raw body. It runs twice,
				// once for the handler and once for the log.
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, UtilManager.errorMessage(response)));
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Refund Failed "+UtilManager.errorMessage(response),"Refund Transaction");
			}
			else{
				// Any other status, for example 502, gives "502 : Oops! Something went wrong.
				// Please try again."
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode() + " : "+ "Oops! Something went wrong. Please try again."));		
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,baseService.getStatusCode()+"Oops something went wrong","Refund Transaction");
			}
		}catch (ServiceCallException e) {
			e.printStackTrace();
			// Appending "" turns a null exception message into the text "null", so the Handler
			// always gets a String.
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()+""));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null,e.getMessage(),"Refund Transaction");
		}
	}
}
