package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.JavaGenerationUtilImpl;
import com.lanritec.belvarex.engine.translator.PRFunctionNodeInfo;
import com.lanritec.belvarex.engine.translator.PRReferenceNodeInfo;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.engine.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Instance fields hold the state of the library currently being generated, while the static fields
 * (class loader, cached lookup handle, shared argument array) are shared by every instance and by
 * the static lookup methods; calls on one instance must not overlap, because every generation step
 * reads and rewrites the same instance fields.
 */
public class LibraryUtil {
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion
            .register("$Id: LibraryUtil.java,v 1.98 2007/04/12 09:54:26 devuser Exp $");
    static final LogHelper oLog = new LogHelper(LibraryUtil.class);
    
    /**
     * Chooses the signature style of a generated method: under API_OLD the declared type text is
     * written as is, under API_NEW the Page, Property, Activity, parameter-page and stream types
     * are mapped to the clipboard and public API classes; only API_NEW signatures are recorded in
     * the generated signature table.
     */
    public static final int API_OLD = 0;
    public static final int API_NEW = 1;

    /**
     * Slash form of the generated package, used to build the compile directory, the compiler's
     * class name and the source and class file paths; it must name the same package as
     * sPackageName.
     */
    private static String sPackagePath = "com/belvarex/generated";
    /**
     * Dotted form of the generated package, written into each generated package statement and used
     * for class lookup and invalidation; it must stay in step with sPackagePath.
     */
    private static String sPackageName = "com.belvarex.generated";
    /**
     * Resolved once when this class is initialised, from the node container; it is used to peek
     * at, load and invalidate the generated library and locator classes.
     */
    static final PRClassLoader oClassLoader = (PRClassLoader) ((PRNodeImpl) PREnvironment
            .getNodeContainer()).getClassLoader();
    /**
     * Supplies the database (list, open, delete, handles, update pulses), page creation and,
     * through its requestor's node, the compiler.
     */
    private PRThreadImpl mThread = null;

    /**
     * Instance key of the stored function record that mSubstituteFunction stands in for during the
     * current library; generateOneFunction swaps in the substitute when a record's pzInsKey equals
     * it, and null means no swap.
     */
    private String mSubstituteForKey = null;
    /**
     * Function page generated in place of the record named by mSubstituteForKey, or added as a new
     * function; set and cleared inside generateAllFunctionsForLibrary only.
     */
    private ClipboardPage mSubstituteFunction = null;
    /**
     * Maps a version-group name (the method name, or the method name plus a "__" suffix after a
     * clash) to the array of versions in that group; filled as each group closes, read by
     * generateNewJavaBodyForStub and generateControlVariables, and cleared at the start of each
     * library.
     */
    private HashMap mVersionMap = null;
    /**
     * Deduplicated import names gathered from the library page and from each generated function;
     * they are emitted by generateImports after all functions have been generated, and the list is
     * cleared per library.
     */
    private ArrayList mImportList = null;
    /**
     * Exceptions of the most recently declared function, rebuilt on every declaration; stubs reuse
     * it for their throws clause, so a group's stub must be emitted before the next group's first
     * declaration overwrites it.
     */
    private ArrayList mExceptionList = null;
    /**
     * Copy of the previously generated function page; null marks the start of a library, and
     * isNewFunction compares its pyFunctionName with the next page to detect the end of a version
     * group.
     */
    private ClipboardPage mLastFuncPage = null;
    /**
     * Name of the version group being collected; it keys mVersionMap and names the stub's version
     * array and delegate calls.
     */
    private String mCurFuncName = null;
    /**
     * Versions collected so far for the current group, copied into an array for mVersionMap when
     * the group closes and then cleared.
     */
    private ArrayList mCurFunVerList = null;
    /**
     * Suffix counter for group names that clash in mVersionMap inside generateOneFunction; it
     * starts at 1 and is never reset, so it keeps growing over the instance's lifetime, e.g. the
     * first clash yields "toUpper__1" and the next clash of any name yields "__2".
     */
    private int mCount = 1;

    /**
     * Static cache of the locator's reflected queryFunctionByName; null forces
     * _doLibraryCall_privact to resolve it again, and extractLibrary and regenerateLibraryLocator
     * set it to null so that later lookups bind to the newly compiled locator class.
     */
    static Method oQueryFunctionByNameHandle = null;

    /**
     * Size of the cached Integer table for parameter counts, so counts 0 through 9 reuse
     * oNumberOfParams and larger counts go to IntegerPool.
     */
    private static final int MAX_FUNCTION_ARGS = 10;
    // keys and values of the library update pulse parameters
    private static final String LIBRARY_UPDATES_TYPE = "type=";
    private static final String LIBRARY_UPDATES_RULESET = "ruleset=";
    private static final String LIBRARY_UPDATES_LIBRARY_NAME = "libraryName=";
    private static final String LIBRARY_UPDATES_TYPE_DELETE = "delete";
    private static final String LIBRARY_UPDATES_TYPE_GENERATE = "generate";
    /**
     * Joins the key=value pairs of one pulse, giving for example
     * "type=generate;libraryName=StrUtil;ruleset=MyRules" as built by addToUpdatesCache and split
     * by handleLibraryChanges.
     */
    private static final String LIBRARY_UPDATES_PARAM_SEPARATOR = ";";

    /**
     * Boxed parameter counts 0 through 9, filled by the static block, so lookups pass the count to
     * the reflective invoke without boxing it anew.
     */
    static final Integer[] oNumberOfParams = new Integer[MAX_FUNCTION_ARGS];
    /**
     * Argument array for the reflective call into the locator; it is static and reused, so every
     * write and invoke happens while holding its monitor in _doLibraryCall_privact.
     */
    static final Object[] functionParams = new Object[3];
    /**
     * Must match the parameter list of the generated locator's queryFunctionByName
     * (RulesetContext, String, int) exactly, otherwise getDeclaredMethod throws
     * NoSuchMethodException and lookups return an empty list.
     */
    static final Class[] oQueryMethodArgs = { RulesetContext.class,
            String.class, int.class };
    /**
     * Empty parameter list for reflecting the locator's no-argument getExistingLibraries.
     */
    private static final Class[] oGetExistingLibrariesMethodArgs = new Class[0];
    static {
        // Index i holds the pooled Integer for i, so oNumberOfParams[3] is the Integer 3.
        for (int i = 0; i < MAX_FUNCTION_ARGS; i++)
            oNumberOfParams[i] = IntegerPool.get(i);
    }

    /**
     * The thread is cast to PRThreadImpl, so passing any other PRThread implementation fails here
     * with ClassCastException; the four collections are created once and only cleared afterwards.
     */
    public LibraryUtil(PRThread aThread) {
        mThread = (PRThreadImpl) aThread;
        mVersionMap = new HashMap();
        mImportList = new ArrayList();
        mExceptionList = new ArrayList();
        mCurFunVerList = new ArrayList();
    }

    /**
     * Extract all the libraries defined in the current session's ruleset list.
     * This generates a set of delegate classes (1 per library name) and an
     * executor class which finds the available candidates for a specific
     * function name.
     * 
     * This function reports modification status within the mesage list of the
     * clipboard page.
     * 
     * @param aCompileOnly -
     *            only recompile the current classes, don't interrogate the
     *            database for changes; conserves class loader space. When set to
     *            true, the library functions should be the same, but update
     *            dates and user names will NOT.
     * 
     */
    public boolean extractAll(boolean aCompileOnly) {
        // Same as the two-argument form with broadcasting off, so other nodes are not told about
        // the regenerated libraries.
        return extractAll(aCompileOnly, false);
    }

    /**
     * Extract all the libraries defined in the current session's ruleset list.
     * This generates a set of delegate classes (1 per library name) and an
     * executor class which finds the available candidates for a specific
     * function name.
     * 
     * This function reports modification status within the mesage list of the
     * clipboard page.
     * 
     * @param aCompileOnly -
     *            only recompile the current classes, don't interrogate the
     *            database for changes; conserves class loader space. When set to
     *            true, the library functions should be the same, but update
     *            dates and user names will NOT.
     * @param aPerformOnAllNodes -
     *            broadcast the library changes via update pulse
     */
    public boolean extractAll(boolean aCompileOnly, boolean aPerformOnAllNodes) {
        // Builds a list query over all library rule records, fetching up to 1000 rows per call.
        ClipboardPage libraryList = mThread
                .createPage("Code-Pega-List", "");
        libraryList.putString("pyMaxRecords", "1000");
        libraryList.putString("pyObjClass", "Rule-Utility-Library");

        int resultCount = 0;
        // Repeats the list call while the page reports pxMore as "true"; resultCount keeps only
        // the last call's count, and any exception abandons the whole extraction with false before
        // any class is generated.
        do {
            try {
                resultCount = mThread.getDatabase()
                        .list(libraryList, false);
            } catch (Exception e) {
                oLog.error("Error getting list of libraries", e);
                return false;
            }
        } while ("true".equalsIgnoreCase(libraryList
                .getString("pxMore")));

        // With no libraries nothing is generated, and the existing locator class is left as it is.
        if (resultCount <= 0) {
            oLog.infoForced("No libraries found in database.");
            return false;
        }

        if (oLog.isDebugEnabled())
            oLog.debug("Libraries found: " + resultCount);

        // Each element of pxResults wraps one library page; the property is iterated twice below.
        ClipboardProperty libResults = libraryList
                .getProperty(".pxResults");
        ClipboardPage libPage = null;
        Iterator libIter = null;

        // re-extract existing libraries
        if (!aCompileOnly) {
            // The first pass compiles every library as a shell (aShellOnly true): declarations
            // with default return statements and no javadoc; the second pass below then compiles
            // the full bodies over the same class names.
            libIter = libResults.iterator();
            while (libIter.hasNext()) {
                libPage = ((ClipboardProperty) libIter.next())
                        .getPageValue();
                // don't isCompile check since currently there is no function
                // when we are in this branch
                extractLibrary(libPage, null, true, true, false,
                        aPerformOnAllNodes);
            }
        }
        // generate the locator
        StringBuffer locatorFunc = StringBufferFactory
                .acquire(30720);
        // Only libraries whose second pass compiled are added, so a library that fails to compile
        // is left out of the locator and its functions cannot be found through it.
        ArrayList libList = new ArrayList();

        libIter = libResults.iterator();
        while (libIter.hasNext()) {
            libPage = ((ClipboardProperty) libIter.next())
                    .getPageValue();
            // Second pass with full bodies; when aCompileOnly is true extractLibrary skips source
            // generation and only compiles.
            if (extractLibrary(libPage, null, false, true, aCompileOnly,
                    aPerformOnAllNodes)) {
                libList.add(libPage);
            }
        }
        // The locator is built from libList only after every library has been compiled.
        generateLocator(locatorFunc, libList);
        // libPage here is the last library page iterated, so a compile error in the locator is
        // reported as a message on that library's page.
        compileLibrary(libPage, null, "pega_rules_rule_utility_library",
                locatorFunc.substring(0, locatorFunc.length()), false, true);
        // release the buffer after done with it, as it may be large
        StringBufferFactory.release(locatorFunc);
        return true;
    }

    /**
     * Extract one specific library, based on the ruleset/library name combo.
     * Note, only loads from the database.
     * 
     * @param aRuleSet
     *            the ruleset name of the library to extract; if the library is
     *            NOT a member of this ruleset, it won't extract.
     * @param aLibName
     *            the name of the library to extract.
     * @param aLiveCopy
     *            set true to treat as a real library, which should update
     *            external flags, or false to look for whole functions.
     */
    public boolean extractOne(String aRuleSet, String aLibName,
            boolean aLiveCopy) {

        // Opens the library record by ruleset, library name and class; the record must belong to
        // aRuleSet, otherwise open finds nothing and false is returned.
        ClipboardPage libPage = null;
        StringMap theKeys = new HashStringMap();

        theKeys.putString("pyRuleSet", aRuleSet);
        theKeys.putString("pyLibraryName", aLibName);
        theKeys.putString("pxObjClass", "Rule-Utility-Library");
        // A database error is logged and treated like a missing record, giving false.
        try {
            libPage = mThread.getDatabase().open(theKeys, false);
        } catch (DatabaseException de) {
            oLog.error("Error loading Rule-Utility-Library instance from database",
                            de);
            libPage = null;
        }
        // Goes through the public three-argument overload, so a successful live extraction is also
        // broadcast.
        if (libPage != null)
            return extractOne(libPage, null, aLiveCopy);
        else
            return false;
    }

