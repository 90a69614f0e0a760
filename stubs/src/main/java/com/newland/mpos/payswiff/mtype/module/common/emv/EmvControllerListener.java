// Stand-in for the ME30S reader SDK's EMV callbacks.
package com.newland.mpos.payswiff.mtype.module.common.emv;

public interface EmvControllerListener {

    /**
     * The card asks for an online authorisation. When this returns after secondIssuance, the card takes the second
     * GENERATE AC and onEmvFinished follows; otherwise the trade ends on the reader.
     */
    void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo);

    /** The second GENERATE AC: success when the card approved (TC), failure when it declined (AAC). */
    void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo);

    void onError(EmvTransController controller, Exception exception);
}
