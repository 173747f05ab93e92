/*
 * Three length-mode constants, each holding a display string identical to its constant name.
 */
package org.jpos.tcpay.acquirer;

public enum LengthMode {
    NONE("NONE"),
    BCD("BCD"),
    HEX("HEX");

    String name;

    LengthMode(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
