/*
 * Wraps a session tracer whose every method throws, except getTargetRequestorId, in
 * SafeTracerSession. It checks that trace calls return normally, while queries hand on their value
 * or their exception.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The session a rule watch shares among the requestors that run the rule: a failing trace call
 * must not break the requestor's own work, while the other calls report as they are.
 */
public class SafeTracerSessionTest {

    private static IMultiRequestorSessionTracer failingSession() {
        return (IMultiRequestorSessionTracer) Proxy.newProxyInstance(IMultiRequestorSessionTracer.class.getClassLoader(),
            new Class<?>[] { IMultiRequestorSessionTracer.class }, (proxy, method, args) -> {
                // The proxy answers this one method with HABC and throws IllegalStateException for
                // all others.
                if (method.getName().equals("getTargetRequestorId"))
                    return "HABC";
                throw new IllegalStateException("queue closed");
            });
    }

    @Test
    public void aFailingTraceCallStaysInTheTracer() {
        SafeTracerSession session = new SafeTracerSession(failingSession());
        // Both trace calls reach the throwing proxy and still return normally.
        session.traceActivityStepSkip("3");
        session.traceDataPageEnd();
        assertEquals("HABC", session.getTargetRequestorId());
        try {
            // A query is not shielded, so the proxy's IllegalStateException reaches the caller.
            session.getEventQueueDepth();
            fail("a query of the session passes its failure on");
        } catch (IllegalStateException expected) {
        }
    }
}
