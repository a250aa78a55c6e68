/*
 * Generates Java source text for the methods of one stage by appending code through a
 * FirstUseAssembler, naming each method from the stage identifier plus the circumstance suffix.
 * getStageIdentifier and getFlowIdentifier assign PRIM/ALT/FLOW identifiers from counters and
 * write them back to the clipboard pages, so every later call for the same stage or process
 * returns the same identifier. This lets method names emitted by one generator, such as the
 * per-flow _start and _end methods from processMethods, match the calls emitted by
 * startStageProcesses and onProcessEnd. In edit mode the generators also open the flow, when and
 * service level rules they refer to, and attach not-found or database messages to the source
 * properties. isLiteral, isDouble, isInteger and formatAsJavaAndHTMLString are text helpers used
 * while deciding how to emit conditions and values.
 */
package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * <p>
 * Methods to generate the code for a stage in first-use assembly.
 * </p>
 * 
 */

public class FUAStageMethods
{

  private static final String VERSION = ModuleVersion.register("$Id: FUAStageMethods.java 168510 2015-12-21 09:05:03Z devuser $");
  /**
   * Used by getOptionalProcessList and evaluateWhen to log a DatabaseException raised while
   * opening a rule in edit mode; generation then continues.
   */
  private static final LogHelper oLog = new LogHelper(FUAStageMethods.class);

  /**
   * Get the Stage identifier from the clipboard, if it is present
   * else we should find it.
   * @param fua the first use assembler
   * @param pgStage the stage page.
   * @return the stage identifier
   */

  public static String getStageIdentifier(FirstUseAssembler fua, ClipboardPage pgStage)
  {
    // getIfPresent yields null when the stage has no pyStageID, and a null or empty value sends
    // the method down the branch that assigns a new identifier.
    ClipboardProperty cpStageID = pgStage.getIfPresent(".pyStageID");
    ClipboardPage cpRulePage = fua.getDefinition();
    String strStageID = "";
    //
    // A stage rule uses its purpose as the stage ID.
    //
    if (cpRulePage.getString(".pxObjClass").equals("Rule-Obj-Stage"))
    {
      // For a stage rule the purpose always wins, even over a stored pyStageID, and it is still
      // written back to the stage page at the end.
      strStageID = cpRulePage.getString(".pyPurpose");
    }
    else if ((cpStageID == null) || ("".equals(cpStageID.getStringValue())))
    {
      ClipboardProperty cpMaxID = null;
      ClipboardProperty cpStage = pgStage.getParentProperty();
      // The stage page's parent property is its list entry, and that entry's parent property is
      // the stage list itself; a list named pyAlternateStages selects the ALT prefix and the
      // pyAltStageIDMax counter, any other list the PRIM prefix and pyStageIDMax.
      boolean isAlternate = cpStage.getParentProperty().getName().equals("pyAlternateStages");
      String nameRoot = "";
      int stageIDint = 1;
      if (isAlternate)
      {
        cpMaxID = cpRulePage.getProperty(".pyAltStageIDMax");
        nameRoot = "ALT";
      }
      else
      {
        cpMaxID = cpRulePage.getProperty(".pyStageIDMax");
        nameRoot = "PRIM";
      }
      // The counter holds the last number handed out as text, so the new number is one higher:
      // pyStageIDMax "3" gives PRIM4, while an empty counter gives PRIM1. Non-numeric counter text
      // makes Integer.parseInt throw NumberFormatException.
      if ((cpMaxID != null) && !"".equals(cpMaxID.getStringValue()))
      {
        String strMaxID = cpMaxID.getStringValue();
        if (!strMaxID.equals(""))
        {
          int curMaxID = Integer.parseInt(strMaxID);
          stageIDint = curMaxID + 1;
        }
      }
      else
      {
        stageIDint = 1;
      }
      strStageID = nameRoot + stageIDint;
      // Writing the new number back means the next stage without an identifier in the same list
      // gets the following number, e.g. PRIM4 then PRIM5.
      cpMaxID.setValue(Integer.toString(stageIDint));
    }
    else
    {
      strStageID = cpStageID.getStringValue();
    }
    // Storing the identifier on the stage page makes every later call for this stage (from
    // validateStage, startStageProcesses, processMethods and the others) take the stored-value
    // branch and return the same string, so generated method names agree.
    pgStage.putString(".pyStageID", strStageID);
    return strStageID;
  }

  /**
   * Get the flow identifier from the flow
   * @param pgProcess the flow process page
   * @return the flow identifier
   */

  public static String getFlowIdentifier(ClipboardPage pgProcess)
  {
    // An existing pxFlowID is returned unchanged; startStageProcesses, processMethods and
    // onProcessEnd all call this for the same processes and rely on getting identical IDs.
    if (pgProcess.getIfPresent(".pxFlowID") != null)
    {
      return pgProcess.getString(".pxFlowID");
    }
    // The flow counter lives on the stage: the process page's parent property is its pyProcesses
    // entry, whose parent page is the stage that owns the list.
    ClipboardPage currentStage = pgProcess.getParentProperty().getParentPage();
    ClipboardProperty cpMaxID = currentStage.getProperty(".pxFlowIDMax");
    String nextID = "";
    int nextIDint = 1;
    // A missing or empty counter starts numbering at 1; otherwise the stored number plus one is
    // used, so pxFlowIDMax "2" yields FLOW3 and the counter becomes "3".
    if (cpMaxID != null)
    {
      String strMaxID = cpMaxID.getStringValue();
      if (!"".equals(strMaxID))
      {
        int curMaxID = Integer.parseInt(strMaxID);
        nextIDint = curMaxID + 1;
      }
    }
    else
    {
      nextIDint = 1;
    }
    nextID = "FLOW" + nextIDint;
    // Both the stage counter and the process's own pxFlowID are stored, so the next call for this
    // process returns early and the next new process gets the following number.
    currentStage.putString(".pxFlowIDMax", Integer.toString(nextIDint));
    pgProcess.putString(".pxFlowID", nextID);
    return nextID;
  }

  /**
   * Generate the method that builds the list of the stage's processes
   * @param fua the first use assembler
   * @param pgStage the stage page.
   * @param strCircumSuffix the circumstance suffix to append to method names related to the stage.
   */

