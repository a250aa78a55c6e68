/*
 * Runs PMD with a single String-comparison rule over Java source, either on demand through
 * analyzeCode or as a batch report through main. Snippets are wrapped in a fixed class and method
 * header so PMD can parse them, and reported line numbers are shifted back by one to match the
 * caller's text. The batch path sends standard output to a report file, finds four handler methods
 * by reflection and hands each to RuleScanner with the rule class to scan. Each handler reads Java
 * source from the current clipboard page and analyzes it through the shared static context. It
 * prints its findings and adds to static per-class counters, which main prints and then resets.
 */
package com.lanritec.belvarex.engine.pmd;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.pmd.rules.CompareStringsWithEquals;
import com.lanritec.belvarex.engine.search.RuleScanner;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.PRJavaWarning;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.pmd.PMD;
import net.sourceforge.pmd.PMDException;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.RuleSet;
import net.sourceforge.pmd.RuleViolation;
import net.sourceforge.pmd.TargetJDK1_4;

/** This class runs PMD based code analysis on Java
* code in order to find potential code problems.
* @see com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer#analyzeCode(String, boolean)
* @see com.lanritec.belvarex.priv.util.PRJavaWarning
*/
public class PRJavaAnalyzer
{
    public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: PRJavaAnalyzer.java,v 1.18 2006/06/21 17:19:27 asmith Exp $");

    /**
     * Resolves this class's Class object through the lazy cache; prJavaAnalyzerClass has no
     * initializer, so the value stored here during class setup is kept and reused by main.
     */
    private static final LogHelper oLog = new LogHelper(PRJavaAnalyzer.prJavaAnalyzerClass == null ? (PRJavaAnalyzer.prJavaAnalyzerClass = loadClass("com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer")) : PRJavaAnalyzer.prJavaAnalyzerClass);

    /**
     * Passed as the maximum extract parameter for every batch scan.
     */
    private static final String sMaxExtract = "-1";

    /**
     * The header ends with a newline, so line N of the caller's text becomes line N+1 of the
     * wrapped code; the footer closes the method and then the class.
     */
    private static final String DUMMY_CLASS_HEADER = "public class PMDAnalyze { private boolean step() {\n";

    private static final String DUMMY_CLASS_FOOTER = "\n" + '}' + ' ' + '\n' + '}';

    // PMD
    private static PMD pmd = new PMD(new TargetJDK1_4());
    /**
     * This single context is shared by every batch analysis. Each call swaps in its own Report, so the
     * report read back belongs to whichever call set it last.
     */
    private static RuleContext ctx = new RuleContext();;
    /**
     * Holds only CompareStringsWithEquals, added in the static block, and is shared by analyzeCode
     * and the batch handlers.
     */
    private static RuleSet rulesForBatchRun = new RuleSet();
    
    // counters for batch run summary
    private static int equalsProblemCountActivity = 0;
    /**
     * Each of the four rule classes has a problem counter and an instance counter; reportProblems
     * adds to them during scans, and main prints and zeroes them after all four scans.
     */
    private static int equalsProblemCountInput = 0;
    private static int equalsProblemCountValidate = 0;
    private static int equalsProblemCountFunction = 0;

    private static int equalsInstanceCountActivity = 0;
    private static int equalsInstanceCountInput = 0;
    private static int equalsInstanceCountValidate = 0;
    private static int equalsInstanceCountFunction = 0;


    /**
     * Gives the shared context an empty source file name before any analysis runs.
     */
    static
    {
        ctx.setSourceCodeFilename("");
        rulesForBatchRun.addRule(new CompareStringsWithEquals());
    }

    private PRJavaAnalyzer()  // Not instantiable.
    {
    }

