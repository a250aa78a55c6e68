/*
 * Routes rule resolution, static assembly and change notifications either to the virtual rules
 * table or to the FUA manager and the shared assembly cache, deciding per call from the
 * VirtualTableConfig. The lifecycle has a required order. initialize reads the configuration and
 * decides whether invokeDynamic is used. initializeFUABuilder stores the class loader. finishInit
 * then fetches the virtual table objects from the execution engine and wires them together, and
 * every method that touches oVirtualTable, oVirtualTableClientHelper or oVirtualTableSysMgmt
 * depends on it having run. Most remaining methods hand straight on to singletons, static helpers
 * or new instances of implementation classes.
 */
package com.lanritec.belvarex.generation.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.AssemblerInfo;
import com.lanritec.belvarex.generation.external.AssemblyStatCollector;
import com.lanritec.belvarex.generation.external.IRuleSourceGenerator;
import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.AssemblerBase;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.FUAModelHelper;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.assembly.PRCompilerPool;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.assembly.rewrite.CodeFragment;
import com.lanritec.belvarex.generation.external.assembly.translator.TranslatorOptions;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.CorrectnessChecker;
import com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.generation.external.stream.jsp.JSPStreamConverter;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamBuilderWriter;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.generation.internal.assembly.ApplicationAssembly;
import com.lanritec.belvarex.generation.internal.assembly.AssemblerMap;
import com.lanritec.belvarex.generation.internal.assembly.FUABuilder;
import com.lanritec.belvarex.generation.internal.assembly.FUAHelperImpl;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.assembly.FUAModelHelperImpl;
import com.lanritec.belvarex.generation.internal.assembly.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.generation.internal.assembly.HTMLControlAssemblyHelper;
import com.lanritec.belvarex.generation.internal.assembly.JavaGenerationUtilImpl;
import com.lanritec.belvarex.generation.internal.assembly.RuleAssemblyUtilsImpl;
import com.lanritec.belvarex.generation.internal.assembly.RuleDependencyInformationImpl;
import com.lanritec.belvarex.generation.internal.assembly.RuleSourceGenerator;
import com.lanritec.belvarex.generation.internal.assembly.RulesAspectCache;
import com.lanritec.belvarex.generation.internal.assembly.jspwhen.ProcessWhenExpression;
import com.lanritec.belvarex.generation.internal.assembly.rewrite.CodeFragmentImpl;
import com.lanritec.belvarex.generation.internal.assembly.translator.TranslatorUtilsImpl;
import com.lanritec.belvarex.generation.internal.cache.AssemblerFunctions;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheWrapper;
import com.lanritec.belvarex.generation.internal.cache.CorrectnessCheckerImpl;
import com.lanritec.belvarex.generation.internal.compiler.PRCompilerPoolImpl;
import com.lanritec.belvarex.generation.internal.compiler.PRCompilerUtil;
import com.lanritec.belvarex.generation.internal.library.LibraryFunctionNameGenerator;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.generation.internal.library.LibraryUtilityBase;
import com.lanritec.belvarex.generation.internal.stream.NonInteractiveStreamRequestFactory;
import com.lanritec.belvarex.generation.internal.stream.OlsokPRJavaStreamExtractor;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.StreamToolsImpl;
import com.lanritec.belvarex.generation.internal.stream.controls.AssemblyParametersForControl;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPCompilerShell;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPStreamConverterImpl;
import com.lanritec.belvarex.generation.internal.stream.runtime.StreamBuilderWriterImpl;
import com.lanritec.belvarex.generation.internal.stream.runtime.StringOutputStream;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.InternalJSPFactory;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.ShowMeImpl;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.StreamServlet;
import com.lanritec.belvarex.generation.internal.vtable.VirtualTableABACacheHandler;
import com.lanritec.belvarex.generation.internal.vtable.asm.VirtualTableAssemblyHandler;
import com.lanritec.belvarex.generation.internal.vtable.dao.VirtualTableAssemblerDataAccessImpl;
import com.lanritec.belvarex.generation.internal.vtable.dao.VirtualTableDataAccessObjectImpl;
import com.lanritec.belvarex.generation.internal.vtable.dao.impl.VirtualTableDbTableLocatorImpl;
import com.lanritec.belvarex.generation.internal.vtable.ruleres.VirtualTableCandidateRuleResolverImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBootstrapImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.invokedyn.IdyManagerBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.PegaRuleAssemblyUtils;
import com.lanritec.belvarex.priv.generator.PegaTranslatorUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableClientHelper;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyClassNameGenerator;
import com.lanritec.platform.executionengine.vtable.asm.VirtualTableABACacheBridge;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableAssemblerDataAccess;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.JspTagException;

public final class PRGenProviderImpl extends SubsystemProviderImpl implements PRGenProvider
{
	private static final String VERSION = ModuleVersion.register("$Id: PRGenProviderImpl.java 189214 2016-04-25 20:45:05Z builder $");

	/**
	 * oLog is keyed by this class, while oLogPhased uses a fixed category name, so the two can be
	 * switched on separately.
	 */
	protected static final LogHelper oLog		 = new LogHelper(PRGenProviderImpl.class);
	protected static final LogHelper oLogPhased = new LogHelper("VirtualRulesTableDispatch");

	/**
	 * Static and starting at AC, so getConfiguredCacheType reads the setting only when the field
	 * holds UNKNOWN; the value is shared by all instances.
	 */
	private static PRGenProvider.AssemblyCacheType configuredCacheType = PRGenProvider.AssemblyCacheType.AC;

	/**
	 * Kept for the provider's lifetime and returned by getStreamTools; isJSPRule and getReadMethod
	 * delegate to it.
	 */
	private StreamTools mStreamTools					 = new StreamToolsImpl();
	private final AssemblerInfo mAsmInfo				 = new AssemblerInfoImpl();
	/**
	 * Static and created lazily by getOrCreateAssemblyCacheWrapper, so every instance shares one
	 * wrapper; finishInit reads this field directly rather than through the getter.
	 */
	private static AssemblyCacheWrapper assemblyCacheWrapper;
	/**
	 * Assigned in initialize; noFUA, useAnyVTable and the other mode checks dereference it, so
	 * they need initialize to have run first.
	 */
	private VirtualTableConfig mVirtualTableConfig;
	private AssemblyClassNameGenerator mAssemblyClassNameGenerator;

