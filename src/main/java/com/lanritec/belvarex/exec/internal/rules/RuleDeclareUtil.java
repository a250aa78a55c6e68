package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoBaseAPI;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Shared helpers used when assembling declarative rules (expressions, constraints and related rule types).
 */
public class RuleDeclareUtil
{
  /**
   * Registers this file's version string with the module registry once, when the class loads.
   */
  static
  {
    VERSION = ModuleVersion.register("$Id: RuleDeclareUtil.java 172964 2016-01-28 09:22:26Z builduser $");
  }

  private static final String VERSION;

      // Logger
  private static final LogHelper        oLog                                             = new LogHelper(RuleDeclareUtil.class);

  /**
   * Compatibility switch read once at class load and fixed for the JVM's life. When true, the
   * min/max/index generators take the first collection element outside the loop, before the normal
   * while loop runs.
   */
  private static final boolean gMinMaxBadIfBlock = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/MinMaxBadIfBlock",
                                                       false);
  /**
   * Compatibility switch read once at class load. When true, Average, Minimum and Maximum leave
   * the target untouched if no entry passes the qualifier. When false, they set the target to zero
   * in that case.
   */
  private static final boolean gAggregateExpressionNotSetIfAllUseEntriesTestsFail = PREngineProvider.getExec().getSettings().
                                                                          getAsBoolean("/Compatibility/AggregateExpressionNotSetIfAllUseEntriesTestsFail",
                                                                          false);

  /**
   * Logs a forced warning for each compatibility switch that is on, so the changed generated
   * behaviour shows up in the logs.
   */
  static
  {
    if (gMinMaxBadIfBlock)
    {
      oLog.warnForced("Compatability: Expressions With Min/Max/IndexOfMin/IndexOfMax Using Pre-5.2 Java Generation; this may result in incorrect behavior!");
    } // if

    if (gAggregateExpressionNotSetIfAllUseEntriesTestsFail)
    {
      oLog.warnForced("Compatability: Expressions With Average/Min/Max Using Pre-5.3 SP1 Java Generation; this may result in incorrect behavior!");
     } // if
      } // static ctor

  /**
   * Checks that the free-form expression purposes of a Declare-Expressions rule
   * match the type of the declarative target, and corrects them if not.
   *
   * @param aFUA - Assembler that current pega Rule will be compiled against
   *
   * @param aRulePage - page of the Declare-Expressions rule
   *
   */

  static void checkForMatchingFormData(FirstUseAssembler aFUA , ClipboardPage aRulePage)
  {
    // Only Declare-Expressions pages are accepted; any other class raises
    // InvalidParameterException.
    if ( !aRulePage.getClassName().equals("Rule-Declare-Expressions") )
    {
      throw new InvalidParameterException("aRulePage cannot be null", "FirstUseAssembler", "RuleDeclareUtil", "");
    }
    
    ClipboardProperty conditionsList = aRulePage.getProperty(".pyConditionList");
    
    // Only "equals" rows with a free-form purpose are checked. The loop stops at the first row
    // that compareFields rejects, either because it rewrote that row's purpose or because the
    // purpose had no type suffix, so later rows are not examined on this pass.
    for ( Iterator i = conditionsList.iterator(); i.hasNext(); )
    {
      ClipboardPage p = ((ClipboardProperty)i.next()).getPageValue();
      
      String type = p.getString("pyExpressionType");
    if ( !(type.equalsIgnoreCase("equals")) )
      {
      continue;
      } // if
      
      ClipboardProperty purpProp = p.getProperty("pyExpressionPurpose");
      
      // Upper-cased so the prefix test and the type comparison in compareFields ignore case.
      String freeForm = p.getString("pyExpressionPurpose").toUpperCase();
      
      if (freeForm.startsWith("1FREEFORMEXPRESSION") && !( compareFields( aFUA, purpProp, freeForm )) )
      {
          break;
      } // if
    } // for

    // The default expression is checked separately from the condition list and is always checked,
    // even if the loop above ended early.
    String type = aRulePage.getString(".pyDefaultExpression.pyExpressionType");
    
    if ( type.equalsIgnoreCase("equals") )
    {
      ClipboardProperty defaultProp = aRulePage.getProperty(".pyDefaultExpression.pyExpressionPurpose");
      // Reads the purpose through toString() here and through getString() in the loop; both
      // results are upper-cased before the prefix test.
      String freeForm = defaultProp.toString().toUpperCase();
      if (freeForm.startsWith("1FREEFORMEXPRESSION"))
      {
        compareFields( aFUA, defaultProp, freeForm );
      } // if
    } // if
  } // checkForMatchingFormData()


  /**
   * Returns true when the type suffix of a free-form purpose matches the declarative target's
   * type. Otherwise it rewrites the purpose to the expected type and returns false. Null or
   * suffix-less input returns false and changes nothing.
   */
  private static boolean compareFields(FirstUseAssembler aFUA, ClipboardProperty aPurpose, String aFreeForm)
  {
    // "1FREEFORMEXPRESSION" is 19 characters long, so at least 20 are needed for a type suffix to
    // follow it.
    if ((aFreeForm == null) || (aFreeForm.length() < 20))
    {
      return false;
    }

    // Strips the 19-character prefix. Example: "1FREEFORMEXPRESSIONDOUBLE" gives "DOUBLE".
    String formdatatype = aFreeForm.substring(19).trim();

    // The cast assumes every FirstUseAssembler passed in here is an Assembler.
    CodeGenerator target = ((Assembler)aFUA).getDeclarativeTarget();
    String expectedPurposeType = getPurposeType(target.getPegaType());

    // The comparison ignores case on both sides, so "DOUBLE" matches "Double".
    if ((formdatatype.toUpperCase()).equals(expectedPurposeType.toUpperCase()))
    {
      return true;
    }
    else
    {
      // Writes the mixed-case form, for example "1FreeFormExpressionDouble", back onto the rule
      // page.
      aPurpose.setValue("1FreeFormExpression" + expectedPurposeType);
      return false;
    }
  } // compareFields()


  /**
   * Maps a single-character Pega type code to the purpose suffix. Any code not listed falls back
   * to "String".
   */
  private static String getPurposeType(char aPegaType)
  {
    switch (aPegaType)
    {
      case 'B':
      case 'S':
        return "Boolean";

      case 'N':
        return "Integer";

      case 'E':
      case 'R':
        return "Double";

      case 'D':
        return "Date";

      case 'C':
        return "TimeOfDay";

      case 'M':
        return "DateTime";

      default:
        return "String";
    } // switch
  } // getPurposeType()


  /**
   * Generate the parameter page, stack frame and opening try block used around a decision rule call.
   *
   */
  private static boolean handleDecisionStart(String ppName, String sfName, FirstUseAssembler aFUA, boolean aIsMap)
  {
    // The generated parameter page copies the caller's parameters but drops all status and
    // invalid-property outputs of earlier decision calls. A stale "NotFound" status would
    // otherwise suppress the assignment checked after the call.
    aFUA.addCode("ParameterPage ").append(ppName).append(" = new ParameterPage();\n");
    aFUA.addCode("if (tools.getParameterPage() != null) {\n").append(ppName).append(".putAll(tools.getParameterPage());\n").append(ppName).append(".remove(\"DecisionResult\");\n").append(ppName).append(".remove(\"DecisionTableStatus\");\n").append(ppName).append(".remove(\"DecisionTreeStatus\");\n")
            .append(ppName).append(".remove(\"DecisionMapStatus\");\n").append(ppName).append(".remove(\"DecisionTableInvalidProperty\");\n").append(ppName).append(".remove(\"DecisionTreeInvalidProperty\");\n").append(ppName).append(".remove(\"DecisionMapInvalidProperty\");\n").append("}\n");
    // Pushes a stack frame for the decision call. The try opened next is closed, and this frame
    // popped, only by the "} finally" that generateExpressionCode emits when closeDecisionCall is
    // true, so these two must stay paired.
    aFUA.addCode("PRStackFrame ").append(sfName).append(" = pega.pushStackFrame(\"mapvalue\", ").append(ppName).append(", true, false);\n");
    aFUA.addCode("try {\n");
    // Unique name, so several decision blocks in one generated method do not redeclare the same
    // local.
    String varName = aFUA.getUniqueID("allow");

    aFUA.addCode("if (tools.getParameterPage() != null) {\n");
    aFUA.addCode("  String ").append(varName).append(" = tools.getParamValue(\"AllowMissingProperties\");\n");
    aFUA.addCode("  if ((").append(varName).append(" == null) || (").append(varName).append(".length() == 0))\n");
    // Defaults AllowMissingProperties to the opposite of backward chaining, and only when the
    // caller left it unset or empty.
    aFUA.addCode("    tools.putParamValue(\"AllowMissingProperties\", !pega.isBackwardChaining());\n");
    aFUA.addCode("}\n");

    // Always returns true; callers store the result as the flag that makes them emit the closing
    // finally block.
    return true;
  }

  /**
   * Evaluate an expression using Java code generation.
   *
   * @param exprPage      Page of the Declare-Expressions rule.
   * @param contextPage   Step page or primary page.
   * @param aFUA          First-use assembler.
   * @param aGenCodeLeft  GeneratedCode containing the target property reference.
   * @return              The generated code for the expression.
   */
  static String evaluateExpression(ClipboardPage exprPage, ClipboardPage contextPage, Assembler aFUA,
          CodeGenerator aGenCodeLeft, int aCircumstanceCount)
  {
    // Both class-name locals are computed but never passed on; only the generated code string is
    // returned.
    String className = "";
    String localClassName = "";
    String codeString = "";

    // An empty page-context class falls back to pyPageClass.
    localClassName = contextPage.getString("pyPageContextClass");

    //  If no context class name has been identified, fall back to the page class.

    className = contextPage.getString("pyPageClass");

    // Empty means no page context was resolved for this step.
    if (localClassName.length() == 0)
    {
      localClassName = className;
    } // if

    //  Generate code to execute the expression.

    codeString = generateExpressionCode(contextPage, exprPage, aFUA, aGenCodeLeft, aCircumstanceCount);

    return codeString;
  } // evaluateExpression()


  /**
   * Evaluate a condition using Java code generation.
   *
   * @param exprPage    Page of the Declare-Expressions rule.
   * @param contextPage Step page or primary page.
   * @param aFUA        First-use assembler.
   * @return            The temporary variable containing the result of the expression.
   */
  static String evaluateCondition(ClipboardPage exprPage, ClipboardPage contextPage, Assembler aFUA,
          int aCircumstanceCount)
  {
    // "conditionVar" is only a placeholder; it is always replaced by the variable name that
    // generateWhenConditionCode returns.
    String className = "";
    String localClassName = "";
    String varName = "conditionVar";
    String exprCondition = "";

    localClassName = contextPage.getString("pyPageContextClass");

    //  If no local context class name has been identified, fall back to the page class.

    className = contextPage.getString("pyPageClass");

    if (localClassName.length() == 0)
    {
      localClassName = className;
    } // if

    //  Generate code to evaluate the expression.

    ClipboardProperty exprConditionProp = exprPage.getProperty("pyWhen");
    // Trimmed so the parenthesis and "@(" tests below see the first and last significant
    // characters.
    exprCondition = exprConditionProp.getStringValue().trim();

      // Syntax repair runs only while editing the rule. The rewritten text is saved back onto the
      // rule, so at run time the condition is read as already corrected.
      if (aFUA.isEditing())
      {
      // lastIndexOf("(") and indexOf(")") pick the innermost opening and the first closing
      // parenthesis. For "((.A = 1))" they are 1 and 6.
      int opInd = exprCondition.lastIndexOf("(");
      int clInd = exprCondition.indexOf(")");
      int strLen = exprCondition.length(); // To limit the outer iteration
      boolean flag = false;

      // Any logical operator or "!" marks the condition as compound, and compound conditions are
      // left as written.
      if (exprCondition.contains("&&") || exprCondition.contains("||") || exprCondition.contains("!"))
      {
        flag = true;
      }
      else
       {
        if (clInd > -1)
        {
          // Any character other than ')' or a space after the first ')' means more than one
          // clause, for example "(.A=1) (.B=2)".
          for (int i = (clInd + 1); i < strLen; i++)
          {
            if (exprCondition.toLowerCase().charAt(i) != ')' && exprCondition.toLowerCase().charAt(i) != ' ')
            {
              flag = true;
              break;
            }
          }
        }

        if (!flag && opInd > -1)
        {
          // Likewise, any character other than '(' or a space before the last '(' means the
          // parentheses are not just an outer wrapper.
          for (int i = (opInd - 1); i >= 0; i--)
          {
            if (exprCondition.toLowerCase().charAt(i) != '(' && exprCondition.toLowerCase().charAt(i) != ' ')
            {
              flag = true;
                  break;
                      } // if
          } // for
                  } // if
            } // if

      // Only a single, simple comparison that does not start with "@(" is normalised.
      if (!(exprCondition.toLowerCase().startsWith("@(")) && !flag)
            {
        String lhs = null;
        String rhs = null;
        String operator = null;
        String[] conditionOperatorArray = null;

        // Unwraps the innermost parentheses. Example: "((.A = 1))" becomes ".A = 1". The opInd <
        // clInd test skips strings such as "(a)(b" where the pair is reversed.
        if (exprCondition.toLowerCase().startsWith("(") && opInd < clInd)
        {
          exprCondition = exprCondition.substring((opInd + 1), clInd);
        } // if

        // breakUpComparison is expected to return {lhs, operator, rhs}. The operator is "NOTFOUND"
        // when the text has no comparison, in which case the condition is left unchanged.
        conditionOperatorArray = (FUAWhenUtilImpl.getInstance()).breakUpComparison(exprCondition);
        lhs = aFUA.preprocessExpression(conditionOperatorArray[0]);
        operator = conditionOperatorArray[1];

        if (!(operator.equals("NOTFOUND")))
        {
          if (operator.equals("="))
          { // when condition has only one "=" sign, we're assuming it should be equality
            operator = " == ";
          } // if

          rhs = aFUA.preprocessExpression(conditionOperatorArray[2]);
          exprCondition = lhs + operator + rhs;
          // Persists the normalised condition on the rule page, so the user sees the corrected
          // text.
          exprConditionProp.setValue(exprCondition);
        } // if
      } // if
    } // if

    // Empty, "()" and an empty quoted string count as no condition. This gives literal "false" for
    // expressions and literal "true" for constraints, so such an expression never fires and such a
    // constraint never fails.
    if ((exprCondition.length() == 0) || exprCondition.equals("()") || exprCondition.equals("\"\""))
    {
      // Other rule classes fall through and the empty condition is handed to
      // generateWhenConditionCode, which treats it as true.
      if ( aFUA.getDefinition().getClassName().equals("Rule-Declare-Expressions") )
      {
        return "false";
      }
      else if ( aFUA.getDefinition().getClassName().equals("Rule-Declare-Constraints") )
      {
        return "true";
      }
    }

    varName = generateWhenConditionCode(exprConditionProp, contextPage, aFUA, aCircumstanceCount);

    return varName;
  } // evaluateCondition()

  /**
   * Evaluate an expression's when-condition using Java code generation.
   *
   * @param exprPage      Page of the Declare-Expressions rule.
   * @param contextPage   Step page or primary page.
   * @param aWhenProperty ClipboardProperty containing the when-condition.
   * @param aFUA          First-use assembler.
   * @return              The temporary variable containing the result of the when-expression.
   */
  static String evaluateWhenCondition(ClipboardPage exprPage, ClipboardPage contextPage, ClipboardProperty aWhenProperty, Assembler aFUA, int aCircumstanceCount)
  {
    String varName = "conditionVar";
    // Same edit-time normalisation as in evaluateCondition, applied to a separate when-property.
    // Unlike evaluateCondition, an empty condition here is not short-circuited; it always goes
    // through generateWhenConditionCode.
    String strWhenProperty = aWhenProperty.getStringValue().trim();

    if (aFUA.isEditing())
    {
      int opInd = strWhenProperty.lastIndexOf("(");
      // Innermost "(" and first ")"; for "((.X > 2))" these are 1 and 7.
      int clInd = strWhenProperty.indexOf(")");
      int strLen = strWhenProperty.length(); // To limit the outer iteration
      boolean flag = false;

      // Compound conditions are left untouched.
      if (strWhenProperty.contains("&&") || strWhenProperty.contains("||") || strWhenProperty.contains("!"))
      {
        flag = true;
      } // if
      else
      {
        if (clInd > -1)
        {
          for (int i = (clInd + 1); i < strLen; i++)
          {
            if (strWhenProperty.toLowerCase().charAt(i) != ')' && strWhenProperty.toLowerCase().charAt(i) != ' ')
            {
              flag = true;
              break;
            }
          }
        } // if

        if (!flag && opInd > -1)
        {
          for (int i = (opInd - 1); i >= 0; i--)
          {
            if (strWhenProperty.toLowerCase().charAt(i) != '(' && strWhenProperty.toLowerCase().charAt(i) != ' ')
                  {
              flag = true;
              break;
            }
          } // for
        } // if
          } // if

      if (!(strWhenProperty.toLowerCase().startsWith("@(")) && !flag )
          {
        String lhs = null;
        String rhs = null;
        String operator = null;
        String[] conditionOperatorArray = null;

        // Unwraps "( .X > 2 )" to " .X > 2 " only when the parentheses enclose the whole simple
        // comparison.
        if (strWhenProperty.toLowerCase().startsWith("(") && opInd < clInd)
        {
          strWhenProperty = strWhenProperty.substring((opInd + 1), clInd);
        }

        conditionOperatorArray = (FUAWhenUtilImpl.getInstance()).breakUpComparison(strWhenProperty);
        lhs = aFUA.preprocessExpression(conditionOperatorArray[0]);
        operator = conditionOperatorArray[1];

      if (!(operator.equals("NOTFOUND")))
        {
              if (operator.equals("="))
          { // when condition has only one "=" sign, we're assuming it should be equality
            operator = " == ";
          } // if

          rhs = aFUA.preprocessExpression(conditionOperatorArray[2]);
          strWhenProperty = lhs + operator + rhs;
          // The normalised text is saved on the property, so later runs see ".X == 2" instead of
          // ".X = 2".
          aWhenProperty.setValue(strWhenProperty);
            } // if
          } // if
        } // if

    varName = generateWhenConditionCode(aWhenProperty, contextPage, aFUA, aCircumstanceCount);

    return varName;
            } // evaluateWhenCondition()


  /**
   * Generate all the code for a constraint.
   *
   * @param exprPage    - Page of the Declare-Constraints rule.
   * @param contextPage - Step page or primary page.
   * @param aFUA        - First-use assembler.
   * @param aSuccessVar - Name of the variable tracking success/failure.
   * @return            - String containing code that executes the constraint.
   */
  
  
  static String generateConstraintCode(ClipboardPage exprPage, ClipboardPage contextPage, Assembler aFUA, String aSuccessVar, int aCircumstanceCount)
  {
    // Pooled buffer; it is handed back through exchangeForString at the end.
    StringBuilder codeBuffer = StringBuilderFactory.acquire(20480);
    String expressionType = exprPage.getString("pyConstraintType");
    String expression = exprPage.getString("pyExpression");
    String targetProperty = exprPage.getString("pyTargetProperty");
    // Null when the page has no Category; the generated message then passes null as the category
    // key.
    String categoryKey = exprPage.getStringIfPresent("Category", true);
    CodeGenerator genCodeLeft;
    // The class of the top-level page decides between Declare-Constraints semantics and the
    // generic path below.
    String className = exprPage.getTopLevelPage().getClassName();

    // Emits the trace and debug logging code before any constraint code, so the trace shows the
    // expression even if evaluation throws.
    aFUA.addCode(logTraceEvent(aFUA, eventType(contextPage.getString("pyPageClass")), expression, null, aCircumstanceCount));

    //  For Declare-Constraints rules, an expression starting with a comparison operator is prefixed with the target property.
    if (className.equals("Rule-Declare-Constraints"))
    {
    // Grab the first non-whitespace char of the expression.
    if (expression.length() > 0)
    {
    // Only the first non-blank character is inspected. An expression that starts with a comparison
    // operator is completed with the target property. Example: target ".Age", expression "> 18"
    // gives ".Age> 18".
    String expressionForAnalysis = expression.trim();
    switch (expressionForAnalysis.charAt(0)) {
          case '<':
          case '=':
          case '>':
                  expression = StringUtils.concat(0, targetProperty, expression);
            break;
          case '!':
            // "!" starts a comparison such as "!= 5" unless the whole expression is wrapped in "!(
            // ... )". In that case it is a negated condition and is left alone.
            if (!expressionForAnalysis.startsWith("!(") || !expressionForAnalysis.endsWith(")"))
            {
              expression = StringUtils.concat(0, targetProperty, expression);
            }
            break;
        default:
          break;
      }
      }
      // ConstraintType ISNOT negates the expression.
      if (expressionType.equalsIgnoreCase("ISNOT"))
      {
            exprPage.remove("pyConstraintType");
        expression = StringUtils.concat(0, "!(", expression, ")");
      }

        // Display a warning if the syntax had to be corrected
        if ( aFUA.isEditing() && !expression.equals( exprPage.getString("pyExpression") ) )
        {
            exprPage.putString("pyExpression",expression);
            exprPage.getProperty("pyExpression").addMessage("ConstraintCorrected\tSyntax no longer supported.");
        } // if

    }
    else
    {

      // For other classes, the target property is always prefixed to the expression, with no
      // operator check.
      expression = StringUtils.concat(0, targetProperty, expression);

    } // endif

      expression = expression.trim();

    // Same simple-comparison normalisation as in evaluateCondition. Here the result is not saved
    // back on the page; it is only used to generate code.
    if (aFUA.isEditing())
        {
    int opInd = expression.lastIndexOf("(");
    int clInd = expression.indexOf(")");
    int strLen = expression.length(); // To limit the outer iteration
    boolean flag = false;

    if (expression.contains("&&") || expression.contains("||") || expression.contains("!"))
    {
      flag = true;
            } // if
    else
      {
      if (clInd > -1)
      {
        for (int i = (clInd + 1); i < strLen; i++)
        {
          if (expression.toLowerCase().charAt(i) != ')' && expression.toLowerCase().charAt(i) != ' ')
          {
            flag = true;
            break;
          }
        }
      } // if

      if (!flag && opInd > -1)
      {
        for (int i = (opInd - 1); i >= 0; i--)
        {
          if (expression.toLowerCase().charAt(i) != '(' && expression.toLowerCase().charAt(i) != ' ')
          {
            flag = true;
             break;
          } // if
        } // for
            } // if
      } // if

    if (!(expression.toLowerCase().startsWith("@(")) && !flag)
          {
      String lhs = null;
      String rhs = null;
      String operator = null;
      String[] conditionOperatorArray = null;

      if (expression.toLowerCase().startsWith("(") && opInd < clInd)
        {
        expression = expression.substring((opInd + 1), clInd);
      } // if

      conditionOperatorArray = (FUAWhenUtilImpl.getInstance()).breakUpComparison(expression);
      lhs = aFUA.preprocessExpression(conditionOperatorArray[0]);
      operator = conditionOperatorArray[1];

      if (!(operator.equals("NOTFOUND")))
          {
        if (operator.equals("="))
            { // when condition has only one "=" sign, we're assuming it should be equality
          operator = " == ";
          } // if

        rhs = aFUA.preprocessExpression(conditionOperatorArray[2]);
        expression = lhs + operator + rhs;
        } // if
      } // if
    } // if
    
    
    
    // Generate Java boolean code for the expression.
    CodeGenerator genCodeRight = aFUA.getBooleanForExpression(expression, exprPage.getProperty("pyExpression"), false, true);
    String tertiaryRight = genCodeRight.getTertiary();

    // Let the expression addWhenChange behaviour find generalized dependencies.
    addWhenChange(genCodeRight, exprPage.getProperty("pyExpression"), contextPage, aFUA);

    // Constraints and "is" types generate code for the failure case, so the message is added when
    // the expression is false. Any other type adds it when the expression is true.
    if (className.equals("Rule-Declare-Constraints"))
    {
      codeBuffer.append("if (!(").append(tertiaryRight).append(")) {\n");
    } // if
    else if (expressionType.equalsIgnoreCase("is"))
    {
      codeBuffer.append("if (!(").append(tertiaryRight).append(")) {\n");
    }
    else
    {
      codeBuffer.append("if (").append(tertiaryRight).append(") {\n");
    }

    
    // Figure out at runtime what rule key to pass (null if showme disabled).
    codeBuffer.append("String keyToPass = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled()? pz_CurrentRuleKey : null;\n");

    // Form target property.
    String tertiaryTargetProperty = "myStepPage.getTopLevelPage()";

    // Generate Java code to set currentProperty to the target property.
    if (targetProperty.length() > 0)
    {
      genCodeLeft = aFUA.getJavaForExpression(targetProperty, exprPage.getProperty("pyTargetProperty"), false);
      tertiaryTargetProperty = genCodeLeft.getTertiary();
      // Sets currentProperty in the generated method, so standardMethodEnd's catch blocks can
      // attach runtime errors to the target.
      aFUA.addCode("currentProperty = ").append(tertiaryTargetProperty).append(";\n");
    }

    // Evaluate message and put into a constraint message object.
    genCodeLeft = aFUA.getStringForExpression(exprPage.getString("pyMessage"), exprPage.getProperty("pyMessage"), true);
    String tertiaryErr = genCodeLeft.getTertiary();
    StringBuilder codeForMessage = StringBuilderFactory.acquire();
    // Message key in the generated code: rule Java name + '_' + circumstance index + '_' + rowNum.
    // For example, a Java name of "Foo", index 2 and row 3 give "Foo_2_3". rowNum must be defined
    // by the surrounding generated code.
    codeForMessage.append(tertiaryTargetProperty).append(", ").append(StringUtils.quote(aFUA.getJavaName())).append("+ '_' + ").append(aCircumstanceCount).append(" + '_' + rowNum").append(",").append(tertiaryErr).append(", ");
    if (categoryKey != null)
    {
      codeForMessage.append("\"").append(categoryKey).append("\"");
    }
    else
    {
      codeForMessage.append("null");
    }
    String codeForMessageString = StringBuilderFactory.exchangeForString(codeForMessage);

    codeBuffer.append("tools.getInfEngUtils().addConstraintMessageWithKey(")
    .append(codeForMessageString).append(", keyToPass);\n");

    // Set success to false, to keep track of failures.
    codeBuffer.append(aSuccessVar).append(" = false;\n");

    // Closes the if opened above; every branch above opened exactly one brace.
    codeBuffer.append("}\n");

    // Circumstance properties come from the parent rule page, not the row page.
    addCircumstancePropertyToWhenChange(exprPage.getParentPage(), contextPage, aFUA);

    // Only the if-block is returned. The trace logging and the currentProperty assignment went
    // straight into the assembler.
    return StringBuilderFactory.exchangeForString(codeBuffer);
  } // generateConstraintCode()

  /**
   * True for the types whose collection expression names the list or group itself, not a leaf
   * property under it. Other aggregates iterate over leaf properties.
   */
  public static boolean expressionTypeUsesAggregateLeafProperty(String aExpressionType) {
          return aExpressionType.equalsIgnoreCase("any") || 
                         aExpressionType.equalsIgnoreCase("all") || 
                         aExpressionType.equalsIgnoreCase("none") ||
                     aExpressionType.equalsIgnoreCase("count");
  }
  
  /**
   * Builds the assignment code for one Declare-Expressions row. It returns early with a generated
   * throwUnresolvedAssemblyError block, or an empty string, when validation fails.
   */
  private static String generateExpressionCode(ClipboardPage contextPage, ClipboardPage exprPage, Assembler aFUA, CodeGenerator aGenCodeLeft, int aCircumstanceCount)
  {
    // Marks the assembler as building a declarative rule before any expression is translated.
    aFUA.setDeclarativeRule(true);

    StringBuilder codeBuffer = StringBuilderFactory.acquire(61440);
    String tertiaryLeft = aGenCodeLeft.getTertiary();
    String tertiaryRight = "";
    String expressionType = exprPage.getString("pyExpressionType");
    ClipboardProperty expressionValueProperty = exprPage.getProperty("pyExpression");
    String expressionValue = expressionValueProperty.getStringValue();
    // Emits trace logging for this expression before its computation.
    aFUA.addCode(logTraceEvent(aFUA, eventType(contextPage.getString("pyPageClass")), expressionValue, null, aCircumstanceCount));
    // Unique names, so two decision calls in one generated method do not collide.
    String ppName = aFUA.getUniqueID("pp");
    String sfName = aFUA.getUniqueID("sf");
    ClipboardProperty qualifierProp;
    String qualifier;

    // FIRSTMATCHINPARENTS is the only type that may have an empty expression.
    boolean expressionRequired = !expressionType.equals("FIRSTMATCHINPARENTS");
    CodeGenerator genCodeRight = null;
    boolean useGenCode = true;
    boolean closeDecisionCall = false;

    // The target must have a variable while the right side is generated.
    aGenCodeLeft.setMustHaveVariable(true);

    // SIMPLE CASE
    if (expressionType.equalsIgnoreCase("equals"))
    {
      // A plain "equals" expression that calls a decision function also gets the parameter page,
      // stack frame and try wrapper.
      if (expressionValue.startsWith("@evaluateDecision"))
      {
              closeDecisionCall = handleDecisionStart(ppName, sfName, aFUA, expressionValue.startsWith("@evaluateDecisionMap"));

              // evaluate any used pagecontext, this is necessary so that when-change is still added in this code block...
              addPageContextPropsToWhenChange(contextPage, aFUA);
      }
      // Lets the target be resolved with getIfPresent-style semantics for simple assignments.
      aGenCodeLeft.setUseIfPresent(true);
      genCodeRight = aFUA.getJavaForExpression(expressionValue, expressionValueProperty, aGenCodeLeft, true, true);
    } // if
    else
    {
      //  If there is no expression and one is required, add an error message
      //  to the expression describing the problem.

      if (((expressionValue.length() == 0) || expressionValue.equals("\"\"")) && expressionRequired)
      {
              expressionValueProperty.addMessage("ValueRequired");
              codeBuffer.append("{\n/*\n").append("Expression must have a value").append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append("Expression must have a value").append("\",this);\n}\n");
              return codeBuffer.toString();
            } // if

      String functionExpression = null;

      if (expressionType.equalsIgnoreCase("decisiontree"))
          {
              closeDecisionCall = handleDecisionStart(ppName, sfName, aFUA, false);

              // Wraps the tree name as a quoted argument, for example
              // @evaluateDecisionTree("MyTree", ""), so the generic translator handles it.
              functionExpression = StringUtils.concat(0, "@evaluateDecisionTree(", StringUtils.quote(expressionValue), ", \"\")");

              genCodeRight = aFUA.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, false);

              // evaluate any used pagecontext, this is necessary so that when-change is still added in this code block...
              addPageContextPropsToWhenChange(contextPage, aFUA);
          } // if

      else if (expressionType.equalsIgnoreCase("decisiontable"))
          {
              closeDecisionCall = handleDecisionStart(ppName, sfName, aFUA, false);

              functionExpression = StringUtils.concat(0, "@evaluateDecisionTable(", StringUtils.quote(expressionValue), ")");

              genCodeRight = aFUA.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, false);

              // evaluate any used pagecontext, this is necessary so that when-change is still added in this code block...
              addPageContextPropsToWhenChange(contextPage, aFUA);
          } // else if

      else if (expressionType.equalsIgnoreCase("mapvalue"))
            {
          closeDecisionCall = handleDecisionStart(ppName, sfName, aFUA, true);
          functionExpression = StringUtils.concat(0, "@evaluateDecisionMap(", StringUtils.quote(expressionValue), ", \"\")");
          genCodeRight = aFUA.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, false);
          addPageContextPropsToWhenChange(contextPage, aFUA);
        } // else if

      else if (expressionType.equalsIgnoreCase("firstmatchinparents"))
            {
        // FirstMatchInParents emits its own runtime call and never uses genCodeRight.
        useGenCode = false;

        String appliesToClass = aFUA.getDefinition().getString("pyClassName");
        String targetPropName = aFUA.getDefinition().getString("pyTargetProperty");

        // The class and target come from the rule definition, not from this row.
        codeBuffer.append("pega.getInfEngUtils().evaluateFirstMatchInParents(\"").append(appliesToClass).append("\", \"").append(targetPropName).append("\");\n");

        if (aFUA.isEditing())
              {
                ClipboardProperty targetProperty = aFUA.getDefinition().getProperty("pyTargetProperty");
          GeneratedCode expectedType = aFUA.createGeneratedCode();
          expectedType.setJavaType(aFUA.getJavaTypeCodeString());
          CodeGenerator genCode = aFUA.translateExpression(targetPropName, targetProperty, expectedType, false);
          List<DeclarativeReference> declRefList = genCode.getDeclarativeReferences();
          // Only the first declarative reference is re-designated, so the dependency is recorded
          // against any class.
          if (declRefList != null)
          {
            // treat the target as an @baseclass reference
            declRefList.get(0).setDesignatedClass("@baseclass");
          } // if

          addWhenChange(genCode, targetProperty, contextPage, aFUA);
              } // if
      } // else if

      else if ( !expressionType.equalsIgnoreCase("sum")  &&
                !expressionType.equalsIgnoreCase("minimum")  &&
                !expressionType.equalsIgnoreCase("maximum")  &&
                !expressionType.equalsIgnoreCase("indexminimum")  &&
                !expressionType.equalsIgnoreCase("indexmaximum")  &&
                !expressionType.equalsIgnoreCase("average")  &&
                !expressionType.equalsIgnoreCase("any") &&
                !expressionType.equalsIgnoreCase("all") &&
                !expressionType.equalsIgnoreCase("none") && 
          !expressionType.equalsIgnoreCase("count") )
      {
                // Any type not listed here is translated as a function call named after the type.
                // Example: type "Abs" with value ".X" gives "@abs(.X)".
                StringBuilder temp = StringBuilderFactory.acquire();
                temp.append('@').append(StringUtils.toLowerCase(null, expressionType)).append('(').append(expressionValue).append(')');
                functionExpression = StringBuilderFactory.exchangeForString(temp);

          genCodeRight = aFUA.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, false, true);
      } // if

      //  HANDLE THE AGGREGATE EXPRESSION TYPES

      else
      {
        // Aggregate types follow: sum, min/max, index of min/max, average, count, any, all and
        // none.
        boolean usesActualAggregate = expressionTypeUsesAggregateLeafProperty(expressionType);
        qualifierProp = exprPage.getIfPresent(".pyExpressionListWhen");
        // A present but empty qualifier counts as no qualifier, except where any/all/none check
        // for it below.
        qualifier = exprPage.getStringIfPresent(".pyExpressionListWhen");

        boolean hasQualifier = (qualifier != null && qualifier.length() > 0);
        String qualifierCode = "true";
        CodeGenerator genCodeQualifier = null;

        GeneratedCode genCodeCollection = null;
        GeneratedCode expectedTypeCollection = aFUA.createGeneratedCode();
        expectedTypeCollection.setJavaType(aFUA.getJavaTypeCodeClipboardPropertyCollection());
        expectedTypeCollection.setPegaType(aFUA.getPegaTypeCodeClipboardPropertyCollection());
        
        // Generated type 1 requests the collection itself; 4 requests the collection of leaf
        // properties the expression names.
        if (usesActualAggregate) 
        {
                    expectedTypeCollection.setGeneratedType(1);
            } // if
            else 
            {
                  // a collection expression over the referenced properties
                  expectedTypeCollection.setGeneratedType(4);
            } // else
        
          genCodeCollection = aFUA.getJavaForExpression(expressionValue, expressionValueProperty, expectedTypeCollection,
                          false, true);

                // Translation errors become a generated block that throws at run time, and no
                // aggregate code is emitted.
                if (genCodeCollection.getHasUnresolvedAssemblyError()) {
                        codeBuffer.append("{\n/*\n").append(genCodeCollection.getErrorMessagesAsString(true, false)).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append(genCodeCollection.getErrorMessagesAsString(false, true)).append("\",this);\n}\n");
            return codeBuffer.toString();
          } // if
          
        // Make sure the collection can be iterated (e.g., it is a PageList or PageGroup).

          if (usesActualAggregate)
        {
                    // With a qualifier, a list-style aggregate must name a page group or page list
                    // ('G', 'L' or 'S' modes), because the qualifier is evaluated on each page.
                    if (hasQualifier && (
                                        genCodeCollection.getMode() != 'G' && 
                                        genCodeCollection.getMode() != 'L' &&
                                        genCodeCollection.getMode() != 'S') )
                    {
                        expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoAPI.getModeName(genCodeCollection.getMode()) + "\tvalidation\tPage Group or Page List\tnone");
                        return "";
                    } // if

          if (expressionType.equalsIgnoreCase("count"))
          {
            // Count also accepts value lists and groups ('o', 'y', 'g', 'l') as well as page lists
            // and groups.
            if ( genCodeCollection.getMode() != 'G' &&
                 genCodeCollection.getMode() != 'S' &&
                 genCodeCollection.getMode() != 'L' &&
                 genCodeCollection.getMode() != 'o' &&
                 genCodeCollection.getMode() != 'y' &&
                 genCodeCollection.getMode() != 'g' &&
                 genCodeCollection.getMode() != 'l' )
            {
              expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoAPI.getModeName(genCodeCollection.getMode()) + "\tvalidation\tGroup or List\tnone");
              return "";
            }
          }
          else
          {
            if (genCodeCollection.getMode() != 'G' &&
              genCodeCollection.getMode() != 'S' &&
              genCodeCollection.getMode() != 'L' )
            {
                            expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoAPI.getModeName(genCodeCollection.getMode()) + "\tvalidation\tPage Group or Page List\tnone");
                            return "";
                    } // if
            } // else
            } // if
            else if ( !usesActualAggregate && genCodeCollection.getMode() != 's' && 
                                (genCodeCollection.getMode() != 'r') && (genCodeCollection.getMode() != 'g') && 
              (genCodeCollection.getMode() != 'l') )
            {
                    expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoAPI.getModeName(genCodeCollection.getMode()) + "\tvalidation\tString\tnone");
                    return "";
                    } // if

        //  If we have a qualifying expression, we first compute code to evaluate it.

        if (hasQualifier)
        {
          // First, go down to the actual collection reference.
          String subReference = null;

          try
          {
                        // Derives the reference of the collection whose entries the qualifier is
                        // tested against. Example: ".Lines().Amount" gives ".Lines()" for
                        // leaf-style types, and stays as it is for any/all/none/count.
                        if (expressionValue.indexOf("[") == -1)
                {
                            PropertyReference.I pr = PropertyReferencePool.get(expressionValue, true);
                            if (usesActualAggregate)
                {
                                    subReference = pr.toString();
                            } // if
                            else
                {
                                    subReference = pr.subReference(0, pr.size() - 1).toString();
                            } // else
              } // if
                        else if (usesActualAggregate) 
                        {
                                    subReference = expressionValue;
                            } // if
            else
            {
              // With a subscript the node boundary is found by the last ".". Example:
              // ".Lines(1).Items().Qty" gives ".Lines(1).Items()".
              subReference = expressionValue.substring(0, expressionValue.lastIndexOf("."));
            }
          }
          catch (InvalidReferenceException ire)
          {
            String message = ire.getMessage();

            expressionValueProperty.addMessage(message);

            codeBuffer.append("{\n/*\n").append(message).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append(message).append("\",this);\n}\n");
            return codeBuffer.toString();
          } // catch

          // An empty result means the reference had only one node, so there is no collection above
          // the leaf.
          if (subReference.length() == 0)
          {
            String message = "WrongMode\t" + expressionValue + "\t" + PropertyInfoAPI.getModeName(genCodeCollection.getMode()) + "\tvalidation\treference to have a Page Group or Page List\tnone";

            expressionValueProperty.addMessage(message);

            codeBuffer.append("{\n/*\n").append(message).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append(message).append("\",this);\n}\n");
            return codeBuffer.toString();
                  } // if

          // Now, evaluate the qualifying expression in this new page context.
          String originalPageContext = aFUA.getDeclarativePageContext();
          // The page context is cleared while the collection is translated, so the reference is
          // resolved from the rule's applies-to class. It is restored in the outer finally.
          aFUA.setDeclarativePageContext("");

          CodeGenerator getCodeNewPageContext = null;

          //  Push the step page, translate the subreference, get generated
          //  code for it and pop the step page.
          aFUA.pushStepPage("", aFUA.getDefinition().getString("pyClassName"), true, false);
          try
          {
                    //  Replace "top" or "parent" with the associated page context.

          if (subReference.toLowerCase().startsWith("top"))
                    {             // pageref starts with "top"
            // "top" is 3 characters. The rest, starting with ".", is resolved from the primary
            // page.
            subReference = subReference.substring(3); // drop the "top" and leave the rest of the rule reference
                    } // if

                    else if (subReference.toLowerCase().startsWith("parent"))
                    { // pageref starts with "parent"
            if (originalPageContext.length() > 0)
            {
                PropertyReference.I pr = PropertyReferencePool.get(originalPageContext, true);
                // The parent of the page context is the context minus its last node. Example:
                // ".A.B" gives ".A", and the rest of the reference is appended to that.
                String newPc = pr.subReference(0, pr.size() - 1).toString();

                if (newPc.length() > 0)
                {
                              subReference = newPc + subReference.substring(6); // drop "parent", leave the rest
                } // if

                        else
                        {
                              subReference = subReference.substring(6); // drop "parent", leave the rest
                } // else
            } // if
            else
            {
              subReference = subReference.substring(6); // drop "parent", leave the rest
            }
          } // if
          else
          {
            // Relative references become absolute by prefixing the original page context. Example:
            // context ".Order" and ".Lines()" give ".Order.Lines()".
            subReference = originalPageContext + subReference; // make absolute, in terms of Primary page
          }

          getCodeNewPageContext = aFUA.getJavaForExpression(subReference, expressionValueProperty, expectedTypeCollection, false, true);
                  } // try
                  finally
          {
            aFUA.popStepPage();
          }

          // The qualifier is translated with the collection as page context; the outer finally
          // restores the original context.
          aFUA.setDeclarativePageContext(subReference);
          try // for the following section that depends on the page context we just set
          {
                    // A null getCodeNewPageContext at this point would be from a translation that
                    // threw, and that exception would propagate past here.
                    ImmutablePropertyInfo ipi = getCodeNewPageContext.getPropInfo();

          if (ipi == null)
                    {
            expressionValueProperty.addMessage("UnknownProperty\t" + subReference);
            return "";
                    } // if

            String embedPageClass = ipi.getEmbeddedPageClass();

            // Both the step page and pyPageContextClass are switched to the embedded page class,
            // so names in the qualifier resolve on each entry's page. Both are undone in the
            // finally.
            aFUA.pushStepPage("", embedPageClass, true, false);
                    String oldPageContextClass = aFUA.getDefinition().getString("pyPageContextClass");
            aFUA.getDefinition().putString("pyPageContextClass", embedPageClass);
            try
                      {
              if (!qualifier.equalsIgnoreCase("true") && !qualifier.equalsIgnoreCase("false"))
              { // direct boolean values need no further parsing
                // A qualifier that is only a quoted string is taken as the name of a when rule and
                // evaluated through evaluateWhen.
                if (StringUtils.quote(qualifier).equals(aFUA.preprocessExpression(qualifier)))
                      { // entire string is a single quoted string
                  qualifier = StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(", StringUtils.quote(qualifier), ")");
                } // if
              } // if

              genCodeQualifier = aFUA.getJavaForExpression(qualifier, exprPage.getProperty(".pyExpressionListWhen"), aFUA.getBooleanTypeInstance(), false, true);

              ImmutablePropertyInfo ipiQualifier = genCodeQualifier.getPropInfo();
              // Type '?' (unknown) and 'S' are accepted as boolean results; any other known type
              // is a TypeMismatch.
              if (ipiQualifier != null && ipiQualifier.getType() != '?' && ipiQualifier.getType() != 'S')
              {
                String message = "TypeMismatch\t" + qualifier + "\tboolean";

                expressionValueProperty.addMessage(message);

                codeBuffer.append("{\n/*\n").append(message).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append(message).append("\",this);\n}\n");
                return codeBuffer.toString();
                            } // if

              // Without a qualifier, qualifierCode stays "true" and every entry counts.
              qualifierCode = genCodeQualifier.getTertiary();
                      } // try
            finally
                        {
              aFUA.popStepPage();
                          aFUA.getDefinition().putString("pyPageContextClass", oldPageContextClass);
                        } // finally
                  } // try
          finally
                  {
            aFUA.setDeclarativePageContext(originalPageContext);
                  } // finally
        } // if

        // Process the different expression types.

        if (expressionType.equalsIgnoreCase("minimum"))
        {
          handleMinimum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
          addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          // The qualifier's own references also become when-changes, so changes to what the
          // qualifier reads trigger recalculation.
          if (qualifier != null && qualifier.length() > 0)
          {
            addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          } // if

          useGenCode = false;
        } // if
        else if (expressionType.equalsIgnoreCase("indexminimum"))
        {
          // Index types support only one embedded list reference; otherwise the reported index is
          // ambiguous.
          checkForMultiList(expressionValueProperty);
          handleIndexOfMinimum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
          useGenCode = false;
          addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
            addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          } // if
        } // if
        else if (expressionType.equalsIgnoreCase("indexmaximum"))
        {
          checkForMultiList(expressionValueProperty);

          handleIndexOfMaximum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
          useGenCode = false;
          addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
            addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          } // if
        } // if
        else if (expressionType.equalsIgnoreCase("sum"))
        {
          handleSum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
          useGenCode = false;

          addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
            addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          } // if
        } // if
        else if (expressionType.equalsIgnoreCase("maximum"))
        {
          handleMaximum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
          useGenCode = false;
          addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
            addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
                } // if
        } // else if

        else if (expressionType.equalsIgnoreCase("average"))
        {
          handleAverage(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
          useGenCode = false;

          addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
            addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
        } // if
      } // else if

          else if ( expressionType.equalsIgnoreCase("count") )
      {
          handleBoolean(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode, expressionType);
          useGenCode = false;

          addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if ( qualifier != null && qualifier.length() > 0 )
          {
            addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          } // if
      } // else if
          else if ( expressionType.equalsIgnoreCase("any") ||
                expressionType.equalsIgnoreCase("all") || 
          expressionType.equalsIgnoreCase("none") )
          {
                  // any/all/none need a qualifier once the qualifier property exists. An empty one
                  // produces ValueRequired and throwing code.
                  if ( (qualifierProp != null) && (qualifier.length() == 0) )
                  {
                              qualifierProp.addMessage("ValueRequired");

                              codeBuffer.append("{\n/*\n").append("ValueRequired").append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append("ValueRequired").append("\",this);\n}\n");
                              return codeBuffer.toString();
                          } // if

                  handleBoolean(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode, expressionType);
                  useGenCode = false;

                  addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

                  if ( qualifier != null && qualifier.length() > 0 ) {
                              addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
                          } // if
          } // else if
      } // else
    } // else if

    // Reset after all branches, including the aggregate ones.
    aGenCodeLeft.setMustHaveVariable(false);

    if (useGenCode)
    {
      tertiaryRight = genCodeRight.getTertiary();

      // The prefix "@evaluateDecisionT" matches both tree and table calls but not map calls, so
      // map results are assigned without a status check.
      if ( expressionType.equalsIgnoreCase("decisiontree") ||
           expressionType.equalsIgnoreCase("decisiontable") ||
           expressionValue.startsWith("@evaluateDecisionT") )
      {
      // Check "DecisionTableStatus" or "DecisionTreeStatus" from the parameter page.
      // If there wasn't an assignment made by the evaluate* function, do not assign.
              String paramType = "";
              if ( expressionType.equalsIgnoreCase("decisiontree") )
                  paramType = "DecisionTreeStatus";
              else if ( expressionType.equalsIgnoreCase("decisiontable") )
                  paramType = "DecisionTableStatus";
              else if ( StringUtils.toUpperCase(null,expressionValue).indexOf("TREE") >= 0 )
                  paramType = "DecisionTreeStatus";
              else if ( StringUtils.toUpperCase(null,expressionValue).indexOf("TABLE") >= 0 )
                  paramType = "DecisionTableStatus";

      codeBuffer.append("String decisionStatus = tools.getParamValue(\"").append(paramType).append("\");\n");
      // When the decision reports NotFound, the target keeps its previous value and is not
      // assigned.
      codeBuffer.append("if (!\"NotFound\".equalsIgnoreCase(decisionStatus)) {\n");
      codeBuffer.append(tertiaryLeft).append(".setValue(").append(tertiaryRight).append(");\n");
      codeBuffer.append("}\n");
      }
      else
      {
      codeBuffer.append(tertiaryLeft).append(".setValue(").append(tertiaryRight).append(");\n");
     }


      // Target validation runs after every assignment unless the Pega-Engine dynamic setting
      // "declareexp/target/validation/disable" is true. A failed validation is only logged;
      // nothing is thrown.
      codeBuffer.append("boolean isTargetValidationDisabled  = Boolean.valueOf(tools.getSystemSettings().getDynamic(\"Pega-Engine\",\"declareexp/target/validation/disable\"));\n");
      codeBuffer.append("if( !isTargetValidationDisabled ) { \n");
      codeBuffer.append("oLog.debug(\"Declare Expression Validation Begins\");\n");
      codeBuffer.append("boolean isTargetValid = tools.getDictionary().validate(").append(tertiaryLeft).append(",false,true);\n");
      codeBuffer.append("if (!isTargetValid) {\n");
      codeBuffer.append("String propName = " + tertiaryLeft +".getName();\n");
      codeBuffer.append("String className = " + tertiaryLeft +".getParentPage()!=null?"+ tertiaryLeft +".getParentPage().getClassName():\"\";\n");
      codeBuffer.append("oLog.error(String.format(\" Validation failed for property : '%s' of Class : '%s'\", propName,className));\n");
      codeBuffer.append("}\n");
      codeBuffer.append("}\n");

      // Closes the try opened by handleDecisionStart and pops its stack frame. It is emitted only
      // on the useGenCode path, and every decision branch sets useGenCode to true.
      if ( closeDecisionCall )
      {
              codeBuffer.append("} finally {\n");
              codeBuffer.append("  pega.popStackFrame(").append(sfName).append(", false);\n");
              codeBuffer.append("}\n");
          }

      addWhenChange(genCodeRight, expressionValueProperty, contextPage, aFUA);
      // Adds the page-context dependencies only when they are not already in the when-change list,
      // so they are not entered twice.
      addPageContextPropsToWhenChangeIfNotAlreadyPresent(contextPage, aFUA);
    } // if

    addCircumstancePropertyToWhenChange(exprPage.getParentPage(), contextPage, aFUA);

    // The string is copied out before the buffer goes back to the pool.
    String code = codeBuffer.substring(0,codeBuffer.length());

    StringBuilderFactory.release(codeBuffer);

    return code;
          } // generateExpressionCode()

  /**
   * At edit time this turns the page-context path into its own when-change dependencies. It
   * temporarily clears pyPageContext so the path is translated from the applies-to class.
   */
  private static void addPageContextPropsToWhenChange(ClipboardPage contextPage, Assembler aFUA)
  {
      if ( aFUA.isEditing() )
      {
          String pageContext = aFUA.getDeclarativePageContext();
          if ( pageContext != null && pageContext.length() > 0 )
          {
              // reset the pagecontext so that the reference is exploded into when-changes, if necessary
              ClipboardProperty pageContextProp = aFUA.getDefinition().getProperty("pyPageContext");
              pageContextProp.setValue("");
              aFUA.setDeclarativePageContext("");
              CodeGenerator genCode = null;
              aFUA.pushStepPage("", aFUA.getDefinition().getString("pyClassName"), true, false);
              try
              {
                            // This flag is on only during this translation, and the finally resets
                            // it together with the page context and the step page.
                            aFUA.setAssemblingDeclarativePageContext(true);
                            genCode = aFUA.translateExpression(pageContext, null, null, false);
              } // try
              finally
              {
                              aFUA.popStepPage();
                            aFUA.setDeclarativePageContext(pageContext);
                            pageContextProp.setValue(pageContext);
                              aFUA.setAssemblingDeclarativePageContext(false);
              } // finally
              // The property argument is null, so any problems from these dependencies are not
              // attached to a rule field.
              addWhenChange(genCode, null, contextPage, aFUA);
          }
      }
  }

  private static void addPageContextPropsToWhenChangeIfNotAlreadyPresent(ClipboardPage contextPage, Assembler aFUA)
      {
    if ( aFUA.isEditing() )
    {
      String pageContext = aFUA.getDeclarativePageContext();

      if ( pageContext != null && pageContext.length() > 0 )
      {
        boolean pageContextPropAlreadyInWhenChange = false;
        ClipboardProperty whenChangedList = contextPage.getProperty("pyWhenChange");
        // Clipboard page lists are 1-based, so the loop runs from 1 to size inclusive.
        for ( int i = 1; i <= whenChangedList.size(); i++ )
        {
          ClipboardPage oneWhenChangePage = whenChangedList.getPageValue(i);
          String designatedClassPath = oneWhenChangePage.getStringIfPresent("pyDesignatedClassPath");
          // A match on pyDesignatedClassPath means the page context is already registered.
          if ( pageContext.equals(designatedClassPath) )
          {
            pageContextPropAlreadyInWhenChange = true;
            break;
          }
        }

        if ( !pageContextPropAlreadyInWhenChange )
        {
          addPageContextPropsToWhenChange(contextPage, aFUA);
        }
      }
    }
      } // addPageContextPropsToWhenChangeIfNotAlreadyPresent()


  /**
   * The rule may have circumstances-- conditions based on particular
   * property values. These properties are added as when-changes, so that
   * the rule is triggered when they change.
   *
   * @param aRulePage      - Page of the Declare-Expressions rule
   * @param aContextPage   - Step page or primary page
   * @param aFUA           - First-use assembler
   */
    static void addCircumstancePropertyToWhenChange (ClipboardPage aRulePage, ClipboardPage aContextPage, Assembler aFUA)
    {
        if ( aFUA.isEditing() )
        {
            // Both the value circumstance and the date circumstance are added, each only when set
            // on the rule page.
            addOneCircumstancePropertyToWhenChange(aRulePage, aContextPage, aFUA, "pyCircumstanceProp");
            addOneCircumstancePropertyToWhenChange(aRulePage, aContextPage, aFUA, "pyCircumstanceDateProp");
        }
    } // addCircumstancePropertyToWhenChange()


    private static void addOneCircumstancePropertyToWhenChange (ClipboardPage aRulePage, ClipboardPage aContextPage,
                                                                Assembler aFUA, String aCircumPropname)
    {
        ClipboardProperty circumstanceProperty = null;
        if ( !(aRulePage.getString(aCircumPropname).equals("")) )
        {
            circumstanceProperty = aRulePage.getProperty(aCircumPropname);

            GeneratedCode expectedType = aFUA.createGeneratedCode();
            expectedType.setJavaType(aFUA.getJavaTypeCodeString());

            String propRef = circumstanceProperty.getStringValue();

            // For these rule classes the circumstance property must resolve on the applies-to
            // class, and errors are reported on the rule. For other classes, errors are filtered
            // below.
            boolean circPropMustBeValidOnPrimaryClass =
                    aRulePage.getClassName().equals("Rule-Declare-Expressions")
                    || aRulePage.getClassName().equals("Rule-Declare-Constraints")
                    || aRulePage.getClassName().equals("Rule-Declare-OnChange")
                    || aRulePage.getClassName().equals("Rule-Obj-Activity")
                    || aRulePage.getClassName().equals("Rule-Obj-Model");

            // For other rule types, a relative circumstance property is resolved against the "primary"
            // page when the Pages & Classes entry for primary names a different class than the rule.
            if (propRef.charAt(0) == '.' && !circPropMustBeValidOnPrimaryClass)
            {
                ClipboardProperty pAndC = aRulePage.getIfPresent(".pyPagesAndClasses");
                if ( pAndC != null )
                {
                  for ( int i = 1; i <= pAndC.size(); i++ )
                  {
                    ClipboardPage entry = pAndC.getPageValue(i);
                    String pageName = entry.getString("pyPagesAndClassesPage");
                    // Only the first "primary" entry is used; the loop stops there whether or not
                    // it changed propRef.
                    if ( pageName.equalsIgnoreCase("primary") )
                    {
                        String pAndCClass = entry.getString("pyPagesAndClassesClass");
                            // Example: a Pages & Classes primary class that differs from
                            // pyClassName turns ".Status" into "primary.Status".
                            if (pAndCClass.length() > 0 && !pAndCClass.equals(aRulePage.getString("pyClassName")))
                                {
                            propRef = "primary" + propRef;
                        }
                        break;
                    }
                  }
                }
            }

            CodeGenerator genCode =
                    aFUA.translateExpression(propRef, circPropMustBeValidOnPrimaryClass ? circumstanceProperty : null, expectedType, false);

            if ( !genCode.getHasUnresolvedAssemblyError() )
            {
                addWhenChange(genCode, circumstanceProperty, aContextPage, aFUA);
            }
            // UnknownProperty errors are ignored here; any other errors are reported.
            else if ( !circPropMustBeValidOnPrimaryClass )
            {
                List errorMsgs = expectedType.getErrorMessages();
                for ( int i = 0; i < errorMsgs.size(); i++ )
                {
                    String msg = (String)errorMsgs.get(i);
                    if ( msg.startsWith("UnknownProperty") )
                    {
                        // Decrementing i after the removal re-examines the element that moved into
                        // this slot.
                        errorMsgs.remove(i);
                        i--;
                    }
                }

                if ( errorMsgs.size() > 0 )
                {
                    // Only errors other than UnknownProperty are reported.
                    aFUA.addErrorMessages(circumstanceProperty,expectedType);
                }
            }
        }
      } // addOneCircumstancePropertyToWhenChange()


    /**
   * Process the Count, Any, All and None expression types.
   *
   * @param aCodeBuffer reference to the StringBuilder for outputing the generated code
   * @param aGenCodeCollection generated code corresponding to the collection
   * @param aTertiaryLeft the generated code using which we refer to this expression (i.e name of the expression variable expression)
   * @param aQualifierCode the qualifier code in the given expression
   * @param aExpressionType the type of expression being handled - valid values being a) count b) any c) all d) none
   */
    private static void handleBoolean(StringBuilder aCodeBuffer, CodeGenerator aGenCodeCollection, String aTertiaryLeft, String aQualifierCode,
                                       String aExpressionType)
      {
          String genCodeVar = aGenCodeCollection.getTertiary();

        //  If there are no values to iterate over, then set 0 for a count and false for everything else.
      aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || ((").append(genCodeVar).append(").size() == 0)) {\n");

      if   ( aExpressionType.equalsIgnoreCase("count") )
        {
              aCodeBuffer.append(aTertiaryLeft).append(".setValue(0);\n");
          } // if
      else
      {
        aCodeBuffer.append(aTertiaryLeft).append(".setValue(false);\n");
      } // else

        //  Otherwise count the entries that pass the qualifier.
      aCodeBuffer.append("} else {\n").append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n").append("\n").append("int argCount = 0;\n").append("\n");

      // myStepPage is set to each entry before the qualifier runs, and the start/end helpers push
      // and pop a parentpage frame around it.
      aCodeBuffer.append( "while (numericArgsIterator.hasNext()) {\n" ).append( "  myStepPage = ((ClipboardProperty)numericArgsIterator.next()).getPageValue();\n" ).append( generateNewMyStepPageStart()).append( "  if ("  ).append( aQualifierCode   ).append( ") {\n" ).append( "      argCount++;\n" ).append( "  }\n" ).append( generateNewMyStepPageEnd()).append( "}\n");

      if ( aExpressionType.equalsIgnoreCase("count") )
      {
              aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount);\n");
                    } // if

      else if ( aExpressionType.equalsIgnoreCase("any") )
          {
              aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount > 0);\n");
          } // else if

          else if ( aExpressionType.equalsIgnoreCase("all") )
      {
              // all is true when every entry passed. Example: size 3, argCount 3 gives true;
              // argCount 2 gives false.
              aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount == (").append(genCodeVar).append(").size());\n");
                    } // else if

          else if ( aExpressionType.equalsIgnoreCase("none") )
          {
              aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount == 0);\n");
          }

        aCodeBuffer.append( "}\n" );
        } // handleBoolean()

  /**
   * Generate code that handles averaging items in a collection.
   *
   * @param aCodeBuffer reference of the StringBuilder for outputting the generated code
   * @param aGenCodeCollection generated code corresponding to the collection
   * @param aTertiaryLeft the generated code using which we refer to this expression (i.e name of the expression variable expression)
   * @param aQualifierCode the qualifier code in the given expression
   */
  private static void handleAverage(StringBuilder aCodeBuffer, CodeGenerator aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
      {
          String genCodeVar = aGenCodeCollection.getTertiary();

    //  If there are no values to iterate over, then set the target to zero.
    aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || ("  ).append(genCodeVar ).append( ".size() == 0)) {\n").append(  aTertiaryLeft  ).append(".setValue(BigDecimal.ZERO);\n" ).append( "} else {\n");

    //  Otherwise have a list of numbers to iterate over.  Generate code to find the average.
    aCodeBuffer.append("java.util.Iterator numericArgsIterator = "  ).append(genCodeVar  ).append(".iterator();\n" ).append( "\n").append(  "BigDecimal sumOfVals = BigDecimal.ZERO;\n"  ).append(  "int argCount = 0;\n" ).append( "\n" ).append(  "while (numericArgsIterator.hasNext()) {\n" ).append( "  ClipboardProperty prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "  myStepPage = prop.getParentPage();\n" ).append( generateNewMyStepPageStart()).append( "  if (" ).append( aQualifierCode    ).append(  ") {\n"  ).append(  "      BigDecimal argVal = prop.toBigDecimal();\n" ).append( "      sumOfVals = sumOfVals.add(argVal);\n").append(   "      argCount++;\n"   ).append( "  }\n"  ).append(  generateNewMyStepPageEnd() ).append( "}\n"  ).append(  "if (argCount > 0) {").append(  aTertiaryLeft ).append( ".setValue((com.lanritec.belvarex.priv.FUAUtil.divide(sumOfVals,new BigDecimal(argCount))));\n").append(   "}");

    // When no entry qualifies, the compatibility flag leaves the target unchanged; otherwise it is
    // set to zero. Both forms close the outer else.
    if (gAggregateExpressionNotSetIfAllUseEntriesTestsFail)
    {
        aCodeBuffer.append("\n}\n");
    }
    else
    {
          aCodeBuffer.append(" else {\n").append(  aTertiaryLeft  ).append( ".setValue(BigDecimal.ZERO);\n" ).append( "}\n" ).append("}\n");
    }
      } // handleAverage()

  /**
   * Generate code that handles finding the biggest item in a collection.
   *
   * @param aCodeBuffer reference to the StringBuilder for outputting the generated code
   * @param aGenCodeCollection generated code corresponding to the collection
   * @param aTertiaryLeft the generated code using which we refer to this expression (i.e name of the expression variable expression)
   * @param aQualifierCode qualifier code in the given expression.
   */
  private static void handleMaximum(StringBuilder aCodeBuffer, CodeGenerator aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
      {
          String genCodeVar = aGenCodeCollection.getTertiary();

    //  If there are no values to iterate over, then set the target to zero.
    aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || ("  ).append(genCodeVar).append( ".size() == 0)) {\n").append( aTertiaryLeft   ).append( ".setValue(BigDecimal.ZERO);\n" ).append( "} else {\n").append(  "java.util.Iterator numericArgsIterator = "  ).append( genCodeVar  ).append( ".iterator();\n"  ).append( "\n" ).append(  "ClipboardProperty prop = null;\n").append(   "boolean haveMaximum = false;\n"  ).append( "BigDecimal argVal = BigDecimal.ZERO;\n").append(   "BigDecimal currentMax = new BigDecimal(Double.MAX_VALUE);\n" );
    
    // Compatibility mode tests the first element outside the loop; the loop then continues from
    // the second.
    if (gMinMaxBadIfBlock)
    {
      aCodeBuffer.append( "prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "myStepPage = prop.getParentPage();\n" ).append( generateNewMyStepPageStart()).append( "if (" ).append( aQualifierCode   ).append( ") {\n" ).append( "currentMax = prop.toBigDecimal();\n" ).append( "haveMaximum = true;\n" ).append( "}\n" ).append( generateNewMyStepPageEnd()).append( "\n");
    }

    //  Otherwise have a list of numbers to iterate over.  Generate code to find the maximum.
    aCodeBuffer.append( "while (numericArgsIterator.hasNext()) {\n"  ).append( "  prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "  myStepPage = prop.getParentPage();\n" ).append( generateNewMyStepPageStart()).append( "  if (" ).append( aQualifierCode   ).append( ") {\n" ).append( "    argVal = prop.toBigDecimal();\n"  ).append( "    if (haveMaximum) {\n").append(   "      if (argVal.compareTo(currentMax) > 0) currentMax = argVal;\n" ).append("    } else {" ).append( "      currentMax = argVal;\n"   ).append( "      haveMaximum = true;\n"   ).append( "    }\n" ).append( "  }\n" ).append( generateNewMyStepPageEnd()).append( "}\n"  ).append( "if (haveMaximum) {"    ).append( aTertiaryLeft   ).append( ".setValue(currentMax);\n"  ).append( "}");

    if (gAggregateExpressionNotSetIfAllUseEntriesTestsFail)
    {
        aCodeBuffer.append("\n}\n");
    }
    else
    {
          aCodeBuffer.append(" else {\n").append(  aTertiaryLeft  ).append( ".setValue(BigDecimal.ZERO);\n" ).append( "}\n" ).append("}\n");
    }
      } // handleMaximum()


  /**
   * This method adds an error to aCollectionField if it contains more than one list reference.
   *
   * @param aCollectionField - The property holding the collection reference used in the expression.
   *
   */
   private static void checkForMultiList(ClipboardProperty aCollectionField)
   {
        String prop = aCollectionField.toString();
   int indexOf = prop.indexOf("()");

         if( indexOf >= 0 &&
           indexOf < (prop.length()-1) &&
       prop.indexOf("()",indexOf+1) > 0)
  {
             aCollectionField.addMessage("InvalidReference\t" + prop + "\tCan only contain one embedded list reference when using this expression type.");
  } // if

} // checkForMultiList()


  /**
   * Process an IndexOfMaximum expression.
   *
   * @param aCodeBuffer reference of the StringBuilder for outputting the generated code
   * @param aGenCodeCollection the generated code corresponding to the collection
   * @param aTertiaryLeft the generated code using which we refer to this expression (i.e name of the expression variable expression)
   * @param aQualifierCode the qualifier code in the given expression
   */ 
  
  private static void handleIndexOfMaximum(StringBuilder aCodeBuffer, CodeGenerator aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
  {
          String genCodeVar = aGenCodeCollection.getTertiary();

    //  If there are no values to iterate over, then set the index to zero.
    aCodeBuffer.append("if ((" ).append( genCodeVar ).append( " == null) || (" ).append( genCodeVar ).append( ".size() == 0)) {\n" ).append( aTertiaryLeft   ).append( ".setValue(0);\n" ).append( "} else {\n"   ).append( "java.util.Iterator numericArgsIterator = " ).append( genCodeVar   ).append( ".iterator();\n"   ).append( "\n"   ).append( "ClipboardProperty prop = null;\n"  ).append( "boolean haveMaximum = false;\n" ).append( "BigDecimal argVal = BigDecimal.ZERO;\n"  ).append( "BigDecimal currentMax = new BigDecimal(Double.MIN_VALUE);\n"  ).append( "int currentIndex = 0;\n" );

    if (gMinMaxBadIfBlock)
    {
      aCodeBuffer.append( "prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "myStepPage = prop.getParentPage();\n" ).append( generateNewMyStepPageStart()).append( "if (" ).append(   aQualifierCode ).append( ") {\n" ).append( "currentMax = prop.toBigDecimal();\n"  ).append( "haveMaximum = true;\n" ).append( "currentIndex = 1;\n" ).append( "}\n" ).append( generateNewMyStepPageEnd()).append( "\n");
    }

    //  Otherwise have a list of numbers to iterate over.  Generate code to
    //  find the maximum.
    aCodeBuffer.append( "while (numericArgsIterator.hasNext()) {\n" ).append( "  prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "  myStepPage = prop.getParentPage();\n" ).append( generateNewMyStepPageStart()).append( "  if (").append( aQualifierCode   ).append(  ") {\n" ).append( "  argVal = prop.toBigDecimal();\n" ).append( "    if (haveMaximum) {\n"  ).append( "      if (argVal.compareTo(currentMax) > 0) {\n").append(   "        currentMax = argVal;\n" ).append( generateCalculateIndex() ).append( "      }\n").append( "    } else {" ).append( "      currentMax = argVal;\n" ).append( "      haveMaximum = true;\n" ).append(   generateCalculateIndex()).append( "    }\n" ).append( "  }\n" ).append(   generateNewMyStepPageEnd()).append( "}\n" ).append( aTertiaryLeft   ).append( ".setValue(currentIndex);\n"  ).append( "}\n");
  }

  /**
   * Generates the sum of qualifying entries with BigDecimal, so there is no floating-point
   * rounding. A null or empty collection gives zero.
   */
  private static void handleSum(StringBuilder aCodeBuffer, CodeGenerator aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
  {
    // If there are no values to iterate over, then the sum of an empty collection is 0.
          String genCodeVar = aGenCodeCollection.getTertiary();


    aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || ("  ).append(genCodeVar ).append( ".size() == 0)) {\n" ).append( aTertiaryLeft   ).append(  ".setValue(BigDecimal.ZERO);\n" ).append( "} else {\n").append(  "java.util.Iterator numericArgsIterator = "   ).append( genCodeVar  ).append( ".iterator();\n"  ).append( "\n").append(   "BigDecimal sumOfVals = BigDecimal.valueOf(0.0);\n"  ).append( "\n"   ).append( "while (numericArgsIterator.hasNext()) {\n"   ).append( "  ClipboardProperty prop = (ClipboardProperty)numericArgsIterator.next();\n"  ).append( "  double argVal = 0;\n"   ).append( "  myStepPage = prop.getParentPage();\n"  ).append( generateNewMyStepPageStart() ).append( "  if ("  ).append( aQualifierCode   ).append( ") {\n").append(   "      sumOfVals = sumOfVals.add(prop.toBigDecimal());\n"   ).append( "  }\n"   ).append( generateNewMyStepPageEnd()).append( "}\n"  ).append( aTertiaryLeft  ).append( ".setValue(sumOfVals);\n" ).append( "}\n"   );
  }

  /**
   * Opens a block and a try around a "parentpage" frame for myStepPage. It must always be followed
   * by generateNewMyStepPageEnd, which closes both and pops the frame.
   */
  private static String generateNewMyStepPageStart ()
      {
    StringBuilder code = StringBuilderFactory.acquire(256);

    code.append( "{\n" );
    code.append( "PRStackFrame sf = pega.pushStackFrame(\"parentpage\", null, myStepPage, false, false);\n" );
    code.append( "try {\n" );

    return StringBuilderFactory.exchangeForString(code);
            }

    /**
     * Closes the try and block opened by generateNewMyStepPageStart; the frame is popped even if
     * the qualifier throws.
     */
    private static String generateNewMyStepPageEnd()
    {
    StringBuilder code = StringBuilderFactory.acquire(256);

    code.append( "} finally {\n" ).append( "  pega.popStackFrame(sf, false);\n").append(   "}\n" ).append( "}\n" );

    return StringBuilderFactory.exchangeForString(code);
    }


  /**
   * Generate code that handles finding the smallest item in a collection.
   *
   * @param aCodeBuffer reference to the StringBuilder for outputting the generated code
   * @param aGenCodeCollection the generated code corresponding to the collection
   * @param aTertiaryLeft the generated code using which we refer to this expression (i.e name of the expression variable expression)
   * @param aQualifierCode the qualifier code in the given expression.
   */
  private static void handleMinimum(StringBuilder aCodeBuffer, CodeGenerator aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
      {
          String genCodeVar = aGenCodeCollection.getTertiary();

    //  If there are no values to iterate over, then set the target to zero.
    aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || ("  ).append( genCodeVar ).append( ".size() == 0)) {\n").append( aTertiaryLeft   ).append( ".setValue(BigDecimal.ZERO);\n" ).append( "} else {\n").append(  "java.util.Iterator numericArgsIterator = "   ).append( genCodeVar  ).append( ".iterator();\n"  ).append( "\n").append(  "ClipboardProperty prop = null;\n" ).append( "boolean haveMinimum = false;\n").append(  "BigDecimal argVal = BigDecimal.ZERO;\n"  ).append( "BigDecimal currentMin = BigDecimal.ZERO;\n");

    if (gMinMaxBadIfBlock)
    {
      aCodeBuffer.append( "  prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append(  generateNewMyStepPageStart()).append( "if (").append(  aQualifierCode ).append( ") {\n" ).append( "currentMin = prop.toBigDecimal();\n"  ).append( "haveMinimum = true;\n" ).append( "}\n" ).append( generateNewMyStepPageEnd() ).append( "\n");
    }

    //  Otherwise have a list of numbers to iterate over.  Generate code to
    //  find the minimum.
    aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n" ).append( "  prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "  myStepPage = prop.getParentPage();\n" ).append( generateNewMyStepPageStart() ).append( "  if (" ).append( aQualifierCode    ).append(  ") {\n"  ).append(  "    argVal = prop.toBigDecimal();\n" ).append( "    if (haveMinimum) {\n").append(   "      if (argVal.compareTo(currentMin)< 0) currentMin = argVal;\n").append(   "    } else {" ).append( "      currentMin = argVal;\n" ).append( "      haveMinimum = true;\n").append(   "    }\n"  ).append( "  }\n"  ).append( generateNewMyStepPageEnd()).append( "}\n" ).append( "if (haveMinimum) {" ).append( aTertiaryLeft  ).append( ".setValue(currentMin);\n" ).append( "}");

    if (gAggregateExpressionNotSetIfAllUseEntriesTestsFail)
    {
        aCodeBuffer.append("\n}\n");
    }
    else
    {
          aCodeBuffer.append(" else {\n").append(  aTertiaryLeft  ).append( ".setValue(BigDecimal.ZERO);\n" ).append( "}\n" ).append("}\n");
    }
      } // handleMinimum()


  /**
   * Index of minimum, 1-based, or 0 for an empty collection. The multi-list check here is recorded
   * on the generated code, not on the rule property.
   */
  private static void handleIndexOfMinimum(StringBuilder aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
  {
        //  Generate code that determines the index of a Number collection containing the minimum value.
    String genCodeVar = aGenCodeCollection.getTertiary();
    
    int indexOf = genCodeVar.indexOf("()");
    if (indexOf >= 0 &&
          indexOf < (genCodeVar.length()-1) &&
      genCodeVar.indexOf("()",indexOf+1) > 0)
    {
              aGenCodeCollection.addErrorMessage("InvalidReference\t" + genCodeVar + "\tCan only contain one embedded list reference when using this expression type.");
    } // if

    //  If there are no values to iterate over, then set the index to zero.

    aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || ("  ).append(genCodeVar).append( ".size() == 0)) {\n" ).append( aTertiaryLeft   ).append( ".setValue(0);\n" ).append( "} else {\n"   ).append( "java.util.Iterator numericArgsIterator = "   ).append( genCodeVar  ).append( ".iterator();\n" ).append( "\n"   ).append( "ClipboardProperty prop = null;\n"   ).append( "boolean haveMinimum = false;\n"   ).append( "BigDecimal argVal = BigDecimal.ZERO;\n" ).append( "BigDecimal currentMin = BigDecimal.ZERO;\n").append(   "int currentIndex = 0;\n" );

    if (gMinMaxBadIfBlock)
    {
      aCodeBuffer.append( "prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "myStepPage = prop.getParentPage();\n"  ).append( generateNewMyStepPageStart() ).append( "if (" ).append( aQualifierCode   ).append( ") {\n"   ).append( "currentMin = prop.toBigDecimal();\n" ).append( "haveMinimum = true;\n").append(   "currentIndex = 1;\n").append(   "}\n"  ).append( generateNewMyStepPageEnd()).append( "\n");
    }

    //  Otherwise have a list of numbers to iterate over.  Generate code to
    //  find the minimum.
    aCodeBuffer.append( "while (numericArgsIterator.hasNext()) {\n" ).append( "  prop = (ClipboardProperty)numericArgsIterator.next();\n" ).append( "  myStepPage = prop.getParentPage();\n" ).append( generateNewMyStepPageStart() ).append( "  if (" ).append( aQualifierCode    ).append(  ") {\n" ).append( "  argVal = prop.toBigDecimal();\n" ).append( "    if (haveMinimum) {\n" ).append( "      if (argVal.compareTo(currentMin)<0) {"  ).append( "        currentMin = argVal;\n"   ).append(   generateCalculateIndex()  ).append( "      }"  ).append( "    } else {"  ).append( "      currentMin = argVal;\n"   ).append( "      haveMinimum = true;\n"  ).append( generateCalculateIndex()   ).append( "    }\n"   ).append( "  }\n"   ).append( generateNewMyStepPageEnd()   ).append( "}\n"   ).append( aTertiaryLeft ).append( ".setValue(currentIndex);\n"   ).append( "}\n");
      }


    /**
     * Index of the matching entry: its own list index if it is a list element, otherwise the index
     * of its nearest list-element ancestor. It stays unchanged when there is none.
     */
    private static String generateCalculateIndex ()
      {
        return (
                "        if (prop.isListElement()) {\n"
                + "          currentIndex = prop.indexOf();\n"
                + "        } else {\n"
                + "          for (ClipboardProperty parentProp = prop.getParentProperty(); parentProp != null; parentProp = parentProp.getParentProperty()) {\n"
                + "            if (parentProp.isListElement()) {\n"
                + "              currentIndex = parentProp.indexOf();\n"
                + "              break;\n"
                + "            }\n"
                + "          }\n"
                + "        }\n"
                );
      }


  /**
   * Add the references of the generated code as will-changes of the context page.
   *
   * @param aCode          - Generated code whose declarative references are added.
   * @param aContextPage   - Step page or primary page.
   * @param aFUA           - First-use assembler.
   */
  static void addWillChange(CodeGenerator aCode, ClipboardPage aContextPage, FirstUseAssembler aFUA)
  {
    // Dependency tracking is maintained only while editing; at run time this is a no-op.
    if (!aFUA.isEditing())
    {
      return;
    } // if

    // Assemble a list of all the properties referenced by the expression.
    List declRefList = aCode.getDeclarativeReferences();
    PREngineProvider.getExec().getDeclareChangesHelper().addWillChange(declRefList, aContextPage, aFUA.getThread());
  } // addWillChange()


  /**
   * Add the references of the generated code as when-changes of the context page.
   *
   * @param aCode          - Generated code whose declarative references are added.
   * @param aProperty      - Property that receives any error messages.
   * @param aContextPage   - Step page or primary page.
   * @param aFUA           - First-use assembler.
   */
  static void addWhenChange(CodeGenerator aCode, ClipboardProperty aProperty, ClipboardPage aContextPage, FirstUseAssembler aFUA)
  {
    // Edit time only. A null reference list means there are no dependencies, and inputCount is
    // left unchanged.
    if (!aFUA.isEditing())
    {
      return;
    } // if

    // Assemble a list of all the properties referenced by the expression.
    List declRefList = aCode.getDeclarativeReferences();

    if (declRefList == null)
    {
      return;
    }

    // inputCount records how many references this expression contributed; each call overwrites it.
    aContextPage.getProperty("inputCount").setValue(declRefList.size());

    Iterator declIter = declRefList.iterator();

    while (declIter.hasNext())
    {
      DeclarativeReference declRef = (DeclarativeReference)declIter.next();
      handleOneDeclarativeReference(declRef, aProperty, aContextPage, aFUA);
    } // while
  } // addWhenChange()


  /**
   * Adds the references listed in the rule's pyAdditionalDependencies as when-changes
   * of the context page.
   *
   * @param aContextPage
   * @param aFUA
   */
  static void addManualChanges(ClipboardPage aContextPage, Assembler aFUA)
  {
    // A missing pyAdditionalDependencies means there are no manual dependencies.
    if (aFUA.getDefinition().getIfPresent("pyAdditionalDependencies") == null)
    {
      return;
    }

    Iterator changeIter = aFUA.getDefinition().getProperty("pyAdditionalDependencies").iterator();

    while (changeIter.hasNext())
    {
      ClipboardProperty oneChange = (ClipboardProperty)changeIter.next();
      String oneChangeValue = oneChange.getStringValue();

      // Blank entries are skipped. An unparseable reference gets a message at edit time and is
      // skipped.
      if (oneChangeValue.length() > 0)
      {
        boolean wildcards = false;

        try
        {
          PropertyReference.I pr = PropertyReferencePool.get(oneChangeValue, true);

          if (pr.containsWildcards())
          {
            wildcards = true;
          }
        }
        catch (InvalidReferenceException ire)
        {
          if (aFUA.isEditing())
          {
            oneChange.addMessage(ire.getMessage());
          }

          continue;
        }

        GeneratedCode expectedType = aFUA.createGeneratedCode();

          // A wildcard reference expects a collection of properties, and a plain reference expects
          // a single property.
          if (wildcards)
          {
            expectedType.setJavaType(aFUA.getJavaTypeCodeClipboardPropertyCollection());
          }
          else
          {
            expectedType.setJavaType(aFUA.getJavaTypeCodeClipboardProperty());
          } // else

        CodeGenerator genCode = aFUA.translateExpression(oneChangeValue, oneChange, expectedType, false);

        // References with translation errors are not added as dependencies.
        if (!genCode.getHasUnresolvedAssemblyError())
        {
          addWhenChange(genCode, oneChange, aContextPage, aFUA);
        } // if
      } // if
    } // while
  } // addManualChanges()


  /**
   * Add a particular declarative reference as a when change, after checking
   * Declare-Expressions rules for circular references.
   *
   * @param aDeclRef         - DeclarativeReference to add.
   * @param aProperty        - Property that receives any error messages.
   * @param aContextPage     - Step page or primary page.
   * @param aFUA             - First-use assembler.
   */
  private static void handleOneDeclarativeReference (DeclarativeReference aDeclRef,
                                                     ClipboardProperty aProperty,
                                                     ClipboardPage aContextPage,
                                                     FirstUseAssembler aFUA)
  {
    boolean isExpression = aFUA.getDefinition().getClassName().equals("Rule-Declare-Expressions");
    if (isExpression)
    {
      // Keep embedded page references out of the when change dependencies.
      if (aDeclRef.isReferenceWithPageName())
      {
        return;
      } // if
      
        Iterator willChangeIter = aContextPage.getProperty("pyWillChange").iterator();
      while (willChangeIter.hasNext())
      {
        ClipboardPage willChange = ((ClipboardProperty)willChangeIter.next()).getPageValue();
        if (DeclarativeReference.designationsMatch(willChange, aDeclRef))
        {
          boolean isCircular = false;
           String propName = aDeclRef.getDesignatedProperty();
          String className = aDeclRef.getDesignatedClass();
          
          ClassInfo ci = aFUA.getDictionary().getClassInfo(className);
          if (ci != null)
          {
            ImmutablePropertyInfo pi = ((EngineClassInfo)ci).getImmutablePropertyInfo(propName, true);
            if (pi != null)
      {
              if (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList())
      {
                isCircular = false;
              }
              else
              {
                isCircular = true;
              } // else
            } // if
          } // if
          
          if (isCircular)
          {
            String pyMode = StringUtils.toUpperCase(null, aFUA.getDefinition().getString(".pyMode"));
            // Rule-collection and procedural modes allow the circular reference and skip
            // registration.
            if (pyMode.equals("RULECOLLECTION") ||
                pyMode.equals("PROCEDURAL"))
            {
                return;
                } // if
            else
            {
              if (aFUA.getDefinition().getString(".pyDefaultExpression.pyExpressionType").equals("FIRSTMATCHINPARENTS"))
                    {
                // FirstMatchInParents is allowed to be circular.
                  return;
                } // if

              if (oLog.isDebugEnabled())
              {
                oLog.debug("addWhenChange: circular reference found");
              }

              // Records the error on the field. The rule is marked invalid only if this leaves the
              // property in an error state.
              aProperty.addMessage("ATNParser-CircularReference\t" + aDeclRef.getDesignatedClassPath());

              if ( aProperty.hasAttrError() )
              {
                ClipboardPageAPI rulePage = (ClipboardPageAPI) aFUA.getDefinition();
                
                if ( rulePage != null )
                {
                    rulePage.setValid(false);
          }
        } // if

                return;
            } // else
          } // if
        } // if
      } // while
    } // if
    
    // All references that get this far, including those for non-expression rules, are registered
    // with the declare-changes helper.
    PREngineProvider.getExec().getDeclareChangesHelper().handleOneWhenDeclarativeReference(aDeclRef, aProperty, aContextPage,
                                                                                aFUA.getThread());
  } // handleOneDeclarativeReference()


  /**
   * Set the declarative page context from the rule's pyPageContext.
   *
   * @param className Name of class of current Declare-* rule.
   * @param aFUA      First-use assembler.
   */
   static void generatePageContextCode(String className, FirstUseAssembler aFUA)
    {
        ClipboardProperty pageContext = aFUA.getDefinition().getProperty("pyPageContext");
        String pageContextString = pageContext.getStringValue();

        // A page context with errors is not applied; the previous declarative context stays in
        // place.
        if ( !pageContext.hasAttrError() )
        {
            ((Assembler)aFUA).setDeclarativePageContext(pageContextString);
        }
    } // generatePageContextCode()


  /**
   * Generate code to check the when-conditions on an expression.
   *
   * @param exprConditionProp The property holding the when-condition.
   * @param aContextPage      Step page or primary page.
   * @param aFUA              First-use assembler.
   * @param aCircumstanceCount  The current pyCircumstanceIndex
   * @return                  A variable containing the result of the when-conditions evaluation.
   */
  static String generateWhenConditionCode(ClipboardProperty exprConditionProp, ClipboardPage aContextPage, Assembler aFUA, int aCircumstanceCount)
      {
    // Returns the name of the generated boolean expression, or "varTrue"/"varFalse" for constant
    // conditions.
    String exprCondition = exprConditionProp.toString().trim();

    aFUA.addCode(logTraceEvent(aFUA, eventType(aContextPage.getString("pyPageClass")), "When " + exprConditionProp.toString().trim(), null, aCircumstanceCount));

    //  If there is a condition, see if it represents a constant value.  If
    //  so, extract it.  Empty conditions are treated as true.

    if ((exprCondition.length() == 0) || exprCondition.equals("()"))
    {
      exprCondition = "true";
    }
    else
    {
      // "(true)" and "(false)" are reduced to the bare literal.
      if (exprCondition.equals("(true)") || exprCondition.equals("(false)"))
      {
        exprCondition = exprCondition.substring(1, (exprCondition.length() - 1));
      }
      else if (StringUtils.quote(exprCondition).equals(aFUA.preprocessExpression(exprCondition)))
      {
        // entire expression is a single quoted string
        exprCondition = StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(", StringUtils.quote(exprCondition), ")");
          } // if
      } // else

    String varName = "";
    boolean evaluateWhen = true;

    // Constant conditions emit an assignment to a fixed variable and no dependencies.
    if (exprCondition.equalsIgnoreCase("true") || exprCondition.equalsIgnoreCase("(true)"))
    {
      varName = "varTrue";
      aFUA.addCode(varName).append(" = true;\n");
      evaluateWhen = false;
    } // if
    else if (exprCondition.equalsIgnoreCase("false") || exprCondition.equalsIgnoreCase("(false)"))
    {
      varName = "varFalse";
      aFUA.addCode(varName).append("= false;\n");
      evaluateWhen = false;
    } // if
    else
    {
      CodeGenerator code = aFUA.getBooleanForExpression(exprCondition, exprConditionProp, false, true);
              addWhenChange(code, exprConditionProp, aContextPage, aFUA);

      String exprString = code.getTertiary();
      varName = exprString;
      exprCondition = exprString;
      // Every branch sets evaluateWhen to false, so the block below is not emitted by any current
      // path.
      evaluateWhen = false;
    }

    // Generate code to determine if the when-condition has become true.
    if (evaluateWhen)
    {
      {
              aFUA.addCode("if (myStepPage != null) {\n");
      aFUA.addCode("useClass = myStepPage.getClassName();\n");
      aFUA.addCode("}\n");
      aFUA.addCode("if ((useClass == null) || (useClass.length() == 0)) { \n");
      aFUA.addCode("useClass = ").append(StringUtils.quote(aContextPage.getString("pyPageClass"))).append(";\n").append("}\n");

      // Evaluate the when condition in this new page context.
      String whenVarName = "whenParam";
      varName = "varWhenName";

      whenVarName = aFUA.getUniqueID(whenVarName);

      aFUA.addCode("ParameterPage ").append(whenVarName).append(" = new ParameterPage();\n").append(whenVarName).append(".putString(\"pxObjClass\", null);\n").append(whenVarName).append(".putString(\"pyClassName\", useClass);\n").append(whenVarName).append(".putString(\"pyBlockName\", ").append(StringUtils.quote(exprCondition)).append(");\n\n").append(varName).append(" = tools.evaluateWhen(").append(whenVarName).append(");\n");
    }
    }

    return varName;
      } // generateWhenConditionCode()


  /**
   * Make sure the step page class is fine, and if page context is used, determine the page context class.
   *
   * @param aFUA        - First-use assembler.
   * @param aStepPage
   */
  static String determinePageContextClass (FirstUseAssembler aFUA, ClipboardPage aStepPage, ClipboardPage aContextPage)
  {
    // Copies the step's page context onto the context page before it is validated.
    String pageContextPath = aStepPage.getString(".pyPageContext");
    aContextPage.putString("pyPageContext", pageContextPath);

    String localClassName = aStepPage.getString(".pyClassName");

    if (pageContextPath.length() > 0)
    {
      String pageContextClass = aStepPage.getString(".pyPageContextClass");
      boolean derivePageContextClass = StringUtils.isBlank(pageContextClass);

      //  We'll need to eventually refer to property reference stuff.

      PropertyReference.I pr = PropertyReferencePool.get(pageContextPath, true);

      //  We also need dictionary support to look up properties and classes.

      Dictionary d = aFUA.getDictionary();
      ClassInfo classInfo = d.getClassInfo(localClassName);

      // Walks every node of the page-context path from the applies-to class. Each node must be a
      // known embedded property whose subscript use matches its mode.
      for (int i = 0; i < pr.size(); i++)
      {
        String propertyName = pr.getNodeName(i);

        // Empty node names, such as a leading "." position, are skipped.
        if (propertyName.length() == 0)
        {
          continue;
        }

        ImmutablePropertyInfo pi = null;

        pi = ((EngineClassInfo)classInfo).getImmutablePropertyInfo(propertyName, true);

        Object subscriptObject = pr.getSubscript(i);
        String subscript = "";

        if (subscriptObject != null)
        {
          if (subscriptObject instanceof String)
          {
            subscript = (String)subscriptObject;
          }
          else if (subscriptObject instanceof Integer)
          {
            subscript = ((Integer)subscriptObject).toString();
          } // else
        } // if

        if (pi != null)
        {
          // A list or group node needs a subscript, for example ".Lines(1)".
          if (subscript.length() == 0 && (pi.isModeList() || pi.isModeGroup()))
          {
            StringBuilder message = StringBuilderFactory.acquire(256);
                      message.append("Property-NeedsSubscript\t").append(".").append(propertyName);

                      String msgString = StringBuilderFactory.exchangeForString(message);

                      if ( aFUA.isEditing() )
                      {
                          aStepPage.getProperty(".pyPageContext").addMessage(msgString);
                      }

            aFUA.addCode("{\n/*\n").append(msgString).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append(msgString).append("\",this);\n}\n");

            // On any error the method emits throwing code and returns null; callers must handle
            // null.
            return null;
          } // if

          if (subscript.length() > 0 && !pi.isModeList() && !pi.isModeGroup())
          {
            StringBuilder message = StringBuilderFactory.acquire(256);
            message.append("Property-RemoveSubscript\t").append(".").append(propertyName);

                      String msgString = StringBuilderFactory.exchangeForString(message);

                      if ( aFUA.isEditing() )
                      {
                          aStepPage.getProperty(".pyPageContext").addMessage(msgString);
          } // if

            aFUA.addCode("{\n/*\n").append(msgString).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append(msgString).append("\",this);\n}\n");

            return null;
          } // if
        } // if

        if (pi == null)
        {
                String propertyDescription = classInfo.getClassName() + "." + propertyName;

                if ( aFUA.isEditing() )
                {
                    aStepPage.getProperty(".pyPageContext").addMessage("UnknownProperty\t" + propertyDescription);
                }

          aFUA.addCode("{\n/*\n").append("Unknown property passed to parser: ").append(propertyDescription).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append("Unknown property passed to parser: ").append(propertyDescription).append("\",this);\n}\n");

          return null;
        } // if

        classInfo = d.getClassInfo(pi.getEmbeddedPageClass());

        if (classInfo == null || classInfo.isUndefined())
        {
                    if ( aFUA.isEditing() )
                    {
                        aStepPage.getProperty(".pyPageContext").addMessage("UnknownClass\t" + pi.getEmbeddedPageClass());
                    }

          aFUA.addCode("{\n/*\n").append("Unknown class passed to parser: " + pi.getEmbeddedPageClass()).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"" ).append("Unknown class passed to parser: " + pi.getEmbeddedPageClass()).append("\",this);\n}\n");

          return null;
        } // if

        // With no explicit page-context class, the class of the last node is used. Example:
        // ".Order.Lines(1)" gives the page class of Lines.
        if (derivePageContextClass)
        {
          pageContextClass = classInfo.getClassName();
        } // if
      } // for

      if (pageContextClass.length() > 0)
      { // was specified explicitly or derived above.
        localClassName = pageContextClass;
        aContextPage.putString("pyPageContextClass", pageContextClass);

        if ( aFUA.isEditing() )
        {
            aStepPage.putString("pyPageContextClass", pageContextClass);
        }
      } // if
    } // if

    return localClassName;
      } // determinePageContextClass


  /**
   * Start a simple method.
   *
   * @param aFUA              First-use assembler.
   */
  static void standardMethodStart(FirstUseAssembler aFUA)
  {
    // Opens the generated class fields and perform(). The trailing "try {" is closed only by
    // standardMethodEnd, so the two must be used as a pair.
    aFUA.addCode("\tpublic ClipboardPage myStepPage = null;\n");
    aFUA.addCode("\tString pz_CurrentRuleKey = \"\";\n");
    aFUA.addCode("public void perform() {\n");

    // Reads the "bAllowMissingProperties" parameter; anything non-empty is interpreted as a
    // boolean, otherwise the default is true.
    aFUA.addCode("String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue(\"").append("bAllowMissingProperties").append("\") : null;\n");
    aFUA.addCode("boolean pzAllowMissingProperties = true;\n");
    aFUA.addCode("if ((pzAllowMissingPropertiesString != null) && (pzAllowMissingPropertiesString.length() > 0)) pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);\n");

    aFUA.addCode("myStepPage = tools.getPrimaryPage();\n");
    aFUA.addCode("ClipboardProperty pageRef;\n");
    aFUA.addCode("ClipboardPage level0Page = null;\n");
    aFUA.addCode("java.util.Iterator myPageList;\n");
    aFUA.addCode("ClipboardPage thisStepPage;\n");
    aFUA.addCode("ClipboardProperty currentProperty = null;\n");
    aFUA.addCode("String thisPageClass = \"\";\n");
    aFUA.addCode("boolean evaluationResult = false;\n");
    aFUA.addCode("// Prepare to catch type conversion issues\n").append("try {\n\n");
      } // standardMethodStart()


  /**
   * Finish a simple method.
   *
   * @param aFUA              First-use assembler.
   */
  static void standardMethodEnd(FirstUseAssembler aFUA)
  {
    // Closes the try from standardMethodStart. Invalid values are dropped and chaining exceptions
    // are rethrown. Runtime and security errors during input processing become constraint messages
    // on currentProperty; otherwise they are rethrown.
    aFUA.addCode("} catch (InvalidValueException ive) {\n").append("// Discard this exception\n").append("} catch (ChainingException ce) {\n").append("// This exception must float\n").append("throw ce;\n").append("} catch (IndeterminateConditionalException ice) {\n").append("Throwable thrCause = ice.getCause();\n").append("if ((thrCause == null) || (!(thrCause instanceof InvalidValueException))) {\n").append("\tthrow ice;\n").append("} else {\n").append("\tClipboardPage cpPrimary = tools.getPrimaryPage();\n").append("\tif (cpPrimary != null) {\n").append("\t\tcpPrimary.addMessage(\"Declarative-NotExecuted\\t").append(aFUA.getDefinition().getString("pzInsKey")).append("\\t\" + thrCause.getMessage());\n").append("\t\tif (oLog.isWarnEnabled()) {").append("\t\t\toLog.warn(\"Declarative-NotExecuted\\t").append(aFUA.getDefinition().getString("pzInsKey")).append("\\t\" + thrCause.getMessage(), ice);").append("\t\t}").append("\t} else {\n").append("\t\toLog.error(\"Declarative-NotExecuted\\t").append(aFUA.getDefinition().getString("pzInsKey")).append("\\t\" + thrCause.getMessage(), ice);").append("\t}\n").append("}\n").append("} catch (RuntimeException re) {\n").append( "if (currentProperty != null && pega.isInputProcessing() && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))) {\n" ).append("String message = \"ChainingException\t").append(aFUA.getIdentification()).append("\t\" + re.toString();\n").append("tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);\n").append("oLog.error(message, re);\n").append("} else { throw re;\n}\n").append("} catch (PRSecurityException se) {\n").append("if (currentProperty != null && pega.isInputProcessing()) {\n").append("String message = \"ChainingException\t").append(aFUA.getIdentification()).append("\t\" + se.toString();\n").append("tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);\n").append("oLog.error(message, se);\n").append("} else { throw se;\n}\n").append("} finally {\n").append("if (currentProperty != null && oLog.isDebugEnabled()) {\n").append("oLog.debug(\"Result = \" + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));\n").append("} // end if\n").append("} // end try\n");

    aFUA.addCode("} // end perform() method\n");
      } // standardMethodEnd()

    /**
     * Wraps a status expression in String.valueOf for the generated code; null stays null.
     */
    private static final String filterStatus(String aStatus)
    {
        if ( aStatus == null ) return null;
        else return StringUtils.concat(0, "String.valueOf(", aStatus, ")");
    }
    
  /**
   * Generate text to perform logging of given event and step text.
   *
   * @param aFUA - First-use assembler
   * @param aType - The trace event type.
   * @param aStepText - Human-readable text describing the trace event.
   * @param aStatus - Text describing step status.
   * @param aCircumstanceCount - The current circumstance index.
   */
  static final String logTraceEvent(FirstUseAssembler aFUA, String aType, String aStepText, String aStatus, int aCircumstanceCount)
  {
    return logTraceEvent(aFUA, aType, aStepText, aStatus, aCircumstanceCount, null);
  }

  /**
   * Generate text to perform logging of given event and step text.
   *
   * @param aFUA - First-use assembler
   * @param aType - The trace event type.
   * @param aStepText - Human-readable text describing the trace event.
   * @param aStatus - Text describing step status.
   * @param aCircumstanceCount - The current circumstance index.
   * @param aMessage - Key used for the trace info; the rule's handle when null.
   */
  static final String logTraceEvent(FirstUseAssembler aFUA, String aType, String aStepText, String aStatus, int aCircumstanceCount, String aMessage)
  {
    String justRuleType = aType;
        // "Declare " is 8 characters. Example: "Declare Expression" gives "Expression".
        if ( aType.startsWith("Declare ") ) justRuleType = aType.substring(8);
    StringBuilder buffer = StringBuilderFactory.acquire(2048);

    try
    {
          boolean bTriedHandle = false;

            // The message key defaults to the rule handle, which is also the first key looked up.
            if ( aMessage == null )
            {
          aMessage = aFUA.getThread().getDatabase().getHandle(aFUA.getDefinition());
          bTriedHandle = true;
        } // if

            String sTraceID = ((Assembler) aFUA).getManager().getTraceInfoIDForKey(aMessage);

        // A trace ID not found under a caller-supplied key is looked up again under the rule
        // handle.
        if ( sTraceID == null && !bTriedHandle )
          {
                sTraceID = ((Assembler) aFUA).getManager().getTraceInfoIDForKey(aFUA.getThread().getDatabase().getHandle(aFUA.getDefinition()));
        } // if

        // No trace info ID found - default to the ruleset name
        if ( sTraceID == null)
        {
          // Falls back to the quoted ruleset name, so the generated call still has a literal
          // argument.
          sTraceID = "\"" + aFUA.getDefinition().getString("pyRuleSet") + "\"";
        }

            buffer.append("if (pega.isTraceEnabled(").append(StringUtils.quote(aType)).append(", ").append(sTraceID).append(")) {\n").append("pega.logTraceEvent(").append(StringUtils.quote(aType)).append(", ").append(StringUtils.quote(justRuleType)).append(", ").append(aStatus!=null ? filterStatus(aStatus) : "null").append(", ").append(sTraceID).append(", ").append(StringUtils.quoteAndEscape(aMessage)).append(", ").append(StringUtils.quoteAndEscape(aStepText)).append(", ").append("false, myStepPage, null, null);\n").append("}\n");

          buffer.append("if (oLog.isDebugEnabled()) oLog.debug(\"").append(StringUtils.escapeIntoJavaString(aStepText)).append("\"");

          if ( aStatus != null )
          {
             buffer.append(" + \".  Result: \" + ").append(filterStatus(aStatus));
          } // if

          buffer.append(");\n");
        } // try

        catch (DatabaseException de)
        {
          try 
          {
            aFUA.getThread().getDatabase().getHandle( aFUA.getDefinition() );
          }
          catch( DatabaseException e){}
          
          // The pooled buffer is released before rethrowing, so it is never lost on failure.
          StringBuilderFactory.release(buffer);
          throw new PRRuntimeException("Unable to log trace event", de);
        } // catch

        // Copied out before release, because the pool may reuse the buffer.
        String value = buffer.substring(0,buffer.length());
        StringBuilderFactory.release(buffer);
        return value;
    } // logTraceEvent()


    /**
     * Gets the name of the declare type from the class name of the page containing the declare rule.
   *
   * @param aClassName - Name of the class of the declare rule.
     * @return - Name of the declare type
   */
  public static final String eventType(String aClassName)
  {
    // Maps a rule class to its trace event name. Any other class throws InvalidParameterException,
    // so callers must pass a supported Rule-Declare class.
    if (aClassName.equals("Rule-Declare-Expressions"))
    {
          return "Declare Expression";
    } // if

    else if (aClassName.equals("Rule-Declare-Constraints"))
    {
          return "Declare Constraint";
    } // else if

    else if (aClassName.startsWith("Rule-Declare-OnChange"))
    {
          return "Declare OnChange";
    } // else if

    else if (aClassName.startsWith("Rule-Declare-Index"))
    {
          return "Declare Index";
    } // else if

    else if (aClassName.startsWith("Rule-Declare-Trigger"))
    {
          return "Declare Trigger";
    } // else if

    else
    {
          throw new InvalidParameterException( "aClassName = " + aClassName,
                                             "RuleDeclareUtil",
                                             "eventType",
                                             "unknown" );
    } // else
    } // eventType()


    /**
   * At edit time, looks up the applies-to class and the page context class of the rule
   * in the edit-time dictionary.
   *
     * @param aFUA - FirstUseAssembler
   */
  static final void recordRuleReferences(FirstUseAssembler aFUA)
    {
        // The lookups are made only for their side effect on the edit-time dictionary; the results
        // are discarded.
        if( aFUA.isEditing() )
        {
            ClipboardPage defPage = aFUA.getDefinition();
            Dictionary d = aFUA.getEditContext().getDictionary();
            d.getClassInfo(defPage.getString("pyClassName"));
            d.getClassInfo(defPage.getString("pyPageContextClass")); // may be the same..
        }
  } // recordRuleReferences()


  /**
   * Compares the properties-to-check of the rule with those of the other versions of the rule.
     * @returns null if there are no conflicts. Otherwise, a map from property name to List of similar rules with conflicting settings.
   */
    static Map<String,Collection<ClipboardPage>> getSimilarityConflicts(ClipboardPage aRule, PegaAPI aTools, List<String> aPropsToCheck)
    {
        try
        {
            // Returns null for no properties, and null when no candidate differs.
            if( aPropsToCheck.size()==0 )
                return null;

            // A circumstanced rule is compared only with versions that have no circumstance; a
            // base rule is compared with all versions.
            boolean onlyTestDefaultRule = hasCircumstance(aRule);
            Map conflicts = null;

            PRThread thread = aTools.getThread();
            EngineDatabase db = (EngineDatabase)thread.getDatabase();
            IRulesetContext rulesetContext = PREngineProvider.getData().ctorRulesetContext(aRule, db);

            String instanceName = aRule.getString("pxInsName");
            String ruleClass = aRule.getString("pxObjClass");
            // When pxInsName is not set, the instance name is computed from the class definition.
            if( instanceName == null || instanceName.length()==0 )
            {
                instanceName = db.getInstanceName(aRule,db.getClassDef(ruleClass));
            }
            Collection candidates = db.openAllVersions(ruleClass, instanceName, rulesetContext.getRulesetList());
            String editedHandle = db.getHandle(aRule);

            Iterator candidateIter = candidates.iterator();
            while( candidateIter.hasNext() )
            {
                RuleCandidate candidate = (RuleCandidate)candidateIter.next();
                // Skips the version being edited and the one it was checked out from.
                if ( !candidate.getHandle().equals(editedHandle) &&
                     !candidate.getHandle().equals(aRule.getString("pxInstanceLockedKey")) )
                {
                    ClipboardPage candidatePage = candidate.getPage(db);
                    if( !(onlyTestDefaultRule && hasCircumstance(candidatePage)) )
                    {
                        for( String checkProp: aPropsToCheck )
                        {
                            boolean differentValues = false;
                            PropertyReference.I ref = PropertyReferencePool.get(checkProp);
                            ClipboardProperty thisProp = ref.getIfPresent(aRule);
                            // A property present on only one side counts as a conflict, and so
                            // does a string list whose elements differ.
                            if( thisProp == null )
                            {
                                differentValues = ref.getIfPresent(candidatePage) != null;
                            }
                            else if( PropertyInfoBaseAPI.isModeStringList(thisProp.getMode()) )
                            {
                                differentValues = !ClipboardUtilities.stringListsAreEqual(thisProp, ref.get(candidatePage) );
                            }
                            else
                            {
                                differentValues = !thisProp.getStringValue().equals(ref.getString(candidatePage));
                            }
                            if( differentValues )
                            {
                                if( conflicts == null )
                                {
                                    conflicts = new HashMap(aPropsToCheck.size());
                                }
                                Collection<ClipboardPage> conflictMap = (Collection<ClipboardPage>) conflicts.get(checkProp);
                                if( conflictMap == null )
                                {
                                    conflictMap = new ArrayList();
                                    conflicts.put(checkProp, conflictMap);
                                }
                                conflictMap.add(candidatePage);
                            }
                        }
                    }
                }
            }
            return conflicts;
        }
        catch(DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    // Build the message describing a value that differs between the base and a qualified version of a rule.
    private static String generateInconsistentCircumstanceMessage(String aFieldName, String aRuleDescription, String aPropertyRef, ClipboardPage aThisPage, ClipboardPage aOtherPage, String aThisValue, String aOtherValue)
    {
        // Explicit values take priority; null values are read from each page.
        if ( aThisValue == null ) aThisValue = aThisPage.getString(aPropertyRef);
        if ( aOtherValue == null ) aOtherValue = aOtherPage.getString(aPropertyRef);

        String editMessage = null;
        // The wording depends on whether this page is the qualified version or the base version.
        if (hasCircumstance(aThisPage))
        {
            editMessage = StringUtils.concat(0, "The ", aFieldName, " of this qualified ", aRuleDescription, " (\"", aThisValue, "\") does not match the value (\"", aOtherValue, "\") found in base version ", getRuleNameForDisplay(aOtherPage));
        }
        else
        {
            editMessage = StringUtils.concat(0, "The ", aFieldName, " of this base ", aRuleDescription, " (\"", aThisValue, "\") does not match the value (\"", aOtherValue, "\") found in qualified version ", getRuleNameForDisplay(aOtherPage));
        } // else

        return editMessage;
    } // generateInconsistentCircumstanceMessage()


  // Generate an error message and code throwing it for circumstance overrides that have different values.
  static void generateInconsistentCircumstanceErrorCode(FirstUseAssembler aFUA, String aFieldName, String aRuleDescription, String aPropertyRef, ClipboardPage aThisPage, ClipboardPage aOtherPage)
  {
    generateInconsistentCircumstanceErrorCode(aFUA, aFieldName, aRuleDescription, aPropertyRef, aThisPage, aOtherPage, null, null);
  }

  // Generate an error message and code throwing it for circumstance overrides that have different values.
  static void generateInconsistentCircumstanceErrorCode(FirstUseAssembler aFUA, String aFieldName, String aRuleDescription, String aPropertyRef, ClipboardPage aThisPage, ClipboardPage aOtherPage, String aThisValue, String aOtherValue) {
      String editMessage = generateInconsistentCircumstanceMessage(aFieldName, aRuleDescription, aPropertyRef, aThisPage, aOtherPage, aThisValue, aOtherValue);
      if ( aFUA.isEditing() )
      {
          aThisPage.getProperty(aPropertyRef).addMessage(editMessage);
      }
      // On runtime side, add error
      String errorMessage = StringUtils.concat(0, "Cannot execute ", aRuleDescription, " ", getRuleNameForDisplay(aThisPage), ": ", editMessage);
      // Quoted and escaped so the message can be placed in the generated Java as a string literal.
      errorMessage = StringUtils.quoteAndEscape(errorMessage);
      // Generate code that throws the error and closes the try block
      aFUA.addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(");
      aFUA.addCode(errorMessage);
      aFUA.addCode(");\n");
      // Closes a try block that the caller must already have opened in the generated code.
      aFUA.addCode("} // End of try block\n");
      aFUA.addCode("finally {}\n");
  } // generateInconsistentCircumstanceErrorCode()


  // Generate a guardrail warning for circumstance overrides that have different values.
  static void generateInconsistentCircumstanceWarning(String aFieldName, String aRuleDescription, String aPropertyRef, ClipboardPage aThisPage, ClipboardPage aOtherPage)
  {
    generateInconsistentCircumstanceWarning(aFieldName, aRuleDescription, aPropertyRef, aThisPage, aOtherPage, null, null);
  } // generateInconsistentCircumstanceWarning()

  static void generateInconsistentCircumstanceWarning(String aFieldName, String aRuleDescription, String aPropertyRef, ClipboardPage aThisPage, ClipboardPage aOtherPage, String aThisValue, String aOtherValue)
  {
    String message = generateInconsistentCircumstanceMessage(aFieldName, aRuleDescription, aPropertyRef, aThisPage, aOtherPage, aThisValue, aOtherValue);
    HashStringMap hsm = new HashStringMap();
    hsm.put("Message", message);
    hsm.put("InsHandle",aOtherPage.getString("pzInsKey"));


        // Adds a guardrail warning to this page, carrying the other version's instance key.
        AssemblerHelperImpl.addGuardrailMessage(null, "pxCircumstanceConflict", hsm, null, aThisPage);
  } // generateInconsistentCircumstanceWarning()


  // Whether the rule has a circumstance property, circumstance date property or date range.
  public static boolean hasCircumstance(ClipboardPage aRulePage)
  {
    // Any one of the four fields being non-empty counts as a circumstance.
    return  !(aRulePage.getString("pyCircumstanceProp").equals("")) ||
            !(aRulePage.getString("pyCircumstanceDateProp").equals("")) ||
            !(aRulePage.getString("pyRuleStarts").equals("")) ||
            !(aRulePage.getString("pyRuleEnds").equals(""));
  } // hasCircumstance()


    static String getRuleNameForDisplay(ClipboardPage aRule)
  {
    // Display form: "[objClass class name ruleset:version prop=value date=value start->end]".
    // Optional parts are added only when present.
    StringBuilder out = StringBuilderFactory.acquire(257);
    out.append("[").append(aRule.getString("pxObjClass")).append(" ");
    String className = aRule.getStringIfPresent("pyClassName");
    if ( className != null && className.length() > 0 )
        {
       out.append(className).append(" ");
    } // if
    out.append(aRule.getString("pyRuleName")).append(" ").append(aRule.getString("pyRuleSet")).append(":").append(aRule.getString("pyRuleSetVersion"));

    String circumstanceProperty = aRule.getStringIfPresent("pyCircumstanceProp");

    if ( circumstanceProperty != null && circumstanceProperty.length() > 0 )
    {
            out.append(" ").append(circumstanceProperty).append("=").append(aRule.getString("pyCircumstanceVal"));
          } // if

    String circumstanceDateProperty = aRule.getStringIfPresent("pyCircumstanceDateProp");

    if ( circumstanceDateProperty != null && circumstanceDateProperty.length() > 0 )
    {
          out.append(" ").append(circumstanceDateProperty).append("=").append(aRule.getString("pyCircumstanceDate"));
        } // if

    String startDate = aRule.getStringIfPresent("pyRuleStarts");
    String endDate = aRule.getStringIfPresent("pyRuleEnds");
    if ( startDate != null && startDate.length() == 0 )
    {
      startDate = null;
    } // if

    if ( endDate != null && endDate.length() == 0 )
    {
      endDate = null;
    } // if

    // A missing date bound is shown as a space. Example: start only gives "20200101-> ".
    if ( startDate != null || endDate != null )
    {
        out.append(" ").append( startDate == null ? " " : startDate ).append("->").append(endDate == null ? " " : endDate);
      }

    out.append("]");

    return StringBuilderFactory.exchangeForString(out);
  } // getRuleNameForDisplay

} // com.lanritec.belvarex.exec.internal.rules.RuleDeclareUtil
