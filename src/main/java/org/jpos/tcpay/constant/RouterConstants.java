/*
 * Defines String constants used as keys; each value equals its constant's name except
 * SERIAL_NUMBER, whose value is SN.
 */
package org.jpos.tcpay.constant;

public class RouterConstants {

    public static final String SERIAL_NUMBER = "SN";

    public static final String ACQ_TERMINAL = "ACQ_TERMINAL";
    public static final String TEMP_TRANSACTION = "TEMP_TRANSACTION";
    public static final String JPOS_ORIGINAL_TXN = "JPOS_ORIGINAL_TXN";
    public static final String POS_ORIGINAL_TXN = "POS_ORIGINAL_TXN";

}
