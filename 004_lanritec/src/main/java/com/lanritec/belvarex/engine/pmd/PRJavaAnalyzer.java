/*
 * Finds issues in Java source held by rules, either for a single snippet or in a batch run over
 * all rules of several classes. Single-snippet callers use analyzeCode, which runs PMD and returns
 * warning objects. The batch path starts in main, which points standard output at a report file
 * and runs doAnalysis under a locked requestor. doAnalysis builds the class list and has
 * RuleScanner call one handler per rule instance. Handlers feed Java source to analyzeJava (PMD)
 * and reportProblems (PMD output plus an ICU-usage scan), which share static state: the current
 * class index, the per-class result buckets and gICUInfo.
 */
package com.lanritec.belvarex.engine.pmd;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.ClassMap;
import com.lanritec.belvarex.engine.pmd.rules.CompareStringsWithEquals;
import com.lanritec.belvarex.engine.search.RuleScanner;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.PRJavaWarning;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sourceforge.pmd.PMD;
import net.sourceforge.pmd.PMDException;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.RuleSet;
import net.sourceforge.pmd.RuleViolation;
import net.sourceforge.pmd.TargetJDK1_4;

/**
 * The PRJavaAnalyzer discovers any Java-related issues for Java snippets
 * 
 */
public class PRJavaAnalyzer {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	
	/**
	 * Registers the revision id string with ModuleVersion when the class is loaded and keeps the
	 * returned value.
	 */
	public static final String VERSION = 
			ModuleVersion.register("$Id: PRJavaAnalyzer.java,v 1.31 2007/01/30 19:31:19 jdoe Exp $");


	private static final LogHelper oLog = new LogHelper(PRJavaAnalyzer.class);
	
	private static final String sMaxExtract = "-1";
	private static final String DUMMY_CLASS_HEADER = "public class PMDAnalyze { private boolean step() {\n";
	/**
	 * Closes the dummy method and then the dummy class opened by the header.
	 */
	private static final String DUMMY_CLASS_FOOTER = "\n} \n}";
	/**
	 * The PMD instance, the rule context and the rule set are shared statics, so batch analysis through
	 * this class is not reentrant: each run replaces the report held by the shared context.
	 */
	private static PMD pmd = new PMD(new TargetJDK1_4());
	private static RuleContext ctx = new RuleContext();
    /**
     * Holds only the CompareStringsWithEquals rule added in the static block, so batch runs and
     * analyzeCode check only that rule.
     */
    private static RuleSet rulesForBatchRun = new RuleSet();
    /**
     * Set from the analyzer/showallicu setting in main. When true, fully emulated ICU uses are
     * also listed, and any ICU reference counts as a problem.
     */
    private static boolean gShowAllICUUse = false;
    /**
     * Filled by checkICUUsage and read by reportProblems for the same rule instance. Slots 0-2
     * hold the sets of emulated, partially emulated and other ICU names (null when none were
     * found); slots 3-8 hold Boolean flags in the order com.ibm, com.lanritec, emulated, partial,
     * other, impl.
     */
    private static final Object[] gICUInfo = new Object[9];


	static {
		// Gives the shared context an empty source file name, because code is read from strings,
		// not files.
		ctx.setSourceCodeFilename("");
        rulesForBatchRun.addRule(new CompareStringsWithEquals());
        // Every name is matched at the position of "ibm.icu", so entries must start with "ibm.icu"
        // and carry no "com." or "com.lanritec." prefix; those prefixes are detected separately.
        gEmulatedClasses = new String[] {
            "ibm.icu.math.BigDecimal",
            "ibm.icu.text.Collator",
            "ibm.icu.text.DateFormatSymbols",
            "ibm.icu.text.DateFormat",
            "ibm.icu.text.DecimalFormatSymbols",
            "ibm.icu.text.DecimalFormat",
            "ibm.icu.text.NumberFormat",
            "ibm.icu.text.SimpleDateFormat",
            "ibm.icu.util.Calendar",
            "ibm.icu.util.Currency",
            "ibm.icu.util.GregorianCalendar",
            "ibm.icu.util.TimeZone"
            };
        // Checked only when no fully emulated name matched at the same position.
        gPartiallyEmulatedClasses = new String[] {
            "ibm.icu.impl.ICUResourceBundle",
            "ibm.icu.impl.LocaleUtility",
            "ibm.icu.lang.UCharacter",
            "ibm.icu.math.MathContext",
            "ibm.icu.text.RuleBasedNumberFormat",
            "ibm.icu.util.UResourceBundle"
            };
	}


