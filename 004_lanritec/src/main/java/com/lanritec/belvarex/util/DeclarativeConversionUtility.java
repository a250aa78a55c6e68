package com.lanritec.belvarex.util;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.context.EngineImpl;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *  
 * This Utility initializes the BelvaRex engine and connects to the Rules
 * database in order to read existing Rule-Declare-Constraint and
 * Rule-Declare-Expression instances and convert them to Rule-Declare-Constraints
 * and Rule-Declare-Expressions instances, respectively.
 * 
 */
public final class DeclarativeConversionUtility
{
  
  // Version information.
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativeConversionUtility.java,v 1.26 2006/10/25 17:32:07 jdoe Exp $");
  
  // Live Objects
  private final static LogHelper oLog = new LogHelper(DeclarativeConversionUtility.class);
  // Reference to the initial engine context.
  private final PublicAPI    mTools;
  private final boolean      mNoWrite;
  private       String       mReqURI;
  private       String       mHomeDirectory;
  
  
  
  /** Constructor 
   * 
   * @param aTools    PRContext (Requestor and Thread) to use        
   * @param aNoWrite true => Simulated write to the Database
   */
  public DeclarativeConversionUtility( 
    PublicAPI aTools,
    boolean         aNoWrite )
  {
    // The requestor page must supply non-blank pxReqURI and pxHomeDirectory; they are used to
    // build the search-image path in the generated HTML.
    mTools   = aTools;
    mNoWrite = aNoWrite;
    ClipboardPage requestorPage = mTools.getThread().getRequestor().getRequestorPage();
    
    mReqURI = requestorPage.getString("pxReqURI");
    if ( mReqURI.length() == 0 )
    {
      throw new InvalidParameterException(
           "pxRequestor.pxReqURI", 
           getClass().getName(),
          "DeclarativeConversionUtility()", 
          "cannot be blank"); 
    }

    mHomeDirectory = requestorPage.getString("pxHomeDirectory");
    if ( mHomeDirectory.length() == 0 )
    {
      throw new InvalidParameterException(
          "pxRequestor.pxHomeDirectory", 
          getClass().getName(),
          "DeclarativeConversionUtility()", 
         "cannot be blank"); 
    }
    


  }


  /**
   * This always returns true.
   */
  public static boolean usingNewVersion()
  {
    return true;
  }
  


  /**
   * Converts all Rule-Declare-Constraint instances into Rule-Declare-Constraints.
   * @param aOnlyIfNew
   */
  public void convertAllConstraintInstances (boolean aOnlyIfNew) 
    throws DatabaseException 
  {
    convertAllInstances ("Rule-Declare-Constraint", aOnlyIfNew);
  }
  
  /**
   * Converts all Rule-Declare-Expression instances into Rule-Declare-Expressions.
   * @param aOnlyIfNew
   */
  public void convertAllExpressionInstances (boolean aOnlyIfNew) 
    throws DatabaseException 
  {
    convertAllInstances ("Rule-Declare-Expression", aOnlyIfNew);
  }
  
  /**
   * Converts all existing instances of a source class into instances of a target class.
   * @param aClassName Class whose instances are to be converted
   */
  private void convertAllInstances (String aClassName, boolean aOnlyIfNew) throws DatabaseException
  {
    Database        database = mTools.getDatabase();
    ClipboardPage listPage = mTools.getThread().createPage("Code-Pega-List", "");
    listPage.putString("pyObjClass",aClassName);
    listPage.putString("pyMaxRecords","0");
    
    // The list call is repeated while pxMore is "true". With pyMaxRecords "0", every instance of
    // the class is gathered into pxResults before conversion starts.
    do 
    {
      database.list(listPage,false);
    } while ( "true".equalsIgnoreCase(listPage.getString("pxMore")));
    Iterator i = listPage.getProperty("pxResults").iterator();
    while( i.hasNext() )
    {
      ClipboardPage cp = ((ClipboardProperty)i.next()).getPageValue();
      try
      {
        if ( aClassName.equals("Rule-Declare-Constraint") )
        {
          convertConstraintInstance(cp,aOnlyIfNew);
        }
        else if ( aClassName.equals("Rule-Declare-Expression") )
        {
          convertExpressionInstance(cp,aOnlyIfNew);
        }
        else
        {
          // This is reached only if a class other than the two public callers' is passed. It is
          // then thrown for every listed instance and caught and logged just below.
          throw new InvalidParameterException(
            "aClassName = '"+aClassName+"'", 
            "DeclarativeConversionUtility", "convertAllInstances",
            ""
          );
        }
      } 
      catch (Throwable t)
      {
        oLog.fatal("Error in conversion", t);
      }
    }
  }
  
