// Stand-in for the jPOS library's ConfigurationException (jPOS is not used here).
package org.jpos.core;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
