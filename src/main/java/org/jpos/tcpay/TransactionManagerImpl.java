/*
 * Carries one POS request from terminal lookup to an acquirer reply, keeping everything it
 * resolves in instance fields that later stages read. checkAndValidateRequest maps the DE-41
 * terminal ID to a POS terminal, its first acquirer terminal, that acquirer's connection, and a
 * translator and channel chosen by acquirer name. onboardRequest then refuses busy terminals or
 * ones with pending reversals, builds the ISO acquirer terminal and metadata, and starts a temp
 * transaction. processTransaction translates the request, sends it over the channel, translates
 * the reply back and records the outcome through the lifecycle service, so the three calls must
 * run in that order.
 */
package org.jpos.tcpay;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.acquirer.JposAcquirerTranslatorFactory;
import org.jpos.tcpay.connection.AcquirerChannel;
import org.jpos.tcpay.connection.AcquirerChannelFactory;
import org.jpos.tcpay.db.entity.Acquirer;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalState;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTerminal;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifeCycle;
import org.jpos.util.AppLogger;
import org.jpos.util.LogEvent;

public class TransactionManagerImpl implements TransactionManager {

        private final AppLogger appLogger = new AppLogger();
        private final TransactionAuxUtils transactionAuxUtils;
        private final TransactionLifeCycle lifecycleService;
        private final ReversalService reversalService;

        /**
         * Set one by one by checkAndValidateRequest and read by the later stages; a validation
         * that returns false early leaves the remaining fields at their previous values, which
         * start as null.
         */
        private PosTerminal posTerminal;
        private AcquirerTerminal acquirerTerminal;
        private Acquirer acquirer;
        private AcquirerConnection acquirerConnection;
        private JposAcquirerTranslator translator;
        private AcquirerChannel acquirerChannel;
        /**
         * Set by onboardRequest; translator calls receive isoAcquirerTerminal and metaData, and a
         * non-null tempTransaction is what lets processTransaction proceed.
         */
        private IsoAcquirerTerminal isoAcquirerTerminal;
        private Map<String, Object> metaData;
        private PosTempTransaction tempTransaction;

        public TransactionManagerImpl(TransactionAuxUtils transactionAuxUtils, TransactionLifeCycle lifecycleService,
                        ReversalService reversalService) {
                this.transactionAuxUtils = transactionAuxUtils;
                this.lifecycleService = lifecycleService;
                this.reversalService = reversalService;

        }

