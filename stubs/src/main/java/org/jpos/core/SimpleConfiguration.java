// Stand-in for the jPOS library's SimpleConfiguration (jPOS is not used here): a configuration held
// in a map.
package org.jpos.core;

import java.util.HashMap;
import java.util.Map;

public class SimpleConfiguration implements Configuration {
    private final Map<String, Object> props = new HashMap<>();

    public void put(String name, Object value) {
        props.put(name, value);
    }

    @Override
    public String get(String name, String def) {
        Object v = props.get(name);
        return v == null ? def : v.toString();
    }
}
