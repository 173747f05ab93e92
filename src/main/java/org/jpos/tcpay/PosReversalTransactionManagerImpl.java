/*
 * Handles a reversal request from a POS terminal by finding the original transaction and deciding
 * whether the bank needs a reversal at all. checkAndValidateRequest resolves the POS terminal, its
 * acquirer terminal, the acquirer connection, translator and channel into fields. onboardRequest
 * reads those fields, so it must run after validation passes, and processTransaction in turn
 * relies on the bank and POS ids that onboarding stores. processTransaction checks stored records
 * in a fixed order: completed reversal, pending reversal, declined original, unfinished temp
 * record, approved transaction. Only an approved transaction leads to a new reversal being sent to
 * the bank.
 */
package org.jpos.tcpay;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.acquirer.JposAcquirerTranslatorFactory;
import org.jpos.tcpay.connection.AcquirerChannel;
import org.jpos.tcpay.connection.AcquirerChannelFactory;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.db.entity.Acquirer;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalState;
import org.jpos.tcpay.db.entity.PosFailedTransaction;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTerminal;
import org.jpos.tcpay.db.entity.PosTransaction;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifeCycle;
import org.jpos.util.AppLogger;
import org.jpos.util.LogEvent;

/**
 * Transaction manager for POS-initiated reversal transactions.
 * Handles reversal requests originating from POS terminals to cancel previously approved transactions.
 */
public class PosReversalTransactionManagerImpl implements TransactionManager {

    private final AppLogger appLogger = new AppLogger();

    private final TransactionAuxUtils transactionAuxUtils;
    private final TransactionLifeCycle lifecycleService;
    private final ReversalService reversalService;

    /**
     * These fields carry state between the lifecycle calls; each later call assumes the earlier
     * one already filled them.
     */
    private PosTerminal posTerminal;
    private AcquirerTerminal acquirerTerminal;
    private Acquirer acquirer;
    private AcquirerConnection acquirerConnection;
    private JposAcquirerTranslator translator;
    private AcquirerChannel acquirerChannel;
    private IsoAcquirerTerminal isoAcquirerTerminal;
    private Map<String, Object> metaData;
    private org.jpos.tcpay.db.entity.PosTempTransaction tempTransaction;
    private String bankTid, bankMid, posTid, posMid;

    public PosReversalTransactionManagerImpl(TransactionAuxUtils transactionAuxUtils, TransactionLifeCycle lifecycleService, ReversalService reversalService) {
        this.transactionAuxUtils = transactionAuxUtils;
        this.lifecycleService = lifecycleService;
        this.reversalService = reversalService;
    }

    /**
     * Sets the connection and acquirer directly; checkAndValidateRequest later overwrites both
     * from the POS terminal's own acquirer terminal.
     */
    public void init(AcquirerConnection acquirerConnection) {
        this.acquirerConnection = acquirerConnection;
        this.acquirer = acquirerConnection.getAcquirer();
    }

