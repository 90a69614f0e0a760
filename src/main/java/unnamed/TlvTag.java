/*
 * Gives a name to each numeric tag that Tlv uses when it builds, encodes and searches objects. Tlv
 * only ever compares getTag values, so the enum constant itself is never stored in a Tlv.
 */
package unnamed;

/**
 * Tags of the TLV data exchanged with the Miura card reader: the EMV tags the SDK sets or reads,
 * the two frame templates, and the reader link's own private tags (DFxx).
 */
public enum TlvTag {
    // EMV data elements
    TRANSACTION_TYPE(0x9C),
    /**
     * The first byte 0x9F has all five low bits set, so Tlv.read takes a second tag byte. Its bit
     * 0x20 is clear, so the value is read as primitive.
     */
    AMOUNT_AUTHORISED(0x9F02),
    AMOUNT_OTHER(0x9F03),
    TRANSACTION_DATE(0x9A),
    TRANSACTION_TIME(0x9F21),
    TERMINAL_ID(0x9F1C),

    // frame templates: a command to the reader, the reader's reply
    COMMAND_DATA(0xE0),
    RESPONSE_DATA(0xE1),

    // reader link
    COMMAND(0xDF01),
    MESSAGE_TYPE(0xDF02),
    MESSAGE(0xDF03),
    CARD_STATUS(0xDF04),
    KSN(0xDF05),
    ENC_TRACK1(0xDF06),
    ENC_TRACK2(0xDF07),
    ENC_ICC_DATA(0xDF08),
    PIN_DATA(0xDF09),
    PIN_KSN(0xDF0A),
    MASKED_PAN(0xDF0B),
    MASKED_TRACK(0xDF0C),
    TIP_AMOUNT(0xDF0D),
    FALLBACK(0xDF0E),
    TIP_ENTRY(0xDF0F),
    HOLD_FOR_CONTINUE(0xDF10),
    CONTINUE_DATA(0xDF11),
    PIN_REQUIRED(0xDF12),
    SCHEME_NAME(0xDF13),
    DISPLAY_TEXT(0xDF14),
    APPROVED(0xDF15),
    BATTERY_LEVEL(0xDF16),
    P2PE_STATUS(0xDF17),
    OS_VERSION(0xDF18),
    MPI_VERSION(0xDF19),
    CONFIG_VERSION(0xDF1A),
    FILE_NAME(0xDF1B),
    FILE_DATA(0xDF1C),
    SERVICE_CODE(0xDF1D);

    private final int tag;

    TlvTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }
}