	private static final String INVOKE_DYNAMIC_SETTING = "initialization/nofua/vtable/invokedynamic";
	private static final String INVOKE_DYNAMIC_MESSAGE = "invokeDynamic instrumentation for inlining is ";

	/**
	 * Static and reassigned by each initialize call; the final value is true only when a virtual
	 * table is on, the setting allows it and an IdyManagerBase was obtained.
	 */
	private static boolean mUseInvokeDynamic = false;
	private IdyManagerBase mIdyManager = null;
	/**
	 * Static, so a value set on one provider instance is seen by all instances.
	 */
	private static boolean mDoCompileOnValidationFailure;

	private long timer = 0L;
	private long instantiationTimer = 0L;
	private long selectionTimer = 0L;
	private long counter = 0L;

	/**
	 * One instance per provider, handed out unchanged by getRuntimeUtilitiesForControl.
	 */
	IControlRuntimeUtilities runtimeUtilities = new ControlRuntimeUtilitiesImpl();

	/**
	 * Null until initializeFUABuilder runs; finishInit passes it to VirtualTableAssemblyHandler,
	 * so the builder has to be initialized before finishInit.
	 */
	private PRClassLoader oClassLoader = null;

	/**
	 * These three stay null until finishInit assigns them from the execution engine; calls such as
	 * decayVTableExecutables or noteVirtualTableChange before then would dereference null.
	 */
	private VirtualTableClientHelper oVirtualTableClientHelper = null;
	private VirtualRuleCacheSysMgmt oVirtualTableSysMgmt = null;
	private VirtualTable oVirtualTable = null;

	/**
	 * Reads the virtual-table config, runs discovery, then decides whether invokeDynamic is used.
	 * For the log, setting false gives the "setting is false" message; setting true but no virtual
	 * table gives the "not enabled" message; both true but no manager gives the last message. The
	 * else branch resets mUseInvokeDynamic to false, which matters only in that last case, where
	 * the flag was still true.
	 */
	public void initialize()
	{
		mVirtualTableConfig = PRModulesProvider.get().getVirtualTableConfig();

		PREngineProvider.getSession().getEtierEnvironment().runDiscovery();

		// The setting defaults to true when absent, so invokeDynamic follows the virtual-table
		// state unless the setting is explicitly false.
		boolean isDynamicInvokeSettingTrue = PREngineProvider.getExec().getSettings().getAsBoolean(INVOKE_DYNAMIC_SETTING, true);
		mUseInvokeDynamic = useAnyVTable() && isDynamicInvokeSettingTrue;
		if(mUseInvokeDynamic)
		{
			// Any Throwable, including linkage errors from a missing class, is caught and logged
			// so that startup continues; mIdyManager then stays null and the check below turns the
			// feature off.
			try
			{
				mIdyManager = PRModulesProvider.get().getIdyManager();
			}
			catch(Throwable exc)
			{
				oLog.error("Could not initialize invoke dynamic", exc);
			}
		}

		if(mUseInvokeDynamic && mIdyManager != null)
		{
			oLog.infoForced(INVOKE_DYNAMIC_MESSAGE + "enabled");
		}
		else
		{
			if(!isDynamicInvokeSettingTrue )
				oLog.infoForced(INVOKE_DYNAMIC_MESSAGE + "not enabled because setting \"" + INVOKE_DYNAMIC_SETTING + "\" is false");
			else if(!mUseInvokeDynamic)
				oLog.infoForced(INVOKE_DYNAMIC_MESSAGE + "not enabled because the Virtual Rules Table is not enabled");
			else
				oLog.infoForced(INVOKE_DYNAMIC_MESSAGE + "not enabled: prinvokedyn.jar is not visible, or not using Java 7");

			mUseInvokeDynamic = false;
		}


		 oLog.infoForced("Assembly Version: " + mAsmInfo.getAssemblerVersionHash());

		 // Runs after the assembler version is logged; any failure inside checkTranslatorOptions
		 // propagates out of initialize.
		 TranslatorOptions.checkTranslatorOptions();
	}

	public void setDoCompileOnValidationFailure(boolean value)
	{
		mDoCompileOnValidationFailure = value;
	}

	public void logDebugInfoForRuleNotFound(StringMap aKeys, String aAssemblerIdentifier, PRThread aThread, String aProvidedRSLHash)
	{
		FUAInstance.logDebugInfoForRuleNotFound(aKeys, aAssemblerIdentifier, aThread, aProvidedRSLHash);
	}

	public boolean noFUA()
	{
		return mVirtualTableConfig.isNoFUA();
	}

	public boolean useAnyVTable()
	{
		return mVirtualTableConfig.useAnyVTable();
	}

	public boolean usePhasedVTable()
	{
		return mVirtualTableConfig.usePhasedVTable();
	}

	/**
	 * Returns false for a missing or empty pxObjClass, and also when the class lookup throws.
	 * Otherwise the answer comes from suppressInvalidationOfOtherCachesForType on the current
	 * thread, not from doesVTableStoreType. The fromPulse argument is not read.
	 */
	public boolean isRuleProcessedByVTable(StringMap aKeys, boolean fromPulse)
	{
		String instanceClass = aKeys.getString("pxObjClass");
		if(instanceClass == null || "".equals(instanceClass))
		{
			if(oLog.isTraceEnabled())
			{
				oLog.trace("Ignoring isRuleProcessedByVTable call with null/empty pxObjClass");
			}
			return false;
		}
		try
		{
			return mVirtualTableConfig.suppressInvalidationOfOtherCachesForType(ThreadContainer.get(), PREngineProvider.getData().getClass(instanceClass));
		}
		catch(FirstUseAssemblerException e)
		{
			oLog.error("Unable to determine if the virtual table stores type: " + instanceClass, e);
			return false;
		}
	}



	public boolean usePureVTable()
	{
		return mVirtualTableConfig.usePureVTable();
	}

