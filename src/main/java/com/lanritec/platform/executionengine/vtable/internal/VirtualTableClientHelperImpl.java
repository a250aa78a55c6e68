/*
 * Connects rule handlers to the virtual table. Each public entry point turns its input into a
 * VirtualRuleKey through the key factory's doWithKey, then runs a lambda with that key against the
 * virtual table, the assembly handler or the candidate resolver. That input is a rule key map, a
 * rule handle, or the HTML property class definition plus a control name. The constructor sets the
 * injected fields once, while the resolver, assembly handler and ABA cache bridge are assigned
 * only in init, so init has to run before any method that uses them. Section invalidation gets the
 * thread's executable context, reads the cached control assembly parameters for the section and
 * invalidates the matching HTML control containers.
 */
package com.lanritec.platform.executionengine.vtable.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.ClassNameGenerationResult;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableClientHelper;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.asm.VirtualTableABACacheBridge;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.HtmlPropertyVirtualTableAPI;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.ModelVirtualTableAPI;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** 
 * Implementation of VirtualTableClientHelper, used by rule handlers
 * to resolve, assemble and invalidate rules through the virtual table.
 */
public class VirtualTableClientHelperImpl implements VirtualTableClientHelper
{
    /**
     * Registration with ModuleVersion happens in the static initializer, once when the class
     * loads.
     */
    private static final String VERSION =
        ModuleVersion.register("$Id: VirtualTableClientHelperImpl.java 207693 2016-08-11 23:17:59Z devuser $");
    public static final LogHelper oLog = new LogHelper(VirtualTableClientHelperImpl.class);
    /**
     * Logger registered under a fixed name instead of the class, unlike oLog.
     */
    public static final LogHelper oVTableTrace = new LogHelper("VTableTrace");
    
    private final VirtualRuleKeyFactory mKeyFactory;
    private final ClassMap mClassMap;
    private final PRSessionProviderForModules mSessionAccessor;
    
    /**
     * Held as the concrete VirtualTableImpl because resolve, getCandidates and getRuleSpecificAPI
     * are called on it directly.
     */
    private final VirtualTableImpl mVirtualTable;
    // Set by init()
    private VirtualTableABACacheBridge mABACacheHandler;
    private AssemblyHandler mAssemblyHandler;
    /**
     * Read by lookupSingleCandidateImpl and junitResolveCandidate; null until init assigns it.
     */
    private VirtualTableCandidateRuleResolver mResolver;
    
    /**
     * Guice supplies all four collaborators; the virtual table argument must be a
     * VirtualTableImpl.
     */
    @Inject
    public VirtualTableClientHelperImpl(final VirtualRuleKeyFactory aKeyFactory,
        final ClassMap classMap,
        final PRSessionProviderForModules sessionBridge,
        final VirtualTable aVirtualTable)
    {
        // Any other VirtualTable implementation makes construction fail with a ClassCastException.
        mVirtualTable = (VirtualTableImpl) aVirtualTable;
        mKeyFactory = aKeyFactory;
        mClassMap = classMap;
        mSessionAccessor = sessionBridge;
    }

    @Override
    public VirtualTableImpl getVirtualTable() {
        return mVirtualTable;
    }
    
    /**
     * Nothing is checked here, so a null argument shows up only later, when a method dereferences
     * that handler; calling init again replaces all three.
     */
    @Override
    public void init(
        final VirtualTableCandidateRuleResolver aResolver,
        final AssemblyHandler aAssemblyHandler,
        final VirtualTableABACacheBridge aRACacheHandler)
    {
        mResolver = aResolver;
        mABACacheHandler = aRACacheHandler;
        mAssemblyHandler = aAssemblyHandler;
    }
  
