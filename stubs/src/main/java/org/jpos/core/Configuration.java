// Stand-in for the jPOS library's Configuration (jPOS is not used here): typed reads with defaults.
package org.jpos.core;

public interface Configuration {
    String get(String name, String def);

    default int getInt(String name, int def) {
        String v = get(name, null);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    default long getLong(String name, long def) {
        String v = get(name, null);
        return v == null ? def : Long.parseLong(v.trim());
    }

    default boolean getBoolean(String name, boolean def) {
        String v = get(name, null);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }
}
