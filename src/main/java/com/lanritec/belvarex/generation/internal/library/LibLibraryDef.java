/*
 * Turns a library rule page from the clipboard into an in-memory model used to generate the
 * library's Java class. The constructor copies the page's attributes, normalizes its package
 * imports and validates its static definitions. buildFunctionTree then filters the library's
 * function pages, wraps each in a LibFunctionDef and files it into nested TreeMaps keyed by method
 * name, parameter count, decorated name, ruleset and ruleset version. Filtering keeps either every
 * available function or, when the page's generation strategy asks for it, only the highest version
 * of each function per ruleset, and can drop older platform-type functions that the first ancestor
 * application already supplies. Duplicates are resolved by update time, and conflicting copies
 * become messages that are logged and, when they are real errors, returned to the caller.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * This class represents a Rule-Utility-Library page.  It contains many of the attributes, as well as the list of
 * functions in the library.
 *
 */
public class LibLibraryDef
{
	private static final String COPYRIGHT = "Copyright (c) 2010  Example Vendor Ltd.";

	/**
	 * Registers this class's revision string with ModuleVersion when the class loads; the field
	 * holds whatever register returns.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: LibLibraryDef.java 189487 2016-04-26 23:57:37Z devuser $");

	private static final LogHelper oLog = new LogHelper(LibLibraryDef.class);

    // Library page attributes
    public final String pxCreateDateTime;
    public final String pxCreateOperator;
    public final String pxCreateOpName;
    public final String pxCreateSystemID;
    public final String pxInsId;
    public final String pxInsName;
    public final String pxInstanceLockedBy;
    public final String pxInstanceLockedKey;
    public final String pxInstanceLockedRuleSet;
    public final String pxMoveFromSystem;
    public final String pxMoveImportDateTime;
    public final String pxMoveImportOperId;
    public final String pxMoveImportOperName;
    public final String pxMoveOriginalRuleSet;
    public final String pxMoveOriginalRuleSetVersion;
    public final String pxCreatedInPRPCVersion;
    public final String pxUpdateDateTime;
    public final String pxUpdateOperator;
    public final String pxUpdateOpName;
    public final String pxUpdateSystemID;
    public final boolean pyCompile;
    public final String pyDescription;
    public final String pyLabel;
    public final String pyLibraryName;
    public final String pyRuleAvailable;
    public final String pyRuleSet;
    public final String pyRuleSetVersion;
    public final String pyUsage;
    /**
     * Package names imported by the library itself, trimmed, stripped of trailing semicolons and
     * free of duplicates and empty entries; addFunctionToTree checks it so a function's imports
     * are not listed twice.
     */
    public final List<String> pyUsePackage;
    public final String pzInsKey;
    public final String pzOriginalInstanceKey;

    /**
     * Packages imported by functions but absent from the library's own list, each added once in
     * first-seen order by addFunctionToTree; buildFunctionTree does not clear it, so entries from
     * earlier calls remain.
     */
    public final List<String> mImportsFromFunctions;
    /**
     * One static variable declared on the library page, holding its name, type and value text
     * exactly as read; only entries whose value passes validateStaticValue are kept.
     */
    public class LibStaticDefinition {
        public final String pyName;
        public final String pyType;
        public final String pyValue;

        public LibStaticDefinition(String aName, String aType, String aValue) {
            this.pyName = aName;
            this.pyType = aType;
            this.pyValue = aValue;
        }
    }
    public final List<LibStaticDefinition> mStaticDefinitions;
    /**
     * False when at least one static value was rejected, so a caller can tell that
     * mStaticDefinitions lacks some declared entries.
     */
    public final boolean mStaticDefsValid;

    /**
     * Maps each parameter-list signature to one line of Java source declaring a Class[] of its
     * parameter types; filled by addFunctionToTree and iterated in key order because it is a
     * TreeMap.
     */
    public final Map<String,String> mSignatureToClassTypeField;

    /**
     * The libraryClassName is the Java class that represents the library.
     */
    public final String mLibraryClassName;

    /**
     * Class name of the library in its live form, computed with the live flag forced on regardless
     * of aLiveCopy.
     */
    public final String mLiveLibraryClassName;

    /**
     * We are either building a live version or a non-live class.
     */
    public final boolean mLiveCopy;

    /**
     * Page property that selects how function pages are filtered before generation; its value is
     * matched against GEN_ONLY_HIGHEST_VERSION_RUF ignoring case.
     */
    static final String GENERATION_STRATEGY_PROPERTY = "pyGenerationStrategy";
    static final String GEN_ONLY_HIGHEST_VERSION_RUF = "HighestVersionOnly";
    /**
     * True only when the generation strategy equals HighestVersionOnly ignoring case; filtering
     * then keeps one version per decorated name and ruleset.
     */
    private final boolean mGenerateOnlyHighestVersion;


    /**
     * This is the tree of the functions, arranged as follows
     * methodName/parameterCount/signature/ruleset/rulesetVersion
     */
    Map<String,Map<Integer,Map<String,Map<String,Map<String,LibFunctionDef>>>>> mFunctionTree;


    /**
     * This map is used to store the first function found when several functions share the same
     * signature, but differ in other ways.
     */
    Map<String,LibFunctionDef> mRepresentativeSignatureMap;

    /**
     * This is a list of all the function objects that are included in this library.  It will contain just one instance
     * of each signature, ruleset and ruleset version.
     */
    List<LibFunctionDef> mFunctionList;

