/*
 * Stand-in for the gnu.io serial-port library's open serial port (in place of RXTX): only the
 * members SerialPosChannel calls, written from its calls. A device stand-in (stubs.serial)
 * subclasses it with the streams of its line.
 */
package gnu.io;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    /** Bytes from the device. */
    public abstract InputStream getInputStream();

    /** Bytes to the device. */
    public abstract OutputStream getOutputStream();

    public abstract void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity);

    public abstract void close();
}
