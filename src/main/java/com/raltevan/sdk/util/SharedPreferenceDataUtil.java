/*
 * Wraps one private SharedPreferences file: getters read straight from the file, while setters
 * only stage changes on a single Editor created with the instance. Staged values are not seen by
 * getters or by other instances until update or commit runs, so a setter must be followed by one
 * of them on the same instance.
 */
package com.raltevan.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltevan.sdk.interfaces.PaymentTransactionConstants;

/**
 * The SDK's stored settings and session (one SharedPreferences file). Setters stage their value
 * on this instance; {@link #update()} or {@link #commit()} writes the staged values.
 */
public class SharedPreferenceDataUtil implements PaymentTransactionConstants {

    /** Name of the SharedPreferences file; keys are PaymentTransactionConstants names (e.g. MERCHANT_ID). */
    static final String PREFS_NAME = "com.raltevan.sdk.prefs";

    private static final String IP_AND_PORT = "ipAndPort";
    private static final String TXN_SOURCE = "txnSource";
    private static final String TIP_FLAG = "tipFlag";
    private static final String N910_AID_AND_CAPK_INJECTED = "n910AidAndCapkInjected";

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public SharedPreferenceDataUtil(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The one Editor lives as long as the instance, so setters called from different methods
        // collect into the same pending batch.
        editor = preferences.edit();
    }

    /** Host address as "ip:port". */
    public String getIPandPort() {
        return preferences.getString(IP_AND_PORT, null);
    }

    public void setIPandPort(String ipAndPort) {
        editor.putString(IP_AND_PORT, ipAndPort);
    }

    /** Writes the staged values. */
    public void update() {
        // SharedPreferences.Editor.commit writes synchronously on the calling thread and returns
        // whether the write succeeded.
        editor.commit();
    }

    /** Writes the staged values. */
    public void commit() {
        editor.commit();
    }

    public Long getMerchantId() {
        return getLong(MERCHANT_ID);
    }

    /** The e-mail address or mobile number the current user signed in with. */
    public String getCurrentUserLoginId() {
        return preferences.getString(USER_LOGIN_ID, null);
    }

    /** The user id stored for a login id (e-mail address or mobile number); null when none is. */
    public Long getUserIdByEmailOrMobileNo(String loginId) {
        // The key is the login id with USER_ID appended, so each login id keeps its own user-id
        // entry.
        return getLong(loginId + USER_ID);
    }

    /** The token stored under a key (user id + "token"). */
    public String getToken(String key) {
        return preferences.getString(key, null);
    }

    public String getTxnSource() {
        return preferences.getString(TXN_SOURCE, null);
    }

    public void setTxnSource(String txnSource) {
        editor.putString(TXN_SOURCE, txnSource);
    }

    public boolean getTipFlag() {
        return preferences.getBoolean(TIP_FLAG, false);
    }

    public boolean getN910AIDANDCAPKInjected() {
        return preferences.getBoolean(N910_AID_AND_CAPK_INJECTED, false);
    }

    public void setN910AIDANDCAPKInjected(boolean injected) {
        editor.putBoolean(N910_AID_AND_CAPK_INJECTED, injected);
    }

    private Long getLong(String key) {
        // contains tells a missing key from a stored 0, giving null when nothing was saved; a
        // value stored under the key as another type makes getLong throw ClassCastException.
        return preferences.contains(key) ? Long.valueOf(preferences.getLong(key, 0L)) : null;
    }
}
