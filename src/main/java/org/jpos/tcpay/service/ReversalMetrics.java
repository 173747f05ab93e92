/*
 * Keeps in-memory counts of reversal outcomes and judges reversal health from those counts plus
 * figures queried through TransactionAuxUtils. Callers report each reversal through the record
 * methods, which bump atomic totals and per-reason maps. checkReversalHealth combines the live
 * pending and stale-temp counts with a reversal rate, stores them in volatile fields, and alerts
 * when a threshold is crossed. startPeriodicHealthChecks runs that check on one scheduler thread,
 * so caller threads and that thread share the counters. The counts build up from construction and
 * are never reset; shutdown stops the scheduler and logs a final summary.
 */
package org.jpos.tcpay.service;

import java.time.LocalDateTime;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jpos.util.AppLogger;

/**
 * Monitoring and metrics for reversal system operations.
 * Provides real-time monitoring of reversal success/failure rates,
 * system health checks, and operational alerts.
 */
public class ReversalMetrics {
    
    private final AppLogger logger = new AppLogger();
    private final TransactionAuxUtils transactionAuxUtils;
    /**
     * The scheduler is created with the object but only gets work from startPeriodicHealthChecks.
     * Once it is running, shutdown is the only place that stops it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    
    // Health check thresholds
    private static final int MAX_PENDING_REVERSALS = 10;
    /**
     * Passed to countStaleTemps as the age limit in minutes. The system counts as healthy only
     * when that query finds zero stale temps.
     */
    private static final int MAX_TEMP_AGE_MINUTES = 10;
    /**
     * Compared against a fraction, not a percentage: 0.05 allows 5 reversals per 100 transactions.
     */
    private static final double MAX_REVERSAL_RATE_THRESHOLD = 0.05; // 5%
    /**
     * Used as both the initial delay and the period of the scheduled check.
     */
    private static final int MONITORING_INTERVAL_SECONDS = 60;
    
    // Metrics counters
    private final AtomicInteger reversalsInitiated = new AtomicInteger(0);
    private final AtomicInteger reversalsCompleted = new AtomicInteger(0);
    private final AtomicInteger reversalsFailed = new AtomicInteger(0);
    private final AtomicInteger reversalsTimedOut = new AtomicInteger(0);
    /**
     * Sums durations reported by recordReversalCompleted only. getAverageReversalDuration divides
     * it by reversalsCompleted.
     */
    private final AtomicLong totalReversalDuration = new AtomicLong(0);
    
    // Reason-based metrics
    private final ConcurrentHashMap<String, AtomicInteger> reversalsByReason = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicInteger> reversalFailuresByReason = new ConcurrentHashMap<>();
    
    // Health monitoring
    private volatile int lastPendingReversalsCount = 0;
    /**
     * The volatile fields are written by whichever thread runs the health check and read by
     * getMetricsSummary. They keep the values from the last successful check.
     */
    private volatile int lastStaleTempsCount = 0;
    private volatile double lastReversalRate = 0.0;
    /**
     * This starts at construction time, so a summary taken before any check reports when the
     * object was created.
     */
    private volatile LocalDateTime lastHealthCheck = LocalDateTime.now();
    
    public ReversalMetrics(TransactionAuxUtils transactionAuxUtils) {
        this.transactionAuxUtils = transactionAuxUtils;
        // Seeding the known reasons means summaries list them at zero before any reversal occurs.
        initializeReasonCounters();
    }
    
    private void initializeReasonCounters() {
        // Initialize counters for common reversal reasons
        reversalsByReason.put("STALE_TRANSACTION_CLEANUP", new AtomicInteger(0));
        reversalsByReason.put("RESPONSE_TIMEOUT", new AtomicInteger(0));
        reversalsByReason.put("CONNECTION_LOST_RECOVERY", new AtomicInteger(0));
        reversalsByReason.put("SYSTEM_STARTUP_CLEANUP", new AtomicInteger(0));
        reversalsByReason.put("DATABASE_ERROR_RECOVERY", new AtomicInteger(0));
        reversalsByReason.put("MANUAL_CLEANUP", new AtomicInteger(0));
        
        // putAll copies the keys together with the same AtomicInteger objects. replaceAll then
        // gives each key its own counter; without it, a failure would also raise the initiated
        // count for that reason.
        reversalFailuresByReason.putAll(reversalsByReason);
        reversalFailuresByReason.replaceAll((k, v) -> new AtomicInteger(0));
    }
    
    /**
     * Records that a reversal has been initiated
     */
    public void recordReversalInitiated(String reason) {
        reversalsInitiated.incrementAndGet();
        // computeIfAbsent on a ConcurrentHashMap is atomic, so threads reporting a new reason at
        // the same moment share one counter. A null reason throws, because ConcurrentHashMap
        // rejects null keys.
        reversalsByReason.computeIfAbsent(reason, k -> new AtomicInteger(0)).incrementAndGet();
        
        logger.log("Reversal initiated - Reason: " + reason + 
                  ", Total initiated: " + reversalsInitiated.get());
    }
    
