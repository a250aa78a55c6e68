/*
 * Emits the Java for a Page-Rename step, which renames the current step page at runtime if that
 * page exists. Before that, it flags a reserved step page name and any step page name that refers
 * into another page. It also requires a non-blank PageNewName, whose expression becomes the new
 * name.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Creates Java source to implement the Step Method Page-Rename. 
 *
 */
public class MethodPageRename implements ExecuteStepMethod 
  { 

    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
    public static final String VERSION = 
      ModuleVersion.register("$Id: MethodPageRename.java,v 1.17 2006/04/26 21:10:18 devuser Exp $");

    //---------------------------------------------------------------------
    // Page-Rename
    //---------------------------------------------------------------------
    public void executeActivityMethod(ActivityAssemblerContext aContext) 
      {
        FirstUseAssembler aFUA = aContext.mFUA;

        FUAHelper.checkAndFlagReservedStepPageNames(aContext);

        aContext.mMustEndConsolidatedBlock = true;

        String pagename     = aContext.mCurrentStepContext.mStepPageName;
        ClipboardProperty stepsObjectNameRef = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsObjectName");

        // Only the text before the first dot is checked: local.Temp and param.Temp pass, while
        // Work.Item is flagged. The message does not stop generation.
        if (pagename.indexOf('.') != -1) 
          {
          String expressionPrefix = pagename.substring(0,pagename.indexOf('.'));
          if (!expressionPrefix.equalsIgnoreCase("local") && !expressionPrefix.equalsIgnoreCase("param")) 
              {
                stepsObjectNameRef.addMessage(new StringBuffer()
                                      .append("Method-RenameNotAllowed")
                                      .append("\t")
                                      .append("an embedded Page:")
                                      .append("\t")
                                      .append(pagename).toString());
              }
          }

        ClipboardProperty pageNewNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageNewName");
        String            pagenewname = pageNewNameRef.getStringValue();   
        // Whitespace-only text counts as blank, and a blank name emits no code at all.
        if (pagenewname != null && pagenewname.trim().equals("")) 
          {
            pageNewNameRef.addMessage("InvalidParameter\tThis field requires a value.");    
          } 
        else 
          {
            // The new name is evaluated as a string expression, so both literal and computed names
            // end up as Java text in the rename call.
            GeneratedCode pagenewnameValue = FUAJavaGenerateHelper.getStringForExpression(pagenewname, pageNewNameRef, aFUA, true);
            pagenewname  = pagenewnameValue.getTertiary();

            // rename the step page only if it exists
            aFUA.addCode("if (myStepPage != null) {\n")
                .append("myStepPage.rename(").append(pagenewname).append(");\n")
                .append("}\n");  
          }
      }
  }
