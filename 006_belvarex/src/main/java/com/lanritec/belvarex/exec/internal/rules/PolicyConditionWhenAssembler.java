/*
 * Generates Java source for a when rule whose result is chosen by labelled policy conditions and
 * one or more conditional logic rows. The generator calls the method* hooks in turn: methodHeader
 * or methodAccess opens an evaluate method, and methodBody validates the condition pages.
 * methodBody then emits an if/else-if/else chain that sets expressionToBeReturned, and wraps it in
 * try/catch. methodFinish closes the class and, when not embedded, adds pooling and the
 * evaluateEmbeddedWhen helper. State is shared through Context, which an assembler built from
 * another instance of this class reuses. methodBody changes the rule page while it works, and
 * restoreConditionPage undoes those changes at its end.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains the methods that translate and assemble a when rule with policy conditions.
 */

public class PolicyConditionWhenAssembler extends Assembler implements JavaGenerator {

  public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";

  public static final String VERSION =
      ModuleVersion.register("$Id: PolicyConditionWhenAssembler.java 0 2019-10-10 14:59:01Z - $");
  
  /** The assembler this one was created from. */
  private FirstUseAssembler mFua;
  
  /**
   * Per-generation state held in common by related assemblers: the cached primary page class, the
   * rule's database handle used in trace calls and error text, and a step number that starts at
   * -1.
   */
  protected static class Context {
    protected String mPPageClass = null;
    protected String mInsHandle = null;
    protected int mStepNum = -1;
  }
  
  /**
   * Set once in the constructor, either to a fresh Context or to the parent's, so edits made here
   * are seen by every assembler sharing it.
   */
  Context mContext;

  /** Helper for logging error messages */
  private static final LogHelper oLog = new LogHelper(PolicyConditionWhenAssembler.class);

  /**
   * Builds the condition expression map and the Java for each logic row; handleWhenChange also
   * reads its mDeclarativeReferences page.
   */
  private FUAWhenHelperImpl mFuaWhenHelper = new FUAWhenHelperImpl();

  /** Flag values reached by the last validateConditions call. */
  private boolean mLabelsValid = true;
  /**
   * validateConditions writes both flags at its end, and methodBody reads them right after the
   * call, so they only ever hold the latest call's outcome.
   */
  private boolean mConditionsBlank = false;



  /**
   * Reads pyClassName from the rule definition on first use and caches it in the shared Context,
   * so all assemblers sharing it keep the first value read.
   */
  public String getDefinedPrimaryPageClass() {
    if (this.mContext.mPPageClass == null) {
      this.mContext.mPPageClass = getDefinition().getString("pyClassName");
    }
    return this.mContext.mPPageClass;
  }
  
  /**
   * Constructor method for the PolicyConditionWhenAssembler class.
   * @param aFUA the parent assembler
   */
  public PolicyConditionWhenAssembler(FirstUseAssembler aFUA) {
    super((Assembler) aFUA);
    this.mFua = aFUA;
    // Building from another instance of this class shares its Context, so the handle and class
    // cache are common to both; any other parent gets a new Context.
    if (aFUA instanceof PolicyConditionWhenAssembler) {
      this.mContext = ((PolicyConditionWhenAssembler)aFUA).mContext; 
    } else {
      this.mContext = new Context();
    }
    // Needed because methodBody names a locate-page method and generates locate-page code for
    // pyPagesAndClasses.
    setLocatePageSupported(true);
  }

  public String getInterfaceName() {
    return "WhenBlock, FUASupport, FUAReusable";
  }

  public String getPagesAndClassesName() {
    return "pyPagesAndClasses";
  }

  public String getParametersName() {
    return "pyParameters";
  }

  public String getLocalParametersName() {
    return null;
  }

  /**
   * The generated constructor calls cleanForReuse, so a new instance takes tools and pega from
   * aContext in the same way a pooled one does in invoke.
   */
  public String getConstructorBody() {
    return "\t\tcleanForReuse(aContext);\n";
  }

