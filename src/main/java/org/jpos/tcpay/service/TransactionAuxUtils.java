/*
 * Stores POS payment records for an ISO 8583 flow built on jPOS and moves them between temporary,
 * successful, failed and reversal tables. A request becomes a temp row through
 * createTempTransactionFromISO and insertTempTransaction, which refuses a second temp row for the
 * same bank TID, MID and acquirer. That row is later moved to the success or failed table, or
 * deleted alongside a completed reversal record, each time inside one database transaction. Every
 * method that opens an EntityManager opens its own from the shared factory and closes it in
 * finally. Write methods owning an EntityTransaction roll back and rethrow; most reads log and
 * return null, false, zero or empty.
 */
package org.jpos.tcpay.service;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.transaction.Transactional;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.data_element.AdditionalData;
import org.jpos.tcpay.db.HibernateUtil;
import org.jpos.tcpay.db.entity.Acquirer;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalState;
import org.jpos.tcpay.db.entity.PosFailedTransaction;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTerminal;
import org.jpos.tcpay.db.entity.PosTerminalData;
import org.jpos.tcpay.db.entity.PosTransaction;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.tcpay.db.repository.AcquirerResponseRepository;
import org.jpos.tcpay.db.repository.AcquirerResponseRepositoryImpl;
import org.jpos.tcpay.db.repository.PosFailedTransactionRepository;
import org.jpos.tcpay.db.repository.PosFailedTransactionRepositoryImpl;
import org.jpos.tcpay.db.repository.PosTempTransactionRepository;
import org.jpos.tcpay.db.repository.PosTempTransactionRepositoryImpl;
import org.jpos.tcpay.db.repository.PosTerminalDataRepository;
import org.jpos.tcpay.db.repository.PosTerminalDataRepositoryImpl;
import org.jpos.tcpay.db.repository.PosTransactionRepository;
import org.jpos.tcpay.db.repository.PosTransactionRepositoryImpl;
import org.jpos.tcpay.db.repository.PosTransactionReversalRepository;
import org.jpos.tcpay.db.repository.PosTransactionReversalRepositoryImpl;
import org.jpos.util.AppLogger;
import org.jpos.util.StringParsingUtil;

public class TransactionAuxUtils {

    private final AppLogger logger = new AppLogger();
    /**
     * Used only when building a temp row, to encrypt the PAN, expiry and track 2. The copy helpers
     * and the reversal builders pass the ciphertext along unchanged and never decrypt it.
     */
    private final CryptoService cryptoService = new CryptoServiceImpl();

    /**
     * The one factory shared by all six repositories and by every method here that opens its own
     * EntityManager. Because each of those methods closes its EntityManager before returning, any
     * entity it hands back is detached, and later changes to it are not saved unless passed to a
     * save or merge call.
     */
    public final EntityManagerFactory emf;
    private final PosTempTransactionRepository tempTransactionRepository;
    private final PosTransactionRepository transactionRepository;
    private final PosFailedTransactionRepository failedTransactionRepository;
    private final PosTransactionReversalRepository reversalRepository;
    private final PosTerminalDataRepository terminalDataRepository;
    private final AcquirerResponseRepository acquirerResponseRepository;

    /**
     * The factory is assigned first because each repository constructor receives it; all six
     * repositories therefore read and write through the same persistence unit as the hand-written
     * queries below.
     */
    public TransactionAuxUtils() {
        emf = HibernateUtil.getEmf();
        tempTransactionRepository =  new PosTempTransactionRepositoryImpl(emf);
        transactionRepository =  new PosTransactionRepositoryImpl(emf);
        failedTransactionRepository =  new PosFailedTransactionRepositoryImpl(emf);
        reversalRepository =  new PosTransactionReversalRepositoryImpl(emf);
        terminalDataRepository =  new PosTerminalDataRepositoryImpl(emf);
        acquirerResponseRepository =  new AcquirerResponseRepositoryImpl(emf);
    }

