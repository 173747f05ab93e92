/*
 * Stores and queries failed POS transaction records through JPA, each method opening its own
 * EntityManager and closing it in finally. Only save writes: it runs in a local transaction, rolls
 * back on failure and rethrows as RuntimeException. Every read instead logs any exception and
 * returns a neutral value (an empty Optional, an empty list, zero or null), so an error cannot be
 * told apart from an empty result. Lookups filter on store and bank terminal and merchant fields,
 * the store STAN and the acquirer id.
 */
package org.jpos.tcpay.db.repository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jpos.tcpay.db.entity.PosFailedTransaction;
import org.jpos.util.AppLogger;

public class PosFailedTransactionRepositoryImpl implements PosFailedTransactionRepository {
    
    private final EntityManagerFactory emf;
    private final AppLogger logger;
    
    public PosFailedTransactionRepositoryImpl(EntityManagerFactory emf) {
        this.emf = emf;
        this.logger = new AppLogger();
    }
    
    @Override
    public PosFailedTransaction save(PosFailedTransaction failedTransaction) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();
        
        try {
            tx.begin();
            
            // New records (null id) are persisted as the same instance. Existing ones are merged,
            // and the returned managed copy replaces the argument, so callers must use the return
            // value.
            if (failedTransaction.getId() == null) {
                em.persist(failedTransaction);
            } else {
                failedTransaction = em.merge(failedTransaction);
            }
            
            tx.commit();
            logger.log("Saved failed transaction: " + failedTransaction.getId());
            return failedTransaction;
            
        } catch (Exception e) {
            // A failed commit can leave the transaction already inactive, and rolling back an
            // inactive transaction throws, hence the check.
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error saving failed transaction: " + e.getMessage());
            throw new RuntimeException("Failed to save failed transaction", e);
        } finally {
            em.close();
        }
    }
    
    @Override
    public Optional<PosFailedTransaction> findById(Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            // An unknown id gives null and thus an empty Optional. A null id makes find throw
            // IllegalArgumentException, which is also returned as empty.
            PosFailedTransaction transaction = em.find(PosFailedTransaction.class, id);
            return Optional.ofNullable(transaction);
        } catch (Exception e) {
            logger.log("Error finding failed transaction by ID: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }
    

    
    @Override
    public PosFailedTransaction findByStoreAndBankDetails(String sTid, String sMid, String sTidStan,
    		String bTid, String bMid, Long acquirerId) {
    	// null doubles as this method's not-found result, unlike the Optional returned by
    	// findById.
    	PosFailedTransaction failedtrx = null;
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<PosFailedTransaction> query = em.createQuery(
                "SELECT t FROM PosFailedTransaction t WHERE t.sTid = :sTid AND t.sMid = :sMid and t.sTidStan = :sTidStan"
                + " and t.bTid = :bTid AND t.bMid = :bMid and t.acquirerId = :acquirerId ",     
                PosFailedTransaction.class);
            query.setParameter("sTid", sTid);
            query.setParameter("sMid", sMid);
            query.setParameter("sTidStan", sTidStan);
            query.setParameter("bTid", bTid);
            query.setParameter("bMid", bMid);
            query.setParameter("acquirerId", acquirerId);
            // Requires exactly one row matching all six fields. No match raises NoResultException
            // and returns null. Two or more matches raise NonUniqueResultException, which the
            // generic catch also turns into null, so duplicates look like a miss.
            failedtrx = query.getSingleResult();
             
        } catch (NoResultException e) {
        	return  failedtrx;        	
        
        
        } catch (Exception e) {
            logger.log("Error finding failed transactions by Store and Bank details bank IDs: " + e.getMessage());
            return  null;
        } finally {
            em.close();
        }
        // Reached only when getSingleResult returned a row without throwing.
        return failedtrx;
    }    
    @Override
    public List<PosFailedTransaction> findByBankTidAndBankMid(String bTid, String bMid) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<PosFailedTransaction> query = em.createQuery(
                "SELECT t FROM PosFailedTransaction t WHERE t.bTid = :bTid AND t.bMid = :bMid", 
                PosFailedTransaction.class);
            query.setParameter("bTid", bTid);
            query.setParameter("bMid", bMid);
            // Returns all matches in no fixed order. Acquirer id is not filtered here, so rows
            // from every acquirer sharing the bank TID and MID are included.
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding failed transactions by bank IDs: " + e.getMessage());
            return new ArrayList<>();
        } finally {
            em.close();
        }
    }
    
    @Override
    public long countTransactionsSince(LocalDateTime since) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(t) FROM PosFailedTransaction t WHERE t.createdDateTime >= :since", 
                Long.class);
            // The bound is inclusive, so a record created exactly at since is counted. On error
            // the method returns 0, the same as an empty table.
            query.setParameter("since", since);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting failed transactions since: " + e.getMessage());
            return 0L;
        } finally {
            em.close();
        }
    }
    
    @Override
    public List<PosFailedTransaction> findByResponseCode(String responseCode) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<PosFailedTransaction> query = em.createQuery(
                "SELECT t FROM PosFailedTransaction t WHERE t.responseCode = :responseCode", 
                PosFailedTransaction.class);
            query.setParameter("responseCode", responseCode);
            // No match and a query error both give an empty list.
            return query.getResultList();
        } catch (Exception e) {
            logger.log("Error finding failed transactions by response code: " + e.getMessage());
            return new ArrayList<>();
        } finally {
            em.close();
        }
    }
    
    @Override
    public long count() {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(t) FROM PosFailedTransaction t", 
                Long.class);
            return query.getSingleResult();
        } catch (Exception e) {
            logger.log("Error counting failed transactions: " + e.getMessage());
            return 0L;
        } finally {
            em.close();
        }
    }
}
