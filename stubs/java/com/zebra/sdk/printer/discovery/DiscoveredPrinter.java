// Stand-in for com.zebra.sdk.printer.discovery.DiscoveredPrinter of the Zebra Link-OS SDK (not available here).
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