	/**
	 * All members are static, so the class is never instantiated.
	 */
	private PRJavaAnalyzer() {}


    /**
     * Pairs a rule class with the public handler that doAnalysis looks up by name. The order fixes
     * the first four result buckets.
     */
    private static final String[][] gClassesToScan = {
		{"Rule-Obj-Activity", "handleActivity"},
		{"Rule-Edit-Validate", "handleValidate"},
		{"Rule-Edit-Input", "handleInput"},
		{"Rule-Utility-Function", "handleFunction"}
		};

	/**
	 * Used only when the reflective lookup of descendant stream classes yields nothing.
	 */
	private static final String[] gKnownStreamClasses = {
		"Rule-Corr-Fragment",
		"Rule-HTML-FixedList",
		"Rule-HTML-Fragment",
		"Rule-HTML-Harness",
		"Rule-HTML-Paragraph",
		"Rule-HTML-Property",
		"Rule-HTML-Section",
		"Rule-Obj-Corr",
		"Rule-Obj-FlowAction",
		"Rule-Obj-HTML",
		"Rule-Obj-JSP",
		"Rule-Obj-ListView",
		"Rule-Obj-SummaryView",
		"Rule-Obj-XML"
		};

    /**
     * A TreeSet keeps stream class names sorted and drops duplicates. doAnalysis adds to it and
     * never clears it.
     */
    private static final Set                gStreamClasses     = new TreeSet();
    /**
     * The scan order: the gClassesToScan entries first, then the stream classes.
     */
    private static       String[]           gClassNames;
    /**
     * Three ints per class at index gCurClassNum*3: instances seen, instances with a problem, and
     * PMD issue total.
     */
    private static       int[]              gClassResults;
    /**
     * Index of the class being scanned. reportProblems uses it to choose its bucket, so handlers
     * must run while the loop in doAnalysis is on that class.
     */
    private static       int                gCurClassNum       = 0;
    private static       String[]           gEmulatedClasses;
    private static       String[]           gPartiallyEmulatedClasses;


	/**
	 * Runs PMD on the given java code and returns the warnings found
	 * @param aJavaCode  java code to be inspected
	 * @param isSnippet  indicates if the java code is from a java snippet or other function
	 *                          (true means java snippet)
	 * @return list of warnings, or null if there is no code or no warning
	 */	
	public static List analyzeCode(String aJavaCode, boolean isSnippet) {
		
		PRJavaWarning warning = null;
		// Stays null when the code is empty or PMD reports no violation, so callers must handle
		// null as well as a list.
		List codeAnalysisWarningList = null;
		
		//if the java code is null or is 0 length we return null
		if (aJavaCode != null && aJavaCode.length() != 0) { 
            // Non-snippet code is passed unwrapped and so must already be a complete compilation
            // unit.
            String javaWithEnclosures = aJavaCode;
            // we only wrap the code with the dummy class and method if the java code is from a java snippet
            if(isSnippet)
                javaWithEnclosures = StringUtils.concat(0, DUMMY_CLASS_HEADER, aJavaCode, DUMMY_CLASS_FOOTER);

			//run PMD on the java source
			Report violationReport = new Report();
			// A local context shadows the shared static one, so this path does not touch the
			// report used by batch runs.
			RuleContext ctx = new RuleContext();
			ctx.setSourceCodeFilename("");
			try {
				// The report is installed on this call's own context before processing, so a later
				// read of the context returns the report for this code.
				ctx.setReport(violationReport);
				pmd.processFile(new StringReader(javaWithEnclosures), rulesForBatchRun, ctx);
			} catch (PMDException pmdEx) {
				// A parse failure is only logged. The method still reads the report installed
				// above and returns its contents.
				oLog.warn("Exception caught while processing the java code ", pmdEx);
			}		
			Report aPMDReport = ctx.getReport();	

			// The list is created only when there are violations, so the add in the loop below
			// never sees null.
			if (aPMDReport.size() != 0)
				codeAnalysisWarningList = new ArrayList(aPMDReport.size());
				
			Iterator violationIter = aPMDReport.iterator();
			while(violationIter.hasNext()) { 
				RuleViolation codeProblem = (RuleViolation)violationIter.next();
				// The begin line counts lines in the text PMD parsed, which includes the header
				// line when the code is a snippet.
				int problemLine = codeProblem.getNode().getBeginLine();
					
				warning = new PRJavaWarning();
                // a snippet is wrapped in a dummy class header line, so subtract that line
				warning.setLineNumber(isSnippet ? problemLine-1 : problemLine);
				warning.setDescription(codeProblem.getDescription());
                // a snippet is wrapped in a dummy class header line, so subtract that line
				warning.setErrorLine(JavaAnalyzerHelper.getLineOfCode(isSnippet ? problemLine-1 : problemLine, aJavaCode));
				
				codeAnalysisWarningList.add(warning);

			}

		}
		
		return codeAnalysisWarningList;
	}
	

