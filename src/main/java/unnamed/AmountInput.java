/*
 * Keeps one flag that the app's amount entry sets and that a trade reads before it runs.
 */
package unnamed;

import com.gardazo.xnpos.DspFingerPrint;
import com.gardazo.xnpos.TradeController;

/**
 * The amount entry before a card trade. The app enters the amount (TradeController.startSale,
 * DspFingerPrint.setAmount), which marks it here (startInput, onAmountSet); a trade asks for it
 * (collectAmount, requestAmount) and is run only once an amount has been entered.
 */
public class AmountInput {

    /**
     * volatile so a set on one thread is seen by a read on another; nothing here clears it, so
     * once true it stays true for this object.
     */
    private volatile boolean entered = false;

    /** The amount entry of a TradeController's trades. */
    public AmountInput(TradeController controller) {
    }

    /** The amount entry of a DspFingerPrint's trades. */
    public AmountInput(DspFingerPrint fingerPrint) {
    }

    /** The app has entered the amount. */
    public void startInput() {
        entered = true;
    }

    public void onAmountSet() {
        startInput();
    }

    /** true once the app has entered an amount. */
    public boolean collectAmount() {
        // Every check writes a verbose line, so a caller that polls leaves one line per call.
        Logger.verbose("AmountInput collectAmount: " + entered);
        return entered;
    }

    public boolean requestAmount() {
        return collectAmount();
    }
}