	/**
	 * Asks the config whether the virtual table stores this type; the lookup may need the thread
	 * and can throw FirstUseAssemblerException.
	 */
	private boolean useVTableForClass(ClassDefinition aClassDef, PRThread aOnThread) throws FirstUseAssemblerException
	{
		return mVirtualTableConfig.doesVTableStoreType(aOnThread, aClassDef);
	}

	public boolean useVTableFor(String... aAspect)
	{
		return mVirtualTableConfig.useVTableForExecuting(aAspect);
	}

	public int decayVTableExecutables()
	{
		return oVirtualTable.decayExecutableCounts();
	}

	/**
	 * Both tests must pass: a class on the config's ignore list always goes to FUA, even when the
	 * aspect is enabled for the virtual table. A null class name is passed on to the config
	 * unchanged.
	 */
	private boolean useVTable(String aClass, String... aAspect)
	{
		return !mVirtualTableConfig.isSpecialTypeThatVtableIgnores(aClass) && useVTableFor(aAspect);
	}

	/**
	 * Used only by JUnit tests, this method is intended to "pin" the state of
	 * the provider, disabling the Virtual Rules Table.
	 */
	public void forceProviderToDisableVTable()
	{
		mVirtualTableConfig.disableForJUnit();
	}

	/**
	 * Used only by JUnit tests, this method is intended undo the effect of
	 * overriding the Virtual Rules Table configuration from
	 * {@link #forceProviderToDisableVTable()}.
	 */
	public void restoreConfiguredProviderState()
	{
		mVirtualTableConfig.enableForJUnit();
	}

	/**
	 * Stores the loader for later use by finishInit and getRuleSourceGenerator, and initializes
	 * the static FUABuilder with the same loader.
	 */
	public void initializeFUABuilder(PRClassLoader aClassLoader)
	{
		this.oClassLoader = aClassLoader;
		FUABuilder.initialize(aClassLoader);
	}

	public PRClassLoader getPRClassLoader()
	{
		return oClassLoader;
	}

	/**
	 * The two invalidations are independent. A rule stored by the virtual table is invalidated by
	 * its pzInsKey handle. Unless pure virtual-table mode is on, the FUA manager is also told of
	 * the change, with isDelete false. In mixed mode both can run for one rule.
	 */
	public void invalidateAssemblyForRule(StringMap aRuleKeys, PRThread aOnThread) throws PRException
	{
		if (useVTableForRule(aRuleKeys, aOnThread))
		{
			String ruleHandle = aRuleKeys.getString("pzInsKey");
			oVirtualTableClientHelper.invalidateAssemblyForRule(ruleHandle, (IPRThread) aOnThread);
		}
		// FUA is skipped in Pure VTable mode
		if(!usePureVTable())
		{
			FUAManagerImpl.noteChange(aOnThread.getDatabase(), aRuleKeys, false);
		}
	}

	/**
	 * Evaluated left to right, so the per-class store check, which can throw, runs only for rule
	 * classes when a virtual table is enabled. A pxObjClass unknown to getClass is not guarded
	 * here.
	 */
	private boolean useVTableForRule(StringMap aRuleKeys, PRThread aOnThread) throws FirstUseAssemblerException
	{
		String instanceClass = aRuleKeys.getString("pxObjClass");
		ClassDefinition classDefForRule = PREngineProvider.getData().getClass(instanceClass);
		return classDefForRule.isRule() && useAnyVTable() && useVTableForClass(classDefForRule, aOnThread);
	}

	/**
	 * Refreshes the rules aspect cache before the table. The class name is passed as null, so the
	 * aspect cache derives the class group from the handle.
	 */
	@Override
	public void noteVirtualTableChange(String aInsKey)
	{
		notifyRulesAspectCache(null, aInsKey);
		oVirtualTable.noteChange(aInsKey);
	}

	/**
	 * Reuses the executable context already attached to the current thread. Otherwise a new one is
	 * obtained from the session and given an empty ParameterPage, so callers never see a frame
	 * without parameters.
	 */
	private IExecutable getContext()
	{
		IPRThread thread = (IPRThread) ThreadContainer.get();
		IExecutable context = thread.retrieveContext();
		if (context == null)
		{
			context = PREngineProvider.getSession().getExecutableInstance(thread);
			context.getStackFrame().setParameterPage(new ParameterPage());
		}
		return context;
	}

	/**
	 * aKeys must be a ClipboardPage whenever any virtual table is on, or the cast throws. Only
	 * classes whose names start with "Rule-", checked case-sensitively, reach the section
	 * invalidation and the virtual table. The FUA manager sees every change unless pure
	 * virtual-table mode is on.
	 */
	@Override
	public void noteChange(Database aDatabase, StringMap aKeys, boolean isDelete)
	{
		notifyRulesAspectCache(aKeys);
		if (useAnyVTable())
		{
			// Check for Rule vs. Data
			ClipboardPage rulePage = (ClipboardPage)aKeys;
			if (rulePage.getClassName().startsWith("Rule-"))
			{
				oVirtualTableClientHelper.handleSectionInvalidation(aKeys, isDelete);
				oVirtualTable.noteChange(aKeys, isDelete);
			}
		}
		// Skip FUA in Pure VTable mode
		if(!usePureVTable())
		{
			FUAManagerImpl.noteChange(aDatabase, aKeys, isDelete);
		}
	}

	/**
	 * The handle overload checks the uppercase "RULE-" prefix on aInsKey, while the keys overload
	 * checks "Rule-" on the class name. Instance-level invalidation of the assembly cache happens
	 * only when the caller includes ABA and pure mode is off.
	 */
	@Override
	public void noteChange(ClassDefinition aInstClass, String aInsKey, boolean isABAIncluded, boolean isDelete)
			throws BadClassDefinitionException, BadInputException
	{
		notifyRulesAspectCache(aInstClass.getName(), aInsKey);
		if ((isABAIncluded) && !usePureVTable())
		{
			// Call the method which notes an instance change
			getAssemblyCache().noteChange(aInstClass, aInsKey, isDelete);
		}

		if (useAnyVTable() && aInsKey.startsWith("RULE-"))
		{
			noteVirtualTableChange(aInsKey);
		}
	}