    /**
     * This method analyzes java code and returns a list of warnings that describe
     * possible problems with the java code.
     *
     * @param aJavaCode java code to be tested
     * @param isSnippet set to true if the aJavaCode is only a snippet (like activity step)
     * <p/>
     * @return list of PRJavaWarning, or null if there are none
     * @see com.lanritec.belvarex.priv.util.PRJavaWarning
     */
    public static List analyzeCode(String aJavaCode, boolean isSnippet)
    {
        // Null or empty input yields null, the same value returned when PMD reports nothing.
        if (aJavaCode == null || aJavaCode.length() == 0)
        {
            return null;
        }
        PRJavaWarning warning = null;
        List codeAnalysisWarningList = null;
        String javaWithEnclosures = aJavaCode;
        if (isSnippet)
        {
            // Wrap java code in the plain vanilla version of a java class, otherwise we will
            // get parsing errors
            javaWithEnclosures = StringUtils.concat(0, DUMMY_CLASS_HEADER, aJavaCode, DUMMY_CLASS_FOOTER);
        }

        Report violationReport = new Report();
        // This local context shadows the shared static one, so the report read back below is this
        // call's own.
        RuleContext ctx = new RuleContext();
        ctx.setSourceCodeFilename("");
        try
        {
            ctx.setReport(violationReport);
            pmd.processFile(new StringReader(javaWithEnclosures), rulesForBatchRun, ctx);
        }
        catch(PMDException pex)
        {
            // A processing failure is only logged; whatever the report holds is still read, so the
            // method returns rather than throwing.
            oLog.error("Exception caught while processing the java code ");
        }

        Report aPMDReport = ctx.getReport();
        // The list is created only when there are violations, so an empty report returns null
        // instead of an empty list.
        if (aPMDReport.size() != 0)
        {
            codeAnalysisWarningList = new ArrayList(aPMDReport.size());
        }
        // Convert PMD violations to PR list of code warnings
        for (Iterator violationIter = aPMDReport.iterator(); violationIter.hasNext();)
        {
            RuleViolation codeProblem = (RuleViolation) violationIter.next();
            int problemLine = codeProblem.getNode().getBeginLine();
            warning = new PRJavaWarning();
            warning.setLineNumber(isSnippet ? problemLine - 1 : problemLine); // We had wrapped the snippet in a dummy header
            warning.setDescription(codeProblem.getDescription());
            // The text is taken from the caller's unwrapped code, which is why the same shifted
            // number is used.
            warning.setErrorLine(JavaAnalyzerHelper.getLineOfCode(isSnippet ? problemLine - 1 : problemLine, aJavaCode));
            codeAnalysisWarningList.add(warning);
        }
        return codeAnalysisWarningList;
    }


    //********************************************************************************************
    //  Batch run entry point
    //********************************************************************************************  

