/*
 * Chooses which virtual table candidate, and which container of it, serves a request by running
 * rule resolution over a candidate list. Most resolve entry points follow one order: read the
 * thread's rulesets, work out the object class (from an explicit name, the pyClassName key, the
 * step page class, or @baseclass), normalise the aspect, reject a null or empty candidate list,
 * then resolve. Resolution either matches a transient instance by pxInsHandle, or borrows a pooled
 * first-level result set from the data engine, picks a lone unqualified available candidate
 * directly or falls back to circumstance filtering, and releases the pooled object afterwards. In
 * the main paths a candidate whose availability is Blocked ends in a RuleNotFoundException, and
 * the chosen candidate becomes a container through the shared AssemblyHandler.
 */
package com.lanritec.belvarex.generation.internal.vtable.ruleres;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.NoRuleVersionWithoutCircumstanceException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.ModelContainer;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Performs rule resolution over virtual table candidates to figure out which container
 * needs to be created or returned.</p>
 */
public class VirtualTableCandidateRuleResolverImpl implements VirtualTableCandidateRuleResolver
{
    private static final String VERSION = ModuleVersion.register("$Id: VirtualTableCandidateRuleResolverImpl.java 183948 2016-03-28 08:56:19Z JaneRoe $");
    
    /**
     * Class logger for errors and for debug output where failures are swallowed, as in the
     * single-candidate lookup.
     */
    private static final LogHelper oLog = new LogHelper(VirtualTableCandidateRuleResolverImpl.class);
    /**
     * Named trace logger for the resolution paths: debug logs each resolve request and chosen
     * container, warn logs null results, and trace adds the caller's stack.
     */
    private final static LogHelper oVTableTrace = new LogHelper("VTableTrace");
    
    /**
     * Builds executable containers from selected candidates and assembles transient instances on
     * demand.
     */
    private final AssemblyHandler mAssemblyHandler;
    
    
    /**
     * The handler is kept for the lifetime of the resolver and passed to the container lookups
     * below.
     */
    public VirtualTableCandidateRuleResolverImpl(AssemblyHandler aAssemblyHandler)
    {
        mAssemblyHandler = aAssemblyHandler;
    }
    
    /**
     * <p>Based upon the given parameters and rule resolution, this will resolve to a
     * result container for a virtual table.</p>
     * 
     * <p>WARNING: The rule resolution does not have a fast path for when their is only one candidate
     * rule. The routine will spend effort getting the correct objectClass and then also attempt to
     * perform rule resolution. So where there is a known single candidate, use the method
     * {@link #lookupSingleCandidateImpl(com.lanritec.belvarex.pub.util.StringMap, String, String, String, com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey, VirtualTableCandidateList)} 
     * when a fast path into the key is required.</p>
     */
    @Override
    public VirtualRuleContainer resolveRule(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aObjectClass, String aAspect, VirtualTableCandidateList aCandidates, AssemblyParameters aAssemblyParams) throws FirstUseAssemblerException
    {
        // Rulesets come from the thread's authorization, so the result depends on the caller's
        // access rather than on any ruleset named in the request.
        IPRThread thread = (IPRThread)aExecutable.getThread();
        RulesetList rulesets = ((IAuthorization)thread.getAuthorization()).getRuleSets();
        
        ClassDefinition instanceClass = aTableKey.getObjClassDefinition();
        // The object class may be a parent of the step page class; when the table's instance class
        // does not use inheritance this stays null.
        EngineClassDefinition.I objectClass = fixupObjectClass(instanceClass, aExecutable.getStepPage(), aObjectClass);
        // Decision is mapped to Action and a null aspect becomes the class's first aspect; an
        // aspect the instance class does not define throws FirstUseAssemblerException before any
        // resolution.
        aAspect = sanatizeAspect(thread, instanceClass, aAspect);
        
        // Fails fast with RuleNotFoundException on a null or empty list, so resolveToContainer
        // never sees an empty candidate set.
        checkCandidateList(aTableKey, objectClass, aCandidates);
        // A pxInsHandle in the keys switches resolution to matching that transient instance by
        // handle and tenant instead of rule resolution.
        return resolveToContainer(thread, aTableKey, getHandleIfTransient(aRuleKeys), objectClass, aCandidates, rulesets, aAspect, aAssemblyParams);
    }
    
    
    /**
     * Same preparation as resolveRule above, but stops at the chosen candidate; a missing or
     * Blocked candidate still throws.
     */
    @Override
    public VirtualTableCandidate resolveRuleAndGetCandidate(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aObjectClass, String aAspect, VirtualTableCandidateList aCandidates, AssemblyParameters aAssemblyParams) throws FirstUseAssemblerException
    {
        IPRThread thread = (IPRThread)aExecutable.getThread();
        RulesetList rulesets = ((IAuthorization)thread.getAuthorization()).getRuleSets();
        
        ClassDefinition instanceClass = aTableKey.getObjClassDefinition();
        EngineClassDefinition.I objectClass = fixupObjectClass(instanceClass, aExecutable.getStepPage(), aObjectClass);
        aAspect = sanatizeAspect(thread, instanceClass, aAspect);
        
        checkCandidateList(aTableKey, objectClass, aCandidates);
        // Returns the candidate, not a container, so a transient instance is matched but not
        // assembled.
        return resolveToCandidate(thread, aTableKey,getHandleIfTransient(aRuleKeys), objectClass, aCandidates, rulesets, aAspect, aAssemblyParams);
    }
    
