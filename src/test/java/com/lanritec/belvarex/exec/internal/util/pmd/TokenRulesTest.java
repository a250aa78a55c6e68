/*
 * Tests PMD rules in-process, without the launcher. violations() wraps a fragment of step Java in
 * a class with one boolean method, parses it with the JDK 1.5 grammar, builds the symbol table,
 * applies one rule and returns the descriptions PMD collected. The page-reference tests also read
 * the rewrite rule's static fixedCode after apply, so they depend on that rule having written its
 * repaired text during the run. The last test goes instead through PMD.processFile with a rule
 * set, for a source that has an on-demand import.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import net.sourceforge.pmd.IRuleViolation;
import net.sourceforge.pmd.PMD;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.Rule;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.RuleSet;
import net.sourceforge.pmd.RuleSets;
import net.sourceforge.pmd.SourceType;
import net.sourceforge.pmd.TargetJDK1_5;
import net.sourceforge.pmd.ast.ASTCompilationUnit;
import net.sourceforge.pmd.symboltable.SymbolFacade;

/**
 * The PMD rules of the analyzers that walk the parser's tokens, run on the Java of a rule wrapped
 * in a class as the analyzers wrap it.
 */
public class TokenRulesTest
{
  /**
   * Returns the violation descriptions in report order, and an empty list when the rule found
   * nothing. The fragment must be a valid body for a method returning boolean, which is why every
   * fragment ends with return true.
   */
  private static List<String> violations(Rule aRule, String aStepJava) throws Exception
  {
    // Parsed and given its symbol table as PMD.processFile does; PMD's type resolution is left
    // out, as these rules do without it.
    ASTCompilationUnit unit = new TargetJDK1_5().createParser(new StringReader(
        "public class PMDAnalyze { private boolean step() {\n" + aStepJava + "\n} \n}")).CompilationUnit();
    // Must run before apply, since the rules read the symbol table, which the parse alone leaves
    // unbuilt.
    new SymbolFacade().initializeWith(unit);
    RuleContext ctx = new RuleContext();
    Report report = new Report();
    // Violations recorded during apply go into this report, which is read back below.
    ctx.setReport(report);
    ctx.setSourceCodeFilename("PMDAnalyze.java");
    List<ASTCompilationUnit> units = new ArrayList<ASTCompilationUnit>();
    units.add(unit);
    // A single unit is passed, so every violation comes from the wrapped fragment.
    aRule.apply(units, ctx);
    List<String> found = new ArrayList<String>();
    for (Iterator<IRuleViolation> it = report.iterator(); it.hasNext();)
    {
      found.add(it.next().getDescription());
    }
    return found;
  }

  @Test
  public void getThreadWithAnArgumentIsReported() throws Exception
  {
    // The fragment holds one getThread call with no argument, one with a thread name, and a string
    // naming the security snapshot property. Two findings are expected: one for the call with an
    // argument and one for the string.
    String found = violations(new PMDAvoidGetThreadWithArg(),
        "Object a = tools.getThread();\nObject b = tools.getThread(\"x\");\nString c = \"pxRequestor.pxSecuritySnapshot\";\nreturn true;").toString();
    assertTrue(found, found.contains("getThread(threadName)") && found.contains("Change pxRequestor.pxSecuritySnapshot"));
    // A bare getThread() on its own yields no findings, so the form without an argument is
    // allowed.
    assertEquals("[]", violations(new PMDAvoidGetThreadWithArg(), "Object a = tools.getThread();\nreturn true;").toString());
  }

  @Test
  public void pageOfAToolsFindPageHandedOnIsReportedAndGuardedByLockCounts() throws Exception
  {
    // The page returned by findPage is stored in a local and then passed to putParamValue, the
    // pattern the rule reports once.
    List<String> found = violations(new DetectPageReferenceToLocalVariableRewriteRule(),
        "Object page = null;\npage = tools.findPage(\"pxRequestor\");\ntools.putParamValue(\"p\", page);\nreturn true;");
    assertEquals("[Page Reference pattern found. This could potentially cause problems when Multi Threading feature is enabled.]", found.toString());
    // The rewritten block (after its last insert): the counters declared first, the lock count
    // taken before the page is fetched and again right after.
    String fixed = DetectPageReferenceToLocalVariableRewriteRule.fixedCode.toString();
    // The two counters are declared at zero ahead of the original code. Each lock count read is
    // wrapped in a multi-thread check, placed before and after the findPage assignment, and the
    // rest of the body is left unchanged.
    assertEquals("int currentCount_pattern_71_id = 0;\nint newCount_pattern_71_id = 0;\n\nObject page = null;\n"
        + "if(tools.getRequestor().isMultiThreadRequestor()){\n\tcurrentCount_pattern_71_id = tools.getRequestor().getSharedPageLocksHeld();\n}\n"
        + "page = tools.findPage(\"pxRequestor\");\n"
        + "if(tools.getRequestor().isMultiThreadRequestor()){\n\tnewCount_pattern_71_id= tools.getRequestor().getSharedPageLocksHeld();\n}\n"
        + "tools.putParamValue(\"p\", page);\nreturn true;\n",
        fixed.substring(fixed.lastIndexOf("int currentCount_pattern_71_id")));
  }

  @Test
  public void pageOfAToolsFindPageHandedOnInANestedBlockIsReported() throws Exception
  {
    // The hand-on sits inside an if block here, so the rule must follow the page variable into
    // nested statements; the finding is the same single message.
    List<String> found = violations(new DetectPageReferenceToLocalVariableRewriteRule(),
        "Object page = null;\npage = tools.findPage(\"pxRequestor\");\nif (page != null) {\ntools.putParamValue(\"p\", page);\n}\nreturn true;");
    assertEquals("[Page Reference pattern found. This could potentially cause problems when Multi Threading feature is enabled.]", found.toString());
  }

  @Test
  public void aClassWithAnOnDemandImportIsScannedThroughPMDsTypeResolution() throws Exception
  {
    RuleSet rules = new RuleSet();
    rules.addRule(new PMDAvoidGetThreadWithArg());
    RuleContext ctx = new RuleContext();
    ctx.setReport(new Report());
    ctx.setSourceCodeFilename("PMDAnalyze.java");
    // processFile runs the full PMD pipeline, so the java.util.* import and the List and ArrayList
    // uses must be resolved without stopping the scan.
    new PMD().processFile(new StringReader("import java.util.*;\npublic class PMDAnalyze { private boolean step() {\n"
        + "List names = new ArrayList();\nObject b = tools.getThread(\"x\");\nreturn names.isEmpty();\n} \n}"),
        new RuleSets(rules), ctx, SourceType.JAVA_15);
    // Exactly one violation is expected: the getThread call with an argument. The collection code
    // adds nothing.
    assertEquals(1, ctx.getReport().size());
    assertTrue(ctx.getReport().iterator().next().getDescription().contains("getThread(threadName)"));
  }
}