    public static void main( String[] args )
    {
        OutputStream report;
        try
        {
            // The path is relative to the working directory, and mkdir creates only the last
            // directory level; the FileOutputStream below overwrites any existing report.
            File errorReport = new File("../report/Report.txt");
            if (!errorReport.exists())
            {
                File reportDir = new File("../report");
                if (!reportDir.exists())
                {
                    reportDir.mkdir();
                }
                errorReport.createNewFile();
            }
            report = new FileOutputStream(errorReport);
        }
        catch(IOException ex)
        {
            System.out.println("Java analysis failed because the error report file could not be created - " + ex);
            return;
        }
        // From here on, every System.out line, including each handler's findings and the final
        // summary, goes to the report file.
        System.setOut (new PrintStream(report));
        System.out.println ();

        // Scan the activity, validate, input and function rules in turn.
        RuleScanner.establishEnvironment(null);

        Method useMethod = null;
        StringMap params = new HashStringMap();

        // The same map is reused for all four scans; only the class key is overwritten before each
        // one.
        params.put("pega.excludecore", Settings.getSetting("analyzer/excludecore", "true"));
        params.put("pega.maxextract", sMaxExtract);

        try
        {
            // getMethod finds the handler only if it is public and takes exactly one PublicAPI
            // argument. A missing handler logs an error and ends the run before any later scan or
            // the summary.
            Class []parameterTypes = {publicApiClass == null ? (publicApiClass = loadClass("com.lanritec.belvarex.pub.runtime.PublicAPI")) : publicApiClass};
            useMethod       = (prJavaAnalyzerClass == null ? (prJavaAnalyzerClass = loadClass("com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer")) : prJavaAnalyzerClass)
                        .getMethod("handleActivity", parameterTypes);
        }
        catch(NoSuchMethodException ex)
        {
            oLog.error("Invalid method...", ex);
            return;
        }
        params.put("pega.class",  "Rule-Obj-Activity");

        ruleScan(useMethod, params);

        try
        {
            Class []parameterTypes = {publicApiClass == null ? (publicApiClass = loadClass("com.lanritec.belvarex.pub.runtime.PublicAPI")) : publicApiClass};
            useMethod       = (prJavaAnalyzerClass == null ? (prJavaAnalyzerClass = loadClass("com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer")) : prJavaAnalyzerClass)
                        .getMethod("handleValidate", parameterTypes);
        }
        catch(NoSuchMethodException ex)
        {
            oLog.error("Invalid method...", ex);
            return;
        }
        params.put("pega.class",  "Rule-Edit-Validate");

        ruleScan(useMethod, params);
        
        try
        {
            Class []parameterTypes = {publicApiClass == null ? (publicApiClass = loadClass("com.lanritec.belvarex.pub.runtime.PublicAPI")) : publicApiClass};
            useMethod       = (prJavaAnalyzerClass == null ? (prJavaAnalyzerClass = loadClass("com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer")) : prJavaAnalyzerClass)
                        .getMethod("handleInput", parameterTypes);
        }
        catch(NoSuchMethodException ex)
        {
            oLog.error("Invalid method...", ex);
            return;
        }
        params.put("pega.class",  "Rule-Edit-Input");

        ruleScan(useMethod, params);

        try
        {
            Class []parameterTypes = {publicApiClass == null ? (publicApiClass = loadClass("com.lanritec.belvarex.pub.runtime.PublicAPI")) : publicApiClass};
            useMethod       = (prJavaAnalyzerClass == null ? (prJavaAnalyzerClass = loadClass("com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer")) : prJavaAnalyzerClass)
                        .getMethod("handleFunction", parameterTypes);
        }
        catch(NoSuchMethodException ex)
        {
            oLog.error("Invalid method...", ex);
            return;
        }
        params.put("pega.class",  "Rule-Utility-Function");

        ruleScan(useMethod, params);

        System.out.println ();
        System.out.println ();
        // The summary prints after all four scans, in the order Activity, Input, Validate,
        // Function; the singular word is chosen only for a count of exactly 1.
        System.out.println(StringUtils.concat(0, "Found ", Integer.toString(equalsInstanceCountActivity), " Rule-Obj-Activity ", (equalsInstanceCountActivity == 1) ? "instance" : "instances", " with ", Integer.toString(equalsProblemCountActivity), (equalsProblemCountActivity == 1) ? " problem." : " problems."));
        System.out.println(StringUtils.concat(0, "Found ", Integer.toString(equalsInstanceCountInput), " Rule-Edit-Input ", (equalsInstanceCountInput == 1) ? "instance" : "instances", " with ", Integer.toString(equalsProblemCountInput), (equalsProblemCountInput == 1) ? " problem." : " problems."));
        System.out.println(StringUtils.concat(0, "Found ", Integer.toString(equalsInstanceCountValidate), " Rule-Edit-Validate ", (equalsInstanceCountValidate == 1) ? "instance" : "instances", " with ", Integer.toString(equalsProblemCountValidate), (equalsProblemCountValidate == 1) ? " problem." : " problems."));
        System.out.println(StringUtils.concat(0, "Found ", Integer.toString(equalsInstanceCountFunction), " Rule-Utility-Function ", (equalsInstanceCountFunction == 1) ? "instance" : "instances", " with ", Integer.toString(equalsProblemCountFunction),  (equalsProblemCountFunction == 1) ? " problem." : " problems."));

        // clear for next runs
        equalsInstanceCountActivity = 0;
        equalsInstanceCountInput = 0;
        equalsInstanceCountValidate = 0;
        equalsInstanceCountFunction = 0;
        
        equalsProblemCountActivity = 0;
        equalsProblemCountInput = 0;
        equalsProblemCountValidate = 0;
        equalsProblemCountFunction = 0;        
    }

