/*
 * The test driver of the N910 terminal stand-in (which replaces the terminal maker's SDK and the
 * terminal). A test chooses here the cards the cardholder offers (swipe, chip, contactless, with PAN,
 * tracks, expiry and PIN, or none: the card search then ends at its timeout), the serial number,
 * how long a terminal second lasts and the paper left on the printer's roll; and reads what the
 * printer holds.
 */
package stubs.n910;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class N910Terminal {
    public static final String DEFAULT_SERIAL = "N910S00012345";
    private static volatile Terminal terminal = new Terminal(DEFAULT_SERIAL);

    private N910Terminal() {
    }

    /** A new terminal: default serial, no card, empty AID and key lists, fresh DUKPT keys, printer empty. */
    public static synchronized void reset() {
        terminal.disconnect();
        terminal = new Terminal(DEFAULT_SERIAL);
    }

    /** The terminal the connection manager hands out. */
    public static Terminal terminal() {
        return terminal;
    }

    public static void setSerialNumber(String serial) {
        terminal.serial = serial;
    }

    /** Cards the cardholder offers, in order; each card search takes the next card that fits an opened interface. */
    public static void present(Card... cards) {
        synchronized (terminal.offered) {
            terminal.offered.addAll(Arrays.asList(cards));
        }
    }

    /** Length of one terminal second in real milliseconds (1000 unless shortened; timeouts and key presses scale). */
    public static void setSecondMillis(long millis) {
        terminal.secondMillis = millis;
    }

    public static boolean isConnected() {
        return terminal.isAlive();
    }

    /** Lines of paper left on the printer's roll (no end unless set here). */
    public static void setPaperLines(int lines) {
        synchronized (terminal.printer.paper) {
            terminal.printer.paperLeft = lines;
        }
    }

    /** The printed paper, one entry a line: text laid out on 32 columns, "[image WxH]" for a picture, "" for a fed line. */
    public static List<String> printedLines() {
        synchronized (terminal.printer.paper) {
            return new ArrayList<>(terminal.printer.paper);
        }
    }
}
