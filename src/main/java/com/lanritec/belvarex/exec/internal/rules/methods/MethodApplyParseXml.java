/*
 * Assembles the generated Java for a step that parses an XML text value onto the step page. It
 * validates the required parameters and, while editing, checks that the parse rule named by
 * Namespace and ElementName exists. It then translates the source expression, flagging the wrong
 * kind of result. Last, it emits a step page guard, a dataVal assignment and a parseXML call.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class MethodApplyParseXml implements ExecuteStepMethod
{

  private static final String VERSION = ModuleVersion.register("$Id: MethodApplyParseXml.java 43616 2013-01-14 16:49:12Z TedMarlow $");

  private static final String sNamespace = "Namespace";

  private static final String sElementName = "ElementName";

  private static final String sSourceProperty = "SourceProperty";

    @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;

    if (aContext.mFUA.isEditing() && ! ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
    {
      return;
    }

    ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm;

    String namespace = methodParams.getString(sNamespace);

    String elementName = methodParams.getString(sElementName);

    // The check runs only when both names are non-empty. Unlike the delimited variant, it runs
    // before the source is translated, and any message lands on the Namespace property.
    if (aContext.mFUA.isEditing() && namespace.length() > 0 && elementName.length() > 0 )
    {
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Parse-XML");
      instancekeys.putString("pyNamespace", namespace);
      instancekeys.putString("pyElementName", elementName);
      ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, methodParams.getProperty("Namespace"), namespace + "." + elementName );
    }

    ClipboardProperty srcPropertyRef = methodParams.getProperty(sSourceProperty);

    String srcProperty = srcPropertyRef.getStringValue().trim();

    CodeGenerator genCode = aFUA.translateExpression(srcProperty, srcPropertyRef,null, false, true);

    // the source must not be a constant literal
    if (genCode.getGeneratedType() == 4)
    {
      srcPropertyRef.addMessage("Property-NoConstant");
    }

    // The first translation only inspects the result kind; this one gives the string code used in
    // the generated assignment.
    genCode = aFUA.getStringForExpression(srcProperty, srcPropertyRef, true, true);

    String srcPropertyCode = genCode.getTertiary();

    aFUA.addCode("// Check for a valid step page\n");

    aFUA.addCode("if (myStepPage == null)\n");

    aFUA.addCode("throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n");

    aFUA.addCode("// Resolve the source data value\n");

    aFUA.addCode("String dataVal = " + srcPropertyCode + ";\n");

    aFUA.addCode("// Invoke the parse rule\n");

    // The string goes straight to parseXML with no reader and no parameter page. The namespace and
    // element name are spliced in as quoted literals.
    aFUA.addCode("tools.getParseUtils().parseXML(dataVal, \"");

    aFUA.addCode(namespace);

    aFUA.addCode("\", \"");

    aFUA.addCode(elementName);

    aFUA.addCode("\", myStepPage);\n");
  }

}
