/*
 * Declares an external signature pad: a handshake, board settings for timeout, re-sign count, LED
 * backlight and mode, and signInput for an order string, which returns bytes. signEnd has no
 * arguments.
 */
package com.newland.mtype.module.common.externalsignature;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;

public interface ExternalSignature {
    boolean handShake();

    boolean setBordTimeout(int times);

    boolean setBordReSignTimes(int times);

    boolean setBordLedBl(boolean isOn);

    /**
     * A boolean, so only two modes can be chosen.
     */
    boolean setBordMode(boolean type);

    byte[] signInput(String orderInfo);

    boolean signEnd();

    /**
     * Port setup matches ExternalRFCard.
     */
    void setPinpadType(ExternalPinpadType externalPinpadType, int portCount);

    void pinPadPortInit(BaudrateType baudrateType
            , DataBitType dataBitType          // 一般为 8bit
            , OddEvenCheckType oddEvenCheckType       //奇偶校验一般为 0
            , StopBitType stopBitType);         // 停止位一般为 1bit

}