	/**
	 * Chooses the cache scope from which identifiers are present. No personal ruleset and no
	 * family key gives a database-wide note. A family key alone passes null as the personal
	 * ruleset. A personal ruleset passes both, even if aFamilyKey is null. All calls go through
	 * the global provider from PREngineProvider.getGen(), not through this instance.
	 */
	@Override
	public void noteChangeABAOnly(Database			aDatabase,
											String			aFamilyKey,
											String			aPersonalRuleSet,
											StringMap		aKeys,
											boolean			isDelete,
											boolean         isFromPulse)
	{
		notifyRulesAspectCache(aKeys);
		// Returns after the aspect cache is notified, because pure mode keeps no ABA cache to
		// update.
		if(PREngineProvider.getGen().usePureVTable())
		{
			// The PRGenProvider should filter out ABA calls when there is no ABA model
			return;
		}

		if (aPersonalRuleSet == null)
		{
			if (aFamilyKey == null)
			{
				PREngineProvider.getGen().getAssemblyCache().noteChange(aDatabase, aKeys, isDelete, isFromPulse);
			}
			else
			{
				PREngineProvider.getGen().getAssemblyCache().noteChange(aFamilyKey, null, aKeys, isDelete, isFromPulse);
			}
		}
		else
		{
			PREngineProvider.getGen().getAssemblyCache().noteChange(aFamilyKey, aPersonalRuleSet, aKeys, isDelete, isFromPulse);
		}
	}

	/**
	 * When no class name is given, the class group is derived from the handle. For a
	 * Rule-Obj-Class change, the text from index 15 of the handle onward is looked up in the class
	 * map. An unknown class yields null and is skipped, so no aspect entry is evicted.
	 */
	private void notifyRulesAspectCache(String aInstClassname, String aInsKey)
	{
		String className = aInstClassname;
		if(aInstClassname == null)
		{
			className = PREngineProvider.getData().getInstanceName().getClassGroupFromHandle(aInsKey);
		}
		if("Rule-Obj-Class".equals(className))
		{
			ClassDefinition forClass = PREngineProvider.getData().getClassMap().getDefOrNull(aInsKey.substring(15));
			if(forClass != null)
			{
				RulesAspectCache.noteClassChange(forClass.getName());
			}
		}
	}

	/**
	 * The keys form reads the changed class straight from pyClassName instead of parsing a handle.
	 */
	private void notifyRulesAspectCache(StringMap aKeys)
	{
		if("Rule-Obj-Class".equals(aKeys.getString("pxObjClass")))
		{
			RulesAspectCache.noteClassChange(aKeys.getString("pyClassName"));
		}
	}

	/**
	 * In pure mode no assembly cache is consulted; a fresh AssemblerFunctions is built for each
	 * call to read the source.
	 */
	public String getGeneratedJavaSourceCode (String aAssembledClassName)
	{
		String sourceCode;
		if (!usePureVTable())
		{
			sourceCode=getAssemblyCache().getGeneratedJavaSourceCode(aAssembledClassName);	
		} else
		{
			sourceCode = new AssemblerFunctions(oLog).getGeneratedJavaSourceCode(aAssembledClassName);
		}
		return sourceCode;
	}
	
	public GeneratedJava getImplementationInstance(PegaAPI aContext, StringMap aKeys, String aAspect)
	{
		return FUAManagerImpl.getImplementationInstance(aContext, aAspect, aKeys);
	}

	public final PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
	{
		return new PRGenRequestorStateImpl(aRequestor, aPassivatedContext);
	}

	public final PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
	{
		return new SyncPRGenRequestorStateImpl(aRequestor, aPassivatedContext);
	}

	public final PRThreadState ctorPRThreadState(IPRThread aThread)
	{
		return new PRGenThreadStateImpl(aThread);
	}

	/**
	 * Marks the thread as doing static assembly for the duration. The finally block clears the
	 * flag even when assembly throws. Rule-HTML-Property keys, matched case-insensitively, are
	 * skipped. The virtual-table route is passed null for the two trailing arguments, so the
	 * application name and version are not forwarded.
	 */
	public final AssemblyStatCollector assembleRuleForSA(IExecutable aCaller, StringMap aKeys, String aAspect,
			String aAppName, String aAppVersion) throws FirstUseAssemblerException
	{
		try
		{
			((IPRThread) aCaller.getThread()).setStaticAssembly(true);
			String instanceClass = aKeys.getString("pxObjClass");
			boolean isHTMLProperty = "Rule-HTML-Property".equalsIgnoreCase(instanceClass);
			if (!isHTMLProperty)
			{
				if (oLog.isDebugEnabled()) oLog.debug(String.format("Running static assembly for : '%s'", aKeys));
				if (useVTable(instanceClass, aAspect))
				{
					oVirtualTableClientHelper.staticallyAssembleRule(aCaller, aKeys, aAspect, null, null);
				}
				else
				{
					FUAManagerImpl.get(aCaller, aKeys, aAspect);
				}
			}
			else if (oLog.isDebugEnabled())
			{
				oLog.debug(String.format("Skipping static assembly for : '%s'", aKeys));
			}
		}
		finally
		{
			((IPRThread) aCaller.getThread()).setStaticAssembly(false);
		}
		return null;
	}

	public final GeneratedJava get(IExecutable aCaller, StringMap aKeys, String aAspect) throws FirstUseAssemblerException
	{
		return get(aCaller, aKeys, aAspect, false);
	}

	/**
	 * Turns off REDUX page creation while resolving and, in the finally block, turns it back on
	 * only if it was on before. If it was off on entry, it stays off. The routing uses the same
	 * class and aspect test as static assembly; ignoringCircumstance reaches only the
	 * virtual-table resolver.
	 */
	public final GeneratedJava get(IExecutable aCaller, StringMap aKeys, String aAspect, boolean ignoringCircumstance) throws FirstUseAssemblerException
	{
		IPRRequestor requestor = (IPRRequestor)(aCaller.getRequestor());
		// We don't need REDUX pages for any rule execution
		boolean isReduxEnabled = requestor.shouldCreateReduxPage();
		requestor.setCreateReduxPageFlag(false);
		try
		{
			GeneratedJava impl;
			if(useVTable(aKeys.getString("pxObjClass"), aAspect))
			{
				impl = oVirtualTableClientHelper.resolveRule(aCaller, aKeys, aAspect, ignoringCircumstance);
			}
			else
			{
				impl = FUAManagerImpl.get(aCaller, aKeys, aAspect);
			}
			return impl;
		}
		finally
		{
			if (isReduxEnabled)
			{
				requestor.setCreateReduxPageFlag(true);
			}
		}
	}


