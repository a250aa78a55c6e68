/*
 * Keeps a per-tenant cache of which class and action pairs carry security policies, and drops
 * stale entries when a policy changes. A concrete subclass fills the sets in preLoad and records
 * each loaded tenant, and queries treat a tenant that is not yet loaded as possibly having
 * policies. noteChange (from a clipboard page) and pulseChange (from a string map) both load the
 * tenant first if needed, then share handleNoteOrPulseChanges. That method clears the matching
 * class/action entries for the class and every descendant class, then either records the policy
 * key or clears the matching "no policies" entries.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class  SecurityPolicyCacheBase
{

	static
	{
		// register the module version information
		final String VERSION = ModuleVersion.register("$Id$");
	}

	protected static final LogHelper oLog = new LogHelper(SecurityPolicyCacheBase.class);
	/**
	 * Holds keys built by SecurityCacheUtils.getClassActionPolicyKey; writers add to it while
	 * synchronized on the set itself.
	 */
	protected Set<String> mClassesWithPoliciesSet = new HashSet<String>();
	/**
	 * Holds ruleset-list-specific keys for pairs known to lack policies; doesClassHavePolicies
	 * checks it to override mClassesWithPoliciesSet.
	 */
	protected Set<String> mClassesWithNoPoliciesSet = new HashSet<String>();
	protected Set<String> mPreloadedTenants = new HashSet<String>();
	/**
	 * Keys are read as Strings and cleared by upper-cased prefix "TENANT:CLASS:ACTION" for each
	 * preloaded tenant.
	 */
	protected Map classActionPolicyCache = new ConcurrentHashMap<Object, Object>();
	protected static final String KEY_DELIMITTER= ":";
    /**
     * Names the entry in a pulse map whose text "true" marks the change as a deletion.
     */
    protected static final String WASDELETE = "wasdelete";
	
	protected boolean isPreloadedforTenant(PRThread prThread) 
    {		
		return mPreloadedTenants.contains(SecurityCacheUtils.getTenantIdFromThread((IPRThread)prThread)) ;
	}
	
	public void clearCache(IPRThread prThread)
	{
		// Empties the state for every tenant, not just the given thread's, so the next change or
		// check for any tenant reloads it.
		mPreloadedTenants.clear();
		mClassesWithPoliciesSet.clear();
		mClassesWithNoPoliciesSet.clear();
		classActionPolicyCache.clear();
	}

    public boolean doesSystemHavePolicies( PublicAPI aTools)  {
        // In a multi-tenant environment the answer is always true, so the sets are not consulted.
        if(PREngineProvider.getData().isMultiTenantEnvironment()) return true;

        String tenantId = SecurityCacheUtils.getTenantIdFromThread((IPRThread)aTools.getThread());  	
        // The answer is true for an unloaded tenant. A loaded tenant gets false only when no
        // policy key has been recorded at all.
        if(mPreloadedTenants.contains(tenantId)) {
        	if (!mClassesWithPoliciesSet.isEmpty()) 
        		return true;
        	else {
        			return false;
        	}
        } 
        else
            return true;

	}
	
	/**
	 * Loads the caches for the tenant of the given thread.
	 */
	public abstract void preLoad(PRThread prThread);
	
	/**
	 * Handles the deletion (aDeleteFromDatabase=true)  
	 * or update (aDeleteFromDatabase=false) of a policy.
	 */
	public void noteChange(
			ClipboardPage aKeys,
			boolean aDeleteFromDatabase, IPRThread prThread)
	{	
		// preLoad
		if (!isPreloadedforTenant(prThread)) 
	    	preLoad(prThread);
		// handleNoteChanges
		String className = aKeys.getString(".pyClassName");
		String action = aKeys.getString(".pyActionName");		    
		// The key is built the same way as in pulseChange, so both paths update the same set
		// entries.
		String key = SecurityCacheUtils.getClassActionPolicyKey(aKeys.getString(".pyClassName"), 
				 aKeys.getString(".pyActionName"), prThread);	
			
		// When policy is deleted, handle dependency
		handleNoteOrPulseChanges(className, action, aDeleteFromDatabase, key, prThread) ;		
	}
	
	/**
	 * Applies a change pushed as a string map, using plain property names with no leading dot.
	 */
	public void pulseChange(StringMap aKeys, IPRThread prThread)
	{
		String className = aKeys.getString("pyClassName");

		if (!isPreloadedforTenant(prThread)) 
		    	preLoad(prThread);
		   
		// handleNoteChanges
		String action = aKeys.getString("pyActionName");		    
		String key = SecurityCacheUtils.getClassActionPolicyKey(aKeys.getString("pyClassName"), 
				 aKeys.getString("pyActionName"), prThread);	    
		//handle deletion or update
		boolean wasDelete = false;
		// A missing entry makes parseBoolean return false, so the change is handled as an update.
		wasDelete = Boolean.parseBoolean((String) aKeys.get(WASDELETE));	    
		// When policy is deleted, handle dependency
		handleNoteOrPulseChanges(className, action, wasDelete, key, prThread) ;		 
	}
	
	protected void handleNoteOrPulseChanges(String className, String action, boolean wasDelete, String key, IPRThread prThread) {
		
		// Entries are removed before the descendant lookup, so if that lookup throws, these
		// removals have already happened.
		removeMatchingClassActionPolicyCacheEntries(className, action);
		removeDependentClassActionPoliciesCacheEntries(className, action, prThread.getDatabase());		  	
        
	    //Need handle creation,updating,deleting, 	    
	    if (!wasDelete)
	    {
	        // The set is plain HashSet, so the check-and-add runs under its lock like
	        // addClassToCache.
	        synchronized (mClassesWithPoliciesSet) {
	            if (!mClassesWithPoliciesSet.contains(key))
	    		mClassesWithPoliciesSet.add(key);
	        }
	    }
	    else
	    {
	        removeMatchingNonexistentPolicyCacheEntries(className, action, prThread);
	      	removeDependentNonExistentClassActionPoliciesCacheEntries(className, action, prThread);  	         	
	    }

	}
	
	/**
	 * This is just a simple cache check, returns true if 
	 * 1) the class action key is in mClassesWithPoliciesSet
	 * 2) and the ruleset-list specific key is not in mClassesWithNoPoliciesSet.
	 */
	protected boolean doesClassHavePolicies(String className, String aAction, PublicAPI aTools) {	
        // Both keys must agree: the pair is listed with policies, and the key suffixed by the
        // thread's ruleset-list hash is absent from the no-policies set.
        return (mClassesWithPoliciesSet.contains(SecurityCacheUtils.getClassActionPolicyKey(className, aAction, aTools)) && (!mClassesWithNoPoliciesSet.contains(SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(className, aAction, aTools.getThread()))));	
	}	

	private void removeMatchingClassActionPolicyCacheEntries(
		String aClassName,  String action )
	{

        // Copies the keys into a sorted snapshot so range subsets can be taken. Removals go to the
        // live map, so the loop never changes the set it walks.
        TreeSet<String> localClone = new TreeSet<String>( classActionPolicyCache.keySet() );
        
        if (oLog.isDebugEnabled())
            oLog.debug("Removing cache entries for class with  polcies className" + aClassName + " action  " + action);
        
        // If cache is empty , no entries to delete
        if(localClone == null || localClone.isEmpty()) return ;
	
        String classActionKey = aClassName + KEY_DELIMITTER + action;
        // Cache keys are matched in upper case, so for example "Work-A" with "Open" becomes
        // "WORK-A:OPEN".
        classActionKey = classActionKey.toUpperCase();
        char delimitterChar = KEY_DELIMITTER.charAt(0); 
	    String key = null;
	    String endKey = null; 
	    
	    // Use sub set of cache to do the search 
	
	    // 1. Clear according to tenant and classAction prefix
	    Set<String> tenants;
	    synchronized( mPreloadedTenants ) {
	    	// Copies the tenants under lock so the loop is not affected by concurrent
	    	// addToPreloadedTenants calls.
	    	tenants = new HashSet<String>( mPreloadedTenants );
	    }
	    for (String tenant : tenants) {
	    	key = tenant.toUpperCase() + KEY_DELIMITTER + classActionKey;
	    	// The upper bound is ';', the character after ':'. For "T1:WORK-A:OPEN" the inclusive
	    	// range reaches "T1:WORK-A:OPEN;", taking in the key itself and keys that continue it
	    	// with ":".
	    	endKey = key + (char)((int)delimitterChar+1);
		    Set<String> matchingKeySubSet = localClone.subSet(key, true, endKey, true);
			for (String subSetKey : matchingKeySubSet) {
				classActionPolicyCache.remove(subSetKey);
			}
	    }
	}		

	private void removeMatchingNonexistentPolicyCacheEntries(
			String aClassName,  String action, IPRThread prThread )
		{
    	 
        TreeSet<String> localClone;
        synchronized( mClassesWithNoPoliciesSet ) {
            // The snapshot is taken under the lock. Each removal below takes the lock again, one
            // key at a time.
            localClone = new TreeSet<String>( mClassesWithNoPoliciesSet );
        }
        if (oLog.isDebugEnabled())
            oLog.debug("Removing cache entries for class with no polcies className" + aClassName + " action  " + action);
        
        // If cache is empty , no entries to delete
        if(localClone == null || localClone.isEmpty()) return ;
	    
    	// Unlike the policy-cache path, this key comes from SecurityCacheUtils as is and is not
    	// upper-cased here.
    	String key = SecurityCacheUtils.getClassActionPolicyKey(aClassName, action, prThread);
	    String endKey = null;
	    char delimitterChar = KEY_DELIMITTER.charAt(0); 	    
   	
	    // Uses the same ':'→';' range so that ruleset-suffixed variants of the base key fall
	    // inside it.
	    endKey = key + (char)((int)delimitterChar+1);
		Set<String> matchingKeySubSet = localClone.subSet(key, true, endKey, true);
			// Remove the matching entries
		for (String subSetKey : matchingKeySubSet) {
			// Needs synchronization
			synchronized( mClassesWithNoPoliciesSet )
			{
				mClassesWithNoPoliciesSet.remove(subSetKey);
			}
		}
	}

    private void removeDependentClassActionPoliciesCacheEntries( String parentClassName, String action, Database db )
    {
        ClassDefinition classDef = db.getClassDef(parentClassName);
        // An unknown class aborts the change with a runtime exception after its own entries have
        // already been cleared.
        if (classDef == null)
            throw new PRRuntimeException("Class definition not found for class name :" + parentClassName);

        // Descendants inherit the parent's policies, so each one's cached entries for the same
        // action are cleared too.
        Iterator descIterator = classDef.getDescendantIter();

        while (descIterator != null && descIterator.hasNext())
        {
            ClassDefinition descClassDef = (ClassDefinition) descIterator.next();

            String className = descClassDef.getName();

            if (oLog.isDebugEnabled())
                oLog.debug("Removing polices for dependent class " + className + " action " + action);

            removeMatchingClassActionPolicyCacheEntries(className, action);
        }
    }

    private void removeDependentNonExistentClassActionPoliciesCacheEntries(String  parentClassName, String action, IPRThread prThread)
    {
        // This is the same descendant walk as above, but it clears "no policies" entries; it runs
        // only for deletions.
        ClassDefinition classDef = prThread.getDatabase().getClassDef(parentClassName);
        if (classDef == null)
            throw new PRRuntimeException("Class definition not found for class name :" + parentClassName);

        Iterator descIterator = classDef.getDescendantIter();

        while (descIterator.hasNext())
        {
            ClassDefinition descClassDef = (ClassDefinition) descIterator.next();

            String className = descClassDef.getName();
            removeMatchingNonexistentPolicyCacheEntries(className, action, prThread);
        }
    }
    
    public void addClassToCache(String key) {
		synchronized( mClassesWithPoliciesSet )
		{
			// Adds the key under the set's lock, the same lock the other writers use.
			mClassesWithPoliciesSet.add(key);
		}    	
    }

	public void addToPreloadedTenants(String tenantID) {
		synchronized( mPreloadedTenants ) {
			// Once added, isPreloadedforTenant is true for this tenant, so later changes no longer
			// trigger preLoad for it.
			mPreloadedTenants.add(tenantID);
		}
	}
}
