package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Generates Java for a seek-value step: it asks the goal property to seek its value, and it wraps
 * that call so a ChainingException can be caught and examined.
 */
public class MethodPropertySeekValue implements ExecuteStepMethod
{
  //~ Static fields/initializers ---------------------------------------------

  public final static String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
  public final static String VERSION =
    ModuleVersion.register("$Id: MethodPropertySeekValue.java,v 1.27 2007/02/26 13:36:12 dev1 Exp $");

  //~ Constructors -----------------------------------------------------------

  /**
   * Default Constructor
   */
  public MethodPropertySeekValue ()
  {
    super();
  }

  //~ Methods ----------------------------------------------------------------

  /**
   *   Compute and possibly set a goal.
   */

  public void executeActivityMethod (ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // Check required parameters
    if (aContext.mFUA.isEditing())
    {
      if ( !ActivityUtilityMethods.validateRequiredMethodParameters(
              aContext,
              aContext.mCurrentStepContext.mStepMethodName))
      {
        return;
      }
    }

    // Get the GoalProperty regardless of whether editing:
    ClipboardProperty goalRef =
      aContext.mCurrentStepContext.mStepNamedParm.getProperty("GoalProperty");
    String thisGoal = goalRef.getStringValue();
    String goalValue = null;
    // The goal expression is translated once here, and both its Java text and its generated type
    // pick the form of the emitted call further down.
    GeneratedCode generatedGoalProperty = FUAJavaGenerateHelper.getJavaForExpression(thisGoal, goalRef, aFUA, false);
    goalValue = generatedGoalProperty.getTertiary();

    ClipboardProperty recomputeRef = 
        aContext.mCurrentStepContext.mStepNamedParm.getProperty("AlwaysRecompute");
    String recomputeString = recomputeRef.getStringValue();
    // Any spelling that StringUtils accepts as true becomes the literal "true" or "false", so the
    // generated code receives a plain Java boolean.
    String recomputeFlag = new Boolean(StringUtils.interpretBoolean(recomputeString)).toString();

    String forwardChainString = 
        aContext.mCurrentStepContext.mStepNamedParm.getString("AlwaysForwardChain");
    String forwardChainFlag = new Boolean(StringUtils.interpretBoolean(forwardChainString)).toString();
    
    // Save the step change list so it can be restored if a ChainingException
    // occurs and forward chaining is not wanted.
    aFUA.addCode("java.util.Map pz_originalStepChangeList = ((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).getStepChangeList();\n");
    aFUA.addCode("try {\n");
    // Clear the MissingReferenceProperty before seeking, only if it is given.
    ClipboardProperty missingRef = 
      aContext.mCurrentStepContext.mStepNamedParm.getProperty("MissingReferenceProperty");
  
    // If the parameter is blank, no code at all is generated to clear or to fill the
    // missing-reference property.
    if (missingRef.getStringValue().length()>0)
    {
      aFUA.addCode(processSeekValueSet(aContext,missingRef,"\"\"" )); // Set value to ""
    }
  
    // 1: the goal expression is already a property reference
    if (generatedGoalProperty.getGeneratedType() == 1)
    {
      aFUA.addCode(goalValue).append(".seekValue(tools, ").append(recomputeFlag).append(");\n");
  
    }
    else
    {
      aFUA.addCode("tools.getProperty(").append(goalValue).append(").seekValue(tools, "+recomputeFlag+");\n");
    }
   
    // The catch has to update the method status first, because the exception is either rethrown or
    // swallowed after that point.
    aFUA.addCode("} catch (ChainingException ce) {\n");
    aFUA.addCode("tools.getThread().getStepStatus().updateMethodStatus();\n\n");
    // If we don't want this method to perform forward chaining, clear the thread chain list. Put back
    // any properties set before we got here.
    aFUA.addCode("if (!" + forwardChainFlag + ") {\n");
    aFUA.addCode("  ((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).getStepChangeList().clear();\n");
    aFUA.addCode("  if (pz_originalStepChangeList != null) ((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).getStepChangeList().putAll(pz_originalStepChangeList);\n");
    aFUA.addCode("}\n\n");
    
    // Get the reference that caused the chaining exception
    aFUA.addCode("String ref = ce.getReference(); \n");  // Specifically an java.lang.String
    
    // Set the MissingReferenceProperty to the missing reference
  
    if (missingRef.getStringValue().length()>0)
    {
        // This is emitted after ref is declared. The generated setter reads that local variable.
        aFUA.addCode(processSeekValueSet(aContext, missingRef, "ref"));
    }
  
    // A MissingPropertyException is swallowed, so the step carries on. Every other chaining
    // failure propagates.
    aFUA.addCode("if (!(ce instanceof MissingPropertyException)) throw ce;\n");
    aFUA.addCode("}\n");    
    
  } // executeActivityMethod