    /**
     * The key comes from the Rule-HTML-Property class definition and the control name. The lambda
     * resolves with aspect "Stream" and using class "Rule-HTML-Property", never ignores
     * circumstance, and passes the control parameters. Rule keys and instance id are passed as
     * null because the control is identified by the key alone.
     */
    @Override
    public VirtualRuleContainer resolveHtmlControl(final IExecutable aExecutable, 
        final String aControlName, 
        final AssemblyParameters controlParams) throws FirstUseAssemblerException
    {
        // The class definition is looked up in the class map on every call rather than cached.
        return mKeyFactory.doWithKey(mClassMap.getDefOrNull("Rule-HTML-Property"), 
            aControlName, (VirtualRuleKey tableKey) -> {
                
                final String aAspectName = "Stream";
                final String aUsingPyClassName = "Rule-HTML-Property";
                final boolean ignoreCircumstance = false;
                
                return mVirtualTable.resolve(aExecutable, 
                    tableKey, 
                    null,
                    null, 
                    aUsingPyClassName, 
                    aAspectName, 
                    controlParams,
                    ignoreCircumstance);
        });
        
    }
    
    
    /**
     * Here the key factory also hands the lambda an instance id, which is forwarded to resolve
     * together with the original rule key map. No assembly parameters are passed.
     */
    @Override
    public VirtualRuleContainer resolveRule(
        final IExecutable aExecutable, 
        final StringMap aRuleKeys, 
        final String aAspect, 
        final boolean ignoreCircumstance) throws FirstUseAssemblerException
    {
        return mKeyFactory.doWithKey(aRuleKeys, 
            (VirtualRuleKey tableKey, String insId) -> {
            
            // The using class is read from the same map that produced the key, so both describe
            // the same rule.
            final String aUsingPyClassName = aRuleKeys.getString("pyClassName");
            
            return mVirtualTable.resolve(aExecutable, 
                tableKey, 
                aRuleKeys, 
                insId, 
                aUsingPyClassName, 
                aAspect, 
                null, 
                ignoreCircumstance);
        });
    }
    
    
    /**
     * The rule-specific API for the key is cast to ModelVirtualTableAPI, so a key whose API is of
     * another type throws ClassCastException. A model can yield several containers, so a set is
     * returned, resolved against the key's object class.
     */
    @Override
    public Set<VirtualRuleContainer> resolveModel(final IExecutable aExecutable, final StringMap aRuleKeys)
        throws FirstUseAssemblerException
    {
        return mKeyFactory.doWithKey(aRuleKeys, (VirtualRuleKey tableKey) -> {
            return ((ModelVirtualTableAPI) mVirtualTable.getRuleSpecificAPI(tableKey))
                .resolveMultipleContainer(aExecutable, tableKey, aRuleKeys, tableKey.getObjClass());
            
        });
    }
    
    /**
     * Builds the key from the rule key map and delegates the whole assembly to the assembly
     * handler; its compilation results are returned unchanged.
     */
    @Override
    public JavaCompilationResults staticallyAssembleRule(
        final IExecutable aExecutable, 
        final StringMap aRuleKeys, 
        final String aAspect, 
        final ClipboardPage aRuleDefinition, 
        final ClassNameGenerationResult aResult) throws FirstUseAssemblerException
    {
        return mKeyFactory.doWithKey(aRuleKeys, (VirtualRuleKey tableKey) -> {
            return mAssemblyHandler.staticallyAssembleRule(aExecutable, tableKey, aRuleKeys, aAspect, aRuleDefinition, aResult);
        });
    }
    
    /**
     * The key is derived from the rule handle string, and the handler's int result is returned as
     * is.
     */
    @Override
    public int invalidateAssemblyForRule(final String aRuleHandle, 
        final IPRThread aOnThread) throws DatabaseException
    {
        return mKeyFactory.doWithKey(aRuleHandle, (VirtualRuleKey tableKey) -> {
            return mAssemblyHandler.invalidateAssemblyForRule(aRuleHandle, tableKey, aOnThread);
        });
    }
    
    /**
     * The resolver picks one container from the key's current candidates using the ruleset name
     * and version. A class is returned only when that container always executes the same class;
     * otherwise the result is null.
     */
    @Override
    public Class<? extends GeneratedJava> lookupSingleCandidateImpl(final StringMap aRuleKeys, 
        final String aAspect, 
        final String aRulesetName, 
        final String aRulesetVersion) 
    {
        return mKeyFactory.doWithKey(aRuleKeys, (VirtualRuleKey tableKey) -> {
            Class<? extends GeneratedJava> result = null;
            VirtualRuleContainer container = mResolver.lookupSingleCandidateImpl(aRuleKeys, 
                    aAspect, 
                    aRulesetName, 
                    aRulesetVersion, 
                    tableKey, 
                    mVirtualTable.getCandidates(tableKey));
            
            // The null check comes first, so a lookup that finds no candidate returns null instead
            // of failing on getBehavior.
            if (container != null 
                && container.getBehavior() == VirtualRuleContainer.Behavior.ALWAYS_EXECUTES_SAME_CLASS)
            {
                // only a container that always runs the same class yields a direct class lookup
                result = container.getInstanceClass();
            } 
            
            return result;
        });
    }

    /**
     * Acts only on section definitions; other rule classes fall through with no effect.
     */
    @Override
    public void handleSectionInvalidation(final StringMap aDefinition, 
        final boolean aIsDelete) 
    {
        // Comparing from the literal side means a missing pxObjClass simply compares unequal
        // instead of throwing.
        if ("Rule-HTML-Section".equals(aDefinition.getString("pxObjClass")))
        {
            invalidateControlsForSection(aDefinition);
        }
    }
    