  /**
   * With a null name, the rule is evaluated at runtime. It emits tools.evaluateWhen(keysN()) plus
   * a support method that fills a StringMap from the key expressions. pxObjClass and pyBlockName
   * are always written; pyClassName is written only if present. With a name, it emits a plain call
   * to that method.
   */
  public void methodCall(String methodName, ExpressionMap keys) {
    if (methodName == null) {
      // No method name: evaluate the when rule through its keys
      String keysName = getUniqueID("keys");
      addCode("tools.evaluateWhen(").append(keysName).append("());");
      addToSupport("public StringMap ").append(keysName).append("() {\n")
          .append("\tStringMap  result = new HashStringMap();\n")
          .append("\tresult.putString(\"pxObjClass\", ");
      // addExpression writes the key's expression into the support text after the open putString
      // call, which is why the closing ");" is appended next.
      keys.getExpression("pxObjClass").addExpression(false, false);
      addToSupport(");\n").append("\tresult.putString(\"pyBlockName\", ");
      keys.getExpression("pyBlockName").addExpression(false, false);
      addToSupport(");\n");
      if (keys.containsKey("pyClassName")) {
        addToSupport("\tresult.putString(\"pyClassName\", ");
        keys.getExpression("pyClassName").addExpression(false, false);
        addToSupport(");\n");
      }
      addToSupport("return result;\n");
      addToSupport("}\n");
    } else {
      addCode(methodName).append("()");
    }
  }

  /**
   * Emits the body that delegates to the versioned method named by methodVersionHeader.
   */
  public void methodCallVersion(String evaluateMethodName) {
    addCode("return ").append(evaluateMethodName).append("();\n");
  }

  public void methodHeader() {
    // Resolves the rule handle before the evaluate method opens.
    setContextHandle();
    addCode("public boolean evaluate() {\n");
    setDeclarativeInvoked(true);
  }

  /**
   * Returns the unique name it generated, so the caller can hand it to methodCallVersion.
   */
  public String methodVersionHeader(int aVersionInt) {
    String evaluateMethodName = getUniqueID("evaluate");
    addCode("private boolean ").append(evaluateMethodName).append("() {\n");
    return evaluateMethodName;
  }

  public void methodInit() {
  }

  public byte methodAccess(ExpressionMap keys) {
    /* Returns 0 when the rule is not inlined, 2 when it is inlined into a support method. */
    if(canInlineIfExtensionRule() || noInlining()){
      methodCall(null, keys);
      return 0;
    }
    // Marks inlining, which makes methodFinish skip cleanForReuse. It records the method name with
    // the manager and opens that method in the support section.
    setInlining(true);
    setContextHandle();
    String methodName = getUniqueID("evaluateWhen");
    getManager().setEvaluateMethodName(methodName);
    addToSupport("public boolean ").append(methodName).append("() {\n");
    setDeclarativeInvoked(true);
    return 2;
  }

  public void methodAbsent(String msgDescr) {
    addCode("throw new IndeterminateConditionalException(");
    // The message is written as a string expression, so the thrown exception carries the text
    // given in msgDescr.
    newStringExpression(msgDescr, true).addExpression(true, false);
    addCode(");\n");
  }

