package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.external.rules.methods.MethodConnectConstant;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Map;

public class MethodConnect implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodConnect.java 175740 2016-02-11 19:41:17Z devuser $");

  /**
   * Generate code to call a connect rule's invoke activity.
   */
  public void executeActivityMethod (ActivityAssemblerContext aContext) {
    // Get a reference to the assembler
    Assembler aFUA = aContext.mFUA;

    // Verify that all required method parameters have been specified
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
      return;
    }

    String stepMethod = aContext.mCurrentStepContext.mStepMethodName;
    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    if (repeatType != null) {
      // A repeat type is flagged as an error on the step but does not stop generation; code is
      // still emitted for a single, non-repeated call.
      aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\t" + stepMethod);
    }
    
    
    // Handle CONNECT-FTP seperately
    if(stepMethod.equalsIgnoreCase("Connect-FTP"))
    {
      // FTP takes a separate path: it opens a server data record and calls ServiceUtils directly
      // instead of looking up a Rule-Connect-* instance and calling its Invoke activity.
      generateCodeForConnectFTP(aContext, aFUA); 
      return;
    }
    
    // Get the rule reference
    String connectClass = "Rule-" + stepMethod;
   
    ClipboardProperty serviceNameRef = null;
    // Connect-File names its rule through the ConnectorName parameter; every other connector uses
    // ServiceName.
    if (stepMethod.equalsIgnoreCase("Connect-File")) {
	    serviceNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ConnectorName");
    } else {
	    serviceNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ServiceName");
    }
    
    String serviceNameValue = serviceNameRef.getStringValue();
    // The final false keeps the result as a Java expression instead of a quoted value, so a
    // literal comes back as a quoted string and anything else stays as runtime code.
    CodeGenerator serviceNameCode = aFUA.getStringForExpression(serviceNameValue, serviceNameRef, false);
    String serviceName = serviceNameCode.getTertiary();
    
    // Validate service name
    if (aContext.mFUA.isEditing() && 
        serviceName.length() > 0 &&
        !serviceName.equals("\"\"") && 
        (serviceName.startsWith("\"") && serviceName.endsWith("\""))) { // only literals at compile-time
      // Only a literal quoted name, not the empty literal, can be checked against rules at
      // assembly time; a name built from an expression is known only at runtime.
      String rawServiceName = StringUtils.unquote(serviceName);
      
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", connectClass);
      instancekeys.putString("pyServiceName", rawServiceName);
      ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, serviceNameRef, rawServiceName);
    }

    // Get the Operation parameter
    ClipboardProperty operationRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Operation");
    String operationValue = operationRef.getStringValue();
    CodeGenerator operationCode = aFUA.getStringForExpression(operationValue, operationRef, true);
    String operation = operationCode.getTertiary();

    // Get the Parameter Parameter
    ClipboardProperty parameterRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Parameter");
    String parameterValue = parameterRef.getStringValue();
    CodeGenerator parameterCode = aFUA.getStringForExpression(parameterValue, parameterRef, true);
    String parameter = parameterCode.getTertiary();

    // Both values default to empty so that the Connect-File check below is skipped when no
    // operation expression was produced.
    String rawOperation = ""; // only want raw operation value for validation
    if (operation != null) { 
      rawOperation = StringUtils.unquote(operation);
    }
    String rawParameter = ""; // only want raw parameter value for validation
    if (parameter != null) { 
      rawParameter = StringUtils.unquote(parameter);
    }
    
    // Only a literal operation can be matched here; an expression unquotes to text that no
    // operation ID matches, so the check passes.
    if (stepMethod.equalsIgnoreCase("Connect-File")) {
        validateRawParameterValueForFile(stepMethod, rawParameter, rawOperation); 
    }

    // Check RunInParallel/ExecutionMode/ExecutionPriority parameter first
    boolean runInParallel = false; 
    String executionMode = "";
    Integer priority = null;
    ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
    ClipboardProperty ExecutionModeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ExecutionMode");
    ClipboardProperty PriorityRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ExecutionPriority");
    
    // ExecutionMode takes precedence: when it is set, RunInParallel is ignored, and a priority is
    // read only together with a mode.
    if(!((ClipboardPropertyAPI)ExecutionModeRef).isUnknown()){
      executionMode = ExecutionModeRef.getStringValue();
      if(!((ClipboardPropertyAPI) PriorityRef).isEmpty()){
        priority = PriorityRef.toInteger();
      }
    }
    else if(!((ClipboardPropertyAPI) runInParallelRef).isUnknown()){
      runInParallel = runInParallelRef.toBoolean();
    }
    
    // Evaluate the endpoint parameter expression
    ClipboardProperty endPointURLRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("EndPointURL");
    String endPointURLValue = endPointURLRef.getStringValue();
    CodeGenerator endPointUrlCode = aFUA.getStringForExpression(endPointURLValue , endPointURLRef , true);
    String endPointURL = endPointUrlCode.getTertiary(); 
    
    //get method name to be invoked on the REST service
    String methodName = null;
    if(stepMethod.equalsIgnoreCase("Connect-REST")){
      ClipboardProperty methodNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MethodName");
      String methodNameValue = methodNameRef.getStringValue();
      CodeGenerator methodNameCode = aFUA.getStringForExpression(methodNameValue , methodNameRef , true);
      methodName = methodNameCode.getTertiary();      
    }

    // Generate the step page reference
    ActivityUtilityMethods.generateStepPageReference(aContext);
    
    // Check for a valid step page
    aFUA.addCode("\n// Check for a null step page\n");
    aFUA.addCode("if (myStepPage == null) {\n");
    aFUA.addCode("throw new PRRuntimeException(\"" + stepMethod + " activity method was called with a null step page\");\n");
    aFUA.addCode("}\n");

    // Write to local variables
    aFUA.addCode("\n// Set local variables\n");
    aFUA.addCode("String connectClass = \"" + connectClass + "\";\n");
    aFUA.addCode("String className = myStepPage.getClassName();\n");
    aFUA.addCode("String serviceName = " + serviceName + ";\n");
    aFUA.addCode("String endPointURL = " + endPointURL + ";\n");
    if(stepMethod.equalsIgnoreCase("Connect-REST")){
      aFUA.addCode("String methodName = " + methodName + ";\n");
    }
    aFUA.addCode("String operation = " + operation + ";\n");
    aFUA.addCode("String parameter = " + parameter + ";\n");
    

    // Look up the rule
    aFUA.addCode("\n// Look up the connect rule\n");
    aFUA.addCode("ClipboardPage connectPage = tools.getThread().createPage(connectClass, null);\n");
    aFUA.addCode("connectPage.putString(\"pyClassName\", className);\n");
    aFUA.addCode("connectPage.putString(\"pyServiceName\", serviceName);\n");
    aFUA.addCode("try {\n");
    aFUA.addCode("connectPage = tools.getDatabase().open(connectPage, false);\n");
    aFUA.addCode("} catch (DatabaseException e) {\n");
    aFUA.addCode("throw new PRRuntimeException(\"" + connectClass + " lookup failed\", e);\n");
    aFUA.addCode("}\n");
    aFUA.addCode("if (connectPage == null) {\n");
    aFUA.addCode("throw new PRRuntimeException(\"Couldn't find " + connectClass + " instance \" + className + \".\" + serviceName);\n");
    aFUA.addCode("}\n");
    
    // Parallel runs queue a ChildInvoke batch activity on a child requestor and return at once;
    // the result must be collected later with Connect-Wait.
    if (runInParallel  || executionMode.equalsIgnoreCase("RunInParallel")){
      // Set the parameters for the batch requestor
      aFUA.addCode("\n// Set the batch activity parameters\n");
      aFUA.addCode("ParameterPage paramPage = tools.getParameterPage();\n");
      aFUA.addCode("paramPage.putString(\"objClass\", connectClass);\n");
      aFUA.addCode("paramPage.putString(\"className\", className);\n");
      aFUA.addCode("paramPage.putString(\"serviceName\", serviceName);\n");
      aFUA.addCode("paramPage.putString(\"EndPointURL\", endPointURL);\n");
      if(stepMethod.equalsIgnoreCase("Connect-REST")){
        aFUA.addCode("paramPage.putString(\"MethodName\", methodName);\n");
      }
      // The child requestor is told to use the current access group.
      aFUA.addCode("paramPage.putString(\"pzUseCurrentAccessGroupForChild\", \"true\");\n");
      aFUA.addCode("paramPage.putString(\"Operation\", operation);\n");
      aFUA.addCode("paramPage.putString(\"Parameter\", parameter);\n");

    // Process any attachments wishing to be sent
      aFUA.addCode("\n// Check for attachments\n");
      // Attachments are passed only when the rule sets pySendAttachments and a page named
      // pyAttachmentPage exists; otherwise the list stays empty.
      aFUA.addCode("java.util.ArrayList otherPages = new java.util.ArrayList(); \n");
      aFUA.addCode("if (connectPage.getProperty(\"pySendAttachments\").toBoolean()) {\n");
      aFUA.addCode("\n ClipboardPage attachPage = tools.findPage(" + "\"pyAttachmentPage\"" + "); \n");
      aFUA.addCode("\n if (attachPage != null){ \n");
      aFUA.addCode("\n\n attachPage.putString(" + "\"pyPageName\"" + "," + " \"pyAttachmentPage\"" + "); \n");
      aFUA.addCode("\n\n otherPages.add(attachPage); \n");
      aFUA.addCode("\n  }  \n");
      aFUA.addCode("}\n");


      // Queue the batch activity to invoke the connect rule
      aFUA.addCode("\n// Create the primary page for the batch activity\n");
      aFUA.addCode("ClipboardPage primaryPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
      aFUA.addCode("primaryPage.putObject(\"pyObject\", myStepPage);\n");
      aFUA.addCode("\n// Start the child requestor\n");
      // A null task is treated as a failure to queue, and the generated error tells the user to
      // pair this with Connect-Wait.
      aFUA.addCode("Object newTask = tools.getRequestor().queueBatchActivity(connectClass, \"ChildInvoke\", paramPage, primaryPage, otherPages, false);\n");
      aFUA.addCode("if (newTask == null) {\n");
      aFUA.addCode("throw new PRRuntimeException(\"Couldn't queue batch activity for invoking " + connectClass + " in parallel; make sure you use the Connect-Wait method along with 'run in parallel'.\");\n");
      aFUA.addCode("}\n");
    } else {
      // Create the named object page so that the Invoke activity can find it
      boolean hasMultipleExecutionPaths = false;

      // For SAP, an IDoc connector is handled entirely inside an if branch, and the code that
      // follows becomes its else branch; the extra brace added near the end closes it.
      if(stepMethod.equalsIgnoreCase("Connect-SAP")){
        hasMultipleExecutionPaths = true;
        addConnectSAPConditionalCode(aFUA);
      }

      aFUA.addCode("\n// Make sure the the object page has a name\n");
      aFUA.addCode("ClipboardPage objPage = myStepPage;\n");
      aFUA.addCode("String objName = objPage.getName();\n");
      aFUA.addCode("boolean copyData = false;\n");
      // Invoke finds its data page by name, so an unnamed step page is copied to a temporary named
      // page and copied back afterwards.
      aFUA.addCode("if (objName.length() == 0) {\n");
      aFUA.addCode("\n// Create a named page that the Invoke activity will be able to look up\n");
      aFUA.addCode("objName = \"pyConnectorRuleDataPage\";\n");
      aFUA.addCode("objPage = tools.createPage(className, objName);\n");
      aFUA.addCode("objPage.replace(myStepPage);\n");
      aFUA.addCode("copyData = true;\n");
      aFUA.addCode("}\n");

      // Write to the parameter page
      aFUA.addCode("\n// Set the Invoke activity parameters\n");

      aFUA.addCode("ParameterPage paramPage = tools.getParameterPage();\n");
      aFUA.addCode("paramPage.putString(\"pyObjName\", objName);\n");
      aFUA.addCode("paramPage.putString(\"EndPointURL\", endPointURL);\n");

      if(stepMethod.equalsIgnoreCase("Connect-REST")){
        aFUA.addCode("paramPage.putString(\"MethodName\", methodName);\n");
      }
      aFUA.addCode("paramPage.putString(\"Operation\", operation);\n");
      aFUA.addCode("paramPage.putString(\"Parameter\", parameter);\n");
      if (executionMode.equalsIgnoreCase("Queue")) {
        aFUA.addCode("paramPage.putString(\"pyExecutionMode\", \"queue\");\n");
        if (priority != null) {
          // The priority is written as an integer literal into the generated source.
          aFUA.addCode("paramPage.putParamValue(\"pyExecutionPriority\", PropertyInfo.TYPE_INTEGER, "+ priority +");\n");
        }
      }

       // Add imports required by the generated code
      aFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");

       // Call the Invoke activity
      aFUA.addCode("\n// Call the Invoke activity\n");
      aFUA.addCode("StringMap params = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
      aFUA.addCode("params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
      aFUA.addCode("params.putString(\"pyClassName\", connectClass);\n");
      aFUA.addCode("params.putString(\"pyActivityName\", \"Invoke\");\n");
      // The finally block makes sure normalization, release of the pooled params map, copy-back
      // and page cleanup run even when Invoke throws.
      aFUA.addCode("try{\n");
      aFUA.addCode("tools.doActivity(params, connectPage, paramPage);\n");
      aFUA.addCode("}finally{\n");
      // Call API to normalize errors 
      if(isNormalizationRequired(stepMethod)) {
           aFUA.addCode("// Call API to normalize errors \n ");
           aFUA.addCode("((PegaAPI)tools).getServiceUtilsPriv().normalizeConnectorErrors(tools, connectPage);\n");           
           
      }

      // Copy the data back
      aFUA.addCode("\n// If we had to create a new named page, copy the data back to the step page\n");
      // The params map comes from a thread-local pool and has to be released on every path, or the
      // pool leaks.
      aFUA.addCode("\nThreadLocalStringMapFactoryImpl.getFactory().release(params);\n");      
      aFUA.addCode("if (copyData) {\n");
      // Copy-back happens in finally, so the step page also gets any partial results written
      // before a failure.
      aFUA.addCode("myStepPage.replace(objPage);\n");
      aFUA.addCode("objPage.removeFromClipboard();\n");
      aFUA.addCode("}\n");

      // Remove the connect page from the clipboard
      aFUA.addCode("\n// Clean up\n");
      aFUA.addCode("connectPage.removeFromClipboard();\n");
      aFUA.addCode("}\n");
     

      if(hasMultipleExecutionPaths){
        // This closes the else block opened in addConnectSAPConditionalCode.
        aFUA.addCode("}\n");
      }
    }
  }

  
  
  /**
   * The method name decides whether generated code calls normalizeConnectorErrors after the
   * connector runs.
   */
  private boolean isNormalizationRequired(String aConnectMethod)
  {
      return MethodConnectConstant.METHOD_NAME.isErrorNormalizationRequired(aConnectMethod);
  }
  
  
  /**
   * Generates code to invoke the FTP connector configured with 1 of the assembly parameters.
   * 
   * @param aContext
   * @param aFUA
   */
  public void generateCodeForConnectFTP(ActivityAssemblerContext aContext, Assembler aFUA)
  {
    // Build the intermediate FTP server record page name and FTP method map name
    String ftpPageName = "ftpPage";
    // These names become local variables in the generated activity, so they must not clash with
    // other locals declared for the same step.
    String paramMapName = "ftpParams";
    
    // Get the value of specified FTPServer (name value pair parameter)
    String serverName = getMethodParamValuePortable("FTPServer", aContext, aFUA);
    
    // Use the keys to open the intermediate FTP server page
    StringMap ruleKeys = new HashStringMap(2);
    // The class key is passed as a quoted Java literal because map values are emitted unchanged as
    // code, while the server name is already formatted by getMethodParamValuePortable.
    ruleKeys.put("pxObjClass", "\"Data-Admin-Connect-FTPServer\"");
    ruleKeys.put("pyServerName", serverName);
    aFUA.addCode("\n// open FTP server record \n");
    aFUA.addCode(generateCodeForRecordOpening(ruleKeys, ftpPageName));
    
    // Generate a map representing the connect method parameters that will be used to move files
    StringMap params = getMethodParameters(MethodConnectConstant.FTP.getInvokeParams(), aContext, aFUA);
    
    aFUA.addCode("\n// copy method params into a generic map \n");
    aFUA.addCode(convertMapToGeneratedStringMapCode(params, paramMapName));
    
    // Call the ServiceUtils.invokeFTPConnector PRPC  method
    aFUA.addCode("\n");
    aFUA.addCode(MethodConnect.generateInvokeFTP(ftpPageName, paramMapName));
  }
  
  /**
   * Build the code to invoke PRPC's ServiceUtils.invokeFTPConnector(connectorPage, params)
   * 
   * @param aFTPServerPageName The name of the ClipboardPage for the properties necessary in constructing the java.net.URL endpoint.
   * @param aMethodParamMapName The name of the StringMap that contains the FTP connect method parameters
   * @return The String that represents the call to the Site API method.
   */
  protected static String generateInvokeFTP (String aFTPServerPageName, String aMethodParamMapName)
  {
    String code = "";
    
    // Both names are pasted into generated Java as identifiers, so an empty name would produce
    // code that does not compile.
    if (aFTPServerPageName == null || aFTPServerPageName.trim().length() == 0) {
      throw new IllegalArgumentException("FTP Server page name must be specified");
    } if (aMethodParamMapName == null || aMethodParamMapName.trim().length() == 0) {
      throw new IllegalArgumentException("Method parameter Map name must be specified");
    }
    
    // The builder comes from a shared pool and is released in finally, so no reference to it may
    // be kept after release.
    StringBuilder sb = StringBuilderFactory.acquire();
    
    try {
      String var = "svcUtil";
      sb.append("\n// Invoke FTP via ServiceUtils \n");
      sb.append("try").append("\n{\n");
      sb.append("\t").append("ServiceUtils ").append(var).append(" = tools.getServiceUtils();\n");
      sb.append("\t").append(var).append(".invokeFTPConnector(").append(aFTPServerPageName).append(", ");
      sb.append(aMethodParamMapName).append(");");
      sb.append("\n}\n");
      sb.append("catch (Exception e)").append("\n{\n");
      sb.append("\t").append("throw new PRRuntimeException(\"FTP Connection failed\", e);");
      sb.append("\n}\n");

      code = sb.toString();
    } finally {
      if (sb != null) {
        StringBuilderFactory.release(sb);
      }
    }// done with the string builder
    
    return code;
  }

  private void addConnectSAPConditionalCode(Assembler aFUA){
    aFUA.addCode("\n// Execute SAP Connector based on its type \n");
    aFUA.addCode("String connectortype = connectPage.getString(\"pyType\");\n");
    // The type is matched against the IDoc constant exactly, including case.
    aFUA.addCode("if(connectortype.equals(\""+ MethodConnectConstant.CONNECT_SAP_TYPE.IDoc + "\")) \n");
    aFUA.addCode("{\n");
    aFUA.addCode("// Invoke SAP connector via ServiceUtils \n");
    aFUA.addCode("try\n");
    aFUA.addCode("{\n");
    aFUA.addCode("ServiceUtils svcUtil = tools.getServiceUtils();\n");
    aFUA.addCode("StringMap methodParamsMap = new HashStringMap();\n");
    aFUA.addCode("methodParamsMap.putString(\"EndPointURL\", endPointURL);\n");
    aFUA.addCode("svcUtil.invokeSAPConnector(connectPage, myStepPage, methodParamsMap);");
    aFUA.addCode("\n}\n");
    // The closing else brace is left open on purpose; the caller emits the non-IDoc path and then
    // closes it.
    aFUA.addCode("catch (Exception e)").append("\n{\n");
    aFUA.addCode("throw new PRRuntimeException(\"SAP Connector invocation failed\", e);");
    aFUA.addCode("\n}\n");
    aFUA.addCode("finally {\n");
    // Call API to normalize errors 
    if (isNormalizationRequired("Connect-SAP")) {
      aFUA.addCode("// Call API to normalize errors \n ");
      aFUA.addCode("((PegaAPI)tools).getServiceUtilsPriv().normalizeConnectorErrors(tools, connectPage);\n");
   }
    aFUA.addCode("\n// Clean up\n");
    aFUA.addCode("connectPage.removeFromClipboard();\n");
    aFUA.addCode("}\n");
    aFUA.addCode("}\n");
    aFUA.addCode("else {");
  }
  
  /**
   * Extract the value of the named parameter and format it, so that it can be used as an argument to a method that is called.
   * 
   * @param aName The name of the method parameter.
   * @param aContext The context for the activity assembler.
   * @param aFUA The first use assembler.
   * @return The formatted value of the specified parameter. 
   */
  protected static String getMethodParamValuePortable (String aName, ActivityAssemblerContext aContext, Assembler aFUA)
  {
    // Evaluate the parm expression to get a literal value and determine if it needs to be quoted
    ClipboardProperty paramRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(aName);
    String paramValue = paramRef.getStringValue();
    GeneratedCode code = aFUA.getStringForExpression(paramValue, paramRef, false);
    String val = code.getTertiary();
    
    // Quoting is only required if the parameter value represents a String
    boolean isLit = codeIsLiteralValue(code);
    // Literal values that are not already quoted are quoted so they compile as Java strings, while
    // expressions pass through unchanged. For example, abc becomes "abc".
    if (isLit && val != null) {
      if (!val.startsWith("\"")) {
        val = StringUtils.quote(val);
      }
    }
    
    return val;
  }
  
  /**
   * See if the code represents a literal String value. If not, then parameter can be treated as an existing Java object (i.e. an array, a bean, etc.)
   * 
   * @param aCode The generated code for the parameter.
   * @return True if the code represents a literal String value, false otherwise.
   */
  protected static boolean codeIsLiteralValue (GeneratedCode aCode)
  {
    if (aCode == null) {
      return false;
    }
    
    String ter = aCode.getTertiary();
    if (ter == null || ter.trim().length() == 0) {
      // An empty or missing expression counts as a literal, so the caller can quote it into an
      // empty string.
      return true;
    }
    
    ter = ter.toLowerCase();
    
    // Anything that refers to a property, is parenthesized, or reads params, pages or method calls
    // is treated as runtime code and is never quoted.
    return aCode.getPropName() == null 
        && aCode.getPropInfo() == null
        && !ter.startsWith("(") 
        && !ter.contains("tools.getparam") 
        && !ter.contains("pega.findpage")
        && !ter.contains("resolvemethodcall");
  }
  
  /**
   * Obtain a map of method arguments parameter name and parameter values specified by 'aContext'.
   * 
   * @param aNames The set of parameter names whose values we are extracting.
   * @param aContext The context for the activity assembler.
   * @param aFUA The first use assembler.
   * @return The map of arguments' names and values specified by 'aContext'. 
   */
  protected static StringMap getMethodParameters (Collection<String> aNames, ActivityAssemblerContext aContext, Assembler aFUA)
  {
    StringMap map = new HashStringMap();
    // A null name list gives an empty map, so the generated map has no putString calls.
    if (aNames == null) {
      return map;
    }
    
    for (String key : aNames) {
      map.put(key, getMethodParamValuePortable(key, aContext, aFUA));
    }
    
    return map;
  }
  
  /**
   * Converts the map into a set of generated StringMap.putString(...) calls ie:
  StringMap paramsMap = new HashStringMap();
  paramsMap.putString("key1", value1);
  paramsMap.putString("key2", value2);

   * 
   * @param aMap The map of name value pairs to convert.
   * @param aIdentifier The variable that is used to represent the map in the method call.
   * @return The String representation of an intantaiated Map with call to "put" method.
   */
  protected static String convertMapToGeneratedStringMapCode (Map aMap, String aIdentifier)
  {
    String code = "";
    
    if (aIdentifier == null || aIdentifier.trim().length() == 0) {
      throw new IllegalArgumentException("The map name must be defined in the arguments.");
    }
    
    StringBuilder sb = StringBuilderFactory.acquire();
    
    try {
      sb.append("StringMap ").append(aIdentifier).append(" = new HashStringMap();\n");
      for (Object k : aMap.keySet()) {
        String key = k.toString();
        // Keys are quoted unless already quoted, while values are emitted unchanged, so values
        // must already be valid Java expressions; a null value emits an empty argument.
        if (!key.startsWith("\"")) {
          key = StringUtils.quote(key);
        }
        Object o = aMap.get(k);
        String val = "";
        if (o != null) {
          val = o.toString();
        }
        sb.append(aIdentifier).append(".putString(").append(key).append(", ").append(val).append(");\n");
      }
      sb.append("\n");
      
      code = sb.toString();
    } finally {
      if (sb != null) {
        StringBuilderFactory.release(sb);
      }
    }// done with the string builder
    
    return code;
  }
  
  /**
   * Generate the code to retrieve a record from the database using the keys in aKeys, creating a ClipboardPage named aIdentifier.
   * 
   * @param aKeys String name/value pairs that define the unique properties of a record. These properties are used as "keys" in the database.open call
   * @param aIdentifier The name of the ClipboardPage representing the opened record
   * @return The code to open the record
   */
  protected static String generateCodeForRecordOpening (StringMap aKeys, String aIdentifier)
  {
    String code = "";
    
    if (aKeys == null || aIdentifier == null) {
      return code;
    }
    
    // The key map name comes from the page name, so two record openings for the same identifier in
    // one activity would declare the same variable twice.
    String keyMapName = "keysFor" + aIdentifier;
    StringBuilder sb = StringBuilderFactory.acquire();
    
    try {
      // The record page that we are trying to open (if database retrieve succeeds)
      sb.append("ClipboardPage ").append(aIdentifier).append(" = null;\n\n");
      
      // Code to build the keys to retrieve a record from the database
      sb.append(convertMapToGeneratedStringMapCode(aKeys, keyMapName));
      
      // Actual call to retrieve the page from the database
      sb.append("// open the record\n");
      sb.append("try").append("\n{\n").append("\t").append(aIdentifier);
      sb.append(" = tools.getDatabase().open(").append(keyMapName).append(", false);\n");
      sb.append("}\n");
      // An open exception is only logged; the null check after it turns both a failure and a
      // missing record into one PRRuntimeException that lists the keys.
      sb.append("catch (Exception e) \n").append("{\n");
      sb.append("\t").append("oLog.debug(e);").append("\n}\n\n");
      sb.append("if (").append(aIdentifier).append(" == null)\n").append("{\n").append("\t");
      sb.append("throw new PRRuntimeException(\"Unable to open record with keys: \"");
      sb.append(" + ").append(keyMapName).append(".toString());").append("\n}\n\n");

      code = sb.toString();
    } finally {
      if (sb != null) {
        StringBuilderFactory.release(sb);
      }
    }// done with the string builder
    
    return code;
  }
  
  protected void validateRawParameterValueForFile(String aMethodName, String aRawParameter, String aOperationString)
  {
    if (aMethodName == null) {
      return;
    }
    
    if (aOperationString == null || aOperationString.length() == 0) {
      return;
    }
      
    // An unknown operation ID gives null and skips the check; only operations that need a value
    // require a non-blank Parameter.
    MethodConnectConstant.FILE.OPERATION op = MethodConnectConstant.FILE.OPERATION.forID(aOperationString);
    
    // check that the parameter is specified
    if (op != null && op.requiresParamValue()) {
      if (aRawParameter == null || aRawParameter.trim().length() == 0) {
        throw new IllegalArgumentException("Non-empty 'Parameter' must be provided when the method is '" + op.getLabel() + "'");
      }
    }
  }
}