	/**
	 * Resolves the model rules for the given keys. Without the virtual table
	 * only the first matching model is returned.
	 *
	 * @param context the executing context
	 * @param aKeys the keys of the model rule
	 * @return the resolved models, empty if none was found
	 */
	public final Set<? extends GeneratedJava> getModels(IExecutable context, StringMap aKeys)
	{
		IPRRequestor requestor = (IPRRequestor) (context.getRequestor());
		boolean isReduxEnabled = requestor.shouldCreateReduxPage();
		requestor.setCreateReduxPageFlag(false);
		Set<? extends GeneratedJava> executionOrderedModels;
		try
		{
			// The legacy branch calls back through the global provider's get with aspect "Model",
			// which saves and clears the REDUX flag again; it is already false there, so that
			// inner call leaves it unchanged.
			if (!useVTableFor("Model")) // Legacy model retrieval, first match
			{
				GeneratedJava requestedModel = PREngineProvider.getGen().get(context, aKeys, "Model");
				if (requestedModel != null)
				{
					executionOrderedModels = Collections.singleton(requestedModel);
				}
				else
				{
					executionOrderedModels = Collections.emptySet();
				}

			}
			else
			{
				executionOrderedModels = oVirtualTableClientHelper.resolveModel(context, aKeys);
			}
		}
		catch (RuleNotFoundException e)
		{
			logDebugInfoForRuleNotFound(aKeys, "gatherModelsToExecuteFromAncestors", context.getThread(), null);
			String msg = StringUtils.concat(0, "Failed to find instance ", aKeys.getString("pyClassName"), ".", aKeys.getString("pyModelName"));
			throw new UnresolvedAssemblyError(msg, e);
		} catch (FirstUseAssemblerException aErr) {
			oLog.error("FirstUseAssemblerException", aErr);
			throw new PRRuntimeError(aErr);
		} finally {
			if (isReduxEnabled)
			{
				requestor.setCreateReduxPageFlag(true);
			}
		}
		return executionOrderedModels;
	}


	public final String edit(String aAspect, IExecutable aCaller, boolean aDoCompile, boolean aFormatSource, boolean aIsDeclarativeEdit)
	{
		return 	FUAManagerImpl.edit(aAspect, aCaller, aDoCompile, aFormatSource, aIsDeclarativeEdit);
	}

	public void validatePagesAndClasses(ClipboardPage aRulePage, EngineClassDefinition.I aObjectClass, ClipboardProperty aPagesAndClassesProperty, ClipboardProperty aParameterProperty, RulesetContext aRuleSetContext, Assembler aFUA)
	{
		FUAManagerImpl.validatePagesAndClasses(aRulePage, aObjectClass, aPagesAndClassesProperty, aParameterProperty, aRuleSetContext, aFUA);
	}

	public ClipboardPage getExpressionFUA(IExecutable aCaller, ClipboardPage aRule, String aAspect, boolean aRuntime)
	{
		return FUAManagerImpl.getExpressionFUA(aCaller, aRule, aAspect, aRuntime);
	}

	public FUAHelper getFUAHelper()
	{
		return FUAHelperImpl.getInstance();
	}

	public FUAModelHelper getFUAModelHelper()
	{
		return FUAModelHelperImpl.getInstance();
	}

	public int tryJavaSyntaxCompilation(String aClassName, String aSource, StringBuffer aLogBuffer)
	{
		return JavaGenerationUtilImpl.tryJavaSyntaxCompilation(aClassName, aSource, aLogBuffer);
	}

	public String formatJavaSource(String aSource)
	{
		return JavaGenerationUtilImpl.formatJavaSource(aSource, false);
	}

	/**
	 * Builds a new compiler on every call, using default bridge info, config reader and dependency
	 * finder plus the two URLs; getCompilerPool instead returns the shared pool instance.
	 */
	public PRCompiler createCompiler(URL aEngineClassURL, URL aAssembledClassURL)
	{
		return new PRCompilerPoolImpl.Builder()
				.useDefaultBridgeClassInfo()
				.useDefaultConfigReader()
				.useDefaultDependencyFinder()
				.setEngineClassURL(aEngineClassURL)
				.setAssembledClassURL(aAssembledClassURL)
				.build();
	}

	public PRCompilerPool getCompilerPool()
	{
		return PRCompilerPoolImpl.getInstance();
	}

	public JavaCompilationResults getCompilationResult(String className, String codeString, PRThread thread, boolean isTransient)
	{
		return PRCompilerPoolImpl.compileClass(className, codeString, thread, isTransient);
	}

	public PegaRuleAssemblyUtils getRuleAssemblyUtils()
	{
		return RuleAssemblyUtilsImpl.getInstance();
	}

	public long getResourceModifiedTime(String aName)
	{
		return PRCompilerUtil.getResourceModifiedTime(aName);
	}

	public void deleteGeneratedFiles()
	{
		PRCompilerUtil.deleteGeneratedFiles();
	}

	public AssemblyCache getAssemblyCache()
	{
		return getOrCreateAssemblyCacheWrapper();
	}

	/**
	 * Both this method and getAssemblyCacheSysMgmt return the wrapper's getACCacheSysMgmt result,
	 * so they yield the same object.
	 */
	public AppCentricCacheSysMgmt getACCacheSysMgmt()
	{
		return getOrCreateAssemblyCacheWrapper().getACCacheSysMgmt();
	}

	/**
	 * Creates the wrapper on first use and caches it in the static field; later calls return the
	 * same wrapper.
	 */
	private AssemblyCacheWrapper getOrCreateAssemblyCacheWrapper()
	{
		if (assemblyCacheWrapper == null)
		{
			assemblyCacheWrapper = AssemblyCacheWrapper.getWrapperInstance();
		}
		return assemblyCacheWrapper;
	}

