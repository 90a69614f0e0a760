/*
 * Part of the N910 terminal stand-in: the thermal printer. It reports NORMAL while its roll has
 * paper (no end unless a test sets the lines left), and keeps what it prints as lines of paper: a
 * script's "*text l|c|r <text>" lines laid out on 32 columns, "*line" as a rule, "!hz", "!asc"
 * and "!yspace" as settings; a picture as "[image WxH]"; a feed as empty lines. A script with
 * another command prints nothing and gives DATA_ERROR. A print that reaches the roll's end stops
 * there with OUTOF_PAPER, and the status is OUTOF_PAPER.
 */
package stubs.n910;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class ReceiptPrinter implements Printer {
    static final int COLUMNS = 32;

    private final Terminal terminal;
    final List<String> paper = new ArrayList<>();
    /** Lines of paper left on the roll. */
    int paperLeft = Integer.MAX_VALUE;

    ReceiptPrinter(Terminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public PrinterStatus getStatus() {
        terminal.ensureAlive();
        synchronized (paper) {
            return paperLeft > 0 ? PrinterStatus.NORMAL : PrinterStatus.OUTOF_PAPER;
        }
    }

    /**
     * The word stock chosen here is ignored, as is the font type in setFontType below, while the
     * SDK's printer applies them to what it prints next.
     */
    @Override
    public void setWordStock(WordStockType wordStockType) {
        terminal.ensureAlive();
    }

    @Override
    public void setFontType(LiteralType literalType, FontSettingScope scope, FontType fontType) {
        terminal.ensureAlive();
    }

    @Override
    public PrinterResult print(int offset, Bitmap bitmap, long timeout, TimeUnit timeUn) {
        terminal.ensureAlive();
        if (bitmap == null || offset < 0 || offset + bitmap.getWidth() > 384) {
            return PrinterResult.DATA_ERROR;
        }
        return feed("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]") ? PrinterResult.SUCCESS
                : PrinterResult.OUTOF_PAPER;
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] printData, long timeout, TimeUnit timeUn) {
        terminal.ensureAlive();
        List<String> lines = new ArrayList<>();
        for (String raw : new String(printData, Charset.forName("GBK")).split("\n")) {
            String line = raw.replaceFirst("^ +", "");
            if (line.isEmpty() || line.matches("!(hz|asc) \\w+|!yspace \\d+")) {
                continue;
            } else if (line.equals("*line")) {
                lines.add(repeat('-', COLUMNS));
            } else if (line.matches("\\*text [lcr] .*|\\*text [lcr]")) {
                lines.add(layout(line.charAt(6), line.length() > 8 ? line.substring(8) : ""));
            } else {
                return PrinterResult.DATA_ERROR;
            }
        }
        for (String l : lines) {
            if (!feed(l)) {
                return PrinterResult.OUTOF_PAPER;
            }
        }
        return PrinterResult.SUCCESS;
    }

    @Override
    public void paperThrow(ThrowType throwType, int length) {
        terminal.ensureAlive();
        for (int i = 0; i < length; i++) {
            feed("");
        }
    }

    private boolean feed(String line) {
        synchronized (paper) {
            if (paperLeft == 0) {
                return false;
            }
            paperLeft--;
            paper.add(line);
            return true;
        }
    }

    private static String layout(char align, String text) {
        String s = text.replaceFirst(" +$", "");
        if (s.isEmpty() || s.length() >= COLUMNS || align == 'l') {
            return s;
        }
        int gap = COLUMNS - s.length();
        return repeat(' ', align == 'c' ? gap / 2 : gap) + s;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    // Not used by the SDK.
    @Override public void init() { throw unused(); }
    @Override public void setLineSpace(int lineSpace) { throw unused(); }
    @Override public void setDensity(int density) { throw unused(); }
    @Override public void print(Bitmap bitmap, long timeout, TimeUnit timeUn) { throw unused(); }
    @Override public PrinterResult print(String content, long timeout, TimeUnit timeUn) { throw unused(); }
    @Override public PrinterResult print(PrintContext c, byte[] printData, long timeout, TimeUnit timeUn) { throw unused(); }
    @Override public PrinterResult checkThenPrint(PrintContext c, byte[] printData, long timeout, TimeUnit timeUn) { throw unused(); }
    @Override public String getFontsPath(Context context, String prtFx, boolean isPrtFx) { throw unused(); }
    @Override public boolean deleteFontsFile(Context context, String[] fileNames) { throw unused(); }
    @Override public PrinterResult printByScript(PrintContext c, byte[] d, Map<String, Bitmap> m, long t, TimeUnit u) { throw unused(); }
    @Override public PrinterResult printByScript(PrintContext c, String s, Map<String, Bitmap> m, long t, TimeUnit u) { throw unused(); }
    @Override public Boolean setBitmapThreshold(int bitmapThreshold) { throw unused(); }
    @Override public void autoSetThreshold(boolean autoSet) { throw unused(); }

    /**
     * Each member marked as not used above throws this exception here, while the SDK's printer
     * carries out these operations.
     */
    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not part of the N910 stand-in");
    }
}
