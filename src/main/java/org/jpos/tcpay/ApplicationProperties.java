/*
 * Builds the JPA/Hibernate settings map from cfg/application.properties, which is read once when
 * the object is constructed, with environment variables taking precedence for the database user,
 * password and leak-detection threshold. getPersistenceProperties reads each key, copies only
 * non-empty values, always sets the HikariCP connection provider and falls back to fixed pool
 * defaults. getPropertyValue checks the given environment variables in order, and the first
 * non-empty one wins. The protected setters change the shared Properties, so they only affect
 * calls made after them.
 */
package org.jpos.tcpay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jpos.util.AppLogger;

/**
 * Centralized JPA configuration management with environment variable support
 */
public class ApplicationProperties {
    /**
     * Shared by every getter; setProperty and clearProperties change it in place, so later calls
     * to getPersistenceProperties see the new values.
     */
    private Properties properties = new Properties();
    private AppLogger logger = new AppLogger();

    public ApplicationProperties() {
        // Load default properties from cfg/application.properties
        try (InputStream is = Files.newInputStream(Paths.get("cfg/application.properties"))) {
            // The path is relative to the process working directory. If the file is missing or
            // unreadable, the IOException is swallowed and the properties stay empty, so
            // getPersistenceProperties then returns only the provider class and the six Hikari
            // defaults.
            properties.load(is);
        } catch (IOException e) {
            // Continue with empty properties
        }
    }

    /**
     * Get JPA persistence unit configuration overrides
     */
    public Map<String, Object> getPersistenceProperties() {
        Map<String, Object> configOverrides = new HashMap<>();

        // Core database connection properties with environment variable overrides
        String driver = properties.getProperty("javax.persistence.jdbc.driver");
        String url = properties.getProperty("javax.persistence.jdbc.url");
        // JPOS_DB_USER is checked before DB_USERNAME, so if both are set, JPOS_DB_USER wins; if
        // neither is set, the file value is used.
        String user = getPropertyValue("javax.persistence.jdbc.user", "JPOS_DB_USER", "DB_USERNAME");
        String password = getPropertyValue("javax.persistence.jdbc.password", "JPOS_DB_PASSWORD", "DB_PASSWORD");

        // Hibernate core properties
        String dialect = properties.getProperty("hibernate.dialect");
        String showSql = properties.getProperty("hibernate.show_sql");
        String formatSql = properties.getProperty("hibernate.format_sql");
        String hbm2ddl = properties.getProperty("hibernate.hbm2ddl.auto");

        // HikariCP connection pool properties
        String poolSize = properties.getProperty("hibernate.hikari.maximumPoolSize");
        String minIdle = properties.getProperty("hibernate.hikari.minimumIdle");
        String connectionTimeout = properties.getProperty("hibernate.hikari.connectionTimeout");
        String idleTimeout = properties.getProperty("hibernate.hikari.idleTimeout");
        String maxLifetime = properties.getProperty("hibernate.hikari.maxLifetime");
        // Only one environment variable, JPOS_DB_LEAK_DETECTION, can override this key; if the
        // file lacks it too, the default of 60000 is applied further down.
        String leakDetectionThreshold = getPropertyValue("hibernate.hikari.leakDetectionThreshold", "JPOS_DB_LEAK_DETECTION");

        // Add database connection properties if not empty
        if (!StringUtils.isEmpty(driver)) {
            // StringUtils.isEmpty treats both null and "" as empty, so missing keys are left out
            // of the map instead of being stored as null or an empty string.
            configOverrides.put("javax.persistence.jdbc.driver", driver);
        }
        if (!StringUtils.isEmpty(url)) {
            configOverrides.put("javax.persistence.jdbc.url", url);
        }
        if (!StringUtils.isEmpty(user)) {
            configOverrides.put("javax.persistence.jdbc.user", user);
        }
        if (!StringUtils.isEmpty(password)) {
            configOverrides.put("javax.persistence.jdbc.password", password);
        }

        // Add Hibernate properties if not empty
        if (!StringUtils.isEmpty(dialect)) {
            configOverrides.put("hibernate.dialect", dialect);
        }
        if (!StringUtils.isEmpty(showSql)) {
            configOverrides.put("hibernate.show_sql", showSql);
        }
        if (!StringUtils.isEmpty(formatSql)) {
            configOverrides.put("hibernate.format_sql", formatSql);
        }
        if (!StringUtils.isEmpty(hbm2ddl)) {
            configOverrides.put("hibernate.hbm2ddl.auto", hbm2ddl);
        }

        // HikariCP connection pooling
        configOverrides.put("hibernate.connection.provider_class",
                "org.hibernate.hikaricp.internal.HikariCPConnectionProvider");

        // Add HikariCP configuration with defaults if not specified
        if (!StringUtils.isEmpty(poolSize)) {
            configOverrides.put("hibernate.hikari.maximumPoolSize", poolSize);
        } else {
            // For example, with no hibernate.hikari.maximumPoolSize in the file, the map gets
            // "10". The Hikari timeout defaults below are in milliseconds: 30000 is 30 s, 600000
            // is 10 min and 1800000 is 30 min.
            configOverrides.put("hibernate.hikari.maximumPoolSize", "10");
        }

        if (!StringUtils.isEmpty(minIdle)) {
            configOverrides.put("hibernate.hikari.minimumIdle", minIdle);
        } else {
            configOverrides.put("hibernate.hikari.minimumIdle", "5");
        }

        if (!StringUtils.isEmpty(connectionTimeout)) {
            configOverrides.put("hibernate.hikari.connectionTimeout", connectionTimeout);
        } else {
            configOverrides.put("hibernate.hikari.connectionTimeout", "30000");
        }

        if (!StringUtils.isEmpty(idleTimeout)) {
            configOverrides.put("hibernate.hikari.idleTimeout", idleTimeout);
        } else {
            configOverrides.put("hibernate.hikari.idleTimeout", "600000");
        }

        if (!StringUtils.isEmpty(maxLifetime)) {
            configOverrides.put("hibernate.hikari.maxLifetime", maxLifetime);
        } else {
            configOverrides.put("hibernate.hikari.maxLifetime", "1800000");
        }

        if (!StringUtils.isEmpty(leakDetectionThreshold)) {
            configOverrides.put("hibernate.hikari.leakDetectionThreshold", leakDetectionThreshold);
        } else {
            configOverrides.put("hibernate.hikari.leakDetectionThreshold", "60000");
        }

        return configOverrides;
    }

    /**
     * Get property value with environment variable override
     */
    protected String getPropertyValue(String propertyKey, String... envVarNames) {
        // Check environment variables first (override properties)
        for (String envVarName : envVarNames) {
            // An unset variable gives null, and a variable set to "" is also skipped, so the loop
            // moves on to the next name.
            String envValue = System.getenv(envVarName);
            if (!StringUtils.isEmpty(envValue)) {
                logger.log("Prop: " + propertyKey + " overridden by Env Var: " + envVarName);
                return envValue;
            }
        }

        // Fall back to properties file
        logger.log("Prop: " + propertyKey + " overridden by Properties file ");
        return properties.getProperty(propertyKey);
    }

    /**
     * Get property value directly from properties file
     */
    public String getPropertyFromFile(String key) {
        // Unlike getPropertyValue, this never consults environment variables.
        return properties.getProperty(key);
    }

    /**
     * Set property value programmatically
     */
    protected void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Clear all properties
     */
    protected void clearProperties() {
        properties.clear();
    }
}