  /**
   * Convert a specific Rule-Declare-Constraint instance.
   * @param aInstanceKey Key (pzInsKey) of the Rule-Declare-Constraint instance to
   *                     convert to a Rule-Declare-Constraints instance.
   * @return Page containing a Rule-Declare-Constraints instance (also saved to the
   *         BelvaRex database)
   */
  public ClipboardPage convertConstraintInstance (String aInstanceKey, boolean aOnlyIfNew) 
      throws DatabaseException
  {
    // The instance is opened by its key, and the converted page is saved under the rules in
    // saveNewInstance.
    return convertConstraintInstance (mTools.getDatabase().open(aInstanceKey,false), aOnlyIfNew);
  }
  
  /**
   * Convert a specific Rule-Declare-Expression instance.
   * @param aInstanceKey Key (pzInsKey) of the Rule-Declare-Expression instance to
   *                     convert to a Rule-Declare-Expressions instance.
   * @return Page containing a Rule-Declare-Expressions instance (also saved to the
   *         BelvaRex database)
   */
  public List convertExpressionInstance (String aInstanceKey, boolean aOnlyIfNew) 
      throws DatabaseException
  {
    return convertExpressionInstance (mTools.getDatabase().open(aInstanceKey,false), aOnlyIfNew);
  }
  
  /**
   * Converts the passed Rule-Declare-Constraint into a Rule-Declare-Constraints page.
   * @param aInstancePage Rule-Declare-Constraint instance page to convert into the 
   *                  Rule-Declare-Constraints instance page.
   * @return The new Rule-Declare-Constraints page
   */
  public ClipboardPage convertConstraintInstance (
    ClipboardPage aInstancePage,
    boolean             aOnlyIfNew) 
      throws DatabaseException
  {
    ClipboardPage newPage = mTools.getThread().createPage ("Rule-Declare-Constraints", "");
    // All properties of the old instance are copied first, so the new rule keeps its key fields,
    // ruleset and version. saveNewInstance relies on these.
    newPage.putAll (aInstancePage,(byte)0);
    ClipboardProperty constraintList = newPage.getProperty(".pyConstraintList");
    Iterator i = constraintList.iterator();
    while (i.hasNext()) 
    {
      ClipboardPage constraintPage = ((ClipboardProperty)i.next()).getPageValue();
      ClipboardPage newConstraintPage = mTools.getThread().createPage ("Embed-Rule-Declare-Constraints", "");
      newConstraintPage.putAll (constraintPage, (byte)0);
      ClipboardProperty pyExpression = newConstraintPage.getProperty(".pyExpression");
      String currentExpression = pyExpression.getStringValue();
      String currentTarget = newConstraintPage.getString("pyTargetProperty");
      // The old constraint stored its target separately from the comparison, so they are joined
      // into one expression. For example, target ".A" and expression " > 5" become ".A > 5"; with
      // type ISNOT this becomes "!(.A > 5)".
      currentExpression = currentTarget + currentExpression;
      String constraintType = newConstraintPage.getString("pyConstraintType");
      if (constraintType.equals("ISNOT"))
      {
        currentExpression = "!(" + currentExpression + ")";
      }
      pyExpression.setValue(convertFunctionCalls(currentExpression));
      // The row in newPage's list is replaced in place, so the converted rows stay in their
      // original order.
      constraintPage.replace(newConstraintPage);
    }
    
    saveNewInstance(newPage,aOnlyIfNew);
    return newPage;
  }
  
  /**
   * Converts the passed Rule-Declare-Expression into Rule-Declare-Expressions
   * pages--one Rule-Declare-Expressions per expression row.
   * @param aInstance Rule-Declare-Expression instance page to convert into 
   *                  Rule-Declare-Expressions instance pages.
   * @return List of the new Rule-Declare-Expressions instance pages
   */
  
