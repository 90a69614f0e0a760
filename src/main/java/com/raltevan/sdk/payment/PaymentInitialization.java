package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.n910.N910Listener;
import com.raltevan.sdk.newland.listener.NewLandListener;
import com.raltevan.sdk.qpos.listener.QPOSListener;
import com.raltevan.sdk.usb.USBClass;
import com.raltevan.sdk.util.Configurations;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.AckTransaction;
import com.raltevan.sdk.vo.request.Address;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.NotifyRequest;
import com.raltevan.sdk.vo.request.Transaction;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppLogger;
import unnamed.BluetoothConnection;
import unnamed.Logger;
import unnamed.PaymentApi;

/**
 * This API performs payment transactions using Paynear, QPOS, ME30S or N910 devices.
 *
 */
public class PaymentInitialization implements PaymentTransactionConstants, PaymentApi {

    /**
     * Each public method only builds a request and hands it to a worker thread or a device
     * listener. Results arrive later through the Handler passed in, not through a return value.
     * The exceptions are printReceipt, connectEvolutePridePrinter, getUSBDeviceList,
     * getQposListener and the static IP/port accessors.
     */
    private Context context;
    private QPOSListener qposListener;
    private NewLandListener newlandListener;
    private N910Listener n910Listener;
    Logger logger = new AppLogger(PaymentInitialization.class);

    /**
     * Returns the QPOS listener created by the most recent MPOS call, whether a transaction, the
     * EMI option-code path, isQPOSCardReaderAvailable or getDeviceeserialNumber. It returns null
     * until one of those has run on this instance.
     */
    public QPOSListener getQposListener() {
        return qposListener;
    }

    /**
     * Constructor creates payment object.
     *
     * @param context Application context
     */
    public PaymentInitialization(Context context) {
        this.context = context;
        // The new Configurations object is not stored anywhere, so only what its constructor does
        // with the context has any effect. Removing this line drops that effect for every later
        // call on this instance.
        new Configurations(context);
    }

    /**
     * Get banks supported for EMI.
     *
     * @param getTransactionList Handler to get result
     * @param amount             Transaction amount
     * @throws RuntimeException
     */
    public void getEMIBankList(Handler getTransactionList,
                               String amount) throws RuntimeException {

        EMITransactionThread detailsThread = new EMITransactionThread(context, getTransactionList, amount);

        // Index 2 of the stack trace skips getStackTrace itself (0) and this method (1). The log
        // entry therefore records the frame that called this method. The same index is used for
        // every log call in this class.
        logger.log(Thread.currentThread().getStackTrace()[2], null, " Get EMI Bank List", "Transaction");
        Thread thread = new Thread(detailsThread);
        thread.start();
    }

    /**
     * Get bank's supported Tenure list.
     *
     * @param getSelectedBankList Handler to get result
     * @throws RuntimeException
     */
    public void getSelectedBankEMITenureList(Handler getSelectedBankList,
                                             String amount, EMI vo) throws RuntimeException {
        // The EMI value and the trailing true separate this request from the bank-list request
        // made in getEMIBankList. Both use EMITransactionThread.
        EMITransactionThread detailsThread = new EMITransactionThread(context, getSelectedBankList, amount, vo, true);

        logger.log(Thread.currentThread().getStackTrace()[2], null, " Get EMI Bank Tenure List", "Transaction");
        Thread thread = new Thread(detailsThread);
        thread.start();
    }

