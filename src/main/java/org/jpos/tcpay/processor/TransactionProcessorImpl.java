/*
 * Drives one POS request through an acquirer: it resolves the POS terminal from DE-41 to its first
 * acquirer terminal, then the acquirer, connection, translator and channel, and gates the request
 * on terminal and reversal state. It then records a temp transaction, translates and sends the
 * request, and translates the reply back. The steps share state through instance fields, so they
 * expect the order validateAndStoreRequest, preprocess, onboardRequest, processTransaction,
 * postProcess, with cleanupTransaction afterwards. A failing step returns false or null and
 * usually leaves a JposErrorCode in errorCode, which generateFailedMsg turns into DE-39 of the
 * failure reply. skipCleanup records that the lifecycle service has already settled the temp
 * transaction.
 */
package org.jpos.tcpay.processor;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.AbstractTransactionProcessor;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.acquirer.JposAcquirerTranslatorFactory;
import org.jpos.tcpay.connection.AcquirerChannel;
import org.jpos.tcpay.connection.AcquirerChannelFactory;
import org.jpos.tcpay.constant.JposErrorCode;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.db.entity.Acquirer;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalState;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTerminal;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.tcpay.model.TxnBeanContainer;
import org.jpos.tcpay.service.ReceiptGenerator;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifeCycle;
import org.jpos.util.AppLogger;
import org.jpos.util.LogEvent;

public class TransactionProcessorImpl implements AbstractTransactionProcessor {

    final AppLogger appLogger = new AppLogger();


    final TransactionAuxUtils transactionAuxUtils;
    final TransactionLifeCycle lifecycleService;
    final ReversalService reversalService;
    final TxnType txnType;

    /**
     * The fields below hold the state of the current request; each is filled in by the step that
     * resolves it and stays null until then.
     */
    TxnBeanContainer txnBeanContainer;
    ISOMsg jposRequest;
    ISOMsg acqRequest;
    ISOMsg acqResponse;
    PosTerminal posTerminal;
    AcquirerTerminal acquirerTerminal;
    Acquirer acquirer;
    AcquirerConnection acquirerConnection;
    JposAcquirerTranslator translator;
    AcquirerChannel acquirerChannel;
    IsoAcquirerTerminal isoAcquirerTerminal;
    Map<String, Object> metaData;
    PosTempTransaction tempTransaction;
    /**
     * Reply prepared during preprocess; this class never sets it, and it is exposed through
     * getPreprocessResponse.
     */
    ISOMsg preprocessResponse;
    /**
     * Reason for the last failure; generateFailedMsg falls back to SYSTEM_MALFUNCTION when it is
     * null.
     */
    JposErrorCode errorCode;
    /**
     * Set once the lifecycle service has already closed out the temp transaction (translation
     * failure, timeout, no reply, completion or database error), so that cleanupTransaction does
     * not clean it a second time.
     */
    boolean skipCleanup = false;
    /**
     * Only set through setMetadataForDeclinedReceipt; while null, generateFailedMsg never builds a
     * receipt.
     */
    Map<String, Object> declinedReceiptMetadata;
    String bankTid;
    String bankMid;
    String posTid;
    String posMid;

    public TransactionProcessorImpl(
            TransactionAuxUtils transactionAuxUtils,
            TransactionLifeCycle lifecycleService,
            ReversalService reversalService,
            TxnType txnType
    ) {

        this.transactionAuxUtils = transactionAuxUtils;
        this.lifecycleService = lifecycleService;
        this.reversalService = reversalService;
        this.txnType = txnType;
        this.txnBeanContainer = null;
        this.jposRequest = null;
        this.acqRequest = null;
        this.acqResponse = null;
        this.preprocessResponse = null;
    }

