/*
 * Generates Java for a seek-value step: the goal's seekValue call is wrapped in a try block, and
 * the thread's step change list is copied just before it. On a ChainingException the generated
 * catch updates the step status and restores the copy unless forward chaining was requested. It
 * then stores the exception's reference in an optional missing-reference property and rethrows
 * anything that is not a MissingPropertyException. processSeekValueSet builds the assignment for
 * that property and is called twice, once before the seek and once inside the catch.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoBaseAPI;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodPropertySeekValue implements ExecuteStepMethod
{
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public final static String VERSION = ModuleVersion.register ("$Id: MethodPropertySeekValue.java 0 2019-10-10 14:59:03Z - $");

  @Override
  public void executeActivityMethod (ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;
    // Parameter validation runs only while editing, and a failed validation there generates
    // nothing.
    if ((!aContext.mFUA.isEditing()) || (ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
    {
      ClipboardProperty goalRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("GoalProperty");
      String thisGoal = goalRef.getStringValue();
      //Generate the Goal Value Routing object or property.
      String goalValue = null;
      // The goal's tertiary text is either a property-object expression or, for other generated
      // types, an argument passed to tools.getProperty below.
      CodeGenerator generatedGoalProperty = aFUA.getJavaForExpression(thisGoal, goalRef, false);
      goalValue = generatedGoalProperty.getTertiary();


      ClipboardProperty recomputeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AlwaysRecompute");
      String recomputeString = recomputeRef.getStringValue();
      // Both flags are resolved to the literal text true or false at generation time, so the
      // generated code contains, for example, if (!false) rather than a run-time lookup.
      String recomputeFlag = new Boolean(StringUtils.interpretBoolean(recomputeString)).toString();

      String forwardChainString = aContext.mCurrentStepContext.mStepNamedParm.getString("AlwaysForwardChain");
      String forwardChainFlag = new Boolean(StringUtils.interpretBoolean(forwardChainString)).toString();

      // code to remove the change list entries when the property isn't found and force forward chaining to be stopped from accidentially running.
      aFUA.addCode("java.util.Map pz_originalStepChangeList = ((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).getStepChangeList();\n");
      // The copy is a new LinkedHashMap, so changes made during the seek do not alter what the
      // catch restores. A null list stays null, and nothing is restored in that case.
      aFUA.addCode("if (pz_originalStepChangeList != null) pz_originalStepChangeList = new java.util.LinkedHashMap(pz_originalStepChangeList);\n");
      aFUA.addCode("try {\n");

      ClipboardProperty missingRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MissingReferenceProperty");
      // When a missing-reference property is named, it is first set to the empty string literal,
      // so a successful seek leaves it blank instead of holding an earlier reference.
      if (missingRef.getStringValue().length() > 0)
      {
        String _value = "\"\"";
        aFUA.addCode(processSeekValueSet(aContext, missingRef, _value));
      }
      // generated type 1: the goal is a property object
      if (generatedGoalProperty.getGeneratedType() == 1)
      {
        aFUA.addCode(goalValue).append(".seekValue(tools, ").append(recomputeFlag).append(");\n");

      }
      else
      {
        aFUA.addCode("tools.getProperty(").append(goalValue).append(").seekValue(tools, ").append(recomputeFlag).append(");\n");

      }

      // The catch clause names ChainingException and MissingPropertyException without package
      // qualification, so the generated source must be able to resolve those simple names.
      aFUA.addCode("} catch (ChainingException ce) {\n");
      aFUA.addCode("tools.getThread().getStepStatus().updateMethodStatus();\n\n");
      // Without forward chaining, the live change list is cleared and refilled from the copy,
      // which discards entries recorded during the failed seek.
      aFUA.addCode("if (!" + forwardChainFlag + ") {\n");
      aFUA.addCode("  ((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).getStepChangeList().clear();\n");
      aFUA.addCode("  if (pz_originalStepChangeList != null) ((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).getStepChangeList().putAll(pz_originalStepChangeList);\n");
      aFUA.addCode("}\n\n");

      aFUA.addCode("String ref = ce.getReference(); \n");

      if (missingRef.getStringValue().length() > 0)
      {
        // store the missing reference in the missing reference property
        String _value = "ref";
        aFUA.addCode(processSeekValueSet(aContext, missingRef, _value));
      }

      // Only a missing property is absorbed; any other chaining failure is rethrown after the
      // status update and the change-list handling above.
      aFUA.addCode("if (!(ce instanceof MissingPropertyException)) throw ce;\n");
      aFUA.addCode("}\n");

    }
  }

  /**
   * Returns a Java statement that assigns aRightSide, itself source text, to the target named by
   * aLeftSide. It returns null when the target text is empty or yields no tertiary expression. The
   * statement's form depends on the left side's generated type, and the pooled buffer is released
   * before each non-null return.
   */
  static final String processSeekValueSet(ActivityAssemblerContext aContext,
                                          ClipboardProperty aLeftSide,
                                          String aRightSide)
  {
    Assembler aFua = aContext.mFUA;
    StringBuffer codeBuffer = StringBufferFactory.acquire(2048);

    String rightSide = aRightSide;
    String leftside = aLeftSide.toString();
    if (leftside.length() == 0) return null;

    String tertiaryLeft = null;
    GeneratedCode genCodeLeft = aFua.getJavaForExpression(leftside, aLeftSide, false);
    tertiaryLeft = genCodeLeft.getTertiary();
    aFua.getJavaForExpression(rightSide, aLeftSide, genCodeLeft, false);
    String pyParamType = genCodeLeft.getJavaType();

    int leftSideGeneratedType = genCodeLeft.getGeneratedType();

    // generated type 3: parameter
    if (leftSideGeneratedType == 3)
    {
      String param = genCodeLeft.getPropName();

      // A parameter is written through tools.putParamValue with its quoted name, its property-info
      // name and the right-side text.
      codeBuffer.append("tools.putParamValue(").append(StringUtils.quote(param)).
      append(", ").append(genCodeLeft.getPropertyInfoName()).
      append(", ").append(rightSide).
      append(");\n");

      String value = codeBuffer.substring(0, codeBuffer.length());
      StringBufferFactory.release(codeBuffer);
      return value;

    }
    // generated type 2: local variable
    else if (leftSideGeneratedType == 2)
    {
      // A local typed as StringBuffer is appended to rather than reassigned; any other local gets
      // a plain assignment.
      if (pyParamType == aFua.getJavaTypeCodeStringBuffer().getName())
      {
        codeBuffer.append(tertiaryLeft).
        append(".append(").
        append(rightSide).append(");\n");

      }
      else
      {
        codeBuffer.append(tertiaryLeft).append(" = ").
        append(rightSide).append(";\n");
      }
      String value = codeBuffer.substring(0, codeBuffer.length());
      StringBufferFactory.release(codeBuffer);
      return value;
    }
    else if (tertiaryLeft.length() > 0)
    {
      if (genCodeLeft.getPropInfo() != null)
      {
        // Reserved and special references are refused with a comment in the generated code and an
        // InvalidParameter message on the step property.
        if (PropertyInfoBaseAPI.hasAccessReserved(genCodeLeft.getPropName()))
        {
          codeBuffer.append("// Can't set the reserved reference " + leftside + "\n");
          aLeftSide.addMessage("InvalidParameter" + "\t" +
                               "Setting of reserved reference" + " " + "not allowed in this step." + "\t" + "property name" +
                               "\t" + "property-set generator");
        }
        else if (genCodeLeft.getPropInfo().hasAccessSpecial())
        {
          codeBuffer.append("//Sorry, you can't set special reference ").
          append(leftside).append("\n");

          aLeftSide.addMessage("InvalidParameter" + "\t" +
                               "Setting of special reference" + " " + "not allowed in this step." + "\t" + "property name" +
                               "\t" + "property-set generator");
          String value = codeBuffer.substring(0, codeBuffer.length());
          StringBufferFactory.release(codeBuffer);
          return value;
        }
      }
      // For an ordinary property, the engine's model helper writes the set statement into the same
      // buffer.
      PREngineProvider.getGen().
      getFUAModelHelper().
      generateSetValue(codeBuffer, tertiaryLeft, rightSide);
      String value = codeBuffer.substring(0, codeBuffer.length());
      StringBufferFactory.release(codeBuffer);
      return value;
    }
    else
    {
      return null;
    }
  }

}