    /**
     * @param handler          Handler to get Transaction response
     * @param deviceName       Card reader device name
     * @param address          Card reader address
     * @param amount           Transaction amount
     * @param transactionType  Transaction type
     * @param paymentType      Payment type
     * @param customerMobileNo Customer mobile no
     * @param name             Customer name
     * @param latitude         Customer address Latitude
     * @param longitude        Customer address longitude
     * @param merchantRefNo    Merchant reference number
     * @param cashBackAmount   Cash back amount
     * @throws RuntimeException
     * @deprecated
     */
    @Deprecated
    public void initiateTransaction(Handler handler, String deviceName, String address,
                                    String amount,
                                    String transactionType,
                                    String paymentType,
                                    String customerMobileNo,
                                    String name,
                                    double latitude, double longitude, String merchantRefNo, String cashBackAmount) throws RuntimeException {

        // These are separate if statements, not an else-if chain. The three prefixes begin with
        // different letters, so at most one branch runs. A name matching none of them does nothing
        // and sends no message to the handler. A null deviceName throws NullPointerException.
        if (deviceName.startsWith("Paynear")) {
            PaymentProcessThread pThread = new PaymentProcessThread(context, handler, address, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount);
            Thread thread = new Thread(pThread);
            thread.start();
        }

        if (deviceName.startsWith("MPOS")) {
            // Unlike the Paynear branch, no thread is started here. The listener is constructed on
            // the calling thread and kept in a field, replacing any listener from an earlier call.
            qposListener = new QPOSListener(context, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount);
        }
        if (deviceName.startsWith("C-ME30S")) {
            newlandListener = new NewLandListener(context, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount);
        }
    }

    /**
     * @param handler          Handler to get Transaction response
     * @param deviceName       Card reader device name
     * @param address          Card reader address
     * @param amount           Transaction amount
     * @param transactionType  Transaction type
     * @param paymentType      Payment type
     * @param customerMobileNo Customer mobile no
     * @param name             Customer name
     * @param latitude         Customer address Latitude
     * @param longitude        Customer address longitude
     * @param merchantRefNo    Merchant reference number
     * @param cashBackAmount   Cash back amount
     * @param vo               EMI Details
     * @throws RuntimeException
     * @deprecated
     */
    @Deprecated
    public void initiateTransaction(Handler handler, String deviceName, String address,
                                    String amount,
                                    String transactionType,
                                    String paymentType,
                                    String customerMobileNo,
                                    String name,
                                    double latitude, double longitude, String merchantRefNo, String cashBackAmount,
                                    EMI vo) throws RuntimeException {

        if (deviceName.startsWith("Paynear")) {
            // null sits in the position where the newer overloads pass orderRefNo. This overload
            // has no order reference to give, and vo still ends up as the EMI argument.
            PaymentProcessThread pThread = new PaymentProcessThread(context, handler, address, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, null,
                    vo);
            Thread thread = new Thread(pThread);
            thread.start();
        }

        if (deviceName.startsWith("MPOS")) {
            qposListener = new QPOSListener(context, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount,
                    vo);

        }

        if (deviceName.startsWith("C-ME30S")) {
            newlandListener = new NewLandListener(context, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, vo);
        }
    }


    /**
     * @param handler          Handler to get Transaction response
     * @param deviceName       Card reader device name
     * @param address          Card reader address
     * @param amount           Transaction amount
     * @param transactionType  Transaction type
     * @param paymentType      Payment type
     * @param customerMobileNo Customer mobile no
     * @param name             Customer name
     * @param latitude         Customer address Latitude
     * @param longitude        Customer address longitude
     * @param merchantRefNo    Merchant reference number
     * @param cashBackAmount   Cash back amount
     * @param deviceCommMode   Device communication mode
     * @param orderRefNo       Order reference number
     * @param appName          Source application name
     * @param appVersion       Source application version
     * @throws RuntimeException
     */
    public void initiateTransaction(Handler handler, String deviceName, String address,
                                    String amount,
                                    String transactionType,
                                    String paymentType,
                                    String customerMobileNo,
                                    String name,
                                    double latitude, double longitude, String merchantRefNo, String cashBackAmount,
                                    int deviceCommMode, String orderRefNo, String appName, String appVersion) throws RuntimeException {

        // This runs before the device name is examined, so it happens for every call, including
        // names that match no branch.
        UtilManager.setTxnsSource(context, appName, appVersion);

        // The prefix tests are case-sensitive and form one else-if chain, so the first match wins.
        // A name that matches no prefix starts no thread, creates no listener and sends nothing to
        // the handler. A null deviceName throws NullPointerException.
        if (deviceName.startsWith("Paynear")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to MIURA", "Device connection");

            PaymentProcessThread pThread = new PaymentProcessThread(context, handler, address, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, orderRefNo);
            Thread thread = new Thread(pThread);
            thread.start();
        } else if (deviceName.startsWith("MPOS")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to QPOS", "Device connection");

            // Only the MPOS and C-ME30S branches receive deviceCommMode. The Paynear and N910
            // paths are built without it.
            qposListener = new QPOSListener(context, deviceCommMode, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, orderRefNo);
        } else if (deviceName.startsWith("C-ME30S")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to ME30S", "Device connection");

            newlandListener = new NewLandListener(context, deviceCommMode, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, orderRefNo);
        } else if (deviceName.startsWith("N910")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to N910", "Device connection");

            n910Listener = new N910Listener(context, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, orderRefNo);
        } else if (deviceName.startsWith("N3")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to N3", "Device connection");
        }
    }