    //***********************************************************
    //*****  RuleScanner-based Analyzer for Java Rule Types *****
    //***********************************************************
	
    /**
     * main logic
     */
    public static void main(String[] args) {
		OutputStream report;
        try {
			SimpleDateFormat dfmt = new SimpleDateFormat("yyyyMMdd-HHmmss");
			String tstamp = dfmt.format(new Date());
			// Only the first argument is read, and it names the report file.
			String logName = args.length > 0 ? args[0] : null;

			// An argument of just two quote characters is treated as empty, so the default
			// timestamped name is used.
			if (logName == null 
				|| logName.length() == 0 
				|| logName.equals("\"\"")) {
				logName = new StringBuffer()
								.append("../report/JavaRuleAnalysisReport_")
								.append(tstamp)
								.append(".txt")
								.toString();
			}
			File errorReport = new File(logName);
            if (!errorReport.exists()) {
			   // Only ../report is created. A custom path in a missing directory makes
			   // createNewFile throw, and the method prints the failure and returns.
			   File reportDir = new File("../report");
			   if (!reportDir.exists()) {
				reportDir.mkdir();
			   }
			errorReport.createNewFile();
            }
			report = new FileOutputStream(errorReport);
        	String fName = errorReport.getCanonicalPath();
			// Printed before output is redirected, so this path is the only message that reaches
			// the console.
			System.out.println(new StringBuffer()
									.append("Report written to: ")
									.append(fName)
									.toString());
			System.out.println();
			System.out.println();
			System.out.println();
        } catch (IOException ex) {
            System.out.println(new StringBuffer()
                                    .append("Java analysis failed because the error report file could not be created - ")
                                    .append(ex)
                                    .toString());
            return;
        }

		gShowAllICUUse = Settings.getAsBoolean("analyzer/showallicu", false);        
		// The caller's thread is saved so the finally block can restore it after RuleScanner sets
		// up its own environment.
		PRThread currentThread = ThreadContainer.get();
        try {
			RuleScanner.establishEnvironment(null);
			// From here on, everything written to standard output, including every handler's
			// output, goes to the report file.
			System.setOut(new PrintStream(report));
			System.out.println();
			// Runs doAnalysis by name with the requestor locked. The name string must match the
			// public static method below.
			PREnvironment.doWithRequestorLocked(RuleScanner.getRequestor(),
												0,
												0L,
												null, null, null, null,
												PREnvironment.getRunnableMethod(PRJavaAnalyzer.class, "doAnalysis"));

        } finally {
            ThreadContainer.clear();
            if (currentThread != null)
                ThreadContainer.put(currentThread);
        }
    }


