/* Stand-in for the terminal maker's SDK type SwipResult (the N910 SDK can't be had). The plain tracks of a swiped card. */
package com.newland.mtype.module.common.swiper;

public class SwipResult {
    private final SwipResultType rsltType;
    private final byte[] firstTrackData;
    private final byte[] secondTrackData;
    private final String serviceCode;
    private final AccountInfo account;

    public SwipResult(SwipResultType rsltType, byte[] firstTrackData, byte[] secondTrackData, String serviceCode,
                      AccountInfo account) {
        this.rsltType = rsltType;
        this.firstTrackData = firstTrackData;
        this.secondTrackData = secondTrackData;
        this.serviceCode = serviceCode;
        this.account = account;
    }

    public SwipResultType getRsltType() {
        return rsltType;
    }

    /** The service code's first digit 2 or 6 marks a card that carries a chip. */
    public boolean isICCard() {
        return serviceCode != null && (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6');
    }

    public byte[] getFirstTrackData() {
        return firstTrackData;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public AccountInfo getAccount() {
        return account;
    }
}
