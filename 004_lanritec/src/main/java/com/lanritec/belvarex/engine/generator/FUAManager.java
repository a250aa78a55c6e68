package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.database.PageRuleCandidate;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.pal.PALStatisticValue;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.Expression;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.NameSpace;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRCryptoUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A FUAManager is the context for assembly of a single Java stream or method
 * that is a part of a stream. It provides access to the thread being used,
 * tracks rules used, and collects the code being assembled.
 */
public class FUAManager {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public static final String VERSION = ModuleVersion
			.register("$Id: FUAManager.java,v 1.121 2007/04/04 23:33:17 jdoe Exp $");

	/** Default log for generator internals */
	private static final LogHelper oLog = new LogHelper(FUAManager.fuaManagerClass == null ? (FUAManager.fuaManagerClass = classForName("com.lanritec.belvarex.engine.generator.FUAManager"))
					: FUAManager.fuaManagerClass);

	/** Compiler to use for syntax checks */
	private static final PRCompiler oCompiler = ((PRNodeImpl) PREnvironment
			.getNodeContainer()).getCompilerForSyntaxChecks();

	/** common argument for creating a FUA Constructor with reflection */
	private static final Class[] oCtorArgs = { FUAManager.firstUseAssemblerClass == null ? (FUAManager.firstUseAssemblerClass = classForName("com.lanritec.belvarex.pub.generator.FirstUseAssembler"))
					: FUAManager.firstUseAssemblerClass };

	/**
	 * maps class name to table of FirstUseAssembler constructors. The constructors
	 * are indexed by assembler aspect. A value may contain either a
	 * <code>String</code>, which is an error message describing why the
	 * assembler is not available or a <code>FirstUseAssembler</code>
	 * constructor.
	 */
	private static final Map oCtorMap = new HashMap();

	/** Attributes written into the XML signature for each prompt page */
	private static final String sPageAliasSignature = " DESCRIPTION=\"\" TYPE=\"STRING\" REQUIRED=\"-1\" INOUT=\"\" SIZE=\"40\" SMARTPROMPT=\"N\" SMARTPROMPTRULE=\"RULEKEY\" SMARTPROMPTRULECLASS=\"\" SMARTPROMPTBASECLASS=\"\" SMARTPROMPTADDLPARAM=\"\" />";

	/**
	 * Manager will be in one of two modes: runtime (ie, we are interpreting the
	 * stream) or editing (ie, we are generating the stream). Behaviors vary.
	 */
	boolean mRuntime;

	boolean mIsDeclarativeEditing; // True when editing declaratively

	/** The thread for this assembly. */
	PRThreadImpl mThread;

	/** Database accessor. */
	DatabaseImpl mDatabase;

	/** Dictionary accessor. */
	DictionaryImpl mDictionary;

	/** Performance statistics accessor. */
	PALImpl mPALImpl;

	/** A RulesetContext for the edit being performed, if one exists */
	RulesetContext mEditContext;

	/** map from page name to class name of the pages used with an exact class */
	HashMap mUsedPages;

	/**
	 * map from class name to set of family names that would end up on the
	 * USEDRULES list of a stream.
	 */
	HashMap mUsedRules;

	String mPersonalRulesetUsed;

	ArrayList mRuleList;

	/**
	 * Tracks instances as they are being accessed, to allow detection of
	 * recursively referenced rules.
	 */
	ArrayList mCallStack;

	/**
	 * If a single Java output stream is generated by this manager, this is the
	 * name of its class.
	 */
	String mJavaName;

	/**
	 * Classes to include in the result. Keys are all the package names needed.
	 * Values are either null (import all classes of the package) or a SortedSet
	 * of simple names of classes in the package. Sorted order makes the result
	 * human-readable and deterministic.
	 */
	SortedMap mImports;

	/**
	 * Current assembly being processed. On return from an assemble() call this
	 * will be positioned just after all text added by that assembly.
	 */
	private StringBuffer mPrimaryCode;

	/**
	 * Current supporting code being accumulated. This will be inserted into the
	 * generated code when the manager completes.
	 */
	private StringBuffer mSupportCode;

	/**
	 * When there was more than one assembly in progress at once, this stack
	 * holds the previous primary code buffers.
	 */
	LinkedList mCodeStack;

	/** Generator support for variable name generation, etc. */
	NameSpace mNameSpace;

	/**
	 * Known pages, mapped from page name to PageDescr. These are populated from
	 * the pages and classes of the rule being edited.
	 */
	HashMap mKnownPages;

	/**
	 * Stack of frames that track step pages and primary pages during assembly.
	 */
	LinkedList mFrames;

	/** Stack of "Active" objects pushed during assembly. */
	LinkedList mJSPContext;

	/**
	 * In the generated java source, the name of the method for evaluate blocks
	 */
	private String mEvaluateMethodName = null;

	/** Inlined blocks, as set by the assembler. */
	private HashMap mInlinedBlocks = null;

	/** Class looked up with reflection */
	static Class fuaManagerClass;

	/** Class looked up with reflection */
	static Class firstUseAssemblerClass;

	/** Class looked up with reflection */
	static Class fuaInstanceClass;

	/**
	 * Create a FUA Manager for runtime or editing.
	 */
	public FUAManager(boolean aRuntime) {
		mRuntime = aRuntime;
	}

	/**
	 * Initialize object.
	 * 
	 * @param aCaller
	 *            the current executable, generally a FirstUseAssembler, to give
	 *            context for the assembly.
	 */
	public void initialize(Executable aCaller) {
		mThread = (PRThreadImpl) aCaller.getThread();

		mDatabase = (DatabaseImpl) mThread.getDatabase();
		mDictionary = (DictionaryImpl) mThread.getDictionary();
		mPALImpl = (PALImpl) mThread.getPAL();

		mEditContext = null;
		mUsedPages = new HashMap();
		mUsedRules = new HashMap(); // <String, HashSet<String>>
		mPersonalRulesetUsed = null;
		mRuleList = new ArrayList();
		mCallStack = new ArrayList();

		mImports = new TreeMap();
		mFrames = new LinkedList();

		mKnownPages = new HashMap();

		// Both buffers come from the factory and are handed back by getAndReleaseCode and
		// getAndReleaseSupport.
		mPrimaryCode = StringBufferFactory.acquire(32768);
		mSupportCode = StringBufferFactory.acquire(32768);
		mCodeStack = null;
		mNameSpace = new NameSpace();
		mJSPContext = new LinkedList();

		// If the stream uses PegaAPI, many things we need are there
		addImport("com.lanritec.belvarex.pub.", false);
		addImport("com.lanritec.belvarex.pub.clipboard.", false);
		addImport("com.lanritec.belvarex.pub.context.", false);
		addImport("com.lanritec.belvarex.pub.database.", false);
		addImport("com.lanritec.belvarex.pub.dictionary.", false);
		addImport("com.lanritec.belvarex.pub.runtime.", false);
		addImport("com.lanritec.belvarex.pub.services.", false);
		addImport("com.lanritec.belvarex.pub.util.", false);

		// otherwise we account for assembler components we need
		addImport("com.lanritec.belvarex.pub.infengine.", false);
		addImport("com.lanritec.belvarex.priv.database.", false);
		addImport("com.lanritec.belvarex.priv.PegaAPI", false);
		addImport("com.lanritec.belvarex.priv.FUAUtil", false);
		addImport("com.lanritec.belvarex.priv.LogHelper", false);

		// Make sure common Java classes are imported even if they're not used
		// explicitly
		addImport("com.lanritec.ibm.icu.math.BigDecimal", true);
		addImport("java.util.Date", true);
		addImport("java.util.Set", true);
		addImport("java.util.HashSet", true);

		mIsDeclarativeEditing = false;
	}

	/**
	 * Complete a primary assembly of the rule on the step page.
	 * 
	 * @param aAspect
	 *            the aspect to edit
	 * @param aCaller
	 *            the calling executable
	 * @param aDoCompile
	 *            if true, compile the generated Java
	 * @param aFormatSource
	 *            if true, format the generated Java
	 * @param aIsDeclarativeEdit
	 *            if true, ignore a few discrepancies in RuleSet context
	 * @return the generated Java source
	 */
	public static final String edit(String aAspect, Executable aCaller,
			boolean aDoCompile, boolean aFormatSource, boolean aIsDeclarativeEdit) {

		ClipboardPage stepPage = aCaller.getStepPage();
		if (stepPage == null) {
			throw new PRRuntimeException("FUAManager-NoPageForEdit");
		}

		FUAInstance theFUA;
		try {
			String objClass = stepPage.getString("pxObjClass");
			if (objClass == null || objClass.length() == 0) {
				throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
			}
			ClassDefinitionImpl thisClass = ClassDefinitionImpl
					.getClass(objClass);
			if (thisClass == null) {
				throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t"
						+ objClass);
			}
			aAspect = checkAspect(thisClass, aAspect);
			theFUA = getFUAInstance(new FUAManager(false), thisClass, aAspect);
			theFUA.mKeys = stepPage;
		} catch (FirstUseAssemblerException aErr) {
			String msgDescr = aErr.getMessage();
			stepPage.addMessage(msgDescr, ".pxObjClass");
			throw new PRRuntimeException(msgDescr, aErr);
		}

