package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.util.CharOperation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.List;

// ****************************************************************************
/**
 * Assembly helper that emits the Java source for the steps of an activity.
 */
public class FUAActivityHelper
{
	
   
	/**
	 * The Class' Version Information
	 */
	public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public final static String VERSION   = ModuleVersion.register("$Id: FUAActivityHelper.java,v 1.67 2007/04/11 20:13:56 jdoe Exp $");

	/** Initialize Logging */
	private final static LogHelper oLog = new LogHelper(FUAActivityHelper.class);

/**
 * Processes Java source of one step. Chooses from activity, flow, method,
 * collection or Java step type and dispatches handling to the appropriate
 * specialized helper.
 * 
 * For legacy Java steps, emits an outer step method that instantiates an inner
 * class and calls its step() method.
 */
private static boolean appendJavaForStep( ActivityAssemblerContext aContext, 
										  String aCircumSuffix,
										  String aStepPageClass )
{
  if ( aContext.mCurrentStepContext.mIsCommentedOut ) return false;

  ActivityAssemblerStepContext stepContext		= aContext.mCurrentStepContext;
  FirstUseAssembler		      theFUA 			= aContext.mFUA;
  int 					      theStepType 		= stepContext.mStepType;
  boolean 				      startNewMethod	= stepContext.mMustStartNewMethod;
  boolean 				      endTheMethod 		= stepContext.mMustEndMethod;
  ClipboardPage 			  stepDef		    = stepContext.mStepDefinition;
  ClipboardProperty           mStepPPage        = stepContext.mStepPageProperty;
  String 				      stepPageName  	= stepContext.mStepPageName;
  // The repeat type names are compared with == and not with equals. This only matches when the
  // context holds these exact literal instances.
  boolean		              methodHasCurrentPropertyParameter =
      (stepContext.mRepeatTypeName != null &&
       (stepContext.mRepeatTypeName == "propertylist"
	    || stepContext.mRepeatTypeName == "propertygroup"));
  
  int  mStepNum = aContext.mStepNum;
  String stepSuffix = StringUtils.concat(0, String.valueOf(mStepNum), aCircumSuffix);
  String innerClassName = null;
  
  int posStartCheck  = 0;   // used to capture the text for use in parsing. 
  int posEndCheck    = 0;
  boolean isSuspect  = false; // This step contains a nextBlock, return, or some 
                              // other construct that indicates that a consolidation
                              // of the methods should not occur. The method is "suspect".
  
  aContext.mMustEndConsolidatedBlock = false;

  // push the current step page; it must be popped off at the end of this method.
  
  String stepPageClassToPush = aStepPageClass != null 
    								? aStepPageClass 
  									: stepContext.mStepPageClass;

  theFUA.pushStepPage(stepContext.mStepPageName, stepPageClassToPush, true, false);
  
  try  // finally to ensure that the page is popped  
  {
   aContext.addStepLabel(stepContext.mStepBlockName);  // label to handle transitions

   // A step that does not start a method reuses the locals declared by the first step of the
   // consolidated method, so it only reassigns them.
   if ( startNewMethod ) // Begin a Java method for a group of steps, with catches to filter the 
   {                     // ActivityTerminateException exceptions, and throw on all others                         
    
    theFUA.addCode("public boolean step").append(stepSuffix); // Start a new method and declare the method parameter
	if (methodHasCurrentPropertyParameter)
	{
		// Step type 2 is the Java step. With the legacy API its body expects the legacy Property
		// wrapper.
		if (stepContext.mStepType == 2 &&
		    aContext.mUsesLegacyAPI)
		{
			//Legacy Java steps need the legacy property class.
	        //(currentProperty) is the entire parameter list.
			theFUA.addCode("(Property currentProperty) {\n");
	 	}
		else
      	{
	        //(currentProperty) is the entire parameter list.
			theFUA.addCode("(ClipboardProperty currentProperty) {\n");
      	}
	}
	else
	{
		theFUA.addCode("() {\n");
	}
    theFUA.addCode("ClipboardPage  myStepPage = tools.getStepPage();\n");
    theFUA.addCode("boolean pz_StepStat = true; \n");
    // pz_CheckMessage is used to check if there are messages on the myStepPage after a method call.
    theFUA.addCode("boolean pz_CheckMessage = true; \n");
    //pz_AttemptedStep is passed to activityStepEpilog so that it knows whether the step was run.
    theFUA.addCode("boolean pz_AttemptedStep = false; \n");

    // initialize the page() parameter variables of Java steps
    if (theStepType == 2)
    {
      ClipboardProperty  parametersDef = aContext.mActivityDefinition.getProperty(".pyParameters");
      Iterator parameterIt = parametersDef.iterator();
      while (parameterIt.hasNext())
      {
        ClipboardPage  parameterPage = ((ClipboardProperty) parameterIt.next()).getPageValue();
        initializePageVariables(theFUA, parameterPage);
      }

    }
   }
   else
   {
    theFUA.addCode("pz_CurrentStepNum = ").append( aContext.mStepNum).append(";\n");
    theFUA.addCode("oLog.debug(\"Running step ").append(stepSuffix).append("\");\n");
    theFUA.addCode("myStepPage = tools.getStepPage();\n");
    // pz_CheckMessage is used to check if there are messages on the myStepPage after a method call.
    theFUA.addCode("pz_CheckMessage = true; \n");
    //pz_AttemptedStep is passed to activityStepEpilog so that it knows whether the step was run.
    theFUA.addCode("pz_AttemptedStep = false; \n");
   }

   theFUA.addCode("pega.activityStepProlog(pz_CurrentRuleKey, pz_CurrentStepNum, \"")
         .append(stepContext.mStepMethodName).append("\");\n");
   if (startNewMethod)
   {
     // This outer try is closed, caught and finally'd only when endTheMethod is set. A method that
     // starts here relies on a later step to close it.
     theFUA.addCode("try {\n");
     // separate try block for the step body when there are transitions
     if (stepContext.mHasTransition && stepContext.mNumTransitions > 0)
       theFUA.addCode("try {\n");
   }
   
   // reserved step page names for methods that create or open a page
   if ((stepContext.mStepMethodNameLC.equals("page-new") ||
			stepContext.mStepMethodNameLC.equals("obj-open") ||
			stepContext.mStepMethodNameLC.equals("obj-open-by-handle")|| 
			stepContext.mStepMethodNameLC.equals("page-copy"))
			&& (stepPageName.equalsIgnoreCase("primary") ||
			    stepPageName.equalsIgnoreCase("steppage")))
		{
			mStepPPage.addMessage(new StringBuffer().append("ReservedWord\tstep page name\t")
								.append(stepPageName).toString());
		}

   boolean allPreconditionsReturn = false;  // true if an unconditional
                                              // return ends the preconditions 
   if (startNewMethod && stepContext.mHasPrecondition && stepContext.mNumPreconditions > 0)
   {
       allPreconditionsReturn = 
           ActivityStepPreTranGen.
              generateConditions( aContext,
                                  true /* preconditions */);
   }
   boolean  bStepEpilogEmitted = false;  // becomes true if at the close
                                         // of the step body, we emit a step
                                         // epilog
   if (allPreconditionsReturn)
   {
     	theFUA.addCode("// all preconditions return, the method body is unreachable\n");
   }
   else // at least one precondition does not return, or there were no preconditions, so output body step        
   {    // stepbody is:
            //  push any new page aliases and the method stack frame
            //  emit Java step body code.
            //  reset page aliases, unwind step frame, and forward chaining
            //  emit a stepEpilog call if the method is not ended here
     if (!endTheMethod)
         theFUA.addCode("{\n");
     
     ClipboardPage  pageAliases = stepDef.getPage("pyStepsPageAliases");             
     int aliasCount = pageAliases.size();
     // pyTempPlaceHolder is not a real alias, so it is left out of the count. The count decides
     // between a single Object and an Object[] for previousAliases.
     if (aliasCount > 0           &&
         pageAliases.containsKey("pyTempPlaceHolder"))
     {
       // Example: three keys including pyTempPlaceHolder give aliasCount 2, which emits "new
       // Object[2]".
       aliasCount--;  // omit fake alias
     }    
       if (aliasCount == 1)
       theFUA.addCode("Object  previousAliases = null;\n");
       else if (aliasCount > 1)
           theFUA.addCode("Object[]  previousAliases = new Object[").append(aliasCount).append("];\n");
     // When a step is folded into an existing method, it is labelled " Embed Step: N" so that each
     // step still gets its own frame name.
     theFUA.addCode("final PRStackFrame  methodFrame = pega.pushStackFrame(\"").append(stepContext.mStepMethodName);
            if (!startNewMethod)
				theFUA.addCode(" Embed Step: ").append(aContext.mStepNum);
            theFUA.addCode("\", null, false, true);\n")
                 .append("pz_AttemptedStep = true;\n")
                 .append("try {\t// Method:  ").append(stepContext.mStepMethodName).append("\n");

     // Appending an empty string returns the shared buffer. Its length is the offset where the
     // step body starts.
     posStartCheck = theFUA.addCode("").length();

     if (theStepType == 1) 
    	 FUAActivityStepHelper.appendActivityStep(aContext);
     else if (theStepType == 3)
    	 	FUAActivityFlowStepHelper.appendFlowStep(aContext);
     else if (theStepType == 4)
       FUAActivityMethodStepHelper.executeMethod(stepContext.mStepMethodName, aContext);
     else if (theStepType == 5)
         FUAActivityCollectionStepHelper.appendCollectionStep(aContext);
     else // Java step
       {
       
       if (aContext.mUsesLegacyAPI)
         {
           theFUA.addCode("// System.out.println(\"Pega -- \" + pega);\n");    

           innerClassName = getInnerClassName(stepSuffix, theFUA);
           theFUA.addCode(innerClassName).append(" javaStepObject")
         											 .append(" = new ").append(innerClassName).append("(pega);\n");
           String callPrefix = "javaStepObject.";
           theFUA.addCode("// System.out.println(\"Instantiated class\");\n");
           theFUA.addCode("pz_StepStat = ").append(callPrefix).append("step");
           if (methodHasCurrentPropertyParameter)
           {
           	// The legacy call passes nextProperty, not currentProperty, and emits no newline.
           	theFUA.addCode("(new Property(nextProperty, pega));");
           }
           else
           {
             theFUA.addCode("();\n");
           }
         }
         else  // not using legacy API
         {
           theFUA.addCode(processJavaStep(aContext)).append("\n");
         }
       }
      
     posEndCheck = theFUA.addCode("").length();
      
     theFUA.addCode("} finally {\n");

     // if we have page aliases defined on this step, we need to unset
     // them at the end of it
     if (aliasCount > 0)
       theFUA.addCode("\tpega.resetPageAlias(previousAliases);\n");
     
     theFUA.addCode("\tpega.unwind(methodFrame, true);\n");

     // check if steps page is declarative, if so, don't bother to trigger
     // inference forward chaining.
     boolean skipForwardChaining = false;
     if (theStepType == 2)
       {
         String  javaCode = stepDef.getString("pyStepsJavaSource");
         // The marker has to match exactly, including its trailing newline. Any change in spacing
         // or case turns forward chaining back on.
         if (javaCode.indexOf("// Pega-RULES Declarative Processing Rule Instance\n")  // exact formatting needed
             > -1)
         {
           skipForwardChaining = true;
         }
       }
     if (!skipForwardChaining)
       {
       // no forward chaining for ONCHANGE, LOCATE or ASSEMBLER activities
       String activityType = aContext.mActivityType;
       // ONCHANGE is matched with case. LOCATE and ASSEMBLER are matched without case.
       if (activityType.equals("ONCHANGE") || 
           activityType.equalsIgnoreCase("LOCATE")||
           activityType.equalsIgnoreCase("ASSEMBLER"))
         {
           skipForwardChaining = true;
         }
       }
     if (!skipForwardChaining)
       theFUA.addCode("infEngine.forwardChain(tools);\n");
     // The block opened with "{" for a continuing method is closed here, after the epilog.
     if (!endTheMethod) // the method continues with the next step,
        // so this is the time that we emit the step epilog
        {
         bStepEpilogEmitted = true;
         theFUA.addCode("pega.activityStepEpilog(pz_CurrentRuleKey, pz_CurrentStepNum, \"")
         .append(stepContext.mStepMethodName).append("\",pz_AttemptedStep);\n")
         .append("}\n");
        }
     theFUA.addCode("}\n");  // close finally that unwinds method frame
   }
  
   
   // now that we have emitted a step body,
   // if there is a nextBlock or a return, then we should consider the
   // method suspect and not consolidate it with the next
   if (!endTheMethod)
   {
     {
       isSuspect |= aContext.mMustEndConsolidatedBlock;
       // Only the text emitted by the step-type helper is scanned, between posStartCheck and
       // posEndCheck. Prolog, aliases and the finally block are left out, so their own "return" or
       // "nextBlock" text cannot mark the method suspect.
       int checkLen = posEndCheck - posStartCheck;
       if (!isSuspect && checkLen > 0)
       {
    	   StringBuffer codeBuf = theFUA.addCode(""); // We are not adding code here, we just append a blank string 	
           char[] charBuf = CharArrayFactory.acquire(checkLen);
           codeBuf.getChars(posStartCheck, posEndCheck, charBuf, 0);
           // This is a plain substring search, so any occurrence counts, including ones inside
           // identifiers, string literals or comments. A false match only stops consolidation; it
           // never merges code that should stay apart.
           if (CharOperation.indexOf(charBuf, 0, checkLen, "nextBlock") > -1)
             isSuspect = true;
           else if (CharOperation.indexOf(charBuf, 0, checkLen, "return") > -1)
             isSuspect = true;
           // The buffer comes from a pool and goes back here. If indexOf threw, it would not be
           // released; the outer catch still reports the failure.
           CharArrayFactory.release(charBuf);
       }
       // A suspect step forces the method to end, so the next step starts a new method.
       if (isSuspect)
        endTheMethod = true;
     }
   }
  
   if (endTheMethod)
   {
       // ActivityTerminateException is rethrown before the RuntimeException catch below.
       // Reordering these catches would route terminations through the step exception handler.
       theFUA.addCode("} catch (ActivityTerminateException ate) {\n")
             .append("\tthrow ate;\n");
       boolean  hasExceptionBlock = stepContext.mHasExceptionTransition;  
       String exceptionBlock = stepDef.getString("pyOnException");
       // This RuleNotFoundException catch and the RuntimeException branch below test the same
       // flag, so both send control to the same pyOnException block.
       if (hasExceptionBlock)
       {
         aContext.addStepLabelReference(stepDef.getProperty("pyOnException")); // mark block referenced
         theFUA.addCode("} catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException rnf) {\n")
               .append("// Handle RuleNotFoundException via pyOnException block defined for this step\n")
               .append("FUAUtil.activityStepStatusUpdateForException(pega, rnf);\n")
               .append("nextBlock = ").append(StringUtils.quote(exceptionBlock)).append(";\n")
               .append("return true;\n");
       }

       // PRAppRuntimeException is caught before RuntimeException so that it propagates as is,
       // without a status update or the exception handler.
       theFUA.addCode( "} catch (com.lanritec.belvarex.pub.PRAppRuntimeException arte) {\n")
             .append( "throw arte;\n")
             .append("} catch (RuntimeException re) {\n");
       theFUA.addCode("FUAUtil.activityStepStatusUpdateForException(pega, re);\n");
       boolean catchBlocksReturn = true;
       if (stepContext.mHasExceptionTransition)
       {
         aContext.addStepLabelReference(stepDef.getProperty("pyOnException")); // mark block referenced
         hasExceptionBlock = true;
         theFUA.addCode("// OnException block defined for this step\n")
               .append("nextBlock = ").append(StringUtils.quote(exceptionBlock))
               .append(";\n")
               .append("return true;\n");
       }
       else
       {
         theFUA.addCode("pega.activityStepExceptionHandler(re, pz_CurrentRuleKey, pz_CurrentStepNum);\n");
         theFUA.addCode("throw re;\n");
       }
       
       
       // if there were transitions on the step
       if (stepContext.mHasTransition)
       {
         // This closes the inner "try {" that was opened only when startNewMethod was set and
         // transitions exist. The open and the close must keep the same condition.
         if (stepContext.mNumTransitions > 0)
         	theFUA.addCode("}\t// end try block for step body\n");
       }
           
       boolean allTransitionsReturn = false;
       // if there were transitions on the step
       if (!allPreconditionsReturn && 
	       stepContext.mHasTransition && 
	       stepContext.mNumTransitions > 0)
       {
         // allTransitionsReturn ensures compilability: if every branch of the
         // transitions returns, the statements following the try statement are
         // unreachable and the final return must be omitted.
         
         allTransitionsReturn = ActivityStepPreTranGen.
                           generateConditions( aContext,
                                               false /* transitions */);
       }
       theFUA.addCode("} finally {\n");
       // When the body already emitted the epilog, because the method was to continue but then
       // ended on a suspect step, emitting it again in this finally would run it twice.
       if (!bStepEpilogEmitted)
       {
         theFUA.addCode("pega.activityStepEpilog(pz_CurrentRuleKey, pz_CurrentStepNum, \"")
               .append(stepContext.mStepMethodName).append("\",pz_AttemptedStep);\n");
       } else {
         theFUA.addCode("// method consolidation terminated by Activity method -- stepEpilog emitted in body of step\n");                
       }
       theFUA.addCode("}\t// end try block for prolog/epilog\n");
       
       // The trailing "return pz_StepStat;" must be left out when no path can reach it, or the
       // generated source fails to compile as unreachable code. catchBlocksReturn is always true
       // in the shown code.
       boolean  returnUnreachable = allTransitionsReturn || 
												(allPreconditionsReturn && catchBlocksReturn);
       if (!returnUnreachable)  // if returnUnreachable, omit this
         {
             theFUA.addCode("return pz_StepStat;\n");
         }
       theFUA.addCode("} // end of step").append(stepSuffix)
                                           .append(" definition\n");
       theFUA.addCode("\n");
   }

   // The inner class is emitted after the outer method has closed. It is not placed inside the
   // method.
   if (stepContext.mStepType == 2 && aContext.mUsesLegacyAPI)       
   		createInnerClass(aContext, innerClassName);
   
  }
  catch (RuntimeException re)
    {
        final String actName = StringUtils.concat( 0, aContext.mPrimaryPageClass,
                                             ".",
                                             aContext.mActivityName );
        String msg = StringUtils.concat( 0, "Exception caught while generating activity ",actName,"  @ step ",
                                            String.valueOf(mStepNum),": ",re.toString());
        oLog.error(StringUtils.concat(0, "appendJavaForStep(): ",msg),re);
        aContext.mActivityDefinition.addMessage(StringUtils.concat(0, "InternalError\tFUGenerateActivity\t", 
                                                             actName,"@ step",String.valueOf(mStepNum),
                                                             "\t",re.toString()));
        // The activity and step are logged and a message is recorded on the activity definition
        // before the exception is wrapped. The finally block below still pops the step page.
        throw new RuleGenerationException(msg, re);
    } 
finally
  {
	  // This balances the pushStepPage call that came before the try, on both the normal path and
	  // the error path.
	  theFUA.popStepPage();
  }
  return isSuspect;
}


/**
 * Create an inner class to run the step methods defined in Java
 * @param aContext
 * @param aClassName
 */
private static void createInnerClass(ActivityAssemblerContext aContext, String aClassName){
    FirstUseAssembler theFUA = aContext.mFUA;
    List pageParamList = aContext.mPageParamList;
    Iterator pageNames = null;
    
    theFUA.addCode("public class ").append(aClassName);
    theFUA.addCode(" extends Pega.Activity {\n");
    theFUA.addCode("private PublicAPI tools = null;\n");
    theFUA.addCode("private PegaAPI pega = null;\n");

    // declare the legacy page variables
     pageNames = pageParamList.iterator();
     // Each page parameter becomes a field named name_legacy. processJavaStep rewrites the step's
     // code to use these names.
     while(pageNames.hasNext()){
       String pageName = (String)pageNames.next();
       theFUA.addCode("private Page ").append(pageName).append("_legacy;\n");      
     }

    theFUA.addCode("public ").append(aClassName).append("(PegaAPI aContext) {\n");
    theFUA.addCode("super(aContext);\n");
    theFUA.addCode("// System.out.println(\"Pega in Inner -- \" + pega);\n");
    theFUA.addCode("tools = aContext;\n")
          .append("pega = aContext;\n");

    // initialize legacy page variables    
     pageNames = pageParamList.iterator();
     while(pageNames.hasNext()){
       String pageName = (String)pageNames.next();
       theFUA.addCode(pageName).append("_legacy = new Page(tools, ").append(pageName).append(");\n");      
     }

    theFUA.addCode("}\n");

    theFUA.addCode("public void perform() {}\n");

    theFUA.addCode("public boolean step");

	String  repeatTypeLC = aContext.mCurrentStepContext.mRepeatTypeName;
	// This must pick the same signature as the outer method emits for the same repeat type, since
	// the outer call must match it.
	if (repeatTypeLC != null && 
          (repeatTypeLC == "propertylist" || repeatTypeLC == "propertygroup"))
		theFUA.addCode("(Property currentProperty) {\n");
	else
		theFUA.addCode("() {\n");
    
    theFUA.addCode("Page  myStepPage = new Page(tools, tools.getStepPage());\n");
    theFUA.addCode(processJavaStep(aContext));
    theFUA.addCode("\nreturn true;\n");
    theFUA.addCode("\n}//close the method\n");
    theFUA.addCode("}//close the inner class\n\n");

}

/**
 * Bridging version for activity steps that repeat on the embedded
 * page or elements of a page list. 
 * @param aContext
 * @param aCircumSuffix 
 * @return true if the step is suspect and must end the consolidated method
 */
public static boolean appendJavaForStep( ActivityAssemblerContext aContext, 
                                         String aCircumSuffix)
{
  FirstUseAssembler theFUA = aContext.mFUA;
  ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;

  String repeatBlockType = aContext.mCurrentStepContext.mRepeatTypeName;
  boolean  isSuspect = false;
  
  // Only the embedded and page repeat types fan out over pyForEachValidClasses. Every other type
  // is assembled once.
  if (repeatBlockType != null && (repeatBlockType == "embedded" || repeatBlockType == "page"))
  {
    // look at the valid classes list to see if we need to loop on it
    ClipboardProperty validClassesNode = repeatNode.getProperty("pyForEachValidClasses");
    List validClassesList = FUAActivityRepeatHelper.getValidClassesList(validClassesNode);
    if (validClassesList.size() > 0)
    {
      // generate only if every listed class exists
      boolean continueGeneration = allListedClassesExist( theFUA, 
                                                          validClassesList,
                                                          validClassesNode);
      // If any listed class is missing, no step code is emitted at all and isSuspect stays false.
      if (continueGeneration)
      {
        for (int i=0; i < validClassesList.size(); i++)
        {
          String validClass = (String) validClassesList.get(i);

          // assemble the step once for each valid class
          isSuspect |= appendJavaForStep( aContext, 
                                          FUAActivityRepeatHelper.
                                            getStepSuffixForValidClass( aCircumSuffix,
                                                                        validClass),
                                          validClass);
        }
      }
    }
    else
    {
      // just assemble it once against the canonical page type
      isSuspect = appendJavaForStep( aContext, aCircumSuffix, /*className*/ null);
    }
  } // isEmbedded || isPageList
  else  // other repeat types or none
  {
    // Simply Generate
    isSuspect = appendJavaForStep( aContext, aCircumSuffix, null);
  }
  return isSuspect;
}

/**
 * @param aFUA
 * @param aValidClassesList
 * @param aValidClassesNode
 * @return true if ok to continue, false if a fatal error has occurred
 */
protected static boolean allListedClassesExist( FirstUseAssembler aFUA,
                                                List  aValidClassesList, 
                                                ClipboardProperty aValidClassesNode)
{
  boolean  allClassesValid = true;
  for (int i=0; i < aValidClassesList.size(); i++)
  {
    String className =  (String) aValidClassesList.get(i);
    ClassInfo validClassInfo = aFUA.getDictionary().getClassInfo(className);
    // While editing, only messages are added and the list is never changed. An invisible class
    // that still exists is reported but is not fatal.
    if (aFUA.isEditing())
    {
      boolean  isClassVisible = aFUA.getEditContext().isClassVisible(className);
      if (isClassVisible == false)
      {
        if (validClassInfo != null && !validClassInfo.isUndefined())
          aValidClassesNode.addMessage(StringUtils.concat(0, "Validate-ReferencesWrongRuleset\t", className));
        else
        {
          allClassesValid = false;
          aValidClassesNode.addMessage(StringUtils.concat(0, "UnknownClass\t", className));
        }
      }
      else  // class is visible, see if case matters 
      {
        // This assumes a visible class always has ClassInfo. A null result here would throw.
        if (!validClassInfo.getClassName().equals(className))
          aValidClassesNode.addMessage(StringUtils.concat(0, "ClassCaseMismatch\t", 
                                                          className + "\t" + validClassInfo.getClassName()));
      }
    }
    else  // not editing
    {
      if (null == validClassInfo || validClassInfo.isUndefined())
        allClassesValid = false; // no use updating validClassesList
      else // update validClassesList
      {
        // Outside editing, the list is changed in place to the dictionary's casing, so the caller
        // generates code with the canonical names.
        if (!validClassInfo.getClassName().equals(className))
          aValidClassesList.set(i, validClassInfo.getClassName());
      }
    }
  }
  return allClassesValid;
}

//********************************************************************************

private static String processJavaStep(ActivityAssemblerContext aContext){
     String javaCode = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsJavaSource");
     Iterator pageNames = null;
     if(aContext.mUsesLegacyAPI){
       
       //Qualify references to the Activity and Base64Util classes that are not
       //preceded by an identifier character and are outside string literals.
       javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Activity.", "Pega.Activity.", false);
       javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Base64Util.", "Pega.Base64Util.", false);
       
       //If using legacy API we need to change all of the page variables to
       //the legacy version, otherwise it doesn't compile.
       pageNames = aContext.mPageParamList.iterator();
       while (pageNames.hasNext())
       {
    	   String pageName = (String)pageNames.next();   
    	   // The replacement is a plain substring replace. A page name that appears inside a
    	   // longer identifier is renamed too.
    	   javaCode = StringUtils.replaceAll(javaCode, pageName, StringUtils.concat(0, pageName, "_legacy"), true);	   
       }       
     }
     else{
    //Qualify references to the Activity and Base64Util classes that are not
    //preceded by an identifier character and are outside string literals.
    javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Activity.", "com.lanritec.belvarex.pub.runtime.Activity.", false);
    javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Base64Util.", "com.lanritec.belvarex.pub.util.Base64Util.", false);
   }
    return javaCode;
}

private static void initializePageVariables(FirstUseAssembler  aFUA, ClipboardPage aClipboardPage)
{
  
  String paramType = aClipboardPage.getString(".pyParametersParamType");
  
  if ("PAGE".equals(paramType))
    {
      // Only PAGE parameters get a variable. It is looked up by the parameter's own value, and the
      // variable itself is assumed to be declared elsewhere in the generated class.
      aFUA.addCode("pageParam_").append(aClipboardPage.getString(".pyParametersParamName"))
      .append(" = tools.findPage(tools.getParamValue(")
      .append(StringUtils.quote(aClipboardPage.getString(".pyParametersParamName")))
      .append("));\n");        
  }
}


/**
   * Replaces all occurrences of a string that are not preceded by an
   * identifier character.
   * @param aBaseString full input string
   * @param aOriginalChars string to find
   * @param aNewChars string to insert
   * @param aAllowInQuotes whether occurrences inside string literals are replaced too
   * @return new string with all occurrences of originalChars (not preceeded by 
   *         identifier chars) replaced; empty string if any argument is null
   */
  public static final String replaceAllNoIdentifierPreceeding(
                                                  final String aBaseString,
                                                  final String aOriginalChars,
                                                  final String aNewChars,
                                                  final boolean aAllowInQuotes)
  {
    int  baseIdx, oldBaseIdx, outIdx, outDelta, lenOrig, lenNew, lenDelta;
    String retVal = "";
    // Validate preconditions
    if (aBaseString == null || aOriginalChars == null || aNewChars == null)
    {
      return retVal;
    }
    if (aBaseString.length() == 0)
    {
      return aBaseString;
    }
    // Equal strings, an empty string or an empty search pattern return the input unchanged. The
    // empty pattern check also keeps the loop from running forever.
    if (aNewChars.equals(aOriginalChars))
    {
      return aBaseString;
    }
    lenOrig = aOriginalChars.length();
    lenNew  = aNewChars.length();
    if (lenOrig == 0)
    {
      return aBaseString;
    }
    StringBuffer  outString = new StringBuffer(aBaseString);
    
    // Do the replace:
    baseIdx    = aBaseString.indexOf(aOriginalChars);
    if (!aAllowInQuotes)
    {
      baseIdx    = findBaseUnquoted( /*start*/0, baseIdx, aBaseString, aOriginalChars);
    }
    lenDelta   = lenNew - lenOrig;
    outDelta   = 0;
    while (baseIdx > -1)
    {
      // Now, if not found as part of a name, replace
      if (baseIdx == 0                    ||
          ! Character.isUnicodeIdentifierPart(aBaseString.charAt( baseIdx-1)))
      {
        // Replacements go into a copy of the input, while searching goes on in the original.
        // outDelta maps positions to the copy. Example: "Activity." becoming "Pega.Activity." adds
        // 5 per replacement, so the second match shifts by 5.
        outIdx = baseIdx + outDelta;
        outString.replace(outIdx, outIdx+lenOrig, aNewChars);
        outDelta += lenDelta;
      }
      oldBaseIdx = baseIdx + lenOrig;
      baseIdx = aBaseString.indexOf(aOriginalChars, oldBaseIdx);
      if (!aAllowInQuotes)
      {
        // Check to make sure that the just found baseIdx occurs in a legal place.
        //  increment the baseIdx until it occurs in a place who's left hand side does not
        //  have inside quotes.
        
        baseIdx = findBaseUnquoted(oldBaseIdx, baseIdx, aBaseString, aOriginalChars);
        
      }
    }// end loop for finding all occurences of aOriginalChars
    retVal = outString.toString();
    return retVal; 
  } // end of replaceAll
   
