/*
 * Answers a reversal request from a POS by finding what became of the original transaction.
 * preprocess rejects busy terminals and clears their pending reversal and temp records.
 * preprocessReversal then looks up stored records by terminal id, merchant id, STAN (field 11),
 * bank TID, bank MID and acquirer id. It either returns a finished reply, which is kept as
 * preprocessResponse, or stores the matching pending reversal, temp transaction or approved
 * transaction in a field. processTransaction acts on whichever field is set, in the same priority,
 * and stores its reply in jposResponse, which postProcess returns unchanged; preprocess must
 * therefore run before processTransaction.
 */
package org.jpos.tcpay.processor;

import java.util.Objects;
import java.util.Optional;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.constant.JposErrorCode;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.db.entity.AcquirerTerminalState;
import org.jpos.tcpay.db.entity.PosFailedTransaction;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTransaction;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifecycleService;
import org.jpos.util.LogEvent;

/**
 * POS Reversal Transaction Processor - Handles reversal transactions for disconnected POS
 * 
 * Validation order: completed/pending reversal -> failed transaction -> PosTempTransaction -> approved PosTransaction
 */
public class PosReversalTransactionProcessorImpl extends TransactionProcessorImpl {


    /**
     * Set only when an existing reversal for this request is in a pending status;
     * processTransaction checks it first and resumes that reversal.
     */
    PosTransactionReversal matchingPosTransactionReversal = null;
    /**
     * Set only when a non-VOID temp transaction matches and no reversal or failed transaction
     * matched before it; processTransaction passes it to the timeout handling.
     */
    PosTempTransaction matchingPosTempTransaction = null;
    /**
     * Set only when an approved original matches and none of the earlier lookups did;
     * processTransaction sends a new reversal to the bank for it.
     */
    PosTransaction matchingPosTransaction = null;
    /**
     * Holds the status returned by processReversal, which is used to build the reply for a resumed
     * pending reversal.
     */
    PosTransactionReversal.ReversalStatus reversalStatus;
    /**
     * The reply built by processTransaction; postProcess returns it as is, so it stays null if
     * processTransaction ended early with null.
     */
    ISOMsg jposResponse;

    public PosReversalTransactionProcessorImpl(TransactionAuxUtils transactionAuxUtils, 
                                              TransactionLifecycleService lifeCycle, 
                                              ReversalService reversalService, 
                                              TxnType txnType) {
        super(transactionAuxUtils, lifeCycle, reversalService, txnType);
    }

