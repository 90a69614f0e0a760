/*
 * Declares an external contactless card reader: a version query, power on with an APDU, APDU
 * exchange and power off.
 */
package com.newland.mtype.module.common.externalrfcard;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;

public interface ExternalRFCard {

    byte[] getVersion();

    boolean powerOn(byte[] apduCmd);

    /**
     * Returns the reply bytes for the single APDU passed in.
     */
    byte[] communicate(byte[] apduCmd);

    boolean powerOff();

    /**
     * Port setup uses the externalPin types, matching the PIN module.
     */
    void setPinpadType(ExternalPinpadType externalPinpadType, int portCount);

    void pinPadPortInit(BaudrateType baudrateType
            , DataBitType dataBitType          // 一般为 8bit
            , OddEvenCheckType oddEvenCheckType       //奇偶校验一般为 0
            , StopBitType stopBitType);         // 停止位一般为 1bit
}
