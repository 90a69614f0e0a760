/* Stand-in for the terminal maker's SDK type EmvPinInputType (the N910 SDK can't be had). The PIN the card's CVM list asks for. */
package com.newland.mtype.module.common.emv;

public enum EmvPinInputType {
    ONLINE, OFFLINE, OFFLINE_ONLY
}
