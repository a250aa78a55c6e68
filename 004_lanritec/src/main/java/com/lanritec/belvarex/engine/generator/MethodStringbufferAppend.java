/*
 * Emits one Java append statement for each row of the step's repeating parameters. Each row names
 * a target buffer in its Buffer property and a value expression in its Value property. A row is
 * skipped and emits nothing when the buffer is blank, is only a "local." prefix, or has an empty
 * value. The code for each row is emitted on its own and does not depend on other rows.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.Iterator;

public class MethodStringbufferAppend
  implements ExecuteStepMethod
  {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferAppend.java,v 1.12 2006/12/14 23:47:13 devuser2 Exp $");

    public MethodStringbufferAppend()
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
      String propNameName = "Buffer";
      String propValueName = "Value";
      String Prm1 = null;
      String Prm2 = null;

      // Every entry is expected to be a page-valued property that holds the Buffer and Value
      // properties.
      Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
      while (paramList.hasNext())
        {
          ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
          ClipboardPage thisParamPage = nextParam.getPageValue();
          ClipboardProperty leftSideRef = thisParamPage.getProperty(propNameName);
          String leftside = leftSideRef.getStringValue();
          if (leftside.length() == 0)
          {
            continue;
          }
          // The "local." prefix is matched case-insensitively and stripped, then trimmed. For
          // example, "Local. sb" becomes sb, while "local." alone leaves an empty name and the row
          // is skipped.
          if (leftside.regionMatches(true, 0, "local.", 0, 6))
          {
              Prm1 = leftside.substring(6).trim();
              if (Prm1.length() == 0)
              {
                  continue;
              }
          }
          else
          {
              Prm1 = leftside;
          }


          ClipboardProperty rightSideRef = thisParamPage.getProperty(propValueName);
          String rightside = rightSideRef.getStringValue();
          {
            // The value is converted to a Java string expression before the emptiness check, so
            // conversion runs even for rows that are then skipped.
            GeneratedCode actParamNameCode = FUAJavaGenerateHelper.getStringForExpression(rightside,rightSideRef,aFUA,true);
            Prm2 = actParamNameCode.getTertiary();
          }
					if (rightside.length() == 0) 
					{
						continue;
					}
          // For example, Buffer "local.sb" with Value "abc" emits sb.append(…) followed by the
          // converted expression for "abc".
          aFUA.addCode(new StringBuffer()
                       .append("")
                       .append(Prm1)
                       .append(".append(")
                       .append(Prm2)
                       .append(");\n")
                       .toString());

          aFUA.addCode("\n");
          Prm1 = "";
          Prm2 = "";
        }
    }
  }
