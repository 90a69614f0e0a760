/*
 * Voids an earlier transaction by its reference on a worker thread. run builds a Transaction from
 * the reference, the optional payment mode and stored values (merchant id, user id, transaction
 * source). It posts that to the void path under the host payment URL and maps the HTTP status and
 * body to one Handler message.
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
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.Source;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.TransactionResponse;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

/**
 * Posts a void of an earlier transaction reference. On a 200, the handler gets 1018 with the
 * TransactionResponse when the code is "00", otherwise 1019 with "message : code". A 500 gives -1
 * with the host's "message : code", any other status or a ServiceCallException -1 with a text.
 */
public class VoidTransactionThread implements PaymentTransactionConstants,PaymentApi,Runnable {

	/**
	 * Holds the last parsed answer. It is rebuilt on each 200 with a body, and SUCCESS carries it.
	 */
	private TransactionResponse transactionResponse;
	private Context context;
	private SharedPreferenceDataUtil prefs;
	private String referenceNumber;
	private String paymentMode;

	private Handler handler;
	private HttpServiceClient baseService;
	private static PaymentLogger logger = new AppLogger(VoidTransactionThread.class);

	public VoidTransactionThread(Context context,Handler handler,String referenceNumber){
		// The short form sends a null payment mode.
		this(context, handler, referenceNumber, null);
	}

	/**
	 * paymentMode is sent as the transaction's payment mode.
	 */
	public VoidTransactionThread(Context context,Handler handler,String referenceNumber,String paymentMode){
		logger.logMessage(Thread.currentThread().getStackTrace()[2], null , "Constructor-VoidTransactionThread","Void Transaction");
		this.context = context;
		this.handler = handler;
		this.referenceNumber = referenceNumber;
		this.paymentMode = paymentMode;
		// Only the preference helper is created here; the merchant id, user id and source are
		// fetched in run.
		prefs = new SharedPreferenceDataUtil(context);
		logger.logDetails(Thread.currentThread().getStackTrace()[2] ,null ,"Transaction Ref No: "+referenceNumber+" Payment Mode: "+paymentMode, null);
	}

	@Override
	public void run() {
		try{
			Transaction transaction= new Transaction();
			// The source was stored by PaymentInitialization.initiateVoidTransaction.
			Source txnSource = new Source();
			txnSource.setTxnSource(prefs.getTxnSource());

			transaction.setMerchantId(prefs.getMerchantId());
			// The user id comes from the current login id at run time, the same lookup the reader
			// configuration uses.
			transaction.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			transaction.setTransactionRefNo(referenceNumber);
			transaction.setPaymentMode(paymentMode);
			transaction.setSource(txnSource);

			logger.logMessage(Thread.currentThread().getStackTrace()[2],null,"Void Service Initiated","Void Transaction");
			// The URL is the host payment URL with "/payments/void" appended. The client that
			// comes back supplies the status and body read below.
			baseService = PaymentServiceRequests.postTransactionRequest(context,UtilManager.getHostPaymentURL(context)+"/payments/void",transaction);
			byte[] response = baseService.getResponseBody();
			// The body is logged before the status is examined, so error bodies are logged as
			// well.
			logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,ISOUtil.dumpString(response));
			if(baseService.getStatusCode() == 200){
				// A 200 with no body sends no message.
				if(response!=null){
					transactionResponse = new TransactionResponse();
					transactionResponse = (TransactionResponse) ObjectMapperUtil.convertJSONToObject(response, transactionResponse);
					// Approval needs code "00", compared ignoring case. A non-null answer with any
					// other code goes to FAIL.
					if(transactionResponse!=null && "00".equalsIgnoreCase(transactionResponse.getResponseCode())){
						handler.sendMessage(Message.obtain(handler, SUCCESS, transactionResponse));
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Void Success ","Void Transaction");
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,transactionResponse.getResponseMessage());
					}else if(transactionResponse==null){
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode() + " : "+ SOMETHING_WENT_WRONG));
					}else{
						// The leading "" keeps the text a string when the message is null, which
						// gives "null : code".
						handler.sendMessage(Message.obtain(handler, FAIL, ""+transactionResponse.getResponseMessage()+" : "+transactionResponse.getResponseCode()));
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,""+transactionResponse.getResponseMessage()+" : "+transactionResponse.getResponseCode());
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Void Failed ","Void Transaction");
					}
				}
			}else if(baseService.getStatusCode() == 500){
				// Unlike a 200, a 500 body is not parsed here; UtilManager.errorMessage builds the
				// text from the raw bytes.
				String error = UtilManager.errorMessage(response);
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, error));
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Void Failed "+error,"Void Transaction");
			}
			else{
				// Any other status, for example 503, sends "503 : Oops! Something went wrong.
				// Please try again.".
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode() + " : "+ "Oops! Something went wrong. Please try again."));
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,baseService.getStatusCode()+"Oops something went wrong","Void Transaction");
			}
		}catch (ServiceCallException e) {
			e.printStackTrace();
			// A null exception message becomes "null" through the appended empty string.
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()+""));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null,e.getMessage(),"Void Transaction");
		}
	}
}
