/*
 * Asks the host for one transaction's status on a worker thread and turns the HTTP status and body
 * into a single Handler message. Which request is used depends on whether a payment mode was
 * given. The two-argument constructor delegates to the four-argument one and then clears byMode,
 * so it uses the plain status path. At construction the merchant id from shared preferences is
 * written into the caller's Transaction, before run sends it.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.TransactionStatusResponse;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

/**
 * Asks the host for the status of a transaction. On a 200, the handler gets 1018 with the
 * TransactionStatusResponse when the code is "00", otherwise 1019 with "message : code". A 500
 * gives -1 with "message : code", any other status or a ServiceCallException -1 with a text.
 */
public class TransactionDetailsThread implements PaymentTransactionConstants,PaymentApi,Runnable {

	private HttpServiceClient baseService;
	private Context context;
	private SharedPreferenceDataUtil prefs;
	private Transaction vo;
	private Handler handler;
	private String paymentMode;
	/**
	 * True selects postTransactionStatusByMode with paymentMode; false selects
	 * postTransactionStatus, which takes no mode.
	 */
	private boolean byMode;
	private static PaymentLogger logger = new AppLogger(TransactionDetailsThread.class);

	/**
	 * Asks the payment host's status path.
	 */
	public TransactionDetailsThread(Context context,Transaction txnDetails,Handler handler){
		this(context, txnDetails, null, handler);
		// This must come after the delegated call, which sets byMode to true. Without this line
		// the short form would query by a null mode.
		byMode = false;
	}

	/**
	 * The payment mode picks the host: MICROATM and BalanceEnquiry ask the micro ATM host.
	 */
	public TransactionDetailsThread(Context context,Transaction txnDetails,String paymentMode,Handler handler){
		logger.logMessage(Thread.currentThread().getStackTrace()[2], null , "Constructor-TransactionDetailsThread","Transaction details");
		this.context=context;
		vo=txnDetails;
		this.handler=handler;
		this.paymentMode=paymentMode;
		byMode = true;
		this.prefs=new SharedPreferenceDataUtil(context);
		// This changes the Transaction object the caller passed in, not a copy of it.
		vo.setMerchantId(prefs.getMerchantId());
		logger.logDetails(Thread.currentThread().getStackTrace()[2], null ,"Transaction Ref No: "+vo.getTransactionRefNo()+" Merchant Ref No: "+vo.getMerchantRefNo()+" Payment Mode: "+paymentMode, null);
	}

	@Override
	public void run() {
		try{
			if(byMode){
				baseService = PaymentServiceRequests.postTransactionStatusByMode(context, vo, paymentMode);
			}else{
				baseService = PaymentServiceRequests.postTransactionStatus(context, vo);
			}
			byte[] response = baseService.getResponseBody();
			// The body is logged before the status is checked, so error bodies are logged too.
			logger.logDetails(Thread.currentThread().getStackTrace()[2],null, null, ISOUtil.dumpString(response));
			if (baseService.getStatusCode() == 200) {
				// A 200 with no body sends no message at all.
				if (response != null) {
					TransactionStatusResponse transactionStatusResponse=new TransactionStatusResponse();
					transactionStatusResponse= (TransactionStatusResponse) ObjectMapperUtil.convertJSONToObject(response, transactionStatusResponse);
					// A null conversion result is checked first. A parsed answer whose code is not
					// "00" (compared ignoring case) goes to FAIL as "message : code".
					if(transactionStatusResponse!=null && "00".equalsIgnoreCase(transactionStatusResponse.getResponseCode())){
						handler.sendMessage(Message.obtain(handler, SUCCESS, transactionStatusResponse));
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Transaction Details Success ","Transaction details");
					}else if(transactionStatusResponse==null){
						// When the conversion returns null, the caller gets "200 : " followed by
						// SOMETHING_WENT_WRONG.
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,baseService.getStatusCode() + " : "+ SOMETHING_WENT_WRONG));
					}else{
						handler.sendMessage(Message.obtain(handler, FAIL, transactionStatusResponse.getResponseMessage()+ " : "+ transactionStatusResponse.getResponseCode()));
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Transaction Details Failed ","Transaction details");
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,transactionStatusResponse.getResponseMessage() + " : "+ transactionStatusResponse.getResponseCode());
					}
				}
			}else{
				// A 500 body is read as a TransactionStatusResponse, so the host's own message and
				// code reach the caller as ERROR_MESSAGE.
				if(baseService.getStatusCode() == 500){
					TransactionStatusResponse transactionStatusResponse=new TransactionStatusResponse();
					transactionStatusResponse= (TransactionStatusResponse) ObjectMapperUtil.convertJSONToObject(response, transactionStatusResponse);
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,transactionStatusResponse.getResponseMessage()+ " : "+ transactionStatusResponse.getResponseCode()));
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Transaction Details Failed ","Transaction details");
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,transactionStatusResponse.getResponseMessage() + " : "+ transactionStatusResponse.getResponseCode(),"Transaction Details");
				}else{
					// Any other status, for example 404, sends "404 : Oops! Something went wrong.
					// Please try again.".
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,baseService.getStatusCode() + " : "+ "Oops! Something went wrong. Please try again."));
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Oops something went wrong","Transaction details");
				}
			}
		}catch(ServiceCallException e){
			e.printStackTrace();
			// A ServiceCallException from either request helper ends here with its text.
			handler.sendMessage(Message.obtain(handler,ERROR_MESSAGE,e.getMessage()));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null,e.getMessage(),"Transaction details");
		}
	}
}
