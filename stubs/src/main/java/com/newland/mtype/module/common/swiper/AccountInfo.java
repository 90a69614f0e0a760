/* Stand-in for the terminal maker's SDK type AccountInfo (the N910 SDK can't be had). The account (PAN) read from a stripe. */
package com.newland.mtype.module.common.swiper;

public class AccountInfo {
    private final String acctNo;

    public AccountInfo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getAcctNo() {
        return acctNo;
    }
}