    /**
     * Builds the class list, scans each class with its handler, then prints one summary line per
     * class. The arguments are unused; they only match the runnable-method signature.
     */
    public static void doAnalysis(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
        //*****  Look up the stream classes through the non-public ClassMap API;
        //*****    fall back to the 'known' stream classes if that fails...
        Method getDescendantIterMethod = null;
        try {
            Class[] parameterTypes = { String.class, String.class };
            // getDescendantIter is not public, so it is reached by reflection and made accessible.
            // Each element is cast to ClassDefinitionImpl and its name is collected.
            getDescendantIterMethod = ClassMap
                                        .class
                                        .getDeclaredMethod("getDescendantIter", parameterTypes);
            getDescendantIterMethod.setAccessible(true);
            Iterator itr = (Iterator)getDescendantIterMethod.invoke(ClassMap.getClassMap(),
                                                                    new Object[] { "Rule-Stream", "RULE-STREAM" });
            while (itr.hasNext()) {
                ClassDefinitionImpl ci = (ClassDefinitionImpl)itr.next();
                gStreamClasses.add(ci.getName());
            }
        } catch (NoSuchMethodException ex) {
            oLog.warnForced("Unable to get ClassMap method 'getDescendantIter' -- will use only 'known' stream classes ", ex);
        } catch (IllegalArgumentException e) {
            oLog.warnForced("Unable to get ClassMap method 'getDescendantIter' -- will use only 'known' stream classes ", e);
        } catch (IllegalAccessException e) {
            oLog.warnForced("Unable to get ClassMap method 'getDescendantIter' -- will use only 'known' stream classes ", e);
        } catch (InvocationTargetException e) {
            oLog.warnForced("Unable to get ClassMap method 'getDescendantIter' -- will use only 'known' stream classes ", e);
		}
        // The fallback applies only when nothing was collected, so lookup results and known names
        // are never mixed.
        if (gStreamClasses.size() == 0) {
            gStreamClasses.addAll(Arrays.asList(gKnownStreamClasses));
        }

        //*****  Define total set of classes to process along
        //*****    with counts/result buckets...
        //*****
        int numClasses = gClassesToScan.length + gStreamClasses.size();

        gClassNames = new String[numClasses];
        gClassResults = new int[gClassNames.length*3];
        
        int pos = 0;
        for (int idx=0; idx<gClassesToScan.length; idx++) {
            gClassNames[pos++] = gClassesToScan[idx][0];
        }
        // Positions from firstStream onward are stream classes, and all of them use handleStream.
        int firstStream = pos;
        for (Iterator itr=gStreamClasses.iterator(); itr.hasNext();) {
            String name = (String)itr.next();
            gClassNames[pos++] = name;
        }

        //*****  Process each class in succession...
        //*****
        Method useMethod = null;
        StringMap params = new HashStringMap();
        // The parameter map is reused for every class. Only the class entry is replaced on each
        // pass.
        params.put("pega.excludecore", Settings.getSetting("analyzer/excludecore", "true"));
        params.put("pega.maxextract", "-1");
        for (gCurClassNum=0; gCurClassNum<gClassNames.length; gCurClassNum++) {
            String className = gClassNames[gCurClassNum];
            String methodName = gCurClassNum >= firstStream ? "handleStream" : gClassesToScan[gCurClassNum][1];
            try {
                Class[] parameterTypes = { PublicAPI.class };
                // Handlers must be public static methods taking one PublicAPI, because getMethod
                // finds only public methods.
                useMethod = PRJavaAnalyzer.class.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException ex) {
                oLog.error(new StringBuffer()
                                .append("Invalid method... ")
                                .append(methodName)
                                .toString(),
                           ex);
                // Returning here skips the remaining classes and the summary.
                return;
            }
            params.put("pega.class", className);
            // The scan must finish before the loop advances, because reportProblems reads
            // gCurClassNum to pick its bucket.
            ruleScan(useMethod, params);
        }

		System.out.println();
		System.out.println();
        for (gCurClassNum=0; gCurClassNum<gClassNames.length; gCurClassNum++) {
            String className = gClassNames[gCurClassNum];
            // Example: class index 2 reads slots 6, 7 and 8.
            int idx = gCurClassNum*3;
            int numInstances = gClassResults[idx];
            int numProblemInstances = gClassResults[idx+1];
            // Holds only PMD violations. An ICU finding makes an instance count as a problem but
            // adds nothing to this total.
            int numProblems = gClassResults[idx+2];
			System.out.println(new StringBuffer()
								    .append(className)
								    .append(": Found ")
								    .append(Integer.toString(numInstances))
								    .append(numInstances == 1 ? " instance" : " instances")
								    .append(" of which ")
								    .append(Integer.toString(numProblemInstances))
								    .append(numProblemInstances == 1 ? " instance" : " instances")
								    .append(" contained a total of ")
								    .append(Integer.toString(numProblems))
								    .append(numProblems == 1 ? " issue." : " issues.")
								    .toString());
        }
	}


    private static void ruleScan(Method useMethod, StringMap params) {
        // Parameters are set before the scan, because performScan takes only the handler method.
        RuleScanner.newParameters(params);
        RuleScanner.performScan(useMethod);
    }


