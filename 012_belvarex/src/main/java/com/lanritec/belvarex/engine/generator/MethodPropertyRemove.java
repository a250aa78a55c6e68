package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.Iterator;

/**
 * " Method-RemoveProperty"
 *
 * Does a remove of a property,
 * Possible approximate generated code.
 * <pre>
 * pa_p.removeFromClipboard();   // or myStepPage.remove(pa_p);
 * </PRE>
 */

public class MethodPropertyRemove implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Systems Corp.";  //$NON-NLS-1$
    public static final String VERSION =
   ModuleVersion.register("$Id: MethodPropertyRemove.java,v 1.14 2006/04/26 21:10:26 devuser Exp $");  //$NON-NLS-1$


    /**
     * Constructor DO NOT REMOVE
     *  Change the existing modifier if required
     */
    public MethodPropertyRemove()
    {
    }

    /**
     * Generate java for the activity step. Write calls to the removeFromClipboard
     * method.
     *
     * The "MethodPropertyRemove" step has the following parameters:
     *
     *        param.Property          required - property to be removed
     *
     * @param aContext
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        //
        // Get a references/values for parameters that we will use later.
        //
        FirstUseAssembler aFUA = aContext.mFUA;
        

        // Each repeating row names one property to remove, and every row produces its own
        // try/catch block.
        Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        while (paramList.hasNext())
        {
            ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
            ClipboardPage thisParamPage = nextParam.getPageValue();
            ClipboardProperty propertyRef = thisParamPage.getProperty("Property");  //$NON-NLS-1$

            // A blank row gets a message on that row's property and no code, and the rest of the
            // rows are still processed.
            if (propertyRef.getStringValue().trim().equals(""))  //$NON-NLS-1$
            {
                // This is required, so flag an empty field
                propertyRef.addMessage("InvalidReference\t\"\"\tEmpty String."); //$NON-NLS-1$
                continue;
            }

            String propertyExpr = null;
            // The reference is translated with the flag true, and the generated type decides how
            // the removal is written.
            GeneratedCode generatedCode = FUAJavaGenerateHelper.getJavaForExpression(propertyRef.getStringValue(), propertyRef, aFUA, true);

            propertyExpr = generatedCode.getTertiary();
                                 
            aFUA.addCode("try {");  //$NON-NLS-1$
            
            // 1: the expression is a property reference
            if (generatedCode.getGeneratedType() == 1)
            {
                // A property reference can remove itself from the clipboard.
                aFUA.addCode(propertyExpr).append(".removeFromClipboard();\n"); //$NON-NLS-1$
            }
            else
            {
                // Any other translation is passed to the step page's remove method.
                aFUA.addCode("myStepPage.remove(" + propertyExpr + ");\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }    
             
            aFUA.addCode("} catch (Exception ex ) {\n") ;  //$NON-NLS-1$
            // The message embeds the rule key at run time and this step number, fixed at
            // generation, so a failure can be traced to its step.
            aFUA.addCode("\tString strErrMessage = \"Exception caught in \"+ pz_CurrentRuleKey +\" at Step " + aContext.mStepNum + "."+"\";" +  "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            aFUA.addCode("\toLog.error(strErrMessage);" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            // The failure is logged, then rethrown wrapped with the original exception as its
            // cause.
            aFUA.addCode("\t throw new PRRuntimeException(strErrMessage,ex);\n");  //$NON-NLS-1$
            aFUA.addCode("}" + '\n'); //$NON-NLS-1$

        }

    }
}
