package com.raltevan.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.NotifyRequest;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.PaymentHostServer;

/** The error paths of issue 2's jobs: the host's 500 answers, its non-"00" answers, no host. */
@RunWith(RobolectricTestRunner.class)
public class HostJobErrorsTest {

    private static final String NO_RECORD = "No record found : 25";
    private static final String NO_MERCHANT = "Format error: merchantId is missing : 30";

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = HostTestSupport.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private Runnable cash(String amount) {
        return new CashTransactionThread(s.context, s.handler, amount, "Sale", "Cash", new Customer(), "M-2");
    }

    private Runnable sms(String reference, String mobile) {
        NotifyRequest vo = new NotifyRequest();
        vo.setTransactionRefNo(reference);
        vo.setMobile(mobile);
        return new SMSEmailThread(s.context, s.handler, vo, null);
    }

    private Runnable tenures(String amount, long acquirerId) {
        EMI selected = new EMI();
        selected.setAcquirerId(acquirerId);
        return new EMITransactionThread(s.context, s.handler, amount, selected, true);
    }

    private static void assertMessage(int what, Object obj, Message message) {
        assertEquals(what, message.what);
        assertEquals(obj, message.obj);
    }

    @Test
    public void withoutAMerchantTheHostAnswers500() throws Exception {
        s.signOut();
        Message cash = s.last(cash("150"));
        assertEquals(1032, cash.what);
        assertEquals("30", ((ICCTransactionResponse) cash.obj).getResponseCode());
        assertMessage(-1, NO_MERCHANT, s.last(new PaymentModeThread(s.context, s.handler)));
        assertMessage(1019, NO_MERCHANT, s.last(new CheckDeviceUpdates(s.context, s.handler)));
    }

    @Test
    public void anUnknownReferenceOrBankIsA500NoRecord() throws Exception {
        assertMessage(-1, NO_RECORD, s.last(new RefundTransactionThread(s.context, s.handler, "404404404404", 10.0, "app", "1.0")));
        assertMessage(-1, NO_RECORD, s.last(new SaleCompletionTransactionThread(s.context, s.handler, 10.0, "404404404404")));
        assertMessage(-1, NO_RECORD, s.last(sms("404404404404", "9876543210")));
        assertMessage(-1, NO_RECORD, s.last(tenures("6000", 99)));
    }

    @Test
    public void refundAndCaptureAreRefusedFromWhatTheHostHolds() throws Exception {
        String sale = HostJobsTest.cashSale(s, "150");
        s.last(new RefundTransactionThread(s.context, s.handler, sale, 100.0, "app", "1.0"));
        Message tooMuch = s.last(new RefundTransactionThread(s.context, s.handler, sale, 60.0, "app", "1.0"));
        assertMessage(1019, "Refund amount must be more than 0 and at most 50.0 : 13", tooMuch);

        Message notAPreAuth = s.last(new SaleCompletionTransactionThread(s.context, s.handler, 10.0, sale));
        assertMessage(1019, "No approved pre-authorisation with this reference : 12", notAPreAuth);
        String preAuth = HostJobsTest.preAuth(s, 500);
        s.last(new SaleCompletionTransactionThread(s.context, s.handler, 500.0, preAuth));
        Message again = s.last(new SaleCompletionTransactionThread(s.context, s.handler, 500.0, preAuth));
        assertEquals(1019, again.what);
        assertTrue(((String) again.obj).endsWith(" : 12"));
    }

    @Test
    public void otherNon00Answers() throws Exception {
        Message cash = s.last(cash("0"));
        assertEquals(1032, cash.what);
        assertEquals("13", ((ICCTransactionResponse) cash.obj).getResponseCode());
        assertMessage(1019, "No bank offers EMI for this amount : 13",
                s.last(new EMITransactionThread(s.context, s.handler, "1000")));
        assertMessage(1019, "RBL Bank offers EMI from 5000.0 : 13", s.last(tenures("3000", 2)));
        assertMessage(-1, "Invalid mobile number : 12", s.last(sms(HostJobsTest.cashSale(s, "20"), "12345")));
        s.host.settings().paymentTypes.clear();
        assertMessage(1019, "Payment type not avaliable : 12", s.last(new PaymentModeThread(s.context, s.handler)));
    }

    @Test
    public void anUnreachableHostEndsEachJobInItsErrorMessage() throws Exception {
        PaymentHostServer gone = PaymentHostServer.start(0);
        gone.stop();
        s.setHost("127.0.0.1:" + gone.port());
        Runnable[] jobs = {
                cash("150"),
                new RefundTransactionThread(s.context, s.handler, "1", 10.0, "app", "1.0"),
                new SaleCompletionTransactionThread(s.context, s.handler, 10.0, "1"),
                new EMITransactionThread(s.context, s.handler, "6000"),
                tenures("6000", 2),
                sms("1", "9876543210"),
                new PaymentModeThread(s.context, s.handler),
        };
        for (Runnable job : jobs) {
            Message message = s.last(job);
            assertEquals(job.getClass().getSimpleName(), -1, message.what);
            assertTrue(message.obj instanceof String && !((String) message.obj).isEmpty());
        }
        assertEquals(1019, s.last(new CheckDeviceUpdates(s.context, s.handler)).what);
    }
}
