/*
 * Declares, without any implementation, what a generation-subsystem provider must supply on top of
 * SubsystemProvider: lookups that return GeneratedJava objects, change notifications, compiler and
 * cache accessors, stream and JSP factories, and library helpers. Every method is abstract and the
 * interface holds no mutable state, since its fields are constants and its nested types are two
 * enums. Several lookup and assembly methods throw the checked FirstUseAssemblerException, so
 * callers must catch or declare it. The interface itself enforces no call order among methods such
 * as initializeFUABuilder, initializeRuleAssemblyCache and finishInit.
 */
package com.lanritec.belvarex.generation.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.pmd.OlsokPRJavaAnalyzerBase;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.AssemblerBase;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.FUAModelHelper;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.assembly.PRCompilerPool;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.assembly.rewrite.CodeFragment;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.CorrectnessChecker;
import com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt;
import com.lanritec.belvarex.generation.external.library.ILibraryRuntime;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.generation.external.stream.jsp.JSPStreamConverter;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamBuilderWriter;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.invokedyn.IdyManagerBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.PegaRuleAssemblyUtils;
import com.lanritec.belvarex.priv.generator.PegaTranslatorUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspTagException;

/**
 * Provider interface of the generation subsystem. It covers rule assembly, the assembly caches,
 * Java compilation, library functions, stream and JSP support, and ShowMe inserts.
 */
public interface PRGenProvider extends SubsystemProvider {
	/**
	 * VERSION is not a compile-time constant because its value comes from a method call, so
	 * ModuleVersion.register runs once, when the interface is initialized. Reading VERSION
	 * triggers that initialization. Reading gGeneratedJavaClassPrefix or UNDEFINED_ASPECT does
	 * not, because those plain string literals are inlined into the classes that use them, so a
	 * change to either needs those callers recompiled.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PRGenProvider.java 189212 2016-04-25 20:44:14Z DevUserTwo $");
	/**
	 * Package prefix given to the Java classes that are generated.
	 */
	public static final String gGeneratedJavaClassPrefix = "com.belvarex.generated.";
	/**
	 * Aspect name used where no aspect has been defined.
	 */
	public static final String UNDEFINED_ASPECT = "(undefined)";
	/**
	 * How library versions are kept apart, as reported by getLibraryVersioningMechanism.
	 */
	public static enum VersioningMechanism {
		/**
		 * The declaration order fixes the ordinals, with oStriping at 0 and oNoLocking at 1, so
		 * reordering the constants changes ordinal() and compareTo results for any code that
		 * depends on them. Like any enum nested in an interface, it is implicitly public and
		 * static.
		 */
		oStriping, oNoLocking;
	}

	/**
	 * The public abstract modifiers here and on the other methods only restate what a bodiless
	 * interface method already is, so an implementing class must declare each of them public.
	 */
	public abstract IControlRuntimeUtilities getRuntimeUtilitiesForControl();

	public abstract boolean noFUA();

	public abstract boolean useAnyVTable();

	public abstract boolean usePhasedVTable();

	public abstract boolean usePureVTable();

	public abstract String getGeneratedJavaSourceCode(String className);

	/**
	 * Because this is a varargs parameter, a call with no arguments passes an empty array, so
	 * implementations see names.length == 0. They see null only when a caller passes null
	 * explicitly.
	 */
	public abstract boolean useVTableFor(String... names);

	public abstract int decayVTableExecutables();

	public abstract boolean isRuleProcessedByVTable(StringMap stringmap,
			boolean strict);

	public abstract void setDoCompileOnValidationFailure(boolean doCompile);

	public abstract void initializeFUABuilder(PRClassLoader prclassloader);

	/**
	 * Records that a rule instance changed or was deleted, so that its assembled form can be
	 * refreshed.
	 */
	public abstract void noteChange(Database database, StringMap stringmap,
			boolean deleted);

