package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * An Assembler used with Declare-Constraints rules.
 * 
 */

public class
  RuleDeclareConstraintsAssembler extends FUAInstance
  implements JavaGenerator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleDeclareConstraintsAssembler.java,v 1.28 2006/04/26 21:10:24 jdoe Exp $");
  private static final LogHelper oLog = new LogHelper(RuleDeclareConstraintsAssembler.class);

  private FirstUseAssembler                  mFua;
  private String                mInsHandle;

  ClipboardPage                   mContextPage = null;
  ClipboardPage currentStepPage = null;

  public String mPPageClass;

  private String mClassName = null;
  /**
   * These three fields are assigned only in methodHeader and methodBody; methodBody declares
   * locals of the same names for mClassPath and mClassName, so only mLocalClassName is written
   * through this.
   */
  private String mClassPath = null;
  private String mLocalClassName = null;
  
  public
    RuleDeclareConstraintsAssembler (FirstUseAssembler aFUA)
  {
    super((FUAInstance) aFUA);
    mFua = aFUA;
    setLocatePageSupported(true);
    setDeclarativeRule(true);
  }

  public void
    finishCtor (Executable aCaller)
  {
    // The context page collects page-context values and When dependencies across methodBody and
    // methodFinish, so it is acquired here before the superclass finishes construction.
    mContextPage = ClipboardPageFactory.acquire();

    super.finishCtor(aCaller);
  }

  public String
    getParametersName ()
  {
    return null;
  }

  public String
    getLocalParametersName ()
  {
    return null;
  }

  public String
    getInterfaceName ()
  {
    return "Activity, FUASupport";
  }

  public String
    getPagesAndClassesName ()
  {
    return ".pyPagesAndClasses";
  }

  public String
    getConstructorBody ()
  {
    return null;
  }

  public void
    methodCall (String aMethodName, ExpressionMap aKeys)
  {
    // Constraint rules cannot be called as a method; methodAccess routes through here, so any
    // access attempt throws.
    throw new UnsupportedOperationException("RuleDeclareExpressionConstraints-methodCall");
  }

  public void methodHeader()
  {
    StringMap keys = getKeys();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Keys:" + keys);
    }

    // The definition page supplies the class, page context and handle; methodBody reads
    // currentStepPage later, so methodHeader must run first.
    currentStepPage = getDefinition();
    mPPageClass = currentStepPage.getString("pyClassName");

    mClassPath = currentStepPage.getString("pyPageContext");
    mLocalClassName =  currentStepPage.getString("pyPageContextClass");
        
    try{           
      mInsHandle = getDatabase().getHandle(currentStepPage);
    }
    catch(DatabaseException aBadClassException){
        // On a handle lookup failure the text is emitted as raw generated source rather than
        // thrown, and mInsHandle stays null.
        addCode("Invalid handle. Could not generate perform method.");
    }

    RuleDeclareUtil.standardMethodStart(this);
  }


  public byte
    methodAccess (ExpressionMap aKeys)
  {
	  // This always throws before the return, so 0 is never actually returned.
	  methodCall(null, aKeys);
	  return 0;
  }

  public void
    methodAbsent (String aMsgDescr)
  {
    addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }


  public void
    methodBody (int aCircumstanceCount)
  {

	// Skip the page copying if the page already exists in the pagesAndClasses
    // stackframe named pyPagesAndIndexes in the clipboard page of the rule definition.
	RuleDeclareUtil.checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");

    addCode("try {\n");
    // Stays empty unless the rule is conditional, in which case it takes the generated When
    // expression for the current row.
    String conditionVar = "";
    // These locals shadow the fields of the same name for the rest of this method
    String mClassPath = currentStepPage.getString("pyPageContext");
    String mLocalClassName = currentStepPage.getString("pyPageContextClass");
    String mClassName = currentStepPage.getClassName();

    //each circumstance need to set the name of the locate page method
    setLocatePageMethodName("locatePage_circum" + aCircumstanceCount);

    // Only rules of this class guard each constraint with a When condition
    boolean isConditionalConstraints = (currentStepPage.getClassName()).equals("Rule-Declare-Constraints");

    addCode("\n");
    addCode("// Pega-RULES Declarative Processing Rule Instance\n");
    addCode("\n");

    addCode("boolean varTrue = false;\n");
    addCode("boolean varFalse = false;\n");
    addCode("String useClass = null;\n");
    addCode("boolean varWhenName = false;\n");

    // Initialize the pageContextPage value contained in mContextPage
    mContextPage.putString("pyPageContext", mClassPath);
    mContextPage.putString("pyPageContextClass", mLocalClassName);
    mContextPage.putString("pyPageClass", mClassName);

    ClipboardProperty expressionList = currentStepPage.getProperty(".pyConstraintList");
    Iterator exprIter = expressionList.iterator();
    int row = 0;

    // The determined class is stored in both the field and the shadowing local, so later uses
    // of mLocalClassName in this method read the determined class.
    this.mLocalClassName = mLocalClassName = RuleDeclareUtil.determinePageContextClass(this, currentStepPage, mContextPage);
    if (this.mLocalClassName == null) {
      // Something failed. Just return.
      addCode("} // End of try block\n");
      addCode("finally {}\n");
      return;
    }

    // Add this code to generate the code for the pageContextPage properly.
    RuleDeclareUtil.generatePageContextCode(mLocalClassName, this);

    pushStepPage("", mLocalClassName, true, false);

    addCode("int rowNum = 0;\n");
    addCode("try {\n");
    // A missing or non-numeric pzRowIndex leaves rowNum at 0, which matches no case below, because
    // case labels start at 1.
    addCode("rowNum = Integer.parseInt(tools.getParamValue(\"pzRowIndex\"));");
    addCode("} catch (NumberFormatException nfe) {\n");
    addCode("}\n");
    addCode("switch (rowNum) {\n");
    while (exprIter.hasNext()) {

      // use this to determine row number of clipboard property now
      row++;
      addCode("case ").append(row).append(":\n");
      try {
        ClipboardProperty expProp = (ClipboardProperty)exprIter.next();
        ClipboardPage exprPage = expProp.getPageValue();
        GeneratedCode genCodeError = FUAJavaGenerateHelper.getStringForExpression(exprPage.getString("pyMessage"), exprPage.getProperty("pyMessage"), this, /*fetch*/ true);

        String targetProperty = exprPage.getString("pyTargetProperty");

        //we have to fetch the category name if present, so we can set that info
        //into the ConstraintMessage that gets populated into the ConstraintSet.
        String categoryKey = exprPage.getStringIfPresent("Category");

        String tertiaryErr = genCodeError.getTertiary();

        // With an empty target property, the message is attached to the top-level page instead of
        // a property.
        String tertiaryTargetProperty = "myStepPage.getTopLevelPage()"; // default

        if (targetProperty.length() > 0) {
          GeneratedCode genCodeLeft = FUAJavaGenerateHelper.getJavaForExpression(targetProperty, exprPage.getProperty("pyTargetProperty"), this, /*fetch*/ false);
          tertiaryTargetProperty = genCodeLeft.getTertiary();
          addCode("currentProperty = ").append(tertiaryTargetProperty).append(";\n");
        }

        // rowNum is passed as part of the reference id because the current
        // property (name or path) may be the same in different cases of the
        // switch statement.
        StringBuffer codeForMessage = StringBufferFactory.acquire();
        // The arguments are target, quoted Java name plus rowNum, message, then category. For
        // example, row 2 yields a reference id ending in "2", which keeps identical targets in
        // different cases distinct.
        codeForMessage.append(tertiaryTargetProperty).append(", ").append(StringUtils.quote(getJavaName())).append("+ rowNum").append(",").append(tertiaryErr).append(", ");

        //append the "null" if no category name,
        //else the quoted category name
        if (categoryKey != null) {
          // The category is escaped and wrapped in quotes so it forms a valid string literal.
          codeForMessage.append("\"").append(StringUtils.escapeIntoJavaString(categoryKey)).append("\"");
        } else {
          codeForMessage.append("null");
        }
        codeForMessage.append(");\n");

        String codeForMessageString = StringBufferFactory.exchangeForString(codeForMessage);
        String successVar = getUniqueID("success");
        addCode("boolean ").append(successVar).append(" = true;\n");

        // Generate If statement if this is a conditional constraint
        if (isConditionalConstraints) {

          conditionVar = RuleDeclareUtil.evaluateCondition(exprPage, mContextPage, this);
          
          addCode("if(").append(conditionVar).append(") {\n"); // Start  of main
          addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(mClassName), "When " + exprPage.getString(".pyWhen").trim(), "true", getDefinition().getString(".pyRuleSet")));

        } else {
          //get rid of When property if present if it's not a conditional constraint
          if (exprPage.containsKey("pyWhen")) {
            // Stripping pyWhen keeps generateConstraintCode from treating a non-conditional row as
            // guarded.
            exprPage.remove("pyWhen");
          }
        }

        ////////////////////Generate Constraint Code///////////////////////

        addCode(RuleDeclareUtil.generateConstraintCode(exprPage, mContextPage, this, codeForMessageString, successVar));

        // Move the collected When dependencies from the context page onto this row's page
        ClipboardProperty tempWhenPropChange = mContextPage.getProperty("pyWhenChange");
        // The row's old pyWhenChange is replaced, and the context copy is removed so the next row
        // starts collecting from empty.
        exprPage.remove("pyWhenChange");
        exprPage.put("pyWhenChange", tempWhenPropChange);
        mContextPage.remove("pyWhenChange");

        if(isConditionalConstraints) {
          addCode("\n} // end if condition == true\n");
        }

        //if JOB successful
        addCode("if (").append(successVar).append(") ").append("tools.getInfEngUtils().removeConstraintMessage(").append(codeForMessageString);

      } finally {

        // Runs even when a row throws during generation, so every emitted case still ends with a
        // break.
        addCode("break;\n");
      }

    }
    addCode("} // end switch statement\n");
    addCode("} // End of try block\n");
    addCode("catch (ActivityTerminateException ate) {\n").append("\tthrow ate;\n");
    addCode("} catch (RuntimeException re) {\n").append("\tthrow re;\n");
    addCode("} finally {\n");
    addCode("}\n");
    // The local is always non-null here because the null case returned earlier.
    if (mLocalClassName != null) {
      generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
                      
    }
  } // end methodBody

    public void methodFinish()
      {
	  RuleDeclareUtil.standardMethodEnd(this, mContextPage);

	  generateInit();

	  generateDestroy();

    } // end methodFinish


  public String
    getDefinedPrimaryPageClass ()
  {
    ClipboardPage stepPage = getDefinition();
    String thisClassName = stepPage.getString(".pyClassName");
    return thisClassName;
  }
}
