/*
 * Fans each platform event out to every visitor currently subscribed, so several handlers can sit
 * behind one PlatformEventVisitor. All seven visit overloads share one pattern: they pass the same
 * event object to the same-typed overload of each subscriber. Subscribers are kept in a
 * synchronized, insertion-ordered set that subscribe and unsubscribe change and every dispatch
 * reads. Events therefore reach visitors in the order they subscribed, and a visitor subscribed
 * twice still receives each event once.
 */
package com.lanritec.belvarex.monitor.internal.observability.visitor;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.monitor.internal.observability.event.JobSchedulersMonitorEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.ProcessingIssueEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPExecTimeMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPGeneralMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorInteractionEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.Set;

/**
 * A platform event visitor that dispatches events to subscribed visitors.
 * This is a convenience super class for a {@code PlatformEventVisitor} that forward the events to all subscribed visitors.
 */
public class CompoundPlatformEventVisitor implements PlatformEventVisitor
{
    private static final String VERSION = ModuleVersion.register ("$Id:$");

    /** The set of visitors to which this visitor forwards all events. */
    private final Set<PlatformEventVisitor> visitors = Collections.synchronizedSet (Sets.newLinkedHashSet ());

    /*
     * Forwards any event to all subscribed visitors.
     */
    @Override
    public void visit (final RequestorPassivationEvent aEvent)
    {
        // The synchronized set's forEach holds the set's lock for the whole pass, so a subscribe
        // or unsubscribe from another thread waits until dispatch ends. An exception thrown by one
        // visitor stops delivery to the visitors after it.
        visitors.forEach (k -> k.visit (aEvent));
    }

    @Override
    public void visit (final RequestorActivationEvent aEvent)
    {
        // Same fan-out as the passivation overload; overload resolution picks each subscriber's
        // activation method.
        visitors.forEach (k -> k.visit (aEvent));
    }

    @Override
    public void visit (final RequestorInteractionEvent aEvent)
    {
        visitors.forEach (k -> k.visit (aEvent));
    }

    @Override
    public void visit (final ProcessingIssueEvent aEvent)
    {
        visitors.forEach (k -> k.visit (aEvent));
    }

    @Override
    public void visit (final JobSchedulersMonitorEvent aEvent)
    {
        visitors.forEach (k -> k.visit (aEvent));
    }

    @Override
    public void visit (final QPExecTimeMetricsEvent aEvent)
    {
        visitors.forEach (k -> k.visit (aEvent));
    }

    @Override
    public void visit (final QPGeneralMetricsEvent aEvent)
    {
        visitors.forEach (k -> k.visit (aEvent));
    }

    public boolean subscribe (final PlatformEventVisitor aVisitor)
    {
        // Membership follows the visitor's equals, so adding one already present returns false and
        // leaves its position unchanged.
        return visitors.add (aVisitor);
    }

    public boolean unsubscribe (final PlatformEventVisitor aVisitor)
    {
        // Returns false when the visitor was not subscribed; later events are no longer sent to it
        // once this returns true.
        return visitors.remove (aVisitor);
    }

    @Override
    public String toString ()
    {
        return MoreObjects.toStringHelper (this).add ("visitors", visitors).toString ();
    }
}