        // Check And Validate The Request
        @Override
        public boolean checkAndValidateRequest(ISOMsg jposRequest) {
                // Each return path adds its reason to this event, and the finally block logs it
                // once, whichever way the method exits.
                final LogEvent evt = new LogEvent("checkAndValidateRequest");

                try {
                        // Extract stid from DE-41
                        String stid = jposRequest.getString(41);
                        // A whitespace-only value counts as missing, since it trims to empty, so
                        // no lookup is made for it.
                        if (stid == null || stid.trim().isEmpty()) {
                                evt.addMessage("Missing or empty DE-41 (stid) field");
                                return false;
                        }

                        evt.addMessage("DE-41 (stid): " + stid);

                        // Get PoS Terminal Details
                        this.posTerminal = transactionAuxUtils.getPosTerminalByTerminalId(stid);
                        if (Objects.isNull(posTerminal)) {
                                evt.addMessage("No Matching PosTerminal for stid: " + stid);
                                return false;
                        }

                        // Get Acquirer Terminal Details
                        this.acquirerTerminal = Optional.ofNullable(posTerminal)
                                        .map(PosTerminal::getAcquirerTerminals)
                                        .filter(x -> !CollectionUtils.isEmpty(x))
                                        .map(x -> x.get(0))
                                        .orElseGet(() -> null);

                        // Only the first entry of the acquirer terminal list is used; a null or
                        // empty list maps to null through the Optional chain and rejects the
                        // request.
                        if (Objects.isNull(acquirerTerminal)) {
                                evt.addMessage("No AcquirerTerminals configured for POS terminal: " + stid);
                                return false;
                        }

                        evt.addMessage("BankTid: " + acquirerTerminal.getTerminalId());
                        // A null acquirer merchant makes this line throw, which the catch block
                        // turns into a false result.
                        evt.addMessage("BankMid: " + acquirerTerminal.getAcquirerMerchant().getMerchantId());

                        // Get Acquirer Details
                        this.acquirer = acquirerTerminal.getAcquirer();

                        // Get Payment Gateway Details
                        this.acquirerConnection = transactionAuxUtils.getAcquirerConnectionByAcquirer(acquirer);
                        if (Objects.isNull(acquirerConnection)) {
                                evt.addMessage(
                                                "No Matching AcquirerConnection for acquirer: " + acquirer.getName());
                                return false;
                        }

                        // Map Jpos Txn To ISOMsg For Acquirer Specific
                        evt.addMessage("Acquirer: " + acquirer.getName());

                        // Translator and channel are both looked up by acquirer name, so a name
                        // with no entry in either factory fails validation even when a connection
                        // exists.
                        this.translator = JposAcquirerTranslatorFactory.getJposAcquirerTranslator(acquirer.getName());
                        if (Objects.isNull(translator)) {
                                evt.addMessage("No Matching JposAcquirerTranslator for acquirer: "
                                                + acquirer.getName());
                                return false;
                        }

                        this.acquirerChannel = AcquirerChannelFactory.getAcquirerChannel(acquirer.getName());
                        if (Objects.isNull(acquirerChannel)) {
                                evt.addMessage("No Matching AcquirerChannel for acquirer: " + acquirer.getName());
                                return false;
                        }

                        evt.addMessage("Request validation successful for terminal: " + stid);
                        return true;

                } catch (Exception e) {
                        // Any exception, such as a null reference among the terminal's related
                        // records, yields false instead of propagating; fields assigned before the
                        // failure keep their new values.
                        evt.addMessage("Exception during request validation: " + e.getMessage());
                        evt.addMessage(e);
                        return false;
                } finally {
                        appLogger.log(evt);
                }
        }

        // Onboard the request.
        @Override
        public boolean onboardRequest(ISOMsg jposRequest) {
                final LogEvent evt = new LogEvent("onboardRequest");

                try {
                        // Check Busy State of Terminals
                        String bankTid = acquirerTerminal.getTerminalId();
                        // Relies on acquirerTerminal set by a successful checkAndValidateRequest;
                        // without it this dereference throws and the catch returns false.
                        String bankMid = acquirerTerminal.getAcquirerMerchant().getMerchantId();

                        // Check Terminal State
                        boolean isBusy = Optional.ofNullable(transactionAuxUtils.getAcquirerTerminalState(acquirerTerminal))
                            .map(AcquirerTerminalState::isBusy)
                            .orElse(false);

                        // A missing state record counts as not busy, because the Optional falls
                        // back to false.
                        if(isBusy) {
                            evt.addMessage("Terminal is busy/OnGoing Settlement - Bank TID: " + bankTid +
                                            ", Bank MID: " + bankMid +
                                            ", Acq Id: " + acquirerTerminal.getAcquirer().getName());
                            return false;
                        }

                        // Clear any reversal if any exists to make it possible for next txn
                        reversalService.clearReversal(acquirerTerminal);
                        reversalService.clearTempTransaction(acquirerTerminal);

                        // Queried only after the clear calls above, so just the reversals that
                        // remain after clearing block the request; any non-empty list rejects it.
                        List<PosTransactionReversal> pendingReversals = transactionAuxUtils.getPosTransactionReversalByTerminal(bankTid,
                            bankMid, acquirerTerminal.getAcquirer().getId());

                        if(!CollectionUtils.isEmpty(pendingReversals)) {
                            evt.addMessage("Reversal Records Pending for terminal: " + bankTid + ", MID: " + bankMid);
                            return false;
                        }

                        // A second busy test, keyed by bank TID, MID and acquirer id rather than
                        // by the state record, runs only once no reversals are pending.
                        if (transactionAuxUtils.isTerminalBusy(bankTid, bankMid, acquirerTerminal.getAcquirer().getId())) {
                                evt.addMessage("Terminal is busy - Bank TID: " + bankTid +
                                                ", Bank MID: " + bankMid +
                                                ", Acq Id: " + acquirerTerminal.getAcquirer().getName());
                                return false;
                        }

                        // Prepare ISO Acquirer Terminal
                        this.isoAcquirerTerminal = new IsoAcquirerTerminal(
                                        acquirerTerminal.getTerminalId(),
                                        acquirerTerminal.getAcquirerMerchant().getMerchantId(), acquirer.getNii(),
                                        acquirer.getAcquirerInstitutionCode());

                        // Prepare Metadata for transaction
                        this.metaData = this.manipulateMetaData(posTerminal);
                        // The map comes from manipulateMetaData for the POS terminal and then
                        // gains the acquirer terminal under ACQ_TERMINAL; the translator later
                        // receives this same map.
                        this.metaData.put("ACQ_TERMINAL", acquirerTerminal);

                        // Start transaction with database tracking
                        this.tempTransaction = lifecycleService.startTransaction(jposRequest, posTerminal,
                                        acquirerTerminal);
                        // Stored under TEMP_TRANSACTION after the row is started, so the
                        // translator can reach it; onboarding reports success only once this point
                        // is reached.
                        this.metaData.put("TEMP_TRANSACTION", tempTransaction);

                        evt.addMessage(
                                        "Request onboarded successfully. Temp transaction ID: "
                                                        + tempTransaction.getId());
                        return true;

                } catch (Exception e) {
                        // If startTransaction throws, tempTransaction is not reassigned and the
                        // method reports false.
                        evt.addMessage("Exception during request onboarding: " + e.getMessage());
                        evt.addMessage(e);
                        return false;
                } finally {
                        appLogger.log(evt);
                }
        }

