/*
 * Drives a point-of-sale transaction through its stored lifecycle. startTransaction writes a
 * temporary record built from the incoming ISO message. Later, completeTransaction or
 * cleanupTransaction moves that temp record into either the success store or the failed store
 * through TransactionAuxUtils. Which store is chosen depends on the response's field 39, and an
 * error while moving falls back to recording the transaction as failed. Timeout, connection-loss
 * and database-error events are passed unchanged to ReversalService.
 */
package org.jpos.tcpay.service;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.PosFailedTransaction;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTerminal;
import org.jpos.tcpay.db.entity.PosTransaction;
import org.jpos.util.AppLogger;

public class TransactionLifecycleService implements TransactionLifeCycle {
    private final TransactionAuxUtils transactionAuxUtils;
    private final AppLogger logger = new AppLogger();
    private final ReversalService reversalService;

    public TransactionLifecycleService(TransactionAuxUtils transactionAuxUtils, ReversalService reversalService) {
        this.transactionAuxUtils = transactionAuxUtils;
        this.reversalService = reversalService;
    }

    @Override
    public PosTempTransaction startTransaction(ISOMsg request, PosTerminal posTerminal, AcquirerTerminal acquirerTerminal) {
        // The transaction type is set on the temp record before it is inserted, so it is stored
        // with the type. The caller gets back the instance returned by insertTempTransaction, not
        // tempTxn.
        PosTempTransaction tempTxn = transactionAuxUtils.createTempTransactionFromISO(request, posTerminal, acquirerTerminal);
        TxnType txnType = PaymentUtil.getTransactionType(request);
        logger.log("TxnType " + txnType );
        tempTxn.setTxnType(txnType.name());
        return transactionAuxUtils.insertTempTransaction(tempTxn);
    }

    protected void completeSuccessTransaction(PosTempTransaction tempTxn, ISOMsg response) {
        try {
                if (tempTxn != null) {
                    // A VOID reaching this success path is matched case-insensitively by name. It
                    // is still built with createFailedTransactionFromTemp and moved to the failed
                    // store, so it never produces a PosTransaction row.
                    if (tempTxn.getTxnType().equalsIgnoreCase(TxnType.VOID.getName()) ) {
                        PosFailedTransaction failedTxn = transactionAuxUtils.createFailedTransactionFromTemp(tempTxn, response);
                        transactionAuxUtils.moveTempToFailed(tempTxn, failedTxn);
                        logger.log("Successfully completed VOID txn; transaction ID: " + tempTxn);
                    } else  {
                        PosTransaction successTxn = transactionAuxUtils.createSuccessTransactionFromTemp(tempTxn, response);
                        transactionAuxUtils.moveTempToSuccess(tempTxn, successTxn);
                        logger.log("Successfully completed transaction ID: " + tempTxn);
                    }
                } else {
                    logger.log("Warning: Could not find temp transaction with ID: " + tempTxn);
                }
        } catch (Exception e) {
            logger.log("Error completing success transaction: " + e.getMessage());
            // The wrapping rethrow lets the catch in completeTransaction see the failure and
            // record the transaction as failed instead.
            throw new RuntimeException("Failed to complete success transaction", e);
        }
    }

    protected void completeFailedTransaction(PosTempTransaction tempTxn, ISOMsg response) {
        try {
            if (tempTxn != null) {
                PosFailedTransaction failedTxn = transactionAuxUtils.createFailedTransactionFromTemp(tempTxn, response);
                    transactionAuxUtils.moveTempToFailed(tempTxn, failedTxn);
                    logger.log("Successfully completed failed transaction ID: " + tempTxn.getId());

            } else {
                logger.log("Warning: Could not find temp transaction with ID: " + tempTxn);
            }
        } catch (Exception e) {
            logger.log("Error completing failed transaction: " + e.getMessage());
            throw new RuntimeException("Failed to complete failed transaction", e);
        }
    }

    @Override
    public boolean completeTransaction(PosTempTransaction tempTxn, ISOMsg response) {
        try {
            // A null response yields a null code, which isSuccessResponse treats as failure, so
            // the temp record still goes to the failed store.
            String responseCode = response != null ? response.getString(39) : null;

            if (isSuccessResponse(responseCode)) {
                completeSuccessTransaction(tempTxn, response);
                return true;
            } else {
                completeFailedTransaction(tempTxn, response);
                return false;
            }
        } catch (Exception e) {
            logger.log("Error in transaction completion: " + e.getMessage());
            // This second attempt runs after any error, including one from the success path. If it
            // also throws, the error is only logged and the method returns false either way.
            try {
                completeFailedTransaction(tempTxn, response);
            } catch (Exception ex) {
                logger.log("Critical error: Could not record failed transaction: " + ex.getMessage());
            }
            return false;
        }
    }

    @Override
    public void cleanupTransaction(PosTempTransaction tempTxn, String errorMessage) {
        try {
            if (tempTxn != null) {
                PosFailedTransaction failedTxn = transactionAuxUtils.createFailedTransactionFromTemp(tempTxn, null);
                // No response exists here, so the failed record is built with a null message and
                // then given the fixed code 96 and the caller's text or a default. Errors are
                // logged and swallowed, so cleanup never throws to its caller.
                failedTxn.setResponseCode("96");
                failedTxn.setResponseMessage(errorMessage != null ? errorMessage : "System processing error");

                transactionAuxUtils.moveTempToFailed(tempTxn, failedTxn);
                logger.log("Cleaned up temp transaction ID: " + tempTxn.getId());
            }
        } catch (Exception e) {
            logger.log("Error during transaction cleanup: " + e.getMessage());
        }
    }

    @Override
    public void handleResponseTimeout(PosTempTransaction tempTransaction) {
        reversalService.handleResponseTimeout(tempTransaction);
    }

    @Override
    public void handleConnectionLoss(PosTempTransaction tempTransaction) {
        reversalService.handleConnectionLoss(tempTransaction);
    }

    @Override
    public void handleDatabaseError(PosTempTransaction tempTransaction, Exception dbError) {
        reversalService.handleDatabaseError(tempTransaction, dbError);
    }

    private boolean isSuccessResponse(String responseCode) {
        // Only 00, 10 and 11 count as success; null and every other code are failures. For
        // example, 05 leads to completeFailedTransaction and a false return.
        return "00".equals(responseCode) || "10".equals(responseCode) || "11".equals(responseCode);
    }


    private PosTempTransaction findTempTransactionById(Long id) {
        return transactionAuxUtils.getTempTransactionById(id);
    }
}