    /**
     * The parameters must be installed before the scan is started with the chosen handler method.
     */
    private static void ruleScan(Method useMethod, StringMap params)
    {
        RuleScanner.newParameters(params);
        RuleScanner.performScan(useMethod);
    }

    /**
     * Step numbers count every step from 1, analyzed or not, so printed numbers match positions in
     * .pySteps. Returns 1 in every case.
     */
    public static int handleActivity(PublicAPI aTools)
    {
        ClipboardPage thePage = aTools.getStepPage();

        // iterate over the steps
        ClipboardProperty activitySteps = thePage.getProperty(".pySteps");
        Iterator stepList = activitySteps.iterator();
        int stepNumber = 0;
        
        while (stepList.hasNext())
        {
            stepNumber++;
            ClipboardProperty nextStep = (ClipboardProperty) stepList.next();
            ClipboardPage nextStepRef = nextStep.getPageValue();
            // Java steps are the only ones we can check code on
            // Steps that are commented out can be ignored
            String methodName = nextStepRef.getString(".pyStepsActivityName");
            String blockName = nextStepRef.getString(".pyStepsBlockName");
            // Use pyStepsJavaSource if there is Java code.
            if (methodName.equalsIgnoreCase("java") && !blockName.startsWith("//") )
            {
                String rawJava = nextStepRef.getString(".pyStepsJavaSource");
                // Each step is wrapped and analyzed on its own, so its reported line numbers are
                // relative to that step's source.
                Report violationReport = analyzeJava(rawJava, thePage);

                // Report each error
                reportProblems(violationReport, thePage, rawJava, stepNumber);
            }
        }
        return 1;
    }

    /**
     * Validate and input rules keep their source in .pyJavaCode and report with -1, meaning no
     * step number is printed.
     */
    public static int handleValidate(PublicAPI aTools)
    {
        ClipboardPage thePage = aTools.getStepPage();
        String rawJava = thePage.getString(".pyJavaCode");
        reportProblems(analyzeJava(rawJava, thePage), thePage, rawJava, -1);
        return 1;
    }

    public static int handleInput(PublicAPI aTools)
    {
        ClipboardPage thePage = aTools.getStepPage();
        String rawJava = thePage.getString(".pyJavaCode");
        reportProblems(analyzeJava(rawJava, thePage), thePage, rawJava, -1);
        return 1;
    }

    /**
     * Function rules are analyzed only when .pyCompile is true, and their source is read from
     * pyJavaSource.
     */
    public static int handleFunction(PublicAPI aTools)
    {
        ClipboardPage thePage = aTools.getStepPage();

        boolean isCompiled = thePage.getBoolean(".pyCompile");

        if (isCompiled)
        {
            String rawJava = thePage.getString("pyJavaSource");
            reportProblems(analyzeJava(rawJava, thePage), thePage, rawJava, -1);
        }

        return 1;
    }

    // Analyzes java code using PMD
    private static Report analyzeJava(String aRawJava, ClipboardPage aInstancePage)
    {
        // Unlike analyzeCode, every input here is wrapped as a snippet, which is why
        // reportProblems always subtracts one from PMD line numbers.
        String javaWithEnclosures = StringUtils.concat(0, DUMMY_CLASS_HEADER, aRawJava, DUMMY_CLASS_FOOTER);        

        if (aRawJava == null || aRawJava.length() <= 0)
        {
            return null;
        }

        Report violationReport = new Report();
        try
        {
            // Uses the shared static context: this call's report is swapped in just before
            // processing and read back right after.
            ctx.setReport(violationReport);
            pmd.processFile(new StringReader(javaWithEnclosures), rulesForBatchRun, ctx);
            return ctx.getReport();
        }
        catch (PMDException pex)
        {
            // Catch any exception while processing the file.
            String ruleToDisplay = StringUtils.concat(0, aInstancePage.getString("pzInsKey"), " ", aInstancePage.getString("pyRuleSet"), " ", aInstancePage.getString("pyRuleSetVersion"));
            
            // The full exception goes to the debug log, while the error log gets only the rule
            // identity built from its key, rule set and version.
            oLog.debug(StringUtils.concat(0, "Exception caught processing ", ruleToDisplay, "\n"), pex);
            oLog.error(StringUtils.concat(0, "Exception caught processing ", ruleToDisplay, "\n"));
            return null;
        }
    }

