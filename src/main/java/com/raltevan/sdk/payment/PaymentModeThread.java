/*
 * Fetches the merchant's accepted payment types from the payment host and reports the result to a
 * Handler supplied by the caller. The constructor keeps the Context and Handler and opens
 * preferences. run posts a Transaction that carries only the merchant ID to the paymentTypes
 * endpoint and parses the JSON body into PaymentTypes. It then posts SUCCESS with the parsed
 * object, or FAIL or ERROR_MESSAGE with a text. The Handler is the only way results reach the
 * caller, since run returns nothing.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.Configurations;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.PaymentTypes;

import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

public class PaymentModeThread implements PaymentTransactionConstants,PaymentApi,Runnable{

	/**
	 * Log tag used by the Log.d calls in run.
	 */
	private String TAG=PaymentModeThread.class.getSimpleName();
	private HttpServiceClient baseService;
	private Context context;
	private SharedPreferenceDataUtil prefs;
	private Handler handler;
	/**
	 * Holds the most recently parsed response. Each run replaces it, so it carries no state
	 * between calls.
	 */
	private PaymentTypes paymentModeResponse;
	/**
	 * Static, so every instance of this class writes through one logger.
	 */
	private static AppLogger logger = new AppLogger(PaymentModeThread.class);
	
	public PaymentModeThread(Context context,Handler paymentModeHandler){
		logger.logMessage(Thread.currentThread().getStackTrace()[2], null, " Constructor-PaymentModeThread ", "Payment modes");
		this.handler=paymentModeHandler;
		this.context=context;
		// The Configurations object is not kept. Only what its constructor does with the context
		// matters here.
		new Configurations(context);
		// Preferences are read later in run to get the merchant ID.
		prefs=new SharedPreferenceDataUtil(context);
	}

	@Override
	public void run() {
		
		// The request body carries only the merchant ID. No user or amount is set.
		Transaction vo = new Transaction();
		vo.setMerchantId(prefs.getMerchantId());
		
		try {
			// The returned client already holds the status code and body that the lines below
			// read.
			baseService = PaymentServiceRequests.postPaymentModes(context, UtilManager.getHostPaymentURL(context)+ "/merchantConfiguration/paymentTypes", vo);
			byte[] response = baseService.getResponseBody();
			logger.logDetails(Thread.currentThread().getStackTrace()[2], UtilManager.getHostPaymentURL(context)+ "/merchantConfiguration/paymentTypes", null,ISOUtil.dumpString(response));
			Log.d(TAG,UtilManager.getHostPaymentURL(context)+ "/merchantConfiguration/paymentTypes");
			Log.d(TAG,String.valueOf(baseService.getStatusCode()));
			// A 200 with a null body is reported as -1, like an unexpected status.
			if (baseService.getStatusCode() == 200) {
				if (response != null) {
					paymentModeResponse = new PaymentTypes();
					// The empty instance only supplies the target type. The result may be null,
					// which the checks below handle.
					paymentModeResponse = (PaymentTypes) ObjectMapperUtil.convertJSONToObject(response, paymentModeResponse);
					// SUCCESS needs both a parsed object and a non-null payment type list. A
					// parsed body without the list goes to FAIL with text such as "message :
					// code".
					if (paymentModeResponse != null && paymentModeResponse.getPaymentTypes() != null) {
						handler.sendMessage(Message.obtain(handler, SUCCESS, paymentModeResponse));
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,paymentModeResponse.getResponseMessage());
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null, "Payment Modes Success ", "Payment modes");
					} else if (paymentModeResponse == null) {
						// The body could not be parsed, so the HTTP status is reported as "200 : "
						// followed by SOMETHING_WENT_WRONG.
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,baseService.getStatusCode() + " : "+ SOMETHING_WENT_WRONG));
					} else {
						handler.sendMessage(Message.obtain(handler, FAIL, paymentModeResponse.getResponseMessage()+ " : "	+ paymentModeResponse.getResponseCode()));
						logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,paymentModeResponse.getResponseCode() + ":"+ paymentModeResponse.getResponseMessage());
						logger.logMessage(Thread.currentThread().getStackTrace()[2], null, "Payment Modes Failed ","Payment modes");
					}
				} else {
					// A 200 with no body still reports the real status code, giving "200 : "
					// followed by SOMETHING_WENT_WRONG.
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,baseService.getStatusCode() + " : "+ SOMETHING_WENT_WRONG));
				}
			} else {
				// A 500 body is parsed as PaymentTypes for its message and code. It is reported as
				// ERROR_MESSAGE, not FAIL.
				if(baseService.getStatusCode() == 500){
					paymentModeResponse = new PaymentTypes();
					paymentModeResponse = (PaymentTypes) ObjectMapperUtil.convertJSONToObject(response, paymentModeResponse);
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,	paymentModeResponse.getResponseMessage()+ " : "	+ paymentModeResponse.getResponseCode()));
					logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,paymentModeResponse.getResponseMessage());
					logger.logDetails(Thread.currentThread().getStackTrace()[2], null, null,paymentModeResponse.getResponseCode() + ":"+ paymentModeResponse.getResponseMessage());
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null, "Payment Modes Failed ","Payment modes");
				}else{
					// Any other status, for example 404, yields "404 : Oops! Something went wrong.
					// Please try again.", while the log uses UtilManager.getErrorMessage for that
					// code.
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,baseService.getStatusCode() + " : "+ "Oops! Something went wrong. Please try again."));
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null, UtilManager.getErrorMessage(baseService.getStatusCode()),"Payment modes");
				}
			}
		} catch (ServiceCallException e) {
			e.printStackTrace();
			// The exception's own message is sent as the error text.
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,	e.getMessage()));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null, e.getMessage(),"Payment modes");
		}
	
	}

}