	/**
 	 * Does the work of analyzing an Activity page 
	 */
	public static int handleActivity(PublicAPI aTools) {
        ClipboardPage thePage = aTools.getStepPage();
        // Each element of the step list is a property holding a step page.
        ClipboardProperty activitySteps = thePage.getProperty(".pySteps");
        Iterator stepList = activitySteps.iterator();
        int stepNumber = 0;

		while(stepList.hasNext()) {
	        // Counted for every step, not only Java steps, so the number matches the step's
	        // position in the activity.
	        stepNumber++;
            ClipboardPage nextStepRef = ((ClipboardProperty)stepList.next()).getPageValue();
            String methodName = nextStepRef.getString(".pyStepsActivityName");
            String blockName = nextStepRef.getString(".pyStepsBlockName");

            // Only Java steps are analyzed. A block name starting with // marks a step that is
            // skipped.
            if (methodName.equalsIgnoreCase("java") && !blockName.startsWith("//")) {
                String rawJava = nextStepRef.getString(".pyStepsJavaSource");
                Report report = analyzeJava(rawJava, thePage);
                reportProblems(report, thePage, rawJava, stepNumber);
            }
		}

		// Each handler returns 1 after handling its instance.
		return 1;
	}


    /**
     * Validate processing.  Called once per validate
     *
     * @param aTools  <CODE>PublicAPI</CODE> instance
     */
	public static int handleValidate(PublicAPI aTools) {
        ClipboardPage   thePage  = aTools.getStepPage();
        String          rawJava  = thePage.getString(".pyJavaCode");
        Report          report   = analyzeJava(rawJava, thePage);

            // -1 as the step number leaves the Step prefix out of the report lines.
            reportProblems(report, thePage, rawJava, -1);
		return 1;
	}


    /**
     * Input processing.  Called once per input
     *
     * @param aTools  <CODE>PublicAPI</CODE> instance
     */
	public static int handleInput(PublicAPI aTools) {
        ClipboardPage   thePage  = aTools.getStepPage();
        String          rawJava  = thePage.getString(".pyJavaCode");
        Report          report   = analyzeJava(rawJava, thePage);

            reportProblems(report, thePage, rawJava, -1);
		return 1;
	}

 	
    /**
     * Function processing.  Called once per defined function (within the class).
     *
     * @param aTools  <CODE>PublicAPI</CODE> instance
     */
	public static int handleFunction(PublicAPI aTools) {
        ClipboardPage   thePage   = aTools.getStepPage();
        // Uncompiled functions are skipped, so they are not counted in the result buckets either.
        boolean         isCompiled   = thePage.getBoolean(".pyCompile");

        if (isCompiled) {
            // This key has no leading dot, unlike the other page keys read in this class.
            String  rawJava   = thePage.getString("pyJavaSource");
            Report  report    = analyzeJava(rawJava, thePage);

            reportProblems(report, thePage, rawJava, -1);
        }
        return 1;
	}

 	
    /**
     * Stream processing.  Called once per defined stream object.
     *
     * @param aTools  <CODE>PublicAPI</CODE> instance
     */
	public static int handleStream(PublicAPI aTools) {
        ClipboardPage thePage = aTools.getStepPage();
        // Stream rules are not run through PMD. Only the ICU scan applies.
        String rawJava = thePage.getString(".pySourceStream");

		// A null report means zero PMD problems in reportProblems.
		reportProblems(null, thePage, rawJava, -1);
		return 1;
	}


