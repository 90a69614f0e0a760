package com.raltevan.sdk.miura.response;

import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.messages.Message;
import com.raltevan.sdk.miura.request.HostRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.Tlv;
import unnamed.TlvTag;

/**
 * Drives the Miura card reader over the Bluetooth socket's streams, one transaction per instance.
 *
 * <p>Wire format: every command is one BER-TLV {@code E0} (COMMAND_DATA) holding {@code DF01} (the
 * command code, one byte) and the command's parameters; the reader answers each command with one
 * {@code E1} (RESPONSE_DATA) holding {@code DF02} (message type "00" or "11" for an error), an
 * optional {@code DF03} (the reader's text) and the data asked for. Tags are in {@link TlvTag};
 * amounts are EMV n12 (minor units, BCD), dates YYMMDD and times hhmmss (BCD).
 */
public class ResponseManager {

    /**
     * Command codes sent in DF01; each public method sends exactly one of them.
     */
    private static final int POWER_ON = 0x01;
    private static final int BATTERY = 0x02;
    private static final int P2PE = 0x03;
    private static final int GET_DATE = 0x04;
    private static final int START = 0x05;
    private static final int CONTINUE = 0x06;
    private static final int SWIPE_CONTINUE = 0x07;
    private static final int RESULT = 0x08;
    private static final int SHOW_TEXT = 0x09;
    private static final int ABORT = 0x0A;
    private static final int TIP = 0x0B;
    private static final int UPLOAD = 0x0C;
    private static final int INSTALL = 0x0D;
    private static final int RESET = 0x0E;

    /** Card status (DF04) in the reply to a transaction step. */
    private static final int CHIP_ONLINE = 1;
    private static final int CHIP_WAITING = 2;
    private static final int SWIPED = 3;
    private static final int FALLBACK_ALLOWED = 4;
    private static final int TERMINAL_DECLINED = 5;
    /**
     * COMPLETED is the status after the reader has processed the host's data; only with this
     * status does the APPROVED value count.
     */
    private static final int COMPLETED = 6;

    /** Battery percentage at or below which the reader is not used. */
    private static final int LOW_BATTERY = 10;

    /**
     * The instance writes and reads these streams but never closes them.
     */
    private final InputStream in;
    private final OutputStream out;
    /**
     * Decimal amount text such as "150.00"; null leaves the amount tag out of the start command.
     */
    private final String amount;
    private final boolean fallback;
    private final boolean tipFlag;
    private final boolean cashAtPos;
    /**
     * Decimal text; null, zero or a negative value means no cash back. Text that is not a number
     * makes hasCashBack throw NumberFormatException.
     */
    private final String cashBackAmount;

    /**
     * The status of the latest reply or failure. isError reads only this, so every error check
     * sees just the most recent exchange.
     */
    private Message message;
    private final StringBuilder logs = new StringBuilder();
    private TerminalInfo terminalInfo;
    private HostRequest hostRequest;
    /**
     * DF04 of the latest successful card step. It stays 0 until a start succeeds, and 0 matches no
     * status constant.
     */
    private int cardStatus;

    /**
     * Each public constructor fixes the options of one transaction; options it does not take
     * default to off, with no cash back.
     */
    public ResponseManager(InputStream in, OutputStream out, String amount, boolean fallback) {
        this(in, out, amount, fallback, false, false, null);
    }

    public ResponseManager(InputStream in, OutputStream out, String amount, boolean fallback, boolean tipFlag) {
        this(in, out, amount, fallback, tipFlag, false, null);
    }

    public ResponseManager(InputStream in, OutputStream out, String amount, boolean fallback, boolean tipFlag,
            boolean cashAtPos) {
        this(in, out, amount, fallback, tipFlag, cashAtPos, null);
    }

    public ResponseManager(InputStream in, OutputStream out, String amount, boolean fallback, String cashBackAmount) {
        this(in, out, amount, fallback, false, false, cashBackAmount);
    }

    private ResponseManager(InputStream in, OutputStream out, String amount, boolean fallback, boolean tipFlag,
            boolean cashAtPos, String cashBackAmount) {
        this.in = in;
        this.out = out;
        this.amount = amount;
        this.fallback = fallback;
        this.tipFlag = tipFlag;
        this.cashAtPos = cashAtPos;
        this.cashBackAmount = cashBackAmount;
    }

    /** Wakes the reader and reads its software versions into the terminal info. */
    public void C_readPowerON() throws IOException {
        // exchange throws on a broken link. An error reply still returns, and tags missing from it
        // leave the versions null.
        Tlv reply = exchange(POWER_ON);
        TerminalInfo info = getTerminalInfo();
        info.setOsVersion(text(reply, TlvTag.OS_VERSION));
        info.setMpiVersion(text(reply, TlvTag.MPI_VERSION));
        info.setConfigVersion(text(reply, TlvTag.CONFIG_VERSION));
    }

