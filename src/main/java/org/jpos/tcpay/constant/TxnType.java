/*
 * Names transaction kinds, each with a string label and a settlement-eligibility flag set per
 * constant; sales, refunds, preauth completions and most void kinds carry true, while preauth,
 * inquiry, batch, settlement, logon and UNKNOWN carry false.
 */
package org.jpos.tcpay.constant;

public enum TxnType {

    SALE("SALE", true),
    REFUND("REFUND", true),

    VOID("VOID", true),
    VOID_SALE("VOID_SALE", true),
    VOID_REFUND("VOID_REFUND", true),
    VOID_COMPLETION("VOID_COMPLETION", true),
    VOID_PREAUTH("VOID_PREAUTH", false),

    PREAUTH("PREAUTH", false),
    PREAUTH_COMPLETE("PREAUTH_COMPLETE", true),
    PREAUTH_VOID("PREAUTH_VOID", false),
    PREAUTH_TOPUP("PREAUTH_TOPUP", false),
    BALANCE_INQUIRY("BALANCE_INQUIRY", false),
    BATCH_UPLOAD("BATCH_UPLOAD", false),
    SETTLEMENT("SETTLEMENT", false),
    LOGON("LOGON", false),

    UNKNOWN("UNKNOWN", false);

    private final String name;
    private final boolean settlementEligible;

    TxnType(String name, boolean settlementEligible) {
        this.name = name;
        this.settlementEligible = settlementEligible;
    }

    /**
     * Returns the label passed at construction, which for every constant here is spelled exactly
     * like the constant's identifier.
     */
    public String getName() {
        return name;
    }


}
