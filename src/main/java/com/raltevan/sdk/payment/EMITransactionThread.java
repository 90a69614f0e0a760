/*
 * Fetches EMI options from the host on a worker thread, in one of two steps chosen by
 * bankSelected. With no bank selected, run sends the amount as an EMI request to get the bank
 * list. With a bank selected, it sends an EMITransaction with the amount plus the chosen acquirer
 * id and minimum bank amount to get tenures. Both steps decode an AcquirerBanks response, post
 * SUCCESS, FAIL or ERROR_MESSAGE to the handler, and handle status codes the same way.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.EMITransaction;
import com.raltevan.sdk.vo.response.AcquirerBanks;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

public class EMITransactionThread implements PaymentTransactionConstants,
		PaymentApi, Runnable {

	private static PaymentLogger logger = new AppLogger(
			EMITransactionThread.class);
	private HttpServiceClient baseService;
	private Context context;
	private String amount;
	private Handler handler;
	private boolean bankSelected;
	private EMI selectedEmiDetails;

	private SharedPreferenceDataUtil prefs;

	/**
	 * Leaves bankSelected false and selectedEmiDetails null, so run takes the bank-list step;
	 * amount must parse as a double.
	 */
	public EMITransactionThread(Context context, Handler handler, String amount) {
		this.context = context;
		this.handler = handler;
		this.amount = amount;
		prefs = new SharedPreferenceDataUtil(context);
		logger.logDetail(Thread.currentThread().getStackTrace()[2], null, "Amount: "
				+ amount + " ", "Transaction");
	}

	/**
	 * selectedEmiDetails is read for the log line and again in run, so it must not be null. If
	 * bankSelected is false it is still stored, but run ignores it.
	 */
	public EMITransactionThread(Context context, Handler handler,
			String amount, EMI selectedEmiDetails, boolean bankSelected) {

		logger.logEvent(Thread.currentThread().getStackTrace()[2], null, "Constructor-EMITransactionThread ", "Transaction");
		this.context = context;
		this.handler = handler;
		this.amount = amount;
		this.bankSelected = bankSelected;
		this.selectedEmiDetails = selectedEmiDetails;
		prefs = new SharedPreferenceDataUtil(context);
		logger.logDetail(Thread.currentThread().getStackTrace()[2], null, "Amount: "
				+ amount + " " + "Bank Selected: " + bankSelected + " "
				+ "Selected Emi Details-AcquirerID"
				+ selectedEmiDetails.getAcquirerId() + " "
				+ "Selected Emi Details-AcquirerEMI MAppingID: "
				+ selectedEmiDetails.getAcquirerEmiMappingId() + " ", "Transaction");

	}

	@Override
	public void run() {

		// The bank-list step uses only amount; selectedEmiDetails is not read here.
		if (!bankSelected) {
			try {
				EMI emi = new EMI();
				// The whole amount becomes the minimum bank amount, for example "5000" becomes
				// 5000.0. A value that does not parse throws NumberFormatException, which the
				// catch below does not handle.
				emi.setMinBankAmount(Double.parseDouble(amount));
				baseService = PaymentServiceRequests.postEmiBankList(context,
						emi);
				byte[] response = baseService.getResponseBody();
				logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
						null, ISOUtil.dumpString(response));
				if (baseService.getStatusCode() == HttpURLConnection.HTTP_OK) {
					// A 200 with no body skips this block and posts no message.
					if (response != null) {
						AcquirerBanks acquirerBanksList = new AcquirerBanks();
						acquirerBanksList = (AcquirerBanks) ObjectMapperUtil
								.convertJSONToObject(response,
										acquirerBanksList);
						// Only response code "00", compared ignoring case, posts SUCCESS with the
						// whole AcquirerBanks object.
						if (acquirerBanksList != null && "00".equalsIgnoreCase(
								acquirerBanksList.getResponseCode())) {
							handler.sendMessage(Message.obtain(handler,
									SUCCESS, acquirerBanksList));
							logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
									null, acquirerBanksList
											.getResponseMessage());
							logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
									"Emi bank list Success "
									, "Transaction");
							
						} else if (acquirerBanksList == null) {
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode()
									+ " : " + SOMETHING_WENT_WRONG));
						} else {
							// A refusal posts FAIL with the message and then the code, e.g.
							// message "No banks" and code "05" give "No banks : 05".
							handler.sendMessage(Message.obtain(
									handler,
									FAIL,
									""
											+ acquirerBanksList
													.getResponseMessage()
											+ " : "
											+ acquirerBanksList
													.getResponseCode()));
							logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
									null, acquirerBanksList.getResponseCode()
											+ ":"
											+ acquirerBanksList
													.getResponseMessage());
							logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
									"Emi Bank List Failed "
									, "Transaction");
							
						}
					}
				} else if (baseService.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					
					// On HTTP 500 the text comes from UtilManager.formErrorResponse applied to the
					// body, and the same text is logged.
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"" + UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], response)));
					logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
							"Emi Bank List Failed  "+UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], response)
							, "Transaction");
				} else {
					// Every other status, for example 403, posts "403 : " followed by the fixed
					// retry text.
					handler.sendMessage(Message
							.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode()
									+ " : "
									+ "Oops! Something went wrong. Please try again."));
					logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
							UtilManager.getErrorMessage(baseService.getStatusCode())
							, "Transaction");
				}
			} catch (ServiceCallException e) {
				// A ServiceCallException thrown in this step posts its message as ERROR_MESSAGE
				// without the "" prefix used elsewhere, so a null message stays null.
				e.printStackTrace();
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						e.getMessage()));
				logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
						e.getMessage(),"Transaction");
				
			}
		} else {
			try {
				EMITransaction eMITransaction = new EMITransaction();
				// The tenure request carries the typed amount. The nested EMI copies only the
				// minimum bank amount and acquirer id from the selection; the mapping id is logged
				// but not sent.
				eMITransaction.setAmount(Double.parseDouble(amount));
				EMI emi = new EMI();
				emi.setMinBankAmount(selectedEmiDetails.getMinBankAmount());
				emi.setAcquirerId(selectedEmiDetails.getAcquirerId());
				eMITransaction.setEmi(emi);
				baseService = PaymentServiceRequests.postEmiTenure(context,
						eMITransaction);
				byte[] response = baseService.getResponseBody();
				logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
						null, ISOUtil.dumpString(response));

				// Status handling mirrors the bank-list step, except that a refusal here gets a
				// detail log but no event log entry.
				if (baseService.getStatusCode() == HttpURLConnection.HTTP_OK) {
					if (response != null) {
						AcquirerBanks acquirerBanksList = new AcquirerBanks();
						acquirerBanksList = (AcquirerBanks) ObjectMapperUtil
								.convertJSONToObject(response,
										acquirerBanksList);
						if (acquirerBanksList != null && "00".equalsIgnoreCase(
								acquirerBanksList.getResponseCode())) {
							handler.sendMessage(Message.obtain(handler,
									SUCCESS, acquirerBanksList));
							logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
									null, acquirerBanksList
											.getResponseMessage());
							logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
									"Emi bank Tenure list Success "
									, "Transaction");
							
						} else if (acquirerBanksList == null) {
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode()
									+ " : " + SOMETHING_WENT_WRONG));
						} else {
							handler.sendMessage(Message.obtain(
									handler,
									FAIL,
									""
											+ acquirerBanksList
													.getResponseMessage()
											+ " : "
											+ acquirerBanksList
													.getResponseCode()));
							logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
									null, acquirerBanksList.getResponseCode()
											+ ":"
											+ acquirerBanksList
													.getResponseMessage());
							
						}
					}
				} else if (baseService.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, ""
							+ UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], response)));
					logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
							UtilManager.formErrorResponse(Thread.currentThread().getStackTrace()[2], response)
							, "Transaction");
				} else {
					handler.sendMessage(Message
							.obtain(handler, ERROR_MESSAGE, baseService.getStatusCode()
									+ " : "
									+ "Oops! Something went wrong. Please try again."));
					logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
							UtilManager.getErrorMessage(baseService.getStatusCode())
							, "Transaction");
					
				}
			} catch (ServiceCallException e) {
				e.printStackTrace();
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						e.getMessage()));
				logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
						e.getMessage(),"Transaction");
			}

		}
	}

}
