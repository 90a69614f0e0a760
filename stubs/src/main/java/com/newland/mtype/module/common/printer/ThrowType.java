/* Stand-in for the terminal maker's SDK type ThrowType (the N910 SDK can't be had). Unit of a paper feed. */
package com.newland.mtype.module.common.printer;

public enum ThrowType {
    BY_LINE
}
