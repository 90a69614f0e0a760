/*
 * Asks the payment service to send a notification for a transaction and reports the outcome to a
 * Handler. The two constructors differ only in whether a paymentMode is stored, and that value is
 * passed through to sendNotificationByMode. run sends SUCCESS with the response message when the
 * code is "00". Otherwise it sends ERROR_MESSAGE, because this class never posts FAIL.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.request.NotifyRequest;
import com.raltevan.sdk.vo.response.NotifyResponse;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.PaymentServiceRequests;

public class SMSEmailThread implements PaymentTransactionConstants,PaymentApi,Runnable{

	private Context context;
	private Handler handler;
	private NotifyRequest vo;
	/**
	 * Stays null when the three-argument constructor is used.
	 */
	private String paymentMode;
	private static PaymentLogger logger = new AppLogger(SMSEmailThread.class);

	public SMSEmailThread(Context context,Handler handller,NotifyRequest vo){
		logger.logMessage(Thread.currentThread().getStackTrace()[2], null , " Constructor-SMS/EMAIL","SMS Email");
		this.context=context;
		this.vo=vo;
		this.handler=handller;
		// Logs the customer's mobile, transaction reference and email from the request.
		logger.logDetails(Thread.currentThread().getStackTrace()[2], null ,"Customer Details-Mobile: "+vo.getMobile()+" "+"Transaction Ref No: "+vo.getTransactionRefNo()+" "+"customeremailid: "+vo.getEmail()+" ", null);
	}

	public SMSEmailThread(Context context,Handler handller,NotifyRequest vo,String paymentMode){
		logger.logMessage(Thread.currentThread().getStackTrace()[2], null , " Constructor-SMS/EMAIL","SMS Email");
		this.context=context;
		this.vo=vo;
		this.paymentMode=paymentMode;
		this.handler=handller;
		logger.logDetails(Thread.currentThread().getStackTrace()[2], null ,"Customer Details-Mobile: "+vo.getMobile()+" "+"Transaction Ref No: "+vo.getTransactionRefNo()+" "+"customeremailid: "+vo.getEmail()+" ", null);
	}

	@Override
	public void run() {

		try{
			// The call returns a parsed NotifyResponse directly, so no HTTP status is checked
			// here.
			NotifyResponse notifyResponse			 =			PaymentServiceRequests.sendNotificationByMode(context, vo, paymentMode);

			// Only code "00" counts as success, and the message is sent as a String, e.g. "Sent".
			if(notifyResponse!=null && "00".equalsIgnoreCase(notifyResponse.getResponseCode())){

				handler.sendMessage(Message.obtain(handler, SUCCESS, "" +notifyResponse.getResponseMessage()));
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,notifyResponse.getResponseMessage(),"SMS Email");
			}else if(notifyResponse==null){
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, SOMETHING_WENT_WRONG));
			}else{
				// A non-"00" code is reported as ERROR_MESSAGE with text such as "Failed : 01".
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, "" +notifyResponse.getResponseMessage()+" : "+notifyResponse.getResponseCode()));
				logger.logMessage(Thread.currentThread().getStackTrace()[2], null,notifyResponse.getResponseMessage()+" : "+notifyResponse.getResponseCode(),"SMS Email");
			}
		}catch (ServiceCallException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null, e.getMessage(),"SMS Email");

		}

	}

}
