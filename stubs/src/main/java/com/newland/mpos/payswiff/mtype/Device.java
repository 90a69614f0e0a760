// Stand-in for the ME30S reader SDK's connected device: its state, information, clock and modules.
package com.newland.mpos.payswiff.mtype;

import com.newland.mpos.payswiff.mtype.module.common.cardreader.CardReader;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvModule;
import com.newland.mpos.payswiff.mtype.module.common.pin.PinInput;
import com.newland.mpos.payswiff.mtype.module.common.swiper.Swiper;

import java.util.Date;

public interface Device {

    /** True while the Bluetooth link is up. */
    boolean isAlive();

    DeviceInfo getDeviceInfo();

    void setDeviceDate(Date date);

    CardReader getCardReader();

    Swiper getSwiper();

    EmvModule getEmvModule();

    PinInput getPinInput();
}