  public List convertExpressionInstance (ClipboardPage  aInstance, boolean aOnlyIfNew) 
      throws DatabaseException
  {
    // The list is empty when every row is commented out or there are no rows.
    List newInstancePages = new LinkedList(); 
    String              pyPageContext                  = aInstance.getString(".pyPageContext");
    String              pyPageContextClass             = aInstance.getString(".pyPageContextClass");
    String              pyClassName                    = aInstance.getString(".pyClassName");
    String              pyUsage                        = aInstance.getString("pyUsage");
    String              pyDescription                  = aInstance.getString("pyDescription");
    String              pyRuleSet                      = aInstance.getString("pyRuleSet");
    String              pyRuleSetVersion               = aInstance.getString("pyRuleSetVersion");
    String              pyLabel                        = aInstance.getString("pyLabel");
    String              pxUpdateDateTime               = aInstance.getString("pxUpdateDateTime");

    ClipboardProperty   pyPagesAndClasses              = aInstance.getProperty(".pyPagesAndClasses");
    ClipboardProperty   pyExpressionList               = aInstance.getProperty(".pyExpressionList");
    Iterator            exprIter                       = pyExpressionList.iterator();
    int row = 0;
    while ( exprIter.hasNext() )
    {
      // row counts every list entry, including skipped commented-out rows.
      row += 1;
      
      ClipboardPage oldExpr = ((ClipboardProperty)exprIter.next()).getPageValue();
      //skip commented-out expression rows
      if(oldExpr.getString("pyTargetProperty").startsWith("//"))
      	continue;
        
      // One Rule-Declare-Expressions instance is created per remaining row. Each new page gets the
      // shared header values of the old rule plus the row's target property.
      ClipboardPage newPage = mTools.getThread().createPage("Rule-Declare-Expressions","");

      // Set up the new Rule-Declare-Expressions page
      mTools.applyModel(newPage, null, "pyDefault");
      newPage.putString("pyPageContext",        pyPageContext);
      newPage.putString("pyPageContextClass",   pyPageContextClass);
      newPage.putString("pyClassName",          pyClassName);
      newPage.putString("pyUsage",              pyUsage);
      newPage.putString("pyDescription",        pyDescription);
      newPage.putString("pyRuleSet",            pyRuleSet);
      newPage.putString("pyRuleSetVersion",     pyRuleSetVersion);
      newPage.putString("pyLabel",              pyLabel);
      newPage.putString("pxUpdateDateTime",     pxUpdateDateTime);
      newPage.putString("pyTargetProperty",     oldExpr.getString("pyTargetProperty"));
      newPage.put("pyPagesAndClasses",          pyPagesAndClasses);

      ClipboardPage defaultExpr = mTools.getThread().createPage("Embed-Rule-Declare-Expressions","");
      defaultExpr.putString(".pyExpression",   convertFunctionCalls(oldExpr.getString(".pyExpression")));
      // A blank expression type defaults to EQUALS.
      defaultExpr.putString(".pyExpressionType", oldExpr.getString(".pyExpressionType").length()>0 ? oldExpr.getString(".pyExpressionType") : "EQUALS");
      defaultExpr.putString(".pyGeneratedActivity", oldExpr.getString(".pyGeneratedActivity"));   
      ClipboardProperty clpExpP = newPage.getProperty(".pyDefaultExpression");
      clpExpP.setValue(defaultExpr);
      
      // A failed save is not reported to the caller; the page is still added to the returned list.
      saveNewInstance(newPage, aOnlyIfNew);
      newInstancePages.add(newPage);
    }
    return newInstancePages;
  }
  