    /**
     * Get AcquirerTerminalState for a specific acquirer terminal
     */
    public AcquirerTerminalState getAcquirerTerminalState(AcquirerTerminal acquirerTerminal) {
        // An empty result raises NoResultException, which is mapped to null without logging. Any
        // other failure, including NonUniqueResultException when a terminal has more than one
        // state row, is logged and also gives null, so a null return does not tell the caller
        // which case occurred.
        EntityManager entityManager = emf.createEntityManager();
        try {
            TypedQuery<AcquirerTerminalState> terminalQuery = entityManager
                    .createQuery("Select state from AcquirerTerminalState state where state.acquirerTerminal = :acquirerTerminal",
                            AcquirerTerminalState.class);
            terminalQuery.setParameter("acquirerTerminal", acquirerTerminal);
            return terminalQuery.getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (Exception e) {
            logger.log("No reference in AcquirerTerminalState for Acq Terminal " + acquirerTerminal.getTerminalId());
            return null;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Get POS Terminal by terminal ID
     */
    public PosTerminal getPosTerminalByTerminalId(String posTerminalId) {
        // Unlike the state lookup above, every failure here, including no match and more than one
        // match on terminalid, is logged and turned into null; the caller must treat null as
        // "unknown terminal".
        EntityManager entityManager = emf.createEntityManager();
        try {
            TypedQuery<PosTerminal> terminalQuery = entityManager.createQuery(
                    "Select post from PosTerminal post where post.terminalid= :terminalId",
                    PosTerminal.class);
            terminalQuery.setParameter("terminalId", posTerminalId);
            return terminalQuery.getSingleResult();
        } catch (Exception e) {
            logger.log("No reference for POS Terminal " + posTerminalId);
            return null;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Get Acquirer Connection by Acquirer
     */
    public AcquirerConnection getAcquirerConnectionByAcquirer(Acquirer acquirer) {
        // Matches on the acquirer entity itself, so the argument must refer to a persisted
        // acquirer. Two connections for one acquirer make getSingleResult throw, which is logged
        // and returned as null, the same as no connection.
        EntityManager entityManager = emf.createEntityManager();
        try {
            TypedQuery<AcquirerConnection> query = entityManager.createQuery(
                    "Select conn from AcquirerConnection conn where conn.acquirer= :acquirer",
                    AcquirerConnection.class);
            query.setParameter("acquirer", acquirer);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("No reference for Acquirer Connection " + acquirer);
            return null;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Get Acquirer Connection by acquirer ID
     */
    public AcquirerConnection getAcquirerConnectionByAcquirerId(Long acquirerId) {
        // Navigates conn.acquirer.id so the caller only needs the id, not a loaded Acquirer. As
        // with the entity-based lookup, zero or several matching connections both come back as
        // null after a log line.
        EntityManager entityManager = emf.createEntityManager();
        try {
            TypedQuery<AcquirerConnection> query = entityManager.createQuery(
                    "SELECT conn FROM AcquirerConnection conn WHERE conn.acquirer.id = :acquirerId",
                    AcquirerConnection.class);
            query.setParameter("acquirerId", acquirerId);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("No reference for Acquirer Connection with ID: " + acquirerId);
            return null;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Check if terminal is busy using bankTid, bankMid, and acquirerId
     */
    public boolean isTerminalBusy(String bTid, String bMid, Long acquirerId) {
        // Busy means a temp row already exists for this bank TID, MID and acquirer. A repository
        // error is logged and reported as false, that is "not busy", so insertTempTransaction goes
        // on to save in that case.
        try {
            return tempTransactionRepository.existsByBankTidAndBankMidAndAcquirerId(bTid, bMid, acquirerId);
        } catch (Exception e) {
            logger.log("Error checking terminal busy status: " + e.getMessage());
            return false;
        }
    }

    // ===== TEMPORARY TRANSACTION OPERATIONS =====

    /**
     * Insert a new temporary transaction
     */
    public PosTempTransaction insertTempTransaction(PosTempTransaction tempTransaction) {
        // The busy check and the save are two separate repository calls. The "Terminal is busy"
        // exception is caught by this method's own catch and rewrapped, so the caller sees the
        // message "Failed to insert temp transaction: Terminal is busy" with the original as its
        // cause.
        try {
            // Check if terminal is busy first
            if (isTerminalBusy(tempTransaction.getBTid(), tempTransaction.getBMid(), tempTransaction.getAcquirerId())) {
                throw new RuntimeException("Terminal is busy");
            }
            return tempTransactionRepository.save(tempTransaction);
        } catch (Exception e) {
            throw new RuntimeException("Failed to insert temp transaction: " + e.getMessage(), e);
        }
    }

    /**
     * Saves without the busy check, so it succeeds even while a temp row exists for the same bank
     * terminal. Failures carry the same message prefix as insertTempTransaction, so the two cannot
     * be told apart by message alone.
     */
    public PosTempTransaction reinsertTempTransaction(PosTempTransaction tempTransaction) {
        try {
            return tempTransactionRepository.save(tempTransaction);
        } catch (Exception e) {
            throw new RuntimeException("Failed to insert temp transaction: " + e.getMessage(), e);
        }
    }

    /**
     * Move completed transaction from temp to success table
     */
    public void moveTempToSuccess(PosTempTransaction tempTransaction, PosTransaction successTransaction) {
        // Runs on a fresh EntityManager, so the temp object passed in is detached; remove only
        // accepts a managed instance, which is why the row is looked up again by id below. The
        // success insert and the temp delete commit together: if either fails, both roll back and
        // the temp row remains, so the terminal still counts as busy.
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            // Save successful transaction
            entityManager.persist(successTransaction);

            // Delete from temp table, in the same transaction as the save
            if (Objects.nonNull(tempTransaction)) {
                // If the temp row is already gone, find returns null and only the success row is
                // written. A temp object whose id is null makes find throw
                // IllegalArgumentException, which rolls back the success insert too.
                Optional.ofNullable(entityManager.find(PosTempTransaction.class, tempTransaction.getId())).ifPresent(entityManager::remove);
                logger.log("Moved transaction to success table for terminal " + tempTransaction.getBTid());
            } else {
                // Reached only when tempTransaction itself is null, so the message prints "null";
                // the success row is still persisted and committed.
                logger.log("Warning: Temp transaction " + tempTransaction + " not found during success move");
            }

            transaction.commit();

        } catch (Exception e) {
            // A failed commit can leave the transaction already inactive, and calling rollback on
            // an inactive JPA transaction throws IllegalStateException, which would replace the
            // original error in the rethrown exception.
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Error moving temp to success: " + e.getMessage());
            throw new RuntimeException("Failed to move temp to success: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Move failed transaction from temp to failed table
     */
    public void moveTempToFailed(PosTempTransaction tempTxn, PosFailedTransaction failedTransaction) {
        // Same steps and rules as moveTempToSuccess, with the failed table as the target: the
        // failed insert and the temp delete commit or roll back as one unit, and a missing temp
        // row still lets the failed row commit.
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            // Save failed transaction
            entityManager.persist(failedTransaction);

            if (tempTxn != null) {
                Optional.ofNullable(entityManager.find(PosTempTransaction.class, tempTxn.getId())).ifPresent(entityManager::remove);
                logger.log("Moved transaction to failed table for terminal " + tempTxn.getBTid());
            } else {
                logger.log("Warning: Temp transaction " + tempTxn + " not found during failed move");
            }

            transaction.commit();

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Error moving temp to failed: " + e.getMessage());
            throw new RuntimeException("Failed to move temp to failed: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Get temp transaction by ID
     */
    public PosTempTransaction getTempTransactionById(Long tempTransactionId) {
        try {
            // findById yields an Optional; an empty result and a repository error both become
            // null, the latter after a log line.
            return tempTransactionRepository.findById(tempTransactionId).orElse(null);
        } catch (Exception e) {
            logger.log("Error getting temp transaction by ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get temp transaction by bTid, bMid, and acquirerId
     */
    public PosTempTransaction getTempTransactionByTerminal(String bTid, String bMid, Long acquirerId) {
        try {
            // Passes all three keys to the repository, including acquirerId. Null means either no
            // temp row for this bank terminal or a logged repository error.
            return tempTransactionRepository.findByBankTidAndBankMid(bTid, bMid, acquirerId).orElse(null);
        } catch (Exception e) {
            logger.log("Error getting temp transaction: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates initial temp transaction record from ISO message
     */
    public PosTempTransaction createTempTransactionFromISO(ISOMsg request,
                                                           PosTerminal posTerminal,
                                                           AcquirerTerminal acquirerTerminal) {

        // The relationship fields are set outside the try, so a terminal without a merchant, or an
        // acquirer terminal without merchant or acquirer, throws a NullPointerException straight
        // to the caller. The ISO fields below are inside one try, so the first one that fails
        // skips all later ones while the partly filled object is still returned.
        PosTempTransaction tempTxn = new PosTempTransaction();

        // Set basic relationships
        tempTxn
                .setSTid(posTerminal.getTerminalid())
                .setSMid(posTerminal.getPosMerchant().getMerchantid());

        tempTxn
                .setBTid(acquirerTerminal.getTerminalId())
                .setBMid(acquirerTerminal.getAcquirerMerchant().getMerchantId())
                .setAcquirerId(acquirerTerminal.getAcquirer().getId());

        // Read before the try, so this batch number is set even if a later field fails. jPOS
        // getString returns null for an absent field, so the batch is then null.
        tempTxn.setSTidBatchNo(request.getString(62));

        // Extract ISO fields
        try {

            tempTxn.setMti(request.getMTI());
            tempTxn.setProcCode(request.getString(3));

            // Amount (convert minor units to major units)
            if (request.hasField(4)) {
                // Field 4 is in minor units: "000000001234" parses to 1234 and dividing by 100
                // gives 12.34. The division always terminates, so no rounding mode is needed. A
                // non-numeric value throws NumberFormatException, caught by the outer catch, and
                // every field after this one stays unset.
                BigDecimal amount = new BigDecimal(request.getString(4));
                tempTxn.setTotalAmount(amount.divide(new BigDecimal(100)));
            }

            // Trace numbers
            tempTxn.setSTidStan(request.getString(11));

            // The bank-side STAN is the same field 11 value as the terminal STAN, so the two match
            // for every row created here.
            tempTxn.setBTidStan(request.getString(11));

            // Date and Time
            tempTxn.setBTidDate(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            // Date and time come from the server clock through two separate now() calls, formatted
            // as yyyyMMdd and HHmmss, not from any date or time field of the request.
            tempTxn.setBTidTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));

            // Entry mode and condition code
            tempTxn.setEntryMode(request.getString(22));
            // Entry mode and condition code are stored as the raw field strings, or null when the
            // field is absent.
            tempTxn.setConditionCode(request.getString(25));

            // Currency code from the request
            tempTxn.setCurrencyCode(request.getString(49));

            // Card data (encrypt sensitive fields)
            if (request.hasField(2)) {
                // The PAN and the field 14 expiry are encrypted only when field 2 is present;
                // without a PAN neither is stored and the masked number stays unset.
                String pan = request.getString(2);
                tempTxn.setEncryptedPan(cryptoService.encrypt(pan));
                tempTxn.setEncryptedExpiry(cryptoService.encrypt(request.getString(14)));

                // Set masked card number for PANs of at least 10 digits
                if (pan.length() >= 10) {
                    // Masking applies only to PANs of at least 10 characters; a 16-digit PAN gets
                    // a masked number, a 9-character one leaves maskedCardNo null.
                    String masked = StringParsingUtil.maskCardNumber(pan);
                    tempTxn.setMaskedCardNo(masked);
                }
            }

            if (request.hasField(35)) {
                // Track 2 is encrypted independently of field 2, so a request can carry an
                // encrypted track 2 without an encrypted PAN.
                tempTxn.setEncryptedTrack2(cryptoService.encrypt(request.getString(35)));
            }

            if (request.hasField(23)) {
                tempTxn.setPanSeq(request.getString(23));
            }

            // EMV data
            if (request.hasField(55)) {
                // EMV data is stored as the raw field 55 string without encryption.
                tempTxn.setEmvData(request.getString(55));
            }

            // Order Number from AdditionalData (Field 47) if present
            if (request.hasField(47)) {
                // A nested try keeps bad JSON in field 47 from reaching the outer catch, so a
                // parse error is logged and the MCC below is still set. Blank or whitespace-only
                // content is skipped before Gson runs, and the order number is set only when
                // outOrderNo is non-null.
                try {
                    String field47 = request.getString(47);
                    if (field47 != null && !field47.trim().isEmpty()) {
                        Gson gson = new Gson();
                        AdditionalData additionalData = gson.fromJson(field47, AdditionalData.class);
                        if (additionalData != null && additionalData.getOutOrderNo() != null) {
                            tempTxn.setOrderNumber(additionalData.getOutOrderNo());
                        }
                    }
                } catch (Exception e) {
                    logger.log("Error parsing order number from field 47: " + e.getMessage());
                }
            }

            // The MCC comes from the acquirer merchant, not the request. Because it sits last in
            // the try, any earlier failure leaves it unset.
            tempTxn.setMccCode(acquirerTerminal.getAcquirerMerchant().getMcc());

        } catch (Exception e) {
            // Both the message and the full exception are logged, and the method still returns the
            // partly filled object, so callers get no signal that extraction stopped early.
            logger.log("Error extracting ISO fields: " + e.getMessage());
            logger.log(e);
        }

        return tempTxn;
    }

    /**
     * Creates PosTransaction (success) from temp transaction + acquirer response
     */
    public PosTransaction createSuccessTransactionFromTemp(PosTempTransaction tempTransaction,
                                                           ISOMsg response) {

        // Common fields are copied first, then reference number, approval code and response code
        // are taken from response fields 37, 38 and 39 when present. A null response makes
        // hasField throw inside the try, which is logged, leaving only the copied fields.
        PosTransaction successTxn = new PosTransaction();

        // Copy all common fields
        copyTransactionFields(tempTransaction, successTxn);

        // Set response-specific fields
        try {

            if (response.hasField(37)) {
                successTxn.setReferenceNo(response.getString(37));
            }
            if (response.hasField(38)) {
                successTxn.setApprovalCode(response.getString(38));
            }
            if (response.hasField(39)) {
                successTxn.setResponseCode(response.getString(39));
            }


        } catch (Exception e) {
            logger.log("Error extracting response fields: " + e.getMessage());
        }

        return successTxn;
    }

    /**
     * Creates PosFailedTransaction (failed) from temp transaction + acquirer response
     */
    public PosFailedTransaction createFailedTransactionFromTemp(PosTempTransaction tempTransaction,
                                                                ISOMsg response) {

        // Common fields are copied first; response fields 37, 39 and 63 then fill reference
        // number, response code and message. Field 38 is not read for a failed record.
        PosFailedTransaction failedTxn = new PosFailedTransaction();

        // Copy all common fields
        copyTransactionFields(tempTransaction, failedTxn);

        // Set failure-specific fields
        try {
            if (response != null) {
                // Response information
                if (response.hasField(37)) {
                    failedTxn.setReferenceNo(response.getString(37));
                }

                if (response.hasField(39)) {
                    failedTxn.setResponseCode(response.getString(39));
                }
                if (response.hasField(63)) {
                    failedTxn.setResponseMessage(response.getString(63));
                }
            } else {
                // A null response is recorded with code "91" and the message "Communication
                // timeout"; cleanupOrphanedTempTransactions relies on this branch and then
                // replaces the message.
                failedTxn.setResponseCode("91");
                failedTxn.setResponseMessage("Communication timeout");
            }
        } catch (Exception e) {
            logger.log("Error creating failed transaction: " + e.getMessage());
            // Overwrites whatever the try already set: if field 39 was stored and reading field 63
            // then threw, the code ends up "96" with "System processing error".
            failedTxn.setResponseCode("96");
            failedTxn.setResponseMessage("System processing error");
        }

        return failedTxn;
    }

    /**
     * Helper method to copy common transaction fields
     */
    private void copyTransactionFields(PosTempTransaction source, Object target) {
        // The target is typed Object, so any type other than the two handled ones is left
        // unchanged without error. Both branches copy the same fields in a different order;
        // reference number, approval code and response code are not copied, since the create
        // methods take them from the acquirer response.
        if (target instanceof PosTransaction) {
            PosTransaction dest = (PosTransaction) target;
            dest.setSTid(source.getSTid())
                    .setTxnType(source.getTxnType())
                    .setSMid(source.getSMid())
                    .setSTidStan(source.getSTidStan())
                    .setSTidInvoiceNo(source.getSTidInvoiceNo())
                    .setSTidBatchNo(source.getSTidBatchNo())                    .setBTid(source.getBTid())
                    .setBMid(source.getBMid())
                    .setAcquirerId(source.getAcquirerId())
                    .setBTidStan(source.getBTidStan())
                    .setBTidInvoiceNo(source.getBTidInvoiceNo())
                    .setBTidBatchNo(source.getBTidBatchNo())
                    .setBTidDate(source.getBTidDate())
                    .setBTidTime(source.getBTidTime())
                    .setEntryMode(source.getEntryMode())
                    .setConditionCode(source.getConditionCode())
                    .setCurrencyCode(source.getCurrencyCode())
                    .setMti(source.getMti())
                    .setProcCode(source.getProcCode())
                    .setTotalAmount(source.getTotalAmount())
                    .setAuthAmount(source.getAuthAmount())
                    .setCashAmount(source.getCashAmount())
                    .setTipAmount(source.getTipAmount())
                    .setMccCode(source.getMccCode())
                    .setEncryptedTrack2(source.getEncryptedTrack2())
                    .setEncryptedExpiry(source.getEncryptedExpiry())
                    .setEncryptedPan(source.getEncryptedPan())
                    .setMaskedCardNo(source.getMaskedCardNo())
                    .setPanSeq(source.getPanSeq())
                    .setEmvData(source.getEmvData())
                    .setAcquirerReferenceNo(source.getAcquirerReferenceNo())
                    .setSchemeReferenceNo(source.getSchemeReferenceNo())
                    .setMetadata(source.getMetadata())
                    .setOrderNumber(source.getOrderNumber())
            ;

        } else if (target instanceof PosFailedTransaction) {
            PosFailedTransaction dest = (PosFailedTransaction) target;
            // Carries the same field set as the PosTransaction branch, so a temp row yields
            // identical common data whether it ends as a success or a failure.
            dest.setSTid(source.getSTid())
                    .setTxnType(source.getTxnType())
                    .setSMid(source.getSMid())
                    .setSTidStan(source.getSTidStan())
                    .setSTidInvoiceNo(source.getSTidInvoiceNo())
                    .setSTidBatchNo(source.getSTidBatchNo())
                    .setBTid(source.getBTid())
                    .setBMid(source.getBMid())
                    .setAcquirerId(source.getAcquirerId())
                    .setBTidStan(source.getBTidStan())
                    .setBTidInvoiceNo(source.getBTidInvoiceNo())
                    .setBTidDate(source.getBTidDate())
                    .setBTidTime(source.getBTidTime())
                    .setEntryMode(source.getEntryMode())
                    .setConditionCode(source.getConditionCode())
                    .setCurrencyCode(source.getCurrencyCode())
                    .setBTidBatchNo(source.getBTidBatchNo())
                    .setMti(source.getMti())
                    .setProcCode(source.getProcCode())
                    .setTotalAmount(source.getTotalAmount())
                    .setAuthAmount(source.getAuthAmount())
                    .setCashAmount(source.getCashAmount())
                    .setTipAmount(source.getTipAmount())
                    .setMccCode(source.getMccCode())
                    .setEncryptedTrack2(source.getEncryptedTrack2())
                    .setEncryptedPan(source.getEncryptedPan())
                    .setMaskedCardNo(source.getMaskedCardNo())
                    .setEncryptedExpiry(source.getEncryptedExpiry())
                    .setPanSeq(source.getPanSeq())
                    .setEmvData(source.getEmvData())
                    .setAcquirerReferenceNo(source.getAcquirerReferenceNo())
                    .setSchemeReferenceNo(source.getSchemeReferenceNo())
                    .setMetadata(source.getMetadata())
                    .setOrderNumber(source.getOrderNumber())
            ;
        }
    }

    /**
     * Helper method to copy fields between transaction types
     */
    public void copyTransactionFields(PosTransaction source, PosFailedTransaction dest) {
        // For a PosTransaction source, overload resolution picks this method rather than the
        // private one. Reference number, approval code and response code are not copied, so the
        // caller must set them on the failed record.
        dest.setSTid(source.getSTid())
                .setTxnType(source.getTxnType())
                .setSMid(source.getSMid())
                .setSTidStan(source.getSTidStan())
                .setSTidInvoiceNo(source.getSTidInvoiceNo())
                .setSTidBatchNo(source.getSTidBatchNo())
                .setBTid(source.getBTid())
                .setBMid(source.getBMid())
                .setAcquirerId(source.getAcquirerId())
                .setBTidStan(source.getBTidStan())
                .setBTidInvoiceNo(source.getBTidInvoiceNo())
                .setBTidBatchNo(source.getBTidBatchNo())
                .setBTidDate(source.getBTidDate())
                .setBTidTime(source.getBTidTime())
                .setEntryMode(source.getEntryMode())
                .setConditionCode(source.getConditionCode())
                .setCurrencyCode(source.getCurrencyCode())
                .setMti(source.getMti())
                .setProcCode(source.getProcCode())
                .setTotalAmount(source.getTotalAmount())
                .setAuthAmount(source.getAuthAmount())
                .setCashAmount(source.getCashAmount())
                .setTipAmount(source.getTipAmount())
                .setMccCode(source.getMccCode())
                .setEncryptedTrack2(source.getEncryptedTrack2())
                .setEncryptedExpiry(source.getEncryptedExpiry())
                .setEncryptedPan(source.getEncryptedPan())
                .setMaskedCardNo(source.getMaskedCardNo())
                .setPanSeq(source.getPanSeq())
                .setEmvData(source.getEmvData())
                .setAcquirerReferenceNo(source.getAcquirerReferenceNo())
                .setSchemeReferenceNo(source.getSchemeReferenceNo())
                .setMetadata(source.getMetadata())
                .setOrderNumber(source.getOrderNumber())
        ;

    }

    /**
     * Cleanup orphaned temp transactions (for maintenance)
     */
    public int cleanupOrphanedTempTransactions(int maxAgeMinutes) {
        // All stale rows are moved in one transaction: a failure on any row rolls back every move,
        // and the count is returned only after a successful commit.
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            // Find orphaned transactions
            String jpql = "SELECT t FROM PosTempTransaction t WHERE t.createdDateTime < :cutoffTime";
            TypedQuery<PosTempTransaction> query = entityManager.createQuery(jpql, PosTempTransaction.class);

            // The cutoff is now minus maxAgeMinutes in server local time: with 5 at 10:00 the
            // cutoff is 09:55, and only rows created strictly before 09:55 are moved.
            LocalDateTime cutoffTime = LocalDateTime.now().minusMinutes(maxAgeMinutes);
            query.setParameter("cutoffTime", cutoffTime);

            List<PosTempTransaction> orphanedTransactions = query.getResultList();

            int cleanedUp = 0;
            for (PosTempTransaction tempTxn : orphanedTransactions) {
                // Move to failed table with timeout reason
                PosFailedTransaction failedTxn = createFailedTransactionFromTemp(tempTxn, null);
                failedTxn.setResponseCode("91");
                failedTxn.setResponseMessage("Transaction timeout - cleaned up by maintenance");

                entityManager.persist(failedTxn);
                // The rows came from this EntityManager's query, so they are managed and can be
                // removed directly without a second find.
                entityManager.remove(tempTxn);
                cleanedUp++;

                logger.log("Cleaned up orphaned temp transaction ID: " + tempTxn.getId() +
                        " for terminal: " + tempTxn.getBTid());
            }

            transaction.commit();

            if (cleanedUp > 0) {
                logger.log("Cleanup completed: " + cleanedUp + " orphaned temp transactions moved to failed table");
            }

            return cleanedUp;

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Error during temp transaction cleanup: " + e.getMessage());
            throw new RuntimeException("Failed to cleanup orphaned temp transactions: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Get transaction statistics for monitoring
     */
    public TransactionStatistics getTransactionStatistics() {
        // Runs three independent read queries on one EntityManager. Each 24-hour window computes
        // its own now, so the two windows start a few moments apart.
        EntityManager entityManager = emf.createEntityManager();

        try {
            // Count temp transactions
            Long tempCount = entityManager.createQuery(
                            "SELECT COUNT(t) FROM PosTempTransaction t", Long.class)
                    .getSingleResult();

            // Count successful transactions in last 24 hours
            Long successCount24h = entityManager.createQuery(
                            "SELECT COUNT(t) FROM PosTransaction t WHERE t.createdDateTime >= :yesterday", Long.class)
                    .setParameter("yesterday", LocalDateTime.now().minusDays(1))
                    .getSingleResult();

            // Count failed transactions in last 24 hours
            Long failedCount24h = entityManager.createQuery(
                            "SELECT COUNT(t) FROM PosFailedTransaction t WHERE t.createdDateTime >= :yesterday", Long.class)
                    .setParameter("yesterday", LocalDateTime.now().minusDays(1))
                    .getSingleResult();

            return new TransactionStatistics(tempCount, successCount24h, failedCount24h);

        } catch (Exception e) {
            logger.log("Error getting transaction statistics: " + e.getMessage());
            // Any query failure yields all zeros after a log line, which looks the same as a
            // system with no traffic.
            return new TransactionStatistics(0L, 0L, 0L);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Transaction statistics data class
     */
    public static class TransactionStatistics {
        /**
         * Rows currently in the temp table, not limited to any time window.
         */
        public final long tempTransactionCount;
        public final long successfulTransactions24h;
        public final long failedTransactions24h;

        public TransactionStatistics(long tempCount, long successCount, long failedCount) {
            this.tempTransactionCount = tempCount;
            this.successfulTransactions24h = successCount;
            this.failedTransactions24h = failedCount;
        }

        @Override
        public String toString() {
            return "TransactionStatistics{" +
                    "tempTransactions=" + tempTransactionCount +
                    ", successful24h=" + successfulTransactions24h +
                    ", failed24h=" + failedTransactions24h +
                    ", successRate=" + getSuccessRate() + "%" +
                    '}';
        }

        /**
         * Uses only the 24-hour counts: 30 successes and 10 failures give 30 / 40 * 100 = 75.0. A
         * zero total returns 0.0 instead of dividing, which would give NaN.
         */
        public double getSuccessRate() {
            long total = successfulTransactions24h + failedTransactions24h;
            if (total == 0) return 0.0;
            return (double) successfulTransactions24h / total * 100.0;
        }
    }



    /**
     * Find temp transaction by bankTid and bankMid
     */
    public PosTempTransaction findTempByBankTidMid(String bankTid, String bankMid) {
        // Filters only on bank TID and MID, not acquirer, and returns the first row. With no ORDER
        // BY, which row comes first among several is up to the database.
        EntityManager entityManager = emf.createEntityManager();
        try {
            TypedQuery<PosTempTransaction> query = entityManager.createQuery(
                    "SELECT t FROM PosTempTransaction t WHERE t.bTid = :bTid AND t.bMid = :bMid",
                    PosTempTransaction.class);
            query.setParameter("bTid", bankTid);
            query.setParameter("bMid", bankMid);

            List<PosTempTransaction> results = query.getResultList();
            return results.isEmpty() ? null : results.get(0);

        } catch (Exception e) {
            logger.log("Error finding temp transaction by bank TID/MID: " + e.getMessage());
            return null;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Update temp transaction status
     */
    public void updateTempTransactionStatus(Long tempTxnId, PosTempTransaction.TempTransactionStatus status) {
        // The row is fetched inside this transaction, so it is managed and the new status is
        // written at commit. A missing id only logs a warning and commits nothing.
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            PosTempTransaction tempTxn = entityManager.find(PosTempTransaction.class, tempTxnId);
            if (tempTxn != null) {
                tempTxn.setStatus(status);
                entityManager.merge(tempTxn);
                logger.log("Updated temp transaction " + tempTxnId + " status to: " + status);
            } else {
                logger.log("Warning: Temp transaction " + tempTxnId + " not found for status update");
            }

            transaction.commit();

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Error updating temp transaction status: " + e.getMessage());
            throw new RuntimeException("Failed to update temp transaction status: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Create reversal record for tracking
     */
    public PosTransactionReversal createReversalRequest(PosTempTransaction tempTransaction,
                                                        String reason) {

        // Builds an unsaved reversal; saveReversalRecord or an atomic cleanup method must persist
        // it. The original STAN, date, time and batch come from the bank-side values, and no
        // reversal status is set here.
        PosTransactionReversal reversal = new PosTransactionReversal();

        // Linking information
        reversal.setOriginalTempTxnId(tempTransaction.getId())
                .setReversalReason(reason);

        reversal
                .setTxnType(tempTransaction.getTxnType())
                .setSTid(tempTransaction.getSTid())
                .setSMid(tempTransaction.getSMid())
                .setSTidStan(tempTransaction.getSTidStan())
                .setBTid(tempTransaction.getBTid())
                .setBMid(tempTransaction.getBMid())
                .setAcquirerId(tempTransaction.getAcquirerId())
                .setBTidStan(tempTransaction.getBTidStan());

        // Original transaction details
        {
            reversal
                    .setOriginalMti(tempTransaction.getMti())
                    .setOriginalEncryptedPan(tempTransaction.getEncryptedPan())
                    .setOriginalEncryptedExpiryDate(tempTransaction.getEncryptedExpiry())
                    .setOriginalProcCode(tempTransaction.getProcCode())
                    .setOriginalStan(tempTransaction.getBTidStan())
                    .setOriginalTime(tempTransaction.getBTidTime())
                    .setOriginalDate(tempTransaction.getBTidDate())
                    .setOriginalEntryMode(tempTransaction.getEntryMode())
                    .setOriginalPanSequence(tempTransaction.getPanSeq())
                    .setOriginalCurrencyCode(tempTransaction.getCurrencyCode())
                    .setOriginalAmount(tempTransaction.getTotalAmount())
                    .setOriginalBatchNo(tempTransaction.getBTidBatchNo())
                    .setOriginalReferenceNo(tempTransaction.getReferenceNo())
            ;

        }

        return reversal;
    }

    /**
     * Create reversal record for tracking
     */
    public PosTransactionReversal createReversalRequest(PosTransaction posTransaction,
                                                        String reason) {

        // Mirrors the temp-based builder, but the PosTransaction's own id is stored in
        // originalTempTxnId, the same field reversalExists counts on.
        PosTransactionReversal reversal = new PosTransactionReversal();

        // Linking information
        reversal.setOriginalTempTxnId(posTransaction.getId())
                .setReversalReason(reason);

        reversal
                .setTxnType(posTransaction.getTxnType())
                .setSTid(posTransaction.getSTid())
                .setSMid(posTransaction.getSMid())
                .setSTidStan(posTransaction.getSTidStan())
                .setBTid(posTransaction.getBTid())
                .setBMid(posTransaction.getBMid())
                .setAcquirerId(posTransaction.getAcquirerId())
                .setBTidStan(posTransaction.getBTidStan())
        ;

        // Original transaction details
        {
            reversal
                    .setOriginalMti(posTransaction.getMti())
                    .setOriginalEncryptedPan(posTransaction.getEncryptedPan())
                    .setOriginalEncryptedExpiryDate(posTransaction.getEncryptedExpiry())
                    .setOriginalProcCode(posTransaction.getProcCode())
                    .setOriginalStan(posTransaction.getBTidStan())
                    .setOriginalTime(posTransaction.getBTidTime())
                    .setOriginalDate(posTransaction.getBTidDate())
                    .setOriginalEntryMode(posTransaction.getEntryMode())
                    .setOriginalPanSequence(posTransaction.getPanSeq())
                    .setOriginalCurrencyCode(posTransaction.getCurrencyCode())
                    .setOriginalAmount(posTransaction.getTotalAmount())
                    .setOriginalBatchNo(posTransaction.getBTidBatchNo())
                    .setOriginalReferenceNo(posTransaction.getReferenceNo())
            ;

        }

        return reversal;
    }

    /**
     * Save reversal record to database
     */
    public PosTransactionReversal saveReversalRecord(PosTransactionReversal reversal) {
        // A null id means a new row and is persisted; after commit the id assigned at flush is on
        // the passed object. A non-null id is merged into a managed copy, and the passed object is
        // returned unchanged rather than that copy.
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            // Check if entity is new or existing
            if (Objects.nonNull(reversal.getId())) {
                // Existing entity - use merge
                entityManager.merge(reversal);
            } else {
                // New entity - use persist
                entityManager.persist(reversal);
            }

            transaction.commit();

            // Logged only after a successful commit, so a rolled-back save never produces this
            // line.
            logger.log("Saved reversal record for temp txn: " + reversal.getOriginalTempTxnId());
            return reversal;

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Error saving reversal record: " + e.getMessage());
            throw new RuntimeException("Failed to save reversal record: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Extract and save terminal data from ISO message
     */
    public PosTerminalData extractAndSaveTerminalData(ISOMsg isoMsg) {
        try {
            PosTerminalData terminalData = new PosTerminalData();
            // Takes terminal id, STAN, batch, date and time from fields 41, 11, 62, 13 and 12 as
            // raw strings, null where absent. Any failure, including one inside the repository, is
            // logged and rethrown wrapped.
            terminalData.setPosTerminalId(isoMsg.getString(41));
            terminalData.setStan(isoMsg.getString(11));
            terminalData.setBatchNumber(isoMsg.getString(62));
            terminalData.setTransactionDate(isoMsg.getString(13));
            terminalData.setTransactionTime(isoMsg.getString(12));

            return terminalDataRepository.saveOrUpdate(terminalData);

        } catch (Exception e) {
            logger.log("Error extracting and saving terminal data: " + e.getMessage());
            throw new RuntimeException("Failed to extract and save terminal data: " + e.getMessage(), e);
        }
    }

    /**
     * Delete temp transaction
     */
    public void deleteTempTransaction(Long tempTxnId) {
        // A missing row only logs a warning and commits an empty transaction, so deleting the same
        // id twice does not throw.
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            PosTempTransaction tempTxn = entityManager.find(PosTempTransaction.class, tempTxnId);
            if (tempTxn != null) {
                entityManager.remove(tempTxn);
                logger.log("Deleted temp transaction: " + tempTxnId);
            } else {
                logger.log("Warning: Temp transaction " + tempTxnId + " not found for deletion");
            }

            transaction.commit();

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Error deleting temp transaction: " + e.getMessage());
            throw new RuntimeException("Failed to delete temp transaction: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Check if reversal already exists for temp transaction
     */
    public boolean reversalExists(PosTempTransaction tempTransaction) {
        // Counts reversals whose originalTempTxnId equals this temp row's id. An error is logged
        // and reported as false, which reads the same as "no reversal yet".
        EntityManager entityManager = emf.createEntityManager();

        try {
            TypedQuery<Long> query = entityManager.createQuery(
                    "SELECT COUNT(r) FROM PosTransactionReversal r WHERE r.originalTempTxnId = :tempTxnId", Long.class);
            query.setParameter("tempTxnId", tempTransaction.getId());

            Long count = query.getSingleResult();
            return count > 0;

        } catch (Exception e) {
            logger.log("Error checking reversal existence: " + e.getMessage());
            return false;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Count pending reversals for monitoring
     */
    public int countPendingReversals() {
        // The IN clause takes the status collection from PaymentUtil as one parameter. The count
        // is narrowed with intValue, which keeps only the low 32 bits of the long.
        EntityManager entityManager = emf.createEntityManager();

        try {
            TypedQuery<Long> query = entityManager.createQuery(
                    "SELECT COUNT(r) FROM PosTransactionReversal r WHERE r.reversalStatus IN (:statuses)", Long.class);
            query.setParameter("statuses", PaymentUtil.REVERSAL_PENDING_STATUSES);

            Long count = query.getSingleResult();
            return count.intValue();

        } catch (Exception e) {
            logger.log("Error counting pending reversals: " + e.getMessage());
            return 0;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Count stale temp transactions for monitoring
     */
    public int countStaleTemps(int maxAgeMinutes) {
        // Uses the same strict cutoff as cleanupOrphanedTempTransactions, so with the same
        // maxAgeMinutes it counts the rows cleanup would move at that moment.
        EntityManager entityManager = emf.createEntityManager();

        try {
            TypedQuery<Long> query = entityManager.createQuery(
                    "SELECT COUNT(t) FROM PosTempTransaction t WHERE t.createdDateTime < :cutoffTime", Long.class);

            LocalDateTime cutoffTime = LocalDateTime.now().minusMinutes(maxAgeMinutes);
            query.setParameter("cutoffTime", cutoffTime);

            Long count = query.getSingleResult();
            return count.intValue();

        } catch (Exception e) {
            logger.log("Error counting stale temp transactions: " + e.getMessage());
            return 0;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Find stale temp transactions with details for processing
     */
    public List<PosTempTransaction> findStaleTemps(int maxAgeMinutes) {
        // Returns rows oldest first, detached once the EntityManager closes. An error gives an
        // empty list, indistinguishable from having no stale rows.
        EntityManager entityManager = emf.createEntityManager();

        try {
            TypedQuery<PosTempTransaction> query = entityManager.createQuery(
                    "SELECT t FROM PosTempTransaction t WHERE t.createdDateTime < :cutoffTime ORDER BY t.createdDateTime", PosTempTransaction.class);

            LocalDateTime cutoffTime = LocalDateTime.now().minusMinutes(maxAgeMinutes);
            query.setParameter("cutoffTime", cutoffTime);

            return query.getResultList();

        } catch (Exception e) {
            logger.log("Error finding stale temp transactions: " + e.getMessage());
            return new ArrayList<>();
        } finally {
            entityManager.close();
        }
    }

    /**
     * Manages its own EntityTransaction: response details are written to the reversal, the
     * reversal is saved as completed, the failed record is inserted if given, and the original
     * success row is deleted. All of these commit or roll back together.
     */
    @Transactional
    public void atomicTransactionCleanupWithReversalRecord(PosTransaction posTransaction, PosFailedTransaction posFailedTransaction, PosTransactionReversal reversal, ISOMsg reversalResponse) {
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            // Update reversal with response details
            if (reversalResponse != null) {
                reversal.setReversalResponse(reversalResponse.toString());

                // A failure reading fields 39 or 37 is logged without stopping the method, so the
                // reversal is still completed and saved with whatever was set before the error.
                try {
                    String responseCode = reversalResponse.getString(39);
                    reversal.setReversalResponseCode(responseCode);

                    if (reversalResponse.hasField(37)) {
                        reversal.setReversalReferenceNo(reversalResponse.getString(37));
                    }
                } catch (Exception e) {
                    logger.log("Error extracting reversal response fields: " + e.getMessage());
                }
            }

            // Set reversal as completed
            reversal.setReversalStatus(PosTransactionReversal.ReversalStatus.COMPLETED);
            // Completed status and time are set whatever the response code, and even when no
            // reversal response was given.
            reversal.setCompletedDateTime(LocalDateTime.now());

            // A reversal with no id is inserted; one with an id is merged, and the merge result,
            // not the passed object, is what this EntityManager tracks.
            if (reversal.getId() == null) {
                entityManager.persist(reversal);
            } else {
                entityManager.merge(reversal);
            }

            // Save failed transaction (if applicable)
            if (posFailedTransaction != null) {
                entityManager.persist(posFailedTransaction);
            }

            // Delete original transaction
            PosTransaction posTransactionRetrieved = entityManager.find(PosTransaction.class, posTransaction.getId());
            // The success row is looked up again by id because the passed object is detached. A
            // null id makes find throw, which rolls back the reversal and failed inserts as well.
            if (posTransactionRetrieved != null) {
                entityManager.remove(posTransactionRetrieved);
            }

            transaction.commit();

            logger.log("Reversal completed and PosTransaction cleaned: " + posTransaction.getBTid());

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Failed atomic cleanup operation: " + e.getMessage());
            throw new RuntimeException("Failed atomic cleanup operation: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Same as the reversal variant without a reversal record: inserts the failed record when not
     * null and deletes the success row, both in one transaction. A null failed record leaves just
     * the delete.
     */
    @Transactional
    public void atomicTransactionCleanupWithFailedTransaction(PosTransaction posTransaction, PosFailedTransaction posFailedTransaction) {
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            // Save failed transaction (if applicable)
            if (posFailedTransaction != null) {
                entityManager.persist(posFailedTransaction);
            }

            // Delete original transaction
            PosTransaction posTransactionRetrieved = entityManager.find(PosTransaction.class, posTransaction.getId());
            if (posTransactionRetrieved != null) {
                entityManager.remove(posTransactionRetrieved);
            }

            transaction.commit();

            logger.log("Moved PosTransactionTo PosFailedTransaction: " + posTransaction.getBTid());

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Failed atomic cleanup operation: " + e.getMessage());
            throw new RuntimeException("Failed atomic cleanup operation: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Completes and saves the reversal and deletes the temp row in one transaction, so the temp
     * row is removed only when the completed reversal is stored too.
     */
    @Transactional
    public void atomicTempCleanupWithReversalRecord(PosTempTransaction tempTransaction, PosTransactionReversal reversal, ISOMsg reversalResponse) {
        EntityManager entityManager = emf.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();

            // Update reversal with response details
            if (reversalResponse != null) {
                reversal.setReversalResponse(reversalResponse.toString());

                try {
                    String responseCode = reversalResponse.getString(39);
                    reversal.setReversalResponseCode(responseCode);

                    if (reversalResponse.hasField(37)) {
                        reversal.setReversalReferenceNo(reversalResponse.getString(37));
                    }
                } catch (Exception e) {
                    logger.log("Error extracting reversal response fields: " + e.getMessage());
                }
            }

            // Set reversal as completed
            reversal.setReversalStatus(PosTransactionReversal.ReversalStatus.COMPLETED);
            reversal.setCompletedDateTime(LocalDateTime.now());

            if (reversal.getId() == null) {
                entityManager.persist(reversal);
            } else {
                entityManager.merge(reversal);
            }


            // Delete temp transaction
            PosTempTransaction tempTxn = entityManager.find(PosTempTransaction.class, tempTransaction.getId());
            if (tempTxn != null) {
                entityManager.remove(tempTxn);
            }

            transaction.commit();

            logger.log("Reversal completed and temp cleaned: " + tempTransaction.getBTid());

        } catch (Exception e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            logger.log("Failed atomic cleanup operation: " + e.getMessage());
            throw new RuntimeException("Failed atomic cleanup operation: " + e.getMessage(), e);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Get pending reversals by bankTid, bankMid and acquirerId
     */
    public List<PosTransactionReversal> getPosTransactionReversalByTerminal(String bTid, String bMid, Long acquirerId) {
        // A repository error gives null, not an empty list, so callers must check for null before
        // iterating.
        try {
            return reversalRepository.findPendingReversalByBankTidAndBankMid(bTid, bMid, acquirerId);
        } catch (Exception e) {
            logger.log("Error getting temp transaction: " + e.getMessage());
            return null;
        }
    }


    /**
     * Get pending reversal by store details (sTid, sMid, sTidStan) and bank details
     */
    public PosTransactionReversal getPosTransactionReversalByStoreAndBankDetails(String sTid, String sMid, String sTidStan, String bTid, String bMid, Long acquirerId) {
        // No catch here, so repository exceptions reach the caller directly, unlike the
        // terminal-based reversal lookup above.
        return reversalRepository.findPendingReversalByBankTidAndBankMidAndPosTraceId(sTid, sMid, sTidStan, bTid, bMid, acquirerId);
    }

    /**
     * Get failed transaction by store details (sTid, sMid, sTidStan) and bank details
     */
    public PosFailedTransaction getPosFailedTransactionByStoreAndBankDetails(String sTid, String sMid, String sTidStan, String bTid, String bMid, Long acquirerId) {
            // Get the specific transaction using store TID, MID and stan
            return failedTransactionRepository.findByStoreAndBankDetails(sTid, sMid, sTidStan, bTid, bMid, acquirerId);
    }

    /**
     * Get transaction by store details (sTid, sMid, sTidStan) and bank details
     */
    public PosTransaction getPosTransactionByStoreAndBankDetails(String sTid, String sMid, String sTidStan, String bTid, String bMid, Long acquirerId) {
        // Passes the six store and bank keys straight to the repository; any exception propagates
        // to the caller.
        return transactionRepository.findByStoreAndBankDetails(sTid, sMid, sTidStan, bTid, bMid, acquirerId);
    }

    /**
     * Get temp transaction by store details (sTid, sMid, sTidStan) and bank details
     */
    public PosTempTransaction getPosTempTransactionByStoreAndBankDetails(String sTid, String sMid, String sTidStan, String bTid, String bMid, Long acquirerId) {
        // Like the other store-and-bank lookups, this does no error handling and returns whatever
        // the repository returns.
        return tempTransactionRepository.findByStoreAndBankDetails(sTid, sMid, sTidStan, bTid, bMid, acquirerId);
    }

    /**
     * Find a transaction by order number
     * 
     * @param orderNumber The order number to search for
     * @return The found PosTransaction
     */
    public PosTransaction getPosTransactionByOrderNumber(String orderNumber) {
        // Delegates directly, so an exception from the repository reaches the caller unchanged.
        return transactionRepository.findByOrderNumber(orderNumber);
    }

}