    /**
     * Records that a reversal has been completed successfully
     */
    public void recordReversalCompleted(String reason, long durationMs) {
        // The reason is only logged here; completions are not counted per reason.
        reversalsCompleted.incrementAndGet();
        totalReversalDuration.addAndGet(durationMs);
        
        logger.log("Reversal completed - Reason: " + reason + 
                  ", Duration: " + durationMs + "ms" +
                  ", Total completed: " + reversalsCompleted.get());
    }
    
    /**
     * Records that a reversal has failed
     */
    public void recordReversalFailed(String reason, String errorCode) {
        reversalsFailed.incrementAndGet();
        reversalFailuresByReason.computeIfAbsent(reason, k -> new AtomicInteger(0)).incrementAndGet();
        
        logger.log("Reversal failed - Reason: " + reason + 
                  ", Error: " + errorCode +
                  ", Total failed: " + reversalsFailed.get());
    }
    
    /**
     * Records that a reversal has timed out
     */
    public void recordReversalTimedOut(String reason) {
        reversalsTimedOut.incrementAndGet();
        // Each timeout is also counted as a failure with code TIMEOUT, so reversalsFailed includes
        // timeouts and two log lines are written.
        recordReversalFailed(reason, "TIMEOUT");
        
        logger.log("Reversal timed out - Reason: " + reason + 
                  ", Total timeouts: " + reversalsTimedOut.get());
    }
    
    /**
     * Performs health check for reversal system
     * @return ReversalHealthStatus with current system status
     */
    public ReversalHealthStatus checkReversalHealth() {
        try {
            // Get current pending reversals count
            int pendingReversals = transactionAuxUtils.countPendingReversals();
            
            // Get current stale temps count
            int staleTemps = transactionAuxUtils.countStaleTemps(MAX_TEMP_AGE_MINUTES);
            
            // Calculate current reversal rate
            double reversalRate = calculateReversalRate();
            
            // Update tracking variables
            lastPendingReversalsCount = pendingReversals;
            // If either query above throws, these fields keep the values from the previous check.
            lastStaleTempsCount = staleTemps;
            lastReversalRate = reversalRate;
            lastHealthCheck = LocalDateTime.now();
            
            // Determine health status
            boolean isHealthy = pendingReversals <= MAX_PENDING_REVERSALS &&
                              staleTemps == 0 &&
                              reversalRate >= 0 && reversalRate <= MAX_REVERSAL_RATE_THRESHOLD;
            
            // Success rate and average duration are read from the counters at this moment, not
            // from the queries above.
            ReversalHealthStatus status = new ReversalHealthStatus(
                isHealthy, pendingReversals, staleTemps, reversalRate,
                getReversalSuccessRate(), getAverageReversalDuration()
            );
            
            // Log health status
            if (!isHealthy) {
                logger.log("HEALTH CHECK FAILED: " + status);
                alertOperations("Reversal system health check failed: " + status.toString());
            } else {
                logger.log("Health check passed: " + status);
            }
            
            return status;
            
        } catch (Exception e) {
            logger.log("Error during health check: " + e.getMessage());
            logger.exceptionLog(e);
            // Every numeric field is set to -1 to mark that no figures were obtained.
            return new ReversalHealthStatus(false, -1, -1, -1, -1, -1);
        }
    }
    
