package org.jpos.util;

import java.time.LocalDateTime;

/**
 * The switch's logger: every line goes to standard output with a timestamp.
 */
public class AppLogger {

    public void log(String msg) {
        System.out.println(LocalDateTime.now() + " " + msg);
    }

    public void log(String tag, String msg) {
        log("[" + tag + "] " + msg);
    }

    public void log(LogEvent evt) {
        log(evt.toString());
    }

    public void log(Exception e) {
        exceptionLog(e);
    }

    public void exceptionLog(Exception e) {
        log("Exception: " + e);
        e.printStackTrace(System.out);
    }
}
