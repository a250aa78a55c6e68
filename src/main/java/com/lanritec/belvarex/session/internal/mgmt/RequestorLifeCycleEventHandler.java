package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Performs events/actions upon requestor life-cycle event.
 *
 */
public class RequestorLifeCycleEventHandler 
{
     private static final String VERSION = ModuleVersion.register("$Id: RequestorLifeCycleEventHandler.java 199694 2016-06-22 10:57:10Z JohnRoe $");
     
     private static final LogHelper oLog = new LogHelper(RequestorLifeCycleEventHandler.class);
     
     static final RequestorLifeCycleEventHandler mInstance = new RequestorLifeCycleEventHandler();
     
     private ConcurrentMap<RequestorLifeCycleEventListener.Event, List<RequestorLifeCycleEventListener>> mEventListeners = new ConcurrentHashMap<RequestorLifeCycleEventListener.Event, List<RequestorLifeCycleEventListener>>();

     // Private hidden to ensure singleton
     private RequestorLifeCycleEventHandler(){}

     public static RequestorLifeCycleEventHandler getInstance()
     {
          return mInstance;
     }
     
     public void addEventListener(RequestorLifeCycleEventListener aListener)
     {
          RequestorLifeCycleEventListener.Event event = aListener.getEvent();
          List<RequestorLifeCycleEventListener> listeners = mEventListeners.get(event);
          if(listeners == null) 
          {
               listeners = new ArrayList<RequestorLifeCycleEventListener>();
               // The check and put are separate steps, so two concurrent first registrations for
               // one event can each install a list and one listener is lost.
               mEventListeners.put(event, listeners);
          }
          // The list is a plain ArrayList; adding while triggerEvent iterates it can throw
          // ConcurrentModificationException.
          listeners.add(aListener);
     }
     
     public void removeEventListener(RequestorLifeCycleEventListener aListener)
     {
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
