/*
 * Sends a periodic ISO 8583 network-management message to the YSP acquirer as a Q2 service.
 * initService reads the enable flag and interval, creates the STAN manager, request builder and
 * channel, and loads the single AcquirerConnection for the acquirer named YSP, failing startup if
 * none is found. startService schedules run at a fixed rate. Each run takes the next STAN, builds
 * and sends the request, and checks the reply, reporting the outcome as one LogEvent at info, warn
 * or error level. The volatile running flag is the only link between the lifecycle methods and the
 * scheduled runs.
 */
package org.jpos.tcpay.service;

import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOMsg;
import org.jpos.q2.QBeanSupport;
import org.jpos.tcpay.acquirer.ysp.YspNetworkManagementStanManager;
import org.jpos.tcpay.acquirer.ysp.YspRequestManager;
import org.jpos.tcpay.connection.YspChannel;
import org.jpos.tcpay.db.HibernateUtil;
import org.jpos.tcpay.db.entity.Acquirer;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.util.LogEvent;

/**
 * YSP Network Management Service
 *
 * Periodically sends Network Management messages to YSP (every 10 minutes by default)
 * and validates the responses.
 *
 * Uses the YSP-specific network management STAN manager.
 *
 * Configuration:
 * - ysp.network.mgmt.enabled: true/false (default: true)
 * - ysp.network.mgmt.interval: interval in seconds (default: 600 = 10 minutes)
 */
public class YspNetworkManagementService extends QBeanSupport implements Runnable {

    /**
     * These objects are created once in initService and reused by every scheduled run.
     */
    private YspNetworkManagementStanManager stanManager;
    private YspRequestManager requestManager;
    private YspChannel channel;
    private AcquirerConnection acquirerConnection;
    private boolean enabled;
    private long intervalSeconds;
    /**
     * The flag is written by the lifecycle thread and read by the executor thread. It starts
     * false, so nothing is sent before startService.
     */
    private volatile boolean running = false;

    @Override
    public void initService() throws ConfigurationException {
        try {
            Configuration cfg = getConfiguration();
            enabled = cfg.getBoolean("ysp.network.mgmt.enabled", true);
            // The interval is read in seconds; the default 600 gives one message every ten
            // minutes. A value of zero or below makes scheduleAtFixedRate throw
            // IllegalArgumentException in startService.
            intervalSeconds = cfg.getLong("ysp.network.mgmt.interval", 600); // 10 minutes default

            stanManager = new YspNetworkManagementStanManager();

            requestManager = new YspRequestManager();
            channel = new YspChannel();

            // Get AcquirerConnection from database
            acquirerConnection = getAcquirerConnectionByName("YSP");
            // A null here means the lookup found no row or several rows. The
            // ConfigurationException thrown is caught by the handler below and rethrown with the
            // same message, which stops deployment.
            if (acquirerConnection == null) {
                throw new ConfigurationException("AcquirerConnection not found for acquirer 'YSP'. " +
                        "Please configure the acquirer connection in the database.");
            }

            getLog().info("YSP Network Management Service initialized");
            getLog().info("Enabled: " + enabled);
            getLog().info("Interval: " + intervalSeconds + " seconds");
            getLog().info("Acquirer: " + acquirerConnection.getAcquirer().getName());
            getLog().info("Host: " + acquirerConnection.getIpAddress() + ":" +
                         acquirerConnection.getPortNumber());
            getLog().info("SSL: " + acquirerConnection.isSsl());
        }  catch (Exception e) {
            getLog().error("Error initializing YSP Network Management Service", e);
            throw new ConfigurationException(e.getMessage(), e);
        }
    }

    @Override
    public void startService() {
        // When the service is disabled, nothing is scheduled and running stays false.
        if (!enabled) {
            getLog().info("YSP Network Management Service is disabled");
            return;
        }

        running = true;
        // Schedule periodic execution
        ScheduledThreadPoolExecutor executor = getScheduledThreadPoolExecutor();
        // An initial delay of 0 sends the first message at start. With a fixed rate, a run longer
        // than the interval delays the next run instead of overlapping it. An exception escaping
        // run would cancel all later runs, which is why run catches everything.
        executor.scheduleAtFixedRate(
            this,
            0, // Initial delay: start immediately
            intervalSeconds,
            TimeUnit.SECONDS
        );

        getLog().info("YSP Network Management Service started - sending messages every " +
                     intervalSeconds + " seconds");
    }

    @Override
    public void stopService() {
        // The schedule itself is not cancelled here; later executions still fire but return at
        // once on the running check in run.
        running = false;

        getLog().info("YSP Network Management Service stopped");
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }

        LogEvent evt = new LogEvent("network-mgmt");
        long startTime = System.currentTimeMillis();

