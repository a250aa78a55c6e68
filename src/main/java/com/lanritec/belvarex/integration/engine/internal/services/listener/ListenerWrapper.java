/*
 * Starts, stops and winds up service listeners in one of two modes, fixed once for the class. On
 * the web tier each listener runs on its own daemon thread. Otherwise the listener is scheduled
 * through the resource adapter client under its state id. launchListener builds the listener, runs
 * setup, creates its ListenerStateImpl, registers it with ListenerStateManagerImpl and then runs
 * init. stopListener and processLoopExit later drive that state to stopping, sleeping or disabled,
 * and remove it from the manager. The state object is shared with the listener through its state
 * field and is also the lock for stopping.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;

import java.util.HashMap;
import java.util.Map;

public class ListenerWrapper
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Sample Software Ltd.";

	public static final String VERSION = ModuleVersion.register("$Id: ListenerWrapper.java,v 1.21 2006/05/17 20:28:11 jdoe Exp $");

    private static LogHelper oLog = new LogHelper(ListenerWrapper.class);
	/**
	 * Computed once, when the class loads, from the loading thread's ThreadInEtier.get(), so every
	 * later call takes the same branch.
	 */
	private static boolean webTier = !ThreadInEtier.get();

	
    public static ListenerStateImpl launchListener (PRThread aPRThread, ListenerStateImpl aListenerState)
        throws PRException
    {
    	// Relaunches from an existing state's page and Java class; the result is a new state
    	// object.
    	return launchListener(aPRThread, aListenerState.getPage(), aListenerState.getListenerJavaClass());
    }
    
    
    public static ListenerStateImpl launchListener (PRThread aPRThread, ClipboardPage aListenerPage, String aJavaClassName)
        throws PRException
    {
    	ListenerStateImpl ls = null;

		ServiceListenerBaseImpl lb = ServiceListenerBaseImpl.getInstance(aListenerPage, aJavaClassName);
		String typeTag = lb.getTypeTag();

		lb.setup(aPRThread);        // call developer implemented

        if (webTier)
        {
			// The thread is renamed below before ListenerStateImpl copies its name as the id, so the
			// id carries the prefix.
			Thread thread = new Thread(lb);
			thread.setDaemon(true); // listener threads are daemon threads

			// With tag "JMS" and a thread named "Thread-7" the name becomes "JMS-Thread-7"; with a
			// null or empty tag it becomes "Listener-Thread-7".
			if (typeTag!=null && typeTag.length() > 0)
			{
				// if the description prepends tag, add it
				thread.setName(new StringBuffer().append(lb.getTypeTag()).append("-").append(thread.getName()).toString());
		    }
		    else
		    {
				thread.setName(new StringBuffer().append("Listener-").append(thread.getName()).toString());
			}

			ls = new ListenerStateImpl(thread, aListenerPage, aJavaClassName);
			lb.state = ls;	// make its state available to the lb thread
            ls.setStateRunning();
			ls.setListener(lb);
			// The state is registered before init runs, so if init fails it stays in the manager,
			// marked disabled.
			ListenerStateManagerImpl.getInstance().addListener(ls);

			try
			{
				lb.init();  // call developer implemented
			}
			catch (Exception ex)
			{
				String msg = new StringBuffer().append("Failed to start listener: ")
													.append(ls.getListenerKeyDescription())
													.append(", ")
													.append(ex.toString()).toString();
				oLog.error(msg);
				lb.cleanup(); // call developer implemented
				ls.setStateDisabled();
				throw new PRException(ex.toString());
        	}

			// The thread starts only after init succeeds; a failing init instead gets cleanup and
			// a PRException carrying only the exception's toString().
			thread.start();
		}
        else
        {
            // Without a thread, the id prefix is set on the state after it is built.
            ls = new ListenerStateImpl(lb, aListenerPage, aJavaClassName);
            lb.state = ls;	// make its state available to the lb thread

            if (typeTag!=null && typeTag.length() > 0)
            {
                // if the description prepends tag, add it
                ls.setListenerStateID(new StringBuffer().append(typeTag).append("-").append(ls.getListenerStateId()).toString());
            }
            else
            {
                ls.setListenerStateID(new StringBuffer().append("Listener-").append(ls.getListenerStateId()).toString());
            }

            ls.setStateRunning();
            // The state passes through running to sleeping; the adapter's schedule wakes it.
            ls.setStateSleeping();  // will start running after receiving request
			ListenerStateManagerImpl.getInstance().addListener(ls);

			try
			{
				lb.init();  // call developer implemented
			}
			catch (Exception ex)
			{
				String msg = new StringBuffer().append("Failed to launch listener: ")
													.append(ls.getListenerKeyDescription())
													.append(", ")
													.append(ex.toString()).toString();
				oLog.error(msg);
				lb.cleanup(); // call developer implemented
				// Unlike the web-tier branch, the state is not set disabled before rethrowing.
				throw new PRException(ex.toString());
        	}

        	// JMS MDB listeners are not scheduled with the resource adapter; just return.
			if (ls.isMDB())
				return ls;
						
			HashMap hmIn = new HashMap();
			String useCMT = aListenerPage.getString("pyUseCMT");

			// ExecutionPeriod is the wakeup interval boxed as a Long. ClientID is the prefixed
			// state id that a later Cancel must match. UseCMT is the raw pyUseCMT string.
			hmIn.put("ExecutionPeriod", new Long(lb.getWakeupInterval()));
			hmIn.put("ClientID", ls.getListenerStateId());
			hmIn.put("UseCMT", useCMT);

			callRAClient("Execute", hmIn);
        }

		return ls;
    }


    /**
     * Returns "" when stopping proceeds, or a message when there is nothing to stop; cleanup has
     * already run in either case.
     */
    public static String stopListener (ListenerStateImpl ls)
        throws Exception
    {
        if (ls == null)
            return "Listener state is null";

		((ServiceListenerBaseImpl)ls.getListener()).cleanup();  // call developer implemented
        
        if (webTier)
        {
            // The reference is weak, so it yields null once the thread is collected.
            Thread thread = (Thread)ls.getWeakThread().get();

            if (thread == null || !thread.isAlive()) 
            {
            	ListenerStateManagerImpl.getInstance().removeListener(ls.getListenerStateId());
                return "Listener thread is not running";
        	}
        
        	// A sleeping thread is interrupted as well as marked stopping, so it wakes; a running
        	// one is only marked.
        	synchronized(ls)
	        {
	            if (ls.isSleeping())
	            {
                    ls.setStateStopping();
                    thread.interrupt();
	            }
				else
				{
	                ls.setStateStopping();
				}
	        }
        }
        else
        {
        	synchronized(ls)
	        {
                HashMap hmIn = new HashMap();
                hmIn.put("ClientID", ls.getListenerStateId());
                callRAClient("Cancel", hmIn);
                // Here the state leaves the manager at once; on the web tier that happens in
                // processLoopExit.
                ListenerStateManagerImpl.getInstance().removeListener(ls.getListenerStateId());
	        }
        }

		return ""; // empty string indicate listener thread will be stopped
    }
    

	/**
	 * Called when a listener pass ends. If the state is neither disabled nor stopping, the web
	 * tier disables it, and otherwise a running or restarting listener goes back to sleeping and
	 * stays scheduled. If it is disabled or stopping, the adapter schedule is cancelled (off the
	 * web tier) and the state is removed.
	 */
	protected static void processLoopExit (ListenerStateImpl ls)
		throws Exception
	{
		if (ls.getCurrentState() != ListenerStateImpl.STATE_DISABLED && ls.getCurrentState() != ListenerStateImpl.STATE_STOPPING)
		{
			if (webTier)
			{
		        ls.setStateDisabled();
			}
			else
			{
					if (ls.getCurrentState() == ListenerStateImpl.STATE_RUNNING || ls.getCurrentState() == ListenerStateImpl.STATE_RESTARTING)
						ls.setStateSleeping();
			}
		}
		else
		{
            if (! webTier)
            {
				HashMap hmIn = new HashMap();
				hmIn.put("ClientID", ls.getListenerStateId());
				
				callRAClient("Cancel", hmIn);
            }

			ListenerStateManagerImpl.getInstance().removeListener(ls.getListenerStateId());
		}
	}
	
	
    private static void callRAClient(String aFunction, Map aParams)
            throws PRException
    {
        RAClient cl = null;

        try {
			// Any failure here, including from the container or the call, is logged and rethrown
			// as a PRException whose message is the log text followed by the exception again.
			cl = RAClientContainer.get();
			cl.execute("Listener", aFunction, aParams);
        }
        catch (Exception e)
        {
			String msg = new StringBuffer().append("Failed to execute Resource Adapter function: ").append(aFunction).append(", ").append(e.toString()).toString();
			oLog.error(msg);
			throw new PRException(new StringBuffer().append(msg).append(e).toString());
		}
	}
}
