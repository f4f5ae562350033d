package com.zaldalio.gzk.printer;

import android.bluetooth.BluetoothAdapter;

import com.gprinter.command.GpUtils;
import com.gprinter.io.PrinterDevice;
import com.zaldalio.gzk.util.LogUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A Bluetooth connection to one printer, kept in the slot numbered as the printer's entry in the
 * printer list.
 */
public class DeviceConnFactoryManager {

    private static DeviceConnFactoryManager[] deviceConnFactoryManagers = new DeviceConnFactoryManager[0];

    private final String mMacAddress;
    private volatile PrinterDevice mPort;

    private DeviceConnFactoryManager(String macAddress) {
        mMacAddress = macAddress;
    }

    /**
     * Puts a connection to macAddress in slot id, closing the one that stood there.
     */
    static synchronized DeviceConnFactoryManager build(int id, String macAddress) {
        if (id >= deviceConnFactoryManagers.length) {
            deviceConnFactoryManagers = Arrays.copyOf(deviceConnFactoryManagers, id + 1);
        } else if (deviceConnFactoryManagers[id] != null) {
            deviceConnFactoryManagers[id].closePort();
        }
        deviceConnFactoryManagers[id] = new DeviceConnFactoryManager(macAddress);
        return deviceConnFactoryManagers[id];
    }

    public static synchronized DeviceConnFactoryManager[] getDeviceConnFactoryManagers() {
        return deviceConnFactoryManagers;
    }

    /**
     * False when there is no Bluetooth, it is off, or the address is not a Bluetooth address.
     */
    boolean openPort() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || mMacAddress == null
                || !BluetoothAdapter.checkBluetoothAddress(mMacAddress)) {
            return false;
        }
        PrinterDevice port = PrinterDevice.get(adapter.getRemoteDevice(mMacAddress).getAddress());
        port.connect();
        mPort = port;
        return true;
    }

    void closePort() {
        PrinterDevice port = mPort;
        mPort = null;
        if (port != null) {
            port.disconnect();
        }
    }

    /**
     * Writes the bytes to the printer; the print job waiting on them then ends, sent or not.
     */
    public void sendDataImmediately(Vector<Byte> data) {
        PrinterDevice port = mPort;
        try {
            if (port == null) {
                throw new IOException("port closed");
            }
            port.write(GpUtils.ByteTo_byte(data));
        } catch (IOException e) {
            LogUtil.doutTrack("打印数据发送失败 " + mMacAddress + " " + e.getMessage());
        }
        PInterface.getInstance().removeMessage();
    }
}
