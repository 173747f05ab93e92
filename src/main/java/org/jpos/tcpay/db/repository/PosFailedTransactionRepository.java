package org.jpos.tcpay.db.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jpos.tcpay.db.entity.PosFailedTransaction;

public interface PosFailedTransactionRepository {
    
    /**
     * Save or update a failed transaction record
     */
    PosFailedTransaction save(PosFailedTransaction failedTransaction);
    
    /**
     * Find failed transaction by ID
     */
    Optional<PosFailedTransaction> findById(Long id);
    
    /**
     * Find failed transactions by bank TID and MID
     */
    List<PosFailedTransaction> findByBankTidAndBankMid(String bankTid, String bankMid);
    
    /**
     * Count transactions since a specific time (for statistics)
     */
    long countTransactionsSince(LocalDateTime since);
    
    /**
     * Find failed transactions by response code
     */
    List<PosFailedTransaction> findByResponseCode(String responseCode);
    
    /**
     * Get total count of failed transactions
     */
    long count();
    
    /**
     * Returns the one record matching all six values, or null when none matches or the lookup
     * fails. Unlike the other finders here, it does not wrap the result in an Optional.
     */
    PosFailedTransaction findByStoreAndBankDetails(
    		String storePosTid, String storePosMid,
    		String storeStan,String bankPosTid, String bankPosMid, Long acquirerId);
}
