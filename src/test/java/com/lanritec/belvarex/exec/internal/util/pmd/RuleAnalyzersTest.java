/*
 * Runs the two rule analyzers as separate processes through LauncherRun, after the rule table has
 * been loaded once for the whole class, and then reads the report whose path each run prints in
 * its log. The shared report helper requires a zero exit code and a "Report written to:" line
 * before it reads anything. A crashed or silent run therefore fails there, before any check on the
 * report's content. The option test checks the other path: the usage text is printed and no report
 * line appears.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The rule analyzers through the launcher on the started engine (needs bin/setup-db.sh after mvn
 * package), over the stream rule and the activity of the scan input: each writes its report (in
 * ../report) with the PMD rules' findings mapped to the rule's lines; an unknown option stops before
 * any report with the usage.
 */
public class RuleAnalyzersTest
{
  /**
   * Runs once before any test, so every launched analyzer sees the same loaded rules; if the load
   * throws, all three tests fail.
   */
  @BeforeClass
  public static void loadTheRules() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/scan-rules-postgres.sql");
  }

  @Test
  public void thePreUpgradeAnalyzerReportsAndRepairsAStringComparisonInAStreamsJava() throws Exception {
    // The last argument limits the scan to one rule class, and the checks below expect exactly one
    // instance of that class to hold an issue.
    String report = report(LauncherRun.run(PreUpgradeRuleAnalyzer.class.getName(),
        "-ExcludeCoreRulesets", "+CheckStandardPMDRules", "onlyclass:Rule-Obj-HTML"));
    assertTrue(report, report.contains("Use String.equals() to compare Strings."));
    assertTrue(report, report.contains("Repaired text: Hello <% String name = tools.getThread(\"Other\").getName(); if (\"STANDARD\".equals(name))"));
    // matches() must cover the whole report, so (?s) lets .* cross line breaks. "instances?"
    // accepts either the singular or the plural, and any instance count passes as long as exactly
    // one instance held exactly one issue.
    assertTrue(report, report.matches("(?s).*Rule-Obj-HTML: Found \\d+ instances? of which 1 instance contained a total of 1 issue\\..*"));
  }

  @Test
  public void theJavaAnalyzerReportsAndRepairsAPageReferenceHandedOnInTheFirstOfAnActivitysJavaSteps() throws Exception {
    LauncherRun run = LauncherRun.run(Syeda1PRJavaAnalyzerImpl.class.getName(),
        "-ExcludeCoreRulesets", "-WriteFixupsToDB", "-CompileAfterFixup", "onlyclass:Rule-Obj-Activity");
    // A NullPointerException anywhere in the log fails the test, even when the run still exits
    // with 0.
    assertTrue(run.log, !run.log.contains("NullPointerException"));
    // the Java of the rule base's other activities parses
    assertTrue(run.log, !run.log.contains("probable Java syntax error"));
    String report = report(run);
    // The finding of step 1 is kept (and shown with its own texts) after the clean step 2 is scanned.
    assertTrue(report, report.contains("1 problem found in Step 1 : \nStep 1 :  had following code pattern problem and it is fixed!!"));
    assertTrue(report, report.contains("Code Pattern Before Fix >>>>> tools.putParamValue(\"p\", page)"));
    // The repaired step: the lock count taken before and after the page is fetched, and checked
    // right after the page is handed on.
    assertTrue(report, report.contains("currentCount_pattern_71_id = tools.getRequestor().getSharedPageLocksHeld();\n} page = tools.findPage(\"pxRequestor\"); "
        + "if(tools.getRequestor().isMultiThreadRequestor()){\n\tnewCount_pattern_71_id= tools.getRequestor().getSharedPageLocksHeld();\n} "
        + "tools.putParamValue(\"p\", page); if(tools.getRequestor().isMultiThreadRequestor()){\n\tif(newCount_pattern_71_id>currentCount_pattern_71_id){\n"
        + "\t\t throw new PRRuntimeException(\"Reference Pattern is not allowed\");"));
    assertTrue(report, report.contains("Multi Threading feature Compatibility check:Direct assignment of a page reference to a local variable"));
    assertTrue(report, report.contains("Reprocessing rule after repairing selected issues -"));
    // The keys file is found the same way as the report: the first non-space run after the label,
    // which must contain KeysRepaired.
    Matcher repaired = Pattern.compile("Keys of instances with issues written to: (\\S+KeysRepaired\\S+)").matcher(run.log);
    assertTrue(run.log, repaired.find());
    // The file is read as UTF-8 and must list the keys of the repaired activity instance.
    assertTrue(new String(Files.readAllBytes(Paths.get(repaired.group(1))), StandardCharsets.UTF_8)
        .contains("RULE-OBJ-ACTIVITY DATA-SAMPLE CHECKTHREAD #20260101T000000.000 GMT"));
  }

  @Test
  public void anUnknownOptionStopsWithTheUsage() throws Exception {
    LauncherRun r = LauncherRun.run(PreUpgradeRuleAnalyzer.class.getName(), "+NoSuchOption");
    // The usage path still exits with 0, so the test can tell it from a normal run only by the log
    // text.
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("Usage - specify options for processing"));
    // The absence of the report line shows the run stopped before writing any report.
    assertTrue(r.log, !r.log.contains("Report written to:"));
  }

  /** The report that the run wrote, from the path it printed. */
  private static String report(LauncherRun aRun) throws Exception {
    // The exit code is checked before the log is searched, so a failed run shows its whole log as
    // the assertion message.
    assertEquals(aRun.log, 0, aRun.exitCode);
    // Only the first match in the log is used, and the path ends at the first whitespace after the
    // label.
    Matcher m = Pattern.compile("Report written to: (\\S+)").matcher(aRun.log);
    assertTrue(aRun.log, m.find());
    return new String(Files.readAllBytes(Paths.get(m.group(1))), StandardCharsets.UTF_8);
  }
}