  public static void getStageProcessList(FirstUseAssembler fua, ClipboardPage pgStage,
          String strCircumSuffix, String stageID, String stageLabel)
  {
    // The stageID argument is replaced by the stored or newly assigned identifier, so the
    // generated method is named e.g. PRIM1_getStageProcessList plus the suffix; stageLabel is not
    // read.
    stageID = getStageIdentifier(fua, pgStage);
    fua.addCode("	private void " + stageID + "_getStageProcessList"
            + strCircumSuffix + "() {\n");
    ClipboardProperty cpProcesses = pgStage.getIfPresent(".pyProcesses");
    // With no processes only the empty method shell is emitted by the closing lines below.
    if ((cpProcesses != null) && (cpProcesses.size() > 0)) {
      boolean isEditing = fua.isEditing();
      // The generated method creates a list page named by the pyProcessPageName parameter and
      // fills its pxResults with one embedded page per process.
      fua.addCode("		String pageName = tools.getParamValue(\"pyProcessPageName\");\n");
      fua.addCode("		ClipboardPage pyProcessPage = tools.createPage(\"Code-Pega-List\", pageName);\n");
      fua.addCode("		pyProcessPage.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");
      fua.addCode("		ClipboardProperty pxResults = pyProcessPage.getProperty(\".pxResults\");\n");
      fua.addCode("		ClipboardPage pgStageProcess;\n");
      Iterator it = cpProcesses.iterator();
      String processName;
      String processID;
      String processWhen;
      StringMap noteKeys;
      String className;
      // An instance of ClipboardPage representing the current rule's
      // definition. This rule could be a class, or a stage.
      ClipboardPage pgRulePage = fua.getDefinition();
      ClipboardPage flowInstance;
      // For a blocked rule neither the edit-mode lookup nor the stored label is used, so every
      // flow label stays empty.
      boolean bIsBlocked = pgRulePage.getString("pyRuleAvailable")
              .equals("Blocked");
      className = pgRulePage.getString("pyClassName");
      // Entries with an empty pyFlowName emit nothing; pxFlowID is read as stored here rather than
      // assigned through getFlowIdentifier.
      while (it.hasNext()) {
        ClipboardProperty cpProcess = (ClipboardProperty) it.next();
        ClipboardPage pgProcess = cpProcess.getPageValue();
        processName = pgProcess.getString(".pyFlowName");
        processID = pgProcess.getString(".pxFlowID");
        String flowLabel = "";
        if (!processName.equals("")) {
          noteKeys = new HashStringMap();
          // In edit mode the flow rule is opened by class name and flow type to fetch its label; a
          // missing rule or a DatabaseException becomes a message on the process's pyFlowName
          // property instead of stopping generation.
          if (isEditing && !bIsBlocked) {
            // Get the flow rule when in edit mode to obtain the flow rule
            // label.
            noteKeys.putString("pxObjClass", "Rule-Obj-Flow");
            noteKeys.putString("pyClassName", className);
            noteKeys.putString("pyFlowType", processName);
            try {
              flowInstance = fua.openRule(noteKeys, false);
              if (flowInstance == null) {
                String errMessage = "Database-Instance-NotFound\tRule-Obj-Flow "
                        + noteKeys.getString("pyClassName")
                        + "."
                        + noteKeys.getString("pyFlowType");
                pgProcess.getProperty(".pyFlowName").addMessage(errMessage);
              } else {
                flowLabel = flowInstance.getString(".pyLabel");
                // Put the embedded flow rule's label in the embedded flow.
                pgProcess.putString("pyLabel", flowLabel);
              }
            } catch (DatabaseException ex) {
              pgProcess.getProperty(".pyFlowName").addMessage(ex.getMessage());
            }
          } else if(!bIsBlocked) {
            flowLabel = pgProcess.getString("pyLabel");
          }
          // The label is escaped because it is pasted inside a Java string literal in the
          // generated code; the other values below are pasted as they are.
          flowLabel = StringUtils.escapeIntoJavaString(flowLabel);
          processWhen = pgProcess.getString(".pyStartWhen");
          fua.addCode("		pgStageProcess = tools.createPage(\"Embed-StageProcess\", \"\");\n");
          fua.addCode("		pgStageProcess.putString(\"pyFlowName\", \""
                  + processName + "\");\n");
          fua.addCode("		pgStageProcess.putString(\"pxFlowID\", \""
                  + processID + "\");\n");
          // The start-when text goes through formatAsJavaAndHTMLString, which escapes unescaped
          // double quotes and HTML-encodes <, > and &.
          fua.addCode("		pgStageProcess.putString(\"pyStartWhen\", \""
                  + formatAsJavaAndHTMLString(processWhen) + "\");\n");
          fua.addCode("		pgStageProcess.putString(\"pyLabel\", \""
                  + flowLabel + "\");\n");
          String startType = pgProcess.getString(".pyStartType");
          String launchOnReEntry = pgProcess.getString(".pyLaunchOnReentry");
          String stepSLA = pgProcess.getString(".pyStepSLA");
          fua.addCode("		pgStageProcess.putString(\"pyStartType\", \""
                  + startType + "\");\n");
          fua.addCode("		pgStageProcess.putString(\"pyLaunchOnReentry\", \""
                  + launchOnReEntry + "\");\n");
          fua.addCode("		pgStageProcess.putString(\"pyStepSLA\", \""
                  + stepSLA + "\");\n");
          fua.addCode("		pxResults.add(pgStageProcess);\n");
        }
      }
      // The generated code sets pxResultCount to the number of pages it actually added to
      // pxResults.
      fua.addCode("		pyProcessPage.getProperty(\".pxResultCount\").setValue(pyProcessPage.getProperty(\".pxResults\").size());\n");
    }
    // The closing brace and blank line are emitted in every case, so the generated method is
    // complete even when empty.
    fua.addCode("	}\n");
    fua.addCode("	\n");
  }

  /**
   * Identifies if a string is a literal
   */

  public static boolean isLiteral(String strInput)
  {
    // Input is trimmed first, so whitespace-only text counts as empty and is a literal. The checks
    // below run in order and the first matching rule decides the result.
    strInput = strInput.trim();
    int len = strInput.length();
    if (len == 0)
    {
      return true;
    }
    // A fully quoted value is a literal unless an inner quote ends the string early. Example:
    // "\"abc\"" has no inner quote and returns true, while "\"a\"b\"" leaves a"b, finds an
    // unescaped quote at index 1 that is not last, and returns false.
    if ((strInput.charAt(0) == '"') && (strInput.charAt(len - 1) == '"'))
    {
      String substr = strInput.substring(1, len - 1);
      int idx;
      while ((substr.length() > 0) && ((idx = substr.indexOf("\"")) >= 0))
      {
        // A quote at the start of the remaining text returns false; a later quote returns false
        // only when it is not preceded by a backslash and is not the last character. Example:
        // "\"a\\\"b\"" leaves a\"b, whose quote follows a backslash, so the loop continues with
        // "b" and returns true.
        if ((idx == 0) || ((idx > 0) && (substr.charAt(idx - 1) != '\\')) && (idx < substr.length() - 1))
        {
          return false;
        }
        // Scanning resumes after the quote just checked, so each inner quote is examined once.
        substr = substr.substring(idx + 1);
      }
      return true;
    }
    // The case-insensitive @baseclass test comes before the general @ test, so text containing
    // @baseclass counts as literal while any other text with @ does not.
    if (strInput.toLowerCase().indexOf("@baseclass") > -1)
    {
      return true;
    }
    if (strInput.indexOf("@") > -1)
    {
      return false;
    }
    if (strInput.indexOf("<current>") > -1)
    {
      return false;
    }
    if (strInput.indexOf("<current-value>") > -1)
    {
      return false;
    }
    // Text starting with +=, -=, *=, /= or %= followed by integer text, e.g. "+=5", is not a
    // literal; "+=a" fails isInteger and falls through to the later checks.
    if ((strInput.length() >= 2) && ((strInput.charAt(0) == '+') && (strInput.charAt(1) == '=') || (strInput.charAt(0) == '-') && (strInput.charAt(1) == '=') || (strInput.charAt(0) == '*') && (strInput.charAt(1) == '=') || (strInput.charAt(0) == '/') && (strInput.charAt(1) == '=') || (strInput.charAt(0) == '%') && (strInput.charAt(1) == '=')))
    {
      String subStr = strInput.substring(2);
      if (isInteger(subStr))
      {
        return false;
      }
    }
    // Text with a dot and a " GMT" occurring after that dot counts as a literal.
    if ((strInput.indexOf(".") != -1) && (strInput.lastIndexOf(" GMT") > -1) && (strInput.lastIndexOf(" GMT") > strInput.indexOf(".")))
    {
      return true;
    }
    // Text without a dot, such as a plain rule name, is a literal; dotted text is a literal only
    // when it parses as a double, so "1.5" gives true and ".pyStatus" gives false.
    if (strInput.indexOf(".") == -1)
    {
      return true;
    }
    if (isDouble(strInput))
    {
      return true;
    }
    return false;
  }

