/*
 * Finds, loads and describes utility library functions for a rules engine. On first use, the
 * static part reads a configured implementation class and keeps its PRThread constructor. It
 * answers function lookups by calling queryFunctionByName on a generated locator class through
 * reflection, or from LibraryMetadataCache when eager population is on. It also turns raw
 * function-version lists into PRFunctionNodeInfo trees. The instance part reads library and
 * function rules through database list pages, collapses duplicate versions of each function and
 * drops unavailable ones, while subclasses supply extraction and change handling.
 */
package com.lanritec.belvarex.generation.internal.library;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.Sorter;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/**
 * Abstract base for library utilities: the static members serve all callers, while instance
 * methods that touch the database use mThread, which this class never assigns, so a subclass must
 * set it before those methods run.
 */
public abstract class LibraryUtilityBase implements ILibraryUtilityPriv {
	private static final String VERSION = ModuleVersion.register("$Id: LibraryUtilityBase.java 188767 2016-04-21 18:45:55Z devuser $");

	static final LogHelper oLog = new LogHelper(LibraryUtilityBase.class);

	/**
	 * Cached reflective handle to the locator's queryFunctionByName, filled on the first lookup
	 * and then reused for every later call.
	 */
	protected static Method oQueryFunctionByNameHandle = null;

	static final String[] sArOverrideV2PegaImports = {
		"com.lanritec.belvarex.pub.runtime.ParameterPage",
		"com.lanritec.belvarex.pub.util.Base64Util",
	};

	static final String[] sArOverrideV3PegaImports = {
		"Pega.Activity",
		"com.lanritec.belvarex.priv.PegaAPI", "com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException"
	};

	static final String[] sArStandardLibraryImports = {
		"java.util.ArrayList",
		"java.util.Arrays",
		"java.util.Collection",
		"java.util.HashMap",
		"java.util.List",
		"java.util.Iterator",
		"java.util.Map",
		"com.lanritec.belvarex.priv.generator.LibraryMetadata",
		"com.lanritec.belvarex.priv.generator.LibrarySupport",
	};

	/**
	 * Keys of the placeholder library record for functions that could not be resolved; the static
	 * block below fills all four once, when the class loads.
	 */
	public static final StringMap oUnresolvedFunctionMarkerKeys = new HashStringMap();
	static  {
		oUnresolvedFunctionMarkerKeys.putString("pxObjClass", "Rule-Utility-Library");
		oUnresolvedFunctionMarkerKeys.putString("pyRuleSet", "Pega-RULES");
		oUnresolvedFunctionMarkerKeys.putString("pyLibraryName", "pzUnresolvedFunction");
		oUnresolvedFunctionMarkerKeys.putString("pzInsKey", "RULE-UTILITY-LIBRARY PZUNRESOLVEDFUNCTION PEGA-RULES");
	}

	/**
	 * Assembly cache key for that same placeholder library, in class:name!ruleset form.
	 */
	public static final String sUnresolvedFunctionRuleAssemblyCacheKey = "Rule-Utility-Library:PZUNRESOLVEDFUNCTION!PEGA-RULES";

	/**
	 * Prefixes for the parameters of a library update, each ending in '=' so a key and its value
	 * join directly, plus the update type values and ';' as the separator between parameters.
	 */
	public static final String LIBRARY_UPDATES_TYPE="type=",
			LIBRARY_UPDATES_RULESET="ruleset=",
			LIBRARY_UPDATES_LIBRARY_NAME="libraryName=",
			LIBRARY_UPDATES_UNIQUE_FUNCTION_NAME    ="functionName=",
			LIBRARY_UPDATES_UNIQUE_CLASS_NAME       ="className=",
			LIBRARY_UPDATES_METHOD_RULESET      ="methodRuleset=",
			LIBRARY_UPDATES_METHOD_VERSION      ="methodVersion=",
			LIBRARY_UPDATES_TYPE_CHANGE="change",
			LIBRARY_UPDATES_TYPE_DELETE="delete",
			LIBRARY_UPDATES_TYPE_FUNCTION_DELETE="fdelete",
			LIBRARY_UPDATES_TYPE_GENERATE="generate",
			LIBRARY_UPDATES_PARAM_SEPARATOR = ";";

	/**
	 * Slash-separated path of the package that holds generated classes, the same package the
	 * locator class is loaded from.
	 */
	protected static String sPackagePath = "com/belvarex/generated";

	/**
	 * Resolved once when the class loads, so the session and its node container must exist before
	 * this class is first used.
	 */
	protected final static PRClassLoader oClassLoader = (PRClassLoader) ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getClassLoader();

	protected final static int MAX_FUNCTION_ARGS = 10;

	/**
	 * Pre-boxed argument counts 0 to 9, taken from IntegerPool in the static block so that common
	 * lookups need no fresh boxing.
	 */
	private final static Integer[] oNumberOfParams = new Integer[LibraryUtilityBase.MAX_FUNCTION_ARGS];
	static  {
		for (int i = 0; i < LibraryUtilityBase.MAX_FUNCTION_ARGS; ++i) {
			LibraryUtilityBase.oNumberOfParams[i] = IntegerPool.get(i);
		}
	}

	/**
	 * One argument array shared by all threads for the reflective invoke; every write and invoke
	 * happens inside a block synchronized on this array.
	 */
	private final static Object[] functionParams = new Object[3];