    @Override
    public VirtualRuleContainer resolveRule(IExecutable aExecutable, StringMap aRuleKeys, String aAspect, VirtualRuleKey aTableKey, VirtualTableCandidateList aCandidates) throws FirstUseAssemblerException
    {
        VirtualRuleContainer container = checkForWeirdInstanceIds(aTableKey, aRuleKeys);
        if(container == null)
        {
            IPRThread thread = (IPRThread)aExecutable.getThread();
            RulesetList rulesets = ((IAuthorization)thread.getAuthorization()).getRuleSets();
            
            ClassDefinition instanceClass = aTableKey.getObjClassDefinition();
            // Writes pyClassName into the caller's map when it is missing, so the same map carries
            // the class used for the rest of this call.
            aRuleKeys = fixupClassInKeys(instanceClass, aExecutable.getStepPage(), aRuleKeys);
            aAspect = sanatizeAspect(thread, instanceClass, aAspect);
            
            // Reads back the pyClassName just ensured above; a name the class map rejects falls
            // back to @baseclass with an error logged.
            EngineClassDefinition.I objectClass = getObjectClassFromKeys(instanceClass,aRuleKeys);
            checkCandidateList(aTableKey, objectClass, aCandidates);
            
            container = resolveToContainer(thread, aTableKey, getHandleIfTransient(aRuleKeys), objectClass, aCandidates, rulesets, aAspect, null);
        }        
        return container;
    }
    
