/*
 * A singleton that formats a snapshot of all live threads. Each thread gets a header line with its
 * quoted name, daemon flag, priority, id and state, then one "at" line per stack frame and a blank
 * line.
 */
package com.lanritec.belvarex.exec.external.timers;

import java.util.Map;

/**
 * Builds the text of a thread dump of this JVM: every live thread with its state and stack.
 */
public class ThreadDumpHelper {

    private static final ThreadDumpHelper oInstance = new ThreadDumpHelper();

    public static ThreadDumpHelper getInstance() {
        return oInstance;
    }

    public StringBuilder requestThreadDump() {
        StringBuilder sb = new StringBuilder(4096);
        // Threads come in the order of the map Thread.getAllStackTraces returns, so they are not
        // sorted; a new builder is returned on each call.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            sb.append('"').append(thread.getName()).append('"');
            if (thread.isDaemon()) sb.append(" daemon");
            sb.append(" prio=").append(thread.getPriority());
            sb.append(" id=").append(thread.getId());
            sb.append(' ').append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                sb.append("\tat ").append(element).append('\n');
            }
            sb.append('\n');
        }
        return sb;
    }
}
