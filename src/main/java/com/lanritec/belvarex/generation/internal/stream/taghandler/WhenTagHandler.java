package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.rules.FUAWhenHelper;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** 
 * Handles the "tiny" tag version of when.
 *
 */
public class WhenTagHandler extends DefaultTagHandler
{

  private static final String VERSION = ModuleVersion.register( "$Id: WhenTagHandler.java 159798 2015-10-22 15:59:27Z jdoe $" );

  private static final LogHelper oLog = new LogHelper(WhenTagHandler.class);

  // Setting that selects the optimized 'when' tag assembly
  private final static boolean gUseGRP39692 = PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/GRP39692",true);

  private final static Method[] oClipboardPropertyMethods = ClipboardProperty.class.getMethods();
  private final static Field[] oPropertyInfoFields = PropertyInfo.class.getFields();

  class WhenTagHandlerExpressionWrapper {
    WhenExpression mWhenExpression = null;
  }

  public WhenTagHandler( StreamBuilderAssembler aAssembler )
  {
    super( aAssembler );
  }

  private final String[] oTagNames = new String[] { "when" };

  // ------ TagHandler methods -------------------------------------

  @Override
  public String[] getTagNames() 
  {
    return oTagNames;
  }

  /**
   *  Add an expression evaluating some when condition in the when tag itself
   */

  public WhenTagHandlerExpressionWrapper addWhenCondition( JSPNode.CustomTag aTag, StringBuilder aInvocation )
  {
    WhenTagHandlerExpressionWrapper theWrapper = null;
    // While editing, the runtime call is always used so that its validation of the when names
    // runs.
    if ( getAssembler().isEditing() )
    {
      addCodeToCallRuntimeWhen( aTag, aInvocation );
    }
    else
    {
      // The code buffer is marked before inlining is tried, so half-written inline code can be
      // thrown away and the runtime call written in its place.
      getAssembler().getCodeBuffer().mark();
      // The wrapper exists only with the optimized setting on and an invocation buffer given; a
      // null result tells callers that no WhenExpression was captured.
      if (gUseGRP39692 && (aInvocation != null)) theWrapper = new WhenTagHandlerExpressionWrapper();
      if ( tryToInlineWhen( aTag, theWrapper ) )
      {
        getAssembler().getCodeBuffer().acceptToMark();
      }
      else
      {
        getAssembler().getCodeBuffer().rejectToMark();
        addCodeToCallRuntimeWhen( aTag, aInvocation );
      }
    }
    return theWrapper;
  }

  /**
   * Returns a potential rule name if the test is a valid name (not ending with a comparison, etc.). Else returns null.
   * @param aTag: CustomTag - input.
   * @return String which represents the name of the test if the comparison is valid; else null.
   */
  protected String getPossibleValidNamedRule( JSPNode.CustomTag aTag )
  {
    String testVal = aTag.getAttributeVal("name");
    if (testVal == null)
    {
      testVal = aTag.getAttributeVal("test");
    }
    boolean isProperWhenRuleName = true;

    if (testVal != null)
    {
      // Literal booleans, negations and property references are not plain When rule names, so null
      // is returned for them.
      if ("true".equals(testVal) || "false".equals(testVal) || testVal.startsWith("!")
              || testVal.startsWith(".") )
      {
        isProperWhenRuleName = false;
      } else {

        // Any operator or "$" means a compound test or a reserved reference; the first match
        // returns null at once.
        String[] ops = {"&&", "||", "=", "!=", "==", ">", "<", "<=", ">=", "$"};
        for (int i = 0; i < ops.length; i++)
        {
          if (testVal.contains(ops[i]))
          {
            isProperWhenRuleName = false;
            return isProperWhenRuleName ? testVal : null;
          }
        }        
      }
    }
    return isProperWhenRuleName ? testVal : null;
  }

  // process the basic <when name="xxx"> tag
  @Override
  public void handleTag( JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor )
  throws JSPException
  {
    // The setting is read once when the class loads, so switching between optimized and original
    // assembly takes effect only after a reload.
    if (gUseGRP39692)
      handleTagOptimized(aTag, aVisitor);
    else
      handleTagOriginal(aTag, aVisitor);
  }

  public void handleTagOriginal( JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor )
  throws JSPException
  {
    IGeneratedMethod theMethod = null;
    StringBuilder invocationParams = null;
    // if scriptless, generate a new support method to encapsulate the calls to the tags.
    if ( aTag.isScriptless() )
    {
      getAssembler().focusOnSupport();
      theMethod = getAssembler().createMethod( "when", true );
      addCode( "/**\n" );
      addCode( " * When condition.\n" );
      // When the method is nested, the generated method returns a boolean, so the body's return
      // statements need a "return false" when control falls through to the end.
      if ( aVisitor.getMethodNesting() > 0 )
      {
        addCode( " * @return true iff the remainder of the page should be skipped\n" );
      }
      addCode( " * @throws Throwable if there is a problem with a runtime tag handler\n" );
      addCode( " */\n" );
      addCode( "private " );
      if ( aVisitor.getMethodNesting() > 0 )
      {
        addCode( "boolean " );
      }
      else
      {
        addCode( "void " );
      }
      theMethod.insertMethodName( addCode( "" ) );
      addCode( "() throws Throwable {\n" );
      invocationParams = new StringBuilder( 1024 );
    }
    String whenName = getPossibleValidNamedRule( aTag );
    if (PREngineProvider.getGen().useVTableFor("Stream", "When") && whenName != null)
    {
        String result = getAssembler().getUniqueID("whenResult");
        addInvokeWhenCall( result, whenName );
        addCode( "\tif (").append(result).append(") {\n" );
    }
    else
    {
        addCode( "\tif (" );
        addWhenCondition( aTag, invocationParams );
        addCode( ") {\n" );
    }

    aVisitor.visitBody( aTag );
    addCode( "\t}\n" );
    if ( aTag.isScriptless() )
    {
      if ( aVisitor.getMethodNesting() > 0 )
      {
        addCode( "return false;\n" );
      }
      addCode( "}\n" );
      // invocationParams is filled only by the runtime-call path; it stays empty when the
      // condition was inlined, and then the method keeps no parameters.
      if ( invocationParams.length() > 0 )
      {
        theMethod.setParameterDeclaration( "String aTest, String aName, boolean aJava" );
      }
      // at this point, we have some properties that need to be argued through the method call - these are returned in the invocationParams
      String methodName = theMethod.close();
      getAssembler().restoreFocus();
      // This call is written after focus goes back, so it lands in the main code where the tag
      // appears.
      if ( aVisitor.getMethodNesting() > 0 )
      {
        addCode( "if (" ).append( methodName ).append( "(" ).append( invocationParams ).append( ")) return true;\n" );
      }
      else
      {
        addCode( methodName ).append( "(" ).append( invocationParams ).append( ");\n" );
      }
    }
  }

