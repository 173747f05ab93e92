/*
 * Hands out one translator instance per acquirer name. It creates the translator on first request
 * and caches it in a static concurrent map, so later calls share the same instance. The recognised
 * names are "Fiserv", "YSP" and "Simulator"; any other name yields null and is not cached.
 */
package org.jpos.tcpay.acquirer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jpos.tcpay.acquirer.fiserv.JposFiservTranslator;
import org.jpos.tcpay.acquirer.simulator.JposSimulatorTranslator;
import org.jpos.tcpay.acquirer.ysp.JposYspTranslator;

public class JposAcquirerTranslatorFactory {
    private static Map<String, JposAcquirerTranslator> translators = new ConcurrentHashMap<>();

    public static JposAcquirerTranslator getJposAcquirerTranslator(String acqName) {

        // acqName must not be null, since ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        if (translators.containsKey(acqName)) {
            return translators.get(acqName);
        }

        switch (acqName) {
            case "Fiserv":
                JposAcquirerTranslator fiserv = new JposFiservTranslator();
                translators.put(acqName, fiserv);
                return fiserv;
            case "YSP":
                JposAcquirerTranslator ysp = new JposYspTranslator();
                translators.put(acqName, ysp);
                return ysp;
            case "Simulator":
                JposAcquirerTranslator simulator = new JposSimulatorTranslator();
                translators.put(acqName, simulator);
                return simulator;
            default:
                return null;
        }

    }
}
