/*
 * Declares the stages a request passes through, validate and store, preprocess with an optional
 * early response, onboard, process and post-process, plus cleanup, declined-receipt metadata and a
 * failure message.
 */
package org.jpos.tcpay;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.db.entity.PosTerminal;
import org.jpos.tcpay.model.TxnBeanContainer;

public interface TransactionProcessor {

    TxnBeanContainer validateAndStoreRequest(ISOMsg jposRequest);

    boolean preprocess();

    ISOMsg getPreprocessResponse();

    boolean onboardRequest();

    ISOMsg processTransaction();

    ISOMsg postProcess();

    void cleanupTransaction();

    /**
     * Builds a new map with the terminal serial under SN, only when it is non-null, and the
     * current epoch millis under PROCESSING_TIMESTAMP; a null terminal makes Optional.of throw.
     */
    default Map<String, Object> manipulateMetaData(PosTerminal posTerminal) {
        Map<String, Object> metaData = new HashMap<>();

        Optional.of(posTerminal)
                .map(PosTerminal::getSerialNumber)
                .ifPresent(x -> metaData.put("SN", x));

        // Add processing timestamp
        metaData.put("PROCESSING_TIMESTAMP", System.currentTimeMillis());
        return metaData;
    }

    void setMetadataForDeclinedReceipt(Map<String, Object> metaData);

    ISOMsg generateFailedMsg();
}
