/*
 * Generates one buffer append statement for each row of the step's repeating parameters. Each row
 * page supplies a Buffer name and a Value expression. A row produces nothing if its Buffer is
 * empty, if it is a "local." prefix with nothing after it, or if its Value is empty. Rows are
 * independent, and the generated statements follow row order.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.Iterator;

/**
 * Method for the Append action in an activity
 */
public class MethodStringbufferAppend implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferAppend.java,v 1.11 2006/04/26 21:10:19 devuser Exp $");

  /**
   *    Appends the text in the second param to the first -- standard activity method signature
   */

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String    propNameName = "Buffer";
    String    propValueName = "Value";
    // These are reused across rows and cleared after each emitted statement.
    String    Prm1 = null;
    String    Prm2 = null;

    // process each loop row
    for (Iterator  paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator(); paramList.hasNext(); )
    {
      ClipboardProperty aParamValue = (ClipboardProperty)paramList.next();

      ClipboardPage     thisParamPage = aParamValue.getPageValue();
      ClipboardProperty leftSideRef = thisParamPage.getProperty(propNameName);
      String leftside = leftSideRef.getStringValue();

      // Rows with no buffer name are skipped before the Value is read.
      if (leftside.length() == 0)
      	continue;
      else
      {
      	// The prefix test ignores case and covers the first six characters, so "Local. sb "
      	// becomes "sb" after substring and trim.
      	if (leftside.regionMatches(true, 0, "local.", 0, 6) == true)
      	{
      		Prm1 = leftside.substring(6);
      		Prm1 = Prm1.trim();

      		if (Prm1.length() == 0)
      	  	continue;
      	}
      	else
      		Prm1 = leftside;
      }

	    ClipboardProperty   rightSideRef = thisParamPage.getProperty(propValueName);
	    String rightside = rightSideRef.getStringValue();

    	// The Value is translated before the emptiness test below, so the helper also runs for
    	// rows that end up skipped.
    	GeneratedCode actParamNameCode = FUAJavaGenerateHelper.getStringForExpression(rightside, rightSideRef, aFUA, true);
      Prm2 = actParamNameCode.getTertiary();

      // The test uses the raw Value text, not its translation.
      if (rightside.length() == 0)
      	continue;

      // generates Prm1.append(Prm2);
      aFUA.addCode("" + Prm1 + ".append(" + Prm2 + ");\n");
      aFUA.addCode("\n");

      // Clearing here keeps a later row from seeing the previous row's names.
      Prm1 = "";
      Prm2 = "";
    }

  }

} // class MethodStringbufferAppend
