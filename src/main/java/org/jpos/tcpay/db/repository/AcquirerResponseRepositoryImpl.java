/*
 * Reads and writes AcquirerResponse entities through JPA. Every method creates a fresh
 * EntityManager and closes it in finally, so no persistence context or managed entity outlives a
 * call. Lookups never throw: they log and return an empty Optional, so a missing row and a query
 * error look alike to callers. save runs in its own resource-local transaction, rolls back on
 * failure and rethrows as RuntimeException.
 */
package org.jpos.tcpay.db.repository;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jpos.tcpay.db.entity.AcquirerResponse;
import org.jpos.util.AppLogger;

/**
 * JPA implementation of the AcquirerResponseRepository interface
 */
public class AcquirerResponseRepositoryImpl implements AcquirerResponseRepository {
    
    private final EntityManagerFactory emf;
    private final AppLogger logger;
    
    public AcquirerResponseRepositoryImpl(EntityManagerFactory emf) {
        this.emf = emf;
        this.logger = new AppLogger();
    }
    
    @Override
    public Optional<AcquirerResponse> findByAcquirerNameAndResponseCode(String acquirerName, String responseCode) {
        EntityManager em = emf.createEntityManager();
        try {
            TypedQuery<AcquirerResponse> query = em.createQuery(
                "SELECT ar FROM AcquirerResponse ar WHERE ar.acquirerName = :acquirerName AND ar.responseCode = :responseCode", 
                AcquirerResponse.class);
            query.setParameter("acquirerName", acquirerName);
            query.setParameter("responseCode", responseCode);
            
            // Zero rows raise NoResultException. Two or more rows for the same name and code raise
            // NonUniqueResultException, which the generic catch below also turns into an empty
            // Optional.
            AcquirerResponse result = query.getSingleResult();
            return Optional.of(result);
        } catch (NoResultException e) {
            logger.log("No acquirer response found for acquirer: " + acquirerName + ", response code: " + responseCode);
            return Optional.empty();
        } catch (Exception e) {
            logger.log("Error finding acquirer response: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }
    
    @Override
    public AcquirerResponse save(AcquirerResponse response) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction tx = em.getTransaction();
        
        try {
            tx.begin();
            
            // A null id means a new row, and persist makes the passed instance itself managed.
            // Otherwise merge returns a separate managed copy, so the variable is reassigned and
            // that copy is what the method returns.
            if (response.getId() == null) {
                em.persist(response);
            } else {
                response = em.merge(response);
            }
            
            tx.commit();
            logger.log("Saved acquirer response: " + response.getId());
            return response;
            
        } catch (Exception e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Error saving acquirer response: " + e.getMessage());
            throw new RuntimeException("Failed to save acquirer response", e);
        } finally {
            em.close();
        }
    }
    
    @Override
    public Optional<AcquirerResponse> findById(Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            // find returns null for an unknown id, which becomes an empty Optional. A null id
            // makes find throw IllegalArgumentException, which the catch also maps to empty.
            AcquirerResponse response = em.find(AcquirerResponse.class, id);
            return Optional.ofNullable(response);
        } catch (Exception e) {
            logger.log("Error finding acquirer response by ID: " + e.getMessage());
            return Optional.empty();
        } finally {
            em.close();
        }
    }
}
