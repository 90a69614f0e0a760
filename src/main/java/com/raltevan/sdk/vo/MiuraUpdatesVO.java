/*
 * Plain bean of three version strings, filled from the host's JSON by field name and read through
 * getters; no conversion or check is made.
 */
package com.raltevan.sdk.vo;

/** Device-update details from the host; handed to the app as received. */
public class MiuraUpdatesVO {

    /**
     * The field names are the JSON keys, since the mapper reads fields rather than accessors.
     */
    private String osVersion;
    private String mpiVersion;
    private String cfgVersion;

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

    public String getCfgVersion() {
        return cfgVersion;
    }

    public void setCfgVersion(String cfgVersion) {
        this.cfgVersion = cfgVersion;
    }
}
