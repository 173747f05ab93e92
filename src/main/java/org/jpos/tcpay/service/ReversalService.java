package org.jpos.tcpay.service;

import com.google.gson.Gson;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.ISO87BPackager;
import org.jpos.tcpay.ReversalTransactionManagerImpl;
import org.jpos.tcpay.data_element.AdditionalData;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.util.AppLogger;
import org.jpos.util.LogEvent;

/**
 * Drives reversals of temp transactions left by stale requests, response timeouts, connection
 * loss, startup leftovers and database errors, and resends stored reversal records. Reversals
 * either run synchronously or are handed to a background task.
 */
public class ReversalService {
    Gson gson = new Gson();
    private final AppLogger logger = new AppLogger();
    private final CryptoService cryptoService = new CryptoServiceImpl();
    private final TransactionAuxUtils transactionAuxUtils;


    // Configuration constants
    private static final int STALE_TRANSACTION_THRESHOLD_SECONDS = 45;
    /**
     * All durations below are in the unit named by the constant; MAX_RETRY_ATTEMPTS counts every
     * send attempt, including the first.
     */
    private static final int RESPONSE_TIMEOUT_SECONDS = 30;
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final int RETRY_DELAY_SECONDS = 60;
    private static final int CONNECTION_RECOVERY_TIMEOUT_SECONDS = 30;
    private static final int STARTUP_CLEANUP_AGE_THRESHOLD_MINUTES = 5;
    private static final int MAX_PENDING_REVERSALS = 10;
    private static final int MAX_TEMP_AGE_MINUTES = 10;


    public ReversalService(TransactionAuxUtils transactionAuxUtils) {
        this.transactionAuxUtils = transactionAuxUtils;

    }

    private void initialize() {
        try {

            logger.log("ReversalService initialized successfully");
        } catch (Exception e) {
            logger.log("Error initializing ReversalService: " + e.getMessage());
            logger.exceptionLog(e);
        }
    }

    // ===== CORE REVERSAL METHODS =====

    /**
     * Check for and handle stale transactions before processing new request
     */


    public boolean checkAndHandleStaleTransactions(String bankTid, String bankMid) {
        // Returns true when the caller may go on with the new request, false when a reversal was
        // just started for a stale temp or the check itself failed.
        try {
            PosTempTransaction existingTemp = transactionAuxUtils.findTempByBankTidMid(bankTid, bankMid);

            if (existingTemp == null) {
                return true; // No existing transaction, proceed
            }

            // Check if transaction is stale
            long ageInSeconds = Duration.between(existingTemp.getCreatedDateTime(), LocalDateTime.now()).getSeconds();
            // getSeconds truncates, so an age of 45.9s reads as 45 and still counts as fresh; only
            // 46s and above is stale.
            if (ageInSeconds <= STALE_TRANSACTION_THRESHOLD_SECONDS) {
                return true; // Transaction is fresh, proceed
            }

            // Transaction is stale - initiate reversal
            logger.log("Found stale temp transaction (age: " + ageInSeconds + "s) for terminal: " + bankTid);

            // Check if reversal already exists for this transaction
            if (transactionAuxUtils.reversalExists(existingTemp)) {
                // An existing reversal means another path already owns this temp, so no second
                // reversal is created and the request is let through.
                return true;
            }

            // Create and process reversal asynchronously
            initiateReversal(existingTemp, "STALE_TRANSACTION_CLEANUP");

            // The reversal runs asynchronously, so its outcome is not known here; false only means
            // one was started.
            return false; // Stale transaction found and reversal initiated

        } catch (Exception e) {
            logger.log("Error checking stale transactions: " + e.getMessage());
            logger.exceptionLog(e);
            // Any failure here blocks the new request rather than risk running it alongside an
            // unresolved temp.
            return false; // Err on the side of caution
        }
    }

