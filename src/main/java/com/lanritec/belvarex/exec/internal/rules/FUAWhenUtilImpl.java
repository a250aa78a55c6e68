package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.exec.external.rules.FUAWhenUtil;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;
import com.lanritec.platform.coreassemblers.when.LogicLineResult;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FUAWhenUtilImpl implements FUAWhenUtil
{
  public static final String
    COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.",
    VERSION = ModuleVersion.register( "$Id: FUAWhenUtilImpl.java 0 2019-10-10 14:59:01Z - $" );

  private static final LogHelper oLog = new LogHelper( WhenAssembler.class );

  private FUAWhenUtilImpl()
  {
  }

  private static final FUAWhenUtilImpl gInstance = new FUAWhenUtilImpl();

  public static final FUAWhenUtilImpl getInstance()
  {
    return gInstance;
  }
  
  /**
   * Inlines the when block identified by its class name and name. 
   * 
   * @param aFUA the first-use assembler to use
   * @param aClassName the name of the class that holds the when rule to inline
   * @param aPageDescriptor the page descriptor to use, or null to create one for the class
   * @param aWhenName the name of the when rule to inline
   * @return the name of the generated when evaluation method
   * @throws FirstUseAssemblerException if a problem occurs during assembly
   */
  public String inlineWhenBlock(FirstUseAssembler aFUA, String aClassName, PageDescriptor aPageDescriptor,String aWhenName) throws FirstUseAssemblerException {
    PageDescriptor pageDescriptor = aPageDescriptor;

    ExpressionMap keys = getWhenKeys( aFUA, aClassName, aWhenName );
    // The class name and when name together form the cache key, so two classes with a when of the
    // same name stay separate; for example "Work-.IsOpen".
    String whenKey = aClassName + "." +aWhenName;
    String evaluateMethodName = null;
    // The cache lives on the assembler, so each when rule is assembled at most once per assembler
    // and later calls reuse the method name.
    HashMap inlinedBlocks = ((Assembler)aFUA).getInlinedBlocks();

    if (inlinedBlocks == null) {
      inlinedBlocks = new HashMap();
      ((Assembler)aFUA).setInlinedBlocks(inlinedBlocks);
    }

    if (inlinedBlocks.containsKey(whenKey)) {
      evaluateMethodName = (String)inlinedBlocks.get(whenKey);
    } else {
      if (pageDescriptor == null) {
        pageDescriptor = ((Assembler)aFUA).createPageDescriptor(null, aClassName, false, false);
      }

      aFUA.addCode(keys, "When", pageDescriptor);

      // The manager's current evaluate method name is read only after addCode, which sets it while
      // generating the when block.
      evaluateMethodName = ((Assembler)aFUA).getManager().getEvaluateMethodName();
      inlinedBlocks.put(whenKey, evaluateMethodName);
    }
    return evaluateMethodName;
  }
  
  public static String parseWhenExpression(Assembler aFUA , ClipboardProperty aWhenCondRef, boolean aIsActivityPreTranWhen) {
    
    String whenName = aWhenCondRef.getStringValue().trim();
    // The last "(" and the first ")" are used, so for "((a=b))" the text between them is "a=b".
    int opInd = whenName.lastIndexOf("(");
    int clInd = whenName.indexOf(")");
    int strLen = whenName.length();
    boolean flag = false;

    // Any boolean operator, or text after the first ")" other than more ")" or spaces, marks the
    // condition as compound, and it is then returned unchanged.
    if(whenName.contains("&&") || whenName.contains("||") || whenName.contains("!")) {
      flag = true;
    } else if(clInd > -1){
      for(int i = clInd + 1; i < strLen; i++){
        if(whenName.toLowerCase().charAt(i) != ')' && whenName.toLowerCase().charAt(i) != ' '){
          flag = true;
          break;
        }
      }
    }

    // Text before the last "(" other than "(" or spaces, such as a function call like "f(x)", also
    // marks the condition as compound.
    if (!flag && opInd > -1){
      for(int i = opInd - 1;i >= 0; i--){
        if(whenName.toLowerCase().charAt(i) != '(' && whenName.toLowerCase().charAt(i) != ' '){
          flag = true;
          break;
        }
      }
    }

    if(!whenName.toLowerCase().startsWith("@(") && !flag){/* conditions beginning with "@(" are left unchanged */

      String lhs = null;
      String rhs = null;
      String operator = null;
      String[] conditionOperatorArray = null;

      // Outer parentheses are stripped only when the last "(" comes before the first ")"; "(a=b)"
      // becomes "a=b".
      if(whenName.toLowerCase().startsWith("(") && opInd < clInd){
        whenName = whenName.substring(opInd + 1, clInd);
      }

      conditionOperatorArray = FUAWhenUtilImpl.getInstance().breakUpComparison(whenName);

      lhs = aFUA.preprocessExpression(conditionOperatorArray[0]);
      operator = conditionOperatorArray[1];

      // Input with no comparison operator is returned as it is, and the property is left
      // unchanged.
      if(!"NOTFOUND".equals(operator)){

        if("=".equals(operator)){
          operator = "==";
        }

        rhs = aFUA.preprocessExpression(conditionOperatorArray[2]);

        // Activity pre-transition whens get no surrounding parentheses; all other whens are
        // wrapped as "(lhs==rhs)".
        if(!aIsActivityPreTranWhen){
          whenName = ("(" + lhs + operator + rhs + ")");
        }else{
          whenName = (lhs + operator + rhs);
        }
        aWhenCondRef.setValue(whenName);
      }
    }
    return whenName;
  }

  protected ExpressionMap getWhenKeys(FirstUseAssembler aFUA, String aClassName, String aWhenName)
  {
    ExpressionMap keys = new ExpressionMap();

    keys.put("pxObjClass", aFUA.newStringExpression("Rule-Obj-When", true));
    keys.put("pyClassName", aFUA.newStringExpression(aClassName, true));
    keys.put("pyBlockName", aFUA.newStringExpression(aWhenName, true));
    return keys;
  }


  /**
   * Splits a comparison at its first operator into {left, operator, right}, with both sides
   * trimmed. "=" is searched first, then "<", then ">". For example "a >= b" gives {"a", ">=",
   * "b"}, and input without an operator gives {"", "NOTFOUND", ""}.
   */
  protected String[] breakUpComparison(final String inputStr) {

    String lefthand = "";
    String righthand = "";
    String operator = "";
    String[] retArray = null;

    int opIdx = inputStr.indexOf("=");

    if (opIdx > -1) {
      boolean operatorFound = false;
      if (opIdx != 0) {
        // A character before "=" from the set ^ ! > < ~ joins it to form a two-character operator
        // such as "!=".
        final char charBefore = inputStr.charAt(opIdx - 1);
        if (charBefore == '^' || charBefore == '!' || charBefore == '>' ||
            charBefore == '<' || charBefore == '~') {
          operatorFound = true;
          lefthand = inputStr.substring(0, opIdx - 1).trim();
          operator = inputStr.substring(opIdx - 1, opIdx + 1);
          righthand = inputStr.substring(opIdx + 1).trim();
        }
      }

      if (!operatorFound) {
        // A trailing "=" (for example "a=") is taken as a single "=" with an empty right side.
        if (opIdx + 1 < inputStr.length() && inputStr.charAt(opIdx + 1) == '=') {
          lefthand = inputStr.substring(0, opIdx).trim();
          operator = "==";
          righthand = inputStr.substring(opIdx + 2).trim();
        } else {
          lefthand = inputStr.substring(0, opIdx).trim();
          operator = "=";
          righthand = inputStr.substring(opIdx + 1).trim();
        }
      }
    } else {
      opIdx = inputStr.indexOf("<");
      if (opIdx > -1) {

        // A "<" at the very end of the input is taken as a single "<" with an empty right side.
        if (opIdx + 1 < inputStr.length() && inputStr.charAt(opIdx + 1) == '>') {
          lefthand = inputStr.substring(0, opIdx).trim();
          operator = "<>";
          righthand = inputStr.substring(opIdx + 2).trim();
        } else {
          lefthand = inputStr.substring(0, opIdx).trim();
          operator = "<";
          righthand = inputStr.substring(opIdx + 1).trim();
        }

      } else {
        opIdx = inputStr.indexOf(">");
        if (opIdx > -1) {
          lefthand = inputStr.substring(0, opIdx).trim();
          operator = ">";
          righthand = inputStr.substring(opIdx + 1).trim();
        } else {
          operator = "NOTFOUND";
        }
      }
    }

    retArray = new String[3];
    retArray[0] = lefthand;
    retArray[1] = operator;
    retArray[2] = righthand;

    return retArray;

  }
  
  
  /**
   * Validates the logic line present in the Filter by getting the LogicLineParser.
   * @param aLogicLineProp The logic line in activity filter
   * @param aFUA The FUA for which the current FUA Object is parent.
   * @return a map that contains the validation result of the logic line and also the tokens and the labels present in the logic line
   */
  public Map validateLogicLine(ClipboardProperty aLogicLineProp, Assembler aFUA)
  {
    boolean isValidLogicLine = false;
    List errorList = new ArrayList();
    HashMap logicLineDetails = new HashMap();
    LogicLineResult logicLineResult = null;

    String logicLineString = aLogicLineProp.getStringValue();

    try
    {
       // Only UnsupportedOperationException is caught, so any other parser exception reaches the
       // caller.
       LogicLineParser parser = PRModulesProvider.get().getCoreAssemblers().getLogicLineParser();
       logicLineResult = parser.parseExpression(logicLineString);
       isValidLogicLine = true;
    }
    catch (UnsupportedOperationException e)
    {
       if (oLog.isDebugEnabled())
       {
        oLog.error(e.getMessage());
       }
       isValidLogicLine = false;
       errorList.add("Error in logic line: " + e.getMessage());
    }

    // When validation fails, the errors are attached to the logic line property, and the map holds
    // only validationResult set to false.
    if (!isValidLogicLine)
    {

        GeneratedCode generatedCodeForLabel = aFUA.createGeneratedCode();
        generatedCodeForLabel.setErrorMessages(errorList);
        aFUA.addErrorMessages(aLogicLineProp, generatedCodeForLabel);

    }
    else
    {

      logicLineDetails.put("logicTokens", logicLineResult.getTokens());
      logicLineDetails.put("presentLabels", logicLineResult.getLabels());
    }

    logicLineDetails.put("validationResult", new Boolean(isValidLogicLine));
    return logicLineDetails;
  }

}
