package org.jpos.tcpay.db.repository;

import java.time.LocalDate;
import java.util.Optional;

import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalStan;

/**
 * Repository interface for managing acquirer terminal STANs
 */
public interface AcquirerTerminalStanRepository {
    
    /**
     * Find a STAN record by acquirer terminal
     */
    Optional<AcquirerTerminalStan> find(AcquirerTerminal acquirerTerminal);
    
    /**
     * Save or update a STAN record
     */
    AcquirerTerminalStan save(AcquirerTerminalStan acquirerTerminalStan);
    
    /**
     * Find or create a STAN record for the given acquirer terminal
     */
    AcquirerTerminalStan findOrCreate(AcquirerTerminal acquirerTerminal);
    
    /**
     * Get the current STAN number and increment it
     */
    Integer getAndIncrementStan(AcquirerTerminal acquirerTerminal);
    
    /**
     * Reset STAN for the given date if needed
     * Returns true if STAN was reset, false otherwise
     */
    boolean resetStanIfNeeded(AcquirerTerminal acquirerTerminal, LocalDate date);
}