  public void methodBody(int circumstanceCount) {
    setContextHandle();
    // Names the locate-page method per circumstance; for example, a count of 3 gives
    // locatePage_circum3. generateLocatePageCode then uses that name at the end of this method.
    setLocatePageMethodName(StringUtils.concat(0, "locatePage_circum", String.valueOf(circumstanceCount)));

    // Emits the trace prolog keyed by the rule handle; the matching epilog is emitted just before
    // the return.
    addCode("pega.activityStepWhenProlog(").append(getManager().getTraceInfoIDForKey(this.mContext.mInsHandle)).
        append(");\n");
    addCode("ClipboardPage myStepPage = null;\n");
    // Opens the try that addCodeForCatchingException closes. myStepPage is declared before the try
    // so the catch can test whether it was ever set.
    addCode("try {\n").append("tools.getStepStatus().clear();\n").append(
        "myStepPage = tools.getStepPage();\n");
    ClipboardPage myStepPage = getDefinition();
    boolean isPrivateRule=false;
    String rulsetName = myStepPage.getString(".pyRuleSet");
    // A rule set name containing "@" marks a private rule. Only this declaration of
    // expressionToBeReturned = false is emitted, and the chain below is skipped.
    if(rulsetName.contains("@")){
    	addCode("boolean expressionToBeReturned = false;\n");
    	isPrivateRule = true;
    	
    } 
    ClipboardProperty conditionPropertyOnPage=myStepPage.getProperty(".pyCondition");
    // Starting values handed to validateConditions; its results come back through the fields, as
    // the comment below explains.
    boolean areLabelsValid = true;
    boolean areConditionsBlank = false;
    // Java passes booleans by value, so the flags reached inside validateConditions are read back
    // from the fields it sets.
    validateConditions(conditionPropertyOnPage, areLabelsValid, areConditionsBlank);
    areLabelsValid = this.mLabelsValid;
    areConditionsBlank = this.mConditionsBlank;
    
    String returnVariable="";
    String epilogFlag="";
    StringBuilder msg=null;
  
     boolean singleLogic=false;
    // The chain is generated only when all labels are valid, no condition value is blank and the
    // rule is not private. Otherwise the else branch sets both placeholders to "false".
    if (areLabelsValid && !areConditionsBlank && !isPrivateRule) {
    Map expressionMap = this.mFuaWhenHelper.generateConditionExpressionMap(conditionPropertyOnPage, this);
       Map resultMap = null;
      ClipboardProperty conditionalLogicList = myStepPage.getProperty(".pyCondFilterLogic");
      // With no filter logic rows, row 1 gets pyCondWhen "true" and the rule's own pyLogic. The
      // loop then treats a plain logic line as a one-row chain, and singleLogic tells
      // restoreConditionPage to remove that list afterwards.
      if(conditionalLogicList.size()==0){
        ClipboardPage whenConditionPage = myStepPage.getPage(".pyCondFilterLogic(1)");
        whenConditionPage.putString(".pyCondWhen", "true");
        whenConditionPage.putString(".pyLogic", myStepPage.getProperty(".pyLogic").toString());
        singleLogic=true;
      }  
    Iterator conditionalLogicListIterator = conditionalLogicList.iterator();
    String logicLineString=null;
    List completeTokenList = null;
    int noOfWhens = 0;
    // Read after the possible added row. It is used to find the last row, which becomes a plain
    // else.
    int totalConditions = conditionalLogicList.size();
    addCode("StringMap whenRule = new HashStringMap();");
    while(conditionalLogicListIterator.hasNext()){
      
      ClipboardPage conditionsList = ((ClipboardProperty)conditionalLogicListIterator.next()).getPageValue();
      ClipboardProperty logicExpression = conditionsList.getProperty(".pyLogic");
      logicLineString = logicExpression.toString();
      // The declaration and the trusted-context early return are emitted only on the first row, so
      // they appear once and only if at least one row exists.
      if(noOfWhens==0){
      addCode("boolean expressionToBeReturned = false;\n");
      addCode("if(tools.getAuthorizationHandle().isTrustedContext()) return true;");
      }  
      // The returned map holds logicTokens, the full token list, and presentLabels, the labels
      // found in this row's logic line.
      Map logicHash = FUAWhenUtilImpl.getInstance().validateLogicLine(logicExpression, this);
      CodeGenerator resultGenCode = null;
      completeTokenList = (List)logicHash.get("logicTokens");
      List presentLabelList = (List)logicHash.get("presentLabels");
      // If the line uses an undeclared label, an error goes on the logic line and the loop breaks.
      // The chain stays as generated so far.
      if (compareLabelsInLogicLine(expressionMap,presentLabelList,this,logicExpression))
        {
        String whenCondition = conditionsList.getString(".pyCondWhen");
        String className = myStepPage.getProperty(".pyClassName").toString();        
        
        addCode("\n");
        addCode("\n");
        addCode("\n");        
        addCode("\n");   
        addCode("\n");
        // Shapes the chain: the first row becomes if, middle rows else if, and the last row a bare
        // else that ignores its pyCondWhen. For example, rows A, B, C give
        // if(evaluateEmbeddedWhen(cls,"A")){..} else if(evaluateEmbeddedWhen(cls,"B")){..}
        // else{..}. With one row, the first test wins.
        if(noOfWhens==0){
        addCode("if(evaluateEmbeddedWhen(\""+className+"\",\""+whenCondition+"\")){");        
        addCode("\n");
        }
        else if(noOfWhens==totalConditions-1){ // Last condition
        addCode("else{");        
        addCode("\n");
        }
        else{
        addCode("else if(evaluateEmbeddedWhen(\""+className+"\",\""+whenCondition+"\")){");        
        addCode("\n");
      }
        
        // A line that is just FALSE assigns false. A line with labels assigns the expression from
        // generateJavaForWhen. A line with no labels assigns true.
        if(presentLabelList!=null && presentLabelList.size()==1 && presentLabelList.get(0).toString().equalsIgnoreCase("FALSE")){
        addCode("expressionToBeReturned = false;");
        addCode("\n");
        addCode("}\n");
        }
        else if(presentLabelList!=null && presentLabelList.size()>0){
         // resultMap is declared before the loop, so a row that doesn't reach this call still sees
         // the previous row's map in the checks below.
         resultMap = this.mFuaWhenHelper.generateJavaForWhen(expressionMap, completeTokenList, this, true);
         resultGenCode = (CodeGenerator)resultMap.get("generatedcode");
         addCode("");
         addCode("\n");
         addCode("expressionToBeReturned = "+ resultGenCode.getTertiary().toString()+";");
         addCode("\n");
         addCode("}");
         addCode("\n");
        }
        else{
          addCode("\n");
        addCode("expressionToBeReturned = true;");
        addCode("\n");   
        addCode("}\n");
        addCode("\n");
        }
        noOfWhens++;
      // If the helper reported errorCode, that code is emitted followed by return false.
      if(resultMap != null && resultMap.containsKey("errorCode")){
        
        addCode(((StringBuffer)resultMap.get("errorCode")).toString());
        addCode("\nreturn false;");
      }
      else {
      
      resultGenCode = (resultMap == null ? null : (CodeGenerator)resultMap.get("generatedcode"));
      String varName="";
      String nullVarName="false";
      List theMessages = resultGenCode == null ? null : resultGenCode.getErrorMessages();
      // If the generator reported messages, handleErrors finds the failing labels or the logic
      // line and adds page messages and throwing blocks.
      if (theMessages != null && theMessages.size() > 0) {
        handleErrors(myStepPage, resultMap, expressionMap, resultGenCode, msg, 0, logicLineString);
      }
      if ((resultGenCode != null) && (resultGenCode.getTertiary() != null)) {
        varName = resultGenCode.getTertiary().toString();
      }
      // An empty expression, or the two-character literal "", counts as false.
      if(("\"\"").equals(varName) || (varName.length() == 0) || ("").equals(varName)){
      varName = "false";
      }
     epilogFlag = varName;
      
      // returnVariable and epilogFlag end up only in the two trailing // comments emitted below.
      if(nullVarName.equals(varName)){
        returnVariable = "false";
        continue;
      }
      else {
      returnVariable = varName;
      }
      }
        }
        else {
          break;
        }
    }
    }
    else{
     epilogFlag="false";
     returnVariable="false";
    }
      // The epilog passes true and whether this assembler is not the primary one.
      addCode("pega.activityStepWhenEpilog(").append(getManager().getTraceInfoIDForKey(this.mContext.mInsHandle)).append(", ").
          append(true).append(", ").
          append(!isPrimary() ? "true" : "false").append(");\n");
      // The generated method returns expressionToBeReturned whatever this assembler computed into
      // returnVariable.
      addCode("\treturn ");
      addCode("expressionToBeReturned");
      addCode(";\n");
      addCode("//"+returnVariable);
      addCode("//"+epilogFlag);
      // Closes the try opened near the top of this method.
      addCodeForCatchingException(this);
      handleWhenChange();
      generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
      // The restore runs last because every earlier step reads the parenthesised values and the
      // added logic row.
      restoreConditionPage(conditionPropertyOnPage, myStepPage, singleLogic);
  }
  
