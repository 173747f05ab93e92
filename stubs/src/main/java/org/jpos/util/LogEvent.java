// Stand-in for the jPOS library's LogEvent (jPOS is not used here): a tagged list of messages that a
// logger prints.
package org.jpos.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jpos.iso.ISOMsg;

public class LogEvent {
    private final String tag;
    private final List<Object> messages = new ArrayList<>();

    public LogEvent(String tag) {
        this.tag = tag;
    }

    public void addMessage(Object msg) {
        messages.add(msg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (Object m : messages) {
            sb.append("\n  ");
            if (m instanceof Throwable) {
                StringWriter sw = new StringWriter();
                ((Throwable) m).printStackTrace(new PrintWriter(sw));
                sb.append(sw);
            } else if (m instanceof ISOMsg) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((ISOMsg) m).dump(new PrintStream(out), "  ");
                sb.append(out);
            } else {
                sb.append(m);
            }
        }
        return sb.append("\n</").append(tag).append(">").toString();
    }
}
