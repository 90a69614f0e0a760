/*
 * Checks the host jobs' successful paths: each test starts a job from PaymentInitialization, or
 * runs PaymentModeThread or CheckDeviceUpdates directly with lastOf. It takes the message that
 * ends the job and compares the payload with what the host stored or with the host's settings.
 * Non-card host jobs end on 1018. Sales are looked up on the host by the reference number in their
 * response, and refund and completion tests build on a sale made first with cashSale or preAuth.
 */
package com.raltevan.sdk.payment;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.raltevan.sdk.vo.MiuraUpdatesVO;
import com.raltevan.sdk.vo.response.AcquirerBank;
import com.raltevan.sdk.vo.response.AcquirerBanks;
import com.raltevan.sdk.vo.response.EMITenure;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;
import com.raltevan.sdk.vo.response.PaymentTypes;
import com.raltevan.sdk.vo.response.TransactionResponse;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.StoredTransaction;

/** The host jobs on good input, each started from PaymentInitialization against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new HostTestSupport();
    }

    @After
    public void tearDown() {
        s.host.stop();
    }

    @Test
    public void cashSaleIsApprovedAndStored() throws Exception {
        List<Message> messages = s.run(() -> s.pi.initiateCashTransaction(s.handler, "150", "Sale", "Cash",
                "9876543210", "Buyer", 0, 0, "M-1", "app", "1.0"));
        // A cash sale sends exactly two messages: a status text and then the response, which
        // cashSale sees as code 1003.
        assertEquals(2, messages.size());
        assertEquals("Transaction Completed.", messages.get(0).obj);
        ICCTransactionResponse response = (ICCTransactionResponse) messages.get(1).obj;
        assertEquals("00", response.getResponseCode());
        StoredTransaction stored = s.host.transaction(response.getReferenceNumber());
        assertEquals(150.0, stored.amount, 0);
        // The merchant id reaches the host from the preferences HostTestSupport wrote, not from
        // the call.
        assertEquals(String.valueOf(HostTestSupport.MERCHANT_ID), stored.merchantId);
    }

    @Test
    public void refundLeavesTheRestOfTheSale() throws Exception {
        String sale = s.cashSale("150");
        Message done = s.last(() -> s.pi.initiateRefundTransaction(s.handler, sale, 100.0, "app", "1.0"));
        assertEquals(1018, done.what);
        StoredTransaction refund = s.host.transaction(((TransactionResponse) done.obj).getReferenceNumber());
        assertEquals("Refund", refund.transactionType);
        assertEquals(100.0, refund.amount, 0);
        // Refunding 100 of a 150 sale leaves 50 that can still be refunded.
        assertEquals(50.0, s.host.transaction(sale).leftToRefund(), 0);
    }

    @Test
    public void preAuthCompletionCapturesThePreAuth() throws Exception {
        String preAuth = s.preAuth(500);
        Message done = s.last(() -> s.pi.initiateSaleCompletionTransaction(s.handler, 450.0, preAuth, "app", "1.0"));
        assertEquals(1018, done.what);
        String completion = ((TransactionResponse) done.obj).getReferenceNumber();
        // The host links the pre-auth to its completion's reference, and the completion is stored
        // at 450, below the 500 pre-auth.
        assertEquals(completion, s.host.transaction(preAuth).completedBy);
        assertEquals(450.0, s.host.transaction(completion).amount, 0);
    }

    @Test
    public void emiBankListAndTenureList() throws Exception {
        Message banks = s.last(() -> s.pi.getEMIBankList(s.handler, "12000"));
        assertEquals(1018, banks.what);
        List<AcquirerBank> list = ((AcquirerBanks) banks.obj).getAcquirerBanks();
        // For 12000 the host offers three banks, and the second is RBL Bank.
        assertEquals(3, list.size());
        AcquirerBank selected = list.get(1);
        assertEquals("RBL Bank", selected.getBankName());

        // The AcquirerBank from the bank list is passed back as the selection, and its tenures
        // come back in a one-bank AcquirerBanks.
        Message tenures = s.last(() -> s.pi.getSelectedBankEMITenureList(s.handler, "12000", selected));
        assertEquals(1018, tenures.what);
        EMITenure sixMonths = ((AcquirerBanks) tenures.obj).getAcquirerBanks().get(0).getTenures().get(0);
        assertEquals(201L, (long) sixMonths.getAcquirerEmiMappingId());
        assertEquals(6, sixMonths.getTenure());
        // The EMI amount is compared with no tolerance, so any change in how the host rounds it
        // fails this check.
        assertEquals(2085.43, sixMonths.getEmiAmount(), 0);
    }

    @Test
    public void smsEmailBothForms() throws Exception {
        String sale = s.cashSale("75");
        Message payment = s.last(() -> s.pi.sendSMSEmail(s.handler, sale, "9876543210", "buyer@example.com", "Buyer"));
        // The six-argument form with "MICROATM" is recorded by the host under service microatm,
        // and the five-argument form under payment; notifications are read in the order they were
        // sent.
        Message microAtm = s.last(() -> s.pi.sendSMSEmail(s.handler, sale, "9876543210", null, "Buyer", "MICROATM"));
        assertEquals(1018, payment.what);
        assertEquals("Charge slip successfully sent.", payment.obj);
        assertEquals(1018, microAtm.what);
        assertEquals("payment", s.host.notifications().get(0).get("service"));
        assertEquals("microatm", s.host.notifications().get(1).get("service"));
    }

    @Test
    public void paymentTypesFromTheHostSettings() throws Exception {
        Message done = s.lastOf(new PaymentModeThread(s.context, s.handler));
        assertEquals(1018, done.what);
        // The list must equal the host settings' payment types exactly, in order.
        assertEquals(s.host.settings().paymentTypes, ((PaymentTypes) done.obj).getPaymentTypes());
    }

    @Test
    public void firmwareVersionCheck() throws Exception {
        Message done = s.lastOf(new CheckDeviceUpdates(s.context, s.handler));
        assertEquals(1018, done.what);
        MiuraUpdatesVO versions = (MiuraUpdatesVO) done.obj;
        assertEquals(s.host.settings().readerOsVersion, versions.getOsVersion());
        assertEquals(s.host.settings().readerMpiVersion, versions.getMpiVersion());
        assertEquals(s.host.settings().readerConfigVersion, versions.getCfgVersion());
    }
}