    /**
     * @param handler          Handler to get Transaction response
     * @param deviceName       Card reader device name
     * @param address          Card reader address
     * @param amount           Transaction amount
     * @param transactionType  Transaction type
     * @param paymentType      Payment type
     * @param customerMobileNo Customer mobile no
     * @param name             Customer name
     * @param latitude         Customer address Latitude
     * @param longitude        Customer address longitude
     * @param merchantRefNo    Merchant reference number
     * @param cashBackAmount   Cash back amount
     * @param vo               EMI Details
     * @param deviceCommMode   Device communication mode
     * @param orderRefNo       Order reference number
     * @param appName          Source application name
     * @param appVersion       Source application version
     * @throws RuntimeException
     */
    public void initiateTransaction(Handler handler, String deviceName, String address,
                                    String amount,
                                    String transactionType,
                                    String paymentType,
                                    String customerMobileNo,
                                    String name,
                                    double latitude, double longitude, String merchantRefNo, String cashBackAmount,
                                    EMI vo,
                                    int deviceCommMode, String orderRefNo, String appName, String appVersion) throws RuntimeException {

        UtilManager.setTxnsSource(context, appName, appVersion);

        if (deviceName.startsWith("Paynear")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to MIURA", "Device connection");

            PaymentProcessThread pThread = new PaymentProcessThread(context, handler, address, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, orderRefNo,
                    vo);
            Thread thread = new Thread(pThread);
            thread.start();
        } else if (deviceName.startsWith("MPOS")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to QPOS", "Device connection");

            qposListener = new QPOSListener(context, deviceCommMode, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount,
                    orderRefNo, vo);
        } else if (deviceName.startsWith("C-ME30S")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to ME30S", "Device connection");

            newlandListener = new NewLandListener(context, deviceCommMode, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, orderRefNo, vo);
        } else if (deviceName.startsWith("N910")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to N910", "Device connection");

            n910Listener = new N910Listener(context, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, vo);
        } else if (deviceName.startsWith("N3")) {
            logger.log(Thread.currentThread().getStackTrace()[2], null, " Connecting to N3", "Device connection");
        }
    }

