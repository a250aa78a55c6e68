/*
 * A command-line program that ExpressionTranslationTest runs in its own process. Its printed lines
 * are its whole interface, so the test's expected strings depend on the exact formats printed
 * here. Everything runs on one engine thread placed on ThreadContainer: the assembler, the
 * compiler call and the stream stack frames all use that thread and its executable. An exception
 * thrown before the final System.exit(0) ends the run with a nonzero code.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import java.util.List;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;

/**
 * Starts the engine, makes the assembler of an activity of Data-Admin-System-Settings as the engine
 * makes one to show a rule's Java, with a step page of that class, and prints, for each expression
 * on the command line, "expression => " and the Java the assembler translates it into: the
 * supporting code, "|", the value and the error messages, if any, and then "call => " and the Java
 * of a call to another activity by its keys. Then the engine's rule compiler
 * compiles a generated class that calls an engine class, and one that calls a method its type lacks,
 * and prints whether each compiled and the compiler's messages. Last, for two JSP streams of a stream
 * rule (Rule-Obj-HTML of Data-Admin-System-Settings), one with a tag, a when block, a scriptlet and an
 * expression, and one whose tag has an attribute that its tag library does not declare, the Java that
 * the engine shows for the rule on the step page (the assembler of the rule class's Stream aspect) and
 * the rule's messages.
 */
public class ExpressionTranslation
{
  public static void main(String[] args) throws Exception
  {
    BelvaRex.getEngine().startEngine();
    // The requestor borrowed for the default shared tenant yields a thread named STANDARD. The
    // thread is put on ThreadContainer before any page is created, so engine code called later can
    // find it.
    IPRThread thread = (IPRThread) ((IPRRequestor) PREngineProvider.getSession().borrowRequestor(
        new RequestDescriptor(PRRequestor.RequestorType.APP, TenantIdentifier.oDefaultShared))).getOrCreateThread("STANDARD");
    ThreadContainer.put(thread);
    IExecutable executable = PREngineProvider.getSession().getInitialExecutable(thread);
    ClipboardPage rule = executable.createPage("Rule-Obj-Activity", "");
    // These keys identify the activity the assembler is built for. The same class is pushed below
    // as the step page, so the expected output reads properties from myStepPage.
    rule.putString("pyClassName", "Data-Admin-System-Settings");
    rule.putString("pyActivityName", "Translate");
    rule.putString("pyLabel", "Translate");
    rule.putString("pyRuleSet", "Pega-RULES");
    rule.putString("pyRuleSetVersion", "08-01-01");
    Assembler fua = FUAManagerImpl.createAssembler("Action", executable, rule, false);
    fua.pushStepPage("", "Data-Admin-System-Settings", true, true);
    for (String expression : args)
    {
      // Each argument is translated on its own. A null error list prints nothing after the value,
      // so an expression without errors ends right after its Java.
      CodeGenerator code = fua.translateExpression(expression, null, null, false);
      List errors = code.getErrorMessages();
      System.out.println(expression + " => " + code.getPrimary() + "|" + code.getTertiary() + (errors == null ? "" : " " + errors));
    }
    ExpressionMap keys = new ExpressionMap();
    keys.putExpression("pyActivityName", fua.newStringExpression("Translate", true));
    // The assembler's code is measured before the call is generated, and the substring from that
    // length on is the call's own Java.
    int start = fua.addCode("").length();
    fua.getJavaBuilder().methodCall(null, keys);
    System.out.println("call => " + fua.addCode("").substring(start));
    // Both placeholders are filled with the method name, the class name suffix and the method
    // called on the text, so each probe is a distinct class.
    String source = "package com.belvarex.generated;\npublic class ra_probe_%s implements java.util.function.UnaryOperator<String> {\n"
        + "  public String apply(String aText) { return com.lanritec.belvarex.pub.util.StringUtils.concat(0, aText.%s(), \"!\"); }\n}\n";
    for (String method : new String[] {"trim", "noSuchMethod"})
    {
      // The class name passed in must match the package and class declared in the formatted
      // source.
      JavaCompilationResults compiled = PREngineProvider.getGen().getCompilationResult("com.belvarex.generated.ra_probe_" + method,
          String.format(source, method, method), (com.lanritec.belvarex.pub.context.PRThread) thread, true);
      // An absent message prints as an empty string, so the line for a clean compile ends with a
      // trailing space.
      System.out.println("compiled " + method + ": " + compiled.is(JavaCompilationResults.JavaCompilationStatus.SUCCESS)
          + " " + compiled.getMessages().orElse(""));
    }
    for (String stream : new String[] {"<pega:getSaved name=\"x\"/><pega:when test=\".pyPurpose == 'x'\">A</pega:when>"
        + "<% int n = 1; %><%= n + 1 %>", "<pega:getSaved title=\"x\"/>"})
    {
      // A fresh rule page for each stream keeps each printed message list limited to that stream.
      ClipboardPage streamRule = executable.createPage("Rule-Obj-HTML", "");
      streamRule.putString("pyClassName", "Data-Admin-System-Settings");
      streamRule.putString("pyStreamName", "Translate");
      streamRule.putString("pyLabel", "Translate");
      streamRule.putString("pyRuleSet", "Pega-RULES");
      streamRule.putString("pyRuleSetVersion", "08-01-01");
      streamRule.putString("pyJavaGenerateAPIVersion", "04-02");
      streamRule.putString("pySourceStream", stream);
      // The Java source is read while the rule's frame is on the stack. Popping it afterwards
      // leaves the stack as it was for the next stream.
      executable.pushStackFrame("Translate", (ParameterPage) null, streamRule, false, false);
      System.out.println(stream + " => " + executable.getJavaSource() + "|" + streamRule.getMessagesAll());
      executable.popStackFrame(false);
    }
    // The explicit exit ends the process even if engine threads are still running.
    System.exit(0);
  }
}