  /**
   * Build the pyExpressionHTML or pyWhenHTML properties on expression rows.
   * @param aInstance Rule-Declare-Expressions or Rule-Declare-Constraints instance
   *                  page to update with new html properties.  
   */
  private void createHTMLProperties (ClipboardPage aInstance)
  {
    // Expression rules get HTML for each list row and for pyDefaultExpression; constraint rules
    // get it for each constraint row only. pyWhenHTML is set only when pyWhen is not blank. Any
    // other class throws.
    if ( aInstance.getClassName().equals("Rule-Declare-Expressions") )
    {
      ClipboardProperty expressionList = aInstance.getProperty(".pyExpressionList");
      Iterator i = expressionList.iterator();
      while ( i.hasNext() )
      {
        ClipboardPage page = ((ClipboardProperty)i.next()).getPageValue();
        setHTMLPurpose(page, "pyExpressionHTML", generateHTMLProperty(aInstance,page.getString("pyExpression")));
        if(page.getString("pyWhen").length()>0)
        setHTMLPurpose(page, "pyWhenHTML", generateHTMLProperty(aInstance,page.getString("pyWhen")));
      }
      ClipboardPage defaultPage = aInstance.getPage("pyDefaultExpression");
      setHTMLPurpose(defaultPage, "pyExpressionHTML", generateHTMLProperty(aInstance,defaultPage.getString(".pyExpression")));
    }
    else if ( aInstance.getClassName().equals("Rule-Declare-Constraints") )
    {
      ClipboardProperty expressionList = aInstance.getProperty(".pyConstraintList");
      Iterator i = expressionList.iterator();
      while ( i.hasNext() ){
        ClipboardPage page = ((ClipboardProperty)i.next()).getPageValue();
        setHTMLPurpose(page, "pyExpressionHTML", generateHTMLProperty(aInstance,page.getString("pyExpression")));
        if(page.getString("pyWhen").length()>0)
        setHTMLPurpose(page, "pyWhenHTML", generateHTMLProperty(aInstance,page.getString("pyWhen")));
      }
      
    }
    else {
      throw new InvalidParameterException(
            "aInstance is "+aInstance.getClassName(), 
            getClass().getName(),
            "createHTMLProperties", 
            "invalid class"); 
    }
  }
  
  private void setHTMLPurpose( ClipboardPage aPage, 
                               String        aPropertyName, 
                               String        aExpressionHTML ) 
  {
    aPage.putString(aPropertyName, aExpressionHTML);
    // Each HTML property is paired with its function and purpose properties. Any other property
    // name sets only the HTML value.
    if (aPropertyName.equals("pyExpressionHTML")){
    aPage.putString("pyExpressionFunction","{expression}");
    aPage.putString("pyExpressionPurpose","1FreeFormExpressionInteger");
    }
    else if (aPropertyName.equals("pyWhenHTML")){
    aPage.putString("pyWhenFunction","{expression}");
    aPage.putString("pyWhenPurpose","1FreeFormExpressionInteger");
    }
  }
  
  
  private String generateHTMLProperty( ClipboardPage aRulePage, 
                                       String        aExpression )
  {
    StringBuffer expressionBuffer = new StringBuffer();
    expressionBuffer.append("<TABLE> <TBODY> <TR> <TD><INPUT class=InputIntellisenseStyle id=expression ");
    expressionBuffer.append("onfocus=zUtil_SmartPromptFocusHandler() size=70 value='");
    // The expression is placed inside a single-quoted value attribute, so it is escaped first to
    // stop quotes or markup in it from ending the attribute.
    expressionBuffer.append(escapeHTMLAttribute(aExpression));
    expressionBuffer.append("' name=expression ISNS_POPUPTYPE=\"DIV\" ISNS_BASECLASS=\"pySmartPromptClass\" ");
    expressionBuffer.append("ISNS_CLASS=\"Rule-Obj-Property\" ISNS_FIELDTYPE=\"PROPERTY\" AUTOCOMPLETE=\"off\">");
    expressionBuffer.append("</TD> <TD><IMG class=$AI-SearchStyle style=\"CURSOR: hand\" ");
    expressionBuffer.append("onclick='zUtil_runSearchActivity(\"expression\", \"&amp;");
    expressionBuffer.append("pyActivity=@baseclass.BuildExpression&amp;pyClassName=[pySmartPromptClass]&amp;");
    expressionBuffer.append("pyExpression=[expression]&amp;expectedType=\", \"300px\", \"600px\");'");
    expressionBuffer.append("alt=Search src=\"");
    // The image path is the requestor's pxReqURI followed by pxHomeDirectory. The constructor
    // rejects blank values for both.
    expressionBuffer.append(mReqURI);
    expressionBuffer.append(mHomeDirectory);
    expressionBuffer.append("/images/rfsearch.gif\" border=0> </TD></TR></TBODY></TABLE>");
    return expressionBuffer.toString();
  }
  
