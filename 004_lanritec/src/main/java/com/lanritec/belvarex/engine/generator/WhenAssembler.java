/*
 * Builds the Java source of a When rule's boolean evaluate method from the rule's definition page,
 * appending text through the inherited addCode and addToSupport. The method opens with
 * methodHeader, or with methodAccess as a named support method, and methodFinish appends its
 * closing brace. Between them, methodBody emits a try block that checks each condition row and the
 * logic line. It then returns either the expression built by FUAWhenHelper or false, after
 * emitting a block that throws for each error found. methodCall separately emits the call site.
 * Shared state lives in a Context, and the instance handle in it is refreshed by setContextHandle
 * before any method uses it.
 */
package com.lanritec.belvarex.engine.generator;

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
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class generates the evaluate method on a When rule.  
 */ 

public class WhenAssembler extends FUAInstance implements JavaGenerator
{
   public static final    String  COPYRIGHT  = "Copyright (c) 2003  Example Corp.";
   /**
    * Registered with ModuleVersion when the class is initialised; the field holds whatever
    * register returns.
    */
   public static final    String  VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: WhenAssembler.java,v 1.43 2006/07/17 17:58:26 devuser Exp $");
  
   /**
    * The assembler this one was built from; the same object is also handed to the FUAInstance
    * constructor.
    */
   private FirstUseAssembler mFua;
   
   private  static String gThisHandle;
   
   /**
    * Per-rule generation state; when this assembler is built from another WhenAssembler it holds
    * the same Context object, so the handle and cached class name set through either are seen by
    * both.
    */
   Context  mContext;
   
   //Logger for this class
   private static final LogHelper oLog = new LogHelper (WhenAssembler.class);
   
   /**
    * Builds the condition expression map and the Java for the logic line; after generation its
    * mDeclarativeReferences page is read back in methodBody.
    */
   private FUAWhenHelper mFuaWhenHelper = new FUAWhenHelper();
   

   /**
    * This method gets the defined primary page class from the when rule's pyClassName property
    */
   public String getDefinedPrimaryPageClass()
   {
	   // Read lazily and cached in the shared Context; once a non-null value is stored, later
	   // changes to pyClassName on the definition are not picked up.
	   if ( mContext.mPPageClass == null)
		      mContext.mPPageClass = getDefinition().getString("pyClassName");

		   return mContext.mPPageClass;
   }


   /**
    * Constructor.
    * 
    * @param aFUA the current First Use Assembler
    */
   public WhenAssembler( FirstUseAssembler aFUA )
   {
      // The cast requires the given assembler to be an FUAInstance; any other FirstUseAssembler
      // fails here with a ClassCastException.
      super((FUAInstance) aFUA);
      mFua  = aFUA;

      // A fresh Context is made only for a top-level assembler; a nested one reuses its parent's,
      // which keeps mInsHandle and mPPageClass consistent across both.
      if (!(aFUA instanceof WhenAssembler)) {
         mContext = new Context(); 
      } else {
         
         mContext = ((WhenAssembler)aFUA).mContext;
      }
      // Enables the locate-page generation that methodBody names with setLocatePageMethodName and
      // emits through generateLocatePageCode.
      setLocatePageSupported(true);
   }

   /**
    * Returns the name of the translation interface
    * 
    * @return the name of the translation interface
    */
   public String getInterfaceName()
   {
      // Returned as one string naming two interfaces separated by a comma.
      return "WhenBlock, FUASupport";
   }

   /**
    *  Returns the name of the context clipboard page and class.
    * 
    * @return the name of the context clipboard page and class
    */
   public String getPagesAndClassesName()
   {
      return "pyPagesAndClasses";
   }

   /**
    * Returns the name of the parameter clipboard page. 
    * 
    *
    */
   public String getParametersName()
   {
      return null;
   }

   /**
    * Returns the name of the local clipboard page.
    * 
    * 
    */
   public String getLocalParametersName()
   {
      return null;
   }

   /**
    * Returns the constructor method call. (Blank in this case)
    */
   public String getConstructorBody()
   {
      return null;
   }