    /**
     * Checks the reversal request for validity.
     * Validates DE-41 (POS Terminal ID), routing, and handles null/empty checks.
     * @param jposRequest The reversal request message
     * @return true if request is valid for processing
     */
    @Override
    public boolean checkAndValidateRequest(ISOMsg jposRequest) {
        LogEvent evt = new LogEvent("PosReversal-checkAndValidateRequest");

        try {
            // Extract POS Terminal ID from DE-41 (stid field)
            String stid = jposRequest.getString(41);
            // A blank DE-41 such as "   " is rejected the same way as a missing one, before any
            // lookup is made.
            if (stid == null || stid.trim().isEmpty()) {
                evt.addMessage("Missing or empty DE-41 (stid) field");
                return false;
            }
            evt.addMessage("DE-41 (stid): " + stid);

            // Get POS terminal configuration
            posTerminal = transactionAuxUtils.getPosTerminalByTerminalId(stid);
            if (Objects.isNull(posTerminal)) {
                evt.addMessage("No Matching PosTerminal for stid: " + stid);
                return false;
            }

            // Get acquirer terminal configuration
            acquirerTerminal = Optional.ofNullable(posTerminal)
                    .map(PosTerminal::getAcquirerTerminals)
                    .filter(x -> !CollectionUtils.isEmpty(x))
                    .map(x -> x.get(0))
                    .orElseGet(() -> null);

            if (Objects.isNull(acquirerTerminal)) {
                evt.addMessage("No AcquirerTerminals configured for POS terminal: " + stid);
                return false;
            }
            evt.addMessage("BankTid: " + acquirerTerminal.getTerminalId());
            // A null acquirer merchant makes this line throw, which the catch turns into a
            // rejected request.
            evt.addMessage("BankMid: " + acquirerTerminal.getAcquirerMerchant().getMerchantId());

            // Get acquirer from terminal
            acquirer = acquirerTerminal.getAcquirer();
            // The connection is looked up from the terminal's acquirer, replacing anything set
            // through init.
            acquirerConnection = transactionAuxUtils.getAcquirerConnectionByAcquirer(acquirer);
            if (Objects.isNull(acquirerConnection)) {
                evt.addMessage("No Matching AcquirerConnection for acquirer: " + acquirer.getName());
                return false;
            }

            evt.addMessage("Acquirer: " + acquirer.getName());

            // Validate translator and channel
            translator = JposAcquirerTranslatorFactory.getJposAcquirerTranslator(acquirer.getName());
            if (Objects.isNull(translator)) {
                evt.addMessage("No Matching JposAcquirerTranslator for acquirer: " + acquirer.getName());
                return false;
            }

            acquirerChannel = AcquirerChannelFactory.getAcquirerChannel(acquirer.getName());
            if (Objects.isNull(acquirerChannel)) {
                evt.addMessage("No Matching AcquirerChannel for acquirer: " + acquirer.getName());
                return false;
            }

            evt.addMessage("Request validation successful for terminal: " + stid);
            return true;

        } catch (Exception e) {
            evt.addMessage("Exception during request validation: " + e.getMessage());
            evt.addMessage(e);
            return false;
        } finally {
            appLogger.log(evt);
        }
    }

    /**
     * Prepares the reversal request for processing.
     * Checks for ongoing settlement on the acquirer terminal.
     *
     * @param jposRequest The reversal request message
     * @return true if onboarding is successful, false otherwise
     */
    @Override
    public boolean onboardRequest(ISOMsg jposRequest) {
        LogEvent evt = new LogEvent("onboardRequest");

        try {
            // These ids come from the terminals resolved during validation; without that step this
            // throws and onboarding returns false.
            posTid = posTerminal.getTerminalid();
            posMid = posTerminal.getPosMerchant().getMerchantid();
            bankTid = acquirerTerminal.getTerminalId();
            bankMid = acquirerTerminal.getAcquirerMerchant().getMerchantId();

            // Check if terminal is currently busy with settlement
             boolean isBusy = Optional.ofNullable(transactionAuxUtils.getAcquirerTerminalState(acquirerTerminal))
                    .map(AcquirerTerminalState::isBusy)
                    .orElse(false);

            // The busy check comes before the clears below, so a terminal in settlement keeps its
            // reversal and temp records untouched.
            if (isBusy) {
                evt.addMessage("Terminal is busy/OnGoing Settlement - "
                        + "Bank TID: " + bankTid
                        + ", Bank MID: " + bankMid
                        + ", Acq Id: " + acquirerTerminal.getAcquirer().getName());
                return false;
            }

            // Clear any existing reversal and temp transaction
            reversalService.clearReversal(acquirerTerminal);
            reversalService.clearTempTransaction(acquirerTerminal);

            // Prepare ISO acquirer terminal configuration
            isoAcquirerTerminal = new IsoAcquirerTerminal(
                    acquirerTerminal.getTerminalId(),
                    acquirerTerminal.getAcquirerMerchant().getMerchantId(),
                    acquirer.getNii(),
                    acquirer.getAcquirerInstitutionCode()
            );

            // Prepare metadata
            metaData = manipulateMetaData(posTerminal);
            metaData.put("ACQ_TERMINAL", acquirerTerminal);

            return true;

        } catch (Exception e) {
            evt.addMessage("Exception during request onboarding: " + e.getMessage());
            evt.addMessage(e);
            return false;
        } finally {
            appLogger.log(evt);
        }
    }

