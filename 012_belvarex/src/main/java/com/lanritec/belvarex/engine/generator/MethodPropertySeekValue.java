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
 * Do a "SeekValue"
 */
public class MethodPropertySeekValue implements ExecuteStepMethod
{
    public static final String COPYRIGHT =
    "Copyright (c) 2003  Acme Systems Corp.";  //$NON-NLS-1$
    public static final String VERSION =
   ModuleVersion.register("$Id: MethodPropertySeekValue.java,v 1.25 2006/04/26 21:10:23 devuser Exp $");  //$NON-NLS-1$

    /**
     * Generate java for Seek Value step. Write calls to clean up things if doing a
     * seek that doesn't cause chaining
     *
     * The "SeekValue" step has the following parameters:
     *
     *        param.GoalProperty                 required - for seekValue when present
     *        param.AlwaysRecompute              optional defaults to "false" - generates true when present
     *        param.MissingReferenceProperty     optional - for seekValue when present
     *        param.AlwaysForwardChain           optional defaults to "false" - generates true when present
     */
     public void executeActivityMethod(ActivityAssemblerContext aContext)
     {
         FirstUseAssembler aFUA = aContext.mFUA;

         ClipboardProperty goalRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("GoalProperty"); //$NON-NLS-1$
         String thisGoal = goalRef.getStringValue();
         String goalValue = null;
         // The goal is translated as a property reference. Its generated type chooses between a
         // direct seekValue call and a lookup through tools.getProperty.
         GeneratedCode generatedGoalProperty = FUAJavaGenerateHelper.getJavaForExpression(thisGoal, goalRef, aFUA, false);

           goalValue = generatedGoalProperty.getTertiary();

         ClipboardProperty recomputeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AlwaysRecompute"); //$NON-NLS-1$
         String recomputeString = recomputeRef.getStringValue();
         // Any form that interpretBoolean accepts is turned into the literal true or false for the
         // generated code.
         String recomputeFlag = (new Boolean(StringUtils.interpretBoolean(recomputeString))).toString();

         String forwardChainString = aContext.mCurrentStepContext.mStepNamedParm.getString("AlwaysForwardChain"); //$NON-NLS-1$
         String forwardChainFlag = (new Boolean(StringUtils.interpretBoolean(forwardChainString))).toString();

            // save off the stepChangeList, so it can be restored
            // when the changes may not be kept.
        aFUA.addCode("java.util.Map pz_originalStepChangeList = tools.getThread().getStepChangeList();\n"); //$NON-NLS-1$
        aFUA.addCode("if (pz_originalStepChangeList != null) pz_originalStepChangeList = new java.util.LinkedHashMap(pz_originalStepChangeList);\n"); //$NON-NLS-1$
        aFUA.addCode("try {\n"); //$NON-NLS-1$

        // add code for set property
        ClipboardProperty missingRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MissingReferenceProperty"); //$NON-NLS-1$
        if (missingRef.getStringValue().length() > 0)
        {
            // Before the seek, the missing-reference property is reset to the empty string, so an
            // old value isn't mistaken for a new one.
            aFUA.addCode(processSeekValueSet(aContext, missingRef, "\"\"")); //$NON-NLS-1$
        }

        // 1: the goal is a property reference
        if (generatedGoalProperty.getGeneratedType() == 1)
        {
            aFUA.addCode(goalValue).append(".seekValue(tools, ").append(recomputeFlag).append(");\n"); //$NON-NLS-1$
        }
        else
        {
            // Must have been translated to getProperty("mg_abc")
            aFUA.addCode("tools.getProperty(").append(goalValue).append(").seekValue(tools, ").append(recomputeFlag).append(");\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Only ChainingException is caught here; other exceptions leave the step unhandled.
        aFUA.addCode("} catch (ChainingException ce) {\n"); //$NON-NLS-1$

        // update the method status!
        aFUA.addCode("tools.getThread().getStepStatus().updateMethodStatus();\n\n"); //$NON-NLS-1$

        // if we are not allowed to keep changes on a missingPropertyException,
        // clear the step change list
        aFUA.addCode("if (!" + forwardChainFlag + ") {\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // The list is cleared and then refilled from the saved copy, which discards any changes
        // made during the failed seek.
        aFUA.addCode("  tools.getThread().getStepChangeList().clear();\n"); //$NON-NLS-1$
        aFUA.addCode("  if (pz_originalStepChangeList != null) tools.getThread().getStepChangeList().putAll(pz_originalStepChangeList);\n"); //$NON-NLS-1$
        aFUA.addCode("}\n\n");  //$NON-NLS-1$

        // now, depending on whether it's a missingReferenceException or a forwardChainException,
        // either jump to the missingReference scenario or re-throw the forwardChain exception
        aFUA.addCode("String ref = ce.getReference(); \n"); //$NON-NLS-1$

        // process missing reference, if defined
        if (missingRef.getStringValue().length() > 0)
        {
            // On failure the missing-reference property receives the reference name reported by
            // the exception.
            aFUA.addCode(processSeekValueSet(aContext, missingRef, "ref")); //$NON-NLS-1$
        }

        // A missing property is absorbed here, while any other chaining exception is rethrown
        // after the state has been restored.
        aFUA.addCode("if (!(ce instanceof MissingPropertyException)) throw ce;\n"); //$NON-NLS-1$
        aFUA.addCode("}\n"); //$NON-NLS-1$
    }



    /**
     * Process the missing reference property, aLeftSide, with the value aRightSide being assigned to it
     */
    static final String processSeekValueSet(ActivityAssemblerContext aContext
                                            ,ClipboardProperty aLeftSide
                                            ,String aRightSide
    )
    {
        // This returns one generated statement, or null when no assignment can be made, and it
        // always writes aRightSide as raw Java code.
        FirstUseAssembler aFua = aContext.mFUA;
        StringBuffer codeBuffer = StringBufferFactory.acquire(2048);

        String rightSide = aRightSide; // Either "ref" or ""
        String leftside = aLeftSide.toString();
        // An empty target yields null, which the caller passes straight to addCode.
        if (leftside.length() == 0) return null;


        String tertiaryLeft = null;
        GeneratedCode genCodeLeft = FUAJavaGenerateHelper.getJavaForExpression(leftside, aLeftSide, aFua, false);
        tertiaryLeft = genCodeLeft.getTertiary();

        // The right side is translated against the left side's generated code so it can pick up
        // the left side's type. The return value is ignored.
        FUAJavaGenerateHelper.getJavaForExpression(rightSide, aLeftSide, genCodeLeft, aFua, false);

        String pyParamType = genCodeLeft.getJavaType();
        int leftSideGeneratedType = genCodeLeft.getGeneratedType();

        // Check for param
        if (leftSideGeneratedType == 3)
        {
            String param = genCodeLeft.getPropName();
            codeBuffer.append("tools.putParamValue(").append(StringUtils.quote(param)).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
            .append(genCodeLeft.getPropertyInfoName()).append(", ")//$NON-NLS-1$
            .append(rightSide).append(");\n");//$NON-NLS-1$
            String value = codeBuffer.substring(0,codeBuffer.length());
            StringBufferFactory.release(codeBuffer);

            return value;
        }


        // Check for local.
        if (leftSideGeneratedType == 2)
        {
            // This compares by reference; a StringBuffer local is appended to instead of
            // reassigned.
            if (pyParamType == TypeCodesJava.STRING_BUFFER.getName())
            {
               codeBuffer.append(tertiaryLeft).append(".append(").append(rightSide).append(");\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                codeBuffer.append(tertiaryLeft).append(" = ").append(rightSide).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String value = codeBuffer.substring(0,codeBuffer.length());
            StringBufferFactory.release(codeBuffer);

            return value;
        }


        // Flag reserved and special references before assigning
        if (tertiaryLeft.length() > 0)
        {
            if (genCodeLeft.getPropInfo() != null)
            {
                // A reserved reference produces a comment and a message but still falls through to
                // the setValue below. Only special references return early.
                if (PropertyInfoBase.hasAccessReserved(genCodeLeft.getPropName()))
                {
                    codeBuffer.append("// Can't set the reserved reference ").append(leftside).append("\n");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    aLeftSide.addMessage("InvalidParameter\tSetting of reserved reference not allowed in this step.\tproperty name\tproperty-set generator"); //$NON-NLS-1$
                }
                else if (genCodeLeft.getPropInfo().hasAccessSpecial())
                {
                    codeBuffer.append("//Sorry, you can't set special reference ").append(leftside).append("\n");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    aLeftSide.addMessage("InvalidParameter\tSetting of special reference not allowed in this step.\tproperty name\tproperty-set generator");  //$NON-NLS-1$ //$NON-NLS-2$

                    String value = codeBuffer.substring(0,codeBuffer.length());
                    StringBufferFactory.release(codeBuffer);

                    return value;
                }
            }

            FUAModelHelper.generateSetValue(codeBuffer, tertiaryLeft, rightSide);
            String value = codeBuffer.substring(0,codeBuffer.length());
            StringBufferFactory.release(codeBuffer);

            return value;
        }
        
        // Reached when the left side translates to an empty expression, so the caller receives
        // null.
        return null;
    }
}
