/*
 * Generates Java source for a step that parses delimited text from a source property into the step
 * page using a parse rule identified by namespace and record type. The source expression is
 * translated twice: once to inspect its generated type, once to get a string-valued Java
 * expression. While editing, a non-empty namespace and record type are also checked as a reference
 * to a Rule-Parse-Delimited instance. The emitted code throws at runtime when no step page is
 * available.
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

public class MethodApplyParseDelimited
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: MethodApplyParseDelimited.java 0 2019-10-10 14:59:02Z - $");

  /**
   * Names of the parameters read from the step's named parameter page.
   */
  private final static String sNamespace = "Namespace";
  private final static String sRecordType = "RecordType";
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
    String recordType = methodParams.getString(sRecordType);

    String srcPropertyCode;
    ClipboardProperty srcPropertyRef = methodParams.getProperty(sSourceProperty);
    String srcProperty = srcPropertyRef.getStringValue();
    srcProperty = srcProperty.trim();
    // This translation is used only for its generated type; type 4 attaches a Property-NoConstant
    // message to the source parameter, and generation continues.
    CodeGenerator genCode = aFUA.translateExpression(srcProperty, srcPropertyRef, null, false, true);
    int leftSideType = genCode.getGeneratedType();
    if (leftSideType == 4)
    {
      srcPropertyRef.addMessage("Property-NoConstant");
    }
    // The second translation yields the string expression assigned to dataVal in the emitted code.
    genCode = aFUA.getStringForExpression(srcProperty, srcPropertyRef, true, true);
    srcPropertyCode = genCode.getTertiary();

    if (aContext.mFUA.isEditing())
    {
      // Both values are needed to form the key; namespace "ns" with record type "rec" is labelled
      // "ns.rec", and messages attach to the RecordType parameter.
      if ((namespace.length() > 0) && (recordType.length() > 0))
      {
        StringMap instancekeys = new HashStringMap();
        instancekeys.putString("pxObjClass", "Rule-Parse-Delimited");
        instancekeys.putString("pyNamespace", namespace);
        instancekeys.putString("pyRecordType", recordType);
        ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, aContext.mCurrentStepContext.mStepNamedParm.getProperty(sRecordType), namespace + "." + recordType);
      }
    }

    aFUA.addCode("// Check for a valid step page\n");
    aFUA.addCode("if (myStepPage == null)\n");
    aFUA.addCode("throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n");
    aFUA.addCode("// Resolve the source data value\n");
    aFUA.addCode("String dataVal = " + srcPropertyCode + ";\n");
    aFUA.addCode("// Wrap the data value with a reader\n");
    aFUA.addCode("java.io.StringReader dataStream = new java.io.StringReader(dataVal);\n");
    aFUA.addCode("// Invoke the parse rule\n");
    // Namespace and record type are inserted as string literals; the parse also receives the
    // runtime parameter page from tools.
    aFUA.addCode("tools.getParseUtils().parseDelimited(dataStream, \"");
    aFUA.addCode(namespace);
    aFUA.addCode("\", \"");
    aFUA.addCode(recordType);
    aFUA.addCode("\", myStepPage, tools.getParameterPage());\n");
  }
}
