/* Stand-in for the terminal maker's SDK type EmvCardholderCertType (the N910 SDK can't be had). A type the level-2 listener names; no constant is used. */
package com.newland.mtype.module.common.emv.level2;

public enum EmvCardholderCertType {
}
