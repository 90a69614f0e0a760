/* Stand-in for the terminal maker's SDK type EmvLevel2ControllerExtListener (the N910 SDK can't be had). Extends the present EmvControllerListener. */
package com.newland.mtype.module.common.emv.level2;

import com.newland.mtype.module.common.emv.EmvControllerListener;

/** The EMV listener with the level-2 kernel's extra questions. */
public interface EmvLevel2ControllerExtListener extends EmvControllerListener {
    int accTypeSelect();

    boolean cardHolderCertConfirm(EmvCardholderCertType certType, String certNumber);

    int ecSwitch();

    int incTsc();

    boolean isAccountTypeSelectInterceptor();

    boolean isCardHolderCertConfirmInterceptor();

    boolean isEcSwitchInterceptor();

    boolean isLCDMsgInterceptor();

    boolean isTransferSequenceGenerateInterceptor();

    int lcdMsg(String title, String msg, boolean isYesNoShowed, int waittingTime);
}
