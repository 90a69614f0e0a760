/* Stand-in for the terminal maker's SDK type SwipResultType (the N910 SDK can't be had). Outcome of reading the stripe. */
package com.newland.mtype.module.common.swiper;

public enum SwipResultType {
    SUCCESS, FAILED
}
