package com.lanritec.belvarex.exec.internal.util.pmd;

import java.util.Collections;
import net.sourceforge.pmd.IRuleViolation;
import net.sourceforge.pmd.PMD;
import net.sourceforge.pmd.PMDException;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.Rule;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.RuleSet;
import net.sourceforge.pmd.RuleViolation;
import net.sourceforge.pmd.SourceType;
import net.sourceforge.pmd.ast.SimpleNode;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.pmd.JavaAnalyzerHelper;
import com.lanritec.belvarex.exec.external.util.pmd.OlsokPRJavaAnalyzerBase;
import com.lanritec.belvarex.exec.external.util.pmd.PRJavaAnalyzer;
import com.lanritec.belvarex.exec.internal.util.RuleScannerUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.PRJavaWarning;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Syeda1PRJavaAnalyzerImpl implements PRJavaAnalyzer
{

    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: Syeda1PRJavaAnalyzerImpl.java 0 2019-10-10 14:59:04Z - $");


    protected static final LogHelper oLog = new LogHelper(Syeda1PRJavaAnalyzerImpl.class);

    private static final String sMaxExtract = "-1";

    private static final String DUMMY_CODE_HEADER = "public class PMDAnalyze { private boolean step() {\n";

    private static final String DUMMY_CODE_FOOTER = "\n} \n}";

    private static final String DUMMY_EXPRESSION_HEADER = "public class PMDAnalyze { private boolean step() { String dummystream =\n";

    private static final String DUMMY_EXPRESSION_FOOTER = "\n;\n} \n}";

    private static final String DUMMY_DECLARATION_HEADER = "public class PMDAnalyze {\n";

    private static final String DUMMY_DECLARATION_FOOTER = "\n}";


    /**
     * One piece of Java taken from a rule, together with its PMD report, error messages, ICU
     * findings, referenced functions and any fixups collected for its lines.
     */
    static class AnalyzedSnippet extends OlsokPRJavaAnalyzerBase.RuleSnippet
    {

        String mJavaFromRule;

        Report mPMDReport;

        String mStepFlag;

        PMDCheckICUStats mICUInfo;

        boolean mICUReferenced;

        List<String> mPMDErrorList;

        Set<String> mFunctionReferences;

        Map <Integer,PMDProposedFixup > mRepairedLines;

        ClipboardProperty mPropertyToRepair;

        String mRepairedCode;

        String mPageRefCodePattern;

        String mPageRefFixedCode;

        int mPMDProblemCount;

        int mProblemCount;

        /**
         * Wraps a snippet pulled from a stream. The line and position offsets are copied from the
         * base snippet so that reported locations can be shifted back into the stream.
         * mJavaFromRule holds the whole stream text, not just this snippet.
         */
        AnalyzedSnippet (OlsokPRJavaAnalyzerBase.RuleSnippet aBase, String aJavaFromRule, String aStepFlag)
        {
            super (aBase.mJavaSnippet, aBase.mLineMapping, aBase.mSnippetType);
            mLine = aBase.mLine;
            mPos = aBase.mPos;
            mJavaFromRule = aJavaFromRule;
            mStepFlag = aStepFlag;
            mPMDReport = null;
        }


        /**
         * Used for a standalone block such as an activity step or a function body. With
         * mLineMapping null, line numbers are translated by adding mLine only.
         */
        AnalyzedSnippet (String aJavaFromRule, String aStepFlag)
        {
            super (aJavaFromRule, 0, 0, 0);
            mLineMapping = null;
            mJavaFromRule = aJavaFromRule;
            mStepFlag = aStepFlag;
            mPMDReport = null;
        }

    } // end of AnalyzedSnippet class definition



    /**
     * One rule instance queued for analysis. Non-static because the constructor reads the outer
     * analyzer's mRulesetOrderMap.
     */
    class AnalyzedRule
    {

        ClipboardPage mInstancePage;

        String mInstanceKey;

        String mRulesetName;

        String mDisplayRuleInfo;

        List<AnalyzedSnippet> mSnippets;

        Map <Integer,PMDProposedFixup > mRepairedLines;

        ClipboardProperty mPropertyToRepair;

        String mRepairedCode;

        String mHiddenByRuleset;

        boolean mNoteProblemKey;

        boolean mNoteWarningKey;

        boolean mIsAutoGenerated;

        boolean mRuleHeaderPrinted;
        
        boolean mPageRefPatternFound;

        int mRulesetIndex;


        AnalyzedRule (ClipboardPage aInstancePage)
        {
            mInstancePage = aInstancePage;
            mSnippets = new ArrayList<AnalyzedSnippet>();
            mNoteProblemKey = false;
            mNoteWarningKey = false;
            mInstanceKey = mInstancePage.getString("pzInsKey");
            mRulesetName = mInstancePage.getString("pyRuleSet");

            mDisplayRuleInfo = StringUtils.concat(0, mInstanceKey, " ", mRulesetName, " ", mInstancePage.getString("pyRuleSetVersion"));

            // mRulesetOrderMap must already be set by doAnalysis before any instance is built, or
            // every rule gets index 0.
            if (mRulesetOrderMap == null)
            {
                mRulesetIndex = 0; // all rules at same level when no ruleset list ordering is used
            }
            else
            {
                Integer position = mRulesetOrderMap.get (mRulesetName);
                // A ruleset missing from the ruleset list gets -1. That sorts before every listed
                // ruleset in CompareAnalyzedRuleByRuleset.
                mRulesetIndex = (position == null ? -1 : position.intValue());
            }
                mPageRefPatternFound = false;

        } // end of AnalyzedRule ctor


    } // end of AnalyzedRule class definition



    /**
     * Orders rules by ascending mRulesetIndex, so rulesets earlier in the ruleset list come first.
     * Non-rule arguments compare as equal.
     */
    static class CompareAnalyzedRuleByRuleset implements Comparator, Serializable
    {

        private static final long serialVersionUID = 1L;

        /**
         * Compare two rules by ruleset list ordering.
         * @param aO1 AnalyzedRule instance
         * @param aO2 another AnalyzedRule instance
         * @return -1 if first ruleset is higher, 0 if both in same ruleset, 1 if second ruleset is greater
         */
        @Override
        public int compare (Object aO1, Object aO2)
        {
            int rc = 0;

            if (aO1 instanceof AnalyzedRule && aO2 instanceof AnalyzedRule)
            {
                int pos1 = ((AnalyzedRule)aO1).mRulesetIndex;
                int pos2 = ((AnalyzedRule)aO2).mRulesetIndex;

                // Explicit three-way compare rather than subtraction, so no int overflow is
                // possible.
                rc = (pos1 < pos2 ? -1 : (pos1 == pos2 ? 0 : 1));
            }
            // else the objects compared are not rules, treat as equal

            return rc;
        }

    } // end of CompareAnalyzedRuleByRuleset class definition



    /**
     * Holds the per-class totals that doAnalysis prints in its summary after the scan.
     */
    static class AnalyzedClass
    {

        /** The name of the class to process using this method, e.g. Rule-Obj-Activity */
        final String mClassName;

        final Method mAnalyzingMethod;

        int mNumInstances;

        int mNumInstancesWithIssues;

        int mNumIssues;


        /**
         * Construct an instance that knows how to analyze the contents of a particular class or class hierarchy.
         * @param aName name of the class to examine, e.g. "Rule-Obj-Activity"
         * @param aMethod the Method instance used to analyze a class, e.g. handleActivity() or handleStream()
         */
        AnalyzedClass (String aName, Method aMethod)
        {
            mClassName = aName;
            mAnalyzingMethod = aMethod;
        }

    } // end of AnalyzedClass class definition



    /**
     * Summary filled in by the PMD ICU check and read back from the rule context attribute
     * "ICUSummary".
     */
    static class PMDCheckICUStats
    {

        boolean isIcuReferenced = false;

        boolean usesComIBM = false; // any reference to com.ibm.icu...

        boolean usesComPEGA = false; // any reference to com.lanritec.ibm.icu...

        boolean usesEmulatedClasses = false; // referenced at least one "known" class

        boolean usesPartiallyEmulatedClasses = false; // referenced at least one "partially emulated" class

        boolean usesOtherClasses = false; // referenced at least one other com.ibm.icu class

        boolean usesIcuImpl = false; // referenced at least one com.ibm.icu.impl class

        /** set of emulated ICU class names referenced in the code */
        Set emulatedNames = null;

        Set partialNames = null;

        Set otherNames = null;

    } // end of PMDCheckICUStats class definition



    /**
     * The text replacement for one rule line. mBeginColumn and mEndColumn hold character offsets
     * into the whole rule source, not columns within the line; repairCode depends on this.
     */
    static class PMDProposedFixup
    {

        /** Rule associated with the fixup */
        IRuleViolation mRule;

        int mBeginLine;

        int mBeginColumn;

        int mEndLine;

        int mEndColumn;

        String mOriginalText;

        String mProposedText;

    } // end of PMDProposedFixup class definition



    /**
     * Sub-class of RuleViolation that stores fixups information.
     */
    static class PMDRuleViolationWithFixup extends RuleViolation
    {

        /** fixup information, if a fixup is available for this error */
        PMDProposedFixup mFixup;


        /**
         * The description is always the PMD rule's message, so violations that differ only in
         * their fixup share the same text.
         */
        public PMDRuleViolationWithFixup (Rule rule, RuleContext ctx, SimpleNode node, PMDProposedFixup aFixup)
        {
            super (rule, ctx, node, rule.getMessage());
            mFixup = aFixup;
        }

    } // end of PMDRuleViolationWithFixup class definition



    /**
     * The instance of the PMD engine used for analyzing Java code.
     */
    private static final PMD pmd = new PMD();

    /**
     * List of rule-based classes that contain information that supports this analyzer.
     * Each row pairs a class name with the method in this class that can analyze Java in that type of rule.
     */
    private static final String [][] gClassesToScan =
    {
        {"Rule-Obj-Activity", "handleActivity"}
    };

    /**
     * A list of possibly usable stream classes -- if the class map can be scanned at startup, this information is not used.
     * If the class map cannot be scanned, this list is used as a guide to what might be available.
     */
    private static final String [] gKnownStreamClasses =
    {
    };

    /**
     * Both static maps are filled once by finishStaticInitialization under the lock in
     * getInstance, and stay unmodifiable afterwards.
     */
    private static Map<String,Method> gSupportedClassMap;

    private static Set<String> gUsableStreamClasses;


    /**
     * One-time initialization of the static fields used by this analyzer.
     */
    private static final void finishStaticInitialization()
    {
        // BEGIN finish initialization of gUsableStreamClasses
        Set<String> streamClassSet = new TreeSet<String>();

        try
        {
            // Every descendant of Rule-Stream counts as a stream class.
            Iterator itr = PREngineProvider.getData().getClassMap().getDescendantIter ("Rule-Stream", "RULE-STREAM");

            while (itr.hasNext())
            {
                ClassDefinition ci = (ClassDefinition) itr.next();
                streamClassSet.add (ci.getName());
            }

        }
        catch (BadClassDefinitionException ex) // if we can't read the class map, we won't know anything about the classes
        {
            oLog.warnForced ("Unable to scan ClassMap for stream classes -- will use only 'known' stream classes ", ex);
        }

        // Also reached when the class map was read but held no stream classes.
        if (streamClassSet.size() == 0) // didn't find any, use the hard-coded list
        {
            streamClassSet.addAll (Arrays.asList (gKnownStreamClasses)); // the hard-coded "known" list
        }

        gUsableStreamClasses = Collections.unmodifiableSet (streamClassSet);
        // END finish initialization of gUsableStreamClasses

        // BEGIN finish initialization of gSupportedClassMap
        Map<String,Method> classesToAnalyze = new HashMap<String,Method>();

        for (int idx = 0; idx < gClassesToScan.length; idx++)
        {
            Method theMethod = getMethod (gClassesToScan [idx][0], gClassesToScan [idx][1]);

            if (theMethod != null)
            {
                classesToAnalyze.put (gClassesToScan [idx][0], theMethod);
            }
        }

        // All stream classes share one handler. If handleStream cannot be found, no stream class
        // is supported at all.
        Method theMethod = getMethod ("(all Stream-based classes)", "handleStream");

        if (theMethod != null)
        {
            for (String name : streamClassSet)
            {
                classesToAnalyze.put (name, theMethod);
            }

        }

        gSupportedClassMap = Collections.unmodifiableMap (classesToAnalyze);
        // END finish initialization of gSupportedClassMap
    }


    /**
     * Locate and return a Method instance used to analyze a type of rule.
     * @param aName the name of the class that the Method would be used to analyze
     * @param aMethod the name of a method that belongs to this class to be returnable
     * @return a Method instance identifying the method, or null if method cannot be located
     */
    private static Method getMethod (String aName, String aMethod)
    {
        Method theMethod = null;

        try
        {
            // Handlers are looked up reflectively with one AnalyzedRule parameter and must be
            // public, because getMethod only finds public methods.
            Class[] parameterTypes = new Class[] { AnalyzedRule.class };
            theMethod = Syeda1PRJavaAnalyzerImpl.class.getMethod (aMethod, parameterTypes);
        }
        catch (NoSuchMethodException ex)
        {
            oLog.error ("Unable to locate method \"" + aMethod + "\" for class " + aName, ex);
        }

        return theMethod;
    }


    /**
     * Get an AnalyzedClass instance for the specified class.
     * @param aName
     * @return AnalyzedClass instance describing the class, or null if the class cannot be analyzed by this tool
     */
    private static AnalyzedClass getAnalyzedClassInstance (String aName)
    {
        // Needs the static initialization from getInstance to have run first, otherwise
        // gSupportedClassMap is null.
        Method method = gSupportedClassMap.get (aName);

        if (method == null) return null;

        // A fresh instance each time, so per-class counters start at zero.
        return new AnalyzedClass (aName, method);
    }


    private boolean mOptExcludeCoreRulesets = true;

    private boolean mOptProcessNonStreamClasses = true;

    private boolean mOptProcessStreamClasses = false;

    private boolean mOptSkipAutoGeneratedStreams = true;

    private boolean mOptAllVersions = false;

    private boolean mOptSortByRulesetList = true;

    private boolean mOptCheckForEnum = true;

    private boolean mOptCheckForPageReferencePattern = true;
    
    private boolean mOptCheckStandardRules = true;

    private boolean mOptExamineICUUse = false;

    private boolean mOptCheckICUWithPMD = true;

    private boolean mOptShowAllICUUse = false;

    private boolean mOptShowSourceForPMDException = false;

    private boolean mOptReportV2APIUsage = false;

    private boolean mOptShowRUFunctionsReferenced = false;

    private boolean mOptShowTimestampsInReport = true;

    private boolean mOptProposeFixups = false;

    /**
     * Fixups are on by default, but a rule is written to the database only when it actually
     * received repairs and mOptWriteFixupsToDB is set.
     */
    private boolean mOptPerformFixups = true;

    private boolean mOptRescanRuleAfterFixup = true;

    private boolean mOptCompileAfterFixup = true;

    private boolean mOptWriteFixupsToDB = true;

    private String mOptOnlyClass = null;

    private String mOptOnlyRuleset = null;

    private final RuleContext mPMDRuleContext;

    private PrintStream mReportStream;

    private PrintStream mProblemKeyStream;

    private PrintStream mWarningKeyStream;

    private PrintStream mCompilationKeyStream;
    
    private PrintStream mRepairedKeysStream;

    /**
     * A mapping between ruleset names (without version) and a numeric index indicating the relative position of a ruleset in the ruleset list.
     * The map is null if ruleset list ordering is not being considered.
     */
    protected Map<String,Integer> mRulesetOrderMap;

    /** ruleset list in original order, with version as present in the ruleset list */
    private List<String> mRulesetNameList;

    private Set<String> mCoreRulesetNames;

    private Set<String> mRulesetsNamesProcessed;

    /** cache of existing library names, set on first cached library lookup */
    private Map<String,String> mCachedLibraryNames;

    private AnalyzedClass mCurrentClass;

    private List<AnalyzedRule> mQueuedRules;

    private String mCurrentInsName;

    private List<AnalyzedClass> mClassesToAnalyze;

    private int mNumV2Activities = 0;

    private int mNumHiddenRulesWithProblems = 0;

    private int mNumAutogeneratedRulesWithProblems = 0;
    
    private int mNumEnumIssues = 0;
    
    private int mNumCompileIssues = 0;


    /**
     * The single RuleContext is reused for every snippet. Attributes left by one PMD run must be
     * removed before the next; see the finally blocks in analyzeSnippet.
     */
    private Syeda1PRJavaAnalyzerImpl ()
    {
        mPMDRuleContext = new RuleContext();
        mPMDRuleContext.setSourceCodeFilename ("");
    }


    /**
     * Return an instance of PRJavaAnalyzer that can be used to analyze Java.
     * @return PRJavaAnalyzer
     */
    public static final synchronized PRJavaAnalyzer getInstance()
    {
        // The null check is under the method lock, so initialization runs once even when callers
        // race.
        if (gUsableStreamClasses == null)
        {
            finishStaticInitialization();
        }

        return new Syeda1PRJavaAnalyzerImpl();
    }


    /**
     * Skeleton of how an alternate API for analyzing a single rule instance might look.
     * @param aPage the rule instance to analyze
     * @param aRulesSetContext a rulesetcontext used for safely opening referenced Rule-Utility-Function instances.
     * @return always null
     */
    public List exampleOfAlternativeAPI (ClipboardPage aPage, RulesetContext aRulesSetContext)
    {
        if (aPage == null) return null;

        // get the type of rule we need to handle
        String ruleClass = aPage.getString ("pxObjClass");

        // check that the class of rule requested by the clipboard page can be handled
        AnalyzedClass analClass = getAnalyzedClassInstance (ruleClass);

        if (analClass == null) return null;

        AnalyzedRule rule = new AnalyzedRule (aPage);

        // Has the side effect of turning on function-reference collection for this analyzer
        // instance from now on.
        mOptShowRUFunctionsReferenced = true;

        // The array comes from a pool and must be released in the finally block whatever the
        // invoked handler does.
        Object[] args = ObjectArrayFactory.acquire (rule);

        try
        {
            analClass.mAnalyzingMethod.invoke (this, args);
        }
        catch (Exception ex)
        {
            ClipboardPage thePage = rule.mInstancePage;
            String ruleKey = thePage.getString ("pzInsKey");
            oLog.error ("Invoked method threw exception processing " + ruleKey, ex);
        }
        finally
        {
            ObjectArrayFactory.release (args);
        }

        // the results are gathered in the rule/snippet information
        return null;
    }


    /**
     * Analyze a block of Java source code.
     * @param aJavaCode a string containing Java source code to be analyzed
     * @param isSnippet true if the Java source is a snippet and to be wrapped in a "step" method call for analysis, or false if the code is a complete class
     * @param ruleSetContext a rulesetcontext used for safely opening referenced Rule-Utility-Function instances.
     * @return List of problems or null if analysis could not be performed or found nothing
     */
    public List analyzeCode (String aJavaCode, boolean isSnippet, RulesetContext ruleSetContext)
    {
        PRJavaWarning warning = null;

        if (aJavaCode == null || aJavaCode.length() == 0)
        {
            return null;
        }

        // This call also permanently turns on function-reference collection for this instance.
        mOptShowRUFunctionsReferenced = true;

        RuleSet rulesToUse = selectRulesForPMD (aJavaCode);

        pmd.setJavaVersion (SourceType.JAVA_14);

        // collection to store the warnings in case we find error/s
        List codeAnalysisWarningList = null;

        // For snippets, the header adds exactly one line before the code; line numbers below are
        // corrected by that one line.
        final String javaWithEnclosures = (isSnippet ? StringUtils.concat (0, DUMMY_CODE_HEADER, aJavaCode, DUMMY_CODE_FOOTER) : aJavaCode);

        Report violationReport = new Report();

        try
        {
            mPMDRuleContext.setReport (violationReport);
            // A PMD failure is only logged. The report may then be empty, and the method returns
            // null as if nothing had been found.
            pmd.processFile (new StringReader (javaWithEnclosures), rulesToUse, mPMDRuleContext);
        }
        catch (PMDException pmdEx)
        {
            oLog.warn ("Exception caught while processing the java code ", pmdEx);
        }

        if (ruleSetContext != null && mPMDRuleContext.getAttribute ("Rule-Utility-Function") != null)
        {
            try
            {
                String attributeVal = null;
                @SuppressWarnings("unchecked")
                ArrayList<String> strArr = (ArrayList<String>) mPMDRuleContext.getAttribute ("Rule-Utility-Function");
                // Above four references, loading the full library list once and caching it is
                // cheaper than fetching the list for every reference.
                boolean useCache = (strArr.size() > 4);

                for (int i = 0; i < strArr.size(); i++)
                {
                    attributeVal = strArr.get (i);
                    // Each entry looks like package.library.function; cutting at the last dot
                    // leaves the qualified library part.
                    String ruleSetWithLib = attributeVal.substring (0, attributeVal.lastIndexOf ("."));

                    // just check if the library is the one inside java code or runtime generated code...
                    if (attributeVal.startsWith ("com.belvarex.generated.") || checkIfLibraryExist (ruleSetWithLib, useCache))
                    {
                        StringMap strMap = new HashStringMap();
                        strMap.put ("pxObjClass", "Rule-Utility-Function");
                        // The library name is the text after the last underscore of the qualified
                        // library part.
                        strMap.put ("pyLibraryName", ruleSetWithLib.substring (ruleSetWithLib.lastIndexOf ("_")+1, ruleSetWithLib.length()));
                        strMap.put ("pyFunctionName", attributeVal.substring (attributeVal.lastIndexOf (".")+1, attributeVal.length()));
    
                        ruleSetContext.openRuleUtilityFunction (strMap);
                    }
                }
            }
            catch (DatabaseException dbEx)
            {
                oLog.error ("Error in opening Rule-Utility-Function : " + dbEx.getMessage());
            }
            finally
            {
                // Always cleared so the next PMD run on this shared context does not see these
                // references.
                mPMDRuleContext.removeAttribute ("Rule-Utility-Function");
            }
        }

        Report aPMDReport = mPMDRuleContext.getReport();

        if (aPMDReport.size() != 0)
        {
            // The list is created only when there are violations; when the report is empty the
            // loop does not run and null is returned.
            codeAnalysisWarningList = new ArrayList(aPMDReport.size());
        }

        for (Iterator violationIter = aPMDReport.iterator(); violationIter.hasNext();)
        {
            RuleViolation codeProblem = (RuleViolation) violationIter.next();

            int problemLine = codeProblem.getBeginLine();

            warning = new PRJavaWarning();

            // snippets are wrapped in one header line, so subtract it to get the snippet line
            warning.setLineNumber (isSnippet ? problemLine - 1 : problemLine);

            warning.setDescription (codeProblem.getDescription());

            warning.setErrorLine (JavaAnalyzerHelper.getLineOfCode (isSnippet ? problemLine - 1 : problemLine, aJavaCode));

            codeAnalysisWarningList.add (warning);
        } // end of for (Iterator violationIter... loop

        return codeAnalysisWarningList;
    }


    /**
     * Checks if a library with the specified name exists.
     * @param aLibName full name of library in [library:rulesetname]_Ppackage structure
     * @param aUseCache true to look up the name in a cached list of existing libraries
     * @return boolean
     */
    private boolean checkIfLibraryExist (String aLibName, boolean aUseCache)
    {
        // Turns the generated name into ruleset.library form: underscores before the last one
        // become hyphens and the last one becomes a dot. For example, "a_b_lib" becomes "a-b.lib".
        String checkLibraryExists = StringUtils.replaceAll (aLibName.substring (0, aLibName.lastIndexOf ("_")), "_", "-") + "." + aLibName.substring (aLibName.lastIndexOf ("_")+1, aLibName.length());

        if (aUseCache)
        {
            if (mCachedLibraryNames == null)
            {
                // A case-insensitive map, so lookups match regardless of case. The key maps to
                // itself so the stored spelling can be recovered later.
                mCachedLibraryNames = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

                // The cache is filled once per analyzer instance. Libraries created afterwards are
                // not seen.
                IPRThread theThread = (IPRThread) ThreadContainer.get();

                List<String> libraries = PREngineProvider.getGen().createLibraryUtility (theThread).getExistingLibraries();

                for (String library : libraries)
                {
                    mCachedLibraryNames.put (library, library);
                }
            }

            return mCachedLibraryNames.containsKey (checkLibraryExists);
        }
        // else check and don't use the cache

        IPRThread theThread = (IPRThread) ThreadContainer.get();
        List libraries = PREngineProvider.getGen().createLibraryUtility (theThread).getExistingLibraries();

        boolean libExist = false;

        // The loop keeps going after a match. The result is the same, only more entries are
        // compared.
        for (Iterator libIter = libraries.iterator(); libIter.hasNext();)
        {
            if (libIter.next().toString().equalsIgnoreCase (checkLibraryExists))
            {
                libExist = true;
            }
        }

        return libExist;
    }


    public static void main (String[] args)
    {
        // The caller's thread context is saved here and put back in the finally block, because
        // establishEnvironment and the analysis replace it.
        final PRThread currentThread = ThreadContainer.get();

        try
        {
            RuleScannerUtility.establishEnvironment (null);
            Syeda1PRJavaAnalyzerImpl instance = (Syeda1PRJavaAnalyzerImpl)getInstance();
            instance.mOptShowAllICUUse = PREngineProvider.getExec().getSettings().getAsBoolean ("analyzer/showallicu", false);
            instance.mOptExcludeCoreRulesets = PREngineProvider.getExec().getSettings().getAsBoolean ("analyzer/excludecore", true);

            if (!instance.processOptions (args))
            {
                return;
            }

            OutputStream report;
            OutputStream problemKeysReport;
            OutputStream warningKeysReport;
            OutputStream compilationKeysReport;
            OutputStream repairedKeysReport;

            try
            {
                SimpleDateFormat dfmt = new SimpleDateFormat ("yyyyMMdd-HHmmss");
                String tstamp = dfmt.format (new Date());

                // Report files are placed relative to the working directory. The timestamp in each
                // name keeps runs from overwriting one another.
                String logName = "../report/JavaRuleAnalysisReport_" + tstamp + ".txt";
                File errorReport = new File (logName);

                // mkdir creates only the last directory level and its result is ignored, so a
                // missing parent surfaces as an IOException from createNewFile.
                if (!errorReport.exists())
                {
                    File reportDir = new File ("../report");

                    if (!reportDir.exists())
                    {
                        reportDir.mkdir();
                    }

                    // the report file written to the report directory
                    errorReport.createNewFile();
                }

                report = new FileOutputStream (errorReport);
                String fName = errorReport.getCanonicalPath();
                System.out.println ("Report written to: " + fName);

                // and the list of keys that could not be processed by PMD
                logName = "../report/JavaRuleAnalysisKeysUnprocessable_" + tstamp + ".txt";
                File keyReport = new File (logName);

                if (!keyReport.exists())
                {
                    // the report directory
                    File reportDir = new File ("../report");

                    if (!reportDir.exists())
                    {
                        reportDir.mkdir();
                    }

                    // the report file written to the report directory
                    keyReport.createNewFile();
                }

                problemKeysReport = new FileOutputStream (keyReport);
                fName = keyReport.getCanonicalPath();
                System.out.println ("Keys of unprocessable instances (due to PMD exceptions) written to: " + fName);

                // and the list of keys that have issues
                logName = "../report/JavaRuleAnalysisKeysWithIssues_" + tstamp + ".txt";
                keyReport = new File (logName);

                if (!keyReport.exists())
                {
                    // the report directory
                    File reportDir = new File ("../report");

                    if (!reportDir.exists())
                    {
                        if (reportDir.mkdir())
                        {
                            // do nothing
                        }
                    }

                    // the report file written to the report directory
                    if (keyReport.createNewFile())
                    {
                        // do nothing
                    }
                }

                warningKeysReport = new FileOutputStream (keyReport);
                fName = keyReport.getCanonicalPath();
                System.out.println ("Keys of instances with issues written to: " + fName);

                // and the list of keys that fail compile
                logName = "../report/JavaRuleAnalysisKeysWithCompilationIssues_" + tstamp + ".txt";
                keyReport = new File (logName);

                if (!keyReport.exists())
                {
                    // the report directory
                    File reportDir = new File ("../report");

                    if (!reportDir.exists())
                    {
                        if (reportDir.mkdir())
                        {
                            // do nothing
                        }
                    }

                    // the report file written to the report directory
                    if (keyReport.createNewFile())
                    {
                        // do nothing
                    }
                }

                compilationKeysReport = new FileOutputStream (keyReport);
                fName = keyReport.getCanonicalPath();
                System.out.println ("Keys of instances with issues written to: " + fName);

                // and the list of keys that were fixed by the automated repair, if any
                logName = "../report/JavaRuleAnalysisKeysRepaired_" + tstamp + ".txt";
                keyReport = new File (logName);

                if (!keyReport.exists())
                {
                    // the report directory
                    File reportDir = new File ("../report");

                    if (!reportDir.exists())
                    {
                        if (reportDir.mkdir())
                        {
                            // do nothing
                        }
                    }

                    // the report file written to the report directory
                    if (keyReport.createNewFile())
                    {
                        // do nothing
                    }
                }

                repairedKeysReport = new FileOutputStream (keyReport);
                fName = keyReport.getCanonicalPath();
                System.out.println ("Keys of instances with issues written to: " + fName);

                System.out.println();
            }
            catch (IOException ex)
            {
                System.out.println ("Java analysis failed because the error report file could not be created - " + ex);
                return;
            }

            instance.mReportStream = new PrintStream (report);
            instance.mProblemKeyStream = new PrintStream (problemKeysReport);
            instance.mWarningKeyStream = new PrintStream (warningKeysReport);
            instance.mCompilationKeyStream = new PrintStream (compilationKeysReport);
            instance.mRepairedKeysStream = new PrintStream (repairedKeysReport);

            // doAnalysis runs reflectively while the batch requestor is locked. This instance is
            // passed in as the target object.
            PREngineProvider.getSession().doWithRequestorLocked (RuleScannerUtility.getRequestor(), 0, -1L, instance, null, null, null,  PREngineProvider.getSession().getRunnableMethod(Syeda1PRJavaAnalyzerImpl.class, "doAnalysis"));
        }
        finally
        {
            ThreadContainer.clear();

            if (currentThread != null)
            {
                ThreadContainer.put (currentThread);
            }
        }
    }


    /**
     * Execute a scan.
     * Enable or disable features using the supplied arguments.
     * Output is directed to the supplied PrintStreams.
     * @param args options for processing
     * @param aReportStream PrintStream for the report
     * @param aProblemKeyStream PrintStream for keys of unprocessable instances
     * @param aWarningKeyStream PrintStream for keys of instances with issues
     * @param aCompilationKeyStream PrintStream for keys of instances with compilation issues
     * @param aRepairedKeysStream PrintStream for keys of repaired instances
     */
    public static void execute (String[] args, PrintStream aReportStream, PrintStream aProblemKeyStream, PrintStream aWarningKeyStream, PrintStream aCompilationKeyStream, PrintStream aRepairedKeysStream)
    {
        // Same flow as main, except that the caller supplies and owns the output streams.
        final PRThread currentThread = ThreadContainer.get();

        try
        {
            RuleScannerUtility.establishEnvironment (null);
            Syeda1PRJavaAnalyzerImpl instance = (Syeda1PRJavaAnalyzerImpl)getInstance();
            instance.mOptShowAllICUUse = PREngineProvider.getExec().getSettings().getAsBoolean ("analyzer/showallicu", false);
            instance.mOptExcludeCoreRulesets = PREngineProvider.getExec().getSettings().getAsBoolean ("analyzer/excludecore", true);

            if (!instance.processOptions (args))
            {
                return;
            }

            instance.mReportStream = aReportStream;
            instance.mProblemKeyStream = aProblemKeyStream;
            instance.mWarningKeyStream = aWarningKeyStream;
            instance.mCompilationKeyStream = aCompilationKeyStream;
            instance.mRepairedKeysStream = aRepairedKeysStream;
            PREngineProvider.getSession().doWithRequestorLocked (RuleScannerUtility.getRequestor(), 0, -1L, instance, null, null, null,  PREngineProvider.getSession().getRunnableMethod(Syeda1PRJavaAnalyzerImpl.class, "doAnalysis"));
        }
        finally
        {
            ThreadContainer.clear();

            if (currentThread != null)
            {
                ThreadContainer.put (currentThread);
            }
        }
    }


    /**
     * Handle command-line options
     * @param args command-line arguments for setting options
     * @return true to continue processing, false if a problem was found while processing arguments
     */
    private boolean processOptions (String[] args)
    {
        // An empty argument list is valid and keeps all the defaults.
        boolean showUsage = false;

        for (String oneArg : args)
        {
            String argname = oneArg;
            boolean value = false;

            // A leading '-' turns an option off and '+' turns it on. Arguments without a sign are
            // only accepted as the onlyclass: or onlyruleset: prefixes, which are matched
            // case-insensitively while the value keeps its case.
            if (oneArg.startsWith ("-"))
            {
                value = false;
                argname = oneArg.substring (1);
            }
            else if (oneArg.startsWith ("+"))
            {
                value = true;
                argname = oneArg.substring (1);
            }
            else
            {
                String lcArg = oneArg.toLowerCase();

                if (lcArg.startsWith ("onlyclass:"))
                {
                    mOptOnlyClass = oneArg.substring (("onlyclass:").length());
                }
                else if (lcArg.startsWith ("onlyruleset:"))
                {
                    mOptOnlyRuleset = oneArg.substring (("onlyruleset:").length());
                }
                else
                {
                    // An unsigned, unknown argument only prints a warning and does not stop
                    // processing. An unknown signed option does stop it.
                    System.err.println ("Ignoring invalid argument \"" + oneArg + "\", must begin with '-' or '+'.");
                }

                continue;
            }

            // option names are matched ignoring case

            if ("ExcludeCoreRulesets".equalsIgnoreCase (argname))
            {
                mOptExcludeCoreRulesets = value;
            }
            else if ("ProcessNonStreamClasses".equalsIgnoreCase (argname))
            {
                mOptProcessNonStreamClasses = value;
            }
            else if ("ProcessStreamClasses".equalsIgnoreCase (argname))
            {
                mOptProcessStreamClasses = value;
            }
            else if ("SkipAutoGeneratedRules".equalsIgnoreCase (argname))
            {
                // The option name is SkipAutoGeneratedRules, but it sets the stream-skipping flag.
                mOptSkipAutoGeneratedStreams = value;
            }
            else if ("ProcessAllVersions".equalsIgnoreCase (argname))
            {
                mOptAllVersions = value;
            }
            else if ("SortByRulesetList".equalsIgnoreCase (argname))
            {
                mOptSortByRulesetList = value;
            }
            else if ("CheckStandardPMDRules".equalsIgnoreCase (argname))
            {
                mOptCheckStandardRules = value;
            }
            else if ("CheckForEnum".equalsIgnoreCase (argname))
            {
                mOptCheckForEnum = value;
            }
            else if ("ExamineICUUse".equalsIgnoreCase (argname))
            {
                mOptExamineICUUse = value;
            }
            else if ("CheckICUWithPMD".equalsIgnoreCase (argname))
            {
                mOptCheckICUWithPMD = value;
            }
            else if ("ShowAllICUUse".equalsIgnoreCase (argname))
            {
                mOptShowAllICUUse = value;
            }
            else if ("ShowSourceForPMDException".equalsIgnoreCase (argname))
            {
                mOptShowSourceForPMDException = value;
            }
            else if ("ReportV2APIUsage".equalsIgnoreCase (argname))
            {
                mOptReportV2APIUsage = value;
            }
            else if ("ShowRUFunctionsReferenced".equalsIgnoreCase (argname))
            {
                mOptShowRUFunctionsReferenced = value;
            }
            else if ("ShowTimestampsInReport".equalsIgnoreCase (argname))
            {
                mOptShowTimestampsInReport = value;
            }
            else if ("ProposeFixups".equalsIgnoreCase (argname))
            {
                mOptProposeFixups = value;
            }
            else if ("PerformFixups".equalsIgnoreCase (argname))
            {
                mOptPerformFixups = value;
            }
            else if ("RescanRuleAfterFixup".equalsIgnoreCase (argname))
            {
                mOptRescanRuleAfterFixup = value;
            }
            else if ("CompileAfterFixup".equalsIgnoreCase (argname))
            {
                mOptCompileAfterFixup = value;
            }
            else if ("WriteFixupsToDB".equalsIgnoreCase (argname))
            {
                mOptWriteFixupsToDB = value;
            }
            else
            {
                System.err.println ("Ignoring invalid argument \"" + oneArg + "\"");
                showUsage = true;
            }

        } // end of for loop

        if (showUsage)
        {
            usage();
        }

        // Usage is printed and processing stops only when at least one unknown signed option was
        // given.
        return (! showUsage);
    }


    /**
     * Display an explanation of what the options are.
     */
    private void usage()
    {
        System.err.println ("Usage - specify options for processing\n"
                + "Use \"+optionname\" to enable or \"-optionname\" to disable an option\n"
                + "\tExcludeCoreRulesets : use - to include core Pega- rulesets in analysis\n"
                + "\tProcessNonStreamClasses : use - to exclude non-stream classes containing Java blocks from analysis\n"
                + "\tProcessStreamClasses : use - to exclude stream-based classes from analysis\n"
                + "\tSkipAutoGeneratedRules : use - to process autogenerated stream rules\n"
                + "\tProcessAllVersions : use + to process all versions of a rule rather than just the highest version\n"
                + "\tSortByRulesetList : use - to suppress detection of overridden rules\n"
                + "\tCheckStandardPMDRules : use - to suppress standard PMD rules (such as String comparison with ==)\n"
                + "\tCheckForEnum : use - to suppress looking for variables named enum (reserved word in Java 5 and above)\n"
                + "\tExamineICUUse : use + to examine rules for issues with ICU usage\n"
                + "\tCheckICUWithPMD : use - to use a string search algorithm for ICU analysis\n"
                + "\tShowAllICUUse : use + to show all uses of ICU rather than just potential issues\n"
                + "\tShowSourceForPMDException : use + to display Java source that causes a PMD parsing exception\n"
                + "\tReportV2APIUsage : use + to display information about legacy (v2) API use\n"
                + "\tShowRUFunctionsReferenced : use + to show information about Rule-Utility-Functions referenced in Java\n"
                + "\tShowTimestampsInReport : use - to suppress timestamps in the report file\n"
                + "\tProposeFixups : use + to have proposed fixups shown in report file\n"
                + "\tPerformFixups : use - to NOT automatically repair selected issues in the rule (must use +WriteFixupsToDB to save repaired rules)\n"
                + "\tRescanRuleAfterFixup : use + to rescan instance after repair\n"
                + "\tCompileAfterFixup : use + to (edit/test) compile instances (after fixups applied, if any)\n"
                + "\tWriteFixupsToDB : use + to save repaired instances to the database (in conjunction with PerformFixups)\n"
                + "\tOnlyClass:<name> : only process the specified class\n"
                + "\tOnlyRulset:<name> : only process the specified ruleset\n"
                + ""
                );
    }


    /**
     * Control processing for the batch scan.
     * After the scan is complete, produce a summary of findings.
     * @param aRequestor
     * @param aBase1
     * @param aBase2
     * @param aInputs
     * @param aInfo
     * @throws DatabaseException
     */
    public void doAnalysis (IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) throws DatabaseException
    {

        // explicitly clear the ThreadContainer
        ThreadContainer.clear();

        List<String> coreRulesetNameList = null;

        if (mOptExcludeCoreRulesets)
        {
            IPRThread theThread = (IPRThread) RuleScannerUtility.getRequestor().getThread ("STANDARD");
            IAuthorization theAuthorization = (IAuthorization) theThread.getAuthorization();

            // Core rulesets are the ruleset list of the first ancestor application of the STANDARD
            // thread.
            coreRulesetNameList = theAuthorization.getRuleSetListForFirstAncestorApplication();

            if (coreRulesetNameList != null)
            {
                mCoreRulesetNames = new HashSet<String>(coreRulesetNameList.size());

                for (String ruleset : coreRulesetNameList)
                {
                    mCoreRulesetNames.add (ruleset);
                }
            }
        }

        // include the ruleset list even if core rulesets are included
        if (mOptSortByRulesetList)
        {
            PRThread thread = RuleScannerUtility.getRequestor().getThread ("STANDARD");
            IAuthorization authorization = (IAuthorization) thread.getAuthorization();

            RulesetList rulesetNames = authorization.getRuleSets();

            mRulesetNameList = rulesetNames.toListOfUnlocalizedStrings();

            if (mRulesetNameList != null)
            {
                mRulesetOrderMap = new HashMap<String,Integer> (mRulesetNameList.size());

                int position = 0;
                int idx;

                for (String ruleset : mRulesetNameList)
                {
                    // map ignoring the version if present
                    idx = ruleset.indexOf (':');

                    // The map key drops everything from ':' onward, so all versions of a ruleset
                    // share one position. For example, "MyRS:01-01" at position 3 maps "MyRS" to
                    // 3. If a name occurs more than once, its last position wins.
                    mRulesetOrderMap.put ((idx < 0 ? ruleset : ruleset.substring (0, idx)), position++);
                }
            }
        }

        // collect the classes to examine from the hard-coded lists
        mRulesetsNamesProcessed = new HashSet<String>();
        mClassesToAnalyze = new ArrayList<AnalyzedClass>();

        if (mOptProcessNonStreamClasses)
        {
            for (int idx = 0; idx < gClassesToScan.length; idx++)
            {
                String name = gClassesToScan [idx][0];

                boolean processThis = true;

                // The onlyclass filter compares class names ignoring case.
                if ((mOptOnlyClass != null) && (! mOptOnlyClass.equalsIgnoreCase (name)))
                {
                    processThis = false;
                }

                if (processThis)
                {
                    AnalyzedClass ac = getAnalyzedClassInstance (name);

                    if (ac != null)
                    {
                        mClassesToAnalyze.add (ac);
                    }
                }
            }
        }


        if (mOptProcessStreamClasses)
        {
            // the stream classes determined during static initialization
            for (String name : gUsableStreamClasses)
            {
                boolean processThis = true;

                if ((mOptOnlyClass != null) && (! mOptOnlyClass.equalsIgnoreCase (name)))
                {
                    processThis = false;
                }

                if (processThis)
                {
                    AnalyzedClass ac = getAnalyzedClassInstance (name);

                    if (ac != null)
                    {
                        mClassesToAnalyze.add (ac);
                    }
                }
            }
        }

        mReportStream.println ("Processing options for current scan -- " + PRDateFormat.format (null, null, "yyyy-MM-dd", new Date()));
        mReportStream.println ("  Rule classes that will be examined are:");

        for (AnalyzedClass theClass : mClassesToAnalyze)
        {
            mReportStream.println ("    " + theClass.mClassName);
        }

        if (mOptSkipAutoGeneratedStreams)
        {
            mReportStream.println ("  Autogenerated streams will be skipped");
        }
        else
        {
            mReportStream.println ("  Autogenerated streams will be processed");
        }

        if (mOptShowSourceForPMDException)
        {
            mReportStream.println ("  Source code causing PMD exceptions will be shown");
        }
        else
        {
            mReportStream.println ("  Source code causing PMD exceptions will not be shown");
        }

        if (mOptCheckStandardRules)
        {
            mReportStream.println ("  Standard rules (e.g. String comparison using ==) will be applied");
        }
        else
        {
            mReportStream.println ("  Standard rules (e.g. String comparison using ==) will not be applied");
        }

        if (mOptCheckForEnum)
        {
            mReportStream.println ("  Variables named enum will be reported");
        }
        else
        {
            mReportStream.println ("  Variables named enum will be not reported");
        }
        
        if (mOptExamineICUUse)
        {
            if (mOptCheckICUWithPMD)
            {
                mReportStream.println ("  ICU usage will be checked using a PMD rule");
            }
            else
            {
                mReportStream.println ("  ICU usage will be checked using string scanning");
            }

            if (mOptShowAllICUUse)
            {
                mReportStream.println ("  All uses of ICU will be shown");
            }
            else
            {
                mReportStream.println ("  Only potential compatibility issues with use of ICU will be shown");
            }
        }
        else
        {
            mReportStream.println ("  ICU usage will not be shown");
        }

        if (mOptReportV2APIUsage)
        {
            mReportStream.println ("  Use of legacy (v2) API will be shown");
        }
        else
        {
            mReportStream.println ("  Use of legacy (v2) API will not be shown");
        }

        if (mOptProposeFixups)
        {
            mReportStream.println ("  Proposed fixups for selected issues will be shown");
        }
        else
        {
            mReportStream.println ("  Proposed fixups for selected issues will not be shown");
        }

        if (mOptPerformFixups)
        {
            mReportStream.println ("  Fixups for selected issues will be made automatically");
        }
        else
        {
            mReportStream.println ("  Fixups for selected issues will not be made automatically");
        }

        if (mOptRescanRuleAfterFixup)
        {
            mReportStream.println ("  Repaired instances will be rescanned after fixups applied");
        }
        else
        {
            mReportStream.println ("  Repiared instances will not be rescanned after fixups applied");
        }

        if (mOptCompileAfterFixup)
        {
            mReportStream.println ("  Instances will be edited and compiled (after fixups applied, if any)");
        }
        else
        {
            mReportStream.println ("  Instances will not be edited and compiled");
        }

        if (mOptWriteFixupsToDB)
        {
            mReportStream.println ("  Repaired instances will be saved to the database");
        }
        else
        {
            mReportStream.println ("  Repaired instances will not be saved to the database");
        }

        if (mOptShowRUFunctionsReferenced)
        {
            mReportStream.println ("  References to Rule-Utility-Functions will be shown");
        }
        else
        {
            mReportStream.println ("  References to Rule-Utility-Functions will not be shown");
        }

        if (mOptAllVersions)
        {
            mReportStream.println ("  All versions of a rule will be processed");
        }
        else
        {
            mReportStream.println ("  Only the highest version of a rule will be processed");
        }

        if (mOptOnlyRuleset != null)
        {
            mReportStream.println ("  Only ruleset '" + mOptOnlyRuleset + "' will be processed");
        }
        else
        {
            if (mOptExcludeCoreRulesets)
            {
                mReportStream.println ("  The core Pega-RULES rulesets listed below will be excluded (derived from the first ancestor Application)");
    
                // Reaching here needs coreRulesetNameList to be non-null, which holds only when
                // the authorization returned a list.
                for (String ruleset : coreRulesetNameList)
                {
                    mReportStream.println ("      " + ruleset);
                }
            }
            else
            {
                mReportStream.println ("  The core Pega-RULES rulesets will be included");
            }

            if (mOptSortByRulesetList)
            {
                mReportStream.println ("  Rules hidden by instances in higher rulesets will be noted");
                mReportStream.println ("    Using the following ruleset list (derived from the batch requestor used by analysis):");

                // just use what was obtained earlier
                for (String ruleset : mRulesetNameList)
                {
                    mReportStream.println ("      " + ruleset);
                }
            }
            else
            {
                mReportStream.println ("  Rules hidden by instances in higher rulesets will not be detected");
            }

        }

        mReportStream.println();
        mReportStream.println();

        //
        // make the flags explicit and completely controlled by the analyzer
        //

        StringMap params = new HashStringMap();

        params.put ("pega.excludecore", (mOptExcludeCoreRulesets ? "true" : "false"));

        // Passed as the pega.maxextract scan parameter.
        params.put ("pega.maxextract", sMaxExtract);

        if (mOptAllVersions)
        {
            // The high-version-only parameter is set only for all-versions scans. Otherwise the
            // scanner's own default applies.
            params.put ("pega.highversiononly", "false");
        }

        Method ruleHandler = null;

        // the method that handles each rule instance found by the scan
        try
        {
            Class[] parameterTypes = new Class[] { PublicAPI.class };
            // performScan calls handleOneRule reflectively, with a single PublicAPI parameter,
            // once for each instance found.
            ruleHandler = Syeda1PRJavaAnalyzerImpl.class.getMethod ("handleOneRule", parameterTypes);
        }
        catch (NoSuchMethodException ex)
        {
            // cannot scan without the handler
            oLog.error ("Invalid method (handleOneRule)", ex);
            return;
        }

        for (AnalyzedClass theClass : mClassesToAnalyze)
        {
            mCurrentClass = theClass;
            String className = mCurrentClass.mClassName;

            if (mCurrentClass.mAnalyzingMethod == null)
            {
                mReportStream.println ("Omitting class " + className + " due to no suitable method of analysis");
                // This returns from the whole analysis and skips the summary, not just this class.
                return;
            }

            // announcement of what we are about to scan
            mReportStream.println();

            if (mOptShowTimestampsInReport)
            {
                mReportStream.print (PRDateFormat.format (null, null, "HH:mm:ss.SSS", new Date()));
            }

            mReportStream.println (" - starting scan of " + className);
            mReportStream.println();

            // if there is a ruleset restriction use it
            if (mOptOnlyRuleset != null)
            {
                // params is reused for every class, so the ruleset and class entries from the
                // previous iteration are overwritten.
                params.put ("pega.ruleset", mOptOnlyRuleset);
            }

            params.put ("pega.class", className);

            // walk through all of the instances and queue them for analysis
            ruleScan (ruleHandler, params);
        }

        mReportStream.println();
        mReportStream.println();


        if (mRulesetsNamesProcessed.size() > 0)
        {
            // Sort the names for convenience during examination.
            TreeSet<String> sortedRulesets = new TreeSet<String>(mRulesetsNamesProcessed);

            mReportStream.println ("Instances in the following rulesets were processed:");

            for (String name : sortedRulesets)
            {
                mReportStream.println ("\t" + name);
            }

            mReportStream.println();
        }

        int totalNumProblemInstances = 0;

        for (AnalyzedClass theClass : mClassesToAnalyze)
        {
            String className = theClass.mClassName;
            int numInstances = theClass.mNumInstances;
            int numProblemInstances = theClass.mNumInstancesWithIssues;
            int numProblems = theClass.mNumIssues;

            totalNumProblemInstances += numProblemInstances;

            // The instances counted as having issues leave out those recorded as unprocessable;
            // see the end of reportRuleProblems.
            mReportStream.println (className + ": Found " + Integer.toString (numInstances) + (numInstances == 1 ? " instance" : " instances") + " of which "
                    + Integer.toString (numProblemInstances) + (numProblemInstances == 1 ? " instance" : " instances") + " contained a total of "
                    + Integer.toString (numProblems) + (numProblems == 1 ? " issue." : " issues."));
        }

        if (mOptReportV2APIUsage && mNumV2Activities > 0)
        {
            mReportStream.println();
            mReportStream.println ("A total of " + mNumV2Activities + " instances of Rule-Obj-Activity and descendant classes use the legacy (v2) API and contain a java step.");
        }

        mReportStream.println();
        mReportStream.println ("A total of " + totalNumProblemInstances + " instances have issues.");
        
        if (mOptSortByRulesetList && mNumHiddenRulesWithProblems > 0)
        {
            mReportStream.println();
            mReportStream.println ("A total of " + mNumHiddenRulesWithProblems + " instances with issues are overridden by instances in higher rulesets.");
        } 
        
        if (mNumAutogeneratedRulesWithProblems > 0)
        {
            mReportStream.println();
            mReportStream.println ("A total of " + mNumAutogeneratedRulesWithProblems + " instances with issues are autogenerated.");
        }
        
        if (mNumEnumIssues > 0)
        {
            mReportStream.println();
            mReportStream.println ("A total of " + mNumEnumIssues + " instances used 'enum' as a variable name.");            
        }
        
        if (mNumCompileIssues > 0)
        {
        	mReportStream.println();
            mReportStream.println ("A total of " + mNumCompileIssues + " instances had compilation issues.");
        }
        mReportStream.println();
        mReportStream.println();
        mReportStream.println (RuleScannerUtility.getTimingMessage (true));
    }


    /**
     * Perform a scan, providing the specified method with input for each rule instance encountered.
     * @param useMethod the method to use for providing input
     * @param params StringMap describing settings to use for execution
     * @throws DatabaseException
     */
    private void ruleScan (Method useMethod, StringMap params) throws DatabaseException
    {
        // discard anything that may have been left around by an earlier invocation with different settings
        mQueuedRules = new ArrayList<AnalyzedRule>();
        // Setting mCurrentInsName to null makes the first instance of the scan start a new group.
        mCurrentInsName = null;

        RuleScannerUtility.newParameters (params);
        RuleScannerUtility.performScan (useMethod, this);

        // analyze whatever is still queued after the scan
        handleQueuedRules (null);
    }


    /**
     * Queue one rule instance for analysis.
     * Instances with the same name are queued so that ruleset list considerations can be applied before the code is analyzed.
     */
    public int handleOneRule (PublicAPI aTools)
    {
        ClipboardPage thePage = aTools.getStepPage();

        String ruleName = thePage.getString ("pxInsName");

        // a different name means all instances with the previous name have been queued
        if (! ruleName.equals (mCurrentInsName))
        {
            // Runs before this instance is queued, so the group being flushed holds only instances
            // with the previous name.
            handleQueuedRules (aTools);
        }

        mCurrentInsName = ruleName;

        // make sure what we find is not for one of the excluded core rulesets
        String rulesetName = thePage.getString ("pyRuleSet");

        boolean processThisRule = true;

        // mCoreRulesetNames is null when no core list was obtained; the contains call here then
        // throws.
        if (mOptExcludeCoreRulesets && mCoreRulesetNames.contains (rulesetName))
        {
            processThisRule = false;
        }

        if (processThisRule)
        {
            mRulesetsNamesProcessed.add (rulesetName);
            // queue for eventual analysis
            AnalyzedRule rule = new AnalyzedRule (thePage);
            mQueuedRules.add (rule);
        }

        return 1;
    }


    /**
     * Analyze any previously queued rules, applying any applicable ruleset list considerations.
     */
    private void handleQueuedRules (PublicAPI aTools)
    {
        if (mQueuedRules != null && mQueuedRules.size() > 0)
        {
            try
            {
                // need to analyze in ordering of rulesets to determine which are hidden/overridden
                if (mQueuedRules.size() > 1) // sort not needed for one entry
                {
                    // After sorting, the first rule belongs to the ruleset earliest in the ruleset
                    // list, or to one absent from the list since those get index -1. Every later
                    // rule in the group is marked as hidden by that first ruleset.
                    Collections.sort (mQueuedRules, new CompareAnalyzedRuleByRuleset());
                }

                String hidingRuleset = null;

                for (AnalyzedRule rule : mQueuedRules)
                {
                    if (hidingRuleset == null)
                    {
                        // Only the first rule is left unmarked as hidden. All the others point to
                        // the same ruleset, even when several share it.
                        hidingRuleset = rule.mRulesetName;
                    }
                    else
                    {
                        rule.mHiddenByRuleset = hidingRuleset;
                    }

                    Object[] args = ObjectArrayFactory.acquire (rule);

                    try
                    {
                        mCurrentClass.mAnalyzingMethod.invoke (this, args);
                    }
                    catch (Exception ex)
                    {
                        ClipboardPage thePage = rule.mInstancePage;
                        String ruleKey = thePage.getString ("pzInsKey");
                        oLog.error ("Invoked method threw exception processing " + ruleKey, ex);
                    }
                    finally
                    {
                        ObjectArrayFactory.release (args);
                    }

                    // Reporting has to come before repair because it fills the mRepairedLines
                    // fixups that performRuleRepairs applies.
                    reportRuleProblems (rule);

                    if (mOptPerformFixups)
                    {
                        boolean hasFixups = performRuleRepairs (rule);

                        // A page-reference match alone also causes the key to be listed as
                        // repaired and the rule rescanned, even without collected fixups.
                        if (hasFixups || rule.mPageRefPatternFound)
                        {
                            mRepairedKeysStream.println (rule.mInstanceKey);
                            ClipboardPage thePage = rule.mInstancePage;
        
                            if (mOptRescanRuleAfterFixup)
                            {
                                // The rescan builds a fresh AnalyzedRule from the same page, which
                                // now holds the repaired text, and counts as another instance in
                                // the class totals.
                                AnalyzedRule repairedRule = new AnalyzedRule (thePage);
        
                                mReportStream.println ("Reprocessing rule after repairing selected issues -");
                                mReportStream.print ("===> ");
                                mReportStream.println (repairedRule.mDisplayRuleInfo);
        
                                args = ObjectArrayFactory.acquire (repairedRule);
        
                                try
                                {
                                    mCurrentClass.mAnalyzingMethod.invoke (this, args);
                                }
                                catch (Exception ex)
                                {
                                    String ruleKey = thePage.getString ("pzInsKey");
                                    oLog.error ("Invoked method threw exception processing " + ruleKey, ex);
                                }
                                finally
                                {
                                    ObjectArrayFactory.release (args);
                                }
        
                                reportRuleProblems (repairedRule);
                            }
                        }

                        ClipboardPage thePage = rule.mInstancePage;

                        if (mOptCompileAfterFixup)
                        {
                            String ruleKey = thePage.getString ("pzInsKey");
                            String compileMessages = null;
                            PRThread oldThread = ThreadContainer.get();
                            IPRThread thread = (IPRThread) RuleScannerUtility.getRequestor().getThread ("STANDARD");
                            ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
                            IExecutable context = PREngineProvider.getSession().getExecutableInstance (thread);
                            // Pushes a stack frame with the rule page as the primary page, so the
                            // Java generation check runs against it. The frame is popped in the
                            // finally block.
                            context.pushStackFrame (paramPage, thePage, true, true, PRStackFrame.Type.DEFAULT, "JavaAnalyzer: ", ruleKey);

                            try
                            {
                                // The thread is installed only when none is present, and removed
                                // only in that case, so an existing context is never replaced.
                                if (oldThread == null) ThreadContainer.put (thread);

                                // generate and compile the Java, collecting the messages placed on the page
                                ((PegaAPI)context).checkJavaGeneration();
                                compileMessages = ((ClipboardPageAPI)thePage).getRawMessages();
                            }
                            catch (Exception e)
                            {
                                compileMessages = e.getLocalizedMessage();
                            }
                            finally
                            {
                                context.pop();
                                if (oldThread == null) ThreadContainer.clear();
                            }

                            // check to see that the message(s) are other than empty and report
                            if (compileMessages != null && compileMessages.length() > 0)
                            {
                            	mNumCompileIssues ++;
                            	mCompilationKeyStream.println (ruleKey);
                            	printRuleHeader (rule, 1);
                            	
                                mReportStream.println ("Edit and compile messages -");
                                mReportStream.println (compileMessages);
                            }
                        }
        
                        if (hasFixups && mOptWriteFixupsToDB)
                        {
                            String ruleKey = thePage.getString ("pzInsKey");
                            PRThread oldThread = ThreadContainer.get();
                            IPRThread thread = (IPRThread) RuleScannerUtility.getRequestor().getThread ("STANDARD");
        
                            try
                            {
                                if (oldThread == null) ThreadContainer.put (thread);
        
                                // set the audit fields so the change can be traced to the automated repair
                                thePage.putString ("pxUpdateOperator", "JavaAnalyzerAutoFixup");
                                thePage.putString ("pxUpdateOpName", "JavaAnalyzerAutoFixup");
                                thePage.putString ("pxUpdateDateTime", PRDateFormat.formatIDT (System.currentTimeMillis()));
        
                                // Save and then commit straight away, so each repaired rule is
                                // written on its own. A failure is reported and the loop continues
                                // with the next rule.
                                thread.getDatabase().save (thePage, false, false);
        
                                thread.getDatabase().commit();
                            }
                            catch (Exception e)
                            {
                                // put a message into the report and the log
                                mReportStream.println ("** Error saving repaired instance: " + rule.mDisplayRuleInfo + "\n" + e.getLocalizedMessage());
                                oLog.error ("Error saving repaired instance " + ruleKey, e);
                            }
                            finally
                            {
                                if (oldThread == null) ThreadContainer.clear();
                            }
                        }

                    } // end of if (mOptPerformFixups)

                }
            }
            finally
            {
                // Emptied even after an exception, so a failure cannot carry rules into the next
                // group.
                mQueuedRules.clear();
            }
        }
    }


    /**
     * Analyze Rule-Obj-Activity steps.
     * @param rule the rule or relevant portion of the rule to analyze
     */
    public void handleActivity (AnalyzedRule rule)
    {
        ClipboardPage thePage = rule.mInstancePage;
        ClipboardProperty activitySteps = thePage.getProperty (".pySteps");
        ClipboardProperty activityLocalParameters = thePage.getProperty ("pyLocalParameters");
        String versionValue = thePage.getStringIfPresent (".pyJavaGenerateAPIVersion");

        // the legacy API is used when the version is missing, empty or starts with "02"
        boolean usesLegacyAPI = (versionValue == null || versionValue.length() <= 0 || versionValue.startsWith ("02"));

        rule.mRepairedLines = null;
        rule.mPropertyToRepair = null;
        // recursive method to find all java steps
        boolean javaStepSeen = flattenActivitySteps (rule, activityLocalParameters, activitySteps, "", usesLegacyAPI);

        if (usesLegacyAPI && javaStepSeen) mNumV2Activities++;
    }


    /**
     * Recursively analyze the steps for a Rule-Obj-Activity step set.
     * While walking through the list of steps, take note of whether a java method was encountered.
     * @param aRule the rule or relevant portion of the rule to analyze
     * @param activityLocalParameters
     * @param activitySteps
     * @param stepNumberPrefix the prefix text to prepend to the step number for displaying step numbers
     * @param usesLegacyAPI true if old (v2) API was used for the activity
     * @return true if a step which uses Java was analyzed
     */
    private boolean flattenActivitySteps (AnalyzedRule aRule, ClipboardProperty activityLocalParameters, ClipboardProperty activitySteps, String stepNumberPrefix, boolean usesLegacyAPI)
    {
        boolean javaStepSeen = false;
        int stepNumber = 1;

        Iterator stepList = activitySteps.iterator();

        while (stepList.hasNext())
        {
            ClipboardPage nextStepRef = ((ClipboardProperty) stepList.next()).getPageValue();

            String methodName = nextStepRef.getString (".pyStepsActivityName");
            String blockName = nextStepRef.getString (".pyStepsBlockName");

            // methodName and blockName are dereferenced without a null check, so the step page
            // must supply both.
            if (methodName.equalsIgnoreCase ("java") && (! blockName.startsWith ("//")) ) // the java method is not commented
            {
                String rawJava = nextStepRef.getString (".pyStepsJavaSource");

                // Source that is only whitespace is not analyzed and does not count as a Java
                // step.
                if (rawJava != null && rawJava.trim().length() > 0)
                {
                    javaStepSeen = true;

                    String displayStepNumber = stepNumberPrefix + String.valueOf (stepNumber);

                    AnalyzedSnippet snippet = new AnalyzedSnippet (rawJava, displayStepNumber);

		    if (mOptProposeFixups || mOptPerformFixups)
		    {
                        // Each activity step keeps its own fixups and property, so
                        // performRuleRepairs repairs the steps one at a time.
                        snippet.mRepairedLines = new TreeMap <Integer,PMDProposedFixup>();
                        snippet.mPropertyToRepair = nextStepRef.getProperty (".pyStepsJavaSource");
		    }

                    analyzeSnippet (snippet, activityLocalParameters, aRule);

                    if (usesLegacyAPI && mOptReportV2APIUsage)
                    {
                        // The "++ " prefix marks the message as informational. reportRuleProblems
                        // then does not count it as an unexpected error for source display, but it
                        // still adds to the problem count.
                        snippet.mPMDReport.addError (new Report.ProcessingError ("++ Step uses legacy (v2) API", ""));
                    }
                }
            }

            // a step may contain substeps
            if (nextStepRef.getIfPresent (".pySteps") != null)
            {
                String nestedStepPrefix = stepNumberPrefix + String.valueOf (stepNumber) + ".";
                // The |= keeps true once any level has seen Java.
                javaStepSeen |= flattenActivitySteps (aRule, activityLocalParameters, nextStepRef.getProperty (".pySteps"), nestedStepPrefix, usesLegacyAPI);
            }

            stepNumber++;
        }

        return javaStepSeen;
    }


    /**
     * Analyze the Java held in the pyJavaCode property of a rule.
     */
    public void handleJavaCode (AnalyzedRule rule)
    {
        ClipboardPage thePage = rule.mInstancePage;
        String rawJava = thePage.getString (".pyJavaCode");

        AnalyzedSnippet snippet = new AnalyzedSnippet (rawJava, "=NONE");

        if (mOptProposeFixups || mOptPerformFixups)
        {
            // The same map object is shared by rule and snippet, so fixups collected through the
            // snippet are applied at rule level by performRuleRepairs.
            rule.mRepairedLines = new TreeMap <Integer,PMDProposedFixup>();
            rule.mPropertyToRepair = thePage.getProperty (".pyJavaCode");
            snippet.mRepairedLines = rule.mRepairedLines;
            snippet.mPropertyToRepair = rule.mPropertyToRepair;
        }

        analyzeSnippet (snippet, null, rule);
    }


    /**
     * Analyze the Java held in the pyJavaSource property of a rule.
     */
    public void handleJavaSource (AnalyzedRule rule)
    {
        ClipboardPage thePage = rule.mInstancePage;
        String rawJava = thePage.getString (".pyJavaSource");

        AnalyzedSnippet snippet = new AnalyzedSnippet (rawJava, "=NONE");

        if (mOptProposeFixups || mOptPerformFixups)
        {
            rule.mRepairedLines = new TreeMap <Integer,PMDProposedFixup>();
            rule.mPropertyToRepair = thePage.getProperty (".pyJavaSource");
            snippet.mRepairedLines = rule.mRepairedLines;
            snippet.mPropertyToRepair = rule.mPropertyToRepair;
        }

        analyzeSnippet (snippet, null, rule);
    }


    /**
     * Analyze the Java in a compiled function rule.
     * @param rule the rule or relevant portion of the rule to analyze
     */
    public void handleFunction (AnalyzedRule rule)
    {
        ClipboardPage thePage = rule.mInstancePage;
        boolean isCompiled = thePage.getBoolean (".pyCompile");

        if(isCompiled)
        {
            // The source is read only when pyCompile is true, so uncompiled functions produce no
            // snippet and no findings.
            String rawJava = thePage.getString ("pyJavaSource");

            AnalyzedSnippet snippet = new AnalyzedSnippet (rawJava, "=NONE");

            if (mOptProposeFixups || mOptPerformFixups)
            {
                rule.mRepairedLines = new TreeMap <Integer,PMDProposedFixup>();
                rule.mPropertyToRepair = thePage.getProperty (".pyJavaSource");
                snippet.mRepairedLines = rule.mRepairedLines;
                snippet.mPropertyToRepair = rule.mPropertyToRepair;
            }

            analyzeSnippet (snippet, null, rule);
        }
    }


    /**
     * Analyze JSP and Rule-Stream blocks of Java code.
     */
    public void handleStream (AnalyzedRule rule)
    {
        ClipboardPage thePage = rule.mInstancePage;
        String ruleKey = thePage.getString ("pzInsKey");

        boolean autoGenerated = thePage.getBoolean ("pyAutoHTML");

        rule.mIsAutoGenerated = autoGenerated;

        if (mOptSkipAutoGeneratedStreams && autoGenerated)
        {
            return;
        }

        String rawJava = thePage.getString (".pySourceStream");

        List<OlsokPRJavaAnalyzerBase.RuleSnippet> javaElements = null;

        String stepFlag = "=NONE";

        int useVersion = 401;

        String version = thePage.getStringIfPresent ("pyJavaGenerateAPIVersion");
        String classname = thePage.getStringIfPresent ("pyClassName");

        // JSP rules without a version are treated as 04-02
        if (version == null && "Rule-Obj-JSP".equals (classname))
        {
            version = "04-02";
        }

        if (version != null && version.length() > 0)
        {
            try
            {
                useVersion = getIntVersionNumber (version);
            }
            catch (NumberFormatException e) {} // keep the default version
        }
        else
        {
            useVersion = 401;
        }

        Exception analyzeProblem = null;

        if (useVersion > 401)
        {
            stepFlag = "=JSP";
        }
        else // process as stream and note any problem that occurs
        {
            stepFlag = "=STREAM";

            try
            {
                javaElements = PREngineProvider.getGen().getOlsokPRJavaStreamExtractor().analyzeStream (ruleKey, rawJava);
            }
            catch (Exception e)
            {
                analyzeProblem = e;
            }
        }

        if (analyzeProblem == null)
        {
            // if there were no java elements in the stream, we have nothing of interest
            if (javaElements != null && javaElements.size() > 0)
            {
                if (mOptProposeFixups || mOptPerformFixups)
                {
                    rule.mRepairedLines = new TreeMap <Integer,PMDProposedFixup>();
                    rule.mPropertyToRepair = thePage.getProperty (".pySourceStream");
                }

                AnalyzedSnippet analyzed;

                for (OlsokPRJavaAnalyzerBase.RuleSnippet snippet : javaElements)
                {
                    analyzed = new AnalyzedSnippet (snippet, rawJava, stepFlag);
                    // all snippets of the stream share the rule's fixups
                    analyzed.mRepairedLines = rule.mRepairedLines;
                    analyzed.mPropertyToRepair = rule.mPropertyToRepair;
                    analyzeSnippet (analyzed, null, rule);
                }
            }
        }
        else // an exception occurred while extracting the java from this stream
        {
            AnalyzedSnippet analyzed = new AnalyzedSnippet (rawJava, stepFlag);
            rule.mSnippets.add (analyzed);
            // No PMD run happens here. This report exists only to carry the extraction error, and
            // mNoteProblemKey sends the key to the unprocessable list.
            analyzed.mPMDReport = new Report();
            // record the extraction problem as an error
            analyzed.mPMDReport.addError (new Report.ProcessingError (analyzeProblem.getLocalizedMessage(), rule.mDisplayRuleInfo));
            rule.mNoteProblemKey = true;
        }
    }


    /**
     * Convert a string-based version number such as "04-02" or "4-2" to a numeric 4-digit value without delimiters.
     */
    private static int getIntVersionNumber (String aStringVersionNumber) throws NumberFormatException
    {
        StringBuffer v = StringBufferFactory.acquire (8);

        v.append (aStringVersionNumber);

        // pad very short values
        if (v.length() < 2)
        {
            // A one-character value such as "4" becomes "04" and then "0400".
            v.insert (0, '0');
            v.append ("00");
        }

        // single-digit major version, e.g. "4-..."
        if (v.charAt (1) == '-')
        {
            // "4-2" becomes "42", then "042", and the insert below makes it "0402".
            v.deleteCharAt (1);
            v.insert (0, '0');

            if (v.length() < 4)
            {
                v.insert (2, '0');
            }
            else if (v.charAt (3) == '-')
            {
                // "4-10-1" becomes "410-1", then "0410-1"; the 0 inserted at index 2 gives
                // "040-1".
                v.insert (2, '0');
            }
        }

        if (v.length() > 2)
        {
            if (v.charAt (2) == '-')
            {
                // Removes the separator after a two-digit major version: "04-02" becomes "0402".
                v.deleteCharAt (2);
            }
        }

        // single-digit minor version, e.g. "04-2-..."
        if (v.length() > 3)
        {
            if (v.charAt (3) == '-')
            {
                // A one-digit minor version is zero-padded: "04-2-1" becomes "042-1", then "0421",
                // and finally "04021".
                v.deleteCharAt (3);
                v.insert (2, '0');
            }
        }

        // keep only major and minor version
        if (v.length() > 4)
        {
            // Drops any third component. "04021" becomes "0402".
            v.setLength (4);
        }

        try
        {
            return Integer.parseInt (v.toString());
        }
        finally
        {
            StringBufferFactory.release (v);
        }
    }


    /**
     * Assemble rules for use with PMD processing.
     * The rules are determined by the flags currently set in the analyzer.
     * @param aRawJava Java source code to be analyzed
     */
    private RuleSet selectRulesForPMD (String aRawJava)
    {
        RuleSet rulesToUse = new RuleSet();

        if (mOptCheckForPageReferencePattern)
        {
            rulesToUse.addRule (new DetectPageReferenceToLocalVariableRewriteRule(mOptProposeFixups || mOptPerformFixups));
        }

        return rulesToUse;
    }


    /**
     * Analyze the java snippet associated with the specified AnalyzedSnippet instance and add association for the AnalyzedRule instance.
     * @param aSnippet AnalyzedSnippet describing the snippet to examine
     * @param aRule The AnalyzedRule instance to which the snippet belongs
     */
    private void analyzeSnippet (AnalyzedSnippet aSnippet, AnalyzedRule aRule)
    {
        String javaToPMD = aSnippet.mJavaSnippet;

        if (javaToPMD == null || javaToPMD.length() == 0)
        {
            return;
        }

        aRule.mSnippets.add (aSnippet);

        int snippetType = aSnippet.mSnippetType;

        String javaWithEnclosures = null;

        // wrap the snippet so that PMD sees a complete class:
        // expressions are assigned to a dummy variable, declarations go at class level, code goes in a dummy method

        if (snippetType == 1)
        {
            javaWithEnclosures = StringUtils.concat (0, DUMMY_EXPRESSION_HEADER, javaToPMD, DUMMY_EXPRESSION_FOOTER);
        }
        else if (snippetType == 2)
        {
            javaWithEnclosures = StringUtils.concat (0, DUMMY_DECLARATION_HEADER, javaToPMD, DUMMY_DECLARATION_FOOTER);
        }
        else
        {
            javaWithEnclosures = StringUtils.concat (0, DUMMY_CODE_HEADER, javaToPMD, DUMMY_CODE_FOOTER);
        }

        aSnippet.mPMDReport = new Report();
        int enumPos = -1;

        try
        {
            RuleSet rulesToUse = selectRulesForPMD (javaToPMD);

            mPMDRuleContext.setReport (aSnippet.mPMDReport);

            // (if doing fixups) make the full wrapped source available to the rules
            if (mOptProposeFixups || mOptPerformFixups)
            {
                mPMDRuleContext.removeAttribute ("PegaJASource");
                mPMDRuleContext.setAttribute ("PegaJASource", javaWithEnclosures);
            }

            // A plain text search, so any occurrence such as "enumerate" or a string literal also
            // selects Java 1.4. Under 1.4, enum is allowed as an identifier.
            enumPos = javaWithEnclosures.indexOf ("enum");

            if (enumPos >= 0)
            {
                pmd.setJavaVersion (SourceType.JAVA_14);
            }
            else
            {
                pmd.setJavaVersion (SourceType.JAVA_15);
            }

            pmd.processFile (new StringReader (javaWithEnclosures), rulesToUse, mPMDRuleContext);

            if (mOptShowRUFunctionsReferenced && mPMDRuleContext.getAttribute ("Rule-Utility-Function") != null)
            {
                String attributeVal = null;
                @SuppressWarnings("unchecked")
                ArrayList<String> strArr = (ArrayList<String>) mPMDRuleContext.getAttribute ("Rule-Utility-Function");

                for (int i = 0; i < strArr.size(); i++)
                {
                    attributeVal = strArr.get (i);

                    String ruleSetWithLib = attributeVal.substring (0, attributeVal.lastIndexOf ("."));

                    // just check if the library is the one inside java code or runtime generated code...
                    if (attributeVal.startsWith ("com.belvarex.generated.") || checkIfLibraryExist (ruleSetWithLib, true))
                    {
                        String libraryName = ruleSetWithLib.substring (ruleSetWithLib.lastIndexOf (".")+1, ruleSetWithLib.length());
                        String checkLibraryExists = StringUtils.replaceAll (libraryName.substring (0, libraryName.lastIndexOf ("_")), "_", "-") + "." + libraryName.substring (libraryName.lastIndexOf ("_")+1, libraryName.length());
                        // normalizedLibraryName comes from the cache, which
                        // checkIfLibraryExist(..., true) has filled by this point. For generated
                        // names that are not in the cache it is null and is shown as "null".
                        String normalizedLibraryName = mCachedLibraryNames.get(checkLibraryExists);

                        String functionName = attributeVal.substring (attributeVal.lastIndexOf (".")+1, attributeVal.length());

                        if (aSnippet.mFunctionReferences == null)
                        {
                            // sorted for convenience of finding items
                            aSnippet.mFunctionReferences = new TreeSet<String>();
                        }

                        aSnippet.mFunctionReferences.add (normalizedLibraryName + "." + functionName);
                    }
                }
            }
        }
        catch (PMDException e)
        {
            String message = e.getMessage();
            String causeMessage = (e.getCause() != null ? e.getCause().getLocalizedMessage() : null);

            if (causeMessage != null)
            {
                // Cuts the parser's list of expected tokens out of the message to keep the report
                // readable.
                int noisePos = causeMessage.indexOf ("Was expecting one of:");

                if (noisePos >= 0)
                {
                    causeMessage = causeMessage.substring (0, noisePos);
                }
            }

            String logMessages = "";

            if (mOptCheckForEnum && enumPos >= 0)
            {
                aSnippet.mPMDReport.addError (new Report.ProcessingError ("** Avoid using enum as an identifier; it is a reserved word in Java 5", aRule.mDisplayRuleInfo));
            }

            if (causeMessage != null && "Error while parsing ".equals (message))
            {
                aSnippet.mPMDReport.addError (new Report.ProcessingError (causeMessage, aRule.mDisplayRuleInfo));
                logMessages = causeMessage;
            }
            else if (causeMessage != null && "Error while processing ".equals (message))
            {
                aSnippet.mPMDReport.addError (new Report.ProcessingError (causeMessage, aRule.mDisplayRuleInfo));
                logMessages = causeMessage;
            }
            else
            {
                // log the top exception
                aSnippet.mPMDReport.addError (new Report.ProcessingError (e.getLocalizedMessage(), aRule.mDisplayRuleInfo));
                logMessages = e.getLocalizedMessage();

                if (e.getCause() != null)
                {
                    aSnippet.mPMDReport.addError (new Report.ProcessingError (e.getCause().getLocalizedMessage(), aRule.mDisplayRuleInfo));
                    logMessages += "\n" + causeMessage;
                }
            }

            // send the same messages to the log
            oLog.error ("Exception caught processing " + aRule.mDisplayRuleInfo + " (probable Java syntax error)\n" + logMessages);

            aRule.mNoteProblemKey = true;
        }
        finally
        {
            // Always removed, so these attributes never carry over to the next snippet on the
            // shared context.
            mPMDRuleContext.removeAttribute ("Rule-Utility-Function");
            mPMDRuleContext.removeAttribute ("PegaJASource");
        }

        if (mOptExamineICUUse)
        {
            if (mOptCheckICUWithPMD)
            {
                aSnippet.mICUInfo = (PMDCheckICUStats) mPMDRuleContext.getAttribute ("ICUSummary");

                mPMDRuleContext.removeAttribute ("ICUSummary");
            }
            else
            {
                aSnippet.mICUReferenced = false;
                // This branch only clears mICUReferenced and does nothing else with the match.
                if (javaToPMD.indexOf (".ibm.icu.") != -1)
                {
                }
            }

            if (aSnippet.mICUInfo != null)
            {
                // Unless all ICU use is requested, only partial, non-emulated or impl use is
                // flagged.
                aSnippet.mICUReferenced = (mOptShowAllICUUse ? aSnippet.mICUInfo.isIcuReferenced : aSnippet.mICUInfo.usesPartiallyEmulatedClasses || aSnippet.mICUInfo.usesOtherClasses || aSnippet.mICUInfo.usesIcuImpl);
            }
        }
    }
    
    
    /**
     * Analyze the java snippet associated with the specified AnalyzedSnippet instance and add association for the AnalyzedRule instance.
     * Activity local parameters are declared as fields of the wrapping class.
     * @param aSnippet AnalyzedSnippet describing the snippet to examine
     * @param activityLocalParameters the activity local parameters, or null
     * @param aRule The AnalyzedRule instance to which the snippet belongs
     */
    private void analyzeSnippet (AnalyzedSnippet aSnippet, ClipboardProperty activityLocalParameters, AnalyzedRule aRule)
    {
        String javaToPMD = aSnippet.mJavaSnippet;

        if (javaToPMD == null || javaToPMD.length() == 0)
        {
            return;
        }

        aRule.mSnippets.add (aSnippet);

        int snippetType = aSnippet.mSnippetType;

        String javaWithEnclosures = null;

        // wrap the snippet so that PMD sees a complete class:
        // expressions are assigned to a dummy variable, declarations go at class level, code goes in a dummy method

        if (snippetType == 1)
        {
            javaWithEnclosures = StringUtils.concat (0, DUMMY_EXPRESSION_HEADER, javaToPMD, DUMMY_EXPRESSION_FOOTER);
        }
        else if (snippetType == 2)
        {
            javaWithEnclosures = StringUtils.concat (0, DUMMY_DECLARATION_HEADER, javaToPMD, DUMMY_DECLARATION_FOOTER);
        }
        else
        {
            javaWithEnclosures = StringUtils.concat (0, DUMMY_CODE_HEADER, javaToPMD, DUMMY_CODE_FOOTER);
        }
        
        String localParam = "";
        if (null != activityLocalParameters)
        {
            Iterator localParameterList = activityLocalParameters.iterator();
            
            while (localParameterList.hasNext())
            {
                ClipboardPage nextParamRef = ((ClipboardProperty) localParameterList.next()).getPageValue();
                String localParamType = nextParamRef.getString (".pyParametersParamType");
                String localParamName = nextParamRef.getString (".pyParametersParamName");
                // Parameters with a missing or blank type or name are left out, since they would
                // not form a valid declaration.
                if (null != localParamType && null != localParamName && !"".equals (localParamType.trim()) && !"".equals (localParamName.trim()))
                {
                    localParam += localParamType + " " + localParamName + ";\n"; 
                }       
            }
        }
        // Matches the text that every wrapper header starts with, so the declarations always go
        // straight after the class's opening brace.
        javaWithEnclosures = javaWithEnclosures.replace ("public class PMDAnalyze { ", "public class PMDAnalyze { " + localParam); 
        
        aSnippet.mPMDReport = new Report();
        int enumPos = -1;

        try
        {
            RuleSet rulesToUse = selectRulesForPMD (javaToPMD);

            mPMDRuleContext.setReport (aSnippet.mPMDReport);

            // (if doing fixups) make the full wrapped source available to the rules
            if (mOptProposeFixups || mOptPerformFixups)
            {
                mPMDRuleContext.removeAttribute ("PegaJASource");
                mPMDRuleContext.setAttribute ("PegaJASource", javaWithEnclosures);
            }

            enumPos = javaWithEnclosures.indexOf ("enum");

            if (enumPos >= 0)
            {
                pmd.setJavaVersion (SourceType.JAVA_14);
            }
            else
            {
                pmd.setJavaVersion (SourceType.JAVA_15);
            }

            pmd.processFile (new StringReader (javaWithEnclosures), rulesToUse, mPMDRuleContext);
            
            // The page-reference rule sets this attribute only when it found the pattern; a missing
            // attribute means it was not found.
            Object pageRefAttribute = mPMDRuleContext.getAttribute ("pageRefPatternFound");
            boolean pageRefFound = pageRefAttribute != null ? (Boolean) pageRefAttribute : false;
            // A finding in any snippet (step) of the rule is kept.
            aRule.mPageRefPatternFound |= pageRefFound;
            // the page reference rule's texts of this snippet, which the next snippet's scan starts anew
            aSnippet.mPageRefCodePattern = DetectPageReferenceToLocalVariableRewriteRule.codePattern.toString();
            aSnippet.mPageRefFixedCode = DetectPageReferenceToLocalVariableRewriteRule.fixedCode.toString();
            
            if (mOptShowRUFunctionsReferenced && mPMDRuleContext.getAttribute ("Rule-Utility-Function") != null)
            {
                String attributeVal = null;
                @SuppressWarnings("unchecked")
                ArrayList<String> strArr = (ArrayList<String>) mPMDRuleContext.getAttribute ("Rule-Utility-Function");

                for (int i = 0; i < strArr.size(); i++)
                {
                    attributeVal = strArr.get (i);

                    String ruleSetWithLib = attributeVal.substring (0, attributeVal.lastIndexOf ("."));

                    // just check if the library is the one inside java code or runtime generated code...
                    if (attributeVal.startsWith ("com.belvarex.generated.") || checkIfLibraryExist (ruleSetWithLib, true))
                    {
                        String libraryName = ruleSetWithLib.substring (ruleSetWithLib.lastIndexOf (".")+1, ruleSetWithLib.length());
                        String checkLibraryExists = StringUtils.replaceAll (libraryName.substring (0, libraryName.lastIndexOf ("_")), "_", "-") + "." + libraryName.substring (libraryName.lastIndexOf ("_")+1, libraryName.length());
                        String normalizedLibraryName = mCachedLibraryNames.get(checkLibraryExists);

                        String functionName = attributeVal.substring (attributeVal.lastIndexOf (".")+1, attributeVal.length());

                        if (aSnippet.mFunctionReferences == null)
                        {
                            // sorted for convenience of finding items
                            aSnippet.mFunctionReferences = new TreeSet<String>();
                        }

                        aSnippet.mFunctionReferences.add (normalizedLibraryName + "." + functionName);
                    }
                }
            }
        }
        catch (PMDException e)
        {
            String message = e.getMessage();
            String causeMessage = (e.getCause() != null ? e.getCause().getLocalizedMessage() : null);

            if (causeMessage != null)
            {
                int noisePos = causeMessage.indexOf ("Was expecting one of:");

                if (noisePos >= 0)
                {
                    causeMessage = causeMessage.substring (0, noisePos);
                }
            }

            String logMessages = "";

            if (mOptCheckForEnum && enumPos >= 0)
            {
                aSnippet.mPMDReport.addError (new Report.ProcessingError ("** Avoid using enum as an identifier; it is a reserved word in Java 5", aRule.mDisplayRuleInfo));
            }

            if (causeMessage != null && "Error while parsing ".equals (message))
            {
                aSnippet.mPMDReport.addError (new Report.ProcessingError (causeMessage, aRule.mDisplayRuleInfo));
                logMessages = causeMessage;
            }
            else if (causeMessage != null && "Error while processing ".equals (message))
            {
                aSnippet.mPMDReport.addError (new Report.ProcessingError (causeMessage, aRule.mDisplayRuleInfo));
                logMessages = causeMessage;
            }
            else
            {
                // log the top exception
                aSnippet.mPMDReport.addError (new Report.ProcessingError (e.getLocalizedMessage(), aRule.mDisplayRuleInfo));
                logMessages = e.getLocalizedMessage();

                if (e.getCause() != null)
                {
                    aSnippet.mPMDReport.addError (new Report.ProcessingError (e.getCause().getLocalizedMessage(), aRule.mDisplayRuleInfo));
                    logMessages += "\n" + causeMessage;
                }
            }

            // send the same messages to the log
            oLog.error ("Exception caught processing " + aRule.mDisplayRuleInfo + " (probable Java syntax error)\n" + logMessages);

            aRule.mNoteProblemKey = true;
        }
        finally
        {
            mPMDRuleContext.removeAttribute ("Rule-Utility-Function");
            mPMDRuleContext.removeAttribute ("PegaJASource");
            mPMDRuleContext.removeAttribute ("pageRefPatternFound");
        }

        if (mOptExamineICUUse)
        {
            if (mOptCheckICUWithPMD)
            {
                aSnippet.mICUInfo = (PMDCheckICUStats) mPMDRuleContext.getAttribute ("ICUSummary");

                mPMDRuleContext.removeAttribute ("ICUSummary");
            }
            else
            {
                aSnippet.mICUReferenced = false;
                if (javaToPMD.indexOf (".ibm.icu.") != -1)
                {
                }
            }

            if (aSnippet.mICUInfo != null)
            {
                aSnippet.mICUReferenced = (mOptShowAllICUUse ? aSnippet.mICUInfo.isIcuReferenced : aSnippet.mICUInfo.usesPartiallyEmulatedClasses || aSnippet.mICUInfo.usesOtherClasses || aSnippet.mICUInfo.usesIcuImpl);
            }
        }
    }


    /**
     * Report what has been found for a single instance of a type of rule.
     * @param aRule the instance being analyzed
     */
    private void reportRuleProblems (AnalyzedRule aRule)
    {
        mCurrentClass.mNumInstances++;

        int totalProblemCount = 0;

        for (AnalyzedSnippet snippet : aRule.mSnippets)
        {
            snippet.mPMDErrorList = null;

            snippet.mPMDProblemCount = (snippet.mPMDReport == null ? 0 : snippet.mPMDReport.size());

            boolean hasPmdErrors = (snippet.mPMDReport == null ? false : snippet.mPMDReport.errors().hasNext());

            // A snippet's problem count is its PMD violations plus its processing errors, plus one
            // for ICU use, plus one for referenced functions. So informational "++ " messages add
            // to the count too.
            snippet.mProblemCount = snippet.mPMDProblemCount;

            if (snippet.mICUReferenced)
            {
                snippet.mProblemCount++;
            }

            if (hasPmdErrors)
            {
                snippet.mPMDErrorList = new ArrayList<String>();

                for (Iterator<Report.ProcessingError> itr = snippet.mPMDReport.errors(); itr.hasNext();)
                {
                    Report.ProcessingError err = itr.next();

                    snippet.mPMDErrorList.add (err.getMsg());
                }

                snippet.mProblemCount += snippet.mPMDErrorList.size();
            }
            
            if (mOptShowRUFunctionsReferenced && snippet.mFunctionReferences != null)
            {
                snippet.mProblemCount++;
            }

            totalProblemCount += snippet.mProblemCount;
        }

        boolean hasEnumIssue = false;

        if (totalProblemCount > 0)
        {
            aRule.mNoteWarningKey = true;
            mCurrentClass.mNumIssues += totalProblemCount;

            boolean isFirstProblem = true;

            for (AnalyzedSnippet snippet : aRule.mSnippets)
            {
                if (snippet.mProblemCount > 0)
                {
                    String stepText = "";

                    // Without fixups, only JSP and stream snippets map lines back to the rule
                    // source.
                    String rawRuleJava = ((mOptProposeFixups || mOptPerformFixups) ? snippet.mJavaFromRule : null);
                    boolean showStepErrorCounts = false;

                    // the step flag selects the prefix used for the report lines
                    if (snippet.mStepFlag.startsWith ("="))
                    {
                        if ("=NONE".equals (snippet.mStepFlag))
                        {
                            stepText = "";
                        }
                        else if ("=JSP".equals (snippet.mStepFlag))
                        {
                            stepText = "   JSP : ";
                            rawRuleJava = snippet.mJavaFromRule;
                        }
                        else if ("=STREAM".equals (snippet.mStepFlag))
                        {
                            stepText = "Stream : ";
                            rawRuleJava = snippet.mJavaFromRule;
                        }
                    }
                    else
                    {
                        // activity step
                        stepText = "Step " + snippet.mStepFlag + " : ";
                        showStepErrorCounts = true;
                    }

                    // Prints only once per rule, so later snippets do not repeat it.
                    printRuleHeader (aRule, totalProblemCount);

                    if (showStepErrorCounts)
                    {
                        if (! isFirstProblem)
                        {
                            mReportStream.println ("----");
                            // Resetting to true means the next violation of this step prints no
                            // separator of its own, so exactly one separator line sits between
                            // steps.
                            isFirstProblem = true;
                        }

                        mReportStream.println (Integer.toString (snippet.mProblemCount) + (snippet.mProblemCount == 1 ? " problem" : " problems") + " found in " + stepText);
                    }

                    if (snippet.mPMDProblemCount != 0)
                    {
                        Iterator violationIter = snippet.mPMDReport.iterator();

                        while (violationIter.hasNext())
                        {
                            RuleViolation codeProblem = (RuleViolation) violationIter.next();

                            // Subtracts the one header line of the wrapper so the line is relative
                            // to the snippet. For example, PMD line 3 is snippet line 2.
                            int problemLine = codeProblem.getBeginLine() - 1;
                            int problemColumn = codeProblem.getBeginColumn();

                            // Shifts the column by the snippet's position within its source line.
                            problemColumn += snippet.mPos;

                            String errorLine = JavaAnalyzerHelper.getLineOfCode (problemLine, snippet.mJavaSnippet);

                            if (!aRule.mPageRefPatternFound)
                            {
                                if (isFirstProblem)
                                {
                                    isFirstProblem = false;
                                }
                                else
                                {
                                    mReportStream.println ("----");
                                }
                                // Adding mLine gives the line in the source the snippet came from.
                                // Standalone snippets have mLine 0.
                                mReportStream.println (stepText + "Line " + (problemLine + snippet.mLine) + " at " + problemColumn +": " + errorLine);
                            }
                            else
                            {
                                mReportStream.println (stepText + " had following code pattern problem and it is fixed!!");
                                mReportStream.println ();
                                mReportStream.println ("Code Pattern Before Fix >>>>> "+snippet.mPageRefCodePattern);
                                mReportStream.println ();
                                mReportStream.println ("Code Pattern After Fix >>>>> "+snippet.mPageRefFixedCode);
                                mReportStream.println ();
                            }

                            int ruleLine = -1;
                            String errorLineFromRule = null;
                            PMDProposedFixup errorLocationFromRule = null;

                            if (rawRuleJava != null && !aRule.mPageRefPatternFound)
                            {
                                // map the snippet line back to the line in the rule source
                                ruleLine = (snippet.mLineMapping == null ? (codeProblem.getBeginLine() - 1 + snippet.mLine) : mapLineToRuleLine (codeProblem.getBeginLine() - 1, snippet.mLineMapping));

                                errorLocationFromRule = getRuleCodeLine (ruleLine, rawRuleJava);
                                if (errorLocationFromRule != null)
                                {
                                    errorLineFromRule = errorLocationFromRule.mOriginalText;

                                    // The rule line is printed only when it differs from the
                                    // snippet line. A rule line that does not contain the snippet
                                    // line at all is flagged as a mismatch.
                                    if (! errorLineFromRule.equals (errorLine))
                                    {
                                        mReportStream.println ("  Rule : Line " + ruleLine + " at " + problemColumn + ": " + errorLineFromRule);

                                        // sanity check that the rule line contains the snippet line
                                        if (errorLineFromRule.indexOf (errorLine) < 0)
                                        {
                                            mReportStream.println ("****** : line content mismatch between snippet and rule");
                                            System.err.println ("** line content mismatch between snippet and rule");
                                        }
                                    }
                                }
                            }

                            // there may be no fixup available even if asking to propose
                            if ((mOptProposeFixups || mOptPerformFixups) && codeProblem instanceof PMDRuleViolationWithFixup)
                            {
                                PMDProposedFixup fixup = ((PMDRuleViolationWithFixup) codeProblem).mFixup;

                                if (aRule.mPageRefPatternFound)
                                {
                                    // Returning here ends the whole report for this rule: later
                                    // violations, the error list and the key streams are all
                                    // skipped.
                                    return;
                                }
                                
                                if (fixup != null)
                                {
                                    // fixups are collected per rule line
                                    PMDProposedFixup repaired = snippet.mRepairedLines.get (ruleLine);

                                    if (repaired == null)
                                    {
                                        repaired = new PMDProposedFixup();

                                        repaired.mBeginLine = ruleLine;
                                        repaired.mOriginalText = errorLineFromRule;
                                        repaired.mProposedText = errorLineFromRule;

                                        // carry along the original positions for use while repairing
                                        repaired.mBeginColumn = errorLocationFromRule.mBeginColumn;
                                        repaired.mEndColumn = errorLocationFromRule.mEndColumn;

                                        snippet.mRepairedLines.put (repaired.mBeginLine, repaired);
                                    }

                                    // the line with any fixups already applied
                                    String repairLine = repaired.mProposedText;

                                    if (repairLine != null)
                                    {
                                        // replace the first occurrence of the original text with the proposed text
                                        int pos = repairLine.indexOf (fixup.mOriginalText);

                                        if (pos < 0)
                                        {
                                            mReportStream.println ("** Unable to locate original expression in source line - cannot repair issue");
                                        }
                                        else
                                        {
                                            int endpos = pos + fixup.mOriginalText.length();
                                            String fixedLine = repairLine.substring (0, pos) + fixup.mProposedText + repairLine.substring (endpos);

                                            repaired.mProposedText = fixedLine;

                                            if (mOptProposeFixups)
                                            {
                                                mReportStream.println ("Proposed source text: " + fixedLine);
                                            }
                                        }
                                    }
                                }
                            }

                            mReportStream.println (codeProblem.getDescription());

                            // The same violation text on several lines still counts the instance
                            // once.
                            if (mOptCheckForEnum && codeProblem.getDescription().indexOf ("Avoid using enum as an identifier") >= 0)
                            {
                                hasEnumIssue = true;
                            }
                        }
                    }

                    if (snippet.mPMDErrorList != null)
                    {
                        boolean hasUnexpectedError = false;

                        for (Iterator<String> itr = snippet.mPMDErrorList.iterator(); itr.hasNext();)
                        {
                            String message = itr.next();

                            if (message != null)
                            {
                                if (message.startsWith ("++ ")) // the style of all informational-only messages
                                {
                                }
                                else
                                {
                                    hasUnexpectedError = true;
                                }

                                if (isFirstProblem)
                                {
                                    isFirstProblem = false;
                                }
                                else
                                {
                                    mReportStream.println ("----");
                                }

                                mReportStream.println (message);
                            }
                        }

                        if (mOptShowSourceForPMDException && hasUnexpectedError)
                        {
                            mReportStream.println ("-------- Java source passed to PMD...");
                            mReportStream.println (snippet.mJavaSnippet);
                            mReportStream.println ("--------");
                        }
                    }

                    // display whatever info we found for ICU use
                    if (snippet.mICUReferenced)
                    {
                        boolean showWarning = false;

                        if (mOptShowAllICUUse)
                        {
                            // mICUReferenced can only be true when mICUInfo was set, so these
                            // dereferences have an object to read.
                            if (snippet.mICUInfo.usesComIBM)
                            {
                                mReportStream.println ("Uses com.ibm.icu classes");
                            }

                            if (snippet.mICUInfo.usesComPEGA)
                            {
                                mReportStream.println ("Uses com.lanritec.ibm.icu classes");
                            }

                            if (snippet.mICUInfo.usesEmulatedClasses && snippet.mICUInfo.emulatedNames != null)
                            {
                                mReportStream.println ("Uses the following emulated ICU facilities:");

                                for (Iterator itr = snippet.mICUInfo.emulatedNames.iterator(); itr.hasNext();)
                                {
                                    String name = (String) itr.next();

                                    mReportStream.println ("\t\t" + name);
                                }
                            }
                        }

                        // partially emulated classes need a warning
                        if (snippet.mICUInfo.usesPartiallyEmulatedClasses && snippet.mICUInfo.partialNames != null)
                        {
                            showWarning = true;
                            mReportStream.println ("Uses the following partially emulated ICU facilities:");

                            for (Iterator itr = snippet.mICUInfo.partialNames.iterator(); itr.hasNext();)
                            {
                                String name = (String) itr.next();

                                mReportStream.println ("\t\t" + name);
                            }
                        }

                        // non-emulated classes need a warning
                        if (snippet.mICUInfo.usesOtherClasses && snippet.mICUInfo.otherNames != null)
                        {
                            showWarning = true;
                            mReportStream.println ("Uses the following 'non-emulated' ICU facilities:");

                            for (Iterator itr = snippet.mICUInfo.otherNames.iterator(); itr.hasNext();)
                            {
                                String name = (String) itr.next();

                                mReportStream.println ("\t\t" + name);
                            }
                        }

                        if (showWarning)
                        {
                            mReportStream.println ("Please review and test usage.");
                        }
                    }
                    
                    if (snippet.mFunctionReferences != null)
                    {
                        mReportStream.println ("Uses the following Rule-Utility-Functions:");
                        
                        for (String function : snippet.mFunctionReferences)
                        {
                            mReportStream.println ("\t\t" + function);
                        }
                    }
                    
                }
            }
        }

        if (hasEnumIssue)
        {
        	mNumEnumIssues++;
        }

        // A rule with both an unprocessable problem and other issues is listed only as
        // unprocessable.
        if (aRule.mNoteProblemKey)
        {
            mProblemKeyStream.println (aRule.mInstanceKey);
        }
        else if (aRule.mNoteWarningKey)
        {
            mCurrentClass.mNumInstancesWithIssues++;
            mWarningKeyStream.println (aRule.mInstanceKey);
        }
    }


    /**
     * Print the header describing a rule, once per rule.
     */
    private void printRuleHeader (AnalyzedRule aRule, int aTotalProblemCount)
    {
        if (! aRule.mRuleHeaderPrinted)
        {
            mReportStream.println();
            mReportStream.print ("===> ");
            mReportStream.println (aRule.mDisplayRuleInfo);

            if (aRule.mHiddenByRuleset != null)
            {
                mReportStream.println ("This rule instance is overridden by the instance in ruleset " + aRule.mHiddenByRuleset);
                mNumHiddenRulesWithProblems++;
            }
            
            if (aRule.mIsAutoGenerated)
            {
            	mReportStream.println ("This rule instance is autogenerated");
            	mNumAutogeneratedRulesWithProblems++;
            }

            if (aTotalProblemCount > 0)
            {
                mReportStream.println (Integer.toString (aTotalProblemCount) + (aTotalProblemCount == 1 ? " problem" : " problems") + " found in rule");
            }

            aRule.mRuleHeaderPrinted = true;
        }
    }


    /**
     * Map a line of the java snippet found by the Java parser to its
     * corresponding line in the Java that originated from the rule.
     */
    private int mapLineToRuleLine (int aNum, List <OlsokPRJavaAnalyzerBase.StreamMarker> aMapping)
    {
        int targetLine = aNum;

        // use the last marker at or before the line (without one, the line translates to itself)

        OlsokPRJavaAnalyzerBase.StreamMarker target = null;

        for (OlsokPRJavaAnalyzerBase.StreamMarker mark : aMapping)
        {
            if (mark.mCursor <= aNum)
            {
                target = mark;
            }

            if (mark.mCursor > aNum)
            {
                break;
            }
        }

        if (target != null)
        {
            // The line is shifted relative to the nearest marker at or before it. For example,
            // markers at cursor 0 to line 10 and cursor 5 to line 20 send line 7 to 7-5+20, which
            // is 22.
            targetLine = aNum - target.mCursor + target.mLineNumber;
        }

        return targetLine;
    }


    /**
     * Apply the computed fixups to the specified rule instance.
     * @param aRule the instance in which to perform repairs
     * @return true if the instance was changed
     */
    private boolean performRuleRepairs (AnalyzedRule aRule)
    {
        boolean hasRepairs = false;

        if (mOptPerformFixups)
        {
            Map <Integer,PMDProposedFixup> ruleFixups = aRule.mRepairedLines;

            // Rule-level fixups (code, source, function, stream) take precedence; snippet-level
            // fixups are used only when the rule has none, as with activity steps.
            if (ruleFixups != null && ruleFixups.size() > 0)
            {
                for (PMDProposedFixup fixup : ruleFixups.values())
                {
                    mReportStream.println ("   Rule source line: " + fixup.mBeginLine);
                    mReportStream.println ("      Original text: " + fixup.mOriginalText);
                    mReportStream.println ("      Repaired text: " + fixup.mProposedText);
                }

                String originalCode = aRule.mPropertyToRepair.getStringValue();

                String repairedCode = repairCode (originalCode, ruleFixups);
                aRule.mRepairedCode = repairedCode;
                // Only the clipboard value is changed here. The database is written later in
                // handleQueuedRules, and only with mOptWriteFixupsToDB set.
                aRule.mPropertyToRepair.setValue (repairedCode);

                hasRepairs = true;
            }
            else // else look for fixups in the rule snippets
            {
                for (AnalyzedSnippet snippet : aRule.mSnippets)
                {
                    ruleFixups = snippet.mRepairedLines;

                    if (ruleFixups != null && ruleFixups.size() > 0)
                    {
                        boolean isFirst = true;

                        for (PMDProposedFixup fixup : snippet.mRepairedLines.values())
                        {
                            if (isFirst)
                            {
                                mReportStream.println ("          Rule step: " + snippet.mStepFlag);
                                isFirst = false;
                            }

                            mReportStream.println ("   Rule source line: " + fixup.mBeginLine);
                            mReportStream.println ("      Original text: " + fixup.mOriginalText);
                            mReportStream.println ("      Repaired text: " + fixup.mProposedText);
                        }

                        String originalCode = snippet.mPropertyToRepair.getStringValue();

                        String repairedCode = repairCode (originalCode, ruleFixups);
                        snippet.mRepairedCode = repairedCode;
                        snippet.mPropertyToRepair.setValue (repairedCode);

                        hasRepairs = true;
                    }
                }
            }

        }

        return hasRepairs;
    }


    /**
     * Get the full text and positions of the specified line in the rule source.
     * @param aPMDBeginLine the 1-based line number
     * @param aCode the java code from the rule
     * @return PMDProposedFixup for the specified rule line, or null if there is no such line
     */
    private PMDProposedFixup getRuleCodeLine (int aPMDBeginLine, String aCode)
    {
        int newLinePosition = 0;
        int prevNewLinePosition = 0;
        int lineCount = 0;

        while (newLinePosition >= 0)
        {
            prevNewLinePosition = newLinePosition;

            // The search starts just after the previous newline, so each pass moves forward by one
            // line.
            newLinePosition = aCode.indexOf ("\n", newLinePosition);

            lineCount++;

            if (lineCount == aPMDBeginLine)
            {
                PMDProposedFixup fixup = new PMDProposedFixup();
                fixup.mBeginColumn = prevNewLinePosition;

                // the last line may have no \n terminator
                if (newLinePosition != -1)
                {
                    // newLinePosition already points at this line's newline, so this search finds
                    // that same position and the line ends just before its '\n'.
                    fixup.mEndColumn = aCode.indexOf ("\n", newLinePosition);
                    fixup.mOriginalText = aCode.substring (prevNewLinePosition, fixup.mEndColumn);
                }
                else
                {
                    fixup.mEndColumn = aCode.length();
                    fixup.mOriginalText = aCode.substring (prevNewLinePosition);
                }

                return fixup;
            }
            else // advance past the newline
            {
                if (newLinePosition >= 0)
                {
                    // Moving past the newline is what keeps the next search from finding the same
                    // position again.
                    newLinePosition += 1;
                }
            }
        }

        return null;
    }


    /**
     * Repair the specified code using the indicated fixups.
     * @param aCode code to be repaired
     * @param aFixups the fixups to use for making repairs
     * @return repaired code
     */
    private String repairCode (String aCode, Map <Integer,PMDProposedFixup> aFixups)
    {
        StringBuilder newCode = new StringBuilder (aCode.length());

        int inPos = 0;

        // fixups are applied in line order
        for (PMDProposedFixup fixup : aFixups.values())
        {
            int pos = fixup.mBeginColumn;

            newCode.append (aCode.substring (inPos, pos));

            newCode.append (fixup.mProposedText);

            // skip past the original text that was replaced
            inPos = fixup.mEndColumn;
        }

        // and whatever goes to the end
        newCode.append (aCode.substring (inPos));

        String repairedCode = newCode.toString();

        return repairedCode;
    }

} // end of Syeda1PRJavaAnalyzerImpl class definition