    /**
     * Calls the locator's generated getExistingLibraries by reflection and returns its list of
     * "RuleSet.Library" strings; null when the locator class cannot be loaded or the reflective
     * call fails, each failure being logged.
     */
    private static List getExistingLibraries() {
        Class checkClass = getLocatorClass();
        // did not find class, so exit.
        if (checkClass == null) {
            return null;
        }
        List result = null;
        try {
            Method getExistingLibrariesMethodHandle = checkClass
                    .getDeclaredMethod("getExistingLibraries",
                            oGetExistingLibrariesMethodArgs);

            if (getExistingLibrariesMethodHandle == null) {
                oLog
                        .error("No \"getExistingLibraries\" method found in "
                                + sPackageName
                                + ".pega_rules_rule_utility_library\n");
                return null;
            }
            // Static, no-argument call; the list returned is the locator's own static
            // mLibraryList.
            result = (List) getExistingLibrariesMethodHandle.invoke(null,
                    null);
        } catch (NoSuchMethodException e) {
            oLog.error("NoSuchMethodException: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            oLog.error("IllegalAccessException: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            oLog
                    .error("InvocationTargetException: " + e.getMessage(),
                            e);
        }

        return result;

    }

    /**
     * Prefers an already loaded locator through peekClass and only then asks the loader to load
     * it; a missing class or ClassNotFoundException is logged and yields null.
     */
    static Class getLocatorClass() {
        Class checkClass = null;
        try {
            checkClass = oClassLoader.peekClass(sPackageName
                    + ".pega_rules_rule_utility_library");
            if (checkClass == null) {
                checkClass = oClassLoader.loadClass(sPackageName
                        + ".pega_rules_rule_utility_library");
            }
            // did not find class, so exit.
            if (checkClass != null)
                return checkClass;
            else {
                oLog.error("Could not load " + sPackageName
                        + ".pega_rules_rule_utility_library"
                        + "\nis the old library extraction being used?");
            }
        } catch (ClassNotFoundException e) {
            oLog.error("ClassNotFoundException: " + e.getMessage(), e);
        }
        return checkClass;
    }

    /**
     * Extract a single library, based on the actual instance data. When
     * aLiveCopy is true, this updates the query function meta-data, otherwise
     * it just completely generates the functions in the library.
     * 
     * @param aLibPage
     *            the clipboard page representing the library to generate.
     * @param aSubstituteFunction
     *            if non-null, the passed function code is used in lieu of the
     *            function record located in the database. If the function not
     *            in the database, set aLiveCopy to false when passing a
     *            substitute function.
     * @param aLiveCopy
     *            set true to treat as a real library, which should update
     *            external flags, or false to look for whole functions.
     * @param aUpdatePulse
     *            set true for normal generations, false when this is called as
     *            the result of an update pulse.
     */
    private boolean extractOne(ClipboardPage aLibPage,
            ClipboardPage aSubstituteFunction, boolean aLiveCopy,
            boolean aUpdatePulse) {

        // Always a full, non-shell generation; when aLiveCopy is false the class gets the "test_"
        // prefix and the locator is not touched.
        boolean extractionResult = extractLibrary(aLibPage,
                aSubstituteFunction, false, aLiveCopy, false, aUpdatePulse);
        if (!extractionResult)
            return false;
        if (!aLiveCopy)
            return true;

        // A live library is registered in the locator by rebuilding it from the names the current
        // locator already lists.
        List existingLibraries = getExistingLibraries();
        // problem grabbing old class, so exit.
        if (existingLibraries == null) {
            // The library class has compiled at this point, but without a readable locator list it
            // is not added to the locator and false is returned.
            return false;
        }

        // regenerateLibraryLocator returns true without recompiling when the library is already
        // listed.
        return regenerateLibraryLocator(existingLibraries, aLibPage);
    }

    /**
     * Extract a single library, based on the actual instance data. When
     * aLiveCopy is true, this updates the query function meta-data, otherwise
     * it just completely generates the functions in the library.
     * 
     * @param aLibPage
     *            the clipboard page representing the library to generate.
     * @param aSubstituteFunction
     *            if non-null, the passed function code is used in lieu of the
     *            function record located in the database. If the function not
     *            in the database, set aLiveCopy to false when passing a
     *            substitute function.
     * @param aLiveCopy
     *            set true to treat as a real library, which should update
     *            external flags, or false to look for whole functions.
     */
    public boolean extractOne(ClipboardPage aLibPage,
            ClipboardPage aSubstituteFunction, boolean aLiveCopy) {
        // Public callers always broadcast a successful live generation; only handleLibraryChanges
        // passes false.
        return extractOne(aLibPage, aSubstituteFunction, aLiveCopy, true);
    }

    /**
     * Generates a library, from the Rule-Utility-Library page, including the
     * functions associated with that library, to the output stream in Java
     * format according to the aShellOnly flag.
     * 
     * @param aLibPage
     *            the clipboard page containing the library
     * @param aSubstituteFunction
     *            if non-null, the passed function code is used in lieu of the
     *            function record located in the database. If the function not
     *            in the database, set aLiveCopy to false when passing a
     *            substitute function.
     * @param aShellOnly
     *            set true to only make "shell" deletgate functions, i.e. no
     *            actual java code is used to perform the library function call.
     * @param aLiveCopy
     *            set true to treat as a real library, which should update
     *            external flags, or false to look for whole functions.
     * @param aCompileOnly
     *            set true to skip re-generating the Java source code and only
     *            compile the library class.
     * @param aUpdatePulse
     *            set true for normal generations, false when this is called as
     *            the result of an update pulse.
     */
    private boolean extractLibrary(ClipboardPage aLibPage,
            ClipboardPage aSubstituteFunction, boolean aShellOnly,
            boolean aLiveCopy, boolean aCompileOnly, boolean aUpdatePulse) {

        // A live library whose pyRuleAvailable is "No", or whose pyCompile is set to anything but
        // "true", is not generated; test copies skip this check.
        if (aLiveCopy && !isFunctionAvailable(aLibPage, false))
            return false;

        if (aSubstituteFunction != null) {

            // An '@' in the substitute's ruleset marks a checked-out function; only live
            // generation is refused, with a message added to the substitute's page, while a test
            // copy passes.
            if (aSubstituteFunction.getString("pyRuleSet").indexOf('@') != -1 && aLiveCopy) {
                aSubstituteFunction
                        .addMessage("GenerationError\t Function "
                                + aSubstituteFunction
                                        .getString(".pyFunctionName")
                                + " cannot be incorporated into library "
                                + aLibPage.getString("pyLibraryName")
                                + " because the function is checked out. "
                                + "Please check in the function before attempting to generate the library.");
                return false;
            }
        }
        // getStringIfPresent gives null for an absent property, and each check below is skipped
        // when its value is null.
        String s_pyRuleSet = aLibPage.getStringIfPresent("pyRuleSet");
        String s_pzInsKey = aLibPage.getStringIfPresent("pzInsKey");
        String s_pxInsName = aLibPage.getStringIfPresent("pxInsName");
        String s_pxInsId = aLibPage.getStringIfPresent("pxInsId");

        // The instance key, name and id must each end with the suffix built from pyRuleSet; any
        // mismatch logs the inconsistency and rejects the library without generating anything.
        if (s_pyRuleSet != null) {
            String s_testKey = StringUtils.concat(1,
                    " ", s_pyRuleSet);
            if (s_pzInsKey != null && !s_pzInsKey.endsWith(s_testKey)) {
                oLog.error("Inconsistent data instance: pyRuleSet = \""
                        + s_pyRuleSet + "\" but pzInsKey is \"" + s_pzInsKey
                        + "\" -- Rule-Utility-Library ignored");
                return false;
            }
            String s_testName = StringUtils.concat(1,
                    "!", s_pyRuleSet);
            if (s_pxInsName != null && !s_pxInsName.endsWith(s_testName)) {
                oLog.error("Inconsistent data instance: pyRuleSet = \""
                        + s_pyRuleSet + "\" but pxInsName is \"" + s_pxInsName
                        + "\" -- Rule-Utility-Library ignored");
                return false;
            }
            if (s_pxInsId != null && !s_pxInsId.endsWith(s_testName)) {
                oLog.error("Inconsistent data instance: pyRuleSet = \""
                        + s_pyRuleSet + "\" but pxInsId is \"" + s_pxInsId
                        + "\" -- Rule-Utility-Library ignored");
                return false;
            }
        }

        // Computed before the state reset; the name depends only on ruleset, library name and
        // aLiveCopy, so the live and test classes of one library never share a name.
        String className = generateClassName(aLibPage
                .getString("pyRuleSet"), aLibPage.getString("pyLibraryName"),
                aLiveCopy);
        // reset the per-library state
        mVersionMap.clear();
        mCurFunVerList.clear();
        mImportList.clear();
        String source = null;
        // With aCompileOnly the source stays null and compileLibrary is called with null source.
        if (!aCompileOnly) {
            // Filled by generateAllFunctionsForLibrary as method name -> (function name -> list of
            // parameter maps) and read by generateQueryFunction.
            HashMap functions = new HashMap();

            // Functions are generated into their own buffer first, because generating them fills
            // mImportList and mVersionMap, which the imports and version arrays must reflect even
            // though those come before the functions in the output.
            StringBuffer genJava = StringBufferFactory
                    .acquire(102400);
            StringBuffer funcJava = StringBufferFactory
                    .acquire(40960);
            generateCopyRightForLibraryClass(genJava);

            genJava.append("package ").append(sPackageName).append(";\n\n");
            // collect the imports
            getImportsFromLibrary(aLibPage);
            // Must run before generateImports and generateControlVariables, since it adds function
            // imports and closes the version groups those two read.
            generateAllFunctionsForLibrary(aLibPage, aSubstituteFunction,
                    funcJava, functions, aShellOnly, className);
            // imports
            generateImports(aLibPage, genJava);
            generateJavadocForLibraryClass(aLibPage, genJava);
            // Opens the class body; the brace is closed by the "\n}\n\n" appended after the query
            // function.
            generateClassDefinition(aLibPage, genJava, className);

            generateStaticVariables(aLibPage, genJava);

            // Emits one version array per entry of mVersionMap, declared ahead of the functions
            // and stubs that refer to them.
            generateControlVariables(aLibPage, genJava);
            genJava.append(funcJava.substring(0, funcJava.length()));
            StringBufferFactory.release(funcJava, false);

            // functions holds one entry per method name registered from stored records; a library
            // generated only from a substitute leaves it empty.
            int count = functions.size();
            // without functions, the query function just returns null
            if (count > 0) {
                generateQueryFunction(genJava, functions);
            } else {
                generateQueryFunctionShell(genJava);
            }

            genJava.append("\n}\n\n");

            // The assembled source is formatted before it is compiled.
            source = JavaGenerationUtilImpl.formatJavaSource(genJava.substring(0,
                    genJava.length()), true);
            StringBufferFactory.release(genJava);
        }
        // Compiles even when source is null (the aCompileOnly case); the result decides the
        // invalidation and the broadcast below.
        boolean compileSuccess = compileLibrary(aLibPage,
                aSubstituteFunction, className, source, aShellOnly, aLiveCopy);
        // After a successful compile the cached lookup handle is dropped and the locator class
        // invalidated, so the next lookup resolves against freshly loaded classes.
        if (compileSuccess) {
            // invalidate the library function finder
            oQueryFunctionByNameHandle = null;
            oClassLoader.invalidate("pega_rules_rule_utility_library");
        }
        // broadcast the library change as long as there were no problems
        // in generation.
        if (aUpdatePulse
                && compileSuccess
                && aLiveCopy
                && (aSubstituteFunction == null || aSubstituteFunction
                        .getString("pyRuleSet").equalsIgnoreCase(
                                aLibPage.getString("pyRuleSet"))))
            addToUpdatesCache(LIBRARY_UPDATES_TYPE_GENERATE, aLibPage, false);
        // The broadcast above also requires aUpdatePulse and a live copy, and is skipped when a
        // substitute belongs to a different ruleset than the library; pulses handled by
        // handleLibraryChanges pass aUpdatePulse false, so receiving nodes do not broadcast again.
        return compileSuccess;
    }

    /**
     * Generates a library, from the Rule-Utility-Library page, including the
     * functions associated with that library, to the output stream in Java
     * format according to the aShellOnly flag. Also broadcasts the library
     * change as an update pulse.
     * 
     * @param aLibPage
     *            the clipboard page containing the library
     * @param aSubstituteFunction
     *            if non-null, the passed function code is used in lieu of the
     *            function record located in the database. If the function not
     *            in the database, set aLiveCopy to false when passing a
     *            substitute function.
     * @param aShellOnly
     *            set true to only make "shell" deletgate functions, i.e. no
     *            actual java code is used to perform the library function call.
     * @param aLiveCopy
     *            set true to treat as a real library, which should update
     *            external flags, or false to look for whole functions.
     * @param aCompileOnly
     *            set true to skip re-generating the Java source code and only
     *            compile the library class.
     */
    protected boolean extractLibrary(ClipboardPage aLibPage,
            ClipboardPage aSubstituteFunction, boolean aShellOnly,
            boolean aLiveCopy, boolean aCompileOnly) {
        // Fixes aUpdatePulse to true, so a successful live generation through this overload is
        // always broadcast.
        return extractLibrary(aLibPage, aSubstituteFunction, aShellOnly,
                aLiveCopy, aCompileOnly, true);
    }

    /**
     * Generates the functions of a library and collects their signatures for
     * the query function.
     * 
     */
    protected void generateAllFunctionsForLibrary(ClipboardPage aLibPage,
            ClipboardPage aSubstituteFunction, StringBuffer aGenJava,
            Map aFunctions, boolean aShellOnly, String aClassName) {
        // Starts a fresh version grouping so the first function of this library never closes a
        // group left from the previous library.
        mLastFuncPage = null;
        String ruleSetName = aLibPage.getString(".pyRuleSet");
        String libraryName = aLibPage.getString(".pyLibraryName");
        // Returns only available, deduplicated versions sorted by function name and then version,
        // or null when the library has none.
        ClipboardProperty allFuncVersions = getAllFunctionVersions(
                ruleSetName, libraryName);

        // Substitution state from an earlier call is cleared before the substitute for this
        // library is set up.
        mSubstituteForKey = null;
        mSubstituteFunction = null;
        if (aSubstituteFunction != null) {
            // A checked-out copy names its original record in pxInstanceLockedKey; that key is
            // later matched against each stored record's pzInsKey.
            ClipboardProperty substituteForKey = aSubstituteFunction
                    .getIfPresent("pxInstanceLockedKey");
            if (substituteForKey != null
                    && substituteForKey.getStringValue().length() != 0) {
                if (substituteForKey != null) {
                    mSubstituteForKey = substituteForKey
                            .getStringValue();
                    // An empty key disables substitution; the substitute page is kept only
                    // together with a non-empty key.
                    if (mSubstituteForKey != null
                            && mSubstituteForKey.length() == 0)
                        mSubstituteForKey = null;
                    else
                        mSubstituteFunction = aSubstituteFunction;
                }

            } else {
                // Without a locked key the substitute's own database handle serves as the key, so
                // it replaces the stored record with that handle; on a database error no
                // substitution happens.
                try {
                    mSubstituteForKey = mThread.getDatabase().getHandle(
                            aSubstituteFunction);
                    mSubstituteFunction = aSubstituteFunction;
                } catch (DatabaseException e) {
                    mSubstituteForKey = null;
                }
            }
        }
        if (allFuncVersions != null) {
            Iterator funcIter = allFuncVersions.iterator();
            ArrayList funcSet = new ArrayList();
            // Records arrive grouped by function name and ascending by version, which the grouping
            // in generateOneFunction relies on.
            while (funcIter.hasNext()) {
                ClipboardPage funcPage = ((ClipboardProperty) funcIter
                        .next()).getPageValue();

                // if the function is not available, don't do anything.
                if (!isFunctionAvailable(funcPage, true))
                    continue;

                HashMap parameters;
                // setFunctionName runs first so that pyMethodName exists before it is read;
                // funcSet collects the method names produced from stored records.
                setFunctionName(funcPage);
                funcSet.add(funcPage.getString(".pyMethodName"));

                // A new parameter map is registered in the bucket before generateOneFunction fills
                // it; the bucket keeps the map itself, so the signatures written during generation
                // end up in the query table, and since addToFunctionBucket replaces the list for a
                // repeated function name, only the last version of that name contributes a
                // signature.
                parameters = new HashMap();
                addToFunctionBucket(aFunctions, funcPage
                        .getString(".pyMethodName"), funcPage
                        .getString(".pyFunctionName"), parameters);
                generateOneFunction(funcPage, aGenJava, parameters,
                        aShellOnly, mImportList);
            }

            if (aSubstituteFunction != null) {
                setFunctionName(aSubstituteFunction);
                // A substitute whose method name matches a stored record was already swapped in by
                // generateOneFunction; only a substitute with a new method name is generated here
                // as an extra function.
                if (!funcSet.contains(aSubstituteFunction
                        .getString(".pyMethodName"))) {
                    if (isFunctionAvailable(aSubstituteFunction, true)) {
                        HashMap parameters;
                        parameters = new HashMap();
                        addToFunctionBucket(aFunctions,
                                aSubstituteFunction
                                        .getString(".pyMethodName"),
                                aSubstituteFunction
                                        .getString(".pyFunctionName"),
                                parameters);
                        generateOneFunction(aSubstituteFunction,
                                aGenJava, parameters, aShellOnly,
                                mImportList);
                    } else {
                        oLog
                                .info("The Function "
                                        + aSubstituteFunction
                                                .getString(".pyMethodName")
                                        + " cannot be generated as the pyCompile flag is set to false");
                    }
                }
            }
            // The loop closes a group only when the next group starts, so the last group's
            // versions are recorded and its stub emitted here.
            if (mLastFuncPage != null) {
                ClipboardPage usePage = mLastFuncPage;
                // generate the remaining stub function
                String[] aCurFunVerList = new String[mCurFunVerList.size()];
                for (int i = 0; i < mCurFunVerList.size(); i++) {
                    aCurFunVerList[i] = (String) mCurFunVerList.get(i);
                }
                // temp is local, so a clash at this point always appends "__1" and does not
                // advance mCount.
                int temp = 1;
                if (mVersionMap.containsKey(mCurFuncName)) {
                    mCurFuncName = mCurFuncName + "__" + temp;
                    temp++;
                }
                mVersionMap.put(mCurFuncName, aCurFunVerList);
                mCurFunVerList.clear();
                generateStubFunction(usePage, aGenJava);
            }
            // Clearing substitution state keeps it from leaking into the next library handled by
            // this instance.
            mSubstituteForKey = null;
            mSubstituteFunction = null;
        } else {
            // With no stored versions only the substitute is generated, and nothing is added to
            // aFunctions, so extractLibrary emits the query function that returns null.
            if (aSubstituteFunction != null
                    && isFunctionAvailable(aSubstituteFunction, true)) {
                HashMap parameters = new HashMap();
                setFunctionName(aSubstituteFunction);
                generateOneFunction(aSubstituteFunction, aGenJava,
                        parameters, aShellOnly, mImportList);
                if (mLastFuncPage != null) {
                    // generate the remaining stub function
                    String[] aCurFunVerList = new String[mCurFunVerList
                            .size()];
                    for (int i = 0; i < mCurFunVerList.size(); i++) {
                        aCurFunVerList[i] = (String) mCurFunVerList.get(i);
                    }
                    int temp = 1;
                    if (mVersionMap.containsKey(mCurFuncName)) {
                        mCurFuncName = mCurFuncName + "__" + temp;
                        temp++;
                    }
                    mVersionMap.put(mCurFuncName, aCurFunVerList);
                    mCurFunVerList.clear();
                    generateStubFunction(aSubstituteFunction, aGenJava);
                }
            }
            mSubstituteForKey = null;
            mSubstituteFunction = null;
        }
    }

    /**
     * Adds the parameter map of a function to the bucket keyed by method name
     * and then by function name. An existing list for the same function name
     * is replaced by a new one.
     */
    private void addToFunctionBucket(Map aFunctions, String aMethodName,
            String aFunctionName, Map aParameters) {

        List paramList = null;
        HashMap uniqueSignature = null;

        // aFunctions maps method name -> HashMap(function name -> LinkedList of parameter maps);
        // e.g. "toUpper" -> {"toUpper--String" -> [map]}.
        uniqueSignature = (HashMap) aFunctions.get(aMethodName);

        if (uniqueSignature == null) {
            // create both
            uniqueSignature = new HashMap();
            paramList = new LinkedList();
            uniqueSignature.put(aFunctionName, paramList);
            aFunctions.put(aMethodName, uniqueSignature);

        } else {
            // get the correct list
            paramList = (List) uniqueSignature.get(aFunctionName);

            if (paramList == null) {
                paramList = new LinkedList();
                uniqueSignature.put(aFunctionName, paramList);
            } else {
                paramList = new LinkedList();
                uniqueSignature.put(aFunctionName, paramList);

            }
        }
        // The list always ends up holding exactly the one map passed in, since an existing list
        // for the function name has just been replaced.
        paramList.add(aParameters);
    }

    /**
     * Merges the signatures of each method into one tree map keyed by the
     * parameter count, sets it as the method's value and returns the functions
     * sorted by method name.
     */
    private Map removeSignatureMapping(Map aFunctions) {

        // Reshapes each entry from function name -> [parameter map] into a one-element list
        // holding a TreeMap from parameter count string to the merged list of parameter lists, the
        // form generateQueryFunction walks.
        Collection functionCols = aFunctions.entrySet();
        Iterator functionIter = functionCols.iterator();
        // for each function, merge the signatures by parameter count.
        while (functionIter.hasNext()) {
            Map.Entry methodNameEntry = (Map.Entry) functionIter.next();
            HashMap functionSignature = (HashMap) methodNameEntry
                    .getValue();

            Collection signaturesCol = functionSignature.entrySet();
            Iterator signaturesIter = signaturesCol.iterator();

            List allSignaturesList = new LinkedList();
            // Keys are count strings, so the TreeMap orders them as text: "10" sorts before "2".
            TreeMap allParameterMaps = new TreeMap();
            allSignaturesList.add(allParameterMaps);

            while (signaturesIter.hasNext()) {
                Map.Entry functionNameEntry = (Map.Entry) signaturesIter
                        .next();
                List paramList = (LinkedList) functionNameEntry
                        .getValue();

                Iterator paramListIter = paramList.iterator();
                while (paramListIter.hasNext()) {
                    HashMap oneSignature = (HashMap) paramListIter.next();
                    Set parameterMappings = oneSignature.entrySet();

                    Iterator pmapIter = parameterMappings.iterator();
                    while (pmapIter.hasNext()) {
                        Map.Entry onePmapEntry = (Map.Entry) pmapIter
                                .next();
                        String numParms = (String) onePmapEntry.getKey();
                        List parmLists = (List) allParameterMaps
                                .get(numParms);
                        // The first list found for a count is stored by reference and later ones
                        // are appended into that same ArrayList, so the parameter map of the first
                        // function name is changed too; e.g. {"1": [A]} and {"1": [B], "2": [C]}
                        // merge into {"1": [A, B], "2": [C]}.
                        if (parmLists == null) {
                            allParameterMaps.put(numParms, onePmapEntry
                                    .getValue());
                        } else {
                            parmLists
                                    .addAll((List) onePmapEntry.getValue());
                        }
                    }
                }
            }
            // setValue on the entry replaces the value in place, so aFunctions itself now holds
            // the lists.
            methodNameEntry.setValue(allSignaturesList);
        }

        // Copying into a TreeMap sorts the functions by method name for the generated table.
        TreeMap sortedFunctions = new TreeMap(aFunctions);

        return sortedFunctions;
    }

    /**
     * Generates the function arguments for a function.
     */
    private void generateFunctionArguments(ClipboardPage aFuncPage,
            StringBuffer aGenJava, String[] aReturnType, HashMap aParameters,
            int aAPIType) {
        // this map contains all the unique parameter combinations
        // hash map with key count then the array of values which contains
        // every combination
        // these are all found in the lists of params in a hashmap

        ClipboardProperty paramDefProp = aFuncPage
                .getProperty(".pyParametersDefinition");

        // First pass counts only parameters with both a name and a type; the count keys the
        // signature map as text, e.g. 2 becomes "2".
        int parameterCount = 0;
        Iterator paramIter = paramDefProp.iterator();
        while (paramIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) paramIter.next())
                    .getPageValue();
            String paramName = paramPage.getString(".pyParameterName");
            String paramType = paramPage.getString(".pyParameterType");

            if (paramName.length() > 0 && paramType.length() > 0) {
                parameterCount++;
            }
        }

        ArrayList parameters = null;

        // dont allow the old api functions in the signature list
        if (aAPIType != API_NEW)
            aParameters = null;

        // Reuses the list of signatures for this count or creates it, so different overloads with
        // the same count share one list.
        if (aParameters != null)
            if (aParameters.containsKey("" + parameterCount)) {
                parameters = (ArrayList) aParameters.get("" + parameterCount);
            } else {
                parameters = new ArrayList();
                aParameters.put("" + parameterCount, parameters);
            }

        ArrayList parameterList = null;
        // allocation is New to guarentee uniqueness in the entire tree
        if (aParameters != null) {
            // A new list per declaration keeps signatures apart; its first element is the return
            // descriptor, followed by one String[4] per parameter.
            parameterList = new ArrayList();
            parameters.add(parameterList);
            parameterList.add(aReturnType);
        }

