/*
 * Generates a single statement that inserts text into a buffer at an offset. The Buffer, Offset
 * and strInsert parameters are each translated into Java expressions. The offset is translated
 * with a hint of numeric type and Java int. When any translation comes out empty, a "mandatory"
 * message is attached to that parameter's property. The insert statement is emitted whatever the
 * messages.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method for the Insert action in an activity
 */
public class MethodStringbufferInsert implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferInsert.java,v 1.12 2006/04/26 21:10:25 devuser Exp $");

  /**
   *    Inserts the given text into the buffer at the given offset -- standard activity method signature
   */

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty   bufferRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Buffer");
    String              buffer = bufferRef.getStringValue();
    String              prm1Val = null;
    // Buffer is translated as a general Java expression with the flag false, unlike strInsert,
    // which goes through the string helper with true.
    GeneratedCode       genCodeBuffer = FUAJavaGenerateHelper.getJavaForExpression(buffer, bufferRef, aFUA, false);
    prm1Val = genCodeBuffer.getTertiary();
    
	if (prm1Val.length() == 0)
       bufferRef.addMessage("Buffer field is mandatory");
    
    ClipboardProperty   offsetRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Offset");
    String              offset = offsetRef.getStringValue();
    // This GeneratedCode carries only the expected type, numeric and Java int, into the offset
    // translation.
    GeneratedCode       genCode = new GeneratedCode();
    genCode.setPegaType('N');
    genCode.setJavaType(TypeCodesJava.INT.getName());
 
 	String prm2Val = "0";
    GeneratedCode genCodeOffset = FUAJavaGenerateHelper.getJavaForExpression(offset, offsetRef, genCode, aFUA, false);
    // The translated expression replaces the "0" default, so an empty Offset yields an empty
    // string here and not zero.
    prm2Val = genCodeOffset.getTertiary();
    
    if (prm2Val.length() == 0)
       offsetRef.addMessage("Offset field is mandatory");
    
    
    ClipboardProperty   strInsertRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("strInsert");
    String              strInsert = strInsertRef.getStringValue();
    
    GeneratedCode       InsertCode = FUAJavaGenerateHelper.getStringForExpression(strInsert, strInsertRef, aFUA, true);
    strInsert = InsertCode.getTertiary();
    // The check is on the translated text, so a blank parameter is caught after translation.
    if (strInsert.length() == 0)
       strInsertRef.addMessage("strInsert field is mandatory");
    
    
    // generates Prm1.insert(Prm2, value);
    aFUA.addCode("" + prm1Val + ".insert(" + prm2Val + ", " + strInsert + ");\n");

  }

} // class MethodStringbufferInsert
