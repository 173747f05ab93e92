/*
 * Persists and queries PosTransactionReversal rows through JPA. Each method opens its own
 * EntityManager from the shared factory and closes it in finally, so results are detached. save is
 * the only write; it runs in a resource-local transaction that is rolled back and rethrown on
 * failure. Reads log errors and return an empty Optional, an empty list, false, 0 or null. The
 * queries select reversals by original transaction id, by status set, by due retry time, and by
 * bank and store identifiers, with pending statuses taken from
 * PaymentUtil.REVERSAL_PENDING_STATUSES.
 */
package org.jpos.tcpay.db.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.db.entity.PosTransactionReversal;
import org.jpos.util.AppLogger;

/**
 * Repository implementation for PosTransactionReversal
 */
public class PosTransactionReversalRepositoryImpl implements PosTransactionReversalRepository {

    private final EntityManagerFactory emf;
    private final AppLogger logger = new AppLogger();

    public PosTransactionReversalRepositoryImpl(EntityManagerFactory emf) {
        this.emf = emf;
    }

    @Override
    public PosTransactionReversal save(PosTransactionReversal reversal) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();

        try {
            tx.begin();

            // A null id persists the given instance. Otherwise merge returns a managed copy, which
            // replaces the parameter so the returned object reflects the stored state.
            if (reversal.getId() == null) {
                em.persist(reversal);
            } else {
                reversal = em.merge(reversal);
            }

            tx.commit();
            logger.log("Saved reversal: " + reversal.getId());
            return reversal;

        } catch (Exception e) {
            // Rollback runs only while the transaction is active, so errors from begin or commit
            // are not replaced by a rollback failure.
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error saving reversal: " + e.getMessage());
            throw new RuntimeException("Failed to save reversal", e);
        } finally {
            em.close();
        }
    }

    @Override
    public Optional<PosTransactionReversal> findById(Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            // A missing row and a failed lookup both end as an empty Optional; only the failure is
            // logged.
            PosTransactionReversal reversal = em.find(PosTransactionReversal.class, id);
            return Optional.ofNullable(reversal);
        } catch (Exception e) {
            logger.log("Error finding reversal by ID: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }

    @Override
    public List<PosTransactionReversal> findByOriginalTempTxnId(Long originalTempTxnId) {
        EntityManager em = emf.createEntityManager();
        try {
            // Returns every reversal recorded for one original temp transaction id; a query error
            // returns an empty list.
            TypedQuery<PosTransactionReversal> query = em.createQuery(
                    "SELECT r FROM PosTransactionReversal r WHERE r.originalTempTxnId = :originalTempTxnId",
                    PosTransactionReversal.class);
            query.setParameter("originalTempTxnId", originalTempTxnId);
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding reversals by original temp txn ID: " + e.getMessage());
            return List.of();
        } finally {
            em.close();
        }
    }

    @Override
    public boolean existsByOriginalTempTxnId(Long originalTempTxnId) {
        EntityManager em = emf.createEntityManager();
        try {
            // COUNT avoids loading the entities, and any count above zero means true; a query
            // failure returns false, the same answer as no reversal existing.
            TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(r) FROM PosTransactionReversal r WHERE r.originalTempTxnId = :originalTempTxnId",
                    Long.class);
            query.setParameter("originalTempTxnId", originalTempTxnId);
            Long count = query.getSingleResult();
            return count > 0;
        } catch (Exception e) {
            logger.log("Error checking reversal existence: " + e.getMessage());
            return false;
        } finally {
            em.close();
        }
    }

    @Override
    public List<PosTransactionReversal> findByStatusIn(List<PosTransactionReversal.ReversalStatus> statuses) {
        EntityManager em = emf.createEntityManager();
        try {
            // A row qualifies if its status equals any entry in the list; for example, passing two
            // statuses returns rows in either one.
            TypedQuery<PosTransactionReversal> query = em.createQuery(
                    "SELECT r FROM PosTransactionReversal r WHERE r.reversalStatus IN (:statuses)",
                    PosTransactionReversal.class);
            query.setParameter("statuses", statuses);
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding reversals by status: " + e.getMessage());
            return List.of();
        } finally {
            em.close();
        }
    }

    @Override
    public long countByStatusIn(List<PosTransactionReversal.ReversalStatus> statuses) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(r) FROM PosTransactionReversal r WHERE r.reversalStatus IN (:statuses)",
                    Long.class);
            // Same IN filter as findByStatusIn but only counted; an error returns 0.
            query.setParameter("statuses", statuses);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting reversals by status: " + e.getMessage());
            return 0;
        } finally {
            em.close();
        }
    }

    @Override
    public List<PosTransactionReversal> findReversalsForRetry(LocalDateTime currentTime) {
        EntityManager em = emf.createEntityManager();
        try {
            // A reversal is due only when all three conditions hold: status RETRY_SCHEDULED,
            // nextRetryTime at or before currentTime, and retryCount below its own
            // maxRetryAttempts. Example: retryCount 2, max 3, next retry 10:00 is picked at 10:00
            // or later; once retryCount reaches 3, this query no longer returns it.
            TypedQuery<PosTransactionReversal> query = em.createQuery(
                    "SELECT r FROM PosTransactionReversal r " +
                            "WHERE r.reversalStatus = :status " +
                            "AND r.nextRetryTime <= :currentTime " +
                            "AND r.retryCount < r.maxRetryAttempts",
                    PosTransactionReversal.class);
            query.setParameter("status", PosTransactionReversal.ReversalStatus.RETRY_SCHEDULED);
            query.setParameter("currentTime", currentTime);
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding reversals for retry: " + e.getMessage());
            return List.of();
        } finally {
            em.close();
        }
    }

    @Override
    public List<PosTransactionReversal> findPendingReversalByBankTidAndBankMid(String bTid, String bMid, Long acquirerId) {
        EntityManager em = emf.createEntityManager();
        try {
            // The bank terminal, merchant and acquirer ids must match exactly, and the status must
            // be one of PaymentUtil.REVERSAL_PENDING_STATUSES, which is bound as a collection for
            // the IN clause.
            TypedQuery<PosTransactionReversal> query = em.createQuery(
                    "SELECT r FROM PosTransactionReversal r WHERE r.bTid = :bTid AND r.bMid = :bMid and r.acquirerId = :acquirerId and r.reversalStatus  IN :status",
                    PosTransactionReversal.class);
            query.setParameter("bTid", bTid);
            query.setParameter("bMid", bMid);
            query.setParameter("acquirerId", acquirerId);
            query.setParameter("status", PaymentUtil.REVERSAL_PENDING_STATUSES  );
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding reversals by bank IDs: " + e.getMessage());
            return List.of();
        } finally {
            em.close();
        }
    }

    @Override
    public PosTransactionReversal findPendingReversalByBankTidAndBankMidAndPosTraceId(String sTid, String sMid, String sTidStan, String bTid, String bMid, Long acquirerId) {
        EntityManager em = emf.createEntityManager();
        try {
            try {
                // Matches on all six identifiers, with no status filter and no row limit.
                TypedQuery<PosTransactionReversal> query = em.createQuery(
                        "SELECT r FROM PosTransactionReversal r WHERE r.sTid = :sTid AND r.sMid = :sMid and r.sTidStan = :sTidStan and r.bTid = :bTid AND r.bMid = :bMid and r.acquirerId = :acquirerId ",
                        PosTransactionReversal.class);
                query.setParameter("sTid", sTid);
                query.setParameter("sMid", sMid);
                query.setParameter("sTidStan", sTidStan);
                query.setParameter("bTid", bTid);
                query.setParameter("bMid", bMid);
                query.setParameter("acquirerId", acquirerId);
                // Zero rows raise NoResultException, which returns null without logging. More than
                // one matching row raises NonUniqueResultException, which the general catch logs
                // and also turns into null.
                return query.getSingleResult();
            } catch (NoResultException e) {
                return null;
            } catch (Exception e) {
                logger.log("Error finding reversals by bank IDs: " + e.getMessage());
                return null;
            }
        } finally {
            em.close();
        }
    }

    @Override
    public long count() {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(r) FROM PosTransactionReversal r", Long.class);
            // Failure returns 0, the same value as an empty table.
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting reversals: " + e.getMessage());
            return 0;
        } finally {
            em.close();
        }
    }


}
