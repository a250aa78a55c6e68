package com.lanritec.belvarex.management.internal.observability;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class exposes useful information of property reference pool.
 *
 */
public class PropertyReferencePoolMBean

{

	private static final String VERSION = ModuleVersion.register("$Id$");

	///////////////////////
	//	getCurrentReferenceCount()
	///////////////////////
	public int getCurrentReferenceCount()
	{
		// Every getter delegates to static state in PropertyReferencePool, so any instance of this
		// bean reports the same node-wide figures.
		return PropertyReferencePool.getCurrentReferenceCount();
	}

	///////////////////////
	//	getCumulativeReferenceCount()
	///////////////////////
	public int getCumulativeReferenceCount()
	{
		return PropertyReferencePool.getCumulativeReferenceCount();
	}

	///////////////////////
	//	getUnloadCount()
	///////////////////////
	public int getUnloadCount()
	{
		// The current count is read before the cumulative one, so a reference added between the
		// two reads raises only the cumulative count and the difference stays at least the true
		// unload count rather than going below it.
		int iCurrentCount=getCurrentReferenceCount();
		// Unload count is derived as cumulative minus current, e.g. 120 references created with 90
		// still pooled gives 30 unloaded. The two counts are read in separate calls, so a change
		// in between can skew the result by the references added or dropped meanwhile.
		return getCumulativeReferenceCount() - iCurrentCount;
	}
	
	///////////////////////
	//	getCumulativeMemorySize()
	///////////////////////
	public long getCumulativeMemorySize()
	{
		return PropertyReferencePool.getCumulativeMemorySize();
	}
	
	///////////////////////
	//  HitCount()
	///////////////////////
	public long getHitCount()
	{
  	// Hit and miss counts are long while reference counts are int, so they are typed to grow
  	// beyond the int range.
  	return PropertyReferencePool.hitCount();
	}
	
	///////////////////////
	//  Miss Count()
	///////////////////////
	public long getMissCount()
	{
  	return PropertyReferencePool.missCount();
	}
	
	/**
	 * @return	The current reference count of Automation Page references.
	 */
	public int getCurrentReferenceCountForAutomationPageReferences()
	{
		return PropertyReferencePool.getCurrentReferenceCountForAutomationPageReferences();
	}
	
	/**
	 * @return	The cumulative reference count of Automation Page references.
	 */
	public int getCumulativeReferenceCountForAutomationPageReferences()
	{
		return PropertyReferencePool.getCumulativeReferenceCountForAutomationPageReferences();
	}
	
	/**
	 * @return	The unload count (cumulative count - current count) of Automation Page references.
	 */
	public int getUnloadCountForAutomationPageReferences()
	{
		int iCurrentCount = getCurrentReferenceCountForAutomationPageReferences();
		// Same derivation as getUnloadCount, restricted to Automation Page references: cumulative
		// 50 with current 20 gives 30 unloaded.
		return getCumulativeReferenceCountForAutomationPageReferences() - iCurrentCount;
	}
	
	/**
	 * @return	The cumulative memory size of Automation Page references.
	 */
	public long getCumulativeMemorySizeForAutomationPageReferences()
	{
		return PropertyReferencePool.getCumulativeMemorySizeForAutomationPageReferences();
	}
	
	/**
	 * @return	The hit count of Automation Page references.
	 */
	public long getHitCountForAutomationPageReferences()
	{
  	return PropertyReferencePool.hitCountForAutomationPageReferences();
	}
	
	/**
	 * @return	The miss count of Automation Page references.
	 */
	public long getMissCountForAutomationPageReferences()
	{
  	return PropertyReferencePool.missCountForAutomationPageReferences();
	}

	/**
	 * @return	The current reference count of Parameterized Datapage references.
	 */
	public int getCurrentReferenceCountForParameterizedDataPageReferences(){
		return PropertyReferencePool.getCurrentReferenceCountForParameterizedDataPageReferences();
	}
	
	/**
	 * @return	The cumulative reference count of Parameterized Datapage references.
	 */
	public int getCumulativeReferenceCountForParameterizedDataPageReferences(){
		return PropertyReferencePool.getCumulativeReferenceCountForParameterizedDataPageReferences();
	}
	
	/**
	 * @return	The unload count (cumulative count - current count) of Parameterized Datapage references.
	 */
	public int getUnloadCountForParameterizedDataPageReferences(){
		int iCurrentCount = getCurrentReferenceCountForParameterizedDataPageReferences();
		// Same derivation for Parameterized Data Page references: cumulative 40 with current 40
		// gives 0, meaning nothing has been dropped yet.
		return getCumulativeReferenceCountForParameterizedDataPageReferences() - iCurrentCount;
	}
	
	/**
	 * @return	The cumulative memory size of Parameterized Datapage references.
	 */	
	public long getCumulativeMemorySizeForParameterizedDataPageReferences(){
		return PropertyReferencePool.getCumulativeMemorySizeForParameterizedDataPageReferences();
	}
	
	/**
	 * @return	The hit count of Parameterized Datapage references.
	 */
	public long getHitCountForParameterizedDataPageReferences(){
  	return PropertyReferencePool.hitCountForParameterizedDataPageReferences();
	}
	
	/**
	 * @return	The miss count of Parameterized Datapage references.
	 */
	public long getMissCountForParameterizedDataPageReferences(){
		return PropertyReferencePool.missCountForParameterizedDataPageReferences();
	}
	
}
