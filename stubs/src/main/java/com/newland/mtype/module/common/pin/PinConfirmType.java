/* Stand-in for the terminal maker's SDK type PinConfirmType (the N910 SDK can't be had). How the cardholder ends the PIN entry (the enter key). */
package com.newland.mtype.module.common.pin;

public enum PinConfirmType {
    ENABLE_ENTER_COMMANG
}
