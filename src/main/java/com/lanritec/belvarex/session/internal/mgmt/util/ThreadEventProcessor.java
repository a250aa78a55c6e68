/*
 * Keeps, per thread name, the sets of event processors to run when that thread starts up or
 * terminates. addEvent files a processor under a thread name in the map picked by its
 * getEventExec. processStartupEvents and processTerminalEvents take that name's set out of its map
 * and call processEvent on each processor with the thread, so each registration fires once.
 * passivateData and activate hand both maps out and back by reference under fixed keys.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class that performs the necessary work for adding/removing & Processing
 * the Thread events.
 */

public class ThreadEventProcessor 
{
	private static final String VERSION = ModuleVersion.register("$Id: ThreadEventProcessor.java 70604 2013-10-04 12:08:50Z DeveloperThree $");

	/**
	 * Keys are names from PRThread.getName(); each value is a HashSet, so a processor equal to one
	 * already held for that name is not added again.
	 */
	private Map<String,Set<IThreadEventProcessor>> mThreadStartupEventMap = new ConcurrentHashMap<String, Set<IThreadEventProcessor>>();
	private Map<String,Set<IThreadEventProcessor>> mThreadTerminalEventMap = new ConcurrentHashMap<String, Set<IThreadEventProcessor>>();
	
	/**
	 * Adds Thread event to the corresponding EventMap.
	 * @param threadName
	 * @param threadEvent
	 */
	public void addEvent(String threadName,IThreadEventProcessor threadEvent )
	{
		Map<String,Set<IThreadEventProcessor>>  eventMap = null;
		
		//Find out when the event is to be executed
		IThreadEventProcessor.EventExec threadExec = threadEvent.getEventExec();
		
		switch(threadExec){
		case Terminal:
			eventMap= mThreadTerminalEventMap;
			break;
		case Startup:
			eventMap = mThreadStartupEventMap;
			break;
		}
		// Reuses the set already held for this name or starts an empty one; the put below stores a
		// new set, and for an existing one puts back the same set.
		Set<IThreadEventProcessor> threadEvents = eventMap.get(threadName);
		if(null == threadEvents){
			threadEvents = new HashSet<IThreadEventProcessor>();
		}
		
		threadEvents.add(threadEvent);
		
		eventMap.put(threadName, threadEvents);
	}
	
	/**
	 * Method to call and process registered Startup threadEvent Processors
	 * @param aThread
	 */
	public void processStartupEvents(PRThread aThread)
	{
		String threadName= aThread.getName();
		
		Set<IThreadEventProcessor>threadEvents = mThreadStartupEventMap.get(threadName);
		if(null != threadEvents)
		{
			// Removing the entry before the loop makes registrations one-shot; a processor that
			// calls addEvent for this name while running goes into a new set for a later call.
			mThreadStartupEventMap.remove(threadName);
			
			Iterator<IThreadEventProcessor> iter = threadEvents.iterator();
			while(iter.hasNext())
			{
				IThreadEventProcessor threadEvent = iter.next();
				threadEvent.processEvent(aThread);
			}
			
		}
	}
	
	/**
	 * Method to call and process registered Terminal threadEvent Processors
	 * @param aThread
	 */
	public void processTerminalEvents(PRThread aThread)
	{
		String threadName=aThread.getName();
		
		Set<IThreadEventProcessor>threadEvents = mThreadTerminalEventMap.get(threadName);
		if(null != threadEvents)
		{
			// Same one-shot removal as for startup processors.
			mThreadTerminalEventMap.remove(threadName);
			Iterator<IThreadEventProcessor> iter = threadEvents.iterator();
			while(iter.hasNext())
			{
				IThreadEventProcessor threadEvent = iter.next();
				threadEvent.processEvent(aThread);
			}
			
		}
	}

	
	/**
	 * The returned map holds the live maps, not copies, keyed by the field names that activate
	 * reads back.
	 */
	public Map passivateData()
	{
		Map<String,Map<String,Set<IThreadEventProcessor>>> passivatedContext = 
			new HashMap<String,Map<String,Set<IThreadEventProcessor>>>();
		passivatedContext.put("mThreadStartupEventMap",mThreadStartupEventMap);
		passivatedContext.put("mThreadTerminalEventMap", mThreadTerminalEventMap);
		
		return  passivatedContext;
	}
	
	public void activate(Map aPassivatedCotext)
	{
		mThreadStartupEventMap = (Map<String,Set<IThreadEventProcessor>>) aPassivatedCotext.get("mThreadStartupEventMap");
		mThreadTerminalEventMap = (Map<String,Set<IThreadEventProcessor>>) aPassivatedCotext.get("mThreadTerminalEventMap");
		
		return;
	}
	
	public void clearForReuse()
	{
		mThreadStartupEventMap.clear();
		mThreadTerminalEventMap.clear();
	}
	
	public void clearForDisposal()
	{
		// Emptying first also empties any map still shared through passivateData; the fields are
		// then null until activate sets them.
		clearForReuse();
		mThreadStartupEventMap = null;
		mThreadTerminalEventMap = null;
	}
	
	public int getPassivatedCount()
	{
		// Counts thread names holding pending processors, not processors: two processors under one
		// name in one map count as 1.
		return mThreadStartupEventMap.size() + mThreadTerminalEventMap.size();
	}
	
}
