/*
 * Persists and queries PosTerminalData rows through JPA. Each method opens its own EntityManager
 * from the shared factory and closes it in a finally block, so every entity handed back is
 * detached. The writes (save, updateTransactionId, saveOrUpdate) each run in a resource-local
 * transaction that is rolled back on any exception and rethrown as a RuntimeException. Most reads
 * instead log the failure and return an empty Optional, an empty list or 0; findByPosTerminalId is
 * the one read that rethrows. saveOrUpdate looks up a row by posTerminalId through
 * findByPosTerminalId and overwrites its fields rather than inserting another row.
 */
package org.jpos.tcpay.db.repository;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.jpos.tcpay.db.entity.PosTerminalData;
import org.jpos.util.AppLogger;

/**
 * Repository implementation for PosTerminalData
 */
public class PosTerminalDataRepositoryImpl implements PosTerminalDataRepository {

    /**
     * Shared across calls; no persistence context outlives a single method, because each method
     * creates and closes its own EntityManager from this factory.
     */
    private final EntityManagerFactory emf;
    private final AppLogger logger = new AppLogger();

    public PosTerminalDataRepositoryImpl(EntityManagerFactory emf) {
        this.emf = emf;
    }

    @Override
    public PosTerminalData save(PosTerminalData terminalData) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();

