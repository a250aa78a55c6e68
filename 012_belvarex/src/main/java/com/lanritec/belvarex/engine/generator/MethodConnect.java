/*
 * Generates the Java source for a Connect step, where the connect rule class is "Rule-" plus the
 * step method name. The ServiceName, RunInParallel and EndPointURL step parameters are read while
 * the code is generated, and the two string parameters are turned into Java expressions. The
 * emitted code first checks the step page. It then either queues a batch child activity, or opens
 * the matching connect rule instance and runs its Invoke activity on that rule page.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Java method for a Connect method step.
 * The Connect method step executes a Connect rule such as Connect-Basic to
 * establish communication with an external service.
 */

public class MethodConnect implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodConnect.java,v 1.27 2006/04/26 21:10:19 devuser Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String stepMethod = aContext.mCurrentStepContext.mStepMethodName;
    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;

    // A repeat on this step only records a message on pyStepsActivityName. Code generation still
    // goes on after it.
    if (repeatType != null) {
      aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\t"+stepMethod);
    }

    // Build the connect rule name
    String connectClass = "Rule-" + stepMethod;

    // Get the service name
    ClipboardProperty serviceNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ServiceName");
    String serviceNameValue = serviceNameRef.getStringValue();
    GeneratedCode serviceNameCode = FUAJavaGenerateHelper.getStringForExpression(serviceNameValue, serviceNameRef, aFUA, false);
    // getTertiary supplies the Java expression text that is spliced into the generated declaration
    // of serviceName below.
    String serviceName = serviceNameCode.getTertiary();

    // Get the run-in-parallel flag
    ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
    // The flag is read when the code is generated, so each generated method holds only one of the
    // two branches. Changing RunInParallel takes effect only after the code is generated again.
    boolean runInParallel = runInParallelRef.toBoolean();

    // Get the endpoint URL override
    ClipboardProperty endPointURLRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("EndPointURL");
    String endPointURLValue = endPointURLRef.getStringValue();
    // Unlike the service name at 195, the endpoint expression is converted with true as the last
    // argument.
    GeneratedCode endPointUrlCode = FUAJavaGenerateHelper.getStringForExpression(endPointURLValue, endPointURLRef, aFUA, true);
    String endPointURL = endPointUrlCode.getTertiary();

    // Called before the null check is emitted, and that check reads myStepPage.
    ActivityUtilityMethods.generateStepPageReference(aContext);

    aFUA.addCode("\n// Check for a null step page\n");
    aFUA.addCode("if (myStepPage == null) {\n");
    aFUA.addCode("throw new PRRuntimeException(\"" + stepMethod + " activity method was called with a null step page\");\n");
    aFUA.addCode("}\n");

    aFUA.addCode("\n// Set local variables\n");
    // With a step method of "Connect-Basic", this emits String connectClass =
    // "Rule-Connect-Basic";.
    aFUA.addCode("String connectClass = \"" + connectClass + "\";\n");
    aFUA.addCode("String className = myStepPage.getClassName();\n");
    aFUA.addCode("String serviceName = " + serviceName + ";\n");
    aFUA.addCode("String endPointURL = " + endPointURL + ";\n");

    if (runInParallel) {
      // Invoke the connect and invoke rules asynchronously using the batch activity framework.
      aFUA.addCode("\n// Set the batch activity parameters\n");
      // The parallel branch writes objClass, className, serviceName and EndPointURL onto the
      // current parameter page from tools. That page is handed to the queued ChildInvoke activity.
      aFUA.addCode("ParameterPage paramPage = tools.getParameterPage();\n");
      aFUA.addCode("paramPage.putString(\"objClass\", connectClass);\n");
      aFUA.addCode("paramPage.putString(\"className\", className);\n");
      aFUA.addCode("paramPage.putString(\"serviceName\", serviceName);\n");
      aFUA.addCode("paramPage.putString(\"EndPointURL\", endPointURL);\n");

      aFUA.addCode("\n// Create the primary page for the batch activity\n");
      aFUA.addCode("ClipboardPage primaryPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
      // The step page goes to the child as the pyObject value of a new wrapper page, not as the
      // primary page itself.
      aFUA.addCode("primaryPage.putObject(\"pyObject\", myStepPage);\n");

      aFUA.addCode("\n// Start the child requestor\n");
      // The generated code does not wait for the queued task. A null result is the only failure it
      // detects, and that becomes a runtime exception.
      aFUA.addCode("Object newTask = tools.getRequestor().queueBatchActivity(connectClass, \"ChildInvoke\", paramPage, primaryPage);\n");
      aFUA.addCode("if (newTask == null) {\n");
      aFUA.addCode("throw new PRRuntimeException(\"Couldn't queue batch activity for invoking " + connectClass + " in parallel\");\n");
      aFUA.addCode("}\n");
    }
    else {

      // Look up the connect rule
      aFUA.addCode("\n// Look up the connect rule\n");
      // The rule instance is found by filling in its key properties, pyClassName and
      // pyServiceName, and then opening the page. A database error and a null result both end in
      // PRRuntimeException.
      aFUA.addCode("ClipboardPage connectPage = tools.getThread().createPage(connectClass, null);\n");
      aFUA.addCode("connectPage.putString(\"pyClassName\", className);\n");
      aFUA.addCode("connectPage.putString(\"pyServiceName\", serviceName);\n");
      aFUA.addCode("try {\n");
      aFUA.addCode("connectPage = tools.getDatabase().open(connectPage, false);\n");
      aFUA.addCode("} catch (DatabaseException e) {\n");
      aFUA.addCode("throw new PRRuntimeException(\"" + connectClass + " lookup failed\", e);\n");
      aFUA.addCode("}\n");

      aFUA.addCode("if (connectPage == null) {\n");
      // The message shows the key as class.service, for example "Rule-Connect-Basic instance
      // MyClass.MySvc".
      aFUA.addCode("throw new PRRuntimeException(\"Couldn't find " + connectClass + " instance \" + className + \".\" + serviceName);\n");
      aFUA.addCode("}\n");


      // Make sure the object page has a name
      // so that it can be looked up in the call-activity.
      aFUA.addCode("\n// Make sure the the object page has a name\n");
      aFUA.addCode("ClipboardPage objPage = myStepPage;\n");
      aFUA.addCode("String objName = objPage.getName();\n");
      aFUA.addCode("boolean copyData = false;\n");

      // An unnamed step page, with an empty name, cannot be found by Invoke. Its data is copied
      // onto a new page named pyConnectorRuleDataPage of the same class, and copyData records that
      // the data must be copied back.
      aFUA.addCode("if (objName.length() == 0) {\n");
      aFUA.addCode("\n// Create a named page that the Invoke activity will be able to look up\n");
      aFUA.addCode("objName = \"pyConnectorRuleDataPage\";\n");
      aFUA.addCode("objPage = tools.createPage(className, objName);\n");
      aFUA.addCode("objPage.replace(myStepPage);\n");

      // Set up for copying the object back
      aFUA.addCode("copyData = true;\n");
      aFUA.addCode("}\n");

      aFUA.addCode("\n// Set the Invoke activity parameters\n");
      aFUA.addCode("ParameterPage paramPage = tools.getParameterPage();\n");
      // Invoke is told which page to work on only through the name placed in pyObjName.
      aFUA.addCode("paramPage.putString(\"pyObjName\", objName);\n");
      aFUA.addCode("paramPage.putString(\"EndPointURL\", endPointURL);\n");

      // Call the Invoke activity
      aFUA.addCode("\n// Call the Invoke activity\n");
      aFUA.addCode("HashStringMap params = new HashStringMap();\n");
      aFUA.addCode("params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
      aFUA.addCode("params.putString(\"pyClassName\", connectClass);\n");
      aFUA.addCode("params.putString(\"pyActivityName\", \"Invoke\");\n");
      // Invoke runs with the connect rule page as its primary page.
      aFUA.addCode("tools.doActivity(params, connectPage, paramPage);\n");

      // Copy the object back
      aFUA.addCode("\n// If we had to create a new named page, copy the data back to the step page\n");
      // Any changes Invoke made on the temporary named page are written back to the step page. The
      // temporary page is then removed.
      aFUA.addCode("if (copyData) {\n");
      aFUA.addCode("myStepPage.replace(objPage);\n");
      aFUA.addCode("objPage.removeFromClipboard();\n");
      aFUA.addCode("}\n");

      // Clean up
      aFUA.addCode("\n// Clean up\n");
      aFUA.addCode("connectPage.removeFromClipboard();\n");
    }

  } // executeActivityMethod()

} // class MethodConnect
