// Stand-in for com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth of the Zebra Link-OS SDK (not available here).
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {
    public final String friendlyName;

    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
    }
}