  protected void addKeysForNamedWhenCondition( String name, String whenKeys )
  {
    if (name != null)
    {
      if ( getAssembler().isEditing() ) validateWhenName( name );
      addCode( "\t\tStringMap ").append(whenKeys).append(" = new HashStringMap();\n");
      addCode( "\t\t" ).append(whenKeys).append(".putString(\"pxObjClass\", \"").append("Rule-Obj-When").append("\");\n");
      addCode( "\t\t" ).append(whenKeys).append(".putString(\"pyBlockName\", \"" ).append( name ).append( "\");\n" );
      // The class key is set at runtime only when a step page exists, so without one the lookup
      // keys carry no pyClassName.
      addCode( "\t\tif (tools.getStepPage() != null) {\n");
      addCode( "\t\t\t" ).append(whenKeys).append(".putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
      addCode( "\t\t}\n" );
    }
  }

  protected void addInvokeWhenCall( String aResultName, String aBlockName )
  {
    if (aBlockName != null)
    {
      if ( getAssembler().isEditing() ) validateWhenName( aBlockName );

      // Fallback order is step page class, then the definition's .pyClassName, then "@baseclass",
      // so empty strings fall through as well; the class found is not passed into the generated
      // invokeWhen call.
      String assemblyTimeClass = "@baseclass";  // default (fallback) value since all manner of logic will fall back to this...
      PageDescriptor stepPage = getAssembler().getStepPage();
      if (stepPage != null)
      {
        assemblyTimeClass = stepPage.getClassName();
      }
      if (assemblyTimeClass == null || assemblyTimeClass.length() == 0)
      {
        assemblyTimeClass = getAssembler().getDefinition().getString( ".pyClassName" );
      }
      if (assemblyTimeClass == null || assemblyTimeClass.length() == 0)
      {
        assemblyTimeClass = "@baseclass";
      }
      addCode( "boolean ").append(aResultName).append(" = pega.invokeWhen(")
          .append(StringUtils.quoteNullIsEmptyString(aBlockName)).append(", ")
          .append(StringUtils.quoteNullIsEmptyString(null)).append(", ")
          .append(StringUtils.quoteNullIsEmptyString(null)).append(");\n");
    }
  }

  public void handleTagOptimized( JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor )
      throws JSPException
  {
    WhenTagHandlerExpressionWrapper theWrapper = null;
    WhenExpression wexpr = null;
    IGeneratedMethod theMethod = null;
    StringBuilder invocationParams = null;
    String methodName = null;
    // if scriptless, generate a new support method to encapsulate the calls to the tags.
    if ( aTag.isScriptless() )
    {
      getAssembler().focusOnSupport();
      theMethod = getAssembler().createMethod( "when", true );
      addCode( "private boolean " );
      theMethod.insertMethodName( addCode( "" ) );
      addCode( "() throws Throwable {\n" );
      invocationParams = new StringBuilder( 1024 );
      // In the scriptless case the support method only returns the condition; the caller wraps it
      // in an if around the body, so the body is always generated in the caller's code.
      String whenName = getPossibleValidNamedRule( aTag );
      if (PREngineProvider.getGen().useVTableFor("Stream", "When") && whenName != null)
      {
          String result = getAssembler().getUniqueID("whenResult");
          addInvokeWhenCall( result, whenName );
          addCode( "return ").append(result).append(";\n");
      }
      else
      {
          addCode( "\treturn (" );
          theWrapper = addWhenCondition( aTag, invocationParams );
          addCode( ");\n" );
      }

      // close up the static method the 'when' tag body becomes
      addCode( "}\n" );

      // A captured WhenExpression supplies its own parameter list and arguments, replacing the
      // fixed three from the runtime call.
      wexpr = ((theWrapper == null) ? null : theWrapper.mWhenExpression);
      if (wexpr == null)
      {
        if ( invocationParams.length() > 0 )
        {
          theMethod.setParameterDeclaration( "String aTest, String aName, boolean aJava" );
        }
      }
      else
      {
        invocationParams.replace(0, invocationParams.length(), wexpr.getMethodInvocationArgs());
        theMethod.setParameterDeclaration(wexpr.getMethodParamDeclaration());
      }

      // at this point, we have some properties that need to be argued through the method call - these are returned in the invocationParams
      methodName = theMethod.close();
      getAssembler().restoreFocus();
    }
    String whenName = getPossibleValidNamedRule( aTag );
    // The vtable check is repeated here, so with vtables on and a valid name the support method
    // built above is not called.
    if (PREngineProvider.getGen().useVTableFor("Stream", "When") && whenName != null)
    {
      String result = getAssembler().getUniqueID("whenResult");
      addInvokeWhenCall( result, whenName );
      addCode( "\tif (").append(result).append(") {\n" );
    }
    else
    {
      addCode( "\tif (" );
      if (aTag.isScriptless())
      {
        addCode( methodName ).append("(").append( invocationParams ).append(")");
      }
      else
      {
        addWhenCondition( aTag, invocationParams );
      }
      addCode( ") {\n" );
    }

    // continue generating the code for the body
    aVisitor.visitBody( aTag );

    addCode( "\t}\n" );
  }

  /**
  *  Collects rule trace information for this when rule on the assembler
  */

  private void addTraceInfo( ClipboardPage aDefinition )
  {
    // pzInsKey and keyname
    String sInsKey  = aDefinition.getString("pzInsKey");
    String sKeyName = getAssembler().getKeyNameForDefinition( getAssembler().getThread(), aDefinition );

    // Rule tracing style data
    RuleTraceInfo rtiNew = new RuleTraceInfo( sInsKey,
        sKeyName,
        aDefinition.getString( "pyRuleSet" ),
        aDefinition.getString( "pyRuleSetVersion" ),
        aDefinition.getStringIfPresent( "pxUpdateDateTime" ) );
    getAssembler().registerTraceInfoID( rtiNew );
  }
  
  /**
   * Java generation method for When rules
   */
  public final String getJavaForWhenRule(String aWhenName)
  {
      // look up the definition for this rule
      Object[] arrWhenRuleAndPage = getWhenRule( aWhenName );
      ClipboardPage whenRule = (ClipboardPage) arrWhenRuleAndPage[ 0 ];

      if ( whenRule == null )
      {
        return null;  // no definition, let the standard logic handle it
      }
  
      // look for obvious signs that tag code will be more efficient than inline
      if (canInlineIfExtensionRule(whenRule,false) != null)
      {
        return null;  // let the standard logic handle it
      }
       
      ClipboardProperty conditionPropertyOnPage;
      conditionPropertyOnPage = whenRule.getProperty(".pyCondition") ;
      ClipboardProperty logicLineRef;
      logicLineRef = whenRule.getProperty(".pyLogic");
      String conditionField;
      
      FUAWhenHelper fwhInst = PREngineProvider.getExec().ctorFUAWhenHelper();
      boolean isLogicLineComparable = false;
      ClipboardProperty conditionRef;
      ClipboardPage cpCondition;
      String condition;
      int errorFreeLabels = 0;
      // Condition rows are 1-based in the page list, hence i+1; for true/false condition fields
      // any value that is not a literal boolean and does not start with "=" is wrapped in
      // parentheses on the rule page itself.
      for(int i=0 ; i<conditionPropertyOnPage.size();i++)
        {
         cpCondition = conditionPropertyOnPage.getPageValue(i+1);
         conditionField = cpCondition.getString("pyConditionFieldName");
         if(conditionField.equalsIgnoreCase("true") || conditionField.equalsIgnoreCase("false"))
           {
            conditionRef = cpCondition.getProperty("pyConditionValue1") ;
            condition = conditionRef.getStringValue().trim();
            // charAt(0) throws on an empty trimmed value.
            if(!(condition.equals("true")) && !(condition.equals("false")) && condition.charAt(0)!='=')
              {
               condition = StringUtils.concat(0,"(",condition,")");
               conditionRef.setValue(condition);
              }   
           }  
        }
     
      Map expressionMap = fwhInst.generateConditionExpressionMap(conditionPropertyOnPage,getAssembler());
      
      Map logicHash = PREngineProvider.getExec().getFUAWhenUtil().validateLogicLine(logicLineRef, getAssembler());
      List completeTokenList = (List)logicHash.get("logicTokens");
      List presentLabelList = (List)logicHash.get("presentLabels");
      
      isLogicLineComparable = fwhInst.compareLabelsInLogicLine(expressionMap,presentLabelList,getAssembler(),logicLineRef);
      
      if(isLogicLineComparable)
        {
         // Java is generated only to inspect the result; the buffer goes back to its mark so none
         // of that code is emitted here.
         getAssembler().getCodeBuffer().mark();
         Map resultMap =  fwhInst.generateJavaForWhen(expressionMap,completeTokenList,getAssembler(),true);
         getAssembler().getCodeBuffer().rejectToMark();
         
         if(resultMap.containsKey("errorCode"))
            return null;
            
         CodeGenerator resultGenCode = (CodeGenerator)resultMap.get("generatedcode");
         String varName = "";
         List theMessages = resultGenCode.getErrorMessages();
      
         if(theMessages!=null && theMessages.size()>0)
           {
            List labelsWithError = (List)resultMap.get("labellist"); 
            List completeConditionLableList = (List)expressionMap.get("labelList");
            if(labelsWithError.size()>0)
              {
               for (int i=0;i<labelsWithError.size();i++)
                  {
                   String errorLabel = (String)labelsWithError.get(i) ;
                   if(completeConditionLableList.contains(errorLabel))
                       return null;

                  }                         
        
              }

            else
              {
               // With errors but no failing labels, each label is generated on its own, and any
               // failing one stops inlining.
               List tempLabelList = new ArrayList();
               Hashtable expressionMapToFindErrorProperty = new Hashtable();
               //
               //Iterate every label on when page.
               //
               for(int i=0;i<completeConditionLableList.size();i++)
                 {
                  tempLabelList.clear();
                  String label = (String)completeConditionLableList.get(i);                  
                  Object ruleData =  expressionMap.get(label);                  
                  tempLabelList.add(label);
                  //
                  // The hashtable will now contain individual labels so that, for each label we can check if the errors were due to just that label
                  //
                  expressionMapToFindErrorProperty.put("labelList",tempLabelList);
                  expressionMapToFindErrorProperty.put(label,ruleData);
                  
                  Map errorPropertyResultMap =  fwhInst.generateJavaForWhen(expressionMapToFindErrorProperty,tempLabelList,getAssembler(),false);
                  CodeGenerator errorPropertyGenCode = (CodeGenerator)errorPropertyResultMap.get("generatedcode");                         
                  List errorMessages = errorPropertyGenCode.getErrorMessages();
                  
                  if(errorMessages!=null && errorMessages.size()>0)
                    {
                     return null;
                    }
                  else
                      errorFreeLabels++;    
                 }
                // When every label compiled cleanly on its own, the errors come from their
                // combination, so inlining is refused as well.
                if(labelsWithError.size()<=0 && completeConditionLableList.size()==errorFreeLabels)
                      return null;
              }
         }
      
          if(resultGenCode.getTertiary()!=null)
            {
             varName = resultGenCode.getTertiary().toString();  
            }    
          
          // An empty or empty-literal value is turned into false; varName is not used after this
          // point.
          if ("\"\"".equals(varName) || varName.length() == 0 || "".equals(varName))
          {
             varName = "false";
          }
          // if there is more than one line of code, we can't direct inline it	
          String sPrimCode = resultGenCode.getPrimary().replaceAll( "myStepPage", "tools.getStepPage()" );
          int nLineSep = sPrimCode.indexOf( System.getProperty( "line.separator" ) );
          // Inlining needs a single line; one separator is allowed only as the last character.
          if ( nLineSep != -1 && nLineSep != sPrimCode.length() - 1 )
          {
            return null;
          } 
          
          // keep only the expression after the first '='
          int nEqualsSep = sPrimCode.indexOf('=');
          // Generated code is expected in the form "type var = expr;", so the text after the first
          // "=" is the expression; an "=" inside the expression itself would cut it wrong.
          if ( nEqualsSep != -1 )
          {
            sPrimCode = sPrimCode.substring(nEqualsSep+1).trim();
          }
          // Strip OFF the ending semicolon, so that we can register tracing info
          if ( sPrimCode.endsWith( ";" ) )
          {
            sPrimCode = sPrimCode.substring( 0, sPrimCode.length()-1 );
          }
          
          // add page tracing
          String insKey = whenRule.getString("pzInsKey");
          // The rule is registered as used and given a trace ID before the wrapper is built,
          // because the wrapper looks up that ID by pzInsKey.
          getAssembler().noteInstanceUsed(whenRule, (PageDescriptor)arrWhenRuleAndPage[1]);
          addTraceInfo(whenRule);
          StringBuilder sbWrappedCode = new StringBuilder( sPrimCode.length() + 64 );
          
          // we have rule tracing data, so generate the _generic_ inlined #trace code
          sbWrappedCode.append( "invokeWhenRuleInlined(pega, " );
          sbWrappedCode.append( getAssembler().getTraceInfoIDForKey( insKey ) ).append( ", " );
          sbWrappedCode.append( sPrimCode ).append( ")" );
  
          // Add the generated source to the command string
          return sbWrappedCode.toString();
          
       }
     
      else
          return null;   
           
  }


  /**
   * This method looks up and returns the requested when rule, or null if it is not present.
   * 
   * @param whenName the string name of the rule
   * @param targetClass the class to resolve the rule against
   * @return a ClipboardPage object reference for the When rule, if it is found - null if not.
   */
  private ClipboardPage openWhenRule( String whenName, String targetClass )
  {
    // get the rule resolution keys to be used over and over
    ClipboardPage hsmKeys = getAssembler().getThread().createPage( "Rule-Obj-When", null );
    hsmKeys.putString( "pyClassName", targetClass );
    hsmKeys.putString( "pyBlockName", whenName );
    ClipboardPage cpWhenRule = null;

    try
    {
      // initiate the rule open, and determine the number of candidates found
      RuleResolutionCandidates rrcResults = ((PegaDatabase)getAssembler().getDatabase()).openAllVersionsWithStats( hsmKeys );
      Collection colRules = rrcResults.getCandidates();

      // Inlining goes on only when exactly one candidate resolves; for zero or several, null
      // leaves reporting to the runtime path.
      if ( colRules.size() == 0 || colRules.size() > 1 )
      {
        // if there are no values, or multiple values, bail and let the normal code handle issue zero or > 1 error.
        oLog.debug("Failing to inline: candidate count was: " + colRules.size() + ", name was " + whenName);
        return null;
      }
      // open the single resolved rule
      cpWhenRule = getAssembler().openRule( hsmKeys, false );
      return cpWhenRule;
    }
    catch ( DatabaseException dbEx )
    {
      oLog.warn("Database exception thrown while trying to retrieve instance: " + hsmKeys.toString() + " " + dbEx.toString());
      return null;
    }

  } // end of openWhenRule

  /**
   * Splits a When test into quoted strings, operand tokens, operators and nested groups, and feeds
   * them in order into the container; nesting is driven by "(" and ")" through startNewExpression
   * and endExpression.
   */
  private void processTestExpression( ExpressionContainer aContainer, String aTestExpression )
  {
    if(oLog.isDebugEnabled())
    {
      oLog.debug("-----//start//-----");
      oLog.debug("test = "+aTestExpression);
    }
    boolean isProporWhenRuleName = true;
    String[] ops = {"&&", "||", "=", "!=", "==", ">", "<", "<=", ">="};
    for (int i = 0; i < ops.length; i++)
    {
      if (aTestExpression.contains(ops[i]))
      {
        isProporWhenRuleName = false;
        break;
      }
    }

    // If the test expression is a single token and starts with a period, then append the equals true operation as
    // part of a short hand.
    if ( isProporWhenRuleName )
    {
      // The length can't be zero here because callers only pass a name or test attribute that was
      // found; a single token starting with "." becomes ".x==true".
      if (aTestExpression.charAt(0) == '.') // we know the length can't be zero.
      {
        aTestExpression = aTestExpression.concat("==true");
      }
    }
    
    StringBuilder sbCurrentTokenBuffer = new StringBuilder(); //the buffer for tokens.
    char cCurrentQuoteCharacter = 0; // will be either 0, ', or " depending upon the current quotation state.
    
    int i = 0;
    
    while( i < aTestExpression.length() )
    {
      char cInput = aTestExpression.charAt( i );
      
      // Handle escaping of quote characters
      if ( cInput == '\\' && aTestExpression.length() != i + 1 )
      {
        char cQuoteCheck = aTestExpression.charAt( i + 1  );
        if ( cQuoteCheck == '\'' || cQuoteCheck == '"' )
        {
          i++;
          cInput = cQuoteCheck;
        }
      }
      
      if ( cInput == '\'' || cInput == '"' )
      {
        // Only the quote character that opened a string can close it; the other kind is kept as
        // literal text inside the string.
        if ( cCurrentQuoteCharacter == 0 ) // we are not currently quoting anything
        {
          cCurrentQuoteCharacter = cInput;
        }
        else if ( cCurrentQuoteCharacter == cInput ) // we should end our current quote.
        {
          cCurrentQuoteCharacter = 0;
          
          String sQuotedString = sbCurrentTokenBuffer.toString();
          aContainer.addPart( getAssembler(), this, new QuotedString( sQuotedString ) );
          if(oLog.isDebugEnabled()) oLog.debug("token --> "+sQuotedString);
            
          sbCurrentTokenBuffer.setLength( 0 );          
        }
        else // different quote? just insert it.
        {
          sbCurrentTokenBuffer.append( cInput );
        }
      }
      else
      {
        if ( cCurrentQuoteCharacter != 0 ) // appending all characters when quoted.
        {
          sbCurrentTokenBuffer.append( cInput );
        }
        else if ( cInput == '!' )
        {
          if ( sbCurrentTokenBuffer.length() != 0 ) // current container already has a part, add it.
          {
            String sToken = sbCurrentTokenBuffer.toString();
            aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
            if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
            sbCurrentTokenBuffer.setLength( 0 );
          }
          // A lookahead is made only while another character remains, so a trailing "!" or "="
          // never reads past the end of the string.
          if ( aTestExpression.length() != i + 1 && aTestExpression.charAt( i + 1 ) == '=' ) // we are !=
          {
        	oLog.debug("operation -> !=");
        	i++;  
            aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.NOT_EQUALS );
          }
          else // NOT handling
          {
        	oLog.debug("Encounterd NOT condition");  
            aContainer.startNewExpressionWithNot( );
          }
        }
        else if ( cInput == '=' ) // handle ==,=
        {
          if ( sbCurrentTokenBuffer.length() != 0 ) // if there is a current token to process...
          {
            String sToken = sbCurrentTokenBuffer.toString();
            aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
            if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
            sbCurrentTokenBuffer.setLength( 0 );
          }
          
          // A single "=" is still treated as EQUALS; only a second "=" is skipped over.
          if ( aTestExpression.length() != i + 1 && aTestExpression.charAt( i + 1 ) == '=' ) // this is true== or true=true or true == true
          {
            oLog.debug("operation -> ==");
            i++; // skip the second character of the operator
          }
          else {
            oLog.debug("Encountered malformed equals operation?");
          }
          
          aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.EQUALS );
        }
        else if ( cInput == '<' )
        {
          if ( sbCurrentTokenBuffer.length() != 0 ) // current container already has a part, add it.
          {
            String sToken = sbCurrentTokenBuffer.toString();
            aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
            if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
            sbCurrentTokenBuffer.setLength( 0 );
          }
          
          if ( aTestExpression.length() != i + 1 && aTestExpression.charAt( i + 1 ) == '=' ) // we are <=
          {
            oLog.debug("operation -> <=");
            i++;
            aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.LESS_THAN_OR_EQUAL_TO );
          }
          else // we just have a naked <
          {
            oLog.debug("operation -> <");
            aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.LESS_THAN );
          }
        }
        else if ( cInput == '>' )
        {
          if ( sbCurrentTokenBuffer.length() != 0 ) // current container already has a part, add it.
          {
            String sToken = sbCurrentTokenBuffer.toString();
            aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
            if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
            sbCurrentTokenBuffer.setLength( 0 );
          }
          
          if ( aTestExpression.length() != i + 1 && aTestExpression.charAt( i + 1 ) == '=' ) // we are >=
          {
            oLog.debug("operation -> >=");
            i++;
            aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.GREATER_THAN_OR_EQUAL_TO );
          }
          else // we just have a naked >
          {
            oLog.debug("operation -> >");
            aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.GREATER_THAN );
          }
        }
        else if ( cInput == '&' )
        {
          if ( sbCurrentTokenBuffer.length() != 0 ) // current container already has a part, add it.
          {
            String sToken = sbCurrentTokenBuffer.toString();
            aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
            if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
            sbCurrentTokenBuffer.setLength( 0 );
          }
          
          // A single "&" or "|" is still added as AND or OR, with a debug note only.
          if ( aTestExpression.length() != i + 1 && aTestExpression.charAt( i + 1 ) == '&' ) // we have &&
          {
            oLog.debug("operation -> &&");
            i++;
          }
          else
          {
            oLog.debug("Encountered malformed and operation?");
          }
          
          aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.AND );
        }
        else if ( cInput == '|' )
        {
          if ( sbCurrentTokenBuffer.length() != 0 ) // current container already has a part, add it.
          {
            String sToken = sbCurrentTokenBuffer.toString();
            aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
            if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
            sbCurrentTokenBuffer.setLength( 0 );
          }
          
          if ( aTestExpression.length() != i + 1 && aTestExpression.charAt( i + 1 ) == '|' ) // we have ||
          {
            oLog.debug("operation -> ||");
            i++;
          }
          else
          {
            oLog.debug("Encountered malformed or operation?");
          }
          
          aContainer.addOperator( getAssembler(), this, WhenTestUtils.Operator.OR );
        }
        else if ( cInput == '(' )
        {
          // A "(" inside a token, as in a function call like "$save(x", stays part of the token
          // and does not open a nested expression.
          if ( sbCurrentTokenBuffer.length() != 0 ) // this is a ( in the middle of other text
          {
            sbCurrentTokenBuffer.append( cInput );
          }
          else
          {
            oLog.debug("starting new embedded expression");
            aContainer.startNewExpression( );
          }
        }
        else if ( cInput == ')' )
        {
          // A ")" closes a nested expression only when the current token holds no "(", so call
          // syntax such as "$save(x)" stays one token.
          if ( ( sbCurrentTokenBuffer.length() != 0 ) && (sbCurrentTokenBuffer.indexOf("(") != -1) ) // append ) to token ONLY 
        		                                 // if left parenthesis is present in sbCurrentTokenBuffer
          {
            sbCurrentTokenBuffer.append( cInput );
          }
          else
          {
        	oLog.debug("closing current embedded expression");
            if ( sbCurrentTokenBuffer.length() != 0 ) // current container already has a part, add it.
            {
               String sToken = sbCurrentTokenBuffer.toString();
               aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
               if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
               sbCurrentTokenBuffer.setLength( 0 );
            }

            aContainer.endExpression( getAssembler(), this );
          }
        }
        else if ( cInput == ' ' )
        {
          if ( sbCurrentTokenBuffer.length() != 0 ) // current container already has a part, add it.
          {
            String sToken = sbCurrentTokenBuffer.toString();
            aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
            if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
            sbCurrentTokenBuffer.setLength( 0 );
          }
        }
        else
        {
          sbCurrentTokenBuffer.append( cInput );
        }
      }
      i++;
    } 
    // Flushes the last token, since no operator or space follows it to do so.
    if ( sbCurrentTokenBuffer.length() != 0 ) // hunky dory - just wrap it up
    {
      String sToken = sbCurrentTokenBuffer.toString();
      aContainer.addPart( getAssembler(), this, WhenTestUtils.interpretString( getAssembler(), sToken ) );
      if(oLog.isDebugEnabled()) oLog.debug("token --> "+sToken);
      sbCurrentTokenBuffer.setLength( 0 );
    }
    if(oLog.isDebugEnabled()) oLog.debug("-----//end//-----");
    
  } // end of processTestExpression
  
  
  /**
   * This is the logic to inline  the when. This will inline the when if its a simple inline expression, and will inline
   * the code for a named when.
   *
   * @param aTag is the current tag
   * @return whether it has been inlined or not
   */
  private boolean tryToInlineWhen( JSPNode.CustomTag aTag, WhenTagHandlerExpressionWrapper aWrapper )
  {
    String test;
    // The preview-mode check is emitted ahead of every inlined condition, so in preview mode the
    // body is always rendered; if inlining fails, the caller rejects this code back to its mark.
    getAssembler().addCode( "pega.isPreviewMode() || " );
    if ( (test = aTag.getAttributeVal( "java" )) != null )
    {
      // first, general cleanup
      test = test.trim();
      String sBefore = test;
      boolean bIsJava = false;

      // prefix for a JSP expression
      if (test.startsWith("<%="))
      {
        test = test.substring(3);
        bIsJava = true;    // remember that this is a JSP expression that argued as-is
        // quick check to make sure that we are a valid JSP expression
        if (!test.endsWith("%>"))
        {
          return false;
        }
        // strip the trailing percent/greater than off, and trim for minor insurance
        test = test.substring(0, test.length() - 2);
      }

      test = test.trim();            // again, just to be sure...

      // this should be a Java expression
      if ( !bIsJava)
      {
        // A java value without JSP delimiters is reduced to a constant: Boolean.valueOf gives true
        // only for "true", ignoring case, so any other text turns into a condition that is always
        // false.
        test = "Boolean.TRUE.booleanValue() == " + (Boolean.valueOf(test));
        if (oLog.isWarnEnabled())
        {
          oLog.warn("Detected questionable java atttribute value, missing <%= %> directives; literal string java value \"" + sBefore + "\" was tranlated to Java expression \"" + test + "\"");
        }
      }

      //  strip backslashes from the source, or instead consume the quote...
      
      // walk the string removing escapes in front of quotes
      int nEscIndex = test.indexOf('\\');
      // Removes the backslash in front of each quote; the search goes on from the character after
      // the one kept, so the next quote's backslash can still be removed.
      while ( nEscIndex != -1 )
      {
        boolean bFixSlash = true;
        
        // Don't go beyond the end of the string
        if ( nEscIndex + 1 >= test.length() )
        {
          nEscIndex = -1;
          bFixSlash = false;
        }
        else  // just strip the escapes
        {
          char cNext = test.charAt( nEscIndex + 1 );
          if ( cNext == '\'' || cNext == '"' )
          {
            test = test.substring( 0, nEscIndex ) + test.substring( nEscIndex + 1 );
            bFixSlash = true;
          }
        }
        
        // go find the next escape character
        if ( bFixSlash )
          nEscIndex = test.indexOf( '\\', nEscIndex + 1 );
      }
      getAssembler().addCode(test);
      return true;
    }
    else if ( (test = aTag.getAttributeVal( "name" )) != null )
    {
      return processNamedWhenTag( test, aWrapper );
    }
    else if ( (test = aTag.getAttributeVal( "test" )) != null )
    {
      return processNamedWhenTag( test, aWrapper );
    }
    else
    {
      return false;
    }
  }

  private boolean processNamedWhenTag( String whenName, WhenTagHandlerExpressionWrapper aWrapper)
  {
    ExpressionContainer ecProcessed = null;
    String result = null;
    try
    {
      if (gUseGRP39692 && (aWrapper != null))
      {
        WhenExpression expr = new WhenExpression(this,getAssembler(),whenName);
        result = expr.processExpression();
        if(result!=null && aWrapper!=null) aWrapper.mWhenExpression = expr;
      }
      else
      {
        ecProcessed = new ExpressionContainer();
        processTestExpression(ecProcessed, whenName);

        // temporarily replace the assembler's pages and classes with those of the named when rule
        boolean resetPagesAndClassesList = clearAssemblerPagesAndClassesAndResetToWhenPagesAndClasses(whenName);
        try
        {
          result = ecProcessed.getJavaForExpression(getAssembler(), this);
        }
        finally
        {
          if ( resetPagesAndClassesList )
          {
            getAssembler().clearNormalizedPagesAndClasses();
          }
        }
      }
      
      if (oLog.isInfoEnabled())
      {
        oLog.info("test expression = " + whenName);
        oLog.info("result java = " + result);
      }
    }
    catch (IllegalStateException isEx)
    {
      // Things happen sometimes due to page left/wrong that could cause the java gunk to explode, just let the code work around it, thats kind of the point
      oLog.debug("Failed whlie attempting inline", isEx);
    }
    if (null == result )
    {
      return false;
    }
    else
    {
        getAssembler().addCode(result);
        return true;
    }
  }
  
  boolean clearAssemblerPagesAndClassesAndResetToWhenPagesAndClasses(String whenName)
  {
    ClipboardPage whenRule = (ClipboardPage) (getWhenRule( whenName )[ 0 ]); // cast for First arguement
    boolean resetPagesAndClassesList = false;
    if ( whenRule != null )
    {
      ClipboardProperty pAndCList = whenRule.getIfPresent("pyPagesAndClasses");
      // A missing property or a size of 0 leaves the assembler as it was.
      if ( pAndCList != null && pAndCList.size() > 0 )
      {
        resetPagesAndClassesList = true;
        getAssembler().clearNormalizedPagesAndClasses();
        getAssembler().createAndPopulateNormalizedPagesAndClasses(pAndCList);
      }
    }
    return resetPagesAndClassesList;
  }
  
  ClipboardProperty getPagesAndClassesFromAssembler()
  {
    return getAssembler().getPagesAndClasses();
  }
  /**
   * Returns an array of objects with returns two objects - the first is a ClipboardPage for the when rule. 
   * The second is the PageDescriptor for the step page.
   *
   * @param whenRuleName
   * @return Object[] with the Rule-Obj-When ClipboardPage and a Page Descriptor
   */
  private Object[] getWhenRule( String whenRuleName )
  {
    ClassInfo currentClassContextInfo = getCurrentStepPageClass();
    if ( currentClassContextInfo != null && !(currentClassContextInfo.isUndefined()) && !(currentClassContextInfo.isClassless()))
    {
      String currentClassContext = currentClassContextInfo.getClassName();
      PageDescriptor stepPage = getAssembler().getStepPage();
      // The step page class has to match the resolved context class; a mismatch throws, and the
      // named-tag path catches it and falls back to runtime.
      if (!currentClassContextInfo.getClassName().equalsIgnoreCase(stepPage.getClassName()))
        throw new IllegalStateException("Unexpected class mismatch");
      return new Object[] { openWhenRule( whenRuleName, currentClassContext ), stepPage };
    }
    // Undefined or classless contexts give two nulls, which callers take as "no rule".
    return new Object[] { null, null };
  }

  /**
   * Maps an indexOf miss (-1) to the scan limit so "no match" never wins the earliest-operator
   * contest; for example notFoundIsLen(-1, 20) is 20 and notFoundIsLen(7, 20) is 7.
   */
  private int notFoundIsLen(int pos, int len)
  {
    return pos == -1 ? len : pos;
  }

  private void validateWhenTestTermStartingWithDollar(String aValue)
  {
    if (aValue.regionMatches(true,0,"$SAVE",0,"$SAVE".length()))
    {
      String aValue2 = aValue.substring("$SAVE".length(), aValue.length()).trim();
      if (aValue2.length() == 0 || aValue2.charAt(0) != '(' || aValue2.charAt(aValue2.length() - 1) != ')')
      {
        addMessage("when tag: " + aValue + " expecting $save(...)");
      }
    }
    else if (aValue.regionMatches(true,0,"$input-enabled",0,"$input-enabled".length()))
    {
      //This is perfectly valid
    }
    else if (aValue.regionMatches(true,0,"$is-present",0,"$is-present".length()))
    {
      String aValue2 = aValue.substring("$is-present".length(), aValue.length()).trim();
      if (aValue2.length() == 0 || aValue2.charAt(0) != '(' || aValue2.charAt(aValue2.length() - 1) != ')') {
        addMessage("when tag: " + aValue + " expecting $is-present(...)");
      }
    }
    else if (aValue.regionMatches(true,0,"$has-value",0,"$has-value".length()))
    {
      String aValue2 = aValue.substring("$has-value".length(), aValue.length()).trim();
      if (aValue2.length() == 0 || aValue2.charAt(0) != '(' || aValue2.charAt(aValue2.length() - 1) != ')') {
        addMessage("when tag: " + aValue + " expecting $has-value(...)");
      }
    }
    else if (aValue.regionMatches(true,0,"$mode-",0,"$mode-".length()))
    {
      if (aValue.regionMatches(true,0,"$mode-input",0,"$mode-input".length()))
      {
        //This is perfectly valid
      }
      else if (aValue.regionMatches(true,0,"$mode-display",0,"$mode-display".length()))
      {
        getAssembler().getDefinition().getProperty( "pzFoundModeDisplay" ).setValue( true );
      }
    }
    else if ( aValue.regionMatches( true, 0, "$this:", 0, "$this:".length() ) )
    {
      if ( getAssembler().getActive() != null )
      {
        // Uses the case-sensitive index of "$this:", while the match above ignores case; a
        // mixed-case prefix gives index -1 and so a start offset of 5.
        int thisColonIndex = (aValue.indexOf("$this:") + "$this:".length());
        String javaParam = aValue.substring(thisColonIndex).trim(); // everything after "$this:"...

        boolean validParam = false;
        // MODE_ and TYPE_ names are checked against PropertyInfo public fields, and everything
        // else against ClipboardProperty public method names.
        if ( javaParam.startsWith( "MODE_" ) || javaParam.startsWith( "TYPE_" ) )
        {
          for ( int i = 0; i < oPropertyInfoFields.length && !validParam; i++ )
          {
            String field = oPropertyInfoFields[i].getName(); // PropertyInfo fields
            if ( javaParam.equals(field) ) validParam = true;
          }
        }
        else
        {
          for ( int i = 0; i < oClipboardPropertyMethods.length && !validParam; i++ )
          {
            String cpMethod = oClipboardPropertyMethods[i].getName(); // ClipboardProperty methods
            if ( javaParam.equals(cpMethod) ) validParam = true;
          }
        }
        if (!validParam) addMessage( "when tag: " + javaParam + " is not recognized as a valid method of a ClipboardProperty" );
      }
    }
    else if (getStreamTools().isReservedStringRef(aValue) == -1 && getStreamTools().isNestedThis(aValue) == -1)
    {
      addMessage("when tag: " + aValue + " Unrecognized reserved string ref");
    }
  }
  /**
   * Attempts to interpret the when rule name to enforce certain properties.
   * @param aValue
   */
  protected void validateWhenName( String aValue )
  {
    aValue = aValue.trim();
    if ("true".equalsIgnoreCase(aValue) || "false".equalsIgnoreCase(aValue))
    {
      return;
    }

    // step one: figure out the class we are using for keys
    PageDescriptor stepPage = getAssembler().getStepPage();
    String className = (stepPage == null ? null : stepPage.getClassName());
    if (className == null) className = getAssembler().getDefinition().getString( ".pyClassName" );

    StringMap keys = new HashStringMap();

  
    // strip a leading NOT
    if ( aValue.startsWith("!") )
    {
      aValue = aValue.substring( 1 );
    }
    
    // strip enclosing parentheses
    if ( aValue.startsWith("(") )
    {
      if ( aValue.endsWith(")") )
      {
        aValue = aValue.substring( 1, aValue.length() - 1 );
      }
      else
      {
        aValue = aValue.substring( 1 );
      }
    }
    
    // we have our keys now, get a rule instance
    keys.putString( "pxObjClass", "Rule-Obj-When" );
    if (className == null || "".equals(className))
    {
      keys.putString( "pyClassName", "@baseclass" );
    }
    else
      keys.putString( "pyClassName", className );
    keys.putString( "pyBlockName", aValue );
    // look up the when rule
    try
    {
      ClipboardPage instance = getAssembler().openRule( keys, false );
      // If no When rule is found, the value is tried as a boolean property, with its first
      // character removed as the leading ".".
      if (instance == null)
      {
        keys.putString( "pyPropertyName", aValue.substring(1));
        keys.putString( "pxObjClass", "Rule-Obj-Property" );
        keys.remove("pyBlockName");
        
        IPRThread thread = (IPRThread) ThreadContainer.get();
        try
        {
            if ( thread != null && (thread.getDatabase() != null) ) {
                instance = thread.getDatabase().open( keys, false );
            }
            if(instance != null){
                String p3 = instance.getString( "pyStringType" );
                System.out.println("type: "+p3);
                // A TrueFalse property is accepted; any other string type is reported. A null
                // pyStringType would throw here.
                if(!p3.equals("TrueFalse"))
                {
                    addMessage("when tag: " + className + "." + aValue.substring(1) + " is not recognized as a valid boolean Rule-Obj-Property rule");
                }
            }
            if(instance == null){
                if(aValue.indexOf('.') == 0) {
                    addMessage("when tag: " + className + "." + aValue.substring(1) + " is not recognized as a valid Rule-Obj-Property rule");
                } else if(aValue.indexOf('.') != 0) {
                    addMessage("when tag: " + className + "." + aValue + " is not recognized as a valid Rule-Obj-When rule");
                }

            }
        }
        catch ( DatabaseException ex )
        {
            addMessage("when tag: Database exception thrown while trying to read Rule-Obj-Property record: " + className + "." + aValue.substring(1));
        }
      }
    }
    catch ( DatabaseException ex )
    {
      addMessage("when tag: Database exception thrown while trying to read Rule-Obj-When record: "+ className + "." + aValue);
    }
  }

  private void validateWhenTestTerm( String aValue, boolean aHasComparison )
  {
    // Terms with spaces are not checked at all.
    if (aValue.indexOf(' ') == -1 )
    {
      if (aValue.charAt(0) == '$')
      {
        validateWhenTestTermStartingWithDollar(aValue);
      }
      else if ( aValue.regionMatches(true,0,"PARAM.",0,"PARAM.".length()) )
      {
        checkParamRef(aValue);
      }
      else if ( !aHasComparison )
      {
        validateWhenName(aValue);
      }
    }
  }
  private void validateWhenTest(String aTest)
  {
    int countOfLogicalOperators = 0;
    int countOfComparisonOperators = 0;
    String[] ops = {"&&", "||", "=", "!=", "==", ">", "<", "<=", ">="};

    int len = aTest.length();

    //Trim enclosing parenthesis
    int start = 0;
    // Index 0 is read with no length check, so an empty test string throws here; callers only
    // reach this with a non-null test that is not a JSP expression.
    if ( aTest.charAt(start) == '!' ) start++;

    // Only one leading "!" and one enclosing pair of parentheses are removed; len is pulled in by
    // one so the closing ")" is never part of a term.
    if ( aTest.charAt(start) == '(' && aTest.charAt(len-1) == ')' )
    {
      start++;
      len--;
    }

    if ( aTest.charAt(start) == '!' ) start++;
    
    do
    {
      int pos = len;
      int opLen = 1;

      // Operators are tried from last to first and a later hit only replaces an earlier one when
      // strictly closer, so at equal positions the lower-index entry wins; "a<=b" therefore picks
      // "<" with length 1 at index 1 and leaves "=b" as the next term.
      for (int i = ops.length - 1; i >= 0; i--)
      {
        int ofs = notFoundIsLen(aTest.indexOf(ops[i], start), len);
        if (ofs < pos)
        {
          opLen = ops[i].length();
          // The first two entries of ops are the logical operators; every other hit counts as a
          // comparison, and any comparison seen so far tells the term check not to treat bare
          // words as When rule names.
          if (i < 2)
            countOfLogicalOperators++;
          else
            countOfComparisonOperators++;
          pos = ofs;
        }
      }

      // The next term begins past the operator just found; for "x && y" with start 0, pos is 2,
      // opLen 2 and nextStart 4.
      int nextStart = pos + opLen;
      while ( pos > start && pos <= len && aTest.charAt(pos-1) == ' ' )
      {
        pos--; //trim spaces at end
      }
      while ( start < pos && aTest.charAt(start) == ' ' )
      {
        start++; //trim spaces at start
      }
      validateWhenTestTerm(aTest.substring(start, pos), countOfComparisonOperators > 0);

      start = nextStart;
      while ( pos < len && aTest.charAt(pos) == ' ' ) pos++;
    }
    while (start < len && countOfLogicalOperators < 2);

    if (countOfLogicalOperators > 1)
    {
      addMessage("when tag: '" + aTest + "' is too complex - only a single boolean operator is allowed here");
    }
  }

  /**
   * Emits a call to WhenTag.evaluateWhen that evaluates the tag's condition at runtime.
   *
   * @param aTag is the current tag
   * @param aInvocation passed in only if you are rendering the when tag expressions as method calls to make the code smaller
   */
  private void addCodeToCallRuntimeWhen( JSPNode.CustomTag aTag, StringBuilder aInvocation )
  {
    String test = aTag.getAttributeVal( "test" );
    String name = aTag.getAttributeVal( "name" );
    String java = aTag.getAttributeVal( "java" );

    if (java == null && test == null && name == null)
    {
      addMessage("when tag: One of \"java\", \"test\", or \"name\" are required for this tag");
      return;
    }
    // Exactly one of java, test or name must be given; each later pairing repeats the first, so
    // any two present fail.
    if ( (java != null && (test != null || name != null )) ||
         (test != null && (java != null || name != null )) ||
         (name != null && (java != null || test != null )) )
    {
      addMessage("when tag: Only one of \"java\", \"test\", or \"name\" can be specified for this tag\"");
      return;
    }

    // A java value that is not a JSP expression is reported and dropped, so the runtime call gets
    // false for it.
    if ( java != null && !isJSPExpression( java ) )
    {
      addMessage( "JSP-WhenTagJavaAttributeMustBeExpression", java );
      java = null;
    }

    // Added an extra check to see if "name" contains conditional operators; if so, treat it as a test.
    if (name != null)
    {
      boolean isProperWhenRuleName = true;
      // A name holding logical or comparison operators is handled as a test; this list has no "!"
      // or "$", unlike getPossibleValidNamedRule.
      String[] ops = {"&&", "||", "=", ">", "<"};
      for (int i = 0; i < ops.length; i++)
      {
        if (name.contains(ops[i]))
        {
          isProperWhenRuleName = false;
          break;
        }
      }
      if (!isProperWhenRuleName)
      {
        test = name;
        name = null;
      }
    }

    // build up the code for the final expression
    StringBuilder invocationParams = new StringBuilder( 1024 );
    getAssembler().addImport( "com.lanritec.belvarex.jsptags.WhenTag" );
    getAssembler().addCode( "WhenTag.evaluateWhen(pega, " );

    // the first of three params are easy - just take how we get it from the JSP source
    test = fixMultiTest( test);

    if ( test == null )
    {
      invocationParams.append( "null" );
    }
    else if ( isJSPExpression( test ) )
    {
      // Removes "<%=" (3 chars) and "%>" (2 chars) so the embedded Java expression is passed as
      // the argument.
      invocationParams.append( test.substring( 3, test.length()-2 ) );
    }
    else
    {
      if ( getAssembler().isEditing() ) validateWhenTest( test );

      invocationParams.append( "\"" ).append( StringUtils.escapeIntoJavaString( test ) ).append( "\"" );
    }
    invocationParams.append( ", " );
    // second parameter is the same
    if ( name == null )
    {
      invocationParams.append( "null" );
    }
    else if ( isJSPExpression( name ) )
    {
      invocationParams.append( name.substring( 3, name.length()-2 ) );
    }
    else
    {
      if ( getAssembler().isEditing() )
        validateWhenName( name );

      invocationParams.append( "\"" ).append( StringUtils.escapeIntoJavaString( name ) ).append( "\"" );
    }
    invocationParams.append( ", " );
    // final parameter is the same too - either straight boolean false, or the quoted Java source
    if ( java == null )
    {
      invocationParams.append( "false" );
    }
    else if ( isJSPExpression( java ) )
    {
      invocationParams.append( java.substring( 3, java.length()-2 ) );
    }
    else
    {
      invocationParams.append( "\"" ).append( StringUtils.escapeIntoJavaString( java ) ).append( "\"" );
    }

    // now emit the code or the invocation expression itself...
    if ( aInvocation != null )
    {
      // we have an invocation to build - append our code onto it, and add in calling the method
      aInvocation.append( invocationParams );
      getAssembler().addCode( "aTest, aName, aJava" );
    }
    else
    {
      // emit the code inline
      getAssembler().addCode( invocationParams.toString() );
    }
    getAssembler().addCode( ")" );
  }

  private int skip_spaces(String test, int p)
  {
    while (p < test.length() && test.charAt(p) == ' ') p++;
    return p;
  }
  
  /**
   * Rewrites a test that starts with "!" and has no opening parenthesis after it, so the negation
   * covers just the first term; other tests come back unchanged, null included.
   */
  private String fixMultiTest(String test)
  {
    if (test == null) return test;
    int p = skip_spaces(test,0);
    // With p equal to the string length, charAt throws, so a test made only of spaces is not
    // handled here.
    if (test.charAt(p) != '!') return test;
    p++;
    p = skip_spaces(test,p);
    if (test.charAt(p) == '(') return test;
    int andPos = test.indexOf("&&");
    int orPos = test.indexOf("||");
    //nothing to do if there is no && or ||
    if ((andPos + orPos) < 0) return test;
    if (andPos == -1)
    {
        p = orPos;
    }
    else if (orPos == -1)
    {
        p = andPos;
    }
    else
    {
        p = (andPos < orPos) ? andPos : orPos;
    }
    // Wraps everything before the first && or || in parentheses so the leading "!" binds to the
    // first term only; "!a && b" becomes "(!a )&& b".
    if(p>-1) test = StringUtils.concat(0, "(", test.substring(0,p), ")", test.substring(p));
    return test;
  }
}
