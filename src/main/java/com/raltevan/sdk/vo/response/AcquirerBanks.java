/*
 * Adds the bank list to the common Response fields; the list is null, not empty, when the answer
 * has no acquirerBanks key.
 */
package com.raltevan.sdk.vo.response;

import java.util.List;

/** Answer to the EMI bank-list and tenure-list requests. */
public class AcquirerBanks extends Response {

    private List<AcquirerBank> acquirerBanks;

    public List<AcquirerBank> getAcquirerBanks() {
        return acquirerBanks;
    }

    public void setAcquirerBanks(List<AcquirerBank> acquirerBanks) {
        this.acquirerBanks = acquirerBanks;
    }
}