    /**
     * Resolves the Model aspect for the class in pyClassName and, when that model enables calling
     * super class models, also resolves the model of each ancestor class that has its own
     * candidate, returning them in execution order with the first model last.
     */
    @Override
    public Set<VirtualRuleContainer> resolveModel(IExecutable aExecutable, StringMap aRuleKeys, VirtualRuleKey aTableKey, VirtualTableCandidateList aCandidates) throws FirstUseAssemblerException
    {        
        VirtualRuleContainer firstModel = checkForWeirdInstanceIds(aTableKey, aRuleKeys);
        Set<VirtualRuleContainer> containers = null;
        if(firstModel == null)
        {
            ClassDefinition instanceClass = aTableKey.getObjClassDefinition();
            aRuleKeys = fixupClassInKeys(instanceClass, aExecutable.getStepPage(), aRuleKeys);
            
            EngineClassDefinition.I firstObjectClass = getObjectClassFromKeys(instanceClass, aRuleKeys);
            IPRThread thread = (IPRThread)aExecutable.getThread();
            RulesetList rulesets = ((IAuthorization)thread.getAuthorization()).getRuleSets();
            
            checkCandidateList(aTableKey, firstObjectClass, aCandidates);
            // The aspect is fixed to Model here and is not passed through sanatizeAspect.
            firstModel = resolveToContainer(thread, aTableKey, getHandleIfTransient(aRuleKeys), firstObjectClass, aCandidates, rulesets, "Model", null);
            
            // The ancestor chain is only walked when there is more than one candidate and the
            // first container is a ModelContainer reporting super class model calls enabled for
            // this executable; otherwise a single-element set is returned.
            if(aCandidates.size() > 1 && firstModel instanceof ModelContainer && (((ModelContainer)firstModel).isCallSuperClassModelEnabled(aExecutable)))
            {
                // Gives the ancestor names with the class itself removed, so the first model is
                // not resolved again in the loop.
                List<String> ancestorNames = getAncestorClassesForModelExecution(firstObjectClass);
                
                // Narrowing to candidates from ancestor classes keeps each per-ancestor resolution
                // from picking a candidate defined on the subclass.
                List<VirtualTableCandidate> filtered = onlyRelevantCandidates(aCandidates, ancestorNames);
                EngineDatabase database = (EngineDatabase)aExecutable.getDatabase();
                // Insertion order is the execution order, and the set drops a container resolved
                // twice.
                containers = new LinkedHashSet<VirtualRuleContainer>();
                int ancestorSize = ancestorNames.size();
                try
                {
                    // Walks the ancestor list from its last entry to its first; for ancestors [A,
                    // B] the set receives B's model, then A's, and firstModel is appended last.
                    for(int i = ancestorSize - 1; i >= 0; i--)
                    {
                        String className = ancestorNames.get(i);
                        
                        // A name without a class definition is skipped, with a debug stack trace
                        // when debug logging is on.
                        EngineClassDefinition.I ancestorClassDef = (EngineClassDefinition.I)database.getClassDef(className);
                        if(ancestorClassDef != null)
                        {
                            // The caller's key map is pointed at the ancestor being resolved; the
                            // finally block restores the first class name even when resolution
                            // throws.
                            aRuleKeys.putString("pyClassName", className);
                            try
                            {
                                VirtualTableCandidate ancestor = selectUsingRuleResolution(thread, aTableKey, filtered, rulesets, ancestorClassDef);
                                // Only a candidate defined directly on this ancestor is kept; a
                                // result inherited from a higher class is left for that class's
                                // own iteration, and Blocked candidates are dropped silently
                                // rather than thrown.
                                if(ancestor != null && ancestorClassDef.equals(ancestor.getObjectClass()) && !isRuleBlocked(ancestor))
                                {
                                    VirtualRuleContainer container = ancestor.getExecutableContainerFor("Model", thread, mAssemblyHandler, null);
                                    // Skips the ancestor's container if it equals the first model,
                                    // which is added once after the loop.
                                    if(!container.equals(firstModel))
                                        containers.add(container);
                                }
                            }
                            catch (NoRuleVersionWithoutCircumstanceException e) 
                            {
                                // An undecidable circumstance for any ancestor aborts the whole
                                // model chain.
                                throw new UnresolvedAssemblyError("Unable to resolve circumstances during super model evaluation", e);
                            }
                        }
                        else if(oLog.isDebugEnabled())
                            oLog.debug("Found null class definition in model execution chain: " + className, new Throwable());
                    }
                }
                finally
                {
                    aRuleKeys.putString("pyClassName", firstObjectClass.getName());
                }
                // Appended after all ancestors so the class's own model comes last in iteration
                // order.
                containers.add(firstModel);
            }
            else
                containers = Collections.singleton(firstModel);
        }
        else
        {
            containers = Collections.singleton(firstModel);
        }
        
        return containers;
    }
    
    
    /**
     * <p>Checks for the case where there is only one non-transient instance that can be hit for
     * a virtual table. If a match is found, the container is returned, but otherwise null is
     * returned to indicate that a full rule resolution using the keys should be performed. 
     * 
     * @param aRuleKeys this is the string map that contains keys like pxInsId
     * @param aAspect the aspect name to use for the resolution
     * @param aRulesetName the calling ruleset, used to create the ruleset for resolution
     * @param aRulesetVersion the version of the calling ruleset
     */
    @Override
    public VirtualRuleContainer lookupSingleCandidateImpl(StringMap aRuleKeys, String aAspect, String aRulesetName, String aRulesetVersion, VirtualRuleKey aTableKey, VirtualTableCandidateList aCandidates)
    {
        // Null is returned for anything other than exactly one candidate, for a missing thread or
        // database, for no or a Blocked resolution result, and for any exception, which is only
        // logged at debug level.
        VirtualRuleContainer container = null;
        if(aCandidates != null && aCandidates.size() == 1)
        {
            try
            {
                // The thread comes from the current ThreadContainer rather than a parameter, so a
                // call with no current thread returns null.
                IPRThread thread = (IPRThread)ThreadContainer.get();
                if(thread != null)
                {
                    EngineDatabase database = (EngineDatabase)thread.getDatabase();
                    if(database != null)
                    {
                        // Rulesets here come from the named calling ruleset and version and its
                        // dependents, not from the thread's authorization as in the other entry
                        // points.
                        RuleSetSpecification ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRulesetName, aRulesetVersion);
                        RulesetList depList = PREngineProvider.getData().invokeRuleResolutionGetDependentRuleSetList(ruleset, database);
                        
                        ClassDefinition classDefinition = aTableKey.getObjClassDefinition();
                        // pyClassName is read as given, without the step page or @baseclass
                        // defaulting used by resolveRule.
                        EngineClassDefinition.I objectClass = getObjectClassFromKeys(classDefinition, aRuleKeys);
                        aAspect = sanatizeAspect(thread, classDefinition, aAspect);
                        
                        // Even with one candidate, full rule resolution runs so that rulesets,
                        // availability and circumstances still decide whether it applies.
                        VirtualTableCandidate candidate = selectUsingRuleResolution(thread, aTableKey, aCandidates, depList, objectClass);
                        
                        // A Blocked single candidate yields null here instead of the
                        // RuleNotFoundException thrown by resolveToContainer.
                        if (candidate != null && !isRuleBlocked(candidate)) {
                            container = candidate.getExecutableContainerFor(aAspect, thread, mAssemblyHandler, null);
                        }
                    }
                }
            }
            catch (RuleNotFoundException e)
            {
                // RuleNotFoundException and every other exception are handled alike: logged at
                // debug level and turned into a null result so the caller can go on to a full
                // resolution using the keys.
                if(oLog.isDebugEnabled())
                    oLog.debug("Error encountered while checking for single candidate rule " + aRuleKeys, e);
            }
            catch(Exception e)
            {
                if(oLog.isDebugEnabled())
                    oLog.debug("Error encountered while checking for single candidate rule " + aRuleKeys, e);
            }            
        }
        
