/* Stand-in for the terminal maker's SDK type KeyManageType (the N910 SDK can't be had). Key management of the PIN key. */
package com.newland.mtype.module.common.pin;

public enum KeyManageType {
    DUKPT
}
