/*
 * Keeps one STAN-like batch counter row per acquirer terminal in a JPA table. Reads go through
 * executeWithEntityManager and writes through executeInTransaction, both from BaseJpaRepository.
 * findOrCreate supplies the row, starting at 1 with a ceiling of 999999, and both
 * getAndIncrementBatch and resetBatchIfNeeded call it first so the row exists before they act.
 * Incrementing never checks the ceiling; the counter only returns to 1 when resetBatchIfNeeded
 * runs and finds it at or above the maximum.
 */
package org.jpos.tcpay.db.repository.impl;

import java.time.LocalDate;
import java.util.Optional;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalBatch;
import org.jpos.tcpay.db.repository.AcquirerTerminalBatchRepository;
import org.jpos.tcpay.db.repository.BaseJpaRepository;

public class AcquirerTerminalBatchRepositoryImpl extends BaseJpaRepository implements AcquirerTerminalBatchRepository {

    @Override
    public Optional<AcquirerTerminalBatch> findByAcquirerTerminalId(AcquirerTerminal acquirerTerminal) {
        // The terminal entity itself is bound to the parameter named acquirerTerminalId.
        // getSingleResult throws NoResultException when no row matches, which is turned into an
        // empty Optional; a second matching row raises a different exception that is not caught
        // here.
        return executeWithEntityManager(em -> {
            try {
                TypedQuery<AcquirerTerminalBatch> query = em.createQuery(
                    "SELECT b FROM AcquirerTerminalBatch b WHERE b.acquirerTerminal = :acquirerTerminalId",
                    AcquirerTerminalBatch.class);
                query.setParameter("acquirerTerminalId", acquirerTerminal);
                return Optional.of(query.getSingleResult());
            } catch (NoResultException e) {
                return Optional.empty();
            }
        });
    }

    @Override
    public AcquirerTerminalBatch save(AcquirerTerminalBatch acquirerTerminalBatch) {
        return executeInTransaction(em -> {
            // A null id marks a row not yet stored: persist makes this same instance managed,
            // while merge returns a managed copy, so callers must keep the returned object rather
            // than the argument.
            if (acquirerTerminalBatch.getId() == null) {
                em.persist(acquirerTerminalBatch);
                return acquirerTerminalBatch;
            } else {
                return em.merge(acquirerTerminalBatch);
            }
        });
    }

    @Override
    public AcquirerTerminalBatch findOrCreate(AcquirerTerminal acquirerTerminal) {
        Optional<AcquirerTerminalBatch> existing = findByAcquirerTerminalId(acquirerTerminal);
        
        if (existing.isPresent()) {
            return existing.get();
        } else {
            // Create new batch record
            AcquirerTerminalBatch newBatch = new AcquirerTerminalBatch()
                    .setAcquirerTerminal(acquirerTerminal)
                    .setCurrentBatch(1)
                    .setMaxBatch(999999)
                    .setLastResetDate(LocalDate.now());
            return save(newBatch);
        }
    }

    @Override
    public Integer getAndIncrementBatch(AcquirerTerminal acquirerTerminal) {
        // The column is bumped with a bulk UPDATE and then read back, so the result is the value
        // after the increment: a stored 5 becomes 6 and 6 is returned.
        return executeInTransaction(em -> {
            // Make sure the batch record exists
           findOrCreate(acquirerTerminal);
            
            // Increment the current batch
            int updatedRows = em.createQuery(
                "UPDATE AcquirerTerminalBatch b SET b.currentBatch = b.currentBatch + 1 " +
                "WHERE b.acquirerTerminal = :acquirerTerminalId")
                .setParameter("acquirerTerminalId", acquirerTerminal)
                .executeUpdate();
            
            // No row matched the update, so the method logs and returns 1 without reading anything
            // back.
            if (updatedRows == 0) {
                logger.log("Failed to increment Batch for acquirer terminal " + acquirerTerminal.getTerminalId());
                return 1;
            }
            
            // Get the updated value
            TypedQuery<Integer> selectQuery = em.createQuery(
                "SELECT b.currentBatch FROM AcquirerTerminalBatch b WHERE b.acquirerTerminal = :acquirerTerminalId",
                Integer.class);
            selectQuery.setParameter("acquirerTerminalId", acquirerTerminal);
            return selectQuery.getSingleResult();
        });
    }

    @Override
    public void resetBatchIfNeeded(AcquirerTerminal acquirerTerminal, LocalDate currentDate) {

        AcquirerTerminalBatch acquirerTerminalBatch = findOrCreate(acquirerTerminal);


        // Only a value at or past the ceiling triggers a reset: with current 999999 and max 999999
        // the row is saved as 1 with currentDate as its reset date; below that nothing is written
        // and currentDate goes unused.
        if (acquirerTerminalBatch.getCurrentBatch() >= acquirerTerminalBatch.getMaxBatch()) {
            logger.log("Batch exceeded max for acquirer terminal " + acquirerTerminal.getTerminalId() + ", resetting to 1");
            save(acquirerTerminalBatch.setCurrentBatch(1).setLastResetDate(currentDate));
        }

    }
}