    /**
     * Resolves every routing object for the request and bundles them in a TxnBeanContainer, or
     * returns null with errorCode set. The lookups run in a fixed order, so the first missing link
     * decides the error code.
     */
    public TxnBeanContainer validateAndStoreRequest(ISOMsg jposRequest) {
        LogEvent evt = new LogEvent("validateAndStoreRequest");
        try {
            this.jposRequest = jposRequest;

            // DE-41 carries the POS terminal ID; null, empty or blank-only input stops here with
            // INVALID_POS_TERMINAL.
            String stid = jposRequest.getString(41);
            if (stid == null || stid.trim().isEmpty()) {
                evt.addMessage("Missing or empty DE-41 (stid) field");
                this.errorCode = JposErrorCode.INVALID_POS_TERMINAL;
                return null;
            }
            evt.addMessage("DE-41 (stid): " + stid);
            this.posTerminal = transactionAuxUtils.getPosTerminalByTerminalId(stid);
            if (Objects.isNull(this.posTerminal)) {
                evt.addMessage("No Matching PosTerminal for stid: " + stid);
                this.errorCode = JposErrorCode.INVALID_POS_TERMINAL;
                return null;
            }

            // Only the first acquirer terminal mapped to the POS terminal is used; a null or empty
            // list gives null and INVALID_POS_MAPPING.
            this.acquirerTerminal = Optional.ofNullable(this.posTerminal.getAcquirerTerminals()).filter(x -> !CollectionUtils.isEmpty(x))
                    .map(x -> x.get(0)).orElseGet(() -> null);
            if (Objects.isNull(this.acquirerTerminal)) {
                evt.addMessage("No AcquirerTerminals configured for POS terminal: " + stid);
                this.errorCode = JposErrorCode.INVALID_POS_MAPPING;
                return null;
            }
            this.bankTid = this.acquirerTerminal.getTerminalId();
            this.bankMid = this.acquirerTerminal.getAcquirerMerchant().getMerchantId();
            this.posTid = this.posTerminal.getTerminalid();
            this.posMid = this.posTerminal.getPosMerchant().getMerchantid();
            evt.addMessage("BankTid: " + this.acquirerTerminal.getTerminalId());
            evt.addMessage("BankMid: " + this.acquirerTerminal.getAcquirerMerchant().getMerchantId());
            this.acquirer = this.acquirerTerminal.getAcquirer();
            // The connection, translator and channel are all looked up from the acquirer, and a
            // missing one reports INVALID_POS_ACQUIRER.
            this.acquirerConnection = transactionAuxUtils.getAcquirerConnectionByAcquirer(this.acquirer);
            if (Objects.isNull(this.acquirerConnection)) {
                evt.addMessage("No Matching AcquirerConnection for acquirer: " + this.acquirer.getName());
                this.errorCode = JposErrorCode.INVALID_POS_ACQUIRER;
                return null;
            }
            evt.addMessage("Acquirer: " + this.acquirer.getName());
            this.translator = JposAcquirerTranslatorFactory.getJposAcquirerTranslator(this.acquirer.getName());
            if (Objects.isNull(this.translator)) {
                evt.addMessage("No Matching JposAcquirerTranslator for acquirer: " + this.acquirer.getName());
                this.errorCode = JposErrorCode.INVALID_POS_ACQUIRER;
                return null;
            }
            this.acquirerChannel = AcquirerChannelFactory.getAcquirerChannel(
                    this.acquirer.getName()
            );
            if (Objects.isNull(this.acquirerChannel)) {
                evt.addMessage("No Matching AcquirerChannel for acquirer: " + this.acquirer.getName());
                this.errorCode = JposErrorCode.INVALID_POS_ACQUIRER;
                return null;
            }

            evt.addMessage("Request validation successful for terminal: " + stid);
            // Saving terminal data is best effort: a failure is only logged and validation still
            // succeeds.
            try {
                transactionAuxUtils.extractAndSaveTerminalData(jposRequest);
            } catch (Exception e) {
                evt.addMessage("Warning: Failed to save terminal data: " + e.getMessage());
            }

            // Acquirer-side identity (bank TID, bank MID, NII, institution code) that
            // processTransaction passes to translator.toMessage.
            this.isoAcquirerTerminal = new IsoAcquirerTerminal(
                    this.acquirerTerminal.getTerminalId(),
                    this.acquirerTerminal.getAcquirerMerchant().getMerchantId(),
                    this.acquirer.getNii(),
                    this.acquirer.getAcquirerInstitutionCode()
            );
            // metaData goes to the translator in both directions; this step adds ACQ_TERMINAL,
            // onboardRequest adds TEMP_TRANSACTION and VoidTransactionProcessor adds the
            // original-transaction entries.
            this.metaData = manipulateMetaData(posTerminal);
            this.metaData.put("ACQ_TERMINAL", this.acquirerTerminal);

            this.txnBeanContainer = new TxnBeanContainer(
                    txnType,
                    this.posTerminal,
                    this.acquirerTerminal,
                    this.acquirer,
                    this.acquirerConnection,
                    this.translator,
                    this.acquirerChannel,
                    this.isoAcquirerTerminal,
                    this.metaData
            );

            return txnBeanContainer;
        } catch (Exception e) {
            // Any unexpected exception, for example a null merchant on either terminal, is
            // reported as MIDDLEWARE_SYSTEM_ERROR.
            evt.addMessage("Exception during request validation: " + e.getMessage());
            evt.addMessage(e);
            this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
            return null;
        } finally {
            appLogger.log(evt);
        }
    }