  /**
   * Emits a helper that returns true at once for block name "true". Any other name builds a key
   * map with fixed class Rule-Access-When and lets tools.evaluateWhen decide.
   */
  private void addGenerateCodeForWhenEvaluation(){
    addCode("private boolean evaluateEmbeddedWhen(String className,String blockName){");
    addCode("\n");
    addCode("if(blockName.equals(\"true\"))");  
    addCode("{\n");
    addCode("return true;");
    addCode("\n");
    addCode("}\n");
    addCode("StringMap whenRule = new HashStringMap();");
    addCode("\n");
    addCode("whenRule.put(\"pxObjClass\",\"Rule-Access-When\");");
    addCode("\n");
    addCode("whenRule.put(\"pyClassName\",className);");
    addCode("\n");
    addCode("whenRule.put(\"pyBlockName\",blockName);");
    addCode("\n");
    addCode("return tools.evaluateWhen(whenRule);"); 
    addCode("\n");
    addCode("}");
  }  
  /**
   * Reports errors in one of two ways. If the generator listed failing labels, each declared one
   * gets a message and an emitted throw. Otherwise each label is regenerated alone; if all of them
   * pass, the fault is taken to be the logic line itself. The msg argument is overwritten before
   * use, and errorFreeLabels is the starting count.
   */
  private void handleErrors(ClipboardPage myStepPage, Map resultMap, Map expressionMap,
      CodeGenerator resultGenCode, StringBuilder msg, int errorFreeLabels, String logicLineString) {
    List labelsWithError = (List)resultMap.get("labellist");
    List completeConditionLableList = (List)expressionMap.get("labelList");
    if (labelsWithError.size() > 0){
      for(int i=0;i<labelsWithError.size();i++){
      String errorLabel = (String)labelsWithError.get(i);
      if(completeConditionLableList.contains(errorLabel)){
        WhenRuleConditionData whenRuleConditionData = (WhenRuleConditionData)expressionMap.get(errorLabel);
        addErrorMessages(whenRuleConditionData.getConditionFieldName(), resultGenCode);
        msg = StringBuilderFactory.acquire(256);
        msg.append("{\n").append("/*").append("Invalid expression for label").append(errorLabel).append("*/\n").
            append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(this.mContext.mInsHandle).
            append(": ").append("Invalid expression for label").append("\");\n").
            append("}");
        addCode(msg.substring(0, msg.length()));
        StringBuilderFactory.release(msg);
      }
    }
    }
    else{
    // tempLabelList is cleared and reused each pass, so only the current label is regenerated. The
    // Hashtable keeps earlier labels' data but points labelList at the single current label.
    List tempLabelList = new ArrayList();
    Hashtable expressionMapToFindErrorProperty = new Hashtable();
    for(int i=0;i<completeConditionLableList.size();i++){
      tempLabelList.clear();
      String label = (String)completeConditionLableList.get(i);
      WhenRuleConditionData ruleData = (WhenRuleConditionData)expressionMap.get(label);
      tempLabelList.add(label);
      expressionMapToFindErrorProperty.put("labelList", tempLabelList);
      expressionMapToFindErrorProperty.put(label, ruleData);
      Map errorPropertyResultMap = this.mFuaWhenHelper.generateJavaForWhen(expressionMapToFindErrorProperty, 
          tempLabelList, this, false);
      CodeGenerator errorPropertyGenCode = (CodeGenerator)errorPropertyResultMap.get("generatedcode");
      List errorMessages = errorPropertyGenCode.getErrorMessages();
      if(errorMessages != null && errorMessages.size() > 0){
        addErrorMessages(ruleData.getConditionFieldName(), errorPropertyGenCode);
        msg = StringBuilderFactory.acquire(256);
        msg.append("{\n").append("/*").append("Invalid expression for label").append(label).append("*/\n").
            append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(this.mContext.mInsHandle).
            append(": ").append("Invalid expresson for label").append("\");\n").
            append("}");
        addCode(msg.substring(0, msg.length()));
        StringBuilderFactory.release(msg);
      }
      else{
        // Counts labels that generate cleanly alone.
        errorFreeLabels++;
        
      }
    }
    
    // Example: with three declared labels that all generate cleanly alone, errorFreeLabels reaches
    // 3 and matches the list size. The message "Correct the logic line" is then attached to
    // .pyLogic.
    if(labelsWithError.size() <= 0 && completeConditionLableList.size()==errorFreeLabels){
      resultGenCode.getErrorMessages().add("Correct the logic line ");
      addErrorMessages(myStepPage.getProperty(".pyLogic"), resultGenCode);
      msg = StringBuilderFactory.acquire(256);
      
      msg.append("{\n").append("/*").append("Error in logic line:").append(logicLineString).append("*/\n").
          append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(this.mContext.mInsHandle).
          append(": ").append("Error in logic line").append("\");\n").
          append("}");
      addCode(msg.substring(0, msg.length()));
      StringBuilderFactory.release(msg);
    }
    
  }
  
    }

