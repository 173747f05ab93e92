package org.jpos.tcpay.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration management for reversal-related settings.
 * 
 * This class provides centralized configuration for all reversal processing
 * parameters, including timeouts, retry policies, thresholds, and monitoring
 * settings. Configuration can be supplied as properties, or loaded from a
 * file or a classpath resource.
 */
public class ReversalConfig {
    
    /**
     * Default configuration properties.
     * These provide sensible defaults for all reversal settings.
     */
    private static final Properties DEFAULT_PROPERTIES = new Properties();
    
    static {
        // Timeout Configuration
        DEFAULT_PROPERTIES.setProperty("reversal.stale.transaction.threshold.seconds", "45");
        DEFAULT_PROPERTIES.setProperty("reversal.response.timeout.seconds", "30");
        
        // Retry Configuration
        DEFAULT_PROPERTIES.setProperty("reversal.retry.max.attempts", "3");
        DEFAULT_PROPERTIES.setProperty("reversal.retry.delay.seconds", "60");
        
        // Connection Configuration
        DEFAULT_PROPERTIES.setProperty("connection.recovery.timeout.seconds", "30");
        DEFAULT_PROPERTIES.setProperty("connection.health.check.interval.seconds", "10");
        
        // Cleanup Configuration
        DEFAULT_PROPERTIES.setProperty("startup.cleanup.age.threshold.minutes", "5");
        DEFAULT_PROPERTIES.setProperty("scheduled.cleanup.interval.minutes", "15");
        
        // Monitoring Configuration
        DEFAULT_PROPERTIES.setProperty("monitoring.max.pending.reversals", "10");
        DEFAULT_PROPERTIES.setProperty("monitoring.max.temp.age.minutes", "10");
        // Must stay within 0.0..1.0 or validate() rejects it.
        DEFAULT_PROPERTIES.setProperty("monitoring.max.reversal.rate.threshold", "0.05");
        DEFAULT_PROPERTIES.setProperty("monitoring.health.check.interval.seconds", "60");
        
        // Database Configuration
        DEFAULT_PROPERTIES.setProperty("reversal.db.pool.min.size", "2");
        DEFAULT_PROPERTIES.setProperty("reversal.db.pool.max.size", "10");
        DEFAULT_PROPERTIES.setProperty("reversal.db.pool.timeout.seconds", "30");
        
        // Performance Configuration
        DEFAULT_PROPERTIES.setProperty("reversal.thread.pool.size", "2");
        DEFAULT_PROPERTIES.setProperty("reversal.queue.capacity", "100");
        
        // Logging Configuration
        DEFAULT_PROPERTIES.setProperty("reversal.logging.level", "INFO");
        DEFAULT_PROPERTIES.setProperty("reversal.audit.enabled", "true");
        DEFAULT_PROPERTIES.setProperty("reversal.metrics.enabled", "true");
    }
    
    /**
     * Instance properties containing current configuration values.
     * Initialized with default properties, can be modified via setters.
     */
    private final Properties properties;
    
    /**
     * Creates a new ReversalConfig with default settings.
     */
    public ReversalConfig() {
        // Defaults sit underneath as a fallback: getProperty reads them only for keys not set on
        // this instance, so setters and loads shadow a default without changing it for other
        // instances.
        this.properties = new Properties(DEFAULT_PROPERTIES);
    }
    
    /**
     * Creates a new ReversalConfig with the specified properties.
     * 
     * @param customProperties custom configuration properties to merge with defaults
     */
    public ReversalConfig(Properties customProperties) {
        this.properties = new Properties(DEFAULT_PROPERTIES);
        if (customProperties != null) {
            // Custom entries override defaults key by key; a null argument leaves the defaults
            // alone.
            this.properties.putAll(customProperties);
        }
    }
    
    // Timeout Configuration Getters
    
    public int getStaleTransactionThresholdSeconds() {
        return getIntProperty("reversal.stale.transaction.threshold.seconds");
    }
    
    public int getResponseTimeoutSeconds() {
        return getIntProperty("reversal.response.timeout.seconds");
    }
    
    // Retry Configuration Getters
    
    public int getMaxRetryAttempts() {
        return getIntProperty("reversal.retry.max.attempts");
    }
    
    public int getRetryDelaySeconds() {
        return getIntProperty("reversal.retry.delay.seconds");
    }
    
    // Connection Configuration Getters
    