    @Override
    public boolean preprocess() {
        LogEvent evt = new LogEvent("preprocess");
        try {
            if (Objects.isNull(this.txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;

                return false;
            }

            if (Objects.isNull(this.jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }

            // A terminal with no state record counts as not busy.
            boolean isBusy = Optional.ofNullable(transactionAuxUtils.getAcquirerTerminalState(acquirerTerminal))
                    .map(AcquirerTerminalState::isBusy).orElse(false);

            if (isBusy) {
                evt.addMessage("Terminal is busy/OnGoing Settlement - Bank TID: " + this.bankTid +
                        ", Bank MID: " + this.bankMid + ", Acq Id: " + this.acquirerTerminal.getAcquirer().getName());

                this.errorCode = JposErrorCode.TERMINAL_BUSY;
                return false;
            }
            // Clearing runs before the pending-reversal lookup below, so only reversals still
            // present after clearReversal stop the request.
            reversalService.clearReversal(this.txnBeanContainer.getAcquirerTerminal());
            reversalService.clearTempTransaction(this.txnBeanContainer.getAcquirerTerminal());

            // A processor built with TxnType VOID is stopped here with TERMINAL_BUSY, after the
            // clearing above has already run; VoidTransactionProcessor overrides this method.
            if (TxnType.VOID.getName().equalsIgnoreCase(this.txnType.getName())) {
                this.errorCode = JposErrorCode.TERMINAL_BUSY;
                return false;
            }

            List<PosTransactionReversal> pendingReversals = transactionAuxUtils.getPosTransactionReversalByTerminal(this.bankTid, this.bankMid,
                    this.acquirerTerminal.getAcquirer().getId());
            // Any reversal still listed for this bank TID, MID and acquirer id blocks the request
            // with REVERSAL_PENDING.
            if (!CollectionUtils.isEmpty(pendingReversals)) {
                evt.addMessage("Reversal Records Pending for terminal: " + this.bankTid +
                        ", MID: " + this.bankMid);
                this.errorCode = JposErrorCode.REVERSAL_PENDING;
                return false;
            }

            if (transactionAuxUtils.isTerminalBusy(this.bankTid, this.bankMid,
                    this.acquirerTerminal.getAcquirer().getId())) {
                evt.addMessage("Terminal is busy - Bank TID: " + this.bankTid +
                        ", Bank MID: " + this.bankMid + ", Acq Id: " +
                        this.acquirerTerminal.getAcquirer().getName());
                this.errorCode = JposErrorCode.TERMINAL_BUSY;
                return false;
            }
            return true;
        } catch (Exception e) {
            evt.addMessage("Exception during request validation: " + e.getMessage());
            evt.addMessage(e);
            this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
            return false;
        } finally {
            appLogger.log(evt);
        }
    }

    @Override
    public ISOMsg getPreprocessResponse() {
        return preprocessResponse;
    }

    /**
     * Records the request as a temp transaction through the lifecycle service and exposes it to
     * the translator under TEMP_TRANSACTION; any exception here is reported as DATABASE_ERROR.
     */
    public boolean onboardRequest() {
        LogEvent evt = new LogEvent("onboardRequest");
        try {
            if(Objects.isNull(this.txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            if(Objects.isNull(this.jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            this.tempTransaction = lifecycleService.startTransaction(this.jposRequest, this.posTerminal, this.acquirerTerminal);
            this.metaData.put("TEMP_TRANSACTION", this.tempTransaction);
            evt.addMessage("Request onboarded successfully. Temp transaction ID: " + tempTransaction.getId());
            return true;
        } catch (Exception e) {
            evt.addMessage("Exception during request validation: " + e.getMessage());
            evt.addMessage(e);
            this.errorCode = JposErrorCode.DATABASE_ERROR;
            return false;
        } finally {
            appLogger.log(evt);
        }
    }

    /**
     * Translates the POS request, sends it over the acquirer channel and returns the raw acquirer
     * reply. It returns null on failure with errorCode set; in most of those paths the temp
     * transaction has already been handed to the lifecycle service.
     */
    public ISOMsg processTransaction() {
        LogEvent evt = new LogEvent("processTransaction");

        try {
            if(Objects.isNull(this.txnBeanContainer)){
                evt.addMessage("TxnBeanContainer is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            if(Objects.isNull(this.jposRequest)){
                evt.addMessage("JposRequest is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }

            if (this.tempTransaction == null) {
                evt.addMessage("No temp transaction found in metadata");
                this.errorCode = JposErrorCode.DATABASE_ERROR;
                // Unlike the other failures, this one returns a ready error message instead of
                // null.
                return generateErrorMsg(this.jposRequest);
            }

            this.acqRequest = translator.toMessage(this.jposRequest, this.isoAcquirerTerminal, metaData);
            if (Objects.isNull(this.acqRequest)) {
                evt.addMessage("No Request Generated For Jpos");
                // Translation failure cleans up the temp transaction here, and skipCleanup stops
                // cleanupTransaction from repeating it.
                lifecycleService.cleanupTransaction(this.tempTransaction, "Request translation failed");
                this.errorCode = JposErrorCode.INVALID_POS_ACQUIRER;
                this.skipCleanup = true;
                return null;
            }

            try {
                // The measured duration is only written to the log.
                long bankRequestStart = System.currentTimeMillis();
                this.acqResponse = acquirerChannel.transceive(acqRequest, acquirerConnection);
                long bankRequestDuration = System.currentTimeMillis() - bankRequestStart;
                if (Objects.nonNull(this.acqResponse)) {
                    evt.addMessage("Bank response received in " + bankRequestDuration + "ms for terminal: " +
                            this.acquirerTerminal.getTerminalId());
                }
            } catch (SocketTimeoutException communicationException) {
                // A socket timeout is handled apart from other failures: the temp transaction goes
                // to handleResponseTimeout and the reply code is ACQUIRER_TIMED_OUT.
                appLogger.log("Socket Timedout  with acquirer: " + communicationException.getMessage());
                this.errorCode = JposErrorCode.ACQUIRER_TIMED_OUT;
                lifecycleService.handleResponseTimeout(this.tempTransaction);
                this.skipCleanup = true;
                return null;
            } catch (Exception e) {
                // Any other exception is only logged and then treated like an empty reply below.
                appLogger.log("Communication error with acquirer: " + e.getMessage());
                this.acqResponse = null;
            }
            if (Objects.isNull(this.acqResponse)) {
                evt.addMessage("No Response From Acquirer " + this.acquirer.getName());
                // An error code already set is kept; otherwise, for example when transceive
                // returns null without throwing, ACQUIRER_TIMED_OUT is used.
                this.errorCode = Optional.ofNullable(this.errorCode).orElse(JposErrorCode.ACQUIRER_TIMED_OUT);
                // Both an empty reply and a communication exception end in handleConnectionLoss.
                lifecycleService.handleConnectionLoss(this.tempTransaction);
                this.skipCleanup = true;
                return null;
            }

        } catch (Exception e) {
            evt.addMessage("Exception during request validation: " + e.getMessage());
            evt.addMessage(e);
            return null;
        } finally {
            appLogger.log(evt);
        }

        // Reached only when a non-null acquirer reply was received.
        return this.acqResponse;
    }

    /**
     * Builds the POS reply with translator.fromMessage from the acquirer reply, the original
     * request and the acquirer request, then passes it to completeTransaction. The translated
     * reply is returned whether the transaction is reported as successful or not.
     */
    public ISOMsg postProcess() {
        LogEvent evt = new LogEvent("postProcess");
        try {
            if(Objects.isNull(this.txnBeanContainer)){
                evt.addMessage("TxnBeanContainer is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            if(Objects.isNull(this.jposRequest)){
                evt.addMessage("JposRequest is Null: ");
                this.errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }

            if (this.tempTransaction == null) {
                evt.addMessage("No temp transaction found in metadata");
                this.errorCode = JposErrorCode.DATABASE_ERROR;
                return generateErrorMsg(this.jposRequest);

            }
            ISOMsg response = translator.fromMessage(this.acqResponse, this.jposRequest, this.acqRequest, metaData);
            try {
                boolean success = lifecycleService.completeTransaction(this.tempTransaction, response);
                // After completion the lifecycle service owns the temp transaction, so
                // cleanupTransaction must leave it alone.
                this.skipCleanup = true;
                String responseCode = response.getString(39);
                if (success) {
                    evt.addMessage("Transaction successful for terminal " + this.acquirerTerminal.getTerminalId() +
                            ", response code: " + responseCode);
                } else {
                    evt.addMessage("Transaction failed for terminal " + this.acquirerTerminal.getTerminalId() +
                            ", response code: " + responseCode);
                }
                return response;
            } catch (Exception dbError) {
                evt.addMessage("Database error during transaction completion: " + dbError.getMessage());
                this.errorCode = JposErrorCode.DATABASE_ERROR;
                lifecycleService.handleDatabaseError(this.tempTransaction, dbError);
                this.skipCleanup = true;
                // On a database error the translated reply is dropped and a base reply carrying
                // the DATABASE_ERROR code in DE-39 is returned instead.
                ISOMsg errorResponse = generateBaseResponseMsg(this.jposRequest);
                errorResponse.set(39, JposErrorCode.DATABASE_ERROR.getCode());
                return errorResponse;
            }
        } catch (Exception e) {
            // A failure in translation itself lands here and is reported as SYSTEM_MALFUNCTION
            // with a null result.
            evt.addMessage("Exception during request validation: " + e.getMessage());
            evt.addMessage(e);
            this.errorCode = JposErrorCode.SYSTEM_MALFUNCTION;
            return null;
        } finally {
            appLogger.log(evt);
        }
    }

    /**
     * May be called after any outcome: it does nothing when skipCleanup is set or no temp
     * transaction exists, and a cleanup failure is only logged.
     */
    public void cleanupTransaction() {
        if (this.skipCleanup) return;
        try {
            if (tempTransaction != null) {
                lifecycleService.cleanupTransaction(tempTransaction, "Manual cleanup invoked");
                appLogger.log("Manual cleanup of temp transaction ID: " + tempTransaction.getId());
            }
        } catch (Exception e) {
            appLogger.log("Error during manual cleanup: " + e.getMessage());
        }
    }

    /**
     * Stores the metadata that generateFailedMsg reads to decide whether to attach a declined
     * receipt.
     */
    public void setMetadataForDeclinedReceipt(Map<String, Object> metadata) {
        this.declinedReceiptMetadata = metadata;
    }

    @Override
    public ISOMsg generateFailedMsg() {
        ISOMsg response = generateBaseResponseMsg(this.jposRequest);
        response.set(39, Optional.ofNullable(this.errorCode).map(x -> x.getCode())
                .orElse(JposErrorCode.SYSTEM_MALFUNCTION.getCode()));

        // Generate and set declined receipt when model name rules are enabled
        if (this.declinedReceiptMetadata != null) {
            try {
                Object modelNameEnabled = this.declinedReceiptMetadata.get("RULES_MODEL_NAME_ENABLED");
                // Only a Boolean TRUE value enables the receipt; a missing key or a string "true"
                // does not.
                if (Boolean.TRUE.equals(modelNameEnabled)) {
                    String receipt = ReceiptGenerator.generateReceipt(
                            this.jposRequest,
                            response,
                            this.declinedReceiptMetadata
                    );
                    // A null receipt leaves field 63 unset.
                    if (receipt != null) {
                        response.set(63, receipt);
                        appLogger.log("Generated declined receipt in field 63");
                    }
                }
            } catch (Exception e) {
                // Receipt errors are only logged, and the failure reply is still returned.
                appLogger.log("Error generating declined receipt: " + e.getMessage());
            }
        }

        return response;
    }
}