    /**
     * Starts periodic health monitoring
     */
    public void startPeriodicHealthChecks() {
        // The first check runs 60 seconds after this call, then every 60 seconds on the single
        // scheduler thread.
        scheduler.scheduleAtFixedRate(
            this::checkReversalHealth,
            MONITORING_INTERVAL_SECONDS,
            MONITORING_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
        
        logger.log("Started periodic reversal health checks every " + 
                  MONITORING_INTERVAL_SECONDS + " seconds");
    }
    
    /**
     * Calculates current reversal rate
     */
    private double calculateReversalRate() {
        try {
            TransactionAuxUtils.TransactionStatistics stats = transactionAuxUtils.getTransactionStatistics();
            // The denominator is the last 24 hours of successful plus failed transactions. The
            // numerator counts every reversal initiated since this object was created. For
            // example, 3 reversals over 60 successful and 40 failed transactions gives 3 / 100 =
            // 0.03.
            long totalTransactions = stats.successfulTransactions24h + stats.failedTransactions24h;
            int totalReversals = reversalsInitiated.get();
            
            if (totalTransactions == 0) {
                // With no transactions the rate is 0.0 even if reversals were initiated.
                return 0.0;
            }
            
            return (double) totalReversals / totalTransactions;
        } catch (Exception e) {
            logger.log("Error calculating reversal rate: " + e.getMessage());
            return -1.0; // Indicate error condition
        }
    }
    
    /**
     * Gets reversal success rate percentage
     */
    public double getReversalSuccessRate() {
        int initiated = reversalsInitiated.get();
        // With nothing initiated the rate reports 100.0 rather than dividing by zero.
        if (initiated == 0) {
            return 100.0;
        }
        
        int completed = reversalsCompleted.get();
        // For example, 4 initiated and 3 completed gives 3 / 4 * 100 = 75.0.
        return (double) completed / initiated * 100.0;
    }
    
    /**
     * Gets average reversal duration in milliseconds
     */
    public double getAverageReversalDuration() {
        int completed = reversalsCompleted.get();
        if (completed == 0) {
            return 0.0;
        }
        
        // For example, 900 ms in total over 3 completions gives 300.0.
        return (double) totalReversalDuration.get() / completed;
    }
    
    /**
     * Gets comprehensive metrics summary
     */
    public ReversalMetricsSummary getMetricsSummary() {
        return new ReversalMetricsSummary(
            reversalsInitiated.get(),
            reversalsCompleted.get(),
            reversalsFailed.get(),
            reversalsTimedOut.get(),
            getReversalSuccessRate(),
            getAverageReversalDuration(),
            lastPendingReversalsCount,
            lastStaleTempsCount,
            lastReversalRate,
            new ConcurrentHashMap<>(reversalsByReason),
            new ConcurrentHashMap<>(reversalFailuresByReason),
            lastHealthCheck
        );
    }
    
    /**
     * Alerts operations team of critical issues
     */
    private void alertOperations(String message) {
        logger.log("OPERATIONS ALERT: " + message);
        
        // Also print to stderr for visibility
        System.err.println("REVERSAL SYSTEM ALERT: " + message);
    }
    
    /**
     * Shuts down the metrics monitoring
     */
    public void shutdown() {
        // Stops new runs and waits up to 30 seconds for a running check. After that wait, or on
        // interrupt, the running check is interrupted.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
        
        // The summary is logged after the scheduler has stopped, so no scheduled check changes the
        // health fields during this call.
        logger.log("Final reversal metrics: " + getMetricsSummary());
    }
    
    /**
     * Health status data class
     */
    public static class ReversalHealthStatus {
        /**
         * The health status is an immutable snapshot. reversalRate is a fraction, while
         * successRate is already a percentage.
         */
        public final boolean isHealthy;
        public final int pendingReversals;
        public final int staleTemps;
        public final double reversalRate;
        public final double successRate;
        public final double averageDuration;
        
        public ReversalHealthStatus(boolean isHealthy, int pendingReversals, int staleTemps,
                                  double reversalRate, double successRate, double averageDuration) {
            this.isHealthy = isHealthy;
            this.pendingReversals = pendingReversals;
            this.staleTemps = staleTemps;
            this.reversalRate = reversalRate;
            this.successRate = successRate;
            this.averageDuration = averageDuration;
        }
        
        @Override
        public String toString() {
            return String.format(
                "ReversalHealthStatus{healthy=%s, pendingReversals=%d, staleTemps=%d, " +
                "reversalRate=%.2f%%, successRate=%.2f%%, avgDuration=%.2fms}",
                isHealthy, pendingReversals, staleTemps, reversalRate * 100, 
                successRate, averageDuration
            );
        }
    }
    
    /**
     * Metrics summary data class
     */
    public static class ReversalMetricsSummary {
        /**
         * The counts are cumulative since the metrics object was built. The pending, stale and
         * rate fields come from the last successful health check.
         */
        public final int reversalsInitiated;
        public final int reversalsCompleted;
        public final int reversalsFailed;
        public final int reversalsTimedOut;
        public final double successRate;
        public final double averageDuration;
        public final int pendingReversals;
        public final int staleTemps;
        public final double reversalRate;
        public final ConcurrentHashMap<String, AtomicInteger> reversalsByReason;
        public final ConcurrentHashMap<String, AtomicInteger> failuresByReason;
        public final LocalDateTime lastHealthCheck;
        
        public ReversalMetricsSummary(int initiated, int completed, int failed, int timedOut,
                                    double successRate, double averageDuration, int pending,
                                    int stale, double reversalRate,
                                    ConcurrentHashMap<String, AtomicInteger> byReason,
                                    ConcurrentHashMap<String, AtomicInteger> failuresByReason,
                                    LocalDateTime lastHealthCheck) {
            this.reversalsInitiated = initiated;
            this.reversalsCompleted = completed;
            this.reversalsFailed = failed;
            this.reversalsTimedOut = timedOut;
            this.successRate = successRate;
            this.averageDuration = averageDuration;
            this.pendingReversals = pending;
            this.staleTemps = stale;
            this.reversalRate = reversalRate;
            this.reversalsByReason = byReason;
            this.failuresByReason = failuresByReason;
            this.lastHealthCheck = lastHealthCheck;
        }
        
        @Override
        public String toString() {
            return String.format(
                "ReversalMetrics{initiated=%d, completed=%d, failed=%d, timedOut=%d, " +
                "successRate=%.2f%%, avgDuration=%.2fms, pending=%d, stale=%d, " +
                "reversalRate=%.2f%%, lastCheck=%s}",
                reversalsInitiated, reversalsCompleted, reversalsFailed, reversalsTimedOut,
                successRate, averageDuration, pendingReversals, staleTemps,
                reversalRate * 100, lastHealthCheck
            );
        }
    }
}