    /**
     * Major build version shared by every instance; -1 means not yet known. The first constructor
     * call whose config yields a parseable major version sets it, and later calls leave it alone.
     * While it stays -1, doesFunctionNeedToBeCompiled keeps every function.
     */
    private static int gFirstAncestorMajorVersion = -1;

    /**
     * Supplies the major and minor build versions used to classify duplicates and the flag that
     * enables skipping older platform-type functions.
     */
    private final LibraryConfig mConfig;
    //
	// Constructor(s)
	//

	public LibLibraryDef(ClipboardPage aPage, boolean aLiveCopy) {
	    // Uses the library configuration held by the LibraryMetadataCache singleton.
	    this(aPage, aLiveCopy, LibraryMetadataCache.getInstance().getLibraryConfig());
	}

	public LibLibraryDef(ClipboardPage aPage, boolean aLiveCopy, LibraryConfig aConfig)
    {
        // Only pages whose pxObjClass is Rule-Utility-Library are accepted; any other page fails
        // with a PRRuntimeException before any field is set.
        if ( ! "Rule-Utility-Library".equals(aPage.getString("pxObjClass")) )
            throw new PRRuntimeException("Wrong class page passed to LibLibraryDef: " + aPage.getString("pxObjClass"));

        mConfig = aConfig;

        // One-time lazy initialization of the shared major version. A null or empty build string
        // leaves it at -1, so the next instance tries again. A non-numeric string is logged and
        // likewise leaves it unset.
        if(gFirstAncestorMajorVersion == -1) {
            String buildInfo = aConfig.getMajorBuildVersion();
            if(buildInfo != null && !buildInfo.isEmpty()) {
                try {
                    gFirstAncestorMajorVersion = Integer.valueOf(buildInfo);
                } catch(NumberFormatException ex) {
                    oLog.infoForced("Number format exception at LibraryUtilityBase trying to convert " + buildInfo + "to String");
                }
            }
        }

        // Attributes are copied verbatim as strings; pyCompile is the only one read as a boolean.
        this.pxCreateDateTime = aPage.getString("pxCreateDateTime");
        this.pxCreateOperator = aPage.getString("pxCreateOperator");
        this.pxCreateOpName = aPage.getString("pxCreateOpName");
        this.pxCreateSystemID = aPage.getString("pxCreateSystemID");
        this.pxInsId = aPage.getString("pxInsId");
        this.pxInsName = aPage.getString("pxInsName");
        this.pxInstanceLockedBy = aPage.getString("pxInstanceLockedBy");
        this.pxInstanceLockedKey = aPage.getString("pxInstanceLockedKey");
        this.pxInstanceLockedRuleSet = aPage.getString("pxInstanceLockedRuleSet");
        this.pxMoveFromSystem = aPage.getString("pxMoveFromSystem");
        this.pxMoveImportDateTime = aPage.getString("pxMoveImportDateTime");
        this.pxMoveImportOperId = aPage.getString("pxMoveImportOperId");
        this.pxMoveImportOperName = aPage.getString("pxMoveImportOperName");
        this.pxMoveOriginalRuleSet = aPage.getString("pxMoveOriginalRuleSet");
        this.pxMoveOriginalRuleSetVersion = aPage.getString("pxMoveOriginalRuleSetVersion");
        this.pxCreatedInPRPCVersion = aPage.getString("pxCreatedInPRPCVersion");
        this.pxUpdateDateTime = aPage.getString("pxUpdateDateTime");
        this.pxUpdateOperator = aPage.getString("pxUpdateOperator");
        this.pxUpdateOpName = aPage.getString("pxUpdateOpName");
        this.pxUpdateSystemID = aPage.getString("pxUpdateSystemID");
        this.pyCompile = aPage.getBoolean("pyCompile");
        this.pyDescription = aPage.getString("pyDescription");
        this.pyLabel = aPage.getString("pyLabel");
        this.pyLibraryName = aPage.getString("pyLibraryName");
        this.pyRuleAvailable = aPage.getString("pyRuleAvailable");
        this.pyRuleSet = aPage.getString("pyRuleSet");
        this.pyRuleSetVersion = aPage.getString("pyRuleSetVersion");
        this.pyUsage = aPage.getString("pyUsage");
        this.pzInsKey = aPage.getString("pzInsKey");
        this.pzOriginalInstanceKey = aPage.getString("pzOriginalInstanceKey");

        // Initialize lists that are filled later
        this.mFunctionList = new ArrayList<LibFunctionDef>();
        // An empty list and tree make the object usable before buildFunctionTree runs; that method
        // replaces both.
        this.mFunctionTree = new TreeMap<String,Map<Integer,Map<String,Map<String,Map<String,LibFunctionDef>>>>>();

        // Set other values
        this.mLibraryClassName = LibraryFunctionCommons.getLibraryClassName(this.pyRuleSet, this.pyLibraryName, aLiveCopy);
        this.mLiveLibraryClassName = LibraryFunctionCommons.getLibraryClassName(this.pyRuleSet, this.pyLibraryName, true);
        this.mLiveCopy = aLiveCopy;

        ClipboardProperty importDefProp = aPage.getProperty("pyUsePackage");
        // Capacity matches the number of listed entries, although blank and repeated names are
        // skipped.
        this.pyUsePackage = new ArrayList<String>(importDefProp.size());
        Iterator importsIter = importDefProp.iterator();
        while (importsIter.hasNext())
        {
            ClipboardProperty param = (ClipboardProperty) importsIter.next();
            ClipboardPage paramPage = param.getPageValue();
            String packageName = paramPage.getString("pyJavaPackageName");
            if ( packageName != null )
            {
                // Example: " java.util.*;; " is trimmed to "java.util.*;;", then each trailing
                // semicolon and any space before it is removed, giving "java.util.*".
                packageName = packageName.trim();
                //Strip out any ; from the import list
                while (packageName.endsWith(";")) {
                    int len = packageName.length();
                    packageName = packageName.substring(0, (len>0) ? len-1 : 0).trim();
                }
                // Empty names, such as a value made only of semicolons, and names already seen are
                // skipped, so each package appears once in first-seen order.
                if ( packageName.length() != 0 && !this.pyUsePackage.contains(packageName) )
                {
                    this.pyUsePackage.add(packageName);
                }
            }
        }
        this.mImportsFromFunctions = new ArrayList<String>();
        this.mSignatureToClassTypeField = new TreeMap<String,String>();

        // Pull static variables.
        boolean staticValid = true;
        // Static variables come from the pyStaticDefinition page list; a rejected value is
        // dropped, and its only trace is the cleared validity flag.
        ClipboardProperty staticVars = aPage.getProperty("pyStaticDefinition");
        this.mStaticDefinitions = new ArrayList<LibStaticDefinition>(staticVars.size());
        Iterator staticIter = staticVars.iterator();
        while (staticIter.hasNext())
        {
            ClipboardProperty param = (ClipboardProperty) staticIter.next();
            ClipboardPage staticVar = param.getPageValue();
            String type = staticVar.getString("pyType");
            String name = staticVar.getString("pyName");
            String value = staticVar.getString("pyValue");

            if (validateStaticValue(value)) {
                this.mStaticDefinitions.add(new LibStaticDefinition(name, type, value));
            } else {
                staticValid = false;
            }
        }
        this.mStaticDefsValid = staticValid;

        // A missing strategy property yields null and falls back to availability filtering.
        String genStrat = aPage.getStringIfPresent(GENERATION_STRATEGY_PROPERTY);
        this.mGenerateOnlyHighestVersion = genStrat != null && genStrat.equalsIgnoreCase(GEN_ONLY_HIGHEST_VERSION_RUF);




    }