    /** True when the reader's battery is above its low mark. */
    public boolean C_batteryStatus() throws IOException {
        Tlv reply = exchange(BATTERY);
        // An error reply counts as a low battery, and so does a missing level tag, which reads as
        // 0.
        return !isError() && number(reply, TlvTag.BATTERY_LEVEL) > LOW_BATTERY;
    }

    /** The reader's P2PE status: 2 or more once its encryption keys are loaded. */
    public int C_getp2peStatus() throws IOException {
        // A missing tag reads as 0, which is below the loaded mark.
        return number(exchange(P2PE), TlvTag.P2PE_STATUS);
    }

    /** Reads the reader's terminal id and clock into the terminal info. */
    public void getDate() {
        // Failures are recorded by failed instead of thrown and leave the date null;
        // startTransaction then stamps the transaction with the local clock.
        try {
            Tlv reply = exchange(GET_DATE);
            TerminalInfo info = getTerminalInfo();
            info.setTerminalId(text(reply, TlvTag.TERMINAL_ID));
            // Date and time arrive as BCD, so their hex text is the digits themselves: the bytes
            // 12 34 56 give "123456".
            String date = hex(reply, TlvTag.TRANSACTION_DATE);
            String time = hex(reply, TlvTag.TRANSACTION_TIME);
            if (date != null && time != null) {
                // Parses the 12 joined digits; a malformed value throws ParseException, which
                // failed records.
                info.setDateTime(new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(date + time));
            }
        } catch (IOException | ParseException e) {
            failed(e);
        }
    }

    public TerminalInfo getTerminalInfo() {
        // Created on first use, so that every step of this instance shares one info object.
        if (terminalInfo == null) {
            terminalInfo = new TerminalInfo();
        }
        return terminalInfo;
    }

    /**
     * Starts a transaction for the amount, stamped with the terminal info's date and time, and
     * waits for the card. A chip card comes back ready for the host, or held for a continue when
     * cash back or cash at POS is to follow; a swiped card comes back with its tracks.
     */
    public void startTransaction() throws IOException, MiuraException {
        // The reader's clock is read at most once per instance, so a second start on the same
        // instance is stamped with the same time.
        if (getTerminalInfo().getDateTime() == null) {
            getDate();
        }
        // Uses the local clock when the reader's clock could not be read.
        Date when = getTerminalInfo().getDateTime() != null ? getTerminalInfo().getDateTime() : new Date();
        List<Tlv> params = new ArrayList<Tlv>();
        if (amount != null) {
            // "150.00" becomes "000000015000" and then the 6 BCD bytes 00 00 00 01 50 00.
            params.add(Tlv.create(TlvTag.AMOUNT_AUTHORISED, ISOUtil.hex2byte(n12(amount))));
        }
        params.add(Tlv.create(TlvTag.TRANSACTION_TYPE, new byte[] { (byte) (cashAtPos ? 0x01 : 0x00) }));
        params.add(Tlv.create(TlvTag.TRANSACTION_DATE,
                ISOUtil.hex2byte(new SimpleDateFormat("yyMMdd", Locale.US).format(when))));
        params.add(Tlv.create(TlvTag.TRANSACTION_TIME,
                ISOUtil.hex2byte(new SimpleDateFormat("HHmmss", Locale.US).format(when))));
        params.add(flag(TlvTag.FALLBACK, fallback));
        params.add(flag(TlvTag.TIP_ENTRY, tipFlag));
        // Asks the reader to hold the card after reading it, so that cash back or cash at POS can
        // be added by a continue before the host is called.
        params.add(flag(TlvTag.HOLD_FOR_CONTINUE, cashAtPos || hasCashBack()));
        // Cleared so the start builds a fresh HostRequest instead of merging into the one from a
        // previous start.
        hostRequest = null;
        cardStep(exchange(START, params.toArray(new Tlv[0])));
    }

    public boolean isChipTransactionUnsupportedFallbackAllowed() {
        return cardStatus == FALLBACK_ALLOWED;
    }

    /** True when a chip card is held for the cash-back amount to be added. */
    public boolean isCashbackContinueFlag() {
        // Needs both the held status and a positive cash-back amount, so a card held only for cash
        // at POS gives false.
        return cardStatus == CHIP_WAITING && hasCashBack();
    }

    /** Lets a chip card held for cash at POS go on to the host; a swiped card has nothing to continue. */
    public void cashAtPOSContinueTransaction() throws MiuraException {
        // Any other status, including 0 before a start, sends nothing.
        if (cardStatus == CHIP_WAITING) {
            cardStep(call("cashAtPOSContinueTransaction", CONTINUE));
        }
    }

