/*
 * Translates an Obj-Sort activity step into generated Java that sorts a page-list property of the
 * step page. It reads the PageListProperty named parameter and each repeating parameter's
 * SortProperty and Descending values. Property references are converted into Java expressions
 * through FUAJavaGenerateHelper, and the code emits three parallel arrays of sort keys, order
 * flags and comparators. It then emits code that resolves myStepPage when a step page is named and
 * throws when the page is still null. Finally it emits the sortPageList call, and the generated
 * code returns false when that call fails.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * This class implements the Obj-Sort method
 */
public class MethodObjSort
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodObjSort.java,v 1.19 2006/04/26 21:10:18 jdoe Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    // A repeat on this step is reported as a message on the step's activity-name property, and
    // generation still carries on.
    if (repeatType != null)
      {
        ClipboardProperty stepLabel2 = (ClipboardProperty)aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
        stepLabel2.addMessage("MethodNotAllowedWithRepeat\tObj-Sort");
      }

    // Each repeating parameter row describes one sort level, and the arrays are sized by the row
    // count; for example, three rows give arrays of length 3.
    int arraySize = aContext.mCurrentStepContext.mStepRepeatingParm.size();

    StringBuffer buffer = new StringBuffer("String[] mySortKey = new String["+arraySize+"];\n");
    buffer.append("boolean[] mySortOrder = new boolean["+arraySize+"];\n");
    buffer.append("String[] myComparator = new String["+arraySize+"];\n");

    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    
    ClipboardProperty pLPropertyRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageListProperty");
    String pageList = pLPropertyRef.getStringValue().trim();
    // A leading dot is dropped before conversion, so ".pxResults" becomes "pxResults".
    if (pageList.startsWith("."))
      pageList = pageList.substring(1);

     GeneratedCode pageListValue =
     FUAJavaGenerateHelper.getStringForExpression(pageList, pLPropertyRef, aFUA, true);
     // The tertiary form of the converted expression is the text spliced into the generated
     // getProperty call below.
     pageList = pageListValue.getTertiary();


    paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    int idx = 0;
    while (paramList.hasNext())
    {
      ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
      ClipboardPage thisParamPage = nextParam.getPageValue();

      ClipboardProperty sortPropertyRef = (ClipboardProperty) thisParamPage.getProperty("SortProperty");
      String sortProperty = sortPropertyRef.getStringValue().trim();
      // A row with a blank SortProperty emits nothing and does not advance idx.
      if (sortProperty.length() == 0)
        continue;

      if (sortProperty.startsWith("."))
        sortProperty = sortProperty.substring(1);

      GeneratedCode sortPropertyValue =
        FUAJavaGenerateHelper.getStringForExpression(sortProperty, sortPropertyRef, aFUA, true);
      sortProperty = sortPropertyValue.getTertiary();

      ClipboardProperty descendingRef = (ClipboardProperty) thisParamPage.getProperty("Descending");
      String descending = descendingRef.getStringValue().trim();

	buffer.append("mySortKey["+idx+"] = "+sortProperty+";\n");
      // Descending is negated: a value that interpretBoolean reads as true emits false for that
      // level, and any other value emits true.
      buffer.append("mySortOrder["+idx+"] = "+!StringUtils.interpretBoolean(descending)+";\n"); // '!' is correct operator to effect sort order
	// Each sort level gets an empty comparator name.
	buffer.append("myComparator["+idx+"] = \"\";\n");
	idx++;
    }

    aFUA.addCode(buffer.toString());

    String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString(
        "pyStepsObjectName");

    // step page
    if (stepPage.length() > 0){
      // Resolution of myStepPage is emitted only when a step page name is given, but the null
      // check below is emitted in either case.
      aFUA.addCode("if (myStepPage == null) {\n");
      ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
      aFUA.addCode("}\n");
    }


      aFUA.addCode("if (myStepPage == null) {\n");
      aFUA.addCode("throw new InvalidReferenceException(\""+stepPage+"\", \"this step page does not exist and cannot be shown\");\n");
      aFUA.addCode("}\n");

      // do sort
      aFUA.addCode("ClipboardProperty pageList = myStepPage.getProperty("+pageList+");\n");
      aFUA.addCode("if (! pega.sortPageList(pageList, mySortKey, mySortOrder, myComparator)) {\n");
      aFUA.addCode("// status reports why sort failed\n");
      aFUA.addCode("return false;\n");
      aFUA.addCode("}\n");
  }
}
