/*
 * Generates the Java for a Page-Set-Messages step: it emits code that resolves a target page into
 * a local targetPage, throws when that page is missing, then adds the Message parameter to it. The
 * message is added against a property when Category is set, or to the page itself, optionally
 * prefixed with ClassOfPage. While the assembler is editing, it also checks required parameters
 * and validates the message against the class of the target page, attaching warnings to the step.
 * The generated declaration of targetPage must come before the assignment branches, and keyToPass
 * must come before the addMessageWithKey calls.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This class provides the implementation support for the Activity Method:
 * Page-Set-Messages.
 *  
 */
public class MethodPageSetMessages implements ExecuteStepMethod
{
  /**The Version Identifier - Source Control Tools set this*/
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: MethodPageSetMessages.java 111386 2014-11-03 13:34:59Z DevUserC $");

/**
   * This is the default Constructor.
   * 
   */
  public MethodPageSetMessages()
  {
  }

  /**
   * Updates the Step Page Messages.
   * 
   * @param aContext 
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {

    Assembler aFUA = aContext.mFUA;
    

    //Method Validation Support for Method Missing Parameters 
    if (aContext.mFUA.isEditing())
    {
      // A failed required-parameter check stops generation for this step, so no partial Java is
      // emitted.
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName ))
        return;
    }
    
    // pick up 'page' parameter
    ClipboardProperty lPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Page");
    // This value picks which resolution code is emitted and is reused in the exception text, so
    // after the fallback below it holds the step's object name instead.
    String lPageName = lPageRef.getStringValue();


    // Get the Target Page
    
    aFUA.addCode("ClipboardPage targetPage = null;\n" );

    // An empty Page parameter falls back to the step's object name, and then to the primary page
    // when that is empty too.
    if (lPageName.length() == 0)
    {
      lPageName = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");
      if (lPageName.length() > 0)
      {
        aFUA.addCode("targetPage = myStepPage;\n" );
        // Embedded references such as ".Child" rely on myStepPage alone; other names get a lookup
        // by name that runs only when the step page is null.
        if (!lPageName.startsWith("."))
        {
          //Page is not an embedded reference, get the Page reference
          aFUA.addCode("if (targetPage == null) {\n" );
          AssemblerHelperImpl.generatePageReference(aContext.mFUA, "targetPage", lPageName,
              aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsObjectName"), false,
              aContext.mCurrentStepContext.mStepPageProperty);
          aFUA.addCode("}\n" );
        }
      }
      else
      {
        //No page given, use the primary page
        aFUA.addCode("targetPage = tools.getPrimaryPage();\n" );
      }
    }
    else if (lPageName.equalsIgnoreCase("primary"))
    {
       aFUA.addCode("targetPage = tools.getPrimaryPage();\n" );
    }
    else if (lPageName.equalsIgnoreCase("<current>") || lPageName.equalsIgnoreCase("myStepPage"))
    {
       // Both "<current>" and "myStepPage" are matched without regard to case and mean the step
       // page.
       aFUA.addCode("targetPage = tools.getStepPage();\n" );
    }
    else
    {
      AssemblerHelperImpl.generatePageReference(aContext.mFUA, "targetPage", lPageName, lPageRef, false,
          aContext.mCurrentStepContext.mStepPageProperty);
    }

    // Every branch above reaches this check, so the generated message calls below never run
    // against a null targetPage.
    aFUA.addCode("if (targetPage == null) {\n" );
    aFUA.addCode("throw new InvalidReferenceException(\"" + aFUA.formatAsJavaString(lPageName) + "\", "
        + '"' + "this step page does not exist and cannot be modified" + '"' + ");\n" );
    aFUA.addCode("}\n" );

    // Get the "Category" Parameter

    ClipboardProperty lCategoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
    String lCategory = lCategoryRef.getStringValue();
    

    // Get the Message Parameter
    
    ClipboardProperty lMessageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
    String lMessage = lMessageRef.getStringValue();
    

    // Validate Message and Category
    // Without a Category the message is validated as a rule message
    // With a Category it is validated as a field value

    boolean ruleInOrAfterPRPCv7_1_7 = false;
    
    //Find the version of the PRPC where the rule is created
    String ruleCreatedInPRPCVersion = aContext.mActivityDefinition.getStringIfPresent("pxCreatedInPRPCVersion");
    if(!StringUtils.isBlank(ruleCreatedInPRPCVersion))
    {
    	// The created-in version is split on "-": "7-1-7" gives major 7, minor 1, revision 7,
    	// which passes the test below; "7-1" leaves revision 0 and fails; "8-0" passes on the
    	// major number alone.
    	String[] versions = ruleCreatedInPRPCVersion.split("-");
    	int majorVersion = Integer.parseInt(versions[0]); // major release
    	int minorVersion = Integer.parseInt(versions[1]); // minor release
    	int revision = 0;
    	if(versions.length > 2)
    	{
    		revision = Integer.parseInt(versions[2]); // SP
    	}
    	if(majorVersion > 7 || (majorVersion == 7 && minorVersion > 1) || (majorVersion == 7 && minorVersion == 1 && revision > 6))
    	{
    		ruleInOrAfterPRPCv7_1_7 = true;
    	}
    }
    
    // Set only for page references whose class cannot be known here; it skips rule-message
    // validation but not Category validation.
    boolean skipValidation = false;

    if (aContext.mFUA.isEditing() && lMessage.length() > 0)
    {
      String lClassOfTarget = null;
      // The raw Page parameter is read again because lPageName may have been replaced by the
      // fallback above.
      String thisPageName = lPageRef.getStringValue();
      String thisStepPageName = aContext.mCurrentStepContext.mStepPageName;
      

      //Page is Primary
      if (thisPageName.equalsIgnoreCase("Primary"))
      {
        lClassOfTarget = aContext.mPrimaryPageClass;
      }
      else if (thisPageName.length() > 0 || thisStepPageName.length() > 0)
      {
        String thisPageNameLC = thisPageName.toLowerCase();
        // Relative, linked, local, "lib" and "@" references have no statically known class, so
        // their message is not checked as a rule message.
        if (thisPageNameLC.equals("top") || thisPageNameLC.equals("parent") || thisPageNameLC.equals("mysteppage")
            || thisPageNameLC.equals("<current>") || thisPageNameLC.startsWith("@") || thisPageNameLC.startsWith("local.")
            || thisPageNameLC.startsWith("lib") || thisPageNameLC.startsWith("."))
        {
          skipValidation=true;
        }
        else
        {
          if (thisPageNameLC.startsWith("param."))
          {
            // For example, "param.Order" becomes "Order" before the page-descriptor lookup; a bare
            // "param." leaves a blank name, which falls back to the step page name.
            thisPageName = thisPageName.substring(6);
          }
          PageDescriptor myStepPageDescriptor = aContext.mFUA.getPageDescriptor(StringUtils.isBlank(thisPageName)?thisStepPageName:thisPageName,false);
          //Target Page known to the assembler
          if(myStepPageDescriptor != null)
          {
            lClassOfTarget = myStepPageDescriptor.getClassName();
          }
          else
          {
            // An unknown page gets a message on the Page parameter for rules created after version
            // 7-1-6, and only a guardrail GenerationWarning for older or unversioned rules.
            if(ruleInOrAfterPRPCv7_1_7)
            {
              lPageRef.addMessage("Generator-PageNotInPagesAndClasses"+"\t'"+(StringUtils.isBlank(thisPageName)?thisStepPageName:thisPageName)+"'");
            }
            else
            {
              HashStringMap lFields = new HashStringMap();
              lFields.put("PageName", thisPageName.length() > 0 ? thisPageName : thisStepPageName);
              AssemblerHelperImpl.addGuardrailMessage(null, "GenerationWarning", lFields, null, aContext.mActivityDefinition);
            }
          }
        }
      }
      else
      {
        // With neither a Page parameter nor a step page, the class comes from the step's class, or
        // else from the primary page class.
        lClassOfTarget = aContext.mCurrentStepContext.mStepPageClass;
        //If the step has no class, use the primary page class.
        if(StringUtils.isBlank(lClassOfTarget)){
          lClassOfTarget = aContext.mPrimaryPageClass;
        }
      }
      // When lClassOfTarget is null because of the skip or an unknown page, validation still runs,
      // but with a null class.
      if (lCategory.length() > 0)
      {

        ActivityUtilityMethods.validateFieldValue(aContext, lCategory, lMessage, lMessageRef, lClassOfTarget);
      }
      else if (!skipValidation)
      {

        ActivityUtilityMethods.validateRuleMessage(aContext, lMessage, lMessageRef, lClassOfTarget);
      }
    }

    // generate Java to add the message
    CodeGenerator lMessageObj = aFUA.getStringForExpression(lMessage, lMessageRef, true, true);
    // The message parameter is turned into a Java expression string, which is spliced into the
    // generated calls below.
    lMessage = lMessageObj.getTertiary();
    // Pass the current rule key with the message when ShowMe validation is enabled

	aFUA.addCode("String keyToPass = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled()? pz_CurrentRuleKey : null;\n");
    if (lCategory.length() > 0)
    {
      // With a Category, the message is attached to that property name, passed as a quoted
      // literal.
      aFUA.addCode(StringUtils.concat(0,"targetPage.addMessageWithKey(", lMessage ,", \"", lCategory,"\", null, keyToPass);\n"));
    }
    else
    {
      String messageClass = aContext.mCurrentStepContext.mStepNamedParm.getStringIfPresent("ClassOfPage");
      
      StringBuilder classAndMessageToAdd = StringBuilderFactory.acquire(128);
      classAndMessageToAdd.append("\nString messageToAdd = ").append(lMessage).append(";\n");
      classAndMessageToAdd.append("targetPage.addMessageWithKey(");
      // For example, with ClassOfPage "Data-Order" the generated argument is "(Data-Order)" +
      // messageToAdd; a blank ClassOfPage passes messageToAdd unchanged.
      if(!StringUtils.isBlank(messageClass))
      {  
         //Prefix the message with its class: "(Class)Message"
         classAndMessageToAdd.append("\"").append("(").append(messageClass).append(")").append("\" + ");
      }
      classAndMessageToAdd.append("messageToAdd");
      classAndMessageToAdd.append(", keyToPass);\n");
      aFUA.addCode(StringBuilderFactory.exchangeForString(classAndMessageToAdd));
    }
  }


}