    /**
     * Scans source for ICU package references and sorts each one as emulated, partially emulated
     * or other. Results go into info using the slot layout described for gICUInfo. Returns whether
     * the instance should count as having an ICU problem.
     */
    private static boolean checkICUUsage(String aRawJava, Object[] info) {
        boolean isIcuReferenced = false;
        boolean usesComIBM = false;
        boolean usesComPEGA = false;        
        boolean usesEmulatedClasses = false;
        boolean usesPartiallyEmulatedClasses = false;
        boolean usesOtherClasses = false;
        boolean usesIcuImpl = false;
        Set emulatedNames = null;
        Set partialNames = null;
        Set otherNames = null;
        int len = aRawJava.length();
        int idx = -1;
        
        // Comments are stripped only when the raw text mentions ICU, which avoids the copy for
        // most sources. Searching again after stripping drops references that were only in
        // comments.
        idx = aRawJava.indexOf("ibm.icu");
        if (idx > -1) {     //*****  ICU is referenced in java source, but possibly only in comments
            aRawJava = stripComments(aRawJava);
            len = aRawJava.length();
            idx = aRawJava.indexOf("ibm.icu");
        }

        // Steps past each match by 7, the length of "ibm.icu".
        for (; idx != -1; idx=aRawJava.indexOf("ibm.icu", idx+7)) {
			isIcuReferenced = true;
            boolean anyMatch = false;
            boolean otherMatch = false;
            boolean partialMatch = false;
            int bgnidx = idx;

			if (idx >= 4) {
                // Example: in "com.lanritec.ibm.icu.X" both prefix tests match, and the longer one
                // checked later wins, so bgnidx lands on the start of "com.lanritec.".
                if (aRawJava.regionMatches(idx-4, "com.", 0, 4)) {
                    usesComIBM = true;
				    bgnidx = idx - 4;
				}
			}
			
			// Tested after the four-character prefix, so when both match, bgnidx moves further
			// back.
			if (idx >= 9) {
			    if (aRawJava.regionMatches(idx-9, "com.lanritec.", 0, 9)) {
                    usesComPEGA = true;
                    bgnidx = idx - 9;
                }
			}	
			
			// The impl flag is set in addition to the class tests, so ibm.icu.impl.LocaleUtility
			// sets both impl and partial.
			if (aRawJava.regionMatches(idx, "ibm.icu.impl", 0, 12)) {
				usesIcuImpl = true;
			}

            for (int sidx=0; sidx<gEmulatedClasses.length; sidx++) {
                // A listed name counts only when the next character cannot be part of an
                // identifier. For example, "ibm.icu.text.DecimalFormatX" matches the DecimalFormat
                // prefix, but X makes it other.
                if (aRawJava.regionMatches(idx, gEmulatedClasses[sidx], 0, gEmulatedClasses[sidx].length())) {
                    int pos = idx + gEmulatedClasses[sidx].length();
                    // When the name runs to the very end of the text, pos equals len and neither
                    // branch fires. Such a reference is then caught below as other.
                    if (pos < len && !Character.isJavaIdentifierPart(aRawJava.charAt(pos))) {
                        usesEmulatedClasses = true;
                        anyMatch = true;
                        // DateFormatSymbols and DecimalFormatSymbols come before their shorter
                        // prefixes in the list, so a full match breaks before the shorter entry is
                        // tried.
                        break;
                    } else if (pos < len) {
                        usesOtherClasses = true;
                        otherMatch = true;
                    }
                }
            }
            if (!anyMatch) {
                for (int sidx=0; sidx<gPartiallyEmulatedClasses.length; sidx++) {
                    if (aRawJava.regionMatches(idx, gPartiallyEmulatedClasses[sidx], 0, gPartiallyEmulatedClasses[sidx].length())) {
                        int pos = idx + gPartiallyEmulatedClasses[sidx].length();
                        if (pos < len && !Character.isJavaIdentifierPart(aRawJava.charAt(pos))) {
                            usesPartiallyEmulatedClasses = true;
                            partialMatch = true;
                            anyMatch = true;
                            break;
                        } else if (pos < len) {
                            usesOtherClasses = true;
                            otherMatch = true;
                        }
                    }
                }
            }
            if (!anyMatch) {
                usesOtherClasses = true;
                otherMatch = true;
            }
            // Names are recorded for other and partial uses, and for emulated uses only when all
            // ICU use is shown. If a prefix mismatch set otherMatch, the name goes to the other
            // set even when a later entry matched.
            if (otherMatch || partialMatch || (gShowAllICUUse && anyMatch)) {
                int end = -1;
                // The name extends from bgnidx through dots and identifier characters. For
                // example, "com.ibm.icu.text.Collator c" yields "com.ibm.icu.text.Collator".
                for (int pos=idx+7; pos<len; pos++) {
                    char ch = aRawJava.charAt(pos);
                    if (ch != '.' && !Character.isJavaIdentifierPart(ch) && !Character.isJavaIdentifierStart(ch)) {
                        end = pos;
                        break;
                    }
                }
                if (end < 0)
                    end = len;
                String otherName = aRawJava.substring(bgnidx, end);
                if (otherMatch) {
                    if (otherNames == null) {
                        otherNames = new TreeSet();
                    }
                    otherNames.add(otherName);
                } else if (partialMatch) {
                    if (partialNames == null) {
                        partialNames = new TreeSet();
                    }
                    partialNames.add(otherName);
                } else {
                    if (emulatedNames == null) {
                        emulatedNames = new TreeSet();
                    }
                    emulatedNames.add(otherName);
                }
            }
        }

        info[0] = emulatedNames;
        info[1] = partialNames;
        info[2] = otherNames;

        info[3] = usesComIBM ? Boolean.TRUE : Boolean.FALSE;
        info[4] = usesComPEGA ? Boolean.TRUE : Boolean.FALSE;
        info[5] = usesEmulatedClasses ? Boolean.TRUE : Boolean.FALSE;
        info[6] = usesPartiallyEmulatedClasses ? Boolean.TRUE : Boolean.FALSE;
        info[7] = usesOtherClasses ? Boolean.TRUE : Boolean.FALSE;
        info[8] = usesIcuImpl ? Boolean.TRUE : Boolean.FALSE;
        // When all ICU use is shown, any reference counts. Otherwise, fully emulated classes alone
        // do not count.
        if (gShowAllICUUse) {
            return isIcuReferenced;
        }
        return usesPartiallyEmulatedClasses || usesOtherClasses || usesIcuImpl;
    }


