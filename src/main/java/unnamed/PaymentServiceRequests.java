/*
 * Builds HTTP POST clients that carry JSON bodies to a payment backend, and for a few endpoints
 * also sends the request and maps the reply. Most methods follow one path: read the logged-in user
 * from SharedPreferenceDataUtil, optionally stamp user, merchant or source fields onto the
 * caller's object, wrap it with buildRequest in a Request envelope holding the session token and
 * user reference, serialize it to JSON bytes, and attach those bytes as the single entity of a new
 * HttpServiceClient with a JSON Content-Type header. Methods returning HttpServiceClient stop
 * there and leave execution to the caller. sendSmsAndEmail, sendEmiTransaction, sendSignature and
 * sendNotificationByMode call execute themselves and turn status 200 and 500 into parsed response
 * objects, throwing for anything else. Every method is static and shares only the class logger and
 * the two header constants.
 */
package unnamed;

import android.content.Context;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CFGFilesVO;
import com.raltevan.sdk.vo.FileRequestVO;
import com.raltevan.sdk.vo.RKI_Checkvo;
import com.raltevan.sdk.vo.RkiVO;
import com.raltevan.sdk.vo.request.AckTransaction;
import com.raltevan.sdk.vo.request.AcquirerBin;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.EMITransaction;
import com.raltevan.sdk.vo.request.FallbackTransaction;
import com.raltevan.sdk.vo.request.Login;
import com.raltevan.sdk.vo.request.NotifyRequest;
import com.raltevan.sdk.vo.request.PinCheck;
import com.raltevan.sdk.vo.request.Request;
import com.raltevan.sdk.vo.request.Source;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.EMITransactionResponse;
import com.raltevan.sdk.vo.response.NotifyResponse;
import com.raltevan.sdk.vo.response.Response;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Has no instance fields and every member is static, so callers use it without creating an
 * instance and calls share no state apart from the logger.
 */
