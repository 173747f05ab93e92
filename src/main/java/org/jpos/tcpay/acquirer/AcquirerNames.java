/*
 * Enumerates the three acquirers, each carrying a display name that matches the factory's lookup
 * keys.
 */
package org.jpos.tcpay.acquirer;

public enum AcquirerNames {
    SIMULATOR("Simulator"),
    YSP("YSP"),
    FISERV("Fiserv");

    String name;

    AcquirerNames(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
