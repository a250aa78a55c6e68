/*
 * Generates Java that removes every thread page except those named in the repeating KeepPages
 * rows, then clears three task-list properties when EmptyTaskLists is "Y". Each KeepPages row is
 * translated to a string expression and emitted as an addElement call on a generated Vector named
 * keepPages. The removeAllPages call is emitted only after the loop, because it reads that vector.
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
 * Method: Thread-Clear
 */
public class MethodThreadClear implements ExecuteStepMethod
{
   public static final  String COPYRIGHT   = "Copyright (c) 2003  Pegasystems Inc.";
   public static final  String VERSION = ModuleVersion.register("$Id: MethodThreadClear.java,v 1.12 2006/04/26 21:10:18 devuser Exp $");

  /**
   * Public no-arg constructor
   */
  public MethodThreadClear()
  {
  }

  /**
   * Execute the method
   * @param aContext assembler context
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // Declared first because every addElement line and the removeAllPages call emitted below refer
    // to it by the name keepPages.
    aFUA.addCode("java.util.Vector keepPages = new java.util.Vector();\n");

    String sKeepPages = "KeepPages";
    String sEmptyTaskLists = "EmptyTaskLists";

    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

    // Repeating list of pages

    while (paramList.hasNext())
    {
      ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
      ClipboardPage thisParamPage = nextParam.getPageValue();
      ClipboardProperty keepPagesRef = thisParamPage.getProperty(sKeepPages);
      String keeppages = keepPagesRef.getStringValue();
      String Prm1 = null;
      GeneratedCode keepPageCode = FUAJavaGenerateHelper.getStringForExpression(keeppages, keepPagesRef, aFUA, true);

      Prm1 = keepPageCode.getTertiary();

      // A row adds nothing when its raw text is empty or its translation is the empty literal "",
      // so a blank row emits no addElement line.
      if (keeppages.length() > 0 && !(Prm1.equals("\"\"")))
      {
        aFUA.addCode(new StringBuffer().append("keepPages.addElement(").append(Prm1).append(");\n").toString());
      }
    }

    // EmptyTaskList parameter

    ClipboardProperty emptyTaskListsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sEmptyTaskLists);
    String emptytasklists = emptyTaskListsRef.getStringValue();
    String Prm2 = null;

    GeneratedCode emptyTaskCode = FUAJavaGenerateHelper.getStringForExpression(emptytasklists, emptyTaskListsRef, aFUA, true);

    Prm2 = emptyTaskCode.getTertiary();

    // Emitted after the loop, so at run time keepPages already holds every named page before any
    // page is removed.
    aFUA.addCode("tools.getThread().removeAllPages(keepPages);\n");
    // Prm2 is inserted as a Java expression, so the test runs at assembly run time.
    // equalsIgnoreCase makes "y" count as well. Any other value leaves the three lists untouched.
    aFUA.addCode(new StringBuffer().append("if (\"Y\".equalsIgnoreCase(").append(Prm2).append(")) {\n").toString());
    aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxCurrentList\").clearValue();\n");
    aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxActivityList\").clearValue();\n");
    aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxWorkflowList\").clearValue();\n");
    aFUA.addCode("}\n");
  }
}
