// Stand-in for the jPOS library's Configurable (jPOS is not used here).
package org.jpos.core;

public interface Configurable {
    void setConfiguration(Configuration cfg) throws ConfigurationException;
}
