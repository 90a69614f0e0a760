/* Stand-in for the terminal maker's SDK type ModuleType (the N910 SDK can't be had). The card interfaces a card reader opens, and the modules a Device hands out. */
package com.newland.mtype;

public enum ModuleType {
    COMMON_ICCARDREADER, COMMON_SWIPER, COMMON_RFCARDREADER,
    COMMON_CARDREADER, COMMON_EMV, COMMON_PININPUT, COMMON_SECURITY, COMMON_INDICATOR_LIGHT, COMMON_PRINTER
}