    public int getConnectionRecoveryTimeoutSeconds() {
        return getIntProperty("connection.recovery.timeout.seconds");
    }
    
    public int getConnectionHealthCheckIntervalSeconds() {
        return getIntProperty("connection.health.check.interval.seconds");
    }
    
    // Cleanup Configuration Getters
    
    public int getStartupCleanupAgeThresholdMinutes() {
        return getIntProperty("startup.cleanup.age.threshold.minutes");
    }
    
    public int getScheduledCleanupIntervalMinutes() {
        return getIntProperty("scheduled.cleanup.interval.minutes");
    }
    
    // Monitoring Configuration Getters
    
    public int getMaxPendingReversals() {
        return getIntProperty("monitoring.max.pending.reversals");
    }
    
    public int getMaxTempAgeMinutes() {
        return getIntProperty("monitoring.max.temp.age.minutes");
    }
    
    public double getMaxReversalRateThreshold() {
        return getDoubleProperty("monitoring.max.reversal.rate.threshold");
    }
    
    public int getHealthCheckIntervalSeconds() {
        return getIntProperty("monitoring.health.check.interval.seconds");
    }
    
    // Database Configuration Getters
    
    public int getDbPoolMinSize() {
        return getIntProperty("reversal.db.pool.min.size");
    }
    
    public int getDbPoolMaxSize() {
        return getIntProperty("reversal.db.pool.max.size");
    }
    
    public int getDbPoolTimeoutSeconds() {
        return getIntProperty("reversal.db.pool.timeout.seconds");
    }
    
    // Performance Configuration Getters
    
    public int getThreadPoolSize() {
        return getIntProperty("reversal.thread.pool.size");
    }
    
    public int getQueueCapacity() {
        return getIntProperty("reversal.queue.capacity");
    }
    
    // Logging Configuration Getters
    
    public String getLoggingLevel() {
        return getStringProperty("reversal.logging.level");
    }
    
    public boolean isAuditEnabled() {
        return getBooleanProperty("reversal.audit.enabled");
    }
    
    public boolean isMetricsEnabled() {
        return getBooleanProperty("reversal.metrics.enabled");
    }
    
    // Generic Setters for Testing and Dynamic Configuration
    
    /**
     * Sets a configuration property value.
     * 
     * @param key the property key
     * @param value the property value
     */
    public void setProperty(String key, String value) {
        // Values are stored as strings, so a bad number is only caught when its getter or
        // validate() runs.
        this.properties.setProperty(key, value);
    }
    
    /**
     * Sets the stale transaction threshold.
     * 
     * @param seconds the threshold in seconds
     */
    public void setStaleTransactionThresholdSeconds(int seconds) {
        setProperty("reversal.stale.transaction.threshold.seconds", String.valueOf(seconds));
    }
    
    /**
     * Sets the response timeout.
     * 
     * @param seconds the timeout in seconds
     */
    public void setResponseTimeoutSeconds(int seconds) {
        setProperty("reversal.response.timeout.seconds", String.valueOf(seconds));
    }
    
    /**
     * Sets the maximum retry attempts.
     * 
     * @param attempts the maximum number of retry attempts
     */
    public void setMaxRetryAttempts(int attempts) {
        setProperty("reversal.retry.max.attempts", String.valueOf(attempts));
    }
    
    /**
     * Sets the maximum pending reversals threshold.
     * 
     * @param maxPending the maximum number of pending reversals
     */
    public void setMaxPendingReversals(int maxPending) {
        setProperty("monitoring.max.pending.reversals", String.valueOf(maxPending));
    }
    
    // Helper methods for property access
    
    /**
     * Gets a string property value.
     * 
     * @param key the property key
     * @return the property value
     */
    private String getStringProperty(String key) {
        return properties.getProperty(key);
    }
    
    /**
     * Gets an integer property value.
     * 
     * @param key the property key
     * @return the property value as integer
     * @throws IllegalArgumentException if the property value is not a valid integer
     */
    private int getIntProperty(String key) {
        try {
            // A missing key hands parseInt a null, which also throws NumberFormatException, so
            // both an absent key and a malformed value surface as IllegalArgumentException naming
            // the key.
            return Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer property: " + key + " = " + properties.getProperty(key));
        }
    }
    
