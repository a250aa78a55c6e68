package com.lanritec.belvarex.generation.internal.assembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * Expressions parsed by the built expression parser and turned into Java by the code generator,
 * through the assembler of an activity on the started engine, whose properties come from the
 * property rules of the shipped rule base (needs bin/setup-db.sh after mvn package); then a generated
 * class that calls an engine class compiled by the engine's rule compiler, whose class path holds the
 * engine's classes (compiler/defaultpaths), and one that fails with the compiler's message.
 */
public class ExpressionTranslationTest
{
  @Test
  public void anExpressionBecomesJavaGroupedByPrecedenceAndTheRuleCompilerCompilesAGeneratedClass() throws Exception {
    LauncherRun r = LauncherRun.run(ExpressionTranslation.class.getName(),
        "1 + 2 * 3", "(1 + 2) * 3", "1 - 2 - 3", "1.5 * 2", "\"a\" + 1 + 2", "\"a\" + .pyOwner",
        ".pyPurpose == \"x\" || 2 * 3 > 5", ".pyLabel");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("1 + 2 * 3 => |(1 + (2 * 3))\n"));
    assertTrue(r.log, r.log.contains("(1 + 2) * 3 => |((1 + 2) * 3)\n"));
    assertTrue(r.log, r.log.contains("1 - 2 - 3 => |((1 - 2) - 3)\n"));
    assertTrue(r.log, r.log.contains("1.5 * 2 => |(BigDecimal.valueOf(1.5).multiply(BigDecimal.valueOf(2)))\n"));
    // Numbers joined to text are converted to text.
    assertTrue(r.log, r.log.contains("\"a\" + 1 + 2 => |((\"a\" + Integer.toString(1)) + Integer.toString(2))\n"));
    // A text property of the step page's class (Rule-Obj-Property rows) is read as text from myStepPage.
    assertTrue(r.log, r.log.contains("\"a\" + .pyOwner => |(\"a\" + scalarValueQuery_1.resolveToString(tools, myStepPage, ImmutablePropertyInfo.TYPE_TEXT))\n"));
    assertTrue(r.log, r.log.contains(".pyPurpose == \"x\" || 2 * 3 > 5 => |((scalarValueQuery_2.resolveToString(tools, myStepPage, "
        + "ImmutablePropertyInfo.TYPE_TEXT).equals(\"x\")) || ((2 * 3) > 5))\n"));
    // A property the class does not have is reported.
    assertTrue(r.log, r.log.contains(" [UnknownProperty\tData-Admin-System-Settings.pyLabel]\n"));
    assertTrue(r.log, r.log.contains("compiled trim: true \n"));
    assertTrue(r.log, r.log.contains("compiled noSuchMethod: false "));
    assertTrue(r.log, r.log.contains("The method noSuchMethod() is undefined for the type String"));
  }
}