    /**
     * Determine if the passed static value contains valid syntax.
     *
     * This method tracks double-quoted strings and rejects the value if it contains an opening brace outside of
     * a double-quoted string.
     *
     * If no errors, then return true.  If an error return false.
     */
    private boolean validateStaticValue(String valueString) {
        boolean valid = true;
        // The deque serves as a quote toggle: empty means the scan is outside a double-quoted
        // string, and holding this one marker means it is inside.
        Object commaObject = "Comma";

        char[] value = valueString.toCharArray();
        Deque commaStack = new LinkedList();
        int i;

        // An empty value skips the loop and counts as valid.
        int length = value.length;
        if (length > 0) {
            for (i = 0; i < length; ++i) {
                char temp = value[i];

                //If double quotes
                if ((temp == '\"' && i == 0) || (i > 0 && temp == '\"' && value[i-1] != '\\')) {
                    Object stackTop = commaStack.peekFirst();
                    if (stackTop == null) {
                        commaStack.addFirst(commaObject);
                    } else {
                        commaStack.removeFirst();
                    }
                }
                // An opening brace outside any string rejects the whole value and stops the scan.
                // Example: {1, 2} fails at the first character, while "{a}" passes because its
                // brace lies inside quotes.
                if (temp == '{') {
                    Object stackTop = commaStack.peekFirst();
                    if (stackTop == null) {
                        valid = false;
                        break;
                    }
                }
            }
        }

        return valid;
    }



