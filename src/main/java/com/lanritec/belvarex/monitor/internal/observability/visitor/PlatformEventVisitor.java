package com.lanritec.belvarex.monitor.internal.observability.visitor;

import com.lanritec.belvarex.monitor.internal.observability.event.JobSchedulersMonitorEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.ProcessingIssueEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPExecTimeMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPGeneralMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorInteractionEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;

/**
 * Visitor for visiting platform system events. <br>
 * The operations defined in this interface represent platform system events for which a dispatcher exists that will invoke the
 * respective {@code visit} method on instances of this interface subscribed to this type of event.<br>
 * This interface is used by dispatchers using the visitor pattern to invoke the respective {@code visit} method with the
 * corresponding event. A dispatcher will invoke the {@code visit} method specific to its represented event.<br>
 * This interface is used to handle platform system events in a uniform fashion.<br>
 * A visitor may use a taxonomy of events for which dedicated visitors methods exist to see only those events that are of
 * interest for that particular visitor. To see more events, events of broader categories can be used as visitor method
 * parameter and events captured by several visitors can re-dispatched by other visitor implementations.
 */
public interface PlatformEventVisitor
{
    /**
     * Visits a passivation event.
     * @param aEvent the passivation event.
     */
    default void visit (final RequestorPassivationEvent aEvent)
    {
        // NOP
    }

    /**
     * Visits an activation event.
     * @param aEvent the activation event.
     */
    default void visit (final RequestorActivationEvent aEvent)
    {
        // NOP
    }

    /**
     * Visits an interaction event.
     * @param aEvent the interaction event.
     */
    default void visit (final RequestorInteractionEvent aEvent)
    {
        // NOP
    }

    /**
     * Visits a processing issue event.
     * @param aEvent the processing issue event.
     */
    default void visit (final ProcessingIssueEvent aEvent)
    {
        // NOP
    }

    /**
     * Visits a job schedulers event.
     * @param aEvent the job schedulers event.
     */
    default void visit (final JobSchedulersMonitorEvent aEvent)
    {
        // NOP
    }

    /**
     * Visits an QP metric event.
     * @param aEvent the QP metric event.
     */
    default void visit (final QPExecTimeMetricsEvent aEvent)
    {
        // NOP
    }

    /**
     * Visits a QP general metrics event.
     * @param aEvent the general metrics event.
     */
    default void visit (final QPGeneralMetricsEvent aEvent)
    {
        // NOP
    }

}
