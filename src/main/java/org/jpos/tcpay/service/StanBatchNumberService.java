/*
 * Hands out per-terminal STAN and batch numbers by delegating to two repositories. Each getter
 * logs the value it returns, and returns null instead of throwing when a repository call fails.
 * getNextStanNumber first lets the repository reset the day's counter, then either reads the
 * stored value or takes the repository's increment. Neither method reads its isoMsg argument.
 */
package org.jpos.tcpay.service;

import java.time.LocalDate;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalBatch;
import org.jpos.tcpay.db.entity.AcquirerTerminalStan;
import org.jpos.tcpay.db.repository.AcquirerTerminalBatchRepository;
import org.jpos.tcpay.db.repository.AcquirerTerminalStanRepository;
import org.jpos.util.AppLogger;

public class StanBatchNumberService {

    private final AcquirerTerminalStanRepository stanRepository;
    private final AcquirerTerminalBatchRepository batchRepository;
    private final AppLogger logger = new AppLogger();

    public StanBatchNumberService(AcquirerTerminalStanRepository stanRepository,
                                  AcquirerTerminalBatchRepository batchRepository) {
        this.stanRepository = stanRepository;
        this.batchRepository = batchRepository;
    }

    /**
     * Callers must handle a null result, which means an exception was caught and logged.
     */
    public Integer getNextStanNumber(AcquirerTerminal acquirerTerminal, ISOMsg isoMsg) {
        try {
            LocalDate today = LocalDate.now();
            // Reset the STAN if needed for the current day
            boolean isReset = stanRepository.resetStanIfNeeded(acquirerTerminal, today);

            Integer nextStan = 1;
            // If reset, get current stan number
            if (isReset) {
                // After a reset, the stored current STAN is returned without a further increment.
                // If no record is found, 1 is used.
                nextStan = stanRepository.find(acquirerTerminal)
                        .map(AcquirerTerminalStan::getCurrentStan)
                        .orElse(1);

            } else {
                // Increment and get next number
                nextStan = stanRepository.getAndIncrementStan(acquirerTerminal);

            }
            logger.log("Generated Stan number: " + nextStan + " for acquirer terminal: " + acquirerTerminal.getTerminalId());
            return nextStan;
        } catch (Exception e) {
            logger.exceptionLog(e);
        }
        // Reached only through the catch block.
        return null;
    }

    public Integer getBatchNumber(AcquirerTerminal acquirerTerminal, ISOMsg isoMsg) {
        try {
            // This only reads the current batch; it never advances it.
            AcquirerTerminalBatch acquirerTerminalBatch = batchRepository.findOrCreate(acquirerTerminal);
            logger.log("Getting Batch number: " + acquirerTerminalBatch.getCurrentBatch() + " for acquirer terminal: " + acquirerTerminal.getTerminalId());
            return acquirerTerminalBatch.getCurrentBatch();

        } catch (Exception e) {
            logger.exceptionLog(e);
        }
        return null;
    }
}
