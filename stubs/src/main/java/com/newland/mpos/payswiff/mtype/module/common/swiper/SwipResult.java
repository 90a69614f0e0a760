// Stand-in for the ME30S reader SDK's swipe result: tracks encrypted by the reader (DUKPT-style, the KSN says which
// key), and the account number and service code in clear.
package com.newland.mpos.payswiff.mtype.module.common.swiper;

public class SwipResult {

    private final String acctNo;
    private final String serviceCode;
    private final byte[] firstTrackData;
    private final byte[] secondTrackData;
    private final byte[] ksn;

    public SwipResult(String acctNo, String serviceCode, byte[] firstTrackData, byte[] secondTrackData, byte[] ksn) {
        this.acctNo = acctNo;
        this.serviceCode = serviceCode;
        this.firstTrackData = firstTrackData;
        this.secondTrackData = secondTrackData;
        this.ksn = ksn;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    /** Encrypted track 1, or null when the card has none. */
    public byte[] getFirstTrackData() {
        return firstTrackData;
    }

    /** Encrypted track 2. */
    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getKsn() {
        return ksn;
    }

    /** True when the service code says the card has a chip (2xx, 6xx). */
    public boolean isICCard() {
        return serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"));
    }
}
