package org.jpos.tcpay.db.repository;

import java.time.LocalDate;
import java.util.Optional;

import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalBatch;

/**
 * Repository interface for managing acquirer terminal batches
 */
public interface AcquirerTerminalBatchRepository {
    
    /**
     * Find a batch record by acquirer terminal
     */
    Optional<AcquirerTerminalBatch> findByAcquirerTerminalId(AcquirerTerminal acquirerTerminal);
    
    /**
     * Save or update a batch record
     */
    AcquirerTerminalBatch save(AcquirerTerminalBatch acquirerTerminalBatch);
    
    /**
     * Find or create a batch record for the given acquirer terminal
     */
    AcquirerTerminalBatch findOrCreate(AcquirerTerminal acquirerTerminal);
    
    /**
     * Get the current batch number and increment it
     */
    Integer getAndIncrementBatch(AcquirerTerminal acquirerTerminal);
    
    /**
     * Reset batch for the given date if needed
     */
    void resetBatchIfNeeded(AcquirerTerminal acquirerTerminal, LocalDate currentDate);
}
