/*
 * Generates the Java source that runs one decision shape of a flow, appending it through the
 * FirstUseAssembler passed in. Task_Decision08_01_01 reads the shape's page from the flow
 * definition and maps its decision class to a rule-type keyword. While editing, it opens the
 * referenced rule so that a missing one is reported on the shape. It then appends code in this
 * order: a start trace, a try block that computes a string result, a status check, the task-status
 * assignment, end-trace locals and the connector call. Expression text for the trace is escaped
 * and quoted through two library functions, which the nested Linkage class binds through a
 * bootstrap method handle on first use and caches per slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Rule-Decision method - main flow execution methods
public class Task_Decision_080101_6363657096148369446 extends pega_processengine_flowfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);    

  /**
   * Unpacks args by position: index 0 is the assembler, 1 the shape name and 2 the circumstance
   * count. A wrong type fails the cast, and a null at index 2 fails when unboxed to int. It always
   * returns null.
   */
  public Object invoke(Object[] args) throws Exception
  {
    Task_Decision08_01_01((FirstUseAssembler) args[0], (String) args[1], (Integer) args[2]);
    return null;
  }

  // ========================================================== 
  // This method generates code for the main flow runtime method
  public static final void Task_Decision08_01_01(FirstUseAssembler fua, String taskName, int circumstanceCount)
  {
    
    ClipboardPage flowDefinitionPage = fua.getDefinition();
    // The shape name is spliced into the property reference, so taskName "Decision1" reads
    // ".pyModelProcess.pyShapes(Decision1)". Every later setting comes from this shape page.
    ClipboardPage pyShapeInfo = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes(" + taskName + ")").getPageValue();     
    // Kept as a property rather than plain text so that the edit-time error messages below can be
    // attached to it.
    ClipboardProperty cpDecisionRule = pyShapeInfo.getProperty(".pyImplementation");
    String strDecisionRule = cpDecisionRule.toString();
    String strDecisionClass = pyShapeInfo.getString(".pyDecisionClass");
    String strStoreResultIn = pyShapeInfo.getString(".pyStoreProperty");    
    // Any class not listed below, including an empty one, falls through to EXPRESSION. In that
    // case pyImplementation is compiled as a boolean expression.
    String strDecisionRuleType = ""; 
    if (strDecisionClass.equals("Rule-Obj-MapValue"))
    {
      strDecisionRuleType = "MAPVALUEPAIR";
    }
    else if (strDecisionClass.equals("Rule-Declare-DecisionTable"))
    {
      strDecisionRuleType = "DECISIONTABLE";
    }
    else if (strDecisionClass.equals("Rule-Declare-DecisionTree"))
    {
      strDecisionRuleType = "DECISIONTREE";        
    }
    else if (strDecisionClass.equals("Data-MO-Gateway-DataXOR"))
    {
      strDecisionRuleType = "FORK";        
    }    
    else if (strDecisionClass.equals("Rule-Decision-PredictiveModel"))
    {
        strDecisionRuleType = "PREDICTIVEMODEL";        
    } 
    else if (strDecisionClass.equals("Rule-Decision-Scorecard"))
    {
        strDecisionRuleType = "SCORECARDMODEL";        
    }
    else
    {
      strDecisionRuleType = "EXPRESSION";
    }    
    
    // Boolean representing if using Decisioning
    boolean isDecisioningEnabled = false;   
    // traceString holds Java source text, not a value, and the generated code evaluates it. For
    // map rule "Route", the emitted text is "Rule-Obj-MapValue " + interestPage.getClassName() +
    // ".Route", so the class name is resolved at run time.
    String traceString = "";
    String decisionTypeString = "";
    if (strDecisionRuleType.startsWith("MAPVALUE"))
    {
      traceString = "\"Rule-Obj-MapValue \" + interestPage.getClassName() + \"." + strDecisionRule + "\"";
      decisionTypeString = "DecisionMap";
      // The rule check runs only while editing and when the flow's pyRuleAvailable is not
      // "Blocked". The lookup key pairs the flow's class name with the rule name, stored under
      // pyMapName here, pyDecisionTreeName for trees and pyPurpose for tables, predictive models
      // and scorecards.
      if (fua.isEditing() && ! flowDefinitionPage.getString("pyRuleAvailable").equals("Blocked"))
      {
        // While editing, open the map rule so that a missing rule is reported on the shape
        HashStringMap mapDecision = new HashStringMap();
        mapDecision.putString("pxObjClass", "Rule-Obj-MapValue");
        mapDecision.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
        mapDecision.putString("pyMapName", strDecisionRule);
        try {
          // A null page and a DatabaseException both end as a message on the implementation
          // property. Generation goes on either way.
          ClipboardPage pgDecision = fua.openRule(mapDecision, false);
          if (pgDecision == null) {
            // The message is a tab-separated key followed by the class name and rule name joined
            // with a dot.
            String errMessage = "Database-Instance-NotFound\tRule-Obj-MapValue "  + mapDecision.getString("pyClassName") + "." + mapDecision.getString("pyMapName");
            cpDecisionRule.addMessage(errMessage);
          }
        }
        catch (DatabaseException de) {
          cpDecisionRule.addMessage(de.getMessage());
        }
      }
    }
    else if (strDecisionRuleType.equals("DECISIONTREE"))
    {
      traceString = "\"Rule-Declare-DecisionTree \" + interestPage.getClassName() + \"." + strDecisionRule + "\"";
      decisionTypeString = "DecisionTree";
      if (fua.isEditing() && ! flowDefinitionPage.getString("pyRuleAvailable").equals("Blocked"))
      {
        // While editing, open the decision rule so that a missing rule is reported on the shape
        HashStringMap mapDecision = new HashStringMap();
        mapDecision.putString("pxObjClass", "Rule-Declare-DecisionTree");
        mapDecision.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
        mapDecision.putString("pyDecisionTreeName", strDecisionRule);
        try {
          ClipboardPage pgDecision = fua.openRule(mapDecision, false);
          if (pgDecision == null) {
            String errMessage = "Database-Instance-NotFound\tRule-Declare-DecisionTree "  + mapDecision.getString("pyClassName") + "." + mapDecision.getString("pyDecisionTreeName");
            cpDecisionRule.addMessage(errMessage);
          }
        }
        catch (DatabaseException de) {
          cpDecisionRule.addMessage(de.getMessage());
        }
      }
    }
    else if (strDecisionRuleType.equals("DECISIONTABLE"))
    {
      traceString = "\"Rule-Declare-DecisionTable \" + interestPage.getClassName() + \"." + strDecisionRule + "\"";
      decisionTypeString = "DecisionTable";
      if (fua.isEditing() && ! flowDefinitionPage.getString("pyRuleAvailable").equals("Blocked"))
      {
        // While editing, open the decision rule so that a missing rule is reported on the shape
        HashStringMap mapDecision = new HashStringMap();
        mapDecision.putString("pxObjClass", "Rule-Declare-DecisionTable");
        mapDecision.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
        mapDecision.putString("pyPurpose", strDecisionRule);
        try {
          ClipboardPage pgDecision = fua.openRule(mapDecision, false);
          if (pgDecision == null) {
            String errMessage = "Database-Instance-NotFound\tRule-Declare-DecisionTable "  + mapDecision.getString("pyClassName") + "." + mapDecision.getString("pyPurpose");
            cpDecisionRule.addMessage(errMessage);
          }
        }
        catch (DatabaseException de) {
          cpDecisionRule.addMessage(de.getMessage());
        }
      }
    } 
    else if (strDecisionRuleType.equals("PREDICTIVEMODEL"))
    {
        traceString = "\"Rule-Decision-PredictiveModel \" + interestPage.getClassName() + \"." + strDecisionRule + "\"";
        decisionTypeString = "PredictiveModel"; 
        
        // Check whether decisioning is available
        PublicAPI tools = ThreadContainer.get().getPublicAPI();
        ParameterPage paramWhen = new ParameterPage();
        paramWhen.putParamValue("pyBlockName", "pzDMAvailable");
        // The pzDMAvailable when rule decides both whether the edit-time check runs here and
        // whether a predictive-model call is emitted further down.
        isDecisioningEnabled = tools.evaluateWhen(paramWhen);

        if (fua.isEditing() && ! flowDefinitionPage.getString("pyRuleAvailable").equals("Blocked") && isDecisioningEnabled)
        {
          // While editing, open the decision rule so that a missing rule is reported on the shape
          HashStringMap mapDecision = new HashStringMap();
          mapDecision.putString("pxObjClass", "Rule-Decision-PredictiveModel");
          mapDecision.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
          mapDecision.putString("pyPurpose", strDecisionRule);
          try {
            ClipboardPage pgDecision = fua.openRule(mapDecision, false);
            if (pgDecision == null) {
              String errMessage = "Database-Instance-NotFound\tRule-Decision-PredictiveModel " + mapDecision.getString("pyClassName") + "." + mapDecision.getString("pyPurpose");
              cpDecisionRule.addMessage(errMessage);
            }
          }
          catch (DatabaseException de) {
            cpDecisionRule.addMessage(de.getMessage());
          }
        }
    }
    else if (strDecisionRuleType.equals("SCORECARDMODEL"))
    {
        traceString = "\"Rule-Decision-Scorecard \" + interestPage.getClassName() + \"." + strDecisionRule + "\"";
        decisionTypeString = "ScorecardModel"; 
        
        // Check whether decisioning is available
        PublicAPI tools = ThreadContainer.get().getPublicAPI();
        ParameterPage paramWhen = new ParameterPage();
        paramWhen.putParamValue("pyBlockName", "pzDMAvailable");
        // Same availability check as for predictive models. Here it gates the scorecard check and
        // the scorecard call.
        isDecisioningEnabled = tools.evaluateWhen(paramWhen);

        if (fua.isEditing() && ! flowDefinitionPage.getString("pyRuleAvailable").equals("Blocked") && isDecisioningEnabled)
        {
          // While editing, open the decision rule so that a missing rule is reported on the shape
          HashStringMap mapDecision = new HashStringMap();
          mapDecision.putString("pxObjClass", "Rule-Decision-Scorecard");
          mapDecision.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
          mapDecision.putString("pyPurpose", strDecisionRule);
          try {
            ClipboardPage pgDecision = fua.openRule(mapDecision, false);
            if (pgDecision == null) {
              String errMessage = "Database-Instance-NotFound\tRule-Decision-Scorecard " + mapDecision.getString("pyClassName") + "." + mapDecision.getString("pyPurpose");
              cpDecisionRule.addMessage(errMessage);
            }
          }
          catch (DatabaseException de) {
            cpDecisionRule.addMessage(de.getMessage());
          }
        } 
    } 
    else if (strDecisionRuleType.equals("FORK"))
    {
      // Forks are generated by Task_Fork
      Task_Fork(fua, taskName, circumstanceCount);
      // Fork shapes are generated entirely by Task_Fork, so none of the code below is emitted for
      // them.
      return;
    }    
    else if (strDecisionRuleType.equals("EXPRESSION"))
    {
      // replaceAll is given one double quote as the target and backslash-quote as the replacement,
      // and the outcome goes through the library quote function. The rule name is then swapped for
      // the fixed label "Decision", which is used in the step name.
      traceString = quote(replaceAll(strDecisionRule, "\"", "\\\""));
      strDecisionRule = "Decision";
      decisionTypeString = "Expression";
    }
    else
    {
      return;
    }    
        
    // The generated statements use mRuleSet, flowName, mFlowHandle, taskName, tools, interestPage
    // and bDraftMode. These must be in scope in the generated method that encloses this fragment.
    // The tab characters only indent the output.
    fua.addCode("		// Flow Decision Start tracer message\n");
    fua.addCode("		LogTraceEvent(mRuleSet,\n");
    fua.addCode("				" + traceString + ",\n");
    fua.addCode("				flowName + \" - " + strDecisionRule + "\",\n");
    fua.addCode("				\"Flow Decision Start\",\n");
    fua.addCode("				\"\",\n");
    fua.addCode("				mFlowHandle,\n");
    fua.addCode("				taskName);\n");
    fua.addCode("		\n");
    
    //RowInput Codebase
    CodeGenerator codeRowInput = fua.getJavaForExpression(pyShapeInfo.getString(".pyRowHeader"),
    pyShapeInfo.getProperty(".pyRowHeader"), fua.getStringCodeGenerator(), true);
    // RowInput is emitted for every rule type, even when the call below does not use it.
    // getTertiary supplies the Java expression text built by the string code generator from
    // pyRowHeader.
    fua.addCode("			String RowInput = " + codeRowInput.getTertiary() + ";\n");              
    // result starts empty. For predictive or scorecard shapes with decisioning off, no assignment
    // is emitted, so the task status is set to the empty string.
    fua.addCode("			String result = \"\";\n");
    fua.addCode("		try {\n");
    
    // Each comparison ignores case and checks the keyword set above, so at most one of these
    // branches emits a lookup call.
    if (strDecisionRuleType.equalsIgnoreCase("MAPVALUE"))
    {
      fua.addCode("			result = pega_rules_map.ObtainValue(tools,\n");
      fua.addCode("					interestPage,\n");
      fua.addCode("					\"" + strDecisionRule + "\",\n");
      fua.addCode("					RowInput, true);\n");    
    }
    else if (strDecisionRuleType.equalsIgnoreCase("MAPVALUEPAIR"))
    {
      //ColumnInput Codebase
      CodeGenerator codeColumnInput = fua.getJavaForExpression(pyShapeInfo.getString(".pyColumnHeader"),
      pyShapeInfo.getProperty(".pyColumnHeader"), fua.getStringCodeGenerator(), true);
      // The pair lookup also needs a column value, which is built from pyColumnHeader with the
      // same string code generator as RowInput.
      fua.addCode("			String ColumnInput = " + codeColumnInput.getTertiary() + ";\n");      
      fua.addCode("			result = pega_rules_map.ObtainValuePair(tools,\n");
      fua.addCode("					interestPage,\n");
      fua.addCode("					\"" + strDecisionRule + "\",\n");
      fua.addCode("					RowInput,\n");
      fua.addCode("					ColumnInput, true);\n");    
    }      
    else if (strDecisionRuleType.equalsIgnoreCase("DECISIONTREE"))
    {
      fua.addCode("			result = pega_rules_decisiontree.ObtainValue(tools,\n");
      fua.addCode("					interestPage,\n");
      fua.addCode("					\"" + strDecisionRule + "\",\n");
      fua.addCode("					RowInput, true);\n");  
      fua.addCode("			\n");        
    }        
    else if (strDecisionRuleType.equalsIgnoreCase("DECISIONTABLE"))
    {
      fua.addCode("			result = pega_rules_decisiontable.ObtainValue(tools,\n");
      fua.addCode("					interestPage,\n");
      // The table lookup is passed no row input, only the page, the rule name and the trailing
      // true.
      fua.addCode("					\"" + strDecisionRule + "\", true);\n"); 
      fua.addCode("			\n");
    }
    else if (strDecisionRuleType.equalsIgnoreCase("PREDICTIVEMODEL"))
    {        
        if (isDecisioningEnabled)
        {
            // The class is fully qualified in the emitted code, so the generated source needs no
            // import for it.
            fua.addCode("			result = com.belvarex.generated.pega_decisionengine_predictivemodel.ObtainValue(tools,\n");
            fua.addCode("					interestPage,\n");
            fua.addCode("					\"" + strDecisionRule + "\");\n"); 
            fua.addCode("			\n");
        } 
    }
    else if (strDecisionRuleType.equalsIgnoreCase("SCORECARDMODEL"))
    {      
        if (isDecisioningEnabled)
        {
            fua.addCode("			result = com.belvarex.generated.pega_decisionengine_scorecardmodel.ObtainValue(tools,\n");
            fua.addCode("					interestPage,\n");
            fua.addCode("					\"" + strDecisionRule + "\");\n"); 
            fua.addCode("			\n");
        } 
    }
    else if (strDecisionRuleType.equalsIgnoreCase("EXPRESSION"))
    {
      // Unlike the row input, this uses the boolean code generator. The boolean outcome is turned
      // into the strings "true" and "false" so that it can be stored like the other results.
      CodeGenerator theCodeExpr = fua.getJavaForExpression(pyShapeInfo.getString(".pyImplementation"), pyShapeInfo.getProperty(".pyImplementation"), fua.getBooleanCodeGenerator(), false);
      fua.addCode("			boolean bDecisionResult = " + theCodeExpr.getTertiary() + ";\n");
      fua.addCode("			if (bDecisionResult == true)\n"); 
      fua.addCode("				result = \"true\";\n");
      fua.addCode("			else\n");
      fua.addCode("				result = \"false\";\n");
    }
    fua.addCode("		}\n");
    // In draft mode, a missing rule only sets bCalledNonExistentRule and execution goes on with
    // result unchanged. Otherwise ProblemFlow runs and the generated method returns.
    fua.addCode("		catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException e)\n");
    fua.addCode("		{\n");
    fua.addCode("			if (bDraftMode)\n");
    fua.addCode("			{\n");
    fua.addCode("				bCalledNonExistentRule = true;\n");
    fua.addCode("			}\n");
    fua.addCode("			else\n");
    fua.addCode("			{\n");
    fua.addCode("				ProblemFlow(e, taskName);\n");
    fua.addCode("				return;\n");
    fua.addCode("			}\n");
    fua.addCode("		}\n");

    fua.addCode("		// Make sure there wasn't a problem with the Decision Rule\n");
    // The parameter names are built from the type label. For example, DecisionTable gives
    // "DecisionTableStatus" and "DecisionTableInvalidProperty", and an expression shape reads
    // "ExpressionStatus".
    fua.addCode("		if (tools.getParamValue(\"" + decisionTypeString + "Status\").equalsIgnoreCase(\"NotFound\"))\n"); 
    fua.addCode("		{\n");        
    // The doubled backslash in this source becomes \t in the generated source. At run time that is
    // a tab separating the message key, the rule name and the invalid property.
    fua.addCode("			ProblemFlow(\"ProblemFlow_DecisionRuleInvalidProperty\\t" + strDecisionRule + "\\t\"\n");
    fua.addCode("					+ tools.getParamValue(\"" + decisionTypeString + "InvalidProperty\"),\n");
    fua.addCode("					taskName);\n");
    fua.addCode("			return;\n");       
    fua.addCode("		}\n");
    fua.addCode("		\n");       
    fua.addCode("		// Now we set the activity status - the main result of a DECISION shape\n");
    // The decision's outcome is recorded as pxTaskStatus on the pxThread page.
    fua.addCode("		tools.findPage(\"pxThread\").getProperty(\".pxTaskStatus\").setValue(result);\n");
    // An empty pyStoreProperty skips the extra store. Otherwise the property name is spliced into
    // a string literal of the generated code.
    if (strStoreResultIn.length() > 0)
    {
      // We need to also store the result in a specific property (the one chosen on the Decision shape configuration)
      fua.addCode("		interestPage.getProperty(\"" + strStoreResultIn + "\").setValue(result);\n");  
    }    
    
    // Flow Decision End tracer message
    fua.addCode("		String strTraceMessage = " + traceString + ";\n");
    // These locals hold the end-trace values in the generated method. The step name follows the
    // same flowName-plus-rule-name pattern as the start trace.
    fua.addCode("		String strTraceStep = flowName + \" - " + strDecisionRule + "\";\n");
    fua.addCode("		String strTraceEvent = \"Flow Decision End\";\n");
    fua.addCode("		String strTraceStatus = result;\n");
    fua.addCode("		\n");  
    // Add the task end settings
    TaskEndSettings(fua, pyShapeInfo);

    // Call out the process to process the connectors
    fua.addCode("		// Process the connectors to move on to the next task\n");
    // The emitted method name must match the connector method generated for this shape. For
    // example, taskName "Decision1" with count 2 calls TaskConnectors_Decision1_circum2().
    fua.addCode("		TaskConnectors_" + taskName + "_circum" + circumstanceCount + "();\n"); 
    
    // Closes the generated method body, so this must be the last code appended for the shape.
    fua.addCode("	}\n");
    fua.addCode("	\n");            

  }  
  
    /**
     * Metadata entries that are read by index. pzGetMetaData returns this array itself, and
     * getRuleSetForUnqualifiedVersion reads indexes 4 and 2.
     */
    private static final String[] pzMetadataString = { "Task_Decision",
    	"RULE-UTILITY-FUNCTION FLOWFUA TASK_DECISION #20180713T133137.839 GMT",
    	"08-01-01",
    	"20180713T133137.839 GMT",
    	"Pega-ProcessEngine",
    	"Yes" };
    
  
    public final String[] pzGetMetaData() {
      return pzMetadataString;
    }
    
    
    public static String[] getRuleSetForUnqualifiedVersion() {
      // Returns a new two-element array holding entry 4 first and then entry 2.
      return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

  // Calls the library function pega_rules_default.quote(String), linked on first use
  private static String quote(String text)
  {
    // Slot 0 caches the quote call site. The first call links it, and a LinkageError raised while
    // linking is cached too, so later calls rethrow that same error without linking again.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try {
        // Linkage.site calls the bootstrap with the lookup, the function name, its type, the
        // library class name and the signature string. The type sits at index 2 of those
        // arguments, and site checks the call site's target against it.
        linked = Linkage.keep(0,
            Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "quote", quoteType(), "pega_rules_default",
            "quote--(String)"), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static call shape to match (String)String exactly, which is why the
      // result is cast to String before it is returned.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable thrown) {
      // pass rethrows the original throwable unchanged, so callers see the library function's own
      // exceptions, checked ones included.
      throw Linkage.pass(thrown);
    }
  }

  // Handle of the bootstrap method that links library function calls
  private static MethodHandle linkFunctionHandle()
  {
    // Slot 1 caches the bootstrap handle, which both library-call sites share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
            null);
      }
      catch (ReflectiveOperationException error) {
        // A reflective lookup failure is first turned into a matching LinkageError by failure, so
        // the cache holds only a value or a LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // If the handle could not be found, this throws the cached error.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType()
  {
    // findStatic succeeds only if linkFunction has exactly this signature: (Lookup, String,
    // MethodType, Object[]) returning CallSite.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType quoteType()
  {
    Class<?>[] parameters = { String.class };
    return MethodType.methodType(String.class, parameters);
  }

  // Calls the library function pega_rules_string.replaceAll(String,String,String), linked on first use
  private static String replaceAll(String text, String target, String replacement)
  {
    // Slot 2 caches the replaceAll call site, using the same link-once and cache-the-error pattern
    // as quote.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try {
        linked = Linkage.keep(2,
            Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "replaceAll", replaceAllType(), "pega_rules_string",
            "replaceAll--(String,String,String)"), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      // The three String arguments and the cast to String must match replaceAllType exactly for
      // invokeExact.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, target, replacement);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType replaceAllType()
  {
    Class<?>[] parameters = { String.class, String.class, String.class };
    return MethodType.methodType(String.class, parameters);
  }

  // Caches the linked call sites, or the error raised while linking them
  private static final class Linkage
  {
    /**
     * There are three slots: 0 for quote, 1 for the bootstrap handle and 2 for replaceAll. Each
     * slot is written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet from null means that when two threads link at once, only the first entry is
      // stored. Both then return the stored entry, so every caller shares one call site or one
      // error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // A failed link keeps throwing the same error object on every later use.
      if (error != null)
      {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap and requires a CallSite whose target type equals arguments[2]. An Error
     * passes through unchanged, and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
        {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
        {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first. The bootstrap's
     * result is then passed through an identity handle of the class at arguments[2], which casts
     * or converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
     * otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError and anything else
     * IncompatibleClassChangeError. The new error's cause is the underlying cause, or the
     * exception itself if it has none.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if (thrown.getCause() instanceof LinkageError)
      {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
      {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException)
      {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException)
      {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // T is erased, so this cast does no check and the throwable escapes unchanged. The
      // RuntimeException return type lets callers write "throw pass(x)", yet the method never
      // returns.
      throw (T) thrown;
    }
  }
}
