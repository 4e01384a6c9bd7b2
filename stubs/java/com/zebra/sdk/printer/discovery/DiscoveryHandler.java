// Stand-in for com.zebra.sdk.printer.discovery.DiscoveryHandler of the Zebra Link-OS SDK (not available here).
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