  /**
   * Returns false only for a null map. Otherwise it checks that each label used in the logic line
   * is declared in labelList, and puts a missing-declaration message on the logic line for each
   * one that isn't. A lone FALSE is accepted, and an empty label list returns true.
   */
  public boolean compareLabelsInLogicLine(Map expressionMap,List presentLabels,Assembler aFUA, ClipboardProperty aLogicLineRef) {
    if(expressionMap== null){
       return false;
      }
    boolean isValid =true;
    List conditionLabelList = (List)expressionMap.get("labelList");
    StringBuilder errorMsgForLogicLineLblMissing = null;
    List errorMsgList = new ArrayList();
    GeneratedCode genCodeForErrorMsg = aFUA.createGeneratedCode();
    for(int i=0;i<presentLabels.size();i++){
        errorMsgForLogicLineLblMissing = new StringBuilder("Logic line contains a label:");
        // The list is cleared and set again on the same GeneratedCode, so each message added
        // carries just the current missing label.
        errorMsgList.clear();
        boolean onlyOneLabel = (presentLabels.size() == 1?true:false);
        String conditionLabel = (String)presentLabels.get(i);
        if(onlyOneLabel && "FALSE".equalsIgnoreCase(conditionLabel)) {
          isValid = true;
          }
        else if(!conditionLabelList.contains(conditionLabel)){
           errorMsgForLogicLineLblMissing.append(conditionLabel);
           errorMsgForLogicLineLblMissing.append(" That is missing declaration.");
           errorMsgList.add(errorMsgForLogicLineLblMissing.toString());
           genCodeForErrorMsg.setErrorMessages(errorMsgList);
           aFUA.addErrorMessages(aLogicLineRef, genCodeForErrorMsg);
           isValid = false;
        }
              
    }
    return isValid;
  }
  