	/**
	 * Unlike the Database overload above, this overload declares the checked
	 * BadClassDefinitionException and BadInputException, so moving a caller from one overload to
	 * the other changes what it must catch.
	 */
	public abstract void noteChange(ClassDefinition classdefinition,
			String name, boolean deleted, boolean isSpawnRule)
			throws BadClassDefinitionException, BadInputException;

	public abstract void noteChangeABAOnly(Database database,
			String className, String instanceKey, StringMap stringmap, boolean deleted, boolean spawned);

	public abstract void noteVirtualTableChange(String tableName);

	public abstract void invalidateAssemblyForRule(StringMap stringmap,
			PRThread prthread) throws PRException;

	public abstract void logDebugInfoForRuleNotFound(StringMap stringmap,
			String className, PRThread prthread, String message);

	/**
	 * This method returns GeneratedJava like the get overloads but declares no checked exception,
	 * so callers need no try block for FirstUseAssemblerException here.
	 */
	public abstract GeneratedJava getImplementationInstance(PegaAPI pegaapi,
			StringMap stringmap, String aspect);

	/**
	 * Three get overloads take an IExecutable first. A call such as get(exec, null, null) does not
	 * compile, because this overload and the ruleKey/AssemblyParameters overload both accept it
	 * and neither is more specific. A typed variable or a cast on the null arguments selects one
	 * of them.
	 */
	public abstract GeneratedJava get(IExecutable iexecutable,
			StringMap stringmap, String aspect) throws FirstUseAssemblerException;

	/**
	 * Same lookup as the three-argument get, with an added force flag passed through to the
	 * implementation.
	 */
	public abstract GeneratedJava get(IExecutable iexecutable,
			StringMap stringmap, String aspect, boolean force)
			throws FirstUseAssemblerException;

	/**
	 * Because of the wildcard, callers can read elements as GeneratedJava but cannot add anything
	 * to the returned set except null.
	 */
	public abstract Set<? extends GeneratedJava> getModels(
			IExecutable iexecutable, StringMap stringmap);

	/**
	 * Assembles one rule for the given aspect, class and rule name, and returns the collected
	 * statistics.
	 */
	public abstract AssemblyStatCollector assembleRuleForSA(
			IExecutable iexecutable, StringMap stringmap, String aspect, String className,
			String ruleName) throws FirstUseAssemblerException;

	/**
	 * The three boolean flags are positional and share a type, so the compiler will not catch them
	 * passed in the wrong order.
	 */
	public abstract String edit(String source, IExecutable iexecutable,
			boolean fromDAH, boolean checkOnly, boolean fromActivityEditor);
	
	public abstract void validatePagesAndClasses(ClipboardPage activity, EngineClassDefinition.I activityJavaStep, 
		ClipboardProperty stepPageProperty, ClipboardProperty parameterPageProperty, RulesetContext ctx, Assembler assembler);

	public abstract ClipboardPage getExpressionFUA(IExecutable thread,
			ClipboardPage configPage, String ruleName,
			boolean insertMultipleValuesFails);

	public abstract FUAHelper getFUAHelper();

	public abstract FUAModelHelper getFUAModelHelper();

	/**
	 * Returns an int result and appends any compiler messages to the supplied buffer.
	 */
	public abstract int tryJavaSyntaxCompilation(String filename,
			String javaSourceCode, StringBuffer messages);

	public abstract String formatJavaSource(String javaSource);

	/**
	 * Both arguments are URLs, so swapping the source and class locations still compiles. Argument
	 * order is the only guard here.
	 */
	public abstract PRCompiler createCompiler(URL sourceUrl, URL classUrl);

	public abstract PRCompilerPool getCompilerPool();

	public abstract JavaCompilationResults getCompilationResult(
			String classNameArg, String sourceCodeArg, PRThread thread,
			boolean skipAppDatabase);

	public abstract PegaRuleAssemblyUtils getRuleAssemblyUtils();

