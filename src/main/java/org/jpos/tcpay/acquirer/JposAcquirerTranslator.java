/*
 * Defines how messages are converted between internal jPOS messages and one acquirer's format.
 * toMessage builds the outbound acquirer request, and fromMessage turns the acquirer's reply back
 * into a terminal response. toMessageReversal by default passes the message through unchanged.
 * updateCloudReceipt is a shared helper that implementations call while they build the response.
 */
package org.jpos.tcpay.acquirer;

import java.util.Map;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.tcpay.service.ReceiptGenerator;

public interface JposAcquirerTranslator {
    ISOMsg toMessage(final ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, final Map<String, Object> metadata);
    ISOMsg fromMessage(final ISOMsg isoMsg, final ISOMsg jposRequest, final ISOMsg acquirerRequest, final Map<String, Object> metadata) throws ISOException;

    default ISOMsg toMessageReversal(final ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, final Map<String, Object> metadata){
        return isoMsg;
    }
    default void updateCloudReceipt(final ISOMsg jposResponse, final ISOMsg jposRequest, final ISOMsg acquirerRequest, final Map<String, Object> metadata) {
        // Generate receipt only if the rules engine model name feature is enabled;
        // when the flag is absent or false, receipt generation is skipped.
        boolean modelNameEnabled = metadata != null && Boolean.TRUE.equals(metadata.get("RULES_MODEL_NAME_ENABLED"));
        String receipt = modelNameEnabled
                ? ReceiptGenerator.generateReceipt(jposRequest, jposResponse, metadata)
                : null;
        // A skipped or null receipt clears field 63, so a value cloned from the acquirer reply is
        // not passed to the terminal.
        if (receipt != null) {
            jposResponse.set(63, receipt);
        } else {
            jposResponse.unset(63);
        }
    }
}
