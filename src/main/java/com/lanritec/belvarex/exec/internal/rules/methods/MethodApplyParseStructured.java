/*
 * Generates Java source that runs a Rule-Parse-Structured activity, named by the RecordType
 * parameter, on the step page, with the parse state kept in the page's pyParseState object. With
 * no source property, the emitted code reuses the page's parse state and, when it is absent,
 * either promotes an enclosing parseState variable or throws. With a source property, it builds a
 * new parse state from the property's text, runs the activity and restores any earlier state in a
 * finally block. The referenced rule is checked last, while editing.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class MethodApplyParseStructured
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: MethodApplyParseStructured.java 0 2019-10-10 14:59:02Z - $");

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

    String sRecType = "RecordType";
    String sSrcProperty = "SourceProperty";
    ClipboardProperty srcPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sSrcProperty);
    String recordType = aContext.mCurrentStepContext.mStepNamedParm.getString(sRecType);
    String sourceProperty = aContext.mCurrentStepContext.mStepNamedParm.getString(sSrcProperty);
    sourceProperty = sourceProperty.trim();
    // Only inside a Rule-Parse-Structured activity does the emitted code refer to a parseState
    // variable from the enclosing generated method.
    boolean isParseStructured = aContext.mActivityClass.equals("Rule-Parse-Structured");
    // An empty source selects the reuse branch below and skips the type check; type 4 attaches
    // Property-NoConstant without stopping generation.
    if (!sourceProperty.equals(""))
    {
      CodeGenerator genCode = aFUA.translateExpression(sourceProperty, srcPropertyRef, null, false, true);
      int leftSideType = genCode.getGeneratedType();
      if (leftSideType == 4)
      {
        srcPropertyRef.addMessage("Property-NoConstant");
      }
    }

    aFUA.addCode("// Must have a step page to invoke parse structured..\n");
    aFUA.addCode("//\n");
    aFUA.addCode("if( myStepPage == null )\n");
    aFUA.addCode("throw new PRRuntimeException( \"A step page is required to apply parse structured rule.\" );\n");

    if (sourceProperty.trim().length() == 0)
    {
      aFUA.addCode("// Promote the existing parse state if needed.\n");
      aFUA.addCode("//\n");
      // An existing pyParseState on the page is left as is.
      aFUA.addCode("if( myStepPage.getObject(\"pyParseState\") == null ) {\n");

      if (isParseStructured)
      {
        aFUA.addCode("myStepPage.putObject(\"pyParseState\", parseState);\n");
      }
      else
      {
        aFUA.addCode("throw new PRRuntimeException( \"There is no active parse state object to work from.\" );\n");
      }

      aFUA.addCode("}\n");
      aFUA.addCode("// Prepare to run the activity.\n");
      aFUA.addCode("//\n");
      // The pooled map must be released after doAction; the import makes the factory name resolve
      // in the emitted code.
      aFUA.addCode("StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
      aFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
      aFUA.addCode("keys.put( \"pxObjClass\", \"Rule-Parse-Structured\" );\n");
      aFUA.addCode("keys.put( \"pyClassName\", myStepPage.getClassName() );\n");
      // recordType is used as the activity name, inserted as a string literal.
      aFUA.addCode("keys.put( \"pyActivityName\", \"").append(recordType).append("\" );\n");
      aFUA.addCode("tools.doAction( keys, myStepPage, null );\n");
      aFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
    }
    else
    {
      ClipboardProperty srcProperty = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sSrcProperty);
      // The tertiary form is the Java string expression evaluated at runtime as the source value.
      CodeGenerator flowNameTextValue = aFUA.getStringForExpression(sourceProperty, srcProperty, true, true);
      String srcString = flowNameTextValue.getTertiary();

      aFUA.addCode("String sourcePropertyValue = ").append(srcString).append(";\n");
      // A null or empty source value at runtime skips the parse entirely, so the activity does not
      // run.
      aFUA.addCode("if( !(sourcePropertyValue==null || sourcePropertyValue.length()==0) ) {\n");
      aFUA.addCode("// Put a reader on the property in question.\n");
      aFUA.addCode("//\n");
      aFUA.addCode("java.io.StringReader reader = new java.io.StringReader(sourcePropertyValue);\n");
      aFUA.addCode("// Save any existing parse state.\n");
      aFUA.addCode("//\n");
      // The original state is captured before the new one replaces it on the page.
      aFUA.addCode("ParseState origParseState = (ParseState)myStepPage.getObject(\"pyParseState\");\n");
      aFUA.addCode("try {\n");
      aFUA.addCode("// Build a new parse state\n");
      aFUA.addCode("//\n");
      aFUA.addCode("ParseState newParseState = tools.getParseState(reader);\n");
      aFUA.addCode("// Put it on the step page\n");
      aFUA.addCode("//\n");
      aFUA.addCode("myStepPage.putObject(\"pyParseState\", newParseState);\n");
      aFUA.addCode("// Run the action\n");
      aFUA.addCode("//\n");
      aFUA.addCode("StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
      aFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
      aFUA.addCode("keys.put( \"pxObjClass\", \"Rule-Parse-Structured\" );\n");
      aFUA.addCode("keys.put( \"pyClassName\", myStepPage.getClassName() );\n");
      aFUA.addCode("keys.put( \"pyActivityName\", \"").append(recordType).append("\");\n");
      aFUA.addCode("tools.doAction( keys, myStepPage, null );\n");
      aFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
      // The finally block restores the original state even when the action throws; if there was
      // none, the new state stays on the page.
      aFUA.addCode("} finally {\n");
      aFUA.addCode("// If there was a parse state, put it back.\n");
      aFUA.addCode("//\n");
      aFUA.addCode("if( origParseState != null ) {\n");
      aFUA.addCode("myStepPage.putObject(\"pyParseState\", origParseState);\n");
      aFUA.addCode("}\n");
      aFUA.addCode("}\n");
      aFUA.addCode("}\n");
    }

    // Runs after code emission and only with a non-empty record type; messages attach to the
    // RecordType parameter.
    if ((aContext.mFUA.isEditing()) && (recordType.length() > 0))
    {
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Parse-Structured");
      instancekeys.putString("pyActivityName", recordType);

      ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, aContext.mCurrentStepContext.mStepNamedParm.getProperty(sRecType), recordType);
    }
  }
}
