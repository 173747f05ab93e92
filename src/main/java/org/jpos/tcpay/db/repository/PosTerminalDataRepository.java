package org.jpos.tcpay.db.repository;

import java.util.List;
import java.util.Optional;

import org.jpos.tcpay.db.entity.PosTerminalData;

/**
 * findByPosTerminalIdAndStanAndBatchNumber returns a List, so one TID, STAN and batch combination
 * may match several records. findByPosTerminalId and findByTransactionId yield at most one.
 */
public interface PosTerminalDataRepository {
    
    /**
     * Save or update a PosTerminalData entity
     */
    PosTerminalData save(PosTerminalData posTerminalData);
    
    /**
     * Find PosTerminalData by ID
     */
    Optional<PosTerminalData> findById(Long id);
    
    /**
     * Find PosTerminalData for TID, STAN, and Batch number combination
     */
    List<PosTerminalData> findByPosTerminalIdAndStanAndBatchNumber(String posTerminalId, String stan, String batchNumber);
    
    /**
     * Find PosTerminalData by TID only
     */
    Optional<PosTerminalData> findByPosTerminalId(String posTerminalId);
    
    /**
     * Save or update a PosTerminalData entity
     */
    PosTerminalData saveOrUpdate(PosTerminalData posTerminalData);
    
    /**
     * Find PosTerminalData by associated transaction ID
     */
    Optional<PosTerminalData> findByTransactionId(Long transactionId);
    
    /**
     * Update transaction ID for existing PosTerminalData
     */
    void updateTransactionId(Long posTerminalDataId, Long transactionId);
    
    /**
     * Count total number of PosTerminalData records
     */
    long count();
}
