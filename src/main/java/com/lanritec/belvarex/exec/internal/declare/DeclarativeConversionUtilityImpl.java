package com.lanritec.belvarex.exec.internal.declare;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.DeclarativeConversionUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * DeclarativeConversionUtilityImpl
 * <p/>
 * Converts old-style Rule-Declare-Expression and Rule-Declare-Constraint instances into
 * Rule-Declare-Expressions and Rule-Declare-Constraints instances, lowercasing the old
 * function call names in their expressions.
 * The thread page must provide:
 * pxReqURI (cannot be blank)
 * pxHomeDirectory (cannot be blank)
 */
public final class DeclarativeConversionUtilityImpl implements DeclarativeConversionUtility {
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
      ModuleVersion.register("$Id: DeclarativeConversionUtilityImpl.java 0 2019-10-10 14:59:00Z - $");

  private static final LogHelper oLog = new LogHelper(DeclarativeConversionUtilityImpl.class);

  private final PublicAPI mTools;     // for access to exec
  private final boolean mNoWrite;     // whether to really run saves etc

  private String mReqURI; //these two parameters are needed for building the correct URLs
  private String mHomeDirectory; //built into the HTML generated for the expression

  public static boolean usingNewVersion() {
    return true;
  }

  public void convertAllConstraintInstances(boolean aOnlyIfNew)
      throws DatabaseException {
    convertAllInstances("Rule-Declare-Constraint", aOnlyIfNew);
  }

  public void convertAllExpressionInstances(boolean aOnlyIfNew)
      throws DatabaseException {
    convertAllInstances("Rule-Declare-Expression", aOnlyIfNew);
  }

  private void convertAllInstances(String aClassName, boolean aOnlyIfNew)
      throws DatabaseException {
    Database database = mTools.getDatabase();

    ClipboardPage listPage = mTools.getThread().createPage("Code-Pega-List", "");
    listPage.putString("pyObjClass", aClassName);
    listPage.putString("pyMaxRecords", "0"); // no limit on number of instances

    do {
      // The list call is repeated while pxMore is "true"; each pass is expected to extend
      // pxResults on the same page, so iteration starts only after the last batch.
      database.list(listPage, false);
    } while ("true".equalsIgnoreCase(listPage.getString("pxMore")));

    Iterator resultIterator = listPage.getProperty("pxResults").iterator();
    while (resultIterator.hasNext()) {
      ClipboardPage instancePage = ((ClipboardProperty)resultIterator.next()).getPageValue();

      try {
        if (aClassName.equals("Rule-Declare-Constraint")) {
          convertConstraintInstance(instancePage, aOnlyIfNew);
        } else if (aClassName.equals("Rule-Declare-Expression")) {
          convertExpressionInstance(instancePage, aOnlyIfNew);
        } else {
          throw new InvalidParameterException("aClassName = '" + aClassName + "'",
              "DeclarativeConversionUtility", "convertAllInstances",
              "");
        }
      } catch (Throwable t) {
        oLog.fatal("Error in conversion", t);
      }
    }
  }

  public ClipboardPage convertConstraintInstance(String aInstanceKey, boolean aOnlyIfNew)
      throws DatabaseException {
    return convertConstraintInstance(mTools.getDatabase().open(aInstanceKey, false), aOnlyIfNew);
  }

  public List convertExpressionInstance(String aInstanceKey, boolean aOnlyIfNew)
      throws DatabaseException {
    return convertExpressionInstance(mTools.getDatabase().open(aInstanceKey, false), aOnlyIfNew);
  }

