/*
 * Receives presence session state change events and turns each batch into one adjustment of the
 * shared requestor counter. onEvent casts the event to PresenceSessionStateChangeEvent and sums
 * the signed state change of every entry. It passes a nonzero total to the injected service's
 * updateSessionCount. The service subscribes this listener to the event bus during its initialize
 * call.
 */
package com.lanritec.platform.presence.sessionconcurrency.system;

import com.google.inject.Inject;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.platform.presence.IPresenceSessionStateChange;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;

import java.util.List;

public class ConcurrentBrowserRequestorStateChangeListener implements EventSubscriber
{

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ConcurrentBrowserRequestorStateChangeListener.class);

    /**
     * Service that receives the net change; it is set once, through the constructor.
     */
    ConcurrentBrowserRequestorsService mConcurrentHttpSessionService; 
    
    @Inject
    public ConcurrentBrowserRequestorStateChangeListener(ConcurrentBrowserRequestorsService aConcurrentHttpSessionService) {
        this.mConcurrentHttpSessionService=aConcurrentHttpSessionService;
    }
    
    @Override
    public void onEvent(Object aEvent)
    {
        PresenceSessionStateChangeEvent event = (PresenceSessionStateChangeEvent)aEvent;

        List<IPresenceSessionStateChange> stateChanges = event.getStateChanges();

        // Net change of the whole batch: entries of +1, +1 and -1 give 1, so one update of 1 is
        // sent instead of three.
        int count = 0;
        for (IPresenceSessionStateChange entry : stateChanges)
        {
            count = count + entry.getStateChange();
        }

        // A batch that nets to zero makes no call to the counter at all.
        if (count != 0)
        {
            oLog.debug("Concurrent browser requestors event is triggred to add [%s] to the counter", count);
            
            mConcurrentHttpSessionService.updateSessionCount(count);
        }

    }

}
