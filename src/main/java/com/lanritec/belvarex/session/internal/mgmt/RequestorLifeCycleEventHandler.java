/*
 * Keeps one process-wide registry of requestor life-cycle listeners, grouped by the event each one
 * reports, and sends an event to every listener registered for it. addEventListener creates an
 * event's copy-on-write list the first time that event is seen, removeEventListener takes a
 * listener out of that list, and triggerEvent walks the list. The map and lists are concurrent, so
 * registration, removal and dispatch may run on different threads without extra locking.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Performs events/actions upon requestor life-cycle event.
 *
 */
public class RequestorLifeCycleEventHandler 
{
     private static final String VERSION = ModuleVersion.register("$Id: RequestorLifeCycleEventHandler.java 199694 2016-06-22 10:57:10Z JohnRoe $");
     
     private static final LogHelper oLog = new LogHelper(RequestorLifeCycleEventHandler.class);
     
     /**
      * Built when the class loads; the private constructor leaves this as the only instance, and
      * getInstance returns it.
      */
     static final RequestorLifeCycleEventHandler mInstance = new RequestorLifeCycleEventHandler();
     
     /**
      * Entries are added but never removed, so an event keeps its list, possibly empty, after all
      * of its listeners are removed.
      */
     private ConcurrentMap<RequestorLifeCycleEventListener.Event, List<RequestorLifeCycleEventListener>> mEventListeners = new ConcurrentHashMap<RequestorLifeCycleEventListener.Event, List<RequestorLifeCycleEventListener>>();

     // Private hidden to ensure singleton
     private RequestorLifeCycleEventHandler(){}

     public static RequestorLifeCycleEventHandler getInstance()
     {
          return mInstance;
     }
     
     public void addEventListener(RequestorLifeCycleEventListener aListener)
     {
          // The event is read from the listener itself; removeEventListener finds the list through
          // the same getEvent call.
          RequestorLifeCycleEventListener.Event event = aListener.getEvent();
          List<RequestorLifeCycleEventListener> listeners = mEventListeners.get(event);
          if(listeners == null) 
          {
               List<RequestorLifeCycleEventListener> newListeners = new CopyOnWriteArrayList<RequestorLifeCycleEventListener>();
               // putIfAbsent keeps the first installed list when registrations for one event race.
               listeners = mEventListeners.putIfAbsent(event, newListeners);
               if(listeners == null)
               {
                    listeners = newListeners;
               }
          }
          // The list is copy-on-write, so adding while triggerEvent iterates it is safe.
          listeners.add(aListener);
     }
     
     public void removeEventListener(RequestorLifeCycleEventListener aListener)
     {
          // A null listener is ignored here, whereas addEventListener would throw
          // NullPointerException when calling getEvent on it.
          if(aListener != null)
          {
               List<RequestorLifeCycleEventListener> listeners = mEventListeners.get(aListener.getEvent());
               if(listeners != null)
               {
                    listeners.remove(aListener);
               }
          }
     }
     
     public void triggerEvent(RequestorLifeCycleEventListener.Event aEvent, IPRRequestor aRequestor)
     {
          List<RequestorLifeCycleEventListener> listeners = mEventListeners.get(aEvent);
          // An event with no registered list has nothing to run, so the call returns without
          // action.
          if(listeners != null)
          {
               // Listeners run in registration order on the calling thread.
               for(RequestorLifeCycleEventListener aListener :listeners )
               {
                    try
                    {
                         aListener.performEventAction(aRequestor);
                    }
                    catch(Exception e)
                    {
                         // A failing listener is logged and the rest still run.
                         oLog.warnForced(e, "Exception occured (does not impact functionality) when triggering event %s, for requestor %s, this exception.",aEvent,aRequestor.getId());
                    }
               }
          }
     }
}
