/*
 * Routes each job scheduler event to the listeners registered for its type. Listeners are stored
 * per type in a concurrent map whose values are copy-on-write lists: subscribe fills them and
 * notify reads them. An event of a type that was never subscribed is logged as a warning and
 * dropped.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventProcessingException;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches job scheduler events to the listeners subscribed to the event's type.
 * <p>
 * Failures of individual listeners are collected and reported together after all listeners have been notified.
 */

public final class EventDispatcher 
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper JOBSCHEDULER_LIFECYCLE_LOGGER = new LogHelper("JobSchedulerLifecycle");

    private ConcurrentMap<JobSchedulerEventType, List<JobSchedulerEventListener>> subscriptions 
                                = new ConcurrentHashMap<JobSchedulerEventType, List<JobSchedulerEventListener>>();

    public void subscribe(JobSchedulerEventType type, JobSchedulerEventListener handler)
    {
        // putIfAbsent ensures concurrent first subscribers share one list; the list itself is a
        // CopyOnWriteArrayList, so it may be added to while it is being iterated.
        subscriptions.putIfAbsent(type, new CopyOnWriteArrayList<JobSchedulerEventListener>());
        // get cannot return null after putIfAbsent, because no code in this class removes entries.
        // If two threads subscribe to a new type at once, both add to whichever list won.
        subscriptions.get(type).add(handler);
    }

    public void notify(JobSchedulerEvent aNotification) throws JobSchedulerNotificationException
    {
        if (!subscriptions.containsKey(aNotification.getType()))
        {
            JOBSCHEDULER_LIFECYCLE_LOGGER.warn("Unable to identify Event Type " + aNotification.getType());
            return;
        }
        // Events of a known type reach broadcast even if their list is empty; an empty list runs
        // no listeners and throws nothing.
        broadcast(aNotification);
    }

    private void broadcast(JobSchedulerEvent aNotification) throws JobSchedulerNotificationException
    {
        // Created only on the first failure, so a dispatch in which every listener succeeds
        // allocates nothing and throws nothing.
        JobSchedulerNotificationException exception = null;
        List<JobSchedulerEventListener> list = subscriptions.get(aNotification.getType());
        // The iterator works on a snapshot of the copy-on-write list, so a listener subscribed
        // during this dispatch is not called for this event.
        for (JobSchedulerEventListener handler : list)
        {
            try
            {
                // Only JobSchedulerEventProcessingException is caught; any other exception from a
                // listener ends the loop and skips the remaining listeners.
                handler.process(aNotification);
            }
            catch (JobSchedulerEventProcessingException e)
            {
                if (exception == null)
                {
                    exception = new JobSchedulerNotificationException("Unable to process the Job Scheduler Event");
                }
                // For example, if the second and fourth of four listeners fail, all four still
                // run, and both failures are added in that order before the throw.
                exception.add(e);
            }
        }

        if (exception != null)
        {

            throw exception;
        }
    }

}