	public AssemblyCacheSysMgmt getAssemblyCacheSysMgmt()
	{
		return getOrCreateAssemblyCacheWrapper().getACCacheSysMgmt();
	}

	/**
	 * The setting is read on every call, but it is acted on only when the cached type is UNKNOWN.
	 * "AC", matched case-insensitively, selects AC. Any other mode selects AC only in a
	 * multi-tenant environment, which is also logged. Otherwise the field stays UNKNOWN and is
	 * returned as is.
	 */
	private PRGenProvider.AssemblyCacheType getConfiguredCacheType()
	{
		String assemblyCacheMode = PREngineProvider.getExec().getSettings().getSetting("fua/assemblyCacheMode", "AC");

		if (configuredCacheType == PRGenProvider.AssemblyCacheType.UNKNOWN )  {

				/*
					Since Multitenancy (MT) does not support legacy cache, let us check if the cache mode that is set is legacy and return the cache type as AC.
					If in MT and if the currentmode is not AC, let us set it as AC by default.
				 */
				if (assemblyCacheMode.equalsIgnoreCase("AC"))
					configuredCacheType = (PRGenProvider.AssemblyCacheType.AC);

				else
					{
						if (PREngineProvider.getData().isMultiTenantEnvironment())  {
							configuredCacheType = (PRGenProvider.AssemblyCacheType.AC);
							oLog.infoForced("The cache mode " + assemblyCacheMode + " is not supported in multitenancy. Hence falling back to AC.");
					}
				}

		}
		return configuredCacheType;
	}

	public VirtualRuleCacheSysMgmt getVirtualRuleCacheSysMgmt()
	{
		return oVirtualTableSysMgmt;
	}

	/**
	 * Each call returns a new checker, so no state is shared between callers.
	 */
	public CorrectnessChecker getCorrectnessChecker()
	{
		return new CorrectnessCheckerImpl();
	}

	public void initializeRuleAssemblyCache(PRClassLoader aClassLoader)
	{
		getAssemblyCache().initialize(aClassLoader);
	}

	/**
	 * Must follow initialize and initializeFUABuilder, because it passes mVirtualTableConfig and
	 * oClassLoader into the DAOs and the assembly handler. The resolver wraps the assembly
	 * handler. The client helper and the table are initialized last, with the shared resolver and
	 * handler and the current thread. The elapsed time is recorded in the log and in
	 * StartupTimeTracker.
	 */
	public void finishInit()
	{
		long startTimestamp = System.currentTimeMillis();
		StartupTimeTracker.getInstance().start("INITIALIZE_VIRTUAL_TABLE");
		// Init remaining stuff
		oVirtualTableClientHelper = PRModulesProvider.get().getExecutionEngine().getVTableClientHelper();

		oVirtualTable = PRModulesProvider.get().getExecutionEngine().getVirtualTable();
		oVirtualTableSysMgmt = PRModulesProvider.get().getExecutionEngine().getVirtualTableSystemMgmt();
		VirtualTableDependencyTracker dependencyTracker = PRModulesProvider.get().getExecutionEngine().getVirtualTableDependencyTracker();
		RuleContainerFactory ruleContainerFactory = PRModulesProvider.get().getExecutionEngine().getRuleContainerFactory();

		// One table locator is shared by the rule DAO and the assembler DAO, so both resolve the
		// same database tables.
		VirtualTableDbTableLocator aDbTableLocator = new VirtualTableDbTableLocatorImpl();
		VirtualTableDataAccessObjectImpl aDAO = new VirtualTableDataAccessObjectImpl(mVirtualTableConfig,
				aDbTableLocator, ruleContainerFactory, PRModulesProvider.get().getExecutionEngine().getRuleSpecificQueryFactory());

		VirtualTableAssemblerDataAccess assemblerDAO = new VirtualTableAssemblerDataAccessImpl(
																							   mVirtualTableConfig,
																							   aDbTableLocator,
																							   PRModulesProvider.get().getExecutionEngine().getRuleSpecificQueryFactory());
		mAssemblyClassNameGenerator = PRModulesProvider.get().getExecutionEngine().getAssemblyClassNameGenerator();
		VirtualTableAssemblyHandler assemblyHandler = new VirtualTableAssemblyHandler(mVirtualTableConfig, oClassLoader,
				ruleContainerFactory, assemblerDAO, dependencyTracker, mAssemblyClassNameGenerator);
		VirtualTableCandidateRuleResolverImpl resolver = new VirtualTableCandidateRuleResolverImpl(assemblyHandler);
		// Passes the static wrapper as it stands; if no method has created it yet, the handler
		// receives null.
		VirtualTableABACacheBridge depControlsInvalidator = new VirtualTableABACacheHandler(assemblyCacheWrapper);

		PRThread theThread = ThreadContainer.get();
		oVirtualTableClientHelper.init(resolver, assemblyHandler, depControlsInvalidator);
		oVirtualTable.init((IPRThread) theThread,
				resolver, aDAO, assemblyHandler, true, dependencyTracker);
		long endTime = System.currentTimeMillis();
		Long timeTaken = endTime - startTimestamp;
		oLog.infoForced("Virtual Table initialization completed in %d ms", timeTaken);
		StartupTimeTracker.getInstance().end("INITIALIZE_VIRTUAL_TABLE");
	}

	public final PRGenProvider.VersioningMechanism getLibraryVersioningMechanism()
	{
		return PRGenProvider.VersioningMechanism.oStriping;
	}

	/**
	 * getLibraryVersioningMechanism returns oStriping, so the switch takes that case; the
	 * exception is reached only for a mechanism without a case.
	 */
	public LibraryUtility createLibraryUtility(PRThread aThread)
	{
		switch (getLibraryVersioningMechanism())
		{
			case oStriping:
				return LibraryUtilityBase.getLibraryUtilityImpl(aThread);
		}

		throw new IllegalStateException("Unsupported library versioning mechanism " + getLibraryVersioningMechanism());
	}

	public LibraryRuntime getLibraryRuntime()
	{
		return LibraryRuntime.getInstance();
	}

