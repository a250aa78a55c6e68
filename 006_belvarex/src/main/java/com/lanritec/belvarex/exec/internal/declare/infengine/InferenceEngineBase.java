/*
 * Forms the base layer of the inference engine. It reads compatibility and optimization switches
 * from the engine settings once per instance, and its constructor logs warnings about deprecated
 * or non-default values. It offers per-thread and per-requestor switches that control whether
 * declaratives run. It also provides helpers that name declarative flavor codes and exclude
 * restricted system classes, for subclasses such as InferenceEngineCacheManager to use.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LazyDeclarativeCacheManagerMember;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

class InferenceEngineBase extends LazyDeclarativeCacheManagerMember
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: InferenceEngineBase.java 0 2019-10-10 14:59:00Z - $");

    /**
     * The logger is registered under InferenceEngineImpl's class, so messages from this class
     * appear under that name.
     */
    protected static final LogHelper oLog = new LogHelper(InferenceEngineImpl.class);

    /**
     * These instance initializers run before the constructor body, so the constructor's checks see
     * the values already read; an absent setting takes the default given in each call.
     */
    protected final boolean gDisableUpdateChangeProperties = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/avoidassembly", false);
    
    protected final boolean gBuildAllDepNets = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/BuildAllDepNets",true);
    
    protected final boolean gWalkAllNets = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/WalkNetsForDecClassInfo", false);
    
    protected final boolean gEnableOptimizeSortNodeList = PREngineProvider.getExec().getSettings().getAsBoolean("/declarative/optimizeChanges", true);
    
    //If TopLevelPage is not explicity mentioned for a Reference then
    //resolve it relative to the Top-Level Page
    protected final boolean gRefMatchRelativeToTopLevelPage = 
        PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/RefMatchRelativeToTopLevelPage", true);
    
    protected final boolean gDeclarativeExecOnRuleDeclare = 
        PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/AllowDeclarativesOnRuleDeclare", true);

    static final String PROPERTY_FLAVOR = "Property";
    
    InferenceEngineBase()
    {
        //Handle any deprecated flags
        String sSettingValue = PREngineProvider.getExec().getSettings().getSetting("/Compatibility/BackwardChainAllAncestors");
        // Only the presence of the setting is checked; any value, even false, triggers the fatal
        // log, and the setting has no other effect here.
        if(sSettingValue != null)
        {
            oLog.fatal("This setting is DEPRECATED and no longer works. Use /Compatibility/BuildAllDepNets instead.");
        }
        
        if (!gBuildAllDepNets) {
            oLog.warnForced("Pre-5.2 Declarative Rule Resolution Process enabled; this behavior is deprecated.");
        }
        if (gWalkAllNets) {
            oLog.warnForced("/Compatibility/WalkNetsForDecClassInfo has been enabled; this may result in incorrect behavior");
        }
        
        if (!gRefMatchRelativeToTopLevelPage) {
            oLog.infoForced("/Compatibility/RefMatchRelativeToTopLevelPage is false; TopLevelPage for reference is NOT explicitly mentioned");
        }
        
        if(!gDeclarativeExecOnRuleDeclare) {
        	oLog.infoForced("/Compatibility/AllowDeclarativesOnRuleDeclare is false; declaratives will not execute on Rule-Declare- instances");
        }
    }

    public boolean isOptimizerEnabled()
    {
        return gEnableOptimizeSortNodeList;
    }

    /**
     * A null thread or a thread with no requestor counts as active; otherwise the requestor's
     * declarative state decides.
     */
    public boolean isActive(PRThread aThread)
    {
        if (aThread == null)
        {
            return true;
        }
        IPRRequestor req = (IPRRequestor) ((IPRThread)aThread).getRequestorNoUsageValidation();
        if (req == null)
        {
            return true;
        }
        return req.getExecRequestorState().areDeclarativesEnabled();
    }

    /**
     * With no thread or no requestor, nothing is changed and true is returned; otherwise the
     * result is whatever setDeclarativesEnabled returns.
     */
    public boolean setActive(PRThread aThread, boolean aSetActive)
    {
        if (aThread == null)
        {
            return true;
        }
        if (aThread.getRequestor() == null)
        {
            return true;
        }
        return ((IPRRequestor) aThread.getRequestor()).getExecRequestorState().setDeclarativesEnabled(aSetActive);
    }

    /**
     * A thread-level flag, separate from the requestor-level state that isActive reads; a null
     * thread counts as enabled.
     */
    public boolean isEnabled(PRThread aThread)
    {
        if (aThread == null)
        {
            return true;
        }
        return ((IPRThread)aThread).getInferenceEngineEnabled();
    }

    /**
     * A null thread is ignored silently.
     */
    public void enable(PRThread aThread, boolean aEnable)
    {
        if (aThread != null)
        {
            ((IPRThread)aThread).setInferenceEngineEnabled(aEnable);
        }
    }

    /**
     * The name match ignores case but the prefix match does not, so "system-cachedconclusion" is
     * restricted while "code-Foo" is not.
     */
    protected boolean isRestrictedSystemClass(String aClassName) {
        return aClassName.equalsIgnoreCase("System-CachedConclusion") ||
               aClassName.startsWith("Code-");
    }
    
    /**
     * Code 6 has no case and falls through to "Unknown", as does any negative or larger code; 7
     * returns the shared PROPERTY_FLAVOR constant.
     */
    protected String getFlavorName(int aFlavor)
    {
        switch (aFlavor)
        {
            case 1: return "Expression";
            case 2: return "Constraint";
            case 3: return "Index";
            case 4: return "OnChange";
            case 5: return "Trigger";
            case 7: return PROPERTY_FLAVOR;
            case 0: return "None";
            default: return "Unknown";
        }
    }
    
    /**
     * Same codes as getFlavorName, with a "Declare " prefix for tracer output, except that 7
     * yields a bare "Property".
     */
    protected String getTracerFlavorName(int aFlavor)
    {
        switch (aFlavor)
        {
            case 1: return "Declare Expression";
            case 2: return "Declare Constraint";
            case 3: return "Declare Index";
            case 4: return "Declare OnChange";
            case 5: return "Declare Trigger";
            case 7: return "Property";
            
            case 0: return "Declare None";
            default: return "Declare Unknown";
        }
    }
}