		theFUA.finishCtor(aCaller);
		theFUA.mManager.mRuntime = false;
		theFUA.mManager.mIsDeclarativeEditing = aIsDeclarativeEdit;

		// Resolve pages and classes of primary and of pyClassName if the
		// instance is inheriting
		ClassDefinitionImpl keyClass = null;
		String className = null; // Can be null (for $any) or empty (for
									// $none)
		if (theFUA.mClass.usesInheritance()) {
			// Inheriting rules need a resolvable pyClassName. An unknown class stops the edit, and
			// a differently spelled name is replaced by the canonical one.
			className = stepPage.getString("pyClassName");
			keyClass = ClassDefinitionImpl.getClass(className);
			if (keyClass == null) {
				String msgDescr = "FUAManager-BadClassName\t" + className
						+ "\tpyClassName";
				stepPage.addMessage(msgDescr);
				throw new PRRuntimeException(msgDescr);
			} else if (!keyClass.getName().equals(className)) {
				// Update name in step page.
				stepPage.putString(".pyClassName", keyClass.getName());
			}
			theFUA.pushStepPage(null, keyClass.getName(), false, false);
		}
		// Slot 0 is the rule being edited. Slot 1 is its basis version, filled below only when
		// isBasisOf confirms it.
		theFUA.mDefinitions = new ClipboardPage[] { stepPage, null };

		// Figure out what we're editing and if the "basis" exists
		try {
			theFUA.mManager.mEditContext = theFUA.mManager.mDatabase
					.getRulesetContext(stepPage);
			theFUA.mManager.mDictionary = (DictionaryImpl) theFUA.mManager.mEditContext
					.getDictionary();
			ClipboardPage basis = theFUA.mManager.mEditContext
					.getClosestVersion(stepPage);
			if (basis != null && theFUA.mManager.mEditContext.isBasisOf(basis, stepPage)) {
				theFUA.mDefinitions[1] = basis;
			}
		} catch (DatabaseException aErr) { // remember that we can survive a
											// null context
			stepPage.addMessage(aErr.getMessage());
		}

		// add burden of referring to the class of this rule
		className = stepPage.getString("pyClassName");
		if (className != null && className.length() != 0) {
			StringMap params = new HashStringMap();

			try {
				params.putString("pxObjClass", "Rule-Obj-Class");
				params.putString("pyClassName", className);
				theFUA.openRule(params, false);
			} catch (DatabaseException de) {
				// Maybe the class name is illegal? Or namespace is broken?
				oLog.error("Database error trying to add rule reference for \""
						+ className + "\"");
			}
		}

		// Check the label, then validate the pages and classes
		String tempStr = stepPage.getString(".pyLabel"); // simple label
															// property
		if (tempStr == null || tempStr.length() == 0) {
			stepPage.addMessage("FUAManager-LabelRequired", ".pyLabel");
		}
		tempStr = theFUA.mBuilder.getPagesAndClassesName();
		if (tempStr != null && tempStr.length() > 0) {
			theFUA.mManager.editPagesAndClasses(tempStr, stepPage, keyClass,
					theFUA);
		}

		String createDateTime = stepPage.getString("pxCreateDateTime");
		// The class name is the cache key, an underscore and the rule's creation date-time, with
		// characters unusable in a Java name replaced.
		String cacheKey = theFUA.getCacheKey().toString();
		StringBuffer buf = StringBufferFactory.acquire(500);
		buf.append(cacheKey);
		buf.append('_');
		buf.append(createDateTime);
		String key = NameSpace.fixCharacters(StringBufferFactory
				.exchangeForString(buf));
		// be sure the source file name fits Windows path length limits
		String osName = System.getProperty("os.name");
		if (osName != null && osName.startsWith("Windows")) { 
			int lenWithoutClassname = FUACache.getTempPathSources().length() + ".java".length();
			int classNameLen = key.length();
			
			// Example: a temp source path of 190 characters plus ".java" gives 195, so the key may
			// have at most 60 characters. If that prefix alone exceeds 205, fewer than 50
			// characters would remain for the class name, and the edit fails instead of
			// truncating.
			if(lenWithoutClassname + classNameLen > 255) {
				if(lenWithoutClassname > 205) {  // 255 - 50
					String errorMsg = "Filename length of generated Java file would exceed filesystem limits:\n" +FUACache.getTempPathSources() + key +".java";
					stepPage.addMessage(errorMsg, "pyActivityName");
					throw new PRRuntimeException(errorMsg);					
				} else {
					// The key is cut so that prefix, key, underscore and creation date-time fit in
					// 255. With a prefix of 195 and a 17-character date-time, 255 - 195 - 17 - 1
					// leaves 42 characters of the key, and the date-time suffix is kept whole.
					int allowedClassNameLen = 255 - lenWithoutClassname - createDateTime.length() - 1; //one underscore separator
					String newClassname =  key.substring(0, allowedClassNameLen) + "_"+createDateTime;
					newClassname = NameSpace.fixCharacters(newClassname);
					if (oLog.isInfoEnabled()) {
						oLog.info("Truncated generated class name from " + key +" to " + newClassname + " to fit filesystem limits");
					}
					key = newClassname;
				}
			}
		}		
		
		theFUA.mManager.mJavaName = key;
		StringBuffer code = StringBufferFactory.acquire(61440);
		theFUA.setVersion(stepPage);
		try {
			theFUA.getCode(code);
		} catch (FirstUseAssemblerException fuae) {
			// Assembly errors are reported on the rule form and stop the edit only for rule API
			// versions above 401. Older rules continue with whatever code was collected before the
			// failure.
			if (theFUA.mRuleAPIVersion > 401) {
				stepPage.addMessage(fuae.getMessage(), ".pyJavaStream");
				return null;
			}
		}

		// Copied out before the buffer goes back to the factory.
		String codeString = code.substring(0, code.length());
		StringBufferFactory.release(code);
		// format if requested
		if (aDoCompile || aFormatSource) {
			codeString = JavaGenerationUtilImpl.formatJavaSource(codeString,
					aFormatSource);
		}