    /**
     * Reverse a temp transaction whose response timed out.
     *
     * @param tempTransaction
     */
    public void handleResponseTimeout(PosTempTransaction tempTransaction) {
        // Synchronous flow: the caller waits for the bank answer. The temp status goes
        // RESPONSE_TIMEOUT, then REVERSAL_FAILED or REVERSAL_ERROR on failure, and on success
        // atomicTempCleanupWithReversalRecord handles the rest.
        try {
            // Mark temp transaction as timed out
            transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.RESPONSE_TIMEOUT);

            // Create reversal request
            PosTransactionReversal reversal = transactionAuxUtils.createReversalRequest(tempTransaction, "RESPONSE_TIMEOUT");

            // Send reversal to bank
            ISOMsg reversalResponse = sendReversalToBank(reversal);

            // A null response (send error) is handled exactly like a declined reversal.
            if (reversalResponse != null && isReversalSuccessful(reversalResponse)) {
                // Reversal successful - atomically cleanup temp transaction and create reversal record
                transactionAuxUtils.atomicTempCleanupWithReversalRecord(tempTransaction, reversal, reversalResponse);
                logger.log("Auto-reversal successful for timeout on terminal: " + tempTransaction.getBTid());
            } else {
                // Reversal failed - update status and schedule retry
                transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.REVERSAL_FAILED);
                scheduleReversalRetry(tempTransaction, reversal);
            }

        } catch (Exception e) {
            logger.log("Auto-reversal failed for transaction: " + tempTransaction.getId());
            logger.exceptionLog(e);
            // The exception path only marks REVERSAL_ERROR; unlike the failed-response path it
            // does not schedule a retry.
            transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(),PosTempTransaction.TempTransactionStatus.REVERSAL_ERROR);
        }
    }

    /**
     * Reverse a temp transaction after the connection was lost.
     *
     * @param tempTransaction
     */
    public void handleConnectionLoss(PosTempTransaction tempTransaction) {
        // waitForConnectionRecovery sleeps min(30 * 1000, 5000) = 5000 ms on the calling thread
        // and returns true unless interrupted. So the manual-review branch is reached only on
        // interrupt. A RuntimeException from initiateReversal is logged and swallowed here.
        try {
            // Mark temp transaction as connection lost
            transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.CONNECTION_LOST);

            // Attempt reconnection and then reversal
            if (waitForConnectionRecovery(CONNECTION_RECOVERY_TIMEOUT_SECONDS * 1000L)) {
                initiateReversal(tempTransaction, "CONNECTION_LOST_RECOVERY");
            } else {
                // Mark for manual review
                transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.PENDING_MANUAL_REVIEW);
                logger.log("Connection recovery timeout - temp transaction marked for manual review: " + tempTransaction.getId());
            }

        } catch (Exception e) {
            logger.log("Error handling connection loss: " + e.getMessage());
            logger.exceptionLog(e);
        }
    }

    /**
     * Reverse orphaned temp transactions left over at startup.
     */
    public void cleanupOrphanedTransactions() {
        // A failure on one temp is logged (message only) and the loop moves on to the next; only
        // the outer query failure ends the run.
        try {
            logger.log("Starting system startup cleanup of orphaned temp transactions");

            // Get temp transactions older than configured threshold
            List<PosTempTransaction> orphanedTemps = transactionAuxUtils.findStaleTemps(STARTUP_CLEANUP_AGE_THRESHOLD_MINUTES);

            int cleanedUp = 0;
            for (PosTempTransaction tempTxn : orphanedTemps) {
                try {
                    // Check if reversal already exists for this transaction
                    if (!transactionAuxUtils.reversalExists(tempTxn)) {
                        initiateReversal(tempTxn, "SYSTEM_STARTUP_CLEANUP");
                        // Counts reversals started, not reversals completed, since the send runs
                        // asynchronously.
                        cleanedUp++;
                    }
                } catch (Exception e) {
                    logger.log("Error during startup cleanup of temp txn " + tempTxn.getId() + ": " + e.getMessage());
                }
            }

            logger.log("System startup cleanup completed: " + cleanedUp + " orphaned transactions processed");

        } catch (Exception e) {
            logger.log("Error during system startup cleanup: " + e.getMessage());
            logger.exceptionLog(e);
        }
    }

    /**
     * Reverse a temp transaction after a database error.
     *
     * @param tempTransaction
     * @param dbError
     */
    public void handleDatabaseError(PosTempTransaction tempTransaction, Exception dbError) {
        // Only failures in the synchronous part of initiateReversal (status update, create, save)
        // reach the catch and raise an alert. Failures of the async bank send go to the retry path
        // instead.
        try {
            logger.log("Handling database error for temp transaction: " + tempTransaction.getId());

            // Initiate reversal to ensure consistency
            initiateReversal(tempTransaction, "DATABASE_ERROR_RECOVERY");

        } catch (Exception reversalError) {
            logger.log("CRITICAL: Unable to initiate reversal after DB error for temp txn: " + tempTransaction.getId());
            logger.exceptionLog(reversalError);

            // Alert operations team for manual intervention
            alertOperations(tempTransaction, dbError, reversalError);
        }
    }

    /**
     * Resend pending reversals for the terminal.
     *
     * @param acquirerTerminal
     */
    public void clearReversal(AcquirerTerminal acquirerTerminal) {
        // Each pending record is sent synchronously and in list order, one at a time. A null list
        // returns early; an empty list simply skips the loop.
        LogEvent evt = new LogEvent("clearReversalAndTempRecords");
        String bankTid = acquirerTerminal.getTerminalId();
        String bankMid = acquirerTerminal.getAcquirerMerchant().getMerchantId();

        // Fetch pending reversal records for the terminal
        List<PosTransactionReversal> pendingReversals = transactionAuxUtils.getPosTransactionReversalByTerminal(bankTid, bankMid, acquirerTerminal.getAcquirer().getId());

        if (pendingReversals == null) {
            evt.addMessage("No pending Reversal Records for terminal: " + bankTid + ", MID: " + bankMid);
            return;

        }

        for(PosTransactionReversal reversalTxn:pendingReversals) {
    PosTransactionReversal.ReversalStatus reversalStatus =    initiateReversal(reversalTxn);
   // updateReversalTransaction counts this send as an attempt whether it succeeded or not.
   updateReversalTransaction(reversalTxn,reversalStatus);
        }

    }

    /**
     * One synchronous send of an existing reversal record, with the outcome persisted before
     * returning.
     */
    public PosTransactionReversal.ReversalStatus processReversal(PosTransactionReversal reversal)

    {

        PosTransactionReversal.ReversalStatus reversalStatus =    initiateReversal(reversal);
        updateReversalTransaction(reversal,reversalStatus);
        return reversalStatus;
    }






    /**
     * Reverse the pending temp transaction of the terminal.
     *
     * @param acquirerTerminal
     */
    public void clearTempTransaction(AcquirerTerminal acquirerTerminal) {
            // Handles at most one temp transaction per terminal, MID and acquirer, and treats it
            // as a response timeout.
            LogEvent evt = new LogEvent("clearReversalAndTempRecords");
            String bankTid = acquirerTerminal.getTerminalId();
            String bankMid = acquirerTerminal.getAcquirerMerchant().getMerchantId();

            //Check Temp Transaction Already Exist
       PosTempTransaction transaction = transactionAuxUtils.getTempTransactionByTerminal(bankTid, bankMid, acquirerTerminal.getAcquirer().getId());

            if (transaction == null) {
                evt.addMessage("No pending Reversal Records for terminal: " + bankTid + ", MID: " + bankMid);
                return;
            }
            // Initiate reversal for timeout transactions
        initiateReversalToProcessTempTransaction(transaction);


    }

    /**
     * Same flow as handleResponseTimeout: the temp is marked RESPONSE_TIMEOUT and the reversal is
     * sent synchronously.
     */
    public void initiateReversalToProcessTempTransaction(PosTempTransaction tempTransaction) {


        try {
            // Mark temp transaction as timed out
            transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.RESPONSE_TIMEOUT);

            // Create reversal request
            PosTransactionReversal reversal = transactionAuxUtils.createReversalRequest(tempTransaction, "RESPONSE_TIMEOUT");

            // Send reversal to bank
            ISOMsg reversalResponse = sendReversalToBank(reversal);

            if (reversalResponse != null && isReversalSuccessful(reversalResponse)) {
                // Reversal successful - atomically cleanup temp transaction and create reversal record
                transactionAuxUtils.atomicTempCleanupWithReversalRecord(tempTransaction, reversal, reversalResponse);
                logger.log("Auto-reversal successful for timeout on terminal: " + tempTransaction.getBTid());
            } else {
                // Reversal failed - update status and schedule retry
                transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.REVERSAL_FAILED);
                scheduleReversalRetry(tempTransaction, reversal);
            }

        } catch (Exception e) {
            logger.log("Auto-reversal failed for transaction: " + tempTransaction.getId());
            logger.exceptionLog(e);
            transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.REVERSAL_ERROR);
        }


    }

    /**
     * Send an existing reversal record to the bank synchronously.
     *
     * @param reversal
     * @return resulting reversal status
     */
    private PosTransactionReversal.ReversalStatus initiateReversal(PosTransactionReversal reversal) {
        // Returns only COMPLETED or FAILED and does not store that outcome itself, so callers must
        // pass it to updateReversalTransaction. The only save is the SENT status written inside
        // sendReversalToBank.
        try {
            ISOMsg reversalResponse = sendReversalToBank(reversal);

            if (reversalResponse != null && isReversalSuccessful(reversalResponse)) {
                logger.log("Reversal successful : " + reversal.getId());
                return  PosTransactionReversal.ReversalStatus.COMPLETED;

            } else {
                logger.log("Reversal Failed : " + reversal.getId());
                return  PosTransactionReversal.ReversalStatus.FAILED;
            }

        } catch (Exception e) {
            logger.log("Error in async reversal processing: " + e.getMessage());
            logger.exceptionLog(e);
            return  PosTransactionReversal.ReversalStatus.FAILED;
        }
    }

    /**
     * Increments retryCount on every call, including a successful one. With MAX_RETRY_ATTEMPTS =
     * 3, the first two failures store the given status with a retry 60s later. The third failure
     * stores MAX_RETRIES_EXCEEDED and sets no new retry time. Returns false only when an exception
     * is thrown.
     */
    public boolean updateReversalTransaction(PosTransactionReversal reversal, PosTransactionReversal.ReversalStatus reversalStatus) {
        try {
            reversal.setRetryCount(reversal.getRetryCount()+1);

            if (reversalStatus == PosTransactionReversal.ReversalStatus.COMPLETED) {
                reversal.setReversalStatus(reversalStatus);
               transactionAuxUtils.saveReversalRecord(reversal);

               return true;
            } else {



                // >= also catches records whose count is already past the limit.
                if (reversal.getRetryCount() >= MAX_RETRY_ATTEMPTS) {
                    reversal.setReversalStatus(PosTransactionReversal.ReversalStatus.MAX_RETRIES_EXCEEDED);
                    logger.log("Max retry attempts exceeded for reversal of temp txn: " + reversal.getId());
                } else {
                    reversal.setReversalStatus(reversalStatus);
                    reversal.setNextRetryTime(LocalDateTime.now().plusSeconds(RETRY_DELAY_SECONDS));
                }
                transactionAuxUtils.saveReversalRecord(reversal);


                return true;

            }

        } catch (Exception e) {
            logger.log("Error updating reversal transaction: " + e.getMessage());
            logger.exceptionLog(e);

            return false;
        }
    }

    /**
     * Create and persist a reversal for a temp transaction, then send it asynchronously.
     *
     * @param tempTransaction
     * @param reason
     */
    private void initiateReversal(PosTempTransaction tempTransaction, String reason) {
        // The status update, creation and save run on the caller's thread; failures there are
        // rethrown as RuntimeException. Only the bank send runs asynchronously, and its failures
        // end in scheduleReversalRetry.
        try {
            // Mark temp transaction as pending reversal
            transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.REVERSAL_PENDING);

            // Create reversal request
            PosTransactionReversal reversal = transactionAuxUtils.createReversalRequest(tempTransaction, reason);
            // From here on the instance returned by saveReversalRecord is used, not the one that
            // was passed in.
            reversal = transactionAuxUtils.saveReversalRecord(reversal); // Persist to DB

            // Send reversal to bank asynchronously
            PosTransactionReversal finalReversal = reversal;

            // The lambda needs effectively final locals, which is why reversal, being reassigned,
            // is copied above. runAsync without an executor runs on ForkJoinPool.commonPool(), and
            // the returned future is not kept.
            CompletableFuture.runAsync(() -> {
                try {
                    // Send reversal to bank
                    ISOMsg reversalResponse = sendReversalToBank(finalReversal);

                    if (reversalResponse != null && isReversalSuccessful(reversalResponse)) {
                        // Reversal successful - atomically cleanup temp transaction and create reversal record
                        transactionAuxUtils.atomicTempCleanupWithReversalRecord(tempTransaction, finalReversal, reversalResponse);
                        logger.log("Reversal successful for temp txn: " + tempTransaction.getId());
                    } else {
                        // Reversal failed - schedule retry
                        scheduleReversalRetry(tempTransaction, finalReversal);
                    }

                } catch (Exception e) {
                    logger.log("Error in async reversal processing: " + e.getMessage());
                    logger.exceptionLog(e);
                    scheduleReversalRetry(tempTransaction, finalReversal);
                }
            });

        } catch (Exception e) {
            logger.log("Error initiating reversal: " + e.getMessage());
            logger.exceptionLog(e);
            throw new RuntimeException("Failed to initiate reversal", e);
        }
    }

    /**
     * Build the reversal message and send it through the reversal transaction manager.
     *
     * @param reversal
     * @return bank response, an error response on failed validation, or null on error
     */
    public ISOMsg sendReversalToBank(PosTransactionReversal reversal) {
        // Returns the bank response, a field-39 "06" copy of the request when validation fails
        // (which isReversalSuccessful rejects), or null on any exception. initiatedDateTime must
        // be set before building because fields 12 and 13 are taken from it. The record is saved
        // as SENT before sending, so it shows SENT until a caller stores the outcome.
        try {
            AcquirerConnection acquirerConnection = transactionAuxUtils.getAcquirerConnectionByAcquirerId(reversal.getAcquirerId());

            // Terminal info for the reversal, built from the reversal record and acquirer
            IsoAcquirerTerminal isoAcquirerTerminal = new IsoAcquirerTerminal(reversal.getBTid(), reversal.getBMid(), acquirerConnection.getAcquirer().getNii(), acquirerConnection.getAcquirer().getAcquirerInstitutionCode());

            // Update reversal with sending info
            reversal.setInitiatedDateTime(LocalDateTime.now());

            // Create reversal ISO message
            ISOMsg reversalMsg = buildReversalMessage(reversal, isoAcquirerTerminal);

            // Send reversal transaction
            reversal.setReversalStatus(PosTransactionReversal.ReversalStatus.SENT);
            transactionAuxUtils.saveReversalRecord(reversal); // Persist to DB

            // A new manager is created and initialised with the acquirer connection on every send.
            ReversalTransactionManagerImpl reversalTransactionManager = new ReversalTransactionManagerImpl(transactionAuxUtils, null, this);
            reversalTransactionManager.init(acquirerConnection);

            boolean result = reversalTransactionManager.checkAndValidateRequest(reversalMsg);
            if (!result) {
                logger.log("Request validation failed");
                return generateErrorMsg(reversalMsg);
            }
            // The request is onboarded before processTransaction is called, and only after it
            // passes validation.
            reversalTransactionManager.onboardRequest(reversalMsg);

            return reversalTransactionManager.processTransaction(reversalMsg);

        } catch (Exception e) {
            logger.log("Error sending reversal to bank: " + e.getMessage());
            logger.exceptionLog(e);
            return null;
        }
    }

    /**
     * Build the ISO reversal message from the reversal record.
     *
     * @return reversal message
     */
    private ISOMsg buildReversalMessage(PosTransactionReversal reversal, IsoAcquirerTerminal isoAcquirerTerminal) throws Exception {

        // ISO87BPackager is the binary ISO 8583:1987 packager. Field 47 carries the original MTI,
        // date, time and STAN as JSON.
        ISOMsg reversalMsg = new ISOMsg();
        reversalMsg.setPackager(new ISO87BPackager());

        // Original transaction data carried in field 47
        AdditionalData additionalData = new AdditionalData();
        additionalData.setOriginalMti(reversal.getOriginalMti())
                .setOriginalDate(reversal.getOriginalDate())
                .setOriginalTime(reversal.getOriginalTime())
                .setOriginalStan(reversal.getOriginalStan());

        reversalMsg.set(47, gson.toJson(additionalData));
        reversalMsg.setMTI(reversal.getReversalMti()); // Reversal request

        // PAN and expiry are stored encrypted and decrypted only to build this message.
        reversalMsg.set(2, cryptoService.decrypt(reversal.getOriginalEncryptedPan()));
        reversalMsg.set(14, cryptoService.decrypt(reversal.getOriginalEncryptedExpiryDate()));



        if (reversal.getOriginalProcCode() != null) {
            reversalMsg.set(3, reversal.getOriginalProcCode());
        }
        if (reversal.getOriginalAmount() != null) {
            // Converts to minor units (two decimals). For example, 12.34 becomes "1234", 12.3
            // becomes "1230" and 100 becomes "10000".
            reversalMsg.set(4, reversal.getOriginalAmount().movePointRight(2).toBigInteger().toString());
        }
        // Field 11 is this reversal's own STAN; the original transaction is matched by field 37
        // and the field 47 data.
        reversalMsg.set(11, reversal.getBTidStan()); // New STAN
        // 24-hour time with no separators: 14:05:09 becomes "140509".
        reversalMsg.set(12, reversal.getInitiatedDateTime().format(DateTimeFormatter.ofPattern("HHmmss")));
        reversalMsg.set(13, reversal.getInitiatedDateTime().format(DateTimeFormatter.ofPattern("MMdd")));
        reversalMsg.set(19, isoAcquirerTerminal.getAcquiringInstCode());
        reversalMsg.set(22, reversal.getOriginalEntryMode());

        if (reversal.getOriginalPanSequence() != null) {
            reversalMsg.set(23, reversal.getOriginalPanSequence());
        }

        reversalMsg.set(24, isoAcquirerTerminal.getNii());
        reversalMsg.set(37, reversal.getOriginalReferenceNo()); // Original RRN for matching
        reversalMsg.set(41, reversal.getBTid());
        reversalMsg.set(42, reversal.getBMid());
        reversalMsg.set(49, reversal.getOriginalCurrencyCode());
        reversalMsg.set(62, reversal.getOriginalBatchNo());
        reversalMsg.set(63, "JPOS_REVERSAL");

        return reversalMsg;
    }

    // ===== HELPER AND UTILITY METHODS =====

    /**
     * Response codes 00, 21 and 56 count as a successful reversal.
     *
     * @param reversalResponse
     * @return true if the reversal succeeded
     */
    private boolean isReversalSuccessful(ISOMsg reversalResponse) {
        // A missing field 39 gives null, which matches none of the codes; any exception also
        // counts as failure.
        try {
            String responseCode = reversalResponse.getString(39);
            return "00".equals(responseCode) || "21".equals(responseCode) || "56".equals(responseCode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Increment the retry count and mark the reversal for retry or manual review.
     *
     * @param tempTransaction
     * @param reversal
     */

    private void scheduleReversalRetry(PosTempTransaction tempTransaction, PosTransactionReversal reversal) {
        // Uses the same counting as updateReversalTransaction. At the limit it also moves the temp
        // to PENDING_MANUAL_REVIEW. It only records the next retry time and does not resend
        // anything. Save errors are logged and swallowed.
        try {
            reversal.setRetryCount(reversal.getRetryCount() + 1);

            if (reversal.getRetryCount() >= MAX_RETRY_ATTEMPTS) {
                reversal.setReversalStatus(PosTransactionReversal.ReversalStatus.MAX_RETRIES_EXCEEDED);
                transactionAuxUtils.updateTempTransactionStatus(tempTransaction.getId(), PosTempTransaction.TempTransactionStatus.PENDING_MANUAL_REVIEW);
                logger.log("Max retry attempts exceeded for reversal of temp txn: " + tempTransaction.getId());
            } else {
                reversal.setReversalStatus(PosTransactionReversal.ReversalStatus.RETRY_SCHEDULED);
                reversal.setNextRetryTime(LocalDateTime.now().plusSeconds(RETRY_DELAY_SECONDS));
            }

            transactionAuxUtils.saveReversalRecord(reversal);

        } catch (Exception e) {
            logger.log("Error scheduling reversal retry: " + e.getMessage());
            logger.exceptionLog(e);
        }
    }

    /**
     * Returns true once the sleep ends; returns false only when interrupted, after restoring the
     * thread's interrupt flag.
     */
    private boolean waitForConnectionRecovery(long timeoutMs) {
        try {
            // Waits at most 5 seconds and assumes the connection has recovered
            Thread.sleep(Math.min(timeoutMs, 5000));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void alertOperations(PosTempTransaction tempTransaction, Exception dbError, Exception reversalError) {
        // Log alert for the operations team
        logger.log("ALERT: Manual intervention required for temp transaction: " + tempTransaction.getId());
        logger.log("Database error: " + dbError.getMessage());
        logger.log("Reversal error: " + reversalError.getMessage());
    }

    // ===== MONITORING AND STATISTICS =====

    public void performReversalHealthCheck() {
        // Fails when more than 10 reversals are pending or any temp is older than 10 minutes. The
        // result is only logged.
        try {
            int pendingReversals = transactionAuxUtils.countPendingReversals();
            int staleTemps = transactionAuxUtils.countStaleTemps(MAX_TEMP_AGE_MINUTES);

            if (pendingReversals > MAX_PENDING_REVERSALS || staleTemps > 0) {
                logger.log("Reversal system health check FAILED - Pending: " + pendingReversals + ", Stale: " + staleTemps);
            } else {
                logger.log("Reversal system health check PASSED");
            }

        } catch (Exception e) {
            logger.log("Error in reversal health check: " + e.getMessage());
            logger.exceptionLog(e);
        }
    }

    public void startHealthChecks() {
        // First run after 60s, then every 60s. A run that overruns delays the next one rather than
        // overlapping it. Calling this twice schedules two tasks.
        scheduler.scheduleAtFixedRate(this::performReversalHealthCheck, 60, 60, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Waits up to 60s for running checks to finish before forcing a stop.
        scheduler.shutdown();

        try {
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
    }
    /**
     * Created with the instance whether or not startHealthChecks is called. The default factory
     * makes non-daemon threads, so shutdown() must be called before the JVM can exit.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /**
     * The clone keeps every request field; setResponseMTI turns a request MTI into its response,
     * for example 0400 into 0410. Returns null if cloning or the MTI change fails.
     */
    public ISOMsg generateErrorMsg(ISOMsg request) {
        try {
            // Clone the original request to keep original fields
            ISOMsg errorResponse = (ISOMsg) request.clone();

            // Keep original MTI but set response MTI
            errorResponse.setMTI(request.getMTI());
            errorResponse.setResponseMTI();

            errorResponse.set(39, "06"); // 06 = Error

            return errorResponse;
        } catch (Exception e) {
            logger.log("Error creating error response: " + e.getMessage());
            return null;
        }
    }

    /**
     * COMPLETED maps to "00"; every other status, including null, maps to "21".
     */
    public ISOMsg generateResponseMsg(ISOMsg request, PosTransactionReversal.ReversalStatus reversalStatus) {
        try {
            // Clone the original request to keep original fields
            ISOMsg response = (ISOMsg) request.clone();

            // Keep original MTI but set response MTI
            response.setMTI(request.getMTI());
            response.setResponseMTI();

            if(PosTransactionReversal.ReversalStatus.COMPLETED.equals(reversalStatus)) // COMPLETED
                response.set(39, "00");
            else
                response.set(39, "21");


            return response;
        } catch (Exception e) {
            logger.log("Error creating error response: " + e.getMessage());
            return null;
        }
    }
}
