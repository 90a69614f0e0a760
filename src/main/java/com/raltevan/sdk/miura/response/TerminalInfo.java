/*
 * Holds what the reader reports about itself. ResponseManager fills in the versions at power-on
 * and the id and clock from its date command. startTransaction stamps the transaction with
 * dateTime, and reads the reader's clock only while dateTime is null.
 */
package com.raltevan.sdk.miura.response;

import java.util.Date;

/** What the card reader reports about itself: its terminal id and clock, and its software versions. */
public class TerminalInfo {

    private String terminalId;
    /**
     * Null until the reader's clock has been read; setting it earlier makes the next start use
     * this time instead of asking the reader.
     */
    private Date dateTime;
    private String osVersion;
    private String mpiVersion;
    private String configVersion;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public Date getDateTime() {
        return dateTime;
    }

    /** The date and time the reader stamps on the next transaction it starts. */
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getMpiVersion() {
        return mpiVersion;
    }

    public void setMpiVersion(String mpiVersion) {
        this.mpiVersion = mpiVersion;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }
}
