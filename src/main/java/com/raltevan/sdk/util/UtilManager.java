/*
 * Static helpers that build host URLs from the stored address, store the transaction source, turn
 * error bodies into display text, and format amounts and images for receipts. Each URL call reads
 * SharedPreferences afresh through a new SharedPreferenceDataUtil, so a changed address applies on
 * the next call. getHostURL uses the context that Configurations stored.
 */
package com.raltevan.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.response.Response;

import java.util.Date;
import java.util.Locale;

import unnamed.AppLogger;
import unnamed.PaymentLogger;

/**
 * Host addresses, error texts and receipt formatting. Every host URL is built on the address
 * stored by PaymentInitialization.setIPandPort ("ip:port").
 */
public class UtilManager implements PaymentTransactionConstants {

    private static final String SCHEME = "http://";

    /** Printable width of the receipt printer in dots. */
    private static final int PRINTER_WIDTH = 384;

    private static final PaymentLogger logger = new AppLogger(UtilManager.class);

    /** Set by {@link Configurations}; read where no Context is passed. */
    static volatile Context configuredContext;

    public static String getHostPaymentURL(Context context) {
        return SCHEME + new SharedPreferenceDataUtil(context).getIPandPort();
    }

    /** The receipt and signature host. */
    public static String getHostPaymentSigURL(Context context) {
        return SCHEME + new SharedPreferenceDataUtil(context).getIPandPort();
    }

    /** The micro ATM host. */
    public static String getHostMicroAtmURL(Context context) {
        return SCHEME + new SharedPreferenceDataUtil(context).getIPandPort();
    }

    /** The host of the context given to the last {@link Configurations}. */
    public static String getHostURL() {
        Context context = configuredContext;
        // The field is read once into a local so the null check and the use see the same context;
        // before any Configurations is built the result is null.
        return context == null ? null : getHostPaymentURL(context);
    }

    /**
     * Stores the transaction source (app name, app version and SDK version) that later requests
     * carry, and returns it.
     */
    public static String setTxnsSource(Context context, String appName, String appVersion) {
        // For app "Shop" at version "2.1" the source is "Shop|2.1|" followed by SDKVERSION.
        String source = appName + "|" + appVersion + "|" + SDKVERSION;
        SharedPreferenceDataUtil prefs = new SharedPreferenceDataUtil(context);
        prefs.setTxnSource(source);
        // update writes the staged source now, so any later SharedPreferenceDataUtil reads it.
        prefs.update();
        return source;
    }

    public static String getErrorMessage(int httpStatus) {
        // For status 500 the text is "500 : " followed by SOMETHING_WENT_WRONG.
        return httpStatus + " : " + SOMETHING_WENT_WRONG;
    }

    /** "message : code" from an error body, logged under the caller's frame. */
    public static String formErrorResponse(StackTraceElement caller, byte[] body) {
        String text = errorMessage(body);
        logger.logDetails(caller, null, "Error response", text);
        return text;
    }

    /** "message : code" from an error body; the general text when the body has none. */
    public static String errorMessage(byte[] body) {
        try {
            Response response = (Response) ObjectMapperUtil.convertJSONToObject(body, new Response());
            // An answer with neither field, such as {} or an unrelated JSON object, counts as
            // having no message; when only one field is present the other prints as "null".
            if (response.getResponseMessage() != null || response.getResponseCode() != null) {
                return response.getResponseMessage() + " : " + response.getResponseCode();
            }
        } catch (ServiceCallException e) {
            // not a JSON answer: fall through to the general text
        }
        return SOMETHING_WENT_WRONG;
    }

    public static String checkStringNull(String value) {
        return value == null ? "" : value;
    }

    /** Scales an image to the printer's width, keeping its proportions. */
    public static Bitmap getresizedimage(Bitmap image) {
        if (image == null || image.getWidth() == 0) {
            return image;
        }
        // A 768×1024 image becomes 384×512; the float product keeps precision, and the minimum of
        // 1 keeps a very wide image from reaching height 0, which createScaledBitmap rejects.
        int height = Math.max(1, Math.round((float) image.getHeight() * PRINTER_WIDTH / image.getWidth()));
        return Bitmap.createScaledBitmap(image, PRINTER_WIDTH, height, true);
    }

    /** The amount with two decimals after "Rs." (the rupee sign is not in the printer's GBK charset). */
    public static String getRupeeAmount(double amount) {
        // Locale.US keeps the decimal point a dot whatever the device locale: 1234.5 prints as
        // "Rs.1234.50".
        return "Rs." + String.format(Locale.US, "%.2f", amount);
    }

    /** The amount with the EMI interest percentage added. */
    public static String getEMIAmountWithInterest(double amount, double percentage) {
        // Simple interest on the whole amount: 1000 at 12 percent gives "Rs.1120.00".
        return getRupeeAmount(amount + amount * percentage / 100);
    }

    public static Date convertStringFormatToDateandTime(long time) {
        return new Date(time);
    }

    /** The PAN with the characters from start (inclusive) to end (exclusive) replaced by mask. */
    public static String getMaskedPAN(String pan, int start, int end, char mask) {
        return CardReaderUtility.getMaskedPAN(pan, start, end, mask);
    }
}