public class PaymentServiceRequests implements PaymentTransactionConstants,
        PaymentApi {

    /**
     * Header name added to every client built here, paired with JSON_CONTENT_TYPE because every
     * body is produced by ObjectMapperUtil as JSON bytes.
     */
    public static final String CONTENT_TYPE_HEADER = "Content-Type";

    public static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * Shared by all methods. Each one except postBaseVoQuietly and postRkiVo logs the target URL
     * after serialization and before the body is attached, so a failed serialization leaves no URL
     * entry.
     */
    private static PaymentLogger logger = new AppLogger(PaymentServiceRequests.class);


    /**
     * The Login object is serialized as it is, with no Request envelope, so no token or user
     * reference goes with it and nothing is stamped onto it.
     */
    public static HttpServiceClient postLogin(final Context context,
                                              final String url,
                                              final Login vo) throws ServiceCallException {

        new SharedPreferenceDataUtil(context);
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        // convertObjectToJSONByteArray declares ServiceCallException; a failure here propagates
        // out of the method before any client is returned.
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        // A null result leaves the client with its header but no entity, so a later execute would
        // post without a body.
        if (byteDataRequest != null) {
            // The client takes a list of entities; every builder in this class puts exactly one
            // ByteArrayEntity holding the whole JSON body into it.
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }

        // Returned without executing, so the caller chooses when to send and reads the status code
        // itself.
        return service;


    }


    /**
     * Stamps only the transaction source from preferences onto vo, not the user or merchant, then
     * wraps it in the token envelope. The caller's Transaction is changed in place, so the source
     * stays set after the call returns.
     */
    public static HttpServiceClient postTransaction(Context context, String url, Transaction vo) throws ServiceCallException {

        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        // A new Source per call keeps one Source instance from being attached to two transactions.
        Source source = new Source();
        source.setTxnSource(shared.getTxnSource());
        vo.setSource(source);
        final HttpServiceClient service = new HttpServiceClient(url);

        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        // Must follow setSource, because serialization captures vo as it is at this point; moving
        // it earlier would send the transaction without its source.
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, vo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }

        return service;


    }

    /**
     * Sends an envelope whose data is null, so the body carries the token and user reference and
     * nothing else; useful for endpoints that identify the request only by the session.
     */
    public static HttpServiceClient postEmptyRequest(final Context context,
                                                     final String url) throws ServiceCallException {

        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);

        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, null));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Per its log message this serves sale, cash at POS and pre-auth. User id, merchant id and
     * source are all overwritten from preferences before wrapping, so any values the caller set on
     * vo for these fields are replaced.
     */
    public static HttpServiceClient postSaleTransaction(final Context context,
                                                        final String url,
                                                        final Transaction vo)
            throws ServiceCallException {

        logger.debug(Thread.currentThread().getStackTrace()[2], null, " Sale/Cash@Pos/PreAuth Transaction Initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        // The user id is resolved in two steps: the current login id (email or mobile number) is
        // read, then mapped to a user id. buildRequest repeats the same lookup for userRefNo, so
        // data.userId and the envelope's userRefNo carry the same value unless preferences change
        // between the calls.
        vo.setUserId(shared.getUserIdByEmailOrMobileNo(shared.getCurrentUserLoginId()));
        vo.setMerchantId(shared.getMerchantId());
        Source source = new Source();
        source.setTxnSource(shared.getTxnSource());
        vo.setSource(source);
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, vo));
        // Logs the URL at info level, where the sibling builders use debug.
        logger.info(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Sends a two-element JSON array instead of a single object: element 0 is the Request envelope
     * around vo, element 1 is the raw EMI object outside any envelope. vo is stamped with user,
     * merchant and source exactly as in postSaleTransaction.
     */
    @Deprecated
    public static HttpServiceClient postTransactionWithEmi(final Context context,
                                                           final String url,
                                                           final Transaction vo,
                                                           final EMI emiVO) throws ServiceCallException {
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        vo.setUserId(shared.getUserIdByEmailOrMobileNo(shared.getCurrentUserLoginId()));
        vo.setMerchantId(shared.getMerchantId());
        Source source = new Source();
        source.setTxnSource(shared.getTxnSource());
        vo.setSource(source);
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        // Order of insertion fixes the array order in the JSON, so the envelope is always first
        // and the EMI details second.
        final ArrayList<Object> arr = new ArrayList<>();
        arr.add(buildRequest(shared, vo));
        arr.add(emiVO);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(arr);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Takes vo before url, the reverse of postSaleTransaction's order. Stamps user and merchant
     * but creates no Source, so vo's source is whatever the caller set, possibly none.
     */
    public static HttpServiceClient postChipTransaction(final Context context,
                                                        final Transaction vo,
                                                        final String url) throws ServiceCallException {

        logger.info(Thread.currentThread().getStackTrace()[2], null, " Chip Transaction Initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        vo.setUserId(shared.getUserIdByEmailOrMobileNo(shared.getCurrentUserLoginId()));
        vo.setMerchantId(shared.getMerchantId());
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, vo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;
    }

    /**
     * Wraps the PinCheck in the token envelope as it is; nothing is stamped onto it.
     */
    public static HttpServiceClient postPinPrompt(final Context context,
                                                  final PinCheck vo,
                                                  final String url) throws ServiceCallException {

        logger.info(Thread.currentThread().getStackTrace()[2], null, " Pin Prompt Service initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, vo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;

    }

    /**
     * Builds, executes and parses in one call, always against the payment host's SMS and email
     * path; sendNotificationByMode does the same work but can route to the micro ATM host instead.
     */
    @Deprecated
    public static NotifyResponse sendSmsAndEmail(final Context context,
                                                 final NotifyRequest notifyRequest) throws ServiceCallException {
        NotifyResponse sigResponse = null;
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        // The URL is assembled from the configured payment host, so this method takes no url
        // parameter.
        final String url = UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/smsAndEmail";
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, notifyRequest));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        // The reply bytes and the status code read below both come from this one execution of the
        // client.
        final byte[] response = service.execute();
        logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));
        // Outcomes: 200 with a body gives a parsed NotifyResponse, 200 with no body returns null,
        // 500 is parsed the same way so the server's code and message reach the caller as a normal
        // return, and any other status, e.g. 404, throws ServiceCallException with the text "404 :
        // Oops! Something went wrong. Please try again.".
        if (service.getStatusCode() == 200) {
            if (response != null) {
                sigResponse = new NotifyResponse();
                // A blank instance is passed so ObjectMapperUtil knows the target type; the cast
                // depends on it returning an object of that same type.
                sigResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(response, sigResponse);
                logger.debug(Thread.currentThread().getStackTrace()[2], null, null, sigResponse.getResponseCode() + ":" + sigResponse.getResponseMessage());
            }

        } else if (service.getStatusCode() == 500) {
            // A 500 reply is read as a structured error answer rather than a failure, so callers
            // inspect the response code inside the object to tell success from error.
            sigResponse = new NotifyResponse();
            sigResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(response, sigResponse);
            logger.debug(Thread.currentThread().getStackTrace()[2], null, null, sigResponse.getResponseCode() + ":" + sigResponse.getResponseMessage());
        } else {
            throw new ServiceCallException(service.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
        }
        return sigResponse;

    }

    /**
     * Serializes FileRequestVO directly without the envelope, so no token or user reference is
     * added and nothing is read from preferences.
     */
    public static HttpServiceClient postFile(final Context context, final FileRequestVO vo, final String url) throws ServiceCallException {
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Same shape as postFile for any BaseVO: direct serialization, no envelope, URL logged at
     * debug level.
     */
    public static HttpServiceClient postBaseVo(final Context context, final BaseVO vo, final String url) throws ServiceCallException {
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;

    }

    /**
     * Same request as postBaseVo except that nothing is logged, so the URL does not appear in the
     * log for these calls.
     */
    public static HttpServiceClient postBaseVoQuietly(final Context context, final BaseVO vo, final String url) throws ServiceCallException {
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;
    }

    /**
     * Posts configuration-file data directly as JSON without the envelope, like postFile.
     */
    public static HttpServiceClient postConfigFiles(final Context context, final CFGFilesVO vo, final String url) throws ServiceCallException {
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }


    /**
     * Builds the same request as postBaseVo: a BaseVO serialized directly, no envelope, URL
     * logged.
     */
    @Deprecated
    public static HttpServiceClient postVo(final Context context,
                                           final BaseVO vo, final String url) throws ServiceCallException {
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Declares no checked exception: a ServiceCallException from serialization is caught and its
     * stack trace printed, and the client is still returned, then without a body. The URL is not
     * logged.
     */
    @Deprecated
    public static HttpServiceClient postRkiVo(final Context context, final String url, final RkiVO vo) {
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        try {
            byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
            if (byteDataRequest != null) {
                final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
                entities.add(new ByteArrayEntity(byteDataRequest));
                service.setEntities(entities);
            }
        } catch (ServiceCallException e) {
            e.printStackTrace();
        }
        return service;
    }

    /**
     * Wraps any payload in the common envelope of token, user reference and data. The token is
     * read from preferences under a key formed by appending the literal suffix "token" to the
     * resolved user id, e.g. user id 1057 gives key "1057token". data may be null, as
     * postEmptyRequest passes, and is stored without being inspected.
     */
    private static Request buildRequest(final SharedPreferenceDataUtil
                                                shared, final Object data) {


        final Request request = new Request();
        // The login id to user id lookup runs here and again on the next line, once for each
        // field.
        request.setToken(shared.getToken(shared.getUserIdByEmailOrMobileNo(shared.getCurrentUserLoginId()) + "token"));
        request.setUserRefNo(shared.getUserIdByEmailOrMobileNo(shared.getCurrentUserLoginId()));
        request.setData(data);
        return request;
    }

    /**
     * Wraps the transaction without stamping any fields, so only what the caller set on it is sent
     * in the payment modes query.
     */
    public static HttpServiceClient postPaymentModes(Context context, String url, Transaction transaction) throws ServiceCallException {

        logger.info(Thread.currentThread().getStackTrace()[2], null, "Payment Modes Initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, transaction));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Executes against the payment host's EMI path and returns a parsed EMITransactionResponse for
     * status 200 or 500; any other status throws ServiceCallException with the status code at the
     * start of its message.
     */
    public static EMITransactionResponse sendEmiTransaction(final Context context,
                                                            final EMITransaction vo)
            throws ServiceCallException {

        logger.info(Thread.currentThread().getStackTrace()[2], null, "EMI  Transaction Initiated", "Transaction");
        EMITransactionResponse eMITransactionResponse = null;
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        // The URL is built here from the configured payment host, so callers supply no url.
        final String url = UtilManager.getHostPaymentURL(context) + "/payments/emi";
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, vo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        final byte[] response = service.execute();
        logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));
        // Both 200 and 500 parse into the same type, so success is told apart by the response code
        // inside the returned object rather than by an exception.
        if (service.getStatusCode() == 200) {
            eMITransactionResponse = new EMITransactionResponse();
            eMITransactionResponse = (EMITransactionResponse) ObjectMapperUtil.convertJSONToObject(response, eMITransactionResponse);
            logger.debug(Thread.currentThread().getStackTrace()[2], null, null, eMITransactionResponse.getResponseCode() + ":" + eMITransactionResponse.getResponseMessage());

        } else if (service.getStatusCode() == 500) {
            eMITransactionResponse = new EMITransactionResponse();
            eMITransactionResponse = (EMITransactionResponse) ObjectMapperUtil.convertJSONToObject(response, eMITransactionResponse);
            logger.debug(Thread.currentThread().getStackTrace()[2], null, null, eMITransactionResponse.getResponseCode() + ":" + eMITransactionResponse.getResponseMessage());
        } else {
            throw new ServiceCallException(service.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
        }

        return eMITransactionResponse;

    }

    /**
     * Asks for EMI-eligible acquirer banks for the given EMI details; the URL is fixed on the
     * payment host and the EMI object goes inside the envelope unchanged.
     */
    public static HttpServiceClient postEmiBankList(Context context, EMI emi) throws ServiceCallException {

        logger.info(Thread.currentThread().getStackTrace()[2], null, " EmiBank List service Initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        final String url = UtilManager.getHostPaymentURL(context) + "/emi/eligibleAcquirerBanksForEMI";
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, emi));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Same pattern for acquirer EMI tenure details, wrapping the EMITransaction unchanged on a
     * fixed payment host path.
     */
    public static HttpServiceClient postEmiTenure(Context context, EMITransaction emiTransaction) throws ServiceCallException {

        logger.info(Thread.currentThread().getStackTrace()[2], null, " EmiBank Tenure service Initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        final String url = UtilManager.getHostPaymentURL(context) + "/emi/acquirerEmiTenurDetails";
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, emiTransaction));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Always uses the payment host's status path; postTransactionStatusByMode chooses between this
     * path and the micro ATM host by payment mode.
     */
    @Deprecated
    public static HttpServiceClient postTransactionStatus(Context context, Transaction vo) throws ServiceCallException {

        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        final String url = UtilManager.getHostPaymentURL(context) + "/payments/status";

        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, vo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;

    }

    /**
     * Targets the signature and receipt host from getHostPaymentSigURL, not the payment host, and
     * posts the Transaction directly without the envelope, so no token is sent with it.
     */
    public static HttpServiceClient postPrintReceipt(final Context context,
                                                     final Transaction transaction) throws ServiceCallException {

        new SharedPreferenceDataUtil(context);
        final String url = UtilManager.getHostPaymentSigURL(context) + "/receipt/printReceipt";

        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(transaction);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;

    }

    /**
     * Executes against the receipt host with the AckTransaction inside the envelope. Unlike the
     * notification methods, a 500 reply is parsed and then thrown: the exception text is the
     * server's message and code joined by " : ", e.g. message "Failed" and code "91" give "Failed
     * : 91".
     */
    public static Response sendSignature(final Context context,
                                         final AckTransaction ackTransaction) throws ServiceCallException {
        Response sigResponse = null;
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        logger.info(Thread.currentThread().getStackTrace()[2], null, " Signature service Initiated", "Transaction");
        final String url = UtilManager.getHostPaymentSigURL(context) + "/receipt/signature";
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, ackTransaction));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        final byte[] response = service.execute();
        logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));
        // Status 200 with a body yields the parsed Response; 200 with no body leaves sigResponse
        // null.
        if (service.getStatusCode() == 200) {
            if (response != null) {
                sigResponse = new Response();
                sigResponse = (Response) ObjectMapperUtil.convertJSONToObject(response, sigResponse);
                logger.debug(Thread.currentThread().getStackTrace()[2], null, null, sigResponse.getResponseCode() + ":" + sigResponse.getResponseMessage());
            }
        } else if (service.getStatusCode() == 500) {
            sigResponse = new Response();


            sigResponse = (Response) ObjectMapperUtil.convertJSONToObject(response, sigResponse);
            logger.debug(Thread.currentThread().getStackTrace()[2], null, null, sigResponse.getResponseCode() + ":" + sigResponse.getResponseMessage());
            // The leading empty string makes the whole expression string concatenation, so a null
            // message still yields text such as "null : 91" instead of failing.
            throw new ServiceCallException("" + sigResponse.getResponseMessage() + " : " + sigResponse.getResponseCode());
        } else {
            // Any status other than 200 or 500 throws with the code first, e.g. "404 : Oops!
            // Something went wrong. Please try again.".
            throw new ServiceCallException(service.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
        }

        // Reached only on status 200, so a returned value always comes from a success reply; it is
        // null when that reply had no body.
        return sigResponse;

    }

    /**
     * Wraps the transaction unchanged in the envelope at the caller's URL; nothing is stamped onto
     * it, and it builds the same body as postTransactionVo.
     */
    public static HttpServiceClient postTransactionRequest(Context context, String url, Transaction transactionRequestVo) throws ServiceCallException {
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, transactionRequestVo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;

    }

    /**
     * Stamps user and merchant from preferences onto the fallback transaction before wrapping,
     * overwriting any values the caller set; no source is added.
     */
    public static HttpServiceClient postFallback(Context context, String url, FallbackTransaction fallbackTransaction) throws ServiceCallException {
        logger.info(Thread.currentThread().getStackTrace()[2], null, " Fallback Initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        fallbackTransaction.setUserId(shared.getUserIdByEmailOrMobileNo(shared.getCurrentUserLoginId()));
        fallbackTransaction.setMerchantId(shared.getMerchantId());
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, fallbackTransaction));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Wraps the acquirer BIN object unchanged in the envelope and posts it to the caller's URL.
     */
    public static HttpServiceClient postEmiBin(Context context, String url, AcquirerBin acqBinVo) throws ServiceCallException {



        logger.info(Thread.currentThread().getStackTrace()[2], null, " EMI Bin Initiated", "Transaction");
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);

        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, acqBinVo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Wraps the transaction unchanged in the envelope at the caller's URL, like
     * postTransactionRequest.
     */
    public static HttpServiceClient postTransactionVo(Context context, String url, Transaction transactionVo) throws ServiceCallException {
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, transactionVo));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Serialized directly without the envelope; unlike postRkiVo, a serialization failure
     * propagates to the caller as ServiceCallException.
     */
    public static HttpServiceClient postRkiCheck(Context context, String url, RKI_Checkvo rkiCheckvo) throws ServiceCallException {

        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(rkiCheckvo);
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Payment Mode is checked: if it is MICROATM or BalanceEnquiry, the micro ATM URL is used for the
     * Transaction status, otherwise the payment status URL.
     */
    public static HttpServiceClient postTransactionStatusByMode(Context context, Transaction transaction, String paymentMode) throws ServiceCallException {

        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);

        String url = null;

        // A null or empty mode takes the payment host's status path, the same result as any mode
        // that is not recognised.
        if (paymentMode == null || paymentMode.equalsIgnoreCase(null) || paymentMode.isEmpty()) {

            url = UtilManager.getHostPaymentURL(context) + "/payments/status";

        } else if (("MICROATM".equalsIgnoreCase(paymentMode)) || ("BalanceEnquiry".equalsIgnoreCase(paymentMode))) {
            // Matching ignores case, so "microatm" or "BALANCEENQUIRY" both select the micro ATM
            // host; a mode such as "CARD" falls through to the else branch.
            url = UtilManager.getHostMicroAtmURL(context) + "/payments/mircoatmstatus";

        } else {

            url = UtilManager.getHostPaymentURL(context) + "/payments/status";
        }

        // From here the request is built the same way for every mode; only the URL chosen above
        // differs.
        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, transaction));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        return service;


    }

    /**
     * Like sendSmsAndEmail, but the mode picks the host: "MICROATM" or "BalanceEnquiry" in any
     * case go to the micro ATM host's notification path, and everything else, including null or
     * empty, goes to the payment host's path.
     */
    public static NotifyResponse sendNotificationByMode(final Context context,
                                                        final NotifyRequest notifyRequest, String paymentMode) throws ServiceCallException {
        NotifyResponse sigResponse = null;
        final SharedPreferenceDataUtil shared = new SharedPreferenceDataUtil(context);
        String url = null;

        if (paymentMode == null || paymentMode.equalsIgnoreCase(null) || paymentMode.isEmpty()) {

            url = UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/smsAndEmail";


        } else if (("MICROATM".equalsIgnoreCase(paymentMode)) || ("BalanceEnquiry".equalsIgnoreCase(paymentMode))) {

            url = UtilManager.getHostMicroAtmURL(context) + "/merchantConfiguration/microatm/smsAndEmail";


        } else {

            url = UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/smsAndEmail";
        }

        final HttpServiceClient service = new HttpServiceClient(url);
        service.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        // The same NotifyRequest envelope is sent to either host; the body does not depend on the
        // mode.
        byte[] byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(shared, notifyRequest));
        logger.debug(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (byteDataRequest != null) {
            final ArrayList<HttpEntity> entities = new ArrayList<HttpEntity>();
            entities.add(new ByteArrayEntity(byteDataRequest));
            service.setEntities(entities);
        }
        final byte[] response = service.execute();
        logger.debug(Thread.currentThread().getStackTrace()[2], null, null, ISOUtil.dumpString(response));
        // Status handling matches sendSmsAndEmail: 200 and 500 return a parsed NotifyResponse, or
        // null for a 200 with no body, and every other status throws with the status code first in
        // the message.
        if (service.getStatusCode() == 200) {
            if (response != null) {
                sigResponse = new NotifyResponse();
                sigResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(response, sigResponse);
                logger.debug(Thread.currentThread().getStackTrace()[2], null, null, sigResponse.getResponseCode() + ":" + sigResponse.getResponseMessage());
            }

        } else if (service.getStatusCode() == 500) {
            sigResponse = new NotifyResponse();
            sigResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(response, sigResponse);
            logger.debug(Thread.currentThread().getStackTrace()[2], null, null, sigResponse.getResponseCode() + ":" + sigResponse.getResponseMessage());
        } else {
            throw new ServiceCallException(service.getStatusCode() + " : " + "Oops! Something went wrong. Please try again.");
        }
        // Null only when a 200 reply carried no body; a thrown exception covers every status other
        // than 200 and 500.
        return sigResponse;

    }

}