    /**
     * Gets a double property value.
     * 
     * @param key the property key
     * @return the property value as double
     * @throws IllegalArgumentException if the property value is not a valid double
     */
    private double getDoubleProperty(String key) {
        try {
            return Double.parseDouble(properties.getProperty(key));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid double property: " + key + " = " + properties.getProperty(key));
        }
    }
    
    /**
     * Gets a boolean property value.
     * 
     * @param key the property key
     * @return the property value as boolean
     */
    private boolean getBooleanProperty(String key) {
        // Anything other than "true" in any letter case reads as false, and so does a missing key.
        return Boolean.parseBoolean(properties.getProperty(key));
    }
    
    /**
     * Gets all configuration properties.
     * 
     * @return a new Properties object that uses the current configuration as its defaults
     */
    public Properties getAllProperties() {
        // The returned object has no entries of its own. Values are visible through getProperty or
        // stringPropertyNames, not through entrySet or size, and writes to it do not change this
        // config.
        return new Properties(properties);
    }
    
    /**
     * Loads configuration from external properties file.
     * 
     * @param configFilePath path to configuration file
     */
    public void loadFromFile(String configFilePath) {
        // Merges rather than replaces: keys absent from the file keep their current value, and a
        // later load wins over an earlier one. Any failure, including a missing file, is rethrown
        // unchecked with the path.
        try (InputStream input = new FileInputStream(configFilePath)) {
            Properties fileProperties = new Properties();
            fileProperties.load(input);
            
            // Merge file properties with current properties
            properties.putAll(fileProperties);
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to load reversal configuration from: " + configFilePath, e);
        }
    }
    
    /**
     * Loads configuration from classpath resource.
     * 
     * @param resourcePath classpath resource path
     */
    public void loadFromResource(String resourcePath) {
        // The path is resolved by the class loader, so it is relative to the classpath root and
        // takes no leading slash.
        try (InputStream input = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (input == null) {
                // The catch below wraps this in a RuntimeException, so callers never see this
                // IllegalArgumentException directly.
                throw new IllegalArgumentException("Resource not found: " + resourcePath);
            }
            
            Properties resourceProperties = new Properties();
            resourceProperties.load(input);
            
            // Merge resource properties with current properties
            properties.putAll(resourceProperties);
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to load reversal configuration from resource: " + resourcePath, e);
        }
    }
    
    /**
     * Validates the current configuration settings.
     * 
     * @throws IllegalArgumentException if configuration is invalid
     */
    public void validate() throws IllegalArgumentException {
        // Each getter re-parses its string, so a non-numeric entry fails here with
        // IllegalArgumentException before any range check runs.
        validatePositive("reversal.stale.transaction.threshold.seconds", getStaleTransactionThresholdSeconds());
        validatePositive("reversal.response.timeout.seconds", getResponseTimeoutSeconds());
        validatePositive("reversal.retry.max.attempts", getMaxRetryAttempts());
        validatePositive("reversal.retry.delay.seconds", getRetryDelaySeconds());
        validatePositive("monitoring.max.pending.reversals", getMaxPendingReversals());
        validatePositive("monitoring.max.temp.age.minutes", getMaxTempAgeMinutes());
        
        // Together with the positive check above, retry attempts must be in 1..10.
        if (getMaxRetryAttempts() > 10) {
            throw new IllegalArgumentException("Max retry attempts should not exceed 10");
        }
        
        // The range is inclusive, so 0.0 and 1.0 both pass. The default of 0.05 is a fraction,
        // i.e. 5%.
        if (getMaxReversalRateThreshold() < 0.0 || getMaxReversalRateThreshold() > 1.0) {
            throw new IllegalArgumentException("Reversal rate threshold must be between 0.0 and 1.0");
        }
    }
    
    /**
     * Zero is rejected along with negatives.
     */
    private void validatePositive(String propertyName, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Property " + propertyName + " must be positive, got: " + value);
        }
    }
    
    @Override
    public String toString() {
        // Only entries set on this instance are listed; untouched defaults live in the fallback
        // table and do not appear. Sorting keeps the output stable, since Properties iterates in
        // hash order.
        StringBuilder sb = new StringBuilder("ReversalConfig{\n");
        
        // Sort properties by key for consistent output
        properties.entrySet().stream()
            .sorted((e1, e2) -> e1.getKey().toString().compareTo(e2.getKey().toString()))
            .forEach(entry -> 
                sb.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n")
            );
        
        sb.append("}");
        return sb.toString();
    }
}