  public ClipboardPage convertConstraintInstance(ClipboardPage aInstancePage, boolean aOnlyIfNew)
      throws DatabaseException{
    ClipboardPage newPage = mTools.getThread().createPage("Rule-Declare-Constraints", "");
    newPage.putAll(aInstancePage, (byte) 0);

    ClipboardProperty constraintList = newPage.getProperty(".pyConstraintList");
    Iterator constraintIter = constraintList.iterator();
    while (constraintIter.hasNext()) {
      // map over constraints node and convert the expression of each constraint found

      ClipboardPage constraintPage = ((ClipboardProperty)constraintIter.next()).getPageValue();

      // copy the node into a newly created page
      ClipboardPage newConstraintPage = mTools.getThread().createPage("Embed-Rule-Declare-Constraints", "");
      newConstraintPage.putAll(constraintPage, (byte) 0);

      // now change just the .pyExpression property.
      ClipboardProperty pyExpression = newConstraintPage.getProperty(".pyExpression");

      String currentExpression = pyExpression.getStringValue();

      String currentTarget = newConstraintPage.getString("pyTargetProperty");
      // The target property is prefixed to the old expression, so a target ".A" with expression "
      // > 5" becomes ".A > 5" before the function names are lowercased.
      currentExpression = currentTarget + currentExpression;

      // if constraint type is ISNOT, enclose existing expression in !()
      String constraintType = newConstraintPage.getString("pyConstraintType");
      // A blank constraint type compares unequal and is left as is; only "ISNOT" wraps the whole
      // joined text, e.g. "!(.A > 5)".
      if (constraintType.equals("ISNOT")) {
        currentExpression = "!(" + currentExpression + ")";
      }

      pyExpression.setValue(convertFunctionCalls(currentExpression));

      // The edited copy overwrites the entry in the list of newPage, so the saved constraints page
      // carries the converted expressions.
      constraintPage.replace(newConstraintPage);
    }

    // The page is returned even when the save was skipped or failed validation; callers see that
    // only through messages on the page or the log.
    saveNewInstance(newPage, aOnlyIfNew);
    return newPage;
  }

  /**
   * One old expression rule can yield several new instances, one per list entry; entries whose
   * target starts with "//" yield none.
   */
  public List convertExpressionInstance(ClipboardPage aInstance, boolean aOnlyIfNew)
      throws DatabaseException {
    List newInstancePages = new LinkedList();

    // get various properties common to all instances from the old page
    String pyPageContext = aInstance.getString(".pyPageContext");
    String pyPageContextClass = aInstance.getString(".pyPageContextClass");
    String pyClassName = aInstance.getString(".pyClassName");
    String pyUsage = aInstance.getString("pyUsage");
    String pyDescription = aInstance.getString("pyDescription");
    String pyRuleSet = aInstance.getString("pyRuleSet");
    String pyRuleSetVersion = aInstance.getString("pyRuleSetVersion");
    String pyLabel = aInstance.getString("pyLabel");
    String pxUpdateDateTime = aInstance.getString("pxUpdateDateTime");
    ClipboardProperty pyPagesAndClasses = aInstance.getProperty(".pyPagesAndClasses");

    // map through embedded list and make a new instance for each entry not targetting //
    ClipboardProperty pyExpressionList = aInstance.getProperty(".pyExpressionList");
    Iterator exprIter = pyExpressionList.iterator();
    while (exprIter.hasNext()) {
      ClipboardPage oldExpr = ((ClipboardProperty)exprIter.next()).getPageValue();
      // Entries whose target starts with "//" are skipped and produce no new instance.
      if(oldExpr.getString("pyTargetProperty").startsWith("//")) {
        continue;
      }

      // now create the new instance and apply various properties
      ClipboardPage newPage = mTools.getThread().createPage("Rule-Declare-Expressions", "");
      // Defaults are applied first so the values copied from the old rule below overwrite any
      // model default for the same property.
      mTools.applyModel(newPage, null, "pyDefault");
      newPage.putString("pyPageContext", pyPageContext);
      newPage.putString("pyPageContextClass", pyPageContextClass);
      newPage.putString("pyClassName", pyClassName);

      newPage.putString("pyUsage", pyUsage);
      newPage.putString("pyDescription", pyDescription);
      newPage.putString("pyRuleSet", pyRuleSet);
      newPage.putString("pyRuleSetVersion", pyRuleSetVersion);
      newPage.putString("pyLabel", pyLabel);
      newPage.putString("pxUpdateDateTime", pxUpdateDateTime);
      newPage.putString("pyTargetProperty", oldExpr.getString("pyTargetProperty"));

      // The same pages-and-classes property from the old rule is put on every new instance built
      // from it.
      newPage.put("pyPagesAndClasses", pyPagesAndClasses);

      ClipboardPage defaultExpr = mTools.getThread().createPage("Embed-Rule-Declare-Expressions", "");
      defaultExpr.putString(".pyExpression", convertFunctionCalls(oldExpr.getString(".pyExpression")));
      // An empty expression type falls back to "EQUALS".
      defaultExpr.putString(".pyExpressionType", oldExpr.getString(".pyExpressionType").length() > 0
          ? oldExpr.getString(".pyExpressionType") : "EQUALS");
      defaultExpr.putString(".pyGeneratedActivity", oldExpr.getString(".pyGeneratedActivity"));

      // Each new instance holds exactly one default expression and no .pyExpressionList entries of
      // its own.
      newPage.getProperty(".pyDefaultExpression").setValue(defaultExpr);

      saveNewInstance(newPage, aOnlyIfNew);
      newInstancePages.add(newPage);
    }

    return newInstancePages;
  }

