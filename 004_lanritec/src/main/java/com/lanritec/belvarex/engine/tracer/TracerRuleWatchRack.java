package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRRequestor;

import java.util.HashMap;
import java.util.Map;

/**
 * TracerRuleWatchRack tracks rules that are being watched by tracer. 
 * It is used to hold tracer session information until that session
 * is ready to begin.
 * <pre>
 * Watches are organized by client requestor id and rule instance
 * key (pzInsKey). The pzInsKey is the unique identifier of the rule
 * being watched.
 * <pre>
 * The engine can call {@link #checkRuleWatch(PRRequestor, String)} to determine
 * if the watched rule should be traced for the given requestor and rule
 * instance key.
 *
 * If the target rule is about to run, a <code>TracerSession</code> is
 * established and attached to the rule watch. The engine calls
 * {@link #endRuleWatch(TracerSession, String)} to turn off the watch once
 * the rule ends.
 *
 * Once a watch is turned off, it stays in the ruleRack. 
 * {@link #removeWatchByClient(String)} may be called to
 * remove the records of the rule watch.
 * 
 */
public class TracerRuleWatchRack
{

    public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerRuleWatchRack.java,v 1.6 2007/01/30 23:55:46 kendm Exp $");
    
    private static LogHelper oLog = new LogHelper(TracerRuleWatchRack.class);

    // The primary rule holder, this is initialized when the first 
    // rule watch is added. keyed by rule instance key.
    private static HashMap ruleRack = null;


    // This structure is used to do quick client lookups, keyed by the
    // client requestor id.
    private static HashMap clientRack = null;


    /**
     * Add a rule to the rule rack so that when it begins running a tracer 
     * session will be created. An existing watch on the same rule or from
     * the same client is replaced.
     */
    public static synchronized TracerRuleWatch
    watchRule( String clientRequestorId, String pzInsKey )
    {
        // Both maps are created lazily on the first watch, so every reader treats a null ruleRack
        // as "no watches".
        if ( ruleRack == null )
        {
            ruleRack = new HashMap();
        }
        
        if ( clientRack ==  null)
        {
            clientRack = new HashMap();
        }
        
        TracerRuleWatch oldWatch = (TracerRuleWatch)clientRack.get( clientRequestorId );
        if ( oldWatch != null && ruleRack.get( oldWatch.getInsKey() ) == oldWatch )
        {
            ruleRack.remove( oldWatch.getInsKey() );
        }
        TracerRuleWatch ruleWatch = new TracerRuleWatch( clientRequestorId, pzInsKey );
        // A later watch on the same rule replaces the earlier entry in the rule map only, so
        // the client map can still hold the old watch.
        ruleRack.put( pzInsKey, ruleWatch);
        clientRack.put( clientRequestorId, ruleWatch);
        return ruleWatch;
    }



    /**
     * Call this on a rule that was previously watching a rule but was 
     * deactivated. Rules that have an active rule watch may not be reset.
     */
    public static synchronized void
    resetRuleWatch( TracerRuleWatch ruleWatch )
    {
    	// Ensure the rule watch is inactive, or a tracer session cleanup 
    	// would not occur.
    	if ( ! ruleWatch.isDeactived() )
    	{
    		// Only deactivated watches may be reset; resetting an active one would skip its
    		// session cleanup.
    		throw new PRRuntimeException( "Expected this rule watch to be deactivated.");
    	}
    	     	
    	ruleWatch.reset();
    }



    /**
     * Turn this rule watch on. This does not add a rule watch to the rack.
     * This is called when a new requestor is about to be tested for steps that
     * might match up with an activate rule watch.
     * <p>
     * Each activated rule watch generates a new TracerSession that tracks engine
     * events as steps through the server engine.
     */
    protected static synchronized TracerSession
    checkRuleWatch( PRRequestor targetRequestor, String pzInsKey )
    {
        // If the rule rack is uninitialized, just return null
        if ( ruleRack == null )
        {
            return null;
        }

        TracerRuleWatch ruleWatch = (TracerRuleWatch)ruleRack.get( pzInsKey );
        if ( ruleWatch == null)
        {
            // There is no rule watch associated with this rule.
            return null;
        }

        // A watch serves one target requestor at a time; other requestors hitting the rule
        // meanwhile are not traced.
        if ( ruleWatch.isWaiting() == false )
        {
            // This rule watch is currently in use.
            return null;
        }

        // Activation happens before the session exists, so the watch is never left waiting while
        // its session is created.
        ruleWatch.activate();

        String targetRequestorId = targetRequestor.getId();
        ruleWatch.setTargetRequestorId( targetRequestorId );
        
        // Establish a new tracer session so we can start filling events with 
        // engine processing information.
        TracerSession session =
            TracerSessionRack.establishSession( ruleWatch.getClientRequestorId()
                                               ,targetRequestor.getId()
                                               ,ruleWatch.getSettings()
                                              );
        ruleWatch.setTracerSession( session );

        return session;
    }



