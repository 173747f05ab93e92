/*
 * Handles a void on top of the shared processing flow. preprocess finds the original sale from the
 * JSON in DE-47, either by order number or by STAN plus store and bank details, and puts the
 * sale's stored details into metaData for the translator. onboardRequest then copies the sale's
 * batch number and encrypted card data onto the new temp transaction. When no sale matches,
 * preprocess still returns true but leaves a ready reply with response code 12 in
 * preprocessResponse.
 */
package org.jpos.tcpay.processor;

import com.google.gson.Gson;

import java.util.Objects;
import java.util.Optional;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.constant.JposErrorCode;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.data_element.AdditionalData;
import org.jpos.tcpay.db.entity.AcquirerTerminalState;
import org.jpos.tcpay.db.entity.PosTransaction;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifecycleService;
import org.jpos.util.LogEvent;

public class VoidTransactionProcessor extends TransactionProcessorImpl {

    /**
     * Original sale found by preprocess; onboardRequest reads from it, so it must be set before
     * that call.
     */
    PosTransaction matchingTxn = null;

    public VoidTransactionProcessor(
            TransactionAuxUtils transactionAuxUtils,
            TransactionLifecycleService lifeCycle,
            ReversalService reversalService,
            TxnType txnType
    ) {
        super(transactionAuxUtils, lifeCycle, reversalService, txnType);
        this.matchingTxn = null;
    }

    /**
     * Same settlement/busy gate and clearing as the base version; in place of the reversal and
     * busy checks it looks up the original sale.
     */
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

            boolean isBusy = Optional.ofNullable(transactionAuxUtils.getAcquirerTerminalState(acquirerTerminal))
                    .map(AcquirerTerminalState::isBusy).orElse(false);

            if (isBusy) {
                evt.addMessage("Terminal is busy/OnGoing Settlement - Bank TID: " + this.bankTid +
                        ", Bank MID: " + this.bankMid + ", Acq Id: " + this.acquirerTerminal.getAcquirer().getName());

                this.errorCode = JposErrorCode.TERMINAL_BUSY;
                return false;
            }
            reversalService.clearReversal(this.txnBeanContainer.getAcquirerTerminal());
            reversalService.clearTempTransaction(this.txnBeanContainer.getAcquirerTerminal());

            // An absent DE-47 makes getOriginalInfo return null, which fails on the next line and
            // is reported as MIDDLEWARE_SYSTEM_ERROR.
            AdditionalData additionalData = getOriginalInfo(jposRequest);

            // A null or blank order number falls back to the lookup by POS TID/MID, original STAN,
            // bank TID/MID and acquirer id.
            if (additionalData.getOutOrderNo() == null || additionalData.getOutOrderNo().trim().isEmpty()) {
                evt.addMessage("Order number not found or not provided, using stand-alone search by Store and Bank details");
                this.matchingTxn = transactionAuxUtils.getPosTransactionByStoreAndBankDetails(
                        this.posTerminal.getTerminalid(), this.posTerminal.getPosMerchant().getMerchantid(),
                        additionalData.getOriginalStan(),
                        bankTid , bankMid, acquirer.getId());
            }else{
                // Only this terminal's own sale is taken, as in the stand-alone search.
                this.matchingTxn = Optional.ofNullable(transactionAuxUtils.getPosTransactionByOrderNumber(additionalData.getOutOrderNo()))
                        .filter(txn -> posTid.equals(txn.getSTid()) && posMid.equals(txn.getSMid())).orElse(null);
                evt.addMessage("Searching for original transaction by order number: " + additionalData.getOutOrderNo());
            }

            // No match still returns true, so success here does not mean the void can go on; the
            // prepared reply is only reachable through getPreprocessResponse.
            if (Objects.isNull(matchingTxn)) {
                evt.addMessage("No pending Sale Txn found, proceeding with new Void transaction for terminal: " +
                                posTerminal.getTerminalid() + ", mid: " + posTerminal.getPosMerchant().getMerchantid()
                        + ", Stan: " + jposRequest.getString(11)
                        + ", bankTid: " + bankTid + ", bankMid: " + bankMid
                        + ", acquirer: " + this.acquirer.getName());
                ISOMsg jposResponse = generateErrorMsg(jposRequest);
                jposResponse.set(39, "12");
                this.preprocessResponse = (ISOMsg) jposResponse.clone();
                return true;
            }

            // The sale's stored MTI, bank STAN, date and time become JPOS_ORIGINAL_TXN, while the
            // POS-supplied DE-47 data is kept as POS_ORIGINAL_TXN.
            AdditionalData jposOriginalData = new AdditionalData(matchingTxn.getMti(), matchingTxn.getBTidStan(), matchingTxn.getBTidDate(), matchingTxn.getBTidTime(), null);
            this.metaData.put("JPOS_ORIGINAL_TXN", jposOriginalData);
            this.metaData.put("POS_ORIGINAL_TXN", additionalData);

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
            //update the batchNo.
            tempTransaction.setSTidBatchNo(matchingTxn.getBTidBatchNo());
            tempTransaction.setEncryptedPan(matchingTxn.getEncryptedPan());
            tempTransaction.setEncryptedExpiry(matchingTxn.getEncryptedExpiry());
            tempTransaction.setEncryptedTrack2(matchingTxn.getEncryptedTrack2());
            transactionAuxUtils.reinsertTempTransaction(tempTransaction);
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
     * Returns null when DE-47 is absent, and Gson throws when the text is not valid JSON for
     * AdditionalData.
     */
    public AdditionalData getOriginalInfo(ISOMsg isoMsg) {
        // parse the JSON in field 47 into AdditionalData
        Gson gson = new Gson();
        return gson.fromJson(isoMsg.getString(47), AdditionalData.class);
    }

}