 /**
 * finds index of baseIdx that corresponds to a string not
 * occurring inside quotes. 
 * 
 * @param aStart index at which to start the search
 * @param aOldBaseIdx index of most recently found string
 * @param aBaseString String to search
 * @param aOriginalChars string to find
 *
 * @return baseIdx updated with the next occurence of originalChars
 * that is not in a double quoted string
 */

 private static final int findBaseUnquoted(int aStart, int aOldBaseIdx, String  aBaseString, String aOriginalChars)
 {
    int baseIdx = aOldBaseIdx;
    int start   = aStart;
    if (baseIdx < 0)
      return baseIdx;
    char chr;
    boolean inQuotes = false;
    do  
        {
          // go through the string and determine if we are inside a quote or not
          for (int i=start; i < baseIdx; i++)
          {          
            chr = aBaseString.charAt(i);
            if (chr == '\"' && i-1 >= 0) // check for outer quotes
            {              
              if (aBaseString.charAt(i-1) != '\\') // quote in not escaped
              {
                inQuotes = !inQuotes;
              }
              else  // previous char == \
              {     
                // check the character before that. If this \ is actually \\ (escaped), then
                // this quote is not escaped and inQuotes = !inQuotes
                if (i-2 >= 0 && aBaseString.charAt(i-2) == '\\')   
                {
                  inQuotes = !inQuotes;        
                }
                // else the quote is escaped, so inQuotes stays the same:
                // if we were outside, we stay outside, if we were inside,
                // we stay inside as if there were no quote.
              }
            } 
          }
          if (inQuotes)  // if we are inquotes, then the one we just found is in a quoted string, start after it.
          {
            // The next search starts one position after the rejected match, and parity counting
            // resumes from there.
            start = baseIdx+1;
            baseIdx = aBaseString.indexOf(aOriginalChars, start);
            if (baseIdx < 0)
                return baseIdx;         
          }
        }
      while(inQuotes);
         return baseIdx;		
      }

private static String getInnerClassName(String aStepSuffix, FirstUseAssembler  aFUA)
{
  // This expects a suffix like "3_circum2_value". Without an underscore, substring(0, -1) throws.
  int idxFirstUnderscore = aStepSuffix.indexOf("_");
  int idxSecondUnderscore = aStepSuffix.indexOf("_", idxFirstUnderscore+1);
  
  String stepNumber = aStepSuffix.substring(0, idxFirstUnderscore);
  String circumNumber = null;
  
  // stepsuffix pattern:  stepNumber_circumN_circumvalue
  int idxCircumstance = aStepSuffix.indexOf("_circum");
  
  //stepNumber_circumN_propertyname_circumstanceNumber_circumValue;
  if (idxSecondUnderscore > -1)
  {  
    // The +7 skips "_circum". Example: "3_circum2_x" gives circumNumber "2", so the base name is
    // "Pz_3_2".
    circumNumber = aStepSuffix.substring(0, idxSecondUnderscore).substring( idxCircumstance+7);
  }
  //stepNumber_circumN_circumValue (non property ok pattern)
  else
  {  
    circumNumber = aStepSuffix.substring(idxCircumstance+7);
  }
    
  String className = StringUtils.concat(0, "Pz_", stepNumber, "_", circumNumber);
  
  // getUniqueID keeps the names apart when several valid classes give the same step and
  // circumstance numbers.
  return aFUA.getUniqueID(className);
}

}