    /**
     * Processes the reversal transaction.
     * Handles various transaction states including completed, failed, and pending reversals.
     *
     * @param jposRequest The reversal request message
     * @return ISOMsg response to be sent back to POS terminal
     */
    @Override
    public ISOMsg processTransaction(ISOMsg jposRequest) {
        LogEvent evt = new LogEvent("processTransaction");

        try {
            // Check for existing reversal request
            org.jpos.tcpay.db.entity.PosTransactionReversal matchingReversal = transactionAuxUtils.
                    getPosTransactionReversalByStoreAndBankDetails(posTerminal.getTerminalid(), posTerminal.getPosMerchant().getMerchantid(),jposRequest.getString(11), bankTid, bankMid, acquirer.getId());

            // Handle completed reversal
            if (Objects.nonNull(matchingReversal) && PaymentUtil.REVERSAL_COMPLETED_STATUSES.contains(matchingReversal.getReversalStatus())) {
                evt.addMessage("Reversal already processed successfully for terminal: "
                        + posTerminal.getTerminalid() + ", mid: " + posTerminal.getPosMerchant().getMerchantid()
                        + ", Stan: " + jposRequest.getString(11) + ", bankTid: " + bankTid
                        + ", bankMid: " + bankMid + ", acquirer: " + acquirer.getName());

                // generateErrorMsg clones the request, switches to the response MTI and sets DE-39
                // to "06"; that code is then overwritten. If cloning fails it returns null, the
                // set call throws and the method returns null.
                ISOMsg jposResponse = generateErrorMsg(jposRequest);
                jposResponse.set(39, "00"); // Success
                PaymentUtil.cleanRequestFields(jposResponse);
                return jposResponse;
            }

            // Handle pending reversal retry
            if (Objects.nonNull(matchingReversal) && PaymentUtil.REVERSAL_PENDING_STATUSES.contains(matchingReversal.getReversalStatus())) {
                org.jpos.tcpay.db.entity.PosTransactionReversal.ReversalStatus reversalStatus = reversalService.processReversal(matchingReversal);
                ISOMsg jposResponse = reversalService.generateResponseMsg(jposRequest, reversalStatus);
                PaymentUtil.cleanRequestFields(jposResponse);
                return jposResponse;
            }

            // Check if the transaction was already declined
            PosFailedTransaction matchingFailedTransaction = transactionAuxUtils.
                    getPosFailedTransactionByStoreAndBankDetails(posTerminal.getTerminalid(), posTerminal.getPosMerchant().getMerchantid(),jposRequest.getString(11), bankTid, bankMid, acquirer.getId());

            // A declined original left nothing to undo at the bank, so the reversal is answered
            // "00" without contacting it.
            if (Objects.nonNull(matchingFailedTransaction)) {
                evt.addMessage("Original txn was declined already and No need to process Reversal: "
                        + posTerminal.getTerminalid() + ", mid: " + posTerminal.getPosMerchant().getMerchantid()
                        + ", Stan: " + jposRequest.getString(11) + ", bankTid: " + bankTid
                        + ", bankMid: " + bankMid + ", acquirer: " + acquirer.getName());

                ISOMsg jposResponse = generateErrorMsg(jposRequest);
                jposResponse.set(39, "00");
                PaymentUtil.cleanRequestFields(jposResponse);
                return jposResponse;
            }

            // Check for temporary (unfinished) transactions
            PosTempTransaction matchingTempTransaction = transactionAuxUtils.
                    getPosTempTransactionByStoreAndBankDetails(posTerminal.getTerminalid(), posTerminal.getPosMerchant().getMerchantid(),jposRequest.getString(11), bankTid, bankMid, acquirer.getId());

            if (Objects.nonNull(matchingTempTransaction)) {
                // An unfinished original of type VOID gets "99", case-insensitively matched
                // against TxnType.VOID.
                if (TxnType.VOID.toString().equalsIgnoreCase(matchingTempTransaction.getTxnType())) {
                    evt.addMessage("Original txn is not VOID and No need to process Reversal: "
                            + posTerminal.getTerminalid() + ", mid: " + posTerminal.getPosMerchant().getMerchantid()
                            + ", Stan: " + jposRequest.getString(11) + ", bankTid: " + bankTid
                            + ", bankMid: " + bankMid + ", acquirer: " + acquirer.getName());

                    ISOMsg jposResponse = generateErrorMsg(jposRequest);
                    jposResponse.set(39, "99");
                    PaymentUtil.cleanRequestFields(jposResponse);
                    return jposResponse;
                }

                // Handle timeout of the unfinished original transaction
                reversalService.handleResponseTimeout(matchingTempTransaction);

                ISOMsg jposResponse = generateErrorMsg(jposRequest);
                jposResponse.set(39, "00");
                PaymentUtil.cleanRequestFields(jposResponse);
                return jposResponse;
            }

            // Check for approved transaction to reverse
            PosTransaction matchingPosTransaction = transactionAuxUtils.
                    getPosTransactionByStoreAndBankDetails(posTerminal.getTerminalid(), posTerminal.getPosMerchant().getMerchantid(),jposRequest.getString(11), bankTid, bankMid, acquirer.getId());

            // Without an approved transaction there is nothing to reverse, and the terminal
            // receives "00".
            if (Objects.isNull(matchingPosTransaction)) {
                // No approved transaction found - return success
                evt.addMessage("No pending reversal found, proceeding with new reversal transaction for terminal: "
                        + posTerminal.getTerminalid() + ", mid: " + posTerminal.getPosMerchant().getMerchantid()
                        + ", Stan: " + jposRequest.getString(11) + ", bankTid: " + bankTid
                        + ", bankMid: " + bankMid + ", acquirer: " + acquirer.getName());

                ISOMsg jposResponse = generateErrorMsg(jposRequest);
                jposResponse.set(39, "00");
                return jposResponse;
            }

            // Process reversal for approved transaction
            return handleReversalForApprovedTxn(jposRequest, matchingPosTransaction);

        } catch (Exception e) {
            // Any exception, including one thrown inside handleReversalForApprovedTxn, yields a
            // null response.
            evt.addMessage("Exception while processing the transaction: " + e.getMessage());
            evt.addMessage(e);
            return null;
        } finally {
            appLogger.log(evt);
        }
    }