    /**
     * Preprocess Reversal transaction - validate input and check for existing processing
     * 
     * @return true if preprocessing successful, false otherwise
     */
    @Override
    public boolean preprocess(){
        LogEvent evt = new LogEvent("preprocess");
        try{
            // Validate transaction beans and request
            if(Objects.isNull(txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            if(Objects.isNull(jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            // A missing terminal state maps to false, so a terminal with no stored state counts as
            // not busy.
            boolean isBusy = Optional
                    .ofNullable(transactionAuxUtils.getAcquirerTerminalState(acquirerTerminal))
                    .map(AcquirerTerminalState::isBusy)
                    .orElse(false);
            if(isBusy) {
                evt.addMessage("Terminal is busy/OnGoing Settlement - Bank TID: " + bankTid + ", Bank MID: " + bankMid + ", Acq Id: " + acquirerTerminal.getAcquirer().getName());
                errorCode = JposErrorCode.TERMINAL_BUSY;
                return false;
            }
            // These clears run before preprocessReversal, so its lookups see the terminal's
            // records as these calls leave them.
            reversalService.clearReversal(txnBeanContainer.getAcquirerTerminal());
            reversalService.clearTempTransaction(txnBeanContainer.getAcquirerTerminal());
            // A non-null result is a finished reply built from stored records; null means
            // processTransaction must decide from the match field that was set. preprocess returns
            // true in both cases, and an exception rethrown by preprocessReversal lands in the
            // catch below as MIDDLEWARE_SYSTEM_ERROR.
            ISOMsg reversalResponse = preprocessReversal();
            if (!Objects.nonNull(reversalResponse)) {
                return true;
            }
            // A clone is stored, so preprocessResponse does not share its field objects with the
            // message built in preprocessReversal.
            preprocessResponse = (ISOMsg)reversalResponse.clone();
            return true;
        }catch(Exception e){
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
            return false;
        }finally{
            appLogger.log(evt);
        }
    }

    @Override
    public boolean onboardRequest(){
        LogEvent evt = new LogEvent("onboardRequest");
        try{
            if(Objects.isNull(txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            if(Objects.isNull(jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            evt.addMessage("Request onboarded successfully. ");
            return true;
        }catch(Exception e){
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            errorCode = JposErrorCode.DATABASE_ERROR;
            return false;
        }finally{
            appLogger.log(evt);
        }
    }

    /**
     * Process Reversal transaction - either process pending reversal or validate against original
     * 
     * @return ISO response message with approval/decline status
     */
    @Override
    public ISOMsg processTransaction() {
        LogEvent evt = new LogEvent("processTransaction");
        try{
            // Validate transaction beans and request
            if(Objects.isNull(txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            if(Objects.isNull(jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            // Step 1: Check first for matching pending reversal
            if (Objects.nonNull(matchingPosTransactionReversal) && PaymentUtil.REVERSAL_PENDING_STATUSES.contains(matchingPosTransactionReversal.getReversalStatus())) {

                // The pending status is checked again here; processReversal returns the resulting
                // status, which generateResponseMsg turns into the reply.
                reversalStatus = reversalService.processReversal(matchingPosTransactionReversal);
                jposResponse = reversalService.generateResponseMsg(jposRequest, reversalStatus);
                PaymentUtil.cleanRequestFields(jposResponse);
                return jposResponse;
                
            }
            
            // Step 2: If no pending reversal, check PosTempTransaction
            if (Objects.nonNull(matchingPosTempTransaction)) {
                
                // A temp transaction means the original has no recorded final result; after
                // handleResponseTimeout runs, the POS is answered with field 39 "00" whatever that
                // call did.
                reversalService.handleResponseTimeout(matchingPosTempTransaction);
                jposResponse = generateBaseResponseMsg(jposRequest);
                jposResponse.set(39,"00");
                return jposResponse;
            }

            if (Objects.isNull(matchingPosTransaction) ) {

                evt.addMessage("No pending reversal found, cannot process reversal for terminal: " 
                        + posTerminal.getTerminalid() + ", mid: " 
                        + posTerminal.getPosMerchant().getMerchantid() 
                        + ", Stan: " + jposRequest.getString(11) 
                        + ", bankTid: " + bankTid 
                        + ", bankMid: " + bankMid 
                        + ", acquirer: " + acquirer.getName());
                // Reached when none of the three match fields is set; the POS gets field 39 "21"
                // and no bank call is made.
                jposResponse = generateBaseResponseMsg(jposRequest);
                jposResponse.set(39, "21");
                return jposResponse;
            }
            // Only an approved original is left here, so a reversal is sent to the bank and the
            // reply follows its outcome.
            jposResponse = handleReversalForApprovedTxn(jposRequest, matchingPosTransaction);
            return jposResponse;
           
        }catch(Exception e){
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            return null;
        }finally{
            appLogger.log(evt);
        }
    }

    /**
     * Postprocess Reversal transaction - return response message
     * 
     * @return ISO response message with approval/decline status
     */
    @Override
    public ISOMsg postProcess() {
        // No acquirer message is translated back at this stage; the reply was already built in
        // processTransaction.
        return jposResponse;
    }

    /**
     * Cleanup Reversal transaction - nothing to clean up
     */
    @Override
    public void cleanupTransaction() {

    }

    /**
     * Returns a finished reply when stored records already answer the request, or null after
     * storing the one match that processTransaction needs. The lookups run in order and stop at
     * the first decisive record. Any exception is wrapped in a RuntimeException so that preprocess
     * reports it as a failure.
     */
    protected ISOMsg preprocessReversal() {
        LogEvent evt = new LogEvent("preprocessReversal");
        try {
            // Step 0: Look up an existing reversal for this request
            PosTransactionReversal matchingReversal = transactionAuxUtils
                    .getPosTransactionReversalByStoreAndBankDetails(posTerminal.getTerminalid(), 
                    posTerminal.getPosMerchant().getMerchantid(), 
                    jposRequest.getString(11),
                    bankTid, bankMid, acquirer.getId());

            // Step 0: find the reverse case, if reversal is already processed then return approval;
            if(Objects.nonNull(matchingReversal) && PaymentUtil.REVERSAL_COMPLETED_STATUSES.contains(matchingReversal.getReversalStatus())) {
                evt.addMessage("Reversal already processed successfully for terminal: " + posTerminal.getTerminalid() + 
                           ", mid: " + posTerminal.getPosMerchant().getMerchantid() + 
                           ", Stan: " + jposRequest.getString(11) + 
                           ", bankTid: " + bankTid + ", bankMid: " + bankMid + 
                           ", acquirer: " + acquirer.getName());
                // An already completed reversal is answered with field 39 "00" again, so a
                // repeated reversal from the POS gets the same answer without contacting the bank.
                ISOMsg jposResponse = generateBaseResponseMsg(jposRequest);
                jposResponse.set(39,"00");
                PaymentUtil.cleanRequestFields(jposResponse);
                return jposResponse;
            }
            // Pending/confirmed reversal - allow continuation (retry scenario)
            if (Objects.nonNull(matchingReversal) && PaymentUtil.REVERSAL_PENDING_STATUSES.contains(matchingReversal.getReversalStatus())) {
                // A pending reversal is stored and null is returned, which skips all later
                // lookups. A reversal whose status is in neither the completed nor the pending set
                // falls through to the failed-transaction lookup.
                matchingPosTransactionReversal = matchingReversal;                        
                return null;
            } 
            
            PosFailedTransaction matchingFailedTransaction = transactionAuxUtils.
                    getPosFailedTransactionByStoreAndBankDetails(posTerminal.getTerminalid(), 
                    posTerminal.getPosMerchant().getMerchantid(), 
                    jposRequest.getString(11),
                    bankTid, bankMid, 
                    acquirer.getId());

            // Step 1: Failed transactions (no reversal needed, but return success)
            if (Objects.nonNull(matchingFailedTransaction)) {

                evt.addMessage("Original txn was declined already and No need to process Reversal: " + posTerminal.getTerminalid() + 
                           ", mid: " + posTerminal.getPosMerchant().getMerchantid() + 
                           ", Stan: " + jposRequest.getString(11) + 
                           ", bankTid: " + bankTid + ", bankMid: " + bankMid + 
                           ", acquirer: " + acquirer.getName());
                // The original was already declined, so there is nothing to reverse; the POS gets
                // field 39 "00" and no bank call is made.
                ISOMsg jposResponse = generateErrorMsg(jposRequest);
                jposResponse.set(39,"00");
                PaymentUtil.cleanRequestFields(jposResponse);
                return jposResponse;
            }
            
            // Step 2: Temp transactions (retry cases)
            PosTempTransaction matchingTempTransaction = transactionAuxUtils.getPosTempTransactionByStoreAndBankDetails(posTerminal.getTerminalid(), 
                    posTerminal.getPosMerchant().getMerchantid(), 
                    jposRequest.getString(11),
                    bankTid, bankMid, acquirer.getId());

            if (Objects.nonNull(matchingTempTransaction)) {
                // A VOID temp transaction is answered with field 39 "99" and is not stored, so
                // processTransaction's timeout handling never runs for it; unlike the other
                // replies, this one is not passed through cleanRequestFields.
                if(TxnType.VOID.toString().equalsIgnoreCase(matchingTempTransaction.getTxnType())) {
                    evt.addMessage("Original txn is not VOID and No need to process Reversal: " + posTerminal.getTerminalid() + 
                            ", mid: " + posTerminal.getPosMerchant().getMerchantid() + 
                            ", Stan: " + jposRequest.getString(11) + 
                            ", bankTid: " + bankTid + ", bankMid: " + bankMid + 
                            ", acquirer: " + acquirer.getName());
                    ISOMsg jposResponse = generateErrorMsg(jposRequest);
                    jposResponse.set(39,"99");

                    return jposResponse;
                }
                // A temp transaction of any other type is kept for processTransaction, and the
                // approved-transaction lookup is skipped.
                matchingPosTempTransaction = matchingTempTransaction;
                return null;
            } 
            
            PosTransaction matchingPosTransaction = transactionAuxUtils.getPosTransactionByStoreAndBankDetails(posTerminal.getTerminalid(), 
                    posTerminal.getPosMerchant().getMerchantid(), 
                    jposRequest.getString(11),
                    bankTid, bankMid, acquirer.getId());
            // Step 3: Check for matching original transaction
            if (Objects.isNull(matchingPosTransaction) ) {

                evt.addMessage("No pending reversal found, proceeding with new reversal transaction for terminal: " + posTerminal.getTerminalid() + 
                           ", mid: " + posTerminal.getPosMerchant().getMerchantid() + 
                           ", Stan: " + jposRequest.getString(11) + 
                           ", bankTid: " + bankTid + ", bankMid: " + bankMid + 
                           ", acquirer: " + acquirer.getName());
                // When no record matches in any of the four lookups, the POS is still answered
                // with field 39 "00" and no bank call is made.
                ISOMsg jposResponse = generateErrorMsg(jposRequest);
                jposResponse.set(39,"00");
                return jposResponse;
            }
            // The explicit this is needed because the local variable of the same name shadows the
            // field.
            this.matchingPosTransaction = matchingPosTransaction;
            return null;
        } catch (Exception e) {
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            // A failed lookup is no answer: preprocess reports it as a system error.
            throw new RuntimeException(e);
        }finally{
            appLogger.log(evt);
        }
    }

    /**
     * Handle reversal of an approved transaction by sending a reversal to the bank
     */
    private ISOMsg handleReversalForApprovedTxn(ISOMsg jposRequest, PosTransaction posTransaction) {
        // Creates a reversal record from the approved transaction and copies its fields into a new
        // PosFailedTransaction before the bank call. On a successful bank reply, the original, the
        // failed copy, the reversal and the reply are handed to one atomic cleanup call; otherwise
        // the reversal is marked FAILED. There is no catch, so exceptions propagate to
        // processTransaction, which logs them and returns null.
        LogEvent evt = new LogEvent("handleReversalForApprovedTxn");
        try {
            // Create reversal record using context
            PosTransactionReversal reversal = transactionAuxUtils.createReversalRequest(
                posTransaction, // Original approved transaction
                "POS_CONNECTION_LOST_RECOVERY"
            );
            
            PosFailedTransaction failedTxn = new PosFailedTransaction();
            transactionAuxUtils.copyTransactionFields(posTransaction, failedTxn);
            
            // Send reversal to bank
            ISOMsg reversalResponse = reversalService.sendReversalToBank(reversal);
            
            if (reversalResponse != null && PaymentUtil.isReversalSuccessful(reversalResponse)) {
                // Mark original as reversed in metadata
                String reversalMetadata = "reversed:true;reversalTime:" + System.currentTimeMillis() + ";reversalId:" + reversal.getId();
                // Reversal details are appended after a ';'. For example, metadata "a:1" with
                // reversalTime 5000 and reversalId 42 becomes
                // "a:1;reversed:true;reversalTime:5000;reversalId:42", and null metadata gives
                // only the part after the ';'.
                failedTxn.setMetadata(posTransaction.getMetadata() != null ? 
                    posTransaction.getMetadata() + ";" + reversalMetadata : reversalMetadata);
                
                // Move to failed transactions with both original and reversal records (atomic operation)
                transactionAuxUtils.atomicTransactionCleanupWithReversalRecord(
                    posTransaction, failedTxn, reversal, reversalResponse); 
                
                evt.addMessage("Auto-reversal successful for timeout on terminal: " + posTransaction.getBTid());
            } else {
                // Reversal failed - keep existing metadata and mark the reversal record as failed
                String reversalMetadata = "reversed:true;reversalTime:" + System.currentTimeMillis() + ";reversalId:" + reversal.getId();
                failedTxn.setMetadata(posTransaction.getMetadata() != null ? 
                    posTransaction.getMetadata() + ";" + reversalMetadata : reversalMetadata);
                // Only the reversal record changes in this branch; the original PosTransaction is
                // not moved here.
                reversalService.updateReversalTransaction(reversal, PosTransactionReversal.ReversalStatus.FAILED);
            }
            
            // The reply is built from the reversal's status after either branch, so a failed bank
            // reversal produces a reply based on the FAILED status.
            return reversalService.generateResponseMsg(jposRequest, reversal.getReversalStatus());
            
        }  finally {
            appLogger.log(evt);
        }
    }

    
}