  /** createHTMLProperties
   * If the page is Rule-Declare-Expressions or Rule-Declare-Constraints
   * create and properly tag HTML* properties in the page.
   * @param aInstance
   */
  private void createHTMLProperties(ClipboardPage aInstance) {
    // Only the two new class names are accepted; any other class throws, which saveNewInstance
    // does not catch.
    if (aInstance.getClassName().equals("Rule-Declare-Expressions")) {
      // find .pyExpressionList and .pyDefaultExpression list entries
      // if pyWhen is nonempty, make HTML version for pyWhen
      ClipboardPage page;
      ClipboardProperty expressionList = aInstance.getProperty(".pyExpressionList");
      Iterator expressionIter = expressionList.iterator();
      while (expressionIter.hasNext()) {
        page = ((ClipboardProperty)expressionIter.next()).getPageValue();
        setHTMLPurpose(page, "pyExpressionHTML", generateHTMLProperty(aInstance, page.getString("pyExpression")));
        // The when HTML and its purpose are written only when pyWhen is non-empty; the expression
        // HTML is always written.
        if (page.getString("pyWhen").length() > 0) {
          setHTMLPurpose(page, "pyWhenHTML", generateHTMLProperty(aInstance, page.getString("pyWhen")));
        }
      }
      ClipboardPage defaultPage = aInstance.getPage("pyDefaultExpression");
      setHTMLPurpose(defaultPage, "pyExpressionHTML", generateHTMLProperty(aInstance, defaultPage.getString(".pyExpression")));
    }
    else if (aInstance.getClassName().equals("Rule-Declare-Constraints")) {
      // find .pyConstraintList entries
      // if pyWhen is nonempty, make HTML version for pyWhen
      ClipboardPage page;
      ClipboardProperty expressionList = aInstance.getProperty(".pyConstraintList");
      Iterator expressionIter = expressionList.iterator();
      while (expressionIter.hasNext()) {
        page = ((ClipboardProperty)expressionIter.next()).getPageValue();
        setHTMLPurpose(page, "pyExpressionHTML", generateHTMLProperty(aInstance, page.getString("pyExpression")));
        if (page.getString("pyWhen").length() > 0) {
          setHTMLPurpose(page, "pyWhenHTML", generateHTMLProperty(aInstance, page.getString("pyWhen")));
        }
      }
    }
    else {
      throw new InvalidParameterException("aInstance is " + aInstance.getClassName(), this.getClass().getName(), "createHTMLProperties", "invalid class");
    }
  }

