/*
 * Builds a card-payment receipt from a POSReceipt, prints it on the printer that N910Util
 * supplies, and reports the outcome to a Handler. The constructor connects the device and takes
 * its printer. run() checks the printer status, prints, and posts SUCCESS or ERROR_MESSAGE with a
 * String payload, and it disconnects on every path. Bitmaps such as the header logo and the
 * signature print at once, while text rows build up in StringBuffer scripts that are sent as GBK
 * bytes, so images land between script blocks in call order. getfinalString pads label/value pairs
 * to a fixed column width. printed turns any non-SUCCESS PrinterResult into an exception, which
 * run() reports as a print failure.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;
import com.raltevan.sdk.R;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.n910.N910Util;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.response.POSReceipt;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements Runnable, so run() does the whole job, including printer calls that block for up to
 * 60 seconds each. The SUCCESS and ERROR_MESSAGE message codes posted to the handler come from the
 * implemented PaymentTransactionConstants.
 */
public class PrintReceipt implements PaymentTransactionConstants, Runnable {

    /**
     * Receives every outcome message; in each message built here, obj is a String, either a status
     * name, a fixed error text or a success text.
     */
    private Handler handler;
    /**
     * Used for the bundled logo drawables and for the PackageManager lookup that supplies the
     * version line of the footer.
     */
    private Context context;
    /**
     * Package-private map of extra rows. It is printed only when non-null and non-empty, one
     * upper-cased key/value row per entry.
     */
    HashMap<String, String> optionalData;

    /**
     * The POSReceipt passed to the constructor; every printed value is read from it.
     */
    POSReceipt vo;
    /**
     * Header bitmap from the constructor. When it is null, or for CashAtPOS receipts, it is
     * replaced by a decoded drawable during printing, so after a run it may no longer be the
     * caller's bitmap.
     */
    Bitmap printImage;

    /**
     * Written from the receipt at print time and read only within that same print; it carries no
     * state between runs.
     */
    private String merchantName;
    private String merchantAddress;
    private String transactionType;
    private String cardtype;
    /**
     * Chooses the CUSTOMER COPY or MERCHANT COPY marker near the end of the footer.
     */
    private boolean customerCopy;

    private Printer printer;
    N910Util n910Util;


    /**
     * Printing a merchant copy and a customer copy takes two instances, one with each flag value,
     * and each instance opens its own connection.
     */
    public PrintReceipt(Context context, Handler handler, POSReceipt posReceipt, Bitmap bit, boolean customercanCopy) {
        this.handler = handler;
        this.context = context;
        this.customerCopy = customercanCopy;
        this.vo = posReceipt;
        this.printImage = bit;
        // The connection is opened here, at construction, not in run(); run() closes it on its
        // status-failure, success and exception paths. connectDevice() runs before getPrinter(),
        // so the printer handle comes from the already-connected utility.
        n910Util=N910Util.getInstance(context);
        n910Util.connectDevice();
        printer = n910Util.getPrinter();
    }

