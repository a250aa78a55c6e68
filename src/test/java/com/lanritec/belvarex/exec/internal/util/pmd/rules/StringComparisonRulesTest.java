package com.lanritec.belvarex.exec.internal.util.pmd.rules;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import net.sourceforge.pmd.IRuleViolation;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.Rule;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.TargetJDK1_5;
import net.sourceforge.pmd.ast.ASTCompilationUnit;
import net.sourceforge.pmd.symboltable.SymbolFacade;

public class StringComparisonRulesTest
{
  private static final String SOURCE =
      "public class Sample {\n"
    + "  String name() { return \"x\"; }\n"
    + "  boolean check(String a, String b, int n) {\n"
    + "    if (a == b) return true;\n"             // two String variables: flagged
    + "    if (a != null) n++;\n"                  // compared with null: allowed
    + "    if (\"ab\" == a) return true;\n"        // String literal against a variable: flagged
    + "    if (a.length() == 2) n++;\n"            // length check: allowed
    + "    if (n == 3) return false;\n"            // numbers: allowed
    + "    return name() != \"y\";\n"              // String method result against a literal: flagged
    + "  }\n"
    + "}\n";

  private static List<Integer> violationLines(Rule aRule, String aSource) throws Exception
  {
    // Parsed and given its symbol table as PMD.processFile does; PMD's type resolution is left
    // out, as it needs asm 3 and these rules read only the symbol table.
    ASTCompilationUnit unit = new TargetJDK1_5().createParser(new StringReader(aSource)).CompilationUnit();
    new SymbolFacade().initializeWith(unit);
    // The message is set on the rule before it runs; the tests read only the begin lines of the
    // violations, not their text.
    aRule.setMessage("String comparison");
    RuleContext ctx = new RuleContext();
    Report report = new Report();
    ctx.setReport(report);
    ctx.setSourceCodeFilename("Sample.java");
    List<ASTCompilationUnit> units = new ArrayList<ASTCompilationUnit>();
    units.add(unit);
    aRule.apply(units, ctx);
    List<Integer> lines = new ArrayList<Integer>();
    for (Iterator<IRuleViolation> it = report.iterator(); it.hasNext();)
    {
      // Each violation adds its begin line in report order, so the expected list also fixes that
      // order.
      lines.add(it.next().getBeginLine());
    }
    return lines;
  }

  @Test
  public void compareStringsWithEqualsFlagsIdentityComparisonsOfStrings() throws Exception
  {
    List<Integer> lines = violationLines(new CompareStringsWithEquals(), SOURCE);
    // Only the three identity comparisons with String-typed operands are flagged; the null, length
    // and int comparisons pass.
    assertEquals("[4, 6, 9]", lines.toString());
  }

  @Test
  public void useConcatForStringsFlagsPlusOnStringsOnly() throws Exception
  {
    String source =
        "public class Joiner {\n"
      + "  String join(String a, String b, int n) {\n"
      + "    int m = n + 1;\n"
      + "    return a + b;\n"
      + "  }\n"
      + "}\n";
    assertEquals("[4]", violationLines(new UseConcatForStrings(), source).toString());
  }

  @Test
  public void useConcatForStringsPassesOverAFieldReachedThroughThis() throws Exception
  {
    // The field is reached through this, making the left operand a qualified name; the rule
    // reports nothing for it.
    String source =
        "public class Joiner {\n"
      + "  String first;\n"
      + "  String join(String last) {\n"
      + "    return this.first + last;\n"
      + "  }\n"
      + "}\n";
    assertEquals("[]", violationLines(new UseConcatForStrings(), source).toString());
  }
}