    private static String stripComments(String aSource) {
        int bpos = aSource.indexOf("/*"); 
        int lpos = aSource.indexOf("//");
		int spos;
        StringBuffer buf;

        if (bpos == -1 && lpos == -1)
            return aSource;
        buf = new StringBuffer(aSource);
        while (bpos > -1 || lpos > -1) {
            spos = 0;
            if (bpos > -1 && lpos > -1) {
                if (bpos < lpos) {
                    spos = bpos;
                    removeBlockComment(buf, bpos);
                } else {
                    spos = lpos;
                    removeLineComment(buf, lpos);
                }
            } else if (bpos > -1) {
                spos = bpos;
                removeBlockComment(buf, bpos);
            } else if (lpos > -1) {
                spos = lpos;
                removeLineComment(buf, lpos);
            }
            bpos = buf.indexOf("/*", spos);
            lpos = buf.indexOf("//", spos);
        }
        return buf.toString();
    }


    private static void removeBlockComment(StringBuffer buf, int bpos) {
        int epos = buf.indexOf("*/", bpos+2);

        if (epos > -1) {
            buf.replace(bpos, epos+2, "");
        } else {
            // An unterminated block comment removes everything to the end.
            buf.setLength(bpos);
        }
    }


    private static void removeLineComment(StringBuffer buf, int lpos) {
        int crpos = buf.indexOf("\r", lpos);
        int lfpos = buf.indexOf("\n", lpos);
        int epos = -1;

        // The nearer of CR and LF ends the comment. The terminator itself is kept, so line
        // structure survives.
        if (crpos > -1 && lfpos > -1) {
            epos = crpos > lfpos ? lfpos : crpos;
        } else if (crpos > -1) {
            epos = crpos;
        } else if (lfpos > -1) {
            epos = lfpos;
        } else {
            epos = buf.length();
        }
        buf.replace(lpos, epos, "");
    }


    private static Report analyzeJava(String aRawJava, ClipboardPage aInstancePage) {
        // Rule source is always wrapped as a method body, whatever the rule type.
        String javaWithEnclosures = StringUtils.concat(0, DUMMY_CLASS_HEADER, aRawJava, DUMMY_CLASS_FOOTER);

        if (aRawJava != null && aRawJava.length() > 0) {
              //run PMD on the java source
            Report violationReport = new Report();
            try {
                // Uses the shared static context, unlike analyzeCode, so each call replaces the
                // report of the previous one.
                ctx.setReport(violationReport);
                pmd.processFile(new StringReader(javaWithEnclosures), rulesForBatchRun, ctx);
             // Returns the report just installed, which holds this source's violations.
             return ctx.getReport();            	
             } catch (PMDException e) {
                  String ruleToDisplay = StringUtils.concat(0, aInstancePage.getString("pzInsKey"), " ",
                                                            aInstancePage.getString("pyRuleSet"), " ",
                                                            aInstancePage.getString("pyRuleSetVersion"));
                  oLog.debug(new StringBuffer()
                                  .append("Exception caught processing ")
                                  .append(ruleToDisplay)
                                  .append("\n")
                                  .toString(), e);
                  oLog.error(new StringBuffer()
                                  .append("Exception caught processing ")
                                  .append(ruleToDisplay)
                                  .append(" (probable Java syntax error)\n")
                                  .toString());
                  // Null on a parse failure, like empty source. Callers then report no PMD
                  // problems for the instance.
                  return null;
                }
            }
        return null;	
    }
	
