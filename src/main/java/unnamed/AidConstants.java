package unnamed;

/**
 * The applications (AIDs) and their parameters the N910 loads into its EMV kernel. AIDs are the
 * schemes' RIDs (Visa A000000003, Mastercard A000000004, RuPay A000000524) with the product
 * suffix; amounts and limits are n12 (minor units, BCD) or, for the floor limit and threshold,
 * 4-byte binary; TACs are 5 bytes; codes are for India (country and currency 356).
 */
public final class AidConstants {

    private AidConstants() {
    }

    // applications
    public static final byte[] AID_ID_PAYPASS = h("A0000000041010");
    public static final byte[] AID_ID_PAYPASS_MAE = h("A0000000043060");
    public static final byte[] AID_ID_PAYPASS_MAESTRO = h("A0000000042203");
    public static final byte[] AID_ID_MASTER_CONTACT = h("A0000000041010");
    public static final byte[] AID_ID_VISACHIP = h("A0000000031010");
    public static final byte[] AID_ID_SMARTPLUS = h("A0000000032010");
    public static final byte[] AID_ID_V_SMARTPLUS = h("A0000000038010");
    public static final byte[] AID_ID_RUPAYCHIP = h("A0000005241010");
    public static final byte[] AID_ID_RUPAY_DEBIT = h("A0000005241011");
    public static final byte[] AID_ID_MAE = h("A0000005242010");
    public static final byte[] AID_ID_MASTER_MAESTRO_CONTACTLESS = h("A0000000043060");
    public static final byte[] AID_ID_SMARTPLUS_CONTACTLESS = h("A0000000032010");
    public static final byte[] AID_ID_DEBIT_CONTACTLESS = h("A0000000033010");
    public static final byte[] AID_ID_PREPAID_CONTACTLESS = h("A0000000034010");
    public static final byte[] AID_ID_CREDIT_CONTACTLESS = h("A0000000035010");
    public static final byte[] AID_ID_COMMERCIAL_CONTACTLESS = h("A0000000036010");
    public static final byte[] AID_ID_MASTER_CONTACTLESS = h("A0000000041010");
    public static final byte[] AID_ID_VISA_CONTACTLESS = h("A0000000031010");

    // application version numbers (9F09)
    public static final byte[] VERSION_NUMBER = h("0002");
    public static final byte[] VERSION_NUMBER_CHIP = h("0002");
    public static final byte[] VERSION_NUMBER_VISACHIP = h("008C");
    public static final byte[] VERSION_NUMBER_SMARTPLUS = h("008C");
    public static final byte[] VERSION_NUMBER_RUPAY = h("0002");
    public static final byte[] VERSION_NUMBER_MAESTRO = h("0002");
    public static final byte[] VERSION_NUMBER_CONTACTLESS = h("0002");
    public static final byte[] VERSION_NUMBER_MASTER = h("0002");

    // terminal action codes: default, online, denial
    public static final byte[] TACDEFAULT = h("DC4000A800");
    public static final byte[] TACONLINE = h("DC4004F800");
    public static final byte[] TACDENIAL = h("0010000000");
    public static final byte[] TACDEFAULT_CHIP = h("DC4000A800");
    public static final byte[] TACONLINE_CHIP = h("DC4004F800");
    public static final byte[] TACDEFAULT_CONTACTLESS = h("DC4000A800");
    public static final byte[] TACONLINE_CONTACTLESS = h("DC4004F800");
    public static final byte[] TACDEFAULT_MASTER = h("F45084800C");
    public static final byte[] TACONLINE_MASTER = h("F45084800C");
    public static final byte[] TACDENIAL_MASTER = h("0000000000");
    public static final byte[] TACDEFAULT_MEASTRO_CONTACTLESS = h("F45084800C");
    public static final byte[] TACONLINE_MEASTRO_CONTACTLESS = h("F45084800C");
    public static final byte[] TACDENIAL_MEASTRO_CONTACTLESS = h("0000800000");

    // limits: every contact transaction goes online (floor limit 0)
    public static final byte[] TERMINALFLOORLIMIT = h("00000000");
    public static final byte[] THRESHOLDVALUEBIASED = h("00000000");
    public static final byte[] DEFAULTDDOL = h("9F3704");
    public static final byte[] DEFAULTDDOL_RUPAY = h("9F3704");
    public static final byte[] DEFAULTDDOL_RUPAY_DEBIT = h("9F3704");
    public static final byte[] ECTRANSLIMIT = h("000000010000");
    public static final byte[] ECTRANSLIMIT_MASTER = h("000000010000");
    public static final byte[] NCICC_OFFLINEFLOOR = h("000000000000");
    public static final byte[] NCICC_OFFLINEFLOOR_CONTACTLESS = h("000000000000");
    public static final byte[] NCICC_TRANSLIMIT = h("000000500000");
    public static final byte[] NCICC_TRANSLIMIT_MASTER = h("000000500000");
    public static final byte[] NCICC_TRANSLIMIT_CONTACTLESS = h("000000500000");
    public static final byte[] NCICCCVMLIMIT = h("000000500000");
    public static final byte[] NCICCCVMLIMIT_MASTER = h("000000500000");
    public static final byte[] NCICCCVMLIMIT_CONTACTLESS = h("000000500000");

    // kernel configuration: terminal capabilities when no CVM is needed, risk management data (9F1D)
    public static final int CORECONFIG_IDENT = 0;
    public static final int CORECONFIG_IDENT_CONTACTLESS = 1;
    public static final int CORECONFIG_IDENT_MASTER = 2;
    public static final byte[] CAPABILITY = h("E00808");
    public static final byte[] CAPABILITY_MASTER = h("E00808");
    public static final byte[] Terminal_Risk_Management = h("6C7A800000000000");
    public static final byte[] Terminal_Risk_Management_VISA = h("6C00000000000000");
    public static final byte[] KERNEL_CONFIG_MASTER = h("20");
    public static final byte[] KERNEL_CONFIG_VISA = h("00");
    public static final byte[] MOBILE_SUPPORT_INDICATOR = h("01");

    // contactless action codes set into DF11, DF12, DF13 after final selection of a contactless Mastercard or Visa
    public static final byte[] MTI = h("F45084800C");
    public static final byte[] CVM_LIMIT = h("F45084800C");
    public static final byte[] TRANS_LIMIT = h("0000000000");
    public static final byte[] MTI_VISA = h("DC4000A800");
    public static final byte[] CVM_LIMIT_VISA = h("DC4004F800");
    public static final byte[] TRANS_LIMIT_VISA = h("0010000000");

    // terminal
    public static final String TERMINALCAPABILITY = "E0F8C8";
    public static final String TERMINALCOUNTRYCODE = "0356";
    public static final String TRANSACTIONCURRENCYCODE = "0356";

    private static byte[] h(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