    /**
     * Continues the chip transaction with TLV data: the cash-back data for a held card, or the
     * host's ICC data, on which the reader makes its final decision.
     */
    public void C_ChipTransaction_Continue(byte[] data) throws MiuraException {
        // An error reply is kept in message without throwing; cardStep ignores it and leaves the
        // previous card state.
        cardStep(call("C_ChipTransaction_Continue", CONTINUE, Tlv.create(TlvTag.CONTINUE_DATA, data)));
    }

    /** Continues a swiped card: the reader asks for the PIN when the host wants one. */
    public void C_SwipeTransaction(boolean pinRequired, String schemeName) throws MiuraException {
        // A null scheme name is sent as an empty value.
        cardStep(call("C_SwipeTransaction", SWIPE_CONTINUE, flag(TlvTag.PIN_REQUIRED, pinRequired),
                Tlv.create(TlvTag.SCHEME_NAME, bytes(schemeName))));
    }

    public void tipTransaction() throws MiuraException {
        Tlv reply = call("tipTransaction", TIP);
        // The tip is stored only on a card already read and only when the reply is not an error;
        // otherwise it is dropped.
        if (hostRequest != null && !isError()) {
            hostRequest.setTipAmount(text(reply, TlvTag.TIP_AMOUNT));
        }
    }

    public void transactionApproved() throws MiuraException {
        call("transactionApproved", RESULT, flag(TlvTag.APPROVED, true));
    }

    public void transactionDeclined() throws MiuraException {
        call("transactionDeclined", RESULT, flag(TlvTag.APPROVED, false));
    }

    public void showText(String text) throws MiuraException {
        call("showText", SHOW_TEXT, Tlv.create(TlvTag.DISPLAY_TEXT, bytes(text)));
    }

    public void abortTransaction() throws MiuraException {
        call("abortTransaction", ABORT);
    }

    /** Sends a software or configuration file to the reader, to be installed with the others. */
    public void uploadFile(String name, byte[] data) throws MiuraException {
        call("uploadFile", UPLOAD, Tlv.create(TlvTag.FILE_NAME, bytes(name)), Tlv.create(TlvTag.FILE_DATA, data));
    }

    /** Installs the files sent. */
    public void installFiles() throws MiuraException {
        call("installFiles", INSTALL);
    }

    /** Reboots the reader, which then runs what was installed. */
    public void resetDevice() throws MiuraException {
        call("resetDevice", RESET);
    }

    /** The card data of this transaction, or null while no card has been read. */
    public HostRequest getHostRequest() {
        return hostRequest;
    }

    /** The status of the reader's last reply, or null before the first. */
    public Message getMessage() {
        return message;
    }

    /** The commands sent and the reader's answers, one line each. */
    public String getLogs() {
        return logs.toString();
    }

    /**
     * On an error reply nothing changes. Otherwise the step stores the status, creates the
     * HostRequest on first use with the fallback and cash-back values, recomputes the flags, and
     * replaces each data field only when the reply carries its tag.
     */
    private void cardStep(Tlv reply) {
        if (isError()) {
            return;
        }
        cardStatus = number(reply, TlvTag.CARD_STATUS);
        if (hostRequest == null) {
            hostRequest = new HostRequest();
            hostRequest.setIsFallbackTransaction(String.valueOf(fallback));
            if (hasCashBack()) {
                hostRequest.setCashbackAmount(n12(cashBackAmount));
            }
        }
        HostRequest r = hostRequest;
        r.setEMVTransaction(cardStatus == CHIP_ONLINE || cardStatus == CHIP_WAITING || cardStatus == COMPLETED);
        r.setSwipeTransaction(cardStatus == SWIPED);
        r.setTerminalDeclined(cardStatus == TERMINAL_DECLINED);
        // Approval needs the completed status and an APPROVED value of exactly 1; a missing tag
        // reads as 0 and means not approved.
        r.setTransactionApproved(cardStatus == COMPLETED && number(reply, TlvTag.APPROVED) == 1);
        // The ICC data is replaced whenever the reply carries it, so after the host's continue it
        // holds the reader's updated data.
        if (reply.find(TlvTag.ENC_ICC_DATA) != null) {
            r.setIccData(reply.find(TlvTag.ENC_ICC_DATA).getValue());
        }
        // keep holds the earlier value when a tag is missing, so a KSN from the start reply
        // survives a continue reply that omits it.
        r.setKsn(keep(r.getKsn(), hex(reply, TlvTag.KSN)));
        r.setTrack1(keep(r.getTrack1(), hex(reply, TlvTag.ENC_TRACK1)));
        r.setTrack2(keep(r.getTrack2(), hex(reply, TlvTag.ENC_TRACK2)));
        r.setPinData(keep(r.getPinData(), hex(reply, TlvTag.PIN_DATA)));
        r.setPinKsn(keep(r.getPinKsn(), hex(reply, TlvTag.PIN_KSN)));
        r.setMaskedPan(keep(r.getMaskedPan(), text(reply, TlvTag.MASKED_PAN)));
        r.setMaskedTrack(keep(r.getMaskedTrack(), text(reply, TlvTag.MASKED_TRACK)));
        r.setServiceCode(keep(r.getServiceCode(), text(reply, TlvTag.SERVICE_CODE)));
        r.setTipAmount(keep(r.getTipAmount(), text(reply, TlvTag.TIP_AMOUNT)));
    }