    /**
     * Initialize this class with the passed in list of functions.
     */
    public List<String> buildFunctionTree(List<ClipboardPage> aFunctions, ClipboardPage aSubstituteFunction, boolean aReportErrors, PRCryptoUtils prCryptoUtils) {
        // One slot more than the page count leaves room for a substitute function appended by the
        // filter; a null list still yields capacity one.
        int listSize = (aFunctions==null) ? 1 : aFunctions.size() + 1;
        // Replacing the list, tree and representative map discards the results of an earlier call,
        // while the import list and the Class[] field map keep their earlier entries.
        this.mFunctionList = new ArrayList<LibFunctionDef>(listSize);
        this.mFunctionTree = new TreeMap<String,Map<Integer,Map<String,Map<String,Map<String,LibFunctionDef>>>>>();

        // The representative map is sized from the same count so it can hold one entry per
        // candidate without early resizing.
        this.mRepresentativeSignatureMap = new HashMap<String,LibFunctionDef>((int)Math.ceil(listSize*1.25));

        /**
         * These error messages are for duplicate instances.  Store them in this list. If we are reporting errors, then
         * dump the errors at the end.
         */
        List<String> validationErrorList = new ArrayList<String>(16);
        // Collects only messages not marked informational; it is the method's return value.
        List<String> actualErrorsToReport = new ArrayList<String>();
        // Starts true so a duplicate-signature message is informational unless a key below clears
        // the flag; it is reset after each message.
        boolean isInfo = true;

        /**
         * The entry out of this map is a list of function definitions that have the exact same signature.  When such
         * a list holds functions from different rulesets, it is reported.
         */
        Map<String,Map<String,Map<String,Map<String,List<LibFunctionDef>>>>> validationMap;
        // Nested TreeMaps give sorted, repeatable iteration when the report is built.
        validationMap = new TreeMap<String,Map<String,Map<String,Map<String,List<LibFunctionDef>>>>>();

        // Filtering fixes the candidate set: availability or highest-version selection, optional
        // skipping of older platform-type functions, and placement of the substitute page.
        List<ClipboardPage> functionsToGenerate = filterFunctionsForGeneration(aFunctions, aSubstituteFunction);

        // Process each function page, creating a LibFunctionDef object
        for ( ClipboardPage funcPage : functionsToGenerate )
        {
            // Each page becomes a LibFunctionDef. addFunctionToTree returns null when it was an
            // older duplicate of an already stored ruleset and version, so such a function never
            // reaches the validation map.
            LibFunctionDef func = new LibFunctionDef(funcPage, this.mLiveCopy, prCryptoUtils);
            LibFunctionDef funcdef = addFunctionToTree(func, validationErrorList);

            if ( aReportErrors )
            {
                if (funcdef != null)
                {
                    //Multilevel map
                    // 2 letter ruleset version / pyMethodName / pyLibraryName / pyDecoratedFunctionName / function list
                    Map<String,Map<String,Map<String,List<LibFunctionDef>>>> libNameValidationMap = validationMap.get(funcdef.pyRuleSetVersion.substring(0,2));
                    if (null == libNameValidationMap) {
                        libNameValidationMap = new TreeMap<String,Map<String,Map<String,List<LibFunctionDef>>>>();
                        validationMap.put(funcdef.pyRuleSetVersion.substring(0,2), libNameValidationMap);
                    }

                    Map<String,Map<String,List<LibFunctionDef>>> libNameToSignatureMap = libNameValidationMap.get(funcdef.pyMethodName);
                    if (null == libNameToSignatureMap) {
                        libNameToSignatureMap = new TreeMap<String,Map<String,List<LibFunctionDef>>>();
                        libNameValidationMap.put(funcdef.pyMethodName, libNameToSignatureMap);
                    }

                    Map<String,List<LibFunctionDef>> signaturesForLibName = libNameToSignatureMap.get(funcdef.pyLibraryName);
                    if (null == signaturesForLibName) {
                        signaturesForLibName = new TreeMap<String,List<LibFunctionDef>>();
                        libNameToSignatureMap.put(funcdef.pyLibraryName, signaturesForLibName);
                    }

                    List<LibFunctionDef> keysForSignature = signaturesForLibName.get(funcdef.pyDecoratedFunctionName);
                    if (null == keysForSignature) {
                        keysForSignature = new ArrayList<LibFunctionDef>(3);
                        signaturesForLibName.put(funcdef.pyDecoratedFunctionName, keysForSignature);
                    }

                    // Because addFunctionToTree keeps one function per ruleset and version, the
                    // entries of this list differ from one another in ruleset or version.
                    keysForSignature.add(funcdef);
                }
            }
        }

        if ( aReportErrors )
        {
            for (Map<String,Map<String,Map<String,List<LibFunctionDef>>>> libNameValidationMap : validationMap.values()) {
                for (Map<String,Map<String,List<LibFunctionDef>>> libNameToSignatureMap : libNameValidationMap.values()) {
                    for (Map.Entry<String,Map<String,List<LibFunctionDef>>> libNameEntry : libNameToSignatureMap.entrySet()) {
                        Map<String,List<LibFunctionDef>> signaturesForLibName = libNameEntry.getValue();

                        for (Map.Entry<String,List<LibFunctionDef>> signatureEntry : signaturesForLibName.entrySet()) {

                            List<LibFunctionDef> libFDKeys = signatureEntry.getValue();

                            // A decorated name found once is no conflict, and several copies are
                            // reported only when at least two rulesets are involved, so versions
                            // of a single ruleset pass silently.
                            if (libFDKeys.size() > 1) {
                                boolean appearInMoreThanOneRuleset = false;
                                String rsName = libFDKeys.get(0).pyRuleSet;
                                for (LibFunctionDef oneKey : libFDKeys) {
                                    if (! rsName.equals(oneKey.pyRuleSet)) {
                                        appearInMoreThanOneRuleset = true;
                                    }
                                }
                                if (!appearInMoreThanOneRuleset) {
                                    continue;
                                }
                                StringBuilder msg = new StringBuilder(signaturesForLibName.size() * 128);
                                msg.append("\tDuplicate function signatures for Library Name: ").append(libNameEntry.getKey());
                                for (LibFunctionDef oneKey : libFDKeys) {
                                    msg.append("\n\t\t selecting: " + signatureEntry.getKey() + " : " + oneKey.pzInsKey
                                            + " ("+oneKey.pyRuleSet+":"+oneKey.pyRuleSetVersion+")");
                                    //if that appears in belvarex ruleset but the version is Pega-RULES :07-03-06 also be accepted
                                    if (oneKey.pyRuleSet.startsWith("Pega-")) {
                                        // For a key whose ruleset has the reserved prefix, the
                                        // config's major and minor build versions are defaults,
                                        // replaced by the first two dash-separated parts of the
                                        // key's version. Example with config 7 and 3: 07-05-01
                                        // gives 7 and 5; the major matches and 5 is at least 3, so
                                        // the message becomes an error. 06-09-01 leaves it
                                        // informational.
                                        int libMajorVersion = Integer.parseInt(mConfig.getMajorBuildVersion());
                                        int libMinorVersion = Integer.parseInt(mConfig.getMinorBuildVersion());

                                        String[] versions = oneKey.pyRuleSetVersion.split("-");
                                        if (null != versions && versions.length > 1) {
                                            // If a version part is not numeric, the error is
                                            // logged; any part already parsed keeps its parsed
                                            // value and the rest keep the config defaults.
                                            try {
                                                libMajorVersion = Integer.parseInt(versions[0]);
                                                libMinorVersion = Integer.parseInt(versions[1]);
                                            } catch (NumberFormatException nfe) {
                                                // shouldn't blow up
                                                oLog.error("Not a valid version \n");
                                            }
                                            if (libMajorVersion == Integer.parseInt(mConfig.getMajorBuildVersion())
                                                    && libMinorVersion >= Integer.parseInt(mConfig.getMinorBuildVersion())) {
                                                isInfo = false;
                                            }
                                        }
                                    } else {
                                        isInfo = true;
                                    }
                                }
                                // The (info) suffix is a marker read back below to choose between
                                // an info log and a reported error.
                                if (isInfo) {
                                    msg.append("(info)");
                                }
                                validationErrorList.add(msg.toString());
                                // Resets the flag so the next signature starts as informational.
                                isInfo = true;
                            }
                        }
                    }
                }
                if (!validationErrorList.isEmpty()) {
                    StringBuilder fullMessage = new StringBuilder(2048);
                    // Every message is prefixed with a common header naming the library by ruleset
                    // and library name.
                    fullMessage.append("Library ").append(this.pyRuleSet).append(".").append(this.pyLibraryName);
                    fullMessage.append("\n has inconsistent Rule-Utility-Function key / implementation issues.");
                    fullMessage.append("\n These may be the result of merging the Function from another ruleset.");
                    fullMessage.append("\n Please resave all prototypes into a higher ruleset and remove the bad functions.");

                    Iterator<String> msgIter = validationErrorList.iterator();
                    while (msgIter.hasNext()) {
                        String message = msgIter.next();
                        // Marked messages are logged at info level with the six-character (info)
                        // marker cut off; all others are logged as errors and also collected for
                        // the caller.
                        if (message.endsWith("(info)")) {
                            oLog.info(fullMessage.toString() + message.substring(0, (message.length()) - 6));
                        } else {
                            String msg = fullMessage.toString() + message;
                            oLog.error(msg);
                            actualErrorsToReport.add(msg);
                        }
                    }
                }
            }
        }
        // An empty list means nothing was classed as an error, which is always the case when
        // aReportErrors is false.
        return actualErrorsToReport;
    }

