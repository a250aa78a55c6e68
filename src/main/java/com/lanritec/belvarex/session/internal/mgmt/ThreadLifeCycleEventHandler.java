/*
 * Holds a single registry of thread life-cycle listeners grouped by the Event each listener
 * reports, and calls them with the affected IPRThread. Listeners register and unregister
 * themselves here, and triggerEvent runs every listener registered for the given event.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.base.ThreadLifeCycleEventListener;
import com.lanritec.belvarex.session.internal.mgmt.base.ThreadLifeCycleEventListener.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLifeCycleEventHandler 
{
  private static final String VERSION = ModuleVersion.register("$Id: ThreadLifeCycleEventHandler.java 207693 2016-08-11 23:17:59Z JohnRoe $");
  private static final LogHelper oLog = new LogHelper(ThreadLifeCycleEventHandler.class);

  /**
   * The only instance, created eagerly when the class loads.
   */
  final static ThreadLifeCycleEventHandler mInstance = new ThreadLifeCycleEventHandler();

  /**
   * Each event maps to a copy-on-write list, so a listener may be added while the event runs.
   */
  private ConcurrentMap<Event, List<ThreadLifeCycleEventListener>> mEventListeners = new ConcurrentHashMap<Event, List<ThreadLifeCycleEventListener>>();

  private ThreadLifeCycleEventHandler() { }

  public static ThreadLifeCycleEventHandler getInstance() 
  {
    return ThreadLifeCycleEventHandler.mInstance;
  }

  public void addEventListener(ThreadLifeCycleEventListener aListener) 
  {
    Event event = aListener.getEvent();
   
    // putIfAbsent keeps the first installed list when two threads add the first listener for one
    // event.
    List<ThreadLifeCycleEventListener> listeners = mEventListeners.get(event);
    
    if(listeners == null)
    {
      List<ThreadLifeCycleEventListener> newListeners = new CopyOnWriteArrayList<ThreadLifeCycleEventListener>();
      listeners = mEventListeners.putIfAbsent(event, newListeners);
      if(listeners == null)
      {
        listeners = newListeners;
      }
    }
    
    listeners.add(aListener);
  }

  /**
   * The lookup result is dereferenced directly, so only remove listeners whose event already has a
   * list, meaning some listener for that event was added before.
   */
  public void removeEventListener(ThreadLifeCycleEventListener aListener) 
  {
    if(aListener != null)
    {
      mEventListeners.get(aListener.getEvent()).remove(aListener);
    }
  }
  
  /**
   * Iterating a copy-on-write list walks a snapshot, so listeners added during the loop run only
   * on the next trigger. An exception from one listener stops the rest, and an event with no list
   * does nothing.
   */
  public void triggerEvent(Event aEvent, IPRThread aThread)
  {
    List<ThreadLifeCycleEventListener> listeners = mEventListeners.get(aEvent);
    
    if(listeners != null)
    {
      for (ThreadLifeCycleEventListener aListener : listeners) 
      {
        aListener.performEventAction(aThread);
      }
    }
  }
  
}