  /**
   * Determines if the specified string is a double
   *
   * @param strInput
   * @return true if the String is a Double, false if not
   */
  public static boolean isDouble(String strInput)
  {
    // Null yields false instead of an exception; any text Double accepts, including forms like
    // "1e3", yields true.
    if (strInput == null)
      return false;
    try
    {
      new Double(strInput).doubleValue();
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  /**
   * Determines if the specified string is a integer
   *
   * @param strInput
   * @return true if the String is a integer, false if not
   */
  public static boolean isInteger(String strInput)
  {
    // Integer parsing accepts an optional sign and decimal digits within int range, so text with
    // spaces or a value beyond int range yields false.
    if (strInput == null)
      return false;
    try
    {
      new Integer(strInput).intValue();
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  /*
   * Need to make sure there are no ampersand, less than, greater than, or double-quote
   * characters in the string. If there are, we will translate to the appropriate
   * Java constant and HTML.
   */

  public static String formatAsJavaAndHTMLString(String aExpression)
  {
    // The builder comes from a pooled factory with 64 characters of headroom for escapes; a null
    // aExpression throws at length().
    StringBuilder fixMessage = StringBuilderFactory.acquire(aExpression.length() + 64);
    char[] msgChars = aExpression.toCharArray();

    char ch;
    int idx;
    for (idx = 0; idx < msgChars.length; ++idx)
    {
      ch = msgChars[idx];
      switch (ch)
      {
      case '"':
        // Only the character immediately before the quote is checked: a quote already preceded by
        // a backslash is kept as is, any other quote, including one at index 0, becomes \".
        // Example: a"b becomes a\"b, while a\"b is left unchanged.
        if (((idx > 0) && (msgChars[idx - 1] != '\\')) || (idx == 0))
        {
          fixMessage.append("\\\"");
        }
        else
        {
          fixMessage.append("\"");
        }
        break;
      // The three HTML-significant characters are replaced by entities; every other character,
      // including backslash, is copied through unchanged.
      case '<':
        fixMessage.append("&lt;");
        break;
      case '>':
        fixMessage.append("&gt;");
        break;
      case '&':
        fixMessage.append("&amp;");
        break;
      default:
        fixMessage.append(ch);
      } // switch
    }

    // The result is taken out as a String before the builder goes back to the factory, since the
    // released builder is no longer this method's to read.
    String result = fixMessage.substring(0, fixMessage.length());
    StringBuilderFactory.release(fixMessage);
    return result;
  }

  /**
   * Handle the optionalProcessList
   */

  public static void getOptionalProcessList(FirstUseAssembler fua,
          ClipboardPage pgStage, String strCircumSuffix, String stageID, String stageLabel)
  {
    // As in getStageProcessList, the passed stageID is replaced by the stage's stored or assigned
    // identifier, and stageLabel is not read.
    stageID = getStageIdentifier(fua, pgStage);
    boolean isEditing = fua.isEditing();
    // An instance of ClipboardPage representing the current rule's
    // definition. This rule could be a class, or a stage.
    ClipboardPage pgRulePage = fua.getDefinition();
    fua.addCode("	private void " + stageID + "_getOptionalProcessList"
            + strCircumSuffix + "() {\n");
    ClipboardProperty cpProcesses = pgStage.getIfPresent(".pyOptionalProcesses");
    if ((cpProcesses != null) && (cpProcesses.size() > 0)) {
      fua.addCode("		ClipboardPage pgOptionalProcess;\n");
      // myStepPage in the generated code is the primary page; the callWhen calls from evaluateWhen
      // and the flow security check both run against it.
      fua.addCode("	ClipboardPage myStepPage = tools.getPrimaryPage();\n");
      // whenResult is set for each process by evaluateWhen, evaluateExpression or the always/empty
      // branch below, and is then tested by the emitted if (whenResult).
      fua.addCode("		boolean whenResult;\n");
      fua.addCode("		String pageName = tools.getParamValue(\"pyOptionalProcessPageName\");\n");
      fua.addCode("		ClipboardPage pyProcessPage = tools.createPage(\"Code-Pega-List\", pageName);\n");
      fua.addCode("		pyProcessPage.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");
      fua.addCode("		ClipboardProperty pxResults = pyProcessPage.getProperty(\".pxResults\");\n");
      Iterator it = cpProcesses.iterator();
      String processName;
      String processWhen;
      String processWhenType;
      String processExpression;
      StringMap noteKeys;
      String className;
      while (it.hasNext()) {
        ClipboardProperty cpProcess = (ClipboardProperty) it.next();
        ClipboardPage pgProcess = cpProcess.getPageValue();
        processName = pgProcess.getString(".pyFlowName");
        if (!processName.equals("")) {
          noteKeys = new HashStringMap();
          className = pgRulePage.getString("pyClassName");
          // In edit mode the flow rule is opened by its keys; a DatabaseException is only logged
          // here, and the filled noteKeys map is passed on to evaluateWhen.
          if (isEditing) {
            // Build the keys of the flow rule
            noteKeys.putString("pxObjClass", "Rule-Obj-Flow");
            noteKeys.putString("pyClassName", className);
            noteKeys.putString("pyFlowType", processName);
            try {
              fua.openRule(noteKeys, false);
            } catch (DatabaseException ex) {
              oLog.error("Problem getting a flow rule " + processName, ex);
            }
          }
          processWhen = pgProcess.getString(".pyStartWhen");
          processExpression = pgProcess.getString(".pyExpressionToSkipOrAllow");
          processWhenType = pgProcess.getString(".pySkipOrAllowType");
          // pySkipOrAllowType is compared case-sensitively here against when, expression and
          // always, with an empty type treated like always.
          if ("when".equals(processWhenType)) {
            evaluateWhen(fua, isEditing, processName, noteKeys, className,
                    processWhen);
          } else if ("expression".equals(processWhenType)) {
            evaluateExpression(fua, pgProcess, processName, processExpression);
          } else if ("always".equals(processWhenType) || "".equals(processWhenType)) {
            fua.addCode("		whenResult = true;\n");
          }

          // For each process whose condition holds, the generated code runs the flow with
          // CheckFlowSecurity set to true, reads HasSecurity and pyLabel back from the parameter
          // page, and adds a flow page to pxResults only when HasSecurity is true;
          // RuleNotFoundException counts as no security.
          fua.addCode("		if (whenResult) {\n");
          fua.addCode("			// Call the flow to check security\n");
          fua.addCode("			boolean hasSecurity;\n");
          fua.addCode("			String pyLabel = \"\";\n");
          fua.addCode("			ParameterPage newParamsPage = new ParameterPage();\n");
          fua.addCode("			newParamsPage.putString(\"CheckFlowSecurity\", \"true\");\n");
          fua.addCode("			StringMap flow = new HashStringMap();\n");
          fua.addCode("			flow.putString(\"pxObjClass\", \"Rule-Obj-Flow\");\n");
          fua.addCode("			flow.putString(\"pyClassName\", myStepPage.getClassName());\n");
          // The flow name is quoted with StringUtils.quote for the key lookup, whereas the
          // generated pyFlowType value below embeds it inside quotes as it is.
          fua.addCode("			flow.putString(\"pyFlowType\", "
                  + StringUtils.quote(processName) + ");\n");
          fua.addCode("			try {\n");
          fua.addCode("				tools.doActivity(flow, myStepPage, newParamsPage);\n");
          fua.addCode("				hasSecurity = newParamsPage.getAsBoolean(\"HasSecurity\");\n");
          fua.addCode("				pyLabel = newParamsPage.getString(\"pyLabel\");\n");
          fua.addCode("			} catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException rnfe) {\n");
          fua.addCode("				hasSecurity = false;\n");
          fua.addCode("			}\n");
          fua.addCode("			if (hasSecurity)\n");
          fua.addCode("			{\n");
          fua.addCode("				pgOptionalProcess = tools.createPage(\"Rule-Obj-Flow\", \"\");\n");
          fua.addCode("				pgOptionalProcess.putString(\"pyFlowType\", \""
                  + processName + "\");\n");
          fua.addCode("				pgOptionalProcess.putString(\"pyLabel\", pyLabel);\n");
          fua.addCode("				pxResults.add(pgOptionalProcess);\n");
          fua.addCode("			}\n");
          fua.addCode("			else\n");
          fua.addCode("			{\n");
          fua.addCode("			}\n");
          // An empty else branch is emitted only when a start-when was set; the final brace closes
          // the if (whenResult) block either way.
          if (!processWhen.equals("")) {
            fua.addCode("		} else {\n");
          }
          fua.addCode("		}\n");
        } // if
      }
      // The generated code stores the size of the results list as pxResultCount after all optional
      // processes have been considered.
      fua.addCode("		pyProcessPage.getProperty(\".pxResultCount\").setValue(pyProcessPage.getProperty(\"pxResults\").size());\n");
    }
    fua.addCode("	}\n");
    fua.addCode("	\n");
  }

  /**
   * @param fua
   * @param pgProcess
   * @param processName
   * @param processExpression
   */
  private static void evaluateExpression(FirstUseAssembler fua,
          ClipboardPage pgProcess, String processName, String processExpression) {
    // An empty expression means the process is always allowed; otherwise the expression is
    // compiled with the boolean code generator and its tertiary text becomes the right-hand side
    // of whenResult.
    if (!"".equals(processExpression))
    {
      CodeGenerator theCodeExpr;
      theCodeExpr = fua.getJavaForExpression(processExpression, pgProcess
              .getProperty(".pyExpressionToSkipOrAllow"), fua
              .getBooleanCodeGenerator(), false);
      fua.addCode("		whenResult =  " + theCodeExpr.getTertiary() + ";\n");
      //set flowType param
      fua.addCode("		tools.putParamValue(\"flowType\", \"" + processName + "\");\n");
    }
    else
    {
      fua.addCode("		whenResult = true;\n");
    }

  }

  /**
   * @param fua
   * @param isEditing
   * @param processName
   * @param noteKeys
   * @param className
   * @param processWhen
   */
  private static void evaluateWhen(FirstUseAssembler fua, boolean isEditing,
          String processName, StringMap noteKeys, String className,
          String processWhen) {
    // An empty when name means always allowed. A leading ! is stripped before the rule name is
    // used, e.g. !IsUrgent calls the when rule IsUrgent and then negates the result.
    if (!"".equals(processWhen))
    {
      String whenName = (processWhen.startsWith("!"))?processWhen.substring(1):processWhen;
      if (isEditing)
      {
        // The caller's noteKeys map is reused, so pxObjClass and pyClassName are overwritten and
        // pyBlockName is added alongside any pyFlowType already in it; a DatabaseException is
        // logged and generation continues.
        noteKeys.putString("pxObjClass", "Rule-Obj-When");
        noteKeys.putString("pyClassName", className);
        noteKeys.putString("pyBlockName", whenName);
        try {
          fua.openRule(noteKeys, false);
        } catch (DatabaseException ex) {
          oLog.error("Problem getting a when rule " + whenName, ex);
        }
      }
      // StringUtils.quote turns the name into a Java string literal for the generated callWhen
      // call on myStepPage.
      fua.addCode("		whenResult = pega_rules_utilities.callWhen(tools, " + StringUtils.quote(whenName) + ", myStepPage);\n");
      if (processWhen.startsWith("!"))
        fua.addCode("		whenResult = !whenResult;\n");
      fua.addCode("		tools.putParamValue(\"flowType\", \"" + processName + "\");\n");
    }
    else
    {
      fua.addCode("		whenResult = true;\n");
    }
  }

  /**
   * Generates the stage's validate method, which runs the stage's validate
   * rule and checks for the required attachment categories.
   * @param fua
   * @param pgStage
   * @param strCircumSuffix
   */

  public static void validateStage(FirstUseAssembler fua,
          ClipboardPage pgStage, String strCircumSuffix)
  {
    // The method name uses the identifier from getStageIdentifier, e.g. PRIM1_validate plus the
    // suffix, to match the stage's other generated methods.
    String stageID = getStageIdentifier(fua, pgStage);
    String validateName = pgStage.getString(".pyValidate");
    ClipboardProperty requiredCategories = pgStage.getProperty("pyRequiredCategories");
    fua.addCode("	private void " + stageID + "_validate"
            + strCircumSuffix + "() {\n");
    // A body is generated only when the stage has an identifier and either a validate rule name or
    // at least one required attachment category; otherwise the generated method is empty.
    boolean isReqCategories= requiredCategories!=null && requiredCategories.size() > 0;
    if ((!stageID.equals("")) && (!validateName.equals("") || isReqCategories))
    {
      String attachCategory="";
      if (!validateName.equals(""))
      {
        // The generated code runs the named validate rule as an activity on the step page's class,
        // passing a null parameter page.
        fua.addCode("		HashStringMap validateKeys = new HashStringMap();\n");
        fua.addCode("		validateKeys.putString(\"pxObjClass\", \"Rule-Obj-Validate\");\n");
        fua.addCode("		validateKeys.putString(\"pyActivityName\", \"" + validateName + "\");\n");
        fua.addCode("		validateKeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
        fua.addCode("		validateKeys.putString(\"pz_Aspect\", \"Activity\");\n");
        fua.addCode("		tools.doActivity(validateKeys, tools.getStepPage(), null);\n");
      }
      if(isReqCategories)
      {
          // Clipboard list subscripts run from 1 to size inclusive. For each category the
          // generated code checks for an attached attachment of that category on the case's
          // pzInsKey and, when none exists, appends "Category," to AttachmentValidationFailures,
          // so two missing categories A and B give "A,B,".
          for(int i=1; i<=requiredCategories.size();i++)
          {
              attachCategory=requiredCategories.getPageValue(i).getString("pyAttachmentCategory");
              fua.addCode("		if(!pega_processengine_workutilities.pxIsAttachmentOfCategoryInCase(\"" + attachCategory + "\",\"Attached\",tools.getPrimaryPage().getString(\"pzInsKey\"))){\n");
              fua.addCode("			tools.putParamValue(\"AttachmentValidationFailures\",tools.getParamValue(\"AttachmentValidationFailures\")+\""+attachCategory+"\"+\",\");\n");
              fua.addCode("		}\n");
          }

      }
    }

    // Unlike the other generators, no blank line is emitted after this method's closing brace.
    fua.addCode("	}\n");
  }

  /**
   * Define all actions as Embedded actions. Each action
   * will be contained in an Embedded, when-qualified Assignment page.
   * @param fua
   * @param pgStage
   * @param strCircumSuffix
   */

  public static void getActionsList(FirstUseAssembler fua,
          ClipboardPage pgStage, String strCircumSuffix, String stageID)
  {
    // Unlike the other generators this one does not call getStageIdentifier, so the caller must
    // pass the stage's assigned identifier for the method name to match the rest.
    fua.addCode("	private void " + stageID + "_getActionsList"
            + strCircumSuffix + "() {\n");
    fua.addCode("	ClipboardPage myStepPage = tools.getPrimaryPage();\n");
    fua.addCode("	String pageName = \"pyActionsList\";\n");
    fua.addCode("	ClipboardPage actionsPage = tools.createPage(\"Code-Pega-List\", pageName);\n");
    fua.addCode("	ClipboardProperty pxResults = actionsPage.getProperty(\"pxResults\");\n");
    fua.addCode("	ClipboardPage pgAction;\n");
    ClipboardProperty pyLocalActions = pgStage.getIfPresent(".pyLocalActions");
    // Without pyLocalActions the generated method still creates the pyActionsList page, just with
    // no entries.
    if (pyLocalActions != null)
    {
      int numActions = pyLocalActions.size();
      for (int j = 1; j <= numActions; j++)
      {
        String actionName = pyLocalActions.getStringValue(j, ".pyActionName");
        String whenName = pyLocalActions.getStringValue(j, ".pyWhen");
        String skipType = pyLocalActions.getStringValue(j, ".pySkipOrAllowType");

        // A blank or "When" type, compared ignoring case, uses the action's when rule, with a
        // leading ! meaning negation; an empty when name makes the action unconditional.
        if (StringUtils.isBlank(skipType) || "When".equalsIgnoreCase(skipType))
        {
          boolean isNegation = false;
          if (whenName.startsWith("!"))
          {
            isNegation = true;
            whenName = whenName.substring(1);
          }
          if ((whenName == null) || whenName.equals(""))
          {
            fua.addCode("		if (true) {\n");

          }
          else
          {
            if (isNegation)
              fua.addCode("		if (!pega_rules_utilities.callWhen(tools, \"" + whenName
                      + "\", myStepPage)) {\n");
            else
              fua.addCode("		if (pega_rules_utilities.callWhen(tools, \"" + whenName
                      + "\", myStepPage)) {\n");
          }
        }
        else if ("Expression".equalsIgnoreCase(skipType))
        {
          String expression = pyLocalActions.getStringValue(j, ".pyExpressionToSkipOrAllow");
          if (!"".equals(expression))
          {
            CodeGenerator theCodeExpr;
            theCodeExpr = fua.getJavaForExpression(expression, pyLocalActions
                    .getPageValue(j).getProperty("pyExpressionToSkipOrAllow"), fua
                    .getBooleanCodeGenerator(), false);
            fua.addCode("		if (" + theCodeExpr.getTertiary() + ") {\n");
          }
          else
          {
            fua.addCode("		if (true) {\n");
          }
        }
        else
        {
          // Any other skip type makes the action unconditional.
          fua.addCode("		if (true) {\n");
        }
        // Each action gets its own if block, and inside it an embedded assign-action page holding
        // just the action name is added to pxResults.
        fua.addCode("			pgAction = tools.createPage(\"Embed-Pega-AssignAction\", \"\");\n");
        fua.addCode("			pgAction.putString(\"pyActionName\", \"" + actionName
                + "\");\n");
        fua.addCode("			pxResults.add(pgAction);\n");
        fua.addCode("		}\n");
      }
    }
    fua.addCode("	}\n");
    fua.addCode("	\n");
  }

  /**
   * This function kicks off all stage-specific parallel flows associated with a stage.
   * @param fua
   * @param pgStage
   * @param strCircumSuffix
   */

  public static void startStageProcesses(FirstUseAssembler fua,
          ClipboardPage pgStage, String strCircumSuffix)
  {
    ClipboardPage pgRulePage = fua.getDefinition();
    String strStageID = getStageIdentifier(fua, pgStage);
    ClipboardProperty cpStageSLA = pgStage.getProperty("pyStageSLA");
    ClipboardProperty cpProcesses = pgStage.getProperty(".pyProcesses");
    ClipboardProperty cpStageEntryStatus = pgStage.getProperty(".pyStageEntryStatus");
    String stageEntryStatus = "";
    // A missing pyStageEntryStatus leaves the status empty, so no status update is generated;
    // otherwise the generated start method first calls UpdateStatus with StatusWork set to that
    // value.
    if(cpStageEntryStatus != null)
      stageEntryStatus = cpStageEntryStatus.getStringValue();
    fua.addCode("	private void " + strStageID + "_start"
            + strCircumSuffix + "() {\n");
    // The generated code flags pzStageStartInProgress true while parallel flows are started and
    // clears it before checking for an automatic stage transition.
    fua.addCode("		tools.getPrimaryPage().getProperty(\"pzStageStartInProgress\").setValue(true);\n");
    if (!"".equals(stageEntryStatus))
    {
        fua.addCode("		ParameterPage params = new ParameterPage();\n");
        fua.addCode("		params.putParamValue(\"StatusWork\", PropertyInfo.TYPE_TEXT, \""+stageEntryStatus+"\" );\n");
        fua.addCode("		pega_rules_utilities.callActivity(tools.getPrimaryPage(), \"UpdateStatus\", params);\n");
    }

    //Without processes, a stub flow is started for automatic transition stages
    if(cpProcesses.size() <= 0){
        // For a stage rule the stub flow decision is left to run time through the
        // AutomaticTransition parameter; for any other definition it is made now from
        // pyStageTransition and the stage's position.
        if(pgRulePage.getString(".pxObjClass").equals("Rule-Obj-Stage")){
            fua.addCode("		if(Boolean.valueOf(tools.getParamValue(\"AutomaticTransition\"))){\n");
            fua.addCode("			// kick off stub flow when this is non-last automatic transition stage \n");
            fua.addCode("			pega_processengine_workutilities.pzStartStageFlow(tools.getPrimaryPage(), \"pzInternalActionStub\", \"pzInternalActionStub\", \"\", \"\");\n");
            fua.addCode("		}\n");
        }else {
            String strStageTransition = pgStage.getString(".pyStageTransition");
            ClipboardProperty cpStage = pgStage.getParentProperty();
            int currentStageIndex = pgStage.getInteger(".pxListSubscript");
            // pxListSubscript is the stage's 1-based position in its list, so it equals the list
            // size only for the last stage; with three stages, subscript 3 is last and gets no
            // stub flow.
            boolean isLastStage = cpStage.getParentProperty().size() == currentStageIndex;
            if(!isLastStage && "automatic".equals(strStageTransition)){
                fua.addCode("		// No steps in current stage and it is non-last automatic transition stage, So kicking off stub flow \n");
                fua.addCode("		pega_processengine_workutilities.pzStartStageFlow(tools.getPrimaryPage(), \"pzInternalActionStub\", \"pzInternalActionStub\", \"\", \"\");\n");
            }
        }
    }

    // Only PARALLEL processes are started here, each through the X_FLOWn_start method that
    // processMethods emits; SEQUENTIAL processes are started from the previous process's _end
    // method instead.
    for (int i = 1; i <= cpProcesses.size(); i++)
    {
      ClipboardPage pgProcess = cpProcesses.getPageValue(i);
      String strStartType = pgProcess.getString(".pyStartType");
      if (strStartType.equals("PARALLEL"))
      {
        String strFlowID = getFlowIdentifier(pgProcess);
        fua.addCode("		" + strStageID + "_" + strFlowID + "_start"
                + strCircumSuffix + "();\n");
      }
    }
    fua.addCode("		tools.getPrimaryPage().getProperty(\"pzStageStartInProgress\").setValue(false);\n");
    // The generated code continues only when no automatic stage transition happened: if the case
    // is still in this stage it replaces the internal stage flow, and then it runs
    // RecalculateAndSave, which sits outside the current-stage check.
    fua.addCode("		if (!pega_processengine_workutilities.pzCheckForAndDoAutomaticStageTransition(tools.getPrimaryPage())) {\n");
    fua.addCode("		if (\"" + strStageID + "\".equals(tools.getPrimaryPage().getString(\"pxCurrentStage\"))) {\n");
    fua.addCode("			pega_procom_flow.RemoveFlow(tools.getPrimaryPage(), \"pzInternalStageFlow\", tools);\n");
    String strStageSLA = cpStageSLA.getStringValue();
    // The stage SLA is compiled with the string code generator, and its tertiary text is later
    // passed as the SLAName parameter.
    CodeGenerator codeStageSLA = fua.getJavaForExpression(strStageSLA, cpStageSLA, fua.getStringCodeGenerator(), true);
    String stageSLAExpression = codeStageSLA.getTertiary();

    if ((cpStageSLA != null) && (!"".equals(cpStageSLA.getStringValue())))
    {
      // In edit mode a dotless SLA value is looked up as a service level rule on the rule's class;
      // a missing rule or a DatabaseException becomes a message on pyStageSLA.
      if (fua.isEditing() && (strStageSLA.indexOf(".") == -1) && !pgRulePage.getString(".pyRuleAvailable").equals("Blocked"))
      {
        HashStringMap SLAKeys = new HashStringMap();
        SLAKeys.putString("pxObjClass", "Rule-Obj-ServiceLevel");
        SLAKeys.putString("pyServiceLevelName", strStageSLA);
        SLAKeys.putString("pyClassName", pgRulePage.getString(".pyClassName"));
        try
        {
          ClipboardPage pgSLA = fua.openRule(SLAKeys, false);
          if (pgSLA == null)
          {
            String errorMessage = "Database-Instance-NotFound\tRule-Obj-ServiceLevel "
                    + SLAKeys.getString("pyClassName") + "."
                    + SLAKeys.getString("pyServiceLevelName");
            cpStageSLA.addMessage(errorMessage);
          }
        }
        catch (DatabaseException de)
        {
          cpStageSLA.addMessage(de.getMessage());
        }
      }
      // The generated code restarts the internal stage flow with the SLA only while the case
      // status does not begin with Resolved.
      if (!"".equals(stageSLAExpression))
      {
        fua.addCode("			if (!tools.getPrimaryPage().getString(\".pyStatusWork\").startsWith(\"Resolved\")) {\n");
        fua.addCode("				ParameterPage pp = new ParameterPage();\n");
        fua.addCode("				pp.putParamValue(\"SLAName\", " + stageSLAExpression + ");\n");
        fua.addCode("				String internalFlow = pega_procom_flow.AddFlow(tools, tools.getPrimaryPage(), \"pzInternalStageFlow\", \"pzInternalStageFlow\", tools.getPrimaryPage().getName());\n");
        fua.addCode("				pega_procom_flow.StartFlow(internalFlow, tools.getPrimaryPage(), pp);\n");
        fua.addCode("			}\n");
      }
    }
    fua.addCode("		}\n");
    fua.addCode("			pega_rules_utilities.callActivity(tools.getPrimaryPage(), \"RecalculateAndSave\", tools.getParameterPage());\n");
    fua.addCode("		}\n");
    fua.addCode("	}\n");
  }

  /**
   * This function declares all methods associated with a given stage process.
   * @param fua
   * @param pgStage
   * @param strCircumSuffix
   */

  public static void processMethods(FirstUseAssembler fua,
          ClipboardPage pgStage, String strCircumSuffix)
  {
    ClipboardPage pgRulePage = fua.getDefinition();

    // For each process two methods are emitted, X_FLOWn_start and X_FLOWn_end, using the same
    // stored identifiers that startStageProcesses and onProcessEnd rely on.
    String strStageID = getStageIdentifier(fua, pgStage);
    ClipboardProperty cpProcesses = pgStage.getProperty(".pyProcesses");

    for (int j = 1; j <= cpProcesses.size(); j++)
    {
      ClipboardPage pgProcess = cpProcesses.getPageValue(j);
      ClipboardProperty cpStartWhen = pgProcess.getProperty(".pyStartWhen");
      ClipboardProperty cpWhenType = pgProcess.getProperty(".pySkipOrAllowType");
      ClipboardProperty cpStepSLA = pgProcess.getProperty(".pyStepSLA");
      boolean bLaunchOnReentry = pgProcess.getBoolean(".pyLaunchOnReentry");
      String strFlowName = pgProcess.getString(".pyFlowName");
      String strFlowID = getFlowIdentifier(pgProcess);
      String strWhenType = "";
      boolean bWhenExpression = false;
      CodeGenerator codeStartWhen = null;
      String startWhenExpression = null;
      fua.addCode("	private void " + strStageID + "_" + strFlowID
              + "_start" + strCircumSuffix + "() {\n");
      fua.addCode("	ClipboardPage myStepPage = tools.getPrimaryPage();\n");
      String strStartWhen = cpStartWhen.getStringValue();
      // An always type clears the start condition; an empty or when type marks it as a when rule
      // name; any other type leaves strWhenType empty, so the condition is handled as an
      // expression.
      if ("always".equals(cpWhenType.getStringValue()))
      {
        strStartWhen = "";
      }
      else if ("".equals(cpWhenType.getStringValue()) || "when".equals(cpWhenType.getStringValue()))
      {
        strWhenType = "when";
      }
      boolean isNegation = false;
      // A leading ! is stripped and remembered as negation for the callWhen forms emitted below.
      if (strStartWhen.startsWith("!"))
      {
        isNegation = true;
        strStartWhen = strStartWhen.substring(1);
      }
      if ((cpStartWhen != null) && !"".equals(strStartWhen))
      {
        // The condition is treated as an expression when it is not a literal or is not of when
        // type; a literal when rule name is instead validated in edit mode, with a missing rule or
        // a DatabaseException recorded as a message on pyStartWhen.
        if (!isLiteral(strStartWhen) || !("when".equals(strWhenType)))
        {
          bWhenExpression = true;
        }
        else
        {
          if (fua.isEditing() && !pgRulePage.getString(".pyRuleAvailable") .equals("Blocked"))
          {
            HashStringMap whenKeys = new HashStringMap();
            whenKeys.putString("pxObjClass", "Rule-Obj-When");
            whenKeys.putString("pyBlockName", strStartWhen);
            whenKeys.putString("pyClassName", pgRulePage.getString(".pyClassName"));
            try
            {
              ClipboardPage pgWhen = fua.openRule(whenKeys, false);
              if (pgWhen == null)
              {
                String errorMessage = "Database-Instance-NotFound\tRule-Obj-When "
                        + whenKeys.getString("pyClassName") + "."
                        + whenKeys.getString("pyBlockName");
                cpStartWhen.addMessage(errorMessage);
              }
            }
            catch (DatabaseException de)
            {
              cpStartWhen.addMessage(de.getMessage());
            }
          }
        }
      }
      String strStepSLA = cpStepSLA.getStringValue();
      // The step SLA is compiled with the string code generator and its text is passed to
      // pzStartStageFlow; in edit mode a dotless value is checked as a service level rule, just as
      // in startStageProcesses.
      CodeGenerator codeStepSLA = fua.getJavaForExpression(strStepSLA, cpStepSLA, fua.getStringCodeGenerator(), true);
      String stepSLAExpression = codeStepSLA.getTertiary();
      if (!"".equals(strStepSLA))
      {
        if (fua.isEditing() && (strStepSLA.indexOf(".") == -1) && !pgRulePage.getString(".pyRuleAvailable").equals("Blocked"))
        {
          HashStringMap SLAKeys = new HashStringMap();
          SLAKeys.putString("pxObjClass", "Rule-Obj-ServiceLevel");
          SLAKeys.putString("pyServiceLevelName", strStepSLA);
          SLAKeys.putString("pyClassName", pgRulePage.getString(".pyClassName"));
          try
          {
            ClipboardPage pgSLA = fua.openRule(SLAKeys, false);
            if (pgSLA == null)
            {
              String errorMessage = "Database-Instance-NotFound\tRule-Obj-ServiceLevel "
                      + SLAKeys.getString("pyClassName") + "."
                      + SLAKeys.getString("pyServiceLevelName");
              cpStepSLA.addMessage(errorMessage);
            }
          }
          catch (DatabaseException de)
          {
            cpStepSLA.addMessage(de.getMessage());
          }
        }
      }
      // Expressions are compiled with the boolean code generator into the if condition, while when
      // rule names use the string code generator so the result is the quoted name passed to
      // callWhen.
      codeStartWhen = fua.getJavaForExpression(strStartWhen, cpStartWhen, (bWhenExpression ? fua.getBooleanCodeGenerator() : fua.getStringCodeGenerator()), true);
      startWhenExpression = codeStartWhen.getTertiary();
      // Four cases: a condition with launch-on-reentry tests only the condition; no condition
      // without reentry launch tests only that isThisReEntry is not Yes; a condition without
      // reentry launch tests both; no condition with reentry launch opens no if, so the flow
      // always starts.
      if (!"".equals(strStartWhen) && bLaunchOnReentry)
      {
        if (bWhenExpression)
        {
          fua.addCode("		if (" + startWhenExpression + ") {\n");
        }
        else if (isNegation) {
          fua.addCode("		if (!pega_rules_utilities.callWhen(tools, " + startWhenExpression + ", tools.getPrimaryPage())) {\n");
        }
        else {
          fua.addCode("		if (pega_rules_utilities.callWhen(tools, " + startWhenExpression + ", tools.getPrimaryPage())) {\n");
        }
      }
      else if ("".equals(strStartWhen) && !bLaunchOnReentry)
      {
        fua.addCode("		if (!tools.getParamValue(\"isThisReEntry\").equals(\"Yes\")) {\n");
      }
      else if (!"".equals(strStartWhen) && !bLaunchOnReentry)
      {
        if (bWhenExpression)
        {
          fua.addCode("		if (" + startWhenExpression + " && !tools.getParamValue(\"isThisReEntry\").equals(\"Yes\")) {\n");
        }
        else if (isNegation){
          fua.addCode("		if ( !pega_rules_utilities.callWhen(tools, " + startWhenExpression + ", tools.getPrimaryPage()) && !tools.getParamValue(\"isThisReEntry\").equals(\"Yes\")) {\n");
        }
        else{
          fua.addCode("		if ( pega_rules_utilities.callWhen(tools, " + startWhenExpression + ", tools.getPrimaryPage()) && !tools.getParamValue(\"isThisReEntry\").equals(\"Yes\")) {\n");
        }
      }
      ClipboardProperty cpCallParams = pgProcess.getIfPresent(".pyCallParams");
      fua.addCode("			//set parameters\n");
      // Each call parameter on pyCallParams is compiled with the string code generator and set as
      // a parameter before the flow starts.
      if (cpCallParams != null)
      {
        ClipboardPage pgCallParams = cpCallParams.getPageValue();
        Iterator paramIter = pgCallParams.values().iterator();
        while (paramIter.hasNext())
        {
          ClipboardProperty cpParam = (ClipboardProperty) paramIter.next();
          CodeGenerator codeParam = fua.getJavaForExpression(cpParam.getStringValue(), cpParam, fua.getStringCodeGenerator(), true, true);
          fua.addCode("			tools.putParamValue(\"" + cpParam.getName() + "\", " + codeParam.getTertiary() + ");\n");
        }
      }
      // pzStartStageFlow is given the flow name, the flow identifier and the compiled step SLA.
      fua.addCode("			pega_processengine_workutilities.pzStartStageFlow(tools.getPrimaryPage(), \"" + strFlowName + "\", \"" + strFlowID + "\", " + stepSLAExpression + ", \"\");\n");
      // The else branch exists exactly when an if was opened above, and it calls the flow's _end
      // method, so a skipped flow still moves the chain forward.
      if (!"".equals(strStartWhen) || !bLaunchOnReentry)
      {
        fua.addCode("		} else {\n");
        fua.addCode("			" + strStageID + "_" + strFlowID + "_end" + strCircumSuffix + "();\n");
        fua.addCode("		}\n");
      }
      fua.addCode("	}\n");
      fua.addCode("	\n");
      fua.addCode("	private void " + strStageID + "_" + strFlowID
              + "_end" + strCircumSuffix + "() {\n");
      boolean hasNextProcess = false;
      // For a following SEQUENTIAL process, _end starts it. Example: with FLOW1 PARALLEL, FLOW2
      // SEQUENTIAL and FLOW3 PARALLEL, FLOW1_end starts FLOW2, while FLOW2_end checks for a stage
      // transition because FLOW3 was already started in the stage's _start method.
      if (j < cpProcesses.size())
      {
        ClipboardPage pgNextProcess = cpProcesses.getPageValue(j + 1);
        String strStartTypeOfNext = pgNextProcess.getString(".pyStartType");
        // Asking for the next process's identifier now assigns it if it is missing, and the next
        // loop pass then reads the same value.
        String strFlowIDOfNext = getFlowIdentifier(pgNextProcess);
        if (strStartTypeOfNext.equals("SEQUENTIAL"))
        {
          hasNextProcess = true;
          fua.addCode("		" + strStageID + "_" + strFlowIDOfNext + "_start"
                  + strCircumSuffix + "();\n");
        }
      }
      // For the last process, or when the next process is not SEQUENTIAL, the generated _end
      // checks for an automatic stage transition.
      if (!hasNextProcess)
      {
        fua.addCode("		pega_processengine_workutilities.pzCheckForAndDoAutomaticStageTransition(tools.getPrimaryPage());\n");
      }
      fua.addCode("	}\n");
      fua.addCode("	\n");
    }
  }

  /**
   * This function checks to see if the process that just finished is associated with a stage,
   * and if so, starts other stage-specific flows.
   * @param fua
   * @param pgStage
   * @param strCircumSuffix
   */

  public static void onProcessEnd(FirstUseAssembler fua,
          ClipboardPage pgStage, String strCircumSuffix)
  {
    String strStageID = getStageIdentifier(fua, pgStage);
    ClipboardProperty cpProcesses = pgStage.getProperty("pyProcesses");
    fua.addCode("	private void " + strStageID + "_processEnd"
            + strCircumSuffix + "() {\n");
    // The generated method selects the ending flow by the StageFlowID parameter and calls the
    // matching X_FLOWn_end method.
    fua.addCode("		String endingFlowID = tools.getParamValue(\"StageFlowID\");\n");
    if (cpProcesses.size() > 0)
    {
      for (int j = 1; j <= cpProcesses.size(); j++)
      {
        ClipboardPage pgProcess = cpProcesses.getPageValue(j);
        String strFlowID = getFlowIdentifier(pgProcess);
        // The first process opens the if chain and each later one closes the previous branch with
        // "} else if", so one chain covers every process.
        if (j == 1)
        {
          fua.addCode("		if (\"" + strFlowID + "\".equals(endingFlowID)) {\n");
        }
        else
        {
          fua.addCode("		} else if (\"" + strFlowID + "\".equals(endingFlowID)) {\n");
        }
        fua.addCode("			" + strStageID + "_" + strFlowID + "_end"
                + strCircumSuffix + "();\n");
      }
      // When no identifier matches, an optional process only triggers the transition check;
      // anything else sets the FlowProblemMissingStageFlow error with the current process and
      // starts the pzStageProblems flow.
      fua.addCode("		} else if (\"true\".equals(tools.getParamValue(\"ProcessIsOptional\"))) {\n");
      fua.addCode("			pega_processengine_workutilities.pzCheckForAndDoAutomaticStageTransition(tools.getPrimaryPage());\n");
      fua.addCode("		} else {\n");
      fua.addCode("			pega_rules_utilities.callActivity(tools.getPrimaryPage(), \"getFlowProblemOperator\", tools.getParameterPage())\n;");
      fua.addCode("			tools.putParamValue(\"ErrorMessage\", \"FlowProblemMissingStageFlow\\t\" + tools.getParamValue(\"CurrentProcess\"));\n");
      fua.addCode("			String flowName = pega_procom_flow.AddFlow(tools, tools.getPrimaryPage(), \"pzStageProblems\", \"pzStageProblems\", \"\");\n");
      fua.addCode("			pega_procom_flow.StartFlow(flowName, tools.getPrimaryPage(), tools.getParameterPage());\n");
      fua.addCode("		}\n");
    }
    else
    {
      // A stage without processes ran only the stub flow, so its end goes straight to the
      // automatic transition check.
      fua.addCode("		//In case of no processes defined in the stage, to call check the transition on completion of stubflow that kicked off\n");
      fua.addCode("		pega_processengine_workutilities.pzCheckForAndDoAutomaticStageTransition(tools.getPrimaryPage());\n");
    }
    fua.addCode("	}\n");
    fua.addCode("	\n");
  }
}
