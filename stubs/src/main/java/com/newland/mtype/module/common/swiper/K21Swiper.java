/* Stand-in for the terminal maker's SDK type K21Swiper (the N910 SDK can't be had). The built-in stripe reader. */
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;

public interface K21Swiper extends Module {
    /** The tracks of the card last swiped, in plain text. */
    SwipResult readPlainResult(SwiperReadModel... models);
}
