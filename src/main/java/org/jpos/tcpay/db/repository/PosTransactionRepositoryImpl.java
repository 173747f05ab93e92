/*
 * Stores and queries PosTransaction rows with JPA. Each method creates and closes its own
 * EntityManager from the injected factory, so every returned entity is detached. save runs in its
 * own transaction and rolls back and rethrows on failure. The query methods never throw; they log
 * and return null, an empty Optional, an empty list or 0. The lookups by store and bank details
 * and by order number each return only the newest matching row.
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

import org.jpos.tcpay.db.entity.PosTransaction;
import org.jpos.util.AppLogger;

/**
 * Repository implementation for PosTransaction
 */
public class PosTransactionRepositoryImpl implements PosTransactionRepository {

    /**
     * One EntityManager is created per call from this factory and closed before the method
     * returns.
     */
    private final EntityManagerFactory emf;
    private final AppLogger logger = new AppLogger();

    public PosTransactionRepositoryImpl(EntityManagerFactory emf) {
        this.emf = emf;
    }

    @Override
    public PosTransaction save(PosTransaction transaction) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();

        try {
            tx.begin();

            // A null id inserts the given instance. Otherwise merge returns a managed copy, and
            // that copy, not the argument, is what gets returned.
            if (transaction.getId() == null) {
                em.persist(transaction);
            } else {
                transaction = em.merge(transaction);
            }

            tx.commit();
            logger.log("Saved transaction: " + transaction.getId());
            return transaction;

        } catch (Exception e) {
            // Guarding with isActive keeps a failure in begin or commit from being masked by an
            // IllegalStateException from rollback.
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error saving transaction: " + e.getMessage());
            throw new RuntimeException("Failed to save transaction", e);
        } finally {
            em.close();
        }
    }

    @Override
    public Optional<PosTransaction> findById(Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            // No row gives null from find and thus an empty Optional; a failed lookup is logged
            // and also returns empty.
            PosTransaction transaction = em.find(PosTransaction.class, id);
            return Optional.ofNullable(transaction);
        } catch (Exception e) {
            logger.log("Error finding transaction by ID: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }

    @Override
    public List<PosTransaction> findByBankTidAndBankMid(String bTid, String bMid) {
        EntityManager em = emf.createEntityManager();
        try {
            // Both bank identifiers must match exactly; an error yields an empty list, the same as
            // no matches.
            TypedQuery<PosTransaction> query = em.createQuery(
                    "SELECT t FROM PosTransaction t WHERE t.bTid = :bTid AND t.bMid = :bMid",
                    PosTransaction.class);
            query.setParameter("bTid", bTid);
            query.setParameter("bMid", bMid);
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding transactions by bank IDs: " + e.getMessage());
            return List.of();
        } finally {
            em.close();
        }
    }

    @Override
    public PosTransaction findByStoreAndBankDetails(String sTid, String sMid, String sStan, String bTid, String bMid, Long acquirerId) {
        EntityManager em = emf.createEntityManager();
        try {
            // The inner try turns every query outcome other than a hit into null, while the outer
            // finally still closes the EntityManager.
            try {
                // All six values must match, with the store STAN compared against the sTidStan
                // field. Ordering by id descending with one result makes getSingleResult return
                // the highest id; for example, matching ids 41 and 57 give 57.
                TypedQuery<PosTransaction> query = em.createQuery(
                        "SELECT t FROM PosTransaction t WHERE t.sTid = :sTid AND t.sMid = :sMid and t.sTidStan = :sStan and t.bTid = :bTid AND t.bMid = :bMid and t.acquirerId = :acquirerId order by t.id DESC",
                        PosTransaction.class);
                query.setParameter("sTid", sTid);
                query.setParameter("sMid", sMid);
                query.setParameter("sStan", sStan);
                query.setParameter("bTid", bTid);
                query.setParameter("bMid", bMid);
                query.setParameter("acquirerId", acquirerId);
                query.setMaxResults(1);  // Get the newest if multiple exist
                return query.getSingleResult();
            } catch (NoResultException e) {
                 return null;
            } catch (Exception e) {
                logger.log("Error finding transactions by Store and Bank details bank IDs: " + e.getMessage());
                return null;
            }
        } finally {
            em.close();
        }
    }

    @Override
    public PosTransaction findByOrderNumber(String orderNumber) {
        EntityManager em = emf.createEntityManager();
        try {
            try {
                // The newest createdDateTime comes first and only one row is fetched, so a reused
                // order number yields its latest transaction; rows with equal timestamps leave the
                // choice to the database.
                TypedQuery<PosTransaction> query = em.createQuery(
                        "SELECT t FROM PosTransaction t WHERE t.orderNumber = :orderNumber ORDER BY t.createdDateTime DESC",
                        PosTransaction.class);
                query.setParameter("orderNumber", orderNumber);
                query.setMaxResults(1);  // Get the most recent one if multiple exist
                return query.getSingleResult();
            } catch (NoResultException e) {
                return null;
            } catch (Exception e) {
                logger.log("Error finding transaction by order number: " + e.getMessage());
                return null;
            }
        } finally {
            em.close();
        }
    }

    @Override
    public long countTransactionsSince(LocalDateTime since) {
        EntityManager em = emf.createEntityManager();
        try {
            // The bound is inclusive: a row created exactly at since is counted. Failure returns
            // 0.
            TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(t) FROM PosTransaction t WHERE t.createdDateTime >= :since",
                    Long.class);
            query.setParameter("since", since);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting transactions since: " + e.getMessage());
            return 0;
        } finally {
            em.close();
        }
    }

    @Override
    public List<PosTransaction> findByResponseCode(String responseCode) {
        EntityManager em = emf.createEntityManager();
        try {
            // Exact match on responseCode; a query error returns an empty list.
            TypedQuery<PosTransaction> query = em.createQuery(
                    "SELECT t FROM PosTransaction t WHERE t.responseCode = :responseCode",
                    PosTransaction.class);
            query.setParameter("responseCode", responseCode);
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding transactions by response code: " + e.getMessage());
            return List.of();
        } finally {
            em.close();
        }
    }

    @Override
    public long count() {
        EntityManager em = emf.createEntityManager();
        try {
            // Failure returns 0, the same value as an empty table.
            TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(t) FROM PosTransaction t", Long.class);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting transactions: " + e.getMessage());
            return 0;
        } finally {
            em.close();
        }
    }


}