    /**
     * @param handler           Handler to get Transaction response
     * @param deviceName        Card reader device name
     * @param address           Card reader address
     * @param amount            Transaction amount
     * @param transactionType   Transaction type
     * @param paymentType       Payment type
     * @param customerMobileNo  Customer mobile no
     * @param name              Customer name
     * @param latitude          Customer address Latitude
     * @param longitude         Customer address longitude
     * @param merchantRefNo     Merchant reference number
     * @param cashBackAmount    Cash back amount
     * @param paymentoptioncode EMI payment option code
     * @param deviceCommMode    Device communication mode
     * @throws RuntimeException
     * @deprecated
     */
    @Deprecated
    public void initiateEMITransactionWithPaymentOptionCode(Handler handler, String deviceName, String address,
                                                            String amount,
                                                            String transactionType,
                                                            String paymentType,
                                                            String customerMobileNo,
                                                            String name,
                                                            double latitude, double longitude, String merchantRefNo, String cashBackAmount,
                                                            String paymentoptioncode,
                                                            int deviceCommMode) throws RuntimeException {
        if (deviceName.startsWith("MPOS")) {
            // The trailing true chooses a different QPOSListener constructor. Without it, the
            // argument list would match the orderRefNo form used in initiateTransaction, and
            // paymentoptioncode would be passed as an order reference number.
            qposListener = new QPOSListener(context, deviceCommMode, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, paymentoptioncode, true);

        } else if (deviceName.startsWith("C-ME30S")) {
            // The trailing true separates this NewLandListener call from the orderRefNo form in
            // the same way, so paymentoptioncode is taken as the option code.
            newlandListener = new NewLandListener(context, deviceCommMode, address, handler, amount, transactionType, paymentType,
                    setCustomerDetails(customerMobileNo, name, latitude, longitude), merchantRefNo, cashBackAmount, paymentoptioncode, true);
        } else {
            // Every device other than MPOS and C-ME30S is rejected here, including "Paynear" and
            // "N910". The message has what = -1 and the text in obj, the same shape used for the
            // other rejections in this class.
            handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, "Device will not support EMI with option code"));
        }
    }

    /**
     * Builds and returns a new Customer on each call and stores nothing on this object. Mobile and
     * name pass through unchecked and may be null. Latitude and longitude are primitives, so they
     * are always set, for example 0.0 when the caller has no location.
     */
    private Customer setCustomerDetails(String customerMobileNo, String customerName, double latitude, double longitude) {
        Customer vo = new Customer();
        vo.setMobile(customerMobileNo);
        vo.setName(customerName);
        Address address = new Address();
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        vo.setAddress(address);

        return vo;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void cardReaderConfiguration(Handler handler, String address) throws RuntimeException {
        MiuraConnectionThread miura = new MiuraConnectionThread(context, handler, address);
        Thread miuraThread = new Thread(miura);
        miuraThread.start();
    }

    public void initiateVoidTransaction(Handler voidHandler, String referenceNo, String sourceApp, String version) {
        UtilManager.setTxnsSource(context, sourceApp, version);
        VoidTransactionThread transactionThread = new VoidTransactionThread(context, voidHandler, referenceNo);
        logger.log(Thread.currentThread().getStackTrace()[2], null, "Void Transaction Started", "Transaction");
        Thread thread = new Thread(transactionThread);
        thread.start();
    }

    public void initiateVoidTransaction(Handler voidHandler, String referenceNo, String paymentMode, String sourceApp, String sourceAppVersion) {
        UtilManager.setTxnsSource(context, sourceApp, sourceAppVersion);
        VoidTransactionThread transactionThread = new VoidTransactionThread(context, voidHandler, referenceNo, paymentMode);
        logger.log(Thread.currentThread().getStackTrace()[2], null, "Void Transaction Started", "Transaction");
        Thread thread = new Thread(transactionThread);
        thread.start();
    }

    /**
     * sourceApp and sourceAppVersion are recorded through setTxnsSource and also passed directly
     * to the refund thread.
     */
    public void initiateRefundTransaction(Handler refundHandler, String referenceNo, double amount, String sourceApp, String sourceAppVersion) {
        UtilManager.setTxnsSource(context, sourceApp, sourceAppVersion);
        RefundTransactionThread refundThread = new RefundTransactionThread(context, refundHandler, referenceNo, amount, sourceApp, sourceAppVersion);
        logger.log(Thread.currentThread().getStackTrace()[2], null, "Refund Transaction Started", "Transaction");
        Thread thread = new Thread(refundThread);
        thread.start();

    }

    /**
     * The amount is a double here and in initiateRefundTransaction, while the sale paths take it
     * as a String.
     */
    public void initiateSaleCompletionTransaction(Handler cmpltnHandler, double amount, String referenceNo, String appName, String appVersion) {
        UtilManager.setTxnsSource(context, appName, appVersion);
        SaleCompletionTransactionThread transactionThread = new SaleCompletionTransactionThread(context, cmpltnHandler, amount, referenceNo);
        logger.log(Thread.currentThread().getStackTrace()[2], null, "PreAuth Closure Started", "Transaction");
        Thread thread = new Thread(transactionThread);
        thread.start();
    }

    /**
     * Print receipt on bluetooth printers
     *
     * @param byteArray        Byte array of data to print
     * @param bluetoothAddress Bluetooth Address
     * @return true-Printing  false-Not Printing
     * @throws DeviceException
     */
    public boolean printReceipt(byte[] byteArray, String bluetoothAddress) throws DeviceException {
        // The return value has three outcomes. It is false when no socket could be obtained. It is
        // true once the bytes have been written to the socket's output stream. An IOException,
        // whether from connecting or from writing, becomes a DeviceException carrying the
        // PRINTER_NOT_CONNECTED_EXCEPTION code.
        BluetoothSocket mbtSocket = null;
        BluetoothConnection bluetoothConnection = null;
        try {
            // The third argument true has the same meaning as secureConnection = true in
            // connectEvolutePridePrinter.
            bluetoothConnection = new BluetoothConnection(context, bluetoothAddress, true);
            mbtSocket = bluetoothConnection.getSocket();
            if (mbtSocket == null)
                return false;
            // The write runs on the calling thread, so this method blocks until the stream accepts
            // the whole array.
            mbtSocket.getOutputStream().write(byteArray);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DeviceException(ErrorCodeEnum.PRINTER_NOT_CONNECTED_EXCEPTION.toString());
        } finally {
            if (mbtSocket != null) {
                try {
                    mbtSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // true means only that write returned without an IOException. It does not report that the
        // printer finished. The connection is closed either way.
        return true;

    }

    /**
     * BluetoothSocket for Pride printer only.
     *
     * @param bluetoothAddress Bluetooth Address
     * @param secureConnection Whether to open a secure connection
     * @throws DeviceException
     */
    public BluetoothSocket connectEvolutePridePrinter(String bluetoothAddress, boolean secureConnection) throws DeviceException {
        // The returned socket may be null. This method neither writes to the socket nor closes it,
        // so the caller owns it from here on.
        return new BluetoothConnection(context, bluetoothAddress, secureConnection).getSocket();
    }

    /**
     * @param transactionDetailHandle Handler to get Transaction response
     * @param transRefNo              Transaction reference number
     * @param merchnatRefNo           Merchant reference number
     * @param appName                 Source application name
     * @param appVersion              Source application version
     * @throws RuntimeException
     */
    public void initiateTransactionDetails(Handler transactionDetailHandle, String transRefNo, String merchnatRefNo, String appName, String appVersion) throws RuntimeException {
        UtilManager.setTxnsSource(context, appName, appVersion);

        // Both reference numbers are copied into the request as given, with no check that either
        // one is present.
        Transaction transactionVO = new Transaction();
        transactionVO.setTransactionRefNo(transRefNo);
        transactionVO.setMerchantRefNo(merchnatRefNo);
        TransactionDetailsThread detailsThread = new TransactionDetailsThread(context, transactionVO, transactionDetailHandle);

        logger.log(Thread.currentThread().getStackTrace()[2], null, " Transaction Details Started", "Transaction");
        Thread thread = new Thread(detailsThread);
        thread.start();
    }

    /**
     * @param transactionDetailHandle Handler to get Transaction response
     * @param transRefNo              Transaction reference number
     * @param merchnatRefNo           Merchant reference number
     * @param paymentMode             Transaction payment mode
     * @param appName                 Source application name
     * @param appVersion              Source application version
     * @throws RuntimeException
     */
    public void initiateTransactionDetails(Handler transactionDetailHandle, String transRefNo, String merchnatRefNo, String paymentMode, String appName, String appVersion) throws RuntimeException {
        UtilManager.setTxnsSource(context, appName, appVersion);

        Transaction transactionVO = new Transaction();
        transactionVO.setTransactionRefNo(transRefNo);
        transactionVO.setMerchantRefNo(merchnatRefNo);
        TransactionDetailsThread detailsThread = new TransactionDetailsThread(context, transactionVO, paymentMode, transactionDetailHandle);

        logger.log(Thread.currentThread().getStackTrace()[2], null, " Transaction Details Started", "Transaction");
        Thread thread = new Thread(detailsThread);
        thread.start();
    }

    /**
     * @param deviceType           Device Type
     * @param transactionReference Transaction reference number
     * @param receiptLogo          Receipt logo
     * @param customerCopy         true for the customer copy
     * @throws RuntimeException
     */
    public void initiatePrintReceipt(Handler paymentHandler, String deviceType, String transactionReference, Bitmap receiptLogo, boolean customerCopy) throws RuntimeException {

        // This is an exact, case-insensitive match, not the prefix test used by
        // initiateTransaction. "n910" is accepted, but a name such as "N910-1" goes to the error
        // branch.
        if (deviceType.equalsIgnoreCase("N910")) {
            Transaction transaction = new Transaction();
            transaction.setTransactionRefNo(transactionReference);

            PrintReceiptThread printReceiptThread = new PrintReceiptThread(context, deviceType, transaction,
                    receiptLogo, customerCopy, paymentHandler);
            Thread thread = new Thread(printReceiptThread);
            thread.start();
        } else {
            // The rejection reaches the handler synchronously, on the calling thread, before this
            // method returns. The accepted path reports later, from the print thread.
            paymentHandler.sendMessage(Message.obtain(paymentHandler, ERROR_MESSAGE, "Please select proper device."));
        }
    }

    /**
     * SMS or Email to Customer or to Merchant.
     *
     * @param handler          Handler to get Transaction response
     * @param transactionRefNo Transaction refernce number
     * @param mobileNo         Customer Mobile no
     * @param emailId          Customer Email id
     * @param customerName     Customer Name
     * @throws RuntimeException
     * @deprecated
     */
    @Deprecated
    public void sendSMSEmail(Handler handler, String transactionRefNo, String mobileNo,
                             String emailId,
                             String customerName) throws RuntimeException {
        NotifyRequest vo = new NotifyRequest();
        vo.setMobile(mobileNo);
        vo.setEmail(emailId);
        vo.setTransactionRefNo(transactionRefNo);
        vo.setName(customerName);
        SMSEmailThread smsEmailThread = new SMSEmailThread(context, handler, vo);

        logger.log(Thread.currentThread().getStackTrace()[2], null, "SMS/Email  Started", "Transaction");
        Thread thread = new Thread(smsEmailThread);
        thread.start();
    }

    /**
     * SMS or Email to Customer or to Merchant.
     *
     * @param handler          Handler to get Transaction response
     * @param transactionRefNo Transaction refernce number
     * @param mobileNo         Customer Mobile no
     * @param emailId          Customer Email id
     * @param customerName     Customer Name
     * @param paymentMode      Transaction payment mode
     * @throws RuntimeException
     */
    public void sendSMSEmail(Handler handler, String transactionRefNo, String mobileNo,
                             String emailId,
                             String customerName, String paymentMode) throws RuntimeException {
        NotifyRequest vo = new NotifyRequest();
        vo.setMobile(mobileNo);
        vo.setEmail(emailId);
        vo.setTransactionRefNo(transactionRefNo);
        vo.setName(customerName);
        SMSEmailThread smsEmailThread = new SMSEmailThread(context, handler, vo, paymentMode);

        logger.log(Thread.currentThread().getStackTrace()[2], null, "SMS/Email  Started", "Transaction");
        Thread thread = new Thread(smsEmailThread);
        thread.start();
    }

    /**
     * get Usb device list.
     */
    public ArrayList<String> getUSBDeviceList() {
        return new USBClass().GetUSBDevices(context);
    }

    /**
     * Check whether QPOS card Reader available or not.
     *
     * @param handler          Handler for getting response
     * @param deviceCommMode   Device communication mode
     * @param bluetoothAddress Card reader address
     */
    @Deprecated
    public void isQPOSCardReaderAvailable(Handler handler, int deviceCommMode, String bluetoothAddress) {
        // An exception from the listener constructor reaches the handler as -1 with its message,
        // and qposListener keeps its earlier value.
        try {
            qposListener = new QPOSListener(context, deviceCommMode, bluetoothAddress, handler);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));
        }
    }

    /**
     * Get the device Serial number
     *
     * @param qposHandler      Handler for getting response
     * @param deviceName       Device name
     * @param deviceCommMode   Device communication mode
     * @param bluetoothAddress Card reader address
     */
    public void getDeviceeserialNumber(Handler qposHandler, String deviceName, int deviceCommMode, String bluetoothAddress) {
        try {
            if (deviceName.startsWith("MPOS")) {
                qposListener = new QPOSListener(context, deviceCommMode, bluetoothAddress, qposHandler, true);
            } else if (deviceName.startsWith("N910")) {
                n910Listener = new N910Listener(context, qposHandler, true);
            } else {
                // Any name that is neither MPOS nor N910 gets this reply. That includes C-ME30S,
                // even though the text mentions only QPOS.
                qposHandler.sendMessage(Message.obtain(qposHandler, ERROR_MESSAGE, "Not QPOS"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The handler receives the exception's message. This can be null, in which case obj is
            // null while what is still -1.
            qposHandler.sendMessage(Message.obtain(qposHandler, ERROR_MESSAGE, e.getMessage()));
        }
    }

    /**
     * This method is static and needs only a Context, so it can be called before any
     * PaymentInitialization exists.
     */
    public static String getIPandPort(Context context) {
        return new SharedPreferenceDataUtil(context).getIPandPort();
    }

    /**
     * The new value is set on a fresh SharedPreferenceDataUtil, and update() is then called on
     * that same instance. Both calls must use one instance for the value just set to be the one
     * updated.
     */
    public static void setIPandPort(Context context,String ipandport) {
        SharedPreferenceDataUtil prefs = new SharedPreferenceDataUtil(context);
        prefs.setIPandPort(ipandport);
        prefs.update();
    }

    /**
     * Send transaction Ack.
     *
     * @param transactionRefNo   Transaction refernce number
     * @param signature          Image has been captured in Byte
     * @param sendSignatureHandle Handler to get Transaction response
     * @throws RuntimeException
     */
    public void initiateSignatureCapture(Handler sendSignatureHandle, String transactionRefNo,byte[] signature) throws RuntimeException {
        // The signature bytes and the transaction reference number travel together in one
        // AckTransaction, which is handed to the signature thread.
        AckTransaction ackVO = new AckTransaction();
        ackVO.setTransactionRefNo(transactionRefNo);
        ackVO.setSignature(signature);
        SignatureThread signatureThread = new SignatureThread(context, ackVO, sendSignatureHandle);

        logger.log(Thread.currentThread().getStackTrace()[2], null, "Signature Started", "Transaction");
        Thread thread = new Thread(signatureThread);
        thread.start();
    }

    public void initiateCashTransaction(Handler cashTransactionHandler, String amount, String transactionType, String paymentType, String customerMobile, String customerName, double latitude, double longitude, String merchantRefNo, String appName, String appVersion) throws RuntimeException {
        // The transaction source is recorded before the cash thread is created, as on the other
        // sale paths. No card reader or device name is involved.
        UtilManager.setTxnsSource(context, appName, appVersion);
        CashTransactionThread cashTransactionThread = new CashTransactionThread(context,
                cashTransactionHandler, amount, transactionType, paymentType, setCustomerDetails(customerMobile, customerName, latitude, longitude), merchantRefNo);
        logger.log(Thread.currentThread().getStackTrace()[2], null, "Cash Transaction Started", "Transaction");
        Thread thread = new Thread(cashTransactionThread);
        thread.start();
    }
}
