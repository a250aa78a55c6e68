/*
 * Assembles the generated Java for a step that parses a delimited text value onto the step page.
 * It reads the Namespace, RecordType and SourceProperty parameters and translates the source
 * expression twice. The first translation checks the kind of the result, and the second produces
 * the string code. While editing, it also checks that the referenced parse rule exists. It then
 * emits code that guards the step page, wraps the source value in a reader, and calls the
 * delimited parser with the parameter page.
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

public class MethodApplyParseDelimited implements ExecuteStepMethod
{

  private static final String VERSION = ModuleVersion.register("$Id: MethodApplyParseDelimited.java 43616 2013-01-14 16:49:12Z TedMarlow $");

  private static final String sNamespace = "Namespace";

  private static final String sRecordType = "RecordType";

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

    String recordType = methodParams.getString(sRecordType);

    ClipboardProperty srcPropertyRef = methodParams.getProperty(sSourceProperty);

    // Surrounding whitespace is trimmed before translation, so a padded source name still
    // resolves.
    String srcProperty = srcPropertyRef.getStringValue().trim();

    CodeGenerator genCode = aFUA.translateExpression(srcProperty, srcPropertyRef,null, false, true);

    int leftSideType = genCode.getGeneratedType();

    // the source must not be a constant literal
    if (leftSideType == 4)
    {
      // The message is attached to the source property, but assembly continues and code is still
      // emitted.
      srcPropertyRef.addMessage("Property-NoConstant");
    }

    // This second translation supplies the string form that is placed in the generated dataVal
    // assignment.
    genCode = aFUA.getStringForExpression(srcProperty, srcPropertyRef, true, true);

    String srcPropertyCode = genCode.getTertiary();

    // The rule reference is validated only while editing and only when both namespace and record
    // type are non-empty; either being empty skips the check.
    if (aContext.mFUA.isEditing() && namespace.length() > 0 && recordType.length() > 0 )
    {
      StringMap instancekeys = new HashStringMap();

      instancekeys.putString("pxObjClass", "Rule-Parse-Delimited");
      instancekeys.putString("pyNamespace", namespace);
      instancekeys.putString("pyRecordType", recordType);

      // Any message is anchored on the RecordType property, and the rule is named
      // namespace.recordType, for example Billing.Invoice.
      ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, aContext.mCurrentStepContext.mStepNamedParm.getProperty(sRecordType), namespace + "." + recordType );
    }

    aFUA.addCode("// Check for a valid step page\n");
    aFUA.addCode("if (myStepPage == null)\n");
    aFUA.addCode("throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n");
    aFUA.addCode("// Resolve the source data value\n");
    aFUA.addCode("String dataVal = " + srcPropertyCode + ";\n");
    aFUA.addCode("// Wrap the data value with a reader\n");
    aFUA.addCode("java.io.StringReader dataStream = new java.io.StringReader(dataVal);\n");
    aFUA.addCode("// Invoke the parse rule\n");
    // Namespace and record type are spliced verbatim between quotes, so the generated call
    // receives them as fixed string literals.
    aFUA.addCode("tools.getParseUtils().parseDelimited(dataStream, \"");
    aFUA.addCode(namespace);
    aFUA.addCode("\", \"");
    aFUA.addCode(recordType);
    aFUA.addCode("\", myStepPage, tools.getParameterPage());\n");
  }
}
