// Stand-in for the ME30S reader SDK's card reader event: which slot a card came through.
package com.newland.mpos.payswiff.mtype.module.common.cardreader;

import com.newland.mpos.payswiff.mtype.ModuleType;
import com.newland.mpos.payswiff.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {

    private final ModuleType openedCardReader;

    public OpenCardReaderEvent(ModuleType openedCardReader) {
        super(openedCardReader != null ? ProcessState.SUCCESS : ProcessState.FAILED);
        this.openedCardReader = openedCardReader;
    }

    /** The slot the card came through; null when the event failed. */
    public ModuleType getOpenedCardReader() {
        return openedCardReader;
    }
}
