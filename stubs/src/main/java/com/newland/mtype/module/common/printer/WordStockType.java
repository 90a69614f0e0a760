/* Stand-in for the terminal maker's SDK type WordStockType (the N910 SDK can't be had). Font size in dots. */
package com.newland.mtype.module.common.printer;

public enum WordStockType {
    PIX_16
}
