/*
 * Posts one signature acknowledgement to the host on a worker thread. The answer becomes exactly
 * one Handler message, or none when the host returns no body.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.request.AckTransaction;
import com.raltevan.sdk.vo.response.Response;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.PaymentServiceRequests;

/**
 * Sends the customer's signature of a transaction to the signature host. The handler gets 1018
 * with the Response when the code is "00", otherwise 1019 with "message : code"; a
 * ServiceCallException (a 500, any other status, no connection) gives -1 with its text.
 */
public class SignatureThread implements PaymentTransactionConstants,PaymentApi,Runnable {

	private Context context;
	private AckTransaction vo;
	private Handler handler;
	private static PaymentLogger logger = new AppLogger(SignatureThread.class);

	/**
	 * The acknowledgement is kept as given and read only when run calls sendSignature; the
	 * constructor makes no host call.
	 */
	public SignatureThread(Context context,AckTransaction ackTransaction,Handler handler){
		logger.logMessage(Thread.currentThread().getStackTrace()[2], null , "Constructor-SignatureThread","Signature");
		this.context=context;
		this.vo=ackTransaction;
		this.handler=handler;
	}

	@Override
	public void run() {
		try{
			// sendSignature runs the call itself; a 200 without a body returns null and sends
			// nothing.
			Response sigResponse = PaymentServiceRequests.sendSignature(context, vo);
			if(sigResponse!=null){
				// The code match ignores case. Any other code, null included, goes to FAIL.
				if("00".equalsIgnoreCase(sigResponse.getResponseCode())){
					handler.sendMessage(Message.obtain(handler, SUCCESS, sigResponse));
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Signature Success ","Signature");
				}else{
					// The leading "" keeps the text a string even when the message is null, which
					// shows as "null" before the code.
					handler.sendMessage(Message.obtain(handler, FAIL, ""+sigResponse.getResponseMessage()+" : "+sigResponse.getResponseCode()));
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Signature Failed "+sigResponse.getResponseMessage()+" : "+sigResponse.getResponseCode(),"Signature");
				}
			}
		}catch (ServiceCallException e) {
			e.printStackTrace();
			// A null exception message becomes the text "null" through the appended empty string.
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()+""));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null,e.getMessage(),"Signature");
		}
	}
}