  /**
   * Walks every condition page and checks it. The boolean parameters are working copies that start
   * from the caller's values, and the final values are stored in mLabelsValid and
   * mConditionsBlank.
   */
  private void validateConditions(ClipboardProperty conditionPropertyOnPage, boolean isValidLabel,
      boolean isConditionBlank) {
    StringBuilder msg;
    ClipboardPage conditionPage = null;
    ArrayList allConditionLabels = new ArrayList();
    ArrayList erroMsgListForRepeatLabel = new ArrayList();
    // One shared GeneratedCode carries the duplicate-label message for every duplicate found.
    erroMsgListForRepeatLabel.add("Duplicate label declaration.");
    GeneratedCode generatedCodeForErrorMessages = this.createGeneratedCode();
    generatedCodeForErrorMessages.setErrorMessages(erroMsgListForRepeatLabel);
    Iterator conditionIterator = conditionPropertyOnPage.iterator();
    while(conditionIterator.hasNext()){
      conditionPage = ((ClipboardProperty)conditionIterator.next()).getPageValue();
      String conditionLabelonPage = conditionPage.getString("pyConditionLabel");
      ClipboardProperty conditionValue1 = conditionPage.getProperty("pyConditionValue1");
      String conditionVal=conditionValue1.getStringValue().trim();
      // A blank value marks the conditions blank, adds WhenRequired to that value, and skips every
      // other check for the row.
      if (conditionVal==null||conditionVal.equals("")) {
        isConditionBlank = true;
        conditionValue1.addMessage("WhenRequired\t");
           continue;
      } else if (conditionLabelonPage.startsWith("//")) {
        continue;
          }else if ("FALSE".equalsIgnoreCase(conditionPage.getString("pyConditionLabel"))){
          List errorList = new ArrayList();
          isValidLabel = false;
          msg = StringBuilderFactory.acquire(256);
          GeneratedCode generatedCodeForLabel = this.createGeneratedCode();
          generatedCodeForLabel.setErrorMessages(errorList);
          msg.append("{\n").append("/*").append("Invalid label name:").append(conditionLabelonPage).
              append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").
              append(this.mContext.mInsHandle).append(": ").append("Invalid label name").append("\");\n").
              append("}");
          addCode(msg.substring(0, msg.length()));
        errorList.add("Invalid label name:"+conditionPage.getString("pyConditionLabel"));
        addErrorMessages(conditionPage.getProperty("pyConditionLabel"), generatedCodeForLabel);
          StringBuilderFactory.release(msg);
      }
      if (!FUAWhenRuleParserUtil.validateLabels(conditionPage, this)) {
        isValidLabel = false;
        msg = StringBuilderFactory.acquire(256);
        msg.append("{\n").append("/*").append("Invalid label name:").append(conditionLabelonPage).
            append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").
            append(this.mContext.mInsHandle).append(": ").append("Invalid label name").append("\");\n").
            append("}");
        addCode(msg.substring(0, msg.length()));
        StringBuilderFactory.release(msg);
      }
      String conditionLabelName = conditionPage.getString("pyConditionLabel");
      // Labels are compared in upper case, so "Amt" and "AMT" count as duplicates.
      if(!allConditionLabels.contains(StringUtils.toUpperCase(null, conditionLabelName))){
        allConditionLabels.add(StringUtils.toUpperCase(null, conditionLabelName));
          }
          else {
        ClipboardProperty conditionLabelRef = conditionPage.getProperty("pyConditionLabel");
        addErrorMessages(conditionLabelRef, generatedCodeForErrorMessages);
            isValidLabel = false;
            msg = StringBuilderFactory.acquire(256);
            msg.append("{\n").append("/*").append("Duplicate label declaration.").append(" Label ").
                append(conditionLabelonPage).append(" already exists").append("*/\n").
                append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").
                append(this.mContext.mInsHandle).append(": ").append("Duplicate label declaration").append("\");\n").append("}");
            addCode(msg.substring(0, msg.length()));
            StringBuilderFactory.release(msg);
          }
      String conditionField = conditionPage.getString("pyConditionFieldName");
      // For a true or false field, the value is wrapped in parentheses unless it is literally true
      // or false or starts with '='. For example, x > 5 becomes (x > 5). Blank values were skipped
      // earlier, so charAt(0) always has a character.
      if (conditionField.equalsIgnoreCase("true") || conditionField.equalsIgnoreCase("false")) {
        ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
        String condition = conditionRef.getStringValue().trim();
        if (!(condition.equals("true"))&&!(condition.equals("false"))&&condition.charAt(0) != '=') {
          condition = StringUtils.concat(0, "(", condition, ")");
          conditionRef.setValue(condition);
        }
         }
      }
    this.mLabelsValid = isValidLabel;
    this.mConditionsBlank = isConditionBlank;
  }
  