        try {
            tx.begin();

            // A null id marks a new entity, so persist inserts it and this same instance becomes
            // managed. A non-null id goes through merge, which returns a separate managed copy, so
            // the parameter is reassigned to that copy before it is logged and returned.
            if (terminalData.getId() == null) {
                em.persist(terminalData);
            } else {
                terminalData = em.merge(terminalData);
            }

            // Commit flushes the insert or update; logging afterwards shows the id as written.
            tx.commit();
            logger.log("Saved terminal data: " + terminalData.getId() +
                    " (Terminal: " + terminalData.getPosTerminalId() +
                    ", STAN: " + terminalData.getStan() +
                    ", Batch: " + terminalData.getBatchNumber() + ")");
            return terminalData;

        } catch (Exception e) {
            // Rollback runs only while the transaction is still active, so a failure in begin or
            // in commit itself does not raise a second IllegalStateException that would hide the
            // original cause.
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error saving terminal data: " + e.getMessage());
            // Callers receive a RuntimeException wrapping the cause, and the finally block still
            // closes the EntityManager.
            throw new RuntimeException("Failed to save terminal data", e);
        } finally {
            em.close();
        }
    }

    @Override
    public Optional<PosTerminalData> findById(Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            // em.find returns null when no row has this id, and Optional.ofNullable maps that to
            // empty; a failed lookup is also logged and reported as empty, so the two cases look
            // the same to callers.
            PosTerminalData terminalData = em.find(PosTerminalData.class, id);
            return Optional.ofNullable(terminalData);
        } catch (Exception e) {
            logger.log("Error finding terminal data by ID: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }

    @Override
    public List<PosTerminalData> findByPosTerminalIdAndStanAndBatchNumber(
            String posTerminalId, String stan, String batchNumber) {

        EntityManager em = emf.createEntityManager();
        try {
            // All three values must match exactly, and rows come newest createdAt first, so index
            // 0 is the latest record for that terminal, STAN and batch; a null argument compares
            // as unknown in JPQL and matches no row.
            TypedQuery<PosTerminalData> query = em.createQuery(
                    "SELECT t FROM PosTerminalData t WHERE t.posTerminalId = :posTerminalId " +
                            "AND t.stan = :stan AND t.batchNumber = :batchNumber " +
                            "ORDER BY t.createdAt DESC",
                    PosTerminalData.class);
            query.setParameter("posTerminalId", posTerminalId);
            query.setParameter("stan", stan);
            query.setParameter("batchNumber", batchNumber);
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding terminal data by composite key: " + e.getMessage());
            return List.of();
        } finally {
            em.close();
        }
    }

    @Override
    public Optional<PosTerminalData> findByTransactionId(Long transactionId) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<PosTerminalData> query = em.createQuery(
                    "SELECT t FROM PosTerminalData t WHERE t.transactionId = :transactionId",
                    PosTerminalData.class);
            query.setParameter("transactionId", transactionId);
            List<PosTerminalData> results = query.getResultList();
            // There is no ORDER BY, so when several rows share the transaction id, the database
            // decides which one is returned.
            return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
        } catch (Exception e) {
            logger.log("Error finding terminal data by transaction ID: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }

    @Override
    public void updateTransactionId(Long id, Long transactionId) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();

        try {
            tx.begin();

            // The row is loaded inside the transaction, so setTransactionId on the managed
            // instance is written at commit. A missing id is only logged as a warning, and the
            // transaction still commits with nothing changed.
            PosTerminalData terminalData = em.find(PosTerminalData.class, id);
            if (terminalData != null) {
                terminalData.setTransactionId(transactionId);
                em.merge(terminalData);
                logger.log("Updated terminal data " + id + " with transaction ID: " + transactionId);
            } else {
                logger.log("Warning: Terminal data not found for transaction ID update: " + id);
            }

            tx.commit();
        } catch (Exception e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error updating terminal data transaction ID: " + e.getMessage());
            throw new RuntimeException("Failed to update terminal data transaction ID", e);
        } finally {
            em.close();
        }
    }

    @Override
    public long count() {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(t) FROM PosTerminalData t", Long.class);
            // COUNT yields a single Long; on failure 0 is returned, which looks the same as an
            // empty table.
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting terminal data records: " + e.getMessage());
            return 0;
        } finally {
            em.close();
        }
    }

    @Override
    public Optional<PosTerminalData> findByPosTerminalId(String posTerminalId) {
        EntityManager em = emf.createEntityManager();
        try {
            // No ordering, so the row returned when several share the terminal id is chosen by the
            // database. Errors are rethrown, so a failed lookup inside saveOrUpdate reaches its
            // catch block and rolls that transaction back.
            TypedQuery<PosTerminalData> query = em.createQuery(
                    "SELECT t FROM PosTerminalData t WHERE t.posTerminalId = :posTerminalId",
                    PosTerminalData.class);
            query.setParameter("posTerminalId", posTerminalId);
            List<PosTerminalData> results = query.getResultList();
            return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
        } catch (Exception e) {
            logger.log("Error finding latest terminal data by terminal ID: " + e.getMessage());
            throw new RuntimeException("Failed to find terminal data", e);
        } finally {
            em.close();
        }
    }

    @Override
    public PosTerminalData saveOrUpdate(PosTerminalData terminalData) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();

        try {
            tx.begin();

            // Check if terminal already exists based on posTerminalId
            Optional<PosTerminalData> existingOpt = findByPosTerminalId(
                    terminalData.getPosTerminalId());

            // Holds the instance returned to the caller: the merged managed row on update, or the
            // persisted parameter itself on insert.
            PosTerminalData result;
            if (existingOpt.isPresent()) {
                // Update existing record
                PosTerminalData existing = em.find(PosTerminalData.class, existingOpt.get().getId());
                // Null means the row found a moment earlier no longer exists at reload; the else
                // branch then inserts the incoming object as a new row.
                if (existing != null) {
                    // Update all fields from the new data
                    existing.setPosTerminalId(terminalData.getPosTerminalId());
                    existing.setStan(terminalData.getStan());
                    existing.setBatchNumber(terminalData.getBatchNumber());
                    existing.setTransactionDate(terminalData.getTransactionDate());
                    existing.setTransactionTime(terminalData.getTransactionTime());
                    existing.setTransactionId(terminalData.getTransactionId());

                    // existing is already managed here, so merge returns that same instance.
                    result = em.merge(existing);
                    logger.log("Updated terminal data for terminal: " + result.getPosTerminalId() +
                            " (ID: " + result.getId() +
                            ", STAN: " + result.getStan() +
                            ", Batch: " + result.getBatchNumber() + ")");
                } else {
                    // This shouldn't happen, but just in case
                    em.persist(terminalData);
                    result = terminalData;
                    logger.log("Created new terminal data: " + result.getId() +
                            " (Terminal: " + result.getPosTerminalId() + ")");
                }
            } else {
                // Create new record
                em.persist(terminalData);
                result = terminalData;
                logger.log("Created new terminal data: " + result.getId() +
                        " (Terminal: " + result.getPosTerminalId() +
                        ", STAN: " + result.getStan() +
                        ", Batch: " + result.getBatchNumber() + ")");
            }

            // A single commit covers either branch; if it fails, the catch block rolls back and no
            // row is changed.
            tx.commit();
            return result;

        } catch (Exception e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error in saveOrUpdate terminal data: " + e.getMessage());
            throw new RuntimeException("Failed to save or update terminal data", e);
        } finally {
            em.close();
        }
    }
}
