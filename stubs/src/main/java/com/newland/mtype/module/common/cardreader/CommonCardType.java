/* Stand-in for the terminal maker's SDK type CommonCardType (the N910 SDK can't be had). The kind of card the reader found: magnetic stripe, contact chip, contactless. */
package com.newland.mtype.module.common.cardreader;

public enum CommonCardType {
    MSCARD, ICCARD, RFCARD
}