    /**
     * Counts the instance in the current class bucket and prints its PMD violations. It then
     * prints ICU findings from the gICUInfo slots that checkICUUsage has just filled.
     */
    private static void reportProblems(Report aPMDReport, ClipboardPage aInstancePage, String aRawJava, int aStepNumber) {
        String ruleToDisplay = StringUtils.concat(0, aInstancePage.getString("pzInsKey"), " ",
                                                  aInstancePage.getString("pyRuleSet"), " ",
                                                  aInstancePage.getString("pyRuleSetVersion"));
        // Must run before gICUInfo is read below, because the slots hold the previous instance's
        // results until this call.
        boolean  isIcuReferenced = checkICUUsage(aRawJava, gICUInfo);
        int      pmdProblemCount = aPMDReport == null ? 0 : aPMDReport.size();
        int      problemCount    = pmdProblemCount;

        if (isIcuReferenced) {
            // All ICU findings add a single problem. Example: 2 PMD violations plus ICU use print
            // "3 problems", while the bucket gains 1 instance, 1 problem instance and 2 issues.
            problemCount++;
        }
        int idx = gCurClassNum*3;
        gClassResults[idx] += 1;
        if (problemCount > 0) {
            gClassResults[idx+1] += 1;
            gClassResults[idx+2] += pmdProblemCount;
			System.out.println();
            System.out.println(StringUtils.concat(0, Integer.toString(problemCount),
                                                  problemCount == 1 ? " problem" : " problems",
                                                  " found in ",
                                                  ruleToDisplay));
            if (pmdProblemCount != 0) {
                Iterator violationIter = aPMDReport.iterator();
                while(violationIter.hasNext()) { 
                    RuleViolation codeProblem = (RuleViolation)violationIter.next();
                    int problemLine = codeProblem.getNode().getBeginLine();
                    // Every batch source was wrapped in analyzeJava, so one line is always
                    // subtracted to index the raw source.
                    String errorLine = JavaAnalyzerHelper.getLineOfCode(problemLine-1, aRawJava);
                    
                    // Each violation prints as the location and the source line, then the rule
                    // description on the next line.
                    System.out.println(StringUtils.concat(0,
                                                          aStepNumber != -1 ? new StringBuffer().append("Step ").append(aStepNumber).toString() : "",
                                                          aStepNumber != -1 ? ", " : "",
                                                          new StringBuffer().append("Line ").append(problemLine-1).append(": ").toString(),
                                                          errorLine,
                                                          "\r\n",
                                                          codeProblem.getDescription()));
                }
            }
            if (isIcuReferenced) {
                boolean showWarning = false; 

                // The com prefix and emulated-facility lines appear only when all ICU use is
                // shown.
                if (gShowAllICUUse) {
                    if (((Boolean)gICUInfo[3]).booleanValue()) {
                        System.out.println("Uses com.ibm.icu classes");
                    }
                    if (((Boolean)gICUInfo[4]).booleanValue()) {
                        System.out.println("Uses com.lanritec.ibm.icu classes");
                    }
                    if (((Boolean)gICUInfo[5]).booleanValue() && gICUInfo[0] != null) {
                        System.out.println("Uses the following emulated ICU facilities:");
                        Set list = (Set)gICUInfo[0];
                        for (Iterator itr=list.iterator(); itr.hasNext();) {
                            String name = (String)itr.next();
                            System.out.println(new StringBuffer().append("\t\t").append(name).toString());
                        }
                    }
                }
                // The set is checked for null as well, because the flag can be set while no name
                // was recorded for that category.
                if (((Boolean)gICUInfo[6]).booleanValue() && gICUInfo[1] != null) {
                    showWarning = true;
                    System.out.println("Uses the following partially emulated ICU facilities:");
                    Set list = (Set)gICUInfo[1];
                    for (Iterator itr=list.iterator(); itr.hasNext();) {
                        String name = (String)itr.next();
                        System.out.println(new StringBuffer().append("\t\t").append(name).toString());
                    }
                }
                if (((Boolean)gICUInfo[7]).booleanValue() && gICUInfo[2] != null) {
                    showWarning = true;
                    System.out.println("Uses the following 'non-emulated' ICU facilities:");
                    Set list = (Set)gICUInfo[2];
                    for (Iterator itr=list.iterator(); itr.hasNext();) {
                        String name = (String)itr.next();
                        System.out.println(new StringBuffer().append("\t\t").append(name).toString());
                    }
                }
                // The review notice follows only the partial or non-emulated lists, not fully
                // emulated uses.
                if (showWarning) {
                    System.out.println("Please review and test usage.");
                }
            }
        }
    }


}
