/*
 * Checks how host-backed jobs end when the host refuses a request, answers 200 with a null, empty
 * or code-less body, or can't be reached, and which calls PaymentInitialization rejects on its
 * own. Host refusals arrive as the host's text and response code joined by " : ". The tests show
 * which jobs report a refusal on 1019 and which on -1. Cash sales always end on 1032 with the
 * response code inside an ICCTransactionResponse. Each test gets a new HostTestSupport, so a fresh
 * host and a signed-in merchant.
 */
package com.raltevan.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.PaymentHostServer;

/**
 * The error paths of the host jobs (the host's 500 and non-"00" answers, no host) and the calls
 * PaymentInitialization turns away itself.
 */
@RunWith(RobolectricTestRunner.class)
public class HostJobErrorsTest {

    /**
     * The texts the host's answers produce, as "text : response code".
     */
    private static final String NO_RECORD = "No record found : 25";
    private static final String NO_MERCHANT = "Format error: merchantId is missing : 30";
    /**
     * A reference number the host holds no record of.
     */
    private static final String UNKNOWN = "404404404404";
    private static final String OOPS = "Oops! Something went wrong. Please try again.";

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new HostTestSupport();
    }

    @After
    public void tearDown() {
        s.host.stop();
    }

    private Runnable cash(String amount) {
        return () -> s.pi.initiateCashTransaction(s.handler, amount, "Sale", "Cash", null, null, 0, 0, "M-2", "app", "1.0");
    }

    private Runnable sms(String reference, String mobile) {
        return () -> s.pi.sendSMSEmail(s.handler, reference, mobile, null, null, null);
    }

    private Runnable tenures(String amount, long acquirerId) {
        EMI selected = new EMI();
        selected.setAcquirerId(acquirerId);
        return () -> s.pi.getSelectedBankEMITenureList(s.handler, amount, selected);
    }

    private static void assertMessage(int what, Object obj, Message message) {
        assertEquals(what, message.what);
        assertEquals(obj, message.obj);
    }

    @Test
    public void withoutAMerchantTheHostAnswers500() throws Exception {
        // signOut drops the token and merchant but keeps the host address, so requests still reach
        // the host without a merchantId.
        s.signOut();
        Message cash = s.last(cash("150"));
        assertEquals(1032, cash.what);
        assertEquals("30", ((ICCTransactionResponse) cash.obj).getResponseCode());
        // The same host text ends the payment-mode job on -1 and the update check on 1019.
        assertMessage(-1, NO_MERCHANT, s.lastOf(new PaymentModeThread(s.context, s.handler)));
        assertMessage(1019, NO_MERCHANT, s.lastOf(new CheckDeviceUpdates(s.context, s.handler)));
    }

    @Test
    public void anUnknownReferenceOrBankIsA500NoRecord() throws Exception {
        // Every call uses the unknown reference, except tenures, whose acquirer 99 is just as
        // unknown; all of them end the same way.
        Runnable[] calls = {
                () -> s.pi.initiateRefundTransaction(s.handler, UNKNOWN, 10.0, "app", "1.0"),
                () -> s.pi.initiateSaleCompletionTransaction(s.handler, 10.0, UNKNOWN, "app", "1.0"),
                () -> s.pi.initiateVoidTransaction(s.handler, UNKNOWN, "app", "1.0"),
                () -> s.pi.initiateTransactionDetails(s.handler, UNKNOWN, null, "app", "1.0"),
                () -> s.pi.initiateSignatureCapture(s.handler, UNKNOWN, new byte[] {1}),
                sms(UNKNOWN, "9876543210"),
                tenures("6000", 99),
        };
        for (Runnable call : calls) {
            // s.last runs each call on a fresh message list, so one call's messages never reach
            // the next assert.
            assertMessage(-1, NO_RECORD, s.last(call));
        }
    }

    @Test
    public void refundAndCaptureAreRefusedFromWhatTheHostHolds() throws Exception {
        String sale = s.cashSale("150");
        Message tooMuch = s.last(() -> s.pi.initiateRefundTransaction(s.handler, sale, 200.0, "app", "1.0"));
        // The limit in the text is what is left to refund on the 150 sale, so asking for 200 is
        // refused on 1019 with response code 13.
        assertMessage(1019, "Refund amount must be more than 0 and at most 150.0 : 13", tooMuch);

        Message notAPreAuth = s.last(() -> s.pi.initiateSaleCompletionTransaction(s.handler, 10.0, sale, "app", "1.0"));
        // A cash sale is not a pre-auth, so completing it is refused.
        assertMessage(1019, "No approved pre-authorisation with this reference : 12", notAPreAuth);
    }

    @Test
    public void otherNon00Answers() throws Exception {
        // A cash amount of "0" comes back with response code 13, still on 1032.
        Message cash = s.last(cash("0"));
        assertEquals(1032, cash.what);
        assertEquals("13", ((ICCTransactionResponse) cash.obj).getResponseCode());
        assertMessage(1019, "No bank offers EMI for this amount : 13", s.last(() -> s.pi.getEMIBankList(s.handler, "1000")));
        // Acquirer 2 is RBL Bank, which starts EMI at 5000.0, so 3000 is refused while the 6000
        // used in other tests is accepted.
        assertMessage(1019, "RBL Bank offers EMI from 5000.0 : 13", s.last(tenures("3000", 2)));
        // The sale reference is real, so only the mobile number is refused, and sendSMSEmail
        // reports it on -1 rather than 1019.
        assertMessage(-1, "Invalid mobile number : 12", s.last(sms(s.cashSale("20"), "12345")));
        // Emptying the host's payment types makes the payment-mode job end on 1019 with code 12.
        s.host.settings().paymentTypes.clear();
        assertMessage(1019, "Payment type not avaliable : 12", s.lastOf(new PaymentModeThread(s.context, s.handler)));
    }

    @Test
    public void a200WhoseBodyReadsAsNullEndsEachJobInAnErrorMessage() throws Exception {
        // paths and calls pair by index; each path is answered 200 with the literal body null, and
        // the job that uses it must end on -1 with "200 : " ahead of the generic text.
        String[] paths = {"/payments/cash", "/emi/eligibleAcquirerBanksForEMI", "/emi/acquirerEmiTenurDetails",
                "/merchantConfiguration/paymentTypes", "/payments/refund", "/payments/capture", "/payments/void",
                "/payments/status", "/receipt/printReceipt"};
        Runnable[] calls = {
                cash("150"),
                () -> s.pi.getEMIBankList(s.handler, "6000"),
                tenures("6000", 2),
                () -> new Thread(new PaymentModeThread(s.context, s.handler)).start(),
                () -> s.pi.initiateRefundTransaction(s.handler, "1", 10.0, "app", "1.0"),
                () -> s.pi.initiateSaleCompletionTransaction(s.handler, 10.0, "1", "app", "1.0"),
                () -> s.pi.initiateVoidTransaction(s.handler, "1", "app", "1.0"),
                () -> s.pi.initiateTransactionDetails(s.handler, "1", null, "app", "1.0"),
                () -> s.pi.initiatePrintReceipt(s.handler, "N910", "1", null, true),
        };
        for (int i = 0; i < paths.length; i++) {
            s.host.answer(paths[i], "null");
            assertMessage(-1, "200 : " + OOPS, s.last(calls[i]));
        }
        // An empty body on the SMS path gives the generic text with no status prefix, unlike the
        // null bodies above.
        s.host.answer("/merchantConfiguration/smsAndEmail", "");
        assertMessage(-1, OOPS, s.last(sms("1", "9876543210")));
    }

    @Test
    public void anAnswerWithoutACodeIsAFailure() throws Exception {
        String[] paths = {"/emi/eligibleAcquirerBanksForEMI", "/emi/acquirerEmiTenurDetails", "/payments/refund",
                "/payments/capture"};
        Runnable[] calls = {
                () -> s.pi.getEMIBankList(s.handler, "6000"),
                tenures("6000", 2),
                () -> s.pi.initiateRefundTransaction(s.handler, "1", 10.0, "app", "1.0"),
                () -> s.pi.initiateSaleCompletionTransaction(s.handler, 10.0, "1", "app", "1.0"),
        };
        for (int i = 0; i < paths.length; i++) {
            // "{}" holds neither a text nor a response code, so both print as null, on 1019 for
            // these jobs and on -1 for SMS below.
            s.host.answer(paths[i], "{}");
            assertMessage(1019, "null : null", s.last(calls[i]));
        }
        s.host.answer("/merchantConfiguration/smsAndEmail", "{}");
        assertMessage(-1, "null : null", s.last(sms("1", "9876543210")));
        s.host.answer("/payments/cash", "{}");
        Message cash = s.last(cash("150"));
        assertEquals(1032, cash.what);
        // The cash sale still ends on 1032 and carries no response code.
        assertNull(((ICCTransactionResponse) cash.obj).getResponseCode());
    }

    @Test
    public void anUnreachableHostEndsEachJobInItsErrorMessage() throws Exception {
        // Starting and stopping a server on port 0 yields a port that was just free and now has
        // nothing listening.
        PaymentHostServer gone = PaymentHostServer.start(0);
        gone.stop();
        // This overwrites the address HostTestSupport stored; the round trip checks that
        // getIPandPort reads back exactly what was set.
        PaymentInitialization.setIPandPort(s.context, "127.0.0.1:" + gone.port());
        assertEquals("127.0.0.1:" + gone.port(), PaymentInitialization.getIPandPort(s.context));
        Runnable[] calls = {
                cash("150"),
                () -> s.pi.initiateRefundTransaction(s.handler, "1", 10.0, "app", "1.0"),
                () -> s.pi.initiateSaleCompletionTransaction(s.handler, 10.0, "1", "app", "1.0"),
                () -> s.pi.getEMIBankList(s.handler, "6000"),
                tenures("6000", 2),
                sms("1", "9876543210"),
                () -> new Thread(new PaymentModeThread(s.context, s.handler)).start(),
        };
        for (Runnable call : calls) {
            Message message = s.last(call);
            assertEquals(-1, message.what);
            // Only a non-empty String is checked, because the text comes from the failed
            // connection.
            assertTrue(message.obj instanceof String && !((String) message.obj).isEmpty());
        }
        // CheckDeviceUpdates reports the unreachable host on 1019, not -1.
        assertEquals(1019, s.lastOf(new CheckDeviceUpdates(s.context, s.handler)).what);
    }

    @Test
    public void callsPaymentInitializationTurnsAwayItself() throws Exception {
        String reader = "00:07:80:4A:1B:2C";
        // An unsupported device gets no message at all, and the call starts no thread that sends
        // one.
        assertTrue(s.run(() -> s.pi.initiateTransaction(s.handler, "X5-Reader", reader, "10", "Sale", "Card",
                null, null, 0, 0, "M-3", null, 0, "O-3", "app", "1.0")).isEmpty());
        // EMI by option code is rejected for the Paynear-1 device before any job starts.
        assertMessage(-1, "Device will not support EMI with option code", s.last(() -> s.pi
                .initiateEMITransactionWithPaymentOptionCode(s.handler, "Paynear-1", reader, "3000", "EMI", "Card",
                        null, null, 0, 0, "M-3", null, "103", 0)));
        assertMessage(-1, "Please select proper device.",
                s.last(() -> s.pi.initiatePrintReceipt(s.handler, "MPOS", "1", null, true)));
        // Asking a C-ME30S device for its serial number is turned away on -1.
        assertMessage(-1, "Not QPOS", s.last(() -> s.pi.getDeviceeserialNumber(s.handler, "C-ME30S", 0, reader)));
    }
}
