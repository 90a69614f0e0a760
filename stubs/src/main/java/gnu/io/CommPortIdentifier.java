/*
 * Stand-in for the gnu.io serial-port library's port list (in place of RXTX, whose native part
 * can't serve a test): only the members SerialPosChannel calls, written from its calls. A device
 * stand-in (stubs.serial) makes a port known by name with addPort; open() then asks that device
 * for a fresh line to it.
 */
package gnu.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    private static final Map<String, CommPortIdentifier> PORTS = new LinkedHashMap<>();

    private final String name;
    private final Supplier<SerialPort> device;

    private CommPortIdentifier(String name, Supplier<SerialPort> device) {
        this.name = name;
        this.device = device;
    }

    /** Stand-in hook: a serial port of this name, wired to the device that gives each opening its line. */
    public static synchronized void addPort(String name, Supplier<SerialPort> device) {
        PORTS.put(name, new CommPortIdentifier(name, device));
    }

    /** Stand-in hook: the port of this name is gone (its device was unplugged). */
    public static synchronized void removePort(String name) {
        PORTS.remove(name);
    }

    /** The ports known now. */
    public static synchronized Enumeration getPortIdentifiers() {
        return Collections.enumeration(new ArrayList<>(PORTS.values()));
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /** Opens a line to the port's device; the owner and the wait are not used here. */
    public SerialPort open(String owner, int timeoutMs) {
        // Unlike RXTX, where open throws PortInUseException while another owner holds the port,
        // this stub never refuses and takes a new line from the device on each call.
        return device.get();
    }
}