    /**
     * Prints nothing for an instance with no violations and no ICU reference. Otherwise the
     * instance is counted once under its pxObjClass, and its violation count is added to that
     * class's problem total. Any class other than activity, input or validate counts as a
     * function. For example, two violations plus an ICU reference print "3 problems" but add only
     * 2 to the problem counter.
     */
    private static void reportProblems(Report aPMDReport, ClipboardPage aInstancePage, String aRawJava, int aStepNumber)
    {
        String ruleToDisplay = StringUtils.concat(0, aInstancePage.getString("pzInsKey"), " ", aInstancePage.getString("pyRuleSet"), " ", aInstancePage.getString("pyRuleSetVersion"));

        // Check for ICU code and report that
        boolean isIcuReferenced = false;
        // A plain substring search, so a match inside a comment or string literal also counts.
        if (aRawJava.indexOf("com.ibm.icu.impl") != -1)
        {
            isIcuReferenced = true;
        }
        
        // For each rule with problems, increment the appropriate counters and print the problems
        if ((aPMDReport == null || aPMDReport.size() == 0) && !isIcuReferenced)
        {
            return;
        }
        
        int reportSize = aPMDReport != null ? aPMDReport.size() : 0;

        // Update instance & problem counters
        if (aInstancePage.getString("pxObjClass").equals("Rule-Obj-Activity"))
        {
            equalsInstanceCountActivity++;
            equalsProblemCountActivity += reportSize;
        }
        else if (aInstancePage.getString("pxObjClass").equals("Rule-Edit-Input"))
        {
            equalsInstanceCountInput++;
            equalsProblemCountInput += reportSize;
        }
        else if (aInstancePage.getString("pxObjClass").equals("Rule-Edit-Validate"))
        {
            equalsInstanceCountValidate++;
            equalsProblemCountValidate += reportSize;
        }
        else
        {
            equalsInstanceCountFunction++;
            equalsProblemCountFunction += reportSize;
        }
        
        System.out.println();
        // The ICU note adds one to the printed count only, not to the class counters.
        int problemCount = reportSize;
        if (isIcuReferenced)
        {
            problemCount++;
        }
        
        System.out.println(StringUtils.concat(0, Integer.toString(problemCount), (problemCount == 1) ? " problem" : " problems", " found in ", ruleToDisplay));
        
        // Print each PMD violation
        if (aPMDReport != null && aPMDReport.size() != 0)
        {
            for (Iterator violationIter = aPMDReport.iterator(); violationIter.hasNext();)
            {
                RuleViolation codeProblem = (RuleViolation) violationIter.next();
                int problemLine = codeProblem.getNode().getBeginLine();
                // PMD line numbers are shifted back by one because analyzeJava always wraps the
                // source in the header.
                String errorLine = JavaAnalyzerHelper.getLineOfCode(problemLine - 1, aRawJava);
                System.out.println(StringUtils.concat(0, aStepNumber != -1 ? "Step " + aStepNumber : "", aStepNumber != -1 ? ", ": "", "Line " + (problemLine - 1) + ": ", errorLine, "\r\n", codeProblem.getDescription()));
            }        
        }
        if (isIcuReferenced)
        {
            System.out.println("Classes defined in 'com.ibm.icu.impl' are not part of the public API and their behavior may change without notice.");
            System.out.println("Please review and test usage.");
        }
    }

    /**
     * Converts ClassNotFoundException into the unchecked NoClassDefFoundError, as in the helper
     * class; it fills the lazy Class caches below.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    // lazily resolved by loadClass
	static Class prJavaAnalyzerClass;
	/**
	 * Resolved on first use in main and reused for each handler lookup after that.
	 */
	static Class publicApiClass;
}