   /**
    * Pre-generates the method call to evaluate the conditions.
    * 
    * @param aMethodName the name of the generated evaluate method.
    *                    If this is null, the call goes through
    *                    tools.evaluateWhen with the instance keys.
    * @param aKeys an ExpressionMap containing the keys of this instance.
    */
   public void methodCall( String aMethodName, ExpressionMap aKeys )
   {
      // No method name: evaluate through tools.evaluateWhen with the keys.
      if (aMethodName == null)
      {
         // Add the method call.
         String  sKeysName = getUniqueID("keys");
         // The call passes the result of a generated support method. For instance, if getUniqueID
         // returns keys3, the main code gets tools.evaluateWhen(keys3()); and a method keys3()
         // that builds the StringMap is added to the support section.
         addCode("tools.evaluateWhen(").append(sKeysName).append("());");
         // Add the keys.
         addToSupport("public StringMap ").append(sKeysName).append("() {\n")
            .append("	StringMap  result = new HashStringMap();\n")
            .append("	result.putString(\"pxObjClass\", "); aKeys.getExpression("pxObjClass").addExpression(false, false); addToSupport(");\n")
            .append("	result.putString(\"pyBlockName\", "); aKeys.getExpression("pyBlockName").addExpression(false, false); addToSupport(");\n");
         if (aKeys.containsKey("pyClassName"))
         { // the key may not be set
            addToSupport("	result.putString(\"pyClassName\", "); aKeys.getExpression("pyClassName").addExpression(false, false); addToSupport(");\n");
         }
         // Closes the generated keys method; pxObjClass and pyBlockName are always emitted,
         // pyClassName only when the map holds it.
         addToSupport("return result;\n").append("}\n");
      }
      else // Public method. Just add the call
         { addCode(aMethodName).append("()"); }
   }

   // Public operations.
   public void methodHeader()
   {
      // Must run before methodBody, which writes mContext.mInsHandle into the prolog, epilog and
      // error messages.
      setContextHandle();
      addCode("public boolean evaluate() {\n");
      setDeclarativeInvoked(true);
   }

  /**
   * Inline method signature.
   */
   public byte methodAccess(ExpressionMap aKeys)
   {
      // Unlike methodHeader, the signature goes into the support section under a unique name that
      // is registered with mManager so other generated code can call it.
      mInlining = true;
      setContextHandle();
      String uniqueMethodName = getUniqueID("evaluateWhen");
      mManager.setEvaluateMethodName(uniqueMethodName);   
      addToSupport("public boolean ").append(uniqueMethodName).append("() {\n");
      setDeclarativeInvoked(true);
      return 2;
   }
   
   /**
    * Adds code to throw an error when for some reason the code condition
    * cannot complete such as BadData exception etc
    */
   public void methodAbsent(String aMsgDescr)
   {
      // The message text becomes a string literal expression via newStringExpression, so the
      // generated statement throws IndeterminateConditionalException with that text.
      addCode("throw new IndeterminateConditionalException(");
      newStringExpression(aMsgDescr, true).addExpression(true, false);
      addCode(");\n");
   }
   
   /**
    * Mutable state shared between an assembler and any WhenAssembler built from it; the fields are
    * read and written directly rather than through accessors.
    */
   protected static class Context {
      
      /** pyPagesAndClasses property as a cached value */
      private ClipboardProperty mPageAndClass   = null ;
      /** the value of the "pyClassName" top level property */
      protected String mPPageClass = null ;

      /** the rule set to put references in */
      protected String mRuleSet = null ;
   
      /** rulebase table lookup handle */
      protected String  mInsHandle = null;
      protected int mStepNum = -1;
   }