    /**
     * Chooses the candidate pages. With no function list, the result is just the substitute page,
     * if any, without availability or version checks.
     */
    private List<ClipboardPage> filterFunctionsForGeneration(@Nullable List<ClipboardPage> allRufs, @Nullable ClipboardPage substituteFunc) {
        if (allRufs == null) {
            if (substituteFunc == null) {
                return Collections.emptyList();
            }
            List rslt = new ArrayList();
            rslt.add(substituteFunc);
            return rslt;
        }


        if (mGenerateOnlyHighestVersion) {
            return filterFunctionsForGenerationByHighestVersion(allRufs, substituteFunc);
        }
        return filterFunctionsForGenerationByAvailability( allRufs, substituteFunc);
    }



    /**
     * Keeps pages in input order. It drops unavailable pages and, when the config enables
     * skipping, platform-type functions that doesFunctionNeedToBeCompiled says need no compiling.
     */
    private List<ClipboardPage> filterFunctionsForGenerationByAvailability(List<ClipboardPage> allRufs, @Nullable ClipboardPage substituteFunc) {
        List<ClipboardPage> filteredList = new ArrayList<ClipboardPage>(allRufs.size());
        boolean appendSubstitute = substituteFunc != null;

        for (ClipboardPage funcPage : allRufs) {
            if (LibraryFunctionCommons.isFunctionAvailable(funcPage, true) == false) {
                continue;
            }

            if (mConfig.isSkipPreviousPegaFunctionsEnabled() && !doesFunctionNeedToBeCompiled(funcPage)) {
                continue;
            }

            // A substitute whose pzSubstituteForKey equals a page's pzInsKey takes that page's
            // position; the substitute must carry pzSubstituteForKey, because its value is
            // dereferenced directly.
            if ( substituteFunc != null && substituteFunc.getString("pzSubstituteForKey").equals(funcPage.getString("pzInsKey")) ) {
                // the substitute takes the place of the ruf it is replacing.
                filteredList.add(substituteFunc);
                // Clearing the flag stops the substitute from also being appended at the end.
                appendSubstitute = false;

            }
            else {
                filteredList.add(funcPage);
            }
        }

        // A substitute that replaced nothing, such as one for a new function, is appended last.
        if (appendSubstitute) {
            filteredList.add(substituteFunc);
        }

        return filteredList;
    }