	public abstract long getResourceModifiedTime(String resourceName);

	public abstract void deleteGeneratedFiles();

	public abstract AssemblyCache getAssemblyCache();

	public abstract AppCentricCacheSysMgmt getACCacheSysMgmt();
	
	public abstract AssemblyCacheSysMgmt getAssemblyCacheSysMgmt();

	public abstract VirtualRuleCacheSysMgmt getVirtualRuleCacheSysMgmt();

	public abstract CorrectnessChecker getCorrectnessChecker();

	public abstract void initializeRuleAssemblyCache(PRClassLoader prclassloader);

	public abstract void finishInit();

	public abstract LibraryUtility createLibraryUtility(PRThread prthread);

	public abstract ILibraryRuntime getLibraryRuntime();

	public abstract String getUniqueFunctionName(String functionName,
			ClipboardProperty clipboardproperty);

	public abstract String getDisplayFunctionName(String functionName,
			ClipboardProperty clipboardproperty);

	/**
	 * The raw List parameter and return type carry no element type, so nothing checks what the
	 * lists hold. Assigning the result to a parameterized List produces an unchecked warning. The
	 * mode argument is a bare int with no constraint in the signature.
	 */
	public abstract List objectifyLibraryList(List list, String ruleSet, String library,
			String className, int mode);

	/**
	 * Each acquired request is meant to be handed back through releaseNonInteractiveStreamRequest.
	 */
	public abstract NonInteractiveStreamRequest acquireNonInteractiveStreamRequest();

	/**
	 * Pairing acquireNonInteractiveStreamRequest with this release call in a try/finally block
	 * makes sure the request is still handed back when the work between them throws.
	 */
	public abstract void releaseNonInteractiveStreamRequest(
			NonInteractiveStreamRequest noninteractivestreamrequest);

	/**
	 * The raw Collection return type leaves the element type unchecked, so callers must cast each
	 * element they read.
	 */
	public abstract Collection getStreamVersionConflicts(ClipboardPage clipboardpage, PegaAPI pegaapi);

	public abstract String getOpposite(String value);

	public abstract boolean isJSPRule(ClipboardPage clipboardpage);

	/**
	 * beanClass is a raw Class, so the compiler accepts any class object here without a type
	 * argument.
	 */
	public abstract Method getReadMethod(Class beanClass, String fieldName);

	public abstract void addLocalFileToTLDLocationsCache(File file);

	public abstract void shutdownJSPCompilerShell();

	public abstract void initJSPCompilerShell(List list,
			String outputDirectory);

	public abstract JSPStreamConverter createJSPStreamConverter();

	public abstract HttpServlet getStreamServletInstance();

	public abstract ServletOutputStream createStringOutputStream(
			IStreamBuilderTools istreambuildertools);

	/**
	 * The two createAssemblerBase overloads differ only in the type of their second parameter,
	 * Assembler or FUAManager. The static type of that argument picks the overload.
	 */
	public abstract AssemblerBase createAssemblerBase(Assembler assembler,
			Assembler parentAssembler);

	public abstract AssemblerBase createAssemblerBase(Assembler assembler,
			FUAManager fuamanager);

	public abstract StreamBuilderWriter createStreamBuilderWriter(PrintWriter writer, StringBuilder stringbuilder);

	public abstract JspFactory createInternalJSPFactory();

	public abstract ShowMe getShowMeInsert();

	public abstract ShowMe getShowMeProperty();

	public abstract ShowMe getShowMeDeclarative();

	public abstract ShowMe getShowMeFieldValue();

	public abstract StreamTools getStreamTools();

	public abstract OlsokPRJavaAnalyzerBase getOlsokPRJavaStreamExtractor();

	public abstract RuleDependencyInformation createRuleDependencyInfo();

	public abstract List<String> getAspectsForClass(PRThread prthread,
			ClassDefinition classdefinition) throws FirstUseAssemblerException;

