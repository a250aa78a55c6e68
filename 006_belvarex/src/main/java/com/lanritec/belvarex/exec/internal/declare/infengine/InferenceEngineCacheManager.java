package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the engine's per-class network caches. All maps are concurrent, and the designation class
 * set is synchronized, so separate threads can read and fill them.
 */
class InferenceEngineCacheManager extends InferenceEngineBase {

    public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: InferenceEngineCacheManager.java 0 2019-10-10 14:59:00Z - $");

    /**
     * Not referenced in this class.
     */
    private static final int DEFAULT_MINUTES_TO_MRU_CLEAR = 30; //default clear iteration

    /**
     * Shared marker object; its identity lets a cache entry mean "not built yet" as distinct from
     * a missing key.
     */
    public static final Object gNetNotInitialized = new Object();

    //Map of class to list of expressions and their Nodes
    protected Map gExpressionNetworks;

    //Set of all classes defined as Variable Designations for properties
    protected Set gVariableDesignationClasses;

    //Map of:
    // CIDNM (includes reference path) -> InstancePaths, -> GroupIDs
    protected Map gRuleReferenceSets;

    //Map of:
    // CIDNM (includes reference path) -> CDList, -> InstancePaths, -> GroupIDs
    protected Map gIndexReferenceCache;

    //Map of class to list of constraints and their Nodes
    protected Map gConstraintNetworks;

    //Map of class to list of OnChanges and their Nodes
    protected Map gOnChangeNetworks;

    //Map of class to trigger conditions and their Nodes
    protected Map gTriggerDependencyNetworks;

    //Map of class to ActionSet's and their SortNodes
    protected Map gTriggerActionNetworks;

    //Map of ClipboardMessage.getName(cm).hashcode() to expression
    protected Map gPropertyToExpressionMap;

    /**
     * Alert settings are read once per instance at construction; the setters change only this
     * instance's values.
     */
    private boolean gDeclarativeLookupTimeAlertEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/declarative/lookupTime/enabled", true);
    private int gDeclarativeLookupTimeThresholdMS = PREngineProvider.getExec().getSettings().getAsInt("alerts/declarative/lookupTime/thresholdMS", 1000);


    public InferenceEngineCacheManager() {
        gExpressionNetworks = new ConcurrentHashMap();
        gVariableDesignationClasses = Collections.synchronizedSet(new HashSet());

        gIndexReferenceCache = new ConcurrentHashMap();
        gConstraintNetworks = new ConcurrentHashMap();
        gOnChangeNetworks = new ConcurrentHashMap();
        gTriggerDependencyNetworks = new ConcurrentHashMap();
        gTriggerActionNetworks = new ConcurrentHashMap();

        //Below are for OnChange/Index discovery
        gRuleReferenceSets = new ConcurrentHashMap();
        gPropertyToExpressionMap = new ConcurrentHashMap();

    }

    /**
     * Returns true if the class, or any ancestor from its class definition, is a variable
     * designation class. Restricted system classes always return false. Without a thread only a
     * direct match can count, because the ancestors cannot be loaded.
     */
    boolean containsClass(String aClassName, PRThread aThread)
    {
    	boolean res = false;
    	
        if (isRestrictedSystemClass(aClassName)) //Root System classes and Code classes
        {
            if(oLog.isDebugEnabled())
            {
                // res is still false at this point, so the message reports false.
                oLog.debug("containsClass returning " + res + " for all system classes, including:  " + aClassName);
            }
            return false;
        }

        if (gVariableDesignationClasses.contains(aClassName))
        {
        	res = true;
        }
        else if (aThread != null)
        {
        String parentClassName = aClassName;
        if (oLog.isDebugEnabled())
        {
            oLog.debug("containsClass: Checking " + parentClassName);
        }
        ClassDefinition classDef = aThread.getDatabase().getClassDef(aClassName);
        if (classDef != null)
        {
            // Stops at the first ancestor that is a designation class.
            for (Iterator ancestors = classDef.getAncestorIter(); ancestors.hasNext();)
            {
                ClassDefinition ancestor = (ClassDefinition)ancestors.next();
                parentClassName = ancestor.getName();
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("containsClass: Checking " + parentClassName);
                }

                // If the parent class is a direct variable designation, we should override
                if (gVariableDesignationClasses.contains(parentClassName))
                {
                	res =  true;
                	break;
                }
            }
        }
        else if (oLog.isDebugEnabled())
        {
            oLog.debug("containsClass: Class def not found.");
        }
        }
        else
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("containsClass has no Thread to use");
            }
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("containsClass: returning " + res + " for:  " + aClassName);
        }

        return res;
    }

    /**
     * This is the fast-forward for the InferenceEngineImpl.  It responds to 
     * System Pulse commit_write and commit_remove events.
     */
    public void noteChange(EngineDatabase aDb, ClassDefinition aClassDef, String aInsKey )
    {
        // Opens the changed instance by key and passes it on. A null page, a bad class definition
        // or a database failure is logged and not propagated.
        String instanceClass = aClassDef.getName();
        if (oLog.isDebugEnabled())
        {
            oLog.debug("noteChange()  (via System Pulse): " + instanceClass + ", key='" + aInsKey + "'");
        }

        try
        {
            ClipboardPage instancePage = aDb.open(aInsKey, false);
            if( instancePage != null )
            {
                // Passes false for the delete flag, so every pulse event reaches the overload as a
                // write, commit_remove included.
                noteChange(instancePage, false, aDb.getThread());
            }
        }
        catch( BadClassDefinitionException bcdEx )
        {
            oLog.warn("Bad class definition encountered in Inference Engine: " + bcdEx.getMessage(), bcdEx);
        }
        catch( DatabaseException de )
        {
            oLog.error("Unable to open specified instance", de);
        }
    }

    /**
     * Notes that a known instance has changed; this base implementation does nothing with it.
     */
    public void noteChange(StringMap aInstancePage, boolean aIsDelete, PRThread aThread)
    {
        // Returns early on null; otherwise there is nothing to do here, and subclasses supply the
        // real handling.
        if (aInstancePage == null)
            return;
    }

    public boolean isGDeclarativeLookupTimeAlertEnabled() {
        return gDeclarativeLookupTimeAlertEnabled;
    }

    public void setGDeclarativeLookupTimeAlertEnabled(boolean gDeclarativeLookupTimeAlertEnabled) {
        this.gDeclarativeLookupTimeAlertEnabled = gDeclarativeLookupTimeAlertEnabled;
    }

    public int getGDeclarativeLookupTimeThresholdMS() {
        return gDeclarativeLookupTimeThresholdMS;
    }

    public void setGDeclarativeLookupTimeThresholdMS(int gDeclarativeLookupTimeThresholdMS) {
        this.gDeclarativeLookupTimeThresholdMS = gDeclarativeLookupTimeThresholdMS;
    }

}