  /**
   * Process the parameter to a Java Call to be
   * called in the context of the callers code creating the statement.
   *
   * @param aLeftSide the property name component of the property
   *
   * @return a usable Java code statement setting the property to the indicated
   * value
   */
  final static String processSeekValueSet (
    ActivityAssemblerContext aContext, ClipboardProperty aLeftSide,
    String aRightSide)
  {
  
      FirstUseAssembler aFua = aContext.mFUA;
      
      StringBuffer    codeBuffer = StringBufferFactory.acquire(2048);
      String            rightSide = aRightSide,
                        leftside = aLeftSide.toString();
      if (leftside.length() == 0)  { return null; }
  
      String tertiaryLeft = null;
      
      GeneratedCode genCodeLeft = FUAJavaGenerateHelper.getJavaForExpression(leftside, aLeftSide, aFua, false);
      
      tertiaryLeft = genCodeLeft.getTertiary();
      // This call is made for its effect on genCodeLeft, where it translates the right side
      // against the left side's type. The return value is ignored.
      FUAJavaGenerateHelper.getJavaForExpression(rightSide, aLeftSide, genCodeLeft, aFua, false);
      String pyParamType = genCodeLeft.getJavaType();
      
      int leftSideGeneratedType = genCodeLeft.getGeneratedType();
      
      // 3: parameter reference
      if (leftSideGeneratedType == 3)
      {
        
        String param = genCodeLeft.getPropName();
        codeBuffer.append("tools.putParamValue(").append(StringUtils.quote(param)).append(", ").append(genCodeLeft.getPropertyInfoName()).append(", ").append(rightSide).append(");\n");
        // The buffer is copied out before it is released to the factory. Reading it after release
        // would be unsafe.
        String value = codeBuffer.substring(0, codeBuffer.length());
        StringBufferFactory.release(codeBuffer);
        return value;
      } 
      
      // 2: local variable
      if (leftSideGeneratedType == 2)
      {
        // This compares by reference, so it only matches when both strings are the same instance.
        if (pyParamType == TypeCodesJava.STRING_BUFFER.getName())
        {
          codeBuffer.append(tertiaryLeft).append(".append(").append(rightSide).append(");\n");
        }
        else
        {
          codeBuffer.append(tertiaryLeft).append(" = ").append(rightSide).append(";\n");
        }
        String value = codeBuffer.substring(0, codeBuffer.length());
        StringBufferFactory.release(codeBuffer);
        return value;
      }
      
      if (tertiaryLeft.length() > 0) 
        {
  
          if (genCodeLeft.getPropInfo() != null)
          {
            if (PropertyInfoBase.hasAccessReserved(genCodeLeft.getPropName()))
            {
              // A reserved reference gets a comment and an error message, but it still falls
              // through to the setter below. A special reference returns early instead.
              codeBuffer.append("// Can't set the reserved reference ").append(leftside).append("\n");
              aLeftSide.addMessage("InvalidParameter\tSetting of reserved reference not allowed in this step.\tproperty name\tproperty-set generator");
            }
            else if (genCodeLeft.getPropInfo().hasAccessSpecial())
            {
              codeBuffer.append("//Sorry, you can't set special reference ").append(leftside).append("\n");
              aLeftSide.addMessage("InvalidParameter\tSetting of special reference not allowed in this step.\tproperty name\tproperty-set generator");
              String value = codeBuffer.substring(0, codeBuffer.length());
              StringBufferFactory.release(codeBuffer);
              return value;
            }  
          }
          
          FUAModelHelper.generateSetValue(codeBuffer, tertiaryLeft, rightSide );
  
          String value = codeBuffer.substring(0, codeBuffer.length());
          StringBufferFactory.release(codeBuffer);
          return value;
        }
    
      return null;
    
  }

}
