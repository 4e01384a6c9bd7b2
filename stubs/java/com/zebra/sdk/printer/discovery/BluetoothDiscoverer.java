// Stand-in for com.zebra.sdk.printer.discovery.BluetoothDiscoverer of the Zebra Link-OS SDK (not available here):
// reports the devices this device's Bluetooth adapter has paired.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {
    public static void findPrinters(Context context, DiscoveryHandler handler) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectionException("This device has no Bluetooth adapter");
        }
        if (!adapter.isEnabled()) {
            handler.discoveryError("Bluetooth is off");
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            handler.foundPrinter(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
        }
        handler.discoveryFinished();
    }
}
