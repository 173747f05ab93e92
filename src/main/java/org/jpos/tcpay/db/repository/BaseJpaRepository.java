/*
 * Base for repositories, giving subclasses two helpers that each take a function of an
 * EntityManager: one runs the function as it is, the other runs it between begin and commit. Both
 * create a fresh EntityManager from HibernateUtil's shared factory on every call and close it in
 * finally. Entities returned from either helper are therefore detached once it returns.
 */
package org.jpos.tcpay.db.repository;

import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.jpos.tcpay.db.HibernateUtil;
import org.jpos.util.AppLogger;

/**
 * Each call runs with its own EntityManager from HibernateUtil, closed afterwards.
 */
public abstract class BaseJpaRepository {

    protected final AppLogger logger = new AppLogger();

    protected <T> T executeWithEntityManager(Function<EntityManager, T> work) {
        EntityManager em = HibernateUtil.getEmf().createEntityManager();
        try {
            return work.apply(em);
        } finally {
            em.close();
        }
    }

    /** Commits when the work returns; rolls back and rethrows when it throws. */
    protected <T> T executeInTransaction(Function<EntityManager, T> work) {
        EntityManager em = HibernateUtil.getEmf().createEntityManager();
        EntityTransaction tx = em.getTransaction();
        try {
            tx.begin();
            T result = work.apply(em);
            tx.commit();
            return result;
        } catch (RuntimeException e) {
            // commit can end the transaction before it throws, and rolling back a transaction that
            // is no longer active would itself throw and hide the original exception.
            if (tx.isActive()) {
                tx.rollback();
            }
            logger.log("Transaction rolled back: " + e.getMessage());
            throw e;
        } finally {
            em.close();
        }
    }
}
