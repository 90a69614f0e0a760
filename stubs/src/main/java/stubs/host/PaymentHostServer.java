/*
 * Stand-in for the payment host the SDK talks to (payment, receipt/signature, micro-ATM and
 * reader-update services). A small HTTP server on 127.0.0.1 that takes
 * the JSON POSTs unnamed.PaymentServiceRequests builds (and N910Listener sends), keeps the
 * transactions it receives in memory, gives each a 12-digit reference number, decides them by
 * the rule below and answers later calls from what it holds. Sign-in is not rebuilt: the token
 * and user of the request envelope {"token","userRefNo","data"} are taken as they come.
 *
 * Decision rule for a payment (/payments/sale, /preAuth, /vassale, /fallback, /cash):
 *   1. the amount must be more than 0 and at most the merchant's limit (settings, 100000.00),
 *      else "13" Invalid amount;
 *   2. a card payment must carry card data (encrypted track 1/2 or ICC data), else "14" Invalid
 *      card;
 *   3. the paise of a card payment's amount pick a decline: .05 gives "05" Do not honour, .51
 *      gives "51" Insufficient funds;
 *   4. otherwise "00" Approved, with a 6-digit authorisation code.
 * Declined payments are stored too. A card payment made without a PIN block is answered with
 * signatureRequired; a chip (EMV) payment gets issuer data: 8A (the response code in ASCII) and
 * 91 (an 8-byte stand-in ARPC, a hash of the card's ICC data and the code, plus the code).
 *
 * Later calls:
 *   refund     against a stored, approved sale (not a refund, not a pre-auth), of at most what
 *              is left of it ("12" / "13" otherwise); stored as its own Refund transaction;
 *   capture    of a stored, approved, not yet completed pre-auth, of at most its amount;
 *   void       marks a stored, approved sale without refunds VOID, once ("12" after that);
 *   iccComplete APPROVED confirms the host's approval, DECLINED reverses it (a sale the host
 *              declined keeps its decline code);
 *   status     what the host holds for a reference (or a merchant reference);
 *   EMI        banks eligible for an amount and their tenures come from emi-banks.json; /emi/bin
 *              checks the card's BIN against a bank; /payments/emi converts a stored sale (the EMI
 *              names bank and tenure, or a payment option code: a tenure's acquirerEmiMappingId);
 *   receipt    built from the stored transaction and the merchant settings;
 *   signature  kept with its transaction; SMS/e-mail requests are recorded;
 *   PIN prompt decided from the service code's third digit (0, 3, 5, 6, 7: PIN);
 *   payment types, reader versions and files come from the settings.
 * Answers are HTTP 200 with {"responseCode","responseMessage",...}. A request the host can't act
 * on gets HTTP 500 with the same shape: "30" Format error (bad JSON, a missing field) or "25" No
 * record found (a reference it doesn't hold). Unknown paths get 404, other methods 405. A test
 * may have a path answered with a body of its own, with HTTP 200 or a status it gives
 * (answer(path, body), answer(path, status, body)).
 *
 * Run: mvn -q -f stubs/pom.xml exec:java -Dexec.args=8080   (0 = any free port)
 */
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PaymentHostServer {

    static final String APPROVED = "00";
    static final String DO_NOT_HONOUR = "05";
    static final String INVALID_TRANSACTION = "12";
    static final String INVALID_AMOUNT = "13";
    static final String INVALID_CARD = "14";
    static final String NO_RECORD = "25";
    static final String FORMAT_ERROR = "30";
    static final String INSUFFICIENT_FUNDS = "51";
    static final String SYSTEM_ERROR = "96";

    /** The merchant settings the host answers from; tests and callers may change them. */
    public static final class Settings {
        public String merchantName = "Stand-in Stores";
        public String merchantAddress = "12 Market Road, Bengaluru";
        public String acquirerName = "Axis Bank";
        public String acquirerMerchantId = "037501000012345";
        public String acquirerTerminalId = "30001234";
        public double transactionLimit = 100000.00;
        public List<String> paymentTypes = new ArrayList<>(List.of("Card", "Cash", "EMI", "PreAuth"));
        public String readerOsVersion = "7-5";
        public String readerMpiVersion = "1-56";
        public String readerConfigVersion = "3";
        public List<String> readerConfigFiles = new ArrayList<>(List.of("contact.cfg", "ctls.cfg"));
    }

    /** One service: the request's JSON (the envelope's data for enveloped paths) to the answer. */
    private interface Service {
        Map<String, Object> answer(JsonNode request) throws HostError;
    }

    /** A request the host can't act on: answered with this HTTP status and code. */
    private static final class HostError extends Exception {
        final int httpStatus;
        final String code;

        HostError(int httpStatus, String code, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.code = code;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final ExecutorService workers;
    private final Map<String, Service> services = new LinkedHashMap<>();
    /** Status and body a test set with answer(...), sent in place of the service's answer. */
    private final Map<String, Map.Entry<Integer, byte[]>> testAnswers = new ConcurrentHashMap<>();
    private final Map<String, StoredTransaction> transactions = new LinkedHashMap<>();
    private final List<Map<String, Object>> notifications = new ArrayList<>();
    private final Settings settings = new Settings();
    private final EmiBanks emiBanks = EmiBanks.load();
    private final SecureRandom random = new SecureRandom();
    /** Reference numbers: the start second (6 digits) followed by a running count (6 digits). */
    private long lastReference = System.currentTimeMillis() / 1000 % 1_000_000 * 1_000_000;

    private PaymentHostServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "payment-host");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        registerServices();
    }

    /** Starts the host on 127.0.0.1 at this port (0 = any free port). */
    public static PaymentHostServer start(int port) throws IOException {
        PaymentHostServer host = new PaymentHostServer(port);
        host.http.start();
        return host;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    public Settings settings() {
        return settings;
    }

    /** Answers later requests to this path with HTTP 200 and this body as it stands (e.g. "null", "{}", ""). */
    public void answer(String path, String body) {
        answer(path, 200, body);
    }

    /** Answers later requests to this path with this HTTP status and this body as it stands. */
    public void answer(String path, int status, String body) {
        testAnswers.put(path, Map.entry(status, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The stored transaction with this reference number, or null. */
    public synchronized StoredTransaction transaction(String referenceNumber) {
        return transactions.get(referenceNumber);
    }

    /** The SMS / e-mail requests recorded so far (reference, mobile, email, name, path). */
    public synchronized List<Map<String, Object>> notifications() {
        return new ArrayList<>(notifications);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        PaymentHostServer host = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Payment host stand-in on http://127.0.0.1:" + host.port() + " (Ctrl-C stops it)");
        Thread.currentThread().join(); // serves until the process is stopped
    }

    // ---------------------------------------------------------------- paths

    private void registerServices() {
        // payment host (UtilManager.getHostPaymentURL)
        enveloped("/merchantConfiguration/serverTime", data -> serverTime());
        enveloped("/payments/sale", data -> cardPayment(data, "Sale"));
        enveloped("/payments/preAuth", data -> cardPayment(data, "PreAuth"));
        enveloped("/payments/vassale", data -> cardPayment(data, "vasSale"));
        enveloped("/payments/fallback", data -> cardPayment(data, "Sale"));
        enveloped("/payments/cash", this::cashSale);
        enveloped("/payments/iccComplete", this::iccComplete);
        enveloped("/payments/isPinPromptRequest", this::pinPrompt);
        enveloped("/payments/refund", this::refund);
        enveloped("/payments/capture", this::capture);
        enveloped("/payments/void", this::voidTransaction);
        enveloped("/payments/status", this::status);
        enveloped("/payments/emi", this::emiConversion);
        enveloped("/emi/bin", this::emiBin);
        enveloped("/emi/eligibleAcquirerBanksForEMI", this::eligibleBanks);
        enveloped("/emi/acquirerEmiTenurDetails", this::tenures);
        enveloped("/merchantConfiguration/paymentTypes", this::paymentTypes);
        enveloped("/merchantConfiguration/smsAndEmail", data -> smsAndEmail(data, "payment"));
        // micro-ATM host (UtilManager.getHostMicroAtmURL)
        enveloped("/payments/mircoatmstatus", this::status);
        enveloped("/merchantConfiguration/microatm/smsAndEmail", data -> smsAndEmail(data, "microatm"));
        // receipt and signature host (UtilManager.getHostPaymentSigURL)
        bare("/receipt/printReceipt", this::receipt);
        enveloped("/receipt/signature", this::signature);
        // reader updates (UtilManager.getHostURL; PaymentTransactionConstants MIURA_*)
        bare("/MiuraUpgrade/miuraVersion", this::readerVersions);
        bare("/MiuraUpgrade/os", request -> readerFile("os", settings.readerOsVersion));
        bare("/MiuraUpgrade/mpi", request -> readerFile("mpi", settings.readerMpiVersion));
        bare("/MiuraUpgrade/cfg", request -> readerConfigFiles());
    }

    /** A path whose body is the envelope {"token","userRefNo","data"}; the service gets data. */
    private void enveloped(String path, Service service) {
        services.put(path, request -> {
            if (!request.isObject() || !request.has("data")) {
                throw formatError("request envelope (token, userRefNo, data) expected");
            }
            return service.answer(request.get("data"));
        });
    }

    /** A path whose body is the object itself, without the envelope. */
    private void bare(String path, Service service) {
        services.put(path, service);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map.Entry<Integer, byte[]> testAnswer = testAnswers.get(path);
        if (testAnswer != null) {
            byte[] body = testAnswer.getValue();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(testAnswer.getKey(), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        int httpStatus = 200;
        Map<String, Object> answer;
        try {
            Service service = services.get(path);
            if (service == null) {
                throw new HostError(404, SYSTEM_ERROR, "No such service: " + path);
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new HostError(405, SYSTEM_ERROR, "POST expected");
            }
            JsonNode request = readJson(exchange.getRequestBody());
            synchronized (this) {
                answer = service.answer(request);
            }
        } catch (HostError e) {
            httpStatus = e.httpStatus;
            answer = reply(e.code, e.getMessage());
        } catch (RuntimeException e) {
            httpStatus = 500;
            answer = reply(SYSTEM_ERROR, "System error: " + e);
        }
        System.out.println("payment host: " + path + " -> " + httpStatus + " " + answer.get("responseCode"));
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(httpStatus, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonNode readJson(InputStream in) throws HostError, IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length == 0) {
            throw formatError("empty request");
        }
        try {
            return JSON.readTree(bytes);
        } catch (IOException e) {
            throw formatError("request is not JSON");
        }
    }

    // ---------------------------------------------------------------- payments

    private Map<String, Object> serverTime() {
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("dateTime", System.currentTimeMillis());
        return answer;
    }

    private Map<String, Object> cardPayment(JsonNode data, String defaultType) throws HostError {
        StoredTransaction txn = newTransaction(data, defaultType);
        JsonNode card = data.get("cardData");
        txn.transactionMode = text(data, "transactionMode");
        txn.maskedPan = text(card, "maskedData");
        txn.pinEntered = !isEmpty(text(card, "encPINData"));
        txn.fallback = data.path("fallbackTransaction").asBoolean(false);
        boolean cardData = !isEmpty(text(card, "encTrack1")) || !isEmpty(text(card, "encTrack2"))
                || !isEmpty(text(card, "encICCData"));
        decide(txn, true, cardData);

        Map<String, Object> answer = paymentAnswer(txn);
        answer.put("signatureRequired", !txn.pinEntered);
        if (txn.transactionMode != null && txn.transactionMode.toUpperCase().endsWith("EMV")) {
            answer.put("iccdata", issuerData(txn.responseCode, text(card, "encICCData")));
        }
        return answer;
    }

    private Map<String, Object> cashSale(JsonNode data) throws HostError {
        StoredTransaction txn = newTransaction(data, "Sale");
        txn.transactionMode = "CASH";
        decide(txn, false, false);
        return paymentAnswer(txn);
    }

    /** The decision rule stated at the top of this file. */
    private void decide(StoredTransaction txn, boolean cardPayment, boolean cardData) {
        long paise = Math.round(txn.amount * 100) % 100;
        if (txn.amount <= 0 || txn.amount > settings.transactionLimit) {
            settle(txn, INVALID_AMOUNT, "Invalid amount");
        } else if (cardPayment && !cardData) {
            settle(txn, INVALID_CARD, "Invalid card");
        } else if (cardPayment && paise == 5) {
            settle(txn, DO_NOT_HONOUR, "Do not honour");
        } else if (cardPayment && paise == 51) {
            settle(txn, INSUFFICIENT_FUNDS, "Insufficient funds");
        } else {
            settle(txn, APPROVED, "Approved");
        }
    }

    private void settle(StoredTransaction txn, String code, String message) {
        txn.responseCode = code;
        txn.responseMessage = message;
        txn.status = APPROVED.equals(code) ? StoredTransaction.APPROVED : StoredTransaction.DECLINED;
        txn.authCode = APPROVED.equals(code) ? String.format("%06d", random.nextInt(1_000_000)) : null;
    }

    /** A new stored transaction from a Transaction bean, with its reference number. */
    private StoredTransaction newTransaction(JsonNode data, String defaultType) throws HostError {
        need(data);
        StoredTransaction txn = new StoredTransaction();
        txn.merchantId = required(data, "merchantId");
        txn.amount = number(data, "amount");
        txn.otherAmount = data.path("otherAmount").asDouble(0);
        txn.transactionType = isEmpty(text(data, "transactionType")) ? defaultType : text(data, "transactionType");
        txn.paymentMode = text(data, "paymentMode");
        txn.userId = text(data, "userId");
        txn.terminalSerialNumber = text(data, "terminalSerialNumber");
        txn.merchantRefNo = text(data, "merchantRefNo");
        txn.orderRefNo = text(data, "orderRefNo");
        txn.txnSource = text(data.get("source"), "txnSource");
        txn.customerName = text(data.get("customer"), "name");
        txn.customerMobile = text(data.get("customer"), "mobile");
        store(txn);
        return txn;
    }

    private void store(StoredTransaction txn) {
        txn.referenceNumber = String.format("%012d", ++lastReference);
        transactions.put(txn.referenceNumber, txn);
    }

    /** The ICCTransactionResponse shape. */
    private static Map<String, Object> paymentAnswer(StoredTransaction txn) {
        Map<String, Object> answer = reply(txn.responseCode, txn.responseMessage);
        answer.put("referenceNumber", txn.referenceNumber);
        answer.put("amount", txn.amount);
        return answer;
    }

    /** 8A 02 <code> 91 0A <stand-in ARPC: 8 bytes of SHA-256(ICC data, code)> <code>. */
    private static byte[] issuerData(String code, String iccData) {
        byte[] rc = code.getBytes(StandardCharsets.US_ASCII);
        byte[] arpc = Arrays.copyOf(sha256((iccData == null ? "" : iccData) + code), 8);
        byte[] out = new byte[16];
        out[0] = (byte) 0x8A;
        out[1] = 2;
        System.arraycopy(rc, 0, out, 2, 2);
        out[4] = (byte) 0x91;
        out[5] = 10;
        System.arraycopy(arpc, 0, out, 6, 8);
        System.arraycopy(rc, 0, out, 14, 2);
        return out;
    }

    private Map<String, Object> iccComplete(JsonNode data) throws HostError {
        need(data);
        StoredTransaction txn = stored(required(data, "transactionRefNo"));
        String terminalStatus = required(data, "terminalTransactionStatus");
        Map<String, Object> answer;
        if ("DECLINED".equalsIgnoreCase(terminalStatus)) {
            if (txn.isApproved()) {
                txn.status = StoredTransaction.REVERSED;
                answer = reply(APPROVED, "Reversal recorded");
            } else {
                // the host's own decline stands: the answer repeats its code
                answer = reply(txn.responseCode, txn.responseMessage);
            }
        } else if ("APPROVED".equalsIgnoreCase(terminalStatus)) {
            answer = txn.isApproved() ? reply(APPROVED, "Transaction completed")
                    : reply(INVALID_TRANSACTION, "Transaction was not approved by the host");
        } else {
            throw formatError("terminalTransactionStatus must be APPROVED or DECLINED");
        }
        answer.put("referenceNumber", txn.referenceNumber);
        answer.put("amount", txn.amount);
        return answer;
    }

    private Map<String, Object> pinPrompt(JsonNode data) throws HostError {
        need(data);
        String serviceCode = required(data, "serviceCode");
        if (!serviceCode.matches("\\d{3}")) {
            throw formatError("serviceCode must be 3 digits");
        }
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("pinRequired", "03567".indexOf(serviceCode.charAt(2)) >= 0);
        answer.put("schemeName", scheme(text(data, "pan")));
        return answer;
    }

    private static String scheme(String pan) {
        String p = pan == null ? "" : pan;
        if (p.startsWith("4")) {
            return "VISA";
        } else if (p.matches("(5[1-5]|2[2-7]).*")) {
            return "MASTERCARD";
        } else if (p.matches("3[47].*")) {
            return "AMEX";
        } else if (p.matches("(60|65|81|82|508).*")) {
            return "RUPAY";
        }
        return "UNKNOWN";
    }

    // ---------------------------------------------------------------- refund, capture, void, status

    private Map<String, Object> refund(JsonNode data) throws HostError {
        need(data);
        String merchantId = required(data, "merchantId");
        StoredTransaction sale = stored(required(data, "transactionRefNo"));
        double amount = number(data, "amount");
        if (!sale.isApproved() || "Refund".equalsIgnoreCase(sale.transactionType)
                || "PreAuth".equalsIgnoreCase(sale.transactionType)) {
            return reply(INVALID_TRANSACTION, "Transaction can't be refunded (" + sale.transactionType + ", " + sale.status + ")");
        }
        if (amount <= 0 || amount > sale.leftToRefund()) {
            return reply(INVALID_AMOUNT, "Refund amount must be more than 0 and at most " + sale.leftToRefund());
        }
        StoredTransaction refund = against(sale, "Refund", amount, merchantId, data);
        sale.refunded = Math.round((sale.refunded + amount) * 100) / 100.0;
        Map<String, Object> answer = reply(APPROVED, "Refund successfully initiated.");
        answer.put("referenceNumber", refund.referenceNumber);
        return answer;
    }

    private Map<String, Object> capture(JsonNode data) throws HostError {
        need(data);
        String merchantId = required(data, "merchantId");
        StoredTransaction preAuth = stored(required(data, "transactionRefNo"));
        double amount = number(data, "amount");
        if (!"PreAuth".equalsIgnoreCase(preAuth.transactionType) || !preAuth.isApproved()) {
            return reply(INVALID_TRANSACTION, "No approved pre-authorisation with this reference");
        }
        if (preAuth.completedBy != null) {
            return reply(INVALID_TRANSACTION, "Pre-authorisation already completed by " + preAuth.completedBy);
        }
        if (amount <= 0 || amount > preAuth.amount) {
            return reply(INVALID_AMOUNT, "Amount must be more than 0 and at most " + preAuth.amount);
        }
        StoredTransaction completion = against(preAuth, "PreAuthCompletion", amount, merchantId, data);
        preAuth.completedBy = completion.referenceNumber;
        Map<String, Object> answer = reply(APPROVED, "Pre-authorisation completed");
        answer.put("referenceNumber", completion.referenceNumber);
        return answer;
    }

    /** An approved refund or completion, stored against the original transaction. */
    private StoredTransaction against(StoredTransaction original, String type, double amount,
                                      String merchantId, JsonNode data) {
        StoredTransaction txn = new StoredTransaction();
        txn.transactionType = type;
        txn.transactionMode = original.transactionMode;
        txn.merchantId = merchantId;
        txn.userId = text(data, "userId");
        txn.txnSource = text(data.get("source"), "txnSource");
        txn.amount = amount;
        txn.maskedPan = original.maskedPan;
        settle(txn, APPROVED, "Approved");
        store(txn);
        return txn;
    }

    private Map<String, Object> voidTransaction(JsonNode data) throws HostError {
        need(data);
        StoredTransaction txn = stored(required(data, "transactionRefNo"));
        if (StoredTransaction.VOID.equals(txn.status)) {
            return reply(INVALID_TRANSACTION, "Transaction already voided");
        }
        if (!txn.isApproved() || "Refund".equalsIgnoreCase(txn.transactionType)) {
            return reply(INVALID_TRANSACTION, "Only an approved sale can be voided");
        }
        if (txn.refunded > 0 || txn.completedBy != null) {
            return reply(INVALID_TRANSACTION, "Transaction has been refunded or completed");
        }
        txn.status = StoredTransaction.VOID;
        Map<String, Object> answer = reply(APPROVED, "Transaction voided");
        answer.put("referenceNumber", txn.referenceNumber);
        return answer;
    }

    /** Looks a transaction up by transactionRefNo, or else by merchantRefNo. */
    private Map<String, Object> status(JsonNode data) throws HostError {
        need(data);
        String reference = text(data, "transactionRefNo");
        String merchantRefNo = text(data, "merchantRefNo");
        StoredTransaction txn;
        if (!isEmpty(reference)) {
            txn = stored(reference);
        } else if (!isEmpty(merchantRefNo)) {
            txn = transactions.values().stream().filter(t -> merchantRefNo.equals(t.merchantRefNo))
                    .reduce((first, last) -> last).orElseThrow(PaymentHostServer::noRecord);
        } else {
            throw formatError("transactionRefNo or merchantRefNo is missing");
        }
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("transactionRefNo", txn.referenceNumber);
        answer.put("merchantRefNo", txn.merchantRefNo);
        answer.put("transactionType", txn.transactionType);
        answer.put("transactionMode", txn.transactionMode);
        answer.put("amount", txn.amount);
        answer.put("transactionStatus", txn.status);
        answer.put("transactionDate", txn.time.getTime());
        return answer;
    }

    // ---------------------------------------------------------------- EMI

    private Map<String, Object> eligibleBanks(JsonNode data) throws HostError {
        need(data);
        double amount = number(data, "minBankAmount");
        List<Map<String, Object>> banks = new ArrayList<>();
        for (EmiBanks.Bank bank : emiBanks.eligibleFor(amount)) {
            banks.add(bankEntry(bank));
        }
        if (banks.isEmpty()) {
            return reply(INVALID_AMOUNT, "No bank offers EMI for this amount");
        }
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("acquirerBanks", banks);
        return answer;
    }

    private Map<String, Object> tenures(JsonNode data) throws HostError {
        need(data);
        double amount = number(data, "amount");
        EmiBanks.Bank bank = bank(data.get("emi"));
        if (amount < bank.minBankAmount) {
            return reply(INVALID_AMOUNT, bank.bankName + " offers EMI from " + bank.minBankAmount);
        }
        List<Map<String, Object>> tenures = new ArrayList<>();
        for (EmiBanks.Tenure tenure : bank.tenures) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("acquirerEmiMappingId", tenure.acquirerEmiMappingId);
            entry.put("tenure", tenure.tenure);
            entry.put("interestRate", tenure.interestRate);
            entry.put("emiAmount", tenure.monthlyInstalment(amount));
            tenures.add(entry);
        }
        Map<String, Object> entry = bankEntry(bank);
        entry.put("tenures", tenures);
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("acquirerBanks", List.of(entry));
        return answer;
    }

    private static Map<String, Object> bankEntry(EmiBanks.Bank bank) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("acquirerId", bank.acquirerId);
        entry.put("bankName", bank.bankName);
        entry.put("minBankAmount", bank.minBankAmount);
        return entry;
    }

    /** The bank an EMI bean (or AcquirerBin) names by acquirerId, or else by a payment option code. */
    private EmiBanks.Bank bank(JsonNode emi) throws HostError {
        long optionCode = emi == null ? -1 : emi.path("paymentOptionCode").asLong(-1);
        for (EmiBanks.Bank bank : emiBanks.eligibleFor(Double.MAX_VALUE)) {
            if (isEmpty(text(emi, "acquirerId")) && bank.tenure(optionCode) != null) {
                return bank;
            }
        }
        String id = required(emi, "acquirerId");
        EmiBanks.Bank bank = id.matches("\\d+") ? emiBanks.bank(Long.parseLong(id)) : null;
        if (bank == null) {
            throw noRecord();
        }
        return bank;
    }

    private Map<String, Object> emiBin(JsonNode data) throws HostError {
        need(data);
        EmiBanks.Bank bank = bank(data);
        return bank.takesCard(text(data, "maskTrack")) ? reply(APPROVED, "Card eligible for EMI")
                : reply(INVALID_CARD, "Card not eligible for EMI with " + bank.bankName);
    }

    private Map<String, Object> emiConversion(JsonNode data) throws HostError {
        need(data);
        StoredTransaction sale = stored(required(data, "transactionRefNo"));
        EmiBanks.Bank bank = bank(data.get("emi"));
        EmiBanks.Tenure tenure = bank.tenure(data.path("emi").path("acquirerEmiMappingId")
                .asLong(data.path("emi").path("paymentOptionCode").asLong(-1)));
        if (!sale.isApproved() || tenure == null) {
            return reply(INVALID_TRANSACTION, "No approved sale with this reference, or no such tenure at " + bank.bankName);
        }
        if (sale.amount < bank.minBankAmount) {
            return reply(INVALID_AMOUNT, bank.bankName + " offers EMI from " + bank.minBankAmount);
        }
        sale.emiBankName = bank.bankName;
        sale.emiTenure = tenure.tenure;
        sale.emiInterestRate = tenure.interestRate;
        sale.emiMonthlyAmount = tenure.monthlyInstalment(sale.amount);
        return reply(APPROVED, "EMI conversion successful");
    }

    // ---------------------------------------------------------------- merchant services

    private Map<String, Object> paymentTypes(JsonNode data) throws HostError {
        need(data);
        required(data, "merchantId");
        if (settings.paymentTypes.isEmpty()) {
            return reply(INVALID_TRANSACTION, "Payment type not avaliable");
        }
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("paymentTypes", settings.paymentTypes);
        return answer;
    }

    private Map<String, Object> smsAndEmail(JsonNode data, String service) throws HostError {
        need(data);
        StoredTransaction txn = stored(required(data, "transactionRefNo"));
        String mobile = text(data, "mobile");
        String email = text(data, "email");
        if (isEmpty(mobile) && isEmpty(email)) {
            return reply(INVALID_TRANSACTION, "Mobile number or e-mail needed");
        }
        if (!isEmpty(mobile) && !mobile.matches("\\d{10}")) {
            return reply(INVALID_TRANSACTION, "Invalid mobile number");
        }
        if (!isEmpty(email) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply(INVALID_TRANSACTION, "Invalid e-mail");
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("transactionRefNo", txn.referenceNumber);
        record.put("mobile", mobile);
        record.put("email", email);
        record.put("name", text(data, "name"));
        record.put("service", service);
        notifications.add(record);
        return reply(APPROVED, "Charge slip successfully sent.");
    }

    /** The POSReceipt shape, built from the stored transaction and the settings. */
    private Map<String, Object> receipt(JsonNode request) throws HostError {
        StoredTransaction txn = stored(required(request, "transactionRefNo"));
        String mode = txn.transactionMode == null ? "" : txn.transactionMode.toUpperCase();
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("merchantName", settings.merchantName);
        receipt.put("merchantAddress", settings.merchantAddress);
        receipt.put("acqName", settings.acquirerName);
        receipt.put("acqMerchantId", settings.acquirerMerchantId);
        receipt.put("acqTerminalId", txn.terminalSerialNumber != null ? txn.terminalSerialNumber : settings.acquirerTerminalId);
        receipt.put("date", new SimpleDateFormat("dd/MM/yyyy").format(txn.time));
        receipt.put("time", new SimpleDateFormat("HH:mm:ss").format(txn.time));
        receipt.put("gatwayReceiptNumber", txn.referenceNumber);
        receipt.put("merchantRefno", orEmpty(txn.merchantRefNo));
        receipt.put("transactionType", txn.transactionType);
        receipt.put("transactionMode", mode);
        receipt.put("cardMode", mode.startsWith("CTLESS") ? "CONTACTLESS" : mode.equals("EMV") ? "CHIP" : mode.equals("MSR") ? "SWIPE" : "");
        receipt.put("cardNumber", orEmpty(txn.maskedPan));
        receipt.put("cardType", "");
        receipt.put("cardBrand", "");
        receipt.put("cardHolderName", orEmpty(txn.customerName));
        receipt.put("authCode", orEmpty(txn.authCode));
        receipt.put("aid", "");
        receipt.put("tvr", "");
        receipt.put("tsi", "");
        receipt.put("tc", "");
        receipt.put("amount", txn.amount);
        receipt.put("emiBankName", orEmpty(txn.emiBankName));
        receipt.put("emiTenure", txn.emiTenure);
        receipt.put("emiPercentage", txn.emiInterestRate);
        receipt.put("emiAmount", txn.emiMonthlyAmount);
        receipt.put("pinVerified", txn.pinEntered);
        receipt.put("signatureImage", txn.signature);
        receipt.put("acquirerImage", null);
        return receipt;
    }

    private Map<String, Object> signature(JsonNode data) throws HostError {
        need(data);
        StoredTransaction txn = stored(required(data, "transactionRefNo"));
        String signature = text(data, "signature");
        if (isEmpty(signature)) {
            return reply(INVALID_TRANSACTION, "Invalid Signature");
        }
        try {
            txn.signature = data.get("signature").binaryValue();
        } catch (IOException e) {
            throw formatError("signature is not base64");
        }
        return reply(APPROVED, "Signature saved");
    }

    // ---------------------------------------------------------------- reader updates

    /** The MiuraUpdatesVO shape: the newest reader software the host holds. */
    private Map<String, Object> readerVersions(JsonNode request) throws HostError {
        required(request, "merchantId");
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("osVersion", settings.readerOsVersion);
        answer.put("mpiVersion", settings.readerMpiVersion);
        answer.put("cfgVersion", settings.readerConfigVersion);
        return answer;
    }

    /** One reader software file: {fileName, version, fileData (base64)}. */
    private static Map<String, Object> readerFile(String kind, String version) {
        String fileName = "reader-" + kind + "-" + version + ".bin";
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("fileName", fileName);
        answer.put("version", version);
        answer.put("fileData", (fileName + "\n").getBytes(StandardCharsets.US_ASCII));
        return answer;
    }

    /** The reader configuration files: {version, files: [{fileName, fileData}]}. */
    private Map<String, Object> readerConfigFiles() {
        List<Map<String, Object>> files = new ArrayList<>();
        for (String name : settings.readerConfigFiles) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("fileName", name);
            file.put("fileData", ("# " + name + " version " + settings.readerConfigVersion + "\n")
                    .getBytes(StandardCharsets.US_ASCII));
            files.add(file);
        }
        Map<String, Object> answer = reply(APPROVED, "Success");
        answer.put("version", settings.readerConfigVersion);
        answer.put("files", files);
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> reply(String code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("responseCode", code);
        answer.put("responseMessage", message);
        return answer;
    }

    private StoredTransaction stored(String referenceNumber) throws HostError {
        StoredTransaction txn = transactions.get(referenceNumber);
        if (txn == null) {
            throw noRecord();
        }
        return txn;
    }

    private static HostError noRecord() {
        return new HostError(500, NO_RECORD, "No record found");
    }

    private static HostError formatError(String what) {
        return new HostError(500, FORMAT_ERROR, "Format error: " + what);
    }

    private static void need(JsonNode data) throws HostError {
        if (data == null || !data.isObject()) {
            throw formatError("request data missing");
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String required(JsonNode node, String field) throws HostError {
        String value = text(node, field);
        if (isEmpty(value)) {
            throw formatError(field + " is missing");
        }
        return value;
    }

    private static double number(JsonNode node, String field) throws HostError {
        JsonNode value = node.get(field);
        if (value == null || !value.isNumber()) {
            throw formatError(field + " is missing");
        }
        return value.asDouble();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