	/**
	 * Parameter types that getDeclaredMethod matches; int.class makes the invoke unbox the Integer
	 * stored in slot 2.
	 */
	private final static Class[] oQueryMethodArgs = new Class[] {RulesetContext.class, String.class, int.class};

	/**
	 * Public PRThread constructor of the configured implementation. If lookup fails, the static
	 * block throws, so class loading fails and this field is never null in a loaded class.
	 */
	static final Constructor gImplConstructor;

	public static final String LIBRARY_FUNCTION_RULE_REF_METADATA = "ruleRefMetaData";

	protected static PRCryptoUtils prCryptoUtils = null;
	static {
		prCryptoUtils = PREngineProvider.getExec().getPRCryptoUtils();
		// The setting may name another implementation class; without it the default class name is
		// used.
		String implClassName = PREngineProvider.getExec().getSettings().getSetting("library/libraryutilityimplclass",
				"com.lanritec.belvarex.generation.internal.library.LibraryFunctionUtilityImpl");
		Class implClass = null;
		Constructor implConstructor = null;
		try {
			implClass = Class.forName(implClassName);
			implConstructor = implClass.getConstructor(new Class[] { PRThread.class });
		} catch (Exception ex) {
			oLog.error("Unable to get LibraryUtility implementation class: " + implClassName, ex);
			throw new PRRuntimeException("Unable to get LibraryUtility implementation class: " + implClassName, ex);
		}
		gImplConstructor = implConstructor;
	}


	/**
	 * Optional test constructor; it stays null until setLibraryUtilityImplForJUnit finds a class.
	 */
	static Constructor gImplConstructorJUnit;

	/**
	 * Runs the reflective lookup. It returns an empty list when the locator class or method cannot
	 * be found, and null when the invoke fails in any way, because every Throwable is caught and
	 * logged and candidates keeps its initial null.
	 */
	protected static Collection _doLibraryCall_privact(final RulesetContext aRulesetContext,
			final String aFunctionName, final int aNumOfParams) {
		Collection candidates = null;

		try {
			if (LibraryUtilityBase.oQueryFunctionByNameHandle == null) {
				try {
					// Only the first call, or calls after a failed resolution, reach this lookup;
					// once the handle is set, this block is skipped.
					final Class checkClass = LibraryUtilityBase.getLocatorClass();
					if (checkClass == null) {
						return new ArrayList();
					}

					LibraryUtilityBase.oQueryFunctionByNameHandle = checkClass.getDeclaredMethod("queryFunctionByName",
							LibraryUtilityBase.oQueryMethodArgs);
					if (LibraryUtilityBase.oQueryFunctionByNameHandle == null) {
						LibraryUtilityBase.oLog
								.error("No \"queryFunctionByName\" method found in com.belvarex.generated.pega_rules_rule_utility_library\n");
						return new ArrayList();
					}
				} catch (final NoSuchMethodException e) {
					LibraryUtilityBase.oLog.error("NoSuchMethodException: " + e.getMessage(), e);
					return new ArrayList();
				}
			}

			// the shared argument array is reused, so calls are serialized on it
			synchronized (LibraryUtilityBase.functionParams) {
				LibraryUtilityBase.functionParams[0] = aRulesetContext;
				LibraryUtilityBase.functionParams[1] = aFunctionName;
				// Counts up to 9 index the pre-boxed array (3 gives oNumberOfParams[3]); larger
				// counts such as 12 go to IntegerPool.get(12).
				LibraryUtilityBase.functionParams[2] = aNumOfParams > 9 ? IntegerPool.get(aNumOfParams)
						: LibraryUtilityBase.oNumberOfParams[aNumOfParams];
				if(LibraryUtilityBase.oLog.isDebugEnabled()) {
					LibraryUtilityBase.oLog.debug("Before calling queryFunctionByName(), functionParams[0]="
							+ LibraryUtilityBase.functionParams[0] + "functionParams[1]=" + LibraryUtilityBase.functionParams[1]
							+ "functionParams[2]=" + LibraryUtilityBase.functionParams[2]);
				}
				// The target is null, so the locator method has to be static; the argument array
				// must not change until invoke returns, which is why this call sits inside the
				// lock.
				candidates = (Collection) LibraryUtilityBase.oQueryFunctionByNameHandle
						.invoke(null, LibraryUtilityBase.functionParams);
			}
		} catch (final IllegalAccessException e) {
			LibraryUtilityBase.oLog.error("IllegalAccessException: " + e.getMessage(), e);
		} catch (final InvocationTargetException e) {
			LibraryUtilityBase.oLog.error("InvocationTargetException: " + e.getMessage(), e);
		} catch (final Throwable thr) {
			LibraryUtilityBase.oLog.error("Unhandled error performing function lookup", thr);
		}
		return candidates;
	}

	/**
	 * Entry point for function lookup. With eager population on, the cache answers alone.
	 * Otherwise the lookup runs directly when there is no security manager, or inside
	 * AccessController.doPrivileged with a closure that gets the same three arguments.
	 */
	public static Collection doLibraryCall(final RulesetContext aRulesetContext, final String aFunctionName,
			final int aNumOfParams) {
		if(LibraryMetadataCache.getInstance().isEagerPopulationEnabled()) {
			return LibraryMetadataCache.getInstance().queryFunctionByNameAndParams(aRulesetContext,aFunctionName,aNumOfParams);
		}

		Collection candidates = null;
		if (System.getSecurityManager() == null) {
			candidates = LibraryUtilityBase._doLibraryCall_privact(aRulesetContext, aFunctionName, aNumOfParams);
		} else {
			candidates = (Collection) AccessController.doPrivileged(new LibraryUtilityBaseClosure(aRulesetContext,
					aFunctionName, aNumOfParams));
		}
		return candidates;
	}

