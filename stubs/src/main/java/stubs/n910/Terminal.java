/*
 * Part of the N910 terminal stand-in: one terminal, with its connection state, clock and modules
 * (card reader and swiper, EMV kernel, PIN pad and key store, security unit, lights, printer).
 * Tests reach it through N910Terminal; the SDK through com.newland.me.DeviceManager.
 */
package stubs.n910;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

public final class Terminal implements Device {
    volatile String serial;
    volatile long secondMillis = 1000;
    private volatile boolean alive;
    /** Counts the links: what one link handed out (an EMV controller) closes with it. */
    volatile int links;
    private volatile long clockOffset;
    final Deque<Card> offered = new ArrayDeque<>();
    volatile Card inReader;
    final CardReaderUnit reader = new CardReaderUnit(this);
    final EmvKernel emv = new EmvKernel(this);
    final PinPad pinPad = new PinPad(this);
    final ReceiptPrinter printer = new ReceiptPrinter(this);
    final SecurityUnit security = new SecurityUnit(this);
    final Lights lights = new Lights(this);

    Terminal(String serial) {
        this.serial = serial;
    }

    public synchronized void connect() {
        alive = true;
        links++;
    }

    /** Ends the link; a card search or EMV transaction still running stops. */
    public synchronized void disconnect() {
        alive = false;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        ensureAlive();
        return security.getDeviceInfo();
    }

    /**
     * Only an offset from the host's clock is kept here, whereas the SDK sets the terminal's own
     * clock.
     */
    @Override
    public void setDeviceDate(Date date) {
        ensureAlive();
        clockOffset = date.getTime() - System.currentTimeMillis();
    }

    @Override
    public Module getModule(ModuleType type) {
        ensureAlive();
        switch (type) {
            case COMMON_CARDREADER:
            case COMMON_SWIPER:
                return reader;
            case COMMON_EMV:
                return emv;
            case COMMON_PININPUT:
                return pinPad;
            case COMMON_SECURITY:
                return security;
            case COMMON_INDICATOR_LIGHT:
                return lights;
            case COMMON_PRINTER:
                return printer;
            default:
                throw new DeviceRTException(-1, "no module " + type);
        }
    }

    /** The terminal's clock (set from the host's time by setDeviceDate). */
    Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    void ensureAlive() {
        ensureAlive(links);
    }

    boolean isAlive(int link) {
        return alive && link == links;
    }

    void ensureAlive(int link) {
        if (!isAlive(link)) {
            throw new DeviceRTException(-1, "device not connected");
        }
    }

    /** Real milliseconds for a span of terminal time (tests shorten the terminal's second). */
    long realMillis(long amount, TimeUnit unit) {
        return Math.max(1, unit.toMillis(amount) * secondMillis / 1000);
    }

    void pause(long terminalMillis) {
        try {
            Thread.sleep(realMillis(terminalMillis, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
