/*
 * Routes settings-change events to one listener per ruleset and purpose pair, and runs each
 * notification off the caller's thread. subscribe stores the listener under a case-insensitive
 * Key. publish looks up the event's owning ruleset and purpose and, on a match, queues a task for
 * the single worker thread. A ShutdownEvent with reason "prepare_to_stop" runs destroy, which
 * stops the worker and empties the map.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEvent;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEventListener;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEventManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemSettingsChangeEventManagerImpl implements SystemSettingsChangeEventManager, EventSubscriber
{
    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final String NAME = "SystemSettingsChangeEventManager";
    
    /**
     * One daemon worker thread, so at most one listener notification runs at a time and the thread
     * does not keep the JVM alive.
     */
    private  ExecutorService executor  = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder()
    																		.setDaemon(true)
    																		.setNameFormat(NAME)
    																		.build());

	/**
	 * Static logger for this class
	 */
	private static final LogHelper  oLog  = new LogHelper(SystemSettingsChangeEventManagerImpl.class);

	/**
	 * Holds one listener per key, so a later subscribe for the same pair replaces the earlier
	 * listener.
	 */
	ConcurrentMap<Key, SystemSettingsChangeEventListener> listeners;
	
    public SystemSettingsChangeEventManagerImpl() 
    {
    	// Registers with the bus so that a shutdown event can tear this manager down.
    	EventBus.subscribe(ShutdownEvent.class, this);
    	listeners = new ConcurrentHashMap<SystemSettingsChangeEventManagerImpl.Key, SystemSettingsChangeEventListener>();
    }
    
    public void destroy()
    {
        EventBus.unsubscribe(ShutdownEvent.class, this);
    	executor.shutdown();
    	// With the map empty, publish finds no listener and so queues nothing on the stopped
    	// executor.
    	listeners.clear();
    }
    
    @Override
	public void onEvent(Object aEvent) 
    {
    	if(aEvent instanceof ShutdownEvent)
    	{
    		String reason = ((ShutdownEvent)aEvent).getReason();
    		// Other shutdown reasons are ignored.
    		if("prepare_to_stop".equals(reason))
    		{
    	        destroy();
    		}
    	}
	}

	@Override
	public void publish(SystemSettingsChangeEvent aEvent) 
	{
		if(aEvent == null)
		{
			oLog.debug("Event is null. Returning");
			return;
		}

		// Both parts are upper-cased for the lookup, so an event for "rs"/"p" reaches a listener
		// subscribed as "RS"/"P"; an event with no matching listener is dropped without a log
		// entry.
		SystemSettingsChangeEventListener listener = listeners.get(new Key(aEvent.getOwningRuleset(), aEvent.getPurpose()));
		
		if(listener != null)
			executor.execute(new SystemSettingsChangeEventManagerImplClosure(this, listener, aEvent));
	}
	
	@Override
	public void subscribe(String aRuleSet, String aPurpose, SystemSettingsChangeEventListener aEventListener) 
	{
		// ConcurrentHashMap rejects a null listener with a NullPointerException.
		listeners.put(new Key(aRuleSet, aPurpose), aEventListener);
	}

	// Gives the notification task access to this class's logger
	static LogHelper access$000()
	{
		return oLog;
	}

	private class Key
	{
		String mRuleSet;
		String mPurpose;

		public Key(String aRuleSet, String aPurpose) 
		{
			// Upper-casing makes matching case-insensitive; a null part stays null and adds 0 to
			// the hash.
			mRuleSet = aRuleSet == null ? null : aRuleSet.toUpperCase();
			mPurpose = aPurpose == null ? null : aPurpose.toUpperCase();
		}

		@Override
		public int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mPurpose == null) ? 0 : mPurpose.hashCode());
			result = prime * result + ((mRuleSet == null) ? 0 : mRuleSet.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) 
		{
			if (obj == null)
				return false;
			
			Key other = (Key) obj;
			if (mPurpose == null) 
			{
				if (other.mPurpose != null)
					return false;
			}
			else if (!mPurpose.equals(other.mPurpose))
				return false;
			
			if (mRuleSet == null) 
			{
				if (other.mRuleSet != null)
					return false;
			}
			else if (!mRuleSet.equals(other.mRuleSet))
				return false;
			
			return true;
		}

	}
}
