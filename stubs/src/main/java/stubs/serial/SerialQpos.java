/*
 * Stand-in for a QPOS card reader on a serial port (115200 baud, 8 data bits, 1 stop bit, no
 * parity): it makes a gnu.io port of the chosen name known, and each opening of that port gets a
 * line whose bytes go to a QposReader (with the QposTrade and the card the caller presented there)
 * and whose input holds the reader's frames. A line starts at 9600 baud; bytes sent before it is
 * set to the reader's settings are lost, as on a real line.
 */
package stubs.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import stubs.qpos.QposReader;

public final class SerialQpos implements QposReader.Link {

    private final QposReader reader;
    private final String portName;
    private volatile Line line;

    private SerialQpos(QposReader reader, String portName) {
        this.reader = reader;
        this.portName = portName;
        reader.attach(this);
        CommPortIdentifier.addPort(portName, this::open);
    }

    /** Puts the reader behind the serial port of this name. */
    public static SerialQpos attach(QposReader reader, String portName) {
        return new SerialQpos(reader, portName);
    }

    /** Unplugs the reader: the port is no longer listed and an open line is cut. */
    public void detach() {
        CommPortIdentifier.removePort(portName);
        Line l = line;
        if (l != null) {
            l.close();
        }
    }

    private SerialPort open() {
        Line l = new Line();
        line = l;
        return l;
    }

    @Override
    public void send(byte[] bytes) {
        Line l = line;
        if (l != null) {
            l.toHost.add(bytes);
        }
    }

    /** One opening of the port. */
    private final class Line extends SerialPort {
        final Incoming toHost = new Incoming();
        private final OutputStream fromHost = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed) {
                    throw new IOException("port closed");
                }
                if (baud == 115200 && dataBits == DATABITS_8 && stopBits == STOPBITS_1 && parity == PARITY_NONE) {
                    reader.receive(b, off, len);
                }
            }

            @Override
            public void close() {
                Line.this.close();
            }
        };
        private volatile boolean closed;
        private volatile int baud = 9600;
        private volatile int dataBits = DATABITS_8;
        private volatile int stopBits = STOPBITS_1;
        private volatile int parity = PARITY_NONE;

        @Override
        public InputStream getInputStream() {
            return toHost;
        }

        @Override
        public OutputStream getOutputStream() {
            return fromHost;
        }

        @Override
        public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
            this.baud = baudRate;
            this.dataBits = dataBits;
            this.stopBits = stopBits;
            this.parity = parity;
        }

        @Override
        public void close() {
            closed = true;
            toHost.close();
            if (line == this) {
                line = null;
            }
        }
    }

    /** The host's side of the line: what the reader sent and the host hasn't read yet. */
    private static final class Incoming extends InputStream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private byte[] buf = new byte[0];
        private int pos;
        private boolean closed;

        synchronized void add(byte[] bytes) {
            if (!closed) {
                pending.write(bytes, 0, bytes.length);
            }
        }

        private void fill() throws IOException {
            if (closed) {
                throw new IOException("port closed");
            }
            if (pos == buf.length && pending.size() > 0) {
                buf = pending.toByteArray();
                pending.reset();
                pos = 0;
            }
        }

        @Override
        public synchronized int available() throws IOException {
            fill();
            return buf.length - pos + pending.size();
        }

        @Override
        public synchronized int read() throws IOException {
            fill();
            return pos < buf.length ? buf[pos++] & 0xff : -1;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            fill();
            int n = Math.min(len, buf.length - pos);
            if (n <= 0) {
                return 0;
            }
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public synchronized void close() {
            closed = true;
        }
    }
}
