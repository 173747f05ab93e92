/*
 * Lists response codes, each pairing a two-character code string with a readable message exposed
 * through getCode and getMessage. Codes run from 00 to 57 with gaps (48 to 50, 52, 53 and 56 have
 * no constant), then 76 to 83 and finally 96. Each constant's code and message are fixed when the
 * enum is loaded and never change.
 */
package org.jpos.tcpay.constant;

public enum JposErrorCode {
    /**
     * Only APPROVED carries 00. APPROVED_PARTIAL (10), APPROVED_VIP (11) and
     * APPROVED_UPDATE_TRACK_3 (16) also have messages starting with Approved, so a test for code
     * equal to 00 treats them as not matching.
     */
    APPROVED("00", "Approved"),
    REFER_TO_CARD_ISSUER("01", "Refer to card issuer"),
    REFER_TO_CARD_ISSUER_SPECIAL_CONDITION("02", "Refer to card issuer, special condition"),
    INVALID_MERCHANT("03", "Invalid merchant"),
    PICK_UP_CARD("04", "Pick-up card"),
    DO_NOT_HONOR("05", "Do not honor"),
    ERROR("06", "Error"),
    PICK_UP_CARD_SPECIAL_CONDITIONS("07", "Pick-up card, special conditions"),
    HONOR_WITH_IDENTIFICATION("08", "Honor with identification"),
    REQUEST_IN_PROGRESS("09", "Request in progress"),
    APPROVED_PARTIAL("10", "Approved, partial"),
    APPROVED_VIP("11", "Approved, VIP"),
    INVALID_TRANSACTION("12", "Invalid transaction"),
    INVALID_AMOUNT("13", "Invalid amount"),
    INVALID_CARD_NUMBER("14", "Invalid card number"),
    NO_SUCH_ISSUER("15", "No such issuer"),
    APPROVED_UPDATE_TRACK_3("16", "Approved, update track 3"),
    CUSTOMER_CANCELLATION("17", "Customer cancellation"),
    RESPONSE_RECEIVED_TOO_LATE("18", "Response received too late"),
    RE_ENTER_TRANSACTION("19", "Re-enter transaction"),
    INVALID_RESPONSE("20", "Invalid response"),
    NO_ACTION_TAKEN("21", "No action taken"),
    SUSPECTED_MALFUNCTION("22", "Suspected malfunction"),
    UNACCEPTABLE_TRANSACTION_FEE("23", "Unacceptable transaction fee"),
    FILE_UPDATE_NOT_SUPPORTED("24", "File update not supported"),
    UNABLE_TO_LOCATE_RECORD("25", "Unable to locate record"),
    DUPLICATE_RECORD("26", "Duplicate record"),
    FILE_UPDATE_EDIT_ERROR("27", "File update edit error"),
    FILE_UPDATE_FILE_LOCKED("28", "File update file locked"),
    FILE_UPDATE_FAILED("29", "File update failed"),
    FORMAT_ERROR("30", "Format error"),
    BANK_NOT_SUPPORTED("31", "Bank not supported"),
    COMPLETED_PARTIALLY("32", "Completed partially"),
    EXPIRED_CARD("33", "Expired card"),
    SUSPECTED_FRAUD("34", "Suspected fraud"),
    CONTACT_ACQUIRER("35", "Contact acquirer"),
    RESTRICTED_CARD("36", "Restricted card"),
    CARD_ACCEPTOR_CONTACT_ACQUIRER("37", "Card acceptor contact acquirer"),
    ALLOWABLE_PIN_TRIES_EXCEEDED("38", "Allowable PIN tries exceeded"),
    NO_CREDIT_ACCOUNT("39", "No credit account"),
    REQUESTED_FUNCTION_NOT_SUPPORTED("40", "Requested function not supported"),
    LOST_CARD("41", "Lost card"),
    NO_UNIVERSAL_ACCOUNT("42", "No universal account"),
    STOLEN_CARD("43", "Stolen card"),
    NO_INVESTMENT_ACCOUNT("44", "No investment account"),
    ACCOUNT_CLOSED("45", "Account closed"),
    IDENTIFICATION_REQUIRED("46", "Identification required"),
    IDENTIFICATION_CROSS_CHECK_REQUIRED("47", "Identification cross-check required"),
    NO_FUNDS_AVAILABLE("51", "No funds available"),
    EXPIRED_ACCOUNT("54", "Expired account"),
    INCORRECT_PIN("55", "Incorrect PIN"),
    TRANSACTION_NOT_PERMITTED("57", "Transaction not permitted"),

    /**
     * INVALID_POS_MAPPING and INVALID_POS_TERMINAL both carry 76, so the code string alone does
     * not pick out a single constant here; only the constant itself or its message tells them
     * apart.
     */
    INVALID_POS_MAPPING("76", "Invalid POS Mapping"),
    INVALID_POS_TERMINAL("76", "Invalid POS terminal"),
    INVALID_POS_ACQUIRER("77", "Invalid Acquirer"),

    MIDDLEWARE_SYSTEM_ERROR("78", "Middleware system error"),
    SETTLEMENT_IN_PROGRESS("79", "Settlement in progress"),
    REVERSAL_PENDING("80", "Reversal pending"),
    TERMINAL_BUSY("81", "Terminal busy"),
    DATABASE_ERROR("82", "Database error"),
    ACQUIRER_TIMED_OUT("83", "Acquirer timed out"),
    SYSTEM_MALFUNCTION("96", "System malfunction");

    /**
     * Stored as a String rather than a number so leading zeros, as in 00 or 05, are kept; compare
     * codes with string equality.
     */
    private final String code;
    private final String message;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances and
     * each pairs exactly the code and message written beside it.
     */
    JposErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the two-character code, for example 05 for DO_NOT_HONOR or 96 for
     * SYSTEM_MALFUNCTION.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the readable text, for example Do not honor for DO_NOT_HONOR.
     */
    public String getMessage() {
        return message;
    }
}
