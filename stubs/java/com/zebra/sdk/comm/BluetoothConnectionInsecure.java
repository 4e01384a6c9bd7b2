// Stand-in for com.zebra.sdk.comm.BluetoothConnectionInsecure of the Zebra Link-OS SDK (not available here):
// connects only to printers this device has paired, and logs (tag "ZebraStandIn") what it writes to them.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class BluetoothConnectionInsecure {
    private static final String TAG = "ZebraStandIn";
    private final String macAddress;
    private boolean connected;

    public BluetoothConnectionInsecure(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getAddress().equalsIgnoreCase(macAddress)) {
                    connected = true;
                    Log.i(TAG, "opened connection to " + macAddress);
                    return;
                }
            }
        }
        throw new ConnectionException("Could not connect to device: " + macAddress + " is not a paired printer");
    }

    public void write(byte[] data) throws ConnectionException {
        if (!connected) {
            throw new ConnectionException("The connection to " + macAddress + " is not open");
        }
        Log.i(TAG, "wrote " + data.length + " bytes to " + macAddress + ":\n" + new String(data, StandardCharsets.UTF_8));
    }

    public void close() {
        connected = false;
        Log.i(TAG, "closed connection to " + macAddress);
    }
}
