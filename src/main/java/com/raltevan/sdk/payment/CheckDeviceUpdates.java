/*
 * Queries the host from a worker thread. run builds a BaseVO with the current user id, that user's
 * token and the merchant id from shared preferences, posts it to /MiuraUpgrade/miuraVersion, and
 * sends the decoded MiuraUpdatesVO to the handler as SUCCESS. Any ServiceCallException, including
 * the two thrown here, ends in the catch block, which posts FAIL with the exception message.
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
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.AppLogger;
import unnamed.HttpServiceClient;
import unnamed.PaymentServiceRequests;

public class CheckDeviceUpdates implements PaymentTransactionConstants,PaymentApi,Runnable{
	
	private Context context;
	private Handler handler;
	private static PaymentLogger logger = new AppLogger(CheckDeviceUpdates.class);
	
		
	public CheckDeviceUpdates(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		
		try {
			SharedPreferenceDataUtil prefs = new SharedPreferenceDataUtil(context);
			BaseVO baseVO = new BaseVO();
			baseVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			// The token is looked up under the user id with "token" appended, so user id 42 reads
			// the key "42token".
			baseVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
			baseVO.setMerchantId(prefs.getMerchantId());
			logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
					" Check Device Updates", "Device Update");
			HttpServiceClient baseService = PaymentServiceRequests.postBaseVo(context,baseVO,UtilManager.getHostURL()+"/MiuraUpgrade/miuraVersion");
			byte[] respbyte = baseService.getResponseBody();
			logger.logDetail(Thread.currentThread().getStackTrace()[2], null,
					null, ISOUtil.dumpString(respbyte));
			// A 200 with a body is the only path that posts SUCCESS.
			if(baseService.getStatusCode() == 200){
				if(respbyte != null){
					MiuraUpdatesVO miuraUpdates = new MiuraUpdatesVO();
					miuraUpdates = (MiuraUpdatesVO) ObjectMapperUtil.convertJSONToObject(respbyte, miuraUpdates);
					handler.sendMessage(Message.obtain(handler, SUCCESS, miuraUpdates));
					logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
							"Device update Success", "Device Update");
				}
				else{
				
					
					logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
							"No Data received", "Device Update");
					// Throwing here sends an empty 200 through the same catch block, so the
					// handler gets FAIL with "No Data received".
					throw new ServiceCallException("No Data received");
				
				}
			}
			else{
				// For any status other than 200, the message is whatever UtilManager.errorMessage
				// derives from the body.
				throw new ServiceCallException(UtilManager.errorMessage(respbyte));
			}
			
		} catch (ServiceCallException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL, e.getMessage()));
			logger.logEvent(Thread.currentThread().getStackTrace()[2], null,
					e.getMessage(),"Device Update");
		}
		
	}

}