	/**
	 * Before it builds the implementation, it makes sure the thread has an executable context and
	 * takes the session's initial executable if none is stored. A thread that is not an IPRThread,
	 * or a constructor that fails, gives null after logging.
	 */
	public static LibraryUtility getLibraryUtilityImpl(final PRThread aThread) {
		if (LibraryUtilityBase.gImplConstructor != null) {
			try {
				final IPRThread thread = (IPRThread) aThread;
				IExecutable exec = thread.retrieveContext();
				if (exec == null) {
					exec = PREngineProvider.getSession().getInitialExecutable(thread);
				}
				thread.updateContext(exec);
				return (LibraryUtility) LibraryUtilityBase.gImplConstructor.newInstance(new Object[] { aThread });
			} catch (final Exception ex) {
				LibraryUtilityBase.oLog.error(
						"Unable to construct instance of LibraryUtility implementation class - using v6.1 default", ex);
				return null;
			}
		}
		return null;
	}

	/**
	 * Tries the test constructor first and falls back to the normal one when the test constructor
	 * is unset or fails. Unlike getLibraryUtilityImpl, it leaves the thread context as it is.
	 */
	public static LibraryUtility getLibraryUtilityImplForJUnit(final PRThread aThread) {
		if (LibraryUtilityBase.gImplConstructorJUnit != null) {
			try {
				return (LibraryUtility) LibraryUtilityBase.gImplConstructorJUnit.newInstance(aThread);
			} catch (final Exception ex) {
				LibraryUtilityBase.oLog.error(
						"Unable to construct instance of LibraryUtility JUnit implementation class - using fallback", ex);
			}
		}

		if (LibraryUtilityBase.gImplConstructor != null) {
			try {
				return (LibraryUtility) LibraryUtilityBase.gImplConstructor.newInstance(aThread);
			} catch (final Exception ex) {
				LibraryUtilityBase.oLog.error(
						"Unable to construct instance of LibraryUtility implementation class - using v6.1 default", ex);
				return null;
			}
		}
		return null;
	}

	/**
	 * Checks for an already loaded locator class before asking the loader to load it. A
	 * ClassNotFoundException from either call leaves checkClass null, so the caller sees null.
	 */
	protected static Class getLocatorClass() {
		Class checkClass = null;
		try {
			checkClass = LibraryUtilityBase.oClassLoader.peekClass("com.belvarex.generated"
					+ ".pega_rules_rule_utility_library");

			if (checkClass == null) {
				checkClass = LibraryUtilityBase.oClassLoader.loadClass("com.belvarex.generated"
						+ ".pega_rules_rule_utility_library");
			}

			if (checkClass != null) {
				return checkClass;
			}

			LibraryUtilityBase.oLog
					.error("Could not load com.belvarex.generated.pega_rules_rule_utility_library\n"
							+ "is the old library extraction being used?");
			return null;
		} catch (final ClassNotFoundException e) {
			LibraryUtilityBase.oLog.error("ClassNotFoundException: " + e.getMessage(), e);
			return checkClass;
		}
	}

	/**
	 * Limits display names to 128 characters. A 200-character signature is cut to 128, and its
	 * last three characters are then replaced by "...", so 125 signature characters plus the
	 * marker remain.
	 */
	public static String getDisplayFunctionName(final String aFuncName, final ClipboardProperty aMethodParams) {
		final StringBuilder functionName = LibraryFunctionNameGenerator.getFunctionSignature(aFuncName,
				aMethodParams);
		final int limit = 128;
		final String tail = "...";
		if (functionName.length() > limit) {
			functionName.setLength(limit);

			functionName.replace(limit - tail.length(), limit, tail);
		}
		return StringBuilderFactory.exchangeForString(functionName);
	}

	/**
	 * Passes the list, ruleset, library and function name to the v3 converter.
	 */
	public static List objectifyLibraryList(final List aFunctionVersionList, final String aRuleSet,
			final String aLibraryName, final String aFunctionName, final int aParameterCount) {
		return LibraryUtilityBase.objectifyLibraryListv3(aFunctionVersionList, aRuleSet, aLibraryName, aFunctionName);
	}

