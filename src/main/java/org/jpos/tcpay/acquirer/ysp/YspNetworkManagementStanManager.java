/*
 * Issues STANs from 990000 to 999999 in a thread-safe cycle, each formatted as six digits.
 */
package org.jpos.tcpay.acquirer.ysp;

import java.util.concurrent.atomic.AtomicInteger;

public class YspNetworkManagementStanManager {

    private static final int MIN_STAN = 990000;
    private static final int MAX_STAN = 999999;
    private final AtomicInteger currentStan = new AtomicInteger(MIN_STAN);

    public String getNextStan() {
        // Get the next value (before update)
        int nextValue = currentStan.getAndUpdate(current -> {
            // getAndUpdate returns the value from before the update, so the first call yields
            // "990000". After "999999" is handed out, the next call returns "990000" again.
            if (current >= MAX_STAN) {
                return MIN_STAN;
            }
            return current + 1;
        });
        return String.format("%06d", nextValue);
    }

    public String getCurrentStan() {
        return String.format("%06d", currentStan.get());
    }

    public void reset() {
        currentStan.set(MIN_STAN);
    }
}
