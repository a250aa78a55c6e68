package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *  <p>Activity builder method to handle CONNECT_XXX method macros.</P>
 */

public class MethodConnect implements ExecuteStepMethod {
	
    // CVS information
    public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
    /**
     * Registering the revision string at class load makes it available to the module version
     * registry.
     */
    public static final String VERSION =
      ModuleVersion.register("$Id: MethodConnect.java,v 1.29 2006/12/14 23:47:12 jsmith Exp $");

	/**
	 * Emits code that runs a connector rule either queued as a batch child or inline through its
	 * Invoke activity.
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
        FirstUseAssembler aFUA = aContext.mFUA;

        // If we're editing, make sure we have everything we need to generate
        // the method call
        // 
        if ( aContext.mFUA.isEditing() == true ) {
            if ( !ActivityUtilityMethods.validateRequiredMethodParameters( aContext , 
                                                                           aContext.mCurrentStepContext.mStepMethodName )) {
                // When validation fails while editing, no code is emitted for this step at all.
                return;
            }
        }

        // Get local information
        String stepMethod = aContext.mCurrentStepContext.mStepMethodName;
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;

        // A repeat type only attaches an error message; code generation still continues.
        if ( repeatType != null ) {

            // Connector methods are not allowed in a repeating step
            aContext.mCurrentStepContext.mStepDefinition.getProperty( "pyStepsActivityName" ).addMessage( "MethodNotAllowedWithRepeat\t" + stepMethod );
        }
        
        // calculate connector rule classname.
        String connectClass = "Rule-";
        // The rule class is built from the method name, for example a method named Connect-SOAP
        // gives Rule-Connect-SOAP.
        connectClass += stepMethod;

        // get the service name 
        ClipboardProperty serviceNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( "ServiceName" );
        String serviceNameValue = serviceNameRef.getStringValue();
        GeneratedCode serviceNameCode = FUAJavaGenerateHelper.getStringForExpression( serviceNameValue, serviceNameRef, aFUA, false );
        // Service name code is produced without the flag used for the endpoint, and is a Java
        // expression, quoted only when it is a literal.
        String serviceName = serviceNameCode.getTertiary();

        // Determine if we should verify the servicename
        // Test service name is not empty, nor blank, then its quoted
        if ( ( aContext.mFUA.isEditing() == true ) &&
             ( serviceName.length() > 0 )          &&
             ( serviceName.equals( "\"\"") == false     ) &&
             ( serviceName.startsWith ("\"") )     &&
             ( serviceName.endsWith  ("\"")   )     ) {

            // Strip leading/trailing quotes
            // 
            String rawServiceName = StringUtils.unquote(serviceName);

            // Verify the service name
            StringMap instancekeys = new HashStringMap(); 
            instancekeys.putString( "pxObjClass",   connectClass );
            instancekeys.putString( "pyServiceName", rawServiceName ); 
            ActivityUtilityMethods.validateAndUpdateReferencingRules(
                                           aContext ,
                                           instancekeys ,
                                           serviceNameRef ,
                                           rawServiceName ); 
        }
        
        // get the Run in Parallel setting
        ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
        // The parallel choice is fixed at assembly time, so each step emits only one of the two
        // paths below.
        boolean runInParallel = runInParallelRef.toBoolean();

        // get the endPointURL name 
        ClipboardProperty endPointURLRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( "EndPointURL" );
        String endPointURLValue = endPointURLRef.getStringValue();
        GeneratedCode endPointUrlCode = FUAJavaGenerateHelper.getStringForExpression( endPointURLValue, endPointURLRef, aFUA, true); 
        // The endpoint is emitted as an expression evaluated when the step runs.
        String endPointURL = endPointUrlCode.getTertiary();

        // Pick up the step page
        // 
        ActivityUtilityMethods.generateStepPageReference( aContext );

        // Ensure that the step page is not null.
        //
        aFUA.addCode( "\n// Check for a null step page\n" );
        aFUA.addCode( "if (myStepPage == null) {\n" );
        aFUA.addCode(  "throw new PRRuntimeException(\"" + stepMethod + " activity method was called with a null step page\");\n" );
        aFUA.addCode( "}\n" );
            

        // Create local variables for the invoke activity method
        aFUA.addCode( "\n// Set local variables\n" );
        // The class name literal and service name expression become locals shared by both
        // generated paths.
        aFUA.addCode( "String connectClass = \"" + connectClass + "\";\n" );
        aFUA.addCode( "String className = myStepPage.getClassName();\n" );
        aFUA.addCode( "String serviceName = " + serviceName + ";\n" );
        aFUA.addCode( "String endPointURL = " + endPointURL + ";\n" );

        if (runInParallel) {
            // We are running in parallel:
            // create parameter page for the batch activity
            aFUA.addCode( "\n// Set the batch activity parameters\n" );
            aFUA.addCode( "ParameterPage paramPage = tools.getParameterPage();\n" );
            aFUA.addCode( "paramPage.putString(\"objClass\", connectClass);\n" );
            aFUA.addCode( "paramPage.putString(\"className\", className);\n" ); 
            aFUA.addCode( "paramPage.putString(\"serviceName\", serviceName);\n" );
            aFUA.addCode( "paramPage.putString(\"EndPointURL\", endPointURL);\n" );

            // create primary page for batch activity
            aFUA.addCode( "\n// Create the primary page for the batch activity\n" );
            // The batch child receives the step page through pyObject on a fresh primary page.
            aFUA.addCode( "ClipboardPage primaryPage = tools.createPage(\"Code-Pega-Child\", \"\");\n" );

            // put the step page on the primary page to pass it over to the batch child.
            aFUA.addCode( "primaryPage.putObject(\"pyObject\", myStepPage);\n" );
             
            // launch the batch activity requestor for invoking the child activity.
            aFUA.addCode( "\n// Start the child requestor\n" );
            // A null task means queueing failed, and the step throws rather than continue without
            // the connector running.
            aFUA.addCode( "Object newTask = tools.getRequestor().queueBatchActivity(connectClass, \"ChildInvoke\", paramPage, primaryPage);\n" );

            // Make sure the request succeeded
            aFUA.addCode( "if (newTask == null) {\n" );
            aFUA.addCode( "throw new PRRuntimeException(\"Couldn't queue batch activity for invoking " + connectClass + " in parallel\");\n" );
            aFUA.addCode( "}\n" );
        } else {
            // We are not running in parallel:
            // Look up the connect rule instance.
            aFUA.addCode( "\n// Look up the connect rule\n" );
            // The connector rule is looked up by applies-to class and service name; both a
            // database error and a missing instance abort the step.
            aFUA.addCode( "ClipboardPage connectPage = tools.getThread().createPage(connectClass, null);\n" );
            aFUA.addCode( "connectPage.putString(\"pyClassName\", className);\n" );
            aFUA.addCode( "connectPage.putString(\"pyServiceName\", serviceName);\n" );
            aFUA.addCode( "try {\n" );
            aFUA.addCode( "connectPage = tools.getDatabase().open(connectPage, false);\n" );
            aFUA.addCode( "} catch (DatabaseException e) {\n" );
            aFUA.addCode( "throw new PRRuntimeException(\"" + connectClass + " lookup failed\", e);\n" );
            aFUA.addCode( "}\n" );
            aFUA.addCode( "if (connectPage == null) {\n" );
            aFUA.addCode(  "throw new PRRuntimeException(\"Couldn't find " + connectClass + " instance \" + className + \".\" + serviceName);\n" );
            aFUA.addCode( "}\n" );

            // Make sure data page has a name
            // 
            aFUA.addCode( "\n// Make sure the the object page has a name\n" );
            aFUA.addCode( "ClipboardPage objPage = myStepPage;\n" );
            aFUA.addCode( "String objName = objPage.getName();\n" );
            aFUA.addCode( "boolean copyData = false;\n" );
            // The Invoke activity finds its data page by name, so an unnamed step page is copied
            // onto a named temporary page first.
            aFUA.addCode( "if (objName.length() == 0) {\n" );
            // Create a named page that the Invoke activity will be able to look up
            aFUA.addCode( "\n// Create a named page that the Invoke activity will be able to look up\n" );
            aFUA.addCode( "objName = \"pyConnectorRuleDataPage\";\n" );
            aFUA.addCode( "objPage = tools.createPage(className, objName);\n" );
            aFUA.addCode( "objPage.replace(myStepPage);\n" );
            aFUA.addCode( "copyData = true;\n" );
            aFUA.addCode( "}\n" );
            
            // create parameter page for the invoke activity
            aFUA.addCode( "\n// Set the Invoke activity parameters\n" );
            aFUA.addCode( "ParameterPage paramPage = tools.getParameterPage();\n" );
            aFUA.addCode( "paramPage.putString(\"pyObjName\", objName);\n" );
            aFUA.addCode( "paramPage.putString(\"EndPointURL\", endPointURL);\n" );
            
            // Call the Invoke activity
            aFUA.addCode("\n// Call the Invoke activity\n");
            aFUA.addCode( "HashStringMap params = new HashStringMap();\n" );
            aFUA.addCode( "params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n" );
            aFUA.addCode( "params.putString(\"pyClassName\", connectClass);\n" );
            aFUA.addCode( "params.putString(\"pyActivityName\", \"Invoke\");\n" );
            // The Invoke activity runs with the connector rule page as its primary page and
            // receives the data page name as a parameter.
            aFUA.addCode( "tools.doActivity(params, connectPage, paramPage);\n" );
                
            // If we had to create a separate named page for the invoke activity, copy
            // the data back to the step page, and then clean up the temporary page.
            //
            aFUA.addCode("\n// If we had to create a new named page, copy the data back to the step page\n");
            // Results written to the temporary page are copied back to the step page before the
            // temporary page is removed.
            aFUA.addCode( "if (copyData) {\n" );
            aFUA.addCode( "myStepPage.replace(objPage);\n" );
            aFUA.addCode( "objPage.removeFromClipboard();\n" );
            aFUA.addCode( "}\n" );

            // Clean up the connect rule page
            aFUA.addCode("\n// Clean up\n");
            // The looked-up connector rule page is removed after every successful call.
            aFUA.addCode( "connectPage.removeFromClipboard();\n" );
        }
    } // executeActivityMethod

} // MethodConnect