        // Process the transaction
        @Override
        public ISOMsg processTransaction(ISOMsg jposRequest) {
                final LogEvent evt = new LogEvent("processTransaction");
                // The outer try exists so the finally block logs the event on every exit,
                // including the early error returns.
                try {
                        // This inner try turns any exception the nested handlers do not catch into
                        // cleanup plus an error message in the catch below.
                        try {
                                // Check if PosTempTransaction is not set
                                if (tempTransaction == null) {
                                        // Without a temp transaction there is nothing to record
                                        // the outcome against, so the request is answered with an
                                        // error before any translation.
                                        evt.addMessage("No temp transaction found in metadata");
                                        return generateErrorMsg(jposRequest);
                                }

                                // Translate jpos message to bank message
                                ISOMsg acqRequest = translator.toMessage(jposRequest, isoAcquirerTerminal, metaData);
                                // A null translation means no acquirer message can be sent; the
                                // temp transaction is cleaned up with a reason before replying.
                                if (Objects.isNull(acqRequest)) {
                                    evt.addMessage("No Request Generated For Jpos");

                                    // Cleanup transaction if request translation failed
                                    this.lifecycleService.cleanupTransaction(tempTransaction, "Request translation failed");
                                    return generateErrorMsg(jposRequest);
                                }

                                ISOMsg acqResponse = null;
                                try {
                                        // Only the transceive call is timed, and the duration is
                                        // logged only when a reply actually came back.
                                        long bankRequestStart = System.currentTimeMillis();
                                        acqResponse = acquirerChannel.transceive(acqRequest, acquirerConnection);

                                        long bankRequestDuration = System.currentTimeMillis() - bankRequestStart;

                                        if (Objects.nonNull(acqResponse)) {
                                                evt.addMessage("Bank response received in " + bankRequestDuration +
                                                                "ms for terminal: " + acquirerTerminal.getTerminalId());
                                        }
                                } catch (SocketTimeoutException communicationException) {
                                    // A socket timeout is the one send failure that goes through
                                    // handleResponseTimeout and answers with generateErrorMsg
                                    // rather than the timeout error message.
                                    appLogger.log("Socket Timedout  with acquirer: "
                                                    + communicationException.getMessage());

                                    // Handle timeout
                                    this.lifecycleService.handleResponseTimeout(tempTransaction);
                                    return generateErrorMsg(jposRequest);
                                } catch (Exception e) {
                                    // Other send errors are only logged here; nulling the reply
                                    // routes them into the connection-loss branch below.
                                    appLogger.log("Communication error with acquirer: " + e.getMessage());
                                    acqResponse = null;
                                }

                                // Handle communication failure
                                if (Objects.isNull(acqResponse)) {
                                    // Both a null reply from transceive and a logged send error
                                    // end here, marking connection loss and answering with
                                    // generateTimeoutErrorMsg.
                                    evt.addMessage("No Response From Acquirer " + acquirer.getName());

                                    // Handle connection loss
                                    lifecycleService.handleConnectionLoss(tempTransaction);
                                    return generateTimeoutErrorMsg(jposRequest);
                                }

                                // Transform ISOMsg to Jpos Msg for final response.
                                ISOMsg response = translator.fromMessage(acqResponse, jposRequest, acqRequest, metaData);

                                // Complete transaction with response.
                                try {
                                        // The completion flag only picks which log line is
                                        // written; the translated response goes back to the
                                        // terminal in both cases, with its DE-39 code logged.
                                        boolean success = lifecycleService.completeTransaction(tempTransaction,
                                                        response);
                                        String responseCode = response.getString(39);
                                        if (success) {
                                                evt.addMessage("Transaction successful for terminal " +
                                                                acquirerTerminal.getTerminalId() +
                                                                ", response code: " + responseCode);
                                        } else {
                                                evt.addMessage("Transaction failed for terminal " +
                                                                acquirerTerminal.getTerminalId() +
                                                                ", response code: " + responseCode);
                                        }
                                        return response;
                                } catch (Exception dbError) {
                                        // A failure while recording completion does not drop the
                                        // reply: the error is handed to handleDatabaseError and
                                        // the terminal gets a system-error message built from the
                                        // request.
                                        evt.addMessage("Database error during transaction completion: "
                                                        + dbError.getMessage());

                                        // Handle database error
                                        lifecycleService.handleDatabaseError(tempTransaction, dbError);

                                        // Still return a response to the terminal
                                        ISOMsg errorResponse = (ISOMsg) jposRequest.clone();
                                        try {
                                                // Setting the request MTI and then calling
                                                // setResponseMTI turns, for example, 0200 into 0210;
                                                // if either throws, the clone keeps the MTI copied
                                                // from the request.
                                                errorResponse.setMTI(jposRequest.getMTI());
                                                errorResponse.setResponseMTI();
                                        } catch (Exception e) {
                                                // Keep the cloned MTI if setting the response MTI fails
                                        }
                                        // Response code 96 is set whether or not the MTI change
                                        // succeeded.
                                        errorResponse.set(39, "96"); // System error
                                        return errorResponse;
                                }

                        } catch (Exception e) {
                                // Reached for exceptions the inner handlers do not catch, such as
                                // one thrown by the translator.
                                evt.addMessage("Exception while processing the transaction: " + e.getMessage());
                                evt.addMessage(e);

                                // Handle any other exceptions
                                if (tempTransaction != null && tempTransaction.getId() != null) {
                                        try {
                                                lifecycleService.cleanupTransaction(tempTransaction,
                                                                "Processing exception: " + e.getMessage());
                                        } catch (Exception dbError) {
                                                appLogger.log("Database error during exception handling: "
                                                                + dbError.getMessage());
                                                lifecycleService.handleDatabaseError(tempTransaction, dbError);
                                        }
                                }
                                return generateErrorMsg(jposRequest);
                        }
                } finally {
                        appLogger.log(evt);
                }
        }

        @Override
        public void cleanupTransaction() {
                try {
                        // Does nothing when no temp transaction was started; any exception from
                        // the lifecycle service is logged and not rethrown, so the caller's error
                        // path carries on.
                        if (tempTransaction != null) {
                                lifecycleService.cleanupTransaction(tempTransaction, "Manual cleanup invoked");
                                appLogger.log("Manual cleanup of temp transaction ID: " + tempTransaction.getId());
                        }
                } catch (Exception e) {
                        appLogger.log("Error during manual cleanup: " + e.getMessage());
                }
        }

}