  /*
   * Escape text for use inside a quoted HTML attribute value.
   */
  private static String escapeHTMLAttribute(String aText)
  {
    // A null input is returned as null rather than replaced with an empty string.
    if (aText == null)
    {
      return aText;
    }
    // The "&" replacement must come first; otherwise the "&" in the entities added by the later
    // replacements would be escaped again. For example, "<" would become "&amp;lt;".
    String text = StringUtils.replaceAll(aText, "&", "&amp;");
    text = StringUtils.replaceAll(text, "'", "&#39;");
    text = StringUtils.replaceAll(text, "\"", "&quot;");
    text = StringUtils.replaceAll(text, "<", "&lt;");
    text = StringUtils.replaceAll(text, ">", "&gt;");
    return text;
  }
  
  /*
   * Convert function calls from uppercase form to the new lowercase form.
  */
  private String convertFunctionCalls(String aExpressionText)
  {
    // Only the exact uppercase names followed by "(" are rewritten, for example "@MAX(.A,.B)"
    // becomes "@max(.A,.B)". Mixed-case or other function names are left as they are.
    String expressionText = StringUtils.replaceAll(aExpressionText,"@ABS(", "@abs(");
    expressionText = StringUtils.replaceAll(expressionText,"@AVERAGE(","@average(");
    expressionText = StringUtils.replaceAll(expressionText,"@CEIL(", "@ceil(");
    expressionText = StringUtils.replaceAll(expressionText, "@EXP(", "@exp(");
    expressionText = StringUtils.replaceAll(expressionText,"@FLOOR(", "@floor(");
    expressionText = StringUtils.replaceAll(expressionText,"@MAX(", "@max(");
    expressionText = StringUtils.replaceAll(expressionText,"@MEDIAN(", "@median(");
    expressionText = StringUtils.replaceAll(expressionText,"@MIN(", "@min(");
    expressionText = StringUtils.replaceAll(expressionText,"@MODE(", "@mode(");
    expressionText = StringUtils.replaceAll(expressionText,"@ROUND(", "@round(");
    expressionText = StringUtils.replaceAll(expressionText,"@SQR(", "@sqr(");
    // "@SQR(" does not match "@SQRT(" because of the following "(", so the order of these two
    // lines does not matter.
    expressionText = StringUtils.replaceAll(expressionText,"@SQRT(", "@sqrt(");
    expressionText = StringUtils.replaceAll(expressionText, "@STDEV(", "@stdev(");
    expressionText = StringUtils.replaceAll(expressionText,"@SUM(", "@sum(");
    expressionText = StringUtils.replaceAll(expressionText,"@WHEN(", "@when(");
    return expressionText;
  }
  
