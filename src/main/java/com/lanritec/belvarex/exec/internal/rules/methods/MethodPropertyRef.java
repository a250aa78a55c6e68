/*
 * Validates each parameter row of a property-reference step and generates a setAsReference call
 * for each row that passes. Each row's left and right texts go through a fixed chain of syntax,
 * scope, type, dictionary and mode checks. The first failure records a message on the offending
 * side, emits a run-time error block through noteCompilationError and moves on to the next row. A
 * right side of <current> takes a separate path that binds to the step page's parent property
 * instead of to a translated expression.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.ReferenceInformation;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class MethodPropertyRef implements ExecuteStepMethod
{
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public final static String VERSION = ModuleVersion.register ("$Id: MethodPropertyRef.java 0 2019-10-10 14:59:03Z - $");

  /**
   *Asks the FUA to generate java that establishes a property reference between the left hand
   *and right hand properties of each step parameter.
   */
  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    // Outside editing, validation is skipped and every row is processed; while editing, the step
    // generates nothing unless the required parameters validate.
    if ((!aContext.mFUA.isEditing()) || (ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
    {
      String PropertiesRefName, PropertiesRefValue;
      PropertiesRefName = "PropertiesRefName";
      PropertiesRefValue = "PropertiesRefValue";

      // One expected-type descriptor (ClipboardProperty type, must have a variable) is built once
      // and reused to translate both sides of every row.
      GeneratedCode expectedCode = aContext.mFUA.createGeneratedCode();
      expectedCode.setJavaType(aContext.mFUA.getJavaTypeCodeClipboardProperty());
      expectedCode.setMustHaveVariable(true);

      FirstUseAssembler aFUA = aContext.mFUA;

      // loop for each parameter the Property-Ref step
      for (Iterator iter = aContext.mCurrentStepContext.mStepRepeatingParm.iterator(); iter.hasNext();)
      {
        ClipboardProperty nextParam = (ClipboardProperty) iter.next();
        ClipboardPage thisParamPage = nextParam.getPageValue();
        ClipboardProperty leftSideRef = thisParamPage.getProperty(PropertiesRefName);
        ClipboardProperty rightSideRef = thisParamPage.getProperty(PropertiesRefValue);

        String lhs = leftSideRef.getStringValue();
        // A row with a null or empty text on either side is skipped silently, with no message and
        // no error block.
        if (lhs == null || lhs.length() == 0) continue;
        String rhs = rightSideRef.getStringValue();
        if (rhs == null || rhs.length() == 0) continue;

        // both sides have a value, so process it.
        /* syntax of LHS:  must be clipboard page reference */
        if (lhs.indexOf(".") < 0)
        {
          // A left side with no dot is rejected before any translation is attempted.
          leftSideRef.addMessage ("InvalidReference" + "\t" + lhs + "\t" +
                                  "Must be a clipboard property reference.");
          noteCompilationError (aFUA, leftSideRef.getMessages());
          continue;
        } /* if lhs.indexof(".")<0 */

        /* syntax of RHS:  page reference or <current> */
        boolean isCurrent = false;
        // <current> is matched case-insensitively, so <CURRENT> also selects the step-page path
        // and bypasses the dot requirement below.
        if (rhs.equalsIgnoreCase("<current>"))
        {
          isCurrent = true;
        }
        if (!isCurrent && (rhs.indexOf(".") < 0))
        {
          rightSideRef.addMessage ("InvalidReference" + "\t" + rhs + "\t" +
                                   "Must be a clipboard property reference.");
          noteCompilationError (aFUA, rightSideRef.getMessages());
          continue;
        }

        // Both prefix checks compare lower-cased text, so Param.X and LOCAL.y are rejected just
        // like param.x. A right side of <current> lowercases to <current> and passes.
        String lhs_lower = StringUtils.toLowerCase(null, lhs);
        if (lhs_lower.startsWith("param.") || lhs_lower.startsWith("local."))
          // can't use specially scoped variables on left hand side
        {
          leftSideRef.addMessage ("InvalidReference" + "\t" + lhs + "\t" +
                                  "Must be a clipboard property reference.");
          noteCompilationError (aFUA, leftSideRef.getMessages());
          continue;
        }
        String rhs_lower = StringUtils.toLowerCase(null, rhs);
        if (rhs_lower.startsWith("param.") || rhs_lower.startsWith("local."))
          // nor on the right hand side
        {
          rightSideRef.addMessage ("InvalidReference" + "\t" + rhs + "\t" +
                                   "Must be a clipboard property reference.");
          noteCompilationError (aFUA, rightSideRef.getMessages());
          continue;
        }

        // a property cannot reference itself
        if (lhs.equals(rhs))
        {
          // The self-reference test is an exact, case-sensitive comparison of the raw texts, so .A
          // against .a is not caught here.
          rightSideRef.addMessage("InvalidReference" + "\t" + rhs + "\t" + "Cannot reference left hand side: " + lhs);
          noteCompilationError(aFUA, rightSideRef.getMessages());
          continue;
        } /* if */

        // The left side must translate to the ClipboardProperty Java type; its mode is kept so it
        // can be compared with the right side later.
        GeneratedCode genCodeLeft = aContext.mFUA.getJavaForExpression(lhs, leftSideRef, expectedCode, false);
        if (genCodeLeft.getTSJavaType() != aContext.mFUA.getJavaTypeCodeClipboardProperty())
        {
          leftSideRef.addMessage("WrongType" + "\t" + lhs + "\t" + genCodeLeft.getJavaType() + "\t" +
                                 "Property-Ref" + "\t" + aContext.mFUA.getJavaTypeCodeClipboardProperty().getName());
          noteCompilationError(aFUA, leftSideRef.getMessages());
          continue;
        }
        char leftMode = genCodeLeft.getMode();

        ClassInfo leftClassInfo = genCodeLeft.getClassInfo();

        // Without class info the dictionary cannot be asked whether the property is a reference,
        // so an unknown left property stops the row here.
        if (leftClassInfo == null)
        {
          leftSideRef.addMessage ("UnknownProperty" + "\t" + lhs);
          noteCompilationError (aFUA, leftSideRef.getMessages());
          continue;
        }
        String parentClass = leftClassInfo.getClassName();

        // the left hand side must be a reference property
        boolean lhsIsGoodReference = aContext.mFUA.getDictionary().isReference (parentClass, genCodeLeft.getPropName());
        // Only a left property that the dictionary marks as a reference, looked up under its class
        // name and property name, can receive setAsReference.
        if (lhsIsGoodReference == false)
        {
          leftSideRef.addMessage ("MustBeReferenceProperty" + "\t" + lhs);
          noteCompilationError (aFUA, leftSideRef.getMessages());
          continue;
        }

        // We treat <current> differently: it refers to the parent property of the step page.
        if (isCurrent == false)
        {
          // The right side is translated with the same descriptor. It is then checked in this
          // order: class info, not a reference, Java type, mode, property info.
          GeneratedCode genCodeRight = aContext.mFUA.getJavaForExpression(rhs, rightSideRef, expectedCode, false);

          ClassInfo rightClassInfo = genCodeRight.getClassInfo();
          if (rightClassInfo == null)
          {
            rightSideRef.addMessage ("UnknownProperty" + "\t" + rhs);
            noteCompilationError (aFUA, rightSideRef.getMessages());
            continue;
          }
          String parentClass1 = rightClassInfo.getClassName();

          // the right hand side must not itself be a reference property
          boolean rhsIsGoodReference = aContext.mFUA.getDictionary().isReference (parentClass1, genCodeRight.getPropName());
          // The right side must be a plain property, so pointing a reference at another reference
          // is reported as a wrong type.
          if (rhsIsGoodReference == true)
          {
            rightSideRef.addMessage ("WrongType" + "\t" + rhs + "\t" + "Property-Ref" + "\t" + "Page" + "\t" + aContext.mFUA.getJavaTypeCodeClipboardProperty().getName());
            noteCompilationError (aFUA, rightSideRef.getMessages());
            continue;
          }

          if (genCodeRight.getTSJavaType() != aContext.mFUA.getJavaTypeCodeClipboardProperty())
          {
            rightSideRef.addMessage("WrongType" + "\t" + rhs + "\t" + genCodeRight.getJavaType() + "\t" +
                                    "Property-Ref" + "\t" + aContext.mFUA.getJavaTypeCodeClipboardProperty().getName());
            noteCompilationError(aFUA, rightSideRef.getMessages());
            continue;
          }

          char rightMode = genCodeRight.getMode();
          // enforce matching modes
          if (leftMode != rightMode)
          {
            // The modes must be identical. When they differ, the WrongMode message names the right
            // side's mode first and the left side's mode second.
            rightSideRef.addMessage("WrongMode" + "\t" + rhs + "\t" + PropertyInfoAPI.getModeName(rightMode) + "\t" +
                                    "Property-Ref" + "\t" + PropertyInfoAPI.getModeName(leftMode) + "\t" +
                                    "The left and right hand properties must be of the same mode.");
            noteCompilationError(aFUA, rightSideRef.getMessages());
            continue;
          } /* if */

          // Property info is needed for the page-class comparison. The right side is checked
          // before the left, so when both are missing only the right side is reported.
          ImmutablePropertyInfo rightInfo = genCodeRight.getPropInfo();
          if (rightInfo == null)
          {
            rightSideRef.addMessage ("UnknownProperty" + "\t" + rhs);
            noteCompilationError (aFUA, rightSideRef.getMessages());
            continue;
          }
          ImmutablePropertyInfo leftInfo = genCodeLeft.getPropInfo();
          if (leftInfo == null)
          {
            leftSideRef.addMessage ("UnknownProperty" + "\t" + lhs);
            noteCompilationError (aFUA, leftSideRef.getMessages());
            continue;
          }


          // The page-class check applies only when the right property is in page mode. Because the
          // modes already match, the left property is then in page mode too.
          if (rightInfo.isModePage())
          {
            // page classes of both sides must match
            ReferenceInformation rightRefInfo = aContext.mFUA.createReferenceInformation(rightSideRef.getStringValue(), 0, null);
            ReferenceInformation leftRefInfo = aContext.mFUA.createReferenceInformation(leftSideRef.getStringValue(), 0, null);
            String sourceClass = rightRefInfo.getPageClassName();
            String thisClass = leftRefInfo.getPageClassName();

            if (sourceClass == null)
              sourceClass = rightInfo.getEmbeddedPageClass();
            if (thisClass == null)
              thisClass = leftInfo.getEmbeddedPageClass();

            // The class check is skipped when the source class is empty, starts with $, or equals
            // the target class. Otherwise the left page class must be an ancestor of the right
            // one, so a subclass page may be referenced from a superclass property but not the
            // reverse.
            if (sourceClass.length() > 0 && !sourceClass.startsWith("$") && (! sourceClass.equals(thisClass)) )
            {
              // print an error if this isn't the right class.
              // allow subclasses to be assigned to supers or identical classes
              if (! aFUA.getDictionary().getClassInfo(thisClass).isAncestorOf(sourceClass))
              {
                rightSideRef.addMessage("FUAInstance-PageClassConflict" + "\t" + sourceClass + "\t" + thisClass);
                noteCompilationError(aFUA, rightSideRef.getMessages());
                continue;
              }
            }
          } // end if (rightInfo.isModePage())

          // Both sides use their tertiary expressions, giving a generated line of the form
          // left.setAsReference(tools.getThread(), right);.
          aFUA.addCode(genCodeLeft.getTertiary()).append(".setAsReference(tools.getThread(), ").append(genCodeRight.getTertiary()). append( ");\n");
        }  /* if usecurrent false */
        else
        {
          // case is <current> in rhs: the reference target is the parent property of the step page.
          PageDescriptor pd = aFUA.getStepPage();

          // For <current>, the step page's class must equal the left side's class name exactly; a
          // null step-page class is reported as a conflict rather than accepted.
          String className = pd.getClassName();
          if (className == null || !className.equals(leftClassInfo.getClassName()))
          {
            rightSideRef.addMessage("FUAInstance-PageClassConflict" + "\t" + className + "\t" + leftClassInfo.getClassName());
            noteCompilationError(aFUA, rightSideRef.getMessages());
            continue;
          }
          // The emitted line binds the reference to the parent property of the generated code's
          // myStepPage variable instead of to a translated expression.
          aFUA.addCode(genCodeLeft.getTertiary()).append(".setAsReference(tools.getThread(), myStepPage.getParentProperty());\n");
        } // else is case that rhs page ref is a <current> and not a page ref.
        // A blank line follows each successful row, so the generated statements stay separated per
        // parameter.
        aFUA.addCode("\n");
      } // loop for all parameters in step
    }
  }

  /**
   * Emits a braced block that holds the messages twice. They appear raw inside a Java comment for
   * readers of the generated source, and escaped and quoted as the argument to
   * FUAUtil.throwUnresolvedAssemblyError, so the failing row raises that error when the generated
   * code runs.
   */
  private void noteCompilationError (FirstUseAssembler aFUA, String aMessages)
  {
    aFUA.addCode("{\n/*\n")
    .append(aMessages)
    .append("\n*/\n")
    .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n")
    .append(StringUtils.quote(StringUtils.escapeIntoJavaString(aMessages)))
    .append(");\n}\n");
  }

}
