/* Stand-in for the terminal maker's SDK type FontType (the N910 SDK can't be had). Font scale. */
package com.newland.mtype.module.common.printer;

public enum FontType {
    NORMAL, DOUBLE
}
