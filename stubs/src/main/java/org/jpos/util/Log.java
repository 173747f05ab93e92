// Stand-in for the jPOS library's Log (jPOS is not used here): levelled messages to standard output,
// with nothing to configure.
package org.jpos.util;

import java.time.LocalDateTime;

public class Log {
    private final String realm;

    public Log() {
        this.realm = getClass().getSimpleName();
    }

    public Log(String realm) {
        this.realm = realm;
    }

    private void print(String level, Object msg, Throwable t) {
        System.out.println(LocalDateTime.now() + " [" + level + "] " + realm + ": " + msg);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }

    public void info(Object msg) {
        print("info", msg, null);
    }

    public void warn(Object msg) {
        print("warn", msg, null);
    }

    public void error(Object msg) {
        print("error", msg, null);
    }

    public void error(Object msg, Throwable t) {
        print("error", msg, t);
    }
}