  /**
   * Private method to check whether we have the ruleset, deleting the existing
   * copy if we do, and validating the rule. Finally it saves the newInstance.
   * 
   * @param aNewPage The new instance to save.
   * @param aOnlyIfNew true if you want this method to fail if an instance 
   *      with the same name and class already exists.
   * @return true if the instance was saved, false otherwise.
   */
  private boolean saveNewInstance(ClipboardPage aNewPage, boolean aOnlyIfNew)
    throws DatabaseException
  {
    // NOTE: assumes that the rule page already contains pyRuleSet and
    //       pyRuleSetVersion properties
    RuleSetSpecificationImpl ruleset = null;   
    
    try {
      ruleset = RuleSetSpecificationImpl.getInstance( 
        aNewPage.getString("pyRuleSet"),
        aNewPage.getString("pyRuleSetVersion"));
    } catch (BadRulesetException bre) {
      // An unparsable ruleset or version makes the save silently return false; no message is added
      // to the page.
      return false;
    }
    Authorization authorization = (Authorization)mTools.getAuthorizationHandle();

    boolean rulesetAlreadyExisted = false;
    try
    {
      rulesetAlreadyExisted = 
          authorization.getRuleSets().isRulesetInList(ruleset);

      // The ruleset is added to the requestor's ruleset list only if it is absent, so that the
      // open, Validate activity and save below can work in it. If it cannot be added, an error is
      // logged and the save still goes ahead.
      if ( !rulesetAlreadyExisted )
      {
        ArrayList alTemp = new ArrayList();
        alTemp.add(ruleset.toString());
        if (!authorization.alterRuleSetList(0,alTemp))
        {
          oLog.error("Unable to add ruleset '" +
                ruleset.toString() + "' to authorization list.");
        }
      }
      // With mNoWrite set, nothing is opened, deleted or saved. The ruleset list is still changed,
      // and HTML building and validation still run, so a dry run reports the same invalid pages as
      // a real run.
      ClipboardPage existingPage = null;
      if ( !mNoWrite )
      {
        // An existing instance counts as the same rule only when pyClassName also matches. If it
        // matches and aOnlyIfNew is false, it is deleted only after the new page passes
        // validation, just before the new page is saved.
        existingPage = mTools.getDatabase().open(aNewPage, false);
        if ( existingPage != null &&
            aNewPage.getString("pyClassName").equals(existingPage.getString("pyClassName")) )
        {
          if ( aOnlyIfNew )
          {
            aNewPage.addMessage("InstanceAlreadyExists");
            return false;
          }
        }
        else
        {
          existingPage = null;
        }
      }
      
      // The HTML properties must exist before Validate runs, because they are part of the page the
      // activity checks.
      createHTMLProperties(aNewPage);
  
      // Validate the new page
      StringMap params = new HashStringMap();
      params.putString("pyClassName", aNewPage.getClassName());
      params.putString("pyActivityName","Validate");
      mTools.doActivity(params, aNewPage, null);
      // Any message on the page, including one left by earlier processing, counts as a validation
      // failure.
      if (aNewPage.hasMessages())
      {
        oLog.error("Page is invalid: " + aNewPage.getMessagesAll());
        return false;
      }
      if ( !mNoWrite )
      {
        if ( existingPage != null )
        {
          mTools.getDatabase().delete(existingPage, false);
        }
        mTools.getDatabase().save(aNewPage, true, false);
      }
      return true;
    }
    finally
    {
      // This runs whether the save succeeded, returned early or threw, so a ruleset added above
      // for this save does not stay on the authorization list afterwards. A ruleset that was
      // already listed is left alone.
      if ( !rulesetAlreadyExisted )
      {
        //remove the ruleset
        ArrayList alTemp = new ArrayList();
        alTemp.add(ruleset.toString());
        authorization.alterRuleSetList(2,alTemp);
      }
    }
  }

  
  public static void main(String[] args)
    throws Exception
  {
    // The arguments are joined with no separator, and each flag is found as a substring anywhere
    // in the result. Passing both -expressiononly and -constraintonly therefore converts nothing.
    String argString = "";
    for (int i = 0; i < args.length; i++) 
    {
      argString = argString + args[i];
    }
    
    boolean expressionOnly = argString.indexOf("-expressiononly") >= 0;
    boolean constraintOnly = argString.indexOf("-constraintonly") >= 0;
    boolean noWrite = argString.indexOf("-nowrite") >= 0;
    boolean onlyIfNew = argString.indexOf("-onlyifnew") >= 0;
    
    boolean bEngineOK = false;
    
    try 
    {
      int nStartResult = 
        ((EngineImpl)BelvaRex.getEngine()).
          startEngine(true, true, null, false);
      
      // Only start results 0 and 1 count as success; any other result, or an exception, stops the
      // run.
      bEngineOK = (nStartResult == 1 || nStartResult == 0); 
    } 
    catch (Throwable thr)
    {
      System.out.println(
        "Unable to Start BelvaRex: "  + thr.getMessage());
      thr.printStackTrace();
      bEngineOK = false;
    }
    
    if (!bEngineOK)
    {
      System.out.println("BelvaRex failed to start; not running test.");
      throw new PRRuntimeError("Unable to initialize BelvaRex");
    }

    PRThread mThread = 
      ((PRRequestorImpl)PREnvironment.borrowRequestor("APP")).getOrCreateThread("STANDARD");
    PRRequestor mRequestor = mThread.getRequestor();
    ((PRRequestorImpl)mRequestor).setDeleteTimeout(60000);

    ((PRThreadImpl)mThread).updateContext(null);
    // The converter runs in the initial context of a borrowed "APP" requestor's STANDARD thread.
    Executable mContext = Executable.getInitial((PRThreadImpl) mThread);
    
    DeclarativeConversionUtility dcu = 
      new DeclarativeConversionUtility (mContext, noWrite);

    // Expressions are converted before constraints when both run.
    if (!constraintOnly)
    {
      dcu.convertAllExpressionInstances(onlyIfNew);
    }
    
    if (!expressionOnly)
    {
      dcu.convertAllConstraintInstances(onlyIfNew);
    }

  }
}