    /**
     * Rebuilds the same key as resolveHtmlControl, from the Rule-HTML-Property definition and the
     * control name, so the container it invalidates is the one resolution produced. A blank
     * control name cannot form that key, so it is logged and skipped.
     */
    void invalidateHtmlContainer(final IExecutable aExecutable, final AssemblyParameters aControlParams) throws FirstUseAssemblerException
    {
        final String controlName = aControlParams.getControlName();
        
        if (StringUtils.isBlank(controlName)) {
            oLog.error("Control name can not be empty while invalidating HTMLControlContainer. Control Parameters are [%s] ", aControlParams);
            return;
        }
        
        mKeyFactory.doWithKey(mClassMap.getDefOrNull("Rule-HTML-Property"), 
            controlName, (VirtualRuleKey tableKey) -> {
                ((HtmlPropertyVirtualTableAPI) mVirtualTable.getRuleSpecificAPI(tableKey))
                    .invalidateContainer(aExecutable, tableKey, aControlParams, mAssemblyHandler);
            // doWithKey expects a value-returning lambda, so null stands in for the result.
            return null;
        });
        
    }

    /**
     * Nothing happens when the context has the virtual table disabled for controls. Otherwise
     * every cached control entry for the section is visited, and only those with structured
     * parameters are invalidated.
     */
    void invalidateControlsForSection(final StringMap aKeys) 
    {
        IExecutable context = getContext();
        if (!context.isVTableEnabledForControls()) {
            return;
        }
        
        Map<String, AssemblyParameters> controlAssemblyParameters = mABACacheHandler.getControlAssemblyParameters(context, aKeys);
        
        for(AssemblyParameters assemblyParameters: controlAssemblyParameters.values()) {
            if (assemblyParameters.hasStructuredParams()) {
                try {
                    invalidateHtmlContainer(context, assemblyParameters);
                } catch (FirstUseAssemblerException e) {
                    // Returning here stops the loop, so controls after the failing one stay as
                    // they were.
                    oLog.error(e, "Not able to unload HTML Controls during section invalidation. SectionPage [%s]  ", aKeys);
                    return;
                }
                
            }
        }
    }
    
    /**
     * Uses the context already bound to the current thread when there is one. Otherwise it asks
     * the session accessor for an executable on that thread and gives its stack frame a new, empty
     * parameter page before returning it.
     */
    IExecutable getContext()
    {
        // The object held by ThreadContainer is assumed to be an IPRThread; any other type fails
        // with ClassCastException.
        IPRThread thread = (IPRThread) ThreadContainer.get();
        IExecutable context = thread.retrieveContext();
        if (null == context)
        {
            context = mSessionAccessor.getExecutableInstance(thread);
            context.getStackFrame().setParameterPage(new ParameterPage());
        }
        return context;
    }

    /**
     * A null candidate collection becomes an empty list, and otherwise a new list is collected
     * from it. For example, a key with no registered candidates returns [] instead of null.
     */
    public List<VirtualTableCandidate> junitGetCandidateListFor(final StringMap aRuleKeys)
    {
      return mKeyFactory.doWithKey(aRuleKeys, (VirtualRuleKey tableKey) -> {
         return Optional.ofNullable(mVirtualTable.getCandidates(tableKey)).
             map(Collection::stream).orElseGet(Stream::empty)
             .collect(Collectors.toList());
      });
    }
    
    public VirtualTableCandidate junitResolveCandidate(final IExecutable aExecutable, 
        final StringMap aRuleKeys) 
    {
        return mKeyFactory.doWithKey(aRuleKeys, (VirtualRuleKey tableKey) -> {
            // The thread is taken from the executable and cast to IPRThread for the resolver.
            return mResolver.resolveCandidate((IPRThread) aExecutable.getThread(), 
                aRuleKeys, 
                tableKey, 
                mVirtualTable.getCandidates(tableKey));
        });
    }
       
    /**
     * No key is built here: the candidate itself produces the executable container for the aspect,
     * using the assembly handler and the given parameters.
     */
    public VirtualRuleContainer junitCandidateToContainer(
        final IPRThread aOnThread, 
        final VirtualTableCandidate aCandidate, 
        final String aAspect, 
        final AssemblyParameters assemblyParameters) throws FirstUseAssemblerException
    {
        return aCandidate.getExecutableContainerFor(aAspect, aOnThread, mAssemblyHandler, assemblyParameters);
    }
    
}
