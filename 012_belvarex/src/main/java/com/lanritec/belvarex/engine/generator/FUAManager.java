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
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.Expression;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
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

public class FUAManager
	{
	////////
	//	Public static data and methods.
	//
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION   = ModuleVersion.register(
		"$Id: FUAManager.java,v 1.100 2006/05/24 12:02:43 devuser Exp $");

	//	Static data tying this class to FirstUseAssemblerI and JavaGeneratorI derivations.
	//
	private static final LogHelper						oLog			= new LogHelper(FUAManager.class);
	private static final PRCompiler 					oCompiler		= ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompilerForSyntaxChecks();
	private static final Class [] 						oCtorArgs		= { FirstUseAssembler.class };
	private static final Map 							oCtorMap		= Collections.synchronizedMap(new HashMap());
	private static final String sPageAliasSignature = " DESCRIPTION=\"\" TYPE=\"STRING\" REQUIRED=\"-1\" INOUT=\"\" SIZE=\"40\" SMARTPROMPT=\"N\" SMARTPROMPTRULE=\"RULEKEY\" SMARTPROMPTRULECLASS=\"\" SMARTPROMPTBASECLASS=\"\" SMARTPROMPTADDLPARAM=\"\" />";

	////////
	//	Non-static data and methods to be used by the JavaGeneratorI implementations
	//	for fetching, compiling, and executing Java code in Pega format databases.
	//
	boolean      			  	mRuntime;		//	Set by the constructor.
	PRThreadImpl 				mThread;
	DatabaseImpl 				mDatabase;
	DictionaryImpl 			  	mDictionary;
	PALImpl 				   	mPALImpl;
	RulesetContext      		mEditContext;
	HashMap 				   	mUsedPages;
	HashMap 				   	mUsedRules;
	String                      mPersonalRulesetUsed;
	ArrayList				   	mRuleList;
	ArrayList			   		mCallStack;
	String 					  	mJavaName;
	SortedMap 				  	mImports;
	private StringBuffer			   	mPrimaryCode;
	private StringBuffer			   	mSupportCode;
	LinkedList							mCodeStack;
	NameSpace							mNameSpace;

	/**
	 * Pages declared for the rule, keyed by page name, with PageDescriptor values.
	 * Reset by method initialize.
	 */
	HashMap						mKnownPages;

	LinkedList				    mFrames;			//	Context stack, reset by initialize.
	LinkedList					mJSPContext;

	////////
	//	Public JavaGeneratorImplementations will override these or interpret them as they please,
	//	but are offered to avoid unnecessary duplication of logic.
	//
	public static class PageDescr implements PageDescriptor {
		public String				  mPageName;	//	Storage for page names.
		public String				  mClassName;	//	Storage for page class names.
		public boolean				  mIsExact;		//	Holds the final verdict on the exactness of a page reference.
		public boolean				  mIsParameter; //  True if declared as input or output parameter.
		public char 				  mMatchType;	//	Codes will be defined as they are discovered.
		public int					  mMatchSegments;

		public PageDescr(String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter) {
			super();
			mPageName = aPageName;
			mIsParameter = aIsParameter;
			if (!setClass(aClassName, aIsExact)) {
				mClassName = null;
			}
		}

		//	PageDescriptorI methods.
		public String getPageName() {
			return mPageName;
		}

		public String getClassName() {
			return mClassName;
		}

		public boolean isExactClass() {
			return mIsExact;
		}

		public boolean isParameter() {
			return(mIsParameter);
		}

		public char getMatchType() {
			return mMatchType;
		}

		public int getMatchSegments() {
			return mMatchSegments;
		}

		/**
		 * Returns false only for a non-empty name that is neither a defined class nor $Class,
		 * $None or $Any; the fields are left unchanged then. A null name is stored as-is with
		 * mIsExact false. A concrete class with no children is made exact automatically, since no
		 * subclass can match.
		 */
		boolean setClass(String aClassName, boolean aIsExact) {
			if (aClassName == null) {
				aIsExact = false;
			} else if (aClassName.length() > 0) {
				ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(aClassName);
				if (classDef == null) {
					if (aClassName.equalsIgnoreCase("$Class")) {
						aClassName = "@baseclass";
						aIsExact   = false;
					} else if (aClassName.equalsIgnoreCase("$None")) {
						aClassName  = "$None";
						aIsExact   = false;
					} else if (aClassName.equalsIgnoreCase("$Any")) {
						aClassName  = "$Any";
						aIsExact = false;
					} else
						return false;
				} else {
					aClassName = classDef.getName();
					if (!aIsExact && classDef.isConcrete() && classDef.getChildren().isEmpty())
						aIsExact = true;
					}
			}

			mClassName = aClassName;
			mIsExact = aIsExact;

			return true;
		}
		}

	public FUAManager(boolean aRuntime) {
		super();
		mRuntime = aRuntime;
	}


	/** void [FUAManager] initialize(Executable aCaller)
	 * Reset the manager for a new method assembly.<br>
	 * Within the limits of utility, this method allows re-use of the content of this
	 * manager [a pointer to the instance of this class is held in the FUAInstance
	 * and passed to the JavaGeneratorI implementations.<br>
	 *
	 * @param aCaller   The contextual Executable, used to initialize the database
	 *					and dictionary contexts.
	 */
	public void initialize(Executable aCaller) {
		//	Locate the necessary runtime context objects
		//	stored in the PRThread and other objects.
		mThread = (PRThreadImpl) aCaller.getThread();
		mDatabase = (DatabaseImpl) mThread.getDatabase();
		mDictionary = (DictionaryImpl) mThread.getDictionary();
		mPALImpl = (PALImpl) mThread.getPAL();
		mEditContext = null;

		mUsedPages = new HashMap();
		mUsedRules = new HashMap();
		mPersonalRulesetUsed = null;
		mRuleList = new ArrayList();
		mCallStack = new ArrayList();
		mImports = new TreeMap();
		mFrames = new LinkedList();
		mKnownPages = new HashMap();

		// Both buffers come from the pooled factory. getAndReleaseCode and getAndReleaseSupport
		// return them and set the fields to null, so addCode must not be called after that.
		mPrimaryCode = StringBufferFactory.acquire(32768);
		mSupportCode = StringBufferFactory.acquire(32768);
		mCodeStack = null;

		mNameSpace = new NameSpace();

		mJSPContext = new LinkedList();

		//	Add default package imports for commonly used classes and interfaces.
		addImport("com.lanritec.belvarex.pub.", false);
		addImport("com.lanritec.belvarex.pub.clipboard.", false);
		addImport("com.lanritec.belvarex.pub.context.", false);
		addImport("com.lanritec.belvarex.pub.database.", false);
		addImport("com.lanritec.belvarex.pub.dictionary.", false);
		addImport("com.lanritec.belvarex.pub.runtime.", false);
		addImport("com.lanritec.belvarex.pub.services.", false);
		addImport("com.lanritec.belvarex.pub.util.", false);
		addImport("com.lanritec.belvarex.pub.infengine.", false);
		addImport("com.lanritec.belvarex.priv.database.", false);
		addImport("com.lanritec.belvarex.priv.PegaAPI", false);
		addImport("com.lanritec.belvarex.priv.FUAUtil", false);
		//  Add LogHelper for generated code
		addImport("com.lanritec.belvarex.priv.LogHelper", false);
		addImport("com.lanritec.ibm.icu.math.BigDecimal", true);
		addImport("java.util.Date", true);

		addImport("java.util.Set", true);
		addImport("java.util.HashSet", true);
	}

	/** static void [FUAManager] edit(Executable aCaller)
	 * Get/synthesize the source code of a Java class for performing the
	 * function defined by the Pega rule contained in a form/step page
	 * or other clipboard data structure.
     * Used to support Edit Source.
	 *
	 * @param aCaller   The contextual Executable, used to initialize the database
	 *					and dictionary contexts, and to find the caller's current
	 *					step page, used as the primary page for the assembly.
	 */
	public static final void edit(Executable aCaller) {
		edit(aCaller, true, false);
	}

	/** static String [FUAManager] edit(Executable aCaller, boolean aDoCompile, boolean aFormatSource)
	 * Get/synthesize the source code of a Java class for performing the
	 * function defined by the Pega rule contained in a form/step page
	 * or other clipboard data structure.
     * Used to support Edit Source.
	 *
	 * @param aCaller   The contextual Executable, used to initialize the database
	 *					and dictionary contexts, and to find the caller's current
	 *					step page, used as the primary page for the assembly.
	 *  @param  aDoCompile	True to check the source through the Java compiler.
	 *  @param  aFormatSource	True to run the source code output through the
	 *						formatter.
	 */
	 public static final String edit(Executable aCaller, boolean aDoCompile, boolean aFormatSource) {
  	 	//	Try to acquire the form or step page upon which we focus all our attention...
  	 	//
	 	ClipboardPage stepPage = aCaller.getStepPage();
  	 	if (stepPage == null)
  	 		throw new PRRuntimeException("FUAManager-NoPageForEdit");

	 	//	Create an appropriate FUA per what we (think we) know so far about
	 	//	the rule being edited.
	 	//
	 	FUAInstance theFUA;
	 	try {
	 			theFUA = getFUAInstance(new FUAManager(false), stepPage.getString("pxObjClass"));
	 			theFUA.mKeys = stepPage;
	 		} catch (FirstUseAssemblerException aErr) {
            	//Report error on the step page
            	String msgDescr = aErr.getMessage();
            	stepPage.addMessage(msgDescr, ".pxObjClass");
            	throw new PRRuntimeException(msgDescr,aErr);
	 	}

	 	//	Get and save (in the FUAInstance) the key pages [step and primary], if any,
  	 	//	set up the manager context, run the builder and get the output code.
  	 	//

  	 	theFUA.finishCtor(aCaller);
	 	theFUA.mManager.mRuntime = false;

  	 	String className = null;
  	 	ClassDefinitionImpl keyClass = null;
	 	if (theFUA.mClass.usesInheritance()) {
	    		//  Allow mapping from various names for the class,
	 		//	like classes directly from stash, to installed names.
	 		//
	 		className = stepPage.getString("pyClassName");
			keyClass = ClassDefinitionImpl.getClass(className);
	 		if (keyClass == null) {
	 			String msgDescr = new StringBuffer()
	 							.append("FUAManager-BadClassName\t").append(className)
	 							.append("\tpyClassName")
	 							.toString();
	 			stepPage.addMessage(msgDescr);
		 		throw new PRRuntimeException(msgDescr);
	 		}
	 		if (!keyClass.getName().equals(className))
	 			stepPage.putString(".pyClassName", keyClass.getName());
	 		theFUA.pushStepPage(null, keyClass.getName(), false, false);
	 	}

	 	theFUA.mDefinitions = new ClipboardPage [] {stepPage, null};

	 	try {
	 		theFUA.mManager.mEditContext = theFUA.mManager.mDatabase.getRulesetContext(stepPage);
		 	theFUA.mManager.mDictionary = (DictionaryImpl) theFUA.mManager.mEditContext.getDictionary();
		 	ClipboardPage basis = theFUA.mManager.mEditContext.getClosestVersion(stepPage);
		 	if ((basis != null) && (theFUA.mManager.mEditContext.isBasisOf(basis, stepPage)))
		 		theFUA.mDefinitions[1] = basis;
			} catch (DatabaseException aErr) {
				stepPage.addMessage(aErr.getMessage());
			}

		//  Referencing a rule using a class name rather than an instance name
		//  will force loading all rules of the same class for the FUA class hash code.
		//  Since the class names are used solely for dependency tracking, we'll reference
		//  the class rule and avoid the overhead.
		className = stepPage.getString("pyClassName");
		if (className != null && className.length() != 0) {
			StringMap params = new HashStringMap();
			try {
				params.putString("pxObjClass", "Rule-Obj-Class");
				params.putString("pyClassName", className);
				theFUA.openRule(params, false);
			} catch (DatabaseException de) {
				oLog.error(new StringBuffer()
					.append("Database error trying to add rule reference for \"")
					.append(className)
					.append("\"")
					.toString());
			}
		}

	 	//	If all is well so far, see if there are any page or class references
	 	//	in a page list on the form page, or some other "official" list property
	 	//	specified by the Java builder class's definition.
	 	//
	 	String tempStr = stepPage.getString(".pyLabel");
	 	if ((tempStr == null) || (tempStr.length() == 0))
	 		stepPage.addMessage("FUAManager-LabelRequired",".pyLabel");
	 	tempStr = theFUA.mBuilder.getPagesAndClassesName();
	 	if ((tempStr != null) && (tempStr.length() > 0)) {
	 		theFUA.mManager.editPagesAndClasses(tempStr, stepPage, keyClass, theFUA);
	 	}

	 	//	Generate Java class name from the cache key and the creation date/time.
	 	String createDateTime = stepPage.getString("pxCreateDateTime");
	 	String cacheKey = theFUA.getCacheKey().toString();
	 	StringBuffer buf = StringBufferFactory.acquire(500);
	 	buf.append(cacheKey).append('_').append(createDateTime);
	 	String key = NameSpace.fixCharacters(StringBufferFactory.exchangeForString(buf));

		//  Keep the generated source file path within Windows filename limits.
		//
		String osName = System.getProperty("os.name");
		if ((osName!=null) && osName.startsWith("Windows")) {
			int lenWithoutClassname = FUACache.getTempPathSources().length() + ".java".length();
			int classNameLen = key.length();
			// Windows paths are limited to 255 characters. If the directory part alone exceeds 205
			// characters, generation fails. Otherwise the key is cut so that key + '_' + date
			// fits. For example, with a 150-character directory plus ".java" and a 17-character
			// date, 255-150-17-1 = 87 characters of key are kept. The date is appended again
			// because the original key ends with it.
			if (lenWithoutClassname + classNameLen > 255) {
					//  Path to file (temp.path + "sources") too long, throw exception
					//
					if (lenWithoutClassname > 205) { //  Path to file is way too long
						String errorMsg = new StringBuffer().
							append("Filename length of generated Java file would exceed filesystem limits:\n").
							append(FUACache.getTempPathSources()).
							append(key).
							append(".java").toString();
						stepPage.addMessage(errorMsg, "pyActivityName");
						throw new PRRuntimeException(errorMsg);
					}
					//  Otherwise truncate the class name and re-append the date/time
					//
					int allowedClassNameLen = 255 - lenWithoutClassname - createDateTime.length() - 1;
					String newClassname = new StringBuffer().
						append(key.substring(0, allowedClassNameLen)).
						append("_").
						append(createDateTime).
						toString();
					newClassname = NameSpace.fixCharacters(newClassname);

					if (oLog.isInfoEnabled()) {
						oLog.info(new StringBuffer().
							append("Truncated generated class name from ").
							append(key).
							append(" to ").
							append(newClassname).
							append(" to fit filesystem limits")
							.toString());
					}
					key = newClassname;
			}
		}
		theFUA.mManager.mJavaName = key;

		StringBuffer code = StringBufferFactory.acquire(61440);

		theFUA.setVersion(stepPage);
		try {
		 	theFUA.getCode(code);
			} catch (FirstUseAssemblerException fuae) {
				// Builder failures are reported and stop the edit only for rule API versions above
				// 401. Older versions continue with whatever code was produced.
				if (theFUA.mRuleAPIVersion > 401) {
					stepPage.addMessage(fuae.getMessage(),".pyJavaStream");
					return null;
				}
			}

		tempStr = code.substring(0, code.length());
		StringBufferFactory.release(code);

		if ((aDoCompile) || (aFormatSource)) {
			tempStr = JavaGenerationUtilImpl.formatJavaSource(tempStr, aFormatSource);
		}

		// Set up return page before compiling
		stepPage.putString(".pyJavaStream",  "");
		stepPage.putString(".pyJavaClassName", theFUA.mManager.mJavaName);

		//	Now compile to catch syntax errors.
		if (aDoCompile) {
	 		PALImpl palData = (PALImpl) aCaller.getPAL();
	 		PALDuration palSyntaxTime = (PALDuration) palData.
	 			getStatVal(PALStatistic.oJavaSyntaxTime);
	 		((PALCount) palData.getStatVal(PALStatistic.oJavaSyntaxCount)).increment();
	 		int status;
	 			StringBuffer log = StringBufferFactory.acquire(1024);
	 		try {
				palSyntaxTime.startTiming();
				try {
					status = oCompiler.compile(theFUA.mManager.mJavaName, tempStr, log);
				} finally {
	 					palSyntaxTime.stopTiming();
	 				}
					// A -1 status with an empty log gets a generic message, so a failure is never
					// silent.
					if ((status == -1) && (log.length() == 0))
						stepPage.addMessage("FUAManager-CompileFailed", ".pyJavaStream");
	 		} catch (Exception aErr) {
	 			stepPage.addMessage(aErr.getMessage(), ".pyJavaStream");
	 			status = -1;
	 		}
	 		if (status == -1)	{   // Compile error
	 			// The source is stored only on failure, and "]]>" is split so the text cannot end
	 			// an enclosing CDATA section.
	 			stepPage.putString(".pyJavaStream", tempStr.replaceAll("]]>","]] >"));
	 			if (log.length() > 0) {
	     				log.insert(0, "FUAManager-CompileLog\t");
	 				stepPage.addMessage(log.toString(), ".pyJavaStream");
	 			}
	 		}
			StringBufferFactory.release(log, false);

		}
		return tempStr;
	}

	/** static void [FUAManager] editSimulatingRuntime(Executable aCaller, boolean aDoCompile)
	 * Similar to edit, but assembles the source as it would be assembled at runtime.
     * Used to support Edit Source.
	 *
	 * @param aCaller   The contextual Executable, used to initialize the database
	 *					and dictionary contexts, and to find the caller's current
	 *					step page, used as the primary page for the assembly.
	 *  @param  aDoCompile	True to compile the generated source.
	 */
	 public static final void editSimulatingRuntime(Executable aCaller, boolean aDoCompile) {
	 	//	Try to acquire the form or step page upon which we focus all our attention...
  	 	//
	 	ClipboardPage stepPage = aCaller.getStepPage();
  	 	if (stepPage == null)
  	 		throw new PRRuntimeException("FUAManager-NoPageForEdit");

	 	//	Create an appropriate FUA per what we (think we) know so far about
	 	//	the rule being simulated at runtime.
	 	//
		FUAInstance theFUA;
	 	try {
	 		theFUA = getFUAInstance(new FUAManager(true), stepPage.getString("pxObjClass"));
	 		theFUA.mKeys = stepPage;
	 	} catch (FirstUseAssemblerException aErr) {
	 		String msgDescr = aErr.getMessage();
	 		stepPage.addMessage(msgDescr,".pxObjClass");
	 		throw new PRRuntimeException(msgDescr);
	 	}

	 	//	Run the builder, resolving signatures for candidate code, and get the output code.
	 	//
	 	try {
		 	if (theFUA.mClass.usesInheritance()) {
				theFUA.getClassName(null);
		 	}
		 	theFUA.finishCtor(aCaller);
		 	theFUA.mManager.mRuntime = true;
		 	String className = stepPage.getString("pyClassName");
		 	theFUA.pushStepPage(null, className, false, false);
		 	String cacheKey = theFUA.getCacheKey().toString();
		 	StringBuffer key = StringBufferFactory.acquire(256);
		 	key.append(cacheKey).append('_');
		 	key.append(stepPage.getString("pxCreateDateTime"));
		 	theFUA.mManager.mJavaName =
		 		NameSpace.fixCharacters(StringBufferFactory.exchangeForString(key));
		 	StringBuffer code = StringBufferFactory.acquire(61440);
		 	String codeString = "";
		 	try {
		 		theFUA.getClassSource(code);
		 		codeString = code.substring(0, code.length());
		 	} finally {
		 		StringBufferFactory.release(code);
		 	}

		 	for (int idx = 0; idx < theFUA.mDefinitions.length; idx++) {
				ClipboardPage oneDefinition;
		 		if (theFUA.mDefinitions[idx] instanceof Map.Entry)
		 			oneDefinition = ((CircumstanceResult)
		 					((Map.Entry) theFUA.mDefinitions[idx]).getValue()).getVersion();
		 		else
		 			oneDefinition = (ClipboardPage) theFUA.mDefinitions[idx];
		 		String msgs = oneDefinition.getMessagesAll();
		 		if (msgs != null && msgs.length() > 0)
		 			stepPage.addMessage(new StringBuffer()
		 				.append('\t').append(msgs)
		 				.toString());
		 	}
		 	stepPage.putString(".pyJavaStream", codeString);
			stepPage.putString(".pyJavaClassName", theFUA.mManager.mJavaName);

			//	Now compile to catch syntax errors.
		 	if (aDoCompile) {
		 		try {
		 			theFUA.compileClass(theFUA.mManager.mJavaName, codeString);
		 		} catch (FirstUseAssemblerException aErr) {
		 			stepPage.addMessage(aErr.toString(), ".pyJavaStream");
		 		}
		 	}
	 	} catch (FirstUseAssemblerException aErr) {
	 		String msgDescr = aErr.toString();
	 		stepPage.addMessage(msgDescr);
	 	}
	}

	/** static GeneratedJavaI [FUAManager] get(Executable aCaller, StringMap aKeys)
	 * Returns an instance of the generated class corresponding to the specified page and
	 * keys.<br>
	 * An implementation saved on the thread is reused; otherwise one is found
	 * through the FUA cache and saved on the thread.
	 *
	 * @param aCaller	  The executable whose "stepPage" will be used as the primary
	 *					  page.
	 * @param aKeys		  A StringMap object whose contents are used as the keys for
	 *					  rule retrieval. The map must contain a value with the key
	 *					  "pxObjClass" and should for a class-specific rule contain a
	 *					  string-valued entry for each key property of that class.
	 * @return			  An instance of a class implementing the "GeneratedJavaI"
	 *					  interface ready to be [repeatedly] executed.
	 * @throw FirstUseAssemblerException	 If an error occurs or a rule cannot be fetched/assembled.
	 */
	 public static final GeneratedJava get(Executable aCaller, StringMap aKeys)
		throws FirstUseAssemblerException {
		GeneratedJava result = null;
		String specClass = aKeys.getString("pyClassName");
		// A missing pyClassName defaults to the step page's class, or to @baseclass when there is
		// no step page or it has no class. The key map passed in is changed by this.
		if (specClass == null || specClass.length() == 0) {
			ClipboardPage stepPage = aCaller.getStepPage();
			String stepClass;
			if (stepPage == null)
				stepClass = null;
			else if ((stepClass = stepPage.getClassName()) == null)
				stepClass = "";
			if (stepClass == null || stepClass.length() == 0)
				specClass = "@baseclass";
			else
				specClass = stepClass;
            aKeys.putString("pyClassName", specClass);
		}

	 	PRThreadImpl thread = (PRThreadImpl) aCaller.getThread();
	 	if (thread != null) {
	 		// A generated instance cached on the thread for the same keys is reused. FUAReusable
	 		// instances are reset for the new caller first.
	 		result = thread.getRuleImpl(aKeys);
	 		if (result != null) {
	 			if (result instanceof FUAReusable)
	 				((FUAReusable) result).cleanForReuse(aCaller);
	 			return result;
	 		}
	 	}
	 	//
		//	Trying the cache, for lack of anything better from the thread.
		//
		FUAInstance theFUA = getFUAInstance(new FUAManager(true), aKeys.getString("pxObjClass"));
		theFUA.mKeys = aKeys;
		result = FUACache.find(aCaller, theFUA);
		aCaller.getThread().saveRuleImpl(aKeys, result);

		return result;
	 }

	/** static ClipboardPage [FUAManager] getExpressionFUA(Executable aCaller, ClipboardPage aRule, boolean aRuntime)
	 * Return a "primed" First Use Assembler for evaluation, compiling, or
	 * syntax checking the rule given as aRule.
	 * Similar to test(aCaller, aRuntime), except that the FUA object is
	 * returned on a page of class Code-Pega-GeneratedJava.
	 * In addition the assembler (JavaGeneratorI) object is returned separately so
	 * that its RuleAssembler methods may be invoked directly.
	 *
	 * @param aCaller	The Executable used to create the result page and set up the assembler.
	 * @param aRule		The Clipboard page containing the Pega rule.
	 * @param	aRuntime If true, rules are selected for runtime use; otherwise,
	 *					 they are selected based on the rule's ruleset context.
	 * @return      Clipboard page with values:
	 *		pg.getObject("pyFUAInstance") == FUA
	 *		pg.getObject("pyAssembler") == JavaGeneratorI
	 *		or with a message if the assembler could not be set up.
	 */
	public static final ClipboardPage getExpressionFUA
	                                        	(Executable aCaller,
	                                        	 ClipboardPage aRule,
	                                        	 boolean aRuntime) {
		ClipboardPage usePage = aCaller.createPage("Code-Pega-GeneratedJava","");
		usePage.putObject("pyFUAInstance", null);
		usePage.putObject("pyAssembler", null);
		try {

			ClipboardPage stepPage = aRule;
	  	 	if (stepPage == null)
	  	 		throw new FirstUseAssemblerException("FUAManager.test-NoPrimary");
			FUAInstance theFUA = getFUAInstance(new FUAManager(aRuntime),
				                    stepPage.getString("pxObjClass"));
			JavaGeneratorExtended newBuilder = new RuleAssembler(theFUA);
			((RuleAssembler) newBuilder).finishCtor(aCaller);
			theFUA.mKeys = stepPage;

	  	 	theFUA.finishCtor(aCaller);
		 	theFUA.mManager.mRuntime = aRuntime;

	  	 	if (theFUA.mClass.usesInheritance())
	  	 		theFUA.pushStepPage(null, theFUA.mKeys.getString("pyClassName"), false, false);

	  	 	if (aRuntime) {
	  	 		theFUA.mDefinitions = new Object [1];
	  	 		theFUA.mDefinitions[0] = new PageRuleCandidate(stepPage);
	  	 	} else {
	  	 		String className;
	  	 		ClassDefinitionImpl keyClass = null;
			 	if (theFUA.mClass.usesInheritance()) {
			    	//
					//	Map from various names for the class,
					//	like classes directly from stash, to installed names.
					//
					className = stepPage.getString("pyClassName");
					keyClass = ClassDefinitionImpl.getClass(className);
					if (keyClass == null)
						stepPage.addMessage(new StringBuffer()
									.append("FUAManager-BadClassName\t").append(className)
									.toString(),
							".pyClassName");
					else
						if (!keyClass.getName().equals(className)) {
	                        className = keyClass.getName();
							stepPage.putString(".pyClassName", className);
						}
					theFUA.pushStepPage(null, className, false, false);
				}

			 	theFUA.mDefinitions = new ClipboardPage [] {stepPage, null};

			 	try {
			 		theFUA.mManager.mEditContext = theFUA.mManager.mDatabase.getRulesetContext(stepPage);
			        theFUA.mManager.mDictionary = new DictionaryImpl(theFUA.mManager.mEditContext);
				 	ClipboardPage basis = theFUA.mManager.mEditContext.getClosestVersion(stepPage);
				 	if ((basis != null) && (theFUA.mManager.mEditContext.isBasisOf(basis, stepPage)))
				 		theFUA.mDefinitions[1] = basis;
			 	} catch (DatabaseException aErr) {
			 		stepPage.addMessage(aErr.getMessage());
			 	}
	  	 	}

		 	theFUA.mManager.mJavaName = FUACache.getJavaClassName("expressionFUA");

		 	//	As the most recently instantiated assembler should be the one set up
		 	//	with the page(s), if the current one is not itself a RuleAssemblerI,
		 	//	note the page(s) in new one and replace the one in the manager.
		    //
			if (!(theFUA.mBuilder instanceof JavaGeneratorExtended)) {
				newBuilder.setDefinedPrimaryPageClass(
					theFUA.mBuilder.getDefinedPrimaryPageClass());
				newBuilder.setLocalParametersName(
					theFUA.mBuilder.getLocalParametersName());
				newBuilder.setPagesAndClassesName(
					theFUA.mBuilder.getPagesAndClassesName());
				newBuilder.setParametersName(
				    theFUA.mBuilder.getParametersName());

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

	/** static FUAInstance [FUAManager] test(Executable aCaller, boolean aRuntime)
	 * Return a "primed" First Use Assembler for evaluation, compiling, or
	 * syntax checking the rule on the caller's step page.
	 *
	 * @param aCaller	The Executable whose step page holds the rule.
	 * @param	aRuntime If true, rules are selected for runtime use; otherwise,
	 *					 they are selected based on the rule's ruleset context.
	 * @return      Assembler object ready for assembleAll().
	 */
	public static final FUAInstance test(Executable aCaller, boolean aRuntime)
		throws FirstUseAssemblerException {
		ClipboardPage stepPage = aCaller.getStepPage();
  	 	if (stepPage == null)
  	 		throw new FirstUseAssemblerException("FUAManager.test-NoPrimary");
		FUAInstance theFUA = getFUAInstance(new FUAManager(aRuntime),
			                    stepPage.getString("pxObjClass"));
		theFUA.mKeys = stepPage;

		//
		//	Set up the page candidate lists before invoking assembleAll.
		//
		//	Fetch and save the key pages [step and primary].
		//
  	 	theFUA.finishCtor(aCaller);
	 	theFUA.mManager.mRuntime = aRuntime;

  	 	if (theFUA.mClass.usesInheritance())
  	 		theFUA.pushStepPage(null, theFUA.mKeys.getString("pyClassName"), false, false);

  	 	if (aRuntime) {
  	 		Map map = new HashMap();
  	 		// At runtime the definitions are map entries holding a CircumstanceResult, not bare
  	 		// pages; editSimulatingRuntime unwraps both forms.
  	 		map.put(null,
						new CircumstanceResult(
							CircumstanceResult.Status.oGood,
							stepPage,
							null,
							null
						)
					);
  	 		theFUA.mDefinitions = map.entrySet().toArray();
  	 	} else {
  	 		String className;
  	 		ClassDefinitionImpl keyClass = null;
		 	if (theFUA.mClass.usesInheritance()) {
		    	//
				//	Allow mapping from various names for the class,
				//	like classes directly from stash, to installed names.
				//
				className = stepPage.getString("pyClassName");
				keyClass = ClassDefinitionImpl.getClass(className);
				if (keyClass == null)
					stepPage.addMessage(new StringBuffer()
											.append("FUAManager-BadClassName\t").append(className)
											.toString(),
										".pyClassName");
				else
					if (!keyClass.getName().equals(className))
						stepPage.putString(".pyClassName", keyClass.getName());
				theFUA.pushStepPage(null, keyClass == null ? className : keyClass.getName(), false, false);
			}

		 	theFUA.mDefinitions = new ClipboardPage [] {stepPage, null};

		 	try {
		 		theFUA.mManager.mEditContext = theFUA.mManager.mDatabase.getRulesetContext(stepPage);
		        theFUA.mManager.mDictionary = new DictionaryImpl(theFUA.mManager.mEditContext);
			 	ClipboardPage basis = theFUA.mManager.mEditContext.getClosestVersion(stepPage);
			 	if ((basis != null) && (theFUA.mManager.mEditContext.isBasisOf(basis, stepPage)))
			 		theFUA.mDefinitions[1] = basis;
		 	} catch (DatabaseException aErr) {
		 		stepPage.addMessage(aErr.getMessage());
		 	}
  	 	}

		theFUA.mManager.mJavaName = FUACache.getJavaClassName("testFUA");
		return theFUA;
	}
	
	/** static FUAInstance [FUAManager] test(Executable aCaller, StringMap aKeys)
	 * Save time on database searches by entering the primary page and an
	 * array of keys directly.
	 *
	 * @param aCaller	The Executable whose caller's page, if any, is used for initial context.
	 * @param aKeys		Key properties and values to be used by the assembler.
	 * @return      Assembler object ready for assembleAll().
	 */
	public static final FUAInstance test(Executable aCaller, StringMap aKeys)
		throws FirstUseAssemblerException {
		FUAInstance theFUA = getFUAInstance(new FUAManager(true),
			                    aKeys.getString("pxObjClass"));
		theFUA.mKeys = aKeys;

		//
		//	Set up the page candidate lists before invoking assembleAll.
		//
		//	Fetch and save the key pages [step and primary].
		//
  	 	theFUA.finishCtor(aCaller);
  	 	ClipboardPage stepPage = aCaller.getStepPage();
  	 	if (stepPage != null)
  	 		theFUA.pushStepPage(null, stepPage.getClassName(), true, false);

		theFUA.mManager.mJavaName = FUACache.getJavaClassName("testFUA");
		return theFUA;
	}

	/** void [FUAManager] editPagesAndClasses(String aTableName, ClipboardPage aStepPage, ClassDefinitionI aKeyClass, FUAInstance aFUA)
	 * Check the legitimacy of a Pages&Classes list on the form page. Convert any
	 * references to dictionary classes to internal names [@baseclass, etc].<br>
	 * Methods run through the list to build a signature for use in the primary
	 * source file, and in finding/compiling support classes for the rule being
	 * edited. Assumes that such lists will
	 * be on the primary class and that the primary class is named as a class in the list.
	 *
	 * @param   aTableName	Name of the Pages&Classes property to be checked.
	 * @param   aStepPage	Contextual page for attaching error messages.
	 */
	private void editPagesAndClasses
	                                (String aTableName,
									 ClipboardPage aStepPage,
	                        		 ClassDefinitionImpl aKeyClass,
	                        		 FUAInstance aFUA) {
		ClipboardProperty pageTable =
			aStepPage.getProperty(aTableName);
		if (pageTable != null
			&& pageTable.getMode() == 'L'	//	page list
			&& ((ClipboardPropertyAPI) pageTable)
					.getPropertyInfo()
					.getSpecificEmbeddedPageClass().equals("Embed-PagesAndClasses")
			) {
			ClipboardProperty paramList = null;
			String paramName = aFUA.mBuilder.getParametersName();
			if (paramName != null && paramName.length() > 0)
				paramList = ((ClipboardPage) aFUA.mDefinitions[0]).getIfPresent(paramName);
			if (validatePagesAndClasses(
	        			pageTable, paramList,
	        			aStepPage, aKeyClass,
	        			mKnownPages,
						aFUA.mManager.mEditContext))
				pushStepPage((PageDescriptor) mKnownPages.get(""), false);
		} else {
			aStepPage.addMessage(new StringBuffer()
										.append("FUAManager-BadPagesAndClassesName\t")
										.append(aTableName).append('\t')
										.append(aStepPage.getString("pxObjClass"))
										.toString(),
								".pxObjClass");
			oLog.fatal("Invalid Pages&Classes property name (" + aTableName
							+ ") specified for class " + aStepPage.getString("pxObjClass"));
		}
	}


	/** static void [FUAManager] validatePagesAndClasses(ClipboardPage aRulePage, ...)
	 * Create a signature for a rule which has its pages specified in a
	 * Pages&Classes property.
	 *
	 * @param   aRulePage	The rule to be checked.
	 */
	public static void validatePagesAndClasses
	                    (ClipboardPage aRulePage, ClassDefinitionImpl aObjectClass,
	                    	ClipboardProperty aPagesAndClassesProperty, ClipboardProperty aParamListProperty,
	                    	RulesetContext aRuleSetContext) {
		validatePagesAndClasses
		                (aPagesAndClassesProperty, aParamListProperty,
		                    aRulePage, aObjectClass,
		                    new HashMap(),
		                    aRuleSetContext);
	}

	/** [static] boolean validatePagesAndClasses(ClipboardProperty aPageTable, ...)
	 * Create a signature for a rule which has its pages specified in a
	 * Pages&Classes property.
	 * Methods run through the list to build a signature for use in the primary
	 * source file, and in finding/compiling support classes for the rule being
	 * edited. Assumes that such lists will
	 * be on the primary class and that the primary class is named as a class in the list.
	 *
	 * @param   aPageTable	Pages&Classes table property to be checked.
	 * @param   aParamList	Property that contains the parameter information [will determine
	 *						if a parameter is a page or page list].
	 * @param   aStepPage	Parent page, for message logging.
	 * @param	aKeyClass	ClassDefinitionI object for the class referred to by the "pyClassName"
	 *						field of the primary page.
	 * @return	true	If a primary page entry was seen and there is no key class.
	 */
	private static boolean validatePagesAndClasses
	                                    (ClipboardProperty aPageTable,
	                                     ClipboardProperty aParamList,
										 ClipboardPage aStepPage,
		                      			 ClassDefinitionImpl aKeyClass,
		                       			 Map aKnownPages,
	                                     RulesetContext aRuleSetContext) {
		//
		//	Write the class signature as we go, saving the resulting string on the rule page.
		//
		StringBuffer signature = StringBufferFactory.acquire(2048);
  	 	signature.append("<methodSignature><pyStepsPageAliases>");

		boolean primarySeen = false;
		int len = aPageTable.size();
		// Clipboard lists are 1-based. When a blank row (no page, no class) is removed, idx and
		// len are both adjusted so the next row is not skipped. A blank row is kept when it is the
		// only row.
		for (int idx = 1; idx <= len; idx++) {
  	 		ClipboardPage pageSpec = aPageTable.getPageValue(idx);
  	 		String originalPageName = pageSpec.getString("pyPagesAndClassesPage");
  	 		String className = pageSpec.getString("pyPagesAndClassesClass");
  	 		// A null normalized reference becomes the empty page name, which denotes the primary
  	 		// page.
  	 		PropertyReference pageReference = FUAInstance.getNormalizedPageReference(originalPageName);
  	 		String pageName = (pageReference == null)?"":pageReference.toString();

			//	Check that the page name is usable.
			FUAHelper.validatePageName(originalPageName, pageSpec.getProperty("pyPagesAndClassesPage"));
			if (aKnownPages.containsKey(pageName))
  	 			pageSpec.addMessage(StringUtils.concat(0,"FUAManager-DuplicatePage\t", pageName),
  	 				".pyPagesAndClassesPage");
  	 		else {
  	 			if ((className == null) || (className.length() == 0)) {
  	 				if (pageName.length() > 0) {
  	 					className = "$None";
   	  					pageSpec.putString("pyPagesAndClassesClass", className);
  	 				} else if (len > 1) {
  	 					aPageTable.remove(idx);
  	 					idx--;
  	 					len--;
  	 				    continue;
  	 				}
  	 				// A page with no class is recorded as "$None" on the rule but treated as an
  	 				// empty class name in the descriptor. Falling through, a blank sole row
  	 				// becomes the primary entry with no class.
  	 				className = "";
  	 			} else
  	 				//	Map class name.
  	 				if (className.equalsIgnoreCase("$Class"))
  	 					className = "@baseclass";
  	 				else if (className.equalsIgnoreCase("$None"))
  	 					className = "";
  	 				else if (className.equalsIgnoreCase("$Any"))
  	 					className = null;

				//	Check if page is shared with callers as a parameter.
				boolean isParameter = false;
 	 			if (aParamList != null) {
      				for (Iterator pli = aParamList.iterator(); pli.hasNext();) {
      					ClipboardPage cp = ((ClipboardProperty) pli.next()).getPageValue();
      					if (cp.getString("pyParametersParamName").equals(pageName)
      						&&
      						cp.getString("pyParametersParamType").equalsIgnoreCase("page"))
      							isParameter = true;
      				}
 	 			}

				//	Resolve the declared class; report classes that cannot be found.
				PageDescr thisPage = new PageDescr(pageName, className, false, isParameter);
 	 			// A null class from PageDescr means the name did not resolve. Because $Any is
 	 			// passed as null, it never reaches this message.
 	 			if (thisPage.getClassName() == null && className != null) {
  	 				pageSpec.addMessage(StringUtils.concat(0,"FUAManager-BadClassName\t",
  	 					className),
  	 					".pyPagesAndClassesClass");
  	 				className = null;
	 				//	An undefined primary class still counts as the primary class.
	 				if (pageName.length() == 0)
	 					primarySeen = true;
  	 			} else {
 	  				if (className != null && !thisPage.getClassName().equals(className)) {
  	 					className = thisPage.getClassName();
	  					pageSpec.putString("pyPagesAndClassesClass", className);
  	 				}
					if (pageName.length() == 0) {
	 					//	A primary class given in the list must match the class of the
	 					//	rule if there is one; if it is related to the rule's class,
	 					//	the rule's class is used instead.
	 					//
	 					primarySeen = true;
	 					// A primary class differing from the rule's key class is replaced by the
	 					// key class when they are related, and reported as a conflict otherwise.
	 					// An empty primary class is left alone.
	 					if (aKeyClass != null
	 						&& !aKeyClass.getName().equals(className)
		 					&& (className == null || className.length() != 0)) {

		 					if (aKeyClass.isAncestorOf(className)
			 					|| aKeyClass.isInstanceOf(className)) {
		 						pageSpec.putString(".pyPagesAndClassesClass", aKeyClass.getName());
			 					if (className != null)
			 						pageSpec.addMessage("FUAManager-MatchPrimaryClass", ".pyPagesAndClassesClass");
			 					thisPage.setClass(aKeyClass.getName(), false);
		 					} else
		 						pageSpec.addMessage(StringUtils.concat(0,"FUAManager-SpecClassConflict\t",
	  	 					className, "\t", aKeyClass.getName()),
	  	 					".pyPagesAndClassesClass");
	 					}
	 				}
  	 			}

	  	 		aKnownPages.put(pageName, thisPage);

                //Create an alias signature, in addition to
                //the regular method signature of the rule
                boolean isPagePromptedFor =
                    "Prompt".equals(
                        pageSpec.getString("pyPagesAndClassesMode"));

                if (isPagePromptedFor) {
                	if (!pageName.startsWith("prompt"))
  	 					pageSpec.addMessage(StringUtils.concat(0,"FUAManager-PromptPageName\t",
  	 						pageName),
  	 						".pyPagesAndClassesPage");

					if (!PropertyReference.validPageName(pageName))
						pageSpec.getProperty("pyPagesAndClassesPage").addMessage(StringUtils.concat(0,
							"Invalid Prompt page name - \"", pageName, "\" : cannot be a reference"));

                	signature.
                		append('<').append(pageName).append(sPageAliasSignature);
                }

                //Register page into simple page reference resolution context, except
                //  1) if it is a parameter, in which case a reference already exists,
                //      and
                //  2) if it is prompted
                try	{
                    // Only plain, non-parameter, non-prompted pages are registered as named
                    // references. For a dotted reference only the top-level page is registered.
                    // Names starting with "px" are never added.
                    if (!isParameter && !isPagePromptedFor && pageName.length() > 0) {
                    	
						String pageOnlyName;
						
						if (pageName.indexOf(".")==-1) {
							pageOnlyName = pageName;
						}
						else {
							pageOnlyName = pageReference.getTopLevelPageName();
						}
						
						if (pageOnlyName.length() > 0 && !pageOnlyName.startsWith("px")) {	
							((ClipboardPageAPI) aStepPage).
							getRulesetContext().addNamedPageReference(pageOnlyName);
						}
                    }

                } catch (DatabaseException ex) {
                    throw new PRRuntimeException(ex);
                }


  	 		}
  	 	}

  	 	signature.append("</pyStepsPageAliases></methodSignature>");

  	 	aStepPage.putString("pyXMLSignature", StringBufferFactory.exchangeForString(signature));
	 	//	Without a primary entry, the key class is used for the primary page.
	 	if (!primarySeen && aKeyClass != null)
	 		aKnownPages.put("", new PageDescr("", aKeyClass.getName(), false, false));
	 	else if (primarySeen && aKeyClass == null)
	 		return true;
	 	return false;
	}


	 /** [static] FUAInstance getFUAInstance(Object aContext, String aObjClass)
	  * Instantiate and return a new instance of the appropriate generation-time
	  * FirstUseAssemblerI for a rule with specific keys and class.
	  *  @param  aContext   Instance [FUAInstance or FUAManager] to pass to the
	  *                     FirstUseAssemblerI constructor
	  *  @param  aObjClass Full classname of the rule whose JavaGeneratorI is to be
	  *                     returned.
	  *  @return the new FirstUseAssemblerI
	  *  @throws FirstUseAssemblerException if aObjClass is not the name of a registered
	  *                     rule class with a registered JavaGeneratorI subclass.
	  */
	 static FUAInstance getFUAInstance(Object aContext, String aObjClass)
	 	throws FirstUseAssemblerException {
	 	if (aObjClass == null || aObjClass.length() == 0)
	 		throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
	 	ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(aObjClass);
	 	if (thisClass == null)
	 		throw new FirstUseAssemblerException(new StringBuffer()
						.append("FUAManager-BadKeyObjClass\t").append(aObjClass)
						.toString());

		Object perClass = oCtorMap.get(thisClass.getName());
		if (perClass == null) {
		 	ClassDefinitionImpl baseClass = thisClass;
		 	// Walks up the directed parent chain until some class names a generator or a cached
		 	// ancestor entry is found. perClass ends as either a Constructor or a String error
		 	// message; the loop only exits once it is non-null.
		 	do {
		 		String javaGen = baseClass.getJavaGenerationClassName();
		 		if (javaGen!=null && javaGen.length() > 0) {
					int colon = javaGen.indexOf(':');
					int semic = javaGen.indexOf(';');
					// The generator setting may carry extra text after ':' or ';'; only the part
					// before whichever comes first is used as the class name. For example
					// "a.b.Gen;x:y" becomes "a.b.Gen".
					if (colon > -1 || semic > -1) {
						if (colon == -1)
							colon = javaGen.length();
						if (semic == -1)
							semic = javaGen.length();
						javaGen = javaGen.substring(0, (colon < semic)?colon:semic);
					}
		 		}
		 		if (javaGen!=null && javaGen.length() > 0) {
		 			Class	   genClass;
		 			try {
		 				genClass = Class.forName(javaGen);
						perClass = genClass.getConstructor(oCtorArgs);
		 			} catch(Throwable aThrown) {
		 				perClass = aThrown.getMessage();
		 				if (perClass == null || ((String) perClass).length() == 0)
		 					perClass = aThrown.getClass().getName();
		 			}
		 		} else {
		 			baseClass = (ClassDefinitionImpl) baseClass.getDirectedParent();
			 		if (baseClass == null)
			 			perClass = new StringBuffer()
				 			.append("FUAManager-KeyObjClassNotFUA\t").append(aObjClass)
				 			.toString();
			 		else
			 			perClass = oCtorMap.get(baseClass.getName());
		 		}
		 	} while (perClass == null);

		 	// Both the requested class and the ancestor that supplied the generator are cached, so
		 	// later lookups for either skip the hierarchy walk. A failure message is cached the
		 	// same way, so a bad generator class name keeps failing without retrying Class.forName
		 	// until noteClassChange drops it.
		 	oCtorMap.put(thisClass.getName(), perClass);
		 	if ((thisClass != baseClass) && (baseClass != null))
		 		oCtorMap.put(baseClass.getName(), perClass);
			if (oLog.isDebugEnabled())
				oLog.debug(new StringBuffer().append(thisClass.getName()).append(": ").append(perClass).toString());
		}
		// A cached String is an error message from an earlier failed lookup, not a constructor.
		if (perClass instanceof String)
		 	throw new FirstUseAssemblerException((String) perClass);
		 try {
		 	Constructor ctor = (Constructor) perClass;
	 		FUAInstance theFUA;
		 	// When the generator class is itself an FUAInstance, it is the instance and its own
		 	// builder. The constructor argument is the context only when that is an FUAInstance;
		 	// otherwise it is null and the manager is set afterwards.
		 	if (FUAInstance.class.isAssignableFrom(ctor.getDeclaringClass())) {
		 		Object [] ctorArgs = new Object [1];
		 		if (aContext instanceof FUAInstance)
	 				ctorArgs[0] = aContext;
	 			theFUA = (FUAInstance) ctor.newInstance(ctorArgs);
		 		if (aContext instanceof FUAManager)
		 			theFUA.mManager = (FUAManager) aContext;
		 		theFUA.mBuilder = (JavaGenerator) theFUA;
		 	} else {
			 	// For a separate generator class, a fresh FUAInstance always wraps the manager. An
			 	// FUAInstance context is reduced to its manager first, so nested assemblies share
			 	// one manager and its code buffers.
			 	if (aContext instanceof FUAInstance)
		 			aContext = (Object) ((FUAInstance) aContext).mManager;
				theFUA = new FUAInstance((FUAManager) aContext);
				Object [] ctorArgs = ObjectArrayFactory.acquire(theFUA);
				try {
					theFUA.mBuilder = (JavaGenerator) ctor.newInstance(ctorArgs);
				} finally {
					ObjectArrayFactory.release(ctorArgs);
				}
		 	}
	 		theFUA.mClass = thisClass;
			return theFUA;
	 	} catch (Exception aErr) {
	 		throw new FirstUseAssemblerException(new StringBuffer()
								.append("FUAManager-FailedFUActor\t").append(aObjClass)
								.toString(),
	 								aErr);
	 	}
	 }

	 /**	void [static] noteClassChange(String aObjClass)
	  * Called when a rule class changes; drops its cached constructor and every
	  * other entry sharing that constructor.
	  *	@param	aObjClass	Class whose usage is to be removed.
	  */
	 public static void noteClassChange(String aObjClass) {
	 	// Removing one class also drops every other entry that holds the same constructor or
	 	// message object, for example subclasses cached with it. Identity comparison is used
	 	// because those entries share the same object.
	 	Object perClass = oCtorMap.remove(aObjClass);
	 	if (perClass != null)
	 		synchronized (oCtorMap) {
	 			for (Iterator iter = oCtorMap.entrySet().iterator(); iter.hasNext();)
	 				if (((Map.Entry) iter.next()).getValue() == perClass)
	 					iter.remove();
	 		}
	 }

	/**	Map [static] dumpCtorMap()
  	 * Get a copy of the class-to-constructor map.
  	 *	@return	A HashMap copy of the class-to-constructor map.
  	 */
  	 public static Map dumpCtorMap() {
	 	return new HashMap(oCtorMap);
	 }

	public void addImport(String aImport, boolean aExplicit) {
		if (aImport==null)
			return;
		// Accepts a full import statement such as "import a.b.C;;". The prefix and any trailing
		// semicolons and spaces are stripped, leaving "a.b.C".
		if (aImport.startsWith("import ")) {
			aImport = aImport.substring(7);
		}
		while (true) {
			int len = aImport.trim().length();
			aImport = aImport.trim();
			if (!aImport.endsWith(";"))
				break;
			aImport = aImport.substring(0, (len > 0)?len - 1:0);
		}
		if (aImport.length() == 0)
			return;

		int pos = aImport.lastIndexOf('.');
		pos++;
		String packageName = aImport.substring(0, pos);
		String className = aImport.substring(pos);
		// A package entry mapped to null means the whole package is imported. Classes later added
		// to that package are ignored, because the null set is never replaced.
		if (className.length() == 0 || className.equals("*")) {
			mImports.put(packageName, null);
		} else {
			if (mImports.containsKey(packageName)) {
				SortedSet classes = (SortedSet) mImports.get(packageName);
				if (classes!=null)
					classes.add(className);
			} else {
				SortedSet classes = new TreeSet();
				classes.add(className);
				mImports.put(packageName, classes);
			}
		}
	}

	public void addCode(FUAInstance aFromFUA, ExpressionMap aKeys, boolean aPrimary)
		throws FirstUseAssemblerException {
		//	Expression type 0 is a string expression.
 		Expression objClass = aKeys.getExpression("pxObjClass");
 		// Only a literal string pxObjClass can be resolved at generation time. Expression type 0
 		// is a string.
 		if (objClass == null || objClass.getType() != 0 || !objClass.isLiteral())
 			throw new FirstUseAssemblerException("FUAManager-MissingObjClass");
 		String ruleClass = ((StringExpression) objClass).toString();
		FUAInstance theFUA = getFUAInstance(aFromFUA, ruleClass);
		theFUA.mKeys = new HashStringMap();
		theFUA.mKeys.putString("pxObjClass", ruleClass);
		boolean haveAllKeys = true;
		Iterator iter = theFUA.mClass.getKeyPropertyList().iterator();
		// With inheritance, the first key property is taken to be the class name and is skipped by
		// the general loop below. It comes from the pyClassName expression or from the current
		// step page.
		if (theFUA.mClass.usesInheritance()) {
			//	The first key is the class name, taken from the keys or the step page.
			iter.next();
			Expression keyExpr = aKeys.getExpression("pyClassName");
			PageDescriptor stepPage = getStepPage();
			if (keyExpr == null) {
				// At runtime, an inexact step page class cannot fix the rule's class at assembly
				// time. In that case the call is generated rather than assembled inline.
				if ((stepPage == null)
					|| (stepPage.getClassName() == null)
					|| (mRuntime && !stepPage.isExactClass()))
                    haveAllKeys = false;
            }
			else
				if (keyExpr.getType() != 0)
					throw new FirstUseAssemblerException("FUAManager-MissingKey\tpyClassName");
				else
					if (keyExpr.isLiteral()) {
						String className = ((StringExpression) keyExpr).toString();
						theFUA.mKeys.putString("pyClassName", className);
					} else
						haveAllKeys = false;
			if (haveAllKeys) {
				String stepClass = (stepPage == null)? null: stepPage.getClassName();
				theFUA.getClassName(stepClass);
			}
		}
		while (iter.hasNext()) {
			String keyName = (String) iter.next();
			Expression keyExpr = aKeys.getExpression(keyName);
			// Every remaining key must be a string expression. A non-literal one only stops
			// inlining; it is not an error.
			if (keyExpr == null || keyExpr.getType() != 0)
				throw new FirstUseAssemblerException(
					new StringBuffer()
						.append("FUAManager-MissingKey\t").append(keyName)
						.toString());
 			if (keyExpr.isLiteral())
 				theFUA.mKeys.putString(keyName, ((StringExpression) keyExpr).toString());
 			else
 				haveAllKeys = false;
		}

		//	If invoked at runtime, and the necessary keys are literal-valued strings,
 		//	run the referenced rule and get the "assembly stream", else generate code
 		//	with a call to the rule's official "call" method.
 		//
 		boolean assemble = false;
 		if (haveAllKeys) {
	 		theFUA.getRules();
	 		assemble = mRuntime;
	 	}
		// Non-primary code goes to the support buffer. The matching restoreFocus is in the finally
		// below, so the code stack stays balanced even when an exception is thrown.
		if (!aPrimary)
			focusOnSupport();

		try {
			if (assemble) {
		 		//	Throw an exception if we have a narrow recursive reference:
		 		//	the same rule reached again from the same caller on this path.
		 		String keyString = StringUtils.toUpperCase(null, theFUA.getCacheKey().toString());
		 		// The recursion check matches only a pair: the same key appearing earlier directly
		 		// after the same caller as now. The rule may legitimately appear more than once on
		 		// the stack through different callers. With fewer than two entries no check is
		 		// made.
		 		int idx = mCallStack.size() - 1;
		 		if (idx > 0) {
		 			String caller = (String) mCallStack.get(idx);
		 			while (idx > 0) {
		 				if (((keyString.equals(mCallStack.get(idx))) && (caller.equals(mCallStack.get(idx-1)))))
		 					throw new FirstUseAssemblerException("FUAManager-RecursiveReference");
		 				idx--;
		 			}
		 		}
		 		// Every path below that pushes here must pop once, either the skip case or the
		 		// normal completion. If assembly throws, the entry is left on the stack.
		 		mCallStack.add(keyString);

		 		//	Assemble code for a call to the method to implement the parameterized
		 		//	instance.
		 		theFUA.mInAccess = true;
		 		// methodAccess returns 0 to skip, 1 to generate inline, or 2 to generate into
		 		// support code. Any other value is rejected.
		 		byte access = theFUA.mBuilder.methodAccess(aKeys);
		 		theFUA.mInAccess = false;
		 		switch(access) {
		 			case 0:		//	skip
		 				mCallStack.remove(mCallStack.size() - 1);
   	 					return;
		 			case 1:		//	generate in place
		 				break;
	 				case 2:		//	generate into the support code
    	 				focusOnSupport();
    	 				break;
    	 			default:
    	 				throw new FirstUseAssemblerException(new StringBuffer()
							.append("FUAManager-BadAccess\t").append(access)
							.toString());
		 		}
		 		try {
		 			theFUA.assemble();
		 			theFUA.mBuilder.methodFinish();
		 		} finally {
	 				// Focus is restored here only for access 2, matching the extra focusOnSupport
	 				// above. This restore is separate from the one in the outer finally for a
	 				// non-primary call.
	 				if (access == 2)
	 					restoreFocus();
		 		}
		 		mCallStack.remove(mCallStack.size() - 1);
		 	} else
		 		theFUA.mBuilder.methodCall(null, aKeys);
		} finally {
			if (!aPrimary)
				restoreFocus();
		}
	}

	public StringBuffer addCode(String aCode) {
		return mPrimaryCode.append(aCode);
	}
	public StringBuffer addToSupport(String aCode) {
		return mSupportCode.append(aCode);
	}

	StringBuffer getPrimaryCode() {
		return mPrimaryCode;
	}

	String getAndReleaseCode() {
		String code = StringBufferFactory.exchangeForString(mPrimaryCode);
		mPrimaryCode = null;
		return code;
	}

	String getAndReleaseSupport() {
		String code = StringBufferFactory.exchangeForString(mSupportCode);
		mSupportCode = null;
		return code;
	}

	/**
	 * Pushes the current primary buffer and makes the support buffer the output target. A fresh
	 * support buffer then collects code nested inside this one.
	 */
	public void focusOnSupport() {
		if (mCodeStack == null)
			mCodeStack = new LinkedList();
		mCodeStack.add(mPrimaryCode);
		mPrimaryCode = mSupportCode;
		mSupportCode = StringBufferFactory.acquire(32767);
		}

	/**
	 * Folds the nested support code in front of the nested primary output, so helper code precedes
	 * its use. That combined buffer becomes the support code again, and the saved primary buffer
	 * is restored. Each call must match an earlier focusOnSupport; otherwise this throws
	 * CodeStackUnderflow.
	 */
	public void restoreFocus() {
		if (mCodeStack == null || mCodeStack.size() < 1)
			throw new PRRuntimeError("FUAManager-CodeStackUnderflow");
	    StringBuffer freeme = mSupportCode;
	    if (mSupportCode == null || mSupportCode.length() == 0)
	        mSupportCode = mPrimaryCode;
	    else
	        if (mPrimaryCode.length() > 0) {
				//	Use insert here to preserve the data already in the primary
				//	code output instead of simply moving all of the support
				//	code to it. The assumption is that often code will be added
				//	(by methods called here) directly to get the output written,
				//	and there may [later] be support code to be inserted before
				//	that. We use [above] the slightly slower, but single-copy,
				//	insert on the primary buffer rather than the double copy of
				//	appending the primary code at the end of the support code.
				//
				mSupportCode = mPrimaryCode.insert(0, mSupportCode);
			} else
				freeme = mPrimaryCode;
	    mPrimaryCode = (StringBuffer) mCodeStack.removeLast();
	    // The buffer released here is the one no longer referenced: the nested support buffer when
	    // it was empty or copied by insert, otherwise the empty nested primary buffer.
	    StringBufferFactory.release(freeme);
	}



	////////
	//	Public support routines for JavaGeneratorI implementations.
	//
	public void noteInstanceUsed(StringMap aKeys, ClassDefinitionImpl aClassDef) {
	    try {
	        //  Try to optimize the gathering of class keys, takes advantage of
	        //  class definition memoization
	        String className = aKeys.getString("pxObjClass");

	        if (aClassDef == null) {
	            aClassDef = ClassDefinitionImpl.getClass(className);
	            if (aClassDef == null)
	                return;
	        } else
	            if (!aClassDef.getName().equalsIgnoreCase(className)) {
	                aClassDef = ClassDefinitionImpl.getClass(className);
	                if (aClassDef == null)
	                    return;
	            }

	        String familyName = InstanceName.getFamilyName(aClassDef, aKeys);
	        noteInstanceUsed(className, familyName,
	                aKeys.getString("pzInsKey"), aKeys.getString("pxUpdateDateTime"),
	                aKeys.getString(".pyRuleSet"));
	    } catch (NullPointerException e) {
	        oLog.error("Intercepted ", e);
	    }
	}

    /**
     * Records the usage of the rule defined by the rule dependency information.
     *
     * @param aMetaData Rule dependency information for the used rule
     */
    public void noteInstanceUsed(RuleDependencyInformation aMetaData) {
        //only complete information is recorded
        if ((aMetaData != null)) {
            if (aMetaData.isComplete()) {
                noteInstanceUsed(aMetaData.mObjClass, aMetaData.mFamilyName,
                    aMetaData.mInsKey, aMetaData.mUpdateDateTime, aMetaData.mRuleSet);
            }
        }
    }

	public void notePropertyUsed(String aClassName, String aPropertyName) {

		//Properties without an instance key are not recorded.
	    String insKey = DictionaryImpl.getDictionary().getInstanceKey(aClassName, aPropertyName);
	    // Properties with no instance key are not recorded.
	    if (insKey.length() == 0)
	        return;

	    String familyName = DictionaryImpl.getDictionary().getFamilyName(aClassName, aPropertyName);
		String updateDateTime = DictionaryImpl.getDictionary().getUpdateDateTime(aClassName, aPropertyName);
	    String ruleSet = DictionaryImpl.getDictionary().getRuleSet(aClassName, aPropertyName);
	    noteInstanceUsed("Rule-Obj-Property", familyName, insKey, updateDateTime, ruleSet);
	}

	private void noteInstanceUsed(String aClassName, String aFamilyName,
	        String aInsKey, String aUpdateDateTime, String aRuleSet) {
	    //  Record the rule family used, per rule class.
	    Set classSet = (Set) mUsedRules.get(aClassName);
	    if (classSet == null) {
	        classSet = new HashSet();
	        mUsedRules.put(aClassName, classSet);
	    }
	    classSet.add(aFamilyName);

	    //  Add instance key to list if present - some instances
	    //  will not have instance keys to add
	    if ((aInsKey != null) && (aInsKey.length() > 0)) {
	        StringBuffer temp = StringBufferFactory.acquire(1024);
	        temp.append(aInsKey);
	        temp.append(":");
	        temp.append(aUpdateDateTime);
	        mRuleList.add(StringBufferFactory.exchangeForString(temp));
	    }

	    //  Remember a personal ruleset if this rule comes from one
	    if (aRuleSet != null)
	        if (aRuleSet.indexOf(64) > -1) // '@'
	            mPersonalRulesetUsed = aRuleSet;
	}

	public void noteClassDependence(String aClass) {
		ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(aClass);
		if (classDef == null)
			return;
		Set classSet = (Set) mUsedRules.get(classDef.getName());
		if (classSet == null) {
			classSet = new HashSet();
			mUsedRules.put(classDef.getName(), classSet);
		}
		classSet.add(null);
	}

	public String getRuleList(boolean aReport) {
	    //	Returns a digest of the list of used rules and their update times.
		StringBuffer buf = StringBufferFactory.acquire(10240);
		Iterator rit = mRuleList.iterator();
		while(rit.hasNext())
			buf.append(buf.length() > 0 ? "'\n\t\t'" : "").append((String) rit.next());
		if (aReport)
			System.out.println("FUA:\t'" + buf.toString() + "'");
		String value = PRCryptoUtils.digestString(buf.substring(0, buf.length()));
		StringBufferFactory.release(buf, false);
	    return(value);
	}

	public String getRuleListDiagnostic() {
	    //  Generate a comment listing the used rules, and a method returning
	    //  a content hash of that listing.
		StringBuffer buf = StringBufferFactory.acquire(10240);
		buf.append("\n//\tRules used in this assembly (order and duplicates ARE significant to hash code) :\n");
		ArrayList sortedList = new ArrayList(mRuleList);
		Iterator rit = sortedList.iterator();
		while(rit.hasNext())
			buf.append("//\t").append((String) rit.next()).append('\n');
	    buf.append('\n');
		buf.append("\t/**\n")
		   .append("\t * provides a stand-in for uniqueness tests for the\n")
		   .append("\t * content of this stream. Created from list of rules\n")
		   .append("\t * and dates listed in the comment above this declaration.\n")
		   .append("\t * @return\t32 byte hash of that list using MD5\n")
		   .append("\t */\n")
		   .append("\tpublic static String getFUAContentHash() {\n")
		   .append("\t\treturn \"").append(PRCryptoUtils.digestString(buf.toString())).append("\";\n")
		   .append("\t}\n\n");
	    String value = StringBufferFactory.exchangeForString(buf,false);
	    return value;
	}

	public String getUsedRuleSet() {
		StringBuffer genJava = StringBufferFactory.acquire(10240);
		genJava.append("private static final String oDependencies [] = {\n");
		for (Iterator iter = mUsedRules.entrySet().iterator(); iter.hasNext();) {
			Map.Entry perClass = (Map.Entry) iter.next();
            String objClass = StringUtils.concat(0, (String)perClass.getKey(),":");
            String entry = null;
			for (Iterator instances = ((HashSet) perClass.getValue()).iterator();
				instances.hasNext();) {
				String insName = (String) instances.next();
                // A null family name comes from noteClassDependence and records a dependency on
                // the class alone, with the entry ending in "Class:".
                if (insName==null)
                    entry = StringUtils.concat(0,"\"",objClass);
                else
                    entry = StringUtils.concat(0,"\"",objClass, insName);

				genJava.append('\t')
					   .append(entry).append("\"");
				if (instances.hasNext() || iter.hasNext())
					genJava.append(", ");
				genJava.append("\n");
			}
		}
		genJava.append("\t};\n\n")
			.append("\tpublic String[] getUsedRules() {\n")
			.append("\t\treturn oDependencies;\n")
			.append("\t}\n\n");

		//-------------------------------------------------------------------------------------------------------------------------------
		//	Generate methods to get the personal ruleset name and to check for it.
		//
		boolean hasPersonalRuleset = mPersonalRulesetUsed != null;
		genJava.append("\n\tpublic String getPersonal() {\n")
			   .append("\t\treturn \"")
			   .append(hasPersonalRuleset ? mPersonalRulesetUsed : "")
			   .append("\";\n")
			   .append("\t}\n\n");

		genJava.append("\n\tpublic boolean hasPersonal() {\n")
			   .append("\t\treturn ")
			   .append(hasPersonalRuleset)
			   .append(";\n")
			   .append("\t}\n\n");
		String value = StringBufferFactory.exchangeForString(genJava);
		return value;
	}

	public void generateUsedRuleSet() {
		this.addCode(this.getUsedRuleSet());
	 }

	public PALStatisticValue getPALStat(PALStatistic aStat) {
		return mPALImpl.getStatVal(aStat);
	}

	public PageDescriptor getStepPage() {
		PageDescriptor result = null;
		if (!mFrames.isEmpty()) {
			result = ((Frame) mFrames.getLast()).mStepPage;
			// Only exact-class pages are recorded as used.
			if (result != null && result.isExactClass())
				mUsedPages.put(result.getPageName(), result.getClassName());
		}
		return(result);
	}

	public Map getKnownPages() {
		return mKnownPages;
	}

	public PageDescriptor getPrimaryPage() {
		PageDescriptor result = null;
		if (!mFrames.isEmpty()) {
			result = ((Frame) mFrames.getLast()).mPrimPage;
			if (result != null && result.isExactClass())
				mUsedPages.put(result.getPageName(), result.getClassName());
		}
		return(result);
	}

	/**
	 * With aNewPrimary false, the new frame keeps the current primary page. Each push must be
	 * matched by popStepPage.
	 */
	public void pushStepPage(PageDescriptor aStepPage, boolean aNewPrimary) {
		PageDescriptor primPage = aNewPrimary?aStepPage:getPrimaryPage();
		mFrames.add(new Frame(aStepPage, primPage));
	}

	public void popStepPage() {
		mFrames.removeLast();
		}

	private static class Frame {
		final PageDescriptor mStepPage;
		final PageDescriptor mPrimPage;

		Frame(PageDescriptor aStepPage, PageDescriptor aPrimPage) {
			super();
			mStepPage = aStepPage;
			mPrimPage = aPrimPage;
		}
	}

	private String evaluateMethodName = null;

	private HashMap mInlinedBlocks = null;

	public String getEvaluateMethodName()
	 {
	 	return evaluateMethodName;
	 }

    public void setEvaluateMethodName(String evaluateMethodName)
	 {
		this.evaluateMethodName = evaluateMethodName;
	 }

	public HashMap getInlinedBlocks()
	 {
	 	return mInlinedBlocks;
	 }

	public void setInlinedBlocks(HashMap aInlinedBlocks)
	 {
		mInlinedBlocks = aInlinedBlocks;
	 }

	public boolean isRuntime() {
		return mRuntime;
	}

	public void pushActive(Object o) {
		mJSPContext.addLast(o);
	}
	public Object popActive() {
		if (mJSPContext.size() > 0) {
			return mJSPContext.removeLast();
		}
		return null;
	}
	public Object getActive() {
		if (mJSPContext.size() > 0) {
			return mJSPContext.getLast();
		}
		return null;
	}
	}
