/*
 * Generates Java that obtains a value through a decision table and stores it in a target. The
 * prefix of PropertyName decides where the value goes: param. writes a parameter, and local.
 * assigns a local variable directly. Any other name is translated to an expression whose setValue
 * receives the result. The lookup runs against a step page held in a uniquely named variable, and
 * it is assembled in a pooled buffer that is released at the end.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This class represents the step method Property-Map-Decisiontable.
 * Perform a decision table lookup of a property and store the result
 * in a property or param.  The input values are expected to come from
 * other properties.
 */
public class MethodPropertyMapDecisiontable implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: MethodPropertyMapDecisiontable.java,v 1.10 2006/04/26 21:10:19 dev3 Exp $");

  public MethodPropertyMapDecisiontable()
  {
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // Get the MethodParameters, i.e., the function parms defined for the step
    boolean isparam = false;
    boolean islocal = false;
    ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
    String thisProp = thisPropRef.getStringValue();
    String thisPropVar = null;
    // The prefix test ignores case and strips exactly six characters, so "Param.Total" yields
    // Total as the parameter name.
    if (thisProp.regionMatches(true, 0, "param.", 0, 6))
    {
      isparam = true;
      thisPropVar = thisProp.substring(6);
    }
    else if (thisProp.regionMatches(true, 0, "local.", 0, 6))
    {
      islocal = true;
      thisPropVar = thisProp.substring(6);
    }
    else
    {
      // Only targets without a prefix are translated, and the tertiary form becomes the receiver
      // of setValue.
      GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
      thisPropVar = generatedCodePropertyName.getTertiary();
    }
    ClipboardProperty thisTableRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTableName");
    String thisTable = thisTableRef.getStringValue();
    GeneratedCode thisTableCode = FUAJavaGenerateHelper.getStringForExpression(thisTable, thisTableRef, aFUA, true);
    thisTable = thisTableCode.getTertiary();
    ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
    String allowMissingPropValue = allowMissingPropertyRef.getStringValue().trim();
    // getUniqueID supplies the variable name, built from map, that every later emitted line uses
    // for the page.
    String pageName = aFUA.getUniqueID("map");
    aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");

    // When the step declares a page class, the generated code replaces a step page that has an
    // empty class name with a new page of that class. Otherwise the step page is used as it is.
    if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)      // then make page if nec.
    {
      aFUA.addCode("if (").append(pageName).append(".getClassName().length() == 0) {\n");
      aFUA.addCode(pageName).append(" = tools.getThread().createPage(").
              append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n");
      aFUA.addCode("}\n\n");
    }
    StringBuffer mapExprBuffer = StringBufferFactory.acquire(256);
    // The table argument is the translated tertiary form, and AllowMissingProperties passes
    // through StringUtils.interpretBoolean before being pasted in as the last argument.
    mapExprBuffer.append("com.belvarex.generated.pega_rules_decisiontable.ObtainValue(tools, ").append(pageName).append(
            ", ").append(thisTable).append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")");
    if (isparam)
    {
      // For a param target named Total the emitted line reads tools.putParamValue("Total",
      // <lookup>);, with the name quoted by StringUtils.quote.
      aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(thisPropVar)).append(", ").append(
              mapExprBuffer.substring(0, mapExprBuffer.length())).append(");\n");
    }
    else if (islocal)
    {
      // A local target is assigned by its bare name after the prefix, with no translation.
      aFUA.addCode(thisPropVar).append(" = ").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(";\n");
    }
    else
    {
        aFUA.addCode(thisPropVar).append(".setValue(").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(
                ");\n");
    }
    // The buffer is released only after all three branches have copied its text out with
    // substring.
    StringBufferFactory.release(mapExprBuffer);

  }
}