	public String getUniqueFunctionName(String aFuncName, ClipboardProperty aMethodParams)
	{
		return LibraryFunctionNameGenerator.getUniqueFunctionName(aFuncName, aMethodParams);
	}

	public String getDisplayFunctionName(String aFuncName, ClipboardProperty aMethodParams)
	{
		return LibraryUtilityBase.getDisplayFunctionName(aFuncName, aMethodParams);
	}



	public List objectifyLibraryList(List aFunctionVersionList, String aRuleSet, String aLibraryName, String aFunctionName, int aParameterCount)
	{
		return LibraryUtilityBase.objectifyLibraryList(aFunctionVersionList, aRuleSet, aLibraryName, aFunctionName, aParameterCount);
	}

	public NonInteractiveStreamRequest acquireNonInteractiveStreamRequest()
	{
		return NonInteractiveStreamRequestFactory.acquire();
	}

	public void releaseNonInteractiveStreamRequest(NonInteractiveStreamRequest aRequest)
	{
		NonInteractiveStreamRequestFactory.release(aRequest);
	}

	public Collection getStreamVersionConflicts(ClipboardPage aStreamRule, PegaAPI aTools)
	{
		return StreamBuilderAssembler.getStreamVersionConflicts(aStreamRule, aTools);
	}

	public String getOpposite(String aValue)
	{
	    return StreamBuilderAssembler.getOpposite(aValue);
	}

	public boolean isJSPRule(ClipboardPage aDefinition)
	{
		return mStreamTools.isJSPRule(aDefinition);
	}

	public Method getReadMethod(Class beanClass, String prop)
	{
		return mStreamTools.getReadMethod(beanClass, prop);
	}

	public void addLocalFileToTLDLocationsCache(File aChild)
	{
		JSPCompilerShell.addLocalFileToTLDLocationsCache(aChild);
	}

	public void shutdownJSPCompilerShell()
	{
		JSPCompilerShell.shutdown();
	}

	public void initJSPCompilerShell(List aCompileTimePath, String aWebRootPath)
	{
		JSPCompilerShell.init(aCompileTimePath,aWebRootPath);
	}

	public JSPStreamConverter createJSPStreamConverter()
	{
		return new JSPStreamConverterImpl();
	}

	public HttpServlet getStreamServletInstance()
	{
		return StreamServlet.getInstance();
	}

	public ServletOutputStream createStringOutputStream(IStreamBuilderTools aTools)
	{
		return new StringOutputStream(aTools);
	}

	/**
	 * The first overload builds from two assemblers; the second requires the manager to be a
	 * FUAManagerImpl, or the cast throws ClassCastException.
	 */
	public FUAInstance createAssemblerBase(Assembler aForAssembler, Assembler aFromAssembler)
	{
		return new FUAInstance(aForAssembler, aFromAssembler);
	}

	public AssemblerBase createAssemblerBase(Assembler aForAssembler, FUAManager aManager)
	{
		return new FUAInstance(aForAssembler, (FUAManagerImpl)aManager);
	}

	public StreamBuilderWriter createStreamBuilderWriter(PrintWriter aWriter, StringBuilder aBuffer)
	{
		return new StreamBuilderWriterImpl(aWriter, aBuffer);
	}

	public InternalJSPFactory createInternalJSPFactory()
	{
		return new InternalJSPFactory();
	}

	public ShowMe getShowMeInsert()
	{
		return ShowMeImpl.oInsert;
	}

	public ShowMe getShowMeProperty()
	{
		return ShowMeImpl.oProperty;
	}

	public ShowMe getShowMeDeclarative()
	{
		return ShowMeImpl.oDeclarative;
	}

	public ShowMe getShowMeFieldValue()
	{
		return ShowMeImpl.oFieldValue;
	}

	public StreamTools getStreamTools()
	{
		return mStreamTools;
	}

	public OlsokPRJavaStreamExtractor getOlsokPRJavaStreamExtractor()
	{
		return new OlsokPRJavaStreamExtractor();
	}

	public RuleDependencyInformation createRuleDependencyInfo()
	{
		return new RuleDependencyInformationImpl();
	}

	public List<String> getAspectsForClass(PRThread aThread, ClassDefinition aForClass) throws FirstUseAssemblerException
	{
		return RulesAspectCache.getAspectsForClass(aThread, aForClass);
	}

	public String convertLegacyAssemblerName(String aFullyQualifiedClassName)
	{
		return AssemblerMap.getName(aFullyQualifiedClassName);
	}

	/**
	 * A name that cannot be resolved returns null instead of throwing, so callers must check the
	 * result.
	 */
	public Class getAssemblerClass(String aFullyQualifiedClassName)
	{
		try
		{
			return AssemblerMap.get(aFullyQualifiedClassName);
		}
		catch(ClassNotFoundException e)
		{
			return null;
		}
	}

	public AssemblerInfo getAssemblyInfo()
	{
		return mAsmInfo;
	}

	public Map<String, Map<String, String>> dumpOldStyleAspectDefs()
	{
		return RulesAspectCache.dumpOldStyleAspectDefs();
	}

	public boolean assembledClassesAreInDatabase()
	{
		return PRBootstrapImpl.getAssembledClassesInDatabase();
	}


	public PegaTranslatorUtils getTranslatorUtils()
	{
		return TranslatorUtilsImpl.getInstance();
	}

	/**
	 * Returns true regardless of the configured cache type.
	 */
	public boolean isACCacheEnabled()
	{
		return true;
	}

	public CodeFragment createCodeFragment(String aCode, Set aPackageImports, Map aVariableNameTypeMap)
	{
		return new CodeFragmentImpl(aCode, aPackageImports, aVariableNameTypeMap);
	}

	public PRGenProvider.AssemblyCacheType getAssemblyCacheType()
	{
		return getConfiguredCacheType();
	}

	public void startAppAssember(String appName, String appVersion, String accessGroup)
	{
		new ApplicationAssembly(appName, appVersion, accessGroup).startAssembly();
	}

	public boolean evaluateCompiledWhen(PegaStreamAPI aTools, String aCompiledExpression) throws JspTagException
	{
	    return ProcessWhenExpression.evaluateCompiledWhen(aTools, aCompiledExpression);
	   }