  /** setHTMLPurpose
   * Set the correct purpose for pyExpressionHTML and PyWhenHTMLproperties in both Rule-Declare-Expressions and Rule-Declare-Constraints
   * @param aPage
   * @param aPropertyName
   * @param aExpressionHTML
   */
  private void setHTMLPurpose(ClipboardPage aPage, String aPropertyName, String aExpressionHTML) {
    aPage.putString(aPropertyName, aExpressionHTML);
    if (aPropertyName.equals("pyExpressionHTML")) {
      // The function and purpose values are set together with the HTML so the rule form treats
      // each field as a free-form expression.
      aPage.putString("pyExpressionFunction", "{expression}");
      aPage.putString("pyExpressionPurpose", "1FreeFormExpressionInteger");
    }
    else if (aPropertyName.equals("pyWhenHTML")) {
      aPage.putString("pyWhenFunction", "{expression}");
      aPage.putString("pyWhenPurpose", "1FreeFormExpressionInteger");
    }
  }

  /**
   * Generates the SmartPrompt input and search icon HTML for an expression,
   * to be saved for display on the rule form.
   *
   * @param aRulePage
   * @param aExpression
   */
  private String generateHTMLProperty(ClipboardPage aRulePage, String aExpression) {
    StringBuilder expressionBuffer = new StringBuilder();
    // The expression is entity-encoded because it is placed inside a single-quoted value
    // attribute; the request URI and home directory are appended as they stand.
    expressionBuffer.append("<TABLE> <TBODY> <TR> <TD><INPUT class=InputIntellisenseStyle id=expression ")
        .append("onfocus=zUtil_SmartPromptFocusHandler() size=70 value='").append(encodeAttributeValue(aExpression))
        .append("' name=expression ISNS_POPUPTYPE=\"DIV\" ISNS_BASECLASS=\"pySmartPromptClass\" ")
        .append("ISNS_CLASS=\"Rule-Obj-Property\" ISNS_FIELDTYPE=\"PROPERTY\" AUTOCOMPLETE=\"off\">")
        .append("</TD> <TD><IMG class=$AI-SearchStyle style=\"CURSOR: hand\" ")
        .append("onclick='zUtil_runSearchActivity(\"expression\", \"&amp;")
        .append("pyActivity=@baseclass.BuildExpression&amp;pyClassName=[pySmartPromptClass]")
        .append("&amp;pyExpression=[expression]&amp;expectedType=\", \"300px\", \"600px\");'")
        .append("alt=Search src=\"").append(mReqURI).append(mHomeDirectory)
        .append("/images/rfsearch.gif\" border=0> </TD></TR></TBODY></TABLE>");
    return expressionBuffer.toString();
  }

