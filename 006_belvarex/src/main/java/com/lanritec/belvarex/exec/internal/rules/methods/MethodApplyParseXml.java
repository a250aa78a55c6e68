/*
 * Generates Java source for a step that parses XML text from a source property into the step page
 * using a parse rule identified by namespace and element name. While editing, a non-empty
 * namespace and element name are checked as a reference to a Rule-Parse-XML instance before the
 * source expression is handled. The source is translated once for a type check and once for its
 * string code. The emitted parse receives the text directly and no parameter page.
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

public class MethodApplyParseXml
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: MethodApplyParseXml.java 0 2019-10-10 14:59:02Z - $");

  private final static String sNamespace = "Namespace";
  private final static String sElementName = "ElementName";
  private final static String sSourceProperty = "SourceProperty";

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;
    // While editing, missing required parameters stop generation before any code is emitted.
    if (aContext.mFUA.isEditing())
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
      {
        return;
      }
    }

    ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm;
    String namespace = methodParams.getString(sNamespace);
    String elementName = methodParams.getString(sElementName);
    if (aContext.mFUA.isEditing())
    {
      // Both values form the key; namespace "ns" with element "Order" is labelled "ns.Order", and
      // messages attach to the Namespace parameter.
      if ((namespace.length() > 0) && (elementName.length() > 0))
      {
        StringMap instancekeys = new HashStringMap();
        instancekeys.putString("pxObjClass", "Rule-Parse-XML");
        instancekeys.putString("pyNamespace", namespace);
        instancekeys.putString("pyElementName", elementName);
        ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, methodParams.getProperty(sNamespace), namespace + "." + elementName);
      }
    }

    String srcPropertyCode;
    ClipboardProperty srcPropertyRef = methodParams.getProperty(sSourceProperty);
    String srcProperty = srcPropertyRef.getStringValue();
    srcProperty = srcProperty.trim();
    // Used only for its generated type; type 4 attaches Property-NoConstant to the source
    // parameter without stopping generation.
    CodeGenerator genCode = aFUA.translateExpression(srcProperty, srcPropertyRef, null, false, true);
    int leftSideType = genCode.getGeneratedType();
    if (leftSideType == 4)
    {
      srcPropertyRef.addMessage("Property-NoConstant");
    }
    // The second translation gives the string expression assigned to dataVal in the emitted code.
    genCode = aFUA.getStringForExpression(srcProperty, srcPropertyRef, true, true);
    srcPropertyCode = genCode.getTertiary();

    aFUA.addCode("// Check for a valid step page\n");
    aFUA.addCode("if (myStepPage == null)\n");
    aFUA.addCode("throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n");
    aFUA.addCode("// Resolve the source data value\n");
    aFUA.addCode("String dataVal = " + srcPropertyCode + ";\n");
    aFUA.addCode("// Invoke the parse rule\n");
    // Namespace and element name are inserted as string literals into the emitted call.
    aFUA.addCode("tools.getParseUtils().parseXML(dataVal, \"");
    aFUA.addCode(namespace);
    aFUA.addCode("\", \"");
    aFUA.addCode(elementName);
    aFUA.addCode("\", myStepPage);\n");
  }
}
