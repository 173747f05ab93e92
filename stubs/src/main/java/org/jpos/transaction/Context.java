// Stand-in for the jPOS library's Context (jPOS is not used here): the values a transaction
// participant reads and writes, kept as given.
package org.jpos.transaction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Context implements Serializable {
    private final Map<Object, Object> map = new HashMap<>();

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Object key) {
        return (T) map.get(key);
    }

    public String getString(Object key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }
}