        try {
            // Get next STAN
            String stan = stanManager.getNextStan();
            evt.addMessage("Sending Network Management message, STAN: " + stan);

            // Build Network Management request
            ISOMsg request = requestManager.buildNetworkManagementMessage(stan);

            // Send message and receive response
            ISOMsg response = channel.transceive(request, acquirerConnection);

            long duration = System.currentTimeMillis() - startTime;

            // Validate response
            if (response == null) {
                // transceive can signal no reply either by returning null or by throwing
                // SocketTimeoutException. Both cases are logged as warnings with the elapsed time.
                evt.addMessage("WARNING: No response received (timeout or connection error)");
                evt.addMessage("Duration: " + duration + "ms");
                getLog().warn(evt);
                return;
            }

            // Validate response fields
            boolean valid = validateResponse(request, response, evt);

            evt.addMessage("Duration: " + duration + "ms");

            if (valid) {
                getLog().info(evt);
            } else {
                getLog().warn(evt);
            }

        } catch (SocketTimeoutException e) {
            long duration = System.currentTimeMillis() - startTime;
            evt.addMessage("WARNING: Network Management message timeout, no response received");
            evt.addMessage("Duration: " + duration + "ms");
            getLog().warn(evt);
        } catch (Exception e) {
            // Any other failure, whether in STAN allocation, message building or I/O, is logged at
            // error level and swallowed so later executions keep running.
            evt.addMessage("ERROR: " + e.getMessage());
            evt.addMessage(e);
            getLog().error(evt);
        }
    }

    /**
     * Validate response fields
     */
    private boolean validateResponse(ISOMsg request, ISOMsg response, LogEvent evt) {
        boolean valid = true;

        try {
            // Validate MTI (should be 0810)
            String responseMti = response.getMTI();
            // 0810 is the ISO 8583 network-management response MTI.
            if (!"0810".equals(responseMti)) {
                evt.addMessage("WARNING: Invalid response MTI: " + responseMti + " (expected 0810)");
                valid = false;
            }

            // Validate DE7 (Transmission Date & Time)
            String requestDE7 = request.getString(7);
            // The host must echo DE7 and DE11 unchanged. If the request lacks either field,
            // calling equals on null throws, and the catch below marks the response invalid.
            String responseDE7 = response.getString(7);
            if (!requestDE7.equals(responseDE7)) {
                evt.addMessage("WARNING: DE7 mismatch - Request: " + requestDE7 + ", Response: " + responseDE7);
                valid = false;
            }

            // Validate DE11 (STAN)
            String requestDE11 = request.getString(11);
            String responseDE11 = response.getString(11);
            if (!requestDE11.equals(responseDE11)) {
                evt.addMessage("WARNING: DE11 (STAN) mismatch - Request: " + requestDE11 +
                             ", Response: " + responseDE11);
                valid = false;
            }

            // Check response code (DE39) if present
            String responseCode = response.getString(39);
            // A missing DE39 is not a failure; only a present code other than 00 is.
            if (responseCode != null) {
                evt.addMessage("Response Code (DE39): " + responseCode);
                if (!"00".equals(responseCode)) {
                    evt.addMessage("WARNING: Non-success response code: " + responseCode);
                    valid = false;
                }
            }

            // Get DE70 (Network Management Information Code) from response
            String de70 = response.getString(70);
            if (de70 != null) {
                evt.addMessage("Network Code (DE70): " + de70);
            }

            // All checks run even after one fails, so every mismatch is recorded; the success line
            // is added only when none failed.
            if (valid) {
                evt.addMessage("Network Management message successful - STAN: " + requestDE11);
            }

        } catch (Exception e) {
            evt.addMessage("ERROR validating response: " + e.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Get AcquirerConnection by acquirer name
     * Simple direct database query
     */
    private AcquirerConnection getAcquirerConnectionByName(String acquirerName) {
        EntityManager em = HibernateUtil.getEmf().createEntityManager();
        try {
            // Find acquirer by name
            TypedQuery<Acquirer> acquirerQuery = em.createQuery(
                "SELECT a FROM Acquirer a WHERE a.name = :name",
                Acquirer.class
            );
            acquirerQuery.setParameter("name", acquirerName);
            Acquirer acquirer = acquirerQuery.getSingleResult();

            // Get the single connection for this acquirer
            TypedQuery<AcquirerConnection> connQuery = em.createQuery(
                "SELECT conn FROM AcquirerConnection conn WHERE conn.acquirer = :acquirer",
                AcquirerConnection.class
            );
            connQuery.setParameter("acquirer", acquirer);

            // getSingleResult throws when either query matches zero or several rows. The catch
            // turns that into a logged error and a null return, and the finally block closes the
            // EntityManager on every path.
            return connQuery.getSingleResult();

        } catch (Exception e) {
            getLog().error("Failed to query AcquirerConnection for '" + acquirerName + "'", e);
            return null;
        } finally {
            em.close();
        }
    }
}
