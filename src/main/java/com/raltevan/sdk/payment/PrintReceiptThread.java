/*
 * Fetches a receipt for a transaction from the payment service, then either prints it on the
 * device or passes it to the caller. The constructor stores the transaction, logo, copy flag and
 * device type, and writes the merchant ID from preferences onto the caller's Transaction. run
 * posts that Transaction, parses the body into POSReceipt and routes on device type. For an N910,
 * printing goes to a PrintReceipt runnable on a new thread that shares the same Handler. Other
 * results and errors reach the Handler as SUCCESS or ERROR_MESSAGE.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.POSReceipt;
import com.raltevan.sdk.vo.response.TransactionStatusResponse;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

public class PrintReceiptThread implements PaymentTransactionConstants,PaymentApi,Runnable {

	private HttpServiceClient baseService;
	private Context context;
	private SharedPreferenceDataUtil prefs;
	private Transaction vo;
	private Handler handler;
	private String deviceType;
	/**
	 * True when a customer copy should be printed. It is passed unchanged to PrintReceipt.
	 */
	private boolean customerCopy;
	PaymentLogger logger = new AppLogger(PrintReceiptThread.class);
	Bitmap receiptLogo;

	public PrintReceiptThread(Context context,String deviceType,Transaction txnDetails,Bitmap logo,boolean isCusCpy,Handler handler){
		this.context=context;
		vo=txnDetails;
		this.handler=handler;
		this.deviceType=deviceType;
		receiptLogo=logo;
		customerCopy=isCusCpy;
		this.prefs=new SharedPreferenceDataUtil(context);
		// This changes the Transaction passed in, so the caller's object carries the merchant ID
		// as soon as the thread is constructed.
		vo.setMerchantId(prefs.getMerchantId());
	}

	@Override
	public void run() {
		try{
			baseService = PaymentServiceRequests.postPrintReceipt(context, vo);
			byte[] response = baseService.getResponseBody();
			logger.logMessage(Thread.currentThread().getStackTrace()[2],null, null, ISOUtil.dumpString(response));
			if (baseService.getStatusCode() == 200) {
				if (response != null) {
					POSReceipt posReceipts=new POSReceipt();
					posReceipts=(POSReceipt) ObjectMapperUtil.convertJSONToObject(response, posReceipts);
					if(posReceipts!=null){
						// The comparison ignores case, so "n910" also selects on-device printing.
						if(deviceType.equalsIgnoreCase("N910")){
							initiatePrinter(posReceipts,receiptLogo,customerCopy);
						}else if(!deviceType.equalsIgnoreCase("N3")){
							handler.sendMessage(Message.obtain(handler,SUCCESS, posReceipts));
						}
					}else{
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,baseService.getStatusCode() + " : "+ SOMETHING_WENT_WRONG));
					}
				}
			}else{
				// A 500 body is parsed as TransactionStatusResponse, not POSReceipt. It is
				// reported as "message : code".
				if(baseService.getStatusCode() == 500){
					TransactionStatusResponse transactionStatusResponse=new TransactionStatusResponse();
					transactionStatusResponse= (TransactionStatusResponse) ObjectMapperUtil.convertJSONToObject(response, transactionStatusResponse);
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,transactionStatusResponse.getResponseMessage()+ " : "+ transactionStatusResponse.getResponseCode()));
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Transaction Details Failed ","Transaction details");
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,transactionStatusResponse.getResponseMessage() + " : "+ transactionStatusResponse.getResponseCode(),"Transaction Details");
				}else{
					// Any other status, for example 503, gives "503 : Oops! Something went wrong.
					// Please try again."
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,baseService.getStatusCode() + " : "+ "Oops! Something went wrong. Please try again."));
					logger.logMessage(Thread.currentThread().getStackTrace()[2], null,"Oops something went wrong","Transaction details");				}
			}
		}catch(ServiceCallException e){
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler,ERROR_MESSAGE,e.getMessage()));
			logger.logMessage(Thread.currentThread().getStackTrace()[2], null,e.getMessage(),"Transaction details");

		}
	}

	/**
	 * Printing runs on its own thread, so run returns without waiting. PrintReceipt reports
	 * through the same Handler.
	 */
	public void initiatePrinter(POSReceipt PrintRece,Bitmap bitmap,boolean customerCopy) throws RuntimeException{
		new Thread(new PrintReceipt(context,handler,PrintRece,bitmap,customerCopy)).start();
	}
}