    /**
     * End an active watch. Turn off trace events for this rule if the
     * session belongs to the watch.
     */
    public static synchronized void
    endRuleWatch( TracerSession tracerSession, String pzInsKey )
    {
        if ( tracerSession == null )
        {
            // We were not watching this type of session.
            return;
        }

        if ( ruleRack == null )
        {
            // If the rule rack was never initialized, just return
            return;
        }

        TracerRuleWatch ruleWatch = (TracerRuleWatch)ruleRack.get( pzInsKey );
        if ( ruleWatch == null)
        {
            // There is no rule watch associated with this rule.
            return;
        }

        String currentSession = tracerSession.getTargetRequestorId();
        String targetSession =  ruleWatch.getTargetRequestorId();
        // Only the requestor that activated the watch can end it; another requestor running the
        // same rule leaves it on.
        if (  currentSession.equals( targetSession) )
        {
            // Stop trace events from coming in.
            ruleWatch.deactivate();
            // Engine events stop, but the watch and session stay in the racks until
            // removeWatchByClient.
            tracerSession.disableEngineEvents();
        }
        else 
        {
        	if ( oLog.isDebugEnabled() )
        	{
        		oLog.debug( "Rule is ending, but this tracer session (" +  currentSession +
        				    ") was not associated with the watch (" +  targetSession + "). ");
        	}
        }
    }

    
    /**
     * Call this to completely remove a rule watch from the rack.
     * <p>
     * This function cleans up the client rack and the rule rack, and deletes
     * the tracer session attached to the rule watch.
     * 
     * @param clientRequestor 
     * @return true if the client was found, and the tracer session is deleted.
     */
    public static synchronized boolean
    removeWatchByClient( String clientRequestor )
    {    
        // If the rule rack is uninitialized, just return
        if ( ruleRack == null )
        {
            return false;
        }
        
        // The client entry is removed first; its watch then locates the rule entry by its own key.
        TracerRuleWatch ruleWatch = (TracerRuleWatch)clientRack.remove( clientRequestor );
        if (ruleWatch!=null)
        {
        	String pzInsKey = ruleWatch.getInsKey();
        	// Removes the rule entry only if it still holds this client's watch.
        	if ( ruleRack.get( pzInsKey) == ruleWatch )
        	{
        		ruleRack.remove( pzInsKey);
        	}

            // Kill the tracer session that is disconnected from here.
            TracerSessionRack.deleteSession( ruleWatch.getTargetRequestorId());
            ruleWatch.setTracerSession( null);            
            return true;
        }
        return false;
    }




    /**
     * Remove all watches. Cleanup the rack.
     */
     public static synchronized void
     removeAllWatches()
     {
         // If the request rack is uninitialized, just return
         if ( ruleRack == null )
         {
             return;
         }
         
         // Clears the maps without deleting any tracer sessions attached to the watches.
         ruleRack.clear();
         clientRack.clear();
     }



     /**
      * Check to see if a requestor is watching a rule.
      * Return that rule watch if the requestor is watching it.
      */
     public static synchronized TracerRuleWatch
     requestorIsWatching( String clientRequestor )
     {
         // If the request rack is uninitialized, just return
         if ( ruleRack == null )
         {
             return null;
         }

         return (TracerRuleWatch)clientRack.get( clientRequestor );
     }



    /**
     * Retrieves the rule rack content.
     * The content of the rule rack is a HashMap having rule instance keys as
     * keys, and TracerRuleWatch objects as values.
     *
     * @return a copy of the pzInsKey-to-TracerRuleWatch mapping
     */
    public static synchronized Map
    getRuleWatchRack()
    {
        // If the rule rack is uninitialized, just return
        if ( ruleRack == null )
        {
           // Null, not an empty map, when no watch was ever added.
           return null;
        }
        
        // We need to copy the original map to isolate callers from
        // the synchronized nature of this class.
        return (Map)ruleRack.clone();

    }

}
