package org.jpos.tcpay;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.db.entity.PosTerminal;

/**
 * Callers use checkAndValidateRequest, onboardRequest, processTransaction and cleanupTransaction
 * in that order. Implementations carry per-request state from one step to the next.
 */
public interface TransactionManager {

    /**
     * Checks the request for validity and prepares necessary data for processing
     *
     * @param jposRequest The request message from the channel
     * @return true if request is valid for processing, false otherwise
     */
    boolean checkAndValidateRequest(ISOMsg jposRequest);

    /**
     * Prepares the request for processing
     *
     * @param jposRequest The request message from the channel
     * @return true if onboarding is successful, false otherwise
     */
    boolean onboardRequest(ISOMsg jposRequest);

    /**
     * Processes the actual transaction and returns the response message
     *
     * @param jposRequest The request message from the channel
     * @return ISOMsg response to be sent back to the channel
     */
    ISOMsg processTransaction(ISOMsg jposRequest);

    /**
     * Cleans up any resources or temporary data after transaction processing
     */
    void cleanupTransaction();

    /**
     * Generates a generic error response (response code 06) from the request,
     * or null if the response cannot be built
     */
    default ISOMsg generateErrorMsg(ISOMsg request) {
        try {
            // The clone keeps every request field, such as DE-11 and DE-41, so the response echoes
            // them. setResponseMTI then turns the request MTI into its response, for example 0400
            // into 0410.
            ISOMsg errorResponse = (ISOMsg) request.clone();
            errorResponse.setMTI(request.getMTI());
            errorResponse.setResponseMTI();
            errorResponse.set(39, "06"); // Error response code
            return errorResponse;
        } catch (Exception e) {
            // Callers that set fields on the result fail if it is null.
            return null;
        }
    }

    /**
     * Generates a timeout error response (response code 68),
     * falling back to the generic error response on failure
     */
    default ISOMsg generateTimeoutErrorMsg(ISOMsg request) {
        try {
            ISOMsg timeoutResponse = (ISOMsg) request.clone();
            timeoutResponse.setMTI(request.getMTI());
            timeoutResponse.setResponseMTI();
            timeoutResponse.set(39, "68"); // Timeout response code
            return timeoutResponse;
        } catch (Exception e) {
            // The fallback response has code 06 and may itself be null.
            return generateErrorMsg(request);
        }
    }

    /**
     * Prepares metadata for processing
     */
    default Map<String, Object> manipulateMetaData(PosTerminal posTerminal) {
        Map<String, Object> metaData = new HashMap<>();
        // Optional.of throws NullPointerException on a null terminal. A null serial number simply
        // leaves SN out.
        Optional.of(posTerminal).map(PosTerminal::getSerialNumber)
                .ifPresent(x -> metaData.put("SN", x));

        // The timestamp is stored as a Long in epoch milliseconds.
        metaData.put("PROCESSING_TIMESTAMP", System.currentTimeMillis());
        return metaData;
    }
}
