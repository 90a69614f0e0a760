/*
 * Extends EMI, so each bank in the answer also carries acquirerId and the other EMI fields and can
 * be sent back as the EMI selection; tenures nests a list of EMITenure objects and stays null when
 * the host omits it.
 */
package com.raltevan.sdk.vo.response;

import com.raltevan.sdk.vo.request.EMI;

import java.util.List;

/** One bank of an AcquirerBanks answer; as an EMI it is the selection for the tenure list. */
public class AcquirerBank extends EMI {

    private String bankName;
    private List<EMITenure> tenures;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public List<EMITenure> getTenures() {
        return tenures;
    }

    public void setTenures(List<EMITenure> tenures) {
        this.tenures = tenures;
    }
}
