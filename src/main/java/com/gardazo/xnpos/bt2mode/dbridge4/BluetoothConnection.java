/*
 * Identifies a remote Bluetooth device by its address and carries its link flag and the last chunk
 * read from it. Two connections are equal when their addresses match ignoring case, and the hash
 * upper-cases the address so equal objects hash alike, which lets a connection serve as a set or
 * map key.
 */
package com.gardazo.xnpos.bt2mode.dbridge4;

import java.util.UUID;

/**
 * A remote Bluetooth device as the bridge sees it: its address, whether its link is up, and the
 * last chunk read from it. The device itself is looked up when the bridge connects, so an empty
 * address is accepted here.
 */
public class BluetoothConnection {

    /** The serial port profile's service UUID. */
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The last chunk read, and its length, written by the connection's reading thread. */
    public byte[] data;
    public int dataLength;

    private final String address;
    /**
     * Volatile so a change made on one thread is seen by the others without locking.
     */
    private volatile boolean connected = false;

    private BluetoothConnection(String address) {
        this.address = address;
    }

    public static BluetoothConnection fromAddress(String address) {
        // A null address becomes empty, so equals, hashCode and toString never meet null.
        return new BluetoothConnection(address == null ? "" : address);
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothConnection && ((BluetoothConnection) o).address.equalsIgnoreCase(address);
    }

    @Override
    public int hashCode() {
        return address.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
