// Stand-in for a Bluetooth label printer: one per address, it takes a connection and keeps every byte sent to it.
package com.gprinter.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PrinterDevice {
    private static final Map<String, PrinterDevice> DEVICES = new HashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean connected;

    /** The printer at this Bluetooth address, the same one for the life of the process. */
    public static synchronized PrinterDevice get(String address) {
        PrinterDevice device = DEVICES.get(address.toUpperCase());
        if (device == null) {
            device = new PrinterDevice();
            DEVICES.put(address.toUpperCase(), device);
        }
        return device;
    }

    public synchronized void connect() {
        connected = true;
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized void write(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("printer not connected");
        }
        received.write(data, 0, data.length);
    }

    /** Every byte this printer has received, for a try or a test to read. */
    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }
}