	public abstract String convertLegacyAssemblerName(String legacyName);

	/**
	 * The raw Class return type leaves the kind of class unchecked, so callers must cast or check
	 * it before use.
	 */
	public abstract Class getAssemblerClass(String assemblerName);

	public abstract AssemblerInfo getAssemblyInfo();

	public abstract Map<String, Map<String, String>> dumpOldStyleAspectDefs();

	public abstract boolean assembledClassesAreInDatabase();

	public abstract VersioningMechanism getLibraryVersioningMechanism();

	public abstract PegaTranslatorUtils getTranslatorUtils();

	public abstract boolean isACCacheEnabled();

	public abstract CodeFragment createCodeFragment(String className,
			Set<String> rewrittenSet,
			Map<String, String> rewrittenMap);

	/**
	 * Although this method and the two after it are declared without modifiers, they are
	 * implicitly public and abstract like the rest, so implementations must still declare them
	 * public.
	 */
	AssemblyCacheType getAssemblyCacheType();

	/**
	 * Implementations must match the name startAppAssember exactly as spelled, or their method
	 * will not implement this one.
	 */
	void startAppAssember(String className, String ruleName, String aspectName);
	
	PRClassLoader getPRClassLoader();

	/**
	 * Cache kind returned by getAssemblyCacheType. UNKNOWN is the value when the type has not been
	 * determined.
	 */
	enum AssemblyCacheType {
		/**
		 * UNKNOWN has ordinal 0 and AC has ordinal 1. Like VersioningMechanism, this nested enum
		 * is implicitly public and static, even without the modifiers.
		 */
		UNKNOWN, AC;
	}

	public abstract void resetFUAReusableInUse(IPRThread iprthread,
			GeneratedJava generatedJava);
	  
	/**
	 * JspTagException is checked, so any caller of this method must handle or declare it.
	 */
	public abstract boolean evaluateCompiledWhen(PegaStreamAPI pegastreamapi,
	      String whenName) throws JspTagException;
	  
	  /**
	   * This method takes the same executable, StringMap and aspect triple as the three-argument
	   * get. The reload method below adds a force flag in the same position as the four-argument
	   * get.
	   */
	  public abstract void logExecutionRuleCandidates(IExecutable iexecutable,
	      StringMap stringmap, String aspect)
	      throws FirstUseAssemblerException;
	  
	  public abstract void reloadExecutionRuleCandidates(IExecutable iexecutable,
	      StringMap stringmap, String aspect, boolean force)
	      throws FirstUseAssemblerException;

	public abstract boolean useInvokeDynamic();
	public abstract IdyManagerBase getInvokeDynamiceManager();

	public abstract String getClassForReferenceToPage(AssemblerBase base,
			String referenceToPage, boolean strict, boolean isDeclarativePage); 

	public abstract String removeDeclarativePageParameters(String pageReference);
  
	/**
	 * Lookup by rule key plus an AssemblyParameters object, as built by getAssemblyParameters,
	 * rather than by a StringMap and aspect.
	 */
	public abstract GeneratedJava get(IExecutable iexecutable, String ruleKey,
			AssemblyParameters parameters)
			throws FirstUseAssemblerException;
	  
	/**
	 * The two ClipboardPage arguments share a type, and formFactor is a bare int, so the compiler
	 * will not catch arguments passed in the wrong order.
	 */
	public abstract AssemblyParameters getAssemblyParameters(String className, String ruleKey,
			int formFactor, String displayFormat, ClipboardPage r,
			ClipboardPage displayParm, Map<String, String> initParms);
	
	/**
	 * This method omits the abstract keyword but has no body, so it is abstract like every other
	 * method here.
	 */
	public boolean isVTableEnabledForControls();
	
	public abstract IRuleSourceGenerator getRuleSourceGenerator(IExecutable executable, boolean devStudio);

	public abstract void forceInvalidation(IExecutable thread, String binSchema);
}
