/* Stand-in for the terminal maker's SDK type SearchCardRule (the N910 SDK can't be had). Which interface wins when cards show on several at once. */
package com.newland.mtype.module.common.cardreader;

public enum SearchCardRule {
    RFCARD_FIRST
}
