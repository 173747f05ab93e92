/*
 * Lazily builds one shared JPA EntityManagerFactory for the "jpos-tcpay-local" unit, configured
 * from application persistence properties, and returns it on each call.
 */
package org.jpos.tcpay.db;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.jpos.tcpay.ApplicationProperties;

public class HibernateUtil {
	public static EntityManagerFactory getEmf(){
		return PersistanceHolder.INSTANCE;
	}
	/**
	 * The JVM initialises this nested holder on first access to getEmf, so the factory is created
	 * lazily and under class-initialisation locking.
	 */
	private static class PersistanceHolder {
		private static final Map<String,Object> persistanceProps = new ApplicationProperties().getPersistenceProperties();
		
		private static EntityManagerFactory INSTANCE = Persistence.createEntityManagerFactory("jpos-tcpay-local", persistanceProps);
	}
}
