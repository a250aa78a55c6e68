/*
 * Two tests launch ExpressionTranslation in a separate process and search its log for exact
 * substrings. The first passes eight expressions and checks their Java, the compiler probes and
 * both stream outputs. The second passes no expressions, so the call line is printed with nothing
 * before it, and only that line is checked. Most expected strings include the trailing newline, so
 * the printed line must end where the string ends.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * Expressions parsed by the built expression parser and turned into Java by the code generator,
 * through the assembler of an activity on the started engine, whose properties come from the
 * property rules of the shipped rule base (needs bin/setup-db.sh after mvn package), and the call to
 * another activity by its keys that the assembler generates; then a generated
 * class that calls an engine class compiled by the engine's rule compiler, whose class path holds the
 * engine's classes (compiler/defaultpaths), and one that fails with the compiler's message; last, the
 * Java that the engine shows for a stream rule (the rule base's Rule-Obj-HTML, whose Stream aspect the
 * stream assembler generates), whose JSP the stream compiler turns into Java by the engine's tag
 * library, and one whose tag has an attribute that the tag library does not declare.
 */
public class ExpressionTranslationTest
{
  @Test
  public void anExpressionAndAStreamRulesJSPBecomeJavaAndTheRuleCompilerCompilesAGeneratedClass() throws Exception {
    LauncherRun r = LauncherRun.run(ExpressionTranslation.class.getName(),
        "1 + 2 * 3", "(1 + 2) * 3", "1 - 2 - 3", "1.5 * 2", "\"a\" + 1 + 2", "\"a\" + .pyOwner",
        ".pyPurpose == \"x\" || 2 * 3 > 5", ".pyNoSuchProperty");
    assertEquals(r.log, 0, r.exitCode);
    // Plain arithmetic needs no supporting code, so the line starts with a bar; the parentheses
    // show that * binds tighter than +.
    assertTrue(r.log, r.log.contains("1 + 2 * 3 => |(1 + (2 * 3))\n"));
    assertTrue(r.log, r.log.contains("(1 + 2) * 3 => |((1 + 2) * 3)\n"));
    // Subtraction groups left to right: 1 - 2 - 3 becomes ((1 - 2) - 3).
    assertTrue(r.log, r.log.contains("1 - 2 - 3 => |((1 - 2) - 3)\n"));
    // A decimal literal switches the product to BigDecimal arithmetic, and the integer operand is
    // converted as well.
    assertTrue(r.log, r.log.contains("1.5 * 2 => |(BigDecimal.valueOf(1.5).multiply(BigDecimal.valueOf(2)))\n"));
    // Numbers joined to text are converted to text.
    assertTrue(r.log, r.log.contains("\"a\" + 1 + 2 => |((\"a\" + Integer.toString(1)) + Integer.toString(2))\n"));
    // A text property of the step page's class (Rule-Obj-Property rows) is read as text from myStepPage.
    assertTrue(r.log, r.log.contains("\"a\" + .pyOwner => |(\"a\" + scalarValueQuery_1.resolveToString(tools, myStepPage, ImmutablePropertyInfo.TYPE_TEXT))\n"));
    // == on text becomes equals with the property value as receiver. The query counter is 2
    // because .pyOwner used 1 earlier in the same assembler.
    assertTrue(r.log, r.log.contains(".pyPurpose == \"x\" || 2 * 3 > 5 => |((scalarValueQuery_2.resolveToString(tools, myStepPage, "
        + "ImmutablePropertyInfo.TYPE_TEXT).equals(\"x\")) || ((2 * 3) > 5))\n"));
    // A property the class does not have is reported.
    assertTrue(r.log, r.log.contains(" [UnknownProperty\tData-Admin-System-Settings.pyNoSuchProperty]\n"));
    // The trailing space after true is the empty message printed after a successful compile.
    assertTrue(r.log, r.log.contains("compiled trim: true \n"));
    assertTrue(r.log, r.log.contains("compiled noSuchMethod: false "));
    // The compiler's own error text for the missing method is passed through in the printed
    // messages.
    assertTrue(r.log, r.log.contains("The method noSuchMethod() is undefined for the type String"));
    // A tag becomes a call of the handler that the tag library names, a when block a condition, a
    // scriptlet its code and an expression out.print.
    assertTrue(r.log, r.log.contains("(com.lanritec.belvarex.jsptags.GetSavedTag) JSPTagHandlerPool.getInstance()"
        + ".get(com.lanritec.belvarex.jsptags.GetSavedTag.class);\n"));
    assertTrue(r.log, r.log.contains("_jspx_th_pega_getSaved_.setName(aName);\n"));
    // The stream's body runs in order. The getSaved call returns early when its method reports
    // true, the when test keeps its single quotes escaped, the literal A goes through
    // appendString, and then come the scriptlet and out.print.
    assertTrue(r.log, r.log.contains("private void performStream_1() throws Throwable {\n"
        + "if (_jspx_meth_pega_getSaved__1(pageContext, \"x\")) {\n\treturn;\n}\n"
        + "\tif (when_1(\".pyPurpose == \\'x\\'\", null, false)) {\ntools.appendString(\"A\");\n\t}\n"
        + " int n = 1; \nout.print( n + 1 );\n}\n"));
    // An attribute that the tag does not declare fails the stream: its code throws, the rule has the message.
    assertTrue(r.log, r.log.contains("throw new UnresolvedAssemblyError(\"JSP-InvalidAttribute\\tgetSaved\\ttitle\");"));
    // The same code is also recorded as a message on the rule's pySourceStream property.
    assertTrue(r.log, r.log.contains(".pySourceStream: JSP-InvalidAttribute\tgetSaved\ttitle\n"));
  }

  /** A call to another activity by its keys passes the map of its keys, the step page and the parameters. */
  @Test
  public void aCallToAnotherActivityPassesItsKeysWithTheStepPageAndParameters() throws Exception {
    // With no arguments the translation loop does nothing, so the call line is the first line
    // printed.
    LauncherRun r = LauncherRun.run(ExpressionTranslation.class.getName());
    assertEquals(r.log, 0, r.exitCode);
    // The keys map comes from a thread-local factory and is filled before doActivity receives it
    // along with the current step and parameter pages.
    assertTrue(r.log, r.log.contains("call => StringMap keys_1 = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n"
        + "keys_1.putString(\"pyActivityName\", \"Translate\");\n"
        + "tools.doActivity(keys_1, tools.getStepPage(), tools.getParameterPage());\n"));
  }
}