        // With no parameters only the return descriptor is recorded and no argument text is
        // written.
        if (parameterCount < 1)
            return;
        // repeat for generating etc.
        paramIter = paramDefProp.iterator();
        while (paramIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) paramIter.next())
                    .getPageValue();

            String paramName = paramPage.getString(".pyParameterName");
            String paramType = paramPage.getString(".pyParameterType");
            String paramPegaType = paramPage.getString(".pyPegaType");
            String paramPageClass = paramPage.getString(".pyPageClass");
            String paramMode = paramPage.getString(".pyParameterMode");
            String[] paramPropertyArray = new String[4];

            if (paramName.length() > 0 && paramType.length() > 0) {
                // Under API_NEW, Activity types become PublicAPI, Page types ClipboardPage,
                // Property types ClipboardProperty, Activity.ParameterPage ParameterPage and
                // BuildStream StreamBuilderToolKit, each dotted-prefix variant mapping like its
                // plain name; under API_OLD the declared type text is written unchanged.
                if (aAPIType == API_NEW && "Activity".equals(paramType)) {
                    aGenJava.append("PublicAPI ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "PublicAPI";
                } else if (aAPIType == API_NEW
                        && "Pega.Activity".equals(paramType)) {
                    // As in the other branches, a space is written between the type and the name
                    // here.
                    aGenJava.append("PublicAPI ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "PublicAPI";

                } else if (aAPIType == API_NEW && "Page".equals(paramType)) {
                    aGenJava.append("ClipboardPage ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "ClipboardPage";
                } else if (aAPIType == API_NEW
                        && "Pega.Page".equals(paramType)) {
                    aGenJava.append("ClipboardPage ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "ClipboardPage";

                } else if (aAPIType == API_NEW && "Property".equals(paramType)) {
                    aGenJava.append("ClipboardProperty ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "ClipboardProperty";

                } else if (aAPIType == API_NEW
                        && "Pega.Property".equals(paramType)) {
                    aGenJava.append("ClipboardProperty ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "ClipboardProperty";

                } else if (aAPIType == API_NEW
                        && "Activity.ParameterPage".equals(paramType)) {
                    aGenJava.append("ParameterPage ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "ParameterPage";

                } else if (aAPIType == API_NEW
                        && "BuildStream".equals(paramType)) {
                    aGenJava.append("StreamBuilderToolKit ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = "StreamBuilderToolKit";
                } else {
                    aGenJava.append(paramType).append(" ").append(paramName);
                    if (paramPropertyArray != null)
                        paramPropertyArray[0] = paramType;
                }
                // The separator depends on whether another parameter page follows, whatever that
                // page contains.
                if (paramIter.hasNext()) {
                    aGenJava.append(", ");
                }
            }
            // Missing values get fixed defaults: "Unknown" for the type name, "" for the page
            // class and "?" for the mode; e.g. a String parameter with type name Text and no class
            // or mode gives {"String", "Text", "", "?"}.
            if (paramPegaType.length() > 0 && paramPropertyArray != null)
                paramPropertyArray[1] = paramPegaType;
            else {
                paramPropertyArray[1] = "Unknown";
            }
            if (paramPageClass.length() > 0 && paramPropertyArray != null)
                paramPropertyArray[2] = paramPageClass;
            else {
                paramPropertyArray[2] = "";
            }
            if (paramMode.length() > 0 && paramPropertyArray != null)
                paramPropertyArray[3] = paramMode;
            else {
                paramPropertyArray[3] = "?";
            }
            // parameterList is null for API_OLD and for stubs, so those declarations add nothing
            // to the signature table.
            if (parameterList != null && paramPropertyArray != null)
                parameterList.add(paramPropertyArray);
        }
    }

    /**
     * Method that generates the exception list for the method that is being
     * generated
     * 
     */
    private void generateFunctionExceptions(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // Rebuilt for each declaration, so it reflects only this function; the group's stub reads
        // it later.
        mExceptionList.clear();
        // Update the exception list from the method signature
        ClipboardProperty exDefProp = aFuncPage
                .getProperty(".pyThrowsException");

        Iterator exIter = exDefProp.iterator();

        // " throws " is written before the first non-empty exception, so entries "IOException" and
        // "ParseException" give " throws IOException, ParseException".
        boolean isFirst = true;
        while (exIter.hasNext()) {
            ClipboardPage exPage = ((ClipboardProperty) exIter.next())
                    .getPageValue();
            String exception = exPage.getString(".pyException");
            if (exception != null && exception.length() > 0
                    && !mExceptionList.contains(exception))
                mExceptionList.add(exception);

            if (isFirst && exception.length() > 0) {
                aGenJava.append(" throws ");
                isFirst = false;
            }
            aGenJava.append(exception);
            if (exIter.hasNext()) {
                aGenJava.append(", ");
            }
        }
    }

    /**
     * Generates the exceptions for the stub functions
     */
    private void generateStubFunctionExceptions(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {

        // Add the lib not found exception to the exception list;
        aGenJava.append(" throws ");
        // Every exception of the last declared function is repeated, each followed by a comma.
        Iterator exIter = mExceptionList.iterator();
        while (exIter.hasNext()) {
            String exception = (String) exIter.next();
            aGenJava.append(exception);
            aGenJava.append(", ");
        }

        // The stub's fall-through branch throws LibraryFunctionNotFoundException, so it always
        // closes the throws clause; e.g. [IOException] gives " throws IOException,
        // LibraryFunctionNotFoundException".
        aGenJava.append("LibraryFunctionNotFoundException");

    }

    /**
     * Builds the key that is used to identify the function in the
     * mFunctionsList
     */
    private String buildFunctionKey(ClipboardPage aFuncPage) {
        // Concatenates without separators, so ruleset "MyRules", library "StrUtil" and method
        // "toUpper" give "MyRulesStrUtiltoUpper".
        StringBuffer functionKey = new StringBuffer();
        functionKey.append(aFuncPage.getString(".pyRuleSet"))
                .append(aFuncPage.getString(".pyLibraryName")).append(
                        aFuncPage.getString(".pyMethodName"));
        return functionKey.toString();
    }

    /**
     * Generates the function for a library.
     */
    protected void generateOneFunction(ClipboardPage aFuncPage,
            StringBuffer aGenJava, HashMap aParameters, boolean aShellOnly,
            ArrayList importDefinition) {

        String functionName, functionVersion;
        // Work is done on usePage, a page from the factory filled by replace, so substitution and
        // the method name fix-up are applied to it rather than to aFuncPage.
        ClipboardPage usePage = ClipboardPageFactory.acquire();
        usePage.replace(aFuncPage);

        // use the substitute function in place of the stored one
        if (mSubstituteForKey != null
                && mSubstituteForKey.equals(aFuncPage.getString("pzInsKey"))) {
            // use the one passed in
            usePage.replace(mSubstituteFunction);
            // The substitute takes the version of the record it replaces, the locked version when
            // set and pyRuleSetVersion otherwise, so the generated method keeps that record's
            // version suffix.
            String funcVersion = aFuncPage
                    .getString(".pxInstanceLockedRuleSetVersion");
            if (funcVersion != null && !funcVersion.equals(""))
                usePage.putString(".pyRuleSetVersion", funcVersion);
            else
                usePage.putString(".pyRuleSetVersion", aFuncPage
                        .getString(".pyRuleSetVersion"));
        }

        // Substitute pages may lack a method name, so it is derived again from the function name.
        if (usePage.getString(".pyMethodName") == null
                || usePage.getString(".pyMethodName").equals("")) {
            setFunctionName(usePage);
        }
        if (!isFunctionAvailable(usePage, true))
            return;

        functionName = usePage.getString(".pyMethodName");
        // The version that names the method and joins the group prefers the locked version over
        // pyRuleSetVersion.
        functionVersion = usePage
                .getString(".pxInstanceLockedRuleSetVersion");
        if (functionVersion == null || functionVersion.equals("")) {
            functionVersion = usePage.getString(".pyRuleSetVersion");
        }

        // Grouping trace for records toUpper 01-01-01, toUpper 01-01-02, trim 01-01-01: the first
        // sets mLastFuncPage and mCurFuncName "toUpper" and adds 01-01-01, the second adds
        // 01-01-02, the third closes "toUpper" with both versions, emits its stub and starts
        // "trim" with 01-01-01.
        if (isNewFunction(usePage)) {
            if (mLastFuncPage != null) {
                // generate the remaining stub function
                String[] aCurFunVerList = new String[mCurFunVerList.size()];
                for (int i = 0; i < mCurFunVerList.size(); i++) {
                    aCurFunVerList[i] = (String) mCurFunVerList.get(i);
                }
                // Two function names may share one method name and so give the same group name;
                // the later group gets a "__" suffix from mCount, e.g. "toUpper__1".
                if (mVersionMap.containsKey(mCurFuncName)) {
                    mCurFuncName = mCurFuncName + "__" + mCount;
                    mCount++;
                }
                mVersionMap.put(mCurFuncName, aCurFunVerList);
                mCurFunVerList.clear();
                // Emitted before the new group is started or declared, while mCurFuncName,
                // mVersionMap and mExceptionList still describe the previous group.
                generateStubFunction(mLastFuncPage, aGenJava);
                // bStub is true, so the group name is the bare method name.
                mCurFuncName = getFunctionName(functionName, functionVersion,
                        true);
                mCurFunVerList.add(functionVersion);
            }
        } else {
            mCurFunVerList.add(functionVersion);
        }
        // here we generate an old API call as well as the function with the
        // correct code
        if (needOldAPIFunction(usePage))
            generateJavaForFunction(usePage, aGenJava, aParameters,
                    aShellOnly, API_OLD);
        // The API_NEW method is always generated; when the function uses any object type, an
        // API_OLD wrapper with the same version suffix is generated before it.
        generateJavaForFunction(usePage, aGenJava, aParameters, aShellOnly,
                API_NEW);
        // mLastFuncPage is non-null here because isNewFunction creates it on the first call of
        // each library; refilling it makes the next comparison use this function.
        mLastFuncPage.replace(usePage);
        // Function imports are added after generation but still before extractLibrary calls
        // generateImports, so they reach the import block.
        generateImportsFromFunction(usePage);
    }

    /**
     * Generates a function declaration
     */
    protected void generateFunctionDeclaration(ClipboardPage aFuncPage,
            StringBuffer aGenJava, HashMap aParameters, int aAPIType) {
        // Return descriptor in the same four-slot form as parameter descriptors; it becomes the
        // first entry of this function's signature.
        String[] returnType = new String[4];
        String functionName = aFuncPage.getString(".pyMethodName");
        String returnJavaType = aFuncPage.getString(".pyReturnType");
        String returnPegaType = aFuncPage.getString(".pyReturnPegaType");
        String returnPegaClass = aFuncPage.getString(".pyReturnPegaClass");
        String functionVersion = aFuncPage
                .getString(".pxInstanceLockedRuleSetVersion");
        if (functionVersion == null || functionVersion.equals("")) {
            functionVersion = aFuncPage.getString(".pyRuleSetVersion");
        }
        // The method name is the method name plus the version with '-' replaced by '_', e.g.
        // "toUpper" version 01-01-02 gives "toUpper01_01_02", which is the name the stub's
        // dispatch calls.
        aGenJava.append("public static final ");
        // Return types follow the same mapping as API_NEW parameters, and an empty return type
        // becomes void in both styles.
        if (aAPIType == API_NEW) {
            if ("Activity".equals(returnJavaType)
                    || "Pega.Activity".equals(returnJavaType)) {
                aGenJava.append("PublicAPI");
                returnType[0] = "PublicAPI";
            } else if ("Page".equals(returnJavaType)) {
                aGenJava.append("ClipboardPage");
                returnType[0] = "ClipboardPage";
            } else if ("Pega.Page".equals(returnJavaType)) {
                aGenJava.append("ClipboardPage");
                returnType[0] = "ClipboardPage";
            } else if ("Property".equals(returnJavaType)) {
                aGenJava.append("ClipboardProperty");
                returnType[0] = "ClipboardProperty";
            } else if ("Pega.Property".equals(returnJavaType)) {
                aGenJava.append("ClipboardProperty");
                returnType[0] = "ClipboardProperty";
            } else if (returnJavaType.length() == 0) {
                aGenJava.append("void");
                returnType[0] = "void";
            } else {
                aGenJava.append(returnJavaType);
                returnType[0] = returnJavaType;
            }
        } else {
            if (returnJavaType.length() == 0) {
                aGenJava.append("void");
                returnType[0] = "void";
            } else {
                aGenJava.append(returnJavaType);
                returnType[0] = returnJavaType;
            }
        }
        // do the edit for the pega type, Page class..
        if (aAPIType == API_NEW && returnPegaType.length() > 0)
            returnType[1] = returnPegaType;
        else
            returnType[1] = "Unknown";
        // API_OLD declarations always record "Unknown" and "" here, though their signatures are
        // not stored.
        if (aAPIType == API_NEW && returnPegaClass.length() > 0)
            returnType[2] = returnPegaClass;
        else
            returnType[2] = "";
        // The return slot's mode is always "?"; objectifyLibraryList reads its first character as
        // the mode.
        returnType[3] = "?";
        String properFunctionname = getFunctionName(functionName,
                functionVersion, false);
        aGenJava.append(" ").append(properFunctionname).append("(");

        // The descriptor is handed over so it heads this declaration's signature list.
        generateFunctionArguments(aFuncPage, aGenJava, returnType, aParameters,
                aAPIType);

        aGenJava.append(") ");

        generateFunctionExceptions(aFuncPage, aGenJava);

        aGenJava.append("{\n\n");
    }

    /**
     * Generate a default return statement for the appropriate type. Note, this
     * is really only used with functions containing a known error, i.e. the
     * result of generating a function with Error data in the database.
     */
    private String generateDefaultReturnStmt(ClipboardPage aFuncPage) {
        // Picks a placeholder return for shell bodies: "int" gives "return 0;", "boolean" gives
        // "return false;", "String" or "java.util.Date" give "return null;", and an empty type or
        // "void" gives "return;".
        String returnType = aFuncPage.getString(".pyReturnType");
        String returnStmt = "";

        if (returnType.length() <= 0) {
            // no return type
            returnStmt = "return;\n";
        } else if ("int".equals(returnType) //
                || "double".equals(returnType) //
                || "short".equals(returnType) //
                || "float".equals(returnType) //
                || "byte".equals(returnType) //
                || "long".equals(returnType)) {
            returnStmt += "return 0;\n";
        } else if ("void".equals(returnType)) {
            returnStmt += "return;\n";
        } else if ("boolean".equals(returnType)) {
            returnStmt += "return false;\n";
        } else if (returnType.startsWith("java.")) {
            returnStmt += "return null;\n";
        } else if ("byte []".equals(returnType) //
                || "byte[]".equals(returnType)) {
            returnStmt += "return null;\n";
        } else if (returnType.length() > 0
                && Character.isUpperCase(returnType.charAt(0))) {
            // assume actual type: String, Page, Activity, Property...
            returnStmt += "return null;\n";
        } else {
            // A lowercase type that matches none of the cases, such as "char", gets a warning
            // comment in the generated source followed by "return null;".
            returnStmt += "//WARNING: Unrecognized return type: \""
                    + returnType + "\"\nreturn null;\n";
        }

        return returnStmt;
    }

    /**
     * Generates a Java shell for a function. This just sets return type, as
     * though the function is complete... allowing the clients to unit test
     * before changing to the complete version.
     */
    private void generateJavaShellForFunction(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // A shell body is only the default return statement, so the method compiles with the
        // declared signature but does none of the function's work.
        aGenJava.append(generateDefaultReturnStmt(aFuncPage));
    }

    /**
     * Checks whether an old API function is needed.
     */
    protected boolean needOldAPIFunction(ClipboardPage aFuncPage) {
        // An old-style wrapper is needed when the return type or any parameter type is a Page,
        // Property or Activity type (plain or dotted-prefix), or, for parameters,
        // Activity.ParameterPage or BuildStream; a function (String, int) returning String needs
        // none.
        String returnType = aFuncPage.getString(".pyReturnType");
        if (("Page".equals(returnType)) || ("Property".equals(returnType))
                || ("Activity".equals(returnType))
                || ("Pega.Activity".equals(returnType))
                || ("Pega.Page".equals(returnType))
                || ("Pega.Property".equals(returnType)))
            return true;
        else {
            ClipboardProperty paramDefProp = aFuncPage
                    .getProperty(".pyParametersDefinition");
            Iterator paramIter = paramDefProp.iterator();
            while (paramIter.hasNext()) {
                ClipboardPage paramPage = ((ClipboardProperty) paramIter
                        .next()).getPageValue();
                String paramType = paramPage.getString(".pyParameterType");
                if (("Page".equals(paramType)) || ("Activity".equals(paramType))
                        || ("Property".equals(paramType))
                        || ("Pega.Activity".equals(paramType))
                        || ("Pega.Page".equals(paramType))
                        || ("Pega.Property".equals(paramType))
                        || ("Activity.ParameterPage".equals(paramType))
                        || ("BuildStream".equals(paramType))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Generate the java code for a function
     */
    protected void generateJavaForFunction(ClipboardPage aFuncPage,
            StringBuffer aGenJava, HashMap aParameters, boolean aShellOnly,
            int aAPIType) {
        // shell functions get no javadoc
        if (!aShellOnly)
            generateJavadocForLibraryFunction(aFuncPage, aGenJava);

        // Both shell and full generation use the same declaration, so the signature table is
        // filled the same way in both passes.
        generateFunctionDeclaration(aFuncPage, aGenJava, aParameters, aAPIType);

        if (aShellOnly) {
            generateJavaShellForFunction(aFuncPage, aGenJava);
        } else {
            generateJavaBody(aFuncPage, aGenJava, aAPIType);
        }
        aGenJava.append("\n}\n\n"); // end of the function.
    }

    /**
     * Delegate the java code for a function.
     * 
     * @param aFuncPage
     * @param aGenJava
     * @param aAPIType
     *            - a value of API_NEW or API_OLD defined at the top of this
     *            class
     */
    private void generateJavaBody(ClipboardPage aFuncPage,
            StringBuffer aGenJava, int aAPIType) {
        // Any value other than API_OLD generates the new-style body.
        if (aAPIType == API_OLD) {
            generateOldJavaBody(aFuncPage, aGenJava);
        } else {
            generateNewJavaBody(aFuncPage, aGenJava);
        }
    }

    /**
     * Generate the java code for a function that uses the old API
     * 
     * @param aFuncPage
     * @param aGenJava
     */
    private void generateOldJavaBody(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // The old-style body converts each argument and calls the unversioned method name, which
        // resolves to the new-style stub overload: Activity arguments pass getPublicAPI(), Page
        // arguments getRefPage() through a local "_V3" variable, Property arguments
        // getClipboardProperty(), and BuildStream arguments getTools().
        String returnType = aFuncPage.getString(".pyReturnType");
        String functionName = aFuncPage.getString(".pyMethodName");
        StringBuffer parameterList = new StringBuffer(512);
        // Holds the last Activity parameter's name once the loop has run; it is used only to wrap
        // a Page result and otherwise stays the placeholder text.
        String publicAPIName = "NeedPublicAPIParameter";

        ClipboardProperty paramDefProp = aFuncPage
                .getProperty(".pyParametersDefinition");
        // Update the parameter list from the method signature
        Iterator paramIter = paramDefProp.iterator();
        while (paramIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) paramIter.next())
                    .getPageValue();

            String paramName = paramPage.getString(".pyParameterName");
            String paramType = paramPage.getString(".pyParameterType");
            if (paramName.length() > 0 && paramType.length() > 0) {
                if ("Activity".equals(paramType)
                        || "Pega.Activity".equals(paramType)) {
                    publicAPIName = paramName;
                    parameterList.append(paramName).append(".getPublicAPI()");
                } else if ("Page".equals(paramType)
                        || "Pega.Page".equals(paramType)) {
                    parameterList.append(paramName).append("_V3");
                    aGenJava.append("ClipboardPage ").append(paramName)
                            .append("_V3 = null;\n");
                    aGenJava.append("if (").append(paramName).append(
                            " != null) {\n").append(paramName).append(
                            "_V3 = ").append(paramName).append(
                            ".getRefPage();\n}\n");
                } else if ("Property".equals(paramType)
                        || "Pega.Property".equals(paramType)) {
                    parameterList.append(paramName).append("_V3");
                    aGenJava.append("ClipboardProperty ").append(paramName)
                            .append("_V3 = null;\n");
                    aGenJava.append("if (").append(paramName).append(
                            " != null) {\n").append(paramName).append(
                            "_V3 = ").append(paramName).append(
                            ".getClipboardProperty();\n}\n");
                } else if ("BuildStream".equals(paramType)) {
                    parameterList.append(paramName).append(".getTools()");
                } else
                    parameterList.append(paramName);

                if (paramIter.hasNext()) {
                    parameterList.append(", ");
                }
            }
        }

        // A value is returned only when the return type is neither empty nor "void".
        if (returnType.length() > 0 && (!"void".equals(returnType)))
            aGenJava.append("return ");

        boolean returnConstructor = false;

        // A Page result is wrapped as new Page(activity.getPublicAPI(), call(...)), the extra ')'
        // closing the constructor; e.g. "return new Page(a.getPublicAPI(), f(a.getPublicAPI(),
        // p_V3));".
        if (("Page".equals(returnType)) || ("Pega.Page".equals(returnType))) {
            returnConstructor = true;
            aGenJava.append("new Page(").append(publicAPIName).append(
                    ".getPublicAPI(), ");
        }

        aGenJava.append(functionName).append("(").append(
                parameterList.toString());

        if (returnConstructor) {
            aGenJava.append(')');
        }
        // end statement
        aGenJava.append(");\n");
    }

    /**
     * Generate the java code for a function that uses the new API.
     * 
     * @param aFuncPage
     * @param aGenJava
     */
    private void generateNewJavaBody(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // isFunctionAvailable lets "Blocked" functions through, so they are still compiled, but
        // with a body that throws PRRuntimeException carrying the diagnostic; the check here
        // ignores case.
        ClipboardProperty prop = aFuncPage.getIfPresent(".pyRuleAvailable");
        String available = (prop==null) ? "" : prop.getStringValue();
        if (available.equalsIgnoreCase("blocked")){
            String functionVersion = aFuncPage
                    .getString(".pxInstanceLockedRuleSetVersion");
            if (functionVersion == null || functionVersion.equals("")) {
                functionVersion = aFuncPage.getString(".pyRuleSetVersion");
            }
            StringBuffer diagnostic = StringBufferFactory.acquire(256);
            diagnostic.append("Function: ")
                    .append(aFuncPage.getString(".pyRuleSet")).append(", '")
                    .append(aFuncPage.getString(".pyLibraryName"))
                    .append(".").append(aFuncPage.getString(".pyFunctionName"))
                    .append("' (").append(functionVersion)
                    .append(") is blocked and cannot be executed.");
            String diagnosticStr = StringBufferFactory.exchangeForString(diagnostic);
            oLog.info(diagnosticStr);
            aGenJava.append("throw new PRRuntimeException(\"")
                    .append(diagnosticStr).append("\");");
        } else {
            // The stored Java source is pasted in unchanged as the method body.
            String javaCode = aFuncPage.getString(".pyJavaSource");
            aGenJava.append(javaCode);
        }
    }

    /**
     * Generates the static variables defined on the library.
     */
    protected void generateStaticVariables(ClipboardPage aLibPage,
            StringBuffer aGenJava) {
        // Emits "static type name = value;" only when all three are non-empty, e.g. int, MAX, 5
        // gives "static int MAX = 5;"; an incomplete entry is dropped without a message.
        ClipboardProperty staticVars = aLibPage
                .getProperty(".pyStaticDefinition");
        Iterator staticIter = staticVars.iterator();
        // generate the statics
        aGenJava.append("\n");
        while (staticIter.hasNext()) {
            ClipboardPage staticVar = ((ClipboardProperty) staticIter.next())
                    .getPageValue();
            String type = staticVar.getString(".pyType");
            String name = staticVar.getString(".pyName");
            String value = staticVar.getString(".pyValue");
            if ((type.length() > 0) && (name.length() > 0)
                    && (value.length() > 0))
                aGenJava.append("static ").append(type).append(" ").append(
                        name).append(" = ").append(value).append(";\n");
        }
        aGenJava.append("\n");
    }

    /**
     * generate class definition for the library class
     */
    protected void generateClassDefinition(ClipboardPage aLibPage,
            StringBuffer aGenJava, String aClassName) {
        // Each generated class declares its own logger named after the class.
        aGenJava.append("\npublic class ").append(aClassName).append(" {\n");
        aGenJava.append(
                "private static final LogHelper oLog = new LogHelper(").append(
                aClassName).append(".class);\n");

    }

    /**
     * generate imports for the library class
     */
    protected void generateImports(ClipboardPage aLibPage,
            StringBuffer aGenJava) {
        aGenJava.append("\n");
        // Standard imports come first, then fixed imports, then the library and function specific
        // imports gathered in mImportList.
        aGenJava.append(PRCodeConstants.sPRImports.toString());
        // need to explicitly override old versions of tools
        aGenJava.append("// to explicitly override v2 Pega.*\n");
        aGenJava
                .append("import com.lanritec.belvarex.pub.runtime.ParameterPage;\n");
        aGenJava.append("import com.lanritec.belvarex.pub.util.Base64Util;\n");
        aGenJava
                .append("// to explicitly override v3 implicit imports\n");
        aGenJava.append("import Pega.Activity;\n");
        aGenJava.append("import com.lanritec.belvarex.priv.PegaAPI;\n");
        aGenJava
                .append("import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;\n");
        aGenJava.append("// librarys required by static initializers\n");
        aGenJava.append("import java.util.ArrayList;\n");
        aGenJava.append("import java.util.Arrays;\n");
        aGenJava.append("import java.util.Collection;\n");
        aGenJava.append("import java.util.HashMap;\n");
        aGenJava.append("import java.util.List;\n");
        aGenJava.append("import java.util.Iterator;\n");
        aGenJava.append("import java.util.Map;\n");
        aGenJava.append("// library specific imports follow\n");
        // Holds the library's pyUsePackage entries and the imports of every function generated so
        // far, each once.
        Iterator importIter = mImportList.iterator();
        while (importIter.hasNext()) {
            String pkgName = (String) importIter.next();
            if (pkgName.length() > 0) {
                aGenJava.append("import ").append(pkgName).append(";\n");
            }
        }
        aGenJava.append("\n");
    }

    /**
     * method to generate the library class name
     * 
     * result will be ruleset + "_" + library name, lower case;
     */
    protected String generateClassName(String aRuleSetName,
            String aLibraryName, boolean aLiveCopy) {
        // Lowercases and replaces every non-identifier character with '_': ruleset "MyRules" and
        // library "Str-Util" give "myrules_str_util" live, and "test_myrules_str_util" when
        // aLiveCopy is false.
        StringBuffer className = new StringBuffer();
        // test versions are differentiated at least until they
        // get refreshed by agents
        if (!aLiveCopy)
            className.append("test_");
        className.append(aRuleSetName);
        className.append('_');
        className.append(aLibraryName);
        // convert to valid java identifier characters
        for (int i = 0; i < className.length(); i++) {
            // characters that cannot appear in an identifier become '_'
            if (((i == 0) && (!Character.isUnicodeIdentifierStart(className
                    .charAt(i))))
                    || (!Character.isUnicodeIdentifierPart(className
                            .charAt(i))))
                className.setCharAt(i, '_');
            else
                className
                        .setCharAt(i, Character.toLowerCase(className.charAt(i)));
        }
        return className.toString();
    }

    /**
     * generate javadoc for a library function
     */
    private void generateJavadocForLibraryFunction(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // Function javadoc: label, description and usage paragraphs, then ruleset and audit lines,
        // parameters, return type and exceptions.
        String theText = null;

        aGenJava.append("/**\n");
        // header uses label (if avail)
        boolean haveFirstSentence = false;
        // Only the first non-empty text among label, description and usage gets a period added
        // when it lacks one, so javadoc has a complete first sentence.
        theText = aFuncPage.getString("pyLabel");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!theText.endsWith("."))
                aGenJava.append('.');
            haveFirstSentence = true;
            aGenJava.append("\n * <p>\n");
        }
        // and then the description...
        theText = aFuncPage.getString("pyDescription");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence) {
                if (!theText.endsWith("."))
                    aGenJava.append('.');
                haveFirstSentence = true;
            }

            aGenJava.append("\n * <p>\n");
        }

        // and then the Usage...
        theText = aFuncPage.getString("pyUsage");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence) {
                if (!theText.endsWith("."))
                    aGenJava.append('.');
                haveFirstSentence = true;
            }
            aGenJava.append("\n * <p>\n");
        }

        // The ruleset line is always written; update, import and original lines only when their
        // date or ruleset field is non-empty.
        aGenJava.append(" * RuleSet ").append(
                aFuncPage.getString("pyRuleSet"));
        aGenJava.append(" ").append(aFuncPage.getString("pyRuleSetVersion"));
        aGenJava.append("\n * <P>\n");

        aGenJava.append(" *      Add: ").append(
                aFuncPage.getString("pxCreateOpName"));
        aGenJava.append(" (").append(
                aFuncPage.getString("pxCreateOperator"));
        aGenJava.append(" [").append(
                aFuncPage.getString("pxCreateSystemID"));
        aGenJava.append("]) ").append(
                aFuncPage.getString("pxCreateDateTime"));
        aGenJava.append("<br>\n");

        theText = aFuncPage.getString("pxUpdateDateTime");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" *   Update: ").append(
                    aFuncPage.getString("pxUpdateOpName"));
            aGenJava.append(" (").append(
                    aFuncPage.getString("pxUpdateOperator"));
            aGenJava.append(" [").append(
                    aFuncPage.getString("pxUpdateSystemID"));
            aGenJava.append("]) ").append(
                    aFuncPage.getString("pxUpdateDateTime"));
            aGenJava.append("<br>\n");
        }

        theText = aFuncPage.getString("pxMoveImportDateTime");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * Imported: ").append(
                    aFuncPage.getString("pxMoveImportOperName"));
            aGenJava.append(" (").append(
                    aFuncPage.getString("pxMoveImportOperId"));
            aGenJava.append(" [").append(
                    aFuncPage.getString("pxMoveFromSystem"));
            aGenJava.append("]) ").append(
                    aFuncPage.getString("pxMoveImportDateTime"));
            aGenJava.append("<br>\n");
        }

        theText = aFuncPage.getString("pxMoveOriginalRuleSet");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * Original: RuleSet ").append(
                    aFuncPage.getString("pxMoveOriginalRuleSet"));
            aGenJava.append(" ").append(
                    aFuncPage.getString("pxMoveOriginalRuleSetVersion"));
            aGenJava.append("<P>\n");
        }

        // parameter list
        ClipboardProperty paramDefProp = aFuncPage
                .getProperty(".pyParametersDefinition");

        // Only parameters with both name and type are documented; mode and usage are added only
        // when a passing mode is set, and usage only when non-empty.
        Iterator paramIter = paramDefProp.iterator();
        while (paramIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) paramIter.next())
                    .getPageValue();

            String paramName = paramPage.getString(".pyParameterName");
            String paramType = paramPage.getString(".pyParameterType");
            String passingMode = paramPage.getString(".pyParameterMode");
            String paramUsage = paramPage.getString(".pyParameterUsage");
            if (paramName.length() > 0 && paramType.length() > 0) {
                // pyParmaterUsage will not be there for old API function
                aGenJava.append(" * @param ").append(paramName);
                if (passingMode != null && passingMode.length() != 0) {
                    aGenJava.append(" , ").append("passing mode - ").append(
                            passingMode).append(" , ");
                    if(paramUsage!=null && paramUsage.length() > 0)
                    aGenJava.append("Usage ").append(paramUsage);
                }
                aGenJava.append(". \n");
            }

        }

        // return type
        String returnType = aFuncPage.getString(".pyReturnType");
        // Raw return type text, not the mapped Java type.
        aGenJava.append(" * @return ").append(returnType).append("\n");

        // exception list
        ClipboardProperty exDefProp = aFuncPage
                .getProperty(".pyThrowsException");

        Iterator exIter = exDefProp.iterator();
        while (exIter.hasNext()) {
            ClipboardPage exPage = ((ClipboardProperty) exIter.next())
                    .getPageValue();
            String exception = exPage.getString(".pyException");
            if (exception.length() > 0)
                aGenJava.append(" * @throws ").append(exception).append("\n");
        }

        aGenJava.append(" */\n");
    }

    /**
     * generate the copyright header of a generated class
     */
    private void generateCopyRightForLibraryClass(StringBuffer aGenJava) {
        // The header text comes from PRCodeConstants and is shared by library classes and the
        // locator.
        aGenJava.append(PRCodeConstants.sCopyright.toString());
    }

    /**
     * generate javadoc for the library class
     */
    private void generateJavadocForLibraryClass(ClipboardPage aLibPage,
            StringBuffer aGenJava) {
        // Same layout as the function javadoc but without parameter, return and exception tags.
        String theText = null;

        aGenJava.append("/**\n");
        // header uses label (if avail)
        boolean haveFirstSentence = false;
        theText = aLibPage.getString("pyLabel");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!theText.endsWith("."))
                aGenJava.append('.');
            haveFirstSentence = true;
            aGenJava.append("\n * <p>\n");
        }
        // and then the description...

        theText = aLibPage.getString("pyDescription");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence) {
                if (!theText.endsWith("."))
                    aGenJava.append('.');
                haveFirstSentence = true;
            }
            aGenJava.append("\n * <p>\n");
        }

        // and then the Usage...
        theText = aLibPage.getString("pyUsage");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence) {
                if (!theText.endsWith("."))
                    aGenJava.append('.');
                haveFirstSentence = true;
            }
            aGenJava.append("\n * <p>\n");
        }

        aGenJava.append(" * RuleSet ").append(
                aLibPage.getString("pyRuleSet"));
        aGenJava.append(" ").append(aLibPage.getString("pyRuleSetVersion"));
        aGenJava.append("\n * <P>\n");

        aGenJava.append(" *      Add: ").append(
                aLibPage.getString("pxCreateOpName"));
        aGenJava.append(" (").append(aLibPage.getString("pxCreateOperator"));
        aGenJava.append(" [").append(aLibPage.getString("pxCreateSystemID"));
        aGenJava.append("]) ").append(aLibPage.getString("pxCreateDateTime"));
        aGenJava.append("<br>\n");

        theText = aLibPage.getString("pxUpdateDateTime");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" *   Update: ").append(
                    aLibPage.getString("pxUpdateOpName"));
            aGenJava.append(" (").append(
                    aLibPage.getString("pxUpdateOperator"));
            aGenJava.append(" [").append(
                    aLibPage.getString("pxUpdateSystemID"));
            aGenJava.append("]) ")
                    .append(aLibPage.getString("pxUpdateDateTime"));
            aGenJava.append("<br>\n");
        }

        theText = aLibPage.getString("pxMoveImportDateTime");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * Imported: ").append(
                    aLibPage.getString("pxMoveImportOperName"));
            aGenJava.append(" (").append(
                    aLibPage.getString("pxMoveImportOperId"));
            aGenJava.append(" [").append(
                    aLibPage.getString("pxMoveFromSystem"));
            aGenJava.append("]) ").append(
                    aLibPage.getString("pxMoveImportDateTime"));
            aGenJava.append("<br>\n");
        }

        theText = aLibPage.getString("pxMoveOriginalRuleSet");
        if ((theText != null) && (theText.length() > 0)) {
            aGenJava.append(" * Original: RuleSet ").append(
                    aLibPage.getString("pxMoveOriginalRuleSet"));
            aGenJava.append(" ").append(
                    aLibPage.getString("pxMoveOriginalRuleSetVersion"));
            aGenJava.append("<br>\n");
        }

        aGenJava.append(" */\n");
    }

    /**
     * Appends one condition page to pyCondition of a list query page; getAllFunctionVersions and
     * getAllLibraries use it for equality filters on ruleset and library name.
     */
    private void addListCondition(String aProperty, String aOperation,
            String aValue1, ClipboardPage aListPage) {
        ClipboardProperty conditionListProperty = aListPage
                .getProperty("pyCondition");
        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", aProperty);
        nameConditionPage.putString("pyConditionOperation", aOperation);
        nameConditionPage.putString("pyConditionValue1", aValue1);
        conditionListProperty.add(nameConditionPage);
    }

    /**
     * Appends one sort key to pyOrderBy; the direction is passed as text such as "ascending".
     */
    private void addOrderCondition(String aColumnName, String aDirection,
            ClipboardPage aListPage) {
        ClipboardProperty conditionListProperty = aListPage
                .getProperty("pyOrderBy");
        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-OrderBy");
        nameConditionPage.putString("pyColumnName", aColumnName);
        nameConditionPage.putString("pyDirection", aDirection);
        conditionListProperty.add(nameConditionPage);
    }

    /**
     * Check compares the last function processed with the new function
     * accessed.
     * 
     */
    protected boolean isNewFunction(ClipboardPage aFuncPage) {
        // The first function of a library never starts a new group; it becomes the group's first
        // member and names the group.
        if (mLastFuncPage == null) {
            mLastFuncPage = ClipboardPageFactory.acquire();
            mLastFuncPage.replace(aFuncPage);
            mCurFuncName = aFuncPage.getString(".pyMethodName");
            return false;
        }
        // Groups are compared by pyFunctionName, not method name, so "toUpper--A" and "toUpper--B"
        // form separate groups with the same method name, and that clash is what the "__" suffixes
        // in generateOneFunction resolve.
        String prevFuncName = mLastFuncPage.getString(".pyFunctionName");
        String curFuncName = aFuncPage.getString(".pyFunctionName");
        if (prevFuncName.equals(curFuncName)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get the imports from the library
     */
    protected void getImportsFromLibrary(ClipboardPage aLibPage) {
        // Cleans each pyUsePackage entry: " java.util.Date ;; " becomes "java.util.Date" after
        // trimming and stripping trailing semicolons; empty results and duplicates are skipped.
        ClipboardProperty importDefProp = aLibPage
                .getProperty(".pyUsePackage");

        Iterator importsIter = importDefProp.iterator();
        while (importsIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) importsIter.next())
                    .getPageValue();

            String packageName = paramPage.getString(".pyJavaPackageName");
            if (packageName != null) {
                packageName = packageName.trim();
                while (packageName.endsWith(";")) {
                    int len = packageName.length();
                    packageName = packageName
                            .substring(0, len > 0 ? len - 1 : 0).trim();
                }
                if (packageName.length() != 0) {
                    if (!mImportList.contains(packageName))
                        mImportList.add(packageName);
                }
            }
        }
    }

    /**
     * generates the stub function, plus an old API stub when needed
     */
    protected void generateStubFunction(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // One stub per needed style, mirroring generateOneFunction: an old-style stub only when
        // the function uses object types, then always the new-style one.
        if (needOldAPIFunction(aFuncPage))
            generateStubFunction(aFuncPage, aGenJava, API_OLD);
        generateStubFunction(aFuncPage, aGenJava, API_NEW);
    }

    /**
     * method that is used to generate a stub function
     */
    protected void generateStubFunction(ClipboardPage aFuncPage,
            StringBuffer aGenJava, int aAPIType) {
        // A stub is javadoc, declaration and delegating body, closed here like a normal function.
        generateJavadocForStubFunction(aFuncPage, aGenJava, aAPIType);
        generateStubFunctionDeclaration(aFuncPage, aGenJava, aAPIType);
        generateStubJavaBody(aFuncPage, aGenJava, aAPIType);
        aGenJava.append("\n}\n\n"); // end of the function.
    }

    /**
     * Generate javadoc for the stub function
     */
    protected void generateJavadocForStubFunction(ClipboardPage aFuncPage,
            StringBuffer aGenJava, int aAPIType) {

        // Unlike generateJavadocForLibraryFunction, usage text is written whenever a passing mode
        // is set, even when it is empty.
        aGenJava.append("/**\n * ");
        aGenJava.append(
                "Stub Function used to delegate function calls to the actual \n * ")
                .append("function.\n");

        // parameter list
        ClipboardProperty paramDefProp = aFuncPage
                .getProperty(".pyParametersDefinition");

        Iterator paramIter = paramDefProp.iterator();
        while (paramIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) paramIter.next())
                    .getPageValue();

            String paramName = paramPage.getString(".pyParameterName");
            String paramType = paramPage.getString(".pyParameterType");
            String passingMode = paramPage.getString(".pyParameterMode");
            String paramUsage = paramPage.getString(".pyParameterUsage");
            if (paramName.length() > 0 && paramType.length() > 0) {
                aGenJava.append(" * @param ").append(paramName);
                if (passingMode != null && passingMode.length() != 0) {
                    aGenJava.append(" , ").append("passing mode - ").append(
                            passingMode).append(" , ");
                    aGenJava.append("Usage ").append(paramUsage);
                }
                aGenJava.append(". \n");
            }
        }

        // return type
        String returnType = aFuncPage.getString(".pyReturnType");
        aGenJava.append(" * @return ").append(returnType).append("\n");

        // exception list
        ClipboardProperty exDefProp = aFuncPage
                .getProperty(".pyThrowsException");

        Iterator exIter = exDefProp.iterator();
        while (exIter.hasNext()) {
            ClipboardPage exPage = ((ClipboardProperty) exIter.next())
                    .getPageValue();
            String exception = exPage.getString(".pyException");
            if (exception.length() > 0)
                aGenJava.append(" * @throws ").append(exception).append("\n");
        }
        aGenJava.append(" */\n");
    }

    /**
     * Generate the stub function declaration based on the original API for old
     * API functions and the new API for the new functions
     */
    protected void generateStubFunctionDeclaration(ClipboardPage aFuncPage,
            StringBuffer aGenJava, int aAPIType) {
        String returnType;
        // Stubs carry the bare method name, so they are the entry points that callers and
        // old-style wrappers call.
        String functionName = aFuncPage.getString(".pyMethodName");
        returnType = aFuncPage.getString(".pyReturnType");
        aGenJava.append("public static final ");
        if (aAPIType == API_NEW) {
            if ("Activity".equals(returnType)
                    || "Pega.Activity".equals(returnType))
                aGenJava.append("PublicAPI");
            else if ("Page".equals(returnType))
                aGenJava.append("ClipboardPage");
            else if ("Pega.Page".equals(returnType))
                aGenJava.append("ClipboardPage");
            else if ("Property".equals(returnType))
                aGenJava.append("ClipboardProperty");
            else if ("Pega.Property".equals(returnType))
                aGenJava.append("ClipboardProperty");
            else if (returnType.length() == 0)
                aGenJava.append("void");
            else
                aGenJava.append(returnType);

        } else {
            if (returnType.length() == 0)
                aGenJava.append("void");
            else
                aGenJava.append(returnType);
        }
        aGenJava.append(" ").append(getFunctionName(functionName, "", true))
                .append("(");
        // Null descriptor and null map mean stubs never add signatures to the query table.
        generateFunctionArguments(aFuncPage, aGenJava, null, null, aAPIType);

        aGenJava.append(") ");

        // The stub's throws clause is the last declared function's exceptions plus
        // LibraryFunctionNotFoundException.
        generateStubFunctionExceptions(aFuncPage, aGenJava);

        aGenJava.append("{\n\n");

    }

    /**
     * Method to generate the java body of a stub function. Should be the old
     * API for the old API functions and the new API body for the new API
     * function
     */

    protected void generateStubJavaBody(ClipboardPage aFuncPage,
            StringBuffer aGenJava, int aAPIType) {
        // Any value other than API_OLD gets the dispatching new-style body.
        if (aAPIType == API_OLD) {
            generateOldJavaBodyForStub(aFuncPage, aGenJava);
        } else {
            generateNewJavaBodyForStub(aFuncPage, aGenJava);
        }
    }

    /**
     * Generate body for stub function that uses old api and delegates it
     * to the function of the same name.
     */
    protected void generateOldJavaBodyForStub(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // Same conversions as generateOldJavaBody; the unversioned call resolves to the new-style
        // stub overload, which then picks a version.
        String returnType = aFuncPage.getString(".pyReturnType");
        String functionName = aFuncPage.getString(".pyMethodName");
        StringBuffer parameterList = new StringBuffer(512);
        String publicAPIName = "NeedPublicAPIParameter";

        ClipboardProperty paramDefProp = aFuncPage
                .getProperty(".pyParametersDefinition");
        // Update the parameter list from the method signature
        Iterator paramIter = paramDefProp.iterator();
        while (paramIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) paramIter.next())
                    .getPageValue();

            String paramName = paramPage.getString(".pyParameterName");
            String paramType = paramPage.getString(".pyParameterType");
            if (paramName.length() > 0 && paramType.length() > 0) {
                if ("Activity".equals(paramType)
                        || "Pega.Activity".equals(paramType)) {
                    publicAPIName = paramName;
                    parameterList.append(paramName).append(".getPublicAPI()");
                } else if ("Page".equals(paramType)
                        || "Pega.Page".equals(paramType)) {
                    parameterList.append(paramName).append("_V3");
                    aGenJava.append("ClipboardPage ").append(paramName)
                            .append("_V3 = null;\n");
                    aGenJava.append("if (").append(paramName).append(
                            " != null) {\n").append(paramName).append(
                            "_V3 = ").append(paramName).append(
                            ".getRefPage();\n}\n");
                } else if ("Property".equals(paramType)
                        || "Pega.Property".equals(paramType)) {
                    parameterList.append(paramName).append("_V3");
                    aGenJava.append("ClipboardProperty ").append(paramName)
                            .append("_V3 = null;\n");
                    aGenJava.append("if (").append(paramName).append(
                            " != null) {\n").append(paramName).append(
                            "_V3 = ").append(paramName).append(
                            ".getClipboardProperty();\n}\n");
                } else if ("BuildStream".equals(paramType)) {
                    parameterList.append(paramName).append(".getTools()");
                } else
                    parameterList.append(paramName);

                if (paramIter.hasNext()) {
                    parameterList.append(", ");
                }
            }
        }

        if (returnType.length() > 0 && (!"void".equals(returnType)))
            aGenJava.append("return ");

        boolean returnConstructor = false;

        if (("Page".equals(returnType)) || ("Pega.Page".equals(returnType))) {
            returnConstructor = true;
            aGenJava.append("new Page(").append(publicAPIName).append(
                    ".getPublicAPI(), ");
        }

        aGenJava.append(functionName).append("(").append(
                parameterList.toString());

        if (returnConstructor) {
            aGenJava.append(')');
        }
        // end statement
        aGenJava.append(");\n");

    }

    /**
     * Generates the body of a new API stub function, which calls the function
     * version closest to the caller's ruleset version.
     */
    protected void generateNewJavaBodyForStub(ClipboardPage aFuncPage,
            StringBuffer aGenJava) {
        // For versions 01-01-05 and 01-02-01 of toUpper(String s) returning String this emits a
        // closest-version lookup over toUpper_versions, then "if (curVersion.equals("01_01_05")) {
        // return toUpper01_01_05(s); } else if ... else { throw new
        // LibraryFunctionNotFoundException(...); }".
        String returnType = aFuncPage.getString(".pyReturnType");
        StringBuffer params = new StringBuffer(512);
        ClipboardProperty paramDefProp = aFuncPage
                .getProperty(".pyParametersDefinition");

        // Update the parameter list from the method signature
        Iterator paramIter = paramDefProp.iterator();
        while (paramIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) paramIter.next())
                    .getPageValue();
            String paramName = paramPage.getString(".pyParameterName");
            // Every parameter name is passed through in declaration order, e.g. "s,n" after the
            // trailing comma is removed.
            params.append(paramName).append(",");
        }
        // remove last comma
        if (params.length() > 0)
            params.deleteCharAt(params.length() - 1);
        // A checked-out function dispatches on its locked ruleset when one is set.
        String ruleSetName = aFuncPage
                .getString("pxInstanceLockedRuleSet");
        if (ruleSetName == null || ruleSetName.equals(""))
            ruleSetName = aFuncPage.getString("pyRuleSet");
        // The generated stub fetches the current thread's public API object to find the closest
        // ruleset version for the caller.
        aGenJava
                .append("PegaAPI api = (PegaAPI) ThreadContainer.get().getPublicAPI();\n\n");
        aGenJava.append("\n");
        // Refers to the array named mCurFuncName + "_versions", which generateControlVariables
        // declares from the same mVersionMap key.
        aGenJava.append("String curVersion = api.getClosestRulesetVersion(\"")
                .append(ruleSetName).append("\", ").append(mCurFuncName)
                .append("_").append("versions);\n");
        // With no mVersionMap entry for the group, only the lookup statements are emitted and no
        // branches or throw follow.
        String[] curVerArray = (String[]) mVersionMap.get(mCurFuncName);
        if (curVerArray != null) {
            for (int i = 0; i < curVerArray.length; i++) {
                // Comparisons use the version with '-' replaced by '_', the form stored in the
                // version array.
                if (i == 0) {
                    aGenJava.append("if (curVersion.equals(\"").append(
                            curVerArray[i].replace('-', '_')).append(
                            "\")) {\n");
                } else {
                    aGenJava.append("else if (curVersion.equals(\"").append(
                            curVerArray[i].replace('-', '_')).append(
                            "\")) {\n");
                }

                if (returnType.length() > 0 && (!"void".equals(returnType)))
                    aGenJava.append("return ");
                // A "__" clash suffix is stripped so the calls name the real versioned methods;
                // this changes the field itself, so the throw message below also uses the stripped
                // name.
                if (mCurFuncName.indexOf("__") != -1) {
                    mCurFuncName = mCurFuncName.substring(0, mCurFuncName
                            .indexOf("__"));
                }
                aGenJava.append(mCurFuncName).append(
                        curVerArray[i].replace('-', '_')).append("(").append(
                        params).append(");\n");
                aGenJava.append("}\n");
            }
            // else stmt
            String libraryName = aFuncPage.getString(".pyLibraryName");
            oLog
                    .debug( //
                    "generateNewJavaBodyForStub() : Generating Default return statement");
            // Reached at runtime when the closest version is none of this group's versions.
            aGenJava.append("else {\n");
            aGenJava
                    .append(
                            "    throw new LibraryFunctionNotFoundException(\"User has no access to any version of function \\'")//
                    .append(mCurFuncName).append("\\' ")//
                    .append("defined in \\'").append(libraryName).append(
                            "_").append(ruleSetName).append("\\'").append(
                            "\");").append("}\n");
        }
    }

    /**
     * method to get function name with all the characters for mathod name in
     * the acceptable format.
     */
    protected String getFunctionName(String aFunctionName, String aVersion,
            boolean bStub) {
        // Stubs keep the bare name; otherwise the version is appended with '-' replaced by '_',
        // e.g. "toUpper" and "01-01-02" give "toUpper01_01_02".
        if (bStub)
            return aFunctionName;
        return aFunctionName + aVersion.replace('-', '_');
    }

    /**
     * generate the Version list for a function
     */
    protected void generateControlVariables(ClipboardPage aLibPage,
            StringBuffer aGenJava) {
        // Emits one sorted array per group, e.g. versions {"01-02-01", "01-01-05"} under "toUpper"
        // give toUpper_versions = {"01_01_05","01_02_01"}.
        Iterator funcKeys = mVersionMap.keySet().iterator();
        while (funcKeys.hasNext()) {
            String key = (String) funcKeys.next();
            // A key containing "--" is cut before it, and the shortened key is used both for the
            // array name and for the lookup below.
            if (key.indexOf("--") != -1) {
                key = key.substring(0, key.indexOf("--"));
            }
            String[] versionList = (String[]) mVersionMap.get(key);
            aGenJava.append("/** Version list array */\n");
            aGenJava.append("private static final String[] ").append(key)
                    .append("_versions = {");

            if (versionList != null) {
                // Sort the version ids
                // for pretty printing. =)
                Arrays.sort(versionList);
                for (int i = 0; i < versionList.length; i++) {
                    aGenJava.append("\"");
                    aGenJava.append(versionList[i].replace('-', '_'));
                    aGenJava.append("\"");
                    aGenJava.append(",");
                }
            } else {
                aGenJava
                        .append(
                                "/* bad library definition occurred here - null versionList */ \"\",");
                oLog.error("Bad library definition: " + key);
            }
            // Removes the trailing comma written after the last version.
            aGenJava.deleteCharAt(aGenJava.length() - 1);
            aGenJava.append("};\n");
        }
        aGenJava.append("\n");
    }

    /**
     * Internal method for getAllFunctionVersions(). Keeps the first function
     * definition and moves on to the second one.
     * 
     * @param remains
     *            the property collecting the kept definitions.
     * @param firstPage
     *            the function definition to keep
     * @param secondPage
     *            the function definition to compare next
     * @return the page which should be compared to
     */
    private ClipboardPage settleOn(ClipboardProperty remains,
            ClipboardPage firstPage, ClipboardPage secondPage) {
        // Appends firstPage to the kept list and returns secondPage, which becomes the page
        // compared next.
        if (oLog.isDebugEnabled())
            oLog.debug("Settled on "
                    + firstPage.getString(".pyLibraryName") + "("
                    + firstPage.getString(".pyRuleSet") + ")."
                    + firstPage.getString(".pyMethodName") + " V"
                    + firstPage.getString(".pyRuleSetVersion") + "["
                    + firstPage.getString(".pyRuleAvailable") + "]");

        // append to the end of the list
        remains.add(remains.size() + 1, firstPage);
        return secondPage;
    }

    /**
     * returns property list (from pxResults standard properties), containing
     * every version of a function by a specific ruleset and library name.
     * 
     * @param aRuleSetname
     *            the ruleset name to search for
     * @param aLibraryName
     *            the library name to search for
     */
    public ClipboardProperty getAllFunctionVersions(String aRuleSetname,
            String aLibraryName) {

        // Lists the library's function records sorted by function name and then version, merges
        // duplicate versions, drops unavailable and listed broken records, and returns the
        // survivors in pxResults; null when either name is null or nothing is found.
        int resultCount = 0;
        if (aRuleSetname != null && aLibraryName != null) {
            ClipboardPage functionList = mThread.createPage("Code-Pega-List", "");
            functionList.putString("pyObjClass", "Rule-Utility-Function");
            functionList.putString("pyMaxRecords", "0");

            // Restricts the list to one library in one ruleset.
            addListCondition("pyLibraryName", "=", aLibraryName, functionList);
            addListCondition("pyRuleSet", "=", aRuleSetname, functionList);

            // Sorting keeps all versions of a function adjacent and ascending, which the pairwise
            // scan below relies on.
            addOrderCondition("pyFunctionName", "ascending", functionList);
            addOrderCondition("pyRuleSetVersion", "ascending", functionList);

            try {
                // A list error leaves resultCount at 0, so the method warns that no functions were
                // found and returns null.
                resultCount = mThread.getDatabase().list(functionList, false);

            } catch (Exception e) {
                oLog.error("Error getting list of functions", e);
            }
            if (resultCount > 0) {
                if (oLog.isInfoEnabled())
                    oLog.info("Generating Library " + aLibraryName + "("
                            + aRuleSetname + ") with " + resultCount
                            + " defined functions.");

                ClipboardProperty functionResults = functionList
                        .getProperty(".pxResults");

                // this is done to ease generation of the unavailable items from
                // the list
                ClipboardProperty remains = functionList
                        .getProperty(".pxRemains");

                ClipboardPage firstPage = null;
                ClipboardPage secondPage = null;
                ClipboardPage finalPage = null;
                Iterator functionIter = null;
                int countOfBugfixes = 0;

                functionIter = functionResults.iterator();
                firstPage = ((ClipboardProperty) functionIter.next())
                        .getPageValue();
                setFunctionName(firstPage);

                // Compares neighbours pairwise; each step either keeps firstPage and moves on or
                // merges two records of the same version into one.
                if (resultCount > 1) {
                    do {
                        secondPage = ((ClipboardProperty) functionIter.next())
                                .getPageValue();
                        finalPage = firstPage;
                        setFunctionName(secondPage);

                        // same library, ruleset and function name
                        if (firstPage.getString(".pyLibraryName").equals(
                                secondPage.getString(".pyLibraryName"))
                                && firstPage.getString(".pyRuleSet").equals(
                                        secondPage.getString(".pyRuleSet"))
                                && firstPage.getString(".pyFunctionName")
                                        .equals(
                                                secondPage
                                                        .getString(".pyFunctionName"))) {

                            // compare versions
                            String firstVer = firstPage
                                    .getString(".pyRuleSetVersion");
                            String secondVer = secondPage
                                    .getString(".pyRuleSetVersion");
                            // Versions compare in two parts: the first five characters ("03-02" in
                            // "03-02-11"), then characters 6 to 7; "03-02-11" and "03-02-07" share
                            // "03-02" and compare "11" with "07", giving 1.
                            if (firstVer.regionMatches(0, secondVer, 0, 5)) {
                                // ruleset-release and ruleset-version partial
                                // match - use the minor version!!
                                int match = firstVer.substring(6, 8).compareTo(
                                        secondVer.substring(6, 8));
                                // compareTo does not return simply -1, 0 or 1
                                match = (match > 0) ? 1 : (match < 0) ? -1 : 0;
                                // Case -1 falls through into case 1, so any differing version
                                // keeps firstPage and advances; only identical versions reach case
                                // 0.
                                switch (match) {
                                case -1:
                                    // secondPage is newer
                                case 1: // firstPage is newer
                                    finalPage = settleOn(remains, firstPage,
                                            secondPage);
                                    break;

                                case 0: // two choices - use the most recently
                                    // created.
                                    oLog
                                            .warn("Found two identical function versions in "
                                                    + aLibraryName
                                                    + "("
                                                    + aRuleSetname
                                                    + ") - use the newest...");
                                    // Of two identical versions, the one whose pxCreateDateTime
                                    // text sorts later is kept and the other dropped; each merge
                                    // is counted in countOfBugfixes.
                                    if (firstPage.getString(".pxCreateDateTime")
                                            .compareTo(
                                                    secondPage
                                                            .getString(".pxCreateDateTime")) > 0) {
                                        finalPage = firstPage;
                                        oLog.warn("\tPicking : '"
                                                + firstPage
                                                        .getString(".pzInsKey"));
                                    } else {
                                        finalPage = secondPage;
                                        oLog.warn("\tPicking : '"
                                                + secondPage
                                                        .getString(".pzInsKey"));
                                    }
                                    countOfBugfixes++;
                                    break;
                                }
                            } else {
                                // versions don't match, so leave first in list
                                // and advance the second.
                                finalPage = settleOn(remains, firstPage,
                                        secondPage);
                            }
                        } else {
                            // function name doesn't match, so leave first in
                            // list and advance the second.
                            finalPage = settleOn(remains, firstPage, secondPage);
                        }
                        // After settleOn this is the next record; after a merge it is the chosen
                        // record, which is compared against the following one.
                        firstPage = finalPage;
                    } while (functionIter.hasNext());

                    // The loop only adds the first page of each pair to remains. The page left
                    // from the last comparison, whether advanced to or kept by a merge, is still
                    // pending and is added here.
                    if (firstPage != null) {
                        settleOn(remains, firstPage, null);
                    }
                } else if (resultCount == 1) {
                    settleOn(remains, firstPage, null);
                }

                // Second pass over the kept records, rebuilding pxResults from them.
                functionIter = remains.iterator();
                resultCount = remains.size();
                // reset the items
                functionResults.clearValue();
                int countOfUnavailable = 0;
                int countOfBroken = 0;

                if (resultCount >= 1) {
                    do {
                        firstPage = ((ClipboardProperty) functionIter.next())
                                .getPageValue();

                        boolean bAvail = isFunctionAvailable(firstPage, true);
                        if (bAvail) {
                            // Only delete known broken functions at this point.
                            boolean deletedFunction = false;
                            // Drops two specific method, library, ruleset and version combinations
                            // named in the code even when they are available, counting them as
                            // broken.
                            if ("randomTrueGenerator".equals(firstPage
                                    .getString(".pyMethodName"))) {

                                if ("Pega-ProCom".equals(firstPage
                                        .getString(".pyRuleSet"))
                                        && "03-01-01".equals(firstPage
                                                .getString(".pyRuleSetVersion"))
                                        && ("Default".equals(firstPage
                                                .getString(".pyLibraryName")) || "Flow"
                                                .equals(firstPage
                                                        .getString(".pyLibraryName")))) {
                                    deletedFunction = true;
                                }
                            } else if ("getRuleSetHandles".equals(firstPage
                                    .getString(".pyMethodName"))) {
                                if ("Move".equals(firstPage
                                        .getString(".pyLibraryName"))
                                        && "Pega-RULES".equals(firstPage
                                                .getString(".pyRuleSet"))
                                        && "03-02-11".equals(firstPage
                                                .getString(".pyRuleSetVersion"))) {
                                    deletedFunction = true;
                                }
                            }
                            if (deletedFunction) {
                                if (oLog.isDebugEnabled())
                                    oLog.debug("Dropping known broken function: "
                                            + firstPage
                                                    .getString(".pyLibraryName")
                                            + "("
                                            + firstPage.getString(".pyRuleSet")
                                            + ")."
                                            + firstPage
                                                    .getString(".pyMethodName")
                                            + " V"
                                            + firstPage
                                                    .getString(".pyRuleSetVersion"));
                                countOfBroken++;
                                bAvail = false;
                            }
                        }
                        if (bAvail) {
                            functionResults.add(functionResults.size() + 1,
                                    firstPage);
                        } else
                            countOfUnavailable++;

                    } while (functionIter.hasNext());
                }
                // countOfUnavailable includes the broken records counted in countOfBroken.
                if (oLog.isInfoEnabled()) {
                    oLog.info("Finished generating Library " + aLibraryName
                            + "(" + aRuleSetname + ") with "
                            + functionResults.size() + " available rules.");
                    oLog.info("\tgenerated " + functionResults.size()
                            + " available methods.");
                    if (countOfBroken > 0) {
                        oLog.info("\tDropped " + countOfUnavailable
                                + " rules that were not Available or Ready"
                                + " (includes " + countOfBroken
                                + " broken rules).");
                    } else {
                        oLog.info("\tDropped " + countOfUnavailable
                                + " rules that were not Available or Ready.");
                    }
                    oLog.info("\tDropped " + countOfBugfixes
                            + " rules that were in superceded interim versions.");
                }
                return functionResults;
            } else {
                oLog.warn("No functions found for library: " + aLibraryName
                        + " (" + aRuleSetname + ")");
            }
        }
        return null;
    }

    /**
     * Loads the specified Rule-Utility-Library instance from the database.
     * 
     * @return a page representing the specified library. null returned if error
     *         occurs.
     */
    public ClipboardPage getLibrary(String aRuleSetName, String aLibraryName) {
        // Returns null at once for null or blank names; otherwise opens the library record, with a
        // database error logged and returned as null.
        ClipboardPage libPage = null;
        if (aRuleSetName == null || aRuleSetName.trim().length() == 0
                || aLibraryName == null
                || aLibraryName.trim().length() == 0) {
            return null;
        }
        StringMap theKeys = new HashStringMap();
        theKeys.putString("pyRuleSet", aRuleSetName);
        theKeys.putString("pyLibraryName", aLibraryName);
        theKeys.putString("pxObjClass", "Rule-Utility-Library");
        try {
            libPage = mThread.getDatabase().open(theKeys, false);
        } catch (DatabaseException de) {
            oLog.error("Error loading Rule-Utility-Library instance from database",
                            de);
            libPage = null;
        }
        return libPage;
    }

    /**
     * returns property list (from pxResults standard properties), containing
     * every Rule-Utility-Function entry in the passed ruleset.
     * 
     * @param aRuleSetName
     *            the ruleset name to search for
     */
    public ClipboardProperty getAllLibraries(String aRuleSetName) {
        // Lists the function records, not library records, of one ruleset, 1000 rows per call
        // while pxMore is "true"; a list error stops the loop and whatever pxResults holds is
        // returned.
        if (aRuleSetName != null && aRuleSetName.trim().length() != 0) {
            ClipboardPage libPage = mThread.createPage("Code-Pega-List", "");
            libPage.putString("pyObjClass", "Rule-Utility-Function");
            libPage.putString("pyMaxRecords", "1000");
            addListCondition("pyRuleSet", "=", aRuleSetName, libPage);

            do {
                try {
                    mThread.getDatabase().list(libPage, false);
                } catch (Exception e) {
                    oLog.error("Error getting list of functions", e);
                    break;
                }
            } while ("true".equalsIgnoreCase(libPage.getString("pxMore")));

            ClipboardProperty cp = libPage.getProperty(".pxResults");
            return cp;
        }
        return null;
    }

    /**
     * generate the imports for a given function
     */
    private void generateImportsFromFunction(ClipboardPage aFuncPage) {
        // Each entry of the function's pyJavaPackageName list is cleaned like the library imports,
        // trimmed and stripped of trailing semicolons, and added once.
        ClipboardProperty importDefProp = aFuncPage
                .getProperty(".pyJavaPackageName");

        Iterator importsIter = importDefProp.iterator();
        while (importsIter.hasNext()) {
            ClipboardPage paramPage = ((ClipboardProperty) importsIter.next())
                    .getPageValue();

            String packageName = paramPage.getString(".pyJavaPackageName");
            if (packageName != null) {
                packageName = packageName.trim();
                while (packageName.endsWith(";")) {
                    int len = packageName.length();
                    packageName = packageName
                            .substring(0, len > 0 ? len - 1 : 0).trim();
                }
                if (packageName.length() != 0) {
                    if (!mImportList.contains(packageName))
                        mImportList.add(packageName);
                }
            }
        }
    }

    /**
     * Generates a query function that always returns null, for libraries
     * without functions.
     */
    private void generateQueryFunctionShell(StringBuffer aGenJava) {
        // Generated for libraries without registered functions, so the locator finds no candidates
        // in them.
        aGenJava.append("/**\n * Function Variation Accessor\n */\n\n");
        aGenJava.append("\n");

        aGenJava.append("\tpublic static List queryFunctionByName( String aFunctionKey ) {\n");
        aGenJava.append("\t\treturn null;\n");
        aGenJava.append("\t}\n");
        aGenJava.append("\n");
    }

    /**
     * Generates the static table of function signatures and the query
     * function reading it.
     */
    private void generateQueryFunction(StringBuffer aGenJava, Map aFunctions) {
        // Emits the static signature table and its accessor: mFunctionsList maps "method:count" to
        // a list of signatures, each a list of String[4] whose first entry is the return type.
        aGenJava.append("\n");
        aGenJava.append("/**\n");
        aGenJava.append(" * Function Variation Initializer\n");
        aGenJava.append(" * *foobar*\n");
        aGenJava
                .append(" * Implemented as a Static initializer for a static final HashMap\n");
        aGenJava.append(" */\n");

        aGenJava.append("\n");
        // Known type names are emitted as shared constants that the table entries below refer to.
        aGenJava.append("\tstatic final String intType = \"int\";");
        aGenJava.append("\tstatic final String byteType = \"byte\";");
        aGenJava.append("\tstatic final String charType = \"char\";");
        aGenJava.append("\tstatic final String longType = \"long\";");
        aGenJava.append("\tstatic final String voidType = \"void\";");
        aGenJava.append("\tstatic final String dateType = \"Date\";");
        aGenJava.append("\tstatic final String pageType = \"Page\";");
        aGenJava.append("\tstatic final String shortType = \"short\";");
        aGenJava.append("\tstatic final String floatType = \"float\";");
        aGenJava.append("\tstatic final String doubleType = \"double\";");
        aGenJava.append("\tstatic final String stringType = \"String\";");
        aGenJava.append("\tstatic final String booleanType = \"boolean\";");
        aGenJava.append("\tstatic final String datetimeType = \"DateTime\";");
        aGenJava.append("\tstatic final String propertyType = \"Property\";");
        aGenJava.append("\tstatic final String activityType = \"Activity\";");
        aGenJava.append("\tstatic final String timeofdayType = \"TimeOfDay\";");
        aGenJava.append("\tstatic final String publicapiType = \"PublicAPI\";");
        aGenJava.append("\tstatic final String buildstreamType = \"BuildStream\";");
        aGenJava.append("\tstatic final String stringbufferType = \"StringBuffer\";");
        aGenJava.append("\tstatic final String clipboardpageType = \"ClipboardPage\";");
        aGenJava.append("\tstatic final String clipboardpropertyType = \"ClipboardProperty\";");
        aGenJava.append("\tstatic final String clipboardpropertyCollectionType = \"ClipboardPropertyCollection\";");
        aGenJava.append("\tstatic final String streambuildertoolkitType = \"StreamBuilderToolKit\";");

        aGenJava.append("\n");
        aGenJava.append("\tstatic final String pegaTextType = \"Text\";");
        aGenJava
                .append("\tstatic final String pegaIdentifierType = \"Identifier\";");
        aGenJava.append("\tstatic final String pegaPasswordType = \"Password\";");
        aGenJava.append("\tstatic final String pegaDateTimeType = \"DateTime\";");
        aGenJava.append("\tstatic final String pegaDateType = \"Date\";");
        aGenJava
                .append("\tstatic final String pegaTimeOfDayType = \"TimeOfDay\";");
        aGenJava
                .append("\tstatic final String pegaTrueOrFalseType = \"TrueOrFalse\";");
        aGenJava.append("\tstatic final String pegaNumberType = \"Number\";");
        aGenJava.append("\tstatic final String pegaDecimalType = \"Decimal\";");
        aGenJava.append("\tstatic final String pegaAmountType = \"Amount\";");

        aGenJava.append("\n");
        // Sized by the number of method names, not by the number of "method:count" keys stored.
        aGenJava
                .append("\tstatic final HashMap mFunctionsList = new HashMap(")
                .append(aFunctions.size()).append(");\n");
        aGenJava.append("\n");
        aGenJava.append("\tstatic {\n");

        aGenJava.append("\n");
        aGenJava.append("\tArrayList listOfLists = null;\n");
        aGenJava.append("\tArrayList listOfParameters = null;\n");
        aGenJava.append("\t\tString [] parameters = null;\n");
        aGenJava.append("\n");
        // Merges the signatures per method and parameter count, sorted by method name.
        Collection funcsCol = removeSignatureMapping(aFunctions).entrySet();

        Iterator funcIter = funcsCol.iterator();
        String mapKey = null;

        // Build the parameter arrays for the list
        while (funcIter.hasNext()) {

            Map.Entry funcItem = (Map.Entry) funcIter.next(); // key is the
            // method name

            aGenJava.append("\n");
            List funcInstanceList = (List) funcItem.getValue();
            Iterator funcInstanceIter = funcInstanceList.iterator();
            while (funcInstanceIter.hasNext()) {

                // grab all the lists separated by count values for each
                // function instance
                Map countedLists = (Map) funcInstanceIter.next();
                Collection countCol = countedLists.entrySet();
                Iterator setIter = countCol.iterator();
                while (setIter.hasNext()) {
                    Map.Entry setItem = (Map.Entry) setIter.next();
                    Iterator plIter = ((ArrayList) setItem.getValue())
                            .iterator();
                    // Keys such as "toUpper:1" must match the key the locator builds from the
                    // function name and parameter count.
                    mapKey = funcItem.getKey() + ":" + setItem.getKey();
                    aGenJava.append(
                            "\t\tlistOfLists = new ArrayList();\n").append(
                            "{\n");

                    /*
                     * name:count -> a list of lists of parameter types (the
                     * first entry is the return type for the function)
                     */
                    while (plIter.hasNext()) {
                        // One signature: the first descriptor is marked as the return type and the
                        // rest are parameters in declaration order.
                        ArrayList plItem = (ArrayList) plIter.next();
                        aGenJava.append(
                                "\t\tlistOfParameters = new ArrayList();\n")
                                .append("\t\t{\n");
                        boolean first = true;
                        Iterator listIter = plItem.iterator();
                        while (listIter.hasNext()) {
                            aGenJava.append("\t\tparameters = new String [4];");
                            if (first) {
                                first = false;
                                aGenJava
                                        .append(" // <-- This is the return type\n");
                            } else {
                                aGenJava.append("\n");
                            }

                            String[] listItem = (String[]) listIter.next();
                            String javaType = listItem[0];
                            String pegaType = listItem[1];
                            String pageClass = listItem[2];
                            String paramMode = listItem[3];

                            // Recognised Java type names use their constant; any other name is
                            // written as a string literal.
                            if (javaType.equals("int"))
                                aGenJava.append("\t\tparameters[0] = intType;\n");
                            else if (javaType.equals("byte"))
                                aGenJava
                                        .append("\t\tparameters[0] = byteType;\n");
                            else if (javaType.equals("char"))
                                aGenJava
                                        .append("\t\tparameters[0] = charType;\n");
                            else if (javaType.equals("long"))
                                aGenJava
                                        .append("\t\tparameters[0] = longType;\n");
                            else if (javaType.equals("void"))
                                aGenJava
                                        .append("\t\tparameters[0] = voidType;\n");
                            else if (javaType.equals("Date"))
                                aGenJava
                                        .append("\t\tparameters[0] = dateType;\n");
                            else if (javaType.equals("Page"))
                                aGenJava
                                        .append("\t\tparameters[0] = pageType;\n");
                            else if (javaType.equals("short"))
                                aGenJava
                                        .append("\t\tparameters[0] = shortType;\n");
                            else if (javaType.equals("float"))
                                aGenJava
                                        .append("\t\tparameters[0] = floatType;\n");
                            else if (javaType.equals("double"))
                                aGenJava
                                        .append("\t\tparameters[0] = doubleType;\n");
                            else if (javaType.equals("String"))
                                aGenJava
                                        .append("\t\tparameters[0] = stringType;\n");
                            else if (javaType.equals("boolean"))
                                aGenJava
                                        .append("\t\tparameters[0] = booleanType;\n");
                            else if (javaType.equals("DateTime"))
                                aGenJava
                                        .append("\t\tparameters[0] = datetimeType;\n");
                            else if (javaType.equals("Property"))
                                aGenJava
                                        .append("\t\tparameters[0] = propertyType;\n");
                            else if (javaType.equals("Activity"))
                                aGenJava
                                        .append("\t\tparameters[0] = activityType;\n");
                            else if (javaType.equals("TimeOfDay"))
                                aGenJava
                                        .append("\t\tparameters[0] = timeofdayType;\n");
                            else if (javaType.equals("PublicAPI"))
                                aGenJava
                                        .append("\t\tparameters[0] = publicapiType;\n");
                            else if (javaType.equals("BuildStream"))
                                aGenJava
                                        .append("\t\tparameters[0] = buildstreamType;\n");
                            else if (javaType.equals("StringBuffer"))
                                aGenJava
                                        .append("\t\tparameters[0] = stringbufferType;\n");
                            else if (javaType.equals("ClipboardPage"))
                                aGenJava
                                        .append("\t\tparameters[0] = clipboardpageType;\n");
                            else if (javaType.equals("ClipboardProperty"))
                                aGenJava
                                        .append("\t\tparameters[0] = clipboardpropertyType;\n");
                            else if (javaType
                                    .equals("ClipboardPropertyCollection"))
                                aGenJava
                                        .append("\t\tparameters[0] = clipboardpropertyCollectionType;\n");
                            else if (javaType.equals("StreamBuilderToolKit"))
                                aGenJava
                                        .append("\t\tparameters[0] = streambuildertoolkitType;\n");
                            else
                                aGenJava.append("\t\tparameters[0] = \"")
                                        .append(javaType).append("\" ;\n");

                            if (pegaType.equals("Text"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaTextType;\n");
                            else if (pegaType.equals("Identifier"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaIdentifierType;\n");
                            else if (pegaType.equals("Password"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaPasswordType;\n");
                            else if (pegaType.equals("DateTime"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaDateTimeType;\n");
                            else if (pegaType.equals("Date"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaDateType;\n");
                            else if (pegaType.equals("TimeOfDay"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaTimeOfDayType;\n");
                            else if (pegaType.equals("TrueOrFalse"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaTrueOrFalseType;\n");
                            else if (pegaType.equals("Number"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaNumberType;\n");
                            else if (pegaType.equals("Decimal"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaDecimalType;\n");
                            else if (pegaType.equals("Amount"))
                                aGenJava
                                        .append("\t\tparameters[1] = pegaAmountType;\n");
                            else
                                aGenJava
                                        .append(
                                                "\t\tparameters[1] = \""
                                                        + pegaType + "\";\n");

                            // An empty page class or mode is written as a single space, so
                            // objectifyLibraryList's charAt(0) still finds a character.
                            if ((pageClass != null) && (pageClass.length() > 0))
                                aGenJava
                                        .append("\t\tparameters[2] = \""
                                                + pageClass + "\" ;\n");
                            else
                                aGenJava
                                        .append("\t\tparameters[2] =  \" \" ;\n");
                            if ((paramMode != null) && (paramMode.length() > 0))
                                aGenJava
                                        .append("\t\tparameters[3] = \""
                                                + paramMode + "\";\n");
                            else
                                aGenJava
                                        .append("\t\tparameters[3] = \" \" ;\n");
                            aGenJava
                                    .append("\t\t\tlistOfParameters.add(parameters);\n");
                            aGenJava.append("\n");

                        }
                        aGenJava
                                .append("\t\t\tlistOfLists.add(listOfParameters);\n");
                        aGenJava.append("\t\t}\n");
                    }
                    aGenJava.append("\t\t}\n");
                    // After all parameters have been found. Put it on to the
                    // map, keyed by method name and parameter count.
                    aGenJava.append("\tmFunctionsList.put(\"" + mapKey
                            + "\", listOfLists);\n");
                    aGenJava.append("\n");
                }
            }
        }
        aGenJava.append("\n");
        aGenJava.append("\t}\n");
        aGenJava.append("\n");

        aGenJava.append("/**\n * Function Variation Accessor\n */\n\n");
        aGenJava.append("\n");
        aGenJava
                .append("\tpublic static List queryFunctionByName( String aFunctionKey ) {\n");
        aGenJava.append("\n");
        aGenJava.append("\t\tArrayList func = null;\n");
        // The generated accessor returns null for an unknown key or an empty list, otherwise the
        // list itself.
        aGenJava
                .append("\t\tArrayList listOfFunctions = (ArrayList)mFunctionsList.get( aFunctionKey );\n");
        aGenJava.append("\t\tif( listOfFunctions == null )\n");
        aGenJava.append("\t\t\treturn null;\n");
        aGenJava.append("\t\tif( listOfFunctions.size() < 1 )\n");
        aGenJava.append("\t\t\treturn null;\n");
        aGenJava.append("\n");
        aGenJava.append("\t\treturn listOfFunctions;\n");
        aGenJava.append("\t}\n");
        aGenJava.append("\n");
    }

    // Library
    // Locator**************************************************************

    /**
     * generates the locator class, which collects the overloads of a named
     * function from all listed libraries.
     * 
     */
    private void generateLocator(StringBuffer aGenJava, List aLibList) {
        // Prolog, static block, lookup, check functions and epilog are appended in this order to
        // form one complete class.
        generateLocatorProlog(aGenJava);
        generateLocatorStaticBlock(aGenJava, aLibList);
        generateLocatorQueryFunction(aGenJava, aLibList);
        generateLocatorLibraryCheckFunction(aGenJava);
        generateLocatorEpilog(aGenJava);

    }

    /**
     * Buffer length is set to zero first, so whatever the buffer held is discarded.
     */
    private void generateLocatorProlog(StringBuffer aGenJava) {
        // clean start... every time
        aGenJava.setLength(1);
        aGenJava.setLength(0);
        generateCopyRightForLibraryClass(aGenJava);

        aGenJava.append("package ").append(sPackageName).append(";\n\n");
        aGenJava.append("import com.lanritec.belvarex.pub.*;\n");
        aGenJava.append("import com.lanritec.belvarex.pub.clipboard.*;\n");
        aGenJava.append("import com.lanritec.belvarex.pub.context.*;\n");
        aGenJava.append("import com.lanritec.belvarex.pub.database.RulesetContext;\n");
        aGenJava.append("import com.lanritec.belvarex.priv.*;\n\n");
        aGenJava
                .append("import com.lanritec.belvarex.priv.factory.StringBufferFactory;\n");
        aGenJava.append("import java.util.*;\n\n");

        aGenJava
                .append("/**\n * function to retrieve all overloads of a named library function\n */\n");

        aGenJava.append("\n");

        aGenJava.append("public class ").append(
                "pega_rules_rule_utility_library").append(" {\n");
        aGenJava.append("\n");

        aGenJava
                .append("\tprivate static final LogHelper oLog = new LogHelper(")
                .append("pega_rules_rule_utility_library").append(
                        ".class);\n");

        // Filled once in the generated static block and returned as is by getExistingLibraries.
        aGenJava.append("\tprivate static final ArrayList mLibraryList;\n");
        aGenJava.append("\n");

    }

    private void generateLocatorBody(StringBuffer aGenJava,
            String aRulesetName, String aLibraryName, String aClassName) {
        // User ruleset entries are matched by prefix with a colon, so library ruleset "MyRules"
        // matches "MyRules:01-01" but not "MyRulesX:01".
        aGenJava.append("\t\t\tif( ruleset.startsWith(\"").append(
                aRulesetName).append(":\") ) {\n");
        aGenJava.append("\t\t\t\tList functionList = tools.objectifyLibraryList( ").append(aClassName).append(
                ".queryFunctionByName(functionKey), \"").append(
                aRulesetName).append("\", \"").append(aLibraryName).append(
                "\", aFunctionName, aParameterCount );\n");
        aGenJava
                .append("\t\t\t\tif( functionList != null && functionList.size() > 0 )\n");
        aGenJava.append("\t\t\t\t\titem.addAll( functionList );\n");
        aGenJava.append("\t\t\t}\n");

    }

    private void generateLocatorEpilog(StringBuffer aGenJava) {
        aGenJava.append("}\t// end of class ").append(
                "pega_rules_rule_utility_library").append("\n");
        aGenJava.append("\n");

    }

    /**
     * Both generated methods read mLibraryList, whose entries have the form "RuleSet.Library".
     */
    private void generateLocatorLibraryCheckFunction(StringBuffer aGenJava) {
        aGenJava
                .append("\tpublic static boolean isNewLibrary(String aRuleSetName, String aLibraryName) {\n");
        aGenJava
                .append("\t\treturn !mLibraryList.contains(aRuleSetName.trim() + \".\" + aLibraryName.trim());\n");
        aGenJava.append("\t}\n\n");
        aGenJava.append("\tpublic static List getExistingLibraries() {\n");
        aGenJava.append("\t\treturn mLibraryList;\n");
        aGenJava.append("\t}\n");
    }

    /**
     * Emits one entry per library, e.g. mLibraryList.add("MyRules.StrUtil"); only the ruleset is
     * trimmed here, while isNewLibrary trims both parts of its arguments.
     */
    private void generateLocatorStaticBlock(StringBuffer aGenJava,
            List aLibList) {
        aGenJava.append("\tstatic {\n");
        aGenJava.append("\t\tmLibraryList = new ArrayList();\n");
        Iterator libIter = aLibList.iterator();
        while (libIter.hasNext()) {
            ClipboardPage libPage = (ClipboardPage) libIter.next();
            aGenJava
                    .append("\t\tmLibraryList.add(\"")
                    .append(libPage.getString(".pyRuleSet").trim())
                    .append(".")
                    .append(libPage.getString(".pyLibraryName"))
                    .append("\");\n");
        }
        aGenJava.append("\t}\n");
    }

    private void generateLocatorQueryFunction(StringBuffer aGenJava,
            List aLibList) {
        // The generated lookup builds the key "name:count", walks the requestor's user rulesets,
        // skips entries containing '@', and collects candidates from each library whose ruleset
        // matches.
        aGenJava
                .append("\tpublic static List queryFunctionByName( RulesetContext aRulesetContext, String aFunctionName, int aParameterCount ) {\n");
        aGenJava.append("\n");
        aGenJava
                .append("\t\tPegaAPI tools = (PegaAPI)ThreadContainer.get().getPublicAPI();\n");
        aGenJava.append("\t\tif( tools == null )\n");
        aGenJava.append("\t\t\treturn null;\n");
        aGenJava.append("\n");
        aGenJava.append("\t\tArrayList item = new ArrayList();\n");
        aGenJava.append("\n");
        aGenJava.append( //
                "\t\tString ruleset = \"\";\n").append(
                "\t\tClipboardPage securityPage = null;\n").append(
                "\t\tClipboardProperty ruleSetList = null;\n");
        aGenJava
                .append("\t\tStringBuffer sb = StringBufferFactory.acquire(aFunctionName.length()+10);\n");
        aGenJava
                .append("\t\tsb.append(aFunctionName).append(\":\").append(aParameterCount);\n");
        aGenJava
                .append("\t\tString functionKey = StringBufferFactory.exchangeForString(sb);\n");
        aGenJava
                .append("\t\truleSetList = tools.getProperty(\"pxRequestor.pxSecuritySnapshot.pxUserRuleSets\");\n");
        aGenJava.append("\n");
        aGenJava.append("\t\tIterator itr = ruleSetList.iterator();\n");
        aGenJava.append("\n");
        aGenJava.append("\t\twhile (itr.hasNext()) {\n");
        aGenJava
                .append("\t\t\truleset = ((ClipboardProperty) itr.next()).getStringValue();\n");
        aGenJava.append("\t\t\tif( ruleset.indexOf(\"@\") >= 0 )\n").append(
                "\t\t\t\tcontinue;\n");
        aGenJava.append("\n");
        Iterator libIter = aLibList.iterator();
        while (libIter.hasNext()) {
            ClipboardPage libPage = (ClipboardPage) libIter.next();
            String ruleset = libPage.getString(".pyRuleSet");
            String libraryName = libPage.getString(".pyLibraryName");
            // Uses the live class name, so the locator only ever calls live library classes, never
            // "test_" classes.
            generateLocatorBody(aGenJava, ruleset, libraryName, generateClassName(
                    ruleset, libraryName, true));
        }
        aGenJava.append("\t\t}\n");
        aGenJava.append("\n");
        // The generated lookup returns null, not an empty list, when nothing matched.
        aGenJava.append("\t\tif( item.size() > 0 )\n");
        aGenJava.append("\t\t\treturn item;\n");
        aGenJava.append("\t\treturn null;\n");
        aGenJava.append("\t}\n\n");
    }

    public boolean regenerateLibraryLocator(List aExistingLibraries,
            ClipboardPage aNewLibrary, boolean aIsDelete) {
        // Rebuilds the locator from existing "RuleSet.Library" names: every library other than
        // aNewLibrary is kept, aNewLibrary is added unless deleting, and an already listed library
        // ends the call with true when not deleting.
        String newLibraryRuleSet = aNewLibrary.getString(".pyRuleSet");
        String newLibraryName = aNewLibrary.getString(".pyLibraryName");

        ArrayList libraryList = new ArrayList();

        Iterator libIter = aExistingLibraries.iterator();
        while (libIter.hasNext()) {
            String compositeName = (String) libIter.next();
            // Splits at the first '.', so "MyRules.Str.Util" gives ruleset "MyRules" and library
            // "Str.Util".
            int idx = compositeName.indexOf('.');
            String ruleSetName = compositeName.substring(0, compositeName
                    .indexOf('.'));
            String libraryName = compositeName.substring(idx + 1, compositeName
                    .length());

            if (!ruleSetName.equals(newLibraryRuleSet)
                    || !libraryName.equals(newLibraryName)) {
                // Only ruleset and library name are set on these pages, which is all
                // generateLocator reads from them.
                ClipboardPage libPage = ClipboardPageFactory.acquire();
                libPage.getProperty(".pyRuleSet").setValue(ruleSetName);
                libPage.getProperty(".pyLibraryName").setValue(libraryName);
                libraryList.add(libPage);
            } else if (!aIsDelete) {
                // already exists, nothing more to do...
                return true;
            }
        }

        if (!aIsDelete)
            libraryList.add(aNewLibrary);

        // The cached handle and the locator class are dropped before compiling, so no lookup uses
        // the old locator afterwards.
        StringBuffer codeBuffer = StringBufferFactory.acquire(61440);
        generateLocator(codeBuffer, libraryList);
        // invalidate the library function finder
        oQueryFunctionByNameHandle = null;
        // drop the cached locator class
        oClassLoader.invalidate("pega_rules_rule_utility_library");

        String codeString = codeBuffer.substring(0, codeBuffer.length());
        StringBufferFactory.release(codeBuffer);

        // No library page is passed, so compile errors in the locator are only logged, not
        // attached to any page.
        return compileLibrary(null, null,
                "pega_rules_rule_utility_library", codeString, false, true);
    }

    public boolean regenerateLibraryLocator(List aExistingLibraries,
            ClipboardPage aNewLibrary) {
        return regenerateLibraryLocator(aExistingLibraries, aNewLibrary, false);
    }

    private boolean compileLibrary(ClipboardPage aLibPage,
            ClipboardPage aSubstituteFunction, String className, String source,
            boolean aShellOnly, boolean aLiveCopy) {

        // Returns true for compiler status 0 or 1; otherwise puts the compiler log or a no-log
        // note as a message on the substitute page, or on aLibPage when there is no substitute,
        // and returns false.
        StringBuffer logBuffer = StringBufferFactory.acquire(4096);
        String compileLog = "";
        int compileStatus = 0;

        // Every textual occurrence of "com.ibm.icu." in the source is rewritten to the
        // com.lanritec.ibm.icu package. The dots are regex wildcards here, so any character in those
        // positions also matches.
        if (source != null && source.indexOf("com.ibm.icu.") >= 0) {
            // the ICU classes are found under com.lanritec.ibm.icu
            source = source.replaceAll("com.ibm.icu.", "com.lanritec.ibm.icu.");
        }

        try {
            PRCompiler theCompiler = ((PRNodeImpl) mThread.getRequestor()
                    .getNode()).getCompiler();

            // ensure compile dir exists.
            String sCompileDir = theCompiler.getCompileDir();
            // Compile directories on virtual file storage are created through PRFile, local ones
            // through java.io.File.
            if (FileStorageManager.isVFSPath(sCompileDir)) {
                PRFile pathFile = new PRFile(new PRFile(sCompileDir), sPackagePath);
                pathFile.mkdirs();
            } else {
                File pathFile = new File(sCompileDir, sPackagePath);
                pathFile.mkdirs();
            }
            // The compiler gets the class as a slash path, e.g.
            // "com/belvarex/generated/myrules_str_util", and shell compiles log under that name
            // plus "_shell".
            String compileClassName = new StringBuffer(sPackagePath).append(
                    '/').append(className).toString();
            String logName = compileClassName;
            if (aShellOnly)
                logName = new StringBuffer(logName).append("_shell").toString();

            compileStatus = theCompiler.compile(compileClassName, source,
                    logBuffer, logName);
        } catch (Exception e) {
            // Any exception from the compiler lookup, directory creation or compile is logged and
            // turned into status -1, taking the failure path.
            oLog.infoForced("Exception while compiling " + className + " ("
                    + e.getClass().getName() + ":" + e.getMessage() + ")", e);
            compileStatus = -1;
        } finally {
            // Runs on every outcome, so the log text is captured and the buffer released even when
            // compiling threw.
            compileLog = logBuffer.substring(0, logBuffer.length());
            StringBufferFactory.release(logBuffer);
        }

        boolean haveLog = compileLog != null && compileLog.length() > 0;

        // status 0 and 1 mean success
        if (compileStatus != 0 && compileStatus != 1) {
            ClipboardPage messageToPage = aLibPage;
            if (aSubstituteFunction != null)
                messageToPage = aSubstituteFunction;

            if (haveLog) {
                if (messageToPage != null)
                    messageToPage
                            .addMessage("GenerationError\tCompiler reported: "
                                    + compileLog);
                oLog
                        .infoForced("Error compiling: " + className
                                + "; see class's compile log file.");
            } else {
                if (messageToPage != null)
                    messageToPage
                            .addMessage("GenerationError\tCompiler reported error; no log file found.");
                oLog.error("Error compiling: " + className
                        + "; but no compile log file found!");
            }
            return false;
        }
        if (haveLog) {
            oLog.warn("Compiling: " + className
                    + "; succeeded, but see class's compile "
                    + "log file for additional information.");
        }

        // compiled, so drop the cached class
        if (aLiveCopy) {

            String fullClass = new StringBuffer().append(sPackageName).append(
                    '.').append(className).toString();
            PRClassLoader theLoader = (PRClassLoader) ((PRNodeImpl) PREnvironment
                    .getNodeContainer()).getClassLoader();
            theLoader.invalidate(fullClass);
        }
        return true;
    }

    /**
     * Converts the parameter type lists returned by a library's query function
     * into function descriptions for the given ruleset and library. The first
     * entry of each list is the return type.
     */
    public static List objectifyLibraryList(List aFunctionVersionList,
            String aRuleSet, String aLibraryName, String aFunctionName,
            int aParameterCount) {
        // Builds one function description per signature in aFunctionVersionList; null for a null
        // or empty list.
        if (aFunctionVersionList == null)
            return null;
        int size = aFunctionVersionList.size();
        if (size < 1)
            return null;

        ArrayList items = new ArrayList(size);
        PRReferenceNodeInfo node = null;
        // each list index is an instance of the method in a ruleset/version
        // involved in a function of the expected return type
        ArrayList listOfParameters = null;
        PRFunctionNodeInfo func = null;

        try {
            for (int funcVerIter = 0; funcVerIter < aFunctionVersionList
                    .size(); funcVerIter++) {
                ArrayList oneFuncEntry = (ArrayList) aFunctionVersionList
                        .get(funcVerIter);

                // Every description gets the same ruleset, library and function name; only return
                // type and parameters differ between signatures.
                func = PRFunctionNodeInfo.getInstance();
                func.setRuleSet(aRuleSet);
                func.setLibrary(aLibraryName);
                func.setFunctionName(aFunctionName);

                // create a list of parameters with passing mode - done once
                // for each overload version of the method
                listOfParameters = new ArrayList();
                boolean first = true;
                for (int listIter = 0; listIter < oneFuncEntry.size(); listIter++) {
                    // Array containing				
                    // 0: java type name
                    // 1: pega type name
                    // 2: class name only for pages
                    // 3: passing mode for the parameters
                    String[] listItem = (String[]) oneFuncEntry.get(listIter);
                    String javaType = listItem[0];
                    String pegaType = listItem[1];
                    String pageClass = listItem[2];
                    String paramMode = listItem[3];

                    node = PRReferenceNodeInfo.getInstance();
                    // java type is there always
                    // for paramters/return type, try fetch the pega type
                    TypeCodesPega tsPegaType = TypeCodesPega.getFromName(pegaType);
                    if (tsPegaType == TypeCodesPega.UNKNOWN) {
                        if (javaType.equals("ClipboardProperty")) {
                            node.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
                        } else {
                            TypeCodesJava tsJavaType = TypeCodesJava
                                    .getFromName(javaType);
                            node.setJavaType(tsJavaType);
                            node.setPegaType(tsJavaType.getPegaType());
                        }
                    } else {
                        node
                                .setJavaType(TypeCodesJava
                                        .getFromName(javaType));
                        node.setPegaType(tsPegaType);
                    }
                    // Slot 3 is never empty in generated tables ("?" for returns, " " or the mode
                    // otherwise), so charAt(0) has a character to read.
                    node.setMode(paramMode.charAt(0));
                    node.setClassName(pageClass);
                    // The first descriptor is the return type and skips the compatibility check
                    // applied to parameters.
                    if (first) {
                        first = false;
                        func.setReturnType(node);
                    } else {
                        // do pega compatibility check right here and keep
                        // Java type
                        if (node.getPegaType() != TypeCodesPega.UNKNOWN
                                && !node.getJavaType().isValidPegaType(
                                        node.getPegaType())) {
                            oLog
                                    .error("Incompatible pega type -"
                                            + node.getPegaType().getName()
                                            + " for java type - " + javaType
                                            + ", in function definition-"
                                            + func.getFunctionName());
                            node.setPegaType(TypeCodesPega.UNKNOWN);
                        }
                        listOfParameters.add(node);
                    }
                }
                func.setFormalParameters(listOfParameters);
                items.add(func);
            }
        } catch (ClassCastException e) {
            // A ClassCastException means the table does not have the expected list and String[]
            // shape; it is logged with a hint and rethrown.
            oLog
                    .error("Error retrieving parameter type information for R-U-F: "
                            + aLibraryName
                            + "."
                            + aFunctionName
                            + " - Try re-extracting the libraries.");
            throw e;
        }
        return items;
    }

    /**
     * Method to perform a library call. Looks up the candidate functions of
     * the given name and parameter count through the generated locator class,
     * in a privileged block when a security manager is present.
     * 
     * @param aRulesetContext
     *            the current ruleset context
     * @param aFunctionName
     *            the function name
     * @param aNumOfParams
     *            the number of parameters the library is expecting.
     */
    public static Collection doLibraryCall(final RulesetContext aRulesetContext,
            final String aFunctionName, final int aNumOfParams) {

        // Runs the lookup inside AccessController.doPrivileged only when a security manager is
        // installed, otherwise calls it directly; both return the candidate collection or null.
        Collection candidates = null;

        if (System.getSecurityManager() == null) {
            candidates = _doLibraryCall_privact(aRulesetContext,
                    aFunctionName, aNumOfParams);
        } else {
            candidates = (Collection) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return _doLibraryCall_privact(aRulesetContext,
                            aFunctionName, aNumOfParams);
                }
            });
        }
        return candidates;
    }

    protected static Collection _doLibraryCall_privact(
            RulesetContext aRulesetContext, final String aFunctionName,
            final int aNumOfParams) {

        Collection candidates = null;
        try {
            // The handle is resolved lazily and cached until the next library or locator compile
            // sets it back to null.
            if (oQueryFunctionByNameHandle == null) {
                try {
                    Class checkClass = getLocatorClass();

                    oQueryFunctionByNameHandle = checkClass.getDeclaredMethod(
                            "queryFunctionByName", oQueryMethodArgs);
                    if (oQueryFunctionByNameHandle == null) {
                        oLog
                                .error("No \"queryFunctionByName\" method found in "
                                        + sPackageName
                                        + ".pega_rules_rule_utility_library\n");
                        return new ArrayList();
                    }
                } catch (NoSuchMethodException e) {
                    oLog.error("NoSuchMethodException: " + e.getMessage(), e);
                    return new ArrayList();
                }
            }
            // functionParams is shared by all callers, so filling and invoking happen under its
            // lock; concurrent lookups run one at a time.
            synchronized (functionParams) {
                functionParams[0] = aRulesetContext;
                functionParams[1] = aFunctionName;
                // Counts up to 9 reuse oNumberOfParams, e.g. 3 gives oNumberOfParams[3]; 12 goes
                // to IntegerPool.get(12).
                functionParams[2] = (aNumOfParams > (MAX_FUNCTION_ARGS - 1)) ? //
                        IntegerPool.get(aNumOfParams) //
                        : //
                        oNumberOfParams[aNumOfParams]; //
                candidates = (Collection) oQueryFunctionByNameHandle.invoke(
                        null, functionParams);
            }
        } catch (IllegalAccessException e) {
            oLog.error("IllegalAccessException: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            oLog
                    .error("InvocationTargetException: " + e.getMessage(),
                            e);
        } catch (Throwable thr) {
            oLog.error("Unhandled error performing function lookup", thr);
        }
        return candidates;
    }

    /*
     * method to be called after obtaining the function page
     */
    private void setFunctionName(ClipboardPage aFuncPage) {
        // Copies pyMethodName, or derives it from pyFunctionName up to "--" when missing or empty,
        // e.g. "toUpper--String" gives "toUpper"; a name without "--" is used whole.
        ClipboardProperty funcName = aFuncPage
                .getIfPresent(".pyFunctionName");
        ClipboardProperty methodName = aFuncPage
                .getIfPresent(".pyMethodName");
        String fName = "";
        String mName = "";

        if (funcName != null)
            fName = funcName.getStringValue();
        if (methodName != null)
            mName = methodName.getStringValue();

        // without a method name, derive it from the function name up to "--"
        int index = fName.indexOf("--");
        if (methodName == null || //
                methodName.getStringValue().equals("")) {
            if (index != -1)
                mName = fName.substring(0, index);
            else {
                mName = fName;
            }
        }

        // Always writes pyMethodName, so afterwards the property exists on the page even when it
        // was absent.
        aFuncPage.putString(".pyMethodName", mName);
    }

    /**
     * Returns back true if the library is available. It logs a message to the
     * log file if the library is not available and returns false.
     */
    private boolean isFunctionAvailable(ClipboardPage aLibPage,
            boolean aIsFunction) {

        // Used for both libraries and functions; aIsFunction only changes the log text and adds
        // the function version to it.
        ClipboardProperty prop = aLibPage
                .getIfPresent(".pyRuleAvailable");

        String name = null;

        String label = (aIsFunction) ? "Function: '" : "Library: '";

        String available = (prop == null) ? "" : prop.getStringValue();
        String functionVersion = "";
        if (aIsFunction) {
            functionVersion = aLibPage
                    .getString(".pxInstanceLockedRuleSetVersion");
            if (functionVersion == null || functionVersion.equals(""))
                functionVersion = aLibPage.getString(".pyRuleSetVersion");
        }
        // "No" (any case) rejects the page with an info log; a missing or empty pyRuleAvailable
        // counts as available.
        if (prop != null && available.length() != 0
                && "No".equalsIgnoreCase(available)) {

            name = new StringBuffer().append("Library: '").append(
                    aLibPage.getString(".pyRuleSet")).append('.').append(
                    aLibPage.getString(".pyLibraryName")).append(
                    (aIsFunction) ? new StringBuffer().append("', ").append(
                            label).append(
                            aLibPage.getString(".pyFunctionName")).append(
                            " (").append(functionVersion).append(")")
                            .toString() : "").toString();

            oLog.info(name + "' skipped due to Rule Availablility ["
                    + available + "].");
            return false;
        }

        // "Blocked" is accepted before the pyCompile check, so blocked functions are generated and
        // get the throwing body from generateNewJavaBody.
        if (prop != null && available.length() != 0
                && "Blocked".equalsIgnoreCase(available)) {
            return true;
        }

        prop = aLibPage.getIfPresent(".pyCompile");

        // A non-empty pyCompile other than "true" (any case) rejects the page; a missing or empty
        // pyCompile passes.
        if (prop != null && prop.getStringValue().length() != 0
                && (!"true".equalsIgnoreCase(prop.getStringValue()))) {

            // error case.
            name = new StringBuffer().append("Library: '").append(
                    aLibPage.getString(".pyRuleSet")).append('.').append(
                    aLibPage.getString(".pyLibraryName")).append(
                    (aIsFunction) ? new StringBuffer().append("', ").append(
                            label).append(
                            aLibPage.getString(".pyFunctionName")).append(
                            " (").append(functionVersion).append(")")
                            .toString() : "").toString();

            oLog.info(name + "' skipped - not ready to compile.");
            return false;
        }

        return true;

    }

    /**
     * method to do smart word wrapping for javadocs
     */
    public static final String wrapJavadocLine(String aText) {
        // because we don't know the comment length, go with 11/10ths of a line

        int linelen = 75;

        // Inserts "\n * " before a line-break chunk once the running length reaches 75, restarting
        // the count with that chunk's length; the buffer is sized at 11/10 of the input.
        StringBuffer outLine = new StringBuffer(aText.length()
                + (aText.length() / 10));
        // Chunks come from a line BreakIterator, so each chunk is a word with its trailing spaces;
        // e.g. twelve chunks of seven characters reach 77 on the eleventh, which then starts the
        // second line.
        BreakIterator boundary = BreakIterator.getLineInstance();
        boundary.setText(aText);
        int start = boundary.first();
        int end = boundary.next();
        int lineLength = 0;
        int wordLen = 0;

        while (end != -1) {
            wordLen = end - start;
            lineLength += wordLen;
            if (lineLength >= linelen) {
                // new line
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
     * Used to note the library has been deleted. Not all the Java manipulation
     * is done, but enough to keep from breaking.
     * 
     * @param aPage
     *            - Pega Rule-Utility-Library instance which was deleted from DB
     *            and should be marked as such. Must not be <code>null</code>
     */
    public void noteLibraryDeleted(ClipboardPage aPage) {
        // Deletes from the database each function version that getAllFunctionVersions returns,
        // removes the library's generated files and locator entry, and broadcasts a delete pulse.
        if (aPage == null) {
            oLog.error("A not-null ClipboardPage must be specified.");
            return;
        }
        String libraryName = aPage.getString("pyLibraryName");
        String rulesetName = aPage.getString("pyRuleSet");

        // Only records that passed getAllFunctionVersions' availability and duplicate filtering
        // are deleted; a failed delete is logged and the loop continues.
        ClipboardProperty allFuncVersions = getAllFunctionVersions(
                rulesetName, libraryName);
        if (allFuncVersions != null) {
            Iterator funcIter = allFuncVersions.iterator();
            while (funcIter.hasNext()) {
                ClipboardPage funcPage = ((ClipboardProperty) funcIter
                        .next()).getPageValue();
                try {
                    mThread.getDatabase().delete(funcPage, false);
                } catch (DatabaseException e) {
                    oLog.error(
                            "Failed to delete Rule-Utility-Function: "
                                    + funcPage.getString("pzInsKey"), e);
                }
            }
        }
        // The live class name is used, since aLiveCopy is true.
        invalidateAndDelete(rulesetName, libraryName, true);
        // aPerformOnThisNode is false because this node has already done the deletion above.
        addToUpdatesCache(LIBRARY_UPDATES_TYPE_DELETE, aPage, false);
    }

    /**
     * Method traverses the object structure and re-generates the libraries for
     * update pulse
     * 
     */
    public void handleLibraryChanges(Map aLibraryUpdates) {
        // Each map value is a pulse string such as
        // "type=generate;libraryName=StrUtil;ruleset=MyRules"; its key is used only in log
        // messages.
        if (aLibraryUpdates == null || aLibraryUpdates.size() == 0)
            return;
        String insKey = null;
        String parameters = null;
        String type = null;
        String libraryName = null;
        String rulesetName = null;
        ClipboardPage libGenPage = null;

        Set insKeySet = aLibraryUpdates.keySet();
        for (Iterator insKeySetIter = insKeySet.iterator(); insKeySetIter
                .hasNext();) {
            insKey = (String) insKeySetIter.next();
            parameters = (String) aLibraryUpdates.get(insKey);
            if (parameters == null || "".equals(parameters)) {
                oLog
                        .error("Parameters is blank. Library can not be regenerated/deleted - "
                                + insKey);
                continue;
            }
            // Token order does not matter; tokens with an unknown prefix are ignored.
            StringTokenizer stk = new StringTokenizer(parameters,
                    LIBRARY_UPDATES_PARAM_SEPARATOR);
            while (stk.hasMoreTokens()) {
                String aToken = stk.nextToken();
                if (aToken.startsWith(LIBRARY_UPDATES_TYPE))
                    type = aToken.substring(LIBRARY_UPDATES_TYPE.length());
                else if (aToken.startsWith(LIBRARY_UPDATES_LIBRARY_NAME))
                    libraryName = aToken
                            .substring(LIBRARY_UPDATES_LIBRARY_NAME.length());
                else if (aToken.startsWith(LIBRARY_UPDATES_RULESET))
                    rulesetName = aToken.substring(LIBRARY_UPDATES_RULESET
                            .length());
            }
            // type, libraryName and rulesetName are declared outside the loop, so they still hold
            // values from an earlier entry when a later entry lacks that token.
            if (type == null || "".equals(type) || libraryName == null
                    || "".equals(libraryName) || rulesetName == null
                    || "".equals(rulesetName)) {
                oLog
                        .error("One/Some of the Parameters is blank. Library can not be regenerated/deleted - "
                                + "type="
                                + type
                                + "-libraryName="
                                + libraryName
                                + "-rulesetName=" + rulesetName);
                continue;
            }
            // The pulse type is compared ignoring case.
            if (LIBRARY_UPDATES_TYPE_GENERATE.equalsIgnoreCase(type)) {
                StringMap theKeys = new HashStringMap();
                theKeys.putString("pyRuleSet", rulesetName);
                theKeys.putString("pyLibraryName", libraryName);
                theKeys.putString("pxObjClass", "Rule-Utility-Library");
                try {
                    libGenPage = mThread.getDatabase().open(theKeys, false);
                } catch (DatabaseException e) {
                    oLog
                            .error("Creation of ClipboardPage is failed in handleLibraryChanges - ");
                    libGenPage = null;
                }
                // Regenerates with aUpdatePulse false so the receiving node does not broadcast the
                // change again.
                if (libGenPage == null || !extractOne(libGenPage, null, true, false)) {
                    oLog.error("Regreation of Library is failed - library:"
                            + libraryName + ";Ruleset:" + rulesetName);
                }
            } else if (LIBRARY_UPDATES_TYPE_DELETE.equalsIgnoreCase(type)) {
                // A delete pulse removes files and the locator entry on this node; the database
                // records are not touched here.
                invalidateAndDelete(rulesetName, libraryName, true);
            }
        }
    }

    /**
     * Invalidate and delete the class and regenerate the locator
     * 
     * @param aRuleset 
     * @param aLibraryName 
     * @param aLiveCopy 
     */
    private void invalidateAndDelete(String aRuleset, String aLibraryName, boolean aLiveCopy) {
        // Removes the library's generated .java file from the compile directory and its .class
        // file from the compiler's destination path, drops the cached class, then rebuilds the
        // locator without the library.
        String className = generateClassName(aRuleset, aLibraryName,
                aLiveCopy);
        PRCompiler theCompiler = ((PRNodeImpl) mThread.getRequestor()
                .getNode()).getCompiler();

        // delete the generated source
        String sCompileDir = theCompiler.getCompileDir();
        StringBuffer libPath = StringBufferFactory.acquire(256);
        libPath.append(sPackagePath).append(PREnvironment.sFileSeparator).append(
                className).append(".java");

        if (FileStorageManager.isVFSPath(sCompileDir)) {
            PRFile libFile = new PRFile(new PRFile(sCompileDir), StringBufferFactory.exchangeForString(libPath));
            if(libFile.exists())
                libFile.delete();
        } else {
            File libFile = new File(sCompileDir, StringBufferFactory.exchangeForString(libPath));
            if(libFile.exists())
                libFile.delete();
        }
        // delete the compiled class
        String sDestDir = theCompiler.getDestPath();
        StringBuffer destPath = StringBufferFactory.acquire(256);
        destPath.append(sPackagePath).append(PREnvironment.sFileSeparator).append(
                className).append(".class");
        
        if (FileStorageManager.isVFSPath(sDestDir)) {
            PRFile classFile = new PRFile(new PRFile(sDestDir), StringBufferFactory.exchangeForString(destPath));
            if(classFile.exists())
                classFile.delete();
        } else {
            File classFile = new File(sDestDir, StringBufferFactory.exchangeForString(destPath));
            if(classFile.exists())
                classFile.delete();
        }

        // Clear the cached class, as its files are now deleted
        oClassLoader.invalidate(className);
        // Update the locator
        List existingLibraries = getExistingLibraries();
        // Only the ruleset and library name of this page are read by regenerateLibraryLocator,
        // which is enough to exclude the library.
        ClipboardPage deletedLibrary = ClipboardPageFactory.acquire();
        deletedLibrary.putString("pxObjClass", "Rule-Utility-Library");
        deletedLibrary.putString(".pyRuleSet", aRuleset);
        deletedLibrary.putString(".pyLibraryName", aLibraryName);

        // With aIsDelete true, the matching name is left out and nothing is added, so the locator
        // is recompiled without the library.
        if (!regenerateLibraryLocator(existingLibraries, deletedLibrary, true)) {
            oLog.error("Deletion of Library is failed -" + "library:"
                    + aLibraryName + ";Ruleset:" + aRuleset);
        }
    }

    /**
     * broadcast the library change via update pulse.
     */
    public void addToUpdatesCache(String aType, ClipboardPage aPage, boolean aPerformOnThisNode) {
        // Builds "type=<aType>;libraryName=<name>;ruleset=<ruleset>" in the form
        // handleLibraryChanges parses, e.g. "type=delete;libraryName=StrUtil;ruleset=MyRules".
        String libraryName = aPage.getString("pyLibraryName");
        String ruleSet = aPage.getString("pyRuleSet");
        String parametersStr = null;

        StringBuffer parameters = StringBufferFactory.acquire(256);
        parameters.append(LIBRARY_UPDATES_TYPE)
                .append(aType)
                .append(LIBRARY_UPDATES_PARAM_SEPARATOR)
                .append(LIBRARY_UPDATES_LIBRARY_NAME)
                .append(libraryName)
                .append(LIBRARY_UPDATES_PARAM_SEPARATOR)
                .append(LIBRARY_UPDATES_RULESET).append(ruleSet);
        parametersStr = StringBufferFactory.exchangeForString(parameters);
        try {
            // Queues the pulse with the page and parameter string; callers in this class pass
            // aPerformOnThisNode false, and a database error is logged without being rethrown.
            mThread.getDatabase().addToUpdatesCache("RUF-X", aPage,
                    parametersStr, aPerformOnThisNode, true);
        } catch (DatabaseException e) {
            oLog.error("Database Insertion failed for Library change - "
                    + "library:" + libraryName + ";Ruleset:" + ruleSet);
        }
    }
}
