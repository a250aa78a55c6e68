/*
 * Holds the tracer's options, filled from a parameter map of string keys and values. Break and
 * trace flags come from fixed tag keys whose value must be exactly "Y" or "y". Keys starting with
 * "eventType" or "ruleSet" add their values to sets of named event types and rule sets.
 * isEventTraceable and isRuleSetTraceable then answer for each event, combining these sets with
 * the flags and the trace-all switches.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class contains the definitions of the set of settings supported 
 * by the Tracer options.
 */
public class TracerSettings
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerSettings.java,v 1.9 2006/04/26 21:10:36 userb Exp $");

    private static final LogHelper oLog =
        new LogHelper(
            TracerSettings.settingsClass == null ? (TracerSettings.settingsClass = loadClass("com.lanritec.belvarex.engine.tracer.TracerSettings")) : TracerSettings.settingsClass);
            
    /**
     * fromArgumentMap looks up these tag keys in the parameter map, and a missing tag reads as
     * false.
     */
    public static final String TAG_STATUSWARNBREAK = "pzOptStatusWarnBreak";
    public static final String TAG_STATUSFAILBREAK = "pzOptStatusFailBreak";
    public static final String TAG_EXCEPTIONBREAK = "pzOptExceptionBreak";
    public static final String TAG_TRACEEXCEPTION = "pzOptTraceException";
    public static final String TAG_TRACESTEPEND = "pzOptTraceStepEnd";
    public static final String TAG_TRACESTEPBEGIN = "pzOptTraceStepBegin";
    public static final String TAG_TRACEACTIVITYBEGIN = "pzOptTraceActivityBegin";
    public static final String TAG_TRACEACTIVITYEND = "pzOptTraceActivityEnd";
    public static final String TAG_TRACEWHENBEGIN = "pzOptTraceWhenBegin";
    public static final String TAG_TRACEWHENEND = "pzOptTraceWhenEnd";
    public static final String TAG_TRACEMODELBEGIN = "pzOptTraceModelBegin";
    public static final String TAG_TRACEMODELEND = "pzOptTraceModelEnd";
    public static final String TAG_TRACEACCESSDENIED = "pzOptTraceAccessDenied";
    public static final String TAG_EXPANDJAVAPAGE = "pzOptExpandJavaPage";
    public static final String TAG_ABBREVIATEEVENTS = "pzOptAbbreviateEvents";
    
    /**
     * These three break flags are public but rewritten on every update, so a direct assignment
     * lasts only until the next update call.
     */
    public boolean statusFailBreak = false;
    public boolean statusWarnBreak = false;
    public boolean exceptionBreak = false;

    private boolean traceException = false;
    private boolean traceStepEnd = false;
    private boolean traceStepBegin = false;
    private boolean traceWhenBegin = false;
    private boolean traceWhenEnd = false;
    private boolean traceModelBegin = false;
    private boolean traceModelEnd = false;
    private boolean traceActivityBegin = false;
    private boolean traceActivityEnd = false;
    private boolean traceAccessDenied = false;
    private boolean expandJavaPage = false;
    private boolean abbreviateEvents = false;

    /**
     * Only update fills these sets, from the values of keys prefixed "eventType" and "ruleSet",
     * and it clears them before refilling.
     */
    private Set mEventTypes = new HashSet();
    private Set mRuleSets = new HashSet();
    private boolean traceAllRulesets = false;
    private boolean traceAllEventTypes = false;

    public TracerSettings() {}

    /**
     * A null map fails with NullPointerException inside update, because the tag lookups call get
     * on it.
     */
    public TracerSettings (Map aParamMap) {
        update(aParamMap);
    }

    public boolean isEventTraceable(String aEventType) {
        // Checked in order: the trace-all switch, then the named event types from the map, then
        // the flag for one of ten fixed event names. Example: with no "eventType" keys and
        // pzOptTraceStepBegin set to "Y", "Step Begin" returns true, while an unlisted name such
        // as "Foo" returns false.
        if (traceAllEventTypes)
            return true;
        if (mEventTypes != null) {
            if (mEventTypes.contains(aEventType))
                return true;
        }
        if ("Activity Begin".equals(aEventType))
            return isTraceActivityBegin();
        else if ("Activity End".equals(aEventType))
            return isTraceActivityEnd();
        else if ("Step Begin".equals(aEventType))
            return isTraceStepBegin();
        else if ("Step End".equals(aEventType))
            return isTraceStepEnd();
        else if ("When Begin".equals(aEventType))
            return isTraceWhenBegin();
        else if ("When End".equals(aEventType))
            return isTraceWhenEnd();
        else if ("Model Begin".equals(aEventType))
            return isTraceModelBegin();
        else if ("Model End".equals(aEventType))
            return isTraceModelEnd();
        else if ("Exception".equals(aEventType))
            return isTraceException();
        else if ("Access Denied".equals(aEventType))
            return isTraceAccessDenied();
        return false;
    }

    public boolean isRuleSetTraceable(String aRuleSet) {
        if (traceAllRulesets)
            return true;
        // A missing or empty rule set name is always traceable, even when no rule sets are listed.
        if ((aRuleSet == null) || (aRuleSet.length() == 0))
            return true;
        if (mRuleSets != null) {
            if (mRuleSets.contains(aRuleSet))
                return true;
        }
        return false;
    }
    
    public boolean isTraceAllEventTypes() {
        return traceAllEventTypes;
    }
    
    public boolean isTraceAllRulesets() {
        return traceAllRulesets;
    }
    
    public void setTraceAllEventTypes(boolean b) {
        traceAllEventTypes = b;
    }
    
    public void setTraceAllRulesets(boolean b) {
        traceAllRulesets = b;
    }

    public void update(Map aParamMap) {
        // Only the trace-all-event-types switch is reset here, and traceAllRulesets keeps whatever
        // setTraceAllRulesets last set. The sets are cleared after the flags are read, so the
        // flags and both sets reflect only this map.
        traceAllEventTypes = false;
        fromArgumentMap(aParamMap);
        mEventTypes.clear();
        mRuleSets.clear();
        Iterator iter = aParamMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            // Matching is by prefix, so "eventType1" and "eventType2" each add their value. Every
            // key and every matching value must be a String, or the casts throw
            // ClassCastException.
            if (key.startsWith("eventType")) {
                mEventTypes.add((String)aParamMap.get(key));
            } else if (key.startsWith("ruleSet"))
                mRuleSets.add((String)aParamMap.get(key));
        }
    }
    
    private boolean lookUpOneSetting(Map argumentMap, String tag)
    {
        // Examples: "Y" or "y" gives true, while "N", "Yes", "" or an absent key gives false. A
        // non-String value throws ClassCastException.
        String value = (String) argumentMap.get(tag);
        if (value == null)
            return false;
        if (value.length() != 1)
            return false;
        if (value.equalsIgnoreCase("N"))
            return false;
        if (value.equalsIgnoreCase("Y"))
            return true;
        return false;
    }
    
    
    private void fromArgumentMap(Map argumentMap)
    {
        // Each flag is overwritten on every call, so a tag left out of the map turns that option
        // off.
        statusFailBreak = lookUpOneSetting(argumentMap, TAG_STATUSFAILBREAK);
        statusWarnBreak = lookUpOneSetting(argumentMap, TAG_STATUSWARNBREAK);
        exceptionBreak = lookUpOneSetting(argumentMap, TAG_EXCEPTIONBREAK);
        traceStepBegin = lookUpOneSetting(argumentMap, TAG_TRACESTEPBEGIN);
        traceStepEnd = lookUpOneSetting(argumentMap, TAG_TRACESTEPEND);        
        traceWhenBegin = lookUpOneSetting(argumentMap, TAG_TRACEWHENBEGIN);        
        traceWhenEnd = lookUpOneSetting(argumentMap, TAG_TRACEWHENEND);      
        traceActivityBegin = lookUpOneSetting(argumentMap, TAG_TRACEACTIVITYBEGIN);      
        traceActivityEnd = lookUpOneSetting(argumentMap, TAG_TRACEACTIVITYEND);      
        traceModelBegin = lookUpOneSetting(argumentMap, TAG_TRACEMODELBEGIN);      
        traceModelEnd = lookUpOneSetting(argumentMap, TAG_TRACEMODELEND);      
        traceAccessDenied = lookUpOneSetting(argumentMap, TAG_TRACEACCESSDENIED);      
        traceException = lookUpOneSetting(argumentMap, TAG_TRACEEXCEPTION);      
        expandJavaPage = lookUpOneSetting(argumentMap, TAG_EXPANDJAVAPAGE);
        abbreviateEvents = lookUpOneSetting(argumentMap, TAG_ABBREVIATEEVENTS);
    }
    
    public boolean isTraceAccessDenied()
    {
        // The trace-all switch forces each per-type getter to true, but expandJavaPage and
        // abbreviateEvents are unaffected by it.
        return traceAccessDenied | traceAllEventTypes;
    }

    public boolean isTraceActivityBegin()
    {
        return traceActivityBegin | traceAllEventTypes;
    }

    public boolean isTraceActivityEnd()
    {
        return traceActivityEnd | traceAllEventTypes;
    }

    public boolean isTraceException()
    {
        return traceException | traceAllEventTypes;
    }

    public boolean isTraceModelBegin()
    {
        return traceModelBegin | traceAllEventTypes;
    }

    public boolean isTraceModelEnd()
    {
        return traceModelEnd | traceAllEventTypes;
    }

    public boolean isTraceStepBegin()
    {
        return traceStepBegin | traceAllEventTypes;
    }

    public boolean isTraceStepEnd()
    {
        return traceStepEnd | traceAllEventTypes;
    }

    public boolean isTraceWhenBegin()
    {
        return traceWhenBegin | traceAllEventTypes;
    }
    
    public boolean isTraceWhenEnd()
    {
        return traceWhenEnd | traceAllEventTypes;
    }

    public boolean isExpandJavaPage()
    {
        return expandJavaPage;
    }

    public boolean isAbbreviateEvents()
    {
        return abbreviateEvents;
    }

    
    
    static Class settingsClass;
    /**
     * Turns a missing class into NoClassDefFoundError, and the logger initializer above caches the
     * result in settingsClass.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