  /**
   * Emits the end of the try. ChainingException is rethrown unchanged. Any other RuntimeException
   * becomes IndeterminateConditionalException: a fixed message if the step page was never
   * obtained, otherwise the error is logged and wrapped with the rule handle.
   */
  private void addCodeForCatchingException(PolicyConditionWhenAssembler policyConditionWhenAssembler) {
    policyConditionWhenAssembler.addCode("\n} catch (ChainingException anyChainingException) {\n").
        append("  throw anyChainingException;\n");
    policyConditionWhenAssembler.addCode("\n} catch (RuntimeException anyException) {\n").
        append("if (myStepPage == null) {\n").
        append("throw new IndeterminateConditionalException(" + "\"No steppage found before when condition evaluation\");").append("}\n").
        append("oLog.error(\"Exception caught while evaluating when\", ").append("anyException);\n").
        append("throw new IndeterminateConditionalException(\"in ").append(this.mContext.mInsHandle).append(": ").append("\" + anyException.getMessage(), anyException);\n");
    policyConditionWhenAssembler.addCode("}\n");
  }

  
  /**
   * Runs only while editing. It copies pyWhenChange from the helper's references when present,
   * works out the context class on a fresh page, and adds circumstance properties. It then writes
   * pyWhenChange back to the definition.
   */
  private void handleWhenChange() {
    if (isEditing()) {
        ClipboardPage refPage = this.mFuaWhenHelper.mDeclarativeReferences;
        if(refPage!=null){
          getDefinition().put(refPage.getProperty("pyWhenChange"));
        }
        else{
          getDefinition().getProperty("pyWhenChange");
        }
        ClipboardPage contextPage = ClipboardPageFactory.acquire();
          RuleDeclareUtil.determinePageContextClass(this, getDefinition(), contextPage);
        contextPage.put("pyWhenChange", getDefinition().getProperty("pyWhenChange"));
          RuleDeclareUtil.addCircumstancePropertyToWhenChange(getDefinition(), contextPage, this);
          getDefinition().put("pyWhenChange", contextPage.getProperty("pyWhenChange"));
      }
  }
  