        return container;        
    }
    
    /**
     * <p>This will attempt to resolve to a full rule resolution using the key (group by) and any circumstances, 
     * but not performing an assembly on the instance.
     * @param aRuleKeys only pyClassName is used during the resolution
     */
    @Override
    public VirtualTableCandidate resolveCandidate(IPRThread aThread, StringMap aRuleKeys, VirtualRuleKey aTableKey, VirtualTableCandidateList aCandidates)
    {
        // Returns null both when no candidate resolves and when the circumstance check cannot
        // decide, since that exception is only logged here.
        VirtualTableCandidate candidate = null;
        ClassDefinition instanceClass = aTableKey.getObjClassDefinition();
        
        // When aRuleKeys is null the table key's own object class name is used instead of
        // pyClassName.
        String objectClassName = aRuleKeys != null ? aRuleKeys.getString("pyClassName") : aTableKey.getObjClass();
        EngineClassDefinition.I objectClass = getObjectClassFromKeys(instanceClass, objectClassName);
        // Runs after the class lookup so the RuleNotFoundException message can name the resolved
        // object class.
        checkCandidateList(aTableKey, objectClass, aCandidates);
            
        RulesetList rulesets = ((IAuthorization)aThread.getAuthorization()).getRuleSets();
        try
        {
            candidate = selectUsingRuleResolution(aThread, aTableKey, aCandidates, rulesets, objectClass);
        }
        catch (NoRuleVersionWithoutCircumstanceException e)
        {
            if(oLog.isDebugEnabled())
                oLog.debug("Unexpected resolution error while resolving candidate", e);
        }
        
        return candidate;
    }
    
    
    /**
     * <p>This will attempt to determine which candidate can correctly be selected using the *Instance rules of
     * aObjectClass to determine circumstance matching and rulesets. Once an instance has been selected, the aspect
     * will be used to determine which container from the instance will be returned.
     * @param aObjectClass this is the "abstracted" class for the request. This might be a parent class of the
     * class associated with the calling step page, as it is the most specific parent that the aspect is defined for
     */
    private VirtualRuleContainer resolveToContainer(IPRThread aThread, VirtualRuleKey aTableKey, String aTransientHandle, EngineClassDefinition.I aObjectClass, VirtualTableCandidateList aCandidates, RulesetList aRulesets, String aAspect, AssemblyParameters aAssemblyParams) throws FirstUseAssemblerException
    {
        // Candidate selection throws when nothing matches or the match is Blocked, so a container
        // is only built for a usable candidate.
        VirtualTableCandidate candidate = resolveToCandidate(aThread, aTableKey, aTransientHandle, aObjectClass, aCandidates, aRulesets, aAspect, aAssemblyParams);        
        VirtualRuleContainer container = getContainerFromCandidate(aThread, aTableKey, aTransientHandle, aAspect, aAssemblyParams, candidate);        
        return container;
    }

    @Override
    public VirtualRuleContainer getContainerFromCandidate(IPRThread aThread, VirtualRuleKey aTableKey, String aTransientHandle, String aAspect, AssemblyParameters aAssemblyParams, VirtualTableCandidate candidate) throws FirstUseAssemblerException {
        VirtualRuleContainer container = null;
        // A null handle means a persisted instance; a non-null one names a transient instance that
        // is assembled on demand.
        boolean notTrans = (aTransientHandle == null);
        // A null candidate gives a null container rather than an exception.
        if(candidate == null)
            return null;
        
        // Persisted instances use the candidate's own executable container with the given assembly
        // parameters; transient ones are assembled for the aspect through the handler, without
        // those parameters.
        if(notTrans)
            container = candidate.getExecutableContainerFor(aAspect, aThread, mAssemblyHandler, aAssemblyParams);
        else
            container = mAssemblyHandler.assembleForAspect(aThread, candidate, aAspect, true);
        
        
        if(oVTableTrace.isDebugEnabled())
            oVTableTrace.debug("Using container " + container + " for table key " + aTableKey + " in asepct " + aAspect);
        return container;
    }
    
    private VirtualTableCandidate resolveToCandidate(IPRThread aThread, VirtualRuleKey aTableKey,
			String aTransientHandle, EngineClassDefinition.I aObjectClass,
			VirtualTableCandidateList aCandidates, RulesetList aRulesets,
			String aAspect, AssemblyParameters aAssemblyParams)
			throws FirstUseAssemblerException {
    	boolean notTrans = (aTransientHandle == null);
    	VirtualTableCandidate candidate = null;
    	
    	// Trace output names the candidate list and points to RuleResolutionTrace for per-rule
    	// detail; the stack is only captured at trace level, since building a Throwable fills in
    	// its stack trace.
    	if(oVTableTrace.isDebugEnabled())
    	{
    	    oVTableTrace.debug("Resolving " + (notTrans ? "" : "transient") + " executable container for "
    	            + aTableKey + " in aspect " + aAspect + " using the following candidates: " + aCandidates
    	            + ". Enable 'RuleResolutionTrace' debug logging for more details.");
    	    if(oVTableTrace.isTraceEnabled())
    	        oVTableTrace.trace("Source of resolve request", new Throwable());
    	}
    	
    	if(notTrans)
    	{
    		try
    		{
    			// A null result means no candidate matched the rulesets and class; it becomes a
    			// detailed RuleNotFoundException after a warning naming the primary page.
    			candidate = selectUsingRuleResolution(aThread, aTableKey, aCandidates, aRulesets, aObjectClass);
    			if(candidate == null)
    			{
    			    logWarningForNullCandidate(aThread);
    			    throwDetailedRuleNotFoundException(aTableKey, aObjectClass, aCandidates, aRulesets);
    			}
    		}
    		catch(NoRuleVersionWithoutCircumstanceException e)
    		{
    			// When no unqualified version exists to anchor the circumstances, a When aspect
    			// reports an indeterminate condition while any other aspect fails assembly.
    			if("When".equals(aAspect))
    				throw new IndeterminateConditionalException(e);
    			else
    				throw new UnresolvedAssemblyError("Unable to find non-circumstanced instance", e);
    		}
    	}
    	else
    	{
    		// Transient instances are matched by handle and tenant only, with no ruleset or
    		// circumstance check.
    		candidate = selectUsingHandle(aCandidates, aTransientHandle);
    		if(candidate == null)
                throw new RuleNotFoundException("Could not find " + aTransientHandle + " within " + aCandidates);
    	}
    	
    	// Both branches end here, so a Blocked candidate found either by rule resolution or by
    	// handle is reported as not found with the Blocked tag.
    	if(isRuleBlocked(candidate))
    	    throwDetailedRuleBlockedException(aTableKey, aObjectClass, aCandidates, aRulesets);
    	return candidate;
    }

    /**
     * Only logged when warn is enabled on the VTableTrace logger, and names the thread's primary
     * page to help locate the request.
     */
    private void logWarningForNullCandidate(IPRThread aThread) { 
        if (oVTableTrace.isWarnEnabled()) oVTableTrace.warn("VTable RuleNotFoundException for page: " + aThread.getPrimaryPage());
    }

    
    /**
     * <p>Will return one of the input candidates by performing a rule resolution to resolve the correct version. If
     * a circumstanced version should be returned (there is a higher version matching, or they match equally) then
     * the algorithm will first find the non-qualified version for the given group by key to determine the matching
     * circumstances. If this can not be found then none of the candidates are used. If there is at least one
     * non-qualified version found, then the algorithm will first determine the correct circumstanced rules, then
     * takes out any non-applicable rules for that circumstance combination based on the implied circumstances.</p>
     */
    private VirtualTableCandidate selectUsingRuleResolution(PRThread aThread, VirtualRuleKey aKey, List<VirtualTableCandidate> aCandidates, RulesetList aRulesetList, EngineClassDefinition.I aObjectClass) throws NoRuleVersionWithoutCircumstanceException
    {
        FirstLevelCandidateResults<VirtualTableCandidate> ruleResResults = null;
        VirtualTableCandidate selected = null;
        try
        {
            //perform the actual rule resolution algorithm
            ruleResResults = PREngineProvider.getData().borrowFirstLevelCandidateResults(aCandidates, aRulesetList, aObjectClass, false);
            
            // Selection reads from the borrowed results, so it must finish before the finally
            // block releases them.
            selected = getResultsFromFirstLevelCandidates(ruleResResults, aThread, aKey, aObjectClass);
        }
        catch(NoRuleVersionWithoutCircumstanceException e) 
        {
            // Passed through unwrapped ahead of the DatabaseException handler, so callers can tell
            // an undecidable circumstance from other database failures.
            throw e;
        }
        catch(DatabaseException e)
        {
            // Any other database failure during resolution becomes an UnresolvedAssemblyError.
            throw new UnresolvedAssemblyError("Could not resolve candidates", e);
        }
        finally
        {
            // The results object is pooled by the data engine; releasing it in finally returns it
            // on success and on every exception.
            if(ruleResResults != null)
                PREngineProvider.getData().releaseFirstLevelCandidatesObject(ruleResResults);
        }
        return selected;
    }
    
    private VirtualTableCandidate getResultsFromFirstLevelCandidates(FirstLevelCandidateResults<VirtualTableCandidate> ruleResResults,
    																 PRThread aThread,
    																 VirtualRuleKey aKey,
    																 EngineClassDefinition.I aObjectClass) throws NoRuleVersionWithoutCircumstanceException
    {
        VirtualTableCandidate selected = null;
        // Zero accepted candidates leaves the selection null so the caller decides whether that is
        // an error.
        switch(ruleResResults.getAcceptedCount())
        {
            case 0:
                break;
            // A single accepted candidate is taken directly only when it is unqualified and its
            // availability is Yes or Final; otherwise control falls through into the default
            // branch with nothing selected.
            case 1:
                VirtualTableCandidate candidate = ruleResResults.getCandidate(0);
                String avail = candidate.getAvailability();
                if(!candidate.isQualified() && (avail.equals("Yes") || avail.equals("Final")))
                {
                    selected = candidate;
                    break;
                }
            default:
                if(selected == null)
                {
                    // Two or more accepted candidates, or a lone candidate that is qualified or
                    // not Yes/Final, go through the circumstance filter against the unqualified
                    // base version.
                    selected = findCircumstancedCandidateInResults(aThread, aKey, aObjectClass, ruleResResults);
                }
                break;
        }
        
        return selected;
    }

    /**
     * <p>This method will pick from the list of candidates that matches on the handle and tenant id in their keys.</p>
     */
    private VirtualTableCandidate selectUsingHandle(List<VirtualTableCandidate> aCandidates, String aHandle)
    {
        // Returns the first candidate in list order that matches the handle and tenant, or null if
        // none does; later matches are ignored.
        VirtualTableCandidate selected = null;
        for(int i = 0; i < aCandidates.size(); i++)
        {
            VirtualTableCandidate candidate = aCandidates.get(i);
            if(candidate.matchesHandleAndTenant(aHandle))
            {
                selected = candidate;
                break;
            }
        }
        return selected;
    }

    /**
     * <p>Using the results stored from the first level candidate results, this will attempt to use 
     * invokeRuleResolutionFilterCachedCandidatesAlwaysReturnsCandidate
     * to determine which candidate to choose.</p>
     * @return the selected candidate
     * @throws NoRuleVersionWithoutCircumstanceException 
     * @throws UnresolvedAssemblyError if there's a rule resolution error that prevented selecting an instance between multiple candidates,
     * or an unexpected database error
     */
    private VirtualTableCandidate findCircumstancedCandidateInResults(PRThread aThread,
    																  VirtualRuleKey aKey,
    																  EngineClassDefinition.I aObjectClass,
    																  FirstLevelCandidateResults<VirtualTableCandidate> aRuleResResults) throws UnresolvedAssemblyError, NoRuleVersionWithoutCircumstanceException
    {
        EngineDatabase database = (EngineDatabase)aThread.getDatabase();
        VirtualTableCandidate selected = null;
        
        RuleResolutionStatistics internalStats = aRuleResResults.getInternalStats();
        String appliesTo = null;
        // The applies-to class is only computed when some candidate has a template circumstance:
        // the primary page's pxObjClass, or the object class name when there is no primary page;
        // it stays null otherwise.
        if(internalStats.hasAnyWithTemplateCircumstance())
        {
            ClipboardPage primPage = database.getThread().getPrimaryPage();
            if(primPage != null)
                appliesTo = primPage.getString("pxObjClass");
            else
            	appliesTo = aObjectClass.getName();
        }
        
        // The chooser is built for that applies-to class, possibly null, and this thread, and is
        // handed to the filter below.
        RuleChooser ruleChooser = database.getRuleChooser(appliesTo, aThread);

        try
        {
            // Filters the borrowed internal collection by the table's instance class and group-by
            // key; the result is cast back to VirtualTableCandidate.
            selected = (VirtualTableCandidate)PREngineProvider.getData().invokeRuleResolutionFilterCachedCandidatesAlwaysReturnsCandidate(aKey.getObjClassDefinition(),
                                                                                                                                         aKey.getGroupByKey(),
                                                                                                                                         aRuleResResults.getInternalCollection(),
                                                                                                                                         ruleChooser,
                                                                                                                                         database);
            return selected;
        }
        catch(MultipleRuleVersionException e)
        {
            // When the filter reports more than one matching version, no candidate is chosen and
            // assembly fails.
            throw new UnresolvedAssemblyError("Unable to select between versions", e);
        }
        catch(NoRuleVersionWithoutCircumstanceException e)
        {
        	throw e;
        }
        catch(DatabaseException e)
        {
            throw new UnresolvedAssemblyError("Unexpected database error while performing in-memory rule resolution", e);
        }
    }
    
    /**
     * This returns all SUPER classes of the given class in proper order such that classes higher in the inheritance
     * chain will be before their children; eg Package,Cat
     */
    private List<String> getAncestorClassesForModelExecution(ClassDefinition aObjectClass)
    {
        // A null class yields null rather than an empty list.
        List<String> ancestors = null;
        if(aObjectClass != null)
        {
            ancestors = aObjectClass.getAllAncestorClassesListWithoutDuplicates();
            // Removes the class itself so only its super classes remain.
            ancestors.remove(aObjectClass.getName());
        }
        return ancestors;
    }
    
    /**
     * <p>This will return only those candidates that are from one of the given class names, woven into 1 list.
     * This will keep the order of the given candidates.</p>
     */
    private List<VirtualTableCandidate> onlyRelevantCandidates(VirtualTableCandidateList candidates, List<String> classNames)
    {
        // Keeps candidate order; each check is a linear search of classNames, so cost grows with
        // candidates times ancestors.
        int candidatesSize = candidates.size();
        
        List<VirtualTableCandidate> filtered = new ArrayList<VirtualTableCandidate>(candidatesSize);
        for (int i = 0; i < candidatesSize; i++)
        {
            VirtualTableCandidate possibleCandidate = candidates.get(i);
            if(classNames.contains(possibleCandidate.getObjectClass().getName()))
                filtered.add(possibleCandidate);
        }
        
        return filtered;
    }

    /**
     * Delegates with the pyClassName value, which is null if the key was never set.
     */
    private EngineClassDefinition.I getObjectClassFromKeys(ClassDefinition aInstanceClass, StringMap aKeys)
    {
        String objectClassName = aKeys.getString("pyClassName");
        return getObjectClassFromKeys(aInstanceClass, objectClassName);
    }
    
    private EngineClassDefinition.I getObjectClassFromKeys(
			ClassDefinition aInstanceClass, String objectClassName) {
        EngineClassDefinition.I objectClass = null;
        // Classes without inheritance return null; a name the class map rejects falls back to
        // @baseclass with an error logged.
        if(aInstanceClass.usesInheritance())
        {
            try
            {
                objectClass = PREngineProvider.getData().getClassMap().getDef(objectClassName);
            }
            catch(BadClassDefinitionException e)
            {
                oLog.error("Unable to find requested pyClassName '" + objectClassName + "' attempting to execute with @baseclass", e);
                objectClass = PREngineProvider.getData().getClass("@baseclass");
            }
        }
        return objectClass;
	}

    @Override
    public String getHandleIfTransient(StringMap aKeys)
    {
        // A null map or one without pxInsHandle means the instance is not transient; a non-null
        // handle drives handle-based selection.
        if (aKeys == null)
            return null;
        String ruleKey = null;
        if (aKeys.containsKey("pxInsHandle")) 
            ruleKey = aKeys.getString("pxInsHandle");
        
        return ruleKey;
    }
    
    
    private StringMap fixupClassInKeys(ClassDefinition aInstanceClass, ClipboardPage aStepPage, StringMap aKeys)
    {
        if(aInstanceClass.usesInheritance())
        {
            String specClass = aKeys.getString("pyClassName");
            if(specClass == null || specClass.length() == 0)
            {
                String stepClass;
                if(aStepPage == null)
                    stepClass = null;
                else
                {
                    stepClass = aStepPage.getClassName();
                    // A null class name on an existing step page becomes empty, so it falls to
                    // @baseclass below, the same as having no step page.
                    if(stepClass == null) 
                        stepClass = "";
                }
                if(stepClass != null && stepClass.length() != 0)
                    specClass = stepClass;
                else
                    specClass = "@baseclass";
                aKeys.putString("pyClassName", specClass);
            }
        }
        return aKeys;        
    }
    
    @Override
    public EngineClassDefinition.I fixupObjectClass(ClassDefinition aInstanceClass, ClipboardPage aStepPage, String aObjectClass)
    {
        // Same defaulting as fixupClassInKeys but on a plain name and without touching any map; a
        // name the data engine does not know also falls back to @baseclass, while non-inheritance
        // classes return null.
        EngineClassDefinition.I objectClass = null;
        if(aInstanceClass.usesInheritance())
        {
           
            if(StringUtils.isBlank(aObjectClass))
            {
                String stepClass;
                if(aStepPage == null)
                    stepClass = null;
                else
                {
                    stepClass = aStepPage.getClassName();
                    if(stepClass == null) 
                        stepClass = "";
                }
                
                if(stepClass != null && stepClass.length() != 0)
                    aObjectClass = stepClass;
                else
                    aObjectClass = "@baseclass";
            }
            objectClass = PREngineProvider.getData().getClass(aObjectClass);
            if(objectClass == null)
                objectClass = PREngineProvider.getData().getClass("@baseclass");           
        }
        return objectClass;        
    }
    
    private VirtualRuleContainer checkForWeirdInstanceIds(VirtualRuleKey aTableKey, StringMap aRuleKeys)
    {
    	return null;
    }
    
    /**
     * Throws a RNF if the aCandidates list is not valid; reasons why would be null or empty.
     */
    private void checkCandidateList(VirtualRuleKey aKey, ClassDefinition aObjectClass, VirtualTableCandidateList aCandidates)
    {
        // Null and empty lists are rejected alike, with a message built from the table key and the
        // object class, which may be null.
        if(aCandidates == null || aCandidates.size() == 0)
        {
            String message = VirtualTableExceptionGenerator.getExceptionMessageForInvalidCandidateList(aKey, aObjectClass);
            throw new RuleNotFoundException(message);
        }
    }
    
    private void throwDetailedRuleNotFoundException(VirtualRuleKey aKey, EngineClassDefinition.I aObjectClass, VirtualTableCandidateList aCandidates, RulesetList aRulesetList)
    {
        // Always throws; callers use it as a statement after a null result.
        throw new RuleNotFoundException(getDetailedRNFMessage(aKey, aCandidates, aRulesetList, aObjectClass));
    }
    
    private void throwDetailedRuleBlockedException(VirtualRuleKey aKey, EngineClassDefinition.I aObjectClass, VirtualTableCandidateList aCandidates, RulesetList aRulesetList)
    {
        // The message is the Blocked tag, a tab, then the same digest used for the no-match
        // message.
        throw new RuleNotFoundException("pyVTable-RuleNotFound-Blocked\t" + VirtualTableExceptionGenerator.digestNotFoundMessage(aKey, aCandidates, aRulesetList, aObjectClass));
    }
    
    private boolean isRuleBlocked(VirtualTableCandidate aCandidate)
    {
        // Only the exact availability value Blocked counts; a null candidate is never blocked.
        return aCandidate != null && aCandidate.getAvailability().equals("Blocked");
    }

    @Override
    public String sanatizeAspect(PRThread aThread, ClassDefinition aInstanceClass, String aRequestedAspect) throws FirstUseAssemblerException
    {
        //a decision call should always fall back to the action aspect if a decision isn't envolved, 
        //since many table lookups are cast to be a decision, but aren't required to be a decision
        if("Decision".equals(aRequestedAspect))
            aRequestedAspect = "Action";
        
        // Aspects are looked up for the instance class through the generator on each call.
        List<String> aspects = PREngineProvider.getGen().getAspectsForClass(aThread, aInstanceClass);
        
        String aspect = null;
        // With no requested aspect the first available one is used; aspects [Model, Action] would
        // give Model.
        if(aRequestedAspect == null) //use first available aspect
        {
            if(aspects.size() > 0)
                aspect = aspects.get(0);
        }
        else if(aspects.contains(aRequestedAspect) || (aRequestedAspect.equals("Action") && aspects.contains("(undefined)"))) //otherwise verify it exists
            aspect = aRequestedAspect;
        
        // Reached when the class has no aspects or the requested one is not defined; Action is
        // still accepted if the class lists (undefined), so a requested Decision on such a class
        // resolves to Action.
        if(aspect == null) //apparently no aspect could be found
        {
            throw new FirstUseAssemblerException(String.format("Invalid aspect specified '%s'", aRequestedAspect != null ? aRequestedAspect : "<null>"));
        }
            
        return aspect;
    }
    
    
    /**
     * @param aContext          - the executable whose thread and step page are used for the resolution
     */
    @Override
    public VirtualTableCandidate resolveCandidate(IExecutable aContext,
            VirtualRuleKey aTableKey,
            String aObjectClass,
            String aAspect,
            VirtualTableCandidateList aCandidates,
            AssemblyParameters aAssemblyParams) throws FirstUseAssemblerException
    {
        IPRThread thread = (IPRThread)aContext.getThread();
        RulesetList rulesets = ((IAuthorization)thread.getAuthorization()).getRuleSets();
        
        ClassDefinition instanceClass = aTableKey.getObjClassDefinition();
        EngineClassDefinition.I objectClass = fixupObjectClass(instanceClass, aContext.getStepPage(), aObjectClass);
        aAspect = sanatizeAspect(thread, instanceClass, aAspect);
        
        checkCandidateList(aTableKey, objectClass, aCandidates);
        // The transient handle is passed as null, so this always takes the rule-resolution path
        // and pxInsHandle plays no part.
        return resolveToCandidate(thread,
                                  aTableKey,
                                  null,
                                  objectClass,
                                  aCandidates,
                                  rulesets,
                                  aAspect,
                                  aAssemblyParams);
        
        
    }

    /**
     * Follows resolveToCandidate without transient handling, except that an empty first-level
     * result is logged as an error and returns null instead of throwing.
     */
    @Override
    public VirtualTableCandidate resolveExpression(IExecutable aExecutable, VirtualRuleKey aTableKey, String aObjectClass, String aAspect, VirtualTableCandidateList candidates) throws FirstUseAssemblerException {
        IPRThread thread = (IPRThread)aExecutable.getThread();
        RulesetList ruleSets = ((IAuthorization)thread.getAuthorization()).getRuleSets();
        
        ClassDefinition instanceClass = aTableKey.getObjClassDefinition();
        
        EngineClassDefinition.I objectClass = fixupObjectClass(instanceClass, aExecutable.getStepPage(), aObjectClass);
        aAspect = sanatizeAspect(thread, instanceClass, aAspect);
        
        checkCandidateList(aTableKey, objectClass, candidates);
                
        VirtualTableCandidate candidate = null;
        FirstLevelCandidateResults<VirtualTableCandidate> ruleResResults = null;
        VirtualTableCandidate resultsFromFirstLevelCandidate = null;
        
        if(oVTableTrace.isDebugEnabled())
        {
            oVTableTrace.debug("Resolving  executable container for " + aTableKey + " in aspect " + aAspect
                    + " using the following candidates: " + candidates
                    + ". Enable 'RuleResolutionTrace' debug logging for more details.");
            if(oVTableTrace.isTraceEnabled())
                oVTableTrace.trace("Source of resolve request", new Throwable());
        }
        
        try {
            // The pooled results are read directly here so an empty collection can be told apart
            // from a non-empty one that selects nothing.
            ruleResResults = PREngineProvider.getData().borrowFirstLevelCandidateResults(candidates, ruleSets, objectClass, false);
            // No first-level matches: the not-found message is logged at error level and the
            // method goes on to return null.
            if (ruleResResults == null || ruleResResults.getInternalCollection().isEmpty()) {
                logWarningForNullCandidate(thread);
                String message = getDetailedRNFMessage(aTableKey, candidates, ruleSets, objectClass);
                oLog.error(PRException.getRuleMessage(message));
            } else {
                resultsFromFirstLevelCandidate = getResultsFromFirstLevelCandidates(ruleResResults, thread, aTableKey, objectClass);
                // First-level matches exist but none could be selected, which does throw the
                // detailed RuleNotFoundException.
                if (resultsFromFirstLevelCandidate == null) {
                    logWarningForNullCandidate(thread);
                    throwDetailedRuleNotFoundException(aTableKey, objectClass, candidates, ruleSets);
                }
            }
        }
        catch(NoRuleVersionWithoutCircumstanceException e)
        {
            // Same When versus other-aspect split as in resolveToCandidate.
            if ("When".equals(aAspect))
                throw new IndeterminateConditionalException(e);
            else
                throw new UnresolvedAssemblyError("Unable to find non-circumstanced instance", e);
        }
        catch(DatabaseException e)
        {
            throw new UnresolvedAssemblyError("Could not resolve candidates", e);
        }
        finally
        {
            // Released in finally so the pooled object is returned on every path, including the
            // exceptions thrown above.
            if(ruleResResults != null)
                PREngineProvider.getData().releaseFirstLevelCandidatesObject(ruleResResults);
        }
        
        // A null result passes this check, since isRuleBlocked treats null as not blocked.
        if(isRuleBlocked(resultsFromFirstLevelCandidate))
            throwDetailedRuleBlockedException(aTableKey, objectClass, candidates, ruleSets);
        return resultsFromFirstLevelCandidate;
    }
    
    private String getDetailedRNFMessage(VirtualRuleKey aTableKey, VirtualTableCandidateList candidates,
            RulesetList ruleSets, EngineClassDefinition.I objectClass) {
        // Tab-separated fields: the not-found tag, the table's object class, the group-by key's
        // display name, the resolved object class, the candidate count, and a digest of the
        // candidates and rulesets.
        return "pyVTable-RuleNotFound-NoMatches\t" + aTableKey.getObjClass()
                + "\t" + VirtualTableExceptionGenerator.insIdToDisplayName(aTableKey.getGroupByKey())
                + "\t" + objectClass
                + "\t" + candidates.size() + "\t" + VirtualTableExceptionGenerator.digestNotFoundMessage(aTableKey, candidates, ruleSets, objectClass);
    }

}