    @Override
    public void cleanupTransaction() {
        // Acts only when a temp transaction is held; errors are logged and not thrown.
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
     * Creates a reversal record with reason "POS_CONNECTION_LOST_RECOVERY" and copies the original
     * into a failed-transaction record. It then sends the reversal to the bank. This method has no
     * catch, so its exceptions surface in processTransaction's catch.
     */
    private ISOMsg handleReversalForApprovedTxn(ISOMsg jposRequest, PosTransaction posTransaction) {
        LogEvent evt = new LogEvent("handleReversalForApprovedTxn");

        try {
            // Create reversal record
            org.jpos.tcpay.db.entity.PosTransactionReversal reversal = transactionAuxUtils.createReversalRequest(posTransaction, "POS_CONNECTION_LOST_RECOVERY");

            // Copy the original transaction into a failed transaction record
            PosFailedTransaction failedTxn = new PosFailedTransaction();
            transactionAuxUtils.copyTransactionFields(posTransaction, failedTxn);

            // Attempt reversal
            ISOMsg reversalResponse = reversalService.sendReversalToBank(reversal);

            // Success needs a non-null bank response that PaymentUtil.isReversalSuccessful
            // accepts; no response counts as failure.
            if (reversalResponse != null && PaymentUtil.isReversalSuccessful(reversalResponse)) {
                // Reversal successful - use atomic cleanup
                String reversalMetadata = "reversed:true;reversalTime:" + System.currentTimeMillis() + ";reversalId:" + reversal.getId();
                // Appends to any existing metadata with a ";" separator, e.g. "a:1" becomes
                // "a:1;reversed:true;reversalTime:<millis>;reversalId:<id>"; with null metadata
                // only the reversal part is stored.
                failedTxn.setMetadata(posTransaction.getMetadata() != null ? posTransaction.getMetadata() + ";" + reversalMetadata : reversalMetadata);

                // Hands the original, the failed copy, the reversal record and the bank response
                // to atomicTransactionCleanupWithReversalRecord together.
                transactionAuxUtils.atomicTransactionCleanupWithReversalRecord(posTransaction, failedTxn, reversal, reversalResponse);

                evt.addMessage("Auto-reversal successful for timeout on terminal: " + posTransaction.getBTid());
            } else {
                // Reversal failed - mark the reversal record as failed
                String reversalMetadata = "reversed:true;reversalTime:" + System.currentTimeMillis() + ";reversalId:" + reversal.getId();
                failedTxn.setMetadata(posTransaction.getMetadata() != null ? posTransaction.getMetadata() + ";" + reversalMetadata : reversalMetadata);

                // On failure the reversal record is set to FAILED.
                reversalService.updateReversalTransaction(reversal, org.jpos.tcpay.db.entity.PosTransactionReversal.ReversalStatus.FAILED);
            }

            // Return the appropriate response
            return reversalService.generateResponseMsg(jposRequest, reversal.getReversalStatus());

        } finally {
           appLogger.log(evt);
        }
    }
}