  /**
   * Undoes the parenthesising done by validateConditions, using the same test plus non-empty and
   * not-commented checks; for example, (x > 5) goes back to x > 5. For a single logic line, it
   * also moves the page messages onto .pyLogic and removes the added filter logic list.
   */
  private void restoreConditionPage(ClipboardProperty conditionPropertyOnPage, ClipboardPage myStepPage,
      boolean singleLogic) {
    Iterator conditionIter = conditionPropertyOnPage.iterator();
    while(conditionIter.hasNext()){
      ClipboardPage conditionPage = ((ClipboardProperty)conditionIter.next()).getPageValue();
       String conditionField = conditionPage.getString("pyConditionFieldName");
       if (conditionField.equalsIgnoreCase("true") || conditionField.equalsIgnoreCase("false")) {
         ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
         String condition = conditionRef.getStringValue().trim();
         if ((condition.length()>0)&&!conditionPage.getString("pyConditionLabel").startsWith("//")&&!(condition.equals("true"))&&!(condition.equals("false"))&&condition.charAt(0) != '=') {
           condition = condition.substring(1);
           condition = condition.substring(0, condition.length() - 1);
           conditionRef.setValue(condition);
       }
     }
      }
    if(singleLogic){
      ClipboardProperty conditionalLogicList = myStepPage.getProperty(".pyCondFilterLogic");
          if(myStepPage.hasMessages()){
            myStepPage.getProperty(".pyLogic").addMessage(myStepPage.getMessagesAll());
          }  
          conditionalLogicList.removeFromClipboard();
      }
  }

  public void methodClose() {
  }

  /**
   * Closes the evaluate method and generates init and destroy. cleanForReuse is added only when
   * not inlining. A non-embedded class also gets a static pool and an invoke method that borrows
   * or builds an instance and evaluates it.
   */
  public void methodFinish() {
    addCode("}\n");
    generateInit();
    generateDestroy();
    if(! isInlining()){
      addCleanForReuseMethod();
    }
    if (!mAssemblerBase.isEmbedded()) {
      addImport("com.lanritec.belvarex.priv.util.RulePool");
      String javaName = getJavaName();
      addCode("private static final RulePool<").append(javaName).append("> oWhenPool = new RulePool<").append(javaName).append(">();\n");
      addCode("public static boolean invoke(PegaAPI aTools) {\n");
      addCode(javaName).append(" when = oWhenPool.borrow();\n");
      addCode("if (when == null) {\n");
      addCode("when = new ").append(javaName).append("(aTools);\n");
      addCode("} else {\n");
      addCode("when.cleanForReuse(aTools);\n");
      addCode("}\n");
      addCode("try {\n");
      addCode("aTools.beforeEvaluateWhen();\n");
      addCode("return when.evaluate();\n");
      addCode("} finally {\n");
      // Clearing the context before release means a pooled instance keeps no reference to the
      // caller's tools.
      addCode("when.cleanForReuse(null);\n");
      addCode("oWhenPool.release(when);\n");
      addCode("}");
      addCode("}\n");
      //Generate code for evaluation of embedded when rule.
      addGenerateCodeForWhenEvaluation();
    }
  }

  public void methodVersionFinish(int aVersion) {
    addCode("}\n");
  }

  
  /**
   * The handle is reset to an empty string first, so a failed lookup leaves "" and not a handle
   * from an earlier rule. The failure text is written into the generated code.
   */
  private void setContextHandle() {
    this.mContext.mInsHandle = "";
    try{
      ClipboardPage myPrimaryPage = getDefinition();
      this.mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
    } catch (DatabaseException dbe) {
      addCode("Invalid handle. Could not generate perform method.");
    }
    
  }

  public void addClassHeader(StringBuffer aCode) {
    // Uses the assembler base's header for FUA-reusable classes.
    this.mAssemblerBase.addClassHeaderForFUAReusable(aCode);
  }

  private void addCleanForReuseMethod() {
    // Writes cleanForReuse into the support section. Focus is restored afterwards so later code
    // lands where it did before.
    focusOnSupport();
    addCode("\n/**\n * This is the cleanForReuse from the WhenAssembler\n */");
    addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
    addCode("\ttools = (PublicAPI)aContext;\n");
    addCode("\tpega = aContext;\n");
    addCode("}\n");
    restoreFocus();
  }
}