    /**
     * Keeps one page per decorated name and ruleset. A page replaces the stored one only when its
     * RuleSetSpecification compares greater, so among equal versions the first page seen stays.
     */
    private List<ClipboardPage> filterFunctionsForGenerationByHighestVersion(List<ClipboardPage> allRufs, @Nullable ClipboardPage substituteFunc) {
        Map<RsVersionFilterKey, ClipboardPage> rslt = new HashMap<RsVersionFilterKey, ClipboardPage>(allRufs.size());
        boolean appendSubstitute = substituteFunc != null;

        for (ClipboardPage funcPage : allRufs) {
            if (LibraryFunctionCommons.isFunctionAvailable(funcPage, true) == false) {
                continue;
            }

            if (mConfig.isSkipPreviousPegaFunctionsEnabled() && !doesFunctionNeedToBeCompiled(funcPage)) {
                continue;
            }

            // Keep only the highest ruleset version of each function within
            // a ruleset.
            RsVersionFilterKey key = new RsVersionFilterKey(funcPage);
            if (rslt.containsKey(key)) {
                try {
                    RuleSetSpecification otherRss = getRssFromRufPage(rslt.get(key));
                    RuleSetSpecification thisRss = getRssFromRufPage(funcPage);

                    if (thisRss.compareTo(otherRss) <= 0) {
                        continue;
                    }
                }
                catch (BadRulesetException badRs) {
                    // If either specification cannot be built, the error is logged and the current
                    // page falls through and replaces the stored one.
                    oLog.error("Error creating RuleSetSpecification for Ruleset %s", funcPage, badRs);
                }
            }

            // The substitute check runs after the version check, so a substitute takes its
            // target's slot only when that target survived the comparison; otherwise the
            // substitute is added after the loop under its own key.
            if ( substituteFunc != null && substituteFunc.getString("pzSubstituteForKey").equals(funcPage.getString("pzInsKey")) ) {
                // the substitute takes the place of the ruf it is replacing.
                rslt.put(key, substituteFunc);
                appendSubstitute = false;

            }
            else {
                rslt.put(key, funcPage);
            }
        }

        if (appendSubstitute) {
            // Stored under its own decorated name and ruleset, so it replaces any page already
            // kept for that pair.
            rslt.put(new RsVersionFilterKey(substituteFunc), substituteFunc);
        }

        // The result order follows HashMap iteration, not the input order.
        return Arrays.asList(rslt.values().toArray());
    }

