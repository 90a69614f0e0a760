/* Stand-in for the terminal maker's SDK type SwiperReadModel (the N910 SDK can't be had). The tracks a read returns. */
package com.newland.mtype.module.common.swiper;

public enum SwiperReadModel {
    READ_FIRST_TRACK, READ_SECOND_TRACK
}
