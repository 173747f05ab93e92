package org.jpos.tcpay.db.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jpos.tcpay.db.entity.PosTempTransaction;

/**
 * In the JPA implementation, lookups return empty, false, zero or null on errors instead of
 * throwing, and only save, delete, deleteById and updateStatus throw. Stale means createdDateTime
 * strictly before the cutoff.
 */
public interface PosTempTransactionRepository {
    
    /**
     * Save or update a temporary transaction record
     */
    PosTempTransaction save(PosTempTransaction tempTransaction);
    
    /**
     * Find temp transaction by ID
     */
    Optional<PosTempTransaction> findById(Long id);
    
    /**
     * Find temp transaction by bank TID and MID
     */
    Optional<PosTempTransaction> findByBankTidAndBankMid(String bankTid, String bankMid, Long acquirerId);
    
    /**
     * Check if a transaction exists by bank TID, MID, and acquirer ID
     */
    boolean existsByBankTidAndBankMidAndAcquirerId(String bankTid, String bankMid, Long  acquirerId);
    
    /**
     * Find transactions older than specified time (for cleanup)
     */
    List<PosTempTransaction> findStaleTransactions(LocalDateTime cutoffTime);
    
    /**
     * Get total count
     */
    long count();
    
    /**
     * Get count of stale transactions
     */
    long countStaleTransactions(LocalDateTime cutoffTime);
    
    /**
     * Delete by ID
     */
    void deleteById(Long id);
    
    /**
     * Delete entity
     */
    void delete(PosTempTransaction tempTransaction);
    
    /**
     * Update transaction status
     */
    void updateStatus(Long id, PosTempTransaction.TempTransactionStatus status);
    
    /**
     * Find transaction by store and bank details
     */
    PosTempTransaction findByStoreAndBankDetails(
    		String storePosTid, String storePosMid,
    		String storeStanTid,String bankPosTid, String bankPosMid, Long acquirerId);
    
}
