/*
 * Generates the body of a functional test case rule, which hands the rule's definition to the
 * runtime as a single JSON parameter.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class RuleTestFunctionalCaseAssembler extends
        AnnotatedAssemblerSkeleton
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleTestFunctionalCaseAssembler.java 202112 2016-07-06 12:01:54Z SamRivera $");
  
  
  public RuleTestFunctionalCaseAssembler(FirstUseAssembler aFUA)
  {
    super(aFUA);
  }
  
   

    /**
     * Passes the test case definition as JSON in the pxTestCaseJson parameter.
     */
     @Override
     public void methodBody(int aCircumstanceCount)
     {
         ClipboardPage testCaseRuleXML = getDefinition();
         // The JSON is escaped into a Java string so that quotes and backslashes inside it stay
         // within the generated string literal.
         addCode("tools.putParamValue(\"pxTestCaseJson\", \"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getJSON(false)) + "\");");
     }


}
