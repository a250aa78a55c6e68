/*
 * Emits a single statement of the form buffer.insert(offset, text) from the step's Buffer, Offset
 * and strInsert parameters. The buffer and the offset are converted with getJavaForExpression, and
 * the text with getStringForExpression. The offset is converted against an int target type. An
 * empty result for any of the three adds a "mandatory" message to that parameter, but the
 * statement is still emitted.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodStringbufferInsert
  implements ExecuteStepMethod
  {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferInsert.java,v 1.13 2006/12/14 23:47:11 devuser2 Exp $");

    public MethodStringbufferInsert()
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
      String  prm1Val = null;
      // The false flag differs from the string conversions elsewhere, and the buffer is taken as a
      // Java expression naming the buffer.
      GeneratedCode genCodeBuffer=FUAJavaGenerateHelper.getJavaForExpression(buffer,bufferRef,aFUA,false);
      prm1Val = genCodeBuffer.getTertiary();
      if (prm1Val.length() == 0) 
      {
				bufferRef.addMessage("Buffer field is mandatory");
			}
		
      ClipboardProperty offsetRef=aContext.mCurrentStepContext.mStepNamedParm.getProperty("Offset");
     	String offset = offsetRef.getStringValue();
      // This template sets the target to type 'N' with Java int, so the Offset expression is
      // generated as an int argument for insert.
      GeneratedCode genCode = new GeneratedCode();
      genCode.setPegaType('N');
      genCode.setJavaType(TypeCodesJava.INT.getName());	
      String prm2Val = "0";      
			GeneratedCode genCodeOffset=FUAJavaGenerateHelper.getJavaForExpression(offset,offsetRef,genCode,aFUA,false);
      prm2Val = genCodeOffset.getTertiary();
      if (prm2Val.length() == 0) 
      {
				offsetRef.addMessage("Offset field is mandatory");
			}
		
      ClipboardProperty strInsertRef=aContext.mCurrentStepContext.mStepNamedParm.getProperty("strInsert");
      String strInsert = strInsertRef.getStringValue();
      {
        GeneratedCode InsertCode=FUAJavaGenerateHelper.getStringForExpression(strInsert,strInsertRef,aFUA,true);
        strInsert = InsertCode.getTertiary();
      }
      if (strInsert.length() == 0) 
      {
				strInsertRef.addMessage("strInsert field is mandatory");
			}
		 // For example, buffer sb, offset 0 and text "x" emit sb.insert(0, …) with the converted
		 // string expression.
		 aFUA.addCode(new StringBuffer().append("").append(prm1Val).append(".insert(").append(prm2Val).append(", ").append(strInsert).append(");\n").toString());
  
    }
  }
