/*
 * Type-checks expression parse trees and emits the Java source for them. The tree is made of
 * PRAbstractSyntaxTree nodes, each carrying a node info. The process* methods run during analysis:
 * they build reference and suffix node infos, check the built-in functions (@if, @and/@or, @java)
 * and copy each formal parameter's expected types onto the matching argument subtree. In
 * declarative rules they also open the Decision or When rules that are called and record
 * declarative references in the TranslatorContext. The generate* methods run afterwards and append
 * Java fragments to a StringBuffer, picking receivers and accessor calls from the promoted Java
 * types and value forms set earlier. Most problems go to TranslatorContext.addError as
 * tab-separated message keys; only a database failure or an unsupported call shape throws.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUAHelper;
import com.lanritec.belvarex.engine.generator.FUAInstance;
import com.lanritec.belvarex.engine.generator.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class AntlrHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: AntlrHelper.java,v 1.75 2007/04/25 14:09:13 jdoe Exp $");
  
  private static final LogHelper oLog = new LogHelper(AntlrHelper.class);
  
  public static final List oNumericPromotions = new ArrayList(3);
  
  /**
   * Maps a reference prefix keyword, ignoring case, to the receiver text that goes before the
   * accessor call. "local" maps to the empty string, which generateReferencePrefixCode returns as
   * is, with no accessor appended.
   */
  private static final Map oPrefixCodeMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
  /**
   * Holds the same entries as oPrefixCodeMap. generateReferencePrefixCode uses it instead of
   * oPrefixCodeMap when the expected-type info asks for if-present access.
   */
  private static final Map oPrefixCodeIfPresentMap  = new TreeMap(String.CASE_INSENSITIVE_ORDER);
  
  static 
  {
    oNumericPromotions.add(TypeCodesJava.INT);
    oNumericPromotions.add(TypeCodesJava.DOUBLE);
    oNumericPromotions.add(TypeCodesJava.BIG_DECIMAL);
  
    // "top" and "parent" get the step-page receiver here, and generateReferencePrefixCode then
    // appends "top" or "Parent" after the accessor. For example, prefix "top" with a STRING
    // accessor becomes myStepPage.getString("top, and the delimiter dot and property name follow
    // it.
    oPrefixCodeMap.put("primary", "tools.getPrimaryPage().");
    oPrefixCodeMap.put("local", "");
    oPrefixCodeMap.put("mysteppage", "myStepPage.");
    oPrefixCodeMap.put("steppage", "myStepPage.");
    oPrefixCodeMap.put("top", "myStepPage.");
    oPrefixCodeMap.put("parent", "myStepPage.");

    oPrefixCodeIfPresentMap.put("primary", "tools.getPrimaryPage().");
    oPrefixCodeIfPresentMap.put("local", "");
    oPrefixCodeIfPresentMap.put("mysteppage", "myStepPage.");
    oPrefixCodeIfPresentMap.put("steppage", "myStepPage.");
    oPrefixCodeIfPresentMap.put("top", "myStepPage.");
    oPrefixCodeIfPresentMap.put("parent", "myStepPage.");
  }

  /**
   * Read once, when the class loads, from the compatibility setting, with true as the default.
   * When true, collectPropertyReferences adds one declarative reference per page-context segment
   * before the first When or Decision reference that uses the context.
   */
  private static final boolean gUseBug4465 = Settings.getAsBoolean(
      "/Compatibility/IncludePageContextInDecisionChangeList", true);

  /**
   * Placeholder subscript put into the reference-list string when a group is subscripted by a
   * string-like expression, so that reference lookup sees a group subscript rather than the
   * runtime value.
   */
  final static String sGroupSubscriptMarker = "pzPRNodeUtil_IsGroupSubscript";
  
  /*************************************************************
   * Collects the parameter node infos into aParameterList and appends
   * their text, comma separated, to aParameterStr.
   *************************************************************/
  public static void bundleFunctionParameters(PRAbstractSyntaxTree aNthParameter,List aParameterList,StringBuffer aParameterStr) 
  {
    // Walks the first parameter and its following siblings. Each node info goes into
    // aParameterList in order, and its text goes into aParameterStr.
    while (aNthParameter != null)
    {
      aParameterList.add(aNthParameter.getPRNodeInfo());
      String thisParameterStr = aNthParameter.getPRNodeInfo().getText();
      aParameterStr.append(thisParameterStr);
      // Trims a trailing dot only when the first '.' in the text is also its last character.
      // "Customer." is appended as "Customer", but "A.B." is kept whole because its first dot is
      // at index 1.
      int checkPos = thisParameterStr.length() - 1;
      if (thisParameterStr.indexOf('.') == checkPos)
      {
        aParameterStr.setLength(aParameterStr.length() -1);
      }
      aNthParameter = (PRAbstractSyntaxTree) aNthParameter.getNextSibling();

      // Commas go only between parameters, so texts "a" and "b." give "a,b".
      if (aNthParameter != null)
      {
        aParameterStr.append(",");
      }
    }
  }
  

  /**
   * Checks and types one function call. The returned node must replace the caller's node, because
   * PRNodeUtil.resolveMethodCall may return a different object. A call with no ruleset and no
   * library whose name is if, and, or or java (ignoring case) is checked inline. Every other call
   * is resolved through PRNodeUtil. The resolved formal parameters then set promoted types and
   * value forms on the argument subtrees. In declarative rules, calls into the
   * ExpressionEvaluators library are also checked as Decision or When calls.
   */
  public static PRFunctionNodeInfo processMethodCall(PRFunctionNodeInfo aFunctionNode, PRAbstractSyntaxTree aParameterExpression,
      TranslatorContext aContext)
  {
    FirstUseAssembler aFua = aContext.getFUA();
    
    // Applies only in a declarative rule to a call without a library. "IF" becomes "if", but "If"
    // and "IF2" are left as they are, because a lowercase letter or a digit is not an uppercase
    // character.
    if (aFua.isDeclarativeRule() && aFunctionNode.getLibrary() == null) 
    {
      // Lowercase function names that are entirely upper case.
      String currentFunctionName = aFunctionNode.getFunctionName();
      boolean isUCName = true;
      
      for (int idx = 0, len = currentFunctionName.length(); idx < len; ++idx) 
      {
        if (!Character.isUpperCase(currentFunctionName.charAt(idx))) 
        {
          isUCName = false;
          break;
        }
      }
      
      if (isUCName) 
      {
        aFunctionNode.setFunctionName(StringUtils.toLowerCase(null, currentFunctionName));
      }
    }
    

    List actualParameters = null;

    String functionName = aFunctionNode.getFunctionName();
    // Clearing the local name for a ruleset- or library-qualified call makes the built-in checks
    // below never match it. For example, Lib.if(...) is sent to resolveMethodCall like any other
    // call.
    if (aFunctionNode.getRuleSet() != null || aFunctionNode.getLibrary() != null)
    {
      functionName = null;
    }

    // The node's formal-parameter list serves as the argument infos for the built-in checks. The
    // same list, read before resolution, is later passed to processDecisionCall and
    // processWhenCall.
    actualParameters = aFunctionNode.getFormalParameters();
    if ("if".equalsIgnoreCase(functionName))
    {
      if (actualParameters.size() != 3)
      {
        aContext.addError("PegaEL-InvalidExpression\t"+ "Error: Improper formation of @if method");
      }
      else
      {
        PRNodeInfo firstOperand = (PRNodeInfo) actualParameters.get(0);
        PRNodeInfo secondOperand = (PRNodeInfo) actualParameters.get(1);
        PRNodeInfo thirdOperand = (PRNodeInfo) actualParameters.get(2);
        // All three @if operands are evaluated as values. The promoted types start equal to each
        // operand's own types, and the result takes the second operand's types by default.
        firstOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
        secondOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
        thirdOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
        TypeCodesPega secondOperandPegaType = secondOperand.getPegaType();
        TypeCodesPega thirdOperandPegaType = thirdOperand.getPegaType();
        TypeCodesJava secondOperandJavaType = secondOperand.getJavaType();
        TypeCodesJava thirdOperandJavaType = thirdOperand.getJavaType();
        secondOperand.setPromotedJavaType(secondOperandJavaType);
        secondOperand.setPromotedPegaType(secondOperandPegaType);
        thirdOperand.setPromotedJavaType(thirdOperandJavaType);
        thirdOperand.setPromotedPegaType(thirdOperandPegaType);
        aFunctionNode.setJavaType(secondOperandJavaType);
        aFunctionNode.setPegaType(secondOperandPegaType);
        // Example: second operand INT (rank 0) and third DOUBLE (rank 1) give promoteTo 1. Both
        // operands and the call's Java type become DOUBLE, while the call keeps the second
        // operand's getPegaType() value. A TEXT operand has rank -1, so no promotion happens.
        int op2rank = oNumericPromotions.indexOf(secondOperandJavaType);
        int op3rank = oNumericPromotions.indexOf(thirdOperandJavaType);
        if (op2rank != op3rank && op2rank >= 0 && op3rank >= 0)
        {
          int promoteTo = Math.max(op2rank, op3rank);
          TypeCodesJava promotedType = (TypeCodesJava) oNumericPromotions.get(promoteTo);
          secondOperandJavaType = promotedType;
          thirdOperandJavaType = promotedType;
          secondOperand.setJavaType(promotedType);
          secondOperand.setPromotedJavaType(promotedType);
          thirdOperand.setJavaType(promotedType);
          thirdOperand.setPromotedJavaType(promotedType);
          aFunctionNode.setJavaType(promotedType);
        }
        // Compares the types after promotion. A remaining mismatch, such as TEXT against INT, adds
        // an error and resets the call's types to UNKNOWN.
        if (secondOperandJavaType != thirdOperandJavaType)
        {
          aContext.addError("PegaEL-InvalidExpression\t"+ "Error: The second and the third operands for the @if function should be of same type");
          aFunctionNode.setTypesFromPegaType(TypeCodesPega.UNKNOWN);
        }
        if (firstOperand.getPegaType() != TypeCodesPega.TRUEFALSE)
        {
          aContext.addError("PegaEL-InvalidExpression\t"+ "Error: The first operand for @if function should be of type boolean");
        }
      }
    }
    else if ("and".equalsIgnoreCase(functionName) || "or".equalsIgnoreCase(functionName))
    {
      // Adds one error for each operand that is not TRUEFALSE. The result type is set inside the
      // loop, so a call with no operands never has its types set here.
      for (int aCounter = 0; aCounter < actualParameters.size(); aCounter++)
      {
        if (((PRNodeInfo) actualParameters.get(aCounter)).getPegaType() != TypeCodesPega.TRUEFALSE)
        {
          aContext.addError("PegaEL-InvalidExpression\t"+ "Error: The operands for the @and/@or function should be of type boolean");
        }
        aFunctionNode.setTypesFromPegaType(TypeCodesPega.TRUEFALSE);
      }
    }
    else if ("java".equalsIgnoreCase(functionName))
    {
      // @java needs exactly one TEXT argument. Its result is typed TEXT even when the check fails,
      // so later type checks see a text value.
      if (actualParameters.size() != 1)
      {
        aContext.addError("PegaEL-InvalidExpression\t"+ "Error: Improper formation of @java method");
      }
      else if (((PRNodeInfo) actualParameters.get(0)).getPegaType() != TypeCodesPega.TEXT)
      {
        aContext.addError("PegaEL-InvalidExpression\t"+ "Error: The operand for the @java function should be of type Text");
      }
      aFunctionNode.setTypesFromPegaType(TypeCodesPega.TEXT);
    }
    else
    {
      // Resolution may hand back a different node info. The original source text is copied onto it
      // so that error messages and later generation still show what was written.
      String theText = aFunctionNode.getText();
      aFunctionNode = PRNodeUtil.resolveMethodCall(aFunctionNode, aFua);
      aFunctionNode.setText(theText);
    }

    List theParameterList = null;
    // When resolution left error messages, they are reported with the expression text added. The
    // arguments are still promoted if a return type is known; otherwise the call is typed UNKNOWN
    // and promotion is skipped. A call without messages is registered through
    // FUAHelper.checkFunctionInstance.
    if (aFunctionNode.getErrorMessages() != null)
    {
      aContext.addError(PRNodeUtil.appendExpressionStringToErrorMessages(aFunctionNode.getErrorMessages(), aFunctionNode.getText()));
      if (aFunctionNode.getReturnType() != null)
      {
        theParameterList = aFunctionNode.getFormalParameters();
      }
      else
      {
        aFunctionNode.setPegaType(TypeCodesPega.UNKNOWN);
      }
    }
    else
    {
      FUAHelper.checkFunctionInstance(aContext, aFunctionNode.getFunctionName(), aFunctionNode.getLibrary());
      theParameterList = aFunctionNode.getFormalParameters();
    }

    // Walks the argument subtrees in step with the formal parameters, by index. Each argument
    // wrapper node and its first child take the promoted types of the formal at the same position.
    // The loop stops early when there are fewer argument siblings than formals, and every argument
    // is expected to have a first child.
    if (aParameterExpression != null && theParameterList != null)
    {
      PRAbstractSyntaxTree aParameterChildNode = (PRAbstractSyntaxTree) aParameterExpression.getFirstChild();
      for (int index = 0; index < theParameterList.size(); index++)
      {
        PRNodeInfo aParameterNodeInfo = aParameterExpression.getPRNodeInfo();
        PRNodeInfo aParameterChildNodeInfo = aParameterChildNode.getPRNodeInfo();

        TypeCodesPega expectedType = ((PRNodeInfo) theParameterList.get(index)).getPegaType();
        // A formal typed UNKNOWN leaves the wrapper's promoted type equal to the wrapper's own
        // type, while the child below still receives UNKNOWN as given.
        if (expectedType == TypeCodesPega.UNKNOWN)
        {
          aParameterNodeInfo.setPromotedPegaType(aParameterNodeInfo.getPegaType());
        }
        else
        {
          aParameterNodeInfo.setPromotedPegaType(expectedType);
        }
        aParameterNodeInfo.setPromotedJavaType(((PRNodeInfo) theParameterList.get(index)).getJavaType());
        aParameterChildNodeInfo.setPromotedPegaType(((PRNodeInfo) theParameterList.get(index)).getPegaType());
        aParameterChildNodeInfo.setPromotedJavaType(((PRNodeInfo) theParameterList.get(index)).getJavaType());
        // Arguments whose expected type is CLIPBOARD_PROPERTY keep their current value form. A
        // page argument is passed as a page reference only when both the expected and the actual
        // Java type are CLIPBOARD_PAGE; any other argument is passed as a value.
        if (aParameterChildNodeInfo.getPromotedJavaType() != TypeCodesJava.CLIPBOARD_PROPERTY)
        {
          // Pass pages by reference (not by value).
          if ((aParameterChildNodeInfo.getPromotedJavaType() == TypeCodesJava.CLIPBOARD_PAGE) && (aParameterChildNodeInfo.getJavaType() == TypeCodesJava.CLIPBOARD_PAGE))
          {
            aParameterNodeInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PAGE_REFERENCE);
            aParameterChildNodeInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PAGE_REFERENCE);
          }
          else
          {
            aParameterNodeInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
            aParameterChildNodeInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
          }
        }
        aParameterExpression.setPRNodeInfo(aParameterNodeInfo);
        
        aParameterExpression = (PRAbstractSyntaxTree) aParameterExpression.getNextSibling();
        if (aParameterExpression == null) break;

        aParameterChildNode = (PRAbstractSyntaxTree) aParameterExpression.getFirstChild();
      }
    }

    // In declarative contexts, a Decision call is tried first. A When call is tried only when
    // processDecisionCall returns false, which also covers a Decision call rejected for a
    // non-literal name.
    if (aFua.isDeclarativeRule() || aFua.isDeclarativeInvoked()) 
    {
      String functionLibrary = aFunctionNode.getLibrary();

      if ((functionLibrary != null) && functionLibrary.equals("ExpressionEvaluators"))
      {
        // If this was not handled as a Decision call, see whether it is a When call.
        if (!processDecisionCall(aFunctionNode, aContext, actualParameters))
        {
          processWhenCall(aFunctionNode, aContext, actualParameters);
        }
      }
    }
    
    return (aFunctionNode);
  }

  /**
   * Builds the node info for one prefix.suffix reference. Only when aReferenceText is "REFERENCE"
   * is the collected aRefList resolved through PRNodeUtil.getReferenceInfo; any other text gets a
   * fresh, unresolved node info. aIsFunctionParameter is only written to the debug log.
   */
  public static PRReferenceNodeInfo processReference(PRReferenceNodeInfo aPrefixNode, PRReferenceNodeInfo aSuffixNode,
      String aReferenceText, boolean aIsFunctionParameter, List aRefList, TranslatorContext aContext)
  {
    PRReferenceNodeInfo aRefNodeInfo = null;

    // Example: prefix "Customer" and suffix "Name" give "Customer.Name". A null prefix text counts
    // as empty, and a null suffix leaves just the prefix.
    String aPrefixStr = aPrefixNode.getText() != null ? aPrefixNode.getText() : "";
    String aSuffixStr = aSuffixNode.getText();

    String aRefStr;
    if (aSuffixStr != null)
    {
      aRefStr = StringUtils.concat(0, aPrefixStr, ".", aSuffixStr);
    }
    else
    {
      aRefStr = aPrefixStr;
    }

    if (aReferenceText.equals("REFERENCE"))
    {
      aRefNodeInfo = PRNodeUtil.getReferenceInfo(aRefList, aContext);
      if (oLog.isDebugEnabled())
      {
        oLog.debug(aRefList); // Only eval when necessary.
      }
      // A lookup failure still returns a node, typed UNKNOWN and carrying the reference text, so
      // translation can go on and gather more errors.
      if (aRefNodeInfo == null)
      {
        aRefNodeInfo = PRReferenceNodeInfo.getInstance();
        aRefNodeInfo.setPegaType(TypeCodesPega.UNKNOWN);
        aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append("error: invalid reference ").append(aRefStr).toString());
        oLog.debug("Invalid reference");
      }
      else 
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug(new StringBuffer().append("isFunctionParam: ").append(aIsFunctionParameter).toString());// Only eval when necessary.
        }
      }
    }
    else
    {
      aRefNodeInfo = PRReferenceNodeInfo.getInstance();
    }

    aRefNodeInfo.setText(aRefStr);
    return aRefNodeInfo;
  }

  /**
   * @param aContext A pointer to the current context
   * @return PRReferenceNodeInfo - A pointer to the node info object
   */
  public static PRReferenceNodeInfo processSuffix(AST aName, AST aConstant, AST aExpression, AST aId, AST aAid, AST aSelExpression,
      List aRefList, TranslatorContext aContext)
  {
    // Builds two strings for one suffix. aRefListStr uses a standard subscript form for lookup,
    // such as "(1)" for any integer expression, and is appended to aRefList. aSuffixStr keeps the
    // written subscript and becomes the text of the returned node. With a name, one of aConstant,
    // aExpression or aAid sets the subscript; if none is given and aId is null too, "()" is
    // appended. Without a name only aId is used, and if both are null the node text is empty and
    // aRefList is unchanged.
    StringBuffer aRefListStr = StringBufferFactory.acquire(128);
    StringBuffer aSuffixStr = StringBufferFactory.acquire(128);

    if (aName != null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(new StringBuffer().append("Matched the suffix ").append(aName.getFirstChild().getText()).toString());
      }
      String aNameText = aName.getFirstChild().getText();
      aRefListStr.append(aNameText);
      aSuffixStr.append(aNameText);
      String selectorString = "";

      // The constant's text is copied into both strings. A constant that is neither TEXT nor
      // INTEGER adds an error but is still appended.
      if (aConstant != null)
      {
        selectorString = aConstant.getFirstChild().getText();
        aRefListStr.append("(").append(selectorString).append(")");
        TypeCodesPega constantType = ((PRAbstractSyntaxTree) aConstant).getPRNodeInfo().getPegaType();
        if (constantType != TypeCodesPega.TEXT && constantType != TypeCodesPega.INTEGER)
        {
          aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append("Error: invalid entry inside the selector ").append(
              aConstant.getFirstChild().getText()).toString());
        }
        aSuffixStr.append("(").append(selectorString).append(")");
      }
      else if (aExpression != null)
      {
        PRAbstractSyntaxTree aExpressionNode = (PRAbstractSyntaxTree) aExpression;
        PRExpressionNodeInfo aExpressionNodeInfo = (PRExpressionNodeInfo) aExpressionNode.getPRNodeInfo();

        TypeCodesPega aExpPegaType = aExpressionNodeInfo.getPegaType();
        TypeCodesJava promotedJavaType = aExpressionNodeInfo.getJavaType();

        // Example: Items(.Count), where .Count is DOUBLE, gives ref-list text "Items(1)" and
        // suffix "Items(.Count)", and the Java type is promoted to INT. The INTEGER test comes
        // first, and a subscript written as param.pyForEachCount also maps to "(1)" whatever its
        // type. Any string-like expression gets the group marker instead.
        if (aExpPegaType == TypeCodesPega.INTEGER || "param.pyForEachCount".equalsIgnoreCase(aExpressionNodeInfo.getText())) 
        {
          aRefListStr.append("(1)");
        }
        else if (aExpPegaType.isStringLike()) 
        {
          aRefListStr.append('(').append(sGroupSubscriptMarker).append(')');
        }
        else if (aExpPegaType.isNumberLike())
        {
          aRefListStr.append("(1)");
          promotedJavaType = TypeCodesJava.INT;
        }
        else
        {
          aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append("Error: invalid expression inside the selector\t").append(
              aExpressionNodeInfo.getText()).toString());
        }
        // The suffix text keeps the expression's own source, so generated code evaluates it at run
        // time.
        selectorString = aExpressionNodeInfo.getText();
        aSuffixStr.append("(").append(selectorString).append(")");
        // The promoted Java type is written to the expression info, to its first child and, if
        // that child is a REFERENCE, to that child's first child too. The generator reads the type
        // at each of these levels when it picks an accessor.
        aExpressionNodeInfo.setPromotedJavaType(promotedJavaType);
        aExpressionNode.setPRNodeInfo(aExpressionNodeInfo);

        PRAbstractSyntaxTree aChildExpression = (PRAbstractSyntaxTree) aExpression.getFirstChild();
        PRNodeInfo aChildExpressionNodeInfo = aChildExpression.getPRNodeInfo();
        aChildExpressionNodeInfo.setPromotedJavaType(promotedJavaType);
        aChildExpression.setPRNodeInfo(aChildExpressionNodeInfo);

        // For a reference, promote its first child as well.
        if ("REFERENCE".equals(aChildExpression.getText())) 
        {
          aChildExpression = (PRAbstractSyntaxTree) aChildExpression.getFirstChild();
          aChildExpressionNodeInfo = aChildExpression.getPRNodeInfo();
          aChildExpressionNodeInfo.setPromotedJavaType(promotedJavaType);
          aChildExpression.setPRNodeInfo(aChildExpressionNodeInfo);
        }
      }
      else if (aAid != null)
      {
        // Any symbolic selector is taken as written, and "<insert>" must be followed by an integer
        // expression. Example: "<insert>" with expression "2" gives ref-list "(1)" and suffix
        // "(<insert>2)". A non-integer expression adds an error and leaves ref-list "(<insert>X)",
        // where X is its text. A missing expression adds an error and leaves "(<insert>)".
        selectorString = aAid.getText();
        StringBuffer suffixStr = StringBufferFactory.acquire(selectorString.length() + 128);
        suffixStr.append(selectorString);
        if (selectorString.equals("<insert>"))
        {
          if (aSelExpression != null)
          {
            PRNodeInfo nodeInfo = ((PRAbstractSyntaxTree) aSelExpression).getPRNodeInfo();
            selectorString = new StringBuffer().append(selectorString).append(nodeInfo.getText()).toString();
            suffixStr.append(nodeInfo.getText());
            if (nodeInfo.getPegaType() != TypeCodesPega.INTEGER)
            {
              aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append(
                  "Error: invalid expression inside the selector\t").append(selectorString).append("\tUsage:<insert> X (Where X is a integer Expression")
                  .toString());
            }
            else
            {
              selectorString = "1";
              nodeInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
            }
          }
          else
          {
            aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append("Error: invalid expression inside the selector\t").append(
                selectorString).append("\tUsage:<insert> X (Where X is a integer Expression").toString());
          }
        }

        aRefListStr.append("(").append(selectorString).append(")");
        // Copies the text out of the pooled buffer before suffixStr is released on the next line.
        aSuffixStr.append("(").append(suffixStr.substring(0,suffixStr.length())).append(")");
        
        StringBufferFactory.release(suffixStr);
      }
      else if (aId == null)
      {
        aRefListStr.append("()");
        aSuffixStr.append("()");
      }
     
      // Converting back to String since aRefList does not use StringBuffer.
      aRefList.add(aRefListStr.substring(0,aRefListStr.length())); 
    }
    else if (aId != null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(new StringBuffer().append("Matched the suffix ").append(aId.getText()).toString());
      }
      aRefList.add(aId.getText());
      aSuffixStr.append(aId.getText());
    }

    // StringBufferFactory.release(aSuffixStr) will not be used since aSuffixStr exchanges ownership with PRReferenceNodeInfo and must remain
    // valid for the lifetime of the node.
    PRReferenceNodeInfo aSuffixNodeInfo = PRReferenceNodeInfo.getInstance(StringBufferFactory.exchangeForString(aSuffixStr));
    // Only the ref-list buffer goes back to the factory, because its text was already copied into
    // aRefList.
    StringBufferFactory.release(aRefListStr);

    return aSuffixNodeInfo;
  }

  /*******************************************************
   * This function performs the build operations corresponding to a Function Call.
   * aCodeGenerated  buffer receiving the generated code
   * return (void)
   *******************************************************/
  public static void generateFunctionCall(StringBuffer aCodeGenerated, PRAbstractSyntaxTree aFunctionNode)
  {
    // Emits only the start of the call, up to and including "( "; the arguments and the closing
    // parenthesis are written elsewhere. A built-in with no ruleset and no library opens a plain
    // parenthesised group. A call with both a ruleset and a library gets a fully qualified
    // generated name. Any other combination throws IllegalStateException, including an unqualified
    // name that is not a built-in and a call that has only one of the two qualifiers.
    PRFunctionNodeInfo functionNodeInfo = aFunctionNode.getPRFunctionNodeInfo();

    String functionName = functionNodeInfo.getFunctionName();
    String ruleSet = functionNodeInfo.getRuleSet();
    String nameSpace = functionNodeInfo.getLibrary();

    if (ruleSet == null && nameSpace == null
        && (functionName.equalsIgnoreCase("if") || functionName.equalsIgnoreCase("and") || functionName.equalsIgnoreCase("or") || functionName
            .equalsIgnoreCase("java")))
    {
      aCodeGenerated.append("( ");
    }
    else if (ruleSet != null && nameSpace != null)
    {
      StringBuffer fixedName = StringBufferFactory.acquire(ruleSet.length() + nameSpace.length() + 1);

      fixedName.append(ruleSet); // Allocation: ruleSet+nameSpace+1
      // Each character that cannot appear in a Java identifier becomes '_', so ruleset "My-RS",
      // library "Lib" and function "f" give "com.belvarex.generated.my_rs_lib.f( ".
      for (int idx = 0; idx < ruleSet.length(); ++idx) {
        if (!Character.isJavaIdentifierPart(fixedName.charAt(idx))) {
          // Be sure ruleSet contains only valid Java identifier characters
          fixedName.setCharAt(idx, '_');
        }
      }
      // Only the ruleset part is sanitised; the library name is appended unchanged after the '_'
      // and the whole string is then lowercased.
      fixedName.append('_').append(nameSpace);

      aCodeGenerated.append("com.belvarex.generated.").append(
          StringUtils.toLowerCase(null, fixedName, 0, fixedName.length())).append('.').append(functionName).append("( ");

      StringBufferFactory.release(fixedName);
    }
    else
    {
      throw new IllegalStateException();
    }
  }

  /**
   * This function performs the build operations for aggregate reference filter functions.
   * aCodeGenerated  buffer receiving the generated code
   * @return True if this was an aggregate reference.
   */
  public static boolean generateReferenceForAggregate(StringBuffer aCodeGenerated, PRAbstractSyntaxTree aNode, TranslatorContext aContext)
  {
    // Works only in declarative contexts and only for nodes typed CLIPBOARD_PROPERTY_COLLECTION.
    // Such a node becomes a filter call over myStepPage with its text as the path. Mode 'S'
    // selects MODE_PAGE and any other mode MODE_STRING. When it returns false, the buffer is
    // unchanged.
    FirstUseAssembler aFUAInstance = aContext.getFUA();
    if (aFUAInstance.isDeclarativeRule() || aFUAInstance.isDeclarativeInvoked())
    {
      PRNodeInfo nodeInfo = aNode.getPRNodeInfo();
      if (nodeInfo.getPegaType() == TypeCodesPega.CLIPBOARD_PROPERTY_COLLECTION)
      {
        if (nodeInfo.getMode() == 'S')
        {
          aCodeGenerated.append("pega.propertyReferenceFilter(\"").append(nodeInfo.getText()).append("\", myStepPage, PropertyInfo.MODE_PAGE)");
        }
        else
        {
          aCodeGenerated.append("pega.propertyReferenceFilter(\"").append(nodeInfo.getText()).append("\", myStepPage, PropertyInfo.MODE_STRING)");
        }
        return (true);
      }
    }
    return (false);
  }

  /**
   * This function performs the delimiter dot build operation in a reference.
   * aCodeGenerated  buffer receiving the generated code
   * aPrefixStr current prefix
   * aFullStr entire reference if it ends with a '.', append nothing
   *
   * return (void)
   */
  public static void generateReferenceDelimiterDot(StringBuffer aCodeGenerated, String aPrefixStr, String aFullStr)
  {
    // endsInDot holds when the first '.' is also the last character, so "Page." counts but "A.B."
    // does not. possiblePage holds when the full text is just the prefix plus that dot, for
    // example prefix "Customer" and full text "Customer.".
    boolean endsInDot = aFullStr.indexOf('.') == aFullStr.length() - 1;
    boolean possiblePage = endsInDot && aFullStr.length() == aPrefixStr.length() + 1;

    // A dot is written unless the prefix is local, param or <current>. It is also skipped for
    // this, tools, steppage, mysteppage or primary when the text ends in a dot, and whenever the
    // text is a bare page. Example: prefix "Customer" with "Customer.Name" gets a dot, but
    // "Customer." does not.
    if (!aPrefixStr.equalsIgnoreCase("local") && !aPrefixStr.equalsIgnoreCase("param") && !aPrefixStr.equalsIgnoreCase("<current>")
        && (!aPrefixStr.equalsIgnoreCase("this") && !aPrefixStr.equalsIgnoreCase("tools") && !aPrefixStr.equalsIgnoreCase("steppage")
            && !aPrefixStr.equalsIgnoreCase("mysteppage") && !aPrefixStr.equalsIgnoreCase("primary") || !endsInDot) && !possiblePage)
    {
      aCodeGenerated.append('.');
    }
  }

  /**
   * This function performs the double quote build operation in a reference.
   * aCodeGenerated  buffer receiving the generated code
   * aPrefixStr current prefix
   * aFullStr entire reference if it ends with a '.', append nothing
   *
   * return (void)
   */
  public static void generateReferenceDelimiterQuote(PRAbstractSyntaxTree aReference, StringBuffer aCodeGenerated, String aPrefixStr, String aFullStr)
  {
    // Closes the string argument that the prefix code opened. A name-only reference opened just a
    // quote, so it gets a closing quote only, while any other reference also closes the accessor
    // call.
    boolean refNameOnly = false;
    PRNodeInfo theNodeInfo = aReference.getPRNodeInfo();
    if (theNodeInfo != null)
    {
      if (theNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY)
      {  
        refNameOnly = true;
      }
    }

    boolean endsInDot = aFullStr.indexOf('.') == aFullStr.length() - 1;
    boolean possiblePage = endsInDot && (aFullStr.length() == aPrefixStr.length() + 1);

    // Nothing is closed for local or <current>. The same holds for the keyword prefixes
    // (mysteppage, this, tools, steppage, primary, null) when the text ends in a dot, and for a
    // bare "mysteppage.", because the prefix code for these opens no string. param is not excluded
    // here, so param.X is closed after tools.getParamValue("X.
    if (!(aPrefixStr.equalsIgnoreCase("local") || aPrefixStr.equalsIgnoreCase("<current>") || 
          ((aPrefixStr.equalsIgnoreCase("mysteppage") || aPrefixStr.equalsIgnoreCase("this") 
           || aPrefixStr.equalsIgnoreCase("tools") || aPrefixStr.equalsIgnoreCase("steppage") 
           || aPrefixStr.equalsIgnoreCase("primary") || aPrefixStr.equalsIgnoreCase("null")) && endsInDot)
          || (possiblePage && aPrefixStr.equalsIgnoreCase("mysteppage"))))
    {
      if (refNameOnly)
      {
        aCodeGenerated.append("\"");
      }
      else
      {
        aCodeGenerated.append("\")");
      }
    }
  }
  
  
  /** *************************************************************
   * Method to generate the Prefix code
   * aPrefixStr current prefix
   * aFullStr entire reference
   *
   * return the generated prefix code
   ************************************************************** */
  public static String generateReferencePrefixCode(PRAbstractSyntaxTree aReference, String aPrefixStr, String aFullStr, TranslatorContext aContext,
      PRAbstractSyntaxTree aExpression, boolean isTopMostExpression)
  {
    // Returns the Java text placed before a property name: a receiver, an accessor and an opening
    // quote. For example, a reference on the current step page expected as STRING gives
    // myStepPage.getString(", which generateReferenceDelimiterQuote later closes. The accessor
    // comes from the expected Java type and the receiver from the prefix. Keyword, <current> and
    // bare-page prefixes replace the whole text with a page or value expression.
    FUAInstance fua = (FUAInstance)aContext.getFUA();
    GeneratedCode expectedType = aContext.getExpectedTypeInfo();
    // useIfPresent is false when the context carries no expected-type info.
    boolean useIfPresent = (expectedType != null) ? expectedType.getUseIfPresent() : false;

    PRReferenceNodeInfo theNodeInfo = (PRReferenceNodeInfo) aReference.getPRNodeInfo();
    PRNodeInfo expressionNodeInfo = null;
    if (aExpression != null)
    {
      expressionNodeInfo = aExpression.getPRNodeInfo();
    }

    String codeToUse = null;

    // A top-most expression with no expected type gets the generic property accessor. The
    // declarative variants add an extra pega argument before the name.
    if (expectedType == null && isTopMostExpression)
    {
      if ((fua.isDeclarativeRule() || fua.isDeclarativeInvoked()))
      {
        codeToUse = useIfPresent ? "getIfPresent(\"" : "getProperty(pega, \"";
      }
      else
      {
        codeToUse = useIfPresent ? "getIfPresent(\"" : "getProperty(\"";
      }
    }
    else
    {
      // The expected Java type comes from the enclosing expression's promoted type. If there is
      // none, the reference node's own promoted type is used.
      TypeCodesJava expectedJavaType = null;
      if (expressionNodeInfo != null)
      {
        expectedJavaType = expressionNodeInfo.getPromotedJavaType();
      }
      if (expectedJavaType == null)
      {
        if (theNodeInfo != null)
        {
          expectedJavaType = theNodeInfo.getPromotedJavaType();
        }
      }

      // Outside declarative rules, only the property, string and page accessors have if-present
      // variants. Any type without its own branch, including null, falls back to getString or
      // getStringIfPresent.
      if ((!fua.isDeclarativeRule() && !fua.isDeclarativeInvoked()))
      {
        if (expectedJavaType == TypeCodesJava.CLIPBOARD_PROPERTY)
        {
          codeToUse = useIfPresent ? "getIfPresent(\"" : "getProperty(\"";
        }
        else if (expectedJavaType == TypeCodesJava.STRING)
        {
          codeToUse = useIfPresent ? "getStringIfPresent(\"" : "getString(\"";
        }
        else if (expectedJavaType == TypeCodesJava.BOOLEAN)
        {
          codeToUse = "getBoolean(\"";
        }
        else if (expectedJavaType == TypeCodesJava.DOUBLE)
        {
          codeToUse = "getDouble(\"";
        }
        else if (expectedJavaType == TypeCodesJava.INT)
        {
          codeToUse = "getInteger(\"";
        }
        else if (expectedJavaType == TypeCodesJava.BIG_DECIMAL)
        {
          codeToUse = "getBigDecimal(\"";
        }
        else if (expectedJavaType == TypeCodesJava.DATE)
        {
          codeToUse = "getDate(\"";
        }
        else if (expectedJavaType == TypeCodesJava.CLIPBOARD_PAGE)
        {
          codeToUse = useIfPresent ? "getIfPresent(\"" : "getProperty(\"";
        }
        else if (expectedJavaType == TypeCodesJava.OBJECT)
        {
          codeToUse = "getObject(\"";
        }
        else
        {
          codeToUse = useIfPresent ? "getStringIfPresent(\"" : "getString(\"";
        }
      }
      else
      {
        // Declarative accessors take the extra pega argument. This chain has no default branch:
        // STRING_BUFFER and any type not listed leave codeToUse null.
        if (expectedJavaType == TypeCodesJava.BOOLEAN)
        {
          codeToUse = "getBoolean(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.DOUBLE)
        {
          codeToUse = "getDouble(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.INT)
        {
          codeToUse = "getInteger(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.STRING)
        {
          codeToUse = "getString(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.BIG_DECIMAL)
        {
          codeToUse = "getBigDecimal(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.CLIPBOARD_PROPERTY)
        {
          codeToUse = useIfPresent ? "getIfPresent(\"" : "getProperty(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.CLIPBOARD_PAGE)
        {
          codeToUse = useIfPresent ? "getIfPresent(\"" : "getProperty(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.STRING_BUFFER)
        {
        }
        else if (expectedJavaType == TypeCodesJava.DATE)
        {
          codeToUse = "getDate(pega, \"";
        }
        else if (expectedJavaType == TypeCodesJava.OBJECT)
        {
          codeToUse = "getObject(\"";
        }
      }
    }

    String prefixStr = aPrefixStr;

    // Computed the same way as in generateReferenceDelimiterDot and
    // generateReferenceDelimiterQuote, so all three methods classify a reference alike.
    boolean endsInDot = aFullStr.indexOf('.') == aFullStr.length() - 1;
    boolean possiblePage = endsInDot && (aFullStr.length() == aPrefixStr.length() + 1);

    boolean refNameOnly = false;
    if (theNodeInfo != null)
    {
      if (theNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY)
      { 
        refNameOnly = true;
      }
    }

    Map prefixMapToUse = useIfPresent ? oPrefixCodeIfPresentMap : oPrefixCodeMap;

    // A name-only reference skips the map, so no receiver or accessor is emitted for it. Otherwise
    // "primary" gives tools.getPrimaryPage() followed by the accessor.
    String prefixCode = refNameOnly ? null : (String)prefixMapToUse.get(prefixStr);

    // The empty code for "local" is left empty and gets no accessor.
    if (prefixCode != null && (prefixCode.length() != 0))
    {
      prefixCode = new StringBuffer().append(prefixCode).append(codeToUse).toString();
    }

    boolean isClipboardPage = false;
    boolean mustQuoteString = false;

    // A bare "Name." whose promoted type is a page is switched to a page reference and later
    // handled by the findPage branches. If its promoted type is STRING, the name is quoted as a
    // literal instead.
    if (possiblePage && theNodeInfo != null)
    {
      if (theNodeInfo.getPromotedJavaType() == TypeCodesJava.CLIPBOARD_PAGE)
      {
        isClipboardPage = true;
        theNodeInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PAGE_REFERENCE);
      }
      else if (theNodeInfo.getPromotedJavaType() == TypeCodesJava.STRING)
      {
        mustQuoteString = true;
      }
    }

    // Pooled buffer used to build the result. Every branch that uses it copies the text out with
    // substring before the buffer is released at the end.
    StringBuffer sb = StringBufferFactory.acquire(128); // Allocation: 128 fixed length data (generated code) 
    // Inside a repeat over a property list or group, <current> reads currentProperty converted to
    // the expected Java type. Other repeat types use the integer forEachCounter: BOOLEAN gives
    // (forEachCounter != 0) and DOUBLE gives (double)forEachCounter. Any unlisted type gives
    // String.valueOf(forEachCounter).
    if (prefixStr.equalsIgnoreCase("<current>"))
    {
      TypeCodesJava expectedJavaType = null;
      if (expressionNodeInfo != null)
      {
        expectedJavaType = expressionNodeInfo.getPromotedJavaType();
      }
      if (expectedJavaType == null)
      {
        if (theNodeInfo != null)
        {
          expectedJavaType = theNodeInfo.getPromotedJavaType();
        }
      }

      String repeatType = fua.getCurrentRepeatType();

      if (repeatType != null)
      {
        if ("propertylist".equals(repeatType) || "propertygroup".equals(repeatType)) // Handle property groups as well
        {
          if (expectedJavaType == TypeCodesJava.BIG_DECIMAL)
          {
            prefixCode = "currentProperty.toBigDecimal()";
          }
          else if (expectedJavaType == TypeCodesJava.INT)
          {
            prefixCode = "currentProperty.toInteger()";
          }
          else if (expectedJavaType == TypeCodesJava.BOOLEAN)
          {
            prefixCode = "currentProperty.toBoolean()";
          }
          else if (expectedJavaType == TypeCodesJava.CHAR)
          {
            prefixCode = "currentProperty.toCharacter()";
          }
          else if (expectedJavaType == TypeCodesJava.DATE)
          {
            prefixCode = "currentProperty.toDate()";
          }
          else if (expectedJavaType == TypeCodesJava.DOUBLE)
          {
            prefixCode = "currentProperty.toDouble()";
          }
          else if (expectedJavaType == TypeCodesJava.LONG)
          {
            prefixCode = "currentProperty.toLong()";
          }
          else if (expectedJavaType == TypeCodesJava.OBJECT)
          {
            prefixCode = "currentProperty.getObjectValue()";
          }
          else if (expectedJavaType == TypeCodesJava.CLIPBOARD_PROPERTY)
          {
            prefixCode = "currentProperty";
          }
          else
          {
            prefixCode = "currentProperty.getStringValue()";
          }
        }
        else
        {
          if (expectedJavaType == TypeCodesJava.BIG_DECIMAL)
          {
            prefixCode = "new BigDecimal(forEachCounter)";
          }
          else if (expectedJavaType == TypeCodesJava.INT)
          {
            prefixCode = "forEachCounter";
          }
          else if (expectedJavaType == TypeCodesJava.BOOLEAN)
          {
            prefixCode = "(forEachCounter != 0)";
          }
          else if (expectedJavaType == TypeCodesJava.CHAR)
          {
            prefixCode = "(char)forEachCounter";
          }
          else if (expectedJavaType == TypeCodesJava.DATE)
          {
            prefixCode = "new java.util.Date((long)forEachCounter)";
          }
          else if (expectedJavaType == TypeCodesJava.DOUBLE)
          {
            prefixCode = "(double)forEachCounter";
          }
          else if (expectedJavaType == TypeCodesJava.LONG)
          {
            prefixCode = "(long)forEachCounter";
          }
          else if (expectedJavaType == TypeCodesJava.OBJECT)
          {
            prefixCode = "new Integer(forEachCounter)";
          }
          else if (expectedJavaType == TypeCodesJava.CLIPBOARD_PAGE)
          {
            prefixCode = "myStepPage";
          }
          else
          {
            prefixCode = "String.valueOf(forEachCounter)";
          }
        }
      }
      else if (fua.isDeclarativeRule())
      {
        if (aReference.getPRNodeInfo().getPromotedJavaType() == null)
        {
          prefixCode = "currentProperty";
        }
        else if (fua.isDeclarativeRule() && fua.getDeclarativeTarget() != null)
        {
          TypeCodesJava tcjTypeSafeName = (expectedType != null)?expectedType.getTSJavaType():null;

          if (tcjTypeSafeName == TypeCodesJava.BIG_DECIMAL)
          {
            prefixCode = "currentProperty.toBigDecimal()";
          }
          else if (tcjTypeSafeName == TypeCodesJava.INT)
          {
            prefixCode = "currentProperty.toInteger()";
          }
          else if (tcjTypeSafeName == TypeCodesJava.BOOLEAN)
          {
            prefixCode = "currentProperty.toBoolean()";
          }
          else if (tcjTypeSafeName == TypeCodesJava.CHAR)
          {
            prefixCode = "currentProperty.toCharacter()";
          }
          else if (tcjTypeSafeName == TypeCodesJava.DATE)
          {
            prefixCode = "currentProperty.toDate()";
          }
          else if (tcjTypeSafeName == TypeCodesJava.DOUBLE)
          {
            prefixCode = "currentProperty.toDouble()";
          }
          else if (tcjTypeSafeName == TypeCodesJava.LONG)
          {
            prefixCode = "currentProperty.toLong()";
          }
          else if (tcjTypeSafeName == TypeCodesJava.OBJECT)
          {
            prefixCode = "currentProperty.getObjectValue()";
          }
          else
          {
            prefixCode = "currentProperty.getStringValue()";
          }
        }
        else
        {
          prefixCode = "currentProperty.getStringValue()";
        }
      }

    }
    else if (prefixStr.equalsIgnoreCase("mysteppage") && (endsInDot || isClipboardPage))
    {
      prefixCode = "myStepPage";
    }
    else if (prefixStr.equalsIgnoreCase("primary") && endsInDot)
    {
      prefixCode = "tools.getPrimaryPage()";
    }
    else if (prefixStr.equalsIgnoreCase("steppage") && endsInDot)
    {
      prefixCode = "myStepPage";
    }
    else if ((prefixStr.equalsIgnoreCase("this") || prefixStr.equalsIgnoreCase("tools")) && endsInDot)
    {
      prefixCode = "tools";
    }
    else if (prefixStr.equalsIgnoreCase("null") && possiblePage)
    {
      prefixCode = "null";
    }
    else if (prefixStr.equalsIgnoreCase("top"))
    {
      prefixCode = new StringBuffer().append(prefixCode).append("top").toString();
    }
    else if (prefixStr.equalsIgnoreCase("parent"))
    {
      prefixCode = new StringBuffer().append(prefixCode).append("Parent").toString();
    }
    else if (prefixCode == null)
    {
      // An empty prefix reads from myStepPage using the chosen accessor. A name-only reference
      // gets just the opening quote.
      if (prefixStr.length() == 0)
      {
        prefixCode = refNameOnly ? "\"" : sb.append("myStepPage.").append(codeToUse).substring(0,sb.length());
      }
      else if (prefixStr.equalsIgnoreCase("param"))
      {
        // A parameter read uses the parameter getter that matches the promoted Java type, with the
        // promoted type's property-info name as its first argument. For example, INT gives
        // tools.getParamAsInteger(<info name>, " followed by the name. A missing node info is
        // treated as STRING, and STRING or any unlisted type reads the raw parameter value.
        TypeCodesJava expectedJavaType = (theNodeInfo == null) ? TypeCodesJava.STRING : theNodeInfo.getPromotedJavaType();
        String piName = (theNodeInfo == null) ? "'?'" : theNodeInfo.getPromotedPegaType().getPropertyInfoName();
        if (expectedJavaType == TypeCodesJava.STRING)
        {
          prefixCode = "tools.getParamValue(\"";
        }
        else if (expectedJavaType == TypeCodesJava.BOOLEAN)
        {
          prefixCode = StringUtils.concat(0, "tools.getParamAsBoolean(", piName, ", \"");
        }
        else if (expectedJavaType == TypeCodesJava.DOUBLE)
        {
          prefixCode = StringUtils.concat(0, "tools.getParamAsDouble(", piName, ", \"");
        }
        else if (expectedJavaType == TypeCodesJava.INT)
        {
          prefixCode = StringUtils.concat(0, "tools.getParamAsInteger(", piName, ", \"");
        }
        else if (expectedJavaType == TypeCodesJava.BIG_DECIMAL)
        {
          prefixCode = StringUtils.concat(0, "tools.getParamAsBigDecimal(", piName, ", \"");
        }
        else if (expectedJavaType == TypeCodesJava.DATE)
        {
          prefixCode = StringUtils.concat(0, "tools.getParamAsDate(", piName, ", \"");
        }
        else if (expectedJavaType == TypeCodesJava.OBJECT)
        {
          prefixCode = "tools.getParameterPage().getObject(\"";
        }
        else
        {
          prefixCode = "tools.getParamValue(\"";
        }
      }
      else if (isClipboardPage)
      {
        // A page whose name starts with "locate" (ignoring case) is fetched through the FUA's
        // locate method, but only when locate pages are supported. Any other page becomes
        // tools.findPage(" plus the prefix. The page name is read from the reference's first
        // grandchild.
        if (fua.getLocatePageSupported())
        {
          if (refNameOnly)
          {
            prefixCode = "\"";
          }
          else
          {
            String pageName = aReference.getFirstChild().getFirstChild().getText();
            if (pageName.regionMatches(true, 0, "locate", 0, 6))
            {
              prefixCode = sb.append(fua.getLocatePageMethodName()).append("(\"").append(pageName).append("\", true).").append(codeToUse).substring(0, sb
                  .length());
            }
            else
            {
              prefixCode = sb.append(refNameOnly ? "\"" : "tools.findPage(\"").append(aPrefixStr).substring(0, sb.length());
            }
          }
        }
        else
        {
          prefixCode = sb.append(refNameOnly ? "\"" : "tools.findPage(\"").append(aPrefixStr).substring(0, sb.length());
        }
      }
      else 
      {
        if (mustQuoteString)
        {
          // The prefix text becomes the start of a string literal, for example ("Customer, and the
          // later delimiters finish it.
          prefixCode = sb.append("(\"").append(aPrefixStr).substring(0, sb.length());
        }
        else
        {
          // Check if reference origin was a page param. If so, invoke findPage on the string value.
          if (theNodeInfo != null && theNodeInfo.getPageParam())
          {
            // The parameter's string value names the page: the prefix text passed through
            // StringUtils.quote is looked up with tools.getParamValue and then with
            // tools.findPage, and the accessor follows.
            prefixCode = refNameOnly ? "\"" : sb.append("tools.findPage(tools.getParamValue(").append(StringUtils.quote(aPrefixStr)).append(")).").append(
                codeToUse).substring(0, sb.length());
          }
          else
          {
            String pageName = aReference.getFirstChild().getFirstChild().getText();

            // Example: prefix "Customer" gives tools.findPageWithException("Customer"). followed
            // by the accessor. When locate pages are supported and the page name starts with
            // "locate", the locate method is called with that name and true instead.
            if (!fua.getLocatePageSupported() || !pageName.regionMatches(true, 0, "locate", 0, 6))
            {
              if (refNameOnly)
              {
                sb.append("\"").append(aPrefixStr);
              }
              else
              {
                sb.append("tools.findPageWithException(\"").append(aPrefixStr).append("\").").append(codeToUse);
              }
            }
            else
            {
              if (refNameOnly)
              {
                sb.append("\"");
              }
              else
              {
                sb.append(fua.getLocatePageMethodName()).append("(\"");
              }

              sb.append(pageName).append("\", true).").append(codeToUse);
            }
            
            prefixCode = sb.substring(0,sb.length());
          }
        }
      }
    }

    StringBufferFactory.release(sb);
    
    return (prefixCode);
  }

  /**
   * This function performs the build operations for the AID in a reference.
   * aCodeGenerated  buffer receiving the generated code
   * aAID current aID
   * return (void)
   */
  public static void generateReferenceForSuffixAID(TranslatorContext aContext, StringBuffer aCodeGenerated, PRNodeInfo aNodeInfo, String aAID)
  {
    // Emits the subscript text for a symbolic selector. Inside a repeat, <current> becomes the
    // loop counter, or the pzForEachSubscript parameter for a property group; an unknown repeat
    // type writes a commented placeholder and adds an error. Outside a repeat, it is checked
    // against the rule type and emitted as a quoted literal where allowed. "<insert>" is emitted
    // as a literal followed by " +" so the index expression that follows is joined to it. Any
    // other selector is copied verbatim.
    if (aAID.equals("<current>"))
    {
      String repeatType = ((FUAInstance) aContext.getFUA()).getCurrentRepeatType();

      if (repeatType != null)
      {
        if ("embedded".equals(repeatType))
        {
          aCodeGenerated.append("forEachCounter");
        }
        else if ("page".equals(repeatType))
        {
          aCodeGenerated.append("forEachCounter");
        }
        else if ("propertylist".equals(repeatType))
        {
          aCodeGenerated.append("forEachCounter");
        }
        else if ("propertygroup".equals(repeatType))
        {
          aCodeGenerated.append("tools.getParamValue(\"pzForEachSubscript\")");
        }
        else if ("repeat".equals(repeatType))
        {
          aCodeGenerated.append("forEachCounter");
        }
        else
        {
          aCodeGenerated.append(new StringBuffer().append("/* <current>: Unknown repeat type = ").append(repeatType).append(" */ \"<current>\"")
              .toString());
          aContext.addError("PegaEL-InvalidExpression\t"+ "Error: <current> is not valid here");
        }
      }
      else
      {
        // The rule type is the class name of the definition page being assembled.
        String sRuleType = aContext.getFUA().getDefinition().getClassName();

        if(sRuleType.equalsIgnoreCase("Rule-Declare-Expressions") ||
           sRuleType.equalsIgnoreCase("Rule-Declare-Index"))
        {
          // alContextProperties begins with an empty root entry, followed by one property name per
          // context segment with its subscripts removed. For example, "Orders(1).Lines" gives ["",
          // "Orders", "Lines"]. The walk below pairs alContextClasses index i with entry i+1 of
          // this list.
          String sPageContext = ((FUAInstance) aContext.getFUA()).getDeclarativePageContext();

          String sTopLevelClass = aContext.getFUA().getDefinition().getString("pyClassName");
          Dictionary dictReference = aContext.getFUA().getDictionary();

          ClassInfoImpl ciiTopLevelClass = (ClassInfoImpl) dictReference.getClassInfo(sTopLevelClass);
          ArrayList alContextClasses = PRNodeUtil.getPageContextClasses(aContext, dictReference, ciiTopLevelClass, sPageContext);

          ArrayList alContextProperties = new ArrayList();
          alContextProperties.add("");
          StringTokenizer stPageContextProps = new StringTokenizer(sPageContext, ".", false);
          while (stPageContextProps.hasMoreTokens())
          {
            String sPropName = stPageContextProps.nextToken();
            int nCollectionIndex = sPropName.indexOf('(');
            if (nCollectionIndex != -1)
            {
              sPropName = sPropName.substring(0, nCollectionIndex);
            }
            alContextProperties.add(sPropName);
          }

          String sReferenceToProcess = aNodeInfo.getText();

          StringTokenizer stRefParts = new StringTokenizer(sReferenceToProcess, ".", false);

          // The walk starts at the last context class. A reference without a leading '.' is
          // page-qualified, which is reported as an error unless Top or Parent comes first and
          // clears the flag.
          int nPageContextIndex = alContextClasses.size() - 1;
          boolean bHandledStartingContext = false;
          boolean bIsPageQualified = !sReferenceToProcess.startsWith(".");
          int nTokenIndex = 0;
          boolean bCurrentAllowed = true;
          // Stops at the first segment that leaves the page context, so that case reports only one
          // mismatch error.
          while(stRefParts.hasMoreTokens() && bCurrentAllowed)
          {
            String sRefPart = stRefParts.nextToken();
    
            nTokenIndex++;

            if (sRefPart.equalsIgnoreCase("Top"))
            {
              // Top is symbolic unless reserved-name checking is on and the class at the current
              // level defines a property named Top. A symbolic Top resets the walk to the root; a
              // second Top adds an error but still resets.
              boolean bIsSymbolicReference = true;
              if( PropertyReference.isCheckForPropertyWithReservedNameEnabled())
              {
                // If a property named Top exists, treat it as a property.
                ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
                    .getImmutablePropertyInfo((String)alContextClasses.get(nPageContextIndex),sRefPart);
                if (ipiRef != null)
                {                  
                  bIsSymbolicReference = false;
                }
              }
              
              if(bIsSymbolicReference)
              {
                if (bHandledStartingContext)
                {
                  aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append(sReferenceToProcess).append(
                    " Reason: Top may only be used once, at the start of a property reference").toString());
                }
                bHandledStartingContext = true;
                nPageContextIndex  = 0;
                bIsPageQualified   = false;
                continue;
              }
            }

            if (sRefPart.equalsIgnoreCase("Parent"))
            {
              // A symbolic Parent moves up one level. It adds an error when the walk is already at
              // the root. A Parent after the starting context is reported and skipped.
              boolean bIsSymbolicReference = true;
              if( PropertyReference.isCheckForPropertyWithReservedNameEnabled())
              {
                // If a property named Parent exists, treat it as a property.
                ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
                    .getImmutablePropertyInfo((String)alContextClasses.get(nPageContextIndex),sRefPart);
                if (ipiRef != null)
                {                  
                  bIsSymbolicReference = false;
                }
              }
              
              if(bIsSymbolicReference)
              {
                if (bHandledStartingContext)
                {
                  aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append(sReferenceToProcess).append(
                    " Reason: Parent may only be at the start of a property reference").toString());
                  continue;
                }
                bIsPageQualified   = false;
                if(nPageContextIndex == 0)
                {
                  aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append(sReferenceToProcess).append(
                    " Reason: Too many Parent references").toString());
                }
                nPageContextIndex--;
                continue;
              }
            }
    
            // The first ordinary segment fixes the starting context. It is an error only if the
            // reference was page-qualified and no Top or Parent came first.
            if (!bHandledStartingContext)
            {
              if (bIsPageQualified)
              {
                aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append(sReferenceToProcess).append(
                    " Reason: No context evaluation for <current> evaluation").toString());
              }
              bHandledStartingContext = true;
            }
    
            int nCollectionIndex = sRefPart.indexOf('(');
    
            if (nCollectionIndex != -1)
              sRefPart = sRefPart.substring(0, nCollectionIndex);
    
            // Each segment, with its subscript removed, must equal the next context property,
            // ignoring case. Example: with context "Orders.Lines",
            // Top.Orders(<current>).Lines(<current>) moves through levels 1 and 2 without error.
            if (nPageContextIndex + 1 < alContextProperties.size())
            {
              String sNextProp = (String) alContextProperties.get(nPageContextIndex + 1);
              if(sNextProp.equalsIgnoreCase(sRefPart))
              {
                nPageContextIndex++;
              }
              else
              {
                bCurrentAllowed = false;
                aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append(sReferenceToProcess).append(
                   " Reason: Use of <current> on a property not in the page context").toString());
              }
            }
            else
            {
              aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\t").append(sReferenceToProcess).append(
                  " Reason: Use of <current> in a property beyond the page context").toString());
            }
          }

          // The quoted literal is emitted even when the walk reported errors.
          aCodeGenerated.append('"').append(aAID).append('"');
        }
        else if(sRuleType.equals("Rule-Obj-MapValue") ||
                sRuleType.equals("Rule-Declare-DecisionTable") ||
                sRuleType.equals("Rule-Declare-DecisionTree")     )
        {
          // For decision rules, a Top page must be declared in the pages-and-classes list; a match
          // type of 'N' adds an error. The literal is emitted either way.
          ArrayList alTop = new ArrayList();
          alTop.add("Top");
          PageDescriptor pdCheckTopRedef = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aContext.getFUA(), alTop);
          if(pdCheckTopRedef.getMatchType() == 'N')
            aContext.addError("FUAInstance-TopNotDefined");
          aCodeGenerated.append('"').append(aAID).append('"');
        }
        else
        {
          aCodeGenerated.append("/* <current> is not valid here */ \"<current>\"");
          aContext.addError("PegaEL-InvalidExpression\t"+ "Error: <current> is not valid here");
        }
      }
    }
    else if (aAID.equals("<insert>"))
    {
      aCodeGenerated.append('"').append(aAID).append("\" +");
    }
    else
    {
      aCodeGenerated.append(aAID);
    }
  }

  /**
   * Process a fully-specified Decision call and create the appropriate Declarative Rule References
   * that will enable proper change detection during invalidation processing.
   *
   * @param aFunctionNode The function node
   * @param aContext The translator context
   * @param aParameterList The call's parameters
   * @return true If the references were collected for an evaluateXXXX call
   */
  private static boolean processDecisionCall(PRFunctionNodeInfo aFunctionNode, TranslatorContext aContext, List aParameterList)
  {
    // Recognises the three evaluate names, ignoring case, and maps each to a rule class and its
    // name-key property. Example: evaluateDecisionTable("Discounts") builds keys
    // pxObjClass=Rule-Declare-DecisionTable and pyPurpose=Discounts, with pyClassName taken from
    // the context class. It expects at least one argument, and returns false for other names, a
    // non-literal first argument, or a rule that cannot be found.
    String instanceClass = null;
    String instanceNameProperty = null;

    String functionName = aFunctionNode.getFunctionName();
    if (functionName == null)
    {
      return false;
    }

    if (functionName.equalsIgnoreCase("evaluateDecisionTree"))
    {
      instanceClass = "Rule-Declare-DecisionTree";
      instanceNameProperty = "pyDecisionTreeName";
    }
    else if (functionName.equalsIgnoreCase("evaluateDecisionTable"))
    {
      instanceClass = "Rule-Declare-DecisionTable";
      instanceNameProperty = "pyPurpose";
    }
    else if (functionName.equalsIgnoreCase("evaluateDecisionMap"))
    {
      instanceClass = "Rule-Obj-MapValue";
      instanceNameProperty = "pyMapName";
    }
    else
    {
      // Not one of the call strings described above, so this is not a Decision call
      return false;
    }

    // Get the string value of parameter 1 of the decision call
    PRNodeInfo paramInfo = (PRNodeInfo) aParameterList.get(0);

    // Unquote the text.
    String text = paramInfo.getText();
    // A value that unquoting leaves unchanged was not a quoted literal.
    String unquotedText = StringUtils.unquote(text);

    if (text.equals(unquotedText))
    {
      // This is not an unquotable value, so is probably a reference to a property
      aContext.addError("PegaEL-InvalidExpression\t" + "Error: The name of the Decision rule must be a literal string, not a property reference.");

      return false;
    }

    // Get context class/property and current class
    String contextClass = aContext.getFUA().getDefinition().getString("pyPageContextClass");
    String ruleClass = aContext.getFUA().getDefinition().getString("pyClassName");
    String ruleName = unquotedText;

    // Open the rule
    StringMap keys = new HashStringMap();

    keys.putString("pxObjClass", instanceClass);
    // An empty page-context class falls back to the rule's own class.
    keys.putString("pyClassName", (contextClass.length() > 0) ? contextClass : ruleClass);
    keys.putString(instanceNameProperty, ruleName);

    return openRuleAndCollectReferences(keys, instanceNameProperty, aContext);
  }

  /**
   * Process a When rule call and create the appropriate Declarative Rule References
   * that will enable proper change detection during invalidation processing.
   *
   * @param aFunctionNode The function node
   * @param aContext The translator context
   * @param aParameterList The call's parameters
   * @return true If the references were collected for a When call
   */
  private static boolean processWhenCall(PRFunctionNodeInfo aFunctionNode, TranslatorContext aContext, List aParameterList)
  {
    // Matches "when" or "evaluatewhen" ignoring case, then builds keys the same way as
    // processDecisionCall but for When rules named by pyBlockName. It also expects at least one
    // argument.
    String functionName = aFunctionNode.getFunctionName();
    if (functionName == null)
    {
      return false;
    }

    if (!functionName.equalsIgnoreCase("when") && !functionName.equalsIgnoreCase("evaluatewhen"))
    {
      // Not one of the call strings described above, so this is not a When call
      return false;
    }

    String instanceClass = "Rule-Obj-When";
    String instanceNameProperty = "pyBlockName";

    // Get the string value of parameter 1 of the When call
    PRNodeInfo paramInfo = (PRNodeInfo) aParameterList.get(0);

    // Unquote the text.
    String text = paramInfo.getText();
    String unquotedText = StringUtils.unquote(text);

    if (text.equals(unquotedText))
    {
      // This is not an unquotable value, so is probably a reference to a property
      aContext.addError("PegaEL-InvalidExpression\t" + "Error: The name of the When rule must be a literal string, not a property reference.");

      return false;
    }

    // Get context class/property and current class
    String contextClass = aContext.getFUA().getDefinition().getString("pyPageContextClass");
    String ruleClass = aContext.getFUA().getDefinition().getString("pyClassName");
    String ruleName = unquotedText;

    // Open the rule
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", instanceClass);
    keys.putString("pyClassName", (contextClass.length() > 0) ? contextClass : ruleClass);
    keys.putString(instanceNameProperty, ruleName);

    return openRuleAndCollectReferences(keys, instanceNameProperty, aContext);
  }

  /**
   * Open a rule by key and collect its pyWhenChange references.
   *
   * @param aKeys The keys needed to open the rule
   * @param aInstanceNameProp The property name of the instance (e.g., pyDecisionTreeName)
   * @param aContext The translator context
   * @return true If the references were collected.
   */
  private static boolean openRuleAndCollectReferences(StringMap aKeys, String aInstanceNameProp, TranslatorContext aContext)
  {
    // Opens the rule by key. A DatabaseException becomes a PRRuntimeException with an
    // InstanceNotFound message. A null page adds the same message as an error and returns false.
    // When the change-based implementation is on, it returns true without collecting references.
    DatabaseImpl d = (DatabaseImpl) aContext.getFUA().getDatabase();

    // Captured before editing mode overwrites pyClassName, so both InstanceNotFound messages
    // report the class that was searched.
    String ruleClass = aKeys.getString("pyClassName");
    String ruleName = aKeys.getString(aInstanceNameProp);

    ClipboardPage page = null;

    try
    {
      page = d.open(aKeys, true);
      // While editing, the key class is replaced by the class of the page found, and the keys are
      // also opened through the definition's ruleset context.
      if (aContext.getFUA().isEditing())
      {
        if (page != null)
        {
          // The keys will be set differently, so need to update them with the real class
          aKeys.putString("pyClassName", page.getString("pyClassName"));
        }

        RulesetContext rc = d.getRulesetContext(aContext.getFUA().getDefinition());
        rc.open(aKeys);
      }
    }
    catch (DatabaseException de)
    {
      throw new PRRuntimeException(new StringBuffer().append("InstanceNotFound\t").append(aKeys.getString("pxObjClass")).append("\t")
          .append(ruleClass).append("\t").append(ruleName).toString(), de);
    }

    if (page == null)
    {
      aContext.addError(new StringBuffer().append("InstanceNotFound\t").append(aKeys.getString("pxObjClass")).append("\t")
          .append(ruleClass).append("\t").append(ruleName).toString());
      return false;
    }
    
    return DeclarativeCommon.runChangeBasedImplementation() ? true : collectPropertyReferences(page, aContext);
  }

  /**
   * Collect the property references from a rule page.
   *
   * @param aRulePage The rule page
   * @param aContext The translator context
   * @return true If the references were collected.
   */
  private static boolean collectPropertyReferences(ClipboardPage aRulePage, TranslatorContext aContext)
  {
    // Marks the rule page as used. Then it adds one DeclarativeReference per pyWhenChange entry,
    // carrying that entry's designated class path, property, class and unmodified path. A page
    // without pyWhenChange adds a RequiresResave error with its insert key. It returns true in
    // both cases.
    aContext.getFUA().noteInstanceUsed(aRulePage);
    
    if (aRulePage.containsKey("pyWhenChange"))
    {
      boolean haveAddedContext = false;
      
      ClipboardProperty whenChangeProp = aRulePage.getProperty("pyWhenChange");
      Iterator whenChangeIter = whenChangeProp.iterator();
      while (whenChangeIter.hasNext())
      {
        ClipboardPage whenChange = ((ClipboardProperty) whenChangeIter.next()).getPageValue();

        DeclarativeReference oneRef = new DeclarativeReference();
        oneRef.mDesignatedClassPath = whenChange.getString("pyDesignatedClassPath");

        String pageContext = ((FUAInstance) aContext.getFUA()).getDeclarativePageContext();

        boolean addPc = true;
        // A missing pyAddPageContext means the context is added; only an explicit false stops it.
        if ((whenChange.getIfPresent("pyAddPageContext") != null) && !whenChange.getBoolean("pyAddPageContext"))
        {
          addPc = false;
        }
        if (pageContext != null && pageContext.length() > 0 && addPc)
        {
          // Added at most once per rule page. Example: context "Orders.Lines" adds references for
          // ".Orders" and ".Orders.Lines", each with mUsesContext false. After each segment, the
          // class moves to the embedded class when the segment is a page, page-list or page-group
          // property, so the next segment is resolved against the class that owns it.
          if (gUseBug4465 && !haveAddedContext)
          {
            // Add an entry for each page context including the one with the change.
            StringBuffer partialRef = StringBufferFactory.acquire(pageContext.length());

            StringTokenizer st = new StringTokenizer(pageContext, ".");
            String theClassName = ((FUAInstance) aContext.getFUA()).getDefinition().getString(".pyClassName");
            while (st.hasMoreTokens())
            {
              String theSegment = st.nextToken();
              partialRef.append(".").append(theSegment);
              DeclarativeReference myRef = PRNodeUtil.buildDeclarativeReference(theClassName, pageContext, partialRef, theSegment);
              myRef.mUsesContext = false;
              aContext.addDeclarativeReference(myRef);

              // Now move up the context.
              ClassInfo ci = aContext.getFUA().getDictionary().getClassInfo(theClassName);
              if (ci != null)
              {
                ImmutablePropertyInfo pi = ((ClassInfoImpl) ci).getImmutablePropertyInfo(theSegment, true);
                if (pi != null && (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList()))
                {
                  theClassName = pi.getEmbeddedPageClass();
                }
              }
            }
            
            StringBufferFactory.release(partialRef);
            haveAddedContext = true;
          }

          // The entry's class path is prefixed with the page context as is. For example,
          // "Orders.Lines" followed by ".Amount" gives "Orders.Lines.Amount".
          oneRef.mDesignatedClassPath = new StringBuffer().append(pageContext).append(oneRef.mDesignatedClassPath).toString();
        }
        oneRef.mDesignatedProperty = whenChange.getString("pyDesignatedProperty");
        oneRef.mDesignatedClass = whenChange.getString("pyDesignatedClass");
        oneRef.mUnmodifiedPath = whenChange.getString("pyUnmodifiedPath");
        aContext.addDeclarativeReference(oneRef);
      }
    }
    else
    {
      aContext.addError(new StringBuffer().append("RequiresResave\t").append(aRulePage.getString("pzInsKey")).toString());
    }

    return true;
  }

  /**
   * Recurse through reference chain and insert {@link TypeCodesValueForm#VFORM_REFERENCE_NAME_ONLY} based on context.
   * 
   * @param aContext Translator context
   * @param aReference Root of the expression.
   */
  public static void markRefNameOnlyNodes(TranslatorContext aContext, PRAbstractSyntaxTree aReference)
  {
    // Acts only when the context asks for name-only output. It walks the first-child chain from
    // aReference, not sibling nodes, and marks every node that has an info. The generators then
    // emit a quoted name instead of an accessor call: the prefix opens only a quote and the
    // delimiter closes with a single quote.
    if (aContext == null)
    {
      return; // If no context, do nothing
    }

    if (!aContext.getRefNameOnly())
    {
      return; // If no name only requested, do nothing
    }

    for (; aReference != null; aReference = (PRAbstractSyntaxTree) aReference.getFirstChild()) // Walk through expression setting the name of nodes only flag.
    {
      PRNodeInfo exprInfo = aReference.getPRNodeInfo();
      if (exprInfo != null)
      {
        exprInfo.setValueForm(TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY);
      }
    }
  }

  /**
   * Mark the child reference nodes as page params when the reference is a page param.
   * 
   * @param aReference Root of the expression.
   */
  public static void markPageParamNodes(PRAbstractSyntaxTree aReference)
  {
    // Acts only on a REFERENCE node whose info is marked as a page parameter. It walks the
    // first-child chain and marks each CHILD REFERENCE node's info the same way.
    // generateReferencePrefixCode then wraps such references in tools.findPage over the
    // parameter's value. Each CHILD REFERENCE node is expected to carry a reference info.
    if (aReference == null)
    {
      return;
    }

    if (!aReference.getText().equals("REFERENCE"))
    {
      return; // Only operate on references
    }

    PRReferenceNodeInfo aRefNodeInfo = aReference.getPRReferenceNodeInfo();
    if (aRefNodeInfo != null && aRefNodeInfo.getPageParam())
    {
      for (; aReference != null; aReference = (PRAbstractSyntaxTree) aReference.getFirstChild()) // Walk through reference mark all the child reference nodes
      {
        if (aReference.getText().equals("CHILD REFERENCE"))
        {
          PRReferenceNodeInfo childRefNodeInfo = aReference.getPRReferenceNodeInfo();
          childRefNodeInfo.setPageParam(true);
        }
      }
    }
  }
}
