/*
 * Emits a statement that assigns a new, empty StringBuffer to the variable named by the Buffer
 * parameter, discarding its old contents at run time. Nothing is emitted, and no message is added
 * here, when the parameter or its converted expression is empty.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodStringbufferReset
  implements ExecuteStepMethod
  {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferReset.java,v 1.11 2006/12/14 23:47:13 devuser2 Exp $");

    public MethodStringbufferReset()
    {
    }  

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
      FirstUseAssembler aFUA = aContext.mFUA;
      if (aContext.mFUA.isEditing())
      {
        if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName))
        {
          // problem with pattern
          return ;
        }  
      }

      ClipboardProperty bufferRef=aContext.mCurrentStepContext.mStepNamedParm.getProperty("Buffer");
      String buffer = bufferRef.getStringValue();
      String  prm1 = null;
      GeneratedCode genCodeBuffer=FUAJavaGenerateHelper.getJavaForExpression(buffer,bufferRef,aFUA,true);
      prm1 = genCodeBuffer.getTertiary();
      
      // A blank parameter and a blank generated expression both end the step quietly, so the
      // generated code never contains an assignment with no left-hand side.
      if (buffer.length() == 0) 
			{
         return ;
			}
      if (prm1.length() == 0) 
			{
         return ;
			}

      // For example, a Buffer that converts to sb emits "sb = new StringBuffer();".
      aFUA.addCode(new StringBuffer().append(prm1).append(" = new StringBuffer();\n").toString());
  
    }
  }
