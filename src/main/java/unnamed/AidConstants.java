/*
 * Holds fixed EMV parameters as public static constants, mostly byte arrays built once at class
 * load by HexUtil.hexToBytes, so each array has half as many bytes as its hex digits
 * ("A0000000031010" gives seven bytes). Several names carry the same bytes, such as
 * AID_ID_PAYPASS, AID_ID_MASTER_CONTACT and AID_ID_MASTER_CONTACTLESS, so a card's AID cannot be
 * mapped back to one name. Compare the arrays with Arrays.equals, since == only matches the same
 * constant object.
 */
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
    public static final byte[] AID_ID_PAYPASS = HexUtil.hexToBytes("A0000000041010");
    /**
     * Each AID is the five-byte RID followed by a two-byte suffix: A0000000043060 is RID
     * A000000004 and suffix 3060.
     */
    public static final byte[] AID_ID_PAYPASS_MAE = HexUtil.hexToBytes("A0000000043060");
    public static final byte[] AID_ID_PAYPASS_MAESTRO = HexUtil.hexToBytes("A0000000042203");
    public static final byte[] AID_ID_MASTER_CONTACT = HexUtil.hexToBytes("A0000000041010");
    public static final byte[] AID_ID_VISACHIP = HexUtil.hexToBytes("A0000000031010");
    public static final byte[] AID_ID_SMARTPLUS = HexUtil.hexToBytes("A0000000032010");
    public static final byte[] AID_ID_V_SMARTPLUS = HexUtil.hexToBytes("A0000000038010");
    /**
     * The RuPay AIDs share RID A000000524; A0000005241010 and A0000005241011 differ only in the
     * last byte.
     */
    public static final byte[] AID_ID_RUPAYCHIP = HexUtil.hexToBytes("A0000005241010");
    public static final byte[] AID_ID_RUPAY_DEBIT = HexUtil.hexToBytes("A0000005241011");
    public static final byte[] AID_ID_MAE = HexUtil.hexToBytes("A0000005242010");
    public static final byte[] AID_ID_MASTER_MAESTRO_CONTACTLESS = HexUtil.hexToBytes("A0000000043060");
    /**
     * The contactless names reuse the contact AIDs' bytes where the suffix is the same, as
     * AID_ID_SMARTPLUS_CONTACTLESS does with AID_ID_SMARTPLUS.
     */
    public static final byte[] AID_ID_SMARTPLUS_CONTACTLESS = HexUtil.hexToBytes("A0000000032010");
    public static final byte[] AID_ID_DEBIT_CONTACTLESS = HexUtil.hexToBytes("A0000000033010");
    public static final byte[] AID_ID_PREPAID_CONTACTLESS = HexUtil.hexToBytes("A0000000034010");
    public static final byte[] AID_ID_CREDIT_CONTACTLESS = HexUtil.hexToBytes("A0000000035010");
    public static final byte[] AID_ID_COMMERCIAL_CONTACTLESS = HexUtil.hexToBytes("A0000000036010");
    public static final byte[] AID_ID_MASTER_CONTACTLESS = HexUtil.hexToBytes("A0000000041010");
    public static final byte[] AID_ID_VISA_CONTACTLESS = HexUtil.hexToBytes("A0000000031010");

    // application version numbers (9F09)
    public static final byte[] VERSION_NUMBER = HexUtil.hexToBytes("0002");
    /**
     * Every version number is two bytes; only the Visa chip and SmartPlus ones differ from the
     * rest.
     */
    public static final byte[] VERSION_NUMBER_CHIP = HexUtil.hexToBytes("0002");
    public static final byte[] VERSION_NUMBER_VISACHIP = HexUtil.hexToBytes("008C");
    public static final byte[] VERSION_NUMBER_SMARTPLUS = HexUtil.hexToBytes("008C");
    public static final byte[] VERSION_NUMBER_RUPAY = HexUtil.hexToBytes("0002");
    public static final byte[] VERSION_NUMBER_MAESTRO = HexUtil.hexToBytes("0002");
    public static final byte[] VERSION_NUMBER_CONTACTLESS = HexUtil.hexToBytes("0002");
    public static final byte[] VERSION_NUMBER_MASTER = HexUtil.hexToBytes("0002");

    // terminal action codes: default, online, denial
    public static final byte[] TACDEFAULT = HexUtil.hexToBytes("DC4000A800");
    /**
     * Every action code is five bytes, in default, online, denial order within each group; the
     * chip and contactless defaults and onlines repeat the bytes of TACDEFAULT and TACONLINE.
     */
    public static final byte[] TACONLINE = HexUtil.hexToBytes("DC4004F800");
    public static final byte[] TACDENIAL = HexUtil.hexToBytes("0010000000");
    public static final byte[] TACDEFAULT_CHIP = HexUtil.hexToBytes("DC4000A800");
    public static final byte[] TACONLINE_CHIP = HexUtil.hexToBytes("DC4004F800");
    public static final byte[] TACDEFAULT_CONTACTLESS = HexUtil.hexToBytes("DC4000A800");
    public static final byte[] TACONLINE_CONTACTLESS = HexUtil.hexToBytes("DC4004F800");
    /**
     * In the Mastercard group the default and online codes are the same bytes, and the Maestro
     * contactless group repeats them but has its own denial code.
     */
    public static final byte[] TACDEFAULT_MASTER = HexUtil.hexToBytes("F45084800C");
    public static final byte[] TACONLINE_MASTER = HexUtil.hexToBytes("F45084800C");
    public static final byte[] TACDENIAL_MASTER = HexUtil.hexToBytes("0000000000");
    public static final byte[] TACDEFAULT_MEASTRO_CONTACTLESS = HexUtil.hexToBytes("F45084800C");
    public static final byte[] TACONLINE_MEASTRO_CONTACTLESS = HexUtil.hexToBytes("F45084800C");
    public static final byte[] TACDENIAL_MEASTRO_CONTACTLESS = HexUtil.hexToBytes("0000800000");

    // limits: every contact transaction goes online (floor limit 0)
    public static final byte[] TERMINALFLOORLIMIT = HexUtil.hexToBytes("00000000");
    public static final byte[] THRESHOLDVALUEBIASED = HexUtil.hexToBytes("00000000");
    /**
     * A DDOL lists tag and length: 9F3704 asks for tag 9F37 with four bytes of value, and all
     * three DDOLs here are identical.
     */
    public static final byte[] DEFAULTDDOL = HexUtil.hexToBytes("9F3704");
    public static final byte[] DEFAULTDDOL_RUPAY = HexUtil.hexToBytes("9F3704");
    public static final byte[] DEFAULTDDOL_RUPAY_DEBIT = HexUtil.hexToBytes("9F3704");
    /**
     * From here the amounts are six-byte n12 values in minor units: 000000010000 is 10000 minor
     * units, 100.00 in the currency.
     */
    public static final byte[] ECTRANSLIMIT = HexUtil.hexToBytes("000000010000");
    public static final byte[] ECTRANSLIMIT_MASTER = HexUtil.hexToBytes("000000010000");
    public static final byte[] NCICC_OFFLINEFLOOR = HexUtil.hexToBytes("000000000000");
    public static final byte[] NCICC_OFFLINEFLOOR_CONTACTLESS = HexUtil.hexToBytes("000000000000");
    /**
     * 000000500000 is 500000 minor units, 5000.00; every transaction limit and CVM limit below
     * holds this same value.
     */
    public static final byte[] NCICC_TRANSLIMIT = HexUtil.hexToBytes("000000500000");
    public static final byte[] NCICC_TRANSLIMIT_MASTER = HexUtil.hexToBytes("000000500000");
    public static final byte[] NCICC_TRANSLIMIT_CONTACTLESS = HexUtil.hexToBytes("000000500000");
    public static final byte[] NCICCCVMLIMIT = HexUtil.hexToBytes("000000500000");
    public static final byte[] NCICCCVMLIMIT_MASTER = HexUtil.hexToBytes("000000500000");
    public static final byte[] NCICCCVMLIMIT_CONTACTLESS = HexUtil.hexToBytes("000000500000");

    // kernel configuration: terminal capabilities when no CVM is needed, risk management data (9F1D)
    public static final int CORECONFIG_IDENT = 0;
    public static final int CORECONFIG_IDENT_CONTACTLESS = 1;
    public static final int CORECONFIG_IDENT_MASTER = 2;
    /**
     * Both capability arrays are three bytes with the same value, and differ from the
     * TERMINALCAPABILITY text at the end of the class.
     */
    public static final byte[] CAPABILITY = HexUtil.hexToBytes("E00808");
    public static final byte[] CAPABILITY_MASTER = HexUtil.hexToBytes("E00808");
    /**
     * Eight bytes each; the Visa variant keeps the same first byte and zeroes the other seven.
     */
    public static final byte[] Terminal_Risk_Management = HexUtil.hexToBytes("6C7A800000000000");
    public static final byte[] Terminal_Risk_Management_VISA = HexUtil.hexToBytes("6C00000000000000");
    public static final byte[] KERNEL_CONFIG_MASTER = HexUtil.hexToBytes("20");
    public static final byte[] KERNEL_CONFIG_VISA = HexUtil.hexToBytes("00");
    public static final byte[] MOBILE_SUPPORT_INDICATOR = HexUtil.hexToBytes("01");

    // contactless action codes set into DF11, DF12, DF13 after final selection of a contactless Mastercard or Visa
    public static final byte[] MTI = HexUtil.hexToBytes("F45084800C");
    /**
     * Each holds five bytes, the length of an action code: MTI, CVM_LIMIT and TRANS_LIMIT carry
     * the bytes of TACDEFAULT_MASTER, TACONLINE_MASTER and TACDENIAL_MASTER, and the three _VISA
     * ones those of TACDEFAULT, TACONLINE and TACDENIAL.
     */
    public static final byte[] CVM_LIMIT = HexUtil.hexToBytes("F45084800C");
    public static final byte[] TRANS_LIMIT = HexUtil.hexToBytes("0000000000");
    public static final byte[] MTI_VISA = HexUtil.hexToBytes("DC4000A800");
    public static final byte[] CVM_LIMIT_VISA = HexUtil.hexToBytes("DC4004F800");
    public static final byte[] TRANS_LIMIT_VISA = HexUtil.hexToBytes("0010000000");

    // terminal
    public static final String TERMINALCAPABILITY = "E0F8C8";
    /**
     * Country and currency codes are kept as text with four digits, so HexUtil.hexToBytes turns
     * each into the two bytes 03 56; TERMINALCAPABILITY likewise becomes three bytes.
     */
    public static final String TERMINALCOUNTRYCODE = "0356";
    public static final String TRANSACTIONCURRENCYCODE = "0356";
}
