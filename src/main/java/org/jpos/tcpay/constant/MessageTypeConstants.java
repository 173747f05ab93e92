/*
 * Holds four-digit message type indicator strings for financial, authorization, batch, reversal,
 * settlement and logon messages; each request ends in 00 and each advice ends in 20.
 */
package org.jpos.tcpay.constant;

public class MessageTypeConstants {

    public static final String FINANCIAL_REQUEST = "0200";
    public static final String FINANCIAL_ADVICE = "0220";
    public static final String AUTH_REQUEST = "0100";
    public static final String AUTH_ADVICE = "0120";
    public static final String BATCH_ADVICE = "0320";
    public static final String REVERSAL_REQUEST = "0400";
    public static final String REVERSAL_ADVICE = "0420";
    public static final String SETTLEMENT_REQUEST = "0500";

    public static final String LOGON_REQUEST = "0800";

}