    /** One exchange for the commands that report a broken link as a MiuraException. */
    private Tlv call(String method, int command, Tlv... params) throws MiuraException {
        // A broken link becomes a MiuraException that carries the failure text, the method name
        // and the log so far. Error replies from the reader are returned, not thrown.
        try {
            return exchange(command, params);
        } catch (IOException e) {
            failed(e);
            // message is non-null here because failed has just set it.
            throw new MiuraException(ResponseManager.class.getName(), method, message.getMessage(), e, getLogs());
        }
    }

    /**
     * Sends one command frame and reads exactly one reply. A reply with another tag throws
     * IOException before message is updated.
     */
    private Tlv exchange(int command, Tlv... params) throws IOException {
        List<Tlv> frame = new ArrayList<Tlv>();
        frame.add(Tlv.create(TlvTag.COMMAND, new byte[] { (byte) command }));
        for (Tlv p : params) {
            frame.add(p);
        }
        out.write(Tlv.create(TlvTag.COMMAND_DATA, frame).getBytes());
        // The flush sends the whole frame out before the blocking read, so the reader is not left
        // waiting for bytes that are still buffered.
        out.flush();
        Tlv reply = Tlv.read(in);
        if (reply.getTag() != TlvTag.RESPONSE_DATA.getTag()) {
            throw new IOException("Unexpected reply from the card reader");
        }
        String type = text(reply, TlvTag.MESSAGE_TYPE);
        // A reply without a message type is treated as an error.
        message = new Message(type == null ? Message.ERROR : type, text(reply, TlvTag.MESSAGE));
        // For example, command 5 with type "00" and no text logs "05 -> 00 ".
        logs.append(String.format("%02X -> %s %s%n", command, message.getMessageType(),
                message.getMessage() == null ? "" : message.getMessage()));
        return reply;
    }

    private void failed(Exception e) {
        // The exception's message is preferred; if it has none, its toString is used, so the
        // failure text is never null.
        message = new Message(Message.ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
        logs.append("failed: ").append(message.getMessage()).append(System.lineSeparator());
    }

    private boolean isError() {
        return message != null && Message.ERROR.equals(message.getMessageType());
    }

    private boolean hasCashBack() {
        // "0.00" has signum 0, so a zero amount counts as no cash back.
        return cashBackAmount != null && new BigDecimal(cashBackAmount).signum() > 0;
    }

    /** A decimal amount as 12 digits in minor units: "150.00" gives "000000015000". */
    private static String n12(String decimal) {
        // movePointRight(2) turns "12.5" into 1250; longValue cuts any digits past the second
        // decimal, so "1.239" gives "000000000123".
        return String.format("%012d", new BigDecimal(decimal).movePointRight(2).longValue());
    }

    private static Tlv flag(TlvTag tag, boolean on) {
        return Tlv.create(tag, new byte[] { (byte) (on ? 1 : 0) });
    }

    private static byte[] bytes(String s) {
        // A null string is sent as an empty value.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static String keep(String old, String now) {
        return now != null ? now : old;
    }

    private static String text(Tlv reply, TlvTag tag) {
        Tlv t = reply.find(tag);
        // A missing tag gives null, which keep treats as "no new value".
        return t == null ? null : new String(t.getValue(), StandardCharsets.UTF_8);
    }

    private static String hex(Tlv reply, TlvTag tag) {
        Tlv t = reply.find(tag);
        return t == null ? null : ISOUtil.hexString(t.getValue());
    }

    /**
     * Reads the value big-endian as an unsigned number: the bytes 01 2C give 300, and a missing
     * tag gives 0.
     */
    private static int number(Tlv reply, TlvTag tag) {
        Tlv t = reply.find(tag);
        int n = 0;
        if (t != null) {
            for (byte b : t.getValue()) {
                n = (n << 8) | (b & 0xFF);
            }
        }
        return n;
    }
}