		// refresh / reset the output fields
		stepPage.putString(".pyJavaStream", "");
		stepPage.putString(".pyJavaClassName", theFUA.mManager.mJavaName);
		// now if the user wants the stream compiled, do so
		if (aDoCompile) {
			PALImpl palData = (PALImpl) aCaller.getPAL();
			PALDuration palSyntaxTime = (PALDuration) palData
					.getStatVal(PALStatistic.oJavaSyntaxTime);
			((PALCount) palData.getStatVal(PALStatistic.oJavaSyntaxCount))
					.increment();

			StringBuffer log = StringBufferFactory.acquire(1024);

			int status;
			try {
				palSyntaxTime.startTiming();
				try {
					status = oCompiler.compile(theFUA.mManager.mJavaName,
							codeString, log);
				} finally {
					palSyntaxTime.stopTiming();
				}
				// A failed compile with an empty log still gets a message so the form shows the
				// failure.
				if (status == -1 && log.length() == 0) {
					stepPage.addMessage("FUAManager-CompileFailed");
				}
			} catch (Exception aErr) {
				stepPage.addMessage(aErr.getMessage());
				status = -1;
			}
			// The source is written back to the form only when compilation failed. On success
			// .pyJavaStream stays empty.
			if (status == -1) {
				// Break up CDATA terminators so the code can be placed in
				// html/xml rule form fields.
				stepPage.putString(".pyJavaStream", codeString.replaceAll(
						"]]>", "]] >"));
				if (log.length() > 0) {
					log.insert(0, "FUAManager-CompileLog\t");
					stepPage.addMessage(log.toString());
				}
			}
			StringBufferFactory.release(log, false);
		}
		return codeString;
	}

	/**
	 * Run assembly and get the rules that it requests.
	 * 
	 * @param aCaller
	 *            the current executable -- where to report errors
	 * @param aKeys
	 *            The keys for the rule
	 * @param aAspect
	 *            the assembler aspect to use or null if the default is wanted
	 * @throws FirstUseAssemblerException
	 *             FirstUseAssemblerExceptions describe problems can include
	 *             errors that render the rule unusable like syntax errors. they
	 *             can also describe items that did not affect success like
	 *             warnings.
	 */
	public static final GeneratedJava get(Executable aCaller, StringMap aKeys,
			String aAspect) throws FirstUseAssemblerException {
		GeneratedJava result = null;
		// A missing pyClassName is filled into the caller's aKeys from the step page class, or
		// @baseclass when there is no step page or it has no class.
		String specClass = aKeys.getString("pyClassName");
		if (specClass == null || specClass.length() == 0) {
			ClipboardPage stepPage = aCaller.getStepPage();
			String stepClass;
			if (stepPage == null) {
				stepClass = null;
			} else {
				stepClass = stepPage.getClassName();
				if (stepClass == null) {
					stepClass = "";
				}
			}
			if (stepClass == null || stepClass.length() == 0) {
				specClass = "@baseclass";
			} else {
				specClass = stepClass;
			}
			aKeys.putString("pyClassName", specClass);
		}
		String objClass = aKeys.getString("pxObjClass");
		if (objClass == null || objClass.length() == 0) {
			throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
		}

		// Resolve which builder to use based on object class and aspect, and
		// error out if there isn't one
		ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(objClass);
		if (thisClass == null) {
			throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t"
					+ objClass);
		}
		aAspect = checkAspect(thisClass, aAspect);

		// Look for the rule in the defined rule cache
		PRThreadImpl thread = (PRThreadImpl) aCaller.getThread();
		if (thread != null) {
			// A cached rule instance is returned first. Reusable ones are reset for this caller
			// before reuse.
			result = thread.getRuleImpl(aKeys, aAspect);
			if (result != null) {
				// Special reset code for reusable rules
				if (result instanceof FUAReusable) {
					((FUAReusable) result).cleanForReuse(aCaller);
				}
				return result;
			}
		}

		// No rule instance - get/create a FUA capable of constructing the rule
		FUAInstance theFUA = getFUAInstance(new FUAManager(true), thisClass,
				aAspect);
		theFUA.mKeys = aKeys;
		return FUACache.find(aCaller, theFUA);
	}

	/**
	 * Set up a FUA instance and its assembler for the rule on aRule.
	 * 
	 * @return a Code-Pega-GeneratedJava page holding the FUA instance in
	 *         pyFUAInstance and its assembler in pyAssembler
	 */
	public static final ClipboardPage getExpressionFUA(Executable aCaller,
			ClipboardPage aRule, String aAspect, boolean aRuntime) {
		ClipboardPage usePage = aCaller.createPage(
				"Code-Pega-GeneratedJava", "");
		usePage.putObject("pyFUAInstance", null);
		usePage.putObject("pyAssembler", null);

		try {
			if (aRule == null) {
				throw new FirstUseAssemblerException("FUAManager.test-NoPrimary");
			}

			String ruleClass = aRule.getClassName();
			if (ruleClass.length() == 0) {
				throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
			}

			ClassDefinitionImpl ruleClassDef = (ClassDefinitionImpl) aCaller
					.getDatabase().getClassDef(ruleClass);
			if (ruleClassDef == null) {
				throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t"
						+ ruleClass);
			}

			aAspect = checkAspect(ruleClassDef, aAspect);
			FUAInstance theFUA = getFUAInstance(new FUAManager(aRuntime),
					ruleClassDef, aAspect);
			JavaGeneratorExtended newBuilder; 
			newBuilder = new RuleAssembler(theFUA);	
			((RuleAssembler)newBuilder).finishCtor(aCaller);

			theFUA.mKeys = aRule;
			theFUA.finishCtor(aCaller);
			theFUA.mManager.mRuntime = aRuntime;

			if (theFUA.mClass.usesInheritance()) {
				theFUA.pushStepPage(null, theFUA.mKeys
						.getString("pyClassName"), false, false);
			}

			// At runtime the rule is the only definition, wrapped as a PageRuleCandidate. When
			// editing, as in edit, slot 1 holds a confirmed basis.
			if (aRuntime) {
				theFUA.mDefinitions = new Object[1];
				theFUA.mDefinitions[0] = new PageRuleCandidate(aRule);
			} else {
				ClassDefinitionImpl keyClass = null;
				if (theFUA.mClass.usesInheritance()) { // standard RULE "subclass of" property
					String className = aRule.getString("pyClassName");
					keyClass = ClassDefinitionImpl.getClass(className);
					String msgDescr;
					// Unlike edit, an unknown class only adds a message here, and the step page is
					// still pushed with the name as given.
					if (keyClass == null) {
						msgDescr = "FUAManager-BadClassName\t" + className;
						aRule.addMessage(msgDescr, ".pyClassName");
					} else if (!keyClass.getName().equals(className)) {
						// Update name in rule page.
						className = keyClass.getName();
						aRule.putString(".pyClassName", className);
					}
					theFUA.pushStepPage(null, className, false, false);
				}
				theFUA.mDefinitions = new ClipboardPage[] { aRule, null };					
				
				// Figure out what we're editing and if the "basis" exists
				try {
					theFUA.mManager.mEditContext = theFUA.mManager.mDatabase
							.getRulesetContext(aRule);
					theFUA.mManager.mDictionary = new DictionaryImpl(
							theFUA.mManager.mEditContext);
										
					ClipboardPage basis = theFUA.mManager.mEditContext
							.getClosestVersion(aRule);
					
					if (basis != null && theFUA.mManager.mEditContext.isBasisOf(basis, aRule)) {
							theFUA.mDefinitions[1] = basis;
					}
				} catch (DatabaseException aErr) { // remember that we can
													// survive a null context
					aRule.addMessage(aErr.getMessage());
				}
			}

			theFUA.mManager.mJavaName = FUACache.getJavaClassName("expressionFUA");
			
			// The existing builder is replaced only when it is not already extended, after its
			// page and parameter names are copied. Otherwise newBuilder is not used.
			if (!(theFUA.mBuilder instanceof JavaGeneratorExtended)) {
				newBuilder.setDefinedPrimaryPageClass(theFUA.mBuilder
						.getDefinedPrimaryPageClass());
				newBuilder.setLocalParametersName(theFUA.mBuilder
						.getLocalParametersName());
				newBuilder.setPagesAndClassesName(theFUA.mBuilder
						.getPagesAndClassesName());
				newBuilder.setParametersName(theFUA.mBuilder
						.getParametersName());
				theFUA.mBuilder = (JavaGenerator) newBuilder;

			}
			usePage.putObject("pyFUAInstance", theFUA);
			usePage.putObject("pyAssembler", theFUA.mBuilder);

		} catch (FirstUseAssemblerException ex) {
			usePage.addMessage(ex.getMessage());
			oLog.error("getExpressionFUA - exception", ex);
		}

		return usePage;
	}

	/**
	 * Take help from the FirstUseAssembler in getting and validating the
	 * Pages&Classes data we will use in constructing the method
	 * 
	 * @param aTableName
	 *            the name of the page/classes types table embedded in the step
	 *            page
	 * @param aStepPage
	 *            for errors, the step page being edited
	 * @param aKeyClass
	 *            the key class found on the step page, if known, or null
	 * @param aFUA
	 *            the FUAInstance we are editing
	 */
	private void editPagesAndClasses(String aTableName,
			ClipboardPage aStepPage, ClassDefinitionImpl aKeyClass,
			FUAInstance aFUA) {
		// Is the table embedded in the step page?
		ClipboardProperty pageTable = aStepPage.getProperty(aTableName);
		// The property must be a page list ('L') of Embed-PagesAndClasses pages. Otherwise the
		// edit continues with no known pages.
		if (pageTable == null || pageTable.getMode() != 'L'
				|| !((ClipboardPropertyAPI) pageTable).getPropertyInfo()
						.getSpecificEmbeddedPageClass()
						.equals("Embed-PagesAndClasses")) {
			aStepPage.addMessage("FUAManager-BadPagesAndClassesName\t"
					+ aTableName + '\t' + aStepPage.getString("pxObjClass"),
					".pxObjClass");
			oLog.fatal("Invalid Pages&Classes property name (" + aTableName
					+ ") specified for class " + aStepPage.getString("pxObjClass")); 
			return;
		}

		// Get parameters data if they exist
		ClipboardProperty paramList = null;
		String paramName = aFUA.mBuilder.getParametersName();
		if (paramName != null && paramName.length() > 0) {
			paramList = ((ClipboardPage) aFUA.mDefinitions[0])
					.getIfPresent(paramName);
		}

		// Validate the pages and make the primary page the step page if needed
		if (validatePagesAndClasses(pageTable, paramList, aStepPage, aKeyClass,
				mKnownPages, aFUA.mManager.mEditContext, aFUA)) {
			// The primary-page descriptor from the table becomes the step page, and the primary
			// page of the current frame is carried over.
			pushStepPage((PageDescriptor) mKnownPages.get(""), false);
		}
	}

	public static void validatePagesAndClasses(ClipboardPage aRulePage, ClassDefinitionImpl aObjectClass, ClipboardProperty aPagesAndClassesProperty, ClipboardProperty aParameterProperty, RulesetContext aRuleSetContext, FUAInstance aFUA){		
		validatePagesAndClasses(aPagesAndClassesProperty, aParameterProperty, aRulePage, aObjectClass, new HashMap(), aRuleSetContext, aFUA);		
	}
	
	private static boolean validatePagesAndClasses(
			ClipboardProperty aPageTable, ClipboardProperty aParamList,
			ClipboardPage aStepPage, ClassDefinitionImpl aKeyClass,
			Map aKnownPages, RulesetContext aRuleSetContext, FUAInstance aFUA) {
		// Process each entry in the page/class list
		StringBuffer signature = StringBufferFactory.acquire(2048);
		signature.append("<methodSignature><pyStepsPageAliases>");
		boolean primarySeen = false;
		int len = aPageTable.size();
		// The page list is 1-based. A row with neither page nor class is removed when other rows
		// exist, and idx and len are both stepped back so the row that moves into its place is not
		// skipped.
		for (int idx = 1; idx <= len; idx++) {
			ClipboardPage pageSpec = aPageTable.getPageValue(idx);

			String originalPageName = pageSpec
					.getString("pyPagesAndClassesPage");
			String className = pageSpec.getString("pyPagesAndClassesClass");

			// Canonicalize the page name
			PropertyReference pageReference = FUAInstance.getNormalizedPageReference(originalPageName);
			String pageName = pageReference == null ? ""
					: pageReference.toString();
			FUAHelper.validatePageName(originalPageName, pageSpec
					.getProperty("pyPagesAndClassesPage"));
			// The first entry for a page name wins. Later duplicates get a message and are
			// otherwise ignored.
			if (aKnownPages.containsKey(pageName)) {
				pageSpec.addMessage(StringUtils.concat(
						0,
						"FUAManager-DuplicatePage\t", pageName),
						".pyPagesAndClassesPage");
				continue;
			}

			// Class keywords map to internal forms: $Class to @baseclass, $None and an empty class
			// to "", and $Any to null. A named page with no class is written back as $None. A
			// single empty row is kept as the primary page with no class.
			if (className == null || className.length() == 0) {
				if (pageName.length() > 0) {
					className = "$None";
					pageSpec.putString("pyPagesAndClassesClass", className);
				} else if (len > 1) {
					aPageTable.remove(idx);
					idx--;
					len--;
					continue;
				}
				className = ""; // Assume base class
			} else if (className.equalsIgnoreCase("$Class")) {
				className = "@baseclass";
			} else if (className.equalsIgnoreCase("$None")) {
				className = "";
			} else if (className.equalsIgnoreCase("$Any")) {
				className = null;
			}
			// Determine whether this entry is a parameter
			boolean isParameter = false;
			if (aParamList != null) {
				for (Iterator pli = aParamList.iterator(); pli.hasNext();) {
					ClipboardPage cp = ((ClipboardProperty) pli.next())
							.getPageValue();
					if (cp.getString("pyParametersParamName").equals(
							pageName)
							&& cp.getString(
									"pyParametersParamType")
									.equalsIgnoreCase("page")) {
						isParameter = true;
					}
				}
			}

			// Validate class name; an unknown class leaves an empty class name
			PageDescr thisPage = new PageDescr(pageName, className, false,
					isParameter);
			// PageDescr leaves an empty class name for a class it cannot resolve, so a non-empty
			// request with an empty result means the class is unknown. The entry then continues as
			// if any class were allowed, and a primary entry still counts as seen.
			if (className != null && className.length() > 0
					&& thisPage.getClassName().length() == 0) {
				pageSpec.addMessage(StringUtils.concat(
						0,
						"FUAManager-BadClassName\t", className),
						".pyPagesAndClassesClass");
				className = null;
				if (pageName.length() == 0) {
					primarySeen = true;
				}
			} else { // class exists, maybe try to refer to prereq class
				if (className != null) {
					// The form is rewritten with the canonical spelling from the class definition.
					if (!thisPage.getClassName().equals(className)) {
						className = thisPage.getClassName();
						// Update name in step page.
						pageSpec.putString("pyPagesAndClassesClass", className);
					}

					// add reference if the ruleset will need pre-req. ref for
					// that class
					if (aFUA != null
							&& aFUA.mManager.mIsDeclarativeEditing == false
							&& aFUA.mManager.mRuntime == false
							&& className.length() > 0) {
						StringMap classKeys = new HashStringMap();
						classKeys.putString("pxObjClass",
								"Rule-Obj-Class");
						classKeys.putString("pyClassName", className);
						try {
							if (aRuleSetContext != null
									&& ((RulesetContextImpl) aRuleSetContext)
											.openDefault(classKeys) == null) {
								pageSpec.addMessage(StringUtils.concat(
										0,
										"Validate-InvalidForPreReq\t",
										className), ".pyPagesAndClassesClass");
							}
						} catch (DatabaseException de) {
							oLog.error("Database error trying to add rule reference for \""
									+ className + "\"", de);
						}
					}
				}
				if (pageName.length() == 0) { // If primary assembly...
					primarySeen = true;
					if (aKeyClass != null) {
						// Make sure any class name entered matches primary
						// class
						if (!aKeyClass.getName().equals(className)
								&& (className == null || className.length() != 0)) {
							if (aKeyClass.isAncestorOf(className)
									|| aKeyClass.isInstanceOf(className)) {
								pageSpec.putString(".pyPagesAndClassesClass", aKeyClass
										.getName()); // Overwrite
								if (className != null) {
									pageSpec
											.addMessage("FUAManager-MatchPrimaryClass",
													".pyPagesAndClassesClass"); 
								}
								thisPage.setClass(aKeyClass.getName(), false);
							} else {
								pageSpec.addMessage(StringUtils.concat(
										0,
										"FUAManager-SpecClassConflict\t",
										className, "\t", aKeyClass.getName()),
										".pyPagesAndClassesClass");
							}
						}
					}
				}
			}

			// Include page reference in page list
			aKnownPages.put(pageName, thisPage);

			// Add XML signature entry if this is a prompt page. Also check
			// prompt page name and validity as a page reference.
			boolean isPagePromptedFor = "Prompt".equals(pageSpec
					.getString("pyPagesAndClassesMode"));
			if (isPagePromptedFor) {
				if (!pageName.startsWith("prompt")) {
					pageSpec.addMessage(StringUtils.concat(
							0,
							"FUAManager-PromptPageName\t", pageName),
							".pyPagesAndClassesPage");
				}
				if (!PropertyReference.validPageName(pageName)) {
					pageSpec.getProperty("pyPagesAndClassesPage").addMessage(
							StringUtils
									.concat(
											0,
											"Invalid Prompt page name - \"",
											pageName,
											"\" : cannot be a reference"));
				}
				// Each prompt page adds one self-closing element named after the page, such as
				// <promptX DESCRIPTION="" ... />, inside pyStepsPageAliases.
				signature.append('<').append(pageName).append(sPageAliasSignature);
			}

			try {
				// If not a parameter or prompt page, the top level page has a
				// name in the database. Pages whose names start with "px" are
				// not database managed, so skip them.
				if (!isParameter && !isPagePromptedFor && pageName.length() > 0) {
					String pageOnlyName;
					if (pageName.indexOf(".") == -1) {
						pageOnlyName = pageName;
					} else {
						pageOnlyName = pageReference.getTopLevelPageName();
					}
					if (pageOnlyName.length() > 0
							&& !pageOnlyName.startsWith("px")) {
						((ClipboardPageAPI) aStepPage).getRulesetContext()
								.addNamedPageReference(pageOnlyName);
					}
				}
			} catch (DatabaseException ex) {
				throw new PRRuntimeException(ex);
			}
		} // end loop
		signature.append("</pyStepsPageAliases></methodSignature>");
		aStepPage.putString("pyXMLSignature", StringBufferFactory.exchangeForString(signature));

		// Write primary page class to known pages and check that is consistent
		// with signature
		if (!primarySeen && aKeyClass != null) {
			aKnownPages.put("",
					new PageDescr("", aKeyClass.getName(), false, false));
		} else if (primarySeen && aKeyClass == null) {
			return true; // parent class not known, so we can't do anything for
							// step page class
		}
		return false;
	}

	/**
	 * Get the aspect for use with this class and check its availability. Throw
	 * exception if there is a problem.
	 * 
	 * @param aClassDef
	 *            the class
	 * @param aRequestedAspect
	 *            the aspect requested, or null if the default is acceptable.
	 * @return aRequestedAspect if it's available. Otherwise null if the default
	 *         is available, or the only aspect if aRequestedAspect is null and
	 *         there is exactly one. Otherwise a FirstUseAssemblerException is
	 *         thrown.
	 * @throws FirstUseAssemblerException
	 */
	private static String checkAspect(ClassDefinitionImpl aClassDef,
			String aRequestedAspect) throws FirstUseAssemblerException {
		Map classConstructors = getConstructorsForClass(aClassDef);
		// Order of preference: the requested aspect exactly, then the default (null key), then the
		// single aspect of a class that defines exactly one, but only when no aspect was
		// requested. A cached failure string still counts as configured here, and getFUAInstance
		// reports it.
		if (classConstructors.containsKey(aRequestedAspect)) {
			return aRequestedAspect;
		} else if (classConstructors.containsKey(null)) {
			return null; // $DEFAULT is used
		} else if (aRequestedAspect == null && classConstructors.size() == 1) {
			return (String) classConstructors.keySet().toArray()[0];
		}

		String msg = StringUtils.concat(0,
				"Aspect ", aRequestedAspect == null ? "<default>"
						: aRequestedAspect, " is not configured for class ",
				aClassDef.getName());
		oLog.error(msg);
		throw new FirstUseAssemblerException(msg);
	}

	/**
	 * Given an assembler class, extract the constructor, check for errors, and
	 * build a FUA.
	 * 
	 * @param aContext
	 *            the FUAManager or the calling FUAInstance
	 * @param aClass
	 *            the class of the constructor to get
	 * @param aAspect
	 *            the name of the aspect of the class desired -- or null for the
	 *            default
	 * @return a FUAInstance
	 * @throws FirstUseAssemblerException
	 *             if no FUA is available for this class or if something else
	 *             went wrong
	 */
	static FUAInstance getFUAInstance(Object aContext,
			ClassDefinitionImpl aClass, String aAspect)
			throws FirstUseAssemblerException {
		Map classConstructors = getConstructorsForClass(aClass);
		Object perClass = classConstructors.get(aAspect);
		if (perClass instanceof String) {
			oLog.error(StringUtils.concat(0,
					"There was a problem obtaining the Java generator class constructor for class ",
					aClass.getName(), ", ",
					aAspect == null ? "default aspect" : "aspect " + aAspect,
					": ", perClass));
			throw new FirstUseAssemblerException((String) perClass);
		}
		try {
			Constructor ctor = (Constructor) perClass;

			// If the constructor is of a subclass of FUAInstance, the instance
			// is its own builder. Otherwise the builder is wrapped in a plain
			// FUAInstance.
			FUAInstance theFUA;
			// An assembler that extends FUAInstance is its own builder. It receives the calling
			// FUAInstance as its only argument, or null when called with a manager, in which case
			// the manager is attached after construction.
			if ((fuaInstanceClass == null ? (fuaInstanceClass = classForName("com.lanritec.belvarex.engine.generator.FUAInstance"))
					: fuaInstanceClass).isAssignableFrom(ctor
					.getDeclaringClass())) {
				Object[] ctorArgs = new Object[1];
				if (aContext instanceof FUAInstance) {
					ctorArgs[0] = (FUAInstance) aContext;
				}
				theFUA = (FUAInstance) ctor.newInstance(ctorArgs);
				if (aContext instanceof FUAManager) {
					theFUA.mManager = (FUAManager) aContext;
				}
				theFUA.mBuilder = (JavaGenerator) theFUA;
			} else {
				if (aContext instanceof FUAInstance) {
					aContext = ((FUAInstance) aContext).mManager;
				}
				// Any other assembler is wrapped. A plain FUAInstance is created on the manager,
				// taken from a calling instance if needed, and passed to the assembler's
				// constructor.
				theFUA = new FUAInstance((FUAManager) aContext);

				Object[] ctorArgs = ObjectArrayFactory.acquire(theFUA);
				try {
					theFUA.mBuilder = (JavaGenerator) ctor
							.newInstance(ctorArgs);
				} finally {
					ObjectArrayFactory.release(ctorArgs);
				}
			}
			theFUA.mClass = aClass;
			theFUA.mAspect = aAspect;
			return theFUA;
		} catch (Exception aErr) {
			throw new FirstUseAssemblerException(
					"FUAManager-FailedFUActor\t" + aClass.getName(), aErr);
		}
	}

	/**
	 * Get the aspects supported by a class and its ancestor classes.
	 * 
	 * @param aClass
	 *            the class to find aspects for.
	 * @return a Set whose entries are the names of aspects for the class
	 */
	public static Set getAspectsForClass(ClassDefinitionImpl aClass) {
		return getConstructorsForClass(aClass).keySet();
	}

	/**
	 * Keep track of Java generating constructors for classes. If the
	 * constructor actually isn't available, make a cache entry anyway so that
	 * we know that for as long as we keep it.
	 * 
	 * @param aClass
	 *            the class to find aspects for. The constructors are taken from
	 *            the nearest class in its directed inheritance that defines
	 *            Java generators, and are also recorded under aClass's name.
	 * @return a Map of aspects supported by the class in the below form:
	 * 
	 * <pre>
	 *   {
	 *     &lt;null | aspect, Constructor for FirstUseAssembler&gt;+
	 *   }
	 *   
	 *   -or-
	 *   
	 *   {
	 *     &lt;null | aspect, String explaining why no generator&gt;+
	 *   }
	 * </pre>
	 */
	private static Map getConstructorsForClass(ClassDefinitionImpl aClass) {
		// First look for a configured (or abject failure) result for the
		// specific class
		synchronized (oCtorMap) {
			Map constructorsForClass = (Map) oCtorMap.get(aClass.getName());
			if (constructorsForClass != null) {
				return constructorsForClass;
			}
		}

		// Did not find one. Walk hierarchy to see if the specific class is
		// configured.
		synchronized (oCtorMap) {
			// The lock is released and taken again between the lookup and this walk, so another
			// thread may have filled the entry meanwhile. The walk then finds it at aClass itself
			// and returns it.
			for (ClassDefinitionImpl classToCheck = aClass; classToCheck != null; classToCheck = (ClassDefinitionImpl) classToCheck
					.getDirectedParent()) {
				// Look up the class in the map
				Map constructorsForClass = (Map) oCtorMap.get(classToCheck
						.getName());
				if (constructorsForClass != null) {
					// If an entry exists for parent and not the original
					// request, make the parent apply directly
					if (classToCheck != aClass) {
						// Caching the ancestor's map under the requesting class name makes several
						// names share one map object. noteClassChange relies on that identity to
						// drop them together.
						oCtorMap.put(aClass.getName(), constructorsForClass);
					}
					return constructorsForClass;
				}

				// Not found - but does this class configure any assemblers?
				Map definedConstructors = classToCheck.getJavaGenerators();
				if (definedConstructors.size() > 0) {
					// Yep, but we don't have them in our table.
					constructorsForClass = new HashMap();
					// The map is registered before it is filled, but under the lock, so no other
					// thread sees it partly built.
					oCtorMap.put(classToCheck.getName(), constructorsForClass);

					// Process each mapping of aspect to generator class and
					// try to get its constructor
					for (Iterator constructorIter = definedConstructors
							.entrySet().iterator(); constructorIter.hasNext();) {
						Map.Entry constructorEntry = (Map.Entry) constructorIter
								.next();
						String aspect = (String) constructorEntry.getKey();
						String constructorClass = (String) constructorEntry
								.getValue();
						try {
							Class genClass = Class.forName(constructorClass);
							Object perClass = genClass.getConstructor(oCtorArgs);
							
							constructorsForClass.put(aspect, perClass);
						} catch (Throwable aThrown) {
							String msg = aThrown.getMessage();
							if (msg == null || msg.length() == 0) {
								msg = aThrown.getClass().getName();
							}
							// A constructor that cannot be loaded is cached as its error message,
							// or as the throwable's class name when the message is empty. The
							// failure is then not retried until noteClassChange clears it, and
							// getFUAInstance throws with this text.
							constructorsForClass.put(aspect, msg);
						}
					}

					// Directly use any found for parent if requested directly
					if (aClass != classToCheck) {
						oCtorMap.put(aClass.getName(), constructorsForClass);
					}
					return constructorsForClass;
				}
			}

			// No generator for this class or any ancestor -- error
			String msg = "FUAManager-KeyObjClassNotFUA\t" + aClass.getName();
			// The key is null, so checkAspect accepts the default aspect for such a class, and
			// getFUAInstance then throws with this message.
			Map constructorsForClass = Collections.singletonMap(null, msg);
			oCtorMap.put(aClass.getName(), constructorsForClass);
			return constructorsForClass;
		}
	}

	/**
	 * When a class is changed, force its constructor map to be rebuilt by
	 * removing it, and every entry sharing it, from the table.
	 * 
	 * @param aObjClass
	 *            the name of the class that was saved or updated
	 */
	public static void noteClassChange(String aObjClass) {
		synchronized (oCtorMap) {
			Object perClass = oCtorMap.remove(aObjClass);
			if (perClass != null) {
				synchronized (oCtorMap) {
					for (Iterator iter = oCtorMap.entrySet().iterator(); iter
							.hasNext();) {
						// Entries are compared by identity, so every class name that was given the
						// same map is removed with it and rebuilt on next use. Nothing else is
						// removed when aObjClass itself has no entry.
						if (((Map.Entry)iter
								.next()).getValue() == perClass) {
							iter.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Get a copy of the mapping of class names to generator constructors.
	 * 
	 * @return a copy of the mapping taken while synchronized on the mapping
	 *         object.
	 */
	public static Map dumpCtorMap() {
		HashMap map;
		synchronized (oCtorMap) {
			// Shallow copy, so the per-class maps are shared with the live table.
			map = new HashMap(oCtorMap);
		}
		return map;
	}

	/**
	 * Specify that a class, or all classes in an entire package, are needed.
	 * 
	 * @param aImport
	 *            the fully qualified name of a class to import OR the package
	 *            prefix (ending in a dot, or followed by "*") to import all
	 *            classes in the specified package.
	 * @param aExplicit
	 *            true if this import is required.
	 */
	public void addImport(String aImport, boolean aExplicit) {
		if (aImport == null) {
			return;
		}
		if (aImport.startsWith("import ")) {
			aImport = aImport.substring(7);
		}
		int len;
		// len is set in the body before the update uses it. Each pass strips one trailing
		// semicolon and whitespace, so "import java.util.List ;;" becomes java.util.List.
		for (aImport = aImport.trim(); aImport.endsWith(";"); aImport = aImport
				.substring(0, len > 0 ? len - 1 : 0).trim()) {
			len = aImport.length();
		}
		if (aImport.length() == 0) {
			return;
		}
		int pos = aImport.lastIndexOf('.');
		// Example: "java.util.List" gives package "java.util." and class "List". "java.util." or
		// "java.util.*" leaves an empty or "*" class name and imports the whole package. A name
		// without a dot gets the empty package.
		String packageName = aImport.substring(0, ++pos);
		String className = aImport.substring(pos);
		if (className.length() == 0 || className.equals("*")) {
			// A null value means the whole package. It replaces any class set, and later single
			// classes of that package are not added.
			mImports.put(packageName, null);
		} else if (mImports.containsKey(packageName)) {
			SortedSet classes = (SortedSet) mImports.get(packageName);
			if (classes != null) {
				classes.add(className);
			}
		} else {
			SortedSet classes = new TreeSet();
			classes.add(className);
			mImports.put(packageName, classes);
		}
	}

	/** add the code required to apply the rule specified by aKeys */
	public void addCode(FUAInstance aFromFUA, ExpressionMap aKeys,
			String aAspect, boolean aPrimary)
			throws FirstUseAssemblerException {
		Expression objClass = aKeys.getExpression("pxObjClass");
		// pxObjClass must be a literal expression of type 0 before it is read as a
		// StringExpression.
		if (objClass == null || objClass.getType() != 0
				|| !objClass.isLiteral()) {
			throw new FirstUseAssemblerException("FUAManager-MissingObjClass");
		}
		String ruleClass = ((StringExpression) objClass).toString();
		if (ruleClass == null || ruleClass.length() == 0) {
			throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass"); 
		}
		ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(ruleClass);
		if (thisClass == null) {
			throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t"
					+ ruleClass);
		}

		// Check for a FirstUseAssembler for the supplied aspect, defaulting to
		// $DEFAULT
		aAspect = checkAspect(thisClass, aAspect);

		FUAInstance theFUA = getFUAInstance(aFromFUA, thisClass, aAspect);
		theFUA.mKeys = new HashStringMap();
		theFUA.mKeys.putString("pxObjClass", thisClass.getName());
		boolean haveAllKeys = true;
		Iterator iter = theFUA.mClass.getKeyPropertyList().iterator();

		// Classname may not be specified, or may need to be filled in
		if (theFUA.mClass.usesInheritance()) {
			iter.next(); // Ignore pxObjClass
			Expression keyExpr = aKeys.getExpression("pyClassName");
			// getStepPage also records an exact-class step page as used.
			PageDescriptor stepPage = getStepPage();
			if (keyExpr == null) { // Not specified
				if ((stepPage == null || stepPage.getClassName() == null)
						|| (mRuntime && !stepPage.isExactClass())) {
					haveAllKeys = false; // Can't use this key at runtime
				}
			} else { // pyClassName specified
				if (keyExpr.getType() != 0) {
					throw new FirstUseAssemblerException(
							"FUAManager-MissingKey\tpyClassName");
				} else if (keyExpr.isLiteral()) {
					String className = ((StringExpression) keyExpr).toString();
					theFUA.mKeys.putString("pyClassName", className);
				} else {
					haveAllKeys = false; // String concat/other expression - no
											// optimization
				}
			}
			if (haveAllKeys) {
				String stepClass = stepPage == null ? null : stepPage
						.getClassName();
				theFUA.getClassName(stepClass);
			}
		}

		// Check keys against the key property parts of the key class
		while (iter.hasNext()) {
			String keyName = (String) iter.next();
			Expression keyExpr = aKeys.getExpression(keyName);
			// Every remaining key must be an expression of type 0. A literal is recorded, and
			// anything else only prevents inlining.
			if (keyExpr == null || keyExpr.getType() != 0) {
				throw new FirstUseAssemblerException(
						"FUAManager-MissingKey\t" + keyName);
			} else if (keyExpr.isLiteral()) {
				theFUA.mKeys.putString(keyName, ((StringExpression) keyExpr)
						.toString());
			} else {
				haveAllKeys = false;
			}
		}

		boolean assemble = false;
		if (haveAllKeys) {
			theFUA.getRules();
			// Only a runtime manager with every key given as a literal inlines the rule. While
			// editing, or when any key is computed, a method call is generated instead.
			assemble = mRuntime;
		}
		
		// A non-primary call writes all its output, including any generated call, to the support
		// buffer. The finally restores focus even when assembly fails.
		if (!aPrimary) {
			focusOnSupport();
		}
		try {
			if (assemble) {
				String keyString = StringUtils.toUpperCase(null, 
						theFUA.getCacheKey().toString());

				// Special handling for recursive calls
				int idx = mCallStack.size() - 1;
				if (idx > 0) {
					// Look for the same caller/callee pair earlier in the stack
					String caller = (String) mCallStack.get(idx);

					// The loop starts at the top entry, the current caller, and walks down to
					// index 1. A match means this callee already sits directly above the same
					// caller lower in the stack, so the caller-to-callee pair is repeating. With
					// fewer than two entries no check is made.
					for (; idx > 0; idx--) {
						if (keyString.equals(mCallStack.get(idx))) {
							if (caller.equals(mCallStack.get(idx - 1))) {
								// recursive reference
								throw new FirstUseAssemblerException(
										"FUAManager-RecursiveReference");
							}
						}
					}
				}

				// No recursion, place invocation on stack
				mCallStack.add(keyString);

				// Get assembly statement from builder.
				theFUA.mInAccess = true;
				byte access = theFUA.mBuilder.methodAccess(aKeys);
				// mInAccess is true only while methodAccess runs.
				theFUA.mInAccess = false;
				// Access 0 pops the call-stack entry and emits nothing. 1 assembles into the
				// current buffer. 2 assembles into the support buffer, whose focus is restored in
				// the finally below. Any other value is an error.
				switch (access) {
				case 0:
					mCallStack.remove(mCallStack.size() - 1);
					return;
				case 1:
					break;
				case 2:
					focusOnSupport();
					break;
				default:
					throw new FirstUseAssemblerException(
							"FUAManager-BadAccess\t" + access);
				}

				// Code
				try {
					theFUA.assemble();
					theFUA.mBuilder.methodFinish();
				} finally {
					if (access == 2) {
						restoreFocus();
					}
				}

				mCallStack.remove(mCallStack.size() - 1);
			} else {
				// Not all keys are known: generate a call instead of
				// assembling the rule here
				theFUA.mBuilder.methodCall(null, aKeys);
			}
		} finally {
			if (!aPrimary) {
				restoreFocus();
			}
		}
		return;
	}

	/**
	 * Append code to the current primary code buffer.
	 * 
	 * @param aCode
	 *            the code to add
	 * @return the buffer the code was added to.
	 */
	public StringBuffer addCode(String aCode) {
		return mPrimaryCode.append(aCode); // just a wrapper for convenience and
											// clarity
	}

	/** appends to the support code buffer */
	public StringBuffer addToSupport(String aCode) {
		return mSupportCode.append(aCode);
	}

	/**
	 * Access to the current code buffer. Related to getAndReleaseCode().
	 */
	StringBuffer getPrimaryCode() {
		return mPrimaryCode;
	}

	/**
	 * Access to the current code buffer. When the manager is complete, it should
	 * call this method to retrieve the resulting java code and prevent the code
	 * buffer from being corrupted.
	 */
	String getAndReleaseCode() {
		String code = StringBufferFactory.exchangeForString(mPrimaryCode);
		mPrimaryCode = null;
		return code;
	}

	/**
	 * a logical accessor
	 * 
	 * @return the support code
	 */
	String getAndReleaseSupport() {
		String code = StringBufferFactory.exchangeForString(mSupportCode);
		mSupportCode = null;
		return code;
	}

	/**
	 * Direct new code entered with addCode to the support buffer instead of
	 * mPrimaryCode and push the old buffer onto a stack. This is useful whenever
	 * the assembler is generating code for more than one place at a time.
	 * 
	 * <p>
	 * Typical usage is: <code>manager.focusOnSupport();</code> try
	 * <code>assemble(...);</code> finally
	 * <code>restoreFocus();</code>
	 * </p>
	 * 
	 * @see #restoreFocus() the corresponding unwrap call
	 */
	public void focusOnSupport() {
		if (mCodeStack == null) {
			mCodeStack = new LinkedList();
		}
		// The current primary buffer is stacked, the accumulated support code becomes the buffer
		// addCode writes to, and a fresh support buffer catches support emitted meanwhile. Each
		// call needs exactly one restoreFocus.
		mCodeStack.add(mPrimaryCode);
		mPrimaryCode = mSupportCode;
		mSupportCode = StringBufferFactory.acquire(32767);
	}

	/**
	 * Unwind from a call to focusOnSupport. Support code gathered meanwhile is
	 * placed ahead of the code gathered in the focused buffer, which becomes the
	 * support buffer again, and the previous primary buffer is restored.
	 * 
	 * <p>
	 * Typical usage is: <code>manager.focusOnSupport();</code> try
	 * <code>assemble(...);</code> finally
	 * <code>restoreFocus();</code>
	 * </p>
	 * 
	 * @see #focusOnSupport() the corresponding wrap call
	 */

	public void restoreFocus() {
		// An unmatched restoreFocus is an error rather than being ignored.
		if (mCodeStack == null || mCodeStack.size() < 1) {
			throw new PRRuntimeError("FUAManager-CodeStackUnderflow");
		}

		// freeme is the buffer acquired by focusOnSupport for support code gathered during the
		// block.
		StringBuffer freeme = mSupportCode;
		if (mSupportCode == null || mSupportCode.length() == 0) { // no support
																	// code added
																	// during this
																	// block
			mSupportCode = mPrimaryCode;
		} else { // code generated -- get it into the right bag
			// When both have text, the support code is placed ahead of the focused code in one
			// buffer, which becomes the support buffer.
			if (mPrimaryCode.length() > 0) {
				mSupportCode = mPrimaryCode.insert(0, mSupportCode);
			} else {
				freeme = mPrimaryCode;
			}
		}

		// done -- release the no longer needed buffer
		mPrimaryCode = (StringBuffer) mCodeStack.removeLast();
		StringBufferFactory.release(freeme);
	}

	/**
	 * Indicate that the instance related to these keys has been accessed directly
	 * or indirectly and may effect any stream being created.
	 * 
	 * @param aKeys
	 *            map with at least pxObjClass, pzInsKey defined
	 */
	public void noteInstanceUsed(StringMap aKeys, ClassDefinitionImpl aClassDef) {
		try {
			String className = aKeys.getString("pxObjClass");
			if (aClassDef == null) {
				aClassDef = ClassDefinitionImpl
						.getClass(className);
				if (aClassDef == null) {
					// Class not in app - ignore instance.
					return;
				}
			} else if (!aClassDef.getName().equalsIgnoreCase(className)) {
				// Supplied classdef doesn't match class attribute in keys; use
				// the class named in the keys instead
				aClassDef = ClassDefinitionImpl
						.getClass(className);
				if (aClassDef == null) {
					// Class not in app - ignore instance.
					return;
				}
			}
			String familyName = InstanceName.getFamilyName(aClassDef, aKeys);

			noteInstanceUsed(className, familyName, aKeys
					.getString("pzInsKey"), aKeys
					.getString("pxUpdateDateTime"), aKeys.getString(".pyRuleSet"));
		} catch (NullPointerException e) {
			oLog.error("Intercepted ", e);
			
			// log and go about our business
		}
	}

	public void noteInstanceUsed(RuleDependencyInformation aMetaData) {
		// Recorded only for a specific rule, or when both requested class and family are
		// non-empty.
		if (aMetaData != null
				&& (aMetaData.identifiesSpecificRule() 
						|| (aMetaData.mRequestedObjClass != null && aMetaData.mFamilyName != null && aMetaData.mRequestedObjClass.length() > 0 && aMetaData.mFamilyName.length() > 0))) {
			noteInstanceUsed(aMetaData.mRequestedObjClass, aMetaData.mFamilyName,
					aMetaData.mInsKey, aMetaData.mUpdateDateTime,
					aMetaData.mRuleSet);
		}
	}

	/**
	 * Indicate that a property named aPropertyName defined in the specified class
	 * aClassName was referenced directly or indirectly and may affect any stream
	 * being created.
	 * 
	 * @param aClassName
	 *            class where the property was defined
	 * @param aPropertyName
	 *            name of the property that was referenced
	 */
	public void notePropertyUsed(String aClassName, String aPropertyName) {
		String insKey = DictionaryImpl.getDictionary().getInstanceKey(
				aClassName, aPropertyName);
		// Properties with no instance key are not recorded.
		if (insKey.length() == 0) { // Undefined property or something like
									// that
			return;
		}

		String familyName = DictionaryImpl.getDictionary().getFamilyName(
				aClassName, aPropertyName);
		String updateDateTime = DictionaryImpl.getDictionary().getUpdateDateTime(
				aClassName, aPropertyName);
		String ruleSet = DictionaryImpl.getDictionary().getRuleSet(
				aClassName, aPropertyName);

		noteInstanceUsed("Rule-Obj-Property", familyName,
				insKey, updateDateTime, ruleSet);
	}

	/**
	 * Indicate that the instance related to these keys has been accessed directly
	 * or indirectly and may effect any stream being created.
	 */
	private void noteInstanceUsed(String aClassName, String aFamilyName,
			String aInsKey, String aUpdateDateTime, String aRuleSet) {
		// record the class and the family name, no instance
		Set classSet = (Set) mUsedRules.get(aClassName);
		if (classSet == null) {
			classSet = new HashSet();
			mUsedRules.put(aClassName, classSet);
		}
		classSet.add(aFamilyName);

		// Append to list of all rules in stream in the
		// internalKey:updateDateTime format, order preserved
		if (aInsKey != null && aInsKey.length() > 0) {
			StringBuffer temp = StringBufferFactory.acquire(1024);
			temp.append(aInsKey).append(":").append(aUpdateDateTime);
			mRuleList.add(StringBufferFactory.exchangeForString(temp));
		}

		// remember a personal ruleset (its name contains '@')
		if (aRuleSet != null && aRuleSet.indexOf('@') > -1) {
			// The last personal ruleset recorded wins.
			mPersonalRulesetUsed = aRuleSet;
		}
	}

	/**
	 * Record a dependency on a whole class, for dependency tracking
	 */
	public void noteClassDependence(String aClass) {
		ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(aClass);
		if (classDef == null) {
			return;
		}

		Set classSet = (Set) mUsedRules.get(classDef.getName());
		if (classSet == null) {
			classSet = new HashSet();
			mUsedRules.put(classDef.getName(), classSet);
		}
		classSet.add(null);
	}

	/**
	 * Get a digest of all rules used in the stream via this manager.
	 * 
	 * @return a digest of the internal keys and instance dates for rules in the
	 *         stream
	 */
	public String getRuleList(boolean aReport) {
		StringBuffer buf = StringBufferFactory.acquire(10240);
		for (Iterator rit = mRuleList.iterator(); rit.hasNext();) {
			// Entries are joined with a quote, newline, two tabs and a quote, so the digest
			// depends on order and duplicates.
			buf.append(buf.length() > 0 ? "'\n\t\t'" : "");
			buf.append((String) rit.next());
		}

		// Show what we found before returning it.
		if (aReport) {
			System.out.println("FUA:\t'" + buf.toString() + "'");
		}
		String value = PRCryptoUtils.digestString(buf.substring(0, buf.length()));
		StringBufferFactory.release(buf, false);
		return value;
	}

	/**
	 * @return a textual description of the rules that went into this stream.
	 */
	public String getRuleListDiagnostic() {
		StringBuffer buf = StringBufferFactory.acquire(10240);
		buf
				.append("\n//\tRules used in this assembly (order and duplicates ARE significant to hash code) :\n");
		ArrayList sortedList = new ArrayList(mRuleList);

		for (Iterator rit = sortedList.iterator(); rit.hasNext();) {
			buf.append("//\t").append((String) rit.next()).append('\n');
		}
		buf.append('\n');
		// The hash is taken after the header, the rule lines and the generated method text up to
		// the opening quote have been appended, because the receiver's append runs before its
		// argument is evaluated. It is therefore not the same value that getRuleList returns for
		// the same rules.
		buf
				.append("\t/**\n\t * provides a stand-in for uniqueness tests for the\n\t * content of this stream. Created from list of rules\n\t * and dates listed in the comment above this declaration.\n\t * @return\t32 byte hash of that list using MD5\n\t */\n\tpublic static String getFUAContentHash() {\n\t\treturn \"").append(PRCryptoUtils.digestString(buf.toString()))
				.append("\";\n\t}\n\n");

		String value = StringBufferFactory.exchangeForString(buf, false);
		return value;
	}

	/**
	 * Generate a public getDefinitionAppliesToClass() method that returns the
	 * class name specified in the parameter
	 * 
	 * @param aAppliesToClassName
	 */
	public String getAppliesToClassName(String aAppliesToClassName) {
		StringBuffer buff = StringBufferFactory.acquire(256);
		buff.append("\tpublic String getDefinitionAppliesToClass() {\n");
		buff.append("\t\treturn \"").append(aAppliesToClassName).append("\";\n");
		buff.append("\t}\n");
		return StringBufferFactory.exchangeForString(buff);
	}

	/**
	 * A null aspect is written as "$DEFAULT".
	 */
	String getCodeToReturnAspect(String aAspect) {
		StringBuffer buff = StringBufferFactory.acquire();
		buff.append("public String getAspect() {\n");
		buff.append("return \"");
		if (aAspect == null) {
			buff.append("$DEFAULT");
		} else {
			buff.append(aAspect);
		}
		buff.append("\";\n");
		buff.append("}");
		return StringBufferFactory.exchangeForString(buff);
	}

	/**
	 * Get a Java code block listing the rules used and the personal ruleset.
	 * This is usually added to the generated stream.
	 * 
	 * @return a stream of Java code
	 */
	public String getUsedRuleSet() {
		StringBuffer genJava = StringBufferFactory.acquire(10240);

		genJava.append("private static final String oDependencies [] = {\n");
		for (Iterator iter = mUsedRules.entrySet().iterator(); iter.hasNext();) {
			Map.Entry perClass = (Map.Entry) iter.next();

			String objClass = StringUtils.concat(
					0, (String) perClass.getKey(),
					":");
			String entry = null;
			for (Iterator instances = ((HashSet) perClass.getValue())
					.iterator(); instances.hasNext();) {
				String insName = (String) instances.next();
				// A null family, recorded by noteClassDependence, emits just "Class:" to mark a
				// dependency on the whole class.
				if (insName == null) {
					entry = StringUtils.concat(0,
							"\"", objClass);
				} else {
					entry = StringUtils.concat(0,
							"\"", objClass, insName);
				}
				genJava.append('\t').append(entry).append("\"");
				// A comma follows every entry except the very last across all classes. The order
				// follows the HashMap and is not stable between runs.
				if (instances.hasNext() || iter.hasNext()) {
					genJava.append(", ");
				}
				genJava.append("\n");
			}
		}

		// generate a method to return the stringList
		genJava.append("\t};\n\n" + "\tpublic String[] getUsedRules() {\n"
				+ "\t\treturn oDependencies;\n" + "\t}\n\n");

		boolean hasPersonalRuleset = mPersonalRulesetUsed != null;

		genJava.append("\n\tpublic String getPersonal() {\n\t\treturn \"");
		genJava.append(hasPersonalRuleset ? mPersonalRulesetUsed : "");
		genJava.append("\";\n\t}\n\n");

		genJava.append("\n" + "\tpublic boolean hasPersonal() {\n"
				+ "\t\treturn ").append(hasPersonalRuleset).append(";\n")
				.append("\t}\n\n");
		String value = StringBufferFactory.exchangeForString(genJava);
		return value;
	}

	/**
	 * Get a Java code block listing the rules used and the personal ruleset,
	 * and write it to the primary code buffer.
	 */
	public void generateUsedRuleSet() {
		addCode(getUsedRuleSet());
	}

	/**
	 * Get the manager's statistics area.
	 */
	public PALStatisticValue getPALStat(PALStatistic aStat) {
		return mPALImpl.getStatVal(aStat);
	}

	public PageDescriptor getStepPage() {
		PageDescriptor result = null;
		if (!mFrames.isEmpty()) {
			result = ((Frame) mFrames.getLast()).mStepPage;
			// Reading the step or primary page records it in mUsedPages when its class is exact,
			// so these getters have a side effect.
			if (result != null && result.isExactClass()) {
				mUsedPages.put(result.getPageName(), result.getClassName());
			}
		}
		return result;
	}

	public Map getKnownPages() {
		return (Map) mKnownPages;
	}

	public PageDescriptor getPrimaryPage() {
		PageDescriptor result = null;
		if (!mFrames.isEmpty()) {
			result = ((Frame) mFrames.getLast()).mPrimPage;
			if (result != null && result.isExactClass()) {
				mUsedPages.put(result.getPageName(), result.getClassName());
			}
		}
		return result;
	}

	public void pushStepPage(PageDescriptor aStepPage, boolean aNewPrimary) {
		// When the step page does not become primary, the primary of the current frame is carried
		// over, or null if there is no frame.
		PageDescriptor primPage = aNewPrimary ? aStepPage : getPrimaryPage();
		mFrames.add(new Frame(aStepPage, primPage));
	}

	public void popStepPage() {
		// LinkedList throws NoSuchElementException when no frame is pushed.
		mFrames.removeLast();
	}

	/**
	 * 
	 * @return the name of the evaluate method that is used in the current FUA
	 *         instance. Used for block evaluation.
	 */
	public String getEvaluateMethodName() {
		return mEvaluateMethodName;
	}

	/**
	 * set the evaluate method name to be used by the current FUA instance
	 * 
	 * @param aEvaluateMethodName
	 */
	public void setEvaluateMethodName(String aEvaluateMethodName) {
		mEvaluateMethodName = aEvaluateMethodName;
	}

	public HashMap getInlinedBlocks() {
		return mInlinedBlocks;
	}

	public void setInlinedBlocks(HashMap aInlinedBlocks) {
		mInlinedBlocks = aInlinedBlocks;
	}

	/**
	 * Used to generate different code for runtime and editing.
	 */
	public boolean isRuntime() {
		return mRuntime;
	}

	/**
	 * push an Active object
	 */
	public void pushActive(Object aActive) {
		mJSPContext.addLast(aActive);
	}

	/**
	 * @return the most recently pushed Active object, removed from the stack,
	 *         or null if there is none
	 */
	public Object popActive() {
		if (mJSPContext.size() > 0) {
			return mJSPContext.removeLast();
		}
		return null;
	}

	/**
	 * @return the most recently pushed Active object, or null if there is none
	 */
	public Object getActive() {
		if (mJSPContext.size() > 0) {
			return mJSPContext.getLast();
		}
		return null;
	}

	public String getUniqueID(String aPrefix) {
		return mNameSpace.getUnique(aPrefix);
	}

	/** Load a class by name */
	static Class classForName(String aClassName) {
		try {
			return Class.forName(aClassName);
		} catch (ClassNotFoundException notFound) {
			// A missing class becomes an Error, which fails class initialization when raised from
			// a static initializer.
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}

	/** Internal class used to keep track of active primary and step pages */
	private static class Frame {
		final PageDescriptor mStepPage;
		final PageDescriptor mPrimPage;

		/** Create a record of pages for a context frame */
		Frame(PageDescriptor aStepPage, PageDescriptor aPrimPage) {
			mStepPage = aStepPage;
			mPrimPage = aPrimPage;
		}
	}

	/** Internal class used to keep track of knownPages */
	public static class PageDescr implements PageDescriptor {
		/** name of the page; "" means the primary page */
		public String mPageName;

		/**
		 * name of the class of data allowed for the page; null when any class
		 * is allowed, "" when the class is unknown or none
		 */
		public String mClassName;

		/**
		 * true if the page is known to always have data of the specified object
		 * class, otherwise the page may have a subclass of it
		 */
		public boolean mIsExact;

		/** true if the page is a parameter */
		public boolean mIsParameter;

		/** match type of the page */
		public char mMatchType;

		/** number of match segments of the page */
		public int mMatchSegments;

		/**
		 * Create a descriptor instance.
		 * 
		 * @param aPageName
		 *            the name of the page to describe
		 * @param aClassName
		 *            the class name required by the page
		 * @param aIsExact
		 *            true if the page always has exactly that class
		 * @param aIsParameter
		 *            true if the page is a parameter
		 */
		public PageDescr(String aPageName, String aClassName, boolean aIsExact,
				boolean aIsParameter) {
			mPageName = aPageName;
			mIsParameter = aIsParameter;

			// an unknown class leaves an empty class name
			if (!setClass(aClassName, aIsExact)) {
				mClassName = "";
			}
		}

		/**
		 * Get the name of the page -- an empty string means the primary page.
		 * 
		 * @return the name of the page
		 */
		public String getPageName() {
			return mPageName;
		} // fully qualified name

		/**
		 * get the name of the class of the page
		 */
		public String getClassName() {
			return mClassName;
		}

		/** @return true if the page is always used as the specified class */
		public boolean isExactClass() {
			return mIsExact;
		}

		/**
		 * @return true if this descriptor defines a page that is bound as an
		 *         assembly parameter
		 */
		public boolean isParameter() {
			return mIsParameter;
		}

		/** get the match type of the page */
		public char getMatchType() {
			return mMatchType;
		}

		/** get the number of match segments of the page */
		public int getMatchSegments() {
			return mMatchSegments;
		}

		/**
		 * common operation to set the instance class
		 */
		boolean setClass(String aClassName, boolean aIsExact) {
			// Make sure we are checking against an actual class or NONE or ANY
			if (aClassName == null) {
				aIsExact = false;
			} else if (aClassName.length() > 0) {
				ClassDefinitionImpl classDef = ClassDefinitionImpl
						.getClass(aClassName);
				if (classDef == null) {
					if (aClassName.equalsIgnoreCase("$Class")) {
						aClassName = "@baseclass";
						aIsExact = false;
					} else if (aClassName.equalsIgnoreCase("$None")) {
						aClassName = "$None";
						aIsExact = false;
					} else if (aClassName.equalsIgnoreCase("$Any")) {
						aClassName = "$Any";
						aIsExact = false;
					} else {
						// An unresolvable, non-keyword name returns false. The constructor then
						// stores "", and mIsExact stays false.
						return false;
					}
				} else { // Enter the class name from the definition, not what
							// specified
					aClassName = classDef.getName();

					// if the page class is concrete and has no possible
					// subclasses, we can be more restrictive and state that
					// the page is always of that type
					if (!aIsExact && classDef.isConcrete()
							&& classDef.getChildren().isEmpty()) {
						aIsExact = true;
					}
				}
			}
			mClassName = aClassName;
			mIsExact = aIsExact;
			return true;
		}
	}
}
