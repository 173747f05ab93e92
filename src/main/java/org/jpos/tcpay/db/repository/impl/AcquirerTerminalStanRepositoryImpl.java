/*
 * Keeps one STAN counter row per acquirer terminal and hands out its values. find looks the row
 * up, findOrCreate adds one starting at 1 with a ceiling of 999999 when it is missing,
 * getAndIncrementStan raises the stored value and returns the new one, and resetStanIfNeeded puts
 * it back to 1 once it reaches the ceiling. Both the increment and the reset call findOrCreate
 * first, and the increment itself never compares against the maximum.
 */
package org.jpos.tcpay.db.repository.impl;

import java.time.LocalDate;
import java.util.Optional;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.AcquirerTerminalStan;
import org.jpos.tcpay.db.repository.AcquirerTerminalStanRepository;
import org.jpos.tcpay.db.repository.BaseJpaRepository;

public class AcquirerTerminalStanRepositoryImpl extends BaseJpaRepository implements AcquirerTerminalStanRepository {

    @Override
    public Optional<AcquirerTerminalStan> find(AcquirerTerminal acquirerTerminal) {
        return executeWithEntityManager(em -> {
            try {
                TypedQuery<AcquirerTerminalStan> query = em.createQuery(
                    "SELECT s FROM AcquirerTerminalStan s WHERE s.acquirerTerminal = :acquirerTerminalId",
                    AcquirerTerminalStan.class);
                query.setParameter("acquirerTerminalId", acquirerTerminal);
                // An unmatched terminal yields NoResultException, mapped here to an empty
                // Optional; several matching rows would throw an exception this catch does not
                // handle.
                return Optional.of(query.getSingleResult());
            } catch (NoResultException e) {
                return Optional.empty();
            }
        });
    }

    @Override
    public AcquirerTerminalStan save(AcquirerTerminalStan acquirerTerminalStan) {
        return executeInTransaction(em -> {
            // New entities (null id) are persisted and returned as is; existing ones are merged,
            // and the managed copy that merge returns is what the caller gets back.
            if (acquirerTerminalStan.getId() == null) {
                em.persist(acquirerTerminalStan);
                return acquirerTerminalStan;
            } else {
                return em.merge(acquirerTerminalStan);
            }
        });
    }

    @Override
    public AcquirerTerminalStan findOrCreate(AcquirerTerminal acquirerTerminal) {
        Optional<AcquirerTerminalStan> existing = find(acquirerTerminal);
        
        if (existing.isPresent()) {
            return existing.get();
        } else {
            // Create new STAN record
            AcquirerTerminalStan newStan = new AcquirerTerminalStan()
                    .setCurrentStan(1)
                    .setMaxStan(999999)
                    .setAcquirerTerminal(acquirerTerminal)
                    .setLastResetDate(LocalDate.now());
            // The new record has no id yet, so save takes the persist branch.
            return save(newStan);
        }
    }

    @Override
    public Integer getAndIncrementStan(AcquirerTerminal acquirerTerminal) {
        // Returns the value after incrementing, not before: if the row holds 41, the UPDATE sets
        // 42 and the follow-up SELECT returns 42.
        return executeInTransaction(em -> {
            // Make sure the STAN record exists
           findOrCreate(acquirerTerminal);
            
            // Increment the current STAN
            int updatedRows = em.createQuery(
                "UPDATE AcquirerTerminalStan s SET s.currentStan = s.currentStan + 1 " +
                "WHERE s.acquirerTerminal = :acquirerTerminalId")
                .setParameter("acquirerTerminalId", acquirerTerminal)
                .executeUpdate();
            
            // With no row updated the fallback is 1, and no read-back is attempted.
            if (updatedRows == 0) {
                logger.log("Failed to increment Stan for acquirer terminal " + acquirerTerminal.getTerminalId());
                return 1;
            }
            
            // Get the updated value
            TypedQuery<Integer> selectQuery = em.createQuery(
                "SELECT s.currentStan FROM AcquirerTerminalStan s WHERE s.acquirerTerminal = :acquirerTerminalId",
                Integer.class);
            selectQuery.setParameter("acquirerTerminalId", acquirerTerminal);
            return selectQuery.getSingleResult();
        });
    }

    @Override
    public boolean resetStanIfNeeded(AcquirerTerminal acquirerTerminal, LocalDate currentDate) {

        AcquirerTerminalStan acquirerTerminalStan = findOrCreate(acquirerTerminal);

        // Compares against the stored maximum: a STAN of 999999 with max 999999 is saved as 1 with
        // currentDate and true is returned, telling the caller a wrap happened.
        if (acquirerTerminalStan.getCurrentStan() >= acquirerTerminalStan.getMaxStan()) {
            logger.log("Stan exceeded max for acquirer terminal " + acquirerTerminal.getTerminalId() + ", resetting to 1");
            save(acquirerTerminalStan.setCurrentStan(1).setLastResetDate(currentDate));
            return true;
        }
        // Below the ceiling nothing is saved and the date argument is ignored.
        return false;
    }
}
