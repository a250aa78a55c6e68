package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.PRPreprocessor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Builds the pieces of a When rule: a label-keyed condition map, a logic-line expression, the
 * generated Java and the error-to-label mapping.
 */
public class FUAWhenHelper
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
   public static final String VERSION = ModuleVersion.register("$Id: FUAWhenHelper.java,v 1.30 2006/04/26 21:10:21 devuser Exp $");

   /**
    * The logger is named after the WhenAssembler class, loaded by name and cached in
    * whenAssemblerClass, so a missing class fails class initialization with NoClassDefFoundError.
    */
   private static final LogHelper oLog = new LogHelper(FUAWhenHelper.whenAssemblerClass != null ? FUAWhenHelper.whenAssemblerClass : (FUAWhenHelper.whenAssemblerClass = loadClass("com.lanritec.belvarex.engine.generator.WhenAssembler")));   //$NON-NLS-1$

   private static final String SPACE = " ";//$NON-NLS-1$
   private static final String NOSPACE = "";//$NON-NLS-1$

   /**
    * Created on first use and shared by every generateJavaForWhen call on this instance, so
    * "pyWhenChange" entries build up across calls.
    */
   ClipboardPage mDeclarativeReferences = null;
        
  /**
   * Generate the condition map as elements of <fieldName><operation><value>
   */
   
   public Map generateConditionExpressionMap(ClipboardProperty conditions) {
      // Keys are upper-cased labels mapped to WhenRuleConditionData, plus one reserved "labelList"
      // key holding the ordered label list; a condition labelled "labelList" would clash with that
      // entry.
      Hashtable conditionExpressionMap = new  Hashtable();
      ArrayList labelList = new ArrayList(11);

      Iterator conditionIterator = conditions.iterator();
      WhenRuleConditionData whenRuleConditionData = null;
      List errorList = new ArrayList();

      while (conditionIterator.hasNext()) {
         ClipboardProperty nextPage = (ClipboardProperty)conditionIterator.next();
         ClipboardPage thisStepPage = nextPage.getPageValue();
          
         // Only pages of class Embed-WhenConditions are used; other pages are skipped and neither
         // labelled nor mapped.
         if (thisStepPage.getClassName().equals("Embed-WhenConditions")) {//$NON-NLS-1$
            String conditionLabel = thisStepPage.getString("pyConditionLabel");//$NON-NLS-1$
         // if label starts with //, it is a comment; ignore it
            if (conditionLabel.startsWith("//"))//$NON-NLS-1$
               continue;
             
            ClipboardProperty conditionFieldName = thisStepPage.getProperty("pyConditionFieldName");//$NON-NLS-1$
            String conditionOperation = thisStepPage.getString("pyConditionOperation");//$NON-NLS-1$
            ClipboardProperty conditionValue = thisStepPage.getProperty("pyConditionValue1");//$NON-NLS-1$
                        
            ClipboardProperty labelProperty = thisStepPage.getProperty("pyConditionLabel");//$NON-NLS-1$

            // The label goes into labelList before the operation check, but on a missing operation
            // the whole map is dropped anyway.
            labelList.add(StringUtils.toUpperCase(null, conditionLabel));
        
            // The first condition with no operation stops the scan: its property gets the message
            // and the caller receives null instead of a partial map.
            if (conditionOperation == null || conditionOperation.length() == 0) {
               ClipboardProperty conditionOperationRef = thisStepPage.getProperty("pyConditionOperation");//$NON-NLS-1$
               conditionOperationRef.addMessage("Operation must be selected\n");//$NON-NLS-1$
               return null;
            }

            whenRuleConditionData = new WhenRuleConditionData();
            whenRuleConditionData.setConditionFieldName(conditionFieldName);
            whenRuleConditionData.setConditionLabel(StringUtils.toUpperCase(null, conditionLabel));
            whenRuleConditionData.setConditionOperation(conditionOperation);
            whenRuleConditionData.setConditionValue(conditionValue);
            whenRuleConditionData.setConditionLabelProperty(labelProperty);
 
            // The expression is field, operation and value joined with no separators, e.g. ".Age"
            // ">" "18" gives ".Age>18"; processErrorMessage later matches against this text.
            String conditionExpression = new StringBuffer().append(PRPreprocessor.preProcess(conditionFieldName.toString(), null, errorList)).
                                             append(conditionOperation.toString()).
                                             append(PRPreprocessor.preProcess(conditionValue.toString(), null, errorList)).toString();

            whenRuleConditionData.setConditionExpression(conditionExpression);
            // A repeated label overwrites the earlier condition here, although labelList keeps
            // both entries.
            conditionExpressionMap.put(StringUtils.toUpperCase(null, conditionLabel), whenRuleConditionData);
         }
      }

      conditionExpressionMap.put("labelList", labelList);//$NON-NLS-1$

      return conditionExpressionMap;
   }

   /**
    * Based on the logicline, picks up only those conditions that are required.
    * Returns a list of WhenRuleConditionData objects.
    */

   private List generateConditionExpressionMap(Map conditionMap, List aLogicLine) {
      // The casts mean both the logic line and the stored "labelList" must be ArrayLists, or a
      // ClassCastException is thrown.
      ArrayList logicLineList = (ArrayList) aLogicLine;
      ArrayList labelList = (ArrayList) conditionMap.get("labelList");//$NON-NLS-1$

      List expressionList = new ArrayList(11);
      String token=null;

      // Returns the conditions in logic-line order; a label used twice in the line appears twice
      // in the result.
      for (int i = 0; i < logicLineList.size(); i++) {
         token = (String) logicLineList.get(i);
         if (labelList.contains(token))
	 {
	    WhenRuleConditionData whenRuleConditionData = (WhenRuleConditionData)conditionMap.get(token);
	    expressionList.add(whenRuleConditionData);
         }
      }
		
      return expressionList;
   }

   /**
    * Tokens must be upper-cased like the map keys, because lookups are exact; a token that is not
    * a known label is copied through as an operator.
    */
   private String generateExpressionForWhen(Map conditionMap, List logicLine) {
      ArrayList labelList = (ArrayList) conditionMap.get("labelList");//$NON-NLS-1$
      ArrayList logicLineList = (ArrayList) logicLine;
      String value;
      
      StringBuffer logicalExpression = StringBufferFactory.acquire(4096);
      // The leading "=" marks the text as an expression for the translator.
      logicalExpression.append("=");//$NON-NLS-1$

      //Create the logical expression from tokens and condition expressions
      for (int i = 0; i < logicLineList.size(); i++) {
         String token = (String) logicLineList.get(i);	//Can be either an operation or a label
         if (labelList.contains(token))	//if token is a label then replace with condition expression
	 {
	    WhenRuleConditionData whenRuleConditionData = (WhenRuleConditionData)conditionMap.get(token);
            
            // A label with no map entry adds nothing to the expression.
            if(whenRuleConditionData != null){
	       // put round brackets around the whole condition
               logicalExpression.append("(").append(whenRuleConditionData.getConditionExpression()).append(")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    }
         }
         else	//if token is an operation then append it as is
            logicalExpression.append(token);
      }
      
      // The text is copied out before the buffer goes back to the pool, because the released
      // buffer may be reused.
      value =  logicalExpression.substring(0, logicalExpression.length());
      StringBufferFactory.release(logicalExpression);
      return value;      
   }

   /** This method generates the expression in java and then puts the resulting 
    *                  java in the "generatedcode" entry of the returned map.
    */

   public Map generateJavaForWhen(Map aExpressionMap, List aLogicLine, FirstUseAssembler aFua, boolean emitCode)
   {
      // The result holds "errorCode" when there is no map; otherwise it holds "generatedcode" and,
      // if the translation reported errors, "labellist".
      Map resultMap = new HashMap();

      if (aExpressionMap == null) {
         StringBuffer msg = StringBufferFactory.acquire(256);
         // The error text is Java source that throws at run time, so a When with no operation
         // still assembles but fails when evaluated.
         msg.append("{\n/*").append("Operation cannot be Null").append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"When Operation cannot be Null\");\n}");//$NON-NLS-1$ //$NON-NLS-2$
         // A copy of the buffer is stored before it goes back to the pool, so later users of the
         // pool cannot change what the map holds.
         resultMap.put("errorCode", new StringBuffer(msg.toString()));//$NON-NLS-1$
         StringBufferFactory.release(msg);
      }
      else 
      {
         String expressionForWhen = generateExpressionForWhen(aExpressionMap,  aLogicLine); // all expressions for conditions in logicline in a required format

         GeneratedCode resultGenCode = null;

         // Translate the expression into Java
         if (emitCode) {
            resultGenCode = FUAJavaGenerateHelper.getBooleanForExpressionWithVariable(expressionForWhen,null,aFua,false);
         }
         else {
            GeneratedCode expGenCode = GeneratedCode.getBooleanTypeWithVariableInstance();
            resultGenCode = FUAJavaGenerateHelper.translateExpression(expressionForWhen,null,expGenCode,aFua,false);
         }
			
         List declRefList = resultGenCode.getDeclarativeReferences();

         // get the references to any designated properties within the when rule expression
         // and store them as "pyWhenChange"
         if (declRefList != null)
         {
            if (mDeclarativeReferences == null) 
               mDeclarativeReferences = ClipboardPageFactory.acquire();

            ClipboardProperty refPage = mDeclarativeReferences.getProperty("pyWhenChange");//$NON-NLS-1$

            Iterator declIter = declRefList.iterator();
						
            while (declIter.hasNext()) 
            {
               boolean match = false;

               DeclarativeReference declRef = (DeclarativeReference) declIter.next();
               Iterator whenChangePageIter = refPage.iterator();

               // A linear scan removes duplicates, so each designation is recorded once however
               // many expressions refer to it.
               while (whenChangePageIter.hasNext())
               {
                  ClipboardPage whenChangeElement = ((ClipboardProperty)whenChangePageIter.next()).getPageValue();
                  if (!DeclarativeReference.designationsMatch(whenChangeElement, declRef))
                     continue;
                  
                  if (oLog.isDebugEnabled())
                     oLog.debug("addWhenChange(): entry already exists.");//$NON-NLS-1$

                  match = true;
                  break;
               }
                  
               if (!match)
               {
                  ClipboardPage whenChangeEmbed = ClipboardPageFactory.acquire();
                  whenChangeEmbed.putString("pxObjClass","Embed-ChangeDesignation");//$NON-NLS-1$ //$NON-NLS-2$
                  whenChangeEmbed.putString("pyDesignatedClassPath",declRef.mDesignatedClassPath);//$NON-NLS-1$
                  whenChangeEmbed.putString("pyDesignatedProperty",declRef.mDesignatedProperty);//$NON-NLS-1$
                  whenChangeEmbed.putString("pyDesignatedClass",declRef.mDesignatedClass);//$NON-NLS-1$
                  if (oLog.isDebugEnabled())
                     oLog.debug(new StringBuffer().append("addWillChange:\n").append(whenChangeEmbed.getXML()).toString());   //$NON-NLS-1$
                  refPage.add(whenChangeEmbed);
               }
            }
         }
			
         resultMap.put("generatedcode", resultGenCode);//$NON-NLS-1$
         List theMessages = resultGenCode.getErrorMessages();

         // Errors are traced back to the condition labels whose expression text matches the
         // failing fragment.
         if(theMessages != null && theMessages.size() > 0)  // Case Error Present
         {								
            List expressionLogicList = generateConditionExpressionMap (aExpressionMap,aLogicLine);
            List labelList = processErrorMessage(theMessages,expressionLogicList);
            resultMap.put("labellist", labelList); // list has the ConditionName for which the error conditions are present// $NON-NLS-1$
         }
      }

      return resultMap;		
   }

   /**
    * Receives LogicLine as an input string and replaces the words and, or, not
    * (lower or upper case) with the operators &&, || and !.
    * 
    * @param aLogicLine
    * @return String.
    */

   public String processLogicLine(String aLogicLine) {
      aLogicLine = aLogicLine.replaceAll("\\band\\b", " && ");//$NON-NLS-1$ //$NON-NLS-2$
      // "and" is replaced first, so the "|| " added here sits after the "&&" spacing; the order
      // decides the final spacing.
      aLogicLine = aLogicLine.replaceAll("\\bor\\b", " || ");//$NON-NLS-1$ //$NON-NLS-2$
      aLogicLine = aLogicLine.replaceAll("\\bnot\\b", " ! ");//$NON-NLS-1$ //$NON-NLS-2$
      aLogicLine = aLogicLine.replaceAll("\\bAND\\b", " && ");//$NON-NLS-1$ //$NON-NLS-2$
      aLogicLine = aLogicLine.replaceAll("\\bOR\\b", " || ");//$NON-NLS-1$ //$NON-NLS-2$
      aLogicLine = aLogicLine.replaceAll("\\bNOT\\b", " ! ");//$NON-NLS-1$ //$NON-NLS-2$

      return aLogicLine;
   }

   /**
    * Receives LogicLine as an input string and returns it with all spaces removed.
    * 
    * @param aLogicLine
    * @return String.
    */

   private String processLogicLineSpaces(String aLogicLine) {
      aLogicLine = StringUtils.replaceAll(aLogicLine, SPACE, NOSPACE);
      return aLogicLine;
   }

   /**
    *	It receives Error List and conditionExpressionList and generates the list of conditionName in the When
    * having errors. Note that 2 or more entries of same condition have same
    * conditionExpression, so each of them is marked as erroneous.
    *
    * @return List 
    * 
    */

   public List processErrorMessage(List errorList, List conditionList) {
      String errorMsg = null;
      StringTokenizer st = null;
      List labelList = new ArrayList(11);

      for (int i = 0; i < errorList.size(); i++) {
         errorMsg = (String) errorList.get(i);
         st = new StringTokenizer(errorMsg, "\t", false);  //$NON-NLS-1$
         String tokenStr = null;

         int tokenCount = st.countTokens();
         // A message with no tabs yields a single token: the whole message.
         for(int j = 0; j < tokenCount; j++)
            tokenStr = (String) st.nextToken();

         //Strip spaces from the invalid token in the when condition
         tokenStr = StringUtils.replaceAll(tokenStr, " ", "");  //$NON-NLS-1$ //$NON-NLS-2$
         tokenStr = StringUtils.replaceAll(tokenStr, "(", "");    //$NON-NLS-1$ //$NON-NLS-2$
         tokenStr = StringUtils.replaceAll(tokenStr, ")", "");    //$NON-NLS-1$ //$NON-NLS-2$
         tokenStr = StringUtils.replaceAll(tokenStr, "==", "=");  //$NON-NLS-1$ //$NON-NLS-2$

         Iterator it = conditionList.listIterator();

	 //for each token in the list do compare with all exp in the conditionList 
	 //iterate fully and strip spaces in exp.
         while ( it.hasNext()) {
            WhenRuleConditionData expressionData = (WhenRuleConditionData) it.next();
            String value = expressionData.getConditionExpression();
            value = StringUtils.replaceAll(value, " ", "");  //$NON-NLS-1$ //$NON-NLS-2$
            value = StringUtils.replaceAll(value, "(", "");    //$NON-NLS-1$ //$NON-NLS-2$
            value = StringUtils.replaceAll(value, ")", "");    //$NON-NLS-1$ //$NON-NLS-2$

	    //if the condition in the expression has erroneous then put it is list.
            if (tokenStr.equalsIgnoreCase(value))
               labelList.add(expressionData.getConditionLabel());
         }//Inner While Ends Here
      }//Outer For Ends Here

      return labelList;
   }

   /**
    * Convenience method to compare whether all the labels in the expresionMap are present in the logicLine
    * and also the vice versa.
    * @param expressionMap
    * @param presentLabels
    *
    */

   public boolean compareLabelsInLogicLine(Map expressionMap,List presentLabels,FirstUseAssembler aFUA, ClipboardProperty aLogicLineRef) {
      if (expressionMap == null)
         return false;

      boolean isValid = true;
      List conditionLabelList = (List) expressionMap.get("labelList");//$NON-NLS-1$

      StringBuffer errorMsgForConditionLblMissing=null; 
      StringBuffer errorMsgForLogicLineLblMissing=null ; 

      List errorMsgList = new ArrayList();
      GeneratedCode genCodeForErrorMsg = new GeneratedCode();

      for (int i=0;i<conditionLabelList.size();i++) {
         errorMsgForConditionLblMissing = new StringBuffer("Condition label:");//$NON-NLS-1$		
         // The one list and GeneratedCode are reused; each report passes a single message, and the
         // list is cleared before the next label.
         errorMsgList.clear();
         String conditionLabel = (String)conditionLabelList.get(i);

         if (!presentLabels.contains(conditionLabel)) {
            WhenRuleConditionData ruleData = (WhenRuleConditionData) expressionMap.get(conditionLabel);
            errorMsgForConditionLblMissing.append(conditionLabel);
            errorMsgForConditionLblMissing.append(" Missing in Logic line");//$NON-NLS-1$
            errorMsgList.add(errorMsgForConditionLblMissing.toString());
            genCodeForErrorMsg.setErrorMessages(errorMsgList);
            // The condition's own label property receives the error, not the logic line.
            aFUA.addErrorMessages(ruleData.getConditionLabelProp(),genCodeForErrorMsg);
            isValid = false;
         }			
      }
  			
      for (int i=0;i<presentLabels.size();i++) {
         errorMsgForLogicLineLblMissing = new StringBuffer("Logic line contains a label:");//$NON-NLS-1$
         errorMsgList.clear();
         String conditionLabel = (String)presentLabels.get(i);
			
         if (!conditionLabelList.contains(conditionLabel)) {
            errorMsgForLogicLineLblMissing.append(conditionLabel);
            errorMsgForLogicLineLblMissing.append(" That is missing declaration.");//$NON-NLS-1$
            errorMsgList.add(errorMsgForLogicLineLblMissing.toString());
            genCodeForErrorMsg.setErrorMessages(errorMsgList);
            aFUA.addErrorMessages(aLogicLineRef,genCodeForErrorMsg);
            isValid = false;
         }
      }
  		
      return isValid;
   }

   /**
    * This method accepts the condition map which has unique keys being the labels of the 
    * conditions and values being the condition expressions. Tokens starting with a letter
    * or digit are treated as labels and replaced by their condition values in brackets;
    * all other tokens are appended as they are.
    */

   private String generateExpressionForWhen(Map conditionMap, ArrayList logicTokens) {
      StringBuffer expressionForWhen = StringBufferFactory.acquire(2048);
      expressionForWhen.append("");

      String tokenListElement = "";//$NON-NLS-1$
      String value; 
      ListIterator logicTokensIterator = logicTokens.listIterator();

      while (logicTokensIterator.hasNext()) {
         tokenListElement = (String) logicTokensIterator.next();

         if (Character.isLetterOrDigit(tokenListElement.charAt(0)))
            // put round brackets around the whole condition
            expressionForWhen.append("(" ).append((String)conditionMap.get(tokenListElement)).append(")");            
         else
            expressionForWhen.append(tokenListElement);
      }

      value =  expressionForWhen.substring(0, expressionForWhen.length());
      StringBufferFactory.release(expressionForWhen);
      return value;      
   }

   // Returns the evaluate method name of the when rule, adding its code only once per manager
   protected static String inlineWhenBlock(FirstUseAssembler aFUA, String aClassName, String aWhenName)
      throws FirstUseAssemblerException
   {
      ExpressionMap keys = FUAWhenHelper.getWhenKeys(aFUA,aClassName,aWhenName);
      String whenKey = new StringBuffer().append(aClassName).append(".").append(aWhenName).toString();//$NON-NLS-1$
      String evaluateMethodName = null;

      FUAManager manager = ((FUAInstance)aFUA).mManager;
		 
      HashMap inlinedBlocks = manager.getInlinedBlocks();
		 
      if (inlinedBlocks == null) {
         inlinedBlocks = new HashMap();
         manager.setInlinedBlocks(inlinedBlocks);
      }
		 
      if (inlinedBlocks.containsKey(whenKey)) {
         evaluateMethodName = (String)inlinedBlocks.get(whenKey);
      }
      else {
         // The method name is read right after addCode, so these two steps must stay in this order
         // and not be split apart.
         aFUA.addCode(keys);
         evaluateMethodName = manager.getEvaluateMethodName();
         inlinedBlocks.put(whenKey,evaluateMethodName);
      }
		 
      return evaluateMethodName;
   }		
   
   protected static ExpressionMap getWhenKeys(FirstUseAssembler aFUA, String aClassName, String aWhenName)
   {
      ExpressionMap keys = new ExpressionMap();
      // These three keys pick out the Rule-Obj-When instance by class and name.
      keys.put("pxObjClass",aFUA.newStringExpression("Rule-Obj-When",true));//$NON-NLS-1$ //$NON-NLS-2$
      keys.put("pyClassName",aFUA.newStringExpression(aClassName,true));//$NON-NLS-1$
      keys.put("pyBlockName",aFUA.newStringExpression(aWhenName,true));//$NON-NLS-1$
      return keys;	 
   }
   static Class whenAssemblerClass;
   // Loads a class by name, reporting a missing class as NoClassDefFoundError
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
