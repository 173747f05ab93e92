package org.jpos.tcpay;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.data_element.DeviceDetails;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.util.AppLogger;

/**
 * Payment Utility Class
 */
public class PaymentUtil {

    private static AppLogger logger = new AppLogger();
        
    // Transaction classification
        
    public static List<TxnType> REVERSAL_TXN_TYPES = Arrays.asList(TxnType.VOID);
        
    public static List<TxnType> VOID_TXN_TYPES = Arrays.asList(TxnType.VOID_SALE, TxnType.VOID_COMPLETION, TxnType.VOID_PREAUTH);
        
    public static List<TxnType> MANAGEMENT_TXN_TYPES = Arrays.asList(TxnType.LOGON);
        
    // Reversal status groups
        
    public static final List<PosTransactionReversal.ReversalStatus> REVERSAL_PENDING_STATUSES = Arrays.asList(
                PosTransactionReversal.ReversalStatus.PENDING, 
                PosTransactionReversal.ReversalStatus.SENT, 
                PosTransactionReversal.ReversalStatus.FAILED, 
                PosTransactionReversal.ReversalStatus.RETRY_SCHEDULED
        );
        
    public static final List<PosTransactionReversal.ReversalStatus> REVERSAL_COMPLETED_STATUSES = Arrays.asList(
                PosTransactionReversal.ReversalStatus.COMPLETED, 
                PosTransactionReversal.ReversalStatus.MAX_RETRIES_EXCEEDED, 
                PosTransactionReversal.ReversalStatus.MANUAL_REVIEW
        );
        
    // ISO8583 field numbers that contain sensitive information
        
    public static final int[] SENSITIVE_FIELDS = {2, 14, 23, 35, 52, 55}; // PAN, ExpDate, CardSeq, Track2, PIN, ICC_DATA
        
    /**
     * Determine transaction type from its ISO8583 MTI and Processing Code.
     *
     * @param request the ISO8583 message
     * @return the TxnType enum value representing the transaction type
     */
    @SneakyThrows
    public static TxnType getTransactionType(ISOMsg request) {
        // getMTI can throw a checked exception, which SneakyThrows rethrows without declaring it.
        String mti = request.getMTI();
        // Null when field 3 is absent.
        String processingCode = request.getString(3);

        // Transaction-specific switches per MTI
        
        if ("0100".equals(mti) || "0120".equals(mti)) { // Authorization Request or Advice
            if (processingCode == null) return TxnType.UNKNOWN;
            
            // Only the first two digits decide the type, e.g. "003000" under 0200 is SALE. Prefix
            // 02 gives VOID_PREAUTH, VOID_SALE or VOID_COMPLETION depending on the MTI.
            if (processingCode.startsWith("30")) return TxnType.PREAUTH;
            if (processingCode.startsWith("31")) return TxnType.BALANCE_INQUIRY;
            if (processingCode.startsWith("02")) return TxnType.VOID_PREAUTH;
            
        } else if ("0200".equals(mti)) { // Financial Request
            
            if (processingCode == null) return TxnType.UNKNOWN;
            
            if (processingCode.startsWith("00")) return TxnType.SALE;
            if (processingCode.startsWith("20")) return TxnType.REFUND;
            if (processingCode.startsWith("02")) return TxnType.VOID_SALE;
            if (processingCode.startsWith("31")) return TxnType.BALANCE_INQUIRY;
            
        } else if ("0220".equals(mti)) { // Financial Advice (Completion)
            if (processingCode == null) return TxnType.UNKNOWN;
            
            if (processingCode.startsWith("00")) return TxnType.PREAUTH_COMPLETE;
            if (processingCode.startsWith("20")) return TxnType.REFUND;
            if (processingCode.startsWith("02")) return TxnType.VOID_COMPLETION;
            
        } else if ("0320".equals(mti)) { // Batch upload request
            // 0320, 0400/0420, 0500 and 0800 are classified by MTI alone, and field 3 is ignored.
            return TxnType.BATCH_UPLOAD;
            
        } else if ("0400".equals(mti) || "0420".equals(mti)) { // Reversal Request or Advice
            return TxnType.VOID;
            
        } else if ("0500".equals(mti)) { // Settlement Request
            return TxnType.SETTLEMENT;
            
        } else if ("0800".equals(mti)) { // Network management request
            return TxnType.LOGON;
        }

        // Also reached when a known MTI has an unmatched processing code prefix.
        return TxnType.UNKNOWN;
    }

    /**
     * Checks if a reversal transaction was successful.
     *
     * @param reversalResponse the ISO8583 message of the reversal response
     * @return true if the response code is '00' or '21', false otherwise
     */
    public static boolean isReversalSuccessful(ISOMsg reversalResponse) {
        try {
            String responseCode = reversalResponse.getString(39);
            // 21 counts as success alongside 00. A null message or missing field 39 gives false.
            return "00".equals(responseCode) || "21".equals(responseCode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if a payment is successful
     *
     * @param responseCode the ISO8583 response code of the payment
     * @return true if the response code is '00' or '10' or '11', false otherwise
     */
    public static boolean isPaymentSuccessful(String responseCode) {
        // A null code gives false.
        return "00".equals(responseCode) || "10".equals(responseCode) || "11".equals(responseCode);
    }

    /**
     * Clean request fields from response message for security
     */
    public static void cleanRequestFields(ISOMsg isoMsg) {
        // An exception stops the remaining removals without being reported, so the response is
        // still returned.
        try {
            // Remove all sensitive fields
            
            for (int field : SENSITIVE_FIELDS) {
                if (isoMsg.hasField(field)) {
                    isoMsg.unset(field);
                }
            }
            
            // Remove network-related fields that shouldn't be in response
            
            isoMsg.unset(47); // Additional Data
            
            isoMsg.unset(64); // Message Authentication Code
            
        } catch (Exception e) {
            // Don't fail the response
        }
    }

    /**
     * Parse JSON string to DeviceDetails object.
     * 
     * @param de56Json the JSON string from DE56
     * @return DeviceDetails object or null if parsing fails
     */
    public static synchronized DeviceDetails parseDeviceDetails(String de56Json) {
        // A new Gson instance is created on every call while holding the class lock. Malformed
        // JSON is logged and yields null, and null input also gives null.
        try {
            Gson gson = new Gson();
            return gson.fromJson(de56Json, DeviceDetails.class);
        } catch (Exception e) {
            logger.log("Error parsing DE56 JSON: " + e.getMessage());
            return null;
        }
    }
        
}
