/*
 * Forwards a request to the acquirer for the connection given to init, translating it to the
 * acquirer's format and back. init must run first, because checkAndValidateRequest looks up the
 * translator and channel by the acquirer's name. Onboarding always succeeds and cleanup does
 * nothing. processTransaction picks the reversal translation when DE-63 is "JPOS_REVERSAL" and the
 * normal one otherwise, sends the message and translates the reply. It returns null when
 * translation, sending or the acquirer's reply fails.
 */
package org.jpos.tcpay;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Objects;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.acquirer.JposAcquirerTranslatorFactory;
import org.jpos.tcpay.connection.AcquirerChannel;
import org.jpos.tcpay.connection.AcquirerChannelFactory;
import org.jpos.tcpay.db.entity.Acquirer;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifeCycle;
import org.jpos.util.AppLogger;
import org.jpos.util.LogEvent;

public class ReversalTransactionManagerImpl implements TransactionManager {

    private final AppLogger appLogger = new AppLogger();

    private final TransactionAuxUtils transactionAuxUtils;
    private final TransactionLifeCycle lifecycleService;
    private final ReversalService reversalService;

    /**
     * acquirer and acquirerConnection come from init; translator and acquirerChannel are filled
     * during validation and used by processTransaction.
     */
    private Acquirer acquirer;
    private AcquirerConnection acquirerConnection;
    private JposAcquirerTranslator translator;
    private AcquirerChannel acquirerChannel;
    private IsoAcquirerTerminal isoAcquirerTerminal;
    private Map<String, Object> metaData;

    public ReversalTransactionManagerImpl(TransactionAuxUtils transactionAuxUtils, TransactionLifeCycle lifecycleService, ReversalService reversalService) {
        this.transactionAuxUtils = transactionAuxUtils;
        this.lifecycleService = lifecycleService;
        this.reversalService = reversalService;
    }

    public void init(AcquirerConnection acquirerConnection) {
        this.acquirerConnection = acquirerConnection;
        this.acquirer = acquirerConnection.getAcquirer();
    }

    @Override
    public boolean checkAndValidateRequest(ISOMsg jposRequest) {
        // If init was not called, acquirer is null, the name lookup throws and the catch returns
        // false.
        LogEvent evt = new LogEvent("ReversalTransactionManagerImpl:checkAndValidateRequest");

        try {
            // Get the translator
            translator = JposAcquirerTranslatorFactory.getJposAcquirerTranslator(acquirer.getName());
            if (translator == null) {
                evt.addMessage("No Jpos Acquirer Translator found");
                return false;
            }

            // Get the acquirer channel
            acquirerChannel = AcquirerChannelFactory.getAcquirerChannel(acquirer.getName());
            if (acquirerChannel != null) {
                return true;
            } else {
                evt.addMessage("No Acquirer Channel found");
                return false;
            }

        } catch (Exception e) {
            evt.addMessage("Exception in checkAndValidateRequest: " + e.getMessage());
            evt.addMessage(e);
            return false;
        } finally {
            appLogger.log(evt);
        }
    }

    @Override
    public boolean onboardRequest(ISOMsg jposRequest) {
        return true;
    }

    @Override
    public ISOMsg processTransaction(ISOMsg jposRequest) {
        LogEvent evt = new LogEvent("processTransaction");

        try {
            // Transform message to acquirer format
            ISOMsg acquirerRequest = null;
            // The DE-63 match ignores case, so "jpos_reversal" also selects toMessageReversal.
            if ("JPOS_REVERSAL".equalsIgnoreCase(jposRequest.getString(63))) {
                acquirerRequest = translator.toMessageReversal(jposRequest, isoAcquirerTerminal, metaData);
            } else {
                acquirerRequest = translator.toMessage(jposRequest, isoAcquirerTerminal, metaData);
            }

            if (acquirerRequest == null) {
                evt.addMessage("Error in translating to Acquirer Message");
                return null;
            }
            
            ISOMsg acqResponse = null;
            ISOMsg jposResponse = null;

            try {
                // Send to acquirer and get response
                long bankRequestStart = System.currentTimeMillis();
                acqResponse = acquirerChannel.transceive(acquirerRequest, acquirerConnection);
                long bankRequestDuration = System.currentTimeMillis() - bankRequestStart;

                if (Objects.nonNull(acqResponse)) {
                    evt.addMessage("Bank response received in " + bankRequestDuration
                            + "ms for terminal: " + acquirerRequest.getString(41)
                            + " and trace: " + acquirerRequest.getString(11));

                    // Transform response back to JPOS format
                    jposResponse = translator.fromMessage(acqResponse, jposRequest, acquirerRequest, metaData);

                    if (Objects.nonNull(jposResponse)) {
                        String responseCode = jposResponse.getString(39);
                        // "00" and "21" both count as success, but this only chooses the log
                        // message; the translated response is returned either way.
                        boolean success = "00".equals(responseCode) || "21".equals(responseCode);

                        if (success) {
                            evt.addMessage("Transaction successful for terminal " + jposRequest.getString(41)
                                    + ", response code: " + responseCode);

                        } else {
                            evt.addMessage("Transaction failed for terminal " + jposRequest.getString(41)
                                    + ", response code: " + responseCode);
                        }
                    }
                } else {
                    evt.addMessage("No Response from Acquirer " + jposRequest.getString(41));
                    return null;
                }
                // A null result from fromMessage is returned as null without a separate log entry.
                return jposResponse;
            } catch (SocketTimeoutException communicationException) {
                appLogger.log("Socket Timedout  with acquirer: "
                        + communicationException.getMessage());
                return null;
            } catch (Exception communicationException) {
                appLogger.log("Exception in communication with acquirer: "
                        + communicationException.getMessage());
                return null;
            }

        } catch (Exception e) {
            evt.addMessage("Exception while processing the transaction: " + e.getMessage());
            evt.addMessage(e);
            return null;
        } finally {
            appLogger.log(evt);
        }
    }

    @Override
    public void cleanupTransaction() {
    }
}