	/**
	 * Each element of aFunctionVersionList is an ArrayList whose index 0 is the decorated function
	 * name. Later entries are either Maps, which may carry rule-reference metadata, or four-string
	 * arrays {javaType, pegaType, pageClass, mode}. For [name, retArr, map, p1Arr], retArr becomes
	 * the return type, the map marks a rule reference, and p1Arr becomes the only formal
	 * parameter. A null or empty input gives an empty list.
	 */
	private static List objectifyLibraryListv3(final List aFunctionVersionList, final String aRuleSet,
			final String aLibraryName, final String aFunctionName) {
		if (aFunctionVersionList == null) {
			return Collections.emptyList();
		}

		final int size = aFunctionVersionList.size();
		if (size < 1) {
			return Collections.emptyList();
		}
		final java.util.ArrayList items = new java.util.ArrayList(size);

		PRReferenceNodeInfo node = null;
		ArrayList listOfParameters = null;
		PRFunctionNodeInfo func = null;

		try {
			for (int funcVerIter = 0; funcVerIter < aFunctionVersionList.size(); funcVerIter++) {
				final ArrayList oneFuncEntry = (ArrayList) aFunctionVersionList.get(funcVerIter);
				// Every version gets a fresh PRFunctionNodeInfo and parameter list, so nothing
				// carries over from one version to the next.
				func = PRFunctionNodeInfo.getInstance();
				func.setRuleSet(aRuleSet);
				func.setLibrary(aLibraryName);
				func.setFunctionName(aFunctionName);
				listOfParameters = new ArrayList();
				boolean first = true;
				func.setDecoratedFunctionName((String) oneFuncEntry.get(0));

				// entries after the name are either metadata maps or {javaType, pegaType, pageClass, mode};
				// the first type entry is the return type
				for (int listIter = 1; listIter < oneFuncEntry.size(); listIter++) {
					if (oneFuncEntry.get(listIter) instanceof Map) {
						final List refMetaDataList = (List) ((Map) oneFuncEntry.get(listIter))
								.get(LIBRARY_FUNCTION_RULE_REF_METADATA);
						if (refMetaDataList != null) {
							func.setHasRuleRef(true);
							func.setRuleRefMetaData(refMetaDataList);
						}
					} else {
						final String[] listItem = (String[]) oneFuncEntry.get(listIter);
						final String javaType = listItem[0];
						final String pegaType = listItem[1];
						final String pageClass = listItem[2];
						final String paramMode = listItem[3];

						node = PRReferenceNodeInfo.getInstance();

						// When the declared type name is not recognised, the Java type decides.
						// ClipboardProperty gets its own code and no derived type, while any other
						// Java type also supplies the declared type through getPegaType.
						final TypeCodesPegaImpl tsPegaType = TypeCodesPegaImpl.getFromName(pegaType);

						if (tsPegaType == TypeCodesPegaImpl.UNKNOWN) {
							if ("ClipboardProperty".equals(javaType)) {
								node.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PROPERTY);
							} else {
								final TypeCodesJavaImpl tsJavaType = TypeCodesJavaImpl.getFromName(javaType);
								node.setJavaType(tsJavaType);
								node.setPegaType(tsJavaType.getPegaType());
							}
						} else {
							node.setJavaType(TypeCodesJavaImpl.getFromName(javaType));
							node.setPegaType(tsPegaType);
						}

						// Only the first character of the mode string is kept.
						node.setMode(paramMode.charAt(0));
						node.setClassName(pageClass);

						// Only the first type entry becomes the return type, and it skips the
						// compatibility check that parameters get.
						if (first) {
							first = false;
							func.setReturnType(node);
						} else {
							if (node.getPegaType() != TypeCodesPegaImpl.UNKNOWN) {
								// A parameter whose declared type does not fit its Java type is
								// logged and reset to UNKNOWN, and the function is still built.
								if (!node.getJavaType().isValidPegaType(node.getPegaType())) {
									LibraryUtilityBase.oLog.error("Incompatible pega type -" + node.getPegaType().getName()
											+ " for java type - " + javaType + ", in function definition-"
											+ func.getFunctionName());
									node.setPegaType(TypeCodesPegaImpl.UNKNOWN);
								}
							}

							listOfParameters.add(node);
						}
					}
				}
				func.setFormalParameters(listOfParameters);
				items.add(func);
			}
			return items;
		} catch (final ClassCastException e) {
			LibraryUtilityBase.oLog.error("Error retrieving parameter type information for R-U-F: "
					+ aLibraryName + "." + aFunctionName + " - Try re-extracting the libraries.");
			throw e;
		}
	}

	/**
	 * A null or blank name clears the test constructor. A class that cannot be loaded or has no
	 * PRThread constructor also clears it, after logging.
	 */
	public static void setLibraryUtilityImplForJUnit(final String aClassName) {
		Constructor implConstructor = null;
		if ((aClassName != null) && (aClassName.trim().length() > 0)) {
			Class implClass = null;
			try {
				implClass = Class.forName(aClassName);
				implConstructor = implClass.getConstructor(new Class[] { PRThread.class });
				LibraryUtilityBase.oLog.infoForced("Using LibraryUtility JUnit implementation class: " + aClassName);
			} catch (final Exception ex) {
				LibraryUtilityBase.oLog.error("Unable to get LibraryUtility implementation class: " + aClassName, ex);
			}
		}
		LibraryUtilityBase.gImplConstructorJUnit = implConstructor;
	}

	protected IPRThread mThread = null;

	private boolean mInStartup = false;

	/**
	 * Validation messages that build up until clearValidationErrorList is called; the getter
	 * returns this same list, not a copy.
	 */
	protected List<String> mValidationErrorList = new ArrayList<String>();

	public List getValidationErrorList() {
		return  mValidationErrorList;
	}

	public void clearValidationErrorList() {
		mValidationErrorList.clear();
	}

	/**
	 * Appends one condition page of class Embed-WhenConditions to the list page's pyCondition, so
	 * repeated calls combine conditions on a single query.
	 */
	protected static void addListCondition(final String aProperty, final String aOperation, final String aValue1,
			final ClipboardPage aListPage) {
		final ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
		final ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
		nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
		nameConditionPage.putString("pyConditionFieldName", aProperty);
		nameConditionPage.putString("pyConditionOperation", aOperation);
		nameConditionPage.putString("pyConditionValue1", aValue1);
		conditionListProperty.add(nameConditionPage);
	}

	/**
	 * Appends one sort column to pyOrderBy; columns sort in the order they are added.
	 */
	protected static void addOrderCondition(final String aColumnName, final String aDirection,
			final ClipboardPage aListPage) {
		final ClipboardProperty conditionListProperty = aListPage.getProperty("pyOrderBy");
		final ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
		nameConditionPage.putString("pxObjClass", "Embed-OrderBy");
		nameConditionPage.putString("pyColumnName", aColumnName);
		nameConditionPage.putString("pyDirection", aDirection);
		conditionListProperty.add(nameConditionPage);
	}

	public boolean extractAll(final boolean aCompileOnly) {
		return extractAll(false, false);
	}

	abstract public boolean extractAll(final boolean aCompileOnly, final boolean bLibrarySafeMode);

	abstract public boolean extractLibrary(final ClipboardPage aLibPage, final ClipboardPage aSubstituteFunction,
			final boolean aLiveCopy, final String aParentValue);

	/**
	 * Runs the four-argument extractOne with validation switched on.
	 */
	public boolean extractOne(final ClipboardPage aLibPage, final ClipboardPage aSubstituteFunction,
			final boolean aLiveCopy) {
		return extractOne(aLibPage, aSubstituteFunction, aLiveCopy, true);
	}

	abstract public boolean extractOne(final ClipboardPage aLibPage, final ClipboardPage aSubstituteFunction,
			final boolean aLiveCopy, final boolean aValidate);

	/**
	 * Opens the library rule by ruleset, name and class. A database error or a missing record
	 * makes it return false without trying extraction.
	 */
	public boolean extractOne(final String aRuleSet, final String aLibName, final boolean aLiveCopy) {
		ClipboardPage libPage = null;
		final StringMap theKeys = new HashStringMap();
		theKeys.putString("pyRuleSet", aRuleSet);
		theKeys.putString("pyLibraryName", aLibName);
		theKeys.putString("pxObjClass", "Rule-Utility-Library");
		try {
			libPage = mThread.getDatabase().open(theKeys, false);
		} catch (final DatabaseException de) {
			LibraryUtilityBase.oLog.error("Error loading Rule-Utility-Library instance from database", de);
			libPage = null;
		}
		if (libPage != null) {
			return extractOne(libPage, null, aLiveCopy);
		} else {
			return false;
		}
	}

	/**
	 * Lists every function rule of one library and ruleset, sorted by name and then version. It
	 * gives each page a unique function name and keeps one page per function version. It then
	 * drops pages that are unavailable or known to be broken, and returns the page list left
	 * behind. Null is returned when either argument is null or the query finds nothing, a query
	 * error included, because the count then stays 0.
	 */
	public ClipboardProperty getAllFunctionVersions(final String aRuleSetname, final String aLibraryName) {
		ClipboardPage functionList = null;
		int resultCount = 0;

		if ((aRuleSetname != null) && (aLibraryName != null)) {
			functionList = mThread.createPage("Code-Pega-List", "");
			functionList.putString("pyObjClass", "Rule-Utility-Function");
			functionList.putString("pyMaxRecords", "0");
			LibraryUtilityBase.addListCondition("pyLibraryName", "=", aLibraryName, functionList);
			LibraryUtilityBase.addListCondition("pyRuleSet", "=", aRuleSetname, functionList);
			LibraryUtilityBase.addOrderCondition("pyFunctionName", "ascending", functionList);
			LibraryUtilityBase.addOrderCondition("pyRuleSetVersion", "ascending", functionList);

			try {
				resultCount = mThread.getDatabase().list(functionList, false);
			} catch (final Exception e) {
				LibraryUtilityBase.oLog.error("Error getting list of functions", e);
			}

			if (resultCount > 0) {
				if (LibraryUtilityBase.oLog.isInfoEnabled()) {
					LibraryUtilityBase.oLog.info("Generating Library " + aLibraryName + "(" + aRuleSetname + ") with " + resultCount
							+ " defined functions.");
				}

				final ClipboardProperty functionResults = functionList.getProperty(".pxResults");


				// Maps method name to (instance name to generated function name), so that one
				// instance producing two different generated names is detected. The clash is only
				// logged, and processing goes on.
				final Map allMethods = new HashMap();
				String funcName = null;
				Map methodSignatures = null;
				for (int i = 1; i <= functionResults.size(); i++) {
					final ClipboardPage funcPage = functionResults.getPageValue(i);
					LibraryFunctionNameGenerator.setFunctionName(funcPage);
					// Replaces pyFunctionName with a unique name built from the method name plus
					// "--", the parameter definition and the crypto utilities; the name checks and
					// the sort below all use this value.
					funcPage.putString("pyFunctionName", LibraryFunctionNameGenerator.getUniqueFunctionName(
							funcPage.getString("pyMethodName") + "--", funcPage.getIfPresent(".pyParametersDefinition"),
							LibraryUtilityBase.prCryptoUtils));
					funcName = funcPage.getStringIfPresent(".pyFunctionName");
					final String methodName = funcPage.getStringIfPresent("pyMethodName");
					final String insName = funcPage.getStringIfPresent(".pxInsName");
					methodSignatures = (Map) allMethods.get(methodName);
					if (methodSignatures == null) {
						methodSignatures = new HashMap();
						methodSignatures.put(insName, funcName);
						allMethods.put(methodName, methodSignatures);
					} else {
						final String existingSignature = (String) methodSignatures.get(insName);
						if (existingSignature == null) {
							methodSignatures.put(insName, funcName);
						} else if (!existingSignature.equals(funcName)) {
							LibraryUtilityBase.oLog.error("Multiple Rule-Utility-Function signatures found for (ruleset "
									+ aRuleSetname + ") "
									+ insName
									+ ". This may be the result of merging in the Function from another ruleset. "
									+ "Please resave all prototypes into a higher ruleset and remove the bad functions.");
						}

					}
				}
				final String[] sortKeys = {"pyFunctionName", "pyRuleSetVersion"};
				final boolean[] sortOrder = {true, true};
				final String[] comparator = {"PZUSEJAVACOMPARATOR", "PZUSEJAVACOMPARATOR"};
				// After this sort, the versions of one function sit next to each other in
				// ascending version order, which the pairwise walk below depends on.
				Sorter.sortPageList(null, functionResults, sortKeys, sortOrder, comparator);

				// Collects the pages that are kept, in sorted order; the final list is rebuilt
				// from it.
				final ClipboardProperty remains = functionList.getProperty(".pxRemains");
				Iterator functionIter = functionResults.iterator();
				ClipboardPage firstPage = ((ClipboardProperty) functionIter.next()).getPageValue();
				ClipboardPage secondPage;
				ClipboardPage finalPage;
				String firstVer;
				String secondVer;
				int match;

				int countOfBugfixes = 0;

				LibraryFunctionNameGenerator.setFunctionName(firstPage);

				// walk the sorted pages pairwise, keeping one page per function version in "remains"
				if (resultCount > 1) {
					do {
						secondPage = ((ClipboardProperty) functionIter.next()).getPageValue();
						finalPage = firstPage;
						LibraryFunctionNameGenerator.setFunctionName(secondPage);

						// A pair counts as the same function only when library, ruleset and unique
						// function name all match; any other pair stores the first page and
						// carries the second one forward.
						if (firstPage.getString("pyLibraryName").equals(secondPage.getString("pyLibraryName"))
								&& firstPage.getString(".pyRuleSet").equals(secondPage.getString(".pyRuleSet"))
								&& firstPage.getString(".pyFunctionName").equals(secondPage.getString(".pyFunctionName"))) {
							firstVer = firstPage.getString(".pyRuleSetVersion");
							secondVer = secondPage.getString(".pyRuleSetVersion");

							// When the first five characters of both versions match, characters 6
							// and 7 are compared and the result is clamped to -1, 0 or 1. For
							// "05-01-03" against "05-01-07", "03" compares below "07", so the
							// result is -1 and both versions are kept.
							if(firstVer.regionMatches(0, secondVer, 0, 5)){
								match = firstVer.substring(6, 8).compareTo(secondVer.substring(6, 8));
								match = match > 0 ? 1 : (match < 0 ? -1 : 0);

								switch (match) {
								// Equal versions: the page with the greater pxCreateDateTime
								// string is carried forward and the other one is never stored;
								// countOfBugfixes records each page dropped this way.
								case 0:
									LibraryUtilityBase.oLog.warn("Found two identical function versions in " + aLibraryName + "("
											+ aRuleSetname + ") - use the newest...");
									if (firstPage.getString(".pxCreateDateTime").compareTo(
											secondPage.getString(".pxCreateDateTime")) > 0) {
										finalPage = firstPage;
										LibraryUtilityBase.oLog.warn("\tPicking : '" + firstPage.getString(".pzInsKey"));
									} else {
										finalPage = secondPage;
										LibraryUtilityBase.oLog.warn("\tPicking : '" + secondPage.getString(".pzInsKey"));
									}
									countOfBugfixes++;
									break;

								case 1:
								case -1:
									finalPage = settleOn(remains, firstPage, secondPage);
									break;

								}
							}
							else {
								finalPage = settleOn(remains, firstPage, secondPage);
							}

						} else {
							finalPage = settleOn(remains, firstPage, secondPage);
						}
						firstPage = finalPage;
					} while (functionIter.hasNext());
					// After the loop, the last page carried forward has not yet been stored. It is
					// always added here, whether or not the last step ended in a tie.
					finalPage = settleOn(remains, firstPage, null);
				} else
				if (resultCount == 1) {
					finalPage = settleOn(remains, firstPage, null);
				}

				// Second pass: the results are cleared and then filled again with only the pages
				// from remains that pass the availability check.
				functionIter = remains.iterator();
				resultCount = remains.size();
				functionResults.clearValue();
				int countOfUnavailable = 0;
				int countOfBroken = 0;
				if (resultCount >= 1) {
					boolean bAvail;
					do {
						firstPage = ((ClipboardProperty) functionIter.next()).getPageValue();
						bAvail = LibraryFunctionCommons.isFunctionAvailable(firstPage, true);
						if(bAvail){
							boolean deletedFunction = false;

							// Fixed method, library, ruleset and version combinations are treated
							// as broken and dropped; each one counts as both broken and
							// unavailable.
							if("randomTrueGenerator".equals(firstPage.getString("pyMethodName"))){
								if("Pega-ProCom".equals(firstPage.getString(".pyRuleSet"))
										&& "03-01-01".equals(firstPage
												.getString(".pyRuleSetVersion"))
												&& ("Default".equals(firstPage
														.getString("pyLibraryName")) || "Flow"
														.equals(firstPage.getString("pyLibraryName")))){
									deletedFunction = true;
								}
							}

							else if("getRuleSetHandles".equals(firstPage.getString("pyMethodName"))){
								if("Move".equals(firstPage.getString("pyLibraryName"))
										&& "Pega-RULES".equals(firstPage.getString(".pyRuleSet"))
										&& "03-02-11".equals(firstPage.getString(".pyRuleSetVersion"))){
									deletedFunction = true;
								}
							}


							if(deletedFunction) {
								if(LibraryUtilityBase.oLog.isDebugEnabled()) {
									LibraryUtilityBase.oLog
									.debug("Dropping known broken function: "
											+ firstPage
											.getString("pyLibraryName")
											+ "("
											+ firstPage
											.getString(".pyRuleSet")
											+ ")."
											+ firstPage
											.getString("pyMethodName")
											+ " V"
											+ firstPage
											.getString(".pyRuleSetVersion"));
								}

								++countOfBroken;
								bAvail = false;
							}
						}
						if (bAvail) {
							// Positions are 1-based, so size + 1 appends at the end.
							functionResults.add(functionResults.size() + 1, firstPage);
						} else {
							countOfUnavailable++;
						}
					} while (functionIter.hasNext());
				}

				if (LibraryUtilityBase.oLog.isInfoEnabled()) {
					LibraryUtilityBase.oLog.info("Finished generating Library " + aLibraryName + "(" + aRuleSetname
							+ ") with " + functionResults.size() + " available rules.");
					LibraryUtilityBase.oLog.info("\tgenerated " + functionResults.size() + " available methods.");
					if(countOfBroken>0){
						LibraryUtilityBase.oLog.info("\tDropped " + countOfUnavailable
								+ " rules that were not Available or Ready (includes "+countOfBroken+" broken rules).");
					}
					else{
						LibraryUtilityBase.oLog.info("\tDropped " + countOfUnavailable + " rules that were not Available or Ready.");
					}
					LibraryUtilityBase.oLog.info("\tDropped " + countOfBugfixes + " rules that were in superceded interim versions.");
				}

				// This is the list page's own pxResults property, now holding only the kept pages.
				return functionResults;
			} else {
				LibraryUtilityBase.oLog.warn("No functions found for library: " + aLibraryName + " (" + aRuleSetname + ")");
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Lists function rules of a single ruleset, up to 1000 records per query, and repeats the
	 * query while the page reports pxMore as "true". A null or blank ruleset returns null without
	 * querying.
	 */
	public ClipboardProperty getAllLibraries(final String aRuleSetName) {
		ClipboardPage libPage = null;

		if ((aRuleSetName == null) || (aRuleSetName.trim().length() == 0)) {
			return null;
		}

		libPage = mThread.createPage("Code-Pega-List", "");
		libPage.putString("pyObjClass", "Rule-Utility-Function");
		libPage.putString("pyMaxRecords", "1000");
		LibraryUtilityBase.addListCondition("pyRuleSet", "=", aRuleSetName, libPage);

		do {
			try {
				mThread.getDatabase().list(libPage, false);
			} catch (final Exception e) {
				LibraryUtilityBase.oLog.error("Error getting list of functions", e);
			}
		} while ("true".equalsIgnoreCase(libPage.getString("pxMore")));

		return libPage.getProperty(".pxResults");

	}

	abstract public List getExistingLibraries();

	/**
	 * Returns null for a blank ruleset or library name, and also when the database open throws.
	 */
	public ClipboardPage getLibrary(final String aRuleSetName, final String aLibraryName) {
		ClipboardPage libPage = null;

		if ((aRuleSetName == null) || (aRuleSetName.trim().length() == 0) || (aLibraryName == null)
				|| (aLibraryName.trim().length() == 0)) {
			return null;
		}

		final StringMap theKeys = new HashStringMap();
		theKeys.putString("pyRuleSet", aRuleSetName);
		theKeys.putString("pyLibraryName", aLibraryName);
		theKeys.putString("pxObjClass", "Rule-Utility-Library");
		try {
			libPage = mThread.getDatabase().open(theKeys, false);
		} catch (final DatabaseException de) {
			LibraryUtilityBase.oLog.error("Error loading Rule-Utility-Library instance from database", de);
			libPage = null;
		}

		return libPage;
	}

	abstract public void handleLibraryChanges(Map aChanges);

	/**
	 * Does nothing in this class; subclasses may override it.
	 */
	public void setJUnitPulseList(List aEvents) {
	}

	public void setJUnitPulseDoneList(List aEvents) {
	}

	/**
	 * Always returns 0 in this class.
	 */
	public int extractStaleLibraries() {
		return 0;
	}

	protected boolean isInStartup() {
		return mInStartup;
	}

	/**
	 * Only deletions of Rule-Utility-Library pages are passed on; changes and every other class
	 * are ignored here.
	 */
	public void noteChange(final ClipboardPage aPage, final boolean aIsDelete) {
		final String className = aPage.getClassName();
		final boolean isLibrary = "Rule-Utility-Library".equals(className);

		if (isLibrary) {
			if (aIsDelete) {
				this.noteLibraryDeleted(aPage);
			}
		}

	}

	abstract public void noteLibraryDeleted(ClipboardPage aLibPage);

	abstract public boolean regenerateLibraryLocator(List aFunctionList, ClipboardPage aLibPage);

	public void setInStartup(final boolean aInStartup) {
		mInStartup = aInStartup;
	}

	/**
	 * Stores firstPage in remains and returns secondPage as the page to carry into the next
	 * comparison; passing null as second stores the last page and returns null.
	 */
	private ClipboardPage settleOn(final ClipboardProperty remains, final ClipboardPage firstPage, final ClipboardPage secondPage) {
		if (LibraryUtilityBase.oLog.isDebugEnabled()) {
			LibraryUtilityBase.oLog.debug("Settled on " + firstPage.getString("pyLibraryName") + "("
					+ firstPage.getString(".pyRuleSet") + ")." + firstPage.getString("pyMethodName") + " V"
					+ firstPage.getString(".pyRuleSetVersion") + "[" + firstPage.getString(".pyRuleAvailable") + "]");
		}
		remains.add(remains.size() + 1, firstPage);
		return secondPage;
	}

		/**
		 * A null page fails. If pzInsKey, pxInsName or pxInsId is missing or empty, the check is
		 * skipped and the page passes. Otherwise, when pyRuleSet is present, pzInsKey must end
		 * with a suffix built from a space and the ruleset, and pxInsName and pxInsId must end
		 * with one built from '!' and the ruleset. Any mismatch is logged and fails.
		 */
		protected boolean validateKeySanity(final ClipboardPage aLibPage) {
			if (aLibPage == null) {
				return false;
			}

			final String s_pyRuleSet = aLibPage.getStringIfPresent("pyRuleSet");
			final String s_pzInsKey = aLibPage.getStringIfPresent("pzInsKey");
			final String s_pxInsName = aLibPage.getStringIfPresent("pxInsName");
			final String s_pxInsId = aLibPage.getStringIfPresent("pxInsId");

			if (((s_pzInsKey == null) || "".equals(s_pzInsKey)) || (s_pxInsName == null) || "".equals(s_pxInsName)
					|| (s_pxInsId == null) || "".equals(s_pxInsId)) {
				return true;
			}

			if (s_pyRuleSet != null) {
				String s_testKey = StringUtils.concat(1, " ", s_pyRuleSet);

				if (!s_pzInsKey.endsWith(s_testKey)) {
					LibraryUtilityBase.oLog.error("Inconsistent data instance: pyRuleSet = \"" + s_pyRuleSet
							+ "\" but pzInsKey is \"" + s_pzInsKey + "\" -- Rule-Utility-Library ignored");
					return false;
				}

				s_testKey = StringUtils.concat(1, "!", s_pyRuleSet);

				if (!s_pxInsName.endsWith(s_testKey)) {
					LibraryUtilityBase.oLog.error("Inconsistent data instance: pyRuleSet = \"" + s_pyRuleSet
							+ "\" but pxInsName is \"" + s_pxInsName + "\" -- Rule-Utility-Library ignored");
					return false;
				}

				if (!s_pxInsId.endsWith(s_testKey)) {
					LibraryUtilityBase.oLog.error("Inconsistent data instance: pyRuleSet = \"" + s_pyRuleSet
							+ "\" but pxInsId is \"" + s_pxInsId + "\" -- Rule-Utility-Library ignored");
					return false;
				}

			}

			return true;
		}

	/**
	 * Wraps text at line-break boundaries chosen by BreakIterator. Segment lengths, trailing
	 * spaces included, are added up; when the total reaches 75 or more, "\n * " goes before that
	 * segment and the count restarts at its length. Segments totalling 70 followed by a
	 * 10-character segment reach 80, so a break goes before the 10 characters. Empty text gives an
	 * empty string.
	 */
	protected final String wrapJavadocLine(final String aText) {
		final int maxLength = 75;
		// Starts with about 10% extra capacity to hold the inserted line breaks.
		final StringBuilder outLine = new StringBuilder(aText.length() + (aText.length() / 10));
		final BreakIterator boundary = BreakIterator.getLineInstance();
		boundary.setText(aText);
		int start = boundary.first();
		int end = boundary.next();
		int lineLength = 0;
		int wordLen = 0;
		while (end != -1) {
			wordLen = end - start;
			lineLength += wordLen;
			if (lineLength >= maxLength) {
				outLine.append("\n * ");
				lineLength = wordLen;
			}
			outLine.append(aText.substring(start, end));
			start = end;
			end = boundary.next();
		}
		return outLine.toString();
	}

	/**
	 * Always false in this class; subclasses may override it.
	 */
	public boolean areFunctionsInOwnClasses() {
		return false;
	}

	/**
	 * Reads the same cache flag that doLibraryCall checks.
	 */
	public boolean isEagerPopulationEnabled(){
		return LibraryMetadataCache.getInstance().isEagerPopulationEnabled();
	}
}
