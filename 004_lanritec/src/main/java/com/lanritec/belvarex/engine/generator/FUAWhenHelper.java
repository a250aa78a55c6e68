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
 * FUAWhenHelper is helper class to do FUA activity on Rule-Obj-When instances
 */
public class FUAWhenHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Vendor Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: FUAWhenHelper.java,v 1.32 2007/03/01 23:21:54 devuser1 Exp $");

  /**
   * The logger is keyed to the WhenAssembler class, loaded once and cached in whenAssemblerClass;
   * a missing class surfaces as NoClassDefFoundError during class initialization.
   */
  private static final LogHelper oLog = new LogHelper(FUAWhenHelper.whenAssemblerClass == null ? (FUAWhenHelper.whenAssemblerClass = loadClass("com.lanritec.belvarex.engine.generator.WhenAssembler")) : FUAWhenHelper.whenAssemblerClass);

  private static final String SPACE   = " ";
  private static final String NOSPACE = "";

  /**
   * Created lazily on the first expression that yields declarative references, and reused
   * afterwards so that references collected across calls accumulate under pyWhenChange.
   */
  ClipboardPage mDeclarativeReferences = null;

  /**
   * FUAWhenHelper constructor
   */
  public FUAWhenHelper()
  {
  }

  /**
   * Generate internal map that contains condition label data.
   * The labels are used to map to expression thereby it forms basic expression
   * @param conditions list of condition stepnames 
   * @return internal map, containing condition expressions as list of object's
   */
  public Map generateConditionExpressionMap(ClipboardProperty conditions)
  {
   	// Each key is an upper-cased condition label mapped to its WhenRuleConditionData, plus one
   	// reserved key, "labelList", which holds the ordered label list. A condition whose upper-cased
   	// label is "LABELLIST" would collide with that key.
   	Hashtable conditionExpressionMap = new Hashtable();
   
	ArrayList labelList = new ArrayList(11);
	Iterator conditionIterator = conditions.iterator();
	WhenRuleConditionData whenRuleConditionData = null;
	
	List errorList = new ArrayList();
  
	ClipboardProperty thisStepConditionOperation;
	        
	while( conditionIterator.hasNext() )
	{
		final ClipboardProperty nextPage = (ClipboardProperty) conditionIterator.next();
		final ClipboardPage thisStepPage = nextPage.getPageValue();
			
		
		// Only pages of class Embed-WhenConditions count as conditions; any other step page is
		// passed over without a check or an error.
		if( thisStepPage.getClassName().equals("Embed-WhenConditions") )
		{
			
			String conditionLabel = thisStepPage.getString("pyConditionLabel" );
			
			// A label that starts with "//" marks a commented-out condition. It is left out of
			// both the map and labelList, so using it in the logic line is reported as an
			// undeclared label.
			if(conditionLabel.startsWith("//"))
			{
				continue;
			}

			ClipboardProperty conditionFieldName  = thisStepPage.getProperty("pyConditionFieldName" );
			String conditionOperation  = thisStepPage.getString("pyConditionOperation" );
			ClipboardProperty conditionValue1 =  thisStepPage.getProperty("pyConditionValue1" );
			ClipboardProperty labelProperty = thisStepPage.getProperty("pyConditionLabel" );
			           		      	  	           		           
			// The label is added before the operation is checked, but on a missing operation the
			// whole map is discarded anyway.
			labelList.add( StringUtils.toUpperCase(null, conditionLabel) );
			
                 
			if( !(conditionOperation == null || conditionOperation.length() == 0) )
			{
				whenRuleConditionData = new WhenRuleConditionData();
			           		  	 
			
				whenRuleConditionData.setConditionFieldName( conditionFieldName );
				whenRuleConditionData.setConditionLabel(StringUtils.toUpperCase(null, conditionLabel));
				whenRuleConditionData.setConditionOperation( conditionOperation );
				whenRuleConditionData.setConditionValue( conditionValue1 );	
				whenRuleConditionData.setConditionLabelProperty( labelProperty );
                		                    
				// The expression is the field, operation and value joined with no separators, for
				// example Amount, ">" and 100 give "Amount>100". processErrorMessage later
				// compares translator messages against this form.
				String conditionExpression =  new StringBuffer()
												.append( PRPreprocessor.preProcess(conditionFieldName.toString(), null, errorList))
												.append( conditionOperation.toString() )
												.append( PRPreprocessor.preProcess(conditionValue1.toString(), null, errorList)).toString();
			     
				whenRuleConditionData.setConditionExpression( conditionExpression );
			           
				conditionExpressionMap.put( StringUtils.toUpperCase(null, conditionLabel) ,
											 whenRuleConditionData );
			           
			          
			}
			else
			{			           	   
				// The first condition with a blank operation stops processing: a message is
				// attached to that property and null is returned. generateJavaForWhen and
				// compareLabelsInLogicLine treat null as "no valid conditions".
				thisStepConditionOperation  = thisStepPage.getProperty("pyConditionOperation" );			
				thisStepConditionOperation.addMessage( "Operation must be selected\n" );
				return null;
			}

		}
	}
  
	// This is added last, so labelList always reflects every non-commented condition seen.
	conditionExpressionMap.put( "labelList", labelList );
  
	return conditionExpressionMap;
  }


  /**
   * Generate expression list for given Logic Line
   * @param conditionMap map containing conditions with label
   * @param aLogicLine logic line specifying expression of conditions
   * @return expression list
   */
  private List generateConditionExpressionMap(Map conditionMap ,
                                              List aLogicLine)
  {

	// The caller must pass an ArrayList; any other List fails the cast. Tokens that are not
	// declared labels, such as operators, are skipped, so the result holds only the condition data
	// in logic-line order, with repeats kept.
	ArrayList logicLineList = (ArrayList)aLogicLine;
  
	ArrayList labelList = (ArrayList)conditionMap.get( "labelList" );
  
	List expressionList = new ArrayList( 11 );
  
	for( int i =0 ; i < logicLineList.size() ; i++ )
	{
		String token = (String)logicLineList.get(i);
		
		if( labelList.contains( token ) )
		{
			WhenRuleConditionData whenRuleConditionData = 
				(WhenRuleConditionData)conditionMap.get( token );
               
			// map should contain expression
              
			expressionList.add( whenRuleConditionData );
		}
		
      
	}


	return expressionList;
  }
  
  
  /**
   * Generates expression equivalent for logic line
   * @param conditionMap condition expressions
   * @param logicLine logic line
   * @return equivalent expression for logic line
   */
  private String generateExpressionForWhen(Map conditionMap , List logicLine)
  {
	// Labels in the logic line are replaced by their parenthesized expressions and every other
	// token is copied as written. For example, tokens A, "&&", B with A -> "x==1" and B -> "y>2"
	// give "=(x==1)&&(y>2)". The leading "=" marks the text as an expression for the translator.
	ArrayList labelList = (ArrayList)conditionMap.get( "labelList" );
	ArrayList logicLineList = (ArrayList)logicLine;

	StringBuffer logicalExpression = StringBufferFactory.acquire(4 * 1024);
	logicalExpression.append( "=" );
					
			
	for( int i =0 ; i < logicLineList.size() ; i++ )
	{
		String token = (String)logicLineList.get(i);
     
		if( labelList.contains( token ) )
		{
			WhenRuleConditionData whenRuleConditionData = 
				(WhenRuleConditionData)conditionMap.get( token );
          
			// map should contain expression
          
			if (whenRuleConditionData != null)
				logicalExpression.append("(").append(whenRuleConditionData.getConditionExpression()).append(")");
		}
		else
		{
			logicalExpression.append( token );
		}
	}
	
	// The text is copied out before the buffer goes back to the factory, because the pooled buffer
	// may be reused once released.
	String value = logicalExpression.substring(0, logicalExpression.length());
	
	StringBufferFactory.release(logicalExpression);
  	
	return value;
  }  

  /**
   * generate FUA code for When
   * @param aExpressionMap map containing expressions
   * @param aLogicLine logic line
   * @param aFua assembler context
   * @param emitCode true if to emit the code
   * @return resulting map that contains the generated code
   */
  public Map generateJavaForWhen(Map aExpressionMap, List aLogicLine, FirstUseAssembler aFua, boolean emitCode)
  {
    String expressionForWhen;
    HashMap resultMap = new HashMap();

	// A null map means generateConditionExpressionMap found a condition without an operation. In
	// that case only "errorCode" is returned: a code block that raises an unresolved-assembly
	// error at run time. No "generatedcode" entry is added.
	if(aExpressionMap == null)		
	{ 
		StringBuffer msg = StringBufferFactory.acquire(256);
       	msg.append("{\n/*").append("Operation cannot be Null").append("*/\n")
       		.append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"When Operation cannot be Null\");\n")
       		.append("}");
       	resultMap.put("errorCode", new StringBuffer(msg));
       	// put stores a copy of the buffer, so the entry stays valid after the pooled buffer
       	// is released to the factory.
       	StringBufferFactory.release(msg);
	} 
	else 
	{
		expressionForWhen = generateExpressionForWhen(aExpressionMap, aLogicLine);
		
		GeneratedCode resultGenCode = null;
		
	    // When emitCode is true, boolean code is generated into the assembler. When it is false,
	    // the expression is only translated, which still produces errors and declarative
	    // references.
	    if(emitCode)
	    	resultGenCode = FUAJavaGenerateHelper.getBooleanForExpressionWithVariable(expressionForWhen, null, aFua, false);
	    else
	    {
	    	// translate only, without emitting the code
		    GeneratedCode expGenCode = GeneratedCode.getBooleanTypeWithVariableInstance();
		    resultGenCode = FUAJavaGenerateHelper.translateExpression(expressionForWhen, null, expGenCode, aFua, false);
		}

	    // Create any "when change" designations.
		final List declRefList = resultGenCode.getDeclarativeReferences();
		if(declRefList != null) {
			if(mDeclarativeReferences == null) {
				mDeclarativeReferences = ClipboardPageFactory.acquire();
			}

			final ClipboardProperty refPage = mDeclarativeReferences.getProperty("pyWhenChange");
			final Iterator declIter = declRefList.iterator();
			while(declIter.hasNext()) 
			{
				final DeclarativeReference declRef = (DeclarativeReference)declIter.next();

				boolean match = false;
				final Iterator whenChangePageIter = refPage.iterator();
				// This is a linear scan for an existing designation that matches, so the same
				// reference is never added twice; the cost is quadratic in the number of
				// references.
				while(whenChangePageIter.hasNext()) 
				{
					final ClipboardPage whenChangeElement = ((ClipboardProperty)whenChangePageIter.next()).getPageValue();

					if(!DeclarativeReference.designationsMatch(whenChangeElement, declRef)) 
					{
						continue;
					}
					
					if(oLog.isDebugEnabled())
					{
						oLog.debug("addWhenChange(): entry already exists.");
					}

					match = true;
					break;
				}

				if(!match) 
				{
					final ClipboardPage whenChangeEmbed = ClipboardPageFactory.acquire();
					whenChangeEmbed.putString("pxObjClass", "Embed-ChangeDesignation");
					whenChangeEmbed.putString("pyDesignatedClassPath", declRef.mDesignatedClassPath);
					whenChangeEmbed.putString("pyDesignatedProperty", declRef.mDesignatedProperty);
					whenChangeEmbed.putString("pyDesignatedClass", declRef.mDesignatedClass);
					whenChangeEmbed.putString("pyUnmodifiedPath", declRef.mUnmodifiedPath);
					if(oLog.isDebugEnabled()) {
						oLog.debug(new StringBuffer().append("addWillChange:\n").append(whenChangeEmbed.getXML()).toString());
					}

					refPage.add(whenChangeEmbed);
				}
			}

		}

		resultMap.put("generatedcode", resultGenCode);
		
		List theMessages = resultGenCode.getErrorMessages();
		
		// Translator errors are traced back to the conditions that caused them, and their labels
		// are returned under "labellist" so messages can be attached to those conditions.
		if( theMessages != null &&  theMessages.size() > 0 )
		{
			List expressionLogicList = generateConditionExpressionMap( aExpressionMap , aLogicLine );	
		
			List labelList = processErrorMessage(theMessages, expressionLogicList);	
			
			resultMap.put("labellist", labelList);
		}
	}
            
    return resultMap;
  }

  /**
   * Process the logic line 
   * @param aLogicLine
   * @return processed logic line
   */
  public String processLogicLine(String aLogicLine)
  {
	// Only whole words are replaced, so a label such as "order" is left as it is.
	aLogicLine = aLogicLine.replaceAll( "\\band\\b" , " && " );
	aLogicLine = aLogicLine.replaceAll( "\\bor\\b" , " || " );
	aLogicLine = aLogicLine.replaceAll( "\\bnot\\b" , " ! " );
	// Upper-case forms are handled on their own. Mixed case, such as "And", is left as it is.
	aLogicLine = aLogicLine.replaceAll( "\\bAND\\b" , " && " );
	aLogicLine = aLogicLine.replaceAll( "\\bOR\\b" , " || " );
	aLogicLine = aLogicLine.replaceAll( "\\bNOT\\b" , " ! " );

	return aLogicLine;
  }
  
  /**
   * Removing spaces from string. This will help in having expected equivalent expression match
   * @param aLogicLine
   * @return logic line with spaces removed
   */
  private String processLogicLineSpaces(String aLogicLine)
  {
	aLogicLine = StringUtils.replaceAll( aLogicLine , SPACE , NOSPACE );
	
	
	return aLogicLine;
  }


  /**
   * Returns list of label for which expression equivalent matches with error message token
   * @param errorList error message generated
   * @param conditionList condition data to match against
   * @return	list of condition labels matched with error message token
   */
  public List processErrorMessage(final List errorList , List conditionList)
  {
	String errorMsg = null, tokenStr = null;
	
	StringTokenizer st = null;

	List labelList;
	
	labelList = new ArrayList(11);
	
	for( int i = 0 ; i < errorList.size() ; i++ )
	{	 
     	errorMsg = (String)errorList.get(i);
     
     	// A message is expected to end with the offending expression after its last tab. A message
     	// with no tab is used whole. An empty message leaves tokenStr null.
     	st = new StringTokenizer(errorMsg,"\t", false);
     
     	tokenStr = null;
     
     	int tokenCount = st.countTokens();
     
     	// keep the last tab-separated token
     	for( int j = 0 ; j < tokenCount ; j++ )
     	{
     		tokenStr = st.nextToken();
     	}
     	
     	// Both sides are normalised the same way: spaces and parentheses are removed, and the
     	// token's "==" becomes "=". For example, "( x == 1 )" becomes "x=1", which matches the
     	// expression "x=1".
     	tokenStr = StringUtils.replaceAll( tokenStr , " " , "" );		//remove spaces
     	tokenStr = StringUtils.replaceAll( tokenStr , "(" , "" );
     	tokenStr = StringUtils.replaceAll( tokenStr , ")" , "" );
     	tokenStr = StringUtils.replaceAll( tokenStr , "==" , "=" );
     	
     	for( Iterator it = conditionList.listIterator(); it.hasNext(); ) 
     	{
     	    
     		final WhenRuleConditionData expressionData = (WhenRuleConditionData)it.next();
     		
     		String value = expressionData.getConditionExpression();
          	value = StringUtils.replaceAll( value , SPACE , NOSPACE );
          	value = StringUtils.replaceAll( value , "(" , "" );
         	value = StringUtils.replaceAll( value , ")" , "" );
          	
          	// Every condition that matches is added, so one message can name several labels and a
          	// label can appear once for each message.
          	if( tokenStr.equalsIgnoreCase( value ))			//matches with token,checked for all conditions
          	{
          		labelList.add(expressionData.getConditionLabel() );
          	}
     	
     	}
     
	}

	return labelList;

  }

  /**
   * Check for valid labels in expression map and labels in logic line
   * @param expressionMap expression map containing expressions corresponding to labels
   * @param presentLabels valid labels present in logic line
   * @param aFUA first use assembler context
   * @param aLogicLineRef logic line property
   * @return true if labels in expression map are identical with labels present in logic line
   */
  public boolean compareLabelsInLogicLine(final Map expressionMap , final List presentLabels, final FirstUseAssembler aFUA, final ClipboardProperty aLogicLineRef)
  {
    String conditionLabel;
    
    if( expressionMap == null )
    {
    	return false;
    }

    boolean isValid = true;

    final List conditionLabelList = (List)expressionMap.get( "labelList" );

    StringBuffer errorMsgForConditionLblMissing = null;
    StringBuffer errorMsgForLogicLineLblMissing = null;
    
    List errorMsgList = new ArrayList();
    GeneratedCode genCodeForErrorMsg = new GeneratedCode();

    // One GeneratedCode and one list are reused for every message. The list is cleared before each
    // label, so each addErrorMessages call sees only that label's message.
    for(int i = 0; i < conditionLabelList.size(); i++ )
    {
    	errorMsgForConditionLblMissing = new StringBuffer("Condition label:");
    	errorMsgList.clear();

    	conditionLabel = (String)conditionLabelList.get(i);

    	if(!presentLabels.contains(conditionLabel))
    	{
    		// The label came from labelList, so its map entry exists and holds the property the
    		// message is attached to.
    		final WhenRuleConditionData ruleData = (WhenRuleConditionData)expressionMap.get( conditionLabel );

    		errorMsgForConditionLblMissing.append(conditionLabel);
    		errorMsgForConditionLblMissing.append(" Missing in Logic line");
    		errorMsgList.add(errorMsgForConditionLblMissing.toString());
    		genCodeForErrorMsg.setErrorMessages(errorMsgList);
    		aFUA.addErrorMessages(ruleData.getConditionLabelProp(), genCodeForErrorMsg);
    		isValid = false;
    	}
    }

    // This pass runs in the reverse direction. Labels used in the logic line but never declared
    // are reported against the logic line property.
    for( int i = 0;i < presentLabels.size();i++ )
    {
    	errorMsgForLogicLineLblMissing = new StringBuffer("Logic line contains a label:");
    	errorMsgList.clear();

    	conditionLabel = (String)presentLabels.get(i);

    	if(!conditionLabelList.contains(conditionLabel))
    	{

    		errorMsgForLogicLineLblMissing.append(conditionLabel);
    		errorMsgForLogicLineLblMissing.append(" That is missing declaration.");
    		errorMsgList.add(errorMsgForLogicLineLblMissing.toString());
    		genCodeForErrorMsg.setErrorMessages(errorMsgList);   	
    		aFUA.addErrorMessages(aLogicLineRef, genCodeForErrorMsg);	 
    		isValid = false;
    	}
    }

    // Both passes always run to the end, so all mismatches are reported rather than only the
    // first.
    return isValid;

  }

  /**
   * Generates expression from logic line equivalent expression
   * @param conditionMap expression map
   * @param logicTokens logic tokens
   * @return expression
   */
  private String generateExpressionForWhen(final Map conditionMap , final ArrayList logicTokens)
  {
    final StringBuffer expressionForWhen = StringBufferFactory.acquire(2 * 1024);
                
    expressionForWhen.append( NOSPACE );
				
    String tokenListElement = NOSPACE;
    
    for( ListIterator logicTokensIterator = logicTokens.listIterator(); logicTokensIterator.hasNext(); ) 
    {
    	tokenListElement = (String)logicTokensIterator.next();

    	// A token that starts with a letter or digit is treated as a label and looked up in
    	// conditionMap; an empty token throws. Any other token is copied as it is.
    	if(Character.isLetterOrDigit(tokenListElement.charAt(0))) 
    	{
    		expressionForWhen.append(new StringBuffer().append("(").append((String)conditionMap.get( tokenListElement )).append(")").toString());
    	}
    	else 
    	{
    		expressionForWhen.append(tokenListElement);
    	}
    }
    
    String value = expressionForWhen.substring(0, expressionForWhen.length());
	
	StringBufferFactory.release(expressionForWhen);
	
    return value;
  }

  /**
   * Inlines the when evaluation code for a given when
   * @exception FirstUseAssemblerException
   */
  protected static String inlineWhenBlock(final FirstUseAssembler aFUA, String aClassName, String aWhenName)
    throws FirstUseAssemblerException
  {
    final ExpressionMap keys = getWhenKeys( aFUA, aClassName, aWhenName );

    String blockName = null;

    final FUAInstance fuaInstance = (FUAInstance)aFUA;
    FUAManager theManager = fuaInstance.mManager;
    
    // the cache key holds both the class and the rule name
    final String whenCacheKey = aClassName + "." + aWhenName;

    HashMap inlinedBlocks = theManager.getInlinedBlocks();
    
    // The manager holds the cache, so every assembly through the same manager shares inlined
    // blocks.
    if (inlinedBlocks == null)
    {
    	inlinedBlocks = new HashMap();
    	
    	theManager.setInlinedBlocks(inlinedBlocks);	
    }
    
    
    if( inlinedBlocks.containsKey(whenCacheKey) )
    {
    	blockName = (String)inlinedBlocks.get(whenCacheKey);
    }
    else
    {
    	// The when code is added only the first time. After that the cached evaluate-method name
    	// is reused, so each when body is emitted once per manager.
    	aFUA.addCode( keys , "When" );
      
    	// The method name is read right after addCode, on the assumption that it now names the
    	// block that was just added.
    	blockName = theManager.getEvaluateMethodName();
    	
    	inlinedBlocks.put(whenCacheKey, blockName);
    }
          
    return blockName;
  }
  
  /**
   * Returns the keys for this when instance
   * @param aFUA -- First Use Assembler context
   * @param aClassName -- class containing the when rule
   * @param aWhenName -- name of the when rule
   */
  protected static ExpressionMap getWhenKeys(final FirstUseAssembler aFUA, String aClassName, String aWhenName)
  {
    final ExpressionMap keys = new ExpressionMap();
    keys.put("pxObjClass", aFUA.newStringExpression("Rule-Obj-When", true));
    keys.put("pyClassName", aFUA.newStringExpression(aClassName,true) );
    keys.put("pyBlockName", aFUA.newStringExpression(aWhenName, true) );

    return keys;
  }

  static Class loadClass (java.lang.String className)
  {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

  static Class whenAssemblerClass;
}
