// Stand-in for the jPOS Q2 container's QBeanSupport (jPOS is not used here): a service's
// configuration, its init/start/stop life cycle, a log and a scheduler.
package org.jpos.q2;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.util.Log;

public abstract class QBeanSupport {
    private Configuration cfg;
    private final Log log = new Log(getClass().getSimpleName());
    private ScheduledThreadPoolExecutor executor;
    private boolean initialized;

    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        this.cfg = cfg;
    }

    public Configuration getConfiguration() {
        return cfg;
    }

    public Log getLog() {
        return log;
    }

    public synchronized ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
        }
        return executor;
    }

    /** A failing initService is logged, and the bean then stays down. */
    public void init() {
        try {
            initService();
            initialized = true;
        } catch (Exception e) {
            log.warn("init failed: " + e.getMessage());
        }
    }

    public void start() {
        if (!initialized) {
            return;
        }
        try {
            startService();
        } catch (Exception e) {
            log.error("start failed", e);
        }
    }

    public void stop() {
        try {
            stopService();
        } catch (Exception e) {
            log.error("stop failed", e);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    protected void initService() throws Exception {
    }

    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }
}
