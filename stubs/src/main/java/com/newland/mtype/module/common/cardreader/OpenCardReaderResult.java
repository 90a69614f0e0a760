/* Stand-in for the terminal maker's SDK type OpenCardReaderResult (the N910 SDK can't be had). What an opened card reader found. */
package com.newland.mtype.module.common.cardreader;

public class OpenCardReaderResult {
    private final CommonCardType[] responseCardTypes;
    private final boolean msdDataCorrectly;

    public OpenCardReaderResult(CommonCardType[] responseCardTypes, boolean msdDataCorrectly) {
        this.responseCardTypes = responseCardTypes;
        this.msdDataCorrectly = msdDataCorrectly;
    }

    /** The interfaces on which a card was found. */
    public CommonCardType[] getResponseCardTypes() {
        return responseCardTypes;
    }

    /** For a swipe: whether the stripe was read without error. */
    public boolean isMSDDataCorrectly() {
        return msdDataCorrectly;
    }
}
