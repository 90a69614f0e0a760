/* Stand-in for the terminal maker's SDK type AccountInputType (the N910 SDK can't be had). How the account takes part in the PIN block (USE_ACCOUNT: ISO 9564 format 0). */
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
    USE_ACCOUNT
}