    @Override
    public void run() {


        // Status is read once before any output. Anything other than NORMAL skips printing
        // entirely and posts the status name as the error text. getStatus() is called a second
        // time to build that text, so the message reflects the second read.
        if (printer.getStatus() != PrinterStatus.NORMAL) {
            handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, printer.getStatus().toString()));
            n910Util.disconnect();
        } else {

            // Exceptions from the layout code all end in the catch below. These include
            // non-SUCCESS results raised through printed(), nulls dereferenced on the receipt, an
            // interrupted sleep where it is not wrapped, and encoding errors from getBytes("GBK").
            try {
                // The receipt layout is fixed to the first variant.
                switch (1) {

                    case 1:
                        // Delegates the whole receipt. Failures come back as exceptions, never as
                        // return values, so the SUCCESS message after the switch is posted only
                        // when every checked print succeeded.
                        defaultPrintReceipt();
                        break;

                    case 2:
                        // Uses the same layout as case 1.
                        defaultPrintReceipt();
                        break;
                    case 3:


                        // 48-column layout. It calls printer.print and printByScript directly
                        // instead of going through printed(), so only the explicit result checks
                        // further down react to a failed print.
                        StringBuffer scriptBuffer = new StringBuffer();
                        printer.setWordStock(WordStockType.PIX_16);
                        printer.setFontType(LiteralType.WESTERN, FontSettingScope.WIDTH, FontType.NORMAL);

                        // Logo choice: a CashAtPOS transaction picks one of two bundled logos by a
                        // substring of the acquirer name and prints no logo when neither matches.
                        // Other transactions use the constructor's bitmap or fall back to the
                        // default drawable. equalsIgnoreCase and contains are called on the
                        // receipt's values directly, so a null transaction type or acquirer name
                        // throws into the catch.
                        if (vo.getTransactionType().equalsIgnoreCase("CashAtPOS")) {

                            if (vo.getAcqName().contains("Axis")) {

                                printImage = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.axisbank);
                                printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS);
                            } else if (vo.getAcqName().contains("RBL")) {
                                printImage = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.rblbank);
                                printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS);
                            }
                        } else {

                            // A caller-supplied bitmap takes priority over the bundled default;
                            // either one is resized by UtilManager.getresizedimage before
                            // printing.
                            if (printImage != null) {
                                printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS);
                            } else {
                                printImage = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.payswiff);
                                printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS);
                            }
                        }
                        // The merchant block is added only when both name and address are
                        // non-null. Each is then printed only if it stays non-empty after
                        // UtilManager.checkStringNull, so one blank value drops just its own line.
                        if (vo != null && vo.getMerchantAddress() != null && vo.getMerchantName() != null) {

                            merchantName = vo.getMerchantName();
                            merchantAddress = vo.getMerchantAddress();
                            scriptBuffer.append("!asc sn\n");


                            if (!UtilManager.checkStringNull(merchantName).isEmpty()) {
                                scriptBuffer.append("*text c " + merchantName + "\n");

                            }
                            if (!UtilManager.checkStringNull(merchantAddress).isEmpty()) {
                                scriptBuffer.append("*text c " + merchantAddress + "\n");
                            }


                            // A text line holding only spaces, which prints as a blank separator
                            // under the merchant block.
                            scriptBuffer.append("*text l                       " + "\n");

                        }


                        scriptBuffer.append("!yspace 8\n");
                        scriptBuffer.append("!asc sn\n");

                        // A paired row needs both values. If either the date or the time is empty,
                        // the whole row is left out rather than printed half filled.
                        if (vo != null && !UtilManager.checkStringNull(vo.getDate()).isEmpty() && !UtilManager.checkStringNull(vo.getTime()).isEmpty()) {


                            // At width 48, "DATE:" plus a 10-character date (15 characters) and
                            // "TIME:" plus an 8-character time (13) get 48 - 28 = 20 spaces
                            // between them.
                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "DATE:" + vo.getDate(),
                                    "TIME:" + vo.getTime(), 48) + "\n");

                        }
                        if (vo != null && !UtilManager.checkStringNull(vo.getAcqMerchantId()).isEmpty() && !UtilManager.checkStringNull(vo.getAcqTerminalId()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "MID:" + vo.getAcqMerchantId(),
                                    "TID:" + vo.getAcqTerminalId(), 48) + "\n");

                        }


                        // Single-value rows like this one are not padded: the label runs straight
                        // into the value and the line is as long as they are.
                        if (vo != null && !UtilManager.checkStringNull(vo.getGatwayReceiptNumber()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + "INVOICE:" + vo.getGatwayReceiptNumber() + "\n");

                        }
                        if (vo != null && !UtilManager.checkStringNull(vo.getMerchantRefno()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + "TRANSACTION NO:" + vo.getMerchantRefno() + "\n");

                        }
                        scriptBuffer.append("!asc sn\n");
                        scriptBuffer.append("!yspace 25\n");
                        // The mode and the type each get their own centered line, each only when
                        // non-empty.
                        if (!UtilManager.checkStringNull(vo.getTransactionMode()).isEmpty()) {
                            scriptBuffer.append("*text c " + vo.getTransactionMode() + "\n");

                        }
                        if (!UtilManager.checkStringNull(vo.getTransactionType()).isEmpty()) {
                            scriptBuffer.append("*text c " + vo.getTransactionType() + "\n");

                        }


                        // Card type and brand share one centered line when both are present.
                        // Otherwise whichever exists prints alone, and nothing prints when both
                        // are empty.
                        if (vo != null && !UtilManager.checkStringNull(vo.getCardType()).isEmpty() && !UtilManager.checkStringNull(vo.getCardBrand()).isEmpty()) {
                            scriptBuffer.append("*text c " + vo.getCardType() + " " + vo.getCardBrand() + "\n");
                        } else if (vo != null && !UtilManager.checkStringNull(vo.getCardType()).isEmpty()) {
                            scriptBuffer.append("*text c " + vo.getCardType() + "\n");
                        } else if (vo != null && !UtilManager.checkStringNull(vo.getCardBrand()).isEmpty()) {
                            scriptBuffer.append("*text c " + vo.getCardBrand() + "\n");
                        }

                        scriptBuffer.append("!asc sn\n");
                        scriptBuffer.append("!yspace 8\n");
                        // The card mode is kept in the cardtype field, which is overwritten on
                        // each print and read only within it.
                        cardtype = vo.getCardMode();


                        // Three-way choice. Card, mode and auth code share one padded row. Card
                        // and mode without an auth code pad between "CARD:" and the masked number.
                        // Otherwise the auth code prints alone. The card number follows a fixed
                        // run of X characters, so the printed digits are whatever getCardNumber
                        // returns.
                        if (vo != null && !UtilManager.checkStringNull(vo.getCardNumber()).isEmpty() && !UtilManager.checkStringNull(cardtype).isEmpty() && !UtilManager.checkStringNull(vo.getAuthCode()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "CARD:" + "XXXXXXXXXXXX" + vo.getCardNumber() + "[" + cardtype + "]",
                                    "AUTH CODE:" + vo.getAuthCode(), 48) + "\n");

                        } else if (vo != null && !UtilManager.checkStringNull(vo.getCardNumber()).isEmpty() && !UtilManager.checkStringNull(cardtype).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "CARD:", "XXXXXXXXXXXX" + vo.getCardNumber() + "[" + cardtype + "]", 48) + "\n");

                        } else if (vo != null && !UtilManager.checkStringNull(vo.getAuthCode()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + getfinalString("AUTH CODE:",
                                    vo.getAuthCode(), 48) + "\n");

                        }

                        // RRN rows reuse getGatwayReceiptNumber, the value already printed on the
                        // INVOICE row, and pair it with the AID when both exist.
                        if (vo != null && !UtilManager.checkStringNull(vo.getGatwayReceiptNumber()).isEmpty() && !UtilManager.checkStringNull(vo.getAid()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + getfinalString("RRN:" + vo.getGatwayReceiptNumber(),
                                    "AID:" + vo.getAid(), 48) + "\n");

                        } else if (vo != null && !UtilManager.checkStringNull(vo.getGatwayReceiptNumber()).isEmpty()) {
                            scriptBuffer.append("*text l "
                                    + getfinalString("RRN:",
                                    vo.getGatwayReceiptNumber(), 48) + "\n");


                        } else if (vo != null && !UtilManager.checkStringNull(vo.getAid()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + getfinalString("AID:",
                                    vo.getAid(), 48) + "\n");

                        }
                        // When only one of TVR and TSI exists, the other side is an empty string.
                        // getfinalString then pads the label with trailing spaces to the full 48
                        // columns.
                        if (vo != null && !UtilManager.checkStringNull(vo.getTvr()).isEmpty() && !UtilManager.checkStringNull(vo.getTsi()).isEmpty()) {


                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "TVR:" + vo.getTvr(),
                                    "TSI:" + vo.getTsi(), 48) + "\n");

                        } else if (vo != null && !UtilManager.checkStringNull(vo.getTvr()).isEmpty()) {
                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "TVR:" + vo.getTvr()
                                    , "", 48) + "\n");
                        } else if (vo != null && !UtilManager.checkStringNull(vo.getTsi()).isEmpty()) {
                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "TSI:" + vo.getTsi()
                                    , "", 48) + "\n");
                        }

                        // TC always prints label and value together on the left, padded with
                        // trailing spaces.
                        if (vo != null && !UtilManager.checkStringNull(vo.getTc()).isEmpty()) {
                            scriptBuffer.append("*text l "
                                    + getfinalString(
                                    "TC:" + vo.getTc()
                                    , "", 48) + "\n");

                        }

                        scriptBuffer.append("*text l                       " + "\n");


                        // EMI is detected by a case-insensitive match on the transaction type; any
                        // other type takes the plain BASE/TOTAL branch below.
                        if (vo.getTransactionType().equalsIgnoreCase("EMI")) {


                            scriptBuffer.append("!asc sn\n");
                            scriptBuffer.append("!yspace 8\n");


                            // A zero amount suppresses the row. Amounts are formatted by
                            // UtilManager.getRupeeAmount before padding.
                            if (vo != null && vo.getAmount() != 0.0) {
                                scriptBuffer.append("*text l " + getfinalString("BASE AMT:", UtilManager.getRupeeAmount(vo.getAmount()), 48) + "\n");
                            }
                            scriptBuffer.append("*line" + "\n");
                            scriptBuffer.append("*text c " + " EMI DETAILS" + "\n");
                            scriptBuffer.append("*line" + "\n");

                            if (vo != null && !UtilManager.checkStringNull(vo.getEmiBankName()).isEmpty()) {


                                scriptBuffer.append("*text l "
                                        + getfinalString("BANK:", vo.getEmiBankName(), 48) + "\n");
                            }
                            // A tenure of 0 and a rate of 0.0 count as absent. The rate goes
                            // through String.valueOf plus "%", so 12.5 prints "12.5%" and a whole
                            // 12 prints "12.0%".
                            if (vo != null && vo.getEmiTenure() != 0) {


                                scriptBuffer.append("*text l "
                                        + getfinalString(
                                        "TENURE:", String.valueOf(vo.getEmiTenure())
                                        , 48) + "\n");
                            }
                            if (vo != null && vo.getEmiPercentage() != 0.0) {


                                scriptBuffer.append("*text l "
                                        + getfinalString(
                                        "INTEREST RATE:", String.valueOf(vo.getEmiPercentage()) + "%"
                                        , 48) + "\n");

                            }


                            // The monthly installment and the interest-inclusive total both depend
                            // on a non-zero EMI amount. The total is computed from the base amount
                            // and the rate by UtilManager.getEMIAmountWithInterest, not from the
                            // installment.
                            if (vo != null && vo.getEmiAmount() != 0.0) {


                                scriptBuffer.append("*text l "
                                        + getfinalString(
                                        "MONTHLY INSTALLMENT:", UtilManager.getRupeeAmount(vo.getEmiAmount())
                                        , 48) + "\n");

                            }
                            if (vo != null && vo.getEmiAmount() != 0.0) {

                                scriptBuffer.append("*text l "
                                        + getfinalString(
                                        "TOTAL AMT(WITH INT):",
                                        UtilManager.getEMIAmountWithInterest(vo.getAmount(), vo.getEmiPercentage())
                                        , 48) + "\n");
                            }
                            scriptBuffer.append("*text l                       " + "\n");


                            // Sends the EMI body script as GBK bytes; the returned result is not
                            // kept.
                            printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS);


                        } else {


                            scriptBuffer.append("!asc sn\n");
                            scriptBuffer.append("!yspace 8\n");

                            // Non-EMI receipts print the same getAmount() value as both BASE AMT
                            // and TOTAL AMOUNT, with a rule line between them. The total row ends
                            // with an extra blank line.
                            if (vo != null && vo.getAmount() != 0.0) {
                                scriptBuffer.append("*text l " + getfinalString("BASE AMT:", UtilManager.getRupeeAmount(vo.getAmount()), 48) + "\n");
                            }


                            scriptBuffer.append("*line" + "\n");
                            if (vo != null && vo.getAmount() != 0.0) {
                                scriptBuffer.append("*text l " + getfinalString("TOTAL AMOUNT:", UtilManager.getRupeeAmount(vo.getAmount()), 48) + "\n\n");
                            }

                        }


                        // This result alone drives the paper-roll message below. A failure posts
                        // ERROR_MESSAGE and disconnects, but execution still continues into the
                        // footer.
                        PrinterResult printerResult = printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS);

                        if (!printerResult.equals(PrinterResult.SUCCESS)) {

                            handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, "Insert paper roll"));
                            n910Util.disconnect();


                        }


                        // One-line feed, then a 120 ms pause before the footer. The sleep is not
                        // wrapped here, so an interrupt reaches run()'s catch as a print failure.
                        printer.paperThrow(ThrowType.BY_LINE, 1);
                        Thread.sleep(120);
                        // The footer is a separate buffer sent by its own printByScript call, so a
                        // signature bitmap printed while it is being built comes out above the
                        // footer text.
                        StringBuffer decleration = new StringBuffer();
                        decleration.append("!hz l\n !asc l\n");
                        decleration.append("!yspace 6\n");
                        decleration.append("!hz n\n !asc n\n");
                        decleration.append("!asc sn\n");
                        decleration.append("!yspace 1\n");



                        // A PIN-verified receipt prints both the PIN confirmation and the
                        // signature prompt. Otherwise a stored signature image, when present and
                        // non-empty, is decoded and printed at once, followed in the script by a
                        // rule line and the prompt.
                        if (vo != null && vo.isPinVerified()) {
                            decleration.append("*text c PIN VERIFIED OK\n");
                            decleration.append("*text c SIGNATURE REQUIRED\n");

                        } else {

                            if (vo != null && vo.getSignatureImage() != null && vo.getSignatureImage().length > 0) {

                                Bitmap bitmapSignature = BitmapFactory.decodeByteArray(vo.getSignatureImage(), 0, vo.getSignatureImage().length);
                                printer.print(0, UtilManager.getresizedimage(bitmapSignature), 60L, TimeUnit.SECONDS);

                                if (!printerResult.equals(PrinterResult.SUCCESS)) {

                                    handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, "Insert paper roll"));
                                    n910Util.disconnect();
                                }
                            }
                            decleration.append("*line\n");
                            decleration.append("*text c SIGNATURE REQUIRED\n");

                        }
                        // getCardHolderName() is trimmed directly, so a null name throws into the
                        // catch and the footer is never sent.
                        decleration.append("*text c " + vo.getCardHolderName().trim() + "\n");
                        decleration.append("*text l                       " + "\n");
                        decleration.append("!asc sn\n");
                        decleration.append("!yspace 3\n");
                        decleration.append("*text c I AGREE TO PAY AS PER\n");
                        decleration.append("*text c CARD ISSUER AGREEMENT\n");
                        decleration.append("*text l                       \n");
                        decleration.append("!asc sn\n");
                        decleration.append("!yspace 3\n");

                        // The flag given to the constructor decides which copy marker prints; both
                        // markers are centered.
                        if (customerCopy) {
                            decleration.append("*text c *****CUSTOMER COPY*****\n");
                        } else {
                            decleration.append("*text c *****MERCHANT COPY*****\n");
                        }
                        // The version text comes from the host application's PackageInfo. If the
                        // lookup throws NameNotFoundException, it is only logged and the version
                        // line is left out.
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            String version = pInfo.versionName;
                            decleration.append("*text c Version " + version + "\n");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        decleration.append("*text c Powered by Payswiff\n");

                        PrinterResult declarationResult = printer.printByScript(PrintContext.defaultContext(), decleration.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS);

                        // On success it feeds two lines and posts its own SUCCESS message. On
                        // either outcome the connection is then closed here, and after the switch
                        // run() posts SUCCESS and disconnects once more.
                        if (declarationResult.equals(PrinterResult.SUCCESS)) {
                            printer.paperThrow(ThrowType.BY_LINE, 2);
                            handler.sendMessage(Message.obtain(handler, SUCCESS, "Printed image successfully!"));


                        } else {
                            handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, "Insert paper roll"));
                            n910Util.disconnect();

                        }
                        n910Util.disconnect();

                        break;

                    case 4:


                        // 32-column layout with an enlarged merchant header sent as its own
                        // script. For CashAtPOS it prints an acquirer image taken from the receipt
                        // instead of the bundled logos.
                        StringBuffer merchantScriptBuffer = new StringBuffer();
                        // Requires a CashAtPOS type and non-empty acquirer image bytes, which are
                        // decoded with BitmapFactory and printed before any text.
                        if (vo.getTransactionType().equalsIgnoreCase("CashAtPOS") && vo != null && vo.getAcquirerImage() != null && vo.getAcquirerImage().length > 0) {


                            Bitmap bitmapSignature = BitmapFactory.decodeByteArray(vo.getAcquirerImage(), 0, vo.getAcquirerImage().length);

                            PrinterResult printResult = printer.print(0, UtilManager.getresizedimage(bitmapSignature), 60L, TimeUnit.SECONDS);

                            // Only this image print is checked in this layout. A failure throws
                            // with the paper-roll text, which run() replaces with its fixed "Print
                            // failed" message.
                            if (!printResult.equals(PrinterResult.SUCCESS)) {

                                throw new Exception("Insert paper roll");

                            }
                        } else if (printImage != null) {
                            printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS);
                        } else {
                            printImage = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.payswiff);
                            printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS);
                        }


                        // The !NLFONT directive is added only for a non-empty name, but the name
                        // line and the address line are appended unconditionally. The whole header
                        // goes out in the single printByScript call that ends this block.
                        if (vo != null && vo.getMerchantName() != null && vo.getMerchantAddress() != null) {

                            merchantName = vo.getMerchantName();
                            merchantAddress = vo.getMerchantAddress();


                            if (!UtilManager.checkStringNull(merchantName).isEmpty()) {
                                merchantScriptBuffer.append("!NLFONT 1 2 0\n");


                            }
                            merchantScriptBuffer.append("*text c " + merchantName + "\n");

                            merchantScriptBuffer.append("!asc l\n");


                            // Font settings go through the Printer API, not the script: word stock
                            // PIX_16 with DOUBLE height and width for Western text. They are
                            // applied before the header script is sent.
                            printer.setWordStock(WordStockType.PIX_16);
                            printer.setFontType(LiteralType.WESTERN, FontSettingScope.HEIGHT, FontType.DOUBLE);
                            printer.setFontType(LiteralType.WESTERN, FontSettingScope.WIDTH, FontType.DOUBLE);


                            if (!UtilManager.checkStringNull(merchantAddress).isEmpty()) {
                                merchantScriptBuffer.append("!hz S\n !asc S\n");
                            }
                            merchantScriptBuffer.append("*text c " + merchantAddress + "\n");

                            merchantScriptBuffer.append("*text l                       " + "\n");

                            printer.printByScript(PrintContext.defaultContext(), merchantScriptBuffer.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS);
                        }


                        // The details block resets the width to NORMAL for its 32-column rows and
                        // uses a buffer separate from the header's.
                        StringBuffer detailsScriptBuffer = new StringBuffer();
                        printer.setWordStock(WordStockType.PIX_16);
                        printer.setFontType(LiteralType.WESTERN, FontSettingScope.WIDTH, FontType.NORMAL);
                        detailsScriptBuffer.append("!hz S\n !asc S\n");
                        detailsScriptBuffer.append("!yspace 8\n");


                        if (vo != null && !UtilManager.checkStringNull(vo.getDate()).isEmpty() && !UtilManager.checkStringNull(vo.getTime()).isEmpty()) {


                            detailsScriptBuffer.append("*text l "
                                    + getfinalString(
                                    "DATE:" + vo.getDate(),
                                    "TIME:" + vo.getTime(), 32) + "\n");

                        }
                        if (vo != null && !UtilManager.checkStringNull(vo.getAcqMerchantId()).isEmpty() && !UtilManager.checkStringNull(vo.getAcqTerminalId()).isEmpty()) {


                            detailsScriptBuffer.append("*text l "
                                    + getfinalString(
                                    "MID:" + vo.getAcqMerchantId(),
                                    "TID:" + vo.getAcqTerminalId(), 32) + "\n");

                        }


                        if (vo != null && !UtilManager.checkStringNull(vo.getGatwayReceiptNumber()).isEmpty()) {


                            detailsScriptBuffer.append("*text l "
                                    + "INVOICE:" + vo.getGatwayReceiptNumber() + "\n");

                        }
                        if (vo != null && !UtilManager.checkStringNull(vo.getMerchantRefno()).isEmpty()) {


                            detailsScriptBuffer.append("*text l "
                                    + "TRANSACTION NO:" + vo.getMerchantRefno() + "\n");

                        }
                        detailsScriptBuffer.append("!hz l\n !asc S\n");
                        if (!UtilManager.checkStringNull(vo.getTransactionType()).isEmpty()) {
                            detailsScriptBuffer.append("*text c " + vo.getTransactionType() + "\n");

                        }
                        if (vo != null && !UtilManager.checkStringNull(vo.getCardType()).isEmpty() && !UtilManager.checkStringNull(vo.getCardBrand()).isEmpty()) {
                            detailsScriptBuffer.append("*text c " + vo.getCardType() + " " + vo.getCardBrand() + "\n");
                        } else if (vo != null && !UtilManager.checkStringNull(vo.getCardType()).isEmpty()) {
                            detailsScriptBuffer.append("*text c " + vo.getCardType() + "\n");
                        } else if (vo != null && !UtilManager.checkStringNull(vo.getCardBrand()).isEmpty()) {
                            detailsScriptBuffer.append("*text c " + vo.getCardBrand() + "\n");
                        }


                        detailsScriptBuffer.append("!hz l\n !asc S\n");
                        detailsScriptBuffer.append("!yspace 8\n");
                        cardtype = vo.getCardMode();


                        // Unlike the 48-column layout, card, auth code, RRN and AID each get a row
                        // of their own here.
                        if (vo != null && !UtilManager.checkStringNull(vo.getCardNumber()).isEmpty() && !UtilManager.checkStringNull(cardtype).isEmpty()) {


                            detailsScriptBuffer.append("*text l "
                                    + getfinalString(
                                    "CARD:",
                                    "XXXXXXXXXXXX" + vo.getCardNumber() + "[" + cardtype + "]", 32) + "\n");
                        }

                        if (vo != null && !UtilManager.checkStringNull(vo.getAuthCode()).isEmpty()) {

                            detailsScriptBuffer.append("*text l "
                                    + getfinalString("AUTH CODE:",
                                    vo.getAuthCode(), 32) + "\n");

                        }

                        if (vo != null && !UtilManager.checkStringNull(vo.getGatwayReceiptNumber()).isEmpty()) {

                            detailsScriptBuffer.append("*text l "
                                    + getfinalString("RRN:",
                                    vo.getGatwayReceiptNumber(), 32) + "\n");

                        }

                        if (vo != null && !UtilManager.checkStringNull(vo.getAid()).isEmpty()) {

                            detailsScriptBuffer.append("*text l "
                                    + getfinalString("AID:",
                                    vo.getAid(), 32) + "\n");

                        }
                        // The TVR/TSI row appears only when both values exist; there is no
                        // fallback to either one alone.
                        if (vo != null && !UtilManager.checkStringNull(vo.getTvr()).isEmpty() && !UtilManager.checkStringNull(vo.getTsi()).isEmpty()) {


                            detailsScriptBuffer.append("*text l "
                                    + getfinalString(
                                    "TVR:" + vo.getTvr(),
                                    "TSI:" + vo.getTsi(), 32) + "\n");

                        }


                        if (vo != null && !UtilManager.checkStringNull(vo.getTc()).isEmpty()) {
                            detailsScriptBuffer.append("*text l "
                                    + getfinalString("TC:",
                                    vo.getTc(), 32) + "\n");

                        }


                        // Each entry becomes one upper-cased key/value row. Iteration follows
                        // HashMap order, which is unspecified, so row order can differ between
                        // runs. A null value throws on toUpperCase.
                        if (optionalData != null && optionalData.size() > 0) {

                            detailsScriptBuffer.append("!hz l\n !asc S\n");
                            detailsScriptBuffer.append("!yspace 8\n");

                            for (Object key : optionalData.keySet()) {
                                String value = optionalData.get(key);
                                detailsScriptBuffer.append("*text l "
                                        + getfinalString(
                                        key.toString().toUpperCase(),
                                        value.toUpperCase(), 32) + "\n");
                            }

                        }
                        detailsScriptBuffer.append("*text l                       " + "\n");


                        // Same EMI rows as the 48-column layout, padded to 32 columns instead.
                        if (vo.getTransactionType().equalsIgnoreCase("EMI")) {


                            detailsScriptBuffer.append("!hz l\n !asc S\n");
                            detailsScriptBuffer.append("!yspace 8\n");


                            if (vo != null && vo.getAmount() != 0.0) {
                                detailsScriptBuffer.append("*text l " + getfinalString("BASE AMT:", UtilManager.getRupeeAmount(vo.getAmount()), 32) + "\n");
                            }
                            detailsScriptBuffer.append("*line" + "\n");
                            detailsScriptBuffer.append("*text c " + " EMI DETAILS" + "\n");
                            detailsScriptBuffer.append("*line" + "\n");

                            if (vo != null && !UtilManager.checkStringNull(vo.getEmiBankName()).isEmpty()) {


                                detailsScriptBuffer.append("*text l "
                                        + getfinalString("BANK:", vo.getEmiBankName(), 32) + "\n");
                            }
                            if (vo != null && vo.getEmiTenure() != 0) {


                                detailsScriptBuffer.append("*text l "
                                        + getfinalString(
                                        "TENURE:", String.valueOf(vo.getEmiTenure())
                                        , 32) + "\n");
                            }
                            if (vo != null && vo.getEmiPercentage() != 0.0) {


                                detailsScriptBuffer.append("*text l "
                                        + getfinalString(
                                        "INTEREST RATE:", String.valueOf(vo.getEmiPercentage()) + "%"
                                        , 32) + "\n");

                            }


                            if (vo != null && vo.getEmiAmount() != 0.0) {


                                detailsScriptBuffer.append("*text l "
                                        + getfinalString(
                                        "MONTHLY INSTALLMENT:", UtilManager.getRupeeAmount(vo.getEmiAmount())
                                        , 32) + "\n");

                            }
                            if (vo != null && vo.getEmiAmount() != 0.0) {

                                detailsScriptBuffer.append("*text l "
                                        + getfinalString(
                                        "TOTAL AMT(WITH INT):",
                                        UtilManager.getEMIAmountWithInterest(vo.getAmount(), vo.getEmiPercentage())
                                        , 32) + "\n");
                            }
                            detailsScriptBuffer.append("*text l                       " + "\n");


                        } else {


                            detailsScriptBuffer.append("!hz l\n !asc S\n");
                            detailsScriptBuffer.append("!yspace 8\n");

                            if (vo != null && vo.getAmount() != 0.0) {
                                detailsScriptBuffer.append("*text l " + getfinalString("BASE AMT:", UtilManager.getRupeeAmount(vo.getAmount()), 32) + "\n");
                            }


                            detailsScriptBuffer.append("*line" + "\n");
                            if (vo != null && vo.getAmount() != 0.0) {
                                detailsScriptBuffer.append("*text l " + getfinalString("TOTAL AMOUNT:", UtilManager.getRupeeAmount(vo.getAmount()), 32) + "\n\n");
                            }

                            printer.printByScript(PrintContext.defaultContext(), detailsScriptBuffer.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS);
                        }

                        // Here the sleep is wrapped, so an interrupt is only logged and the footer
                        // still prints.
                        printer.paperThrow(ThrowType.BY_LINE, 1);
                        try {
                            Thread.sleep(120);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // This footer buffer mirrors the 48-column footer, with its own directive
                        // lines.
                        StringBuffer declarationScriptBuffer = new StringBuffer();
                        declarationScriptBuffer.append("!hz l\n !asc l\n");
                        declarationScriptBuffer.append("!yspace 6\n");
                        declarationScriptBuffer.append("!hz n\n !asc n\n");
                        declarationScriptBuffer.append("!yspace 1\n");


                        if (vo != null && vo.isPinVerified()) {
                            declarationScriptBuffer.append("*text c PIN VERIFIED OK\n");
                            declarationScriptBuffer.append("*text c SIGNATURE REQUIRED\n");

                        } else {

                            // The signature bitmap prints immediately, above the footer text; its
                            // result is not checked.
                            if (vo != null && vo.getSignatureImage() != null && vo.getSignatureImage().length > 0) {

                                Bitmap bitmapSignature = BitmapFactory.decodeByteArray(vo.getSignatureImage(), 0, vo.getSignatureImage().length);
                                printer.print(0, UtilManager.getresizedimage(bitmapSignature), 60L, TimeUnit.SECONDS);
                            }
                            declarationScriptBuffer.append("*line\n");
                            declarationScriptBuffer.append("*text c SIGNATURE REQUIRED\n");

                        }
                        // As in the other layouts, a null card-holder name throws here into
                        // run()'s catch.
                        declarationScriptBuffer.append("*text c " + vo.getCardHolderName().trim() + "\n");
                        declarationScriptBuffer.append("*text l                       \n");
                        declarationScriptBuffer.append("!hz l\n !asc S\n");
                        declarationScriptBuffer.append("!yspace 3\n");
                        declarationScriptBuffer.append("*text c I AGREE TO PAY AS PER\n");
                        declarationScriptBuffer.append("*text c CARD ISSUER AGREEMENT\n");
                        declarationScriptBuffer.append("*text l                       " + "\n");
                        declarationScriptBuffer.append("!hz l\n !asc S\n");
                        declarationScriptBuffer.append("!yspace 3\n");

                        if (customerCopy) {
                            declarationScriptBuffer.append("*text c *****CUSTOMER COPY*****\n");
                        } else {
                            declarationScriptBuffer.append("*text c *****MERCHANT COPY*****\n");
                        }
                        // A failed package lookup is only logged, and the version line is left
                        // out.
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            String version = pInfo.versionName;
                            declarationScriptBuffer.append("*text c Version " + version + "\n");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        declarationScriptBuffer.append("*text c Powered by Payswiff\n");
                        // The footer result is not inspected in this layout. run() reports SUCCESS
                        // after the switch unless something threw.
                        printer.printByScript(PrintContext.defaultContext(), declarationScriptBuffer.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS);


                        printer.paperThrow(ThrowType.BY_LINE, 2);


                        break;
                    default:


                        break;
                }


                handler.sendMessage(Message.obtain(handler, SUCCESS, "SUCCESS"));
                n910Util.disconnect();


            } catch (Exception e) {
                e.printStackTrace();
                n910Util.disconnect();
                handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, "Print failed"));

            }
        }

    }

    /**
     * Prints the receipt in three passes on the same printer. First the header image, then the
     * body script at 32 columns, then, after a one-line feed and a short pause, the signature and
     * footer script, followed by a two-line feed. A print call that does not succeed throws, so it
     * reaches run()'s failure message, as do exceptions from the printer calls or from GBK encoding.
     */
    private void defaultPrintReceipt() throws Exception {


        // Collects the whole body (merchant, transaction, card, optional and EMI or amount rows)
        // and sends it in one printByScript call near the end.
        StringBuffer scriptBuffer = new StringBuffer();
        printer.setWordStock(WordStockType.PIX_16);
        printer.setFontType(LiteralType.WESTERN, FontSettingScope.WIDTH, FontType.NORMAL);

        // Every logo print goes through printed(), so a failed image print aborts before any text
        // is sent. A CashAtPOS receipt whose acquirer name matches neither substring prints no
        // logo and carries on.
        if (vo.getTransactionType().equalsIgnoreCase("CashAtPOS")) {

            if (vo.getAcqName().contains("Axis")) {

                printImage = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.axisbank);
                printed(printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS));
            } else if (vo.getAcqName().contains("RBL")) {
                printImage = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.rblbank);
                printed(printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS));
            }
        } else {

            // A caller-supplied bitmap wins; otherwise the bundled default drawable is decoded,
            // stored into printImage and printed.
            if (printImage != null) {
                printed(printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS));
            } else {
                printImage = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.payswiff);
                printed(printer.print(0, UtilManager.getresizedimage(printImage), 60L, TimeUnit.SECONDS));
            }
        }
        // Both merchant fields must be non-null for the block to appear. Each line then prints
        // only if non-empty after UtilManager.checkStringNull.
        if (vo != null && vo.getMerchantName() != null && vo.getMerchantAddress() != null) {

            merchantName = vo.getMerchantName();
            merchantAddress = vo.getMerchantAddress();
            // The same four-line directive group (!hz l/!asc l, !yspace 6, !hz n/!asc n, !yspace
            // 1) is appended verbatim before each section and in the footer. Changing section
            // spacing means editing every copy.
            scriptBuffer.append("!hz l\n !asc l\n");
            scriptBuffer.append("!yspace 6\n");
            scriptBuffer.append("!hz n\n !asc n\n");
            scriptBuffer.append("!yspace 1\n");
            if (!UtilManager.checkStringNull(merchantName).isEmpty()) {
                scriptBuffer.append("*text c " + merchantName + "\n");

            }
            if (!UtilManager.checkStringNull(merchantAddress).isEmpty()) {
                scriptBuffer.append("*text c " + merchantAddress + "\n");
            }


            scriptBuffer.append("*text l                       " + "\n");

        }
        scriptBuffer.append("!hz l\n !asc l\n");
        scriptBuffer.append("!yspace 6\n");
        scriptBuffer.append("!hz n\n !asc n\n");
        scriptBuffer.append("!yspace 1\n");


        // At width 32, "MID:" with an 8-character id (12) and "TID:" with an 8-character id (12)
        // get 32 - 24 = 8 spaces. If the two parts reach 32 or more, for example 18 + 14, they are
        // joined with no space at all.
        if (vo != null && !UtilManager.checkStringNull(vo.getDate()).isEmpty() && !UtilManager.checkStringNull(vo.getTime()).isEmpty()) {


            scriptBuffer.append("*text l "
                    + getfinalString(
                    "DATE:" + vo.getDate(),
                    "TIME:" + vo.getTime(), 32) + "\n");

        }
        if (vo != null && !UtilManager.checkStringNull(vo.getAcqMerchantId()).isEmpty() && !UtilManager.checkStringNull(vo.getAcqTerminalId()).isEmpty()) {


            scriptBuffer.append("*text l "
                    + getfinalString(
                    "MID:" + vo.getAcqMerchantId(),
                    "TID:" + vo.getAcqTerminalId(), 32) + "\n");

        }


        // Invoice and transaction number rows are not padded; the label runs straight into the
        // value.
        if (vo != null && !UtilManager.checkStringNull(vo.getGatwayReceiptNumber()).isEmpty()) {


            scriptBuffer.append("*text l "
                    + "INVOICE:" + vo.getGatwayReceiptNumber() + "\n");

        }
        if (vo != null && !UtilManager.checkStringNull(vo.getMerchantRefno()).isEmpty()) {


            scriptBuffer.append("*text l "
                    + "TRANSACTION NO:" + vo.getMerchantRefno() + "\n");

        }
        // The mode and type lines are preceded by a different directive pair than the surrounding
        // sections.
        scriptBuffer.append("!hz l\n !asc S\n");
        if (!UtilManager.checkStringNull(vo.getTransactionMode()).isEmpty()) {
            scriptBuffer.append("*text c " + vo.getTransactionMode() + "\n");

        }
        if (!UtilManager.checkStringNull(vo.getTransactionType()).isEmpty()) {
            scriptBuffer.append("*text c " + vo.getTransactionType() + "\n");

        }
        // Type and brand share a line when both exist; otherwise whichever is present prints
        // alone.
        if (vo != null && !UtilManager.checkStringNull(vo.getCardType()).isEmpty() && !UtilManager.checkStringNull(vo.getCardBrand()).isEmpty()) {
            scriptBuffer.append("*text c " + vo.getCardType() + " " + vo.getCardBrand() + "\n");
        } else if (vo != null && !UtilManager.checkStringNull(vo.getCardType()).isEmpty()) {
            scriptBuffer.append("*text c " + vo.getCardType() + "\n");
        } else if (vo != null && !UtilManager.checkStringNull(vo.getCardBrand()).isEmpty()) {
            scriptBuffer.append("*text c " + vo.getCardBrand() + "\n");
        }

        scriptBuffer.append("!hz l\n !asc l\n");
        scriptBuffer.append("!yspace 6\n");
        scriptBuffer.append("!hz n\n !asc n\n");
        scriptBuffer.append("!yspace 1\n");
        // The card mode is copied into the cardtype field for the card row below.
        cardtype = vo.getCardMode();


        // The card row needs both number and mode. The value is the number as returned plus the
        // mode in brackets: number "1234" with mode "CHIP" gives "1234[CHIP]", padded to the right
        // after "CARD:" to fill 32 columns.
        if (vo != null && !UtilManager.checkStringNull(vo.getCardNumber()).isEmpty() && !UtilManager.checkStringNull(cardtype).isEmpty()) {


            scriptBuffer.append("*text l "
                    + getfinalString(
                    "CARD:", vo.getCardNumber() + "[" + cardtype + "]", 32) + "\n");
        }

        // Auth code, RRN and AID each print on their own row whenever present.
        if (vo != null && !UtilManager.checkStringNull(vo.getAuthCode()).isEmpty()) {

            scriptBuffer.append("*text l "
                    + getfinalString("AUTH CODE:",
                    vo.getAuthCode(), 32) + "\n");

        }

        // The RRN row shows the same getGatwayReceiptNumber value as the INVOICE row above.
        if (vo != null && !UtilManager.checkStringNull(vo.getGatwayReceiptNumber()).isEmpty()) {

            scriptBuffer.append("*text l "
                    + getfinalString("RRN:",
                    vo.getGatwayReceiptNumber(), 32) + "\n");

        }

        if (vo != null && !UtilManager.checkStringNull(vo.getAid()).isEmpty()) {

            scriptBuffer.append("*text l "
                    + getfinalString("AID:",
                    vo.getAid(), 32) + "\n");

        }
        // TVR and TSI print only as a pair; with either one missing, the row is dropped.
        if (vo != null && !UtilManager.checkStringNull(vo.getTvr()).isEmpty() && !UtilManager.checkStringNull(vo.getTsi()).isEmpty()) {


            scriptBuffer.append("*text l "
                    + getfinalString(
                    "TVR:" + vo.getTvr(),
                    "TSI:" + vo.getTsi(), 32) + "\n");

        }


        // TC is padded between its label and its value, unlike the 48-column layout, which joins
        // them on the left.
        if (vo != null && !UtilManager.checkStringNull(vo.getTc()).isEmpty()) {
            scriptBuffer.append("*text l "
                    + getfinalString("TC:",
                    vo.getTc(), 32) + "\n");

        }


        // The map's keys and values are upper-cased, and rows follow HashMap iteration order,
        // which is unspecified. A null value throws NullPointerException on toUpperCase, which
        // aborts the receipt.
        if (optionalData != null && optionalData.size() > 0) {

            scriptBuffer.append("!hz l\n !asc l\n");
            scriptBuffer.append("!yspace 6\n");
            scriptBuffer.append("!hz n\n !asc n\n");
            scriptBuffer.append("!yspace 1\n");

            for (Object key : optionalData.keySet()) {
                String value = optionalData.get(key);
                scriptBuffer.append("*text l "
                        + getfinalString(
                        key.toString().toUpperCase(),
                        value.toUpperCase(), 32) + "\n");
            }

        }
        scriptBuffer.append("*text l                       " + "\n");


        // The case-insensitive EMI check picks the installment section; every other type gets base
        // and total rows.
        if (vo.getTransactionType().equalsIgnoreCase("EMI")) {


            scriptBuffer.append("!hz l\n !asc l\n");
            scriptBuffer.append("!yspace 6\n");
            scriptBuffer.append("!hz n\n !asc n\n");
            scriptBuffer.append("!yspace 1\n");


            // A zero base amount removes the row; formatting is left to
            // UtilManager.getRupeeAmount.
            if (vo != null && vo.getAmount() != 0.0) {
                scriptBuffer.append("*text l " + getfinalString("BASE AMT:", UtilManager.getRupeeAmount(vo.getAmount()), 32) + "\n");
            }
            scriptBuffer.append("*line" + "\n");
            scriptBuffer.append("*text c " + " EMI DETAILS" + "\n");
            scriptBuffer.append("*line" + "\n");

            if (vo != null && !UtilManager.checkStringNull(vo.getEmiBankName()).isEmpty()) {


                scriptBuffer.append("*text l "
                        + getfinalString("BANK:", vo.getEmiBankName(), 32) + "\n");
            }
            // Zero tenure is treated as absent; otherwise the integer prints as is.
            if (vo != null && vo.getEmiTenure() != 0) {


                scriptBuffer.append("*text l "
                        + getfinalString(
                        "TENURE:", String.valueOf(vo.getEmiTenure())
                        , 32) + "\n");
            }
            // A 0.0 rate is treated as absent. Otherwise String.valueOf plus "%" prints, for
            // example, 12.5 as "12.5%".
            if (vo != null && vo.getEmiPercentage() != 0.0) {


                scriptBuffer.append("*text l "
                        + getfinalString(
                        "INTEREST RATE:", String.valueOf(vo.getEmiPercentage()) + "%"
                        , 32) + "\n");

            }


            // Both the installment and the interest-inclusive total depend on a non-zero EMI
            // amount. The total is derived from the base amount and the rate, not from the
            // installment.
            if (vo != null && vo.getEmiAmount() != 0.0) {


                scriptBuffer.append("*text l "
                        + getfinalString(
                        "MONTHLY INSTALLMENT:", UtilManager.getRupeeAmount(vo.getEmiAmount())
                        , 32) + "\n");

            }
            if (vo != null && vo.getEmiAmount() != 0.0) {

                scriptBuffer.append("*text l "
                        + getfinalString(
                        "TOTAL AMT(WITH INT):",
                        UtilManager.getEMIAmountWithInterest(vo.getAmount(), vo.getEmiPercentage())
                        , 32) + "\n");
            }
            scriptBuffer.append("*text l                       " + "\n");


            // Each branch sends the full body buffer exactly once through printed(), so a failed
            // body print throws before the feed and the footer.
            printed(printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS));
        } else {


            scriptBuffer.append("!hz l\n !asc l\n");
            scriptBuffer.append("!yspace 6\n");
            scriptBuffer.append("!hz n\n !asc n\n");
            scriptBuffer.append("!yspace 1\n");

            // Base and total show the same getAmount() value on either side of a rule line, and
            // both are skipped when the amount is 0.0.
            if (vo != null && vo.getAmount() != 0.0) {
                scriptBuffer.append("*text l " + getfinalString("BASE AMT:", UtilManager.getRupeeAmount(vo.getAmount()), 32) + "\n");
            }


            scriptBuffer.append("*line" + "\n");
            if (vo != null && vo.getAmount() != 0.0) {
                scriptBuffer.append("*text l " + getfinalString("TOTAL AMOUNT:", UtilManager.getRupeeAmount(vo.getAmount()), 32) + "\n\n");
            }

            printed(printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS));
        }

        // One-line feed and a 120 ms pause between body and footer. An interrupt is only logged
        // and printing goes on.
        printer.paperThrow(ThrowType.BY_LINE, 1);
        try {
            Thread.sleep(120);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The footer is built in its own buffer, so the signature bitmap printed while it is being
        // built lands between body and footer on paper.
        StringBuffer decleration = new StringBuffer();
        decleration.append("!hz l\n !asc l\n");
        decleration.append("!yspace 6\n");
        decleration.append("!hz n\n !asc n\n");
        decleration.append("!yspace 1\n");


        // PIN-verified receipts print both the confirmation and the signature prompt. Other
        // receipts print a stored signature image first, when there are bytes, then a rule line
        // and the prompt.
        if (vo != null && vo.isPinVerified()) {
            decleration.append("*text c PIN VERIFIED OK\n");
            decleration.append("*text c SIGNATURE REQUIRED\n");

        } else {

            if (vo != null && vo.getSignatureImage() != null && vo.getSignatureImage().length > 0) {

                Bitmap bitmapSignature = BitmapFactory.decodeByteArray(vo.getSignatureImage(), 0, vo.getSignatureImage().length);
                // The signature print goes through printed(), so a failure here stops the receipt
                // before any footer text is sent.
                printed(printer.print(0, UtilManager.getresizedimage(bitmapSignature), 60L, TimeUnit.SECONDS));
            }
            decleration.append("*line\n");
            decleration.append("*text c SIGNATURE REQUIRED\n");

        }
        // A null card-holder name throws here, before the footer script is sent.
        decleration.append("*text c " + vo.getCardHolderName().trim() + "\n");
        decleration.append("*text l                       " + "\n");
        decleration.append("!hz l\n !asc S\n");
        decleration.append("!yspace 3\n");
        decleration.append("*text c I AGREE TO PAY AS PER\n");
        decleration.append("*text c CARD ISSUER AGREEMENT\n");
        decleration.append("*text l                       " + "\n");
        decleration.append("!hz l\n !asc S\n");
        decleration.append("!yspace 3\n");

        // The constructor flag picks the copy marker printed above the version line.
        if (customerCopy) {
            decleration.append("*text c *****CUSTOMER COPY*****\n");
        } else {
            decleration.append("*text c *****MERCHANT COPY*****\n");
        }
        // A NameNotFoundException is only logged and the version line is omitted; the rest of the
        // footer still prints.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            decleration.append("*text c Version " + version + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        decleration.append("*text c Powered by Payswiff\n");
        // A failed footer print throws through printed() before the final feed.
        printed(printer.printByScript(PrintContext.defaultContext(), decleration.toString().getBytes("GBK"), 60L, TimeUnit.SECONDS));


        // The final two-line feed's result is not checked.
        printer.paperThrow(ThrowType.BY_LINE, 2);

    }

    // A print call that does not succeed (out of paper, a printer error) ends the receipt in
    // run()'s failure message.
    private void printed(PrinterResult result) throws Exception {
        // SUCCESS is the receiver of equals, so a null result passes this comparison as a failure
        // and then throws from result.toString(). It is still an exception caught by run().
        if (!PrinterResult.SUCCESS.equals(result)) {
            throw new Exception(result.toString());
        }
    }

    // Joins key and value, padding with spaces between them to fill the given line width.
    private String getfinalString(String key, String value, int paperlength) {
        // A null key or value throws NullPointerException on length(). Callers pass "" for a
        // missing side instead.
        int charsintoKey = key.length();
        int charsintoValue = value.length();
        int totalChars = paperlength;
        StringBuffer sb = new StringBuffer();
        sb.append(key);
        int diff = 0;
        // Padding happens only when the combined length is strictly below the width. Key "AID:"
        // (4) with a 10-character value at width 32 gets 32 - 14 = 18 spaces, exactly 32
        // characters. At 32 or more the value is appended with no separator, and nothing is
        // truncated.
        if (charsintoKey + charsintoValue < totalChars) {
            diff = totalChars - (charsintoKey + charsintoValue);
            for (int i = 0; i < diff; i++) {
                sb.append(" ");
            }
            sb.append(value);
        } else {
            sb.append(value);
        }

        return sb.toString();
    }


}