    /**
     * Key for highest-version filtering: two pages collide when both their decorated function name
     * and their pyRuleSet are equal, with null equal to null; hashCode uses the same two fields,
     * so it agrees with equals.
     */
    private static class RsVersionFilterKey {
        private String mDecoratedName;
        private String mRulesetName;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mDecoratedName == null) ? 0 : mDecoratedName.hashCode());
            result = prime * result + ((mRulesetName == null) ? 0 : mRulesetName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            RsVersionFilterKey other = (RsVersionFilterKey) obj;
            if (mDecoratedName == null) {
                if (other.mDecoratedName != null) return false;
            }
            else if (!mDecoratedName.equals(other.mDecoratedName)) return false;
            if (mRulesetName == null) {
                if (other.mRulesetName != null) return false;
            }
            else if (!mRulesetName.equals(other.mRulesetName)) return false;
            return true;
        }


        RsVersionFilterKey(ClipboardPage func) {
            mDecoratedName = LibFunctionDef.buildDecoratedFunctionName(func);
            mRulesetName = func.getString("pyRuleSet");
        }

        @Override
        public String toString() {
            return mDecoratedName + " in Ruleset " + mRulesetName;
        }
    }

    /**
     * Looks up the specification in the engine's shared cache using a "ruleset:version" string
     * built from the page; a malformed pair surfaces as BadRulesetException.
     */
    private RuleSetSpecification getRssFromRufPage(ClipboardPage aPage) throws BadRulesetException {
        RuleSetSpecificationCache rssCache = PREngineProvider.getExec().getRuleSetSpecificationCache();
        return rssCache.getInstance(aPage.getString("pyRuleSet") + ":" + aPage.getString("pyRuleSetVersion"));
    }


    /**
     * Add a LibFunctionDef object to the internal list and tree.
     * @param aFunc the LibFunctionDef to add, normally produced from the Rule-Utility-Function page
     * @param aErrorMessages if the function is a duplicate, then put the error message here
     * @return null if the function is a duplicate that was ignored, otherwise the passed in LibFunctionDef
     */
    private LibFunctionDef addFunctionToTree(LibFunctionDef aFunc, List<String> aErrorMessages)
    {
        // A null argument returns null at once, before any shared collection is touched.
        LibFunctionDef bFunc = aFunc;
        if ( bFunc == null )
            return null;

        // Build a list of imports used by the function that are not already imported by the library.
        Iterator importLoop = bFunc.pyUsePackage.iterator();
        while ( importLoop.hasNext() )
        {
            String packageName = (String) importLoop.next();
            if ( ! this.pyUsePackage.contains(packageName) &&
                 ! this.mImportsFromFunctions.contains(packageName) )
                this.mImportsFromFunctions.add(packageName);
        }

        // Build a field declaration holding the parameter Class objects for each parameter signature.
        if (! this.mSignatureToClassTypeField.containsKey(bFunc.mParameterListForSignature))
        {
            StringBuilder typeFieldData = new StringBuilder(128);
            typeFieldData.append("private static final Class[] oParamTypes_").append(bFunc.mParameterListSignatureHash).append(" = {");
            Iterator parameterLoop = bFunc.mParameterListDefinition.iterator();
            while ( parameterLoop.hasNext() )
            {
                LibFunctionDef.FuncParameterDefinition fpd = (LibFunctionDef.FuncParameterDefinition)parameterLoop.next();
                String type = fpd.pyParameterType;
                typeFieldData.append(type).append(".class, ");
            }
            typeFieldData.append("};\n");
            this.mSignatureToClassTypeField.put(bFunc.mParameterListForSignature, typeFieldData.toString());
        }

        // Add to the nested generation tree.

        // First level is the method name
        String methodName = bFunc.pyMethodName;
        // Each level is created on first use; all levels are TreeMaps, so generation walks method
        // names, counts, decorated names, rulesets and versions in sorted order.
        Map<Integer,Map<String,Map<String,Map<String,LibFunctionDef>>>> paramCountMap = this.mFunctionTree.get(methodName);
        if ( paramCountMap == null )
        {
            paramCountMap = new TreeMap<Integer,Map<String,Map<String,Map<String,LibFunctionDef>>>>();
            this.mFunctionTree.put(methodName,paramCountMap);
        }

        // Second level is the number of parameters
        int paramCount = bFunc.mParameterCount;
        Map<String,Map<String,Map<String,LibFunctionDef>>> signatureMap = paramCountMap.get(paramCount);
        if ( signatureMap == null )
        {
            signatureMap = new TreeMap<String,Map<String,Map<String,LibFunctionDef>>>();
            paramCountMap.put(paramCount,signatureMap);
        }

        // Third level is the signature of the function
        String signature = bFunc.pyDecoratedFunctionName;
        Map<String,Map<String,LibFunctionDef>> rulesetMap = signatureMap.get(signature);
        if ( rulesetMap == null )
        {
            rulesetMap = new TreeMap<String,Map<String,LibFunctionDef>>();
            signatureMap.put(signature,rulesetMap);
        }

        // Store the first occurrence of each signature.
        if ( ! this.mRepresentativeSignatureMap.containsKey(signature) )
            this.mRepresentativeSignatureMap.put(signature, bFunc);

        // Fourth level is the ruleset
        String rulesetName = bFunc.pyRuleSet;
        Map<String,LibFunctionDef> versionMap = rulesetMap.get(rulesetName);
        if ( versionMap == null )
        {
            versionMap = new TreeMap<String,LibFunctionDef>();
            rulesetMap.put(rulesetName,versionMap);
        }

        // Store the actual function definition by ruleset version.
        String rulesetVersion = bFunc.pyRuleSetVersion;
        // A second function with the same method name, parameter count, decorated name, ruleset
        // and version is a duplicate; only one survives in the tree and in the list.
        LibFunctionDef existingFunc = versionMap.get(rulesetVersion);

        if ( existingFunc == null )
        {
            versionMap.put(rulesetVersion, bFunc);
            this.mFunctionList.add(bFunc);
        }
        else
        {
            LibFunctionDef selected = existingFunc;
            LibFunctionDef ignored = bFunc;
            // The newcomer wins when its pxUpdateDateTime string compares greater or equal, so on
            // a tie the later page replaces the earlier one. Otherwise bFunc becomes null so the
            // caller sees that the newcomer was ignored.
            if ( bFunc.pxUpdateDateTime.compareTo(existingFunc.pxUpdateDateTime) >= 0 )
            {
                versionMap.put(rulesetVersion, bFunc);
                this.mFunctionList.remove(existingFunc);
                this.mFunctionList.add(bFunc);
                selected = bFunc;
                ignored = existingFunc;
            } else {
                bFunc = null;
            }
            String isInfo = "";
            // A duplicate in a ruleset with the reserved prefix is informational by default. It
            // becomes an error when its version's first two dash parts match the configured major
            // and reach at least the configured minor. Example with config 7 and 3: 07-04-01 is an
            // error, and 07-02-01 stays informational. Duplicates in other rulesets are always
            // errors.
            if (rulesetName.startsWith("Pega-"))
            {
                //Check if the fn passed in is a Pega ruleset & with the version >= the lib version dont put an error
                isInfo = "(info)";
                String[] versions = rulesetVersion.split("-");
                if (null != versions && versions.length > 1) {
                    int libMajorVersion = Integer.parseInt(mConfig.getMajorBuildVersion());
                    int libMinorVersion = Integer.parseInt(mConfig.getMinorBuildVersion());
                    try {
                        libMajorVersion = Integer.parseInt(versions[0]);
                        libMinorVersion = Integer.parseInt(versions[1]);
                    } catch (NumberFormatException nfe) {
                        // shouldn't blow up
                        oLog.error("Not a valid version \n");
                    }
                    if (libMajorVersion == Integer.parseInt(mConfig.getMajorBuildVersion())
                            && libMinorVersion >= Integer.parseInt(mConfig.getMinorBuildVersion())) {
                        isInfo = "";
                    }
                }
            }
            //if that appears in belvarex ruleset but the version is Pega-RULES :07-03-06 also be accepted
               aErrorMessages.add("\tDuplicate instances for function/version: " + selected.pyDecoratedFunctionName + " " +
                             rulesetName + ":"+ rulesetVersion +"\n\t\t selecting: (" + selected.pxUpdateDateTime +") "+selected.pzInsKey +
                             "\n\t\t  ignoring: (" + ignored.pxUpdateDateTime + ") "+ignored.pzInsKey + isInfo);

        }

        // Returns the argument when it was stored, or null when an existing newer copy was kept.
        return bFunc;
    }

    /**
     * Check if the passed in ruleset is in the ruleset list for the first ancestor application.  Do this
     * by looking at the authorization context of the current thread.
     * @param ruleset the ruleset specification to look for.
     * @param decoratedFunctionName decorated name of the function, used for logging.
     * @param libraryName name of the library, used for logging.
     * @return true if found, false if not
     */
    private static boolean isRuleSetInFirstAncestorApp(RuleSetSpecification ruleset, String decoratedFunctionName, String libraryName) {
        // Without a thread context, or with no rulesets listed for the first ancestor application,
        // the answer is false, which makes the caller compile the function.
        PRThread aThread = ThreadContainer.get();

        if (null != aThread) {
            final IAuthorization auth = (IAuthorization) aThread.getAuthorization();
            IAuthorizationContext context = auth.getContext();
            List ruleSetList = context.getRuleSetListForFirstAncestorApplication();
            if (null == ruleSetList || ruleSetList.isEmpty()) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("isRuleSetInFirstAncestorApp: check filtering for RUF %s in Lib %s.  But ThreadContainer.get() returns null or ruleSetList is null/empty.",decoratedFunctionName, libraryName);
                }
                return false;
            }
            // Only the ruleset name is compared; the specification's version plays no part.
            boolean found = ruleSetList.contains(ruleset.getName());
            if (!found && oLog.isDebugEnabled()) {
                oLog.debug("isRuleSetInFirstAncestorApp: check filtering for RUF %s in Lib %s.  First Ancestor app does not contain ruleset = %s",decoratedFunctionName, libraryName, ruleset.getName());
                oLog.debug("First Ancestor Application is being called from context  "+ context.toString());
                oLog.debug("Rule Set list For First Ancestor Application  "+ ruleSetList);
            }
            return found;
        }
        else {
            if (oLog.isDebugEnabled()) {
                oLog.debug("isRuleSetInFirstAncestorApp: check filtering for RUF %s in Lib %s.  But ThreadContainer.get() returns null or ruleSetList is null/empty.",decoratedFunctionName, libraryName);
            }
            return false;
        }
    }

    /**
     * Determines if the RUF decorated function should be considered for live library class generation
     * based on the ruleset and version of the function as well as whether we are looking at a pega RUF
     * or a non pega RUF.
     *
     *  Return true and log if the ruf is for a non Pega Ruset.
     */
    protected static boolean doesFunctionNeedToBeCompiled(ClipboardPage aFuncPage) {
        String ruleset = aFuncPage.getString("pyRuleSet");
        String version = aFuncPage.getString("pyRuleSetVersion");
        String rufDecoratedName = aFuncPage.getString("pyDecoratedFunctionName");
        String libraryName = aFuncPage.getString("pyLibraryName");

        // With an empty ruleset, or with the shared major version still unknown, there is nothing
        // to compare against, so the function is compiled.
        if(ruleset.isEmpty() || gFirstAncestorMajorVersion == -1) {
            if(oLog.isWarnEnabled()) {
                oLog.warn("RUF %s in Lib %s will be compiled because either the ruleset is empty! ruleset: %s , version: %s, Build Major version %s", rufDecoratedName,libraryName,ruleset, version, gFirstAncestorMajorVersion);
            }
            return true;
        }
        try {
            RuleSetSpecificationCache cache = PREngineProvider.getExec().getRuleSetSpecificationCache();
            // Specifications come from the engine's shared cache keyed by ruleset and version.
            RuleSetSpecification rss = cache.getInstance(ruleset, version);

            // Returns false only when the specification reports a platform-type ruleset, its major
            // version is below the shared first-ancestor major version, and the first ancestor
            // application lists the ruleset. Example with shared major 8: a listed platform-type
            // ruleset at 07-10-01 returns false, and at 08-01-01 it returns true.
            if(rss.isTypePega()) {
                if(rss.getMajorVersion() < gFirstAncestorMajorVersion) {
                    if(isRuleSetInFirstAncestorApp(rss, rufDecoratedName, libraryName)) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("RUF %s in Lib %s need not be compiled as it belongs to a Pega based ruleset and its version %s is less than the first ancestor major version %s",rufDecoratedName, libraryName, version, gFirstAncestorMajorVersion);
                        }
                        return false;
                    }
                }
            }

            // These logs only explain why a function is kept; they do not change the result.
            if (oLog.isDebugEnabled()) {
                if (!rss.isTypePega()) {
                    oLog.debug("RUF %s %s will be generated even though fua/enableSkipPreviousPegaFunction is enabled because ruleset type is not PEGA %s", ruleset, rufDecoratedName, rss.getRuleSetType());
                }
                if (rss.getMajorVersion() >= gFirstAncestorMajorVersion) {
                    oLog.debug("RUF %s %s will be generated even though fua/enableSkipPreviousPegaFunction is enabled because ruleset version for function is greater than or equal %d", ruleset, rufDecoratedName, rss.getMajorVersion());
                }
            }
        }
        catch(BadRulesetException ex) {
            // A specification that cannot be built is logged, and the function is compiled.
            oLog.error(ex);
        }


        return true;
    }


}