  /**
   * Encodes text for use inside a quoted HTML attribute value.
   * @param aText plain text
   * @return the text with HTML special characters replaced by entities
   */
  private static String encodeAttributeValue(String aText) {
    // A null expression encodes to an empty string, which gives an empty input value.
    if (aText == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(aText.length());
    for (int i = 0; i < aText.length(); i++) {
      char c = aText.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** convertFunctionCalls
   * Replace all old function calls (uppercase names) with new one (lowercase names)
   * @param aExpressionText
   * @return String new expression text
   */
  private String convertFunctionCalls(String aExpressionText) {
    // Matching is exact and case-sensitive, and the opening parenthesis is part of the match, so
    // "@Abs(" or "@ABS (" stay unchanged. The order of the replacements does not matter because no
    // replaced name is a prefix of another followed by "(".
    String expressionText = StringUtils.replaceAll(aExpressionText, "@ABS(", "@abs(");
    expressionText = StringUtils.replaceAll(expressionText, "@AVERAGE(", "@average(");
    expressionText = StringUtils.replaceAll(expressionText, "@CEIL(", "@ceil(");
    expressionText = StringUtils.replaceAll(expressionText, "@EXP(", "@exp(");
    expressionText = StringUtils.replaceAll(expressionText, "@FLOOR(", "@floor(");
    expressionText = StringUtils.replaceAll(expressionText, "@MAX(", "@max(");
    expressionText = StringUtils.replaceAll(expressionText, "@MEDIAN(", "@median(");
    expressionText = StringUtils.replaceAll(expressionText, "@MIN(", "@min(");
    expressionText = StringUtils.replaceAll(expressionText, "@MODE(", "@mode(");
    expressionText = StringUtils.replaceAll(expressionText, "@ROUND(", "@round(");
    expressionText = StringUtils.replaceAll(expressionText, "@SQR(", "@sqr(");
    expressionText = StringUtils.replaceAll(expressionText, "@SQRT(", "@sqrt(");
    expressionText = StringUtils.replaceAll(expressionText, "@STDEV(", "@stdev(");
    expressionText = StringUtils.replaceAll(expressionText, "@SUM(", "@sum(");
    expressionText = StringUtils.replaceAll(expressionText, "@WHEN(", "@when(");
    return expressionText;
  }

  private boolean saveNewInstance(ClipboardPage aNewPage, boolean aOnlyIfNew) throws DatabaseException {
    RuleSetSpecification ruleset = null;
    try {
      // A ruleset or version that cannot be resolved makes the save return false before the
      // authorization list is touched, so the finally block never sees a null ruleset.
      ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(
          aNewPage.getString("pyRuleSet"),
          aNewPage.getString("pyRuleSetVersion"));
    }
    catch (BadRulesetException bre) {
      return false;
    }

    IAuthorization authorization = (IAuthorization)mTools.getAuthorizationHandle();
    boolean rulesetAlreadyExisted = false;

    try {
      // if rulset is not already in our authorization list, add it
      rulesetAlreadyExisted = authorization.getRuleSets().containsIncludingRuleset(ruleset);
      // The ruleset is added temporarily so the open, validate and save below can act in that
      // ruleset; the finally block removes it again only when it was added here.
      if (!rulesetAlreadyExisted) {
        ArrayList alTemp = new ArrayList();
        alTemp.add(ruleset.toString());
        // A failed add is only logged; the conversion still goes on and may then fail validation
        // or the save.
        if (!authorization.alterRuleSetList(0, alTemp)) {
          oLog.error("Unable to add ruleset '" + ruleset.toString() + "' to authorization list.");
        }
      }

      // when writing, check whether the instance already exists
      ClipboardPage deletedPage = null;
      if (!mNoWrite) {
        ClipboardPage existingPage = null;
        // An existing instance counts only when its pyClassName matches; under -nowrite this check
        // is skipped, so nothing is deleted.
        existingPage = mTools.getDatabase().open(aNewPage, false);
        if (existingPage != null && aNewPage.getString("pyClassName").equals(existingPage.getString("pyClassName"))) {
          if (aOnlyIfNew) { // no need to convert because the new instance already exists
            aNewPage.addMessage("InstanceAlreadyExists");
            return false;
          } else {
            // delete the existing instance; it is saved again if the new one proves invalid
            mTools.getDatabase().delete(existingPage, false);
            deletedPage = existingPage;
          }
        }
      }

      //generate HTML properties from the new page data
      createHTMLProperties(aNewPage);

      // now save this new instance. first validate it.
      StringMap params = new HashStringMap();
      params.putString("pyClassName", aNewPage.getClassName());
      params.putString("pyActivityName", "Validate");
      // The Validate activity of the new class reports problems as messages on the page; any
      // message prevents the save.
      mTools.doActivity(params, aNewPage, null);

      if (!aNewPage.hasMessages()) {
        if (!mNoWrite) {
          // With -nowrite, validation still runs and true is returned, but nothing is written.
          mTools.getDatabase().save(aNewPage, true, false);
        }
        return true;
      } else {
        oLog.error("Page is invalid: " + aNewPage.getMessagesAll());
        if (deletedPage != null) {
          mTools.getDatabase().save(deletedPage, true, false);
        }
        return false;
      }
    } finally {
      if (!rulesetAlreadyExisted) {
        ArrayList alTemp = new ArrayList();
        alTemp.add(ruleset.toString());
        authorization.alterRuleSetList(2, alTemp);
      }
    }
  }

  /**
   * standalone calling method. Takes command-line parameters to start up engine and convert
   * all instances of an old class (expression or constraint) to the new class (expressions or
   * constraints), as appropriate.
   * @param args Valid parameters are:
   * optional -constraintonly to exclude old Rule-Declare-Expression instances from conversion
   * optional -expressiononly to exclude old Rule-Declare-Constraint instances from conversion
   * optional -onlyifnew to skip instances that already exist with the same class name
   * optional -nowrite to skip writing the instance to database
   */
  public static void main(String[] args) throws Exception {
    // The arguments are joined with no separator and searched by substring, so flag order and
    // spacing do not matter.
    String argString = "";
    for (int index = 0; ; index++) {
      if (index >= args.length) break;
      argString += args[index];
    }
    // Passing both -expressiononly and -constraintonly converts nothing.
    boolean expressionOnly = argString.indexOf("-expressiononly") >= 0;
    boolean constraintOnly = argString.indexOf("-constraintonly") >= 0;
    boolean noWrite = argString.indexOf("-nowrite") >= 0;
    boolean onlyIfNew = argString.indexOf("-onlyifnew") >= 0;

    boolean bEngineOK = false;

    try {
      int nStartResult = BelvaRex.getEngine().startEngine();
      // Received no exception, check the start result
      bEngineOK = (nStartResult == 1 || nStartResult == 0);
    } catch (Throwable thr) {
      System.out.println("Unable to Start BelvaRex: " + thr.getMessage());
      oLog.error(thr);
      bEngineOK = false;
    }

    if (!bEngineOK) {
      System.out.println("BelvaRex failed to start; not running test.");
      throw new PRRuntimeError("Unable to initialize BelvaRex");
    }

    // Get the Thread: the node's own requestor runs the job as an authenticated one (as the engine's
    // own requestors do), and the job's thread is made after that, so that the thread takes the access
    // group's home directory, which only an authenticated requestor's thread gets.
    IPRRequestor appRequestor = (IPRRequestor)PREngineProvider.getSession().borrowRequestor("APP");
    appRequestor.getAuthentication().setUserAuthenticated(true);
    PRThread mThread = appRequestor.getOrCreateThread("DeclarativeConversion");
    // the job's thread is the current one, which the declarative checks of a converted rule ask for
    ThreadContainer.put(mThread);
    PRRequestor mRequestor = mThread.getRequestor();
    ((IPRRequestor)mRequestor).setDeleteTimeout(60000);

    // Set the Context
    ((IPRThread)mThread).updateContext(null);
    IExecutable mContext = PREngineProvider.getSession().getInitialExecutable((IPRThread)mThread);
    // The constructor throws if the thread page lacks pxReqURI or pxHomeDirectory, because both go
    // into every generated search-icon URL.
    DeclarativeConversionUtilityImpl dcu = new DeclarativeConversionUtilityImpl(mContext, noWrite);

    if (!constraintOnly) {
      // Expressions are converted before constraints when both run.
      dcu.convertAllExpressionInstances(onlyIfNew);
    }

    if (!expressionOnly) {
      dcu.convertAllConstraintInstances(onlyIfNew);
    }
  }

  /**
   * Constructor called to handle specific conversion needs given a running system (via exec).
   * pxReqURI and pxHomeDirectory must already be set on the thread page.
   * @param aTools Tools access to initial executable
   * @param aNoWrite if true, no database writes will be performed (create log only); if false,
   * new instances will be written out
   */
  public DeclarativeConversionUtilityImpl(PublicAPI aTools, boolean aNoWrite) {
    mTools = aTools;
    mNoWrite = aNoWrite;

    // fetch from the thread page the URI and home directory so correct urls can
    // be constructed and put into HTML properties
    ClipboardPage cpThreadPage = mTools.getThread().getThreadPage();
    mReqURI = cpThreadPage.getString("pxReqURI");
    // A blank value is rejected here rather than producing broken image URLs later.
    if (mReqURI.length() == 0) {
      throw new InvalidParameterException("pxRequestor.pxReqURI", this.getClass().getName(), "DeclarativeConversionUtility()", "cannot be blank");
    }
    mHomeDirectory = cpThreadPage.getString("pxHomeDirectory");
    if (mHomeDirectory.length() == 0) {
      throw new InvalidParameterException("pxRequestor.pxHomeDirectory", this.getClass().getName(), "DeclarativeConversionUtility()", "cannot be blank");
    }
  }

}
