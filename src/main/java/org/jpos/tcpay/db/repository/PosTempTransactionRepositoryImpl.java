/*
 * Manages temporary POS transaction records through JPA, giving every method its own EntityManager
 * that is closed in finally. The write methods save, deleteById, delete and updateStatus each run
 * in one local transaction, roll back on failure and rethrow as RuntimeException. Reads instead
 * log errors and return empty, false, zero or null. Lookups key on bank TID and MID plus acquirer
 * id, optionally with store TID, MID and STAN, and take the first row when several match. The
 * stale queries and counts share a creation-time cutoff.
 */
package org.jpos.tcpay.db.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.util.AppLogger;

public class PosTempTransactionRepositoryImpl implements PosTempTransactionRepository {
    
    /**
     * Kept for the repository's lifetime. Each call opens and closes its own EntityManager from
     * it, so the factory must remain open while this repository is in use.
     */
    private final EntityManagerFactory emf;
    private final AppLogger logger;
    
    public PosTempTransactionRepositoryImpl(EntityManagerFactory emf) {
        this.emf = emf;
        this.logger = new AppLogger();
    }
    
    @Override
    public PosTempTransaction save(PosTempTransaction tempTransaction) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();
        
        try {
            tx.begin();
            
            // A null id means insert, and persist manages this very instance. Otherwise merge
            // yields a separate managed copy, which is what the method returns.
            if (tempTransaction.getId() == null) {
                em.persist(tempTransaction);
            } else {
                tempTransaction = em.merge(tempTransaction);
            }
            
            tx.commit();
            logger.log("Saved temp transaction: " + tempTransaction.getId());
            return tempTransaction;
            
        } catch (Exception e) {
            // A commit failure may already have ended the transaction. Rolling back an inactive
            // one would throw from inside the catch and replace the wrapped RuntimeException.
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error saving temp transaction: " + e.getMessage());
            throw new RuntimeException("Failed to save temp transaction", e);
        } finally {
            em.close();
        }
    }
    
    @Override
    public Optional<PosTempTransaction> findById(Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            // An unknown id gives null, which becomes an empty Optional. A null id makes find
            // throw IllegalArgumentException, which is also reported as empty.
            PosTempTransaction transaction = em.find(PosTempTransaction.class, id);
            return Optional.ofNullable(transaction);
        } catch (Exception e) {
            logger.log("Error finding temp transaction by ID: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }
    
    @Override
    public Optional<PosTempTransaction> findByBankTidAndBankMid(String bankTid, String bankMid,Long acquirerId) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<PosTempTransaction> query = em.createQuery(
                "SELECT t FROM PosTempTransaction t WHERE t.bTid = :bTid AND t.bMid = :bMid AND t.acquirerId = :acquirerId",
                PosTempTransaction.class);
            query.setParameter("bTid", bankTid);
            query.setParameter("bMid", bankMid);
            query.setParameter("acquirerId",  acquirerId);

            // getResultList instead of getSingleResult tolerates duplicates. With two matches the
            // first is returned, but without ORDER BY which one comes first is not fixed. No match
            // gives an empty Optional.
            List<PosTempTransaction> results = query.getResultList();
            return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));

        } catch (Exception e) {
            logger.log("Error finding temp transaction by bank IDs: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }
    
    @Override
    public boolean existsByBankTidAndBankMidAndAcquirerId(String bankTid, String bankMid, Long acquirerId) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(t) FROM PosTempTransaction t WHERE t.bTid = :bTid AND t.bMid = :bMid AND t.acquirerId = :acquirerId",
                Long.class);
            query.setParameter("bTid", bankTid);
            query.setParameter("bMid", bankMid);
            query.setParameter("acquirerId", acquirerId);
            
            Long count = query.getSingleResult();
            // Any non-zero count means present. A query error returns false, so callers see a
            // failure as absence.
            return count > 0;
            
        } catch (Exception e) {
            logger.log("Error checking temp transaction existence: " + e.getMessage());
            return false;
        } finally {
            em.close();
        }
    }
    
    @Override
    public List<PosTempTransaction> findStaleTransactions(LocalDateTime cutoffTime) {
        EntityManager em = emf.createEntityManager();
        try {
            // Only records created strictly earlier than the cutoff match, so a record created
            // exactly at cutoffTime is not stale. countStaleTransactions uses the same predicate,
            // so its result equals this list's size if nothing changes in between.
            TypedQuery<PosTempTransaction> query = em.createQuery(
                "SELECT t FROM PosTempTransaction t WHERE t.createdDateTime < :cutoffTime",
                PosTempTransaction.class);
            query.setParameter("cutoffTime", cutoffTime);
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding stale temp transactions: " + e.getMessage());
            // List.of() is immutable, so a caller adding to the list returned on this error path
            // gets UnsupportedOperationException.
            return List.of();
        } finally {
            em.close();
        }
    }
    
    @Override
    public long count() {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(t) FROM PosTempTransaction t", 
                Long.class);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting temp transactions: " + e.getMessage());
            return 0L;
        } finally {
            em.close();
        }
    }
    
    @Override
    public long countStaleTransactions(LocalDateTime cutoffTime) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(t) FROM PosTempTransaction t WHERE t.createdDateTime < :cutoffTime", 
                Long.class);
            query.setParameter("cutoffTime", cutoffTime);
            // Returns 0 on error, indistinguishable from having no stale rows.
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting stale temp transactions: " + e.getMessage());
            return 0L;
        } finally {
            em.close();
        }
    }
    
    @Override
    public void deleteById(Long id) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();
        
        try {
            tx.begin();
            
            // A null id makes find throw IllegalArgumentException, so deleteById(null) rolls back
            // and rethrows as RuntimeException.
            PosTempTransaction transaction = em.find(PosTempTransaction.class, id);
            if (transaction != null) {
                em.remove(transaction);
                logger.log("Deleted temp transaction: " + id);
            } else {
            	logger.log("Warning: Temp transaction not found for deletion: " + id);
            }
            
            // Commits even when nothing was removed, so an unknown id is only logged and never
            // reported to the caller as an error.
            tx.commit();
            
        } catch (Exception e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error deleting temp transaction: " + e.getMessage());
            throw new RuntimeException("Failed to delete temp transaction", e);
        } finally {
            em.close();
        }
    }
    
    @Override
    public void delete(PosTempTransaction tempTransaction) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();
        
        try {
            tx.begin();
            
            // A null argument or an unsaved entity without an id is only logged, not thrown. For a
            // valid id the row is re-read because remove requires a managed instance. The argument
            // may be detached from another EntityManager, and removing it directly would throw
            // IllegalArgumentException.
            if (tempTransaction != null && tempTransaction.getId() != null) {
                // Check if entity exists in database to be deleted
                PosTempTransaction managedEntity = em.find(PosTempTransaction.class, tempTransaction.getId());
                if (managedEntity != null) {
                    em.remove(managedEntity);
                    logger.log("Deleted temp transaction: " + tempTransaction.getId());
                } else {
                    logger.log("Warning: Temp transaction not found in database for deletion: " + tempTransaction.getId());
                }
            } else {
                // For a null argument, string concatenation writes the text null into the message
                // instead of throwing.
                logger.log("Warning: Invalid temp transaction for deletion (null or no ID): " + tempTransaction);
            }
            
            tx.commit();
            
        } catch (Exception e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error deleting temp transaction: " + e.getMessage());
            throw new RuntimeException("Failed to delete temp transaction", e);
        } finally {
            em.close();
        }
    }
    
    @Override
    public void updateStatus(Long id, PosTempTransaction.TempTransactionStatus status) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();
        
        try {
            tx.begin();
            
            // The instance found here is managed, so the status change is written to the database
            // when the transaction commits.
            PosTempTransaction transaction = em.find(PosTempTransaction.class, id);
            if (transaction != null) {
                transaction.setStatus(status);
                em.merge(transaction);
                logger.log("Updated temp transaction status: " + id + " -> " + status);
            } else {
                // An unknown id is only logged. The transaction still commits with no change, and
                // nothing is thrown.
                logger.log("Warning: Temp transaction not found for status update: " + id);
            }
            
            tx.commit();
            
        } catch (Exception e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error updating temp transaction status: " + e.getMessage());
            throw new RuntimeException("Failed to update temp transaction status", e);
        } finally {
            em.close();
        }
    }    
       
    @Override
    public PosTempTransaction findByStoreAndBankDetails(String sTid, String sMid, 
    		String sTidStan, String bTid,   String bMid, Long acquirerId) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<PosTempTransaction> query = em.createQuery(
            		
                "SELECT t FROM PosTempTransaction t WHERE t.sTid = :sTid AND t.sMid = :sMid and t.sTidStan = :sStan"
                + " and t.bTid = :bTid AND t.bMid = :bMid and t.acquirerId = :acquirerId ",     
                PosTempTransaction.class);
            query.setParameter("sTid", sTid);
            query.setParameter("sMid", sMid);
            // The JPQL parameter named sStan is bound from sTidStan and compared to the sTidStan
            // field.
            query.setParameter("sStan", sTidStan);
            query.setParameter("bTid", bTid);
            query.setParameter("bMid", bMid);
            query.setParameter("acquirerId", acquirerId);
            List<PosTempTransaction> results = query.getResultList();
            // Unlike the failed-transaction repository, duplicates are tolerated by taking the
            // first row. null means either no match or a logged query error.
            return results.isEmpty() ? null : results.get(0);

        } catch (Exception e) {
            logger.log("Error finding temp transaction by store and bank details: " + e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }
}
