package com.raltevan.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.CardData;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.NotifyRequest;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.AcquirerBanks;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;
import com.raltevan.sdk.vo.response.PaymentTypes;
import com.raltevan.sdk.vo.response.TransactionResponse;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.StoredTransaction;
import unnamed.PaymentServiceRequests;

/** Issue 2's jobs on good input, each through its thread against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = HostTestSupport.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** A cash sale through CashTransactionThread; returns the host's reference number. */
    static String cashSale(HostTestSupport s, String amount) throws Exception {
        Message done = s.last(new CashTransactionThread(s.context, s.handler, amount, "Sale", "Cash",
                new Customer(), "M-1"));
        assertEquals(1003, done.what);
        return ((ICCTransactionResponse) done.obj).getReferenceNumber();
    }

    /** A card pre-auth posted with the SDK's own request builder; returns its reference number. */
    static String preAuth(HostTestSupport s, double amount) throws Exception {
        Transaction vo = new Transaction();
        vo.setTransactionType("PreAuth");
        vo.setTransactionMode("MSR");
        vo.setAmount(amount);
        CardData card = new CardData();
        card.setEncTrack2("9F1C2B");
        vo.setCardData(card);
        byte[] body = PaymentServiceRequests.postSaleTransaction(s.context,
                UtilManager.getHostPaymentURL(s.context) + "/payments/preAuth", vo).getResponseBody();
        return ((ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(body,
                new ICCTransactionResponse())).getReferenceNumber();
    }

    @Test
    public void cashSaleIsApprovedAndStored() throws Exception {
        List<Message> messages = s.run(new CashTransactionThread(s.context, s.handler, "150", "Sale",
                "Cash", new Customer(), "M-1"));
        assertEquals(2, messages.size());
        assertEquals("Transaction Completed.", messages.get(0).obj);
        ICCTransactionResponse response = (ICCTransactionResponse) messages.get(1).obj;
        assertEquals("00", response.getResponseCode());
        StoredTransaction stored = s.host.transaction(response.getReferenceNumber());
        assertEquals(150.0, stored.amount, 0);
        assertEquals(String.valueOf(HostTestSupport.MERCHANT_ID), stored.merchantId);
    }

    @Test
    public void refundLeavesTheRestOfTheSale() throws Exception {
        String sale = cashSale(s, "150");
        Message done = s.last(new RefundTransactionThread(s.context, s.handler, sale, 100.0, "app", "1.0"));
        assertEquals(1018, done.what);
        assertEquals("00", ((TransactionResponse) done.obj).getResponseCode());
        assertEquals(50.0, s.host.transaction(sale).leftToRefund(), 0);
    }

    @Test
    public void preAuthCompletionCapturesThePreAuth() throws Exception {
        String preAuth = preAuth(s, 500);
        Message done = s.last(new SaleCompletionTransactionThread(s.context, s.handler, 450.0, preAuth));
        assertEquals(1018, done.what);
        assertEquals("00", ((TransactionResponse) done.obj).getResponseCode());
        assertNotNull(s.host.transaction(preAuth).completedBy);
    }

    @Test
    public void emiBankListAndTenureList() throws Exception {
        Message banks = s.last(new EMITransactionThread(s.context, s.handler, "6000"));
        assertEquals(1018, banks.what);
        assertEquals("00", ((AcquirerBanks) banks.obj).getResponseCode());

        EMI selected = new EMI();
        selected.setAcquirerId(2L);
        selected.setMinBankAmount(5000);
        Message tenures = s.last(new EMITransactionThread(s.context, s.handler, "6000", selected, true));
        assertEquals(1018, tenures.what);
        assertEquals("00", ((AcquirerBanks) tenures.obj).getResponseCode());
    }

    @Test
    public void smsEmailBothForms() throws Exception {
        NotifyRequest vo = new NotifyRequest();
        vo.setTransactionRefNo(cashSale(s, "75"));
        vo.setMobile("9876543210");
        vo.setEmail("buyer@example.com");

        Message payment = s.last(new SMSEmailThread(s.context, s.handler, vo));
        Message microAtm = s.last(new SMSEmailThread(s.context, s.handler, vo, "MICROATM"));
        assertEquals(1018, payment.what);
        assertEquals("Charge slip successfully sent.", payment.obj);
        assertEquals(1018, microAtm.what);
        assertEquals("payment", s.host.notifications().get(0).get("service"));
        assertEquals("microatm", s.host.notifications().get(1).get("service"));
    }

    @Test
    public void paymentTypesFromTheHostSettings() throws Exception {
        Message done = s.last(new PaymentModeThread(s.context, s.handler));
        assertEquals(1018, done.what);
        assertEquals(s.host.settings().paymentTypes, ((PaymentTypes) done.obj).getPaymentTypes());
    }

    @Test
    public void firmwareVersionCheck() throws Exception {
        Message done = s.last(new CheckDeviceUpdates(s.context, s.handler));
        assertEquals(1018, done.what);
        assertTrue(done.obj instanceof MiuraUpdatesVO);
    }
}
