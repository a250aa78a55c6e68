/*
 * Assembles the Java source for a Thread-Clear step by appending statements to the first-use
 * assembler in a fixed order. The emitted code first collects the names of pages to keep into a
 * Vector, then asks the thread to remove pages given that Vector, and, when EmptyTaskLists
 * evaluates to Y, clears three list properties of the primary page. Each repeating parameter row
 * supplies one KeepPages expression, and later emitted lines refer to the keepPages variable
 * declared first.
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
 * ***************************************************************************
 * ===========================================================
 * Method assembly routine for step rule function, Thread-Clear
 */
public class MethodThreadClear implements ExecuteStepMethod {

        public static final String VERSION = ModuleVersion.register(
                "$Id: MethodThreadClear.java,v 1.13 2006/12/14 23:47:11 devuser Exp $");
        public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";

    /**
     ***************************************************************************
     * {@inheritDoc}
     *
     */
    public void executeActivityMethod( ActivityAssemblerContext aContext )
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        // While editing, missing required parameters stop assembly here, so no code at all is
        // emitted for the step.
        if( aContext.mFUA.isEditing() )
        {
                 // The entire process of validation
                 // is by-passed if there is a step-code edit problem.
                 if( !ActivityUtilityMethods.validateRequiredMethodParameters( aContext,
                     aContext.mCurrentStepContext.mStepMethodName ) )
              {
                 return;
              }
        }

        // create vector with pages to keep.
        aFUA.addCode("java.util.Vector keepPages = new java.util.Vector();\n");

        String sKeepPages = "KeepPages";
        String sEmptyTaskLists = "EmptyTaskLists";

        // Each repeating parameter holds a page whose KeepPages property gives one page-name
        // expression.
        Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        while (paramList.hasNext())
        {
            // get a parameter
            ClipboardProperty nextParam = (ClipboardProperty)paramList.next();

            // Get page from parameter(nextParam)
            ClipboardPage thisParamPage = nextParam.getPageValue();

            // Now get the KeepPages property from that page
            ClipboardProperty keepPagesRef = thisParamPage.getProperty( sKeepPages );
            String keeppages = keepPagesRef.getStringValue();

            String Prm1 = null;

            // generate code for for keeppages property
            GeneratedCode keepPageCode = FUAJavaGenerateHelper.getStringForExpression( keeppages,
                                                                                               keepPagesRef, aFUA, true );
            // The tertiary form is the Java expression text that is pasted into the emitted
            // statement.
            Prm1 = keepPageCode.getTertiary();

            // Rows with no source text, or whose expression is just the empty literal, add
            // nothing; for example a row with KeepPages blank emits no addElement line, so the
            // Vector stays empty when every row is blank.
            if ((keeppages.length() > 0) && !Prm1.equals("\"\""))
            {
                aFUA.addCode(new StringBuffer().append("keepPages.addElement(").append(Prm1).append(");\n").toString());
            }
        }
        ClipboardProperty emptyTaskListsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( sEmptyTaskLists );
        String emptytasklists = emptyTaskListsRef.getStringValue();

        String Prm2 = null;

        // get generated code for emptyTaskListRef property
        GeneratedCode emptyTaskCode = FUAJavaGenerateHelper.getStringForExpression( emptytasklists,
                                                                                               emptyTaskListsRef, aFUA, true );
        Prm2 = emptyTaskCode.getTertiary();

         // call to PRThread with Step parameters
        aFUA.addCode("tools.getThread().removeAllPages(keepPages);\n");

        // write FUA statement which handle Empty Lists
        aFUA.addCode(new StringBuffer().append("if (\"Y\".equalsIgnoreCase(").append(Prm2).append(")) {\n").toString());
        aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxCurrentList\").clearValue();\n");
        aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxActivityList\").clearValue();\n");
        aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxWorkflowList\").clearValue();\n");
        aFUA.addCode("}\n");
    }
}