   /**
    * Generates the when block's actual evaluation algorithm from the
    * conditions in the rule property .pyCondition and the logic line
    * in .pyLogic.
    *
    */
   public void methodBody(int aCircumstanceCount)
   {
    
	   // Set when any condition row has an empty first value; this check runs before the
	   // commented-label check, so a blank row whose label starts with // still counts as blank.
	   boolean isConditionBlank = false;
	   setContextHandle();

       // The locate-page method name embeds the circumstance count, e.g. a count of 2 gives
       // locatePage_circum2, and generateLocatePageCode at the end of this method relies on it.
       setLocatePageMethodName(StringUtils.concat(0, "locatePage_circum", String.valueOf(aCircumstanceCount)));
       ClipboardProperty logicLineRef = null;
       ClipboardProperty conditionPropertyOnPage = getDefinition().getProperty(".pyCondition");
       
       // The prolog and the later epilog receive the instance handle, which is empty if the
       // database lookup in setContextHandle failed.
       addCode("pega.activityStepWhenProlog(\"").append(mContext.mInsHandle).append("\");\n");
       
       // When set, the generated code saves the current backward-chaining setting, turns chaining
       // off, and restores it in the finally clause emitted further down.
       boolean skipBackwardChaining = getDefinition().getBoolean("pySkipBackwardChaining");
       if (skipBackwardChaining) {
         if(oLog.isWarnEnabled()) {
           oLog.warn("When " + mContext.mInsHandle + " has pySkipBackwardChaining = true");
         }
         addCode("boolean originalBackwardChainingSetting = pega.isBackwardChaining();\n");
         addCode("pega.setBackwardChaining(false);\n");
       }
       
       // Opens the generated try whose catch and finally clauses are appended after the return
       // statement; the generated myStepPage is a runtime variable, distinct from the definition
       // page below.
       addCode("try {\n")
         .append("tools.getStepStatus().clear();\n")
         .append("ClipboardPage myStepPage = tools.getStepPage();\n");
         
         // At generation time the step page is the rule definition itself; its .pyLogic holds the
         // logic line text.
         ClipboardPage myStepPage = getDefinition();
         logicLineRef = myStepPage.getProperty(".pyLogic");
        
         
         // First pass over the condition rows: validates labels, detects duplicates, flags blanks,
         // and wraps certain values in parentheses on the page.
         Iterator conditionIterator = conditionPropertyOnPage.iterator();
         boolean isValidLabel = true;
         StringBuffer msg=null;
         ClipboardPage conditionPage = null;
         ArrayList allConditionLabels = new ArrayList();
         ArrayList erroMsgListForRepeatLabel = new ArrayList();
         // A single GeneratedCode carrying the duplicate-label message, attached by
         // addErrorMessages to the label property of every duplicate row.
         erroMsgListForRepeatLabel.add("Duplicate label declaration.");
         GeneratedCode generatedCodeForErrorMessages = new GeneratedCode();
         generatedCodeForErrorMessages.setErrorMessages(erroMsgListForRepeatLabel);
         while (conditionIterator.hasNext())
         {
        	 
            conditionPage = ((ClipboardProperty)conditionIterator.next()).getPageValue();	 
            String conditionLabelonPage = conditionPage.getString("pyConditionLabel");
            
            ClipboardProperty conditionValue1 = conditionPage.getProperty("pyConditionValue1");
			String conditionVal = conditionValue1.getStringValue().trim();
			if(conditionVal != null && !conditionVal.equals(""))
			{                
				// Commented-out rows are skipped entirely: no label validation, no duplicate
				// tracking and no parenthesis wrapping.
				if(conditionLabelonPage.startsWith("//")) {
	              continue;
				}
			
				// An invalid label emits a block that throws at runtime and clears isValidLabel,
				// which later skips logic-line processing and forces a false result.
				if (!FUAWhenRuleParserUtil.validateLabels(conditionPage, this))//if label is not valid then raise error
	            {
	            	isValidLabel = false;
		            msg = StringBufferFactory.acquire(256);
		            msg.append("{\n/*")
		               .append("Invalid label name:")
		               .append(conditionLabelonPage)
		               .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
		               .append(mContext.mInsHandle)
		               .append(": Invalid label name\");\n}");
		        addCode(msg.substring(0, msg.length()));
		        StringBufferFactory.release(msg);
	            }
			
                String conditionLabelName = conditionPage.getString("pyConditionLabel");
                // Duplicates are found case-insensitively through upper-casing, so labels a and A
                // collide; the first occurrence is kept and each later one emits an error block.
                if (!allConditionLabels .contains(StringUtils.toUpperCase(null, conditionLabelName))) {
                	allConditionLabels.add(StringUtils.toUpperCase(null, conditionLabelName));
                }
                else
                {
                	//In case of similar label generate java code for similar label error	
                	ClipboardProperty conditionLabelRef = conditionPage.getProperty("pyConditionLabel");
                	addErrorMessages(conditionLabelRef,generatedCodeForErrorMessages);
			    	isValidLabel = false;
		            msg = StringBufferFactory.acquire(256);
		            msg.append("{\n/*")
		               .append("Duplicate label declaration. Label ")
		               .append(conditionLabelonPage)
		               .append(" already exists")
		               .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
		               .append(mContext.mInsHandle)
		               .append(": Duplicate label declaration\");\n}");
		        addCode(msg.substring(0, msg.length()));
		        StringBufferFactory.release(msg);              	
                }
                
                String conditionField = conditionPage.getString("pyConditionFieldName");
                // For rows whose field name is true or false, a value that is neither literal true
                // nor false and does not start with = is wrapped and written back, e.g. x > 3
                // becomes (x > 3). charAt(0) is reached only after the outer non-empty check.
                if(conditionField.equalsIgnoreCase("true") || conditionField.equalsIgnoreCase("false")) {
                  ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
		          String condition = conditionRef.getStringValue().trim();
                  if(!condition.equals("true") && !condition.equals("false")) {
		            if(condition.charAt(0) != '=') {
		              condition = StringUtils.concat(0, "(", condition, ")");
		              conditionRef.setValue(condition);
                    }
		          }
		        }
			}
			else
			{
				// The WhenRequired message is attached to the blank property and the loop
				// continues, so every blank row is flagged, not just the first.
				isConditionBlank = true;
				conditionValue1.addMessage("WhenRequired\t");
			   
			}
         }
         
         boolean isLogicLineComparable = false ;
         int errorFreeLabels = 0 ;
         String returnVariable = "";
         String apilogFlag = "";
         String logicLineString = logicLineRef.getStringValue();
         // The logic line is processed only when every non-commented label is valid and no row is
         // blank; otherwise the method returns false.
         if(isValidLabel && !isConditionBlank)
         {
				// The returned Hashtable carries validationResult as a Boolean, which is unboxed
				// here, plus the token list and the labels found in the line.
				Hashtable logicHash = FUAWhenRuleParserUtil.validateLogicLine(logicLineRef,this); 
				Boolean validationResult = (Boolean)logicHash.get("validationResult");
				if(validationResult)
				{
					List completeTokenList =(List)logicHash.get("logicTokens");
					List presentLabelList =(List)logicHash.get("presentLabels");
					                  
	                // The expression map holds one WhenRuleConditionData per label plus a
	                // labelList entry listing all labels.
	                Map expressionMap = mFuaWhenHelper.generateConditionExpressionMap(conditionPropertyOnPage);
	                isLogicLineComparable = mFuaWhenHelper.compareLabelsInLogicLine(expressionMap,presentLabelList,this,logicLineRef);
                   //logicline validation                
					if(isLogicLineComparable)
					{
						// With the last argument true, the result holds either errorCode or
						// generatedcode together with a labellist of labels that failed.
						Map resultMap = mFuaWhenHelper.generateJavaForWhen(expressionMap,completeTokenList,this,true);
						if(resultMap.containsKey("errorCode")) {
							addCode(((StringBuffer)resultMap.get("errorCode")).toString());
							addCode("\nreturn false;");
						} 
						else 
						{
							GeneratedCode resultGenCode = (GeneratedCode)resultMap.get("generatedcode");
				            String varName = "";		  
				            String nullVarName = "false";
				            List theMessages = resultGenCode.getErrorMessages();
				            // Errors are attributed to specific labels when labellist names any;
				            // otherwise each label is compiled alone to find the faulty ones.
				            if (theMessages != null && theMessages.size() > 0)
				            {
				            	List labelsWithError = (List)resultMap.get("labellist");
				            	List completeConditionLableList = (List)expressionMap.get("labelList");
				            	
				            	if(labelsWithError.size() > 0)
		            			{
				            		for(int i=0; i<labelsWithError.size(); i++)
				            		{
					            		String errorLabel = (String)labelsWithError.get(i);
					            		if(completeConditionLableList.contains(errorLabel))
					            		{
					            			WhenRuleConditionData whenRuleConditionData = (WhenRuleConditionData)expressionMap.get(errorLabel);
					            			addErrorMessages(whenRuleConditionData.getConditionFieldName(),resultGenCode);
					            			msg = StringBufferFactory.acquire(256);
							            	msg.append("{\n/*")
							                   .append("Invalid expression for label")                   
							                   .append(errorLabel)
							                   .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
							                   .append(mContext.mInsHandle)
							                   .append(": Invalid expression for label\");\n}");
							            addCode(msg.substring(0, msg.length()));
							            StringBufferFactory.release(msg);	
					            		}				            		
				            		} 		
		            			}
				            	else
				            	{
				            		// One map and one list are reused for every label: labelList
				            		// is reset to hold only the current label, so each
				            		// generateJavaForWhen call sees a single condition.
				            		List tempLabelList = new ArrayList();
				            		Hashtable expressionMapToFindErrorProperty = new Hashtable();
				            		for(int i=0;i<completeConditionLableList.size();i++)
				            		{
				            			tempLabelList.clear();
				            			String label = (String)completeConditionLableList.get(i);
				            			WhenRuleConditionData ruleData = (WhenRuleConditionData)expressionMap.get(label);
				            			tempLabelList.add(label);
				            			expressionMapToFindErrorProperty.put("labelList",tempLabelList);
				            			expressionMapToFindErrorProperty.put(label,ruleData);
				            			
				            			Map errorPropertyResultMap = mFuaWhenHelper.generateJavaForWhen(expressionMapToFindErrorProperty,tempLabelList,this,false);
				            			GeneratedCode errorPropertyGenCode = (GeneratedCode)errorPropertyResultMap.get("generatedcode");
						            	List errorMessages = errorPropertyGenCode.getErrorMessages();
						            	if(errorMessages != null && errorMessages.size() > 0)
						            	{
						            		addErrorMessages(ruleData.getConditionFieldName(),errorPropertyGenCode);
							            	msg = StringBufferFactory.acquire(256);
							            	msg.append("{\n/*")
							                   .append("Invalid expression for label")
							                   .append(label) 
							                   .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
							                   .append(mContext.mInsHandle)
							                   .append(": Invalid expresson for label\");\n}");
							            addCode(msg.substring(0, msg.length()));
							            StringBufferFactory.release(msg);
						            	}
				            		else
				            		{
				            			// Counts labels that compile on their own; compared below
				            			// with the total label count.
				            			errorFreeLabels++;
				            			}
				            		}
				            		// If every label compiles alone, e.g. 3 of 3, the fault lies
				            		// in how the logic line combines them, so the message is
				            		// attached to .pyLogic.
				            		if(!(labelsWithError.size() > 0) && completeConditionLableList.size() == errorFreeLabels) {
				            			// Case where all the labels are correct for eg: (I)_(II) so we need to generate logic error for that case
				            			resultGenCode.getErrorMessages().add("Correct the logic line ");
				            			addErrorMessages(myStepPage.getProperty(".pyLogic"),resultGenCode);
				            			msg = StringBufferFactory.acquire(256);
						            	msg.append("{\n/*")
						                   .append("Error in logic line:")
						                   .append(logicLineString)
						                   .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
						                   .append(mContext.mInsHandle)
						                   .append(": Error in logic line\");\n}");
						            addCode(msg.substring(0, msg.length()));
						            StringBufferFactory.release(msg);
				            		}
				            	}
				            }

					        // The tertiary part holds the combined boolean expression; its text
					        // becomes the returned value.
					        if(resultGenCode.getTertiary() != null) {
					          varName  = resultGenCode.getTertiary().toString();
					        }
			            	
					        // An empty result or an empty string literal is replaced by false so
					        // the generated return statement stays valid Java.
					        if("\"\"".equals(varName) || varName.length() == 0 || "".equals(varName))
					        {
					        	varName = "false";
					        }
							
					        // The epilog receives the same expression that is returned.
					        apilogFlag = varName;
					        if(nullVarName.equals(varName)) {                    
					          returnVariable ="false";
					        } else {
					        	returnVariable =  (varName);
					        }
						}
					 }
					 else
					 {
						// Labels in the logic line do not match the condition labels; the method
						// returns false after emitting a throwing block.
						apilogFlag = "false";
						returnVariable = "false";
						msg = new StringBuffer();
			            msg.append("{\n/*")
			               .append("Mismatch in Logic Line and Condition Labels:")
			               .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
			               .append(mContext.mInsHandle)
			               .append(": Mismatch in Logic Line and Condition Labels:\");\n}");
			            addCode(msg.toString());
					 }
				}
				else
				{
					apilogFlag = "false";
					returnVariable = "false";
					// The logic line failed validation; its text is quoted in the comment of the
					// emitted block.
					msg = StringBufferFactory.acquire(512);
		            msg.append("{\n/*")
		               .append("Error in logic line:")
		               .append(logicLineString)
		               .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ")
		               .append(mContext.mInsHandle)
		               .append(": Error in logic line\");\n}");
		            addCode(StringBufferFactory.exchangeForString(msg));
				}
         }
		else
		{   
			// Reached when a label was invalid or a row was blank; the errors were already emitted
			// in the first pass.
			apilogFlag = "false";			
			returnVariable = "false";
		}
			

		// Epilog, then the return statement, both inside the generated try.
		addCode("pega.activityStepWhenEpilog(\"").append(mContext.mInsHandle).append("\",");
		addCode(apilogFlag);
	    addCode(");\n");
		addCode("\n");
        addCode("	return ");
        addCode(returnVariable);
        addCode(";\n");
        
		// This clause comes before the RuntimeException clause, so a ChainingException is rethrown
		// unchanged rather than being logged and wrapped.
		addCode("\n} catch (ChainingException anyChainingException) {\n")
	      .append("  throw anyChainingException;\n");
		
		//Log RunTimeException
		addCode("\n} catch (RuntimeException anyException) {\n")
		.append("oLog.error(\"Exception caught while evaluating when\", ")
		.append("anyException);\n").append("throw new IndeterminateConditionalException(\"in ").append(mContext.mInsHandle)
		.append(": \" + anyException.getMessage(), anyException);\n");
		
		// The finally clause exists only when chaining was turned off, so the saved variable it
		// reads is always declared.
		if (skipBackwardChaining) {
		  addCode("} finally {\n");
		  addCode("pega.setBackwardChaining(originalBackwardChainingSetting);\n");
		}
		
		// Closes whichever clause was emitted last: the RuntimeException catch, or the finally
		// clause.
		addCode("}\n");
        
        // Declarative references collected by the helper during generation are copied into the
        // definition's pyWhenChange property.
        ClipboardPage refPage = mFuaWhenHelper.mDeclarativeReferences;
        if (refPage != null)
        	getDefinition().put(refPage.getProperty("pyWhenChange"));
        else
        	getDefinition().getProperty("pyWhenChange");
        
        
        // Emits the locate-page method named earlier from the definition's pages-and-classes list.
        generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
        
        // remove the parentheses that were added around the conditions above
        Iterator conditionIter = conditionPropertyOnPage.iterator();
        // Second pass undoes the wrapping from the first pass by dropping the first and last
        // characters, e.g. (x > 3) back to x > 3. The same empty, commented-out, literal and =
        // tests pick the same rows as before.
        while (conditionIter.hasNext())
        {
          conditionPage = ((ClipboardProperty)conditionIter.next()).getPageValue();  
          String conditionField = conditionPage.getString("pyConditionFieldName");
          if(conditionField.equalsIgnoreCase("true") || conditionField.equalsIgnoreCase("false")) {
        	ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
	        String condition = conditionRef.getStringValue().trim();
	        if(condition.length() > 0 && !conditionPage.getString("pyConditionLabel").startsWith("//") && !condition.equals("true") && !condition.equals("false")) {
	          if(condition.charAt(0) != '=') {
	            condition = condition.substring(1);
	            condition = condition.substring(0, condition.length()-1);
	            conditionRef.setValue(condition);
	          }
	        }
          }
	    }
         
   }
    
   /**
    * Ends the generated evaluate method
    */
   public void methodFinish()
   {
      // Closes the evaluate method opened by methodHeader, then appends the generated init and
      // destroy code.
      addCode("}\n");
      generateInit();
      generateDestroy();
   }
   
   
   /**
    * The handle is reset to empty first, so a failed lookup leaves an empty handle rather than a
    * stale one; the DatabaseException branch writes a message into the generated code.
    */
   private void setContextHandle() 
   {
      
      mContext.mInsHandle = "";
      try {
        ClipboardPage myPrimaryPage = getDefinition();
        mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
      }
      catch(DatabaseException dbe)
      {
        addCode("Invalid handle. Could not generate perform method.");
      }
      
   }


} // End WhenAssembler class.
