package org.jpos.tcpay;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.constant.JposErrorCode;

/**
 * Interface for transaction processors that generate appropriate responses
 * with the correct MTI and handle different error scenarios.
 */
public interface AbstractTransactionProcessor extends TransactionProcessor {

    /**
     * Generate base response message with common setup
     * 
     * @param request the original request message
     * @return response message with MTI correctly set, or null on failure
     */
    default ISOMsg generateBaseResponseMsg(ISOMsg request) {
        // The request object is never modified; fields are stripped from the clone, and the
        // response MTI is derived from it.
        try {
            ISOMsg baseResponse = (ISOMsg) request.clone();
            PaymentUtil.cleanRequestFields(baseResponse);
            baseResponse.setMTI(request.getMTI());
            // setResponseMTI works from the MTI set just above, e.g. 0200 becomes 0210.
            baseResponse.setResponseMTI(); // Converts request MTI to response MTI
            return baseResponse;
        } catch (Exception e) {
            // Any failure, such as a request without an MTI, yields null, so callers must check
            // for it.
            return null;
        }
    }

    /**
     * Generate generic error response (06: Error)
     */
    default ISOMsg generateErrorMsg(ISOMsg request) {
        try {
            // If the base response is null, the set call below throws, and this method also
            // returns null.
            ISOMsg errorResponse = generateBaseResponseMsg(request);
            errorResponse.set(39, "06"); // Error
            return errorResponse;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generate error response (06: Error); the given error code is not used
     */
    default ISOMsg generateErrorMsg(ISOMsg request, JposErrorCode errorCodes) {
        try {
            ISOMsg errorResponse = generateBaseResponseMsg(request);
            errorResponse.set(39, "06"); // Error - transaction-level error
            return errorResponse;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generate timeout error response (68: Response Received Too Late)
     */
    default ISOMsg generateTimeoutErrorMsg(ISOMsg request) {
        try {
            ISOMsg timeoutResponse = generateBaseResponseMsg(request);
            timeoutResponse.set(39, "68"); // Response Received Too Late
            return timeoutResponse;
        } catch (Exception e) {
            // The fallback builds from the same base response, so it can also return null.
            return generateErrorMsg(request);
        }
    }
}