	/**
	 * Requires the assembly cache to be an AssemblyCacheInternal; getAssemblyCache returns the
	 * wrapper, so the wrapper must implement that interface or the cast fails.
	 */
	public void resetFUAReusableInUse(IPRThread aThread, GeneratedJava genCode)
	{
		AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal)getAssemblyCache();
		assemblyCacheInternal.resetFUAReusableInUse(aThread, genCode);
	}

	public void logExecutionRuleCandidates(IExecutable executable, StringMap ruleKeys, String aspect)
			throws FirstUseAssemblerException
	{
		oVirtualTableSysMgmt.logExecutionRuleCandidates(ruleKeys,
				PREngineProvider.getSession().getTenantInformationCache());
	}

	/**
	 * Reloads the candidates on the engine table for the caller's thread; when
	 * forceReassemblyOnFirstUse is true, reassembly happens on first use, as forceInvalidation
	 * requests.
	 */
	public void reloadExecutionRuleCandidates(IExecutable executable, StringMap ruleKeys, String aspect,
			boolean forceReassemblyOnFirstUse) throws FirstUseAssemblerException
	{
		oVirtualTable.reloadForCandidates((IPRThread)executable.getThread(), ruleKeys, forceReassemblyOnFirstUse);
	}

	public boolean useInvokeDynamic()
	{
		return mUseInvokeDynamic;
	}

	public IdyManagerBase getInvokeDynamiceManager()
	{
		return this.mIdyManager;
	}

	public String getClassForReferenceToPage(AssemblerBase aFUA, String aPage, boolean aIsPrimaryReference, boolean aThrowIfError)
	{
		return FUAPagesAndClassesHelper.getClassForReferenceToPage(aFUA, aPage, false, false);
	}

	public String removeDeclarativePageParameters(String aName)
	{
		return  PropertyReference.removeDeclarativePageParameters(aName);
	}

	/**
	 * HTML controls always resolve through the virtual-table client helper, with no FUA fallback,
	 * so the helper must already be set by finishInit.
	 */
	public GeneratedJava get(IExecutable aContext, String aControlName, AssemblyParameters aControlParams)
			throws FirstUseAssemblerException
	{
		return oVirtualTableClientHelper.resolveHtmlControl(aContext, aControlName, aControlParams);
	}

	public AssemblyParameters getAssemblyParameters(String aSectionKey, String aCellPath, int aSectionCheckSum, String aControlName, ClipboardPage aCellPage, ClipboardPage aAdditionalParameters, Map<String, String> aAdditionalParametersForHash)
	{
		return new AssemblyParametersForControl(aSectionKey, aCellPath, aSectionCheckSum, aControlName, aCellPage, aAdditionalParameters, aAdditionalParametersForHash);
	}

	public VirtualTableClientHelper getEngineVirtualTableClientHelper()
	{
		return oVirtualTableClientHelper;
	}

	public VirtualTable getEngineVirtualTable()
	{
		return oVirtualTable;
	}

	public boolean isVTableEnabledForControls()
	{
		return mVirtualTableConfig.isVTableEnabledForControls();
	}

	public IControlRuntimeUtilities getRuntimeUtilitiesForControl()
	{
			return runtimeUtilities;
	}

	/**
	 * Creates a new assembly helper on each call from fields set in finishInit and
	 * initializeFUABuilder; a call before those leaves nulls inside it.
	 */
	public IRuleSourceGenerator getRuleSourceGenerator(IExecutable aContext, boolean useLocatePages)
	{
		HTMLControlAssemblyHelper assemblyHelper = new HTMLControlAssemblyHelper(mAssemblyClassNameGenerator, oClassLoader, oVirtualTableClientHelper);
		return new RuleSourceGenerator(aContext, assemblyHelper, useLocatePages);
	}
	
	/**
	 * Turns the handle into keys, then invalidates the ABA cache (unless pure mode) and the
	 * virtual table (if any is enabled) in separate try blocks, so a failure in one is logged and
	 * does not stop the other. If the handle cannot be parsed, only an error is logged and nothing
	 * is invalidated.
	 */
	@Override
	public void forceInvalidation(IExecutable executable, String pzInsKey) {

		PRDataProvider dataProvider = PREngineProvider.getData();
		InstanceNameAPI instanceNameObj = dataProvider.getInstanceName();

		StringMap aKeys = null;

		try {
			aKeys = instanceNameObj.getKeysFromRuleInsKey(pzInsKey);
		}
		catch (BadClassDefinitionException | BadInputException e)
		{
			oLog.error(e, "Error in forceInvalidation, trying to getKeysFromRuleInsKey from pzInsKey=%s", pzInsKey);
		}

		if (aKeys != null)
		{
			aKeys.putString("pzInsKey", pzInsKey); // not set by getKeysFromRuleInsKey
			// Invalidate ABA Rule
			if (!usePureVTable()) // Legacy Assembly Cache
			{
				try
				{
					ClassDefinition insClass = dataProvider.getClass(aKeys.getString("pxObjClass"));
					// Replaces the class from the handle with the class definition's own name
					// before the keys are used for the cache lookup.
					aKeys.putString("pxObjClass", insClass.getName()); // use the class name as defined
					// Outstanding cache entries are saved before the change is noted, with
					// isDelete and isFromPulse both false.
					this.getAssemblyCache().saveAllOutstandingEntries();
					this.getAssemblyCache().noteChange(executable.getThread().getDatabase(),aKeys, false, false);
				}
				catch (Exception e)
				{
					oLog.error(e, "Error in forceInvalidation for ABA Rule with pzInsKey=%s", pzInsKey);
				}
			}

			// Invalidate VTable Rule
			if (useAnyVTable()) {
				try
				{
					// The aspect is null and forceReassemblyOnFirstUse is true, so every candidate
					// for the rule is reloaded and reassembled when next used.
					PREngineProvider.getGen().reloadExecutionRuleCandidates(executable, aKeys, null, true);
				}
				catch (Exception e) {
					oLog.error(e, "Error in forceInvalidation for VTable Rule with pzInsKey=%s", pzInsKey);
				}
			}
		}
	}
}
